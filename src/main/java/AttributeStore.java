import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu model: a title, a vertical list of items, two soft-key options and the layout
 * values of the panel. Painting goes through MenuCanvas.paintItem, which answers true when the
 * default painting should be done.
 */
public class AttributeStore {
	
	// Menu-wide item attributes as {key, value} pairs. Attributes 0..8 are bit fields of the
	// TextLayout alignment word: 0 font style (2 = outlined), 1 text alignment (8 = centred),
	// 2 icon side, 7 0x200 = the menu highlights the focused item, 8 4096 = full width.
	// 9 font, 11..14 paddings, 15/16 text and outline colour, 17 highlight colour,
	// 18 focused text, 19/20 locked text.
	private static final int[] DEFAULT_ATTRIBUTES = { 0, 2, 1, 8, 7, 0x200, 8, 4096, 9, -1, 11, 1, 12, 1,
			15, 0xFFFFFF, 16, 0, 17, 0x535683, 18, 0xFFCC00, 19, 0x808080, 20, 0xA0A0A0 };
	
	// Limits: 4 top margin, 7 header (-1 = its own height), 5 gap, 16 top padding, 11 maximum
	// list height (-1 = all that is left), 17 bottom padding, 6 footer, 2 option band, 3 bottom
	// margin; 10 panel width, 14/15 left/right padding. 12 is reset by every screen.
	private static final int[] DEFAULT_LIMITS = { 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, TextUtil.screenWidth, -1, -1, 0, 8, 8, 4, 4 };
	
	// The vertical bands from top to bottom; 11 is the list
	private static final int[] BANDS = { 4, 7, 5, 16, 11, 17, 6, 2, 3 };
	
	public int[] attributes;
	
	// The screen the menu was built for; 19 until the first one is built
	public int kind = 19;
	
	// Set by the canvas on each screen and not read: callbacks go to TextUtil.eventListener
	public Object userData;
	public Object callback;
	
	// UP on the first item goes to the last and DOWN on the last to the first
	public boolean looping;
	
	private int[] limits = new int[18];
	private int[] sizes = new int[18];
	private int[] offsets = new int[18];
	
	private TextItem header;
	private Vector items = new Vector();
	
	private String[] optionLabels = new String[2];
	private int[] optionActions = new int[2];
	
	private int selected;
	private int scroll;
	private int content;
	
	public AttributeStore() {
		
		clear();
		
	}
	
	private static int find(int key, int[] arr, int n) {
		
		if (arr == null) { return -1; }
		
		for (int i = 0; i < arr.length; i += n + 1) {
			
			if (arr[i] == key) { return i; }
			
		}
		
		return -1;
		
	}
	
	/**
	 * Stores value under key in a {key, value} array of n ints per value, creating or growing the
	 * array. Callers keep the returned array.
	 */
	public static int[] store(int key, int value, int[] arr, int n) {
		
		int i = find(key, arr, n);
		
		if (i < 0) {
			
			i = (arr == null) ? 0 : arr.length;
			int[] grown = new int[i + n + 1];
			if (arr != null) { System.arraycopy(arr, 0, grown, 0, i); }
			grown[i] = key;
			arr = grown;
			
		}
		
		arr[i + 1] = value;
		return arr;
		
	}
	
	// Every caller stores one int per value.
	public static boolean contains(int key, int[] arr) {
		
		return find(key, arr, 1) >= 0;
		
	}
	
	public static int get(int key, int[] arr, int n) {
		
		int i = find(key, arr, n);
		return (i < 0) ? 0 : arr[i + 1];
		
	}
	
	/**
	 * Drops the title and the items and puts the attributes and limits back to their defaults.
	 * The options are cleared separately.
	 */
	public void clear() {
		
		items.removeAllElements();
		header = null;
		selected = 0;
		scroll = 0;
		
		attributes = new int[DEFAULT_ATTRIBUTES.length];
		System.arraycopy(DEFAULT_ATTRIBUTES, 0, attributes, 0, attributes.length);
		System.arraycopy(DEFAULT_LIMITS, 0, limits, 0, limits.length);
		
	}
	
	public void setAttribute(int attribute, int value) {
		
		attributes = store(attribute, value, attributes, 1);
		
	}
	
	public void setLimit(int index, int value) {
		
		limits[index] = value;
		
	}
	
	public int sizeOf(int index) {
		
		return sizes[index];
		
	}
	
	public int offsetOf(int index) {
		
		return offsets[index];
		
	}
	
	public int getAvailableWidth() {
		
		return limits[10] - limits[14] - limits[15];
		
	}
	
	/**
	 * The title, centred with its icon above; the style argument is always 1.
	 */
	public void addHeader(String text, int icon, int style) {
		
		header = new TextItem();
		header.owner = this;
		header.setStyle(1, 8);
		header.setStyle(2, 0x20);
		header.setStyle(11, 0);
		header.setStyle(12, 0);
		header.setText(text, icon);
		
	}
	
	public void addItem(TextItem item) {
		
		items.addElement(item);
		
	}
	
	public TextItem itemAt(int index) {
		
		return (TextItem) items.elementAt(index);
		
	}
	
	public int itemCount() {
		
		return items.size();
		
	}
	
	/**
	 * Slot 0 is the left soft key, slot 1 the right one. Action -2 acts on the focused item. The
	 * third argument is always 0.
	 */
	public void addOption(int slot, String label, int unused, int actionId, boolean flag) {
		
		optionLabels[slot] = label;
		optionActions[slot] = actionId;
		showOptions();
		
	}
	
	public void clearOption(int slot) {
		
		optionLabels[slot] = null;
		showOptions();
		
	}
	
	// The labels go to the canvas's soft-key bar, as MenuCanvas.showGameCommands does in play.
	private void showOptions() {
		
		TextUtil.clearSoftKeys();
		
		for (int s = 0; s < 2; s++) {
			
			if (optionLabels[s] != null) { TextUtil.setSoftKey(s, optionLabels[s], 0); }
			
		}
		
	}
	
	public int contentHeight() {
		
		int h = 0;
		
		for (int i = 0; i < itemCount(); i++) {
			
			h += itemAt(i).getPreferredHeight();
			
		}
		
		return h;
		
	}
	
	public int selectedIndex() {
		
		return selected;
		
	}
	
	public void selectIndex(int index) {
		
		selected = index;
		
	}
	
	/**
	 * The selected item, locked ones included; null when it is plain text (id -1).
	 */
	public TextItem selectedItem() {
		
		if (selected < itemCount() && itemAt(selected).isAssigned()) {
			return itemAt(selected);
		}
		
		return null;
		
	}
	
	/**
	 * The selected item when it can be used; a locked (hidden) item is not focused.
	 */
	public TextItem focusedItem() {
		
		TextItem item = selectedItem();
		return (item != null && item.visible) ? item : null;
		
	}
	
	/**
	 * Places the bands from the top of the screen down to the soft-key bar; the list gets what is
	 * left, at most limit 11. Re-reads the items' sizes and keeps the selected item in view.
	 */
	public void layout() {
		
		System.arraycopy(limits, 0, sizes, 0, sizes.length);
		
		if (header != null) { header.height = header.getPreferredHeight(); }
		if (sizes[7] < 0) { sizes[7] = (header != null) ? header.height : 0; }
		
		int list = TextUtil.screenHeight - TextUtil.eventListener.sizeOfMenu();
		
		for (int b = 0; b < BANDS.length; b++) {
			
			if (BANDS[b] != 11) { list -= sizes[BANDS[b]]; }
			
		}
		
		if ((limits[11] >= 0) && (list > limits[11])) { list = limits[11]; }
		sizes[11] = Math.max(list, 0);
		
		int y = 0;
		
		for (int b = 0; b < BANDS.length; b++) {
			
			offsets[BANDS[b]] = y;
			y += sizes[BANDS[b]];
			
		}
		
		int top = 0;
		content = 0;
		
		for (int i = 0; i < itemCount(); i++) {
			
			TextItem item = itemAt(i);
			item.width = item.getPreferredWidth();
			item.height = item.getPreferredHeight();
			if (i == selected) { top = content; }
			content += item.height;
			
		}
		
		if (selectedItem() != null) {
			
			if (top < scroll) { scroll = top; }
			int bottom = top + itemAt(selected).height;
			if (bottom > scroll + sizes[11]) { scroll = bottom - sizes[11]; }
			
		}
		
		scroll = Math.max(0, Math.min(scroll, content - sizes[11]));
		
	}
	
	// Nothing moves by itself: layout keeps the selection in view.
	public void onTick() {
		
	}
	
	/**
	 * Keys: the focused item first, then UP/DOWN move the selection (or scroll plain text), the
	 * left soft key and fire use option 0, the right soft key option 1.
	 */
	public void onKey(int key) {
		
		TextItem focused = focusedItem();
		
		if (focused != null && focused.handleKey(key)) { return; }
		
		switch (key) {
			
			case 1:
			case 12:
				move(-1);
				break;
				
			case 2:
			case 18:
				move(1);
				break;
				
			case 5:
			case 7:
			case 15:
				fire(0);
				break;
				
			case 6:
				fire(1);
				break;
				
		}
		
	}
	
	private void move(int step) {
		
		if (selectedItem() == null) {
			
			// Plain text scrolls by one line; layout keeps it in range.
			scroll += step * TextUtil.getLineHeight(get(9, attributes, 1));
			return;
			
		}
		
		int i = selected;
		
		do {
			
			i += step;
			
			if (i < 0 || i >= itemCount()) {
				
				if (!looping) { return; }
				i = (i < 0) ? itemCount() - 1 : 0;
				
			}
			
		} while (!itemAt(i).isAssigned());
		
		selected = i;
		
	}
	
	private void fire(int slot) {
		
		if (optionLabels[slot] == null) { return; }
		
		TextItem item = focusedItem();
		int id = optionActions[slot];
		
		if (id == -2) {
			
			if (item == null) { return; }
			id = item.id;
			
		}
		
		TextUtil.eventListener.onItemAction(id, this, item);
		
	}
	
	/**
	 * Paints through MenuCanvas.paintItem: 1 panel, 2 header band, then per visible item 9 (focused),
	 * 8 (content) and 10 (selected), then the scroll markers 6 and 7. The default is painted only
	 * where paintItem returns true.
	 */
	public void onShow() {
		
		MenuCanvas canvas = TextUtil.eventListener;
		Graphics g = TextUtil.getGraphics();
		
		int sw = TextUtil.screenWidth;
		int sh = TextUtil.screenHeight;
		int panelW = sizes[10];
		int panelX = (sw - panelW) >> 1;
		int panelY = offsets[7];
		
		g.setClip(0, 0, sw, sh);
		if (canvas.paintItem(this, null, 1, panelX, panelY, panelW, offsets[3] - panelY)) {
			g.setColor(0);
			g.fillRect(panelX, panelY, panelW, offsets[3] - panelY);
		}
		
		g.setClip(0, 0, sw, sh);
		if (canvas.paintItem(this, header, 2, panelX, panelY, panelW, sizes[7])) {
			g.setColor(get(17, attributes, 1));
			g.fillRect(panelX, panelY, panelW, sizes[7]);
		}
		
		int x = panelX + sizes[14];
		int w = getAvailableWidth();
		
		if (header != null) {
			g.setClip(panelX, panelY, panelW, sizes[7]);
			header.drawContent(x, panelY + ((sizes[7] - header.height) >> 1), false);
		}
		
		int listY = offsets[11];
		int listH = sizes[11];
		int y = listY - scroll;
		TextItem focused = focusedItem();
		TextItem chosen = selectedItem();
		
		for (int i = 0; i < itemCount(); i++) {
			
			TextItem item = itemAt(i);
			
			if ((y < listY + listH) && (y + item.height > listY)) {
				
				if (item == focused) {
					g.setClip(panelX, listY, panelW, listH);
					if (canvas.paintItem(this, item, 9, x, y, w, item.height) && item.getAttribute(7) != 0) {
						g.setColor(item.getAttribute(17));
						g.fillRect(x, y, w, item.height);
					}
				}
				
				g.setClip(panelX, listY, panelW, listH);
				if (canvas.paintItem(this, item, 8, x, y, w, item.height)) {
					item.drawContent(x, y, item == focused);
				}
				
				// Drawn after the content, so that the selection bar covers the plain text
				if (item == chosen) {
					g.setClip(panelX, listY, panelW, listH);
					canvas.paintItem(this, item, 10, x, y, w, item.height);
				}
				
			}
			
			y += item.height;
			
		}
		
		// Markers for content hidden above or below the list
		if (scroll > 0) {
			g.setClip(0, 0, sw, sh);
			if (canvas.paintItem(this, null, 6, panelX, listY, panelW, 12)) {
				TextUtil.drawSprite(panelX + (panelW >> 1), listY + 6, 354);
			}
		}
		
		if (scroll + listH < content) {
			g.setClip(0, 0, sw, sh);
			if (canvas.paintItem(this, null, 7, panelX, listY + listH - 12, panelW, 12)) {
				TextUtil.drawSprite(panelX + (panelW >> 1), listY + listH - 6, 353);
			}
		}
		
		g.setClip(0, 0, sw, sh);
		
	}

}
