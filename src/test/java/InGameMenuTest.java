import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void resumeSettingsRestartAndQuitFromTheInGameMenu() {
		Game.boot();
		Game.toMainMenu();
		Game.startLevel(1);
		Game.walk(3, 7);
		// Left soft key: the in-game menu, the music stops; resume
		Game.press(Game.SOFT_LEFT);
		assertEquals(5, Game.menu().kind);
		assertEquals(TextUtil.getText(83), Game.selectedText());
		assertEquals(-1, TextUtil.musicTrack);
		Game.press(Game.FIRE);
		assertNull(Game.menu());
		assertEquals(TextUtil.getText(98), Game.softKey(0));
		assertEquals(MenuCanvas.levelMusicTracks[1], TextUtil.musicTrack);
		// Settings: music off, back to the in-game menu
		Game.press(Game.SOFT_LEFT);
		Game.select(75);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(75), Game.title());
		Game.press(Game.FIRE);
		assertFalse(TextUtil.isMusicOn());
		assertEquals(TextUtil.getText(80), Game.selectedText());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(5, Game.menu().kind);
		assertEquals(TextUtil.getText(83), Game.menu().itemAt(0).getText());
		// Restart, confirmed: the squad is back at its start
		Game.select(77);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(77), Game.title());
		Game.press(Game.SOFT_LEFT);
		assertNull(Game.menu());
		assertTrue(Game.leaderAt(1, 7));
		assertEquals(1, SettingsStore.state);
		// Quit, confirmed: the main menu
		Game.press(Game.SOFT_LEFT);
		Game.select(78);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(78), Game.title());
		Game.press(Game.SOFT_LEFT);
		assertEquals(3, Game.state());
		assertEquals(0, Game.menu().kind);
	}
}
