import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void aScriptMessageAtAnObjectThenAHelperOfferRefusedByTheBillingAndPlayGoesOn() {
		Game.boot();
		Game.settle();
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		Game.startLevel(1);
		// Through the door of room B to the evidence at (12,4): its script shows text 3
		Game.walk(9, 7);
		Game.walk(9, 4);
		Game.walk(12, 4);
		assertEquals(4, Game.menu().kind);
		assertEquals(TextUtil.getText(3), Game.menu().itemAt(0).getText());
		assertEquals(TextUtil.getText(99), Game.softKey(0));
		Game.press(Game.SOFT_LEFT);
		assertNull(Game.menu());
		assertEquals(TextUtil.getText(98), Game.softKey(0));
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
		Game.walk(10, 4);
		assertTrue(Game.leaderAt(10, 4));
	}
}
