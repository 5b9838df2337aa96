/*
 * Walks the start sequence: the splash (state 2) still shows after 2.5 seconds and gives way after
 * 3.1. The music and vibration questions are then answered, and the main menu opens with track 42
 * playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenMusicAndSoundQuestionsThenMainMenu() {
		Game.boot();
		Game.frames(5);
		assertEquals(2, Game.state());
		Game.sleep(2500);
		Game.frame(32);
		assertEquals(2, Game.state());
		assertNull(Game.menu());
		Game.sleep(600);
		Game.frame(32);
		assertNotEquals(2, Game.state());
		Game.settle();
		assertEquals(TextUtil.getText(15), Game.title());
		assertEquals(TextUtil.getText(100), Game.softKey(0));
		Game.press(Game.SOFT_LEFT);
		assertTrue(TextUtil.isMusicOn());
		assertEquals(TextUtil.getText(16), Game.title());
		// The right soft key declines vibration.
		Game.press(Game.SOFT_RIGHT);
		assertFalse(TextUtil.isVibrationOn());
		assertEquals(0, Game.menu().kind);
		assertEquals(42, TextUtil.musicTrack);
		assertEquals(TextUtil.getText(21).toUpperCase(), Game.selectedText());
	}
}
