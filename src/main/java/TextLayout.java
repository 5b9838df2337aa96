import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines at '\n', ' ' and '-' and keeps each line's start and length. With an icon,
 * the first lines can be pushed aside to make room for it.
 */
public class TextLayout {
	
	public int alignment;
	public int font;
	private int anchor;
	private int iconHeight;
	private int textIndent;
	public int iconIndex;
	
	public String text;
	private int[] lineStarts = new int[5];
	private int[] lineLengths = new int[5];
	private int indentedLines = 0;
	private boolean wrapIndented;
	private int contentWidth;
	
	public int lineCount;
	
	public int width;
	public int height;
	
	public int scrollOffset = 0;
	
	private static final char[] wordBreaks = { '\n', ' ', '-' };

	public TextLayout(String layoutText, int layoutWidth, int layoutFont, int layoutAlignment, int layoutIcon) {
		alignment = layoutAlignment;
		font = layoutFont;
		
		// Derive anchor
		
		switch (alignment & 3) {
			
			case 1:
				anchor = 2;
				break;
			
			case 2:
				anchor = 3;
				break;
				
			default:
				anchor = 1;
				break;
			
		}
		
		// Handle icon
		
		if (layoutIcon >= 0) {
			
			iconIndex = layoutIcon;
			// The text is indented by icon dimension 0 plus a 5-pixel gap. For example, 20 gives
			// an indent of 25.
			textIndent = TextUtil.getSpriteValue(layoutIcon, 0) + 5;
			iconHeight = TextUtil.getSpriteValue(layoutIcon, 1);
			
		} else {
			
			iconIndex = -1;
			textIndent = 0;
			iconHeight = 0;
			
		}
		
		// Text wraps beside the icon only when bit 0x80 is set, the 0x30 field is not 0x20, and
		// the width exceeds the indent. Otherwise the text starts below the icon.
		wrapIndented = (layoutWidth > textIndent)
		&& ((alignment & 0x80) == 0x80)
		&& ((alignment & 0x30) != 0x20);
		
		// Call layout engine
		
		text = (layoutText != null) ? layoutText : "";
		layoutText(layoutWidth);
	}

	private final void layoutText(int layoutWidth) {
		
		lineCount = 0;
		indentedLines = 0;
		contentWidth = textIndent;
		int maxWidth = 0;
		
		int pos = 0;
		int textLength = text.length();
		
		while (pos < textLength) {
			
			// A line is indented while the lines above it are shorter than iconHeight. With
			// lineHeight 12 and iconHeight 30, lines 0 to 2 are indented (0, 12 and 24 are below
			// 30) and line 3 is not.
			boolean besideIcon = (wrapIndented && (TextUtil.getLineHeight(font) * lineCount < iconHeight));
			
			// Reserve room for an icon, if necessary
			
			int allowedWidth;
			
			if (besideIcon) {
				allowedWidth = layoutWidth - textIndent;
				// Indented lines are always a leading run, so paintLines only needs this count.
				indentedLines++;
			} else {
				allowedWidth = layoutWidth;
			}
			
			int words = 0;
			
			int lineStart = pos;
			int lineEnd = textLength;
			
			// Continually scan the string, one word at a time,
			// until a line wrap is indicated.
			
			while (pos < textLength) {
				
				// Scan for the next character to halt wrapping
				
				int wordEnd = textLength;

				// Keeps a hyphen on the current line. If there is no break character, the word
				// runs to the end of the text.
				for (int k = pos; k < textLength; k++) {
					
					int m;
					for (m = 0; (m < wordBreaks.length) && (text.charAt(k) != wordBreaks[m]); m++) { }
					
					if (m < wordBreaks.length) {
						
						wordEnd = k;
						if (text.charAt(wordEnd) == '-') { wordEnd++; }
						break;
						
					}
					
				}
				
				// Check the width
				
				int currentWidth = TextUtil.measureString(font, text, lineStart, wordEnd - lineStart);
				
				// The comparison is strict, so a word exactly as wide as allowedWidth starts a new
				// line.
				if (currentWidth < allowedWidth) {
					
					lineEnd = wordEnd;
					pos = lineEnd; // Increment beyond the hyphen if necessary
					words++;
					
					// If the next character is a new line, move on to a new line.
					
					if ((pos < textLength) && (text.charAt(pos) == '\n')) { break; }
					
					// Skip the spaces that follow the word
					
					for (; pos < textLength; pos++) {
						
						int m;
						for (m = 0; (m < wordBreaks.length) && (text.charAt(pos) != wordBreaks[m]); m++) { }
						
						if ((m >= wordBreaks.length)
						|| (text.charAt(pos) == '-')
						|| (text.charAt(pos) == '\n')) {
							
							break;
							
						}
						
					}
					
				} else {
					
					// Regardless of the outcome, cut off the line.
					// However, make sure that at least *one* word
					// has been cut on the line without exceeding
					// the maximum width.
					
					if (words == 0) {
						
						// Derive the maximal next word
						
						int k = lineStart;
						
						while (TextUtil.measureString(font, text, lineStart, (k - lineStart) + 1) < allowedWidth) {
							k++;
						}
						
						pos = Math.max(k, lineStart + 1);
						lineEnd = pos;
						words++;
						
					}
					
					break;
					
				}
				
			}
			
			// The length excludes the skipped spaces and the terminating newline.
			int length = lineEnd - lineStart;
			
			// Check to see if the line width to record
			
			int lineWidth = TextUtil.measureString(font, text, lineStart, length);
			
			if (besideIcon) {
				
				// contentWidth covers only the indented lines plus the indent. paintLines uses it
				// to centre the icon and text block.
				contentWidth = Math.max(contentWidth, lineWidth + textIndent);
				maxWidth = Math.max(maxWidth, lineWidth + textIndent);
				
			} else {
				
				maxWidth = Math.max(maxWidth, lineWidth);
				
			}
			
			// Register the line
			
			lineStarts = storeAt(lineStarts, lineCount, lineStart);
			lineLengths = storeAt(lineLengths, lineCount, length);
			lineCount++;
			
			// Increment beyond the terminating newline, if necessary
			
			if ((pos < textLength) && (text.charAt(pos) == '\n')) { pos++; }

			// Pauses 1 ms per line, so n lines take at least n ms to lay out.
			try { Thread.sleep(1); } catch (InterruptedException e) { }
			
		}
		
		// Final calculations
		
		if ((alignment & 0x100) == 0x100) {
			width = maxWidth;
		} else {
			width = layoutWidth;
		}
		
		if (wrapIndented) {
			// Stated minimum height, that must as well
			// extend to the bottom of the text.
			height = Math.max(lineCount * TextUtil.getLineHeight(font), iconHeight);
		} else {
			// Under preindentation framing, add only iconHeight
			height = (lineCount * TextUtil.getLineHeight(font)) + iconHeight;
		}
		
	}
	
	/**
	 * The array grows by 5 elements, so callers must keep the returned array. Storing at index 5
	 * of a 5-element array yields a 10-element copy.
	 */
	private int[] storeAt(int[] store, int i, int value) {
		
		// Grows the array if necessary, then stores integer
		// value at the given index.
		
		if (store.length <= i) {
			int[] result = new int[store.length + 5];
			System.arraycopy(store, 0, result, 0, store.length);
			store = result;
		}
		store[i] = value;
		return store;
	
	}
	
	/**
	 * lineEnd is exclusive. Rows are offset by lineStart * lineHeight, so a partial range lands
	 * where a full paint would place it.
	 */
	public void paintLines(int X, int Y, int textColor, int outlineColor, int lineStart, int lineEnd, boolean paintIndentImage) {
		
		TextUtil.setFont(font, anchor);
		TextUtil.setColor(0, textColor);
		TextUtil.setColor(1, outlineColor);
		
		// Keep range in bounds
		
		if (lineStart < 0) { lineStart = 0; }
		if (lineEnd > lineCount) { lineEnd = lineCount; }
		
		int iconX;
		int iconAnchor;
		
		if ((alignment & 0x30) == 0x20) {
			
			iconX = width / 2;
			iconAnchor = Graphics.HCENTER | Graphics.TOP;
			
		} else {
			
			int inset;
			
			if ((alignment & 0xC) == 8) {
				// Centres the contentWidth block. A width of 200 and contentWidth of 120 give an
				// inset of 40.
				inset = (width - contentWidth) / 2;
			} else {
				inset = 0;
			}
			
			if ((alignment & 0x30) == 0) {
				
				iconX = inset;
				iconAnchor = Graphics.LEFT | Graphics.TOP;
				
			} else {
				
				iconX = width - inset;
				iconAnchor = Graphics.RIGHT | Graphics.TOP;
				
			}
			
		}
		
		// Derive the X-Y locations for indented and unindented lines
		
		boolean leftIndented = ((alignment & 0x30) == 0);
		
		int indentedAnchor = 0; int indentedX = 0;
		int unindentedAnchor = 0; int unindentedX = 0;

		// Bits 0xC pick the text alignment: 0 is left, 8 is centred, 4 is right. The value 0xC
		// matches no case and leaves all anchors and offsets at 0.
		switch (alignment & 0xC) {
			
			case 0:
				
				unindentedAnchor = Graphics.LEFT | Graphics.TOP; unindentedX = 0;
				indentedAnchor = Graphics.LEFT | Graphics.TOP;
				if (leftIndented) { indentedX = textIndent; } else { indentedX = 0; }
				break;
			
			case 8:
				
				unindentedAnchor = Graphics.HCENTER | Graphics.TOP;
				unindentedX = width / 2;
				if (leftIndented) {
					indentedAnchor = Graphics.LEFT | Graphics.TOP;
					// Continuing the example above with an indent of 25, indented lines start at
					// 40 + 25 = 65.
					indentedX = ((width - contentWidth) / 2) + textIndent;
				} else {
					indentedAnchor = Graphics.RIGHT | Graphics.TOP;
					indentedX = width - ((width - contentWidth) / 2) - textIndent;
				}
				
				break;
				
			case 4:
			
				unindentedAnchor = Graphics.RIGHT | Graphics.TOP;
				unindentedX = width;
				
				indentedAnchor = Graphics.RIGHT | Graphics.TOP;
				if (leftIndented) { indentedX = width; } else { indentedX = width - textIndent; }
				break;
				
		}
		
		// Draw the optional indented image
		
		if (paintIndentImage && (iconIndex >= 0)) {
			
			TextUtil.drawSpriteAt(X + iconX, Y, iconAnchor, iconIndex);
			
		}
		
		// Without wrapping, the icon occupies iconHeight above the first line.
		if (!wrapIndented) { Y += iconHeight; }
		
		// Paint all lines within range
		
		int currentY = lineStart * TextUtil.getLineHeight(font);
		
		for (int line = lineStart; line < lineEnd; line++) {
			
			if (line < indentedLines) {
				TextUtil.drawString(text, lineStarts[line], lineLengths[line], X + indentedX, Y + currentY, indentedAnchor);
			} else {
				TextUtil.drawString(text, lineStarts[line], lineLengths[line], X + unindentedX, Y + currentY, unindentedAnchor);
			}
			currentY += TextUtil.getLineHeight(font);
			
		}
		
	}
	
	public void paint(int X, int Y, int textColor, int outlineColor) {
		
		paintLines(X, Y, textColor, outlineColor, 0, lineCount, true);
		
	}

}
