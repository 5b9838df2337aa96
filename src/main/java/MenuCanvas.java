/*
 * Runs the menu side of a MIDP game. The state field (start, splash, menu, playing, game status)
 * decides whether key presses, ticks and paints go to the shared menu model, to SettingsStore for
 * gameplay or to GameStatus. openScreen rebuilds every screen in one reused AttributeStore. The
 * ids of chosen items and options come back through onItemAction, which either opens a screen
 * directly or queues an action with TextUtil.enqueueAction. onMenuAction then runs that action one
 * stepId per call, returning the next step, and the last step of each sequence returns 0. At
 * startup, action 1 shows the splash, action 0 reads the fee record, action 2 reloads sprites and
 * asks about music (screen 21), and actions 3 or 4 ask about vibration (screen 22) before the main
 * menu opens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas {

	public static final boolean enableDebug = Config.enableDebug;

	// Application state that the menu returns to
	private static final int STATE_MENU = 3;

	// Menu screen ids
	private static final int SCREEN_MAIN_MENU = 23;
	private static final int SCREEN_SQUAD_SELECT = 25;
	private static final int SCREEN_GAME_CONFIRM = 40;

	// Music tracks cycled by level
	public static final int[] levelMusicTracks = { 43, 44, 45 };

	// UI containers

	private AttributeStore currentMenu = null;
	/**
	 * The one model that every screen is built into. openScreen clears it on each call, so any
	 * reference to it, including currentMenu, sees the contents of the newest screen.
	 */
	private AttributeStore menuModel = new AttributeStore();

	/**
	 * Main state machine: 1 start, 2 splash, 3 menu, 4 playing, 5 game status.
	 */
	private int state = 1;

	/**
	 * Only ever set by this initializer in this class, so the main menu item with id 55 is not
	 * added.
	 */
	private static boolean showMoreGames = false;

	/**
	 * Passed to platformRequest by action 55.
	 */
	private static String moreGamesUrl = null;

	/**
	 * The cloud strip cycles through these three images in order, one per 70 pixel tile.
	 */
	private static final short[] cloudImageIds = { 750, 373, 751 };

	// Animation / scroller state

	private int cloudScrollFixed;
	/**
	 * The scroll positions are fixed point with 14 fraction bits, so shifting right by 14 gives
	 * pixels. For example, the reset value 1540096 >> 14 is 94.
	 */
	private int mountainScrollFixed;
	private int forestScrollFixed;
	/**
	 * Shared by two users: paintItem sets it to the frame time for the main menu scroll, and
	 * drawLoading uses it as an accumulated spinner clock.
	 */
	private int frameStep;
	/**
	 * Accumulates frame time so that the main menu animation frame can be chosen from it.
	 */
	private static int animTimer;
	/**
	 * True while the highlight bar of the main menu slides out and back after the focus changes.
	 * During that time the bar is drawn by event 8 instead of event 10.
	 */
	private static boolean isScrolling;

	// Selected menu item

	private TextItem selectedItem = null;
	/**
	 * Left edge of the main menu highlight bar, moved each tick by updateMenu and read by
	 * paintItem.
	 */
	private static int selectedItemX;
	/**
	 * Resting x of the sliding bar, worked out from the width of the new item's text once the bar
	 * has left the screen.
	 */
	private static int selectedItemMinX;
	/**
	 * Taken again from TextUtil at the start of every renderFrame, so the paint helpers only work
	 * inside a render.
	 */
	private static Graphics graphics;
	/**
	 * Screen to reopen after the pause confirmation that onCommand starts. Action 60 reads it.
	 */
	private static int pendingScreen;

	// Save data

	private static boolean hasSave;

	// Frame timer

	private int lastTickTime = 0;

	// Menu limits

	private static final int maxMenuHeight = TextUtil.screenWidth * 60 / 100;
	private static final int itemHeight = TextUtil.screenHeight * 5 / 100 + 1;

	// Resource paths

	private static String resourcePrefix = "/d";

	// Splash screen delay (milliseconds)

	private static int splashDelay = 3000;

	// Splash background color: 0xRRGGBB

	private static int splashColor = 0xffffff;

	// Splash stage counter, starts at -2 and advances on each loadSplash() call
	private int splashState;

	private long splashStartTime;
	private Image splashImage;

	/**
	 * Number of selectable levels. A new game starts with levels 0 and 1 open, and loadSave counts
	 * a save as present only above this default.
	 */
	public static byte levelsReached = 2;
	public boolean gameStarted = false;
	/**
	 * Set when the player asks for the in-game menu. updateMain turns it into action 56 on the
	 * next tick.
	 */
	public static boolean menuRequested;
	/**
	 * Index into every per-level table below, 0 to 15.
	 */
	public static byte selectedLevel = 0;
	public static short lastScore = 0;
	public static byte rank;
	public static final byte LEVEL_COUNT = 16;
	/**
	 * Sprite group of each level. handleSequence loads the group s and the group s + 1 around
	 * level setup.
	 */
	public static final short[] levelResourceIds = { 85, 54, 59, 61, 63, 65, 57, 67, 69, 71, 73, 75, 77, 79, 81, 83 };
	/**
	 * Text ids of the mission names, one per level.
	 */
	private static final short[] missionNameIds = { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };
	private static final short[] briefingTextIds = { 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71 };
	/**
	 * Copied into SettingsStore.levelTimerRunning when a level loads.
	 */
	private static final boolean[] timedLevels = { false, false, true, false, false, false, false, false, false, false,
			true, false, false, false, false, false };
	/**
	 * Levels marked true show SettingsStore's panel when they load.
	 */
	private static final boolean[] levelBonus = { false, false, false, false, true, true, false, true, false, true,
			true, false, true, false, true, true };
	private static final short[] levelIcons = { 396, 393, 390, 395, 397, 394, 388, 391, 388, 392, 390, 389, 397, 395, 391, 388 };
	/**
	 * Not read or written anywhere in this class.
	 */
	private static long[] longTable = new long[256];
	private static boolean spareFlag = false;

	// Queue of pending messages shown in dialog 39

	public static String[] pendingTexts = new String[3];
	/**
	 * Queue of up to 3 messages shown one at a time in screen 39. pendingCount counts the texts.
	 */
	public static int[] pendingIcons = new int[3];
	public static int[] pendingTypes = new int[3];
	public static int pendingCount;
	public static boolean showingPending = false;

	private static void prepareSplash() {
	}

	/**
	 * Rebuilds the single shared model from scratch for screenType. The result depends on state,
	 * hasSave, levelsReached and selectedLevel as they stand at the call.
	 */
	private void openScreen(int screenType) {
		// Resets everything a previous screen may have set, so nothing carries over. Each case may
		// then override kind, which picks the drawing style in paintItem and the limits applied
		// after the switch.
		menuModel.clear();
		menuModel.clearOption(0);
		menuModel.clearOption(1);
		menuModel.userData = null;
		menuModel.callback = null;
		menuModel.kind = screenType;
		selectedItem = null;
		menuModel.looping = false;
		menuModel.setAttribute(9, -1);
		menuModel.setLimit(12, -1);
		switch (screenType) {
		case 14:
		case 15:
			// Screens 14 and 15 both list the best scores. Screen 14, reached from the main menu,
			// has a back option in slot 1. Screen 15, opened when action 52 returns from a
			// cutscene, has a single option in slot 0.
			menuModel.addHeader(TextUtil.getText(20), -1, 1);
			if (screenType == 14) {
				menuModel.addOption(1, TextUtil.getText(73), 0, SCREEN_MAIN_MENU, true);
			} else {
				menuModel.addOption(0, TextUtil.getText(99), 0, SCREEN_MAIN_MENU, true);
			}
			// Covers 15 of the 16 levels. The names start at level 1 while the scores start at
			// bestScores[0]. For example, i = 0 pairs the name of level 1 with bestScores[0].
			for (int i = 0; i < LEVEL_COUNT - 1; i++) {
				menuModel.addItem(new TextItem(TextUtil.getText(missionNameIds[i + 1]) + TextUtil.getText(184) + ": "
						+ Integer.toString(SettingsStore.bestScores[i]), -1, menuModel, -1));
			}
			break;
		case 21:
			// Screens 21 and 22 are the startup yes/no questions. Their option targets 3/4 and 5/6
			// are queued by onItemAction and carried out in onMenuAction.
			menuModel.kind = 6;
			menuModel.addHeader(TextUtil.getText(15), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 3, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 4, false);
			menuModel.addItem(new TextItem(TextUtil.getText(17), -1, menuModel, -1));
			break;
		case 22:
			menuModel.kind = 7;
			menuModel.addHeader(TextUtil.getText(16), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 5, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 6, false);
			menuModel.addItem(new TextItem(TextUtil.getText(18), -1, menuModel, -1));
			break;
		case SCREEN_MAIN_MENU:
			// Main menu
			menuModel.kind = 0;
			// The main menu header is image 379 rather than text.
			menuModel.addHeader(null, 379, 1);
			menuModel.addOption(0, TextUtil.getText(72), 0, -2, true);
			menuModel.setAttribute(1, 4);
			menuModel.setLimit(14, 10);
			menuModel.setLimit(15, 10);
			// With a save, the menu gets an item to squad select (25) and an item to screen 28,
			// which asks before wiping the save. Without a save, the new game item leads straight
			// to difficulty selection (42).
			if (hasSave) {
				menuModel.addItem(new TextItem(TextUtil.getText(83), -1, menuModel, 25));
				menuModel.addItem(new TextItem(TextUtil.getText(21), -1, menuModel, 28));
			} else {
				menuModel.addItem(new TextItem(TextUtil.getText(21), -1, menuModel, 42));
			}
			if (showMoreGames) {
				menuModel.addItem(new TextItem(TextUtil.getText(9), -1, menuModel, 55));
			}
			menuModel.addItem(new TextItem(TextUtil.getText(20), -1, menuModel, 14));
			menuModel.addItem(new TextItem(TextUtil.getText(75), -1, menuModel, 27));
			menuModel.addItem(new TextItem(TextUtil.getText(76), -1, menuModel, 30));
			menuModel.addItem(new TextItem(TextUtil.getText(23), -1, menuModel, 29));
			menuModel.addItem(new TextItem(TextUtil.getText(74), -1, menuModel, 31));
			// Style value 10 in slots 11 and 12 marks the highlighted item. preHandleKey moves
			// this mark when the selection changes.
			menuModel.itemAt(0).setStyle(11, 10);
			menuModel.itemAt(0).setStyle(12, 10);
			break;
		case 24:
			menuModel.addHeader(TextUtil.getText(83), -1, 1);
			menuModel.addOption(0, TextUtil.getText(99), 0, 12, true);
			break;
		case SCREEN_SQUAD_SELECT:
			// Squad selection screen
			menuModel.kind = 1;
			menuModel.addHeader(TextUtil.getText(10), -1, 1);
			menuModel.addOption(0, TextUtil.getText(72), 0, -2, true);
			// Back goes to the main menu when a save exists and to difficulty selection when it
			// does not.
			menuModel.addOption(1, TextUtil.getText(73), 0, hasSave ? SCREEN_MAIN_MENU : 42, true);
			menuModel.setLimit(17, 87);
			// The first levelsReached levels are selectable and the rest are added locked and hidden.
			// Item index equals level index, which requires levelsReached from 1 to 16.
			for (int i = 0; i < levelsReached; i++) {
				TextItem levelItem = new TextItem(TextUtil.getText(missionNameIds[i]), -1, menuModel, 45);
				levelItem.icon = levelIcons[i];
				menuModel.addItem(levelItem);
			}
			// Locked entries
			for (int i = levelsReached; i < LEVEL_COUNT; i++) {
				TextItem levelItem = new TextItem(TextUtil.getText(missionNameIds[i]), 372, menuModel, 45);
				levelItem.icon = levelIcons[i];
				menuModel.addItem(levelItem);
				menuModel.itemAt(i).visible = false;
			}
			if (hasSave) {
				// With a save, selection starts on the furthest unlocked level. For example,
				// levelsReached 5 selects index 4.
				menuModel.selectIndex(levelsReached - 1);
			}
			menuModel.itemAt(levelsReached - 1).setStyle(11, 10);
			menuModel.itemAt(levelsReached - 1).setStyle(12, 10);
			break;
		case 26:
			menuModel.kind = 2;
			menuModel.addHeader(TextUtil.getText(11), -1, 1);
			menuModel.addOption(0, TextUtil.getText(4), 0, 11, true);
			menuModel.addOption(1, TextUtil.getText(73), 0, 25, true);
			menuModel.setLimit(16, 122);
			menuModel.setLimit(17, 14);
			// Briefing text of the level chosen in case 45.
			menuModel.addItem(new TextItem(TextUtil.getText(briefingTextIds[selectedLevel]), -1, menuModel, -1));
			break;
		case 27:
			menuModel.addHeader(TextUtil.getText(75), -1, 1);
			menuModel.addOption(0, TextUtil.getText(72), 0, -2, true);
			menuModel.addOption(1, TextUtil.getText(73), 0, SCREEN_MAIN_MENU, true);
			if (hasSave) {
				menuModel.addItem(new TextItem(TextUtil.getText(25), -1, menuModel, 42));
			}
			// The label shows the current setting. Action 17 toggles music and then relabels this
			// same item.
			menuModel.addItem(new TextItem(TextUtil.getText(TextUtil.isMusicOn() ? 79 : 80), -1, menuModel, 17));
			menuModel.addItem(new TextItem(TextUtil.getText(TextUtil.isVibrationOn() ? 81 : 82), -1, menuModel, 59));
			menuModel.itemAt(0).setStyle(11, 10);
			menuModel.itemAt(0).setStyle(12, 10);
			break;
		case 28:
			menuModel.addHeader(TextUtil.getText(24), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 16, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, SCREEN_MAIN_MENU, true);
			menuModel.addItem(new TextItem(TextUtil.getText(22), -1, menuModel, -1));
			break;
		case 29:
			menuModel.addHeader(TextUtil.getText(23), -1, 1);
			menuModel.addOption(1, TextUtil.getText(73), 0, SCREEN_MAIN_MENU, true);
			menuModel.addItem(new TextItem("示例软件有限公司\n" + "客服电话：000-00000000\n" + "客服邮箱: service@studio.example", -1, menuModel, -1));
			break;
		case 30:
			menuModel.addHeader(TextUtil.getText(76), -1, 1);
			menuModel.addOption(1, TextUtil.getText(73), 0, SCREEN_MAIN_MENU, true);
			// The bits of save slot 1 that are kept by mask 13 choose the text inserted into text
			// 86. Values 8 and 10 give 183, and 9 gives 182 because 9 & 13 is 9.
			menuModel.addItem(new TextItem(
					TextUtil.formatText(86, new String[] {
							TextUtil.getText((TextUtil.getSaveSlot(1) & 13) == 8 ? 183 : 182) }),
					-1, menuModel, -1));
			break;
		case 31:
			menuModel.addHeader(TextUtil.getText(74), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 13, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, SCREEN_MAIN_MENU, true);
			menuModel.addItem(new TextItem(TextUtil.getText(85), -1, menuModel, -1));
			break;
		case 32:
			// In-game menu
			menuModel.kind = 5;
			menuModel.addHeader(null, -1, 1);
			menuModel.addOption(0, TextUtil.getText(72), 0, -2, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(83), -1, menuModel, 12));
			menuModel.addItem(new TextItem(TextUtil.getText(84), -1, menuModel, 33));
			menuModel.addItem(new TextItem(TextUtil.getText(75), -1, menuModel, 34));
			menuModel.addItem(new TextItem(TextUtil.getText(76), -1, menuModel, 35));
			menuModel.addItem(new TextItem(TextUtil.getText(77), -1, menuModel, 38));
			menuModel.addItem(new TextItem(TextUtil.getText(78), -1, menuModel, 36));
			menuModel.addItem(new TextItem(TextUtil.getText(74), -1, menuModel, 37));
			break;
		case 33:
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(84), -1, 1);
			menuModel.addOption(1, TextUtil.getText(73), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(briefingTextIds[selectedLevel]), -1, menuModel, -1));
			break;
		case 34:
			// Settings menu
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(75), -1, 1);
			menuModel.addOption(0, TextUtil.getText(72), 0, -2, true);
			menuModel.addOption(1, TextUtil.getText(73), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(TextUtil.isMusicOn() ? 79 : 80), -1, menuModel, 17));
			menuModel.addItem(new TextItem(TextUtil.getText(TextUtil.isVibrationOn() ? 81 : 82), -1, menuModel, 59));
			break;
		case 35:
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(76), -1, 1);
			menuModel.addOption(1, TextUtil.getText(73), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(
					TextUtil.formatText(86, new String[] {
							TextUtil.getText((TextUtil.getSaveSlot(1) & 13) == 8 ? 183 : 182) }),
					-1, menuModel, -1));
			break;
		case 36:
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(78), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 7, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(85), -1, menuModel, -1));
			break;
		case 37:
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(74), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 13, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(85), -1, menuModel, -1));
			break;
		case 38:
			menuModel.kind = 5;
			menuModel.addHeader(TextUtil.getText(77), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 11, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 32, true);
			menuModel.setLimit(10, 228);
			menuModel.addItem(new TextItem(TextUtil.getText(85), -1, menuModel, -1));
			break;
		case 39:
			// Pending message dialog
			menuModel.kind = 4;
			menuModel.setLimit(10, 192);
			menuModel.setLimit(4, 64);
			menuModel.addHeader("", -1, 1);
			// Two buttons, 43 to accept and 44 to decline, appear when SettingsStore is in pending
			// action 2 with an effect other than 160, or when the queued message has a type of 204
			// or above. Otherwise there is a single button 43.
			if (SettingsStore.pendingAction == 2 && SettingsStore.effectIndex != 160 || pendingTypes[1] >= 204) {
				menuModel.addOption(0, TextUtil.getText(100), 0, 43, true);
				menuModel.addOption(1, TextUtil.getText(101), 0, 44, true);
			} else {
				menuModel.addOption(0, TextUtil.getText(99), 0, 43, true);
			}
			// shotsHit doubles as the timer of this dialog. updateMenu adds frame time to it and
			// answers with 44 once it passes 4000.
			SettingsStore.initialized = true;
			SettingsStore.shotsHit = 0;
			menuModel.setLimit(2, 0);
			menuModel.addItem(new TextItem(pendingTexts[0], pendingIcons[0], menuModel, -1));
			// Content taller than 224 gets limit 11 set to 224. Shorter content gets limit 3
			// instead, and the break skips the second call.
			if (menuModel.contentHeight() > 224) {
				menuModel.setLimit(11, 224);
				break;
			}
			menuModel.setLimit(3, 32);
			break;
		case SCREEN_GAME_CONFIRM:
			EditItem.editMode = 0;
			menuModel.kind = 3;
			menuModel.addHeader(TextUtil.getText(14), -1, 1);
			// Limit 6 reserves the height of a text-46 line plus 16. paintItem draws the points
			// line into that space for kind 3.
			menuModel.setLimit(6, new TextItem(TextUtil.getText(46), -1, menuModel, -1).getPreferredHeight() + 16);
			menuModel.addOption(0, TextUtil.getText(4), 0, 47, true);
			// Option 1 leads to screen 64.
			menuModel.addOption(1, "购买点数", 0, 64, true);
			menuModel.setLimit(14, 0);
			menuModel.setLimit(15, 0);
			menuModel.setLimit(17, 0);
			menuModel.setAttribute(11, 8);
			// Four edit items, each with its own icon. On a pause, onCommand calls
			// EditItem.saveSettings for this kind.
			menuModel.addItem(new EditItem(TextUtil.getText(47), 363, menuModel));
			menuModel.addItem(new EditItem(TextUtil.getText(48), 361, menuModel));
			menuModel.addItem(new EditItem(TextUtil.getText(49), 364, menuModel));
			menuModel.addItem(new EditItem(TextUtil.getText(50), 362, menuModel));
			break;
		case 41:
			menuModel.addHeader(TextUtil.getText(14), -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 47, false);
			menuModel.addOption(1, TextUtil.getText(101), 0, 40, true);
			menuModel.addItem(new TextItem(TextUtil.getText(85), -1, menuModel, -1));
			menuModel.addItem(
					new TextItem(TextUtil.formatText(46, new String[] { Integer.toString(SettingsStore.totalPoints) }),
							-1, menuModel, -1));
			break;
		case 42:
			// Difficulty selection
			menuModel.addHeader(TextUtil.getText(25), -1, 1);
			// Both the option and the items target 58 (save the difficulty, then settings) when a
			// save exists, and 46 (pick the difficulty, then squad select) for a new game.
			menuModel.addOption(0, TextUtil.getText(72), 0, hasSave ? 58 : 46, true);
			menuModel.addOption(1, TextUtil.getText(73), 0, hasSave ? 27 : SCREEN_MAIN_MENU, true);
			menuModel.addItem(new TextItem(TextUtil.getText(26), -1, menuModel, hasSave ? 58 : 46));
			menuModel.addItem(new TextItem(TextUtil.getText(27), -1, menuModel, hasSave ? 58 : 46));
			menuModel.addItem(new TextItem(TextUtil.getText(28), -1, menuModel, hasSave ? 58 : 46));
			// Highlights the stored difficulty, or the first entry for a new game.
			menuModel.itemAt(hasSave ? SettingsStore.difficulty : 0).setStyle(11, 10);
			menuModel.itemAt(hasSave ? SettingsStore.difficulty : 0).setStyle(12, 10);
			if (hasSave) {
				menuModel.selectIndex(SettingsStore.difficulty);
			}
			break;
		case 53:
		case 54: {
			// Game summary screen
			menuModel.addHeader(TextUtil.getText(SettingsStore.paused ? 13 : 12), -1, 1);
			// The confirm target is squad select (25) when paused. When it is not the last level
			// and a rank or points remain, it is the points screen (40). Otherwise it is 47, which
			// saves and unlocks the next level.
			menuModel.addOption(0, TextUtil.getText(4), 0,
					SettingsStore.paused ? 25
							: selectedLevel != LEVEL_COUNT - 1 && (rank != 0 || SettingsStore.totalPoints != 0) ? 40
									: 47,
					true);
			String scoreDetails = "";
			// Screen 54 adds a breakdown, one line per event count times its weight, for example a
			// count of 3 in eventCounts[0] shows as 3 x 50. Screen 53 gets a second option that
			// switches to 54.
			if (screenType == 54) {
				scoreDetails = TextUtil.getText(87) + "\n" + SettingsStore.eventCounts[0] + " x 50\n" + TextUtil.getText(88)
						+ "\n" + SettingsStore.eventCounts[2] + " x 1\n" + TextUtil.getText(89) + "\n"
						+ SettingsStore.eventCounts[3] + " x 5\n" + TextUtil.getText(90) + "\n"
						+ SettingsStore.eventCounts[12] + " x 5\n" + TextUtil.getText(91) + "\n"
						+ SettingsStore.eventCounts[1] + " x 1\n" + TextUtil.getText(92) + "\n"
						+ SettingsStore.eventCounts[5] + " x 1\n" + TextUtil.getText(94) + "\n"
						+ SettingsStore.eventCounts[4] + " x -10\n" + TextUtil.getText(95) + "\n"
						+ SettingsStore.eventCounts[10] + " x -5\n" + "\n";
			} else {
				menuModel.addOption(1, TextUtil.getText(5), 0, 54, true);
			}
			String summaryText = scoreDetails + TextUtil.getText(96) + "\n" + lastScore + "\n \n" + TextUtil.getText(97) + "\n" + rank;
			menuModel.addItem(new TextItem(summaryText, -1, menuModel, -1));
			break;
		}
		case 62:
			// Screen 62 is opened by case 45 when the chosen level index is above playerStats[0].
			// Its confirm goes to 63 and its back to squad select.
			menuModel.kind = 8;
			menuModel.setLimit(10, 192);
			menuModel.setLimit(4, 64);
			menuModel.addHeader("咨费说明", -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 63, true);
			menuModel.addOption(1, TextUtil.getText(101), 0, 25, true);
			SettingsStore.initialized = true;
			SettingsStore.shotsHit = 0;
			menuModel.setLimit(2, 0);
			menuModel.addItem(new TextItem(TextUtil.getText(206), -1, menuModel, -1));
			if (menuModel.contentHeight() > 224) {
				menuModel.setLimit(11, 224);
				break;
			}
			menuModel.setLimit(3, 32);
			break;
		case 63:
			// Screen 63 draws nothing itself: it checks the price of item 206 and then opens
			// another screen. For example, with playerStats[0] at 3, success raises it to 5 and
			// opens the briefing. Failure returns to squad select.
			if (TextUtil.canAfford(TextUtil.getItemPrice(206))) {
				TextUtil.setStat(0, (byte) (TextUtil.playerStats[0] + 2));
				openScreen(26);
				break;
			}
			openScreen(SCREEN_SQUAD_SELECT);
			break;
		case 64:
			// Same pattern as 62 for item 215, reached from option 1 of the confirm screen.
			menuModel.kind = 9;
			menuModel.setLimit(10, 192);
			menuModel.setLimit(4, 64);
			menuModel.addHeader("咨费说明", -1, 1);
			menuModel.addOption(0, TextUtil.getText(100), 0, 65, true);
			menuModel.addOption(1, TextUtil.getText(101), 0, SCREEN_GAME_CONFIRM, true);
			SettingsStore.initialized = true;
			SettingsStore.shotsHit = 0;
			menuModel.setLimit(2, 0);
			menuModel.addItem(new TextItem(TextUtil.getText(215), -1, menuModel, -1));
			if (menuModel.contentHeight() > 224) {
				menuModel.setLimit(11, 224);
				break;
			}
			menuModel.setLimit(3, 32);
			break;
		case 65:
			if (TextUtil.canAfford(TextUtil.getItemPrice(215))) {
				// On success, totalPoints becomes displayPoints + 2 cut to a byte, and
				// displayPoints follows it. On failure, totalPoints goes back to displayPoints.
				// The nested openScreen has already built and laid out screen 40, and the code
				// after the switch then runs again on that same model.
				SettingsStore.totalPoints = (byte) (SettingsStore.displayPoints + 2);
				SettingsStore.displayPoints = SettingsStore.totalPoints;
				openScreen(SCREEN_GAME_CONFIRM);
				break;
			}
			SettingsStore.totalPoints = SettingsStore.displayPoints;
			openScreen(SCREEN_GAME_CONFIRM);
			break;
		default:
			break;
		}
		// Full-screen menu screens get these limits while in the menu state. The main menu (kind
		// 0) skips limit 7.
		if (state == STATE_MENU && menuModel.kind != 5 && menuModel.kind != 4) {
			if (menuModel.kind != 0) {
				menuModel.setLimit(7, 15);
			}
			menuModel.setLimit(5, 4);
			menuModel.setLimit(2, 0);
		} else if (menuModel.kind == 5) {
			if (menuModel.contentHeight() > 224) {
				menuModel.setLimit(11, 224);
			} else {
				menuModel.setLimit(3, 32);
			}
			menuModel.setLimit(4, 64);
		}
		// Outside play, selectedItem starts out equal to the focused item, so updateMenu does not
		// start the slide animation of the main menu when a screen opens.
		if (state != 4) {
			this.selectedItem = menuModel.focusedItem();
		}
		this.currentMenu = menuModel;
		this.menuModel.layout();
		// Leaves the canvas in mode 2 and flushes it, as showGameCommands also does after changing
		// the soft keys.
		TextUtil.setCanvasMode(2);
		TextUtil.flush();
	}

	private void showGameCommands() {
		// With no current menu, keys and ticks go to the gameplay handlers. The right soft key
		// shows text 73 instead of 102 while SettingsStore.state is 6.
		this.currentMenu = null;
		TextUtil.clearSoftKeys();
		TextUtil.setSoftKey(0, TextUtil.getText(98), 1);
		if (SettingsStore.state != 6) {
			TextUtil.setSoftKey(1, TextUtil.getText(102), 2);
		} else {
			TextUtil.setSoftKey(1, TextUtil.getText(73), 0);
		}
		TextUtil.setCanvasMode(2);
		TextUtil.flush();
	}

	private boolean preHandleKey(int eventType, AttributeStore menu) {
		// Always returns false, so currentMenu.onKey runs after this method on every key.
		if (menu.kind == 5 || menu.kind == 3) {
			// On the edit screen, keys 15, 7 and 5 retarget option 0 from 47 to the points screen
			// (41) while points remain to spend and some rank is below 6.
			if (menu.kind == 3 && (eventType == 15 || eventType == 7 || eventType == 5)
					&& SettingsStore.totalPoints > 0 && !allStatsMaxed()) {
				menu.addOption(0, TextUtil.getText(4), 0, 41, true);
			}
		} else if (state == STATE_MENU) {
			// This runs before onKey moves the selection, so it marks the item the selection is
			// about to land on. For example, pressing up with index 2 selected marks item 1.
			if (eventType == 1 || eventType == 12) {
				// Move the highlight to the item above the selected one
				for (int i = menu.itemCount() - 1; i > 0; i--) {
					menu.itemAt(i).setStyle(11, 1);
					menu.itemAt(i).setStyle(12, 1);
				}
				for (int i = menu.itemCount() - 1; i > 0; i--) {
					if (i > 0 && i == menu.selectedIndex()) {
						menu.itemAt(i - 1).setStyle(11, 10);
						menu.itemAt(i - 1).setStyle(12, 10);
					} else if (i == 0 && i == menu.selectedIndex()) {
						menu.itemAt(i).setStyle(11, 10);
						menu.itemAt(i).setStyle(12, 10);
					}
				}
			} else if (eventType == 2 || eventType == 18) {
				// Move the highlight to the item below the selected one
				for (int i = 0; i < menu.itemCount() - 1; i++) {
					menu.itemAt(i).setStyle(11, 1);
					menu.itemAt(i).setStyle(12, 1);
				}
				for (int i = 0; i < menu.itemCount() - 1; i++) {
					if (i < menu.itemCount() - 1 && i == menu.selectedIndex()) {
						menu.itemAt(i + 1).setStyle(11, 10);
						menu.itemAt(i + 1).setStyle(12, 10);
					} else if (i == menu.itemCount() - 1 && i == menu.selectedIndex()) {
						menu.itemAt(i).setStyle(11, 10);
						menu.itemAt(i).setStyle(12, 10);
					}
				}
			}
		}
		return false;
	}

	private static boolean allStatsMaxed() {
		// True only when the speed, first aid, firepower and stamina ranks of all three members
		// are at least 6.
		if (SettingsStore.speedBonus < 6 || SettingsStore.firstAidRank < 6) {
			return false;
		}
		for (byte i = 0; i < 3; i++) {
			if (SettingsStore.firepowerRank[i] < 6) {
				return false;
			}
			if (SettingsStore.staminaRank[i] < 6) {
				return false;
			}
		}
		return true;
	}

	public void onItemSelected(AttributeStore menu, TextItem item, boolean fromTouch) {

	}

	public boolean paintItem(AttributeStore menu, TextItem item, int event, int x, int y, int w, int h) {
		// States 1 and 5, and any event not handled below, return true. Event 1 paints the
		// background, event 10 an item, event 8 the focused overlay, and events 6 and 7 the
		// sprites above and below the list.
		if (state == 1) {
			return true;
		}
		if (state == 5) {
			return true;
		}
		if (event == 2) {
			return false;
		}
		// Event 9 is left to the menu except on in-game screens.
		if (event == 9 && menu.kind != 5) {
			return false;
		}
		if (event == 1) {
			graphics.setColor(0);
			// Dialog and in-game screens clear only their own rectangle. Every other kind clears
			// the whole screen.
			if (menu.kind == 4 || menu.kind == 5) {
				graphics.fillRect(x, y, w, h);
			} else {
				graphics.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
			}
			if (menu.kind != 4 && menu.kind != 5) {
				if (menu.kind == 0) {
					// Scrolling background layers
					int cloudIdx = 0;
					frameStep = TextUtil.frameTime;
					// The product is shifted, not the frame time alone. For example, a frame time
					// of 40 moves the clouds by 16000 units, about 0.98 px. The mountains and the
					// forest use weights 50 and 100, so they move 2 and 4 times as fast.
					cloudScrollFixed -= frameStep * 25 << 4;
					int cloudScrollX = cloudScrollFixed >> 14;
					// Screens taller than 186 push the layers down by a quarter of the extra
					// height. For example, h = 226 gives (226 - 186) >> 2 = 10.
					int groundOffset = h > 186 ? h - 112 - 38 - 36 >> 2 : 0;
					// The cloud offset may range over -140 to 70. Outside that it snaps back to
					// 70, which is 1146880 >> 14.
					if (cloudScrollX < -140 || cloudScrollX > 70) {
						cloudScrollFixed = 1146880;
						cloudScrollX = 70;
					}
					// Tiles are 70 apart, starting one tile left of the screen and running past
					// the right edge, so the scroll never shows a gap.
					for (int spriteX = -70; spriteX < TextUtil.screenWidth + 210; spriteX += 70) {
						TextUtil.drawSprite(spriteX + cloudScrollX, y + h - groundOffset - 38 - 36 - 112,
								cloudImageIds[cloudIdx]);
						if (cloudIdx < 2) {
							cloudIdx++;
						} else {
							cloudIdx = 0;
						}
					}
					mountainScrollFixed -= frameStep * 50 << 4;
					forestScrollFixed -= frameStep * 100 << 4;
					int mountainScrollX = mountainScrollFixed >> 14;
					int forestScrollX = forestScrollFixed >> 14;
					// Both ground layers wrap to 94, the tile width used by the loop below, as
					// soon as they leave 0..94.
					if (mountainScrollX < 0 || mountainScrollX > 94) {
						mountainScrollFixed = 1540096;
						mountainScrollX = 94;
					}
					if (forestScrollX < 0 || forestScrollX > 94) {
						forestScrollFixed = 1540096;
						forestScrollX = 94;
					}
					for (int spriteX = -94; spriteX < TextUtil.screenWidth + 94; spriteX += 94) {
						TextUtil.drawSprite(spriteX + mountainScrollX, TextUtil.screenHeight, 375);
						TextUtil.drawSprite(spriteX + forestScrollX, TextUtil.screenHeight, 374);
					}
					animTimer += frameStep;
					// Six frames of 100 time units each. For example, animTimer 1250 gives 12 % 6
					// = 0.
					int celIdx = animTimer / 100 % 6;
					TextUtil.drawSpriteFrame(x, TextUtil.screenHeight, 881, celIdx);
				}

				// Menu panel border
				else if (state == STATE_MENU) {
					// Sprite 749 sits at (x + w) >> 1, 21 pixels below the vertical middle, for
					// every menu-state screen except the main menu.
					TextUtil.drawSprite(x + w >> 1, 21 + (y + h >> 1), 749);
					if (menu.kind != 0) {
						TextUtil.drawSprite(0, 0, 359);
						for (int i = 15; i < w; i += 84) {
							TextUtil.drawSprite(i, y, 358);
						}
						TextUtil.drawSprite(TextUtil.screenWidth - 1, y, 360);
					}

					if (menu.kind == 3) {
						// Kind 3 shows the remaining points in the space reserved by limit 6 in
						// screen 40.
						TextUtil.drawString(TextUtil.formatText(46, new String[] { Integer.toString(SettingsStore.totalPoints) }), 0,
								TextUtil.formatText(46, new String[] { Integer.toString(SettingsStore.totalPoints) }).length(), x + 2,
								menu.offsetOf(2) - (menu.sizeOf(6)) + 8, 20);
					} else if (menu.kind == 1) {
						// The squad screen frames the icon of the currently selected level.
						drawSlotFrame(x + (w - w * 80 / 100) >> 1,
								y + h - menu.sizeOf(17) + 14, w * 80 / 100,
								levelIcons[menu.selectedIndex()]);
					} else if (menu.kind == 4 || menu.kind == 5) {
						SettingsStore.drawFrame(x, y, w, h, (byte) 0);
						// The timed dialog also shows a gauge filled with the remaining time, 4000
						// - shotsHit.
						if (menu.kind == 4 && SettingsStore.pendingAction == 2 && selectedLevel > 0
								&& SettingsStore.effectIndex != 160) {
							graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
							SettingsStore.drawGauge(TextUtil.screenWidth >> 1,
									TextUtil.screenHeight > 128 ? 28 : 7, TextUtil.screenWidth - 30, 33, 4000,
									4000 - SettingsStore.shotsHit);
							graphics.setClip(x, y, w, h);
						}
					} else if (menu.kind == 2) {
						// The briefing draws a title bar with the mission name in upper case, an
						// outline below it, and the level icon in a slot frame.
						int boxTitlePosY = 37;
						String boxTitleString = TextUtil.getText(missionNameIds[selectedLevel]).toUpperCase();
						int titlePadding = 2;
						int titleWidth = TextUtil.measureString(TextUtil.getFont(), boxTitleString, 0,
								boxTitleString.length());
						graphics.setColor(0x535683);
						graphics.fillRect(x + menu.sizeOf(14), boxTitlePosY, x + menu.sizeOf(14) + titleWidth
								+ titlePadding, 15);
						TextUtil.drawSprite(x + (menu.sizeOf(14) << 1) + titleWidth + titlePadding, boxTitlePosY, 371);
						TextUtil.drawString(boxTitleString, 0, boxTitleString.length(), x + menu.sizeOf(14)
										+ titlePadding, boxTitlePosY,
								20);
						graphics.drawRect(x + menu.sizeOf(14), boxTitlePosY + 15, x + w - (menu.sizeOf(14) << 1) - 1,
								h - (boxTitlePosY + 15) - menu.sizeOf(17));
						graphics.setColor(0);
						graphics.fillRect(x + menu.sizeOf(14) + 1, boxTitlePosY + 15 + 1, x + w - (menu.sizeOf(14) << 1)
								- 2, h - (boxTitlePosY + 15) - menu.sizeOf(17) - 1);
						drawSlotFrame(x + (menu.sizeOf(14) << 1), boxTitlePosY + 30,
								x + w - (menu.sizeOf(14) << 2) - 1,
								levelIcons[selectedLevel]);
					} else if (menu.kind == 6 || menu.kind == 7) {
						if (menu.kind == 6) {
							TextUtil.drawSprite(TextUtil.screenWidth >> 1, TextUtil.screenHeight >> 1, 441);
						} else if (menu.kind == 7) {
							TextUtil.drawSprite(TextUtil.screenWidth >> 1, TextUtil.screenHeight >> 1, 748);
						}
					}
				}
			} else {
				SettingsStore.drawFrame(x, y, w, h, (byte) 0);
				if (menu.kind == 4 && SettingsStore.pendingAction == 2 && selectedLevel > 0
						&& SettingsStore.effectIndex != 160) {
					graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
					SettingsStore.drawGauge(TextUtil.screenWidth >> 1, TextUtil.screenHeight > 128 ? 28 : 7,
							TextUtil.screenWidth - 30, 33, 4000, 4000 - SettingsStore.shotsHit);
					graphics.setClip(x, y, w, h);
				}
			}
			// Screen bottom line
			if (menu.kind != 4 && menu.kind != 5) {
				// The clip is widened first because item painting narrows it, and the bottom strip
				// repeats sprite 355 every 62 px.
				graphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
				for (int i = 0; i < TextUtil.screenWidth; i += 62) {
					TextUtil.drawSprite(i, TextUtil.screenHeight - 1, 355);
				}
			}
			return false;
		}
		if (event == 10) {
			if (menu.kind != 5 && menu.kind != 3) {
				// Items are drawn at least 31 pixels high, centered on their slot
				int itemY = 1 + (h < 31 ? y - (31 - h >> 1) : y);
				int itemH = h < 31 ? 31 : h;
				graphics.setClip(x, itemY, w, itemH);
				String string = null;
				// Only the selected item gets a bold font and upper-case text.
				if (item == menu.selectedItem()) {
					TextUtil.setFont(-1, 3);
					string = item.getText().toUpperCase();
				}
				int textWidth = TextUtil.measureString(TextUtil.getFont(), string, 0, string.length()) + 7;
				if (menu.kind == 0) {
					// On the main menu the bar is right-aligned and is drawn here only when it is
					// at rest. While it slides, event 8 draws it.
					if (!isScrolling) {
						selectedItemX = x + w - textWidth;
						TextUtil.drawSprite(selectedItemX - 10, itemY + (itemH >> 1), 376);
						graphics.setClip(selectedItemX, itemY, textWidth, itemH);
						for (int tileX = selectedItemX; tileX < selectedItemX + textWidth; tileX += 28) {
							TextUtil.drawSprite(tileX, itemY + (itemH >> 1), 377);
						}
						graphics.setClip(0, itemY, TextUtil.screenWidth, itemH);
						TextUtil.drawSprite(selectedItemX + textWidth, itemY + (itemH >> 1), 378);
						TextUtil.drawString(string, 0, string.length(), x + w - 3, itemY + (itemH >> 1)
								- (TextUtil.screenHeight > 320 ? -1 : 1), 10);
					}
				} else {
					// A locked squad entry widens the bar by 11 + 2 pixels and draws lock sprite
					// 372 in that space.
					boolean lockedItem = menu.kind == 1 && !item.visible;
					int space = 2;
					int barX = x + (w - textWidth >> 1);
					if (lockedItem) {
						textWidth += 11 + space;
						barX -= 11 + space;
					}
					TextUtil.drawSprite(barX - 10, itemY + (itemH >> 1), 376);
					graphics.setClip(barX, itemY, textWidth, itemH);
					for (int tileX = barX; tileX < barX + textWidth; tileX += 28) {
						TextUtil.drawSprite(tileX, itemY + (itemH >> 1), 377);
					}
					graphics.setClip(x, itemY, w, itemH);
					TextUtil.drawSprite(barX + textWidth, itemY + (itemH >> 1), 378);
					if (lockedItem) {
						TextUtil.drawSprite(barX + space + 5, itemY + (itemH - 15 >> 1) - 1, 372);
					}
					TextUtil.drawString(string, 0, string.length(), x + (w >> 1), itemY + (itemH >> 1)
							- (TextUtil.screenHeight > 320 ? -1 : 1), 3);
				}
			}
			return false;
		}
		if (event == 8) {
			if (menu.kind == 0) {
				// Draws the sliding bar from selectedItemX to past the right edge, centred on a 31
				// pixel slot.
				if (menu.focusedItem() != null && item == selectedItem && isScrolling) {
					int extra = Math.abs(31 - h);
					int barY = y - (extra >> 1);
					graphics.setClip(x, barY, w, h + extra);
					TextUtil.drawSprite(selectedItemX - 10, barY + 15, 376);
					for (int tileX = selectedItemX; tileX < TextUtil.screenWidth + 28; tileX += 28) {
						TextUtil.drawSprite(tileX, barY + 15, 377);
					}
					graphics.setClip(x, barY, w, h + extra);
					return true;
				}
			} else if (menu.kind == 5 && item == menu.focusedItem()) {
				// In-game screens draw the focused item in upper case, white on black.
				TextUtil.setFont(-1, 3);
				TextUtil.setColor(0, 0xffffff);
				TextUtil.setColor(1, 0);
				String string = item.getText().toUpperCase();
				TextUtil.drawString(string, 0, string.length(), x + (w >> 1),
						y + (h >> 1) + (TextUtil.screenHeight > 320 ? 2 : 0), 3);
				return false;
			}
		}
		if (event == 6 && (menu.kind == 0 || menu.kind == 1)) {
			graphics.setClip(x, y - 2, w, h);
			TextUtil.drawSprite(x + (w >> 1), y + 6 - 2, 354);
			return false;
		}
		if (event == 7 && (menu.kind == 0 || menu.kind == 1)) {
			graphics.setClip(x, y + 4, w, h);
			TextUtil.drawSprite(x + (w >> 1), y + 4 + h - 6, 353);
			return false;
		}
		return true;
	}

	private static void drawSlotFrame(int x, int y, int w, int icon) {
		int borderColor = 0x434563;
		int gridColor = 0x2B2C43;
		int frameWidth = w;
		int h = 59;
		// For example, w = 100 gives step 19, so the frame shrinks to 95 and x moves right by (100
		// - 95) >> 1 = 2 to stay centred.
		int step = h * 33 / 100;
		// Shrink the width to a multiple of the grid step
		for (; frameWidth % step != 0; frameWidth--) {
		}
		x += w - frameWidth >> 1;
		graphics.setColor(0);
		graphics.fillRect(x, y, frameWidth, h);

		graphics.setColor(gridColor);
		graphics.drawLine(x, y + step, x + frameWidth, y + step);
		graphics.drawLine(x, y + h - 1 - step, x + frameWidth, y + h - 1 - step);
		// Vertical grid lines every step pixels, plus two horizontal lines one step inside the top
		// and bottom edges.
		for (int lineX = x + step; lineX < x + frameWidth + step; lineX += step) {
			graphics.drawLine(lineX, y, lineX, y + h);
		}

		graphics.setColor(borderColor);
		graphics.drawRect(x, y - 1, frameWidth, h + 1);

		TextUtil.drawSprite(x + (frameWidth >> 1), y + (h >> 1), icon);
	}

	public void onKeyPressed(int key) {
		// An open menu takes every key. Otherwise the splash ignores keys, play goes to
		// handleGameKey and the game status screen to GameStatus.
		if (currentMenu != null) {
			if (preHandleKey(key, currentMenu)) {
				return;
			}
			currentMenu.onKey(key);
		} else {
			if (state == 2) {
				return;
			}
			if (state == 4) {
				handleGameKey(key);
			} else if (state == 5) {
				GameStatus.handleKey(key);
			}
		}
	}

	public int updateMenu(int i) {
		// A menu request made while dialog 39 is up still goes to updateMain, which queues action
		// 56.
		if (currentMenu == null || (menuRequested && currentMenu.kind == 4)) {
			if (state == 2) {
				return 0;
			}
			if (state == 4) {
				return updateMain(i);
			}
			if (state == 5) {
				return GameStatus.handleTick(i);
			}
		} else {
			currentMenu.layout();
			currentMenu.onTick();
			if (currentMenu.kind == 4 && SettingsStore.pendingAction == 2 && SettingsStore.effectIndex != 160
					&& selectedLevel > 0) {
				// shotsHit is reset to 0 whenever screen 39 or screens 62 and 64 are built, so
				// each dialog starts with the full 4000.
				SettingsStore.shotsHit += TextUtil.frameTime;
				// If nothing is pressed for more than 4000 units of frameTime, the dialog answers
				// itself through action 44. drawGauge is given the remaining time, 4000 -
				// shotsHit.
				if (SettingsStore.shotsHit > 4000) {
					SettingsStore.shotsHit = 0;
					TextUtil.eventListener.onItemAction(44, currentMenu, null);
				}
			} else if (currentMenu.kind == 0 && currentMenu.focusedItem() != null) {
				// A focus change first slides the bar right by (frameStep * 7) >> 4 per tick, 14
				// px for a frame step of 32. Once the bar is past the screen edge, the new item
				// becomes selectedItem and its resting x is computed. The bar then slides back
				// left to that x.
				if (currentMenu.focusedItem() != selectedItem) {
					isScrolling = true;
					selectedItemX += frameStep * 7 >> 4;
					if (selectedItemX > TextUtil.screenWidth) {
						selectedItem = currentMenu.focusedItem();
						String string = selectedItem.getText().toUpperCase();
						selectedItemMinX = TextUtil.screenWidth - 7
								- TextUtil.measureString(TextUtil.getFont(), string, 0, string.length());
					}
				} else if (isScrolling) {
					selectedItemX -= frameStep * 7 >> 4;
					if (selectedItemX <= selectedItemMinX) {
						selectedItemX = selectedItemMinX;
						isScrolling = false;
					}
				}
			}
		}
		return 0;
	}

	public int renderFrame(int type, int canvasMode) {
		// graphics must be set here because every paint helper in this class reads the static
		// field.
		graphics = TextUtil.getGraphics();
		int result;
		if (state == 2) {
			// Action 1 leaves splashState at -2, so the first frame only loads the image and
			// starts the clock. Frames after that draw it, and once splashDelay (3000) has passed,
			// the next loadSplash moves on to the menu.
			if (splashState < -1) {
				loadSplash(false);
			} else {
				graphics.setColor(splashColor);
				graphics.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
				drawSplash();
				long elapsed = System.currentTimeMillis() - splashStartTime;
				if (elapsed > splashDelay) {
					loadSplash(false);
				}
			}
			return 0;
		}
		// Mode 1 paints the game or the status screen, with the menu on top when one is open. Mode
		// 2 shows the loading spinner, except at start and during the splash.
		if (canvasMode == 1) {
			if (state == 4) {
				result = SettingsStore.render(type);
				// A non-zero result from the game or status renderer is returned at once, and the
				// menu is then not shown in that frame.
				if (result != 0) {
					return result;
				}
			} else if (state == 5) {
				result = GameStatus.handleRender(type);
				if (result != 0) {
					return result;
				}
			}
			if (currentMenu != null && state != 5) {
				currentMenu.onShow();
			}
		} else if (canvasMode == 2 && state != 1 && state != 2) {
			drawLoading();
		}
		return 0;
	}

	public void drawText(int softKeySlot, String softKeyLabel, int softKeyType, int labelX, int labelY, int labelAnchor) {
		if (softKeyType == 1) {
			// (labelAnchor | 16) == 16 holds only for 0 and 16.
			TextUtil.drawSpriteAt(labelX, labelY, labelAnchor, (labelAnchor | 16) == 16 ? 354 : 353);
		} else if (softKeyType == 2) {
			// Soft key type 2 draws sprite 279 only while SettingsStore.state is 1 or 2.
			if (SettingsStore.state != 1 && SettingsStore.state != 2) {
				return;
			}
			TextUtil.drawSpriteAt(labelX, labelY, labelAnchor, 279);
		} else {
			TextUtil.setFont(-1, 3);
			TextUtil.setColor(0, 0xffffff);
			TextUtil.setColor(1, 0);
			TextUtil.drawString(softKeyLabel, 0, softKeyLabel.length(), labelX, labelY, labelAnchor);
		}
	}

	public int sizeOfMenu() {
		// One text line plus 4 pixels.
		return TextUtil.getLineHeight(-1) + 4;
	}

	public void onCommand(int command) {
		// Command 1 starts the game: it loads the base sprites, builds the sine table and queues
		// action 1.
		if (command == 1) {
			SettingsStore.state = 0;
			initResources();
			TextUtil.enqueueAction(1);
		}
		if (command == 3) {
			// During play a pause only sets menuRequested, and updateMain opens the in-game menu
			// on the next tick.
			if (state == 4) {
				menuRequested = true;
			} else if (state == STATE_MENU && menuModel.kind != 19 && menuModel.kind != 6 && menuModel.kind != 7
					&& menuModel.kind != 24) {
				// Remember which screen to reopen after the confirmation
				pendingScreen = menuModel.kind;
				switch (pendingScreen) {
				case 0:
					pendingScreen = SCREEN_MAIN_MENU;
					break;
				case 1:
					pendingScreen = SCREEN_SQUAD_SELECT;
					break;
				case 2:
					pendingScreen = 26;
					break;
				case 3:
					EditItem.saveSettings();
					pendingScreen = SCREEN_GAME_CONFIRM;
					break;
				case 8:
					pendingScreen = 62;
					break;
				case 9:
					pendingScreen = 64;
					break;
				default:
					break;
				}
				TextUtil.enqueueAction(61);
			}
		}
	}

	public void onShow() {
	}

	public int onMenuAction(int actionId, int stepId) {
		// Each call runs one step. The return value is the stepId for the next call, and the final
		// step returns 0.
		switch (actionId) {
		case 0:
			if (stepId == 0) {
				// A missing fee record resets the stats. Otherwise the stored bytes are loaded.
				byte[] bs = TextUtil.readRecord("swatFee");
				if (bs == null) {
					TextUtil.resetStats();
				} else {
					TextUtil.loadStats(bs);
				}
			}
			TextUtil.enqueueAction(2);
			return 0;
		case 1:
			if (stepId == 0) {
				prepareSplash();
				return 1;
			}
			if (stepId == 1) {
				// Starts the splash. Step 2, clearing and loading the save, runs only after this
				// step.
				splashState = -2;
				state = 2;
				return 2;
			}
			if (stepId == 2) {
				clearState();
				loadSave();
				return 0;
			}
			return 0;
		case 2:
			if (stepId == 0) {
				// The groups are released in one step and reloaded in the next.
				TextUtil.releaseSprites(40);
				TextUtil.releaseSprites(38);
				TextUtil.releaseSprites(39);
				return 1;
			}
			if (stepId == 1) {
				TextUtil.loadSprites(40);
				TextUtil.loadSprites(38);
				TextUtil.loadSprites(39);
				return 2;
			}
			if (stepId == 2) {
				// After the first pass, action 2 opens the settings screen instead of the startup
				// music question.
				if (currentMenu != null && currentMenu.kind != 19) {
					openScreen(27);
				} else {
					currentMenu = null;
					openScreen(21);
				}
				return 0;
			}
			return 0;
		case 3:
		case 4:
			if (stepId == 0) {
				// Action 3 turns music on and action 4 turns it off.
				TextUtil.setMusicOn(actionId == 3);
				if (TextUtil.isMusicOn()) {
					TextUtil.showHint(0);
				}
				return 1;
			}
			if (stepId == 1) {
				openScreen(22);
				return 0;
			}
			// Cases 5 and 6, and cases 3 and 4 with a stepId other than 0 or 1, leave the switch
			// and run the code after it.
			break;
		case 5:
		case 6:
			break;
		case 60:
			if (stepId == 0) {
				// Reopens the screen saved by onCommand and restarts track 42.
				menuRequested = false;
				openScreen(pendingScreen);
				return 1;
			}
			if (stepId == 1) {
				TextUtil.playSound(42, -1);
				return 0;
			}
		// For a stepId other than 0 and 1, case 60 falls through into case 7.
		case 7:
			if (stepId == 0) {
				TextUtil.stopMusic();
				clearState();
				return 1;
			}
			if (stepId == 1) {
				state = STATE_MENU;
				menuRequested = false;
				// After a level ends, cursor 1 shows the summary (53). Cursor 2 shows the points
				// screen (40), or squad select when paused. Any other value goes back to the main
				// menu.
				if (SettingsStore.cursor == 1) {
					openScreen(53);
				} else if (SettingsStore.cursor == 2) {
					if (!SettingsStore.paused) {
						openScreen(SCREEN_GAME_CONFIRM);
					} else {
						gameStarted = false;
						openScreen(SCREEN_SQUAD_SELECT);
					}
				} else {
					gameStarted = false;
					openScreen(SCREEN_MAIN_MENU);
				}
				TextUtil.playSound(42, -1);
				return 0;
			}
			return 0;
		case 8:
		case 51:
			if (stepId == 0) {
				TextUtil.stopMusic();
				if (actionId == 51) {
					setCutsceneSpritesLoaded(false);
				}
				// Steps 100 to 199 run the level loading sequence, and its final 199 is mapped to
				// step 1 so that the game starts.
				return 100;
			}
			if (stepId >= 100 && stepId < 200) {
				int nextStep = handleSequence(stepId);
				if (nextStep == 199) {
					nextStep = 1;
				}
				return nextStep;
			}
			if (stepId == 1) {
				// The first entry starts the level and later entries resume it.
				if (!gameStarted) {
					gameStarted = true;
					menuRequested = false;
					SettingsStore.startGame();
				} else {
					SettingsStore.resumeGame();
				}
				state = 4;
				showGameCommands();
				if (!menuRequested) {
					// Music tracks cycle by level. For example, level 4 plays 4 % 3 = index 1,
					// track 44.
					TextUtil.playSound(levelMusicTracks[selectedLevel % levelMusicTracks.length], -1);
				}
				return 0;
			}
			return 0;
		case 9:
			return handleCustomCommand(stepId);
		case 10:
			SettingsStore.mapViewReady = false;
			return handleOptions(stepId);
		case 16:
			// Writes default progress to the record, then clears hasSave, which saveGame had just
			// set, so that screen 42 offers the new-game targets.
			resetSave();
			saveGame();
			TextUtil.resetStats();
			TextUtil.setStat(1, (byte) 0);
			hasSave = false;
			gameStarted = false;
			openScreen(42);
			return 0;
		case 20:
		case 58:
			if (stepId == 0) {
				// The list index on screen 42 is the difficulty, 0 to 2.
				SettingsStore.difficulty = (byte) currentMenu.selectedIndex();
				saveGame();
				return 1;
			}
			if (stepId == 1) {
				openScreen(27);
				return 0;
			}
		// For a stepId other than 0 and 1, cases 20 and 58 fall through into the music toggle.
		case 17: {
			currentMenu.focusedItem();
			if (stepId == 0) {
				TextUtil.setMusicOn(!TextUtil.isMusicOn());
				TextItem musicItem = currentMenu.focusedItem();
				// Keeps the item's icon and only swaps the label.
				musicItem.setText(TextUtil.getText(TextUtil.isMusicOn() ? 79 : 80), musicItem.layout.iconIndex);
				if (TextUtil.isMusicOn()) {
					TextUtil.showHint(0);
					return 1;
				}
				return 0;
			}
			if (stepId == 1) {
				if (!menuRequested) {
					TextUtil.playSound(42, -1);
				}
				return 0;
			}
			return 0;
		}
		case 29:
		case 30:
			// Screens 29 and 30 have the same ids as their actions.
			openScreen(actionId);
			return 0;
		case 49:
			if (stepId == 0) {
				TextUtil.stopMusic();
				// Loads the cutscene group, and step 1 then hands control to GameStatus.
				setCutsceneSpritesLoaded(true);
				return 1;
			}
			if (stepId == 1) {
				state = 5;
				currentMenu = null;
				GameStatus.reset();
				TextUtil.playSound(42, -1);
				return 0;
			}
			return 0;
		case 50:
			// Resuming after a cutscene maps step 103 to 105, so steps 103 and 104 do not run and
			// the level is not loaded again.
			switch (stepId) {
			case 0:
				setCutsceneSpritesLoaded(false);
				return 100;
			case 100:
			case 101:
			case 102:
			case 105:
			case 106:
				return handleSequence(stepId);
			case 103:
				return 105;
			case 199:
				TextUtil.flush();
				state = 4;
				SettingsStore.gameOver = false;
				SettingsStore.resumeGame();
				if (SettingsStore.state != 8) {
					SettingsStore.state = 1;
				}
				TextUtil.setSoftKey(0, TextUtil.getText(98), 1);
				TextUtil.setSoftKey(1, TextUtil.getText(102), 2);
				if (TextUtil.isMusicOn()) {
					TextUtil.playSound(levelMusicTracks[selectedLevel % levelMusicTracks.length], -1);
				}
				// Cutscene 13 also plays track 48 once, but only when debug is enabled.
				if (GameStatus.cutsceneId == 13 && enableDebug) {
					TextUtil.playSound(48, 1);
				}
				return 0;
			default:
				return -1;
			}
		case 52:
			if (stepId == 0) {
				setCutsceneSpritesLoaded(false);
				return 1;
			}
			if (stepId == 1) {
				TextUtil.stopMusic();
				clearState();
				return 2;
			}
			if (stepId == 2) {
				state = STATE_MENU;
				// Returns from the cutscene to the menu on best scores screen 15, whose single
				// option leads to the main menu.
				openScreen(15);
				TextUtil.playSound(42, -1);
				return 0;
			}
			return 0;
		case 55:
			if (stepId == 0) {
				try {
					TextUtil.showScreenSafe(true);
					TextUtil.midlet.platformRequest(moreGamesUrl);
					TextUtil.endSession();
				} catch (Exception ignored) {
				}
				// Ends the session whether or not the request throws.
				TextUtil.endSession();
				return 0;
			}
		// Case 55 with a stepId other than 0 falls into this default.
		default:
			return 0;
		case 56:
			if (stepId == 0) {
				return 1;
			}
			if (stepId == 1) {
				// The in-game menu (32) opens on the second step, and music stops.
				openScreen(32);
				TextUtil.stopMusic();
				return 0;
			}
			return 0;
		case 57:
			if (stepId == 0) {
				return 1;
			}
			if (stepId == 1) {
				return 2;
			}
			if (stepId == 2) {
				// Resuming from the in-game menu restores the soft keys before the music restarts.
				showGameCommands();
				return 3;
			}
			if (stepId == 3) {
				if (!menuRequested) {
					TextUtil.playSound(levelMusicTracks[selectedLevel % levelMusicTracks.length], -1);
				}
				return 0;
			}
			return 0;
		case 59:
			if (stepId == 0) {
				TextUtil.setVibrationOn(!TextUtil.isVibrationOn());
				TextItem vibrationItem = currentMenu.focusedItem();
				vibrationItem.setText(TextUtil.getText(TextUtil.isVibrationOn() ? 81 : 82), vibrationItem.layout.iconIndex);
				if (TextUtil.isVibrationOn()) {
					TextUtil.vibrate(1000);
				}
				return 0;
			}
			return 0;
		case 61:
			TextUtil.stopMusic();
			openScreen(24);
			return 0;
		}
		// Reached by actions 5 and 6 from the vibration question: 5 turns vibration on, 6 turns it
		// off, and the main menu opens with track 42.
		TextUtil.setVibrationOn(actionId == 5);
		state = STATE_MENU;
		openScreen(SCREEN_MAIN_MENU);
		TextUtil.playSound(42, -1);
		return 0;
	}

	public void onItemAction(int id, AttributeStore menu, TextItem item) {
		// Ids in the first group are queued for onMenuAction. Ids in the second group are screen
		// ids and open at once.
		switch (id) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 16:
		case 17:
		case 20:
		case 30:
		case 49:
		case 58:
		case 59:
			TextUtil.enqueueAction(id);
			break;
		case 11: {
			gameStarted = false;
			TextUtil.stopPlayback();
			TextUtil.flush();
			// Levels listed in the cutscene table show their cutscene first
			byte i;
			// Each row pairs a level with a cutscene. A listed level plays its cutscene (action
			// 49) and any other level starts loading at once (action 8).
			for (i = 0; i < GameStatus.cutsceneTable.length; i++) {
				if (selectedLevel == GameStatus.cutsceneTable[i][0]) {
					GameStatus.cutsceneId = GameStatus.cutsceneTable[i][1];
					GameStatus.hasCutscene = true;
					TextUtil.enqueueAction(49);
					break;
				}
			}
			if (i >= GameStatus.cutsceneTable.length) {
				GameStatus.hasCutscene = false;
				TextUtil.enqueueAction(8);
			}
			break;
		}
		case 12:
			menuRequested = false;
			// Resume queues action 57 in play and action 60 in the menu.
			if (state == 4) {
				TextUtil.enqueueAction(57);
			} else if (state == STATE_MENU) {
				TextUtil.enqueueAction(60);
			}
			TextUtil.flush();
			break;
		case 13:
			TextUtil.endSession();
			break;
		case 23:
			// Id 23 also drops the splash image and then falls through to open screen 23.
			splashImage = null;
		case 14:
		case 15:
		case 21:
		case 22:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 40:
		case 41:
		case 42:
		case 53:
		case 54:
		case 62:
		case 63:
		case 64:
		case 65:
			openScreen(id);
			break;
		case 43:
		case 44: {
			int popIndex = -1;
			// pushPending stores a message's type one slot after its text, so the type of a single
			// queued message is read from index 1.
			if (id == 43 && pendingTypes[1] >= 204) {
				// Paid item confirmed
				if (TextUtil.canAfford(TextUtil.getItemPrice(pendingTypes[1]))) {
					switch (pendingTypes[1]) {
					case 204:
						SettingsStore.cooldown += 2;
						SettingsStore.projectilePhase = 1;
						break;
					case 205:
						SettingsStore.cooldown += 2;
						SettingsStore.projectilePhase = 3;
						break;
					case 206:
						TextUtil.setStat(0, (byte) (TextUtil.playerStats[0] + 2));
						openScreen(26);
						break;
					case 207:
						TextUtil.setStat(1, (byte) 1);
						// Sets bit value 2 in field 4 of the menu object before revealing the
						// area.
						SettingsStore.objectTable[SettingsStore.menuObjectId][4] |= 2;
						SettingsStore.revealAreaBeyond();
						break;
					case 208:
						TextUtil.setStat(2, (byte) 1);
						// Steps the step count and return position of the last queued script back
						// by one.
						SettingsStore.scriptStepCounts[SettingsStore.queuedScriptCount - 1]--;
						SettingsStore.scriptReturnPc[SettingsStore.queuedScriptCount - 1]--;
						break;
					case 209:
						TextUtil.setStat(3, (byte) 1);
						SettingsStore.bonusDamage = !SettingsStore.bonusDamage;
						break;
					case 210:
						TextUtil.setStat(4, (byte) 1);
						SettingsStore.moveUnit();
						break;
					case 211:
						SettingsStore.cursor = 0;
						SettingsStore.paused = false;
						for (int unit = 0; unit < 3; unit++) {
							// Refills each member's ammo to 6 plus its stamina rank, for example 9
							// at rank 3, and clears the member's movement and firing state.
							SettingsStore.ammo[unit] = 6 + SettingsStore.staminaRank[unit];
							SettingsStore.memberMoving[unit] = false;
							SettingsStore.memberTerrain[unit] = 0;
							SettingsStore.chaseTarget[unit] = -1;
							SettingsStore.onFire[unit] = false;
							SettingsStore.firingMode[unit] = false;
							SettingsStore.burstShotsLeft[unit] = 0;
							SettingsStore.muzzleFlashTimer[unit] = 0;
						}
						break;
					case 212:
						TextUtil.setStat(6, (byte) 1);
						SettingsStore.mapWon = true;
						SettingsStore.mapRunning = false;
						SettingsStore.finishMap();
						SettingsStore.resetOptions();
						TextUtil.enqueueAction(10);
						break;
					case 213:
						TextUtil.setStat(7, (byte) 1);
						SettingsStore.actionFlags[0] = false;
						SettingsStore.recordObjectiveEvent((byte) 8);
						SettingsStore.queueObjectScript(SettingsStore.reelsWinScript);
						SettingsStore.addMessage(152, SettingsStore.unitX[0], SettingsStore.unitY[0]);
						SettingsStore.objectTable[SettingsStore.minigameObjectId][4] &= ~2;
						TextUtil.enqueueAction(10);
						break;
					case 214:
						SettingsStore.actionFlags[2] = false;
						SettingsStore.recordObjectiveEvent((byte) 5);
						if (SettingsStore.meterWinScript >= 0) {
							SettingsStore.queueObjectScript(SettingsStore.meterWinScript);
						}
						if (SettingsStore.pendingActionB >= 0) {
							SettingsStore.ammo[SettingsStore.pendingActionB] = 6
									+ SettingsStore.staminaRank[SettingsStore.pendingActionB];
							SettingsStore.moveBesideLeader(SettingsStore.pendingActionB);
						}
						SettingsStore.addMessage(152, SettingsStore.unitX[0], SettingsStore.unitY[0]);
						// On the last level with no pendingActionB, objects whose field 6 is 12
						// get bit value 2 set, and those with 18 have it cleared.
						if (SettingsStore.pendingActionB == -1 && selectedLevel == LEVEL_COUNT - 1) {
							for (int building = 0; building < SettingsStore.objectCount; building++) {
								if (SettingsStore.objectTable[building][6] == 12) {
									SettingsStore.objectTable[building][4] |= 2;
								} else if (SettingsStore.objectTable[building][6] == 18) {
									SettingsStore.objectTable[building][4] &= ~2;
								}
							}
						}
						TextUtil.enqueueAction(10);
						break;
					default:
						break;
					}
				} else {
					pushPending(TextUtil.getText(203), -1, 203);
				}
			} else if (id == 44 && pendingTypes[1] >= 204) {
				// Declining type 211 plays cutscene 9 instead.
				switch (pendingTypes[1]) {
				case 211:
					GameStatus.cutsceneId = 9;
					TextUtil.enqueueAction(49);
					break;
				case 212:
					System.out.println("????????");
					break;
				default:
					break;
				}
			} else if (SettingsStore.pendingAction == 2) {
				// Ordinary messages move pending action 2 on to 3 for either answer.
				SettingsStore.pendingAction = 3;
			}
			if (id == 44) {
				SettingsStore.initialized = false;
			}
			// Shows the next queued message or, when the queue is empty, returns to play.
			popPending(popIndex);
			break;
		}
		case 45:
			// The item index is the level. For example, with playerStats[0] at 3, choosing index 5
			// opens screen 62 and index 2 opens the briefing.
			selectedLevel = (byte) menuModel.selectedIndex();
			if (menuModel.selectedIndex() > TextUtil.playerStats[0]) {
				openScreen(62);
				break;
			}
			openScreen(26);
			break;
		case 46:
			SettingsStore.difficulty = (byte) menuModel.selectedIndex();
			openScreen(SCREEN_SQUAD_SELECT);
			break;
		case 47:
			// Unlock the next level after finishing the last unlocked one
			if (selectedLevel < LEVEL_COUNT - 1 && selectedLevel + 1 == levelsReached) {
				levelsReached++;
			}
			saveGame();
			gameStarted = false;
			// Finishing the last level plays the cutscene for cutsceneId 1 instead of returning to
			// the level list.
			if (selectedLevel == LEVEL_COUNT - 1) {
				GameStatus.cutsceneId = 1;
				TextUtil.enqueueAction(49);
				break;
			}
			openScreen(SCREEN_SQUAD_SELECT);
			break;
		case 55:
			TextUtil.enqueueAction(55);
			break;
		default:
			break;
		}
	}

	private void loadSave() {
		// Fields are read in saveGame's order. A short record throws, the exception is caught, and
		// the fields read before that point keep their loaded values.
		byte[] saveData = TextUtil.readRecord("swat");
		if (saveData != null) {
			try {
				int pos = 0;
				levelsReached = saveData[pos++];
				// A record that is still at the default of 2 counts as no save.
				if (levelsReached > 2) {
					hasSave = true;
				}
				// Clamped at the top only. A stored value below 1 is kept, and screen 25 then
				// indexes item levelsReached - 1.
				if (levelsReached > LEVEL_COUNT) {
					levelsReached = LEVEL_COUNT;
				}
				SettingsStore.difficulty = saveData[pos++];
				SettingsStore.speedBonus = saveData[pos++];
				SettingsStore.firstAidRank = saveData[pos++];
				SettingsStore.firepowerRank[0] = saveData[pos++];
				SettingsStore.firepowerRank[1] = saveData[pos++];
				SettingsStore.firepowerRank[2] = saveData[pos++];
				SettingsStore.staminaRank[0] = saveData[pos++];
				SettingsStore.staminaRank[1] = saveData[pos++];
				SettingsStore.staminaRank[2] = saveData[pos++];
				for (byte level = 0; level < LEVEL_COUNT; level++) {
					SettingsStore.levelStars[level] = saveData[pos++];
				}
				byte[] highScores = TextUtil.readRecord("hisc");
				if (highScores != null) {
					for (byte level = 0; level < LEVEL_COUNT - 1; level++) {
						// Each score is one byte and is read back as 0..255. For example, 300 is
						// written as 44 and read as 44.
						SettingsStore.bestScores[level] = (short) (highScores[level] & 0xff);
					}
				}
				for (byte flag = 0; flag < 5; flag++) {
					SettingsStore.actionFlags[flag] = saveData[pos++] == 1;
				}
				// Reading stops at this byte, the 32nd.
				SettingsStore.totalPoints = saveData[pos++];
			} catch (Exception ignored) {
			}
		} else {
			resetSave();
		}
	}

	public void saveGame() {
		// Record layout, 32 bytes: levelsReached, difficulty, speedBonus, firstAidRank, firepowerRank[0..2],
		// staminaRank[0..2], 16 levelStars, 5 actionFlags, totalPoints. loadSave must read in
		// exactly this order.
		int i = 10 + LEVEL_COUNT;
		i += 6;
		byte[] saveData = new byte[i];
		int pos = 0;
		saveData[pos++] = levelsReached;
		saveData[pos++] = SettingsStore.difficulty;
		saveData[pos++] = SettingsStore.speedBonus;
		saveData[pos++] = SettingsStore.firstAidRank;
		saveData[pos++] = SettingsStore.firepowerRank[0];
		saveData[pos++] = SettingsStore.firepowerRank[1];
		saveData[pos++] = SettingsStore.firepowerRank[2];
		saveData[pos++] = SettingsStore.staminaRank[0];
		saveData[pos++] = SettingsStore.staminaRank[1];
		saveData[pos++] = SettingsStore.staminaRank[2];
		for (byte level = 0; level < LEVEL_COUNT; level++) {
			saveData[pos++] = SettingsStore.levelStars[level];
		}
		for (byte flag = 0; flag < 5; flag++) {
			saveData[pos++] = (byte) (SettingsStore.actionFlags[flag] ? 1 : 0);
		}
		saveData[pos++] = SettingsStore.totalPoints;
		TextUtil.writeRecord("swat", saveData);
		// Any save, including the defaults written by action 16, marks progress as present until
		// the caller says otherwise.
		hasSave = true;

		byte[] scores = new byte[LEVEL_COUNT - 1];
		int scorePos = 0;
		for (byte level = 0; level < LEVEL_COUNT - 1; level++) {
			// Only the low byte of each score is kept.
			scores[scorePos++] = (byte) SettingsStore.bestScores[level];
		}
		TextUtil.writeRecord("hisc", scores);
	}

	// Resets the saved progress to its defaults
	private static final void resetSave() {
		// Changes only the fields in memory. Callers write them out with saveGame when needed.
		levelsReached = 2;
		SettingsStore.difficulty = 0;
		SettingsStore.speedBonus = 0;
		SettingsStore.firstAidRank = 0;
		SettingsStore.firepowerRank[0] = 0;
		SettingsStore.firepowerRank[1] = 0;
		SettingsStore.firepowerRank[2] = 0;
		SettingsStore.staminaRank[0] = 0;
		SettingsStore.staminaRank[1] = 0;
		SettingsStore.staminaRank[2] = 0;
		for (byte level = 0; level < LEVEL_COUNT; level++) {
			SettingsStore.levelStars[level] = 0;
		}
		for (byte flag = 0; flag < 5; flag++) {
			// Action flags default to true.
			SettingsStore.actionFlags[flag] = true;
		}
		SettingsStore.totalPoints = 0;
		for (byte level = 0; level < LEVEL_COUNT - 1; level++) {
			SettingsStore.bestScores[level] = 0;
		}
	}

	private void drawLoading() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
		// Adds the real time elapsed since the last call, wraps at 800 and shows frame frameStep /
		// 100, one of eight. For example, 350 shows frame 3. lastTickTime gets its first value in
		// initResources.
		frameStep += (int) System.currentTimeMillis() - lastTickTime;
		lastTickTime = (int) System.currentTimeMillis();
		if (frameStep >= 800) {
			frameStep = 0;
		}
		TextUtil.drawSpriteFrame(TextUtil.screenWidth >> 1, TextUtil.screenHeight >> 1, 872, frameStep / 100);
	}

	private void loadSplash(boolean immediate) {
		try {
			String path;

			if (immediate) {
				path = "/d0.png";
			} else {
				splashState++;

				// Any counter value other than -1 ends the splash. From the -2 set by action 1,
				// only one image is shown.
				if (splashState != -1) {
					// Splash sequence finished -> move to menu
					state = STATE_MENU;
					TextUtil.enqueueAction(0);
					splashImage = null;
					return;
				}

				path = "/vive.png";
				splashStartTime = System.currentTimeMillis();
			}

			splashImage = Image.createImage(path);

			if (splashImage != null) {
				return;
			}

		} catch (Exception ex) {
			// Ignore image/resource loading failure and fall through to menu mode
		}

		// A load failure skips the splash and enters the menu the same way that finishing it does.
		state = STATE_MENU;
		TextUtil.enqueueAction(0);
		splashImage = null;
	}

	private void drawSplash() {
		graphics.drawImage(splashImage, TextUtil.screenWidth >> 1, TextUtil.screenHeight >> 1, 3);
	}

	private int handleOptions(int stepId) {
		// Action 10 frees the game groups, reloads the shared groups through handleSequence with
		// 103 mapped to 105 so that the level is not reloaded, and ends at 199 by resuming play in
		// SettingsStore state 1.
		switch (stepId) {
		case 0:
			TextUtil.releaseSprites(28);
			TextUtil.releaseSprites(31);
			TextUtil.releaseSprites(29);
			TextUtil.releaseSprites(30);
			SettingsStore.releaseImages();
			return 100;
		case 100:
		case 101:
		case 102:
		case 105:
		case 106:
			return this.handleSequence(stepId);
		case 103:
			return 105;
		case 199:
			TextUtil.flush();
			SettingsStore.gameOver = false;
			SettingsStore.resumeGame();
			if (SettingsStore.state == 5) {
				SettingsStore.finishMap();
			}
			SettingsStore.state = 1;
			return 0;
		default:
			return -1;
		}
	}

	private int handleCustomCommand(int stepId) {
		// Action 9 swaps the game sprites for the level group. SettingsStore state 5 also reloads
		// the map from the level data before the level group is released and the game groups come
		// back.
		switch (stepId) {
		case 0:
			this.releaseGameSprites();
			SettingsStore.releaseImages();
			return 1;
		case 1:
			TextUtil.loadSprites(levelResourceIds[selectedLevel]);
			if (SettingsStore.state == 5) {
				return 2;
			}
			return 3;
		case 2:
			SettingsStore.loadMap((byte[]) TextUtil.loadLevelData(levelResourceIds[selectedLevel]),
					SettingsStore.dataOffset, SettingsStore.searchMapIndex);
			return 3;
		case 3:
			TextUtil.releaseSprites(levelResourceIds[selectedLevel]);
			return 4;
		case 4:
			TextUtil.loadSprites(28);
			TextUtil.loadSprites(31);
			TextUtil.loadSprites(29);
			TextUtil.loadSprites(36);
			TextUtil.loadSprites(30);
			SettingsStore.mapRunning = true;
			return 0;
		default:
			return -1;
		}
	}

	// Level loading sequence, one step per call
	private int handleSequence(int stepId) {
		// The steps run in the order 100, 101, 102, 103, 104, 105, 106, 199. Steps 101 and 102
		// only advance, and 199 tells the caller the sequence is done.
		switch (stepId) {
		case 100:
			// Frees the menu groups that clearState loaded, plus group 35.
			TextUtil.releaseSprites(27);
			TextUtil.releaseSprites(25);
			TextUtil.releaseSprites(26);
			TextUtil.releaseSprites(34);
			TextUtil.releaseSprites(35);
			return 101;
		case 101:
			return 102;
		case 102:
			return 103;
		case 103: {
			short s = levelResourceIds[selectedLevel];
			TextUtil.loadSprites(s);
			TextUtil.loadSprites(s + 1);
			TextUtil.loadSprites(56);
			return 104;
		}
		case 104: {
			resetPending();
			SettingsStore.loadLevel(selectedLevel);
			SettingsStore.initLevel();
			SettingsStore.loadLevelTiles(selectedLevel);
			short s = levelResourceIds[selectedLevel];
			SettingsStore.requireAllEnemiesDown = true;
			// Resource ids 61, 75 and 77 belong to levels 3, 11 and 12.
			if (s == 75 || s == 77 || s == 61) {
				SettingsStore.requireAllEnemiesDown = false;
			}
			if (timedLevels != null) {
				SettingsStore.levelTimerRunning = timedLevels[selectedLevel];
				// Each difficulty level takes 120000 off 600000. For example, difficulty 1 gives
				// 480000.
				SettingsStore.levelTimeLeft = 600000 - SettingsStore.difficulty * 2 * 60 * 1000;
			}
			SettingsStore.panelVisible = false;
			if (levelBonus[selectedLevel]) {
				SettingsStore.panelVisible = true;
			}
			TextUtil.releaseSprites(s);
			TextUtil.releaseSprites(s + 1);
			TextUtil.releaseSprites(56);
			return 105;
		}
		case 105:
			TextUtil.loadSprites(22);
			TextUtil.loadSprites(20);
			TextUtil.loadSprites(0);
			TextUtil.loadSprites(21);
			return 106;
		case 106:
			TextUtil.loadSprites(18);
			TextUtil.loadSprites(19);
			TextUtil.loadSprites(36);
			TextUtil.loadSprites(32);
			TextUtil.loadSprites(33);
			return 199;
		default:
			return -1;
		}
	}

	private void releaseGameSprites() {
		// The same groups that steps 105 and 106 load.
		TextUtil.releaseSprites(22);
		TextUtil.releaseSprites(21);
		TextUtil.releaseSprites(0);
		TextUtil.releaseSprites(20);
		TextUtil.releaseSprites(18);
		TextUtil.releaseSprites(19);
		TextUtil.releaseSprites(36);
		TextUtil.releaseSprites(32);
		TextUtil.releaseSprites(33);
	}

	private void clearState() {
		// Swaps the game sprites for the menu groups 27, 25, 26 and 34.
		SettingsStore.releaseImages();
		this.releaseGameSprites();
		TextUtil.loadSprites(27);
		TextUtil.loadSprites(25);
		TextUtil.loadSprites(26);
		TextUtil.loadSprites(34);
	}

	private void setCutsceneSpritesLoaded(boolean val) {
		if (val) {
			SettingsStore.releaseImages();
			this.releaseGameSprites();
			TextUtil.loadSprites(26);
		}
		// Cutscene sprites are stored in group 1 + cutsceneId.
		int i = 1 + GameStatus.cutsceneId;
		if (val) {
			TextUtil.loadSprites(i);
		} else {
			TextUtil.releaseSprites(i);
		}
	}

	private void initResources() {
		TextUtil.loadSprites(35);
		TextUtil.loadSprites(24);
		TextUtil.loadSprites(23);
		// Baseline for the spinner clock in drawLoading.
		this.lastTickTime = (int) System.currentTimeMillis();
		TextUtil.setBackground(50);
		buildSinTable();
	}

	private int updateMain(int i) {
		// A menu request takes priority over pending messages.
		if (!menuRequested && !showingPending) {
			// Without a menu request or a queued message, the tick goes to gameplay and its result
			// is returned.
			return SettingsStore.update(i);
		}
		if (menuRequested) {
			TextUtil.enqueueAction(56);
			TextUtil.flush();
		} else if (showingPending) {
			openScreen(39);
		}
		return 0;
	}

	private void handleGameKey(int command) {
		switch (command) {
		case 5:
			// Key 5 requests the in-game menu; it opens on the next update.
			menuRequested = true;
			break;
		default:
			// Every key other than 5 goes to gameplay.
			SettingsStore.onKeyPressed(command);
			break;
		}
	}

	public static void resetPending() {
		// Clears all 3 slots and leaves the queue empty and hidden.
		pendingCount = 2;
		for (byte i = 0; i < 3; i++) {
			pendingTexts[i] = null;
			pendingIcons[i] = -1;
			pendingTypes[i] = -1;
		}
		pendingCount = 0;
		showingPending = false;
	}

	public final void popPending(int i) {
		if (pendingCount > 0) {
			int slot;
			// Shifts the queue down by one. For example, with 2 queued, slot 0 takes slot 1's
			// entry, the rest are cleared and the count drops to 1, so dialog 39 reopens with the
			// next message.
			for (slot = 0; slot < pendingCount - 1; slot++) {
				pendingTexts[slot] = pendingTexts[slot + 1];
				pendingIcons[slot] = pendingIcons[slot + 1];
				pendingTypes[slot] = pendingTypes[slot + 1];
			}
			for (; slot < 3; slot++) {
				pendingTexts[slot] = null;
				pendingIcons[slot] = -1;
				pendingTypes[slot] = -1;
			}
			pendingCount--;
			if (pendingCount > 0) {
				showingPending = true;
				openScreen(39);
			} else {
				showingPending = false;
				showGameCommands();
				// When the queue empties, gameMode is reset to -1. With cursor 3, a previous mode
				// of 144 queues message 211, and any other mode sets SettingsStore state 1.
				int previousMode = SettingsStore.gameMode;
				SettingsStore.gameMode = -1;
				if (SettingsStore.cursor == 3) {
					if (previousMode == 144) {
						pushPending(TextUtil.getText(211), -1, 211);
					} else {
						SettingsStore.setState((byte) 1, -1);
					}
				}
			}
		}
	}

	public static final void pushPending(String text, int param, int command) {
		// A negative param stores icon -1.
		int id = -1;
		if (param >= 0) {
			id = param;
		}
		showingPending = true;
		// The text and icon go to slot pendingCount, the count is increased, and the type is
		// stored at the new count. For example, the first message fills texts[0], icons[0] and
		// types[1].
		pendingTexts[pendingCount] = text;
		pendingIcons[pendingCount++] = id;
		pendingTypes[pendingCount] = command;
	}

	public static short[] sinTable = new short[360];
	public static int tableIndex = 0;
	public static int unusedCounter = 0;

	// Fills the table with integer sine values by incremental rotation
	public static final void buildSinTable() {
		int tableSize = 360;
		// Uses integers only. radius is 36000000 / 2 / 314159 = 57 and velocity starts at 360 * 57
		// = 20520. Each step turns position by velocity / radius, so the first entries are 0 and
		// 360 / 57 = 6.
		int radius = tableSize * 100000 / 2 / 314159;
		int velocity = tableSize * radius;
		int index = 0;
		int position = 0;
		while (index < 360) {
			int value = position / radius;
			velocity -= value;
			position += velocity / radius;
			sinTable[index++] = (short) value;
		}
	}

	public static final short cosValue(int angle) {
		// Valid only for angle 0..359; for example, 300 reads entry 30.
		return sinTable[angle + 90 >= 360 ? angle + 90 - 360 : angle + 90];
	}

	public static final int sinValue(int angle) {
		// Adding 720 accepts angles down to -720. For example, -30 reads entry 330.
		return sinTable[(angle + 720) % 360];
	}
}
