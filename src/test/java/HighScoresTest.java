/*
 * Seeds a save record and a 15-byte score record before any frame runs. It then opens the
 * high-scores screen from the main menu and checks the rows' labels and values and the back key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void highScoresListTheSavedScoresThenBack() {
		Game.bootIdle();
		// The scores are read with the save; a score byte reads back as 0..255
		TextUtil.writeRecord("swat", new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 1, 1, 1, 1, 0 });
		byte[] scores = new byte[15];
		// (byte) 200 is stored as -56, so a row showing 200 proves the byte is read back unsigned.
		scores[0] = (byte) 200;
		scores[14] = 7;
		TextUtil.writeRecord("hisc", scores);
		Game.toMainMenu();
		Game.select(20);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(20), Game.title());
		assertEquals(15, Game.menu().itemCount());
		assertEquals(TextUtil.getText(30) + TextUtil.getText(184) + ": 200", Game.menu().itemAt(0).getText());
		assertTrue(Game.menu().itemAt(1).getText().endsWith(": 0"));
		assertEquals(TextUtil.getText(44) + TextUtil.getText(184) + ": 7", Game.menu().itemAt(14).getText());
		assertEquals(TextUtil.getText(73), Game.softKey(1));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.menu().kind);
	}
}
