import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectiveRulesTest {

	// Level 5: two enemies (enemiesLeft), the reels (decodesLeft / flagged decodesToWin), the code
	// object they start (flaggedCount) and the bomb (bombsLeft / flagged)
	static final String[] COUNTERS = { "enemiesLeft", "searchesToWin", "searchesLeft", "decodesToWin", "decodesLeft",
			"bombsToDisarm", "bombsLeft", "flaggedCount" };

	static void load(int level) {
		Game.boot();
		Game.settle();
		Game.startLevel(level);
	}

	static void count(int... codes) {
		for (int code : codes) {
			SettingsStore.recordObjectiveEvent((byte) code);
		}
	}

	static int counter(String name) {
		return ((Byte) Game.get(SettingsStore.class, null, name)).intValue();
	}

	static void set(String name, int value) {
		Game.set(SettingsStore.class, null, name, Byte.valueOf((byte) value));
	}

	@Test
	public void eachCodeLowersItsCounters() {
		load(5);
		// code, then the counters it lowers as bits of COUNTERS
		int[][] lowers = { { 2, 1 }, { 3, 1 }, { 4, 1 }, { 6, 6 }, { 7, 4 }, { 8, 24 }, { 9, 16 }, { 12, 96 }, { 11, 64 },
				{ 13, 128 }, { 0, 0 }, { 1, 0 }, { 5, 0 }, { 10, 0 } };
		for (int[] c : lowers) {
			for (String name : COUNTERS) {
				set(name, 5);
			}
			int before = SettingsStore.eventCounts[c[0]];
			count(c[0]);
			assertEquals(before + 1, SettingsStore.eventCounts[c[0]]);
			for (int i = 0; i < COUNTERS.length; i++) {
				assertEquals("code " + c[0] + ", " + COUNTERS[i], (c[1] >> i & 1) != 0 ? 4 : 5, counter(COUNTERS[i]));
			}
		}
	}

	@Test
	public void aFlaggedObjectiveLostFailsTheLevelBombBeforeMapBeforeReels() {
		load(5);
		// The reels lost (9) and the bomb gone off (11): both fail, the bomb is reported
		count(9, 11);
		assertEquals(3, SettingsStore.cursor);
		assertEquals(141, SettingsStore.gameMode);
		// The map search lost too (no map on level 5: its counters set), without the bomb
		set("bombsLeft", 1);
		set("searchesToWin", 1);
		count(1);
		assertEquals(142, SettingsStore.gameMode);
		set("searchesToWin", 0);
		count(1);
		assertEquals(143, SettingsStore.gameMode);
	}

	@Test
	public void successNeedsEveryObjectiveAndWithSoftResetTheEnemies() {
		load(5);
		// Reels won (8), bomb disarmed (12), code shown (13): two enemies still up
		count(8, 12, 13);
		assertEquals(0, SettingsStore.cursor);
		count(2, 4);
		assertEquals(1, SettingsStore.cursor);
		assertEquals(-1, SettingsStore.gameMode);
		assertEquals(1, SettingsStore.eventCounts[0]);
		// Level 11 (no requireAllEnemiesDown): an enemy down is not enough, the item is; the other enemy may stay
		load(11);
		count(2);
		assertEquals(0, SettingsStore.cursor);
		count(13);
		assertEquals(1, SettingsStore.cursor);
	}

	@Test
	public void theTrainingLevelCountsNothing() {
		load(5);
		MenuCanvas.selectedLevel = 0;
		count(2, 11, 13);
		assertEquals(2, counter("enemiesLeft"));
		assertEquals(0, SettingsStore.eventCounts[2]);
		assertEquals(0, SettingsStore.cursor);
	}
}
