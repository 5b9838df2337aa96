import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the full-screen canvas and its loop, the action queue, keys, text, placeholder
 * sprites, records, purchases and the sound switches. MenuCanvas (eventListener) gets every
 * callback.
 */
public class TextUtil {

	// Every screen is laid out for 240x320
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;

	public static MIDlet midlet;
	// The one listener; created last, once the fields below are set
	public static MenuCanvas eventListener;

	// Milliseconds since the previous frame; kept as is while an action runs
	public static int frameTime;

	static Screen canvas;
	static volatile boolean running = true;
	private static boolean started;
	private static boolean ended;
	private static long lastFrame;

	// Guards the listener against the key, paint and pause callbacks of the event thread
	private static final Object lock = new Object();

	// Action queue (enqueueAction): the head runs one step per frame
	private static int[] actions = new int[8];
	private static int actionCount;
	private static int actionStep;

	// Key presses not yet delivered, and the keys held, by game code
	private static int[] keys = new int[16];
	private static int keyCount;
	private static boolean[] held = new boolean[22];

	// Soft keys: label and display type per slot (0 left, 1 right)
	private static String[] softLabels = new String[2];
	private static int[] softTypes = new int[2];

	private static Graphics screen;
	private static Graphics target;

	private static int font = -1;
	private static int fontStyle;
	private static int[] colors = { 0xffffff, 0 };

	private static final String[] texts = loadTexts();

	// Placeholder art: every sprite is 28x28 with its hotspot at the corner, every animation
	// has 2 frames; only the options wheel 870 has points (x, y pairs around its centre).
	private static final int[] wheelPoints = { 0, 0, 0, -40, 40, 0, 0, 40, -40, 0, 12, 52 };
	// Tile-set sprite ids from resource 56: 1 walkable floor, 2 anything else
	private static byte[] tileKinds = new byte[0];
	// Sprite groups loaded (loadSprites) and not yet released
	static boolean[] groups = new boolean[256];

	static int musicTrack = -1;
	private static boolean musicOn;
	private static boolean vibrationOn;

	public static byte[] playerStats = new byte[8];

	static {
		eventListener = new MenuCanvas();
	}

	// The canvas and the loop thread
	static class Screen extends Canvas implements Runnable {

		public void run() {
			while (running) {
				long start = System.currentTimeMillis();
				frame();
				long wait = 32 - (System.currentTimeMillis() - start);
				try {
					Thread.sleep(wait > 1 ? wait : 1);
				} catch (InterruptedException e) {
				}
			}
		}

		protected void paint(Graphics g) {
			synchronized (lock) {
				screen = g;
				eventListener.renderFrame(0, actionCount > 0 ? 2 : 1);
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int slot = 0; slot < 2; slot++) {
					if (softLabels[slot] != null) {
						eventListener.drawText(slot, softLabels[slot], softTypes[slot], slot == 0 ? 2 : screenWidth - 2,
								screenHeight - 2, (slot == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
					}
				}
			}
		}

		protected void keyPressed(int keyCode) {
			int code = gameKey(keyCode);
			if (code > 0) {
				synchronized (lock) {
					held[code] = true;
					if (keyCount < keys.length) {
						keys[keyCount++] = code;
					}
				}
			}
		}

		protected void keyReleased(int keyCode) {
			int code = gameKey(keyCode);
			if (code > 0) {
				held[code] = false;
			}
		}

		protected void hideNotify() {
			interrupt();
		}

		// MIDP key code to game code: keypad first, then the soft keys, then the game actions
		private int gameKey(int keyCode) {
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				return 10 + keyCode - KEY_NUM0;
			}
			if (keyCode == KEY_STAR) {
				return 20;
			}
			if (keyCode == KEY_POUND) {
				return 21;
			}
			if (keyCode == -6 || keyCode == -21 || keyCode == -202) {
				return 5;
			}
			if (keyCode == -7 || keyCode == -22 || keyCode == -203) {
				return 6;
			}
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 7;
			default:
				return 0;
			}
		}
	}

	/**
	 * One frame: onCommand(1) on the first, then one step of the running action, or else the
	 * key presses and updateMenu; then a repaint.
	 */
	static void frame() {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			if (!started) {
				started = true;
				eventListener.onCommand(1);
			}
			if (actionCount > 0) {
				lastFrame = now;
				keyCount = 0;
				int next = eventListener.onMenuAction(actions[0], actionStep);
				if (next > 0) {
					actionStep = next;
				} else {
					actionStep = 0;
					System.arraycopy(actions, 1, actions, 0, --actionCount);
				}
			} else {
				frameTime = (int) (now - lastFrame);
				lastFrame = now;
				for (int i = 0; i < keyCount; i++) {
					eventListener.onKeyPressed(keys[i]);
				}
				keyCount = 0;
				eventListener.updateMenu(frameTime);
			}
		}
		// Once ended the display is gone: serviceRepaints would wait for ever
		if (canvas != null && !ended) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	// The application is interrupted (hideNotify, pauseApp)
	static void interrupt() {
		synchronized (lock) {
			eventListener.onCommand(3);
		}
	}

	public static void endSession() {
		if (ended) {
			return;
		}
		ended = true;
		running = false;
		musicTrack = -1;
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
	}

	// No effect can be read from the callers of these three
	public static void showScreenSafe(boolean b) {
	}

	public static void setBackground(int value) {
	}

	public static void setCanvasMode(int mode) {
	}

	// 1: the HUD counter sits at the bottom of the 240x320 screen
	public static int getEdition() {
		return 1;
	}

	// Device setting; 0 picks key-name text 182
	public static int getSaveSlot(int index) {
		return 0;
	}

	// Queues an action; onMenuAction runs it from step 0 once the ones before it have ended
	public static void enqueueAction(int actionId) {
		if (actionCount == actions.length) {
			int[] grown = new int[actionCount * 2];
			System.arraycopy(actions, 0, grown, 0, actionCount);
			actions = grown;
		}
		actions[actionCount++] = actionId;
	}

	public static void flush() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public static void clearSoftKeys() {
		softLabels[0] = null;
		softLabels[1] = null;
	}

	public static void setSoftKey(int slot, String label, int type) {
		softLabels[slot] = label;
		softTypes[slot] = type;
	}

	public static boolean isKeyHeld(int gameKey) {
		return held[gameKey];
	}

	public static void resetInput() {
		synchronized (lock) {
			keyCount = 0;
			for (int i = 0; i < held.length; i++) {
				held[i] = false;
			}
		}
	}

	public static Graphics getGraphics() {
		return target != null ? target : screen;
	}

	// Sends the drawing to g; null goes back to the screen
	public static void setGraphics(Graphics g) {
		target = g;
	}

	// Resources

	private static byte[] readResource(String path) {
		try {
			InputStream in = TextUtil.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static Object loadLevelData(int id) {
		byte[] data = readResource("/d" + id);
		if (id == 56 && data != null) {
			// Tile set: count, u16, then per entry an s16 sprite id and an s8 tile type
			tileKinds = new byte[32768];
			for (int i = 0; i < (data[0] & 0xff); i++) {
				int sprite = (short) (data[3 + 3 * i] << 8 | data[4 + 3 * i] & 0xff);
				if (sprite >= 0) {
					tileKinds[sprite] = (byte) (data[5 + 3 * i] == 0 || data[5 + 3 * i] == 8 ? 1 : 2);
				}
			}
		}
		return data;
	}

	public static void loadSprites(int groupId) {
		groups[groupId] = true;
	}

	public static void releaseSprites(int groupId) {
		groups[groupId] = false;
	}

	public static int getSpriteValue(int spriteId, int what) {
		return what < 2 ? 28 : 0;
	}

	// No art: only the map is drawn, as plain rectangles: tiles fill their box, units, enemies
	// and objects are 12x12 squares on their hotspot
	public static void drawSprite(int x, int y, int spriteId) {
		int color;
		boolean tile = false;
		if (spriteId >= 296 && spriteId <= 327) {
			color = 0x00c000;
		} else if (spriteId >= 75 && spriteId <= 181 && spriteId != 149 || spriteId == 407) {
			color = 0xc00000;
		} else if (spriteId == 0 || spriteId == 1 || spriteId == 36 || spriteId >= 273 && spriteId <= 278
				|| spriteId >= 292 && spriteId <= 295 || spriteId == 406) {
			color = 0xe0e000;
		} else if (spriteId == 452) {
			color = 0;
			tile = true;
		} else if (spriteId >= 0 && spriteId < tileKinds.length && tileKinds[spriteId] != 0) {
			color = tileKinds[spriteId] == 1 ? 0xa0a0a0 : 0x404040;
			tile = true;
		} else {
			return;
		}
		Graphics g = getGraphics();
		int old = g.getColor();
		g.setColor(color);
		if (tile) {
			g.fillRect(x - getSpriteValue(spriteId, 2), y - getSpriteValue(spriteId, 3), getSpriteValue(spriteId, 0),
					getSpriteValue(spriteId, 1));
		} else {
			g.fillRect(x - 6, y - 6, 12, 12);
		}
		g.setColor(old);
	}

	// Aligns the sprite's box, not its hotspot, to the anchor
	public static void drawSpriteAt(int x, int y, int anchor, int spriteId) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= getSpriteValue(spriteId, 0) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= getSpriteValue(spriteId, 0);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getSpriteValue(spriteId, 1) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getSpriteValue(spriteId, 1);
		}
		drawSprite(x + getSpriteValue(spriteId, 2), y + getSpriteValue(spriteId, 3), spriteId);
	}

	// The animations have no art
	public static void drawSpriteFrame(int x, int y, int animId, int frame) {
	}

	public static int getFrameCount(int animId) {
		return 2;
	}

	public static int getFrame(int animId, int frame) {
		return animId << 8 | frame;
	}

	// Point packed as (x << 16) | (y & 0xffff), relative to the frame's position
	public static int getFramePoint(int frameHandle, int point) {
		return frameHandle >> 8 == 870 ? wheelPoints[point * 2] << 16 | wheelPoints[point * 2 + 1] & 0xffff : 0;
	}

	// Text: lines "id=text" of /texts.txt, "\n" a line break, "#" a comment

	private static String[] loadTexts() {
		String[] table = new String[0];
		byte[] data = readResource("/texts.txt");
		if (data == null) {
			return table;
		}
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (Exception e) {
			return table;
		}
		int pos = 0;
		while (pos < all.length()) {
			int end = all.indexOf('\n', pos);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(pos, end);
			pos = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			int id = Integer.parseInt(line.substring(0, eq).trim());
			if (id >= table.length) {
				String[] grown = new String[id + 1];
				System.arraycopy(table, 0, grown, 0, table.length);
				table = grown;
			}
			StringBuffer text = new StringBuffer(line.substring(eq + 1));
			for (int i = 0; i < text.length() - 1; i++) {
				if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
					text.deleteCharAt(i + 1);
					text.setCharAt(i, '\n');
				}
			}
			table[id] = text.toString();
		}
		return table;
	}

	// Never null, and the same object for an id on every call
	public static String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	// Text id with {0}, {1}, ... replaced by args
	public static String formatText(int id, String[] args) {
		String s = getText(id);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			while ((at = s.indexOf(key)) >= 0) {
				s = s.substring(0, at) + args[i] + s.substring(at + key.length());
			}
		}
		return s;
	}

	private static Font fontOf(int id) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				id == 51 || id == 53 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
	}

	// style: 0 and 1 plain, 2 shadowed, 3 outlined in colour slot 1
	public static void setFont(int fontId, int style) {
		font = fontId;
		fontStyle = style;
	}

	public static int getFont() {
		return font;
	}

	// Slot 0 text colour, slot 1 outline or shadow colour
	public static void setColor(int slot, int value) {
		colors[slot] = value;
	}

	public static int getLineHeight(int fontId) {
		return fontOf(fontId).getHeight();
	}

	public static int measureString(int fontId, String s, int start, int len) {
		return fontOf(fontId).substringWidth(s, start, len);
	}

	public static void drawString(String s, int start, int len, int x, int y, int anchor) {
		Graphics g = getGraphics();
		Font f = fontOf(font);
		g.setFont(f);
		// Graphics.drawString takes no VCENTER: centre on the font height instead
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.setColor(colors[1]);
		if (fontStyle == 2) {
			g.drawSubstring(s, start, len, x + 1, y + 1, anchor);
		} else if (fontStyle == 3) {
			g.drawSubstring(s, start, len, x - 1, y, anchor);
			g.drawSubstring(s, start, len, x + 1, y, anchor);
			g.drawSubstring(s, start, len, x, y - 1, anchor);
			g.drawSubstring(s, start, len, x, y + 1, anchor);
		}
		g.setColor(colors[0]);
		g.drawSubstring(s, start, len, x, y, anchor);
	}

	// Sound: there is no sound art; the switches and the track playing are kept, nothing is heard

	// loops -1 is music (only while music is on); 0 and 1 are effects
	public static void playSound(int soundId, int loops) {
		if (loops < 0 && musicOn) {
			musicTrack = soundId;
		}
	}

	// Stops the music
	public static void stopMusic() {
		musicTrack = -1;
	}

	public static void stopPlayback() {
		musicTrack = -1;
	}

	// No effect can be read from the callers
	public static void showHint(int value) {
	}

	public static boolean isMusicOn() {
		return musicOn;
	}

	public static void setMusicOn(boolean on) {
		musicOn = on;
		if (!on) {
			musicTrack = -1;
		}
	}

	public static boolean isVibrationOn() {
		return vibrationOn;
	}

	public static void setVibrationOn(boolean on) {
		vibrationOn = on;
	}

	public static void vibrate(int ms) {
		if (midlet != null) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	// Records: one record per store

	public static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Purchases: playerStats[0] is the highest level playable without paying, [1..7] the
	// bought helpers; record "swatFee" holds the array, byte i = playerStats[i].

	// Pays the price through the billing service; true only when paid
	public static boolean canAfford(int price) {
		return Billing.pay(price);
	}

	// Every offer has the same price
	public static int getItemPrice(int itemId) {
		return 2;
	}

	public static void setStat(int index, byte value) {
		playerStats[index] = value;
		writeRecord("swatFee", playerStats);
	}

	public static void loadStats(byte[] data) {
		System.arraycopy(data, 0, playerStats, 0, Math.min(data.length, playerStats.length));
	}

	// Nothing bought; levels 0 and 1, the two a new game unlocks, are free
	public static void resetStats() {
		for (int i = 0; i < playerStats.length; i++) {
			playerStats[i] = 0;
		}
		playerStats[0] = 1;
	}
}
