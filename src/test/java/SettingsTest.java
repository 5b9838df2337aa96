/*
 * Drives the settings screens through the static Game harness: it seeds a save record so the
 * difficulty item is offered, picks a difficulty, then toggles music and vibration. After each
 * press it checks the stored value, the saved record and the menu text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void difficultyMusicAndVibrationChangeAndShow() {
		Game.bootIdle();
		// A save (3 levels open): the settings offer the difficulty
		byte[] save = new byte[32];
		save[0] = 3;
		TextUtil.writeRecord("swat", save);
		Game.toMainMenu();
		Game.select(75);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(75), Game.title());
		Game.select(25);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(25), Game.title());
		assertEquals(TextUtil.getText(26), Game.selectedText());
		// Two steps down from the first choice select the third, which is stored as difficulty 2.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(2, SettingsStore.difficulty);
		// Byte 1 of the record holds the difficulty, so the choice is written at once.
		assertEquals(2, TextUtil.readRecord("swat")[1]);
		assertEquals(TextUtil.getText(75), Game.title());
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(28), Game.selectedText());
		Game.press(Game.SOFT_RIGHT);
		Game.select(79);
		Game.press(Game.FIRE);
		assertFalse(TextUtil.isMusicOn());
		assertEquals(-1, TextUtil.musicTrack);
		assertEquals(TextUtil.getText(80), Game.selectedText());
		Game.press(Game.FIRE);
		assertTrue(TextUtil.isMusicOn());
		assertEquals(42, TextUtil.musicTrack);
		assertEquals(TextUtil.getText(79), Game.selectedText());
		Game.select(81);
		Game.press(Game.FIRE);
		assertFalse(TextUtil.isVibrationOn());
		assertEquals(TextUtil.getText(82), Game.selectedText());
	}
}
