import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
    public static int state;
    public static boolean gameOver;
    private static byte mapWidth2;
    private static byte mapHeight2;
    public static byte[][] tiles = (byte[][]) null;
    private static short[][] tileFlags = (short[][]) null;
    private static int[] camera = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    /**
     * Headings in degrees for the eight direction indices, (90 + 45 * index) mod 360; index 3
     * gives 225 and index 6 wraps to 0.
     */
    public static final short[] angleSteps = {
            90, 135, 180, 225, 270, 315, 0, 45};
    /**
     * One step per direction index, paired with dirDeltaY; index 0 is (0, 1), index 4 is (0, -1),
     * index 2 is (-1, 0) and index 6 is (1, 0).
     */
    public static byte[] dirDeltaX = {
            0, -1, -1, -1, 0, 1, 1, 1};
    public static byte[] dirDeltaY = {
            1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Indexed by the same eight direction values as dirDeltaX and dirDeltaY.
     */
    public static final short[] hitSprites = {
            402, 404, 405, 401, 399, 400, 398, 403};
    /**
     * Directions 0 to 3 share one frame and 4 to 7 share another; spriteFramesB and frameGroupC
     * split the same way.
     */
    public static final short[] spriteFramesA = {
            147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] spriteFramesB = {
            73, 73, 73, 73, 74, 74, 74, 74};
    public static final short[] frameGroupC = {
            110, 110, 110, 110, 111, 111, 111, 111};
    private static int cooldown2;
    private static int frameCounter2 = 0;
    private static int elapsed2;
    private static byte flagM;
    public static byte[] inventory = new byte[14];
    private static byte cursorRow;
    private static byte countType12;
    private static byte countType20;
    private static byte countType21;
    private static byte countType12Flagged;
    private static byte countType20Flagged;
    private static byte actionPhase2;
    private static byte flaggedCount;
    private static Graphics canvas;
    public static short dataOffset;
    private static final short[] tileRemapM = {
            593, 766, 599, 602, 597, 598, 600, 601, 595, 596, 594};
    private static final short[] tileRemapN = {
            -260, -270, -266, -269, -264, -265, -267, -268, -262, -263, -261,};
    private static final short[] tileRemapO = {
            629, 637, 634, 636, 632, 633, 796, 635, 795, 631, 630};
    private static final short[] tileRemapP = {
            607, 617, 613, 616, 611, 612, 614, 615, 609, 610, 608};
    private static short[] tileIds;
    private static byte[] tileTypes;
    public static byte cursor;
    public static int gameMode;
    public static boolean paused;
    private static int pathX2;
    private static int pathY2;
    private static int halfViewW;
    private static int frameCount;
    private static int offsetX;
    private static int maxTicks;
    private static int lastHit;
    private static int levelHeight;
    public static boolean bufferReady = false;
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    private static boolean loadPending;
    private static int counter;
    private static int animTicks = 0;
    private static final short[] animSequences = {519, 4,
            2, 533, 4, 2};
    private static byte animStep2 = 0;
    public static final short[] frameIds = {253,
            254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    public static byte mode = 0;
    private static int lastState = -1;
    public static byte cooldown;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] tileX = new int[3];
    public static int[] tileY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] alive = new boolean[3];
    private static byte[] currentDir = new byte[3];
    public static byte[] unitDir = new byte[3];
    private static byte[] enemyState = new byte[3];
    private static byte[] modeFlag = new byte[3];
    private static byte[] playerOrders = new byte[3];
    public static boolean[] animating = new boolean[3];
    public static byte[] animStep = new byte[3];
    public static byte[] unitStatus = new byte[3];
    private static byte[] cellKind = new byte[3];
    private static byte[] playerLastX = new byte[3];
    private static byte[] playerLastY = new byte[3];
    public static boolean[] airborne = new boolean[3];
    public static byte[] ammo2 = new byte[3];
    public static int[] damageTimer = new int[3];
    private static int[] hits = new int[3];
    public static short[] chaseTarget = new short[3];
    private static short lastTileRow;
    private static short lastTileCol;
    /**
     * Paired by index with damageHigh, so each of the five entries is a low and high bound; index
     * 2 is 5 to 7.
     */
    private static final byte[] damageLow = {
            0, 3, 5, 7, 10};
    private static final byte[] damageHigh = {
            2, 5, 7, 9, 12};
    private static int angleStep;
    private static int alertLevel;
    private static boolean actionPressed;
    private static boolean actionDone;
    private static byte pendingAction2 = 0;
    private static byte[] pathIdxB;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static byte[] pathLength;
    public static boolean bonusDamage = false;
    public static int[] ammo = new int[3];
    public static byte[] unitRank = new byte[3];
    public static byte[] enemyDamage = new byte[3];
    public static byte speedBonus;
    public static byte difficulty;
    private static int[] animTicks2 = new int[3];
    private static byte queueStart;
    /**
     * Row d holds dirDeltaX[d] scaled by 1, 2 and 3, so row 1 is -1, -2, -3; moveOffsetY follows
     * dirDeltaY the same way.
     */
    private static final byte[][] moveOffsetX = {
            {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
    private static final byte[][] moveOffsetY = {
            {1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
    private static byte[] queueKind = new byte[4];
    private static byte[] queuePriority = new byte[4];
    private static int[] counters = new int[4];
    private static byte actionKind;
    private static int blinkTimer;
    private static int stepTicks = 0;
    private static int stepTotal = 0;
    /**
     * Same values as dirDeltaX and dirDeltaY; a change to one pair has to be copied to the other.
     */
    private static final byte[] dirDx = {
            0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = {
            1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] hitChance = {
            20, 50, 30, 40, 40};
    private static final byte[] tierLimit = {
            2, 1, 1, -99};
    private static final byte[] gatherLimit = {
            4, 2, 2, 3};
    private static final byte[] gatherBonus = {
            2, 3, 4, -1};
    /**
     * Eight direction rows of four frames each; the glow, body, barrel and top tables use the same
     * 8 x 4 layout.
     */
    private static short[][] baseFrames = {
            {320, 321, 322, 323}, {316, 317, 318, 319,}, {324, 325, 326, 327}, {304, 305, 306, 307,}, {308, 309, 310, 311}, {300, 301, 302, 303}, {296, 297, 298, 299},
            {312, 313, 314, 315}
    };
    private static short[][] shadowFrames = (short[][]) null;
    private static short[][] glowFrames = {
            {433, 434, 435, 436}, {429, 430, 431, 432}, {437, 438, 439, 440}, {417, 418, 419, 420}, {421, 422, 423, 424}, {413, 414, 415, 416}, {409, 410, 411, 412}, {425,
            426, 427, 428}
    };
    private static short[][] bodyFrames = {
            {174, 175, 176, 177}, {170, 171, 172, 173}, {178, 179, 180, 181}, {158, 159, 160, 161}, {162, 163, 164, 165}, {154, 155, 156, 157}, {150, 151, 152, 153},
            {166, 167, 168, 169}
    };
    private static short[][] barrelFrames = {
            {99, 100, 101, 102}, {95, 96, 97, 98}, {103, 104, 105, 106}, {83, 84, 85, 86}, {87, 88, 89, 90}, {79, 80, 81, 82}, {75, 76, 77, 78}, {91, 92, 93, 94}
    };
    private static short[][] topFrames = {
            {136, 137, 138, 139}, {132, 133, 134, 135}, {140, 141, 142, 143,}, {120, 121, 122, 123}, {124, 125, 126, 127}, {116, 117, 118, 119}, {112, 113, 114, 115}, {128,
            129,
            130, 131}
    };

    /**
     * True for every edition value except 1.
     */
    private static final boolean trialMode = TextUtil.getEdition() != 1;
    private static final byte[][] towerStats = {
            {18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60,},
            {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
    private static int[] gateIds;
    private static byte[] teleportCells;
    private static int[] gateLinks;
    private static int[] pathHeapB;
    private static int[] pathHeapC;
    private static int[] unitPixelX;
    private static byte[] pathSteps;
    private static byte[] cellVisitX;
    private static byte[] cellVisitY;
    private static byte[] wanderMaxX;
    private static byte[] wanderMaxY;
    private static byte[] entityCol;
    private static byte[] entityPath;
    private static byte[] entityAnim;
    private static int[] pathSteps2;
    private static int[] angle2Values;
    private static byte[] entityState;
    private static final byte[] stepCosts = {
            5, 4, 2, 1};
    private static int focusPixelX;
    private static int focusPixelY;
    private static int moveDx;
    private static int moveDy;
    private static int moveDistance;
    private static int moveProgress;
    private static byte phase;
    private static int moveDuration;
    private static int accel;
    private static int moveStep;
    private static int moveAngle;
    private static int pathLength2;
    private static boolean[] unitAlive;
    private static byte[] cellKindB;
    private static byte[] unitMode;
    private static short[] messageIdsX;
    private static int[] pathGoalX;
    private static int[] pathGoalY;
    private static boolean[] pendingFlags;
    private static boolean[] attackingFlags;
    private static boolean[] animatedFlags;
    private static int[] bonusTimer;
    private static int[] cooldown3;
    private static byte[] sectorIds;
    private static byte[] assignedTargetArr;
    private static byte[] nearestTargetDistArr;
    private static byte[][] pathXGrid;
    private static byte[][] pathYGrid;
    private static byte[] pathStateArr;
    private static int sirenTimer;
    public static final byte[] areaMask = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0};
    public static final byte[] altAreaMask = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    private static byte[] effectKinds = new byte[32];
    private static int[] effectTimers = new int[32];
    private static byte[] effectCols = new byte[32];
    private static byte[] effectRows = new byte[32];
    private static int effectCount;

    public static short[] eventTypeArr;
    public static byte[] eventRepeatsArr;
    public static short[] eventIntervalArr;
    public static short[] eventDelayArr;
    public static byte[] eventElapsedArr;
    public static short eventHead;
    public static int eventX, eventY;
    public static boolean pathFound;
    /**
     * The c-prefixed arrays are parallel, with 400 slots indexed together.
     */
    private static byte[] cType = new byte[400];
    private static int[] cX = new int[400];
    private static int[] cY = new int[400];
    private static int[] cVX = new int[400];
    private static int[] cVY = new int[400];
    private static int[] cDur = new int[400];
    private static final int[] cLife = {0, 300, 300, 900, 800, 800, 300};
    private static int sirenTick;
    private static int sirenX;
    private static int sirenY;
    private static int alarmTimer;
    private static int alarmTick;
    private static int eventRepeats;

    private static int specialIndices;

    private static int bombTimer;
    private static int bombTick;
    private static int bombX;
    private static int bombY;
    private static int blastTimer;
    private static int blastTick;

    private static int[] eventX2 = new int[28];
    private static int[] eventY2 = new int[28];
    private static short[] eventType2 = new short[28];
    private static short[] eventInterval2 = new short[28];
    private static short[] eventDelay2 = new short[28];
    private static short[] eventElapsed2 = new short[28];
    private static byte[] eventRepeats2 = new byte[28];
    private static short eventHead2;

    /**
     * Seeded from the clock, so random sequences differ from run to run.
     */
    private static long randomSeed = System.currentTimeMillis();
    public static boolean initialized;
    public static int effectIndex;

    public static int effectAlpha;

    public static int shotsFired;

    public static byte pendingAction;
    private static int camX;
    private static int camY;
    private static int moveDestX;
    private static int moveDestY;

    public static int shotsHit;

    private static byte[] buildingIds;

    private static byte[] doorIds;
    private static byte[] specialIds;
    private static int[] drawTimersArr;
    private static int specialCount;
    private static int buildingCount;
    private static int doorCount;
    private static int spawnTimer;

    public static boolean initializedFlag;

    private static byte activeUnit;

    public static byte[][] buildingTable;
    public static int buildingCount2;
    public static int nodeCount2;

    public static byte[] soundIds = new byte[16];
    public static byte[] scriptStepCounts = new byte[16];
    public static short[] scriptReturnPc = new short[16];
    private static final byte[] objectSizes = {
            4,
            1,
            1,
            1,
            4,
            1,
            0,
            4,
            0,
            0,
            0,
            0,
            1,
            1,
            0,
            0,
            0,
            0,
            2,
            0,
            2,
            2,
            4,
            4,
            2,
            1,
            1,
            5,
            0,
            3
    };
    private static final short[] spriteIds = {
            406,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            294,
            295,
            292,
            293,
            276,
            -1,
            0,
            -1,
            -1,
            -1,
            274,
            -1,
            36,
            1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            36
    };

    private static final boolean solidTiles[] = new boolean[]{
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false,
            false,
            false,
            true,
            false,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false
    };

    private static int timeLeftA;
    private static int timeLeftB;
    private static int timeLeftC;
    private static int timeLeftD;
    private static int timeLeftE;
    private static int[][] bubbles = new int[20][3];
    private static int tickTimer;

    private static int flashTimer;

    private static byte highlightIndex;
    private static int pressure;
    private static int scoreX;
    private static boolean active;
    private static int[] historyX = new int[64];
    private static int[] historyY = new int[64];
    private static int historyCount;
    private static int particleTimer;
    private static int elapsedTime;

    private static int lastFireTime;
    private static boolean paused2;

    private static int levelIndex;
    public static int levelNumber;

    public static byte pendingActionB;
    private static final int[] alertDurations = {10, 30, 30, 30};
    /**
     * 24-bit RGB values in the form Graphics.setColor takes, paired by index with alertDurations.
     */
    private static final int[] alertColors = {49664, 16776960, 16744448, 16711680};
    private static final int[][] panelFrames = {{653, 652, 654}, {726, 725, 727}, {723, 724},
            {717, 652, 652, 659, 658, 660, 652, 652, 718}, {646, 647, 648, 656, 655, 657, 651, 647, 649}};
    public static boolean panelVisible;
    private static int lastPanel = -1;
    public static int panelIndex = -1;
    private static int panelTimer;
    public static int menuColumns = 3;
    public static int menuRows = 11;
    public static int[][] menuItems;
    public static int menuSelection;
    private static int menuScroll;
    private static int menuOffset;
    private static int[] menuValues;
    private static int menuTimer;
    private static final int[] frameColors = {3158346, 6316410, 3882072, 3158346};
    private static final short[] digitFramesLarge;
    private static final short[] digitFramesSmall;
    private static final int[] pulseSteps = {2, 8, 40, 8};
    private static short[] currentFrames;
    public static boolean hudVisible;
    private static int hudTimer;
    public static int hudMessage;
    private static int hudX;
    private static int hudY;
    public static boolean hudBlink;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static byte[] markerKinds;
    private static boolean[] markerActive;
    private static byte[] markerCols;
    private static byte[] markerRows;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    public static boolean dragging;
    private static int pointerX;
    private static int pointerY;
    private static int pointerTime;
    public static int selectedTarget;
    private static int targetX;
    private static int targetY;
    private static int targetCol;
    private static int targetRow;
    private static int targetTimer;
    private static boolean targetLocked;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int tutorialText;
    public static int tutorialIndex;
    public static boolean mapActive;
    private static byte[] slotOrder;
    private static byte slotCount;
    public static int slotX;
    public static int slotY;
    private static boolean slotOpen;
    private static boolean slotChanged;
    private static final short[][] slotBounds;
    private static final int[] slotFrames;
    private static byte prevCellX;
    private static byte prevCellY;
    private static byte prevDir;
    private static byte prevMode;
    private static boolean[] markedCells;

    private static int dustTimer;
    private static final int[] offsetTableX;
    private static final int[] offsetTableY;
    private static byte pendingRank;

    private static int rollTimer;

    private static byte animState;
    private static boolean blinkOn;
    private static boolean blinkFlag;
    private static final short[] rankFrames;
    private static final short[] rankFramesDim;
    public static byte totalPoints;

    public static byte displayPoints;

    public static byte[] levelStars;

    public static byte difficulty2;
    public static short[] bestScores;

    public static boolean softReset;
    private static final short[][] directionFrames;
    private static int[] pathHeuristicA;
    private static int[] pathHeuristicB;
    private static int[] pathHeuristicC;
    private static int[] pathHeuristicD;

    private static byte lastSoundId;

    static {
        digitFramesLarge = new short[]{239, 240, 241, 242, 243, 244, 245, 246, 247, 248};
        digitFramesSmall = new short[]{229, 230, 231, 232, 233, 234, 235, 236, 237, 238};
        currentFrames = null;
        hudMessage = -1;
        selectedTarget = 0;
        tutorialStep = 0;
        mapActive = false;
        slotOrder = new byte[]{0, -1, -1, -1, -1};
        slotOpen = false;
        slotChanged = false;
        slotBounds = new short[][]{{120, 160}, {120, 130}, {150, 160}, {90, 160}};
        slotFrames = new int[]{31, 30, 32, 33, 34};
        offsetTableX = null;
        offsetTableY = null;
        rankFrames = new short[]{210, 211, 212, 213, 214, 215, 216};
        rankFramesDim = new short[]{203, 204, 205, 206, 207, 208, 209};
        // One entry per stage; bestScores below has one entry fewer.
        levelStars = new byte[MenuCanvas.MAX_SQUAD];
        bestScores = new short[MenuCanvas.MAX_SQUAD - 1];
        softReset = false;
        directionFrames = new short[][]{{448, 451, 447, 444, 449, 450, 445, 446}, {222, 225, 221, 218, 223, 224, 219, 220}};
        pathHeuristicA = new int[3];
        pathHeuristicB = new int[3];
        pathHeuristicC = new int[3];
        pathHeuristicD = new int[3];
    }

    /**
     * Resets per-level state, sizes the per-cell event arrays from the map and only then sets
     * state to 1, so mapWidth2 and mapHeight2 must already hold the new level's size.
     */
    public static void initLevel() {
        // 15728640 is 240 << 16, so this is 240 divided by the larger map side, truncated. A side
        // of 20 gives 786432 >> 16 = 12. A zero side throws ArithmeticException.
        cooldown2 = mapWidth2 > mapHeight2 ? 15728640 / mapWidth2 >> 16
                : 15728640 / mapHeight2 >> 16;
        resetOptions();
        clearCandidates();
        clearMessages();
        animState = 0;
        pendingRank = 0;
        cursor = 0;
        paused = false;
        initializedFlag = false;
        // -1 matches no direction, so the first direction key after a level starts can never count
        // as a confirmation.
        flagM = -1;
        initialized = false;
        effectIndex = -1;
        effectAlpha = -1;
        shotsFired = -1;
        pendingAction = 0;
        activeUnit = 0;
        for (int i = 0; i < inventory.length; i++)
            inventory[i] = 0;
        // One event slot per map cell, for example 20 x 15 gives 300.
        int size = mapWidth2 * mapHeight2;
        eventTypeArr = new short[size];
        eventRepeatsArr = new byte[size];
        eventIntervalArr = new short[size];
        // Two entries longer than the other event arrays, so loops over all of them must not take
        // their bound from this one.
        eventDelayArr = new short[size + 2];
        eventElapsedArr = new byte[size];
        resetEffects();
        updateCamera();

        bufferReady = false;
        setupView();
        // Set last, after the camera and view are set up, since the direction keys act only in
        // state 1.
        state = 1;
    }


    /**
     * Keys 3 and 4 do two things: they set a bit in frameCounter2 here and also pick a direction
     * in the switch below.
     */
    public static void onKeyPressed(int key) {

        switch (key) {
            case 3:
                // Bit 1 for key 3 and bit 2 for key 4; they are OR-ed, so holding both keeps both
                // bits set.
                frameCounter2 |= 1;
                break;
            case 4:
                frameCounter2 |= 2;
                break;
            // In state 6 this key counts as the action press; in every other state it sets
            // actionDone instead.
            case 6:
                if (state == 6) {
                    actionPressed = true;
                } else
                    actionDone = true;
                break;
            case 7:
            case 15:
                // Keys 7 and 15 do nothing in state 6, where key 6 takes over the action press.
                if (state != 6)
                    actionPressed = true;
                break;
            case 10:
                drawStatusText();
                break;
            case 20:
                // Only sets a step of -1 or +1; the value is read elsewhere.
                pendingAction2 = -1;
                break;
            case 21:
                pendingAction2 = 1;
                break;
            default:
                break;
        }
        // Movement keys pick a direction; pressing the same one again within the window confirms it
        if (state == 1 && selectedTarget == 0) {
            // The values are direction indices into dirDeltaX and dirDeltaY, laid out like a
            // keypad: 12 up, 18 down, 14 left, 16 right, with 11, 13, 17 and 19 the diagonals.
            int dir = -1;
            switch (key) {
                case 1:
                case 12:
                    dir = 4;
                    break;
                case 2:
                case 18:
                    dir = 0;
                    break;
                case 3:
                case 14:
                    dir = 2;
                    break;
                case 4:
                case 16:
                    dir = 6;
                    break;
                case 11:
                    dir = 3;
                    break;
                case 13:
                    dir = 5;
                    break;
                case 17:
                    dir = 1;
                    break;
                case 19:
                    dir = 7;
                    break;
                default:
                    break;
            }
            if (dir != -1) {
                // A confirmation needs the same direction again while elapsed2 is still 0 or more;
                // a different direction restarts the window.
                if (elapsed2 >= 0 && flagM == dir) {
                    flagM = (byte) dir;
                    // Closing the window makes a third press of the same key start over instead of
                    // routing twice.
                    elapsed2 = -1;
                    gatherCompanions();
                } else {
                    // Opens the confirmation window for this direction.
                    elapsed2 = 500;
                    flagM = (byte) dir;
                }
            }
        }
    }

    /**
     * Counts one tile of the given type, updates the remaining-objective counters and then checks
     * for failure or completion. The tile must be 0 to 13 to index inventory.
     */
    public static void onTileCounted(byte tile) {
        // On stage 0 nothing is counted or checked.
        if (MenuCanvas.selectedLevel == 0) {
            return;
        }
        inventory[tile]++;
        switch (tile) {
            case 2:
            case 3:
            case 4:
                cursorRow--;
                break;
            // Falls through: type 6 lowers both the flagged and the total type-20 count, while
            // type 7 lowers only the total.
            case 6:
                countType20Flagged--;
            case 7:
                countType20--;
                break;
            // Falls through in the same way: type 8 lowers actionPhase2 and countType21, while
            // type 9 lowers only countType21.
            case 8:
                actionPhase2--;
            case 9:
                countType21--;
                break;
            // Falls through into case 11; since tile is then 12, the test below fails and
            // countType12 is also lowered.
            case 12:
                countType12Flagged--;
            case 11:
                // On the last stage type 11 does not lower countType12. Instead it marks every
                // building whose column 6 is 18.
                if (tile == 11
                        && MenuCanvas.selectedLevel == MenuCanvas.MAX_SQUAD - 1) {
                    for (int i = 0; i < buildingCount2; i++)
                        if (buildingTable[i][6] == 18) {
                            // Sets bit 2 of column 4 and keeps the other bits.
                            buildingTable[i][4] = (byte) (buildingTable[i][4] | 2);
                        }
                    // This break leaves the switch, not the loop, which has no braces.
                    break;
                }
                countType12--;
                break;
            case 13:
                flaggedCount--;
                // The map is turned off once no flagged tiles remain, including when the count has
                // gone negative.
                if (mapActive && flaggedCount <= 0) {
                    mapActive = false;
                }
                break;
        }
        // Failure checks come before the completion check, so a tile that both breaks a flagged
        // limit and ends the level reports the failure. Only the first limit broken is reported.
        if (countType12 < countType12Flagged) {
            setState((byte) 3, 141);
        } else if (countType20 < countType20Flagged) {
            setState((byte) 3, 142);
        } else if (countType21 < actionPhase2) {
            setState((byte) 3, 143);
        } else if ((softReset && cursorRow <= 0 || !softReset)
                && countType12 <= 0 && countType20 <= 0
                && flaggedCount <= 0 && cursor != 1) {
            // 3584 is 14 << 8, so the message is placed that far above the first unit's y.
            addMessage(155, unitX[0], unitY[0] - 3584);
            // inventory[0] is a byte: 127 + 1 wraps to -128, and the clamp below raises any value
            // under 1 back to 1.
            inventory[0]++;
            if (inventory[0] < 1)
                inventory[0] = 1;
            setState((byte) 1, -1);
        }
    }
}
