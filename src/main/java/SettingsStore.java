import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
    public static int state;
    public static boolean gameOver;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tiles = null;
    private static short[][] tileFlags = null;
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
    public static final short[] muzzleFlashFrames = {
            402, 404, 405, 401, 399, 400, 398, 403};
    /**
     * Directions 0 to 3 share one frame and 4 to 7 share another; corpseFramesKind1 and corpseFramesKind4
     * split the same way.
     */
    public static final short[] corpseFrames = {
            147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] corpseFramesKind1 = {
            73, 73, 73, 73, 74, 74, 74, 74};
    public static final short[] corpseFramesKind4 = {
            110, 110, 110, 110, 111, 111, 111, 111};
    private static int boardCellSize;
    private static int pendingSideKeys = 0;
    private static int dirConfirmTimer;
    private static byte gatherDir;
    public static byte[] eventCounts = new byte[14];
    private static byte enemiesLeft;
    private static byte bombsLeft;
    private static byte searchesLeft;
    private static byte decodesLeft;
    private static byte bombsToDisarm;
    private static byte searchesToWin;
    private static byte decodesToWin;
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
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfViewW;
    private static int halfViewH;
    private static int offsetX;
    private static int offsetY;
    private static int levelWidth;
    private static int levelHeight;
    public static boolean bufferReady = false;
    public static Image tileBufferImage;
    public static Graphics bufferGraphics;
    private static boolean useLevelTiles;
    private static int tileSize;
    private static int tileAnimClock = 0;
    private static final short[] animSequences = {519, 4,
            2, 533, 4, 2};
    private static byte tileAnimOffset = 0;
    public static final short[] frameIds = {253,
            254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    public static byte mode = 0;
    private static int countdownEnemy = -1;
    public static byte cooldown;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] memberPixelX = new int[3];
    public static int[] memberPixelY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] memberMoving = new boolean[3];
    private static byte[] currentDir = new byte[3];
    public static byte[] unitDir = new byte[3];
    private static byte[] memberMoveState = new byte[3];
    private static byte[] engagedFlag = new byte[3];
    private static byte[] playerOrders = new byte[3];
    public static boolean[] onFire = new boolean[3];
    public static byte[] burnTicks = new byte[3];
    public static byte[] memberTerrain = new byte[3];
    private static byte[] slotAttackerCount = new byte[3];
    private static byte[] playerLastX = new byte[3];
    private static byte[] playerLastY = new byte[3];
    public static boolean[] firingMode = new boolean[3];
    public static byte[] burstShotsLeft = new byte[3];
    public static int[] muzzleFlashTimer = new int[3];
    private static int[] shotCooldown = new int[3];
    public static short[] chaseTarget = new short[3];
    private static short targetBuildingIndex;
    private static short targetTileCell;
    /**
     * Paired by index with damageHigh, so each of the five entries is a low and high bound; index
     * 2 is 5 to 7.
     */
    private static final byte[] damageLow = {
            0, 3, 5, 7, 10};
    private static final byte[] damageHigh = {
            2, 5, 7, 9, 12};
    private static int aimTimer;
    private static int lockedAimTimer;
    private static boolean actionPressed;
    private static boolean menuKeyPressed;
    private static byte targetCycleStep = 0;
    private static byte[] pathIndex;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static byte[] pathLength;
    public static boolean bonusDamage = false;
    public static int[] ammo = new int[3];
    public static byte[] firepowerRank = new byte[3];
    public static byte[] staminaRank = new byte[3];
    public static byte speedBonus;
    public static byte firstAidRank;
    private static int[] memberAnimClock = new int[3];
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
    private static int[] queueIds = new int[4];
    private static byte targetKind;
    private static int retargetDelay;
    private static int moveFixedX = 0;
    private static int moveFixedY = 0;
    /**
     * Same values as dirDeltaX and dirDeltaY; a change to one pair has to be copied to the other.
     */
    private static final byte[] dirDx = {
            0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = {
            1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] panicChance = {
            20, 50, 30, 40, 40};
    private static final byte[] stunRange = {
            2, 1, 1, -99};
    private static final byte[] alertRange = {
            4, 2, 2, 3};
    private static final byte[] blastPanicReason = {
            2, 3, 4, -1};
    /**
     * Eight direction rows of four frames each; the glow, body, barrel and top tables use the same
     * 8 x 4 layout.
     */
    private static short[][] baseFrames = {
            {320, 321, 322, 323}, {316, 317, 318, 319,}, {324, 325, 326, 327}, {304, 305, 306, 307,}, {308, 309, 310, 311}, {300, 301, 302, 303}, {296, 297, 298, 299},
            {312, 313, 314, 315}
    };
    private static short[][] shadowFrames = null;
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
    private static final byte[][] enemyKindStats = {
            {18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60,},
            {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
    private static int[] enemyKind;
    private static byte[] enemyGroup;
    private static int[] enemyFixedX;
    private static int[] enemyFixedY;
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static byte[] enemyCol;
    private static byte[] enemyRow;
    private static byte[] wanderMinCol;
    private static byte[] wanderMinRow;
    private static byte[] wanderMaxCol;
    private static byte[] wanderMaxRow;
    private static byte[] targetPathCost;
    private static byte[] enemyDir;
    private static int[] walkAnimTime;
    private static int[] enemyTimer;
    private static byte[] enemyTurnCount;
    private static final byte[] blastDamageByDistance = {
            5, 4, 2, 1};
    private static int throwX;
    private static int throwY;
    private static int throwDirX;
    private static int throwDirY;
    private static int throwSpeed;
    private static int throwTimer;
    private static byte throwPhase;
    private static int throwHeight;
    private static int throwFriction;
    private static int throwFallSpeed;
    private static int throwAngle;
    private static int throwingEnemy;
    private static boolean[] hasThrown;
    private static byte[] enemyAlertState;
    private static byte[] enemyMode;
    private static short[] targetBuilding;
    private static int[] buildingAttackTime;
    private static int[] enemyHealth;
    private static boolean[] enemyWasHit;
    private static boolean[] attackingFlags;
    private static boolean[] enemyWalking;
    private static int[] enemyShotTimer;
    private static int[] alertCooldown;
    private static byte[] targetMember;
    private static byte[] targetDistance;
    private static byte[] waypointIndex;
    private static byte[][] waypointCols;
    private static byte[][] waypointRows;
    private static byte[] waypointCount;
    private static int enemyCount;
    public static final byte[] viewConeStraight = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0};
    public static final byte[] viewConeDiagonal = {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    private static byte[] drawKinds = new byte[32];
    private static int[] drawSortKeys = new int[32];
    private static byte[] drawTargets = new byte[32];
    private static byte[] drawOrder = new byte[32];
    private static int drawCount;

    public static short[] costFromStart;
    public static byte[] distToGoal;
    public static short[] parentCell;
    public static short[] openHeap;
    public static byte[] cellListState;
    public static short pathEndCell;
    public static int closedCount, openCount;
    public static boolean pathFound;
    /**
     * The c-prefixed arrays are parallel, with 400 slots indexed together.
     */
    private static byte[] particleKinds = new byte[400];
    private static int[] particleX = new int[400];
    private static int[] particleY = new int[400];
    private static int[] particleVelX = new int[400];
    private static int[] particleVelY = new int[400];
    private static int[] particleLife = new int[400];
    private static final int[] particleBaseLife = {0, 300, 300, 900, 800, 800, 300};
    private static int particleCount;
    private static int sparkTick;
    private static int sparkTimer;
    private static int sparkX;
    private static int sparkY;
    private static int blastFireTime;

    private static int blastFireTick;

    private static int blastFireX;
    private static int blastFireY;
    private static int flameTimer;
    private static int flameTick;
    private static int flameX;
    private static int flameY;

    private static int[] eventWorldX = new int[28];
    private static int[] eventWorldY = new int[28];
    private static short[] eventSprite = new short[28];
    private static short[] eventDuration = new short[28];
    private static short[] eventStartDelay = new short[28];
    private static short[] eventPlayTime = new short[28];
    private static byte[] eventRepeatsLeft = new byte[28];
    private static short nextEventSlot;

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

    private static byte[] drawnObjectIds;

    private static byte[] fireZoneIds;
    private static byte[] timedObjectIds;
    private static int[] objectAnimTimers;
    private static int timedObjectCount;
    private static int drawnObjectCount;
    private static int fireZoneCount;
    private static int spawnTimer;

    public static boolean firstFrameDrawn;

    private static byte triggeringMember;

    public static byte[][] objectTable;
    public static int objectCount;
    public static int queuedScriptCount;

    public static byte[] scriptQueue = new byte[16];
    public static byte[] scriptStepCounts = new byte[16];
    public static short[] scriptReturnPc = new short[16];
    private static final byte[] operandSizes = {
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

    private static final boolean typeHasOverlay[] = new boolean[]{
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

    private static int meterAmmo;
    private static int meterLeft;
    private static int meterTop;
    private static int meterWidth;
    private static int meterHeight;
    private static int[][] bubbles = new int[20][3];
    private static int bubbleSpawnTimer;

    private static int flashTimer;

    private static byte highlightIndex;
    private static int pressure;
    private static int meterCharge;
    private static boolean swingRising;
    private static int[] historyX = new int[64];
    private static int[] historyY = new int[64];
    private static int historyCount;
    private static int sampleTimer;
    private static int elapsedTime;

    private static int lastFireTime;
    private static boolean meterFinished;

    private static int meterFailScript;
    public static int meterWinScript;

    public static byte pendingActionB;
    private static final int[] meterZoneWeights = {10, 30, 30, 30};
    /**
     * 24-bit RGB values in the form Graphics.setColor takes, paired by index with meterZoneWeights.
     */
    private static final int[] alertColors = {49664, 16776960, 16744448, 16711680};
    private static final int[][] panelFrames = {{653, 652, 654}, {726, 725, 727}, {723, 724},
            {717, 652, 652, 659, 658, 660, 652, 652, 718}, {646, 647, 648, 656, 655, 657, 651, 647, 649}};
    public static boolean panelVisible;
    private static int reelsLoseScript = -1;
    public static int reelsWinScript = -1;
    private static int panelTimer;
    public static int reelCount = 3;
    public static int reelLength = 11;
    public static int[][] reelSymbols;
    public static int currentReel;
    private static int autoStopTimer;
    private static int autoStopDelay;
    private static int[] reelOffsets;
    private static int reelSpeed;
    private static final int[] frameColors = {3158346, 6316410, 3882072, 3158346};
    private static final short[] digitFramesLarge;
    private static final short[] digitFramesSmall;
    private static final int[] pulseSteps = {2, 8, 40, 8};
    private static short[] currentFrames;
    public static boolean mapViewReady;
    private static int mapTimeLeft;
    public static int searchMapIndex;
    private static int searchMapWidth;
    private static int searchMapHeight;
    public static boolean mapRunning;
    private static int scrollX;
    private static int scrollY;
    private static int mapNodeCount;
    private static byte[] markerKinds;
    private static boolean[] markerSearched;
    private static byte[] markerCols;
    private static byte[] markerRows;
    private static int selectedNode;
    private static int mapTileSize;
    private static int mapTargetsLeft;
    private static int trapsHit;
    public static boolean mapWon;
    private static int burstEndX;
    private static int burstEndY;
    private static int burstTimer;
    public static int projectilePhase;
    private static int projectileX;
    private static int projectileY;
    private static int projectileVelX;
    private static int projectileVelY;
    private static int projectilePower;
    private static boolean projectilePowerFalling;
    private static int projectileAngle;
    private static int projectileTimer;
    private static int projectileHeight;
    private static int projectileFallSpeed;
    private static int projectileDrag;
    public static int levelTimeLeft;
    public static boolean levelTimerRunning;
    private static byte[] slotOrder;
    private static byte selectedOption;
    public static int menuObjectId;
    public static int minigameObjectId;
    private static boolean slotOpen;
    private static boolean slotChanged;
    private static final short[][] slotBounds;
    private static final int[] slotFrames;
    private static byte markMinCol;
    private static byte markMinRow;
    private static byte markEndCol;
    private static byte markEndRow;
    private static boolean[] markedCells;

    private static int markHoldTimer;
    private static final int[] offsetTableX;
    private static final int[] offsetTableY;
    private static byte overlayFrame;

    private static int overlayFrameTimer;

    private static byte animState;
    private static boolean overlayReversed;
    private static boolean overlayDimFrames;
    private static final short[] transitionFrames;
    private static final short[] transitionFramesDim;
    public static byte totalPoints;

    public static byte displayPoints;

    public static byte[] levelStars;

    public static byte difficulty;
    public static short[] bestScores;

    public static boolean requireAllEnemiesDown;
    private static final short[][] borderFrames;
    private static int[] floatTextIds;
    private static int[] floatTextX;
    private static int[] floatTextY;
    private static int[] floatTextTime;

    private static byte nextMessageSlot;

    static {
        digitFramesLarge = new short[]{239, 240, 241, 242, 243, 244, 245, 246, 247, 248};
        digitFramesSmall = new short[]{229, 230, 231, 232, 233, 234, 235, 236, 237, 238};
        currentFrames = null;
        searchMapIndex = -1;
        projectilePhase = 0;
        projectileAngle = 0;
        levelTimerRunning = false;
        slotOrder = new byte[]{0, -1, -1, -1, -1};
        slotOpen = false;
        slotChanged = false;
        slotBounds = new short[][]{{120, 160}, {120, 130}, {150, 160}, {90, 160}};
        slotFrames = new int[]{31, 30, 32, 33, 34};
        offsetTableX = null;
        offsetTableY = null;
        transitionFrames = new short[]{210, 211, 212, 213, 214, 215, 216};
        transitionFramesDim = new short[]{203, 204, 205, 206, 207, 208, 209};
        // One entry per stage; bestScores below has one entry fewer.
        levelStars = new byte[MenuCanvas.LEVEL_COUNT];
        bestScores = new short[MenuCanvas.LEVEL_COUNT - 1];
        requireAllEnemiesDown = false;
        borderFrames = new short[][]{{448, 451, 447, 444, 449, 450, 445, 446}, {222, 225, 221, 218, 223, 224, 219, 220}};
        floatTextIds = new int[3];
        floatTextX = new int[3];
        floatTextY = new int[3];
        floatTextTime = new int[3];
    }

    /**
     * Resets per-level state, sizes the per-cell event arrays from the map and only then sets
     * state to 1, so mapWidth and mapHeight must already hold the new level's size.
     */
    public static void initLevel() {
        // 15728640 is 240 << 16, so this is 240 divided by the larger map side, truncated. A side
        // of 20 gives 786432 >> 16 = 12. A zero side throws ArithmeticException.
        boardCellSize = mapWidth > mapHeight ? 15728640 / mapWidth >> 16
                : 15728640 / mapHeight >> 16;
        resetOptions();
        clearCandidates();
        clearMessages();
        animState = 0;
        overlayFrame = 0;
        cursor = 0;
        paused = false;
        firstFrameDrawn = false;
        // -1 matches no direction, so the first direction key after a level starts can never count
        // as a confirmation.
        gatherDir = -1;
        initialized = false;
        effectIndex = -1;
        effectAlpha = -1;
        shotsFired = -1;
        pendingAction = 0;
        triggeringMember = 0;
        for (int i = 0; i < eventCounts.length; i++)
            eventCounts[i] = 0;
        // One event slot per map cell, for example 20 x 15 gives 300.
        int size = mapWidth * mapHeight;
        costFromStart = new short[size];
        distToGoal = new byte[size];
        parentCell = new short[size];
        // Two entries longer than the other event arrays, so loops over all of them must not take
        // their bound from this one.
        openHeap = new short[size + 2];
        cellListState = new byte[size];
        resetEffects();
        updateCamera();

        bufferReady = false;
        setupView();
        // Set last, after the camera and view are set up, since the direction keys act only in
        // state 1.
        state = 1;
    }


    /**
     * Keys 3 and 4 do two things: they set a bit in pendingSideKeys here and also pick a direction
     * in the switch below.
     */
    public static void onKeyPressed(int key) {

        switch (key) {
            case 3:
                // Bit 1 for key 3 and bit 2 for key 4; they are OR-ed, so holding both keeps both
                // bits set.
                pendingSideKeys |= 1;
                break;
            case 4:
                pendingSideKeys |= 2;
                break;
            // In state 6 this key counts as the action press; in every other state it sets
            // menuKeyPressed instead.
            case 6:
                if (state == 6) {
                    actionPressed = true;
                } else
                    menuKeyPressed = true;
                break;
            case 7:
            case 15:
                // Keys 7 and 15 do nothing in state 6, where key 6 takes over the action press.
                if (state != 6)
                    actionPressed = true;
                break;
            case 10:
                showStateHint();
                break;
            case 20:
                // Only sets a step of -1 or +1; the value is read elsewhere.
                targetCycleStep = -1;
                break;
            case 21:
                targetCycleStep = 1;
                break;
            default:
                break;
        }
        // Movement keys pick a direction; pressing the same one again within the window confirms it
        if (state == 1 && projectilePhase == 0) {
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
                // A confirmation needs the same direction again while dirConfirmTimer is still 0 or more;
                // a different direction restarts the window.
                if (dirConfirmTimer >= 0 && gatherDir == dir) {
                    gatherDir = (byte) dir;
                    // Closing the window makes a third press of the same key start over instead of
                    // routing twice.
                    dirConfirmTimer = -1;
                    gatherCompanions();
                } else {
                    // Opens the confirmation window for this direction.
                    dirConfirmTimer = 500;
                    gatherDir = (byte) dir;
                }
            }
        }
    }

    /**
     * Counts one tile of the given type, updates the remaining-objective counters and then checks
     * for failure or completion. The tile must be 0 to 13 to index eventCounts.
     */
    public static void recordObjectiveEvent(byte tile) {
        // On stage 0 nothing is counted or checked.
        if (MenuCanvas.selectedLevel == 0) {
            return;
        }
        eventCounts[tile]++;
        switch (tile) {
            case 2:
            case 3:
            case 4:
                enemiesLeft--;
                break;
            // Falls through: type 6 lowers both the flagged and the total type-20 count, while
            // type 7 lowers only the total.
            case 6:
                searchesToWin--;
            case 7:
                searchesLeft--;
                break;
            // Falls through in the same way: type 8 lowers decodesToWin and decodesLeft, while
            // type 9 lowers only decodesLeft.
            case 8:
                decodesToWin--;
            case 9:
                decodesLeft--;
                break;
            // Falls through into case 11; since tile is then 12, the test below fails and
            // bombsLeft is also lowered.
            case 12:
                bombsToDisarm--;
            case 11:
                // On the last stage type 11 does not lower bombsLeft. Instead it marks every
                // building whose column 6 is 18.
                if (tile == 11
                        && MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1) {
                    for (int i = 0; i < objectCount; i++)
                        if (objectTable[i][6] == 18) {
                            // Sets bit 2 of column 4 and keeps the other bits.
                            objectTable[i][4] = (byte) (objectTable[i][4] | 2);
                        }
                    // This break leaves the switch, not the loop, which has no braces.
                    break;
                }
                bombsLeft--;
                break;
            case 13:
                flaggedCount--;
                // The map is turned off once no flagged tiles remain, including when the count has
                // gone negative.
                if (levelTimerRunning && flaggedCount <= 0) {
                    levelTimerRunning = false;
                }
                break;
        }
        // Failure checks come before the completion check, so a tile that both breaks a flagged
        // limit and ends the level reports the failure. Only the first limit broken is reported.
        if (bombsLeft < bombsToDisarm) {
            setState((byte) 3, 141);
        } else if (searchesLeft < searchesToWin) {
            setState((byte) 3, 142);
        } else if (decodesLeft < decodesToWin) {
            setState((byte) 3, 143);
        } else if ((requireAllEnemiesDown && enemiesLeft <= 0 || !requireAllEnemiesDown)
                && bombsLeft <= 0 && searchesLeft <= 0
                && flaggedCount <= 0 && cursor != 1) {
            // 3584 is 14 << 8, so the message is placed that far above the first unit's y.
            addMessage(155, unitX[0], unitY[0] - 3584);
            // eventCounts[0] is a byte: 127 + 1 wraps to -128, and the clamp below raises any value
            // under 1 back to 1.
            eventCounts[0]++;
            if (eventCounts[0] < 1)
                eventCounts[0] = 1;
            setState((byte) 1, -1);
        }
    }

    /**
     * Starts play of the level that loadLevel, initLevel and loadLevelTiles have just loaded:
     * the units are placed only after initLevel, so the view is set up again around them.
     */
    public static void startGame() {
        resumeGame();
    }

    /**
     * Continues the level without resetting it: re-centres the camera and rebuilds the tile
     * buffer that releaseImages() dropped. The state is left to the caller.
     */
    public static void resumeGame() {
        updateCamera();
        bufferReady = false;
        setupView();
    }

   public static int update(int delta) {
      // Frame time is clamped to 1..300 so a stalled frame advances the simulation by at most 300,
      // and a zero or negative time still advances it by 1.
      int step = TextUtil.frameTime;
      if (step < 1) {
         step = 1;
      } else if (step > 300) {
         step = 300;
      }

      // menuKeyPressed is consumed once per update. On screen 2 it closes the menu and switches to
      // screen 1; on screen 1 with projectilePhase at 0 it opens the menu.
      if (menuKeyPressed) {
         menuKeyPressed = false;
         if (state == 2) {
            resetOptions();
            state = 1;
         } else if (state == 1 && projectilePhase == 0) {
            buildMenu();
         }
      }

      switch(state) {
         case 1:
            // The world simulation runs only while projectilePhase is 0 or 3.
            if (projectilePhase == 0 || projectilePhase == 3) {
               // dirConfirmTimer counts down and settles at -1, which marks it as stopped; it never goes
               // lower.
               if (dirConfirmTimer > -1) {
                  dirConfirmTimer -= step;
                  if (dirConfirmTimer < 0) {
                     dirConfirmTimer = -1;
                  }
               }

               advanceAnimation(step);
               updateCharacters(step);
               if (enemyCount > 0) {
                  updateEnemyMovement(step);
                  assignTargets();
                  updateEnemyAttacks(step);
               }

               if (levelTimerRunning) {
                  tickLevelTimer(step);
               }

               updateAreaEffects(step);
               updateMessages(step);
            }

            if (projectilePhase != 0) {
               updateProjectile(step);
            }

            if (animState == 1) {
               advanceTransitionFrame(step);
            }
            break;
         case 2:
            handleInput();
            break;
         case 3:
            updateMeter(step);
            break;
         case 4:
            updateReels(step);
            break;
         case 5:
            updateMap(step);
            break;
         case 6:
            resetIfPending(step);
            break;
         case 7:
            endAreaReveal(step);
            updateFireZones(step);
            updateEffects(step);
            // Screen 7 returns here, so sounds, object timers, building timers, events and the level-end
            // check are skipped. Triggers and effects still run once, from here.
            return 0;
         case 8:
            panCameraToTarget(step);
            break;
         default:
            break;
      }

      if (pendingAction != 1 && pendingAction != 2) {
         runQueuedScript(step);
      }

      updateObjectTimers(step);

      for(int i = 0; i < drawnObjectCount; ++i) {
         objectAnimTimers[i] += step;
      }

      updateFireZones(step);
      updateEffects(step);
      updateEvents(step);
      // The level ends only when cursor is nonzero, no message is pending, there is no blackout
      // (gameOver) and all three floatTextTime timers are at most zero. Any floating text still
      // showing defers the check to a later update.
      if (cursor != 0 && MenuCanvas.pendingCount <= 0 && !gameOver) {
         for(byte j = 0; j < 3; ++j) {
            if (floatTextTime[j] > 0) {
               return 0;
            }
         }

         handleLevelEnd();
      }

      return 0;
   }

   public static int render(int painter) {
      canvas = TextUtil.getGraphics();
      // Blackout paints the whole 240x320 screen black and skips all drawing. It still marks the
      // first frame as rendered.
      if (gameOver) {
         canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
         canvas.setColor(0);
         canvas.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
         if (!firstFrameDrawn) {
            firstFrameDrawn = true;
         }

         return 0;
      } else {
         boolean skipOverlaysA = false;
         // Screens 3, 4 and 5 draw no world layers, only their own screen.
         if (state == 3 || state == 4 || state == 5) {
            skipOverlaysA = true;
         }

         if (!skipOverlaysA) {
            drawWrapped(camera[0], camera[1], 0, 0);
         }

         canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
         // Units and actions are drawn only after one full frame has rendered, since initialized
         // is set at the end of the first render.
         if (!skipOverlaysA && firstFrameDrawn) {
            for(int i = 0; i < enemyCount; ++i) {
               // Dead units are drawn first, so they sit under the action sprites.
               if (enemyHealth[i] <= 0 && enemyKind[i] != 6) {
                  drawEnemy(i);
               }
            }

            collectDrawables();
            // Actions are sorted before running, so their draw order follows the sort.
            sortDrawOrder(0, drawCount);
            drawQueued();
            drawBurst();
            if (projectilePhase == 0) {
               drawSelection();
            }

            drawMessages();
            drawHud();
         }

         if (!skipOverlaysA) {
            drawEvents();
         }

         if (!skipOverlaysA) {
            drawEffects();
         }

         if (!skipOverlaysA && (projectilePhase == 5 || projectilePhase == 4 || projectilePhase == 2 || projectilePhase == 1)) {
            drawProjectile();
         }

         if (animState == 1) {
            drawTransitionOverlay();
         }

         switch(state) {
            case 2:
               drawOptions();
               break;
            case 3:
               drawMeterScreen();
               break;
            case 4:
               drawReels();
               break;
            // Case 5 falls through to default and does not reach drawBoard, which runs only for
            // screen 6.
            case 5:
               drawMap();
               drawSparks();
            default:
               break;
            case 6:
               drawBoard();
         }

         if (!firstFrameDrawn) {
            firstFrameDrawn = true;
         }

         return 0;
      }
   }

   public static void setupView() {
      // Viewport is 240x320 with 28-pixel tiles.
      createBuffer(TextUtil.screenWidth, TextUtil.screenHeight, mapWidth, mapHeight, 1, 1, true, 28);
      clearEventSlots();
   }

   public static void releaseImages() {
      tileBufferImage = null;
      bufferGraphics = null;
      System.gc();
   }

   public static void loadLevel(int levelIndex) {
      // Tile-set resource: one count byte, a big-endian 16-bit highest type index, then per entry
      // a 16-bit id and a type byte. Header bytes 0x01 0x2C give 301 type slots.
      byte[] levelData = (byte[])TextUtil.loadLevelData(56);
      int idx = 0;
      int tileSetCount = levelData[idx++] & 255;
      tileIds = new short[tileSetCount];
      tileTypes = new byte[((levelData[idx] & 255) << 8 | levelData[idx + 1] & 255) + 1];
      idx += 2;

      for(int i = 0; i < tileSetCount; ++i) {
         tileIds[i] = (short)((levelData[idx] & 255) << 8 | levelData[idx + 1] & 255);
         idx += 2;
         tileTypes[i] = levelData[idx++];
      }

      short offset = 0;
      // Level resource: width byte, height byte, width*height index bytes, then width*height tile
      // bytes. Width and height are signed bytes and must be 1..127.
      levelData = (byte[])TextUtil.loadLevelData(MenuCanvas.levelResourceIds[levelIndex]);
      short heightOffset = (short)(offset + 1);
      mapWidth = levelData[offset];
      offset = (short)(heightOffset + 1);
      mapHeight = levelData[heightOffset];
      tiles = new byte[mapHeight][mapWidth];
      tileFlags = new short[mapHeight][mapWidth];

      byte row;
      byte col;
      short tileValue;
      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            // The byte cast below stores 128..255 as negative values, and getTileIndex adds 256
            // back. 200 is stored as -56 and read as 200; 255 becomes -1, which means no index.
            tileValue = (short)(levelData[offset++] & 255);
            if (tileValue != -1) {
               tileFlags[row][col] = (short)(byte)tileValue;
            } else {
               tileFlags[row][col] = -1;
            }

            // Every cell starts blocked. The left and right columns and the bottom row are opened
            // now; the rest is opened later by the flood from unit 0's start cell.
            tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
            if (col == 0 || col == mapWidth - 1 || row == mapHeight - 1) {
               revealTile(col, row);
            }
         }
      }

      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            tileValue = (short)(levelData[offset++] & 255);
            if (tileValue > -1) {
               tiles[row][col] = (byte)tileValue;
            }
         }
      }

      autoTileWalls();
      // Records where the tile data ends in the level resource.
      dataOffset = offset;
   }

   // Replaces wall tiles by the variant that fits their neighbours.
   private static void autoTileWalls() {
      // Only interior cells are examined, so direct reads of the neighbouring tiles stay inside
      // the array.
      for(byte r = 1; r < mapHeight - 1; ++r) {
         for(byte c = 1; c < mapWidth - 1; ++c) {
            if (getTileType(c, r) == 0) {
               // Bit 1 means the left side is open, 2 above and 4 right. Neighbours with id 457
               // (sides) or 453 (above) do not count. Values 8, 9 and 10 replace the bits for
               // corner shapes, so the mask always lies in 0..10 and indexes the 11-entry tables.
               byte mask = 0;
               if (getTileType((byte)(c - 1), r) != 0 && (tiles[r][c - 1] & 255) != findTileIndex(457)) {
                  mask = (byte)(mask | 1);
               }

               if (getTileType(c, (byte)(r - 1)) != 0 && (tiles[r - 1][c] & 255) != findTileIndex(453)) {
                  mask = (byte)(mask | 2);
               }

               if (getTileType((byte)(c + 1), r) != 0 && (tiles[r][c + 1] & 255) != findTileIndex(457)) {
                  mask = (byte)(mask | 4);
               }

               if ((mask & 1) != 0 && (mask & 4) != 0 && getTileType((byte)(c - 1), (byte)(r - 1)) == 0 && getTileType((byte)(c + 1), (byte)(r - 1)) == 0) {
                  mask = 8;
               } else if ((mask & 1) != 0 && (mask & 4) == 0 && getTileType((byte)(c - 1), (byte)(r - 1)) == 0) {
                  mask = 9;
               }

               if ((mask & 4) != 0 && (mask & 1) == 0 && getTileType((byte)(c + 1), (byte)(r - 1)) == 0) {
                  mask = 10;
               }

               // Entry 0 of each table is the base id itself, so a wall with mask 0 keeps its
               // tile.
               if (findTileIndex(593) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(tileRemapM[mask]);
               } else if (findTileIndex(-260) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(tileRemapN[mask]);
               } else if (findTileIndex(629) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(tileRemapO[mask]);
               } else if (findTileIndex(607) == tiles[r][c]) {
                  tiles[r][c] = findTileIndex(tileRemapP[mask]);
               }
            }
         }
      }
   }

   public static void loadLevelTiles(int levelIndex) {
      short offset = 0;
      byte[] levelData = (byte[])TextUtil.loadLevelData(MenuCanvas.levelResourceIds[levelIndex] + 1);
      offset = loadEnemies(levelData, parseObjects(levelData, offset));
      offset = (short)(offset + 1);
      // The group count is read as a signed byte. Each group holds a count byte followed by that
      // many 2-byte entries, which are skipped.
      int i = levelData[offset - 1];

      for(int j = 0; j < i; ++j) {
         int m = levelData[offset++];

         for(int p = 0; p < m; ++p) {
            offset += 2;
         }
      }

      loadSquad(levelData, offset);
      // The flood needs unit 0's start cell from loadSquad, and fixTileRows reads the freedom
      // it produces, so this order must stay.
      markTilesAround(unitCol[0], unitRow[0]);
      fixTileRows();
   }

   private static void revealTile(byte col, byte row) {
      // Coordinates outside the map are ignored.
      if (row > -1 && row < tileFlags.length && col > -1 && col < tileFlags[row].length) {
         tileFlags[row][col] = (short)(tileFlags[row][col] & -513);
      }

   }

   private static final boolean isTileRevealed(byte col, byte row) {
      // Cells outside the map count as blocked.
      return row >= 0 && row < tileFlags.length && col >= 0 && col < tileFlags[row].length ? (tileFlags[row][col] & 512) == 0 : false;
   }

   private static final void incrementTileFlag(byte col, byte row) {
      short tileVal = (short)(tileFlags[row][col] & -513);
      ++tileVal;
      // Blocked state is read before the write, because the write would lose bit 0x200.
      boolean free = isTileRevealed(col, row);
      tileFlags[row][col] = tileVal;
      if (!free) {
         tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
      }

   }

   private static final void setTileValue(byte col, byte row, short tile) {
      boolean free = isTileRevealed(col, row);
      // An id missing from the set stores -1, which already has bit 0x200 set, so the cell then
      // reads as blocked.
      tileFlags[row][col] = (short)findTileIndex(tile);
      if (!free) {
         tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
      }

   }

   private static int getTileId(byte col, byte row) {
      if (!isTileRevealed(col, row)) {
         // A blocked cell reports 452 whatever its index.
         return 452;
      } else {
         int idx = getTileIndex(col, row);
         return idx < 0 ? -1 : tileIds[idx];
      }
   }

   private static int getTileIndex(byte col, byte row) {
      int tileVal = (byte)(tileFlags[row][col] & -513);
      if (tileVal < -1) {
         tileVal += 256;
      }

      return tileVal < 0 ? -1 : tileVal;
   }

   private static byte findTileIndex(int tileId) {
      for(short m = 0; m < tileIds.length; ++m) {
         if (tileIds[m] == tileId) {
            return (byte)m;
         }
      }

      return -1;
   }

   private static final int getTileCode(byte col, byte row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         int b = (byte)(tiles[row][col] & 255);
         b &= 255;
         // A raw tile byte of 255 means no tile; cells outside the map also give -1.
         return b != -1 && b != 255 ? tileIds[b] : -1;
      } else {
         return -1;
      }
   }

   private static void markTilesAround(byte col, byte row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Flood fill over types 0, 8 and 5. It recurses only into cells that are not yet free, so
         // each cell is entered once, but depth can reach the number of connected cells.
         if ((getTileType(col, row) == 0 || getTileType(col, row) == 8 || getTileType(col, row) == 5) && !isTileRevealed(col, row)) {
            revealTile(col, row);
            markTilesAround((byte)(col + 1), row);
            markTilesAround(col, (byte)(row + 1));
            markTilesAround((byte)(col - 1), row);
            markTilesAround(col, (byte)(row - 1));
         }

         int code = getTileCode(col, row);
         if (code == 453 && !isTileRevealed(col, row)) {
            revealTile(col, row);
            // Checked before the cell above is opened, so this uses that cell's previous state.
            if (row > 1 && isTileRevealed(col, (byte)(row - 1))) {
               tiles[row][col] = findTileIndex(456);
            }

            if (row > 0) {
               revealTile(col, (byte)(row - 1));
            }
         } else if (code == 457 && !isTileRevealed(col, row)) {
            revealTile(col, row);
            if (row > 0) {
               revealTile(col, (byte)(row - 1));
            }

            if (row > 1) {
               revealTile(col, (byte)(row - 2));
            }
         } else if (isClimbable(col, row) && !isTileRevealed(col, row)) {
            revealTile(col, row);
            if (row < mapHeight && !isTileRevealed(col, (byte)(row + 1))) {
               revealTile(col, (byte)(row + 1));
            }

            if (row > 0) {
               revealTile(col, (byte)(row - 1));
            }

            if (col < mapWidth - 1 && isPlatform((byte)(col + 1), row)) {
               revealTile((byte)(col + 1), row);
               if (row < mapHeight && isPlatform((byte)(col + 1), (byte)(row + 1))) {
                  revealTile((byte)(col + 1), (byte)(row + 1));
               }
            }

            if (col > 0 && isPlatform((byte)(col - 1), row)) {
               revealTile((byte)(col - 1), row);
               if (row > 0 && isPlatform((byte)(col - 1), (byte)(row - 1))) {
                  revealTile((byte)(col - 1), (byte)(row - 1));
               }
            }
         } else if (isPlatform(col, row) && !isTileRevealed(col, row)) {
            revealTile(col, row);
         }

      }
   }

   private static void fixTileRows() {
      // Starts at row 2 because each cell checks two rows above.
      for(byte row = 2; row < mapHeight; ++row) {
         for(byte col = 0; col < mapWidth; ++col) {
            int code = getTileCode(col, row);
            if (isClimbable(col, row) && code != 805 && isTileRevealed(col, (byte)(row - 2)) && (getTileType(col, (byte)(row - 1)) == 0 || getTileType(col, (byte)(row - 1)) == 8 || getTileType(col, (byte)(row - 1)) == 5)) {
               // A climbable tile whose cell two rows up is free gets its top variant: 733 becomes
               // 802, 797 becomes 798, and anything else becomes 745.
               if (code == 733) {
                  tiles[row][col] = findTileIndex(802);
               } else if (code == 797) {
                  tiles[row][col] = findTileIndex(798);
               } else {
                  tiles[row][col] = findTileIndex(745);
               }

               if (getTileId(col, row) != -1) {
                  // -1 alone would read as blocked; clearing the flag leaves a free cell with no
                  // index. A blocked cell always passes this check, since getTileId reports 452
                  // for it.
                  tileFlags[row][col] = -1;
                  revealTile(col, row);
               }
            } else if (code == 453 && isTileRevealed(col, (byte)(row - 2))) {
               tiles[row][col] = findTileIndex(456);
            } else if (row < mapHeight - 1 && (code == 745 || code == 802 || code == 798) && !isTileRevealed(col, row) && isTileRevealed(col, (byte)(row - 1)) && isTileRevealed(col, (byte)(row + 1))) {
               revealTile(col, row);
            } else if (col < mapWidth - 1 && col > 0 && code == 746 && isTileRevealed(col, row) && !isTileRevealed((byte)(col - 1), row) && !isTileRevealed((byte)(col + 1), row)) {
               tileFlags[row][col] = (short)(tileFlags[row][col] | 512);
            }
         }
      }

   }

   private static boolean isClimbable(byte col, byte row) {
      return getTileType(col, row) == 6;
   }

   private static boolean isPlatform(byte col, byte row) {
      return getTileCode(col, row) == 746;
   }

   private static short loadSquad(byte[] data, short offset) {
      if (data == null) {
         // With no data, the offset is returned unchanged and no state is reset.
         return offset;
      } else {
         cooldown = 2;
         // Difficulty 3 gives 818; 6 would give 1124 and is capped to 1024.
         meterAmmo = 512 + firstAidRank * 102;
         if (meterAmmo > 1024) {
            meterAmmo = 1024;
         }

         projectilePhase = 0;
         projectileX = -1;
         projectileY = -1;
         bonusDamage = false;
         countdownEnemy = -1;
         targetTileCell = -1;
         targetBuildingIndex = -1;
         pathCols = new byte[3][8];
         pathRows = new byte[3][8];
         pathIndex = new byte[3];
         pathLength = new byte[3];

         for(int i = 0; i < 3; ++i) {
            ammo[i] = 6 + staminaRank[i];
            memberMoving[i] = false;
            memberTerrain[i] = 0;
            chaseTarget[i] = -1;
            onFire[i] = false;
            firingMode[i] = false;
            burstShotsLeft[i] = 0;
            muzzleFlashTimer[i] = 0;
            // Each unit reads two bytes, column then row, so the three units use 6 bytes.
            unitCol[i] = data[offset++];
            unitRow[i] = data[offset++];
            // Pixel centre of the tile; unitX and unitY keep 8 fractional bits. Column 3 gives 98,
            // stored as 25088.
            memberPixelX[i] = unitCol[i] * 28 + 14;
            memberPixelY[i] = unitRow[i] * 28 + 14;
            unitX[i] = memberPixelX[i] << 8;
            unitY[i] = memberPixelY[i] << 8;
            slotAttackerCount[i] = 0;
            // Unit 0 starts in state 0 and the others in state 1.
            if (i == 0) {
               memberMoveState[i] = 0;
            } else {
               memberMoveState[i] = 1;
            }
         }

         updateCamera();

         triggerObjectsAt((byte)0, (int)unitCol[0], (int)unitRow[0]);
         return offset;
      }
   }

   // Reads the unit records from the level data and returns the offset just past them.
   private static short loadEnemies(byte[] data, short offset) {
      // Each unit record is 6 bytes, plus 4 more when bit 2 of its options byte is set, so the
      // read offset advances by a varying amount per unit.
      enemyCount = data[offset++];
      enemiesLeft = (byte)enemyCount;
      enemyAlertState = new byte[enemyCount];
      enemyMode = new byte[enemyCount];
      walkAnimTime = new int[enemyCount];
      enemyTimer = new int[enemyCount];
      enemyTurnCount = new byte[enemyCount];
      targetDistance = new byte[enemyCount];
      targetPathCost = new byte[enemyCount];
      alertCooldown = new int[enemyCount];
      targetMember = new byte[enemyCount];
      enemyCol = new byte[enemyCount];
      enemyRow = new byte[enemyCount];
      enemyPixelX = new int[enemyCount];
      enemyPixelY = new int[enemyCount];
      enemyKind = new int[enemyCount];
      enemyGroup = new byte[enemyCount];
      enemyFixedX = new int[enemyCount];
      enemyFixedY = new int[enemyCount];
      wanderMinCol = new byte[enemyCount];
      wanderMinRow = new byte[enemyCount];
      wanderMaxCol = new byte[enemyCount];
      wanderMaxRow = new byte[enemyCount];
      enemyHealth = new int[enemyCount];
      enemyWasHit = new boolean[enemyCount];
      enemyDir = new byte[enemyCount];
      attackingFlags = new boolean[enemyCount];
      enemyWalking = new boolean[enemyCount];
      enemyShotTimer = new int[enemyCount];
      targetBuilding = new short[enemyCount];
      buildingAttackTime = new int[enemyCount];
      waypointCols = new byte[enemyCount][8];
      waypointRows = new byte[enemyCount][8];
      waypointIndex = new byte[enemyCount];
      waypointCount = new byte[enemyCount];
      hasThrown = new boolean[enemyCount];
      throwingEnemy = -1;
      throwPhase = 0;
      throwX = -1;
      throwY = -1;

      for(int i = 0; i < enemyCount; ++i) {
         enemyCol[i] = data[offset++];
         enemyRow[i] = data[offset++];
         // Cell to pixel at the centre of a 28-pixel tile, e.g. cell 3 gives 3*28+14 = 98.
         enemyPixelX[i] = enemyCol[i] * 28 + 14;
         enemyPixelY[i] = enemyRow[i] * 28 + 14;
         // Pixel positions are kept with 8 fractional bits, e.g. 98 << 8 = 25088.
         enemyFixedX[i] = enemyPixelX[i] << 8;
         enemyFixedY[i] = enemyPixelY[i] << 8;
         enemyKind[i] = data[offset++];
         enemyGroup[i] = data[offset++];
         enemyMode[i] = data[offset++];
         targetBuilding[i] = -1;
         byte opts = data[offset++];
         if((opts & 1) != 0) {
            // attach to the nearest building of type 12
            byte bestDist = 99;

            for(short k = 0; k < objectCount; ++k) {
               if(objectTable[k][6] == 12) {
                  int distX = Math.abs(enemyCol[i] - (byte)(objectTable[k][0] & 255));
                  int distY = Math.abs(enemyRow[i] - (byte)(objectTable[k][1] & 255));
                  byte dist = (byte)isqrt(distX * distX + distY * distY);
                  // Strict less-than keeps the earlier building on equal distance.
                  if(dist < bestDist) {
                     targetBuilding[i] = k;
                     if(MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1) {
                        // The timer is set each time a closer building is found, which gives the
                        // same value in the end.
                        buildingAttackTime[i] = 2990;
                     }

                     bestDist = dist;
                  }
               }
            }
         }

         if((opts & 2) != 0) {
            wanderMinCol[i] = data[offset++];
            wanderMinRow[i] = data[offset++];
            wanderMaxCol[i] = data[offset++];
            wanderMaxRow[i] = data[offset++];
         } else {
            // -1 in wanderMinCol alone marks "no wander box"; the other three bounds are not written
            // in that case.
            wanderMinCol[i] = -1;
         }

         enemyAlertState[i] = 0;
         targetMember[i] = -1;
         targetDistance[i] = 99;
         enemyDir[i] = (byte)randomRange(0, 7);
         // Mode 0 is stored as 2. Mode 3 becomes mode 0 with enemyAlertState 2, and releaseTarget runs
         // after targetMember has already been reset to -1.
         if(enemyMode[i] == 0) {
            enemyMode[i] = 2;
         } else if(enemyMode[i] == 3) {
            enemyAlertState[i] = 2;
            enemyMode[i] = 0;
            releaseTarget(i);
         }

         // enemyKind must be 0..6 to index enemyKindStats. Column 1 is base health plus 3 per
         // difficulty level, e.g. kind 0 at difficulty 2 gives 10+6 = 16.
         enemyHealth[i] = enemyKindStats[enemyKind[i]][1] + difficulty * 3;
         if(MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1 && enemyKind[i] == 4) {
            // On the last level, kind 4 starts with double health, e.g. (30+0)*2 = 60 at
            // difficulty 0.
            enemyHealth[i] <<= 1;
         }
      }

      return offset;
   }

   public static void handleLevelEnd() {
      switch(cursor) {
      case 1:
         // Level 0 pauses and shows text 7 instead of scoring.
         if(MenuCanvas.selectedLevel == 0) {
            paused = true;
            cursor = 2;
            TextUtil.enqueueAction(7);
         } else {
            applyScore();
         }
         break;
      case 3:
         paused = true;
         // A gameMode of -1 means no pending message.
         if(gameMode > -1) {
            MenuCanvas.pushPending(TextUtil.getText(gameMode), -1, gameMode);
         }
         break;
      default:
         break;
      }

   }

   public static void setState(byte newState, int newMode) {
      cursor = newState;
      gameMode = newMode;
   }

   private static void createBuffer(int width, int height, int mapW, int mapH, int offX, int maxT, boolean wrapArg, int cnt) {
      // Unless mapViewReady is set, the next drawWrapped re-renders the whole buffer.
      if(!mapViewReady) {
         bufferReady = false;
      }

      bufferWidth = width;
      bufferHeight = height;
      halfViewW = width >> 1;
      halfViewH = height >> 1;
      offsetX = offX;
      offsetY = maxT;
      levelWidth = mapW;
      levelHeight = mapH;
      useLevelTiles = wrapArg;
      tileSize = cnt;
      tileBufferImage = Image.createImage(width, height);
      if(tileBufferImage == null) {
         tileBufferImage = Image.createImage(width, height);
      }

      if(tileBufferImage != null) {
         bufferGraphics = tileBufferImage.getGraphics();
         // The new buffer starts black.
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, width, height);
      }
   }

   // Draws the wrap-around buffer as up to four pieces so the view appears contiguous.
   private static void drawWrapped(int worldX, int worldY, int destX, int destY) {
      // On the first call the whole buffer is rendered around the camera and nothing is blitted.
      // Later frames only copy from the buffer.
      if(!bufferReady) {
         canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
         centerView(camera[0], camera[1]);
         bufferReady = true;
      } else if(tileBufferImage != null) {
         int clipX = canvas.getClipX();
         int clipY = canvas.getClipY();
         int clipWidth = canvas.getClipWidth();
         int clipHeight = canvas.getClipHeight();
         int wrapX = worldX % bufferWidth;
         int wrapY = worldY % bufferHeight;
         int leftOff = wrapX - halfViewW;
         int topOff = wrapY - halfViewH;
         int rightOff = wrapX + halfViewW;
         int bottomOff = wrapY + halfViewH;
         int over;
         int under;
         int overY;
         // The view is as wide and tall as the buffer (half extents are width>>1 and height>>1),
         // so at most one horizontal and one vertical edge cross a seam. The four branches cover
         // the corner combinations, and each draws the buffer four times under different clips.
         if(leftOff > 0 || topOff > 0) {
            if(leftOff > 0 || bottomOff < bufferHeight) {
               if(rightOff >= bufferWidth && topOff <= 0) {
                  // Right and top edges cross the seams.
                  over = rightOff - bufferWidth;
                  canvas.setClip(destX, -topOff + destY, bufferWidth - over, bufferHeight + topOff);
                  canvas.drawImage(tileBufferImage, -over + destX, -topOff + destY, 0);
                  canvas.setClip(bufferWidth - over + destX, -topOff + destY, over, bufferHeight + topOff);
                  canvas.drawImage(tileBufferImage, bufferWidth - over + destX, -topOff + destY, 0);
                  canvas.setClip(bufferWidth - over + destX, destY, over, -topOff);
                  canvas.drawImage(tileBufferImage, bufferWidth - over + destX, -bufferHeight - topOff + destY, 0);
                  canvas.setClip(destX, destY, bufferWidth - over, -topOff);
                  canvas.drawImage(tileBufferImage, -over + destX, -bufferHeight - topOff + destY, 0);
               } else {
                  // Right and bottom edges cross the seams.
                  over = rightOff - bufferWidth;
                  overY = bottomOff - bufferHeight;
                  canvas.setClip(destX, destY, bufferWidth - over, bufferHeight - overY);
                  canvas.drawImage(tileBufferImage, -over + destX, -overY + destY, 0);
                  canvas.setClip(bufferWidth - over + destX, destY, over, bufferHeight - overY);
                  canvas.drawImage(tileBufferImage, bufferWidth - over + destX, -overY + destY, 0);
                  canvas.setClip(bufferWidth - over + destX, bufferHeight - overY + destY, over, overY);
                  canvas.drawImage(tileBufferImage, bufferWidth - over + destX, bufferHeight - overY + destY, 0);
                  canvas.setClip(destX, bufferHeight - overY + destY, bufferWidth - over, overY);
                  canvas.drawImage(tileBufferImage, -over + destX, bufferHeight - overY + destY, 0);
               }
            } else {
               // Left and bottom edges cross the seams.
               under = bottomOff - bufferHeight;
               canvas.setClip(-leftOff + destX, destY, bufferWidth + leftOff, bufferHeight - under);
               canvas.drawImage(tileBufferImage, -leftOff + destX, -under + destY, 0);
               canvas.setClip(destX, destY, -leftOff, bufferHeight - under);
               canvas.drawImage(tileBufferImage, -bufferWidth - leftOff + destX, -under + destY, 0);
               canvas.setClip(destX, bufferHeight - under + destY, -leftOff, under);
               canvas.drawImage(tileBufferImage, -bufferWidth - leftOff + destX, bufferHeight - under + destY, 0);
               canvas.setClip(-leftOff + destX, bufferHeight - under + destY, bufferWidth + leftOff, under);
               canvas.drawImage(tileBufferImage, -leftOff + destX, bufferHeight - under + destY, 0);
            }
         } else {
            // Left and top edges cross the seams, e.g. width 240 with wrapX 50 gives leftOff -70,
            // so the leftmost 70 columns come from the buffer's right end.
            canvas.setClip(-leftOff + destX, -topOff + destY, bufferWidth + leftOff, bufferHeight + topOff);
            canvas.drawImage(tileBufferImage, -leftOff + destX, -topOff + destY, 0);
            canvas.setClip(destX, -topOff + destY, -leftOff, bufferHeight + topOff);
            canvas.drawImage(tileBufferImage, -bufferWidth - leftOff + destX, -topOff + destY, 0);
            canvas.setClip(destX, destY, -leftOff, -topOff);
            canvas.drawImage(tileBufferImage, -bufferWidth - leftOff + destX, -bufferHeight - topOff + destY, 0);
            canvas.setClip(-leftOff + destX, destY, bufferWidth + leftOff, -topOff);
            canvas.drawImage(tileBufferImage, -leftOff + destX, -bufferHeight - topOff + destY, 0);
         }

         // Restores the caller's clip, which the four-piece drawing overwrote.
         canvas.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   private static void centerView(int centerX, int centerY) {
      // The rectangle is one buffer in size, e.g. centre (120,160) with a 240x320 buffer spans
      // 0..239 by 0..319.
      int left = centerX - (bufferWidth >> 1);
      int right = centerX + (bufferWidth >> 1) - 1;
      drawTiles(left, centerY - (bufferHeight >> 1), right, centerY + (bufferHeight >> 1) - 1);
   }

   private static void repaintMoved(int oldX, int oldY, int newX, int newY) {
      // Only the strips uncovered by the move are redrawn, e.g. moving right from 100 to 104 with
      // width 240 redraws columns 220..223.
      if(newX < oldX) {
         int left = newX - (bufferWidth >> 1);
         int right = oldX - (bufferWidth >> 1) - 1;
         drawTiles(left, newY - (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
      } else if(newX > oldX) {
         int left = oldX + (bufferWidth >> 1);
         int right = newX + (bufferWidth >> 1) - 1;
         drawTiles(left, newY - (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
      }

      // A diagonal move draws the corner square in both the horizontal and the vertical strip.
      if(newY < oldY) {
         int left = newX - (bufferWidth >> 1);
         int right = newX + (bufferWidth >> 1) - 1;
         drawTiles(left, newY - (bufferHeight >> 1), right, oldY - (bufferHeight >> 1) - 1);
      } else if(newY > oldY) {
         int left = newX - (bufferWidth >> 1);
         int right = newX + (bufferWidth >> 1) - 1;
         drawTiles(left, oldY + (bufferHeight >> 1), right, newY + (bufferHeight >> 1) - 1);
      }

   }

   public static boolean updateCamera() {
      // Indices 2 and 3 keep the previous centre so the return value can report movement.
      camera[2] = camera[0];
      camera[3] = camera[1];
      int targetX = memberPixelX[0];
      int targetY = memberPixelY[0];
      if(pendingAction == 1 || pendingAction == 4) {
         // During action phases 1 and 4 the camera follows the fixed-point focus, dropping its 8
         // fractional bits.
         targetX = camX >> 8;
         targetY = camY >> 8;
      }

      // Keeps the 240x320 screen inside a map of 28-pixel tiles, e.g. 20 tiles wide gives 560 and
      // a maximum centre of 440. On a map narrower than the screen the first test wins and the
      // centre stays at 120.
      if(targetX <= 120) {
         camera[0] = 120;
      } else if(targetX >= mapWidth * 28 - 120) {
         camera[0] = mapWidth * 28 - 120;
      } else {
         camera[0] = targetX;
      }

      if(targetY <= 160) {
         camera[1] = 160;
      } else if(targetY >= mapHeight * 28 - 160) {
         camera[1] = mapHeight * 28 - 160;
      } else {
         camera[1] = targetY;
      }

      if(camera[0] == camera[2] && camera[1] == camera[3]) {
         return false;
      } else {
         return true;
      }
   }

   // Renders the tiles covering the given world rectangle into the wrap-around buffer.
   private static void drawTiles(int minX, int minY, int maxX, int maxY) {
      int lastIndex = -1;
      TextUtil.setGraphics(bufferGraphics);
      int tMinX = minX / tileSize;
      int tMinY = minY / tileSize;
      int tMaxX = maxX / tileSize;
      int tMaxY = maxY / tileSize;
      // Margins of offsetX and offsetY tiles on each side let sprites larger than a tile that
      // overlap from neighbouring cells get drawn.
      int spanX = tMaxX - tMinX + (offsetX << 1);
      int spanY = tMaxY - tMinY + (offsetY << 1);
      int startX;
      // Integer division truncates toward zero, so a negative edge needs one extra tile, e.g.
      // -5/28 is 0 but the pixel lies in tile -1.
      if(minX < 0) {
         startX = -1 - offsetX;
      } else {
         startX = -offsetX;
      }

      int startY;
      if(minY < 0) {
         startY = -1 - offsetY;
      } else {
         startY = -offsetY;
      }

      // With wrapping, pass 0 draws base tiles and pass 1 draws overlays. Without wrapping only
      // one pass runs.
      for(int pass = 0; pass < 2; ++pass) {
         if(!useLevelTiles) {
            pass = 1;
         }

         for(int row = startY; row <= spanY; ++row) {
            for(int col = startX; col <= spanX; ++col) {
               int cx = tMinX + col;
               int cy = tMinY + row;
               int tile;
               if(useLevelTiles) {
                  int flagVal = -1;
                  int rawTile;
                  if(cx >= 0 && cy >= 0 && cx < levelWidth && cy < levelHeight) {
                     rawTile = tiles[cy][cx] & 255;
                     flagVal = getTileId((byte)cx, (byte)cy);
                     // No overlay is drawn when the cell below is climbable.
                     if(cy < mapHeight - 1 && isClimbable((byte)cx, (byte)(cy + 1))) {
                        flagVal = -1;
                     }
                  } else {
                     rawTile = -1;
                  }

                  if(pass == 0) {
                     tile = (byte)rawTile;
                  } else {
                     tile = flagVal;
                  }

                  if(pass == 0) {
                     // Out-of-map cells carry -1, which becomes index 255 here and yields a tile
                     // only if tileIds has more than 255 entries.
                     int idx = tile & 255;
                     if(idx < tileIds.length) {
                        tile = tileIds[idx];
                        if(!isTileRevealed((byte)cx, (byte)cy)) {
                           tile = 452;
                        }
                     } else {
                        tile = -1;
                     }
                  }
               } else if(cx >= 0 && cy >= 0 && cx < levelWidth && cy < levelHeight) {
                  tile = currentFrames[cy * levelWidth + cx];
               } else {
                  // Without wrapping, cells outside the map are filled with tile 678.
                  tile = 678;
               }

               if(tile >= 0) {
                  int spriteOffX = TextUtil.getSpriteValue(tile, 2);
                  int spriteOffY = TextUtil.getSpriteValue(tile, 3);
                  int spriteW = TextUtil.getSpriteValue(tile, 0);
                  int spriteH = TextUtil.getSpriteValue(tile, 1);
                  int tileLeft = cx * tileSize - spriteOffX;
                  int tileTop = cy * tileSize - spriteOffY;
                  int subLeft = minX - tileLeft;
                  if(subLeft < 0) {
                     subLeft = 0;
                  }

                  int subRight = maxX - tileLeft + 1;
                  if(subRight > spriteW) {
                     subRight = spriteW;
                  }

                  int subW = subRight - subLeft;
                  if(tileLeft + subLeft + subW >= minX && tileLeft + subLeft <= maxX) {
                     int subTop = minY - tileTop;
                     if(subTop < 0) {
                        subTop = 0;
                     }

                     int subBottom = maxY - tileTop + 1;
                     if(subBottom > spriteH) {
                        subBottom = spriteH;
                     }

                     int subH = subBottom - subTop;
                     if(tileTop + subTop + subH >= minY && tileTop + subTop <= maxY) {
                        // Maps the tile into buffer coordinates. This stays non-negative only for
                        // tileLeft >= -bufferWidth, e.g. -10 with width 240 gives 230.
                        int wrapLeft = (tileLeft + bufferWidth) % bufferWidth;
                        int wrapTop = (tileTop + bufferHeight) % bufferHeight;
                        bufferGraphics.setClip(wrapLeft + subLeft, wrapTop + subTop, subW, subH);
                        TextUtil.drawSprite(wrapLeft + spriteOffX, wrapTop + spriteOffY, tile);
                        byte wraps = 0;
                        // A sprite crossing the right seam is drawn again shifted left by the
                        // buffer width, one crossing the bottom seam shifted up, and one crossing
                        // both gets a fourth copy at the corner.
                        if(wrapLeft + subLeft + subW >= bufferWidth) {
                           if(wrapLeft + subLeft < bufferWidth) {
                              bufferGraphics.setClip(0, wrapTop + subTop, wrapLeft + subLeft + subW - bufferWidth, subH);
                           } else {
                              bufferGraphics.setClip(wrapLeft + subLeft - bufferWidth, wrapTop + subTop, subW, subH);
                           }

                           TextUtil.drawSprite(wrapLeft - bufferWidth + spriteOffX, wrapTop + spriteOffY, tile);
                           ++wraps;
                        }

                        if(wrapTop + subTop + subH >= bufferHeight) {
                           if(wrapTop + subTop < bufferHeight) {
                              bufferGraphics.setClip(wrapLeft + subLeft, 0, subW, wrapTop + subTop + subH - bufferHeight);
                           } else {
                              bufferGraphics.setClip(wrapLeft + subLeft, wrapTop + subTop - bufferHeight, subW, subH);
                           }

                           TextUtil.drawSprite(wrapLeft + spriteOffX, wrapTop - bufferHeight + spriteOffY, tile);
                           ++wraps;
                        }

                        if(wraps == 2) {
                           int clipX;
                           int clipW;
                           if(wrapLeft + subLeft < bufferWidth) {
                              clipX = 0;
                              clipW = wrapLeft + subLeft + subW - bufferWidth;
                           } else {
                              clipX = wrapLeft + subLeft - bufferWidth;
                              clipW = subW;
                           }

                           int clipY;
                           int clipH;
                           if(wrapTop + subTop < bufferHeight) {
                              clipY = 0;
                              clipH = wrapTop + subTop + subH - bufferHeight;
                           } else {
                              clipY = wrapTop + subTop - bufferHeight;
                              clipH = subH;
                           }

                           bufferGraphics.setClip(clipX, clipY, clipW, clipH);
                           TextUtil.drawSprite(wrapLeft - bufferWidth + spriteOffX, wrapTop - bufferHeight + spriteOffY, tile);
                        }
                     }
                  }
               }
            }
         }
      }

      TextUtil.setGraphics((Graphics)null);
   }

   private static void drawTileAt(int tileCX, int tileCY) {
      TextUtil.setGraphics(bufferGraphics);
      // The view rectangle in world pixels is centred on the camera.
      int left = camera[0] - halfViewW;
      int right = camera[0] + halfViewW - 1;
      int top = camera[1] - halfViewH;
      int bottom = camera[1] + halfViewH - 1;
      // Covers the cell plus one tile on every side, e.g. cell 5 with 28-pixel tiles spans
      // 112..196.
      int px = tileCX * tileSize - tileSize;
      int py = tileCY * tileSize - tileSize;
      int pxRight = px + tileSize + (tileSize << 1);
      int pyBottom = py + tileSize + (tileSize << 1);
      // Nothing is drawn unless the area overlaps the view, and it is cut to the view first.
      if(px < right && py < bottom && pxRight > left && pyBottom > top) {
         if(px < left) {
            px = left;
         }

         if(py < top) {
            py = top;
         }

         if(pxRight > right) {
            pxRight = right;
         }

         if(pyBottom > bottom) {
            pyBottom = bottom;
         }

         drawTiles(px, py, pxRight, pyBottom);
      }
   }

   // Steps animated tiles in view through their frame sequences and redraws the changed ones.
   private static void advanceAnimation(int ticks) {
      tileAnimClock += ticks;
      // The check adds ticks a second time, so it continues only when tileAnimClock+ticks crosses a
      // multiple of 155, e.g. 150 after the add with ticks 10: 150/155 = 0 versus 160/155 = 1.
      if(tileAnimClock / 155 == (tileAnimClock + ticks) / 155) {
         return;
      }

      int minCX = (camera[0] - 120) / tileSize;
      int minCY = (camera[1] - 160) / tileSize;
      int maxCX = (camera[0] + 120) / tileSize;
      int maxCY = (camera[1] + 160) / tileSize;

      for(int cy = minCY; cy <= maxCY; ++cy) {
         for(int cx = minCX; cx <= maxCX; ++cx) {
            if(cx >= 0 && cy >= 0 && cx < levelWidth && cy < levelHeight && isTileRevealed((byte)cx, (byte)cy)) {
               short tile = (short)getTileId((byte)cx, (byte)cy);
               // 452 is the tile drawTiles substitutes for non-free cells, so it is never
               // animated.
               if(tile != 452 && tile >= 0) {
                  boolean matched = false;

                  // animSequences holds triples of base tile, frame limit and step, e.g. 519 with
                  // limit 4 and step 2 alternates 519 and 521.
                  for(int seq = 0; seq < animSequences.length; seq += 3) {
                     // tileAnimOffset is one counter shared by every tile and both sequences, and it
                     // changes on each match during this scan.
                     if(tile == animSequences[seq] + tileAnimOffset) {
                        tileAnimOffset += animSequences[seq + 2];
                        if(tileAnimOffset >= animSequences[seq + 1]) {
                           tileAnimOffset = 0;
                           tile = animSequences[seq];
                        } else {
                           tile += animSequences[seq + 2];
                        }

                        matched = true;
                        break;
                     }
                  }

                  if(matched) {
                     setTileValue((byte)cx, (byte)cy, tile);
                     drawTileAt(cx, cy);
                  }
               }
            }
         }
      }

   }

    private static void updateCharacters(int delta) {
        memberMoving[0] = false;
        if (readDirection() != -1) {
            memberMoving[0] = true;
        }
        int crossed = 0;
        for (byte idx = 0; idx < 3; idx++) {
            memberAnimClock[idx] += delta;
            // Fallen characters skip movement and items. A fallen leader calls onLeaderDown only
            // while cursor is 0.
            if (ammo[idx] < 1) {
                if (idx == 0 && cursor == 0) {
                    onLeaderDown();
                }
            } else {
                // burning characters take damage every few ticks
                if (onFire[idx] && memberAnimClock[idx] / 150 % 4 == 0) {
                    damageSquadMember(idx, 1);
                    burnTicks[idx]++;
                    if (burnTicks[idx] > 3) {
                        burnTicks[idx] = 0;
                        onFire[idx] = false;
                    }
                    spawnBurst(unitX[idx], unitY[idx], (byte) 3, 1, 1, 180, -1);
                    spawnBurst(unitX[idx], unitY[idx], (byte) 4, 20, 4, 180, 10);
                }
                // Only the leader runs the active item's countdown. On expiry the item goes to
                // state 3 and the slot is released.
                if (idx == 0 && countdownEnemy > -1) {
                    enemyTimer[countdownEnemy] -= delta;
                    if (enemyTimer[countdownEnemy] < 0) {
                        enemyAlertState[countdownEnemy] = 3;
                        releaseTarget(countdownEnemy);
                        recordObjectiveEvent((byte) 3);
                        if (MenuCanvas.selectedLevel == 3 && enemyKind[countdownEnemy] == 4) {
                            recordObjectiveEvent((byte) 13);
                        }
                        countdownEnemy = -1;
                    }
                }
                if (memberMoving[idx]) {
                    if (memberMoveState[idx] == 0) {
                        // In move state 0 the direction comes from input, and in state 2 it is set
                        // from the path.
                        currentDir[idx] = readDirection();
                    }
                    // Companions with a target face it. Otherwise they copy the leader's facing
                    // while the leader moves.
                    if (chaseTarget[idx] != -1 && idx != 0) {
                        unitDir[idx] = directionBetween(unitCol[idx], unitRow[idx], enemyCol[chaseTarget[idx]], enemyRow[chaseTarget[idx]]);
                    } else if (idx != 0 && memberMoving[0]) {
                        unitDir[idx] = unitDir[0];
                    } else {
                        unitDir[idx] = currentDir[idx];
                    }
                    int startX = unitX[idx];
                    int startY = unitY[idx];
                    moveFixedX = startX;
                    moveFixedY = startY;
                    // With no bonus the speed is 20 * 28 = 560. It is halved to 280 on non-zero
                    // terrain or at half speed, and divided by 3 (186 or 93) during task 1.
                    int baseSpeed = (20 + speedBonus) * 28;
                    int speed = !bonusDamage && memberTerrain[idx] == 0 ? baseSpeed : baseSpeed >> 1;
                    if (playerOrders[idx] == 1) {
                        speed /= 3;
                    }
                    moveOffset(delta, currentDir[idx], speed, idx != 0);
                    // positions are 8-bit fixed point, tiles are 28 pixels wide
                    int newTileX = (moveFixedX >> 8) / 28;
                    int newTileY = (moveFixedY >> 8) / 28;
                    if (newTileX != unitCol[idx] || newTileY != unitRow[idx]) {
                        if (memberMoveState[idx] == 2) {
                            // On a tile change along a path, re-aim at the current waypoint before
                            // the tile is entered.
                            currentDir[idx] = directionBetween(unitCol[idx], unitRow[idx], pathCols[idx][pathIndex[idx]], pathRows[idx][pathIndex[idx]]);
                        }
                        // Returning here abandons the rest of the frame. The new position is not
                        // written back, later characters are not updated, and a pending toggle
                        // waits for the next call. enterTile reads the candidate position from
                        // moveFixedX and moveFixedY, so both must be set before it runs.
                        if (enterTile(delta, idx, newTileX, newTileY)) {
                            return;
                        }
                        // Leaving the tile releases the active item, so its countdown is no longer
                        // advanced.
                        if (idx == 0) {
                            countdownEnemy = -1;
                        }
                    }
                    if (newTileX != unitCol[idx]) {
                        if (newTileX >= mapWidth) {
                            // Keep the position inside the map, since (mapWidth << 8) * 28 - 1 is
                            // the last subpixel of the last column.
                            moveFixedX = (mapWidth << 8) * 28 - 1;
                        }
                        if (!isWalkable(newTileX, newTileY, false)) {
                            if (moveFixedX > startX) {
                                // Blocked, so pin the position to the current tile. Moving right
                                // it goes to the tile's last subpixel, moving left to its first.
                                // With unitCol 2 this gives (3 << 8) * 28 - 1 = 21503, which is
                                // still tile 2, because unitCol + 1 is shifted as a whole.
                                moveFixedX = (unitCol[idx] + 1 << 8) * 28 - 1;
                            } else {
                                moveFixedX = (unitCol[idx] << 8) * 28;
                            }
                        }
                        newTileX = (moveFixedX >> 8) / 28;
                        if (newTileX != unitCol[idx] && idx == 0) {
                            crossed = 1;
                        }
                        unitCol[idx] = (byte) newTileX;
                    }
                    if (newTileY != unitRow[idx]) {
                        if (newTileY >= mapHeight) {
                            moveFixedY = (mapHeight << 8) * 28 - 1;
                        }
                        if (!isWalkable(newTileX, newTileY, false)) {
                            if (moveFixedY > startY) {
                                moveFixedY = (unitRow[idx] + 1 << 8) * 28 - 1;
                            } else {
                                moveFixedY = (unitRow[idx] << 8) * 28;
                            }
                        }
                        int finalTileY = (moveFixedY >> 8) / 28;
                        if (finalTileY != unitRow[idx] && idx == 0) {
                            crossed = 1;
                        }
                        unitRow[idx] = (byte) finalTileY;
                    }
                    if (memberMoveState[idx] == 2 && unitRow[idx] == pathRows[idx][pathIndex[idx]] && unitCol[idx] == pathCols[idx][pathIndex[idx]]) {
                        pathIndex[idx]++;
                        if (pathIndex[idx] >= pathLength[idx]) {
                            // A character that arrives only stops if the leader did not cross a
                            // tile earlier in this frame. crossed is set only for index 0, which
                            // the loop handles first.
                            if (crossed == 0) {
                                memberMoving[idx] = false;
                                memberMoveState[idx] = 1;
                            }
                            if (playerOrders[idx] == 1) {
                                burstEndX = enemyPixelX[chaseTarget[idx]];
                                burstEndY = enemyPixelY[chaseTarget[idx]];
                                burstTimer = 450;
                                muzzleFlashTimer[idx] = 160;
                                playerOrders[idx] = 0;
                                short item = chaseTarget[idx];
                                enemyWalking[item] = false;
                                attackingFlags[item] = false;
                                enemyAlertState[item] = 1;
                                enemyMode[item] = 4;
                                if (MenuCanvas.selectedLevel > 0 && !GameStatus.eventStarted) {
                                    gameOver = true;
                                    GameStatus.eventStarted = true;
                                    GameStatus.cutsceneId = 13;
                                    TextUtil.enqueueAction(49);
                                    // This break leaves the loop over characters, as do the breaks
                                    // below, so the characters after this one get no update this
                                    // frame. The toggle block after the loop still runs.
                                    break;
                                }
                                if (MenuCanvas.enableDebug) {
                                    TextUtil.playSound(48, 1);
                                }
                                break;
                            }
                            if (playerOrders[idx] == 2) {
                                playerOrders[idx] = 0;
                                if (chaseTarget[idx] == -1) {
                                    moveBesideLeader(idx);
                                    // 3584 is 14 << 8, so the emote sits 14 pixels, half a tile,
                                    // above the leader.
                                    addMessage(157, unitX[0], unitY[0] - 3584);
                                    break;
                                }
                            }
                            // step aside if another character stands on the same tile
                            for (byte other = 0; other < 3; other++) {
                                if (idx != other) {
                                    if (ammo[other] < 1) {
                                        // The scan stops at the first fallen character, so
                                        // characters after it are not checked.
                                        break;
                                    }
                                    if (unitCol[other] == unitCol[idx] && unitRow[other] == unitRow[idx]) {
                                        int stuck = 1;
                                        // The 3x3 scan runs row by row from dy -1 and takes the
                                        // first movable tile, and dy = 3 also ends the outer loop.
                                        // The centre tile is part of the scan and moveTo ignores
                                        // the current tile, so reaching the centre first leaves
                                        // the character in place with stuck cleared.
                                        for (byte dy = -1; dy < 2; dy++) {
                                            byte dx = -1;
                                            while (dx < 2) {
                                                if (!isWalkable(unitCol[idx] + dx, unitRow[idx] + dy, true)) {
                                                    dx++;
                                                    continue;
                                                }
                                                moveTo(idx, (byte) (unitCol[idx] + dx), (byte) (unitRow[idx] + dy), false);
                                                dy = 3;
                                                stuck = 0;
                                                break;
                                            }
                                        }
                                        if (stuck != 0) {
                                            playerOrders[idx] = 0;
                                            moveBesideLeader(idx);
                                        }
                                    }
                                }
                            }
                            if (chaseTarget[idx] != -1) {
                                unitDir[idx] = directionBetween(unitCol[idx], unitRow[idx], enemyCol[chaseTarget[idx]], enemyRow[chaseTarget[idx]]);
                            }
                        } else {
                            currentDir[idx] = directionBetween(unitCol[idx], unitRow[idx], pathCols[idx][pathIndex[idx]], pathRows[idx][pathIndex[idx]]);
                            if (chaseTarget[idx] != -1) {
                                unitDir[idx] = directionBetween(unitCol[idx], unitRow[idx], enemyCol[chaseTarget[idx]], enemyRow[chaseTarget[idx]]);
                            } else {
                                unitDir[idx] = currentDir[idx];
                            }
                        }
                    }
                    // Terrain 0 is anything else. getTileType 8 or tile 804 select the others: 794
                    // and 804 give 1, 793 gives 2, and any other tile gives 3. Non-zero terrain
                    // halves speed and shifts moveBesideLeader's target one tile on both axes.
                    if (getTileType(unitCol[idx], unitRow[idx]) != 8 && getTileCode(unitCol[idx], unitRow[idx]) != 804) {
                        memberTerrain[idx] = 0;
                    } else {
                        int tile = getTileCode(unitCol[idx], unitRow[idx]);
                        if (tile != 794 && tile != 804) {
                            if (tile == 793) {
                                memberTerrain[idx] = 2;
                            } else {
                                memberTerrain[idx] = 3;
                            }
                        } else {
                            memberTerrain[idx] = 1;
                        }
                    }
                    unitX[idx] = moveFixedX;
                    unitY[idx] = moveFixedY;
                    memberPixelX[idx] = moveFixedX >> 8;
                    memberPixelY[idx] = moveFixedY >> 8;
                    // No net movement, as when pinned against a blocked tile, ends the move.
                    if (unitX[idx] == startX && unitY[idx] == startY) {
                        memberMoving[idx] = false;
                    }
                    if (updateCamera()) {
                        repaintMoved(camera[2], camera[3], camera[0], camera[1]);
                    }
                }
                // Companions react once the leader enters a new tile. Those not in follow mode 1
                // and not engaged regroup beside the leader. Otherwise a lineCost of 99 also sends
                // them beside the leader, and if not engaged they head for the target.
                if (crossed != 0 && idx != 0) {
                    if (playerOrders[idx] != 0) {
                        playerOrders[idx] = 0;
                    }
                    if (engagedFlag[idx] != 1 && !firingMode[idx]) {
                        moveBesideLeader(idx);
                        if (playerOrders[idx] == 2) {
                            addMessage(157, unitX[0], unitY[0] - 3584);
                        }
                    } else if (lineCost(unitCol[idx], unitRow[idx], unitCol[0], unitRow[0], (byte) 4, false) == 99) {
                        moveBesideLeader(idx);
                    } else if (!firingMode[idx]) {
                        approachTarget(idx);
                    }
                }
                // Items update once per living character per frame, and not at all once the leader
                // has fallen.
                if (enemyCount > 0 && ammo[0] > 0) {
                    updateSquadMember(delta, idx);
                }
            }
        }
        // The toggle is handled once per frame, after all characters have moved.
        if (actionPressed) {
            actionPressed = false;
            firingMode[0] = !firingMode[0];
            burstShotsLeft[0] = 2;
            muzzleFlashTimer[0] = 0;
            if (MenuCanvas.enableDebug && firingMode[0]) {
                TextUtil.playSound(randomRange(0, 1) == 0 ? 46 : 49, 0);
            }
            // With a leader target and a control mode other than 1, toggling engages or releases
            // the whole group. Otherwise the leader is forced engaged with anim state 1.
            if (chaseTarget[0] != -1 && targetKind != 1) {
                lockedAimTimer = aimTimer;
                if (firingMode[0]) {
                    for (byte idx = 0; idx < 3; idx++) {
                        engagedFlag[idx] = 1;
                        if (idx != 0 && !firingMode[idx]) {
                            // Staggers the companions' starts: 400 for companion 1 and 800 for
                            // companion 2.
                            shotCooldown[idx] = idx * 400;
                            approachTarget(idx);
                        }
                    }
                } else {
                    for (byte idx = 0; idx < 3; idx++) {
                        engagedFlag[idx] = 0;
                        if (idx != 0) {
                            firingMode[idx] = false;
                            muzzleFlashTimer[idx] = 0;
                            moveBesideLeader(idx);
                        }
                    }
                }
            } else {
                firingMode[0] = true;
                burstShotsLeft[0] = 1;
                muzzleFlashTimer[0] = 0;
            }
        }
    }

    private static boolean enterTile(int delta, byte idx, int tx, int ty) {
        if (triggerObjectsAt(idx, tx, ty)) {
            return true;
        }
        if (idx == 0) {
            // the leader reaching a fallen companion starts a rescue
            for (byte other = 1; other < 3; other++) {
                // A rescue needs a charge left. The loop does not stop early, so if both
                // companions lie on this tile, pendingActionB ends as 2.
                if (ammo[other] < 1 && tx == unitCol[other] && ty == unitRow[other] && meterAmmo > 0) {
                    pendingActionB = other;
                    slotChanged = true;
                    slotOrder[1] = 1;
                    buildMenu();
                }
            }
            for (int item = 0; item < enemyCount; item++) {
                // An item counts when it is alive, not in state 3, either past states 0 and 1 or
                // in mode 4, and within 28 pixels (one tile) of the candidate position on both
                // axes. Only the first such item is handled.
                if (enemyHealth[item] >= 1 && (enemyAlertState[item] != 1 && enemyAlertState[item] != 0 || enemyMode[item] == 4) && enemyAlertState[item] != 3
                        && Math.abs((moveFixedX >> 8) - enemyPixelX[item]) < 28 && Math.abs((moveFixedY >> 8) - enemyPixelY[item]) < 28) {
                    if (enemyAlertState[item] != 2 && enemyMode[item] == 4) {
                        enemyAlertState[item] = 2;
                        enemyMode[item] = 0;
                        releaseTarget(item);
                        if (chaseTarget[0] == item) {
                            chaseTarget[0] = -1;
                            firingMode[0] = false;
                        }
                    }
                    if (enemyAlertState[item] == 2) {
                        // The 3000 timer starts only when the item newly becomes active. Stepping
                        // back onto the active item keeps its running countdown, which
                        // updateCharacters lowers by delta.
                        if (item != countdownEnemy) {
                            enemyTimer[item] = 3000;
                        }
                        countdownEnemy = item;
                    }
                    // Returning true makes updateCharacters end the frame, even when the item did
                    // not become active.
                    return true;
                }
            }
        }
        return false;
    }

    private static void gatherCompanions() {
        int any = 0;
        for (byte idx = 0; idx < 3; idx++) {
            if (idx != 0 && ammo[idx] >= 1) {
                int found = 0;
                byte tx = 0;
                byte ty = 0;
                byte step = 1;
                while (step < 4) {
                    // Distances from the leader are idx + 1 + step, so 3–5 for companion 1 and 4–6
                    // for companion 2. The walk stops at the first blocked tile or at step 3 and
                    // settles one tile closer. For example, companion 1 blocked at distance 3
                    // takes distance 2.
                    byte dist = (byte) (idx + 1 + step);
                    tx = (byte) (unitCol[0] + dirDeltaX[gatherDir] * dist);
                    ty = (byte) (unitRow[0] + dirDeltaY[gatherDir] * dist);
                    // A lineCost of 99 skips this companion without moving it.
                    if (lineCost(tx, ty, unitCol[idx], unitRow[idx], (byte) 3, true) == 99) {
                        break;
                    }
                    if (isWalkable(tx, ty, false) && step != 3) {
                        step++;
                        continue;
                    }
                    tx = (byte) (unitCol[0] + dirDeltaX[gatherDir] * (dist - 1));
                    ty = (byte) (unitRow[0] + dirDeltaY[gatherDir] * (dist - 1));
                    found = 1;
                    break;
                }
                if (found != 0) {
                    moveTo(idx, tx, ty, false);
                    // Task 2 marks a gather move. On arrival without a target the companion lines
                    // up beside the leader and emote 157 shows.
                    playerOrders[idx] = 2;
                    any = 1;
                }
            }
        }
        if (any != 0) {
            addMessage(158, unitX[0], unitY[0] - 3584);
        }
    }

    public static void moveBesideLeader(byte idx) {
        if (idx == 0) {
            return;
        }
        byte leaderX = unitCol[0];
        byte leaderY = unitRow[0];
        byte tx = 0;
        byte ty = 0;
        int found = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
            byte dir;
            if (idx == 1) {
                // The nested condition gives offset 3 for companion 1 and 5 for companion 2 on the
                // first attempt, and 4 on later attempts.
                dir = wrapDirection(currentDir[0], (byte) (attempt == 0 ? attempt == 1 ? 2 : 3 : 4));
            } else {
                dir = wrapDirection(currentDir[0], (byte) (attempt == 0 ? attempt == 1 ? 3 : 5 : 4));
            }
            tx = (byte) (leaderX + dirDeltaX[dir] + (memberTerrain[idx] == 0 ? 0 : 1));
            ty = (byte) (leaderY + dirDeltaY[dir] + (memberTerrain[idx] == 0 ? 0 : 1));
            if (isWalkable(tx, ty, true)) {
                // attempt = 3 ends the loop at the first movable tile.
                attempt = 3;
                found = 1;
            }
        }
        if (found != 0) {
            // Skip the move when the spot is farther from the leader than the companion already
            // is, on both axes.
            if (Math.abs(tx - leaderX) > Math.abs(unitCol[idx] - leaderX) && Math.abs(ty - leaderY) > Math.abs(unitRow[idx] - leaderY)) {
                return;
            }
            moveTo(idx, tx, ty, false);
        }
    }

    private static void moveTo(byte idx, byte tx, byte ty, boolean avoidItems) {
        // Nothing happens when the character already stands on the target or the target is not
        // movable. memberMoveState and moving change only if storePath succeeds.
        if ((unitCol[idx] != tx || unitRow[idx] != ty) && isWalkable(tx, ty, true)) {
            if (avoidItems) {
                for (int item = 0; item < enemyCount; item++) {
                    // With avoidItems, a tile holding a live item not in state 2 or 3 is refused.
                    if (enemyHealth[item] >= 1 && enemyAlertState[item] != 3 && enemyAlertState[item] != 2 && enemyCol[item] == tx && enemyRow[item] == ty) {
                        return;
                    }
                }
            }
            findPath(unitCol[idx], unitRow[idx], tx, ty);
            if (storePath(idx, 0, tx, ty)) {
                memberMoveState[idx] = 2;
                memberMoving[idx] = true;
            }
        }
    }

    private static void approachTarget(byte idx) {
        // A companion without its own target takes the leader's.
        if (chaseTarget[idx] == -1) {
            chaseTarget[idx] = chaseTarget[0];
        }
        if (chaseTarget[idx] != -1) {
            short item = chaseTarget[idx];
            int done = 0;
            byte tries = 0;
            do {
                if (done != 0) {
                    return;
                }
                byte tx;
                byte ty;
                // pick a random tile near the target, on the side the leader faces
                if (chaseTarget[idx] == chaseTarget[0]) {
                    byte leaderFacing = unitDir[0];
                    // By the dirDeltaX/dirDeltaY table, facing 0, 1 or 7 picks a tile 1–2 rows lower in y than
                    // the target. Facing 6 goes 1–2 columns lower in x, facing 2 goes 1–2 columns
                    // higher, and the rest go 1–2 rows higher in y.
                    if (leaderFacing != 0 && leaderFacing != 7 && leaderFacing != 1) {
                        if (leaderFacing == 6) {
                            tx = (byte) (enemyCol[item] - randomRange(1, 2));
                            ty = (byte) (enemyRow[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        } else if (leaderFacing == 2) {
                            tx = (byte) (enemyCol[item] + randomRange(1, 2));
                            ty = (byte) (enemyRow[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        } else {
                            tx = (byte) (enemyCol[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                            ty = (byte) (enemyRow[item] + randomRange(1, 2));
                        }
                    } else {
                        tx = (byte) (enemyCol[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        ty = (byte) (enemyRow[item] - randomRange(1, 2));
                    }
                } else {
                    tx = (byte) (enemyCol[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                    ty = (byte) (enemyRow[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                }
                // A lineCost of 99 abandons the approach entirely, without the fallback beside the
                // leader.
                if (lineCost(tx, ty, unitCol[idx], unitRow[idx], (byte) 3, true) == 99) {
                    return;
                }
                if (isClearForEnemy(idx, tx, ty)) {
                    moveTo(idx, tx, ty, true);
                    return;
                }
                tries++;
            } while (tries <= 3);
            moveBesideLeader(idx);
            return;
        }
        moveBesideLeader(idx);
    }

    private static final boolean isDiagonal(byte dir) {
        // Odd direction indices are the ones where both dirDeltaX and dirDeltaY are non-zero.
        return dir == 5 || dir == 3 || dir == 7 || dir == 1;
    }

    private static void updateSquadMember(int elapsed, byte member) {
        if (playerOrders[member] == 1) {
            return;
        }
        if (firingMode[member]) {
            muzzleFlashTimer[member] += elapsed;
            // muzzleFlashTimer wraps at 160, and the cooldown is clamped so that exactly 0 means ready to
            // fire.
            if (muzzleFlashTimer[member] >= 160) {
                muzzleFlashTimer[member] = 0;
            }
            shotCooldown[member] -= elapsed;
            if (shotCooldown[member] <= 0) {
                shotCooldown[member] = 0;
            }
        }
        clearCandidates();
        int scanCount = 0;
        short[] reachableEnemies = new short[enemyCount];
        byte enemyCandidates = 0;
        byte fleeingCandidates = 0;
        for (short enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHealth[enemy] >= 0 && enemyAlertState[enemy] != 3 && isTileRevealed(enemyCol[enemy], enemyRow[enemy])
                    && viewConeCell(unitCol[member], unitRow[member], enemyCol[enemy], enemyRow[enemy], unitDir[member], member, false) == 1) {
                byte distance = lineCost(unitCol[member], unitRow[member], enemyCol[enemy], enemyRow[enemy], (byte) 3, false);
                if (distance != 99) {
                    // Fleeing enemies (state 2) and stunned enemies (behavior 4) become kind 1 and
                    // are kept out of reachableEnemies, so other members never pick them.
                    if (enemyAlertState[enemy] != 2 && enemyMode[enemy] != 4) {
                        addCandidate((byte) 0, distance, enemy);
                        reachableEnemies[enemyCandidates] = enemy;
                        enemyCandidates++;
                    } else {
                        addCandidate((byte) 1, distance, enemy);
                        fleeingCandidates++;
                    }
                }
            }
        }
        byte tileCandidates = 0;
        byte buildingCandidates = 0;
        if (member == 0) {
            // Only the leader scans nearby destructible tiles and buildings
            for (int row = unitRow[0] - 3 - 2; row < unitRow[0] + 3 + 2; row++) {
                for (int col = unitCol[0] - 3 - 2; col < unitCol[0] + 3 + 2; col++) {
                    if (col >= 0 && row >= 0 && col < mapWidth && row + 1 < mapHeight && tileFlags[row][col] != -1 && isTileRevealed((byte) col, (byte) row)) {
                        int object = getTileIndex((byte) col, (byte) row);
                        if (object >= 0 && tileTypes[object] == 7) {
                            // The distance is measured to the tile one step from the target toward
                            // the squad, so a reachable neighbouring tile is enough. On a wall
                            // tile only the row is stepped.
                            int dx = unitCol[member] - col;
                            int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                            if (isClimbable((byte) col, (byte) row)) {
                                stepX = 0;
                            }
                            int dy = unitRow[member] - row;
                            int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                            byte distance = lineCost(unitCol[member], unitRow[member], (byte) (col + stepX), (byte) (row + stepY), (byte) 4, false);
                            if (distance != 99) {
                                // A tile id is encoded as row * mapWidth + col and decoded with %
                                // and /, so it must fit in a short.
                                addCandidate((byte) 2, distance, row * mapWidth + col);
                                tileCandidates++;
                            }
                        }
                    }
                }
            }
            for (int n = 0; n < drawnObjectCount; n++) {
                int building = drawnObjectIds[n] & 0xff;
                if (objectTable[building][6] == 12 && (objectTable[building][4] & 2) != 0 && (objectTable[building][4] & 0x10) == 0) {
                    byte buildingCol = (byte) (objectTable[building][0] & 0xff);
                    byte buildingRow = (byte) (objectTable[building][1] & 0xff);
                    if (viewConeCell(unitCol[member], unitRow[member], buildingCol, buildingRow, unitDir[member], member, false) == 1) {
                        byte distance = lineCost(unitCol[member], unitRow[member], buildingCol, buildingRow, (byte) 3, false);
                        if (distance != 99) {
                            addCandidate((byte) 3, distance, building);
                            buildingCandidates++;
                        }
                    }
                }
            }
        }
        int total = enemyCandidates + fleeingCandidates + tileCandidates + buildingCandidates;
        if (member == 0 && targetCycleStep != 0) {
            retargetDelay = 0;
            if (total >= 4) {
                total = 4;
            }
            queueStart += targetCycleStep;
            targetCycleStep = 0;
            // Wraps the cycle index into the stored range, since only four candidates are kept and
            // total is capped at 4. For example, with total 3, stepping forward from 2 gives 3,
            // which wraps to 0, and stepping back from 0 gives -1, which wraps to 2. A total of 0
            // always yields 0.
            queueStart = queueStart <= total - 1 && total != 0 ? queueStart < 0 ? (byte) (total - 1) : queueStart : (byte) 0;
        } else if (member == 0 && targetCycleStep == 0 && total <= queueStart && retargetDelay <= 0) {
            queueStart = 0;
        }
        int hasTarget = 1;
        if (member == 0) {
            targetTileCell = -1;
            targetBuildingIndex = -1;
            chaseTarget[member] = -1;
            // After the leader's target dies, targeting pauses for 500 ms, so the leader does not
            // retarget at once.
            if (retargetDelay > 0) {
                hasTarget = 0;
                retargetDelay -= elapsed;
            } else {
                short chosen = nextCandidate();
                if (chosen == -1) {
                    hasTarget = 0;
                } else if (targetKind != 0 && targetKind != 1) {
                    if (targetKind == 2) {
                        targetTileCell = chosen;
                        if (!memberMoving[member]) {
                            faceTile((byte) (targetTileCell % mapWidth), (byte) (targetTileCell / mapWidth));
                        }
                    } else if (targetKind == 3) {
                        targetBuildingIndex = chosen;
                        if (!memberMoving[member]) {
                            faceTile((byte) (objectTable[targetBuildingIndex][0] & 0xff), (byte) (objectTable[targetBuildingIndex][1] & 0xff));
                        }
                    }
                } else {
                    chaseTarget[member] = chosen;
                    // The leader turns toward an enemy target only when it is kind 1, a fleeing or
                    // stunned enemy.
                    if (!memberMoving[member] && targetKind != 0) {
                        faceTile(enemyCol[chaseTarget[member]], enemyRow[chaseTarget[member]]);
                    }
                }
            }
        } else {
            hasTarget = 1;
            if (enemyCandidates == 0) {
                chaseTarget[member] = -1;
                hasTarget = 0;
            } else {
                // Other members take the first reachable enemy in enemy index order, not the
                // nearest one, and they only take kind 0 enemies.
                chaseTarget[member] = reachableEnemies[0];
            }
        }
        if (member == 0 && chaseTarget[member] != -1) {
            int dx = Math.abs(unitX[member] - enemyFixedX[chaseTarget[member]]);
            int dy = Math.abs(unitY[member] - enemyFixedY[chaseTarget[member]]);
            // isqrt of the squared distance gives the distance in position units, and the shift by
            // 8 drops the fraction. Example: a distance of 100 resets aimTimer to 1000 - (200 -
            // 84) * 3 = 652, a distance of 42 gives exactly 1000, and beyond about 208 the result
            // is negative, so it resets again on the next update.
            int distance = isqrt(dx * dx + dy * dy) >> 8;
            aimTimer -= elapsed;
            if (aimTimer < 0) {
                aimTimer = 1000 - ((distance << 1) - 84) * 3;
            }
        }
        if (member != 0 && hasTarget == 0) {
            chaseTarget[member] = -1;
            engagedFlag[member] = 0;
            if (member != 0 && firingMode[0] && chaseTarget[0] != -1 && memberMoveState[member] != 2) {
                approachTarget(member);
            }
        } else if (member != 0 && hasTarget == 1 && !firingMode[member] && (attackingFlags[chaseTarget[member]] || firingMode[0])) {
            firingMode[member] = true;
            muzzleFlashTimer[member] = 0;
            burstShotsLeft[member] = 2;
        }
        if (!firingMode[0]) {
            lockedAimTimer = 1000;
        }
        // The leader fires normal bursts only at kind 0 targets. Kinds 1 to 3 go to the next
        // branch, which resolves them in a single hit. targetKind is shared state set by the
        // leader's selection, so the other members skip that test.
        if (firingMode[member] && shotCooldown[member] == 0 && chaseTarget[member] != -1 && (targetKind == 0 || member != 0)) {
            burstShotsLeft[member]--;
            if (burstShotsLeft[member] <= 0) {
                firingMode[member] = false;
            }
            shotCooldown[member] = 250;
            short target = chaseTarget[member];
            int hitSlot = -1;
            int damage;
            // Sharing a tile with the target always uses the top damage tier.
            if (unitCol[member] == enemyCol[target] && unitRow[member] == enemyRow[target]) {
                damage = randomRange(damageLow[4], damageHigh[4]);
            } else {
                // With lockedAimTimer at 1000 this gives 0, the lowest damage tier. For example,
                // lockedAimTimer 199 gives 1000 / 200 = 5, which becomes 4 after the decrement, a
                // 10..12 range. Moving or cover halves that to 2, a 5..7 range. The cap and
                // decrement keep the index within 0..4 for damageLow and damageHigh.
                int accuracy = 1000 / (lockedAimTimer + 1);
                if (accuracy > 5) {
                    accuracy = 5;
                }
                if (accuracy > 0) {
                    accuracy--;
                }
                if (memberMoving[member] || enemyWalking[target]) {
                    accuracy >>= 1;
                }
                // When the leader is not firing, members only deal chip damage of 0 to 2 plus a
                // quarter of their bonus.
                if (!firingMode[0]) {
                    damage = randomRange(0, 2 + (firepowerRank[member] >> 2));
                } else {
                    damage = randomRange(damageLow[accuracy], damageHigh[accuracy] + firepowerRank[member]);
                }
            }
            // Damage reduced to 0 or less counts as a miss and lands on a nearby tile instead.
            int dealt = damage - (bonusDamage ? 1 : 0);
            if (dealt > 0) {
                damageEnemy(target, dealt);
                // killEnemy has already cleared every chaseTarget that pointed here, and the early
                // return keeps a dead enemy from being alerted below.
                if (enemyHealth[target] <= 0) {
                    return;
                }
            } else {
                missNear(enemyCol[target], enemyRow[target]);
            }
            if (enemyAlertState[target] != 1) {
                alertEnemy(target, member, true, true);
            }
        } else if (member == 0 && retargetDelay <= 0 && burstShotsLeft[member] > 0 && hasTarget == 1 && firingMode[member] && targetKind != 0) {
            burstShotsLeft[member] = 0;
            shotCooldown[member] = 250;
            muzzleFlashTimer[member] = 160;
            switch (targetKind) {
                case 1:
                    killEnemy(chaseTarget[0]);
                    break;
                case 2:
                    {
                        short tile = targetTileCell;
                        hitTile(tile % mapWidth, tile / mapWidth);
                        // Advances the cycle to the next candidate on the following update,
                        // because this target is spent.
                        targetCycleStep = 1;
                        break;
                    }
                case 3:
                    {
                        short building = targetBuildingIndex;
                        hitTile(objectTable[building][0] & 0xff, objectTable[building][1] & 0xff);
                        // Clearing flag bit 2 removes the building from future scans, which
                        // require that bit. Enemies tied to it lose the link.
                        objectTable[building][4] &= ~2;
                        recordObjectiveEvent((byte) 11);
                        for (int enemy = 0; enemy < enemyCount; enemy++) {
                            if (targetBuilding[enemy] == building) {
                                targetBuilding[enemy] = -1;
                            }
                        }
                        targetCycleStep = 1;
                        break;
                    }
                default:
                    break;
            }
            clearCandidates();
        } else {
            if (member == 0 && burstShotsLeft[member] > 0 && hasTarget == 0 && firingMode[member]) {
                // Nothing in sight: spray a few shots ahead of the leader
                burstShotsLeft[member]--;
                shotCooldown[member] = 250;
                muzzleFlashTimer[member] = 160;
                // Tries up to four random spread offsets in the facing direction and hits the
                // first reachable tile. Blast type 3 only alerts and never stuns. The method
                // returns either way, so the target-clearing code below is skipped.
                for (byte attempt = 0; attempt < 4; attempt++) {
                    byte col = unitCol[member];
                    byte row = unitRow[member];
                    byte spread = (byte) randomRange(0, 2);
                    byte shotCol = (byte) (col + moveOffsetX[unitDir[member]][spread]);
                    byte shotRow = (byte) (row + moveOffsetY[unitDir[member]][spread]);
                    if (shotCol >= 0 && shotCol < mapWidth && shotRow >= 0 && shotRow + 1 < mapHeight
                            && lineCost(unitCol[member], unitRow[member], shotCol, (byte) (shotRow + 1), (byte) 3, false) != 99) {
                        hitTile(shotCol, shotRow);
                        applyBlast(shotCol, shotRow, (byte) 3);
                        return;
                    }
                }
                return;
            }
            if (chaseTarget[member] == -1) {
                firingMode[member] = false;
                muzzleFlashTimer[member] = 0;
            } else if (member == 0 && firingMode[member] && targetKind != 0) {
                burstShotsLeft[member]--;
                if (burstShotsLeft[member] <= 0) {
                    queueStart = 0;
                    firingMode[member] = false;
                }
            }
        }
    }

    /**
     * The leader turns toward the tile, and members with no target of their own copy the leader's
     * direction.
     */
    private static void faceTile(byte col, byte row) {
        byte direction = directionBetween(unitCol[0], unitRow[0], col, row);
        unitDir[0] = direction;
        for (byte member = 0; member < 3; member++) {
            if (chaseTarget[member] == -1) {
                unitDir[member] = unitDir[0];
            }
        }
    }

    // Keeps the four nearest candidates sorted by distance, ignoring duplicates
    private static boolean addCandidate(byte kind, byte distance, int id) {
        for (byte slot = 0; slot < 4; slot++) {
            for (byte other = 0; other < 4; other++) {
                if (queueKind[other] == kind && queueIds[other] == id) {
                    return false;
                }
            }
            if (queuePriority[slot] >= distance) {
                if (slot < 3) {
                    for (byte shift = 3; shift > slot; shift--) {
                        queuePriority[shift] = queuePriority[shift - 1];
                        queueKind[shift] = queueKind[shift - 1];
                        queueIds[shift] = queueIds[shift - 1];
                    }
                }
                queuePriority[slot] = distance;
                queueKind[slot] = kind;
                queueIds[slot] = id;
                return true;
            }
        }
        return false;
    }

    private static short nextCandidate() {
        for (byte slot = queueStart; slot < 4; slot++) {
            if (queueIds[slot] > -1) {
                targetKind = queueKind[slot];
                return (short) queueIds[slot];
            }
        }
        targetKind = -1;
        return -1;
    }

    private static void clearCandidates() {
        for (byte slot = 0; slot < 4; slot++) {
            queueKind[slot] = -1;
            queueIds[slot] = -1;
            // Distance 99 matches the unreachable value, so any reachable candidate sorts ahead of
            // an empty slot.
            queuePriority[slot] = 99;
        }
    }

    private static final void missNear(byte col, byte row) {
        byte offsetA = (byte) randomRange(-1, 1);
        byte offsetB = (byte) randomRange(-1, 1);
        // Only an offset of (0,0) gives a sum of 0 and is moved to (1,0); (-1,1) becomes (1,1);
        // (1,-1) keeps its sum of 0 and stays. So a miss never lands on the target's own tile.
        if (offsetA + offsetB == 0) {
            offsetA = 1;
        }
        byte hitCol;
        byte hitRow;
        if (randomRange(0, 2) == 1) {
            hitCol = (byte) (col + offsetA);
            hitRow = (byte) (row + offsetB);
        } else {
            hitCol = (byte) (col + offsetB);
            hitRow = (byte) (row + offsetA);
        }
        if (hitCol >= 0 && hitCol < mapWidth && hitRow >= 0 && hitRow < mapHeight) {
            hitTile(hitCol, hitRow);
        }
    }

    private static final void damageSquadMember(byte member, int damage) {
        // Level 1 halves the damage, and the training level 0 ignores damage entirely. Outside cursor
        // 0, health can drop below 1 while the member stays alive.
        if (MenuCanvas.selectedLevel == 1) {
            damage >>= 1;
        }
        if (MenuCanvas.selectedLevel == 0) {
            return;
        }
        ammo[member] -= damage;
        spawnBurst(unitX[member], unitY[member], (byte) 6, 360, 3, 0, 10);
        if (ammo[member] < 1 && cursor == 0) {
            onFire[member] = false;
            burnTicks[member] = 0;
            recordObjectiveEvent((byte) 10);
            if (member == 0) {
                onLeaderDown();
            }
        }
    }

    private static final void onLeaderDown() {
        firingMode[0] = false;
        burstShotsLeft[0] = 0;
        muzzleFlashTimer[0] = 0;
        if (MenuCanvas.enableDebug) {
            TextUtil.playSound(50, 1);
        }
        setState((byte) 3, 144);
    }

    private static void moveOffset(int elapsed, byte dir, int speed, boolean apply) {
        // Diagonal steps are scaled by 1/sqrt(2)
        int step = elapsed * (isDiagonal(dir) ? speed * 1000 / 1414 : speed) >> 5;
        moveFixedX += dirDx[dir] * step;
        moveFixedY += dirDy[dir] * step;
        if (moveFixedX < 0) {
            moveFixedX = 0;
        }
        if (moveFixedY < 0) {
            moveFixedY = 0;
        }
        if (apply) {
            snapToWall(moveFixedX, moveFixedY);
        }
    }

    private static void damageEnemy(int enemy, int damage) {
        enemyHealth[enemy] -= damage;
        enemyWasHit[enemy] = true;
        spawnBurst(enemyFixedX[enemy], enemyFixedY[enemy], (byte) 6, 360, 3, 0, 10);
        if (enemyHealth[enemy] <= 0) {
            killEnemy(enemy);
        }
    }

    private static void killEnemy(int enemy) {
        if (enemy == -1) {
            return;
        }
        // A health of -1 marks the enemy dead. The scans test health >= 0 or >= 1, so this also
        // stops further targeting.
        enemyHealth[enemy] = -1;
        if (enemyAlertState[enemy] != 1 && enemyAlertState[enemy] != 0) {
            recordObjectiveEvent((byte) 4);
        } else {
            recordObjectiveEvent((byte) 2);
        }
        if (MenuCanvas.selectedLevel == 3 && enemyKind[enemy] == 4) {
            setState((byte) 3, 156);
        }
        releaseTarget(enemy);
        // Grouped enemies use reason 1, the whole-group flee check.
        if (enemyGroup[enemy] != -1) {
            tryPanic(enemy, (byte) 1);
        }
        if (enemy == chaseTarget[0]) {
            retargetDelay = 500;
        }
        for (byte member = 0; member < 3; member++) {
            if (enemy == chaseTarget[member]) {
                chaseTarget[member] = -1;
                engagedFlag[member] = 0;
                if (member != 0 && chaseTarget[0] != -1) {
                    approachTarget(member);
                }
            }
        }
    }

    private static void tryPanic(int enemy, byte reason) {
        // Types 6, 4 and 3 never panic, and reason -1 is ignored, which covers blast type 3.
        if (enemyKind[enemy] != 6 && enemyKind[enemy] != 4 && enemyKind[enemy] != 3 && reason != -1) {
            if (reason == 1) {
                // A group that has lost most of its members may flee as a whole
                byte groupSize = 0;
                byte groupActive = 0;
                for (int other = 0; other < enemyCount; other++) {
                    if (enemyGroup[other] == enemyGroup[enemy]) {
                        groupSize++;
                        if (enemyHealth[other] > 0 && enemyAlertState[other] != 2 && enemyAlertState[other] != 3) {
                            groupActive++;
                        }
                    }
                }
                // groupSize still counts dead and fleeing members. For example, one active member
                // left in a group of 4 is 25%, so the group may flee, with panicChance[1] giving a
                // 50% chance. A lone survivor always qualifies.
                if ((groupActive == 1 || groupActive * 100 / groupSize < 34) && randomRange(0, 99) < panicChance[reason]) {
                    for (int other = 0; other < enemyCount; other++) {
                        if (enemyKind[other] != 6 && enemyKind[other] != 4 && enemyKind[other] != 3 && enemyGroup[other] == enemyGroup[enemy] && enemyHealth[other] > 0
                                && enemyAlertState[other] != 3) {
                            enemyAlertState[other] = 2;
                            releaseTarget(other);
                            if (chaseTarget[0] == other) {
                                chaseTarget[0] = -1;
                                // If the leader's target flees, the leader stops firing so it does
                                // not keep a stale target.
                                firingMode[0] = false;
                            }
                        }
                    }
                }
            } else if (randomRange(0, 99) < panicChance[reason]) {
                enemyAlertState[enemy] = 2;
                releaseTarget(enemy);
                if (chaseTarget[0] == enemy) {
                    chaseTarget[0] = -1;
                }
            }
            return;
        }
    }

    private static void applyBlast(byte col, byte row, byte blastType) {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHealth[enemy] >= 1 && enemyAlertState[enemy] != 3 && enemyAlertState[enemy] != 2 && isTileRevealed(enemyCol[enemy], enemyRow[enemy])) {
                int dx = enemyCol[enemy] - col;
                int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                int dy = enemyRow[enemy] - row;
                int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                // The distance is measured from the enemy to the blast tile stepped one toward it,
                // and 99 means unreachable.
                byte distance = lineCost(enemyCol[enemy], enemyRow[enemy], (byte) (col + stepX), (byte) (row + stepY), (byte) 3, false);
                if (distance != 99) {
                    // Blast type 3 has a stun range of -99, so it never stuns and only alerts.
                    if (distance <= stunRange[blastType]) {
                        tryPanic(enemy, blastPanicReason[blastType]);
                        // An enemy that just fled is not stunned. A stunned enemy gets behavior 4,
                        // which later makes it a kind 1 candidate, and any squad member firing at
                        // it stops.
                        if (enemyAlertState[enemy] != 2) {
                            alertCooldown[enemy] = 2000;
                            enemyWalking[enemy] = false;
                            attackingFlags[enemy] = false;
                            enemyAlertState[enemy] = 1;
                            enemyMode[enemy] = 4;
                            enemyTimer[enemy] = 1000;
                            enemyTurnCount[enemy] = 0;
                            for (byte member = 0; member < 3; member++) {
                                if (chaseTarget[member] == enemy && firingMode[member]) {
                                    firingMode[member] = false;
                                }
                            }
                            if (isTileRevealed(enemyCol[enemy], enemyRow[enemy]) && enemyKind[enemy] != 6 && randomRange(0, 2) == 0) {
                                // 3584 is 14 << 8, an upward offset in position units.
                                addMessage(147 + randomRange(0, 4), enemyFixedX[enemy], enemyFixedY[enemy] - 3584);
                            }
                        }
                    } else if (distance <= alertRange[blastType]) {
                        // For blast type 3 the alert point is stored in slot 0, and the enemy
                        // turns toward the blast rather than being fully alerted.
                        if (blastType == 3 && enemyAlertState[enemy] != 1) {
                            playerLastX[0] = col;
                            playerLastY[0] = row;
                            enemyDir[enemy] = directionBetween(enemyCol[enemy], enemyRow[enemy], col, row);
                            enemyMode[enemy] = 1;
                            attackingFlags[enemy] = false;
                        } else if (enemyAlertState[enemy] != 1) {
                            alertEnemy(enemy, (byte) 0, true, false);
                        }
                    }
                }
            }
        }
    }

    // Looks up a 9x9 pattern cell for the offset between two tiles, rotated by direction.
    private static byte viewConeCell(byte x0, byte y0, byte x1, byte y1, byte dir, byte spare, boolean unusedFlag) {
        byte[] offsets;
        int offX;
        int offY;

        if (dir % 2 == 0) {
            offsets = viewConeStraight;
            offX = 4;
            offY = 2;
        } else {
            offsets = viewConeDiagonal;
            offX = 6;
            offY = 2;
        }

        int dx;
        int dy;

        switch (dir) {
            case 0:
                dx = x1 - x0;
                dy = y1 - y0;
                break;
            case 1:
                dx = x1 - x0;
                dy = y1 - y0;
                break;
            case 2:
                dx = y0 - y1;
                dy = x0 - x1;
                break;
            case 4:
                dx = x0 - x1;
                dy = y0 - y1;
                break;
            case 5:
                dx = x0 - x1;
                dy = y0 - y1;
                break;
            case 6:
                dx = y1 - y0;
                dy = x1 - x0;
                break;
            case 7:
                dx = x0 - x1;
                dy = y1 - y0;
                break;
            default:
                dx = x1 - x0;
                dy = y0 - y1;
                break;
        }

        int tx = dx + offX;
        int ty = dy + offY;

        return tx >= 0 && tx < 9 && ty >= 0 && ty < 9 ? offsets[ty * 9 + tx] : -1;
    }

    // Walks a Bresenham line between two tiles; returns 99 when the line is blocked.
    private static byte lineCost(byte x0, byte y0, byte x1, byte y1, byte range, boolean byUnits) {
        byte absDx = (byte) Math.abs(x0 - x1);
        byte absDy = (byte) Math.abs(y0 - y1);

        if (!byUnits && (absDx > range || absDy > range)) return 99;

        int stepX;
        int stepY;
        int dy = y1 - y0;
        int dx = x1 - x0;

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }

        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }

        int dx2 = dx << 1;
        int dy2 = dy << 1;


        if (dx2 > dy2) {
            int err = dy2 - (dx2 >> 1);
            while (x0 != x1) {
                if (err >= 0) {
                    y0 = (byte) (y0 + stepY);
                    err -= dx2;
                }

                x0 = (byte) (x0 + stepX);
                err += dy2;

                if (byUnits) {
                    if (isBlocked(x0, y0)) return 99;
                } else {
                    byte tile = getTileType(x0, y0);
                    if (tile == 1 || getOverlayType(x0, y0) == 7 || tile == 6) return 99;
                }
            }

            return (byte) (absDx + absDy * 40 / 100);
        } else {
            int err = dx2 - (dy2 >> 1);

            while (y0 != y1) {
                if (err >= 0) {
                    x0 = (byte) (x0 + stepX);
                    err -= dy2;
                }

                y0 = (byte) (y0 + stepY);
                err += dx2;

                if (byUnits) {
                    if (isBlocked(x0, y0)) return 99;
                } else {
                    if (getTileType(x0, y0) == 1 || getOverlayType(x0, y0) == 7 || getTileType(x0, y0) == 6) return 99;
                }
            }

            return (byte) (absDy + absDx * 40 / 100);
        }
    }

    private static boolean isBlocked(byte x, byte y) {
        for (int k = 0; k < fireZoneCount; k++) {
            int id = fireZoneIds[k] & 255;
            if ((objectTable[id][4] & 32) != 0) {
                byte[] row = objectTable[id];
                int x0 = row[7] & 255;
                int y0 = row[8] & 255;
                int x1 = row[9] & 255;
                int y1 = row[10] & 255;

                if (x >= x0 && y >= y0 && x <= x1 && y <= y1) return true;
            }
        }

        for (int k = 0; k < drawnObjectCount; k++) {
            int id = drawnObjectIds[k] & 255;
            byte flags = objectTable[id][4];

            if (objectTable[id][6] == 28 && (flags & 2) != 0) {
                byte x0 = objectTable[id][0];
                byte y0 = objectTable[id][1];
                byte x1 = objectTable[id][2];
                byte y1 = objectTable[id][3];

                if (x >= x0 && y >= y0 && x <= x1 && y <= y1) return true;
            }
        }

        return false;
    }

    private static final byte directionBetween(byte x0, byte y0, byte x1, byte y1) {
        if (x1 > x0) {
            return y1 > y0 ? (byte) 7 : (y1 < y0 ? (byte) 5 : (byte) 6);
        } else if (x1 < x0) {
            return y1 > y0 ? (byte) 1 : (y1 < y0 ? (byte) 3 : (byte) 2);
        } else {
            return y1 < y0 ? (byte) 4 : (byte) 0;
        }
    }

    private static final byte wrapDirection(byte bas, byte offset) {
        byte dir = (byte) (bas + offset);

        while (dir < 0 || dir > 7) {
            if (dir < 0) {
                dir = (byte) (dir + 8);
            } else {
                dir = (byte) (dir - 8);
            }
        }

        return dir;
    }

    private static void drawSquadMember(int idx) {
        int sx = toScreenCoord(memberPixelX[idx], false);
        int sy = toScreenCoord(memberPixelY[idx], true);
        int frame = ammo[idx] > frameIds.length - 1 ? frameIds.length - 1 : (ammo[idx] < 0 ? 0 : ammo[idx]);

        if (memberTerrain[idx] != 0) {
            if (memberTerrain[idx] == 2) {
                sy = toScreenCoord(unitRow[idx] * 28 + 14, true);
            } else if (memberTerrain[idx] == 1) {
                sx = toScreenCoord(unitCol[idx] * 28 + 14, false);
            }

            if (frame == -1) {
                drawGauge(sx, sy - 44, 28, 14, 6 + staminaRank[idx], ammo[idx]);
            } else {
                TextUtil.drawSprite(sx, (sy + 44) - 5, frameIds[frame]);
            }

            return;
        }

        if (frame == -1) {
            if (ammo[idx] <= 0) {
                TextUtil.drawSprite(sx, sy, 253);
            } else {
                drawGauge(sx, sy - 44, 28, 14, 6 + staminaRank[idx], ammo[idx]);
            }
        } else {
            TextUtil.drawSprite(sx, sy, frameIds[frame]);
        }

        TextUtil.drawSprite(sx, sy, 54);
        byte dir = unitDir[idx] % 2 != 0 ? (unitDir[idx] + 1 > 7 ? 0 : (byte) (unitDir[idx] + 1)) : unitDir[idx];

        if (ammo[idx] > 0) {
            int anim = memberAnimClock[idx] / 150 % 4;
            if (!memberMoving[idx]) anim = 0;
            TextUtil.drawSprite(sx, sy, baseFrames[unitDir[idx]][anim]);

            if (bonusDamage) {
                TextUtil.drawSprite(sx, sy, glowFrames[unitDir[idx]][anim]);
            }

            if (firingMode[idx] && muzzleFlashTimer[idx] > 80) {
                TextUtil.drawSprite(sx, sy, muzzleFlashFrames[unitDir[idx]]);
            }

            drawTileLine(unitCol[idx], (byte) (unitRow[idx] + 1), sx, false);
            drawTileLine((byte) (unitCol[idx] - 1), (byte) (unitRow[idx] + 1), sx, false);
            drawTileLine((byte) (unitCol[idx] + 1), (byte) (unitRow[idx] + 1), sx, false);
        } else {
            TextUtil.drawSprite(sx, sy, baseFrames[unitDir[idx]][0]);
        }
    }

    // Redraws the tiles below a sprite so that foreground tiles overlap it.
    private static void drawTileLine(byte x, byte rowStart, int centerX, boolean wide) {
        canvas.setClip(centerX - 28, 0, 56, 320);
        canvas.clipRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        byte row = -1;
        boolean more = true;

        while (more) {
            ++row;
            more = false;

            for (int side = wide ? -1 : 0; side < (wide ? 2 : 1); ++side) {
                byte tx = (byte) (x + side);
                byte ty = (byte) (rowStart + row);

                if (tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight || !isTileRevealed(tx, ty))
                    break;

                if (row < 2) {
                    boolean hasBlocker = false;

                    for (byte k = 0; k < 3 && ty + k < mapHeight; ++k) {
                        if (tiles[ty + k][tx] == findTileIndex(457) || tx > 1 && tiles[ty + k][tx - 1] == findTileIndex(457) || tx < mapWidth - 1 && tiles[ty + k][tx + 1] == findTileIndex(457)) {
                            hasBlocker = true;
                            break;
                        }
                    }

                    if (hasBlocker) break;
                }

                int code = getTileCode(tx, ty);

                if ((getTileType(tx, ty) == 1 || getTileType(tx, ty) == 5 || isClimbable(tx, ty)) && code != 746) {
                    TextUtil.drawSprite(toScreenCoord(tx * 28, false), toScreenCoord(ty * 28, true), code);
                    more = true;
                }

                for (byte k = -1; k < 2 && tx + k >= 0 && tx + k < mapWidth && ty >= 0 && ty < mapHeight && isTileRevealed((byte) (tx + k), ty); ++k) {
                    int tileId = getTileId((byte) (tx + k), ty);
                    if (tileId > 0 && tileId != 452 && tileId != 482 && tileId != 603 && tileId != 604 && tileId != 605) {
                        TextUtil.drawSprite(toScreenCoord((tx + k) * 28, false), toScreenCoord(ty * 28, true), tileId);
                        if (k == 0) more = true;
                    }
                }
            }
        }

        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
    }

    private static void drawSelection() {
        if ((chaseTarget[0] != -1 || targetTileCell != -1 || targetBuildingIndex != -1) && playerOrders[2] != 1) {
            int target = 0;

            if (targetKind != 0 && targetKind != 1) {
                if (targetKind == 3) {
                    target = targetBuildingIndex;
                } else {
                    target = targetTileCell;
                }
            } else {
                target = chaseTarget[0];
                if (chaseTarget[0] == -1 || enemyHealth[chaseTarget[0]] < 1) return;
            }

            int sx = 0;
            int sy = 0;

            switch (targetKind) {
                case 0: {
                    int sx0 = toScreenCoord(enemyPixelX[target], false);
                    int sy0 = toScreenCoord(enemyPixelY[target] - 30 + 4, true);
                    int radius = 6 + (MenuCanvas.cosValue((1000 - aimTimer << 16) / 1000 * 180 >> 16) >> 6);
                    if (memberMoving[0] || firingMode[0]) radius <<= 1;
                    if (radius > 26) radius = 26;
                    TextUtil.drawSprite(sx0 + radius, sy0, 280);
                    TextUtil.drawSprite(sx0 - radius, sy0, 283);
                    TextUtil.drawSprite(sx0, sy0 + radius, 282);
                    TextUtil.drawSprite(sx0, sy0 - radius, 281);
                    break;
                }
                case 3:
                    if (targetKind == 3) {
                        sx = toScreenCoord((objectTable[target][0] & 255) * 28 + 14, false);
                        sy = toScreenCoord((objectTable[target][1] & 255) * 28 + 14, true);
                    }
                case 1:
                    if (targetKind == 1) {
                        sx = toScreenCoord(enemyPixelX[target], false);
                        sy = toScreenCoord(enemyPixelY[target], true);
                    }

                    TextUtil.drawSprite(sx, sy, 284);
                    TextUtil.drawSprite(sx, sy, 285);
                    TextUtil.drawSprite(sx, sy, 286);
                    TextUtil.drawSprite(sx, sy, 287);
                    break;
                case 2: {
                    int sx0 = toScreenCoord(target % mapWidth * 28 + 14, false);
                    int sy0 = toScreenCoord(target / mapWidth * 28 + 14, true);
                    int tileId = getTileId((byte) (target % mapWidth), (byte) (target / mapWidth));

                    if (tileId == 738) {
                        TextUtil.drawSprite(sx0 + 28, sy0 - 28, 288);
                        TextUtil.drawSprite(sx0, sy0 - 28, 289);
                        TextUtil.drawSprite(sx0 + 28, sy0, 290);
                        TextUtil.drawSprite(sx0, sy0, 291);
                    } else if (tileId == 740) {
                        TextUtil.drawSprite(sx0, sy0 - 28, 288);
                        TextUtil.drawSprite(sx0 - 28, sy0 - 28, 289);
                        TextUtil.drawSprite(sx0, sy0, 290);
                        TextUtil.drawSprite(sx0 - 28, sy0, 291);
                    } else {
                        TextUtil.drawSprite(sx0, sy0, 288);
                        TextUtil.drawSprite(sx0, sy0, 289);
                        TextUtil.drawSprite(sx0, sy0, 290);
                        TextUtil.drawSprite(sx0, sy0, 291);
                    }
                }
            }

        }
    }

    private static void drawHud() {
        int y = trialMode ? 10 : 310;

        TextUtil.setFont(51, 0);
        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 238, y + (trialMode ? 6 : -6), 40);
        TextUtil.drawSprite(240 - TextUtil.measureString(TextUtil.getFont(), String.valueOf(cooldown), 0, 1) - 10, y, 293);

        if (levelTimerRunning && levelTimeLeft > 0) {
            drawTime(35, y, levelTimeLeft);
        }

    }

    private static void drawEnemy(int idx) {
        int sx = toScreenCoord(enemyPixelX[idx], false);
        int sy = toScreenCoord(enemyPixelY[idx], true);

        if (enemyHealth[idx] < 1) {
            switch (enemyKind[idx]) {
                case 1:
                    TextUtil.drawSprite(sx, sy, corpseFramesKind1[enemyDir[idx]]);
                    break;
                case 4:
                    TextUtil.drawSprite(sx, sy, corpseFramesKind4[enemyDir[idx]]);
                    break;
                case 5:
                default:
                    TextUtil.drawSprite(sx, sy, corpseFrames[enemyDir[idx]]);
                    break;
                case 6:
                    TextUtil.drawSprite(sx, sy, 408);
            }

            drawTileLine(enemyCol[idx], enemyRow[idx], sx, true);
            drawTileLine(enemyCol[idx], (byte) (enemyRow[idx] + 1), sx, true);
        } else {
            byte dir = enemyDir[idx] % 2 != 0 ? (enemyDir[idx] + 1 <= 7 ? (byte) (enemyDir[idx] + 1) : 0) : enemyDir[idx];

            if (enemyAlertState[idx] != 2 && enemyAlertState[idx] != 3) {
                TextUtil.drawSprite(sx, sy, 54);
                int frame = walkAnimTime[idx] / 150 % 4;
                if (!enemyWalking[idx]) frame = 0;

                switch (enemyKind[idx]) {
                    case 1:
                        TextUtil.drawSprite(sx, sy, barrelFrames[enemyDir[idx]][frame]);
                        break;
                    case 4:
                        TextUtil.drawSprite(sx, sy, topFrames[enemyDir[idx]][frame]);
                        break;
                    case 5:
                    default:
                        TextUtil.drawSprite(sx, sy, bodyFrames[enemyDir[idx]][frame]);
                        break;
                    case 6:
                        TextUtil.drawSprite(sx, sy, 407);
                }

                if (enemyMode[idx] == 4) {
                    int angle = Math.abs(enemyTimer[idx] << 16) / 1000 * 360 >> 16;
                    angle %= 360;
                    TextUtil.drawSprite(sx + (MenuCanvas.sinValue(angle) >> 5), sy + (MenuCanvas.cosValue(angle) >> 6) - 28, 442 + (angle < 180 ? 1 : 0));
                }

                drawTileLine(enemyCol[idx], (byte) (enemyRow[idx] + 1), sx, true);

                if (playerOrders[2] == 1 && idx == chaseTarget[2]) {
                    TextUtil.drawSprite(sx, sy, 381);
                }

                if (enemyMode[idx] != 4 && alertCooldown[idx] > 0) {
                    TextUtil.drawSprite(sx, sy, 69);
                }

                if (enemyAlertState[idx] == 1) {
                    drawGauge(sx, sy - 44, 28, 14, enemyKindStats[enemyKind[idx]][1] + difficulty * 3 << (MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1 && enemyKind[idx] == 4 ? 1 : 0), enemyHealth[idx]);

                    if (targetBuilding[idx] > -1 && (objectTable[targetBuilding[idx]][4] & 16) == 0) {
                        byte bx = (byte) (objectTable[targetBuilding[idx]][0] & 255);
                        byte by = (byte) (objectTable[targetBuilding[idx]][1] & 255);
                        int gx = toScreenCoord(bx * 28 + 14, false);
                        int gy = toScreenCoord(by * 28 + 14, true);
                        gy -= 37;
                        drawGauge(gx, gy, 28, 14, 3000, 3000 - buildingAttackTime[idx]);
                    }
                }

                if (attackingFlags[idx] && enemyShotTimer[idx] > 80) {
                    TextUtil.drawSprite(sx, sy, muzzleFlashFrames[enemyDir[idx]]);
                }
            } else {
                if (enemyKind[idx] != 6) {
                    if (enemyAlertState[idx] == 2) {
                        if (idx == countdownEnemy) {
                            switch (enemyKind[idx]) {
                                case 1:
                                    TextUtil.drawSprite(sx, sy, 71);
                                    break;
                                case 4:
                                    TextUtil.drawSprite(sx, sy, 108);
                                    break;
                                case 5:
                                default:
                                    TextUtil.drawSprite(sx, sy, 145);
                            }
                        } else {
                            switch (enemyKind[idx]) {
                                case 1:
                                    TextUtil.drawSprite(sx, sy, 107);
                                    break;
                                case 4:
                                    TextUtil.drawSprite(sx, sy, 144);
                                    break;
                                case 5:
                                default:
                                    TextUtil.drawSprite(sx, sy, 182);
                            }
                        }
                    } else {
                        switch (enemyKind[idx]) {
                            case 1:
                                TextUtil.drawSprite(sx, sy, 72);
                                break;
                            case 4:
                                TextUtil.drawSprite(sx, sy, 109);
                                break;
                            case 5:
                            default:
                                TextUtil.drawSprite(sx, sy, 146);
                        }
                    }
                } else {
                    TextUtil.drawSprite(sx, sy, 407);
                }

                if (idx == countdownEnemy) {
                    int arc = MenuCanvas.cosValue((enemyTimer[idx] << 16) / 3000 * 90 >> 16) % 360;
                    canvas.setColor(0);
                    canvas.fillArc(sx - 8, sy - 39, 14, 14, 0, 360);
                    canvas.setColor(43520);
                    canvas.fillArc(sx - 6, sy - 37, 10, 10, 0, arc);
                }

                drawTileLine(enemyCol[idx], (byte) (enemyRow[idx] + 1), sx, true);
            }
        }
    }

	public static final void drawGauge(int x, int y, int width, int height, int max, int value) {
		if (value <= 0)
			return;
		canvas.setColor(0);
		canvas.drawRect(x - (width >> 1), y, width, (height >> 1) - 1);
		int pct = 100 - ((max << 16) / (value << 16) * 10 >> 32);
	    if  ( pct > 80) { //green
			canvas.setColor(0x1C9B00);  
		} else if (pct > 60) {//orange
			canvas.setColor(0xFFA000);
		} else{//red
			canvas.setColor(0xAA0000);  
		}		
		// The bar width is value/max in 16.16 fixed point times (width - 1). For example, value 5,
		// max 10 and width 21 give 32768 * 20 >> 16 = 10.
		canvas.fillRect((x - (width >> 1)) + 1, y + 1, (((value << 16) / max) * (width - 1)) >> 16, (height >> 1) - 2);
	}
	
	private static final void drawThrownObject() {
		switch (throwPhase) {
			case 1: {
				int px = throwX >> 8;
				int py = throwY >> 8;
				canvas.setColor(0x222222);
				canvas.fillRect(toScreenCoord(px, false) - 1, toScreenCoord(py, true) - 1, 3, 3);
				// A shadow is drawn at the ground spot, and the sprite is raised by the current
				// height throwHeight.
				TextUtil.drawSprite(toScreenCoord(px, false) - 1, toScreenCoord((throwY - throwHeight) >> 8, true) - 1, 149);
				break;
			}
		}
	}

	private static void updateEnemyMovement(int elapsed) {
		for (int idx = 0; idx < enemyCount; idx++) {
			if (enemyHealth[idx] > 0 && enemyAlertState[idx] != 3 && enemyAlertState[idx] != 2 && isTileRevealed(enemyCol[idx], enemyRow[idx])) {
				// Only kind 6 has speed 0 in enemyKindStats. Such units never walk. They turn in
				// place, and kind 6 drops back to enemyAlertState 0.
				if (enemyKindStats[enemyKind[idx]][0] == 0) { /* kinds without speed only turn in place */
					enemyWalking[idx] = false;
					enemyTimer[idx] -= elapsed;
					if (enemyMode[idx] == 4) {
						if (enemyTimer[idx] < 0) {
							enemyTimer[idx] = 1000;
							enemyTurnCount[idx]++;
							if (enemyTurnCount[idx] > 4) {
								enemyMode[idx] = 1;
								if (enemyKind[idx] == 6) {
									enemyAlertState[idx] = 0;
								}
							}
						}
					} else if (enemyTimer[idx] < 0) {
						enemyTimer[idx] = randomRange(1250, 5000);
						byte oldDir = enemyDir[idx];
						// The direction is redrawn until it differs from the old one, so every
						// turn changes facing.
						while (oldDir == enemyDir[idx]) {
							enemyDir[idx] = (byte) randomRange(0, 7);
						}
						if (enemyKind[idx] == 6) {
							alertCooldown[idx] = 0;
							enemyAlertState[idx] = (byte) 0;
						}
					}
				} else {
					switch (enemyAlertState[idx]) {
						case 0:
							switch (enemyMode[idx]) {
								case 0:
									enemyWalking[idx] = false;
									break;
								
								case 1:
									/* WAIT */
									enemyWalking[idx] = false;
									enemyTimer[idx] -= elapsed;
									if (enemyTimer[idx] < 0) {
										enemyTimer[idx] = randomRange(1250, 5000);
										// A wanderMinCol of -1 or less means no wander box, so the
										// unit only turns. Otherwise it turns one time in four on
										// average.
										if (wanderMinCol[idx] <= -1 || randomRange(0, 3) == 3) {
											enemyMode[idx] = 1;
											byte oldDir = enemyDir[idx];
											while (oldDir == enemyDir[idx]) {
												enemyDir[idx] = (byte) randomRange(0, 7);
											}
										} else {
											byte targetX = (byte) randomRange(wanderMinCol[idx], wanderMaxCol[idx]);
											byte targetY = (byte) randomRange(wanderMinRow[idx], wanderMaxRow[idx]);
											int found = 0;
											for (byte attempt = 0; attempt < 5; attempt++) {
												// 99 from lineCost means no line. Targets must be on
												// the map, walkable, not tile type 8, and not the
												// unit's own tile.
												if (lineCost(enemyCol[idx], enemyRow[idx], targetX, targetY, (byte) 3, true) != 99 && targetX >= 0 && targetY >= 0 && targetX < mapWidth && targetY < mapHeight && isWalkable(targetX, targetY, true) && (enemyCol[idx] != targetX || enemyRow[idx] != targetY) && getTileType(targetX, targetY) != 8) {
													found = 1;
													break;
												}
												targetX = (byte) randomRange(wanderMinCol[idx], wanderMaxCol[idx]);
												targetY = (byte) randomRange(wanderMinRow[idx], wanderMaxRow[idx]);
											}
											if (found != 0) {
												findPath(enemyCol[idx], enemyRow[idx], targetX, targetY);
												if (storePath(idx, 1, targetX, targetY)) {
													enemyMode[idx] = 2;
												}
											} else {
												enemyMode[idx] = 1;
											}
										}
									}
									break;
								
								case 2: {
									/* MOVE to location */
									walkAnimTime[idx] += elapsed;
									enemyWalking[idx] = true;
									// The path is done once the index reaches its length. Reaching
									// a waypoint only advances the index, and the move waits for
									// the next update.
									if (waypointCount[idx] == waypointIndex[idx]) {
										enemyMode[idx] = 1;
										break;
									}
									byte nextX = waypointCols[idx][waypointIndex[idx]];
									byte nextY = waypointRows[idx][waypointIndex[idx]];
									if (enemyCol[idx] == nextX && enemyRow[idx] == nextY) {
										waypointIndex[idx]++;
										break;
									}
									enemyDir[idx] = directionBetween(enemyCol[idx], enemyRow[idx], nextX, nextY);
									moveUnit(idx, elapsed);
									break;
								}
								
							}
							
							break;
						
						case 1:
							switch (enemyMode[idx]) {
								case 0:
									enemyWalking[idx] = false;
									break;
								
								case 1:
									/* WAIT */
									enemyWalking[idx] = false;
									if (targetDistance[idx] != 99 && targetMember[idx] != -1) {
										// head for the assigned target
										byte slot = targetMember[idx];
										byte tx = unitCol[slot];
										byte ty = unitRow[slot];
										if (targetBuilding[idx] > -1) {
											byte bldX = (byte) (objectTable[targetBuilding[idx]][0] & 0xFF);
											byte bldY = (byte) (objectTable[targetBuilding[idx]][1] & 0xFF);
											// Beside a building, the unit stands one step back
											// from it against its facing direction.
											tx = (byte) (bldX - dirDx[enemyDir[idx]]);
											ty = (byte) (bldY - dirDy[enemyDir[idx]]);
										} else if (lineCost(enemyCol[idx], enemyRow[idx], tx, ty, (byte) 3, true) == 99 || getTileType(tx, ty) == 8) {
											enemyMode[idx] = 1;
											enemyAlertState[idx] = 0;
											enemyTimer[idx] = randomRange(1250, 5000);
											attackingFlags[idx] = false;
											break;
										}
										if (enemyCol[idx] == tx && enemyRow[idx] == ty)
											break;
										findPath(enemyCol[idx], enemyRow[idx], tx, ty);
										if (storePath(idx, 1, tx, ty)) {
											enemyMode[idx] = 2;
										}
										break;
									}
									// else
									attackingFlags[idx] = false;
									enemyTimer[idx] -= elapsed;
									if (enemyTimer[idx] < 0) {
										enemyTimer[idx] = randomRange(1250, 5000);
										enemyMode[idx] = 1;
										enemyAlertState[idx] = 0;
									}
									break;
								case 2: {
									/* MOVE */
									enemyWalking[idx] = true;
									walkAnimTime[idx] += elapsed;
									if (targetDistance[idx] != 99) {
										// Within 2 tiles of the target the unit stops and attacks.
										// Farther off it keeps moving with the attack flag set.
										if (targetDistance[idx] <= 2) {
											enemyWalking[idx] = false;
											attackingFlags[idx] = true;
											break;
										}
										attackingFlags[idx] = true;
									}
									byte nextX = waypointCols[idx][waypointIndex[idx]];
									byte nextY = waypointRows[idx][waypointIndex[idx]];
									if (enemyCol[idx] == nextX && enemyRow[idx] == nextY) {
										waypointIndex[idx]++;
										if (waypointIndex[idx] >= waypointCount[idx]) {
											enemyMode[idx] = 1;
											break;
										}
										moveUnit(idx, elapsed);
										break;
									}
									enemyDir[idx] = directionBetween(enemyCol[idx], enemyRow[idx], nextX, nextY);
									moveUnit(idx, elapsed);
									break;
								}
								case 4:
									/* turn around a few times, then wait again */
									enemyTimer[idx] -= elapsed;
									if (enemyTimer[idx] < 0) {
										enemyTimer[idx] = 1000;
										enemyTurnCount[idx]++;
										byte oldDir = enemyDir[idx];
										while (oldDir == enemyDir[idx]) {
											enemyDir[idx] = (byte) randomRange(0, 7);
										}
										// After five turns of 1000 ms each, the unit returns to
										// waiting.
										if (enemyTurnCount[idx] > 4) {
											enemyTurnCount[idx] = 0;
											enemyTimer[idx] = randomRange(1250, 5000);
											enemyMode[idx] = 1;
										}
									}
									break;
								
							}
							break;
						
						case 2:
							break;
						case 3:
							break;
					}
				}
			}
		}
	}
	
	private static void moveUnit(int unit, int ticks) {
		int speed = enemyKindStats[enemyKind[unit]][0] * 28;
		int px = enemyFixedX[unit];
		int py = enemyFixedY[unit];
		// The position goes through moveFixedX/moveFixedY, and moveUnit reads it back from them
		// after moveOffset. Speed is the kind's stat times 28, in tile-scaled units.
		moveFixedX = px;
		moveFixedY = py;
		moveOffset(ticks, enemyDir[unit], speed, true);
		// (a / 28) >> 8 gives the same tile as (a >> 8) / 28 for non-negative a.
		byte tileX = (byte) ((moveFixedX / 28) >> 8);
		byte tileY = (byte) ((moveFixedY / 28) >> 8);
		// When the unit in chaseTarget[0] crosses into a new tile while order 2 is active, the
		// order is cleared and moveBesideLeader(2) runs.
		if ((enemyCol[unit] != tileX || enemyRow[unit] != tileY) && playerOrders[2] == 1 && unit == chaseTarget[0]) {
			playerOrders[2] = 0;
			moveBesideLeader((byte) 2);
		}
		enemyFixedX[unit] = moveFixedX;
		enemyFixedY[unit] = moveFixedY;
		enemyPixelX[unit] = moveFixedX >> 8;
		enemyPixelY[unit] = moveFixedY >> 8;
		enemyCol[unit] = (byte) (enemyPixelX[unit] / 28);
		enemyRow[unit] = (byte) (enemyPixelY[unit] / 28);
	}
	
	// throwPhase 1: the thrown object flies and bounces off walls; throwPhase 2: it blasts nearby tiles and units
	private static void updateThrownObject(int elapsed) {
		switch (throwPhase) {
			case 1:
				throwTimer += elapsed;
				if (throwTimer >= 3000) {
					throwPhase = 2;
					throwTimer = 0;
					break;
				}
				throwFallSpeed += elapsed;
				// throwHeight is the height above the ground. throwFallSpeed grows each update, so the
				// fall speeds up.
				throwHeight -= throwFallSpeed >> 3;
				// Once on the ground, throwFriction eats into the elapsed time as friction, with at least
				// 1 ms still moved so the object keeps sliding until the timer ends.
				if (throwHeight <= 0) {
					throwHeight = 0;
					throwFriction += elapsed;
					elapsed -= throwFriction >> 5;
					if (elapsed < 1) {
						elapsed = 1;
					}
				}
				// Sub-steps of at most 5 ms keep each move short, so the object tests every tile
				// it crosses and cannot pass through a wall.
				while (elapsed > 0) {
					int step = elapsed;
					if (step > 5) {
						step = 5;
					}
					elapsed -= step;
					// Positions are fixed point: pixel times 256, and a tile is 28 pixels, so one
					// tile is 7168 units. The offset is throwDirX * step * throwSpeed >> 18.
					int stepDist = step * throwSpeed;
					int nx = throwX + (throwDirX * stepDist >> 18);
					int ny = throwY + (throwDirY * stepDist >> 18);
					int tileX = (throwX >> 8) / 28;
					int tileY = (throwY >> 8) / 28;
					int nextTileX = (nx >> 8) / 28;
					int nextTileY = (ny >> 8) / 28;

					// Tile types 1 and 6 block. X and Y are tested apart, so only the blocked axis
					// reverses. Each bounce halves throwSpeed and adds friction.
					if ( getTileType((byte) nextTileX, (byte) tileY)==1 ||  getTileType((byte) nextTileX, (byte) tileY)==6 ) {
						throwSpeed >>= 1;
						throwFriction += elapsed << 1;
						throwDirX = -throwDirX;
						nx = throwX;
						int nextCheck = (nx >> 8) / 28;
					}
					if ( getTileType((byte) tileX, (byte) nextTileY)==1 ||  getTileType((byte) tileX, (byte) nextTileY)==6 ) {
						throwSpeed >>= 1;
						throwFriction += elapsed << 1;
						throwDirY = -throwDirY;
						ny = throwY;
						int nextCheck = (ny >> 8) / 28;
					}
					throwX = nx;
					throwY = ny;
				}
				break;
			case 2:
				throwTimer += elapsed;
				if (throwTimer >= 90) {
					queueEvent(throwX, throwY, 853, (byte) 0, 880, 0);
					blastFireTime = 3000;
					blastFireX = throwX;
					blastFireY = throwY;
					int tx = (throwX >> 8) / 28;
					int ty = (throwY >> 8) / 28;
					// Both loops run -1 to 0, so this covers the blast tile and its left, upper
					// and upper-left neighbours.
					for (int dy = -1; dy < 1; dy++) {
						for (int dx = -1; dx < 1; dx++) {
							hitTile(tx + dx, ty + dy);
						}
					}
					for (byte slot = 0; slot < 3; slot++) {
						byte dist = lineCost((byte) tx, (byte) ty, unitCol[slot], unitRow[slot], (byte) 3, false);
						// Damage falls with line distance: 0 gives 5, 1 gives 4, 2 gives 2, 3
						// gives 1. 99 means no line, and 4 or more takes no damage.
						if (dist != 99 && dist < 4) {
							damageSquadMember(slot, blastDamageByDistance[dist]);
						}
					}
					for (int idx = 0; idx < enemyCount; idx++) {
						if (enemyHealth[idx] < 1 || (enemyAlertState[idx] == 3) || (enemyAlertState[idx] == 2)) continue;
						if (isTileRevealed(enemyCol[idx], enemyRow[idx])) {
							byte dist = lineCost((byte) tx, (byte) ty, enemyCol[idx], enemyRow[idx], (byte) 3, false);
							if (dist != 99 && dist < 4) {
								damageEnemy(idx, blastDamageByDistance[dist]);
							}
						}
					}
					throwPhase = 0;
					throwTimer = 0;
					// -1 marks that no thrown object is in flight.
					throwX = -1;
					throwY = -1;
				}
				break;
		}
	}
	
	/**
	 * Pushes the position out to at least 7 pixels (1792 = 7 * 256) from the first neighbour in N,
	 * E, S, W, then diagonal order for which isCellBlocked(..., false) is true. Only one neighbour is
	 * handled per call. The tile comes from moveFixedX/moveFixedY, not from x/y, and nothing is
	 * written unless a push happened.
	 */
	private static void snapToWall(int x, int y) {
		byte tileX = (byte) ((moveFixedX / 28) >> 8);
		byte tileY = (byte) ((moveFixedY / 28) >> 8);
		int moved = 0;
		int margin = 1792;
		byte[] stepDx = { 0, 1, 0, -1, 1, -1, -1, 1 };
		byte[] stepDy = { -1, 0, 1, 0, 1, 1, -1, -1 };
		for (int d = 0; d < 8; d++) {
			byte nx = (byte) (tileX + stepDx[d]);
			byte ny = (byte) (tileY + stepDy[d]);
			if (!isCellBlocked(nx, ny, false)) {
				continue;
			}
			if (stepDx[d] == 0 && stepDy[d] == -1) {
				if (y < ((ny * 28 + 28) << 8) + margin) {
					y = ((ny * 28 + 28) << 8) + margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == 1 && stepDy[d] == 0) {
				if (x > ((nx * 28) << 8) - margin) {
					x = ((nx * 28) << 8) - margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == 0 && stepDy[d] == 1) {
				if (y > ((ny * 28) << 8) - margin) {
					y = ((ny * 28) << 8) - margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == -1 && stepDy[d] == 0) {
				if (x < ((nx * 28 + 28) << 8) + margin) {
					x = ((nx * 28 + 28) << 8) + margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == 1 && stepDy[d] == 1) {
				if (x > ((nx * 28) << 8) - margin && y > ((ny * 28) << 8) - margin) {
					x = ((nx * 28) << 8) - margin;
					y = ((ny * 28) << 8) - margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == -1 && stepDy[d] == 1) {
				if (x < ((nx * 28 + 28) << 8) + margin && y > ((ny * 28) << 8) - margin) {
					x = ((nx * 28 + 28) << 8) + margin;
					y = ((ny * 28) << 8) - margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == -1 && stepDy[d] == -1) {
				if (x < ((nx * 28 + 28) << 8) + margin && y < ((ny * 28 + 28) << 8) + margin) {
					x = ((nx * 28 + 28) << 8) + margin;
					y = ((ny * 28 + 28) << 8) + margin;
					moved = 1;
					break;
				}
			} else if (stepDx[d] == 1 && stepDy[d] == -1) {
				if (x > ((nx * 28) << 8) - margin && y < ((ny * 28 + 28) << 8) + margin) {
					x = ((nx * 28) << 8) - margin;
					y = ((ny * 28 + 28) << 8) + margin;
					moved = 1;
					break;
				}
			}
		}
		if (moved != 0) {
			moveFixedX = x;
			moveFixedY = y;
		}
	}
	
	/**
	 * slotAttackerCount counts the units assigned to each slot. It must drop whenever targetMember is
	 * cleared, or the slot stays blocked.
	 */
	private static void releaseTarget(int unit) {
		if (targetMember[unit] != -1) {
			slotAttackerCount[targetMember[unit]]--;
			targetMember[unit] = -1;
		}
		if (enemyHealth[unit] > 0 && enemyAlertState[unit] != 3 && enemyAlertState[unit] != 2) {
			enemyAlertState[unit] = 0;
		}
	}
	
	private static void assignTargets() {
		for (int unit = 0; unit < enemyCount; unit++) {
			if (enemyHealth[unit] < 1 || (enemyAlertState[unit] == 3) || (enemyAlertState[unit] == 2)) continue;
			if (isTileRevealed(enemyCol[unit], enemyRow[unit])) {
				byte bestSlot = -1;
				byte bestDist = 99;
				targetPathCost[unit] = 0;
				targetDistance[unit] = bestDist;
				byte goalDist = 99;
				// The goal distance only counts when projectilePhase is 3. Otherwise it stays 99 and
				// seekGoal is never called.
				if (projectilePhase == 3) {
					goalDist = lineCost(enemyCol[unit], enemyRow[unit], (byte) (projectileX / 28 >> 8), (byte) (projectileY / 28 >> 8), (byte) 3, false);
				}
				for (byte slot = 0; slot < 3; slot++) {
					// Slots already hunted by two units or with no ammo are skipped. On a tie the
					// lower slot wins because the test is strict.
					if (slotAttackerCount[slot] >= 2 || ammo[slot] < 1) continue;
					byte dist = lineCost(unitCol[slot], unitRow[slot], enemyCol[unit], enemyRow[unit], (byte) 3, false);
					if (dist < bestDist) {
						bestDist = dist;
						bestSlot = slot;
					}
				}
				targetDistance[unit] = bestDist;
				// bestDist below 3 means some slot was chosen, so bestSlot is never -1 here.
				if (bestDist < 3) {
					byte pathCost = viewConeCell(enemyCol[unit], enemyRow[unit], unitCol[bestSlot], unitRow[bestSlot], enemyDir[unit], bestSlot, true);
					targetPathCost[unit] = pathCost;
					// A cost below 1 means no route to the slot. The unit may head for the goal
					// instead.
					if (pathCost < 1) {
						if (goalDist < 3 && alertCooldown[unit] <= 0 && enemyAlertState[unit] == 0 && enemyMode[unit] != 2) {
							seekGoal(unit);
						}
						continue;
					}
					if (enemyKind[unit] == 6) continue;
					if (enemyMode[unit] != 4) {
						// Only a cost of exactly 1 claims the slot, moving one count from the old
						// slot to the new one.
						if (targetPathCost[unit] == 1) {
							if (targetMember[unit] == -1) {
								slotAttackerCount[bestSlot]++;
							} else if (targetMember[unit] != -1 && targetMember[unit] != bestSlot) {
								slotAttackerCount[targetMember[unit]]--;
								slotAttackerCount[bestSlot]++;
							}
							targetMember[unit] = bestSlot;
							if (alertCooldown[unit] <= 0 && enemyAlertState[unit] == 0) {
								alertEnemy(unit, bestSlot, false, true);
							}
						} else {
							continue;
						}
					}
					continue;
				}
				if (goalDist < 3 && alertCooldown[unit] <= 0 && enemyAlertState[unit] == 0 && enemyMode[unit] != 2) {
					seekGoal(unit);
				}
			}
		}
	}
	
	private static void seekGoal(int unit) {
		// Set first, so a failed attempt still waits 1000 ms before the next try.
		alertCooldown[unit] = 1000;
		byte goalTileX = (byte) (projectileX / 28 >> 8);
		byte goalTileY = (byte) (projectileY / 28 >> 8);
		if (viewConeCell(enemyCol[unit], enemyRow[unit], goalTileX, goalTileY, enemyDir[unit], (byte) 0, true) == -1) return;
		byte tx = goalTileX;
		byte ty = goalTileY;
		int found = 0;
		// Attempt 0 skips the test, so the goal tile itself is never picked. Five random tiles, 1
		// to 4 tiles away on the side away from the goal, are tested, and the last one drawn is
		// never tested.
		for (byte attempt = 0; attempt < 6; attempt++) {
			if (attempt != 0 && isWalkable(tx, ty, false) && isTileRevealed(tx, ty) && tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
				found = 1;
				break;
			}
			if (enemyCol[unit] - goalTileX > 0) {
				tx = (byte) (enemyCol[unit] + randomRange(1, 4));
			} else {
				tx = (byte) (enemyCol[unit] - randomRange(1, 4));
			}
			if (enemyRow[unit] - goalTileY > 0) {
				ty = (byte) (enemyRow[unit] + randomRange(1, 4));
			} else {
				ty = (byte) (enemyRow[unit] - randomRange(1, 4));
			}
		}
		if (found != 0) {
			if (findPath(enemyCol[unit], enemyRow[unit], tx, ty)) {
				if (storePath(unit, 1, tx, ty)) {
					enemyMode[unit] = 2;
				}
			}
		}
	}

    /**
     * Points the unit toward the player and marks it kind 1 and mode 1. With alertGroup set it
     * also alerts its group, or rallies one when its group value is -1.
     */
    private static void alertEnemy(int unit, byte player, boolean spotted, boolean alertGroup) {
        // Units already in kind 1 skip this, so a group is alerted only once.
        if (alertGroup && enemyAlertState[unit] != 1) {
            if (enemyGroup[unit] == -1) {
                tryPanic(unit, (byte) 0);
            } else {
                for (int other = 0; other < enemyCount; other++) {
                    if (enemyGroup[other] == enemyGroup[unit] && other != unit && enemyHealth[other] > 0 && enemyAlertState[other] == 0 && enemyMode[other] != 4) {
                        // Passing false keeps the recursion to one level. Only living members that
                        // are still kind 0 and not in mode 4 are alerted.
                        alertEnemy(other, player, spotted, false);
                    }
                }
            }
        }
        // This checks player 2's order whichever player was passed in.
        if (playerOrders[2] == 1) {
            playerOrders[2] = 0;
            moveBesideLeader((byte) 2);
        } else if (playerOrders[player] == 2) {
            playerOrders[player] = 0;
        }
        playerLastX[player] = unitCol[player];
        playerLastY[player] = unitRow[player];
        enemyDir[unit] = directionBetween(enemyCol[unit], enemyRow[unit], unitCol[player], unitRow[player]);
        if (enemyAlertState[unit] != 1) {
            alertCooldown[unit] = 1000;
            if (lineCost(enemyCol[unit], enemyRow[unit], unitCol[player], unitRow[player], (byte) 3, false) != 99) {
                attackingFlags[unit] = true;
            }
            enemyAlertState[unit] = 1;
            enemyMode[unit] = 1;
            if (isTileRevealed(enemyCol[unit], enemyRow[unit]) && enemyKind[unit] != 6 && randomRange(0, 2) == 0) {
                // 3584 is 14 * 256, half a tile in fixed point, so the message appears above the
                // unit.
                addMessage(147 + randomRange(0, 4), enemyFixedX[unit], enemyFixedY[unit] - 3584);
            }
        }
    }

    private static void updateEnemyAttacks(int elapsed) {
        for (short unit = 0; unit < enemyCount; unit++) {
            if (throwingEnemy == unit && throwPhase != 0) {
                updateThrownObject(elapsed);
            }
            // A health of exactly 0 still passes this test.
            if (enemyHealth[unit] >= 0 && enemyKind[unit] != 6 && enemyAlertState[unit] != 3 && enemyAlertState[unit] != 2 && enemyMode[unit] != 4 && isTileRevealed(enemyCol[unit], enemyRow[unit])) {
                if (MenuCanvas.selectedLevel == 3 && enemyKind[unit] == 4 && enemyAlertState[unit] == 1) {
                    enemyAlertState[unit] = 2;
                    enemyMode[unit] = 0;
                    releaseTarget(unit);
                    if (chaseTarget[0] == unit) {
                        chaseTarget[0] = -1;
                        firingMode[0] = false;
                    }
                }
                if (alertCooldown[unit] > 0) alertCooldown[unit] -= elapsed;
                if (enemyAlertState[unit] == 0 && targetDistance[unit] == 99) {
                    attackingFlags[unit] = false;
                } else if (targetDistance[unit] != 99 && targetMember[unit] != -1 && targetBuilding[unit] == -1) {
                    // start a leap toward the first player
                    if (throwPhase == 0 && enemyKind[unit] == 5 && !hasThrown[unit] && lineCost(enemyCol[unit], enemyRow[unit], unitCol[0], unitRow[0], (byte) 3, false) != 99) {
                        throwingEnemy = unit;
                        throwX = enemyFixedX[unit];
                        throwY = enemyFixedY[unit];
                        // A distance of 3 tiles gives 3 * 28 * 7 = 588.
                        throwSpeed = targetDistance[unit] * 28 * 7;
                        throwTimer = 0;
                        throwPhase = 1;
                        throwHeight = 7168;
                        throwFriction = 0;
                        throwFallSpeed = 0;
                        // Aims one row above the first player's cell.
                        throwAngle = directionAngle(enemyCol[unit], enemyRow[unit], unitCol[0], unitRow[0] - 1, false);
                        // Adding 90 reads the table a quarter turn ahead to get the x component.
                        // The >> 3 << 8 drops the low three bits and shifts the result into the 8
                        // fraction bits the positions use.
                        throwDirX = MenuCanvas.sinTable[(throwAngle + 90) % 360] >> 3 << 8;
                        throwDirY = MenuCanvas.sinTable[throwAngle] >> 3 << 8;
                        // A kind 5 unit starts this leap only while this flag is still false.
                        hasThrown[unit] = true;
                    }
                    if (attackingFlags[unit]) {
                        enemyShotTimer[unit] -= elapsed;
                        if (enemyShotTimer[unit] < 0) enemyShotTimer[unit] = 0;
                    }
                    byte target = targetMember[unit];
                    if (enemyShotTimer[unit] == 0) {
                        // Column 3 times 10 is the wait between shots, in the units of elapsed; a
                        // value of 50 gives 500.
                        enemyShotTimer[unit] = enemyKindStats[enemyKind[unit]][3] * 10;
                        // Example: column 4 of 50 at distance 2 gives 100 - 36 = 64, and
                        // difficulty 1 adds half to give 96. A target with memberMoving set halves that
                        // to 48. From distance 6 on, that column gives zero or less.
                        int chance = (enemyKindStats[enemyKind[unit]][4] << 1) - targetDistance[unit] * 18;
                        int hitChance = chance + (difficulty * chance >> 1);
                        if (memberMoving[target]) hitChance >>= 1;
                        if (randomRange(0, 100) <= hitChance) {
                            byte damage = (byte) ((byte) randomRange(1, enemyKindStats[enemyKind[unit]][2]) - (bonusDamage ? randomRange(0, 2) : 0));
                            damage = (byte) (damage - (memberTerrain[target] != 0 ? damage >> 1 : 0));
                            // continue skips the rest of this unit's iteration. On a hit that
                            // rolls no damage, the target's last seen cell and this unit's facing
                            // keep their old values.
                            if (damage <= 0) continue;
                            damageSquadMember(target, damage);
                            if (ammo[target] < 1) releaseTarget(unit);
                            if (chaseTarget[target] == -1) {
                                unitDir[target] = directionBetween(unitCol[target], unitRow[target], enemyCol[unit], enemyRow[unit]);
                                if (engagedFlag[target] != 1) {
                                    engagedFlag[target] = 1;
                                    firingMode[target] = true;
                                    chaseTarget[target] = unit;
                                    if (target != 0) approachTarget(target);
                                }
                            }
                        } else
                            missNear(unitCol[target], unitRow[target]);
                    }
                    playerLastX[target] = unitCol[target];
                    playerLastY[target] = unitRow[target];
                    enemyDir[unit] = directionBetween(enemyCol[unit], enemyRow[unit], unitCol[target], unitRow[target]);
                } else if (targetDistance[unit] != 99 && targetMember[unit] != -1 && targetBuilding[unit] > -1) {
                    attackingFlags[unit] = true;
                    enemyDir[unit] = directionBetween(enemyCol[unit], enemyRow[unit], (byte) (objectTable[targetBuilding[unit]][0] & 255), (byte) (objectTable[targetBuilding[unit]][1] & 255));
                    enemyShotTimer[unit] -= elapsed;
                    // Unlike the player branch, a negative timer here refills to the full interval
                    // rather than stopping at 0.
                    if (enemyShotTimer[unit] < 0) enemyShotTimer[unit] = enemyKindStats[enemyKind[unit]][3] * 10;
                    buildingAttackTime[unit] += elapsed;
                    if (buildingAttackTime[unit] > 3000) {
                        hitTile(objectTable[targetBuilding[unit]][0] & 255, objectTable[targetBuilding[unit]][1] & 255);
                        // Clears the bit with value 2 in the building's flag byte.
                        objectTable[targetBuilding[unit]][4] &= ~2;
                        recordObjectiveEvent((byte) 11);
                        // every unit attacking this building lets go of it
                        short building = targetBuilding[unit];
                        for (byte other = 0; other < enemyCount; other++) {
                            if (targetBuilding[other] == building) targetBuilding[other] = -1;
                        }
                    }
                }
            }
        }
    }

    private static void swapDrawOrder(int first, int second) {
        byte saved = drawOrder[first];
        drawOrder[first] = drawOrder[second];
        drawOrder[second] = saved;
    }

    // quicksort of the draw order by y key
    private static void sortDrawOrder(int low, int high) {
        // Sorts drawOrder[low, high) in ascending order, with high exclusive; ranges of fewer
        // than two entries are left alone. Only drawOrder moves, and the entries it points at
        // stay in their slots.
        if (high > low + 1) {
            int pivot = drawSortKeys[drawOrder[low]];
            int left = low + 1;
            int right = high;
            while (left < right) {
                if (drawSortKeys[drawOrder[left]] > pivot) {
                    --right;
                    swapDrawOrder(left, right);
                } else
                    ++left;
            }
            // left now equals right, the first index above the pivot. The pivot goes just below it
            // and is left out of both recursive calls.
            --left;
            swapDrawOrder(left, low);
            sortDrawOrder(low, left);
            sortDrawOrder(right, high);
        }
    }

    private static void queueDrawable(byte type, int x, int y, byte index) {
        // Objects whose column 6 is 9 are anchored one tile right and down, and the sort key uses
        // the shifted y.
        if (type == 2 && objectTable[drawnObjectIds[index] & 255][6] == 9) {
            x += 28;
            y += 28;
        }
        if (type == 2 && isClimbable((byte) (x / 28), (byte) (y / 28 + 1))) return;
        if (!isOnScreen(toScreenCoord(x, false), toScreenCoord(y, true), 28)) {
            int hidden = 1;
            // An off-screen object whose column 6 is 28 is still queued when the centre of its
            // linked tile (columns 2 and 3, plus half a tile) is on screen.
            if (type == 2 && objectTable[drawnObjectIds[index] & 255][6] == 28 && isOnScreen(toScreenCoord((byte) (objectTable[drawnObjectIds[index] & 255][2] & 255) * 28 + 14, false), toScreenCoord((byte) (objectTable[drawnObjectIds[index] & 255][3] & 255) * 28 + 14, true), 28))
                hidden = 0;
            if (hidden != 0) return;
        }
        if (!isTileRevealed((byte) (x / 28), (byte) (y / 28))) return;
        // Units also need the tile above them to be free, except in state 7.
        if (state != 7 && type == 1 && !isTileRevealed((byte) (x / 28), (byte) (y / 28 - 1))) return;
        int slot = drawCount;
        // The queue holds 32 entries; any further entries are dropped silently.
        if (slot == 32) return;
        drawKinds[slot] = type;
        drawSortKeys[slot] = y;
        drawTargets[slot] = index;
        drawOrder[slot] = (byte) slot;
        ++drawCount;
    }

    private static void drawQueued() {
        int[] drawn = new int[drawCount];
        byte drawnCount = 0;
        for (int i = 0; i < drawCount; i++) {
            byte entry = drawOrder[i];
            byte target = drawTargets[entry];
            switch (drawKinds[entry]) {
                case 0:
                    drawSquadMember(target);
                    break;
                case 1:
                    drawEnemy(target);
                    break;
                case 2:
                    drawObject(target);
                    drawn[drawnCount++] = target;
                    break;
                case 3:
                    if (throwPhase != 0) drawThrownObject();
                    break;
                case 4:
                    if (state != 3 && state != 4 && state != 5 && projectilePhase != 0 && projectilePhase != 5 && projectilePhase != 4 && projectilePhase != 1 && projectilePhase != 2)
                        drawProjectile();
                    break;
            }
            // Restores the full 240x320 screen clip so each entry starts drawing from the whole
            // screen.
            canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        }
        // Object frames are drawn after every queued entry, so they stay above everything in the
        // queue.
        for (int i = 0; i < drawnCount; i++) {
            drawObjectFrame(drawn[i]);
        }
    }

    private static void collectDrawables() {
        drawCount = 0;
        // Positions carry 8 fraction bits, so >> 8 gives pixels.
        queueDrawable((byte) 0, unitX[2] >> 8, unitY[2] >> 8, (byte) 2);
        queueDrawable((byte) 0, unitX[1] >> 8, unitY[1] >> 8, (byte) 1);
        queueDrawable((byte) 0, unitX[0] >> 8, unitY[0] >> 8, (byte) 0);
        for (int unit = 0; unit < enemyCount; unit++) {
            if (enemyHealth[unit] > 0 || enemyKind[unit] == 6)
                queueDrawable((byte) 1, enemyFixedX[unit] >> 8, enemyFixedY[unit] >> 8, (byte) unit);
        }
        for (int building = 0; building < drawnObjectCount; building++) {
            byte[] entry = objectTable[drawnObjectIds[building] & 255];
            queueDrawable((byte) 2, (entry[0] & 255) * 28, (entry[1] & 255) * 28, (byte) building);
        }
        if (projectilePhase != 0) queueDrawable((byte) 4, projectileX >> 8, projectileY >> 8, (byte) 0);
        if (throwPhase != 0) queueDrawable((byte) 3, throwX >> 8, throwY >> 8, (byte) 0);
    }

    // A* search over the tile grid; the open list is a binary heap keyed by heuristic * 10 + cost
    public static boolean findPath(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        pathFound = false;
        // Cells are numbered row * mapWidth + col. With a width of 20, column 3 of row 2 is cell
        // 43, and 43 / 20 and 43 % 20 give the row and column back.
        short start = (short) (fromRow * mapWidth + fromCol);
        byte startCol = fromCol;
        byte startRow = fromRow;
        for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
            cellListState[cell] = 0;
        }
        // The heuristic is Manhattan distance times 10, while steps cost 10 or 14. One diagonal
        // step of 14 can lower this term by 20, so the search leans toward the target and the path
        // it returns is not guaranteed to be the cheapest.
        distToGoal[start] = (byte) (Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow));
        costFromStart[start] = 0;
        parentCell[start] = start;
        cellListState[start] = 2;
        openHeap[1] = start;
        short opened = 0;
        openCount = 1;
        closedCount = 0;
        pathEndCell = start;
        int iterations = 0;
        while (openCount != 0) {
            short current = openHeap[1];
            byte row = (byte) (current / mapWidth);
            byte col = (byte) (current % mapWidth);
            cellListState[current] = 1;
            closedCount++;
            openCount--;
            openHeap[1] = openHeap[openCount + 1];
            short slot = 1;
            while (true) {
                short parent = slot;
                if ((parent << 1) + 1 <= openCount) {
                    // The >= comparisons swap even on equal keys, so an equal child is moved up
                    // ahead of the sinking entry.
                    if (distToGoal[openHeap[parent]] * 10 + costFromStart[openHeap[parent]] >= distToGoal[openHeap[parent << 1]] * 10 + costFromStart[openHeap[parent << 1]]) {
                        slot = (short) (parent << 1);
                    }
                    if (distToGoal[openHeap[slot]] * 10 + costFromStart[openHeap[slot]] >= distToGoal[openHeap[(parent << 1) + 1]] * 10 + costFromStart[openHeap[(parent << 1) + 1]]) {
                        slot = (short) ((parent << 1) + 1);
                    }
                } else if (parent << 1 <= openCount
                        && distToGoal[openHeap[parent]] * 10 + costFromStart[openHeap[parent]] >= distToGoal[openHeap[parent << 1]] * 10 + costFromStart[openHeap[parent << 1]]) {
                    slot = (short) (parent << 1);
                }
                if (parent == slot) {
                    break;
                }
                short saved = openHeap[parent];
                openHeap[parent] = openHeap[slot];
                openHeap[slot] = saved;
            }
            for (byte dy = -1; dy <= 1; dy++) {
                for (byte dx = -1; dx <= 1; dx++) {
                    if (dy != 0 || dx != 0) {
                        byte nextCol = (byte) (col + dx);
                        byte nextRow = (byte) (row + dy);
                        // When the neighbour lies off the map, next can be negative or past the
                        // grid. The bounds test inside isCellBlocked comes first in the condition
                        // below, so cellListState[next] is read only for cells on the map.
                        short next = (short) (nextRow * mapWidth + nextCol);
                        // diagonal steps may not cut past a blocked corner
                        if (!isCellBlocked(nextCol, nextRow, true) && (dx != dy && dx != -dy || !isCellBlocked(nextCol, row, true) && !isCellBlocked(col, nextRow, true))
                                && cellListState[next] != 1) {
                            int step;
                            if (nextCol != col && nextRow != row) {
                                step = 14;
                            } else {
                                step = 10;
                            }
                            short cost = (short) (step + costFromStart[current]);
                            if (cellListState[next] == 2) {
                                if (cost < costFromStart[next]) {
                                    costFromStart[next] = cost;
                                    parentCell[next] = current;
                                    // The heap position of next is found by a linear scan. The
                                    // entry then only needs to move up, since its cost just
                                    // dropped.
                                    for (short pos = 1; pos <= openCount; pos++) {
                                        if (openHeap[pos] == next) {
                                            for (short up = pos; up != 1 && distToGoal[openHeap[up]] * 10 + costFromStart[openHeap[up]]
                                                    < distToGoal[openHeap[up >> 1]] * 10 + costFromStart[openHeap[up >> 1]]; up >>= 1) {
                                                short saved = openHeap[up >> 1];
                                                openHeap[up >> 1] = openHeap[up];
                                                openHeap[up] = saved;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The target is matched only when it is first seen as a neighbour,
                                // not when it is popped. A search whose start equals its target
                                // therefore never matches and ends false once the reachable cells
                                // are used up.
                                if (nextCol == toCol && nextRow == toRow) {
                                    parentCell[next] = current;
                                    cellListState[next] = 1;
                                    // The goal is closed with cost and heuristic 0. pathEndCell then
                                    // leads back through parentCell to the start, whose parent is
                                    // itself.
                                    costFromStart[next] = 0;
                                    distToGoal[next] = 0;
                                    closedCount++;
                                    pathFound = true;
                                    pathEndCell = next;
                                    return true;
                                }
                                opened++;
                                short pos = (short) (openCount + 1);
                                openHeap[pos] = next;
                                cellListState[next] = 2;
                                costFromStart[next] = cost;
                                distToGoal[next] = (byte) (Math.abs(toCol - nextCol) + Math.abs(toRow - nextRow));
                                parentCell[next] = current;
                                // The <= lets a new entry rise past equal keys, so among ties the
                                // most recently opened cell is taken first.
                                for (; pos != 1 && distToGoal[openHeap[pos]] * 10 + costFromStart[openHeap[pos]]
                                        <= distToGoal[openHeap[pos >> 1]] * 10 + costFromStart[openHeap[pos >> 1]]; pos >>= 1) {
                                    short saved = openHeap[pos >> 1];
                                    openHeap[pos >> 1] = openHeap[pos];
                                    openHeap[pos] = saved;
                                }
                                openCount++;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // copies the found path into the path buffers, dropping the far end when it does not fit
    private static boolean storePath(int index, int kind, byte targetCol, byte targetRow) {
        int steps = countPathSteps();
        if (steps <= 0) return false;
        // steps includes the start cell, and one slot of each buffer is always left unused.
        // Example: 12 steps into a buffer of length 10 gives skip 3 and length 9, so the goal and
        // the two cells before it are dropped.
        int skip = steps - (kind == 1 ? waypointCols[index].length - 1 : pathCols[index].length - 1);
        int length;
        if (skip > 0) {
            length = kind == 1 ? waypointCols[index].length - 1 : pathCols[index].length - 1;
        } else {
            length = steps;
        }
        if (kind == 1) {
            waypointCount[index] = (byte) length;
            waypointIndex[index] = 0;
        } else {
            pathLength[index] = (byte) length;
            pathIndex[index] = 0;
        }
        short node = pathEndCell;
        // Cells are written from the goal backward, so index 0 ends up holding the start cell and
        // the path reads toward the goal from there.
        length--;
        while (true) {
            if (skip <= 0) {
                if (kind == 1) {
                    waypointCols[index][length] = (byte) (node % mapWidth);
                    waypointRows[index][length] = (byte) (node / mapWidth);
                } else {
                    pathCols[index][length] = (byte) (node % mapWidth);
                    pathRows[index][length] = (byte) (node / mapWidth);
                }
                length--;
            } else {
                skip--;
            }
            if (node == parentCell[node]) return true;
            node = parentCell[node];
        }
    }

    public static int countPathSteps() {
        short node = pathEndCell;
        // A negative index counts as one step without walking the chain.
        if (node < 0) return 1;
        int count = 0;
        while (true) {
            count++;
            // Both ends are counted, so start, one middle cell and goal give 3.
            if (node == parentCell[node]) return count;
            node = parentCell[node];
        }
    }

    /**
     * Returns true when the cell cannot be entered, either because it is off the map or because it
     * is not walkable. checkUnits is not passed on, so cells holding players still count as open
     * here.
     */
    private static boolean isCellBlocked(int col, int row, boolean checkUnits) {
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || !isWalkable(col, row, false);
    }

    private static boolean isWalkable(int col, int row, boolean checkUnits) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            int tileIndex = getTileIndex((byte) col, (byte) row);
            byte tileType = 0;
            // A tile index of 0 or less leaves the type at 0.
            if (tileIndex > 0) tileType = tileTypes[tileIndex];
            if (getTileType((byte) col, (byte) row) != 0 && getTileType((byte) col, (byte) row) != 8 || tileType != 0) {
                return false;
            }
            // When asked, a cell holding any of the three players counts as blocked.
            if (checkUnits) {
                for (byte player = 0; player < 3; player++) {
                    if (unitCol[player] == col && unitRow[player] == row) return false;
                }
            }
            return true;
        }
        return false;
    }

	private static boolean isClearForEnemy(int enemyIndex, byte col, byte row)
	{
		if (isWalkable(col, row, false))
		{
			for (byte otherIdx = 0; otherIdx < 3; ++otherIdx)
			{
				if (otherIdx == enemyIndex)
				{
					continue;
				}

				int px = col * 28;
				int py = row * 28;
				int radius = 56;
				if (memberPixelX[otherIdx] > px - radius && memberPixelX[otherIdx] < px + radius)
				{
					if (memberPixelY[otherIdx] > py - radius && memberPixelY[otherIdx] < py + radius)
					{
						return false;
					}
				}

				if (memberMoveState[otherIdx] == 2)
				{
					int lastX = pathCols[otherIdx][pathLength[otherIdx] - 1] * 28;
					int lastY = pathRows[otherIdx][pathLength[otherIdx] - 1] * 28;
					if (lastX > col * 28 - radius && lastX < col * 28 + radius)
					{
						if (lastY > row * 28 - radius && lastY < row * 28 + radius)
						{
							return false;
						}
					}
				}

				if (chaseTarget[otherIdx] != -1)
				{
					short target = chaseTarget[otherIdx];
					if (lineCost(col, row, enemyCol[target], enemyRow[target], (byte)3, false) == 99)
					{
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	private static final byte getTileType(byte col, byte row)
	{
		// The mask reads the byte as 0 to 255; ids beyond tileTypes count as type 0.
		int tileId = tiles[row][col] & 255;
		if (tileId >= 0 && tileId <= tileTypes.length - 1)
		{
			return tileTypes[tileId];
		}
		return 0;
	}

	private static final byte getOverlayType(byte col, byte row)
	{
		// Off-map or blocked cells return cost 1.
		if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight
			&& tileFlags[row][col] != -1 && isTileRevealed(col, row))
		{
			int tileIndex = getTileIndex(col, row);
			if (tileIndex < 0)
			{
				return 0;
			}
			return tileTypes[tileIndex];
		}
		return 1;
	}

	// returns a direction from 0 to 7 for the keys held, -1 for none
	private static final byte readDirection()
	{
		// Diagonals are tested before single directions, so holding two keys yields the diagonal.
		if ((TextUtil.isKeyHeld(1) || TextUtil.isKeyHeld(12))
			&& (TextUtil.isKeyHeld(3) || TextUtil.isKeyHeld(14))
			|| TextUtil.isKeyHeld(11))
		{
			return 3;
		}
		if ((TextUtil.isKeyHeld(1) || TextUtil.isKeyHeld(12))
			&& (TextUtil.isKeyHeld(4) || TextUtil.isKeyHeld(16))
			|| TextUtil.isKeyHeld(13))
		{
			return 5;
		}
		if ((TextUtil.isKeyHeld(2) || TextUtil.isKeyHeld(18))
			&& (TextUtil.isKeyHeld(4) || TextUtil.isKeyHeld(16))
			|| TextUtil.isKeyHeld(19))
		{
			return 7;
		}
		if ((TextUtil.isKeyHeld(2) || TextUtil.isKeyHeld(18))
			&& (TextUtil.isKeyHeld(3) || TextUtil.isKeyHeld(14))
			|| TextUtil.isKeyHeld(17))
		{
			return 1;
		}
		if (TextUtil.isKeyHeld(1) || TextUtil.isKeyHeld(12))
		{
			return 4;
		}
		if (TextUtil.isKeyHeld(2) || TextUtil.isKeyHeld(18))
		{
			return 0;
		}
		if (TextUtil.isKeyHeld(3) || TextUtil.isKeyHeld(14))
		{
			return 2;
		}
		if (TextUtil.isKeyHeld(4) || TextUtil.isKeyHeld(16))
		{
			return 6;
		}
		return -1;
	}

	private static final void hitTile(int col, int row)
	{
		int tileId = getTileId((byte)col, (byte)row);
		// Positions are 8.8 fixed point: 3584 is 14 px, half a 28 px tile, and the random term
		// adds up to ±14 px, so col 2 lands near 56 + 14 = 70 px.
		int x = (col * 28 << 8) + 3584 + (nextRandom() % 3584);
		int y = (row * 28 << 8) + 3584 + (nextRandom() % 3584);
		int angle;
		// Picks the burst direction in 45-degree steps from the signs of the column and row
		// differences to unit 0's cell; any case not matched, including the same cell, gives 315.
		if (unitCol[0] - col == 0 && unitRow[0] - row < 0)
		{
			angle = 0;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row < 0)
		{
			angle = 45;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row == 0)
		{
			angle = 90;
		}
		else if (unitCol[0] - col < 0 && unitRow[0] - row > 0)
		{
			angle = 135;
		}
		else if (unitCol[0] - col == 0 && unitRow[0] - row > 0)
		{
			angle = 180;
		}
		else if (unitCol[0] - col > 0 && unitRow[0] - row > 0)
		{
			angle = 225;
		}
		else if (unitCol[0] - col > 0 && unitRow[0] - row == 0)
		{
			angle = 270;
		}
		else
		{
			angle = 315;
		}
		spawnBurst(x, y, (byte)1, 45, 3, angle, 10);
		if (tileId < 1)
		{
			if (!isClimbable((byte)col, (byte)row) && tiles[row][col] != findTileIndex(453))
			{
				return;
			}

			if (tiles[row][col] != findTileIndex(803)
				&& tiles[row][col] != findTileIndex(804)
				&& tiles[row][col] != findTileIndex(805)
				&& isTileRevealed((byte)col, (byte)row))
			{
				int newTile = 541 + randomRange(0, 1);
				int index = (byte)(tiles[row][col] & 255) & 255;
				short oldId = index != -1 ? tileIds[index] : (short)-1;
				if (oldId == 735 || oldId == 736 || oldId == 737)
				{
					newTile = 558 + randomRange(0, 2);
				}
				tileFlags[row][col] = (short)findTileIndex(newTile);
				getTileId((byte)col, (byte)row);
				drawTileAt(col, row);
			}
			return;
		}
		int tileIndex = getTileIndex((byte)col, (byte)row);
		if (tileIndex < 0)
		{
			return;
		}
		byte type = tileTypes[tileIndex];
		if (type != 4)
		{
			if (type != 7)
			{
				return;
			}
		}
		int chainLeft = 0;
		int chainRight = 0;
		// "+" binds before "<<", so this is the tile centre in 8.8 fixed point; col 3 gives 98 <<
		// 8 = 25088.
		int centerX = col * 28 + 14 << 8;
		int centerY = row * 28 + 14 << 8;
		if (type == 7)
		{
			if (tileId == 548)
			{
				sparkTimer = 3000;
				sparkX = centerX;
				sparkY = centerY;
			}
			else if (tileId == 518 || tileId == 519 || tileId == 521)
			{
				flameTimer = 3000;
				flameX = centerX;
				flameY = centerY;
			}
			applyBlast((byte)col, (byte)row, (byte)2);
			if (tileId != 738 && tileId != 740)
			{
				queueEvent(centerX, centerY, 853, (byte)0, 880, 0);
			}
			else
			{
				// these tiles set off their neighbour on one side
				if (tileId == 738)
				{
					chainRight = 1;
				}
				else
				{
					chainLeft = 1;
				}
				spawnBurst(centerX, centerY, (byte)1, 360, 6, 270, 10);
			}
		}
		else if (tileId == 533 || tileId == 535 || tileId == -254)
		{
			spawnBurst(centerX, centerY, (byte)3, 1, 2, 180, -1);
			spawnBurst(centerX, centerY, (byte)4, 20, 8, 180, 10);
		}
		incrementTileFlag((byte)col, (byte)row);
		drawTileAt(col, row);
		// Tile 738 sets off the tile to its right and 740 the one to its left; the chain goes on
		// while neighbours keep matching.
		if (chainRight == 1)
		{
			hitTile(col + 1, row);
		}
		else if (chainLeft == 1)
		{
			hitTile(col - 1, row);
		}
	}

	private static final int directionAngle(int fromX, int fromY, int toX, int toY, boolean randomize)
	{
		int dx = fromX - toX;
		int dy = fromY - toY;
		// Chooses one of four diagonals from the signs of dx and dy; randomize adds up to 15
		// degrees either way.
		if (dx > 0)
		{
			if (dy > 0)
			{
				return randomize ? randomRange(210, 240) : 225;
			}
			return randomize ? randomRange(120, 150) : 135;
		}
		if (dy > 0)
		{
			return randomize ? randomRange(300, 330) : 315;
		}
		return randomize ? randomRange(30, 60) : 45;
	}

	private static final boolean isOnScreen(int tileScreenX, int tileScreenY, int margin)
	{
		if (tileScreenX <= 240 + margin && tileScreenX >= -margin &&
			tileScreenY <= 320 + margin && tileScreenY >= -margin)
			return true;
		return false;
	}

	public static final int toScreenCoord(int worldPos, boolean isVertical)
	{
		// camera[0] and camera[1] are the world point shown at the centre of a 240 by 320 screen;
		// world x 300 with camera x 200 draws at 220.
		return isVertical ? worldPos - camera[1] + 160 + 0 : worldPos - camera[0] + 120 + 0;
	}

	private static final void resetEffects()
	{
		for (int i = 0; i < 400; ++i)
		{
			particleKinds[i] = 0;
			particleX[i] = -1;
			particleY[i] = -1;
		}
		sparkTimer = -1;
		sparkTick = -1;
		flameTimer = -1;
		flameTick = -1;
		blastFireTime = -1;
		blastFireTick = -1;
		particleCount = 0;
	}

	private static void updateAreaEffects(int dt)
	{
		if (sparkTimer > 0)
		{
			sparkTimer -= dt;
			sparkTick += dt;
			// Emits one spark about every 50 time units while the siren runs.
			if (sparkTick > 50)
			{
				sparkTick = 0;
				spawnBurst(sparkX, sparkY, (byte)2, 50, 1, 0, 5);
			}
		}
		if (blastFireTime > 0)
		{
			blastFireTime -= dt;
			blastFireTick += dt;
			if (blastFireTick > 250)
			{
				blastFireTick = 0;
				int hitX = blastFireX + randomRange(-1792, 1792);
				int hitY = blastFireY + randomRange(-1792, 1792);
				for (byte ei = 0; ei < 3; ++ei)
				{
					// A unit with ammo starts its animation when within 14 px of the hit point on
					// both axes; 1792 is a 7 px scatter in 8.8 fixed point.
					if (ammo[ei] > 0 && !onFire[ei] && Math.abs(unitX[ei] - hitX) >> 8 < 14 && Math.abs(unitY[ei] - hitY) >> 8 < 14)
					{
						onFire[ei] = true;
						burnTicks[ei] = 0;
					}
				}
				spawnBurst(hitX, hitY, (byte)3, 1, 1, 180, -1);
				spawnBurst(hitX, hitY, (byte)4, 20, 4, 180, 10);
			}
		}
		if (flameTimer > 0)
		{
			flameTimer -= dt;
			flameTick += dt;
			if (flameTick > 250)
			{
				flameTick = 0;
				spawnBurst(flameX + randomRange(-1792, 1792), flameY + randomRange(-1792, 1792), (byte)4, 20, 4, 180, 10);
			}
		}
	}

	private static final void addEffect(byte effectType, int startX, int startY, int velX, int velY, int extraLife)
	{
		if (particleCount >= 400)
		{
			return;
		}
		int slot;
		// Type 0 marks a free slot; the count check above caps live effects at 400.
		for (slot = 0; slot < 400 && particleKinds[slot] != 0; ++slot)
		{
		}
		++particleCount;
		particleKinds[slot] = effectType;
		particleX[slot] = startX;
		particleY[slot] = startY;
		particleVelX[slot] = velX;
		particleVelY[slot] = velY;
		// particleBaseLife is indexed by type, so effectType must be 0 to 6.
		particleLife[slot] = particleBaseLife[effectType] + extraLife;
	}

	private static final void updateEffects(int dt)
	{
		if (particleCount < 1)
		{
			return;
		}
		for (int i = 0; i < 400; ++i)
		{
			if (particleKinds[i] == 0)
			{
				continue;
			}
			particleLife[i] -= dt;
			// Extra life set in addEffect acts as a delay: the effect neither moves nor expires
			// until its life falls to the type's base duration.
			if (particleLife[i] <= particleBaseLife[particleKinds[i]])
			{
				if (particleLife[i] > 0)
				{
					// Velocity is scaled by dt and shifted back out of 8.8 fixed point.
					particleX[i] += (particleVelX[i] * dt) >> 8;
					particleY[i] += (particleVelY[i] * dt) >> 8;
				}
				else
				{
					particleKinds[i] = 0;
					if (particleCount-- < 1)
					{
						return;
					}
				}
			}
		}
	}

	private static final void drawEffects()
	{
		if (particleCount < 1)
		{
			return;
		}
		for (int i = 0; i < 400; ++i)
		{
			if (particleKinds[i] == 0)
			{
				continue;
			}
			int screenX = toScreenCoord(particleX[i] >> 8, false);
			int screenY = toScreenCoord(particleY[i] >> 8, true);
			byte col = (byte)((particleX[i] / 28) >> 8);
			byte row = (byte)((particleY[i] / 28) >> 8);
			if (!isOnScreen(screenX, screenY, 56) || col < 0 || col >= mapWidth
				|| row < 0 || row >= mapHeight || !isTileRevealed(col, row))
			{
				continue;
			}
			switch (particleKinds[i])
			{
				case 1:
					canvas.setColor(13421772);
					canvas.fillRect(screenX, screenY, 1, 1);
				break;
				case 2:
					canvas.setColor(13619151);
					canvas.fillRect(screenX, screenY, i % 2 == 0 ? 2 : 1,
						i % 2 == 0 ? 2 : 1);
				break;
				case 3:
					// Cycles through sprites 55 to 57, changing every 100 of remaining life.
					int smokeFrame = particleLife[i] / 100 % 3;
					if (smokeFrame > -1)
					{
						TextUtil.drawSprite(screenX, screenY, 55 + smokeFrame);
					}
				break;
				case 4:
					// Splits the duration into 8 frames; type 4 lasts 800, so each frame is 100
					// and a life of 450 shows frame 4.
					int boomFrame = particleLife[i] / (particleBaseLife[particleKinds[i]] / 8) % 8;
					if (boomFrame > -1)
					{
						TextUtil.drawSprite(screenX, screenY, 61 + boomFrame);
					}
				break;
				case 6:
					canvas.setColor(0);
					canvas.fillRect(screenX, screenY, 1, 1);
				break;
			}
		}
	}

	private static final void drawSparks()
	{
		for (int i = 0; i < 400; ++i)
		{
			if (particleKinds[i] == 0)
			{
				continue;
			}
			// The camera here is in 8.8 fixed point and is centred on the screen the same way as
			// toScreenCoord.
			int screenX = scrollX >> 8;
			screenX = -screenX + 0 + 120;
			int screenY = scrollY >> 8;
			screenY = -screenY + 0 + 160;
			screenX += particleX[i] >> 8;
			screenY += particleY[i] >> 8;
			canvas.setColor(16776960);
			canvas.fillRect(screenX, screenY, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
		}
	}

	private static final void spawnBurst(int centerX, int centerY, byte effectType, int angleRange,
	                                     int count, int baseAngle, int speed)
	{
		int vx = 0;
		int vy = 0;
		for (int n = 0; n < count; ++n)
		{
			// The random term can be negative, so the spread covers baseAngle ± (angleRange - 1);
			// a single wrap brings it into 0..359.
			int spread = (baseAngle + (nextRandom() % angleRange));
			if (spread >= 360)
			{
				spread -= 360;
			}
			if (spread < 0)
			{
				spread += 360;
			}
			int angle = spread;
			// Reading the sine table 90 degrees on gives the cosine, so vx and vy follow one
			// angle.
			int angle2 = spread + 90 >= 360 ? spread - 270 : spread + 90;
			if (speed > 0)
			{
				vx = (speed + (nextRandom() % 3)) * MenuCanvas.sinTable[angle % 360];
				vy = (speed + (nextRandom() % 3)) * MenuCanvas.sinTable[angle2 % 360];
			}
			addEffect(effectType, centerX, centerY, vx, vy, 0);
		}
	}

	private static void clearEventSlots()
	{
		for (int i = 0; i < 28; ++i)
		{
			eventWorldX[i] = -1;
		}
	}

	public static void queueEvent(int worldX, int worldY, int gfxId, byte repeats, int interval,
	                              int delay)
	{
		if (MenuCanvas.enableDebug && gfxId == 853 && delay <= 0 && ammo[0] > 0)
		{
			TextUtil.playSound(47, 1);
		}
		if (TextUtil.isVibrationOn())
		{
			TextUtil.vibrate(1000);
		}
		// Ring buffer of 28 slots: once the head wraps, the slot is overwritten whether or not its
		// event has finished.
		eventWorldX[nextEventSlot] = worldX;
		eventWorldY[nextEventSlot] = worldY;
		eventSprite[nextEventSlot] = (short)gfxId;
		eventRepeatsLeft[nextEventSlot] = repeats;
		eventDuration[nextEventSlot] = (short)interval;
		eventStartDelay[nextEventSlot] = (short)delay;
		eventPlayTime[nextEventSlot] = 0;
		++nextEventSlot;
		if (nextEventSlot >= 28)
		{
			nextEventSlot = 0;
		}
	}

	private static void updateEvents(int dt)
	{
		for (int i = 0; i < 28; ++i)
		{
			if (eventWorldX[i] <= -1)
			{
				continue;
			}
			// The delay counts down first; only after it reaches zero does elapsed time advance
			// and the event get drawn.
			if (eventStartDelay[i] <= 0)
			{
				eventPlayTime[i] += dt;
				if (eventPlayTime[i] >= eventDuration[i])
				{
					// Each repeat restarts the interval; with no repeats left the slot is freed by
					// setting eventWorldX to -1.
					if (eventRepeatsLeft[i] > 0)
					{
						eventPlayTime[i] = 0;
						--eventRepeatsLeft[i];
					}
					else
					{
						eventWorldX[i] = -1;
					}
				}
				continue;
			}
			eventStartDelay[i] -= dt;
			if (eventStartDelay[i] <= 0 && MenuCanvas.enableDebug
				&& eventSprite[i] == 853 && ammo[0] > 0)
			{
				TextUtil.playSound(47, 1);
			}
		}
	}

	private static void drawEvents()
	{
		int i = 0;
		for (i = 0; i < 28; ++i)
		{
			if (eventWorldX[i] <= -1 || eventStartDelay[i] > 0 || eventSprite[i] <= -1)
			{
				continue;
			}
			int frameCount = TextUtil.getFrameCount(eventSprite[i]);
			// Needs frameCount of at least 2 and interval of at least frameCount - 1, or the
			// divisor is zero; interval 880 with 5 frames gives 220 per frame.
			int frame = eventPlayTime[i] / (eventDuration[i] / (frameCount - 1)) % frameCount;
			int screenX = toScreenCoord(eventWorldX[i] >> 8, false);
			int screenY = toScreenCoord(eventWorldY[i] >> 8, true);
			if (isOnScreen(screenX, screenY, 28))
			{
				TextUtil.drawSpriteFrame(screenX, screenY, eventSprite[i], frame);
			}
		}
	}

	private static final int isqrt(int value)
	{
		int result = 0;
		int bit = 32768;
		int shift = 15;
		do
		{
			// Builds the root one bit at a time from bit 15 down, giving the floor square root of
			// a non-negative value; 10 gives 3.
			int candidate = (result << 1) + bit << shift--;
			if (value >= candidate)
			{
				result += bit;
				value -= candidate;
			}
		} while ((bit >>= 1) != 0);
		return result;
	}

	// 48-bit linear congruential generator
	public static final int nextRandom()
	{
		// Keeps the seed to 48 bits and returns bits 16 to 47, so the int can be negative and "%
		// n" on it gives values from -(n-1) to n-1.
		randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
		return (int)(randomSeed >>> 16);
	}

	public static int randomRange(int min, int max)
	{
		// The unsigned shift clears the sign bit, so the result stays within min..max inclusive;
		// randomRange(0, 1) gives 0 or 1.
		return (nextRandom() >>> 1) % ((max - min + 1 == 0 ? max + 1 : max) - min + 1) + min;
	}

	public static final void queueObjectScript(int soundId)
	{
		int queueLen = queuedScriptCount;
		// The queue holds at most 16 ids, and an id already queued is not added twice.
		if (scriptQueue.length == queueLen)
		{
			return;
		}
		for (int i = 0; i < queueLen; ++i)
		{
			if (scriptQueue[i] == (byte)soundId)
			{
				return;
			}
		}
		scriptQueue[queueLen] = (byte)soundId;
		scriptStepCounts[queueLen] = 0;
		// New entries start their script at position 6.
		scriptReturnPc[queueLen] = 6;
		queuedScriptCount++;
	}

	private static final void runQueuedScript(int dt)
	{
		if (queuedScriptCount == 0 || firstFrameDrawn != true)
		{
			return;
		}
		short pc = scriptReturnPc[queuedScriptCount - 1];
		int soundId = scriptQueue[queuedScriptCount - 1] & 255;
		byte step = scriptStepCounts[queuedScriptCount - 1];
		// The last entry is the one that runs; entries whose step count has reached column 5 of
		// their row are dropped until one still has work.
		while (step >= objectTable[soundId][5])
		{
			if (step == objectTable[soundId][5]
				&& (objectTable[soundId][4] & 1) == 0
				&& objectTable[soundId][6] != 13)
			{
				objectTable[soundId][4] &= -3;
			}
			--queuedScriptCount;
			if (queuedScriptCount == 0)
			{
				return;
			}
			pc = scriptReturnPc[queuedScriptCount - 1];
			soundId = scriptQueue[queuedScriptCount - 1] & 255;
			step = scriptStepCounts[queuedScriptCount - 1];
		}
		pc = (short)executeScript(soundId, pc, dt);
		if (objectTable[soundId][6] != 12
			&& objectTable[soundId][6] != 20
			&& objectTable[soundId][6] != 21
			&& (objectTable[soundId][4] & 4) != 0)
		{
			objectTable[soundId][4] &= -5;
			recordObjectiveEvent((byte)13);
		}
		if (queuedScriptCount > 0)
		{
			// Stores where the script stopped, so the next call resumes there.
			scriptReturnPc[queuedScriptCount - 1] = pc;
		}
		return;
	}

    // Runs one opcode of the script of object unitIndex at pc; tick is the time spent by wait opcodes.
    // Returns the position of the next opcode.
    public static final int executeScript(int unitIndex, int pc, int tick) {
        // The script is this object's own row and wait opcodes rewrite it in place. queuedScriptCount
        // must be at least 1, since every path indexes slot queuedScriptCount - 1.
        byte[] script = objectTable[unitIndex];
        byte opcode = script[pc++];
        switch (opcode) {
            case 0: {
                int msgId = script[pc++] & 0xFF;
                // Big-endian 16-bit parameter; pc += 3 then passes both its bytes and one more.
                int param = ((script[pc] & 0xFF) << 8 | script[pc + 1] & 0xFF);
                pc += 3;
                if (msgId == 159 || msgId == 160 || msgId == 162) {
                    moveDestX = script[pc + 2] & 0xFF;
                    moveDestY = script[pc + 3] & 0xFF;
                    if (msgId != 160) {
                        int found = 0;
                        for (int idx = 0; idx < enemyCount; idx++) {
                            // The (byte) casts make the comparison match the signed bytes stored
                            // in enemyCol and enemyRow.
                            if (enemyHealth[idx] > 0 && enemyCol[idx] == (byte) moveDestX && enemyRow[idx] == (byte) moveDestY) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            // Clearing bit 2 makes triggerObjectsAt skip this object from now on.
                            objectTable[unitIndex][4] &= ~2;
                            break;
                        }
                    }
                    pendingAction = 1;
                    // Tile coordinates become pixels at 28 per tile, and the camera becomes 8-bit
                    // fixed point. For example, tile 3 becomes 84.
                    moveDestX *= 28;
                    moveDestY *= 28;
                    camX = camera[0] << 8;
                    camY = camera[1] << 8;
                    effectIndex = msgId;
                    // 65535 (0xFFFF) means no target and is passed on as -1.
                    effectAlpha = param != 65535 ? param : -1;
                    state = 8;
                    break;
                }
                if (msgId == 165) {
                    pendingAction = 2;
                    MenuCanvas.pushPending(TextUtil.getText(msgId), param != 65535 ? param : -1, msgId);
                    break;
                }
                if (msgId == 130) {
                    MenuCanvas.pushPending(TextUtil.formatText(msgId, new String[]{TextUtil.getText((TextUtil.getSaveSlot(1) & 13) == 8 ? 183 : 182)}), param != 65535 ? param : -1, msgId);
                    break;
                }
                if (!TextUtil.getText(msgId).equals("")) {
                    MenuCanvas.pushPending(TextUtil.getText(msgId), param != 65535 ? param : -1, msgId);
                    break;
                }
                break;
            }
            case 1: {
                int sound = script[pc++] & 0xFF;
                // The resume position is saved in the current slot before queueObjectScript is called.
                // Returning here skips the step count at the end, so that count is taken on the
                // line below instead.
                scriptReturnPc[queuedScriptCount - 1] = (short) pc;
                scriptStepCounts[queuedScriptCount - 1]++;
                SettingsStore.queueObjectScript(sound);
                return 6;
            }
            case 2: {
                int target = script[pc++] & 0xFF;
                // Bit 2 makes the target object eligible in triggerObjectsAt.
                objectTable[target][4] |= 2;
                break;
            }
            case 3: {
                int target = script[pc++] & 0xFF;
                objectTable[target][4] &= ~2;
                if (objectTable[target][6] == 23) {
                    // Bit 32, set by opcode 23, is cleared only when the target is a type 23
                    // object.
                    objectTable[target][4] &= ~32;
                    break;
                }
                break;
            }
            case 4: {
                // Wait: counts the remaining time down, then restores the initial value and moves on
                int remaining = ((script[pc + 2] & 0xFF) << 8 | script[pc + 3] & 0xFF) - tick;
                if (remaining <= 0) {
                    script[pc + 2] = script[pc];
                    script[pc + 3] = script[pc + 1];
                    pc += 4;
                    break;
                } else {
                    script[pc + 2] = (byte) (remaining >> 8);
                    script[pc + 3] = (byte) remaining;
                    // pc - 1 points back at the opcode, so the wait runs again on the next call.
                    // The step count is not bumped while waiting.
                    return pc - 1;
                }
            }
            case 5:
                if (initialized) {
                    objectTable[unitIndex][4] &= ~2;
                    // 3584 is 14 << 8, half a tile in fixed point, so the message sits half a tile
                    // above unit 0.
                    addMessage(155, unitX[0], unitY[0] - 3584);
                    recordObjectiveEvent((byte) 0);
                    setState((byte) 1, -1);
                    break;
                }
                break;
            case 6:
                setState((byte) 3, -1);
                break;
            case 7: {
                byte mode = script[pc++];
                byte value = script[pc++];
                // Coordinates stay signed bytes, so map coordinates must be 0 to 127 to index the
                // arrays.
                byte tx = (byte) (script[pc] & 0xFF);
                byte ty = (byte) (script[pc + 1] & 0xFF);
                pc += 2;
                if (mode == 0) {
                    tiles[ty][tx] = value;
                } else if (value == -1) {
                    // Whether the tile was free is read before the flags are overwritten. When it
                    // was not free, bit 512 is put back.
                    boolean wasFree = isTileRevealed(tx, ty);
                    tileFlags[ty][tx] = -1;
                    revealTile(tx, ty);
                    if (!wasFree) {
                        tileFlags[ty][tx] |= 512;
                    }
                } else if (isTileRevealed(tx, ty)) {
                    tileFlags[ty][tx] = (short) value;
                } else {
                    setTileValue(tx, ty, (short) value);
                }
                drawTileAt(tx, ty);
                break;
            }
            case 8:
                for (byte u = 0; u < 3; u++) {
                    // Adds 3 + (3 - difficulty), capped at 6 + staminaRank. For example,
                    // difficulty = 1 adds 5.
                    ammo[u] += 3 + (3 - difficulty);
                    if (ammo[u] > 6 + staminaRank[u]) {
                        ammo[u] = 6 + staminaRank[u];
                    }
                }
                break;
            case 9:
                recordObjectiveEvent((byte) 1);
                addMessage(154, unitX[0], unitY[0] - 3584);
                break;
            case 10:
                // Ten steps reach 1020, and the eleventh is capped at 1024.
                meterAmmo += 102;
                if (meterAmmo > 1024) {
                    meterAmmo = 1024;
                }
                break;
            case 11:
                cooldown++;
                break;
            case 12:
                // Bit 16 excludes the object from triggerObjectsAt. Its owned units and draw timers
                // are then released.
                objectTable[unitIndex][4] |= 16;
                for (int idx = 0; idx < enemyCount; idx++) {
                    if (targetBuilding[idx] == unitIndex) {
                        targetBuilding[idx] = -1;
                    }
                }
                for (int idx = 0; idx < drawnObjectCount; idx++) {
                    if ((drawnObjectIds[idx] & 255) == unitIndex) {
                        objectAnimTimers[idx] = 0;
                    }
                }
                // Skips one operand byte that this opcode does not use.
                pc++;
                // Subtraction binds before the shift. With [2] = 5, x is (140 - 14) << 8 = 32256,
                // the centre of the column left of that edge.
                addMessage(103 + randomRange(0, 5), objectTable[unitIndex][2] * 28 - 14 << 8, objectTable[unitIndex][3] * 28 - 28 << 8);
                recordObjectiveEvent((byte) 12);
                break;
            case 13:
                menuObjectId = unitIndex;
                slotOpen = true;
                buildMenu();
                break;
            case 14:
                objectTable[unitIndex][4] |= 16;
                addMessage(152, unitX[0], unitY[0] - 3584);
                break;
            case 18:
                if (MenuCanvas.selectedLevel == 0) {
                    // Only on level 0 is the timer reset. For example, firstAidRank 2 gives 716.
                    meterAmmo = 512 + firstAidRank * 102;
                }
                if (meterAmmo > 1024) {
                    meterAmmo = 1024;
                }
                pendingActionB = -1;
                if (meterAmmo > 0) {
                    minigameObjectId = unitIndex;
                    slotChanged = true;
                    slotOrder[1] = 1;
                    buildMenu();
                    break;
                }
                break;
            case 19:
                fireProjectile(unitX[0], unitY[0], 0, angleSteps[unitDir[0]], (byte) 1, 0, 7168);
                break;
            case 20:
                minigameObjectId = unitIndex;
                slotChanged = true;
                slotOrder[1] = 3;
                buildMenu();
                break;
            case 21:
                minigameObjectId = unitIndex;
                slotChanged = true;
                slotOrder[1] = 2;
                buildMenu();
                break;
            case 22:
                pc += operandSizes[opcode];
                break;
            case 23: {
                objectTable[unitIndex][4] |= 32;
                int x0 = script[pc++] & 0xFF;
                int y0 = script[pc++] & 0xFF;
                int x1 = script[pc++] & 0xFF;
                int y1 = script[pc++] & 0xFF;
                byte count = 1;
                for (int row = y0; row < y1 + 1; row++) {
                    for (int col = x0; col < x1 + 1; col++) {
                        if (isOnScreen(toScreenCoord(col * 28, false), toScreenCoord(row * 28, true), 28)) {
                            // Delays are staggered by visible-tile count. For example, the third
                            // tile gets a delay of 150 to 650.
                            queueEvent(col * 28 + 14 << 8, row * 28 + 14 << 8, 853, (byte) 0, 880, randomRange(count * 50, 500 + count * 50));
                            count++;
                        }
                    }
                }
                break;
            }
            case 24: {
                int x = script[pc++] & 255;
                int y = script[pc++] & 255;
                // Tile centre in fixed point. For example, tile 3 gives (84 + 14) << 8 = 25088.
                projectileX = x * 28 + 14 << 8;
                projectileY = y * 28 + 14 << 8;
                projectileTimer = 3010;
                projectilePhase = 3;
                break;
            }
            case 25: {
                int value = script[pc];
                value--;
                script[pc] = (byte) value;
                break;
            }
            case 26:
                gameOver = true;
                GameStatus.cutsceneId = script[pc++];
                TextUtil.enqueueAction(49);
                break;
            case 27: {
                int msg = -1;
                if (initialized && effectIndex != 160) {
                    // Operands are flag, tx, ty, bx, by.
                    int flag = script[pc++] == 1 ? 1 : 0;
                    int tx = script[pc++] & 0xFF;
                    int ty = script[pc++] & 0xFF;
                    if (flag != 0) {
                        // Draws below 26 take the else branch, which disarms matching type 12
                        // objects instead of killing.
                        if ((randomRange(1, 100) < 26 ? 0 : 1) != 0) {
                            for (int u = 0; u < enemyCount; u++) {
                                if (enemyHealth[u] > 0 && enemyCol[u] == (byte) tx && enemyRow[u] == (byte) ty) {
                                    killEnemy(u);
                                }
                            }
                            msg = 152;
                            // Skips bx and by, which this branch does not use.
                            pc += 2;
                        } else {
                            msg = 153;
                            int bx = script[pc++] & 0xFF;
                            int by = script[pc++] & 0xFF;
                            for (int k2 = 0; k2 < drawnObjectCount; k2++) {
                                int id = drawnObjectIds[k2] & 0xFF;
                                // Only active, non-disabled type 12 objects anchored at (bx, by)
                                // are affected.
                                if (objectTable[id][6] == 12 && (objectTable[id][4] & 2) != 0 && (objectTable[id][4] & 16) == 0) {
                                    byte ox = (byte) (objectTable[id][0] & 0xFF);
                                    byte oy = (byte) (objectTable[id][1] & 0xFF);
                                    if (bx == ox && by == oy) {
                                        objectTable[id][4] &= ~2;
                                        SettingsStore.recordObjectiveEvent((byte) 11);
                                        for (int k3 = 0; k3 < enemyCount; k3++) {
                                            if (targetBuilding[k3] == id) {
                                                targetBuilding[k3] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        msg = 152;
                        for (int u = 0; u < enemyCount; u++) {
                            if (enemyHealth[u] > 0 && enemyCol[u] == (byte) tx && enemyRow[u] == (byte) ty) {
                                killEnemy(u);
                            }
                        }
                        // Java evaluates arguments left to right, so the first byte read is the x
                        // value.
                        hitTile(script[pc++] & 0xFF, script[pc++] & 0xFF);
                    }
                    if (MenuCanvas.enableDebug) {
                        TextUtil.playSound(randomRange(0, 1) == 0 ? 46 : 49, 0);
                    }
                } else {
                    if (effectIndex == 160 && MenuCanvas.enableDebug) {
                        TextUtil.playSound(randomRange(0, 1) == 0 ? 46 : 49, 0);
                    }
                    pc += 5;
                }
                state = 8;
                pendingAction = 4;
                moveDestX = memberPixelX[0];
                moveDestY = memberPixelY[0];
                camX = camera[0] << 8;
                camY = camera[1] << 8;
                // On the last level no message is shown after the action.
                if (MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1) {
                    msg = -1;
                }
                if (msg > -1) {
                    addMessage(msg, unitX[0], unitY[0]);
                    break;
                }
                break;
            }
            case 28:
                for (byte u = 0; u < 3; u++) {
                    damageSquadMember(u, 6);
                    queueEvent(unitX[triggeringMember] + randomRange(-3584, 3584), unitY[triggeringMember] + randomRange(-3584, 3584), 853, (byte) 0, 880, u * randomRange(300, 900));
                }
                break;
            case 29: {
                int dirX = script[pc++] & 0xFF;
                int dirY = script[pc++] & 0xFF;
                int idx = script[pc++] & 0xFF;
                if (enemyHealth[idx] > 0 && enemyAlertState[idx] != 2 && enemyAlertState[idx] != 3) {
                    findPath(enemyCol[idx], enemyRow[idx], (byte) dirX, (byte) dirY);
                    if (storePath(idx, 1, (byte) dirX, (byte) dirY)) {
                        enemyMode[idx] = 2;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32:
            case 33: {
                // These are bytes 0-3 of the object's own row (its rectangle), not operands, so pc
                // is not advanced.
                byte x0 = script[0];
                byte y0 = script[1];
                byte x1 = script[2];
                byte y1 = script[3];
                int startX = 0;
                int startY = 0;
                // Read as unsigned 0 to 255 to index tileIds.
                int tile = (byte) (tiles[unitRow[0]][unitCol[0]] & 255) & 255;
                short code = tileIds[tile];
                int none = -1;
                byte tx;
                byte ty;
                // Equal spans change the corner tile. A wider span works on the tile right of x0,
                // and a taller one on the tile below y0.
                if (Math.abs(x0 - x1) == Math.abs(y0 - y1)) {
                    tx = x0;
                    ty = y0;
                    if (getTileCode(tx, ty) == 803) {
                        tiles[ty][tx] = findTileIndex(804);
                    } else if (memberTerrain[0] == 0) {
                        if (getTileType((byte) (tx + 1), ty) == 8 || getTileType((byte) (tx - 1), ty) == 8) {
                            tiles[ty][tx] = findTileIndex(793);
                        } else {
                            tiles[ty][tx] = findTileIndex(794);
                        }
                    } else {
                        tiles[ty][tx] = findTileIndex(code);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                } else if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                    tx = (byte) (x0 + 1);
                    ty = y0;
                    getTileCode(tx, ty);
                    // Copies the tile from the row above, so ty must be at least 1.
                    tiles[ty][tx] = tiles[ty - 1][tx];
                    if (getTileId(tx, ty) != -1) {
                        tileFlags[ty][tx] = -1;
                        revealTile(tx, ty);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                } else {
                    tx = x0;
                    ty = (byte) (y0 + 1);
                    // Copies the right-hand neighbour first, then overwrites the rectangle's
                    // corner.
                    tiles[ty][tx] = tiles[ty][tx + 1];
                    tiles[y0][x0] = findTileIndex(742);
                    for (byte dy = -1; dy < 2; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                }
                fixTileRows();
                // On levels above 0, while stateFlags[2] is 0, opcode 32 only shows a prompt
                // instead of its effect.
                if (MenuCanvas.selectedLevel != 0 && TextUtil.playerStats[2] == 0 && opcode == 32) {
                    MenuCanvas.pushPending(TextUtil.getText(208), -1, 208);
                } else if (opcode == 32) {
                    queueEvent(tx * 28 + 14 << 8, ty * 28 + 14 << 8, 853, (byte) 0, 880, 0);
                    applyBlast(tx, ty, (byte) 1);
                    for (byte u = 0; u < 3; u++) {
                        if (u != 0 && ammo[u] >= 1) {
                            unitDir[u] = directionBetween(unitCol[0], unitRow[0], tx, ty);
                            for (byte k = 1; k < 4; k++) {
                                // dirDx << 2 aims four tiles along the direction, with jitter
                                // growing from ±1 to ±3 over the attempts.
                                byte nx = (byte) (unitCol[u] + randomRange(-k, k) + (dirDx[unitDir[u]] << 2));
                                byte ny = (byte) (unitRow[u] + randomRange(-k, k) + (dirDy[unitDir[u]] << 2));
                                // A cost of 99 ends the search for this unit without moving it.
                                if (lineCost(nx, ny, unitCol[u], unitRow[u], (byte) 3, true) == 99) {
                                    break;
                                }
                                if (isWalkable(nx, ny, true)) {
                                    moveTo(u, nx, ny, false);
                                    int px = 4;
                                    break;
                                }
                            }
                        }
                    }
                    addMessage(146, unitX[0], unitY[0] - 3584);
                }
                centerView(camera[0], camera[1]);
                if (opcode == 33) {
                    int px = tx * 28 + 14 << 8;
                    int py = ty * 28 + 14 << 8;
                    // Offsets the point half a tile onto the side of the tile away from unit 0.
                    if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                        if (unitRow[0] < ty) {
                            py += 3584;
                        } else {
                            py -= 3584;
                        }
                    } else if (unitCol[0] < tx) {
                        px += 3584;
                    } else {
                        px -= 3584;
                    }
                    if (!fireProjectile(px, py, randomRange(300, 330), directionAngle(unitX[0], unitY[0], px, py, true), (byte) 3, 1500, 3584)) {
                        MenuCanvas.pushPending(TextUtil.getText(205), -1, 205);
                        break;
                    } else {
                        addMessage(145, unitX[0], unitY[0] - 3584);
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        scriptStepCounts[queuedScriptCount - 1]++;
        return pc;
    }

    // Starts the scripts of up to four active objects covering tile (x, y); objects of type 13 take priority.
    private static final boolean triggerObjectsAt(byte unit, int x, int y) {
        triggeringMember = unit;
        // Room for at most four matches.
        int[] hits = new int[4];
        int count = 0;
        for (int u = 0; u < objectCount; u++) {
            byte flags = objectTable[u][4];
            byte type = objectTable[u][6];
            // Skips inactive (no bit 2), disabled (bit 16) or bit 8 objects. On levels above 0 it
            // also skips type 8 once all three units have full ammo.
            if ((flags & 2) == 0 || (flags & 16) != 0 || (flags & 8) != 0 || (MenuCanvas.selectedLevel > 0 && type == 8 && ammo[0] == 6 + staminaRank[0] && ammo[1] == 6 + staminaRank[1] && ammo[2] == 6 + staminaRank[2])) {
                continue;
            }
            // Units other than 0 only reach types 26 and 28, or type 0 objects whose message kind
            // is 159, 160 or 162.
            if (unit != 0 && type != 26 && type != 28) {
                if (type != 0) {
                    continue;
                }
                int kind = objectTable[u][7] & 255;
                if (kind != 159 && kind != 160 && kind != 162) {
                    continue;
                }
            }
            byte x1 = objectTable[u][0];
            byte y1 = objectTable[u][1];
            byte x2 = objectTable[u][2];
            byte y2 = objectTable[u][3];
            // The rectangle is half-open: x1 <= x < x2 and y1 <= y < y2.
            if (x < x1 || y < y1 || x >= x2 || y >= y2) {
                continue;
            }
            if (objectTable[u][6] == 13) {
                int code = getTileCode((byte) (x & 255), (byte) (y & 255));
                if (code != 453 && code != 456 && code != 457 && code != 803 && code != 805) {
                    continue;
                }
            }
            // Scanning stops at a fifth match, so later objects are dropped even if they are type
            // 13.
            if (count > 3) {
                break;
            }
            hits[count] = u;
            count++;
        }
        int hasMain = 0;
        // Type 13 objects are started first. If any exist, the others are not started at all.
        for (int k = 0; k < count; k++) {
            if (objectTable[hits[k]][6] == 13) {
                queueObjectScript(hits[k]);
                hasMain = 1;
            }
        }
        if (hasMain != 0) {
            return true;
        }
        boolean anyOther = false;
        for (int k2 = 0; k2 < count; k2++) {
            if (objectTable[hits[k2]][6] != 13) {
                queueObjectScript(hits[k2]);
                anyOther = true;
            }
        }
        return anyOther;
    }

    private static final short parseObjects(byte[] data, short startIndex) {
        queuedScriptCount = 0;
        // Null data consumes nothing: startIndex is returned and objectTable is left unchanged.
        if(data == null) {
            return startIndex;
        }

        short index = (short)(startIndex + 1);
        // The record count is an unsigned byte, 0 to 255.
        objectCount = data[startIndex] & 255;
        objectTable = (byte[][])null;
        // A zero count consumes only the count byte and leaves objectTable null.
        if(objectCount <= 0) {
            return index;
        }

        objectTable = new byte[objectCount][];
        int obj = 0;

        while(true) {
            while(obj < objectCount) {
                // Record: header with the field count at offset 5, then per field a type byte and its payload
                int size = 5;
                // The field count sits at offset 5, so fields start at offset 6, and each field
                // adds one type byte plus operandSizes[type]. Example: two fields of types 0 and 1
                // give 6 + (4+1) + (1+1) = 13 bytes.
                byte count = data[index + size++];

                for(int k = 0; k < count; ++k) {
                    size += operandSize(data, index + size) + 1;
                }

                objectTable[obj] = new byte[size];

                for(int k = 0; k < size; ++k) {
                    objectTable[obj][k] = data[index + k];
                }

                ++obj;
                index += size;
            }

            // classifyObjects only increments these counters, so they are zeroed here first.
            // Without this, parsing a second table would add to the previous totals.
            flaggedCount = 0;
            bombsLeft = 0;
            searchesLeft = 0;
            decodesLeft = 0;
            bombsToDisarm = 0;
            searchesToWin = 0;
            decodesToWin = 0;
            classifyObjects();
            return index;
        }
    }

    private static final int operandSize(byte[] data, int pos) {
        byte type = data[pos++];
        byte size = operandSizes[type];
        if(size >= 0) {
            return size;
        }

        return size;
    }

    private static final void classifyObjects() {
        int specials = 0;
        int buildings = 0;
        int doors = 0;

        int i;
        byte type;
        for(i = 0; i < objectCount; ++i) {
            type = objectTable[i][6];
            if(type == 22) {
                ++specials;
            } else if(type == 23) {
                ++doors;
            } else if(type == 0 && objectTable[i][10] == 1 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 21 || type == 20 || type == 28 || type == 18) {
                ++buildings;
            }
        }

        timedObjectCount = specials;
        drawnObjectCount = buildings;
        fireZoneCount = doors;
        timedObjectIds = null;
        drawnObjectIds = null;
        fireZoneIds = null;
        objectAnimTimers = null;
        if(specials > 0) {
            timedObjectIds = new byte[specials];
        }

        if(buildings > 0) {
            drawnObjectIds = new byte[buildings];
            objectAnimTimers = new int[buildings];
        }

        if(doors > 0) {
            fireZoneIds = new byte[doors];
        }

        int specialIdx = 0;
        int buildingIdx = 0;
        int doorIdx = 0;
        // On level 3, flaggedCount starts one higher.
        if(MenuCanvas.selectedLevel == 3) {
            ++flaggedCount;
        }

        // This pass must use the same type tests as the counting pass above, because the arrays
        // were sized exactly from those counts. A mismatch overruns an array or leaves slots
        // unset.
        for(i = 0; i < objectCount; ++i) {
            type = objectTable[i][6];
            if(type == 12) {
                ++bombsLeft;
                if((objectTable[i][4] & 4) != 0) {
                    ++bombsToDisarm;
                }
            } else if(type == 20) {
                ++searchesLeft;
                if((objectTable[i][4] & 4) != 0) {
                    ++searchesToWin;
                }
            } else if(type == 21) {
                ++decodesLeft;
                if((objectTable[i][4] & 4) != 0) {
                    ++decodesToWin;
                }
            } else if((objectTable[i][4] & 4) != 0) {
                ++flaggedCount;
            }

            if(type == 22) {
                // Indices above 127 turn negative as bytes, and every reader masks with & 255 to
                // get 0..255 back.
                timedObjectIds[specialIdx++] = (byte)i;
            } else if(type == 23) {
                fireZoneIds[doorIdx++] = (byte)i;
            } else if(type == 0 && objectTable[i][10] == 1 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 21 || type == 20 || type == 28 || type == 18) {
                objectAnimTimers[buildingIdx] = randomRange(0, 500);
                drawnObjectIds[buildingIdx++] = (byte)i;
            }
        }

    }

    private static final void updateFireZones(int dt) {
        spawnTimer += dt;
        // Accumulated time past 300 resets to zero rather than carrying over, so this fires at
        // most once per call.
        if(spawnTimer > 300) {
            spawnTimer = 0;

            for(int j = 0; j < fireZoneCount; ++j) {
                int doorId = fireZoneIds[j] & 255;
                // Bit 32 marks a live door. Bytes 7 to 10 give an inclusive tile rectangle, x0..x1
                // by y0..y1.
                if((objectTable[doorId][4] & 32) != 0) {
                    byte[] b = objectTable[doorId];
                    int x0 = b[7] & 255;
                    int y0 = b[8] & 255;
                    int x1 = b[9] & 255;
                    int y1 = b[10] & 255;

                    byte p;
                    for(p = 0; p < 3; ++p) {
                        // Units inside the rectangle catch fire, and units already onFire
                        // are left alone.
                        if(!onFire[p] && unitCol[p] >= x0 && unitRow[p] >= y0 && unitCol[p] <= x1 && unitRow[p] <= y1) {
                            onFire[p] = true;
                        }
                    }

                    for(int y = y0; y < y1 + 1; ++y) {
                        for(int x = x0; x < x1 + 1; ++x) {
                            // Tile centres are in 8-bit fixed point. The shift binds looser than
                            // +, so tile 3 gives (3*28+14)<<8 = 98*256 = 25088.
                            int px = x * 28 + 14 << 8;
                            int py = y * 28 + 14 << 8;

                            if(isOnScreen(toScreenCoord(px >> 8, false), toScreenCoord(py >> 8, true), 28) && isTileRevealed((byte)x, (byte)y) && !isClimbable((byte)x, (byte)(y + 1))) {
                                // One offset is added to both axes, so the burst jitters along a
                                // diagonal by up to 7 pixels either way (1792/256).
                                int offset = randomRange(-1792, 1792);
                                int sx = px + offset;
                                int sy = py + offset;
                                spawnBurst(sx, sy, (byte)3, 1, 1, 180, -1);
                                spawnBurst(sx, sy, (byte)4, 20, 3, 180, randomRange(8, 11));
                            }
                        }
                    }
                }
            }
        }

    }

    private static final void updateObjectTimers(int dt) {
        for(int i = 0; i < timedObjectCount; ++i) {
            int idx = timedObjectIds[i] & 255;
            byte flags = objectTable[idx][4];
            if((flags & 2) != 0) {
                byte[] b = objectTable[idx];
                int base = 6;
                // The countdown is a big-endian 16-bit value in record bytes 9 and 10, with its
                // reload value in bytes 7 and 8. A timer at zero is never decremented, so a zero
                // reload leaves it idle.
                int time = (b[base + 3] & 255) << 8 | b[base + 4] & 255;
                if(time > 0) {
                    int remaining = time - dt;
                    b[base + 3] = (byte)(remaining >> 8 & 255);
                    b[base + 4] = (byte)(remaining & 255);
                    if(remaining <= 0) {
                        // Bit 1 keeps the object active so it repeats. Without it, bit 2 is
                        // cleared and the object fires once.
                        if((flags & 1) == 0) {
                            objectTable[idx][4] = (byte)(objectTable[idx][4] & -3);
                        }

                        queueObjectScript(idx);
                        b[base + 3] = b[base + 1];
                        b[base + 4] = b[base + 2];
                    }
                }
            }
        }

    }

    private static final void drawObject(int i) {
        int idx = drawnObjectIds[i] & 255;
        byte flags = objectTable[idx][4];
        byte type = objectTable[idx][6];
        // Type 12 is drawn even when inactive, using its inactive frame.
        if((flags & 2) != 0 || type == 12) {
            byte[] b = objectTable[idx];
            short sprite = spriteIds[type];
            if(sprite < 0) {
                return;
            }

            byte col = (byte)(b[0] & 255);
            byte row = (byte)(b[1] & 255);
            // Type 9 is drawn one tile down and right of its stored tile.
            if(type == 9) {
                ++col;
                ++row;
            }

            int sx = toScreenCoord(col * 28 + 14, false);
            int sy = toScreenCoord(row * 28 + 14, true);
            int frame;
            if((flags & 16) == 0 && (type == 12 || type == 0)) {
                TextUtil.drawSprite(sx, sy, 54);
            }

            int sx2;
            int sy2;
            byte col2;
            byte row2;
            if(type == 28) {
                col2 = (byte)(b[2] & 255);
                row2 = (byte)(b[3] & 255);
                sx2 = toScreenCoord(col2 * 28 + 14, false);
                sy2 = toScreenCoord(row2 * 28 + 14, true);
                canvas.setColor(11141120);
                // The link is drawn horizontally when its x span exceeds its y span, otherwise
                // vertically.
                if(sx2 - sx > sy2 - sy) {
                    canvas.drawLine(sx - 14, sy, sx2 - 14, sy);
                    canvas.setColor(10066329);
                    canvas.fillRect(sx - 14 - 2, sy - 2, 4, 4);
                    canvas.fillRect(sx2 - 14 - 2, sy - 2, 4, 4);
                } else {
                    canvas.drawLine(sx, sy - 28, sx, sy2 - 14);
                    canvas.setColor(10066329);
                    canvas.fillRect(sx - 2, sy - 28 - 2, 4, 4);
                    canvas.fillRect(sx - 2, sy2 - 14 - 2, 4, 4);
                }
            } else if(type != 12) {
                if(sprite == 253) {
                    TextUtil.drawSprite(sx, sy + 44, sprite);
                } else {
                    TextUtil.drawSprite(sx, sy, sprite);
                }
            } else {
                if((flags & 16) == 0) {
                    if((flags & 2) != 0) {
                        frame = b[7] == 1?273:276;
                    } else {
                        frame = b[7] == 1?274:277;
                       }
                } else {
                    // Blink once the timer runs past 2000 and vanish after 3500
                    if(objectAnimTimers[i] >= 2000 && (objectAnimTimers[i] / 100 % 3 != 1 || objectAnimTimers[i] >= 3500)) {
                        return;
                    }

                    frame = b[7] == 1?275:278;
                }

                TextUtil.drawSprite(sx, sy, frame);
            }

            drawTileLine(col, (byte)(row + 1), sx, false);
        }

    }

    private static final void drawObjectFrame(int i) {
        int idx = drawnObjectIds[i] & 255;
        byte flags = objectTable[idx][4];
        byte type = objectTable[idx][6];
        if((flags & 2) != 0) {
            if(typeHasOverlay[type] && (type != 14 || (flags & 16) == 0)) {
                byte[] b = objectTable[idx];
                byte col = (byte)(b[0] & 255);
                byte row = (byte)(b[1] & 255);
                if(type == 9) {
                    ++col;
                    ++row;
                }

                // Six overlay frames, each held for 100 timer units.
                int frame = objectAnimTimers[i] / 100 % 6;
                TextUtil.drawSpriteFrame(toScreenCoord(col * 28 + 14, false), toScreenCoord(row * 28 + 14, true), 806, frame);
            }

        }
    }

    private static void panCameraToTarget(int dt) {
        switch(pendingAction) {
            case 1:
            case 4:
                // Slide the camera toward the destination tile on both axes without overshooting
                int dirIndexX = -1;
                int dirIndexY = -1;
                // camX and camY hold pixels in 8-bit fixed point, and step is dt*10 in 1/256
                // pixel. A dt of 50 moves about 1.95 pixels.
                int step = dt * 40 >> 2;
                // These are direction indices into dirDx/dirDy: 6 is +x, 2 is -x, 0 is +y and 4 is
                // -y.
                if(camX >> 8 < moveDestX) {
                    dirIndexX = 6;
                } else if(camX >> 8 > moveDestX) {
                    dirIndexX = 2;
                }

                if(camY >> 8 < moveDestY) {
                    dirIndexY = 0;
                }

                if(camY >> 8 > moveDestY) {
                    dirIndexY = 4;
                }

                // Snap to the destination when a step carries past it, so the arrival test below
                // matches exactly.
                if(dirIndexX > -1) {
                    camX += dirDx[dirIndexX] * step;
                    if(dirIndexX == 6 && camX >> 8 > moveDestX) {
                        camX = moveDestX << 8;
                    } else if(dirIndexX == 2 && camX >> 8 < moveDestX) {
                        camX = moveDestX << 8;
                    }
                }

                if(dirIndexY > -1) {
                    camY += dirDy[dirIndexY] * step;
                    if(dirIndexY == 4 && camY >> 8 < moveDestY) {
                        camY = moveDestY << 8;
                    } else if(dirIndexY == 0 && camY >> 8 > moveDestY) {
                        camY = moveDestY << 8;
                    }
                }

                if(updateCamera()) {
                    repaintMoved(camera[2], camera[3], camera[0], camera[1]);
                }

                // Phase 1 ends in phase 2, which runs the item action. Phase 4 ends the move and
                // returns to state 1.
                if(camX >> 8 == moveDestX && camY >> 8 == moveDestY) {
                    if(pendingAction == 1) {
                        pendingAction = 2;
                    } else {
                        pendingAction = 0;
                        state = 1;
                        }
                }
                break;
            case 2:
                // The switch does not change pendingAction here, so this call repeats on every
                // update while it stays 2.
                MenuCanvas.pushPending(TextUtil.getText(effectIndex), effectAlpha, effectIndex);
                break;
            default:
        }

    }

    private static final void startMeter(int levelNo, int index) {
        pressure = 0;
        meterCharge = 256;
        sampleTimer = 0;
        elapsedTime = 0;
        lastFireTime = 0;
        meterFinished = false;
        meterFailScript = index;
        meterWinScript = levelNo;
        swingRising = true;
        meterLeft = 20;
        meterTop = 40;
        // meterWidth comes to 220 and meterHeight to 184. drawMeterScreen also uses meterWidth as the width
        // that scales x.
        meterWidth = meterLeft + 240 - 40;
        meterHeight = meterTop + 0 + 144;

        int i;
        for(i = 0; i < 20; ++i) {
            bubbles[i][0] = -1;
        }

        historyCount = 0;

        for(i = 0; i < 64; ++i) {
            // A y of -256 gives py -1 in drawMeterScreen, which ends the graph at the first unfilled
            // slot.
            historyY[i] = -256;
        }

        state = 3;
        TextUtil.enqueueAction(9);
        highlightIndex = -1;
        flashTimer = 0;
        if(actionFlags[2]) {
            actionFlags[2] = false;
            showStateHint();
        }

    }

    private static final void drawMeterScreen() {
        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        canvas.setColor(0);
        canvas.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int top = meterTop;
        int left = meterLeft;
        int y = meterTop + 71;
        TextUtil.drawSprite(left, y, 720);

        // Body pieces are drawn every 17 pixels up to meterWidth, with top reused as the end.
        for(top = meterWidth; left < top; left += 17) {
            TextUtil.drawSprite(left, y, 719);
        }

        TextUtil.drawSprite(120, y, 721);
        TextUtil.drawSprite(meterWidth - 15, y, 722);
        canvas.setColor(16711680);
        int histIdx = historyCount - 1;
        int lastX = meterLeft;
        int maxLeft = meterLeft + meterWidth;
        // pressure is in 1/1024 of meterHeight, so 512 starts the line at 184 - 92 = 92.
        int lastY = meterHeight - (meterHeight * pressure >> 10);

        // Walk the ring buffer backwards from the newest sample
        for(int n = 0; n < 64; ++n) {
            if(histIdx < 0) {
                histIdx = 63;
            }

            // x is a fraction of 4096 of meterWidth, so 2048 maps to 110 + 20 = 130.
            int px = (historyX[histIdx] * meterWidth >> 12) + meterLeft;
            int py = historyY[histIdx] >> 8;
            if(lastX > maxLeft || py < 0) {
                break;
            }

            canvas.drawLine(lastX, lastY, px, py);
            lastX = px;
            lastY = py;
            --histIdx;
        }

        for(int n = 0; n < 20; ++n) {
            if(bubbles[n][0] > 0) {
                int bx = (bubbles[n][0] * meterWidth >> 12) + meterLeft;
                int by = bubbles[n][1] >> 8;
                if(bubbles[n][2] == 0) {
                    if(n == highlightIndex) {
                        TextUtil.drawSpriteFrame(bx, by, 865, flashTimer / 100);
                    } else {
                        TextUtil.drawSprite(bx, by, 266);
                    }
                } else {
                    TextUtil.drawSprite(bx, by, 267);
                }
            }
        }

        int rowY = 0;
        int rowX = 0;
        int markerX = -1;
        int markerXStart = -1;
        int markerY = -1;
        int cellW = 20;
        int cellH = 20;

        for(int r = 0; r < panelFrames.length; ++r) {
            rowX = 0;
            int[] cols = panelFrames[r];
            // Nine-entry rows get middle index 4 and three-entry rows get 1; two-entry rows get
            // -1.
            int mid = cols.length > 2?cols.length - 1 >> 1:-1;
            // This keeps each row at 12 cells of 20 pixels. A nine-entry row has 8 end pieces plus
            // 4 fill cells, and a three-entry row has 2 plus 10.
            int count = 240 / cellW - (cols.length - 1);

            for(int c = 0; c < cols.length; ++c) {
                if(cols[c] > -1) {
                    if(c != mid && mid > -1) {
                        TextUtil.drawSprite(rowX, rowY, cols[c]);
                        rowX += cellW;
                        if(cols[c] == 656) {
                            markerXStart = rowX - 3;
                            markerY = rowY - (cellH >> 2);
                        } else if(cols[c] == 657) {
                            markerX = rowX - (cellW << 1);
                        }
                    } else if(mid == -1) {
                        // Two-piece rows are drawn as vertical side borders
                        int endY = meterTop + 144;

                        for(int yy = rowY; yy <= endY; yy += cellH) {
                            TextUtil.drawSprite(rowX, yy, cols[0]);
                            TextUtil.drawSprite(rowX + cellW * count, yy, cols[1]);
                        }

                        // rowY jumps to the bottom of the border and then gains cellH below.
                        rowY = endY;
                    } else {
                        for(int k = 0; k < count; ++k) {
                            TextUtil.drawSprite(rowX, rowY, cols[mid]);
                            rowX += cellW;
                        }
                    }
                }
            }

            rowY += cellH;
        }

        canvas.setColor(0);
        // Blanks everything right of the last row drawn.
        canvas.fillRect(rowX, 0, 240 - rowX, 320);
        if(meterAmmo > 32) {
            // meterAmmo is in 1/2048 of markerX, so 2048 draws the full bar; at 32 or less nothing
            // is drawn.
            int markLen = markerX * meterAmmo >> 11;
            TextUtil.drawSprite(markerXStart, markerY, 639);

            // 15-pixel segments, each with a 1-pixel line at its left edge.
            for(int x = markerXStart + 15; x < markerXStart + markLen + 1; x += 15) {
                TextUtil.drawSprite(x, markerY, 638);
                canvas.fillRect(x, markerY, 1, 14);
            }
        }

    }

    private static final void updateMeter(int elapsed) {
        byte zone = 3;
        elapsedTime += elapsed;
        sampleTimer += elapsed;
        bubbleSpawnTimer += elapsed;
        if (highlightIndex > -1) {
            flashTimer += elapsed;
            if (flashTimer >= 400) {
                flashTimer = 0;
                highlightIndex = -1;
            }
        }
        if (sampleTimer > 100) {
            // swing is measured against 1024: with swing 512 the point sits at half the track
            // height. It is stored below in 8.8 fixed point.
            int height = meterHeight - (meterHeight * pressure >> 10);
            historyX[historyCount] = 0;
            historyY[historyCount] = height << 8;
            historyCount++;
            // historyX and historyY form a 64-entry ring buffer; the oldest point is overwritten.
            if (historyCount == 64) {
                historyCount = 0;
            }
            sampleTimer -= 100;
        }
        if (bubbleSpawnTimer > 600) {
            for (byte bubble = 0; bubble < 20; bubble++) {
                // A negative position marks a free slot; positions are in 1/4096 of the track
                // length.
                if (bubbles[bubble][0] < 0) {
                    bubbles[bubble][0] = 0;
                    int height = meterHeight - (meterHeight * pressure >> 10);
                    bubbles[bubble][1] = height << 8;
                    // Counting up from -200..200 to above 600 puts the next spawn 400 to 800 ms
                    // later. If every slot is taken the timer keeps running, and a bubble spawns
                    // on the first tick a slot frees.
                    bubbleSpawnTimer = randomRange(-200, 200);
                    bubbles[bubble][2] = randomRange(0, 1);
                    break;
                }
            }
        }
        // Find the zone the current charge falls into
        int threshold = 0;
        for (byte step = 0; step < 4; step++) {
            zone = step;
            threshold += meterZoneWeights[3 - step];
            // Each step adds the next weight from the end of meterZoneWeights, scaled to the 0..900
            // charge range, so the bounds are 270, 540, 810 and 900. Charge below 270 is zone 0,
            // below 540 zone 1, below 810 zone 2, and from 810 up the loop ends with zone 3.
            if (meterCharge < threshold * 900 / 100) {
                break;
            }
        }
        if (actionPressed && meterAmmo > 0) {
            actionPressed = false;
            lastFireTime = elapsedTime;
            // Each press costs 32 ammo.
            meterAmmo -= 32;
            int aimX = meterLeft + (meterWidth >> 1);
            for (byte bubble = 0; bubble < 20; bubble++) {
                // The hit window is 23 px wide around the bubble, and only the first bubble over
                // the aim point counts.
                int left = (bubbles[bubble][0] * meterWidth >> 12) + meterLeft - 11;
                if (left < aimX && aimX < left + 23) {
                    // Type 0 bubbles raise charge by 100 up to 900; any other type lowers it by
                    // 100 down to 0.
                    if (bubbles[bubble][2] == 0) {
                        highlightIndex = bubble;
                        meterCharge += 100;
                        if (meterCharge > 900) {
                            meterCharge = 900;
                        }
                        break;
                    }
                    meterCharge -= 100;
                    if (meterCharge < 0) {
                        meterCharge = 0;
                    }
                    break;
                }
            }
        } else if (elapsedTime - lastFireTime > 3000) {
            meterCharge -= 50;
            if (meterCharge < 0) {
                meterCharge = 0;
            }
            lastFireTime = elapsedTime;
        }
        // swing bounces between 0 and the current charge at 1.5 units per ms.
        if (!swingRising) {
            pressure -= elapsed * 3 / 2;
            if (pressure < 0) {
                pressure = 0;
                swingRising = true;
            }
        } else {
            pressure += elapsed * 3 / 2;
            if (pressure > meterCharge) {
                pressure = meterCharge;
                swingRising = false;
            }
        }
        for (byte bubble = 0; bubble < 20; bubble++) {
            if (bubbles[bubble][0] >= 0) {
                if ((bubbles[bubble][0] * meterWidth >> 12) + meterLeft + 11 > meterLeft + meterWidth) {
                    bubbles[bubble][0] = -1;
                } else {
                    // At 3 units per ms a bubble crosses the track in about 4096 / 3 ≈ 1365 ms.
                    bubbles[bubble][0] += elapsed * 3;
                }
            }
        }
        for (byte point = 0; point < 64; point++) {
            historyX[point] += elapsed * 3;
        }
        if (!meterFinished) {
            int failed = 0;
            if (meterCharge <= 0) {
                failed = 1;
            }
            // Running out of ammo fails only below the top zone. Zero charge always lands in zone
            // 0, so the fail and success branches never both fire on one tick.
            if (zone < 3 && meterAmmo <= 0) {
                failed = 1;
            }
            if (failed == 1) {
                meterFinished = true;
                if (meterFailScript >= 0) {
                    queueObjectScript(meterFailScript);
                }
                addMessage(153, unitX[0], unitY[0]);
            }
            if (zone == 3) {
                recordObjectiveEvent((byte) 5);
                meterFinished = true;
                if (meterWinScript >= 0) {
                    queueObjectScript(meterWinScript);
                }
                if (pendingActionB >= 0) {
                    ammo[pendingActionB] = 6 + staminaRank[pendingActionB];
                    moveBesideLeader(pendingActionB);
                }
                addMessage(152, unitX[0], unitY[0]);
            }
            // This runs on every tick until the game finishes, so the else branch also applies
            // while play is still going. Type 12 buildings lose flag bit 2 on failure and get it
            // otherwise; type 18 buildings always lose it.
            if (pendingActionB == -1 && MenuCanvas.selectedLevel == MenuCanvas.LEVEL_COUNT - 1) {
                if (failed != 0) {
                    setState((byte) 3, 156);
                    for (int building = 0; building < objectCount; building++) {
                        if (objectTable[building][6] == 12) {
                            objectTable[building][4] &= ~2;
                        } else if (objectTable[building][6] == 18) {
                            objectTable[building][4] &= ~2;
                        }
                    }
                } else {
                    for (int building = 0; building < objectCount; building++) {
                        if (objectTable[building][6] == 12) {
                            objectTable[building][4] |= 2;
                        } else if (objectTable[building][6] == 18) {
                            objectTable[building][4] &= ~2;
                        }
                    }
                }
            }
        }
        if (meterFinished) {
            TextUtil.enqueueAction(10);
            TextUtil.flush();
        }
    }

    private static final void startReels(int winId, int loseId) {
        reelsWinScript = winId;
        reelsLoseScript = loseId;
        reelSymbols = new int[reelCount][reelLength];
        reelOffsets = new int[reelCount];
        for (int reel = 0; reel < reelCount; reel++) {
            // The unsigned shift makes the value non-negative before the modulo. An offset is the
            // position within one symbol, in 1/4096 steps.
            reelOffsets[reel] = (nextRandom() >>> 1) % 4096;
            for (int slot = 0; slot < reelLength; slot++) {
                reelSymbols[reel][slot] = (nextRandom() >>> 1) % 10;
            }
        }
        // Make sure every reel holds the same symbol at least once
        int shared = (nextRandom() >>> 1) % 10;
        for (int reel = 0; reel < reelCount; reel++) {
            reelSymbols[reel][(nextRandom() >>> 1) % reelLength] = shared;
        }
        panelTimer = 0;
        currentReel = 0;
        // The division runs first: with LEVEL_COUNT 5 and selectedLevel 2 this gives 10000 - 1000 * 2 =
        // 8000 ms per reel.
        autoStopDelay = 10000 - 5000 / MenuCanvas.LEVEL_COUNT * MenuCanvas.selectedLevel;
        autoStopTimer = autoStopDelay;
        // With LEVEL_COUNT 5 and selectedLevel 2 the speed is 6 + 12 / 5 = 8 offset units per ms, so a
        // symbol steps every 4096 / 8 = 512 ms.
        reelSpeed = 6 + 6 * MenuCanvas.selectedLevel / MenuCanvas.LEVEL_COUNT;
        state = 4;
        TextUtil.enqueueAction(9);
        // A pending action flag 0 is consumed when the reels start.
        if (actionFlags[0]) {
            actionFlags[0] = false;
            showStateHint();
        }
    }

    private static final void drawReels() {
        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        canvas.setColor(0);
        canvas.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int left = 9;
        int top = 27;
        int width = 222;
        int height = reelCount * 35 + 8;
        drawFrame(left, top, width, height, (byte) 1);
        canvas.setClip(11, 31, width - 2, height - 4);
        top += 21;
        for (int reel = 0; reel < reelCount; reel++) {
            // Symbols are 26 px apart. This centres the row on x = 120 and adds the offset scaled
            // from 1/4096 of a symbol to pixels.
            int x = 9 + (width >> 1) + 13 - (26 * reelLength >> 1) + (reelOffsets[reel] * 26 >> 12);
            if (reel == currentReel) {
                canvas.setColor(16777215);
                if (reelLength * 26 >= width - 4) {
                    canvas.fillRect(11, top - 13 - 3, width - 2, 32);
                } else {
                    canvas.fillRect(x - 13, top - 13 - 3, reelLength * 26 - 1, 32);
                }
                canvas.setColor(frameColors[0]);
                if (reelLength * 26 >= width - 4) {
                    canvas.fillRect(9 + (width + 4 >> 1), top - 13, width - 4 >> 1, 27);
                } else {
                    canvas.fillRect(x + (reelLength * 26 - 26 >> 1), top - 13, reelLength * 26 >> 1, 27);
                }
            }
            if (reel != 1) {
                for (int slot = 0; slot < reelLength; slot++) {
                    TextUtil.drawSprite(x, top, reel < currentReel && slot == reelLength >> 1 ? 250 : 249);
                    TextUtil.drawSprite(x, top, digitFramesLarge[reelSymbols[reel][slot]]);
                    x += 26;
                }
            } else {
                for (int slot = reelLength - 1; slot > 0; slot--) {
                    TextUtil.drawSprite(x, top, reel < currentReel && slot == reelLength >> 1 ? 250 : 249);
                    TextUtil.drawSprite(x, top, digitFramesLarge[reelSymbols[reel][slot]]);
                    x += 26;
                }
            }
            if (reel == currentReel) {
                TextUtil.drawSprite(9 + (width >> 1) + (reelLength % 2 != 0 ? 0 : 13), top, 251);
                TextUtil.drawSprite(9 + (width >> 1) + (reelLength % 2 != 0 ? 0 : 13), top, 250);
                TextUtil.drawSprite(9 + (width >> 1) + (reelLength % 2 != 0 ? 0 : 13), top, digitFramesLarge[reelSymbols[reel][reelLength >> 1]]);
            }
            top += 35;
        }
        canvas.setColor(0);
        // These black strips cover symbols that scroll past the panel's left and right edges.
        canvas.fillRect(9, 31, 13, height - 4);
        canvas.fillRect(9 + width - 13, 31, 13, height - 4);
        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int bandY = 244;
        for (int band = 0; band < pulseSteps.length; band++) {
            canvas.setColor(frameColors[band]);
            canvas.fillRect(0, bandY, 240, pulseSteps[band]);
            bandY += pulseSteps[band];
        }
        for (int offset = -1; offset <= 1; offset++) {
            int slotX = 120 + offset * 42;
            TextUtil.drawSprite(slotX, 320, 252);
            // Only reels already stopped show their pay line symbol in the bottom slots, which map
            // to reels 0 to 2.
            if (offset + 1 < currentReel) {
                TextUtil.drawSprite(slotX + 1, 228, digitFramesSmall[reelSymbols[offset + 1][reelLength >> 1]]);
            }
        }
        int barX = 0;
        int barY = 320;
        TextUtil.drawSprite(barX, barY, 227);
        for (int segment = 0; segment < 5; segment++) {
            TextUtil.drawSprite(barX + 17 + segment * 42, barY, 226);
        }
        TextUtil.drawSprite(barX + 240 - 17, barY, 228);
        drawTime(120, 294, autoStopTimer);
    }

    // Shifts the reel's symbols one place to the right, wrapping the last one around
    private static final void rotateReel(int reel) {
        int carried = reelSymbols[reel][reelLength - 1];
        for (int slot = 0; slot < reelLength; slot++) {
            int current = reelSymbols[reel][slot];
            reelSymbols[reel][slot] = carried;
            carried = current;
        }
    }

    private static final void updateReels(int elapsed) {
        // This is sampled before this tick's stop, so the result is evaluated on the tick after
        // the last reel stops.
        int allStopped = currentReel == reelCount ? 1 : 0;
        panelTimer += elapsed;
        if (actionPressed || allStopped != 0) {
            actionPressed = false;
            if (allStopped == 0) {
                // A stopped reel snaps to offset 0 so its symbols line up with the pay line.
                reelOffsets[currentReel] = 0;
                currentReel++;
                autoStopTimer = currentReel < reelCount ? autoStopDelay : autoStopTimer;
            }
        }
        // Once the first reel has been stopped, each remaining reel stops by itself after
        // autoStopDelay ms.
        if (autoStopTimer > 0 && currentReel > 0 && currentReel < reelCount) {
            autoStopTimer -= elapsed;
            if (autoStopTimer <= 0) {
                reelOffsets[currentReel] = 0;
                currentReel++;
                autoStopTimer = currentReel < reelCount ? autoStopDelay : 0;
            }
        }
        // Odd reels spin the other way
        for (int reel = 0; reel < reelCount; reel++) {
            if (reel >= currentReel) {
                if (reel % 2 == 1) {
                    reelOffsets[reel] -= elapsed * reelSpeed;
                    if (reelOffsets[reel] < 0) {
                        reelOffsets[reel] += 4096;
                        rotateReel(reel);
                    }
                } else {
                    reelOffsets[reel] += elapsed * reelSpeed;
                    if (reelOffsets[reel] > 4096) {
                        reelOffsets[reel] -= 4096;
                        rotateReel(reel);
                    }
                }
            }
        }
        if (allStopped != 0) {
            int matched = 1;
            for (int reel = 1; reel < reelCount; reel++) {
                // The middle slot, reelLength >> 1 (slot 5 of 11), is the pay line, and every
                // reel must match reel 0 there.
                if (reelSymbols[reel][reelLength >> 1] != reelSymbols[0][reelLength >> 1]) {
                    matched = 0;
                    break;
                }
            }
            if (matched == 0 && reelsLoseScript >= 0) {
                if (panelVisible) {
                    recordObjectiveEvent((byte) 9);
                }
                queueObjectScript(reelsLoseScript);
                addMessage(153, unitX[0], unitY[0]);
            }
            if (matched == 1 && reelsWinScript >= 0) {
                recordObjectiveEvent((byte) 8);
                queueObjectScript(reelsWinScript);
                addMessage(152, unitX[0], unitY[0]);
            }
            // The target building's flag bit 2 is cleared on a match, or on a miss when panelVisible
            // is set, and only past stage 0.
            if (MenuCanvas.selectedLevel > 0 && (matched != 0 || matched == 0 && panelVisible)) {
                objectTable[minigameObjectId][4] &= ~2;
            }
            TextUtil.enqueueAction(10);
            return;
        }
    }

    // Fills the frame tiles around the loaded map: top rows with the sign, bottom rows with the floor
    private static final void buildMapBorder() {
        int width = searchMapWidth;
        int index = 0;
        for (int column = 0; column < width; column++) {
            currentFrames[index + width] = 647;
            // index equals column here, so this is the left corner.
            if (index == 0) {
                currentFrames[index++] = 653;
            } else if (column == width - 1) {
                currentFrames[index++] = 654;
            } else {
                currentFrames[index++] = 652;
            }
        }
        currentFrames[width] = 646;
        currentFrames[width + width - 1] = 649;
        // The sign starts four columns left of the centre. Row 1 takes nine tiles from signIndex
        // and row 0 seven tiles from signIndex + 1; for width 20 the sign covers columns 6 to 14.
        int signIndex = (width >> 1) - 4;
        currentFrames[signIndex++ + width] = 648;
        currentFrames[signIndex + width] = 656;
        currentFrames[signIndex++] = 659;
        for (int segment = 0; segment < 5; segment++) {
            currentFrames[signIndex + width] = 655;
            currentFrames[signIndex++] = 658;
        }
        currentFrames[signIndex + width] = 657;
        currentFrames[signIndex++] = 660;
        currentFrames[signIndex + width] = 651;
        // Row searchMapHeight - 2 and the last row form the floor, and loadMap's +4 keeps them clear of
        // data rows.
        int bottom = (searchMapHeight - 2) * width;
        currentFrames[bottom] = 645;
        currentFrames[bottom + width - 1] = 640;
        currentFrames[bottom + width] = 642;
        currentFrames[bottom + width + width - 1] = 643;
        bottom++;
        for (int column = 1; column < width - 1; column++) {
            currentFrames[bottom + width] = 641;
            currentFrames[bottom++] = 644;
        }
    }

    public static final void loadMap(byte[] data, short offset, int mapIndex) {
        searchMapWidth = 0;
        searchMapHeight = 0;
        currentFrames = null;
        mapNodeCount = 0;
        markerKinds = null;
        markerSearched = null;
        markerCols = null;
        markerRows = null;
        // Positions are held in short, so the map block must end before offset 32767 or the
        // position wraps negative.
        short pos = (short) (offset + 1);
        int mapTotal = data[offset] & 0xff;
        // Skip the maps stored before the requested one
        for (int map = 0; map < mapIndex; map++) {
            // Each stored map is a width byte, a height byte, width*height two-byte tiles, then a
            // node count byte and three bytes per node. This jumps over the tiles to the node
            // count, and the next line jumps over the nodes.
            short nodesPos = (short) (pos + (((data[pos] & 0xff) * (data[pos + 1] & 0xff) << 1) + 2));
            pos = (short) (nodesPos + ((data[nodesPos] & 0xff) * 3 + 1));
        }
        short heightPos = (short) (pos + 1);
        // Width and height are read as signed bytes here, so each must stay below 128.
        searchMapWidth = data[pos];
        short tilePos = (short) (heightPos + 1);
        // Two border rows are added above and two below the stored rows. Data tiles start at row
        // 2, and node rows are shifted down by 2 to match.
        searchMapHeight = data[heightPos] + 4;
        currentFrames = new short[searchMapHeight * searchMapWidth];
        int tile = searchMapWidth << 1;
        for (int n = 0; n < (searchMapHeight - 4) * searchMapWidth; n++) {
            currentFrames[tile++] = (short) ((data[tilePos] & 0xff) << 8 | data[tilePos + 1] & 0xff);
            tilePos += 2;
        }
        short nodePos = (short) (tilePos + 1);
        int nodes = data[tilePos] & 0xff;
        mapNodeCount = nodes;
        markerKinds = new byte[nodes];
        markerSearched = new boolean[nodes];
        markerCols = new byte[nodes];
        markerRows = new byte[nodes];
        for (int node = 0; node < nodes; node++) {
            markerCols[node] = data[nodePos++];
            markerRows[node] = (byte) (data[nodePos++] + 2);
            markerKinds[node] = data[nodePos++];
            markerSearched[node] = false;
        }
        selectedNode = randomRange(0, mapNodeCount - 1);
        pendingSideKeys = 0;
        buildMapBorder();
        for (int node = 0; node < mapNodeCount; node++) {
            if (markerKinds[node] == 0) {
                // This adds to mapTargetsLeft without clearing it, so startMap must run before
                // loadMap to zero the count.
                mapTargetsLeft++;
            }
        }
    }

    public static final void startMap(int eventId, int seconds) {
        searchMapIndex = eventId;
        // Seconds are converted to ms, the same units elapsed is subtracted in.
        mapTimeLeft = seconds * 1000;
        trapsHit = 0;
        mapTargetsLeft = 0;
        state = 5;
        mapRunning = false;
        mapViewReady = false;
        pendingSideKeys = 0;
        TextUtil.enqueueAction(9);
    }

    public static final void finishMap() {
        if (mapWon) {
            recordObjectiveEvent((byte) 6);
            addMessage(152, unitX[0], unitY[0]);
        } else {
            recordObjectiveEvent((byte) 7);
            for (byte unit = 0; unit < 3; unit++) {
                damageSquadMember(unit, 5);
                // Particles are scattered within ±3584 units of the player on each axis.
                queueEvent(unitX[0] + randomRange(-3584, 3584), unitY[0] + randomRange(-3584, 3584), 853, (byte) 0, 880, unit * randomRange(300, 900));
            }
            addMessage(153, unitX[0], unitY[0]);
        }
        if (MenuCanvas.selectedLevel > 0) {
            objectTable[minigameObjectId][4] &= ~2;
        }
    }

    private static final void drawMap() {
        if (!mapRunning) {
            return;
        }
        if (!mapViewReady) {
            mapTileSize = 20;
            // Shifting by 7 instead of 8 halves the map size, which puts the camera at the map
            // centre in 8.8 fixed point.
            scrollX = searchMapWidth * mapTileSize << 7;
            scrollY = searchMapHeight * mapTileSize << 7;
            mapViewReady = true;
            createBuffer(TextUtil.screenWidth, TextUtil.screenHeight, searchMapWidth, searchMapHeight, 0, 0, false, mapTileSize);
            centerView(scrollX >> 8, scrollY >> 8);
        }
        int originX = -(scrollX >> 8) + 0 + 120;
        int originY = -(scrollY >> 8) + 0 + 160;
        drawWrapped(scrollX >> 8, scrollY >> 8, 0, 0);
        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int centerX = searchMapWidth * mapTileSize >> 1;
        int size = mapTileSize;
        drawTime(centerX + (mapTileSize >> 1) + originX, size + originY, mapTimeLeft);
        TextUtil.drawSprite(markerCols[selectedNode] * mapTileSize + originX, markerRows[selectedNode] * mapTileSize + originY, 380);
    }

    private static final void updateMap(int elapsed) {
        int done = 0;
        int won = 0;
        if (actionFlags[1]) {
            actionFlags[1] = false;
            showStateHint();
        }
        // The clock runs ten times faster once a trap was hit
        if (trapsHit > 0) {
            mapTimeLeft -= elapsed * 10;
        } else {
            mapTimeLeft -= elapsed;
        }
        if (mapTimeLeft < 0) {
            mapTimeLeft = 0;
        }
        if ((pendingSideKeys & 1) != 0) {
            pendingSideKeys &= ~1;
            // This moves to the previous unvisited node, wrapping around. The loop limit stops
            // after one full circle when every node has been visited.
            for (int n = 0; n < mapNodeCount; n++) {
                selectedNode--;
                if (selectedNode < 0) {
                    selectedNode = mapNodeCount - 1;
                }
                if (!markerSearched[selectedNode]) {
                    break;
                }
            }
        } else if ((pendingSideKeys & 2) != 0) {
            pendingSideKeys &= ~2;
            for (int n = 0; n < mapNodeCount; n++) {
                selectedNode++;
                if (selectedNode == mapNodeCount) {
                    selectedNode = 0;
                }
                if (!markerSearched[selectedNode]) {
                    break;
                }
            }
        }
        if (actionPressed) {
            actionPressed = false;
            if (!markerSearched[selectedNode]) {
                markerSearched[selectedNode] = true;
                byte column = markerCols[selectedNode];
                byte row = markerRows[selectedNode];
                int tile = row * levelWidth + column;
                int opened = 674;
                switch (currentFrames[tile]) {
                    case 668:
                        opened = 662;
                        break;
                    case 672:
                        opened = 677;
                        break;
                    case 688:
                        opened = 680;
                        break;
                    case 691:
                        opened = 697;
                        break;
                    case 694:
                        opened = 701;
                        break;
                    case 711:
                        opened = 707;
                        break;
                    case 712:
                        opened = 714;
                        break;
                    case 713:
                        opened = 716;
                        break;
                    default:
                        break;
                }
                // Tiles not listed in the switch become 674.
                currentFrames[tile] = (short) opened;
                if (markerKinds[selectedNode] == 0) {
                    mapTargetsLeft--;
                } else if (markerKinds[selectedNode] == 1) {
                    trapsHit++;
                    spawnBurst(column * mapTileSize << 8, row * mapTileSize << 8, (byte) 5, 75, 5, 1, 10);
                } else {
                    done = 1;
                    won = 0;
                }
                centerView(scrollX >> 8, scrollY >> 8);
            }
        }
        if (mapTimeLeft <= 0) {
            done = 1;
            won = 0;
        }
        // These checks run in order so later ones win. Clearing the last target overrides a
        // timeout or a losing node on the same tick, but a second trap always loses.
        if (mapTargetsLeft == 0) {
            done = 1;
            won = 1;
        }
        if (trapsHit > 1) {
            done = 1;
            won = 0;
        }
        if (done != 0) {
            if (won == 0) {
                mapWon = false;
            }
            if (won == 1) {
                mapWon = true;
            }
            mapRunning = false;
            TextUtil.enqueueAction(10);
        }
    }

    /**
     * Indexed by the menu option 0 to 3. Option 4 is handled by revealAreaBeyond instead.
     */
    private static final int[] statusFlags = {0, 1, 4, 8};

    // Places unit 2 near unit 0 and turns it towards the chased target.
    public static final void moveUnit() {
        int i = 2;
        short target = chaseTarget[0];
        unitDir[i] = directionBetween(unitCol[i], unitRow[i], enemyCol[target], enemyRow[target]);
        byte tries = 0;
        // The loop ends as soon as memberMoving[2] turns true. It tries at most 7 random cells one step
        // ahead of unit 0's facing. If none works, the next line falls back to unit 0's own cell.
        while (!memberMoving[i]) {
            moveTo((byte) i, (byte) (unitCol[0] + randomRange(-1, 1) + dirDx[unitDir[0]]), (byte) (unitRow[0] + randomRange(-1, 1) + dirDy[unitDir[0]]), false);
            tries++;
            if (tries > 6) break;
        }

        if (!memberMoving[i]) moveTo((byte) i, unitCol[0], unitRow[0], false);
        playerOrders[i] = 1;
        chaseTarget[i] = target;
    }

    // Draws a jagged line of four segments from unit 2 to the burst origin.
    private static final void drawBurst() {
        // The burst is drawn only while its timer is positive. The timer counts down by frame time
        // here.
        if (burstTimer > 0) {
            burstTimer -= TextUtil.frameTime;
            int endX = toScreenCoord(burstEndX, false);
            int endY = toScreenCoord(burstEndY, true);
            int startX = toScreenCoord(memberPixelX[2], false);
            int startY = toScreenCoord(memberPixelY[2], true);
            int segment = 0;
            int x = startX;
            int y = startY;
            canvas.setColor(9498256);
            while (segment != 4) {
                int prevX = x;
                int prevY = y;
                // Each segment moves 7 to 28 pixels along unit 2's facing, plus up to 5 pixels of
                // sideways jitter.
                int dx = randomRange(-5, 5) + randomRange(7, 28) * dirDx[unitDir[2]];
                int dy = randomRange(-5, 5) + randomRange(7, 28) * dirDy[unitDir[2]];
                x += dx;
                y += dy;
                // The last segment is snapped to the end point, so the random zigzag always
                // finishes exactly there.
                if (++segment == 4) {
                    x = endX;
                    y = endY;
                }
                canvas.drawLine(prevX, prevY, x, y);
            }
        }
    }

    public static final boolean fireProjectile(int startX, int startY, int startPower, int startAngle, byte mode, int startElapsed, int startHeight) {
        projectileX = startX;
        projectileY = startY;
        projectilePower = startPower;
        projectileTimer = startElapsed;
        projectilePowerFalling = false;
        projectileHeight = startHeight;
        projectileFallSpeed = 0;
        projectileDrag = 0;
        projectileAngle = startAngle;
        // The sine of angle + 90 is used as the cosine, which gives the x part of the direction.
        projectileVelX = MenuCanvas.sinTable[(projectileAngle + 90) % 360] >> 3 << 8;
        projectileVelY = MenuCanvas.sinTable[projectileAngle] >> 3 << 8;
        // Position, power and angle are overwritten even when this returns false. A failed call
        // still replaces any earlier shot state. A true result uses up one cooldown charge.
        if (cooldown > 0) {
            cooldown--;
            projectilePhase = mode;
            return true;
        } else
            return false;
    }

    private static final void updateProjectile(int delta) {
        switch (projectilePhase) {
            case 1:
                // Aim turns at delta/8 degrees per frame, but at least 1, so short frames still
                // rotate.
                delta >>= 3;
                if (delta == 0) delta = 1;
                if (TextUtil.isKeyHeld(3))
                    projectileAngle -= delta;
                else if (TextUtil.isKeyHeld(4))
                    projectileAngle += delta;
                // Wrap the angle into 0 to 359, because it is used directly as a sinTable index.
                do {
                    if (projectileAngle >= 0) break;
                    projectileAngle += 360;
                } while (true);
                do {
                    if (projectileAngle < 360) break;
                    projectileAngle -= 360;
                } while (true);
                if (actionPressed) {
                    actionPressed = false;
                    projectilePhase = 2;
                }
                break;

            case 2:
                if (delta == 0) delta = 1;
                if (projectilePowerFalling) projectilePower -= delta; else projectilePower += delta;
                // Power bounces between 0 and 512 instead of clamping. For example, 520 becomes
                // 504 and starts falling, and -6 becomes 6 and starts rising.
                if (projectilePower < 0) {
                    projectilePower *= -1;
                    projectilePowerFalling = false;
                } else
                if (projectilePower > 512) {
                    projectilePower = 512 - (projectilePower - 512);
                    projectilePowerFalling = true;
                }
                if (actionPressed) {
                    actionPressed = false;
                    projectilePhase = 3;
                }
                break;

            case 3:
                projectileTimer += delta;
                if (projectileTimer >= 3000) {
                    projectilePhase = 4;
                    projectileTimer = 0;
                    // Positions are fixed point with 8 fractional bits and 28 units per cell. So
                    // projectileX / 28 >> 8 is the map column where the projectile bursts.
                    applyBlast((byte) (projectileX / 28 >> 8), (byte) (projectileY / 28 >> 8), (byte) 0);
                    break;
                }
                projectileFallSpeed += delta;
                // Falling speed grows by delta each frame and height drops by speed/8, which gives
                // a gravity-like fall.
                projectileHeight -= projectileFallSpeed >> 3;
                // Once on the ground, projectileDrag keeps growing and is subtracted from this
                // frame's time step. This slows the roll, but the step never drops below 1, so the
                // projectile still creeps until the 3000 timer ends.
                if (projectileHeight <= 0) {
                    projectileHeight = 0;
                    projectileDrag += delta;
                    delta -= projectileDrag >> 5;
                    if (delta < 1) delta = 1;
                }
                // The move is split into substeps of at most 5 time units, each checked against
                // walls. This stops one long frame from carrying the projectile through a blocking
                // cell.
                while (delta > 0) {
                    int step = delta;
                    if (step > 5) step = 5;
                    delta -= step;
                    step *= projectilePower;
                    int newX = projectileX + ((projectileVelX * step) >> 18);
                    int newY = projectileY + ((projectileVelY * step) >> 18);
                    int oldCol = (projectileX >> 8) / 28;
                    int oldRow = (projectileY >> 8) / 28;
                    int newCol = (newX >> 8) / 28;
                    int newRow = (newY >> 8) / 28;
                    // X and Y are tested separately, so hitting a wall reverses only the blocked
                    // axis and the projectile slides along it. Each hit halves power. Cell type 5
                    // only blocks while height is below 3584, which is half the 7168 launch height
                    // used by handleInput.
                    if (getTileType((byte) newCol, (byte) oldRow) == 1 || getOverlayType((byte) newCol, (byte) oldRow) == 7 || getTileType((byte) newCol, (byte) oldRow) == 6 || getTileType((byte) newCol, (byte) oldRow) == 5 && projectileHeight < 3584) {
                        projectilePower >>= 1;
                        projectileDrag += delta << 1;
                        projectileVelX = -projectileVelX;
                        newX = projectileX;
                        newCol = (newX >> 8) / 28;
                    }
                    if (getTileType((byte) oldCol, (byte) newRow) == 1 || getOverlayType((byte) oldCol, (byte) newRow) == 7 || getTileType((byte) oldCol, (byte) newRow) == 6 || getTileType((byte) oldCol, (byte) newRow) == 5 && projectileHeight < 3584) {
                        projectilePower >>= 1;
                        projectileDrag += delta << 1;
                        projectileVelY = -projectileVelY;
                        newY = projectileY;
                        newRow = (newY >> 8) / 28;
                    }
                    projectileX = newX;
                    projectileY = newY;
                }
                break;

            case 4:
                projectileTimer += delta;
                if (projectileTimer >= 90) {
                    projectilePhase = 5;
                    projectileTimer = 0;
                }
                break;

            case 5:
                projectileTimer += delta;
                if (projectileTimer >= 400) {
                    projectilePhase = 0;
                    startAnimation(false, false);
                }
                break;

            default:
                break;
        }
    }

    private static final void drawProjectile() {
        switch (projectilePhase) {
            case 1: {
                int x = projectileX >> 8;
                int y = projectileY >> 8;
                int dx = MenuCanvas.sinTable[(projectileAngle + 90) % 360] >> 3;
                int dy = MenuCanvas.sinTable[projectileAngle] >> 3;
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(x, false), toScreenCoord(y, true), toScreenCoord(x + dx, false), toScreenCoord(y + dy, true));
                // Drawing the aim line also copies the current angle into the velocity. Case 2's
                // drawing and the flight step depend on this value.
                projectileVelX = dx << 8;
                projectileVelY = dy << 8;
                break;
            }

            case 2: {
                int x = projectileX >> 8;
                int y = projectileY >> 8;
                int dx = projectileVelX >> 8;
                int dy = projectileVelY >> 8;
                int length = isqrt(dx * dx + dy * dy);
                int unitDx = projectileVelX / length;
                int unitDy = projectileVelY / length;
                // unitDx is about 256*dx/length, so this works out to about dx*power/512. At power
                // 512 the red part covers the whole aim line, and at 256 it covers half.
                int powerDx = (((unitDx * (projectilePower << 1)) * length) >> 18);
                int powerDy = (((unitDy * (projectilePower << 1)) * length) >> 18);
                canvas.setColor(16711680);
                canvas.drawLine(toScreenCoord(x, false), toScreenCoord(y, true), toScreenCoord(x + powerDx, false), toScreenCoord(y + powerDy, true));
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(x + powerDx, false), toScreenCoord(y + powerDy, true), toScreenCoord(x + (projectileVelX >> 8), false), toScreenCoord(y + (projectileVelY >> 8), true));
                break;
            }

            case 3: {
                int x = projectileX >> 8;
                int y = projectileY >> 8;
                canvas.setColor(2236962);
                canvas.fillRect(toScreenCoord(x, false) - 1, toScreenCoord(y, true) - 1, 3, 3);
                TextUtil.drawSprite(toScreenCoord(x, false) - 1, toScreenCoord((projectileY - projectileHeight) >> 8, true) - 1, 217);
                break;
            }

            case 4:
                // Over 90 time units this draws sprites 58, 59 and 60, one every 30.
                TextUtil.drawSprite(toScreenCoord(projectileX >> 8, false), toScreenCoord(projectileY >> 8, true), 58 + projectileTimer / 30);
                break;

            case 5:
                // The clip is reset to the full 240x320 screen so the white flash covers all of
                // it.
                canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
                canvas.setColor(0xffffff);
                canvas.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
                break;

            default:
                break;
        }
    }

    private static void tickLevelTimer(int amount) {
        levelTimeLeft -= amount;
        // Death happens only below zero. A unit left at exactly 0 hit points stays alive.
        if (levelTimeLeft < 0) {
            setState((byte) 3, 174);
            levelTimerRunning = false;
        }
    }

    private static void buildMenu() {
        // The menu is not rebuilt while an animation runs, or while a shot is in flight after a
        // death.
        if (animState != 0) return;
        if (slotChanged && projectilePhase != 0) return;
        clearMessages();
        // Each slot holds its own index when enabled and -1 when not. Navigation in handleInput
        // only moves to slots above -1.
        slotOrder[0] = 0;
        if (slotOpen) {
            boolean diagonal = Math.abs(objectTable[menuObjectId][0] - objectTable[menuObjectId][2]) == Math.abs(objectTable[menuObjectId][1] - objectTable[menuObjectId][3]);
            slotOrder[1] = 1;
            slotOrder[2] = 2;
            // On the training level, firing needs a cooldown charge. On the other levels it is always
            // offered; without a charge it leads to offer 204.
            boolean canFire = MenuCanvas.selectedLevel == 0 ? cooldown > 0 : true;
            if (canFire && projectilePhase == 0 && ((memberTerrain[0] == 0 && !diagonal) || memberTerrain[0] != 0)) slotOrder[3] = 3;
            if (!diagonal) slotOrder[4] = 4; else slotOrder[4] = -1;
        } else
        if (!slotChanged) {
            slotOrder[1] = 1;
            if (memberTerrain[0] == 0) slotOrder[2] = 2; else slotOrder[2] = -1;
            boolean canFire = MenuCanvas.selectedLevel == 0 ? cooldown > 0 : true;
            if (canFire && projectilePhase == 0 && memberTerrain[0] == 0) slotOrder[3] = 3;
            if (chaseTarget[0] != -1 && targetKind == 0 && enemyAlertState[chaseTarget[0]] == 0 && ammo[2] > 0) slotOrder[4] = 4; else slotOrder[4] = -1;
        }
        selectedOption = slotChanged ? slotOrder[1] : slotOrder[0];
        state = 2;
        TextUtil.flush();
    }

    private static void handleInput() {
        if (actionPressed) {
            actionPressed = false;
            // Option 0 ends the action. In attack mode it also sets bit 2 on the current entry's
            // field 4.
            if (selectedOption == 0) {
                menuKeyPressed = true;
                if (slotOpen) objectTable[menuObjectId][4] |= 2;
                TextUtil.flush();
                return;
            }
            if (slotOpen) {
                applyObjectOption(selectedOption);
                // applyObjectOption may have switched to state 7 through revealAreaBeyond, and that
                // state must not be overwritten.
                if (state != 7) state = 1;
            } else
            if (slotChanged) {
                if (selectedOption == 1) {
                    MenuCanvas.pushPending(TextUtil.getText(214), -1, 214);
                    startMeter(-1, -1);
                }
                if (selectedOption == 2) {
                    int col = objectTable[minigameObjectId][7] & 0xff;
                    int row = objectTable[minigameObjectId][8] & 0xff;
                    if (MenuCanvas.selectedLevel == 0 || TextUtil.playerStats[7] != 0) {
                        if (MenuCanvas.selectedLevel == 0) startReels(col, row); else {
                            startReels(col, row);
                            recordObjectiveEvent((byte) 8);
                            queueObjectScript(reelsWinScript);
                            addMessage(152, unitX[0], unitY[0]);
                            objectTable[minigameObjectId][4] &= -3;
                            TextUtil.enqueueAction(10);
                        }
                    } else {
                        MenuCanvas.pushPending(TextUtil.getText(213), -1, 213);
                        startReels(col, row);
                    }
                    return;
                }
                if (selectedOption == 3) {
                    int col = objectTable[minigameObjectId][7] & 0xff;
                    int row = objectTable[minigameObjectId][8] & 0xff;
                    if (MenuCanvas.selectedLevel == 0 || TextUtil.playerStats[6] != 0) {
                        if (MenuCanvas.selectedLevel == 0) startMap(col, row); else {
                            mapWon = true;
                            mapRunning = false;
                            finishMap();
                            resetOptions();
                            TextUtil.enqueueAction(10);
                        }
                    } else {
                        MenuCanvas.pushPending(TextUtil.getText(212), -1, 212);
                        startMap(col, row);
                    }
                    return;
                }
            } else
            if (selectedOption == 1) {
                state = 6;
                TextUtil.setSoftKey(1, TextUtil.getText(73), 0);
                if (actionFlags[3]) {
                    actionFlags[3] = false;
                    showStateHint();
                }
            } else
            if (selectedOption == 2) {
                if (MenuCanvas.selectedLevel == 0 || TextUtil.playerStats[3] != 0) {
                    bonusDamage = !bonusDamage;
                } else
                    MenuCanvas.pushPending(TextUtil.getText(209), -1, 209);
                state = 1;
            } else
            if (selectedOption == 3) {
                if (!fireProjectile(unitX[0], unitY[0], 0, angleSteps[unitDir[0]], (byte) 1, 0, 7168))
                    MenuCanvas.pushPending(TextUtil.getText(204), -1, 204);
                state = 1;
            } else
            if (selectedOption == 4) {
                if (MenuCanvas.selectedLevel == 0 || TextUtil.playerStats[4] != 0) moveUnit(); else
                    MenuCanvas.pushPending(TextUtil.getText(210), -1, 210);
                state = 1;
            }
            resetOptions();
            return;
        }
        // Each of the four directions moves the selection between slots in a fixed layout,
        // skipping slots set to -1.
        if (readDirection() != -1) {
            switch (readDirection()) {
                case 0:
                    if (selectedOption == slotOrder[0] && slotOrder[3] > -1) selectedOption = slotOrder[3]; else
                    if (selectedOption == slotOrder[1] && slotOrder[0] > -1) selectedOption = slotOrder[0]; else
                    if (selectedOption == slotOrder[4] && slotOrder[3] > -1) selectedOption = slotOrder[3]; else
                    if (selectedOption == slotOrder[2] && slotOrder[3] > -1) selectedOption = slotOrder[3];
                    break;

                case 2:
                    if (selectedOption == slotOrder[0] && slotOrder[4] > -1) selectedOption = slotOrder[4]; else
                    if (selectedOption == slotOrder[1] && slotOrder[4] > -1) selectedOption = slotOrder[4]; else
                    if (selectedOption == slotOrder[2] && slotOrder[0] > -1) selectedOption = slotOrder[0]; else
                    if (selectedOption == slotOrder[3] && slotOrder[4] > -1) selectedOption = slotOrder[4];
                    break;

                case 4:
                    if (selectedOption == slotOrder[0] && slotOrder[1] > -1) selectedOption = slotOrder[1]; else
                    if (selectedOption == slotOrder[2] && slotOrder[1] > -1) selectedOption = slotOrder[1]; else
                    if (selectedOption == slotOrder[3] && slotOrder[0] > -1) selectedOption = slotOrder[0]; else
                    if (selectedOption == slotOrder[4] && slotOrder[1] > -1) selectedOption = slotOrder[1];
                    break;

                case 6:
                    if (selectedOption == slotOrder[0] && slotOrder[2] > -1) selectedOption = slotOrder[2]; else
                    if (selectedOption == slotOrder[1] && slotOrder[2] > -1) selectedOption = slotOrder[2]; else
                    if (selectedOption == slotOrder[3] && slotOrder[2] > -1) selectedOption = slotOrder[2]; else
                    if (selectedOption == slotOrder[4] && slotOrder[0] > -1) selectedOption = slotOrder[0];
                    break;

                default:
                    break;
            }
            TextUtil.flush();
        }
    }

    private static void applyObjectOption(byte option) {
        if (option == 4) {
            if (MenuCanvas.selectedLevel == 0 || TextUtil.playerStats[1] != 0) {
                objectTable[menuObjectId][4] |= 2;
                revealAreaBeyond();
            } else {
                MenuCanvas.pushPending(TextUtil.getText(207), -1, 207);
            }
        } else {
            objectTable[menuObjectId][4] |= 2;
            // -14 clears bits 1, 4 and 8, which are exactly the nonzero statusFlags values. The
            // next line sets one of them, so at most one of these flags is ever on. The option
            // must be 0 to 3 here.
            objectTable[menuObjectId][6] &= -14;
            objectTable[menuObjectId][6] |= statusFlags[option];
            queueObjectScript(menuObjectId);
        }
    }

    // Temporarily marks the cells beside the current segment, on the side facing away from unit 0.
    public static void revealAreaBeyond() {
        byte startX = objectTable[menuObjectId][0];
        byte startY = objectTable[menuObjectId][1];
        byte endX = objectTable[menuObjectId][2];
        byte endY = objectTable[menuObjectId][3];
        byte radius = 3;
        byte x;
        byte y;
        // A diagonal segment leaves with no cells marked and the state unchanged.
        if (Math.abs(startX - endX) == Math.abs(startY - endY)) {
            x = startX;
            y = startY;
            return;
        }
        // A mostly horizontal segment marks a 7 column by 5 row block, either above or below its
        // start row. A vertical one marks 5 columns by 7 rows, either left or right of its start.
        // Max bounds are exclusive. For example, with y = 10 below unit 0 the rows are 5 to 9.
        if (Math.abs(startX - endX) > Math.abs(startY - endY)) {
            x = (byte) (startX + 1);
            y = startY;
            if (y < unitRow[0]) {
                markMinCol = (byte) (-radius + x);
                markEndCol = (byte) (radius + 1 + x);
                markMinRow = (byte) (-radius - 2 + y);
                markEndRow = y;
            } else {
                markMinCol = (byte) (-radius + x);
                markEndCol = (byte) (radius + 1 + x);
                markMinRow = (byte) (y + 1);
                markEndRow = (byte) (radius + 3 + y);
            }
        } else {
            x = startX;
            y = (byte) (startY + 1);
            if (x < unitCol[0]) {
                markMinCol = (byte) (-radius - 2 + x);
                markEndCol = x;
                markMinRow = (byte) (-radius + y);
                markEndRow = (byte) (radius + 1 + y);
            } else {
                markMinCol = (byte) (x + 1);
                markEndCol = (byte) (radius + 3 + x);
                markMinRow = (byte) (-radius + y);
                markEndRow = (byte) (radius + 1 + y);
            }
        }
        // Row-major grid, one entry per map cell, indexed as row * mapWidth + col.
        markedCells = new boolean[mapWidth * mapHeight];
        for (byte row = markMinRow; row < markEndRow; row = (byte) (row + 1)) {
            // A cell is marked only if it lies inside the map, is not free, and its lineCost from
            // the segment start is not 99. Marking records it so endAreaReveal can restore its
            // flag later.
            for (byte col = markMinCol; col < markEndCol; col = (byte) (col + 1)) if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && !isTileRevealed(col, row) && lineCost(x, y, col, row, (byte) 3, false) != 99) {
                revealTile(col, row);
                markedCells[row * mapWidth + col] = true;
            }

        }
        centerView(camera[0], camera[1]);
        // State 7 holds the marked cells for 1500 time units before endAreaReveal restores them.
        state = 7;
        markHoldTimer = 1500;
    }

    private static void endAreaReveal(int delta) {
        markHoldTimer -= delta;
        if (markHoldTimer < 0) {
            // This runs only after the timer passes zero. It puts bit 0x200 back on the cells that
            // revealAreaBeyond cleared. It relies on markMinCol to markEndRow and markedCells still holding the
            // values set there.
            for (byte row = markMinRow; row < markEndRow; row = (byte) (row + 1)) for (byte col = markMinCol; col < markEndCol; col = (byte) (col + 1)) if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && markedCells[row * mapWidth + col]) tileFlags[row][col] |= 0x200;

            centerView(camera[0], camera[1]);
            state = 1;
        }
    }

    private static void drawOptions() {
        if (!slotChanged) {
            TextUtil.drawSpriteFrame(120, 160, 870, 0);
        } else {
            // Frame 870 points pack x in the high 16 bits and signed y in the low 16. Point 0 is
            // the first option, and point 5 places the cooldown number.
            TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), 2);
        }


        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 0) >> 16), 160 +
                (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 0) & 0xffff), selectedOption == 0 ? 6 : 5);

        for (int i = 1; i < slotOrder.length; i++) {
            if (selectedOption == slotOrder[i]) {
                TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), 4);
            }
            if (slotOpen) {
                switch (i) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 1 ? 23 : 14);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 2 ? 18 : 9);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 3 ? 20 : 11);
                        TextUtil.setFont(51, 0);
                        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) & 0xffff), 3);
                        break;
                    case 4:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 4 ? 24 : 15);
                        break;
                    default:
                        break;
                }
            } else if (slotChanged) {
                // In this mode the sprite depends on slotOrder[1] and is always drawn at point
                // 1.
                switch (slotOrder[1]) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 1 ? 25 : 16);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 2 ? 21 : 12);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 1) & 0xffff), selectedOption == 3 ? 17 : 8);
                        break;
                    default:
                        break;
                }
            } else {
                switch (i) {
                    case 1:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 1 ? 22 : 13);
                        break;
                    case 2:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 2 ? 26 : 28);
                        break;
                    case 3:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 3 ? 20 : 11);
                        TextUtil.setFont(51, 0);
                        TextUtil.drawString(String.valueOf(cooldown), 0, 1, 120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), 5) & 0xffff), 3);
                        break;
                    case 4:
                        TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), selectedOption == 4 ? 27 : 29);
                        break;
                    default:
                        break;
                }
            }
            // An empty option (-1) gets the marker sprite, except while slotChanged.
            if (!slotChanged && slotOrder[i] == -1) {
                TextUtil.drawSprite(120 + (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) >> 16), 160 + (short) (TextUtil.getFramePoint(TextUtil.getFrame(870, 0), i) & 0xffff), 3);
            }
        }
    }

    // Marks every option after the first as empty
    public static void resetOptions() {
        // Slot 0 is kept. slotOrder must already be allocated.
        for (int i = 1; i < slotOrder.length; i++) {
            slotOrder[i] = -1;
        }
        slotOpen = false;
        slotChanged = false;
        TextUtil.resetInput();
    }

    // Draws the game board
    private static final void drawBoard() {
        canvas.setColor(0x000000);
        canvas.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        // Center board on screen
        int startX = 0 + (240 - mapWidth * boardCellSize >> 1);
        int startY = 0 + (320 - mapHeight * boardCellSize >> 1);
        int x = 0, y = 0, index = 0; // Screen coordinates

        for (byte i = 0; i < mapWidth; i++) // Loop through horizontally
            for (byte j = 0; j < mapHeight; j++) { // Loop through vertically
                // index % mapWidth and index / mapWidth just give back i and j.
                index = j * mapWidth + i;
                x = startX + boardCellSize * (index % mapWidth);
                y = startY + boardCellSize * (index / mapWidth);
                byte tileType = getTileType(i, j);
                if ((tileType != 0) && (tileType != 8))
                    canvas.setColor(0x18427C);
                else if (isTileRevealed(i, j)) canvas.setColor(0x72A7E6);
                else canvas.setColor(0x18427C);
                // A free cell above a type 6 cell, or above a type 1 cell whose code is not
                // 0x01C4, is drawn dark when the cell above it is blocked.
                if ((j < mapHeight - 1) && isTileRevealed(i, j) && (getTileType(i, j) != 8)) {
                    if (getTileType(i, (byte) (j + 1)) == 6
                            || (getTileType(i, (byte) (j + 1)) == 1 && (getTileCode(i, (byte) (j + 1)) != 0x01C4)))
                        if ((j > 0) && !(isTileRevealed(i, (byte) (j - 1)))) {
                            canvas.setColor(0x18427C);
                        }
                }
                canvas.fillRect(x, y, boardCellSize, boardCellSize);
                int code = getTileCode(i, j);
                if ((code == 0x01C5) || (code == 0x01C9) || (code == 0x01C8))
                    TextUtil.drawSprite(x + (boardCellSize >> 1), y + (boardCellSize >> 1), 0x0180);
            }
        for (byte i = 0; i < 3; i++) {
            index = unitRow[i] * mapWidth + unitCol[i];
            x = startX + boardCellSize * (index % mapWidth);
            y = startY + boardCellSize * (index / mapWidth);
            TextUtil.drawSprite(x + (boardCellSize >> 1), y + (boardCellSize >> 1), 0x0182);
        }
        for (short i = 0; i < enemyCount; i++) {
            if ((enemyHealth[i] > 0) && ((enemyAlertState[i] == 0) || (enemyAlertState[i] == 1) || (enemyAlertState[i] == 2))) {
                // A unit is drawn only when both its cell and the cell above it are free.
                if (isTileRevealed(enemyCol[i], enemyRow[i]) && isTileRevealed(enemyCol[i], (byte) (enemyRow[i] - 1))) {
                    index = enemyRow[i] * mapWidth + enemyCol[i];
                    x = startX + boardCellSize * (index % mapWidth);
                    y = startY + boardCellSize * (index / mapWidth);
                    TextUtil.drawSprite(x + (boardCellSize >> 1), y + (boardCellSize >> 1), 0x0183);
                }
            }
        }
        for (short i = 0; i < drawnObjectCount; i++) {
            int type = drawnObjectIds[i] & 0xFF;
            if (((objectTable[type][4] & 0x02) != 0) && isTileRevealed(objectTable[type][0], objectTable[type][1])) {
                int cellIdx = objectTable[type][1] * mapWidth + objectTable[type][0];
		int cellX = startX + boardCellSize * (cellIdx % mapWidth);
		int cellY = startY + boardCellSize * (cellIdx / mapWidth);
                if (objectTable[type][6] == 12) {
                    if ((objectTable[type][4] & 0x10) == 0)  TextUtil.drawSprite(cellX + (boardCellSize >> 1), cellY + (boardCellSize >> 1), 0x0181);
                } else if (objectTable[type][6] == 21) {
                    TextUtil.drawSprite(cellX + (boardCellSize >> 1), cellY + (boardCellSize >> 1), 0x017F);
                } else if (objectTable[type][6] == 20) {
                    TextUtil.drawSprite(cellX + (boardCellSize >> 1), cellY + (boardCellSize >> 1), 0x017E);
                } else if (objectTable[type][6] == 18) {
                    canvas.setColor(0xAA0000); //dark red tile
        	    canvas.fillRect(cellX, cellY, boardCellSize, boardCellSize);
		}
            }
        }
				// draw frame
				drawFrame(startX - 1, startY - 1, (startX + (boardCellSize * mapWidth)) - startX + 2, (startY + (boardCellSize * mapHeight)) - startY + 3, (byte) 0);
    }

    private static final void resetIfPending(int interval) {
        // The flag and the input are cleared before the state changes, so one press triggers this
        // only once.
        if (actionPressed) {
            TextUtil.resetInput();
            actionPressed = false;
            state = 1;
            TextUtil.setSoftKey(1, TextUtil.getText(0x0066), 2);
        }
    }

    private static void drawTransitionOverlay() {
        // The clip is reset first because drawFrame leaves a widened clip.
        canvas.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int offset = overlayReversed ? 6 : 0;
        short tile = -1;
        if (overlayDimFrames) {
            // Mirrored play reads entries 6 down to 0 and plain play reads 0 up to 6, so each
            // table needs seven frames after the offset.
            tile = transitionFramesDim[offset + (overlayReversed ? -overlayFrame : overlayFrame)];
        } else {
            tile = transitionFrames[offset + (overlayReversed ? -overlayFrame : overlayFrame)];
        }
        // 16 by 21 tiles of 16 px cover 256 by 336, more than the 240 by 320 screen.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 21; y++) {
                TextUtil.drawSprite(x * 16, y * 16, tile);
            }
        }
    }
		
    private static void advanceTransitionFrame(int time) {
       
        overlayFrameTimer += time;
        // Time beyond 50 ms is dropped, not carried over. Reaching frame 7 ends the pass at frame
        // 0 and sets animState back to 0.
        if (overlayFrameTimer > 50) {

            overlayFrameTimer = 0;
            overlayFrame++;

            if (overlayFrame == 7) {
                animState = 0;
                overlayFrame = 0;
                animState = 0;
            }
        }
    }
		
    private static void startAnimation(boolean mirror, boolean alt) {
        // overlayFrame is not reset here; it is 0 only after a full pass has finished.
        overlayReversed = mirror;
        animState = 1;
        overlayFrameTimer = 0;
        overlayDimFrames = alt;
    }

    public static void applyScore() {
        // Weighted sum cast to short: slots 0, 3 and 12 add, slots 4 and 10 subtract, so s can be
        // negative and is still stored in lastScore.
        short s = (short) (eventCounts[0] * 50
                + eventCounts[1] * 1
                + eventCounts[2] * 1
                + eventCounts[3] * 5
                + eventCounts[12] * 5
                + eventCounts[5] * 1
		+ eventCounts[4] * -10
		+ eventCounts[10] * -5);
        if (s > 59) {
            // Rank is 1 at exactly 60 and then 1 + (s - 61) / 10, capped at 5; for example 75
            // gives 2 and 130 gives 5. A score of 59 or less gives rank 0.
            MenuCanvas.rank = (byte) ((s == 60) ? 1 : 1 + ((s - 61) / 10));
            if (MenuCanvas.rank > 5) MenuCanvas.rank = 5;
            // From here rank holds only the gain over the stars already stored for this level, so
            // replaying at the same or a lower rank adds nothing to totalPoints.
            byte starDiff = levelStars[MenuCanvas.selectedLevel];
            if (starDiff < MenuCanvas.rank) {
                levelStars[MenuCanvas.selectedLevel] = MenuCanvas.rank;
                MenuCanvas.rank -= starDiff;
            } else MenuCanvas.rank = 0;
        } else MenuCanvas.rank = 0;
        totalPoints += MenuCanvas.rank;
        displayPoints = totalPoints;

        // bestScores is indexed by selectedLevel - 1, so selectedLevel must be at least 1. The
        // best score is not updated while paused.
        if (!paused && (bestScores[MenuCanvas.selectedLevel - 1] < s)) {
            bestScores[MenuCanvas.selectedLevel - 1] = s;
        }
        MenuCanvas.lastScore = s;
        TextUtil.enqueueAction(7);
    }

    public static void drawFrame(int x, int y, int w, int h, byte type) {
        if ((borderFrames != null) && (borderFrames[type][0] > -1)) {
            int stepX = ((type == 0) ? 19 : 27);
            int stepY = ((type == 0) ? 15 : 21);
            int padX = ((type == 0) ? 6 : 9);
            int padY = ((type == 0) ? 11 : 27);

            // Fill image:
            canvas.setClip(x - padX, y - padY, w + (padX << 1), h + (padY << 1));
            // Right and bottom pieces sit at x + w - 1 and y + h - 1.
            w -= 1;
            h -= 1;
            // Index 0 and the far end are left to the corner sprites drawn last, which cover the
            // edge joins.
            for (int i = 1; i < (w / stepX) + 1; i++)
                TextUtil.drawSprite(x + (stepX * i), y, borderFrames[type][0]); //top
            // One extra side piece runs past the bottom; the clip trims it.
            for (int j = 0; j < (h / stepY) + 2; j++) { 
                TextUtil.drawSprite(x, y + (stepY * j), borderFrames[type][1]);
                TextUtil.drawSprite(x + w, y + (stepY * j), borderFrames[type][2]);
            }// left and right
            for (int i = 1; i < (w / stepX) + 1; i++)
                TextUtil.drawSprite(x + (stepX * i), y + h, borderFrames[type][3]); //bottom

            TextUtil.drawSprite(x, y, borderFrames[type][4]); //tl
            TextUtil.drawSprite(x + w, y, borderFrames[type][5]); //tr
            TextUtil.drawSprite(x, y + h, borderFrames[type][6]); //bl
            TextUtil.drawSprite(x + w, y + h, borderFrames[type][7]); //br

        } else {
            // Used when there are no panel sprites or slot 0 of the type is -1; it draws two
            // outlines.
            canvas.setColor(0x3B3C5B);
            canvas.drawRect(x - 1, y - 1, w + 1, h + 1);
            canvas.setColor(0x6D709A);
            canvas.drawRect(x - 2, y - 2, w + 3, h + 3);
        }
    }

    public static void drawTime(int x, int y, int time) {
        String tempTime = "";
        int mins = time / 60000;
        // Example: 83456 ms gives 1 min, 23 s and 45 hundredths, shown as "01:23:45". The last
        // field is hundredths, and minutes above 99 print more digits.
        int dMins = time - mins * 60000;
        int secs = dMins / 1000;
        int ms = (dMins - secs * 1000) / 10;
        if (mins < 10) tempTime = tempTime + "0" + mins + ":";
        else tempTime = tempTime + mins + ":";
        if (secs < 10) tempTime = tempTime + "0" + secs + ":";
        else tempTime = tempTime + secs + ":";
        if (ms < 10) tempTime = tempTime + "0" + ms;
        else tempTime = tempTime + ms;
        TextUtil.drawString(tempTime, 0, 8, x, y, 3);
    }

    public static void showStateHint() {
        // States outside 1 to 6 push no text.
        switch (state) {
            case 1:
                if (projectilePhase != 0)
                    MenuCanvas.pushPending(TextUtil.getText(0x0074),-1, 0x0074);
                else if (playerOrders[2] == 1)
                    MenuCanvas.pushPending(TextUtil.getText(0x0075),-1, 0x0075);
                else
                    MenuCanvas.pushPending(TextUtil.formatText(0x0076, new String[]{TextUtil.getText((TextUtil.getSaveSlot(1) & 0xD) == 0x8 ? 0x00B7 : 0x00B6)}),-1, 0x0076);
                break;
            case 2:
                if (slotOpen)
                    MenuCanvas.pushPending(TextUtil.getText(0x0077),-1, 0x0077);
                else if (slotChanged)
                    MenuCanvas.pushPending(TextUtil.getText(0x0078),-1, 0x0078);
                else MenuCanvas.pushPending(TextUtil.getText(0x0079),-1, 0x0079);
                break;
            case 3:
                MenuCanvas.pushPending(TextUtil.getText(0x007A),-1, 0x007A);
                break;
            case 4:
                MenuCanvas.pushPending(TextUtil.getText(0x007B),-1, 0x007B);
                break;
            case 5:
                MenuCanvas.pushPending(TextUtil.getText(0x007C),-1, 0x007C);
                break;
            case 6:
                MenuCanvas.pushPending(TextUtil.getText(0x007D),-1, 0x007D);
                break;
        }
    }

    private static final void clearMessages() {
        for (byte i = 0; i < 3; i++) {
            // -1 marks a free slot; addMessage only spaces against slots whose y is above -1.
            floatTextIds[i] = floatTextX[i] = floatTextY[i] = -1;
            floatTextTime[i] = 0;
        }
        nextMessageSlot = 0;
    }

    public static void addMessage(int id, int x, int y) {
        for (byte i = 0; i < 3; i++) {
            //ordinary messages are dropped while a blocking message is showing
            if (id != 155 && id != 156 && id != 152 && id != 153 && id != 154) if ((floatTextTime[i] > 0) && floatTextIds[i] == 157 || floatTextIds[i] == 158 || floatTextIds[i] == 155 || floatTextIds[i] == 156) return;
        }
        floatTextIds[nextMessageSlot] = id;
        String s = TextUtil.getText(id);
        // Text width shifted left by 7 is half the width in 8-bit fixed point, so x - len centres
        // the text on x. A 40 px string gives 5120.
        int len = TextUtil.measureString(53, s, 0, s.length()) << 7;
        //center the x position regardless of length
        floatTextX[nextMessageSlot] = x - len;
        if (floatTextX[nextMessageSlot] < 0) floatTextX[nextMessageSlot] = 0;
        else if (floatTextX[nextMessageSlot] + len > (mapWidth * 28) << 8) floatTextX[nextMessageSlot] -= ((floatTextX[nextMessageSlot] + len) - ((mapWidth * 28) << 8));
        floatTextTime[nextMessageSlot] = 1500;
        //adjust height to be free
        for (byte i = 0; i < 3; i++) {
            // 3584 is 14 px in fixed point. A live message within 14 px moves this one 14 px
            // lower, and the scan restarts from slot 0. It ends because y only grows.
            if ((floatTextY[i] > -1) && (floatTextY[i] + 3584 > y) && (floatTextY[i] - 3584 < y)) {
                y += 3584;
                i = -1;
            }
        }
        floatTextY[nextMessageSlot] = y;
        // The three slots form a ring, so a fourth message overwrites the oldest.
        nextMessageSlot++;
        if (nextMessageSlot >= 3) nextMessageSlot = 0;
    }

    private static void updateMessages(int time) {
        for (byte i = 0; i < 3; i++) {
            if (floatTextTime[i] > 0) {
                floatTextTime[i] -= time;
                // Rise per tick is time * 280 / 32 fixed units. A 32 ms tick moves 280 units,
                // about 1.1 px, or about 51 px over the 1500 ms life.
                floatTextY[i] -= (time * 10) * 28 >> 5;
                if (floatTextTime[i] <= 0) {
                    floatTextTime[i] = 0;
                    // Slots go back to -1 so the spacing test and the blocking test ignore them.
                    floatTextX[i] = -1;
                    floatTextY[i] = -1;
                    floatTextIds[i] = -1;
                }
            }
        }
    }

    private static void drawMessages() {
        for (byte i = 0; i < 3; i++) {
            if (floatTextTime[i] > 0) {
                String s = TextUtil.getText(floatTextIds[i]);
                TextUtil.setFont(53, 0);
                // Positions are 8-bit fixed point, so the shift drops the fraction before mapping
                // to the screen.
                int sx = toScreenCoord(floatTextX[i] >> 8, false);
                int sy = toScreenCoord(floatTextY[i] >> 8, true);
                TextUtil.drawString(s, 0, s.length(), sx, sy, 20);
            }
        }
    }
}
