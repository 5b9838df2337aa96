/*
 * Checks that a stored save drives the main menu and the level list, then that confirming a new
 * game rewrites the save and drops the continue entry. The save is written before the main menu is
 * built, so its difficulty and points are read from it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueResetTest {

	@Test
	public void continueShowsTheOpenLevelsThenNewGameResetsTheSave() {
		Game.bootIdle();
		// Layout: levelsReached, difficulty, 8 stats, 16 level stars, 5 flags, points
		byte[] save = new byte[32];
		// Four levels reached: the level list should open on index 3, with index 4 locked.
		save[0] = 4;
		save[1] = 1;
		save[2] = 3;
		save[31] = 5;
		TextUtil.writeRecord("swat", save);
		Game.toMainMenu();
		assertEquals(TextUtil.getText(83), Game.selectedText());
		assertEquals(1, SettingsStore.difficulty);
		assertEquals(5, SettingsStore.totalPoints);
		Game.press(Game.FIRE);
		AttributeStore list = Game.menu();
		assertEquals(TextUtil.getText(10), Game.title());
		assertEquals(3, list.selectedIndex());
		assertTrue(list.itemAt(3).visible);
		assertFalse(list.itemAt(4).visible);
		Game.press(Game.SOFT_RIGHT);
		Game.select(21);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(24), Game.title());
		assertEquals(TextUtil.getText(22), Game.menu().itemAt(0).getText());
		Game.press(Game.SOFT_LEFT);
		// Byte 0 goes back to 2 levels reached, and the stat and points bytes are zeroed.
		byte[] reset = TextUtil.readRecord("swat");
		assertEquals(2, reset[0]);
		assertEquals(0, reset[2]);
		assertEquals(0, reset[31]);
		assertEquals(TextUtil.getText(25), Game.title());
		// No save any more: the main menu starts with New game
		Game.press(Game.SOFT_RIGHT);
		assertEquals(TextUtil.getText(21), Game.selectedText());
	}
}
