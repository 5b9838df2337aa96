import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CutsceneTest {

	@Test
	public void theFirstLevelsIntroThenTheEndingOfTheLastLevelThenTheHighScores() {
		Game.boot();
		Game.toMainMenu();
		// New game, easy, level 0, Start: its intro (cutsceneTable) plays first
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_LEFT);
		assertEquals(5, Game.state());
		assertNull(Game.menu());
		assertEquals(0, GameStatus.cutsceneId);
		// A key skips it and the level starts
		Game.press(Game.FIRE);
		assertEquals(4, Game.state());
		assertEquals(1, SettingsStore.state);
		assertEquals(TextUtil.getText(98), Game.softKey(0));
		// Quit to the main menu through the in-game menu
		Game.press(Game.SOFT_LEFT);
		Game.select(78);
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.menu().kind);
		// The last level won by play: the bomb disarmed out of the boss's sight, the boss and the
		// other enemy stunned by a throw and arrested, then the reels (luck: their symbols set)
		Game.startLevel(15);
		walk(1, 6, 9, 6, 9, 4, 7, 4, 6, 4);
		assertEquals(1, SettingsStore.eventCounts[12]);
		walk(7, 3, 8, 3);
		throwAhead();
		walk(11, 3, 12, 2, 12, 1, 11, 2, 8, 2, 7, 3, 5, 3);
		throwAhead();
		walk(2, 3, 1, 2, 1, 1);
		assertEquals(2, SettingsStore.eventCounts[3]);
		walk(1, 3, 5, 3, 7, 3, 7, 2, 7, 1);
		// The paid auto-decode refused, the hint, the first reel stopped; the code message
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_LEFT);
		for (int[] reel : (int[][]) Game.get(SettingsStore.class, null, "reelSymbols")) {
			Arrays.fill(reel, 4);
		}
		Game.press(Game.FIRE);
		Game.untilMenu();
		Game.press(Game.SOFT_LEFT);
		Game.untilMenu();
		assertEquals(TextUtil.getText(12), Game.title());
		// Continue: saved, then the ending (cutscene 1) runs to its end, then the high scores
		Game.press(Game.SOFT_LEFT);
		assertEquals(5, Game.state());
		assertEquals(1, GameStatus.cutsceneId);
		Game.untilMenu();
		assertEquals(3, Game.state());
		assertEquals(TextUtil.getText(20), Game.title());
		assertEquals(TextUtil.getText(99), Game.softKey(0));
		assertTrue(Game.menu().itemAt(14).getText().endsWith(": " + MenuCanvas.lastScore));
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.menu().kind);
	}

	static void walk(int... tiles) {
		for (int i = 0; i < tiles.length; i += 2) {
			Game.walk(tiles[i], tiles[i + 1]);
		}
	}

	static void tap(int keyCode) {
		TextUtil.canvas.keyPressed(keyCode);
		TextUtil.canvas.keyReleased(keyCode);
		Game.frame(32);
	}

	/** The options (right soft key), the throw (down, fire); fire keeps the leader's facing as the
	 * aim, fire again after 9 frames of rising power throws; then the frames until it goes off. */
	static void throwAhead() {
		Game.press(Game.SOFT_RIGHT);
		TextUtil.canvas.keyPressed(Game.DOWN);
		Game.frame(32);
		TextUtil.resetInput();
		tap(Game.FIRE);
		tap(Game.FIRE);
		Game.frames(8);
		tap(Game.FIRE);
		Game.frames(100);
	}
}
