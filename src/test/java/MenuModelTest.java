/*
 * Tests the menu model and the screens built on it. The @Before boot and settle leave the game
 * idle before each test. Game.boot returns early once the canvas exists, so statics persist from
 * test to test in this JVM.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuModelTest {

	@Before
	public void start() {
		Game.boot();
		Game.settle();
	}

	@Test
	public void upAndDownSkipTextItemsAndLoopOnlyWhenSet() {
		AttributeStore m = new AttributeStore();
		m.addItem(new TextItem("a", -1, m, 29));
		m.addItem(new TextItem("text", -1, m, -1));
		m.addItem(new TextItem("b", -1, m, 30));
		// Key code 2 moves down. The middle item has id -1 and is text only, so the selection
		// jumps from 0 to 2. Without looping, down at the last item stays put.
		m.onKey(2);
		assertEquals(2, m.selectedIndex());
		m.onKey(2);
		assertEquals(2, m.selectedIndex());
		m.looping = true;
		m.onKey(2);
		assertEquals(0, m.selectedIndex());
		m.onKey(1);
		assertEquals(2, m.selectedIndex());
	}

	@Test
	public void aLockedLevelIsSelectedButNotStartedAndSelectStartsTheFocusedOne() {
		// The level list of a new game: levels 0 and 1 open
		TextUtil.eventListener.onItemAction(25, Game.menu(), null);
		Game.settle();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.menu().selectedIndex());
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(10), Game.title());
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(TextUtil.getText(11), Game.title());
	}

	@Test
	public void spendPointsMovesOnePointWithinTheStatBoundsAndThePool() {
		// The pool starts at 7. LEFT at a stat's lower bound changes nothing. Seven RIGHT presses
		// spend only six points, because a stat bound refuses the seventh.
		SettingsStore.totalPoints = 7;
		TextUtil.eventListener.onItemAction(40, Game.menu(), null);
		Game.settle();
		Game.press(Game.LEFT);
		assertEquals(7, SettingsStore.totalPoints);
		for (int i = 0; i < 7; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(1, SettingsStore.totalPoints);
		// The second row of the first item; UP from it stays in the item
		Game.press(Game.DOWN);
		assertTrue(Game.menu().selectedItem().handleKey(1));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(0, SettingsStore.totalPoints);
		Game.press(Game.LEFT);
		assertEquals(1, SettingsStore.totalPoints);
		// Fire keeps the levels and asks about the point left
		Game.press(Game.FIRE);
		assertEquals(6, SettingsStore.speedBonus);
		assertEquals(0, SettingsStore.firstAidRank);
		assertEquals(TextUtil.formatText(46, new String[] { "1" }), Game.menu().itemAt(1).getText());
	}

	@Test(timeout = 10000)
	public void textNarrowerThanOneCharacterTakesOneCharacterALine() {
		// Width 1 is narrower than any glyph, yet each of the two characters still takes a line.
		// The timeout fails the test if the layout never finishes.
		assertEquals(2, new TextLayout("文字", 1, 0, 0, -1).lineCount);
	}
}
