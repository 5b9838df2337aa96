import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HelpAboutExitTest {

	@Test
	public void helpAndAboutShowThenExitConfirmedEndsTheMidlet() {
		Game.boot();
		Game.toMainMenu();
		Game.select(76);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(76), Game.title());
		String help = Game.menu().itemAt(0).getText();
		assertTrue(help.indexOf(TextUtil.getText(182)) > 0);
		assertEquals(-1, help.indexOf("{0}"));
		Game.press(Game.SOFT_RIGHT);
		Game.select(23);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(23), Game.title());
		assertTrue(Game.menu().itemAt(0).getText().length() > 0);
		Game.press(Game.SOFT_RIGHT);
		Game.select(74);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(74), Game.title());
		assertEquals(TextUtil.getText(85), Game.menu().itemAt(0).getText());
		// No: back to the main menu, the game goes on
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.menu().kind);
		Game.select(74);
		Game.press(Game.FIRE);
		// The driver stopped the loop thread: running again, as the loop would be
		TextUtil.running = true;
		Game.press(Game.SOFT_LEFT);
		assertFalse(TextUtil.running);
		assertNull(MIDletBridge.getMIDletContext(TextUtil.midlet));
	}
}
