/**
 * Holds one text element with its own attribute list, reading the owner's list for any index it
 * hasn't set, and wraps its text into a TextLayout. setText sizes the layout to getPreferredWidth
 * minus horizontal padding, and drawContent paints the layout shifted by the padding attributes.
 */
public class TextItem {
	
	public AttributeStore owner = null;
	public TextLayout layout;
	public int[] attributes;
	public String rawText = null;
	
	public boolean visible = true;
	
	public int id = -1;
	
	// Picture the canvas shows for the item (level select); not the layout icon
	public int icon = -1;
	
	public int width;
	public int height;
	
	public TextItem() { }
	
	public TextItem(String textValue, int textIcon, AttributeStore itemOwner, int itemId) {
		
		owner = itemOwner;
		id = itemId;
		setText(textValue, textIcon);
		
	}
	
	public int getPreferredWidth() {
		
		// When attribute 5 is 256, the width is the laid-out text plus left and right padding
		// (attributes 13 and 14), or the owner's width before any layout exists. When attribute 8
		// is 4096, it is the owner's width; otherwise attribute 10 is a fixed width. Without an
		// owner, the first two cases return 0.
		if (getAttribute(5) == 256) {
			
			if (layout != null) {
				
				int contentWidth = layout.width;
				int contentPad = getAttribute(13)
						+ getAttribute(14);
				return contentWidth + contentPad;
				
			} else {
				
				if (owner != null) {
					
					return owner.getAvailableWidth();
					
				}
				
			}
			
		} else if (getAttribute(8) == 4096) {
			
			if (owner != null) {
				
				return owner.getAvailableWidth();
				
			}
			
		} else {
			
			return getAttribute(10);
			
		}
		
		return 0;
		
	}

	public int getPreferredHeight() {
		
		return (layout != null ? layout.height : 0)
		+ getAttribute(11)
		+ getAttribute(12);
		
	}
	
	public void drawContent(int X, int Y, boolean focused) {
		
		if (layout == null) { return; }
		
		// Attribute index holding the foreground parameter
		
		int colorAttribute;
		
		if (visible) {
			
			colorAttribute = 15; 
			if (focused) { colorAttribute = 18; }
			
		} else {
			
			colorAttribute = 19;
			if (focused) { colorAttribute = 20; }
			
		}
		
		layout.paint(X + getAttribute(13),
				Y + getAttribute(11), getAttribute(colorAttribute), getAttribute(16));
		
	}
	
	public boolean isAssigned() {
		
		return id != -1;
		
	}
	
	public boolean handleKey(int keyCode) {
		
		return false;
		
	}
	
	public void setStyle(int attribute, int value) {
		
		attributes = AttributeStore.store(attribute, value, attributes, 1);
			
	}
	
	public int getAttribute(int attribute) {
		
		// A value set on this item wins. Otherwise the owner's list is read, and with no owner the
		// item's own list is read anyway.
		if (AttributeStore.contains(attribute, attributes) || (owner == null)) {
			return (AttributeStore.get(attribute, attributes, 1));
		} else {
			return (AttributeStore.get(attribute, owner.attributes, 1));
		}
		
	}

	public void setText(String textValue, int textIcon) {
		
		if (textValue == null) { textValue = ""; }
		
		// Derive the contained padding for this text element, and
		// use this to prepare the text, maintaining any prior presence
		// of an existing layout.
		
		TextLayout oldLayout = layout;
		// Clearing layout makes getPreferredWidth return the owner's width in the attribute-5 case
		// instead of the old text's width.
		layout = null;
		
		int padding = getPreferredWidth();
		
		layout = oldLayout;
		
		int availableWidth = padding - (getAttribute(13)
				+ getAttribute(14));
		
		// Combine style attributes
		
		int lAlignment = 0;
		
		for (int a = 0; a < 9; a++) {
			
			lAlignment = lAlignment | getAttribute(a);
			
		}
		
		layout = new TextLayout(
				textValue,
				availableWidth,
				getAttribute(9),
				lAlignment,
				textIcon
			);
		
	}
	
	public String getText() {
		
		// Hook to layout text
		
		return layout != null ? layout.text : null;
		
	}

}
