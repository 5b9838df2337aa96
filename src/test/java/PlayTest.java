import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

	@Test
	public void aLevelLostOnItsTripwireThenALevelWonOnItsEvidenceEachEndOnTheResult() {
		Game.boot();
		Game.toMainMenu();
		// Level 1: the tripwire at (12,8) sets off the alarm; its message, then the failure
		Game.startLevel(1);
		Game.walk(12, 7);
		Game.walk(12, 8);
		assertEquals(4, Game.menu().kind);
		Game.press(Game.SOFT_LEFT);
		Game.untilMenu();
		assertEquals(3, Game.state());
		assertEquals(TextUtil.getText(13), Game.title());
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(10), Game.title());
		// Level 11: the evidence at (12,4) alone wins it
		Game.startLevel(11);
		Game.walk(9, 7);
		Game.walk(9, 4);
		Game.walk(12, 4);
		assertEquals(4, Game.menu().kind);
		Game.press(Game.SOFT_LEFT);
		Game.untilMenu();
		assertEquals(TextUtil.getText(12), Game.title());
	}
}
