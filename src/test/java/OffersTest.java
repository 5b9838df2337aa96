import static org.junit.Assert.*;

import org.junit.Test;

public class OffersTest {

	@Test
	public void lockedLevelAndPointsOffersRefusedUnpaidThenAPaidUnlock() {
		Game.bootIdle();
		// A save with 3 levels reached and 3 points; nothing bought: levels 0 and 1 are free
		byte[] save = new byte[32];
		save[0] = 3;
		save[31] = 3;
		TextUtil.writeRecord("swat", save);
		Game.toMainMenu();
		// Points after a level (as its end leaves them); the result screen's Continue opens the points screen
		SettingsStore.displayPoints = SettingsStore.totalPoints;
		TextUtil.eventListener.onItemAction(40, Game.menu(), null);
		Game.settle();
		assertEquals(TextUtil.getText(14), Game.title());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(9, Game.menu().kind);
		assertEquals(TextUtil.getText(215), Game.menu().itemAt(0).getText());
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(14), Game.title());
		assertEquals(3, SettingsStore.totalPoints);
		// Continue, keep the points: the level list on level 2, above the free ones
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(10), Game.title());
		assertEquals(2, Game.menu().selectedIndex());
		Game.press(Game.FIRE);
		assertEquals(8, Game.menu().kind);
		assertEquals(TextUtil.getText(206), Game.menu().itemAt(0).getText());
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(10), Game.title());
		assertEquals(1, TextUtil.playerStats[0]);
		assertNull(TextUtil.readRecord("swatFee"));
		Billing.paid = true;
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_LEFT);
		assertEquals(TextUtil.getText(11), Game.title());
		assertEquals(3, TextUtil.playerStats[0]);
		assertEquals(3, TextUtil.readRecord("swatFee")[0]);
	}
}
