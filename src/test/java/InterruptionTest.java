/*
 * Hides the canvas while the level list is shown. It checks that a pause screen appears with the
 * music stopped, and that the left soft key brings back the same screen with track 42.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {

	@Test
	public void interruptionInAMenuShowsResumeThenTheSameScreenWithMusic() {
		Game.boot();
		Game.toMainMenu();
		// New game, easy: the level list
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(10), Game.title());
		TextUtil.canvas.hideNotify();
		Game.settle();
		assertEquals(24, Game.menu().kind);
		assertEquals(TextUtil.getText(83), Game.title());
		assertEquals(TextUtil.getText(99), Game.softKey(0));
		assertEquals(-1, TextUtil.musicTrack);
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(10), Game.title());
		assertEquals(42, TextUtil.musicTrack);
	}
}
