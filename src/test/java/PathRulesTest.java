import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class PathRulesTest {

	// Level 1's map: rooms A (x 1-4) and B (x 6-12) at the top, wall column 5 with its door at (5,3)
	static void load() {
		Game.boot();
		Game.settle();
		Game.startLevel(1);
	}

	/** The path storePath gives companion 1 (as the squad's moves take it), as "col,row" cells. */
	static String stored(int col, int row) throws Exception {
		Method m = SettingsStore.class.getDeclaredMethod("storePath", int.class, int.class, byte.class, byte.class);
		m.setAccessible(true);
		assertEquals(Boolean.TRUE, m.invoke(null, 1, 0, (byte) col, (byte) row));
		byte[] cols = ((byte[][]) Game.get(SettingsStore.class, null, "pathCols"))[1];
		byte[] rows = ((byte[][]) Game.get(SettingsStore.class, null, "pathRows"))[1];
		String s = "";
		for (int i = 0; i < ((byte[]) Game.get(SettingsStore.class, null, "pathLength"))[1]; i++) {
			s += " " + cols[i] + "," + rows[i];
		}
		return s.trim();
	}

	@Test
	public void aPathGoesAroundTheWallThroughTheDoor() throws Exception {
		load();
		assertTrue(SettingsStore.findPath((byte) 4, (byte) 2, (byte) 6, (byte) 2));
		assertEquals(5, SettingsStore.countPathSteps());
		assertEquals("4,2 4,3 5,3 6,3 6,2", stored(6, 2));
	}

	@Test
	public void noPathIntoAWallOrOffTheMap() {
		load();
		assertFalse(SettingsStore.findPath((byte) 4, (byte) 2, (byte) 5, (byte) 2));
		assertFalse(SettingsStore.findPath((byte) 1, (byte) 7, (byte) 14, (byte) 7));
		assertFalse(SettingsStore.findPath((byte) 1, (byte) 7, (byte) -1, (byte) 7));
	}

	@Test
	public void aGoalAtCellZeroIsFollowedBackToTheStart() throws Exception {
		load();
		// Open the corner (0,0) and the wall cell (1,0) beside it, as floor
		short[][] flags = (short[][]) Game.get(SettingsStore.class, null, "tileFlags");
		for (int col = 0; col < 2; col++) {
			SettingsStore.tiles[0][col] = SettingsStore.tiles[1][1];
			flags[0][col] = flags[1][1];
		}
		assertTrue(SettingsStore.findPath((byte) 1, (byte) 1, (byte) 0, (byte) 0));
		assertEquals(0, SettingsStore.pathEndCell);
		assertEquals(3, SettingsStore.countPathSteps());
		assertEquals("1,1 1,0 0,0", stored(0, 0));
	}
}
