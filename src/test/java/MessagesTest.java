import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {

	/** Frames until play is back in its free state (the camera panned back). */
	static void untilPlay() {
		for (int i = 0; i < 500 && SettingsStore.state != 1; i++) {
			Game.frame(32);
		}
	}

	static int enemyBHealth() {
		return ((int[]) Game.get(SettingsStore.class, null, "enemyHealth"))[1];
	}

	/** From the start room into the door of room B (9,5): its script asks question 159 about enemy B. */
	static void toTheDoor() {
		Game.walk(9, 7);
		Game.walk(9, 5);
		Game.untilMenu();
		assertEquals(TextUtil.getText(159), Game.menu().itemAt(0).getText());
		assertEquals(TextUtil.getText(100), Game.softKey(0));
	}

	@Test
	public void aDecisionLeftUnansweredThenAnsweredYesThenAHelperOfferRefusedByTheBillingAndPlayGoesOn() {
		Game.boot();
		Game.toMainMenu();
		Game.startLevel(1);
		// No answer: after 4 s the dialog answers no; enemy B lives, play goes on
		toTheDoor();
		Game.frames(130);
		assertNull(Game.menu());
		untilPlay();
		assertTrue(enemyBHealth() > 0);
		assertEquals(0, SettingsStore.eventCounts[2]);
		// Restart; the question again, yes: enemy B is killed and counted
		Game.press(Game.SOFT_LEFT);
		Game.select(77);
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_LEFT);
		toTheDoor();
		Game.press(Game.SOFT_LEFT);
		assertNull(Game.menu());
		untilPlay();
		assertEquals(-1, enemyBHealth());
		assertEquals(1, SettingsStore.eventCounts[2]);
		// The options (right soft key), the shield (right, fire): not bought, so offer 209
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, SettingsStore.state);
		TextUtil.canvas.keyPressed(Game.RIGHT);
		Game.frame(32);
		TextUtil.canvas.keyReleased(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(209), Game.menu().itemAt(0).getText());
		assertEquals(TextUtil.getText(100), Game.softKey(0));
		// Yes: the billing answers unpaid, message 203, then play goes on without the shield
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(203), Game.menu().itemAt(0).getText());
		Game.press(Game.SOFT_LEFT);
		assertNull(Game.menu());
		assertEquals(1, SettingsStore.state);
		assertFalse(SettingsStore.bonusDamage);
		assertNull(TextUtil.readRecord("swatFee"));
		Game.walk(9, 4);
		assertTrue(Game.leaderAt(9, 4));
	}
}
