/*
 * Takes a fresh game from the main menu through difficulty, the level list and the briefing into
 * play. It checks the titles and the chosen difficulty and level, then the loaded map, the soft
 * keys and the music.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameDifficultyLevelBriefingThenTheLevelLoadsAndPlayStarts() {
		Game.boot();
		Game.toMainMenu();
		// No save: New game opens the difficulty screen
		assertEquals(TextUtil.getText(21).toUpperCase(), Game.selectedText());
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(25), Game.title());
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, SettingsStore.difficulty);
		assertEquals(TextUtil.getText(10), Game.title());
		// Level 1 (level 0 starts through its intro)
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(11), Game.title());
		assertEquals(1, MenuCanvas.selectedLevel);
		// Start: action 8 loads the level step by step
		TextUtil.canvas.keyPressed(Game.SOFT_LEFT);
		TextUtil.canvas.keyReleased(Game.SOFT_LEFT);
		// Pressing without settle and running a single frame catches action 8 at the head of the
		// queue, before settle runs it to the end.
		Game.frame(32);
		assertEquals(8, ((int[]) Game.get(TextUtil.class, null, "actions"))[0]);
		Game.settle();
		assertEquals(4, Game.state());
		assertNull(Game.menu());
		assertEquals(1, SettingsStore.state);
		// mapWidth is a private Byte field, hence the cast before intValue. Level 1 is 14 tiles
		// wide.
		assertEquals(14, ((Byte) Game.get(SettingsStore.class, null, "mapWidth")).intValue());
		assertEquals(TextUtil.getText(98), Game.softKey(0));
		assertEquals(TextUtil.getText(102), Game.softKey(1));
		assertEquals(MenuCanvas.levelMusicTracks[1], TextUtil.musicTrack);
	}
}
