import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test driver: starts GameMIDlet in MicroEmulator's headless device (records in memory) from the
 * test's own class loader, stops its loop thread, then runs the loop's frames, key presses and
 * paints itself. Each test class runs in a JVM of its own (see the pom), so the game's statics
 * start fresh.
 */
public class Game {

	// MicroEmulator's key codes
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Image buffer;

	public static void boot() {
		if (TextUtil.canvas != null) {
			return;
		}
		final EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return Game.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "GameMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		for (int i = 0; i < 200 && TextUtil.canvas == null; i++) {
			sleep(10);
		}
		// The test runs the frames: stop the loop thread
		TextUtil.running = false;
		sleep(100);
		buffer = Image.createImage(TextUtil.screenWidth, TextUtil.screenHeight);
	}

	/** Starts the game without running a frame, so records written now are there when it loads them. */
	public static void bootIdle() {
		TextUtil.running = false;
		boot();
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** One frame of the loop, dt ms after the previous one, and its paint. */
	public static void frame(int dt) {
		set(TextUtil.class, null, "lastFrame", Long.valueOf(System.currentTimeMillis() - dt));
		TextUtil.frame();
		TextUtil.canvas.paint(buffer.getGraphics());
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame(32);
		}
	}

	/** Frames until no action runs (at most n); a splash is ended at once (StartTest times it). */
	public static void settle() {
		for (int i = 0; i < 400; i++) {
			if (state() == 2) {
				set(MenuCanvas.class, TextUtil.eventListener, "splashStartTime", Long.valueOf(0));
			}
			frame(32);
			if (((Integer) get(TextUtil.class, null, "actionCount")).intValue() == 0 && state() != 2) {
				frame(32);
				return;
			}
		}
		throw new AssertionError("an action never ended");
	}

	/** Runs the start-up and answers yes to the music and vibration questions: the main menu. */
	public static void toMainMenu() {
		settle();
		press(SOFT_LEFT);
		press(SOFT_LEFT);
	}

	/** A key pressed and released (MIDP key code), then frames until the game is idle. */
	public static void press(int keyCode) {
		TextUtil.canvas.keyPressed(keyCode);
		TextUtil.canvas.keyReleased(keyCode);
		settle();
	}

	// What the screen shows

	public static AttributeStore menu() {
		return (AttributeStore) get(MenuCanvas.class, TextUtil.eventListener, "currentMenu");
	}

	public static String title() {
		TextItem header = (TextItem) get(AttributeStore.class, menu(), "header");
		return header == null ? null : header.getText();
	}

	public static int state() {
		return ((Integer) get(MenuCanvas.class, TextUtil.eventListener, "state")).intValue();
	}

	/** The soft-key label of slot 0 (left) or 1 (right). */
	public static String softKey(int slot) {
		return ((String[]) get(TextUtil.class, null, "softLabels"))[slot];
	}

	public static String selectedText() {
		return menu().selectedItem().getText();
	}

	/** Moves the selection down to the item showing text id. */
	public static void select(int textId) {
		String text = TextUtil.getText(textId);
		for (int i = 0; i < 40; i++) {
			TextItem item = menu().selectedItem();
			if (item != null && text.equalsIgnoreCase(item.getText())) {
				return;
			}
			press(DOWN);
		}
		throw new AssertionError("no item " + text + " in menu " + title());
	}

	public static Object get(Class c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class c, Object o, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] record(String name) {
		return TextUtil.readRecord(name);
	}

	/** From a menu: the briefing of level l as the level list opens it (past the free levels through
	 * the unlock offer, bought with the billing set to paid), then its Start. */
	public static void startLevel(int l) {
		MenuCanvas.selectedLevel = (byte) l;
		if (l > TextUtil.playerStats[0]) {
			Billing.paid = true;
			TextUtil.eventListener.onItemAction(62, menu(), null);
			press(SOFT_LEFT);
			Billing.paid = false;
		} else {
			TextUtil.eventListener.onItemAction(26, menu(), null);
		}
		press(SOFT_LEFT);
	}

	/** Holds the arrow keys toward the centre of tile (col, row), one straight line at a time,
	 * until the leader stands there or play stops (a message, the level's end). */
	public static void walk(int col, int row) {
		int held = 0;
		for (int i = 0; i < 1000 && state() == 4 && menu() == null && SettingsStore.state == 1; i++) {
			int dx = col * 28 + 14 - (SettingsStore.unitX[0] >> 8), dy = row * 28 + 14 - (SettingsStore.unitY[0] >> 8);
			int key = Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : Math.abs(dy) > 3 ? (dy > 0 ? DOWN : UP) : 0;
			if (key == 0) {
				break;
			}
			if (key != held) {
				TextUtil.resetInput();
				TextUtil.canvas.keyPressed(key);
				held = key;
			}
			frame(32);
		}
		TextUtil.resetInput();
	}

	/** Frames until a menu opens (a message, the level's result), then until idle. */
	public static void untilMenu() {
		for (int i = 0; i < 3000 && menu() == null; i++) {
			frame(32);
		}
		settle();
	}

	public static boolean leaderAt(int col, int row) {
		return ((byte[]) get(SettingsStore.class, null, "unitCol"))[0] == col
				&& ((byte[]) get(SettingsStore.class, null, "unitRow"))[0] == row;
	}
}
