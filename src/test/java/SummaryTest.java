import static org.junit.Assert.*;

import org.junit.Test;

public class SummaryTest {

	@Test
	public void aWonLevelsSummaryThenPointsSpentThenTheNextLevelUnlockedAndSaved() {
		Game.bootIdle();
		// levelsReached 12 (level 11 the newest), difficulty, 8 stats, 16 level stars, 5 flags, 2 points
		byte[] save = { 12, 2, 1, 0, 2, 0, 0, 0, 0, 3, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 2 };
		TextUtil.writeRecord("swat", save);
		Game.toMainMenu();
		Game.startLevel(11);
		Game.walk(9, 7);
		Game.walk(9, 4);
		Game.walk(12, 4);
		Game.press(Game.SOFT_LEFT);
		Game.untilMenu();
		// Won: the header and the score (rank 0: no new points)
		assertEquals(TextUtil.getText(12), Game.title());
		assertTrue(Game.menu().itemAt(0).getText().indexOf("\n" + MenuCanvas.lastScore + "\n") > 0);
		// The 2 saved points open the points screen; one to each row of the first label
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(14), Game.title());
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(0, SettingsStore.totalPoints);
		Game.press(Game.SOFT_LEFT);
		// Saved, and level 12 open in the level list
		assertEquals(TextUtil.getText(10), Game.title());
		assertEquals(12, Game.menu().selectedIndex());
		assertTrue(Game.menu().itemAt(12).visible);
		save[0] = 13;
		save[2] = 2;
		save[3] = 1;
		save[31] = 0;
		assertArrayEquals(save, TextUtil.readRecord("swat"));
		assertEquals(MenuCanvas.lastScore, TextUtil.readRecord("hisc")[10] & 0xff);
	}
}
