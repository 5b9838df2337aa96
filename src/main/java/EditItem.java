/*
 * Draws and edits eight upgrade levels, two rows per item across four items that are told apart by
 * their label, and keeps the levels in static working copies of SettingsStore values. The working
 * values are copied from SettingsStore when the class loads and again by every constructor through
 * loadSettings. handleKey raises and lowers them while moving points in and out of
 * SettingsStore.totalPoints, and saveSettings writes them back. The static editMode is shared by
 * all instances; it picks which of the eight values the arrow keys change and which row
 * drawContent draws in editing style.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shows two rows of six cells for each of four labels. Points are moved between
 * SettingsStore.pending and eight working workingFirepower.
 */
public class EditItem extends TextItem {
	
	private String label;
	private int labelIcon;
	
	/**
	 * Picks the value under edit: 0 is speed and 1 is first aid, then 2+2k is firepower slot k and
	 * 3+2k is stamina slot k, for k from 0 to 2. Even modes are the top row of an item and odd
	 * modes are the bottom row.
	 */
	public static byte editMode = 0;
	
	// Settings
	
	private static byte workingSpeed = SettingsStore.speedBonus;
	private static byte workingFirstAid = SettingsStore.firstAidRank;
	/**
	 * These are new arrays filled element by element, so edits to slots 0 to 2 stay out of the
	 * SettingsStore arrays until saveSettings runs.
	 */
	private static byte[] workingFirepower = new byte[] { SettingsStore.firepowerRank[0], SettingsStore.firepowerRank[1], SettingsStore.firepowerRank[2] };
	private static byte[] workingStamina = new byte[] { SettingsStore.staminaRank[0], SettingsStore.staminaRank[1], SettingsStore.staminaRank[2] };
	private static final int[] colors = { 2074112, 6975089, 0 };
	
	/**
	 * Overwrites every working value with its stored value, dropping any level raised since the
	 * last saveSettings; SettingsStore.totalPoints is left as it is.
	 */
	private static void loadSettings() {
		
		workingSpeed = SettingsStore.speedBonus;
		workingFirstAid = SettingsStore.firstAidRank;
		
		workingStamina[0] = SettingsStore.staminaRank[0];
		workingStamina[1] = SettingsStore.staminaRank[1];
		workingStamina[2] = SettingsStore.staminaRank[2];
		
		workingFirepower[0] = SettingsStore.firepowerRank[0];
		workingFirepower[1] = SettingsStore.firepowerRank[1];
		workingFirepower[2] = SettingsStore.firepowerRank[2];
		
	}
	
	/**
	 * After this the stored levels equal the working ones, so they become the new floor that LEFT
	 * cannot go below, and cells drawn with frame 368 are drawn with 369 instead.
	 */
	public static void saveSettings() {
		
		SettingsStore.speedBonus = workingSpeed;
		SettingsStore.firstAidRank = workingFirstAid;
		
		SettingsStore.firepowerRank[0] = workingFirepower[0];
		SettingsStore.firepowerRank[1] = workingFirepower[1];
		SettingsStore.firepowerRank[2] = workingFirepower[2];
		
		SettingsStore.staminaRank[0] = workingStamina[0];
		SettingsStore.staminaRank[1] = workingStamina[1];
		SettingsStore.staminaRank[2] = workingStamina[2];
		
	}
	
	public EditItem(String promptLabel, int iconIndex, AttributeStore owner) {
		
		// Passes 48 as the item id; the superclass constructor also lays out promptLabel.
		super(promptLabel, iconIndex, owner, 48);
		
		// Load initial settings
		
		loadSettings();
		
		// A negative icon index means no icon is drawn.
		labelIcon = iconIndex;
		label = promptLabel;
		
		setStyle(7, 0);
		
	}

	public void drawContent(int X, int primaryY, boolean focused) {
		
		Graphics g = TextUtil.getGraphics();
		
		TextUtil.setFont(-1, 3);
		TextUtil.setColor(0, 0xFFFFFF);
		TextUtil.setColor(1, 0);
		
		boolean drawTitleTab = true;
		
		int labelWidth = TextUtil.measureString(TextUtil.getFont(), label, 0, label.length());
		
		int areaWidth = TextUtil.screenWidth;
		int areaHeight = 47;
		
		String firepowerText = TextUtil.getText(53);
		String staminaText = TextUtil.getText(54);
		
		// Both captions share one column at areaWidth - captionWidth, sized from the wider of
		// texts 53 and 54 plus 4 pixels, and the speed item uses that column too even though its
		// captions are texts 51 and 52.
		int captionWidth = Math.max(
				TextUtil.measureString(TextUtil.getFont(), firepowerText, 0, firepowerText.length()),
				TextUtil.measureString(TextUtil.getFont(), staminaText, 0, staminaText.length())
			) + 4;
		
		if (focused) {
			g.setColor(0x535683);
		} else {
			g.setColor(0x333453);
		}
		
		if (drawTitleTab) {
			// The tab is 17 pixels high and as wide as the label plus 50; the body starts 15
			// pixels down, so the two overlap by 2 rows. Sprite 371 or 370 at the tab's right end
			// depends on focus.
			g.fillRect(X, primaryY, labelWidth + 50, 17);
			g.fillRect(X, primaryY + 15, areaWidth, areaHeight - 15);
			TextUtil.drawSprite(labelWidth + 50, primaryY, focused ? 371 : 370);
		} else {
			g.fillRect(X, primaryY, areaWidth, areaHeight);
		}
		
		// Paint the label and its icon
		
		if (labelIcon > -1) {
			TextUtil.drawSprite(X + 2, primaryY + 2, labelIcon);
			TextUtil.drawString(label, 0, label.length(), 50, primaryY, Graphics.LEFT | Graphics.TOP);
		} else {
			TextUtil.drawString(label, 0, label.length(), 2, primaryY + 2, Graphics.LEFT | Graphics.TOP);
		}
		
		// Six cells per row, 12 pixels apart from x 54, so c = 5 lands at 114. The top row is
		// drawn at primaryY + 19 and the bottom row at primaryY + 31.
		for (int c = 0; c < 6; c++) {

			int levelFrame;
			
			// This compares references, so it matches only when the label is the same String
			// object that getText(47) returns.
			if (label == TextUtil.getText(47)) {
				
				// In the row being edited, cells up to the working level use 368 if they are above
				// the stored level and 369 otherwise. The cell just past the working level uses
				// 366 while points remain, and the rest use 367. With workingSpeed 3, speedBonus 1
				// and 2 points left: c=0 gives 369, c=1 and c=2 give 368, c=3 gives 366, and c=4
				// and c=5 give 367.
				if (editMode == 0) {
					
					if (workingSpeed >= c + 1) {
						levelFrame = SettingsStore.speedBonus < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingSpeed) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					// A row not being edited uses 365 for every cell past the working level, in
					// place of 366 or 367.
					levelFrame = workingSpeed < c + 1 ? 365 : SettingsStore.speedBonus < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4, levelFrame);
				
				if (editMode == 1) {
					
					if (workingFirstAid >= c + 1) {
						levelFrame = SettingsStore.firstAidRank < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingFirstAid) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingFirstAid < c + 1 ? 365 : SettingsStore.firstAidRank < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4 + 10 + 2, levelFrame);
				
			} else if (label == TextUtil.getText(48)) {
				
				// Follows the same frame rules as the speed rows, for slot 0 of firepower (mode 2)
				// and stamina (mode 3).
				if (editMode == 2) {
					
					if (workingFirepower[0] >= c + 1) {
						levelFrame = SettingsStore.firepowerRank[0] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingFirepower[0]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingFirepower[0] < c + 1 ? 365 : SettingsStore.firepowerRank[0] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4, levelFrame);
				
				if (editMode == 3) {
					
					if (workingStamina[0] >= c + 1) {
						levelFrame = SettingsStore.staminaRank[0] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingStamina[0]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingStamina[0] < c + 1 ? 365 : SettingsStore.staminaRank[0] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4 + 10 + 2, levelFrame);
				
			} else if (label == TextUtil.getText(49)) {
				
				if (editMode == 4) {
					
					if (workingFirepower[1] >= c + 1) {
						levelFrame = SettingsStore.firepowerRank[1] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingFirepower[1]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingFirepower[1] < c + 1 ? 365 : SettingsStore.firepowerRank[1] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4, levelFrame);
				
				if (editMode == 5) {
					
					if (workingStamina[1] >= c + 1) {
						levelFrame = SettingsStore.staminaRank[1] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingStamina[1]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingStamina[1] < c + 1 ? 365 : SettingsStore.staminaRank[1] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4 + 10 + 2, levelFrame);
				
			} else if (label == TextUtil.getText(50)) {
				
				if (editMode == 6) {
					
					if (workingFirepower[2] >= c + 1) {
						levelFrame = SettingsStore.firepowerRank[2] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingFirepower[2]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingFirepower[2] < c + 1 ? 365 : SettingsStore.firepowerRank[2] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4, levelFrame);
				
				if (editMode == 7) {
					
					if (workingStamina[2] >= c + 1) {
						levelFrame = SettingsStore.staminaRank[2] < c + 1 ? 368 : 369;
					} else {
						levelFrame = (c == workingStamina[2]) && (SettingsStore.totalPoints > 0) ? 366 : 367;
					}
					
				} else {
					levelFrame = workingStamina[2] < c + 1 ? 365 : SettingsStore.staminaRank[2] < c + 1 ? 368 : 369;
				}
				
				TextUtil.drawSprite(54 + c * 12, primaryY + 15 + 4 + 10 + 2, levelFrame);
				
			}
			
		}
		
		// Paint the two right-hand captions
		
		if (label == TextUtil.getText(47)) {
			
			// The speed item's captions are texts 51 and 52, and every other label uses 53 and 54;
			// one is anchored to the top of the body and the other to its bottom edge.
			TextUtil.drawString(TextUtil.getText(51),
					0, TextUtil.getText(51).length(),
					areaWidth - captionWidth, primaryY + 15, Graphics.LEFT | Graphics.TOP);
			TextUtil.drawString(TextUtil.getText(52),
					0, TextUtil.getText(52).length(),
					areaWidth - captionWidth, primaryY + areaHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			
		} else {
			
			TextUtil.drawString(TextUtil.getText(53),
					0, TextUtil.getText(53).length(),
					areaWidth - captionWidth, primaryY + 15, Graphics.LEFT | Graphics.TOP);
			TextUtil.drawString(TextUtil.getText(54),
					0, TextUtil.getText(54).length(),
					areaWidth - captionWidth, primaryY + areaHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			
		}
		
	}

	/**
	 * UP returns true only when the new mode is even, including when it is held at 0. DOWN returns
	 * true only when the new mode is odd, including when it is held at 7.
	 */
	public boolean handleKey(int keyCode) {
		
		// Each action has two key codes. UP and DOWN return true when the mode stays inside its
		// even/odd pair, as in 3 to 2 or 0 to 1. They return false when it crosses into a
		// neighbouring item's pair, as in 2 to 1 or 1 to 2.
		switch (keyCode) {
		
			case 1:
			case 12:
				
				// UP - Previous edit position
				
				if (editMode > 0) { editMode--; } 
				if ((editMode % 2) == 0) { return true; }
				
				break;
			
			case 2:
			case 18:
				
				// DOWN - Next edit position
				
				if (editMode < 7) { editMode++; }
				if ((editMode % 2) != 0) { return true; }
				
				break;
				
			case 3:
			case 14:
				
				// LEFT - Reduce level, with clamp at stored level
				
				if (editMode == 0) {
					// LEFT gives a point back only while the working level is above the stored
					// one, so levels already committed by saveSettings cannot be refunded.
					if (workingSpeed > SettingsStore.speedBonus) {  workingSpeed--; SettingsStore.totalPoints++; }
				} else if (editMode == 1) {
					if (workingFirstAid > SettingsStore.firstAidRank) { workingFirstAid--; SettingsStore.totalPoints++; }
				} else if (editMode == 2) {
					if (workingFirepower[0] > SettingsStore.firepowerRank[0]) { workingFirepower[0]--; SettingsStore.totalPoints++; }
				} else if (editMode == 3) {
					if (workingStamina[0] > SettingsStore.staminaRank[0]) { workingStamina[0]--; SettingsStore.totalPoints++; }
				} else if (editMode == 4) {
					if (workingFirepower[1] > SettingsStore.firepowerRank[1]) { workingFirepower[1]--; SettingsStore.totalPoints++; }
				} else if (editMode == 5) {
					if (workingStamina[1] > SettingsStore.staminaRank[1]) { workingStamina[1]--; SettingsStore.totalPoints++; }
				} else if (editMode == 6) {
					if (workingFirepower[2] > SettingsStore.firepowerRank[2]) { workingFirepower[2]--; SettingsStore.totalPoints++; }
				} else if (editMode == 7) {
					if (workingStamina[2] > SettingsStore.staminaRank[2]) { workingStamina[2]--; SettingsStore.totalPoints++; }
				}
				
				break;
			
			case 4:
			case 16:
				
				// RIGHT - Increase level while points remain, up to 6
				
				if (SettingsStore.totalPoints > 0) {
					
					// RIGHT spends a point only when the level is below 6; at 6 the point stays in
					// totalPoints.
					if (editMode == 0) {
						if (workingSpeed < 6) { workingSpeed++; SettingsStore.totalPoints--; }
					} else if (editMode == 1) {
						if (workingFirstAid < 6) { workingFirstAid++; SettingsStore.totalPoints--; }
					} else if (editMode == 2) {
						if (workingFirepower[0] < 6) { workingFirepower[0]++; SettingsStore.totalPoints--; }
					} else if (editMode == 3) {
						if (workingStamina[0] < 6) { workingStamina[0]++; SettingsStore.totalPoints--; }
					} else if (editMode == 4) {
						if (workingFirepower[1] < 6) { workingFirepower[1]++; SettingsStore.totalPoints--; }
					} else if (editMode == 5) {
						if (workingStamina[1] < 6) { workingStamina[1]++; SettingsStore.totalPoints--; }
					} else if (editMode == 6) {
						if (workingFirepower[2] < 6) { workingFirepower[2]++; SettingsStore.totalPoints--; }
					} else if (editMode == 7) {
						if (workingStamina[2] < 6) { workingStamina[2]++; SettingsStore.totalPoints--; }
					} 
					
				}
				
				break;
				
			// The save keys commit and then reach the final return false, as LEFT and RIGHT do.
			case 5:
			case 7:
			case 15:
				
				// Save all levels
				
				saveSettings();
			
		}
		
		return false;
		
	}

}
