import static org.junit.Assert.*;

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
		assertEquals(0, GameStatus.levelId);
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
		// The last level, its objectives met through the counters the game's own paths call: two
		// enemies down, the reels won, the bomb disarmed, the reels' message object done
		Game.startLevel(15);
		for (int code : new int[] { 2, 2, 8, 12, 13 }) {
			SettingsStore.onTileCounted((byte) code);
		}
		Game.untilMenu();
		assertEquals(TextUtil.getText(12), Game.title());
		// Continue: saved, then the ending (cutscene 1) runs to its end, then the high scores
		Game.press(Game.SOFT_LEFT);
		assertEquals(5, Game.state());
		assertEquals(1, GameStatus.levelId);
		Game.untilMenu();
		assertEquals(3, Game.state());
		assertEquals(TextUtil.getText(20), Game.title());
		assertEquals(TextUtil.getText(99), Game.softKey(0));
		assertTrue(Game.menu().itemAt(14).getText().endsWith(": " + MenuCanvas.coinCount));
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.menu().kind);
	}
}
