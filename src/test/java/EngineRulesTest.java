/*
 * Checks engine rules by calling TextUtil directly: text lookups, how keys map to game codes, the
 * action queue that runs one step per frame, and record storage. Game.boot starts the emulated
 * MIDlet once. The queue test also calls Game.settle, so the start-up actions have finished before
 * it queues its own.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EngineRulesTest {

	@Test
	public void textsAreNeverNullAndTheSameObject() {
		// assertSame rather than assertEquals: asking for the same id twice must return the
		// identical String object, not an equal copy.
		assertSame(TextUtil.getText(47), TextUtil.getText(47));
		assertEquals("", TextUtil.getText(19));
		// Negative ids, and ids far past the table, also give the empty string instead of null or
		// an exception.
		assertEquals("", TextUtil.getText(-1));
		assertEquals("", TextUtil.getText(100000));
		assertEquals(TextUtil.getText(46).replace("{0}", "12"), TextUtil.formatText(46, new String[] { "12" }));
	}

	@Test
	public void keysMapToTheGameCodes() {
		Game.boot();
		int[] keys = { Canvas.KEY_STAR, Canvas.KEY_POUND, -6, -7, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE };
		int[] codes = { 20, 21, 5, 6, 1, 2, 3, 4, 7 };
		// The first ten passes test the digit keys, where KEY_NUM0+i gives code 10+i (KEY_NUM5
		// gives 15). The rest pair the two arrays by index, so -6 (the left soft key) gives 5.
		for (int i = 0; i < 10 + keys.length; i++) {
			int key = i < 10 ? Canvas.KEY_NUM0 + i : keys[i - 10];
			int code = i < 10 ? 10 + i : codes[i - 10];
			TextUtil.canvas.keyPressed(key);
			assertTrue("key " + key, TextUtil.isKeyHeld(code));
			TextUtil.canvas.keyReleased(key);
			assertFalse("key " + key, TextUtil.isKeyHeld(code));
		}
		// Not delivered: no frame ran
		TextUtil.resetInput();
	}

	@Test
	public void actionsRunOneStepAFrameAndInTurn() {
		Game.boot();
		Game.settle();
		// Music on (3): step 0 switches, step 1 asks about vibration; then vibration on (5): main menu
		TextUtil.enqueueAction(3);
		TextUtil.enqueueAction(5);
		Game.frame(32);
		assertTrue(TextUtil.isMusicOn());
		// The counters are private and are read by reflection.
		assertEquals(1, Game.get(TextUtil.class, null, "actionStep"));
		Game.frame(32);
		assertEquals(TextUtil.getText(16), Game.title());
		assertEquals(0, Game.get(TextUtil.class, null, "actionStep"));
		Game.frame(32);
		assertEquals(0, Game.menu().kind);
		assertEquals(0, Game.get(TextUtil.class, null, "actionCount"));
		// A negative step (-1, unknown step of action 50) ends the action
		TextUtil.enqueueAction(50);
		// Setting the step by reflection jumps to a step number that the action does not handle. A
		// single frame must then empty the queue.
		Game.set(TextUtil.class, null, "actionStep", Integer.valueOf(7));
		Game.frame(32);
		assertEquals(0, Game.get(TextUtil.class, null, "actionCount"));
	}

	@Test
	public void aMissingRecordIsNullAndAWriteReplacesTheRecord() {
		Game.boot();
		assertNull(TextUtil.readRecord("none"));
		TextUtil.writeRecord("test", new byte[] { 1, 2, 3 });
		// The one-byte second write must replace the whole three-byte record, not overwrite only
		// its first byte.
		TextUtil.writeRecord("test", new byte[] { 4 });
		assertArrayEquals(new byte[] { 4 }, TextUtil.readRecord("test"));
	}
}
