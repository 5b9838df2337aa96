import static org.junit.Assert.*;

import org.junit.Test;

public class MapGameTest {

	@Test
	public void theMapSearchOfLevel6IsStartedByItsObjectPlayedToAWinAndCounted() {
		Game.boot();
		Game.toMainMenu();
		Game.startLevel(6);
		// Into the map-search object at (7,1): its script offers the search game
		Game.walk(9, 7);
		Game.walk(9, 2);
		Game.walk(7, 2);
		Game.walk(7, 1);
		assertEquals(2, SettingsStore.state);
		// Play it (action 9 loads board 0): the paid auto-search offer (212) refused, then the hint
		Game.press(Game.FIRE);
		assertEquals(5, SettingsStore.state);
		assertEquals(TextUtil.getText(212), Game.menu().itemAt(0).getText());
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_LEFT);
		assertNull(Game.menu());
		assertEquals(2, Game.get(SettingsStore.class, null, "mapTargetsLeft"));
		// The cursor starts on a random node: search the targets (kind 0), pass the trap and the loss
		byte[] kinds = (byte[]) Game.get(SettingsStore.class, null, "markerKinds");
		boolean[] searched = (boolean[]) Game.get(SettingsStore.class, null, "markerSearched");
		for (int i = 0; i < 8 && SettingsStore.state == 5; i++) {
			int at = ((Integer) Game.get(SettingsStore.class, null, "selectedNode")).intValue();
			Game.press(kinds[at] == 0 && !searched[at] ? Game.FIRE : Game.RIGHT);
		}
		// Won: back in the level (action 10), the search counted, the level goes on
		assertEquals(1, SettingsStore.state);
		assertEquals(1, SettingsStore.eventCounts[6]);
		assertEquals((byte) 0, Game.get(SettingsStore.class, null, "searchesLeft"));
		assertEquals(0, SettingsStore.cursor);
		assertEquals(4, Game.state());
		assertEquals(TextUtil.getText(98), Game.softKey(0));
	}
}
