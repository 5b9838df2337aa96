import javax.microedition.lcdui.Graphics;

public class SettingsStore {
    public static int gameMode;
    private static int[] counters = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    public static final short[] spriteFramesB = {
        (short)73, (short)73, (short)73, (short)73, (short)74, (short)74, (short)74, (short)74
    };
    public static final short[] frameGroupC = {
        (short)110, (short)110, (short)110, (short)110, (short)111, (short)111, (short)111, (short)111
    };
    private static int pressedKeys = 0;
    private static Graphics canvas;
    private static int pathX2;
    private static int pathY2;
    private static int halfViewW;
    private static int frameCount;
    private static int maxTicks;
    private static int mapColumns;
    private static int levelHeight;
    public static byte subState = 0;
    public static int[] posX = new int[3];
    public static int[] posY = new int[3];
    private static boolean actionPressed;
    public static int[] unitActions = new int[3];
    public static byte[] unitTypes = new byte[3];
    private static int[] extraValues = new int[4];
    public static byte[][] buildingTable;
    public static int buildingCount2;
    private static int ammo;
    private static int trackX;
    private static int trackLength;
    private static int trackHeight;
    private static int[][] bubbles = new int[20][3];
    private static int spawnTimer;
    private static int highlightTimer;
    private static byte highlightIndex;
    private static int swing;
    private static int charge;
    private static boolean rising;
    private static int[] historyX = new int[64];
    private static int[] historyY = new int[64];
    private static int historyCount;
    private static int trailTimer;
    private static int totalTime;
    private static int lastHitTime;
    private static boolean finished;
    private static int failEvent;
    public static int successEvent;
    public static byte selectedUnit;
    private static final int[] timeSteps = {
        (int)10, (int)30, (int)30, (int)30
    };
    public static boolean softFail;
    private static int loseEvent = -1;
    public static int winEvent = -1;
    private static int reelTime;
    public static int reelCount = 3;
    public static int symbolsPerReel = 11;
    public static int[][] reelSymbols;
    public static int stoppedReels;
    private static int stopTimer;
    private static int stopDelay;
    private static int[] reelOffsets;
    private static int reelSpeed;
    private static final int[] panelColors = {3158346, 6316410, 3882072, 3158346};
    private static final short[] symbolFrames;
    private static final short[] smallSymbolFrames;
    private static final int[] panelHeights = {2, 8, 40, 8};
    private static short[] mapTiles;
    public static boolean mapInitialized;
    private static int timeLeft;
    public static int mapEvent;
    private static int mapWidth;
    private static int mapHeight;
    public static boolean mapActive;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int nodeCount;
    private static byte[] nodeTypes;
    private static boolean[] nodeVisited;
    private static byte[] nodeX;
    private static byte[] nodeY;
    private static int cursorNode;
    private static int tileSize;
    private static int remainingTargets;
    private static int trapsHit;
    public static boolean mapWon;
    public static int targetBuilding;

    private static final void updateMeter(int elapsed) {
        byte zone = 3;
        totalTime += elapsed;
        trailTimer += elapsed;
        spawnTimer += elapsed;
        if (highlightIndex > -1) {
            highlightTimer += elapsed;
            if (highlightTimer >= 400) {
                highlightTimer = 0;
                highlightIndex = -1;
            }
        }
        if (trailTimer > 100) {
            // swing is measured against 1024: with swing 512 the point sits at half the track
            // height. It is stored below in 8.8 fixed point.
            int height = trackHeight - (trackHeight * swing >> 10);
            historyX[historyCount] = 0;
            historyY[historyCount] = height << 8;
            historyCount++;
            // historyX and historyY form a 64-entry ring buffer; the oldest point is overwritten.
            if (historyCount == 64) {
                historyCount = 0;
            }
            trailTimer -= 100;
        }
        if (spawnTimer > 600) {
            for (byte bubble = 0; bubble < 20; bubble++) {
                // A negative position marks a free slot; positions are in 1/4096 of the track
                // length.
                if (bubbles[bubble][0] < 0) {
                    bubbles[bubble][0] = 0;
                    int height = trackHeight - (trackHeight * swing >> 10);
                    bubbles[bubble][1] = height << 8;
                    // Counting up from -200..200 to above 600 puts the next spawn 400 to 800 ms
                    // later. If every slot is taken the timer keeps running, and a bubble spawns
                    // on the first tick a slot frees.
                    spawnTimer = randomRange(-200, 200);
                    bubbles[bubble][2] = randomRange(0, 1);
                    break;
                }
            }
        }
        // Find the zone the current charge falls into
        int threshold = 0;
        for (byte step = 0; step < 4; step++) {
            zone = step;
            threshold += timeSteps[3 - step];
            // Each step adds the next weight from the end of timeSteps, scaled to the 0..900
            // charge range, so the bounds are 270, 540, 810 and 900. Charge below 270 is zone 0,
            // below 540 zone 1, below 810 zone 2, and from 810 up the loop ends with zone 3.
            if (charge < threshold * 900 / 100) {
                break;
            }
        }
        if (actionPressed && ammo > 0) {
            actionPressed = false;
            lastHitTime = totalTime;
            // Each press costs 32 ammo.
            ammo -= 32;
            int aimX = trackX + (trackLength >> 1);
            for (byte bubble = 0; bubble < 20; bubble++) {
                // The hit window is 23 px wide around the bubble, and only the first bubble over
                // the aim point counts.
                int left = (bubbles[bubble][0] * trackLength >> 12) + trackX - 11;
                if (left < aimX && aimX < left + 23) {
                    // Type 0 bubbles raise charge by 100 up to 900; any other type lowers it by
                    // 100 down to 0.
                    if (bubbles[bubble][2] == 0) {
                        highlightIndex = bubble;
                        charge += 100;
                        if (charge > 900) {
                            charge = 900;
                        }
                        break;
                    }
                    charge -= 100;
                    if (charge < 0) {
                        charge = 0;
                    }
                    break;
                }
            }
        } else if (totalTime - lastHitTime > 3000) {
            charge -= 50;
            if (charge < 0) {
                charge = 0;
            }
            lastHitTime = totalTime;
        }
        // swing bounces between 0 and the current charge at 1.5 units per ms.
        if (!rising) {
            swing -= elapsed * 3 / 2;
            if (swing < 0) {
                swing = 0;
                rising = true;
            }
        } else {
            swing += elapsed * 3 / 2;
            if (swing > charge) {
                swing = charge;
                rising = false;
            }
        }
        for (byte bubble = 0; bubble < 20; bubble++) {
            if (bubbles[bubble][0] >= 0) {
                if ((bubbles[bubble][0] * trackLength >> 12) + trackX + 11 > trackX + trackLength) {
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
        if (!finished) {
            int failed = 0;
            if (charge <= 0) {
                failed = 1;
            }
            // Running out of ammo fails only below the top zone. Zero charge always lands in zone
            // 0, so the fail and success branches never both fire on one tick.
            if (zone < 3 && ammo <= 0) {
                failed = 1;
            }
            if (failed == 1) {
                finished = true;
                if (failEvent >= 0) {
                    triggerEvent(failEvent);
                }
                spawnEffect(153, posX[0], posY[0]);
            }
            if (zone == 3) {
                playSound((byte) 5);
                finished = true;
                if (successEvent >= 0) {
                    triggerEvent(successEvent);
                }
                if (selectedUnit >= 0) {
                    unitActions[selectedUnit] = 6 + unitTypes[selectedUnit];
                    updateUnit(selectedUnit);
                }
                spawnEffect(152, posX[0], posY[0]);
            }
            // This runs on every tick until the game finishes, so the else branch also applies
            // while play is still going. Type 12 buildings lose flag bit 2 on failure and get it
            // otherwise; type 18 buildings always lose it.
            if (selectedUnit == -1 && Progress.stage == Progress.stageCount - 1) {
                if (failed != 0) {
                    postEvent((byte) 3, 156);
                    for (int building = 0; building < buildingCount2; building++) {
                        if (buildingTable[building][6] == 12) {
                            buildingTable[building][4] &= ~2;
                        } else if (buildingTable[building][6] == 18) {
                            buildingTable[building][4] &= ~2;
                        }
                    }
                } else {
                    for (int building = 0; building < buildingCount2; building++) {
                        if (buildingTable[building][6] == 12) {
                            buildingTable[building][4] |= 2;
                        } else if (buildingTable[building][6] == 18) {
                            buildingTable[building][4] &= ~2;
                        }
                    }
                }
            }
        }
        if (finished) {
            Sprites.changeState(10);
            Sprites.refresh();
        }
    }

    private static final void startReels(int winId, int loseId) {
        winEvent = winId;
        loseEvent = loseId;
        reelSymbols = new int[reelCount][symbolsPerReel];
        reelOffsets = new int[reelCount];
        for (int reel = 0; reel < reelCount; reel++) {
            // The unsigned shift makes the value non-negative before the modulo. An offset is the
            // position within one symbol, in 1/4096 steps.
            reelOffsets[reel] = (nextRandom() >>> 1) % 4096;
            for (int slot = 0; slot < symbolsPerReel; slot++) {
                reelSymbols[reel][slot] = (nextRandom() >>> 1) % 10;
            }
        }
        // Make sure every reel holds the same symbol at least once
        int shared = (nextRandom() >>> 1) % 10;
        for (int reel = 0; reel < reelCount; reel++) {
            reelSymbols[reel][(nextRandom() >>> 1) % symbolsPerReel] = shared;
        }
        reelTime = 0;
        stoppedReels = 0;
        // The division runs first: with stageCount 5 and stage 2 this gives 10000 - 1000 * 2 =
        // 8000 ms per reel.
        stopDelay = 10000 - 5000 / Progress.stageCount * Progress.stage;
        stopTimer = stopDelay;
        // With stageCount 5 and stage 2 the speed is 6 + 12 / 5 = 8 offset units per ms, so a
        // symbol steps every 4096 / 8 = 512 ms.
        reelSpeed = 6 + 6 * Progress.stage / Progress.stageCount;
        gameMode = 4;
        Sprites.changeState(9);
        // A pending action flag 0 is consumed when the reels start.
        if (actionFlags[0]) {
            actionFlags[0] = false;
            consumeAction();
        }
    }

    private static final void drawReels() {
        canvas.setClip(0, 0, 240, 320);
        canvas.setColor(0);
        canvas.fillRect(0, 0, 240, 320);
        int left = 9;
        int top = 27;
        int width = 222;
        int height = reelCount * 35 + 8;
        drawPanel(left, top, width, height, (byte) 1);
        canvas.setClip(11, 31, width - 2, height - 4);
        top += 21;
        for (int reel = 0; reel < reelCount; reel++) {
            // Symbols are 26 px apart. This centres the row on x = 120 and adds the offset scaled
            // from 1/4096 of a symbol to pixels.
            int x = 9 + (width >> 1) + 13 - (26 * symbolsPerReel >> 1) + (reelOffsets[reel] * 26 >> 12);
            if (reel == stoppedReels) {
                canvas.setColor(16777215);
                if (symbolsPerReel * 26 >= width - 4) {
                    canvas.fillRect(11, top - 13 - 3, width - 2, 32);
                } else {
                    canvas.fillRect(x - 13, top - 13 - 3, symbolsPerReel * 26 - 1, 32);
                }
                canvas.setColor(panelColors[0]);
                if (symbolsPerReel * 26 >= width - 4) {
                    canvas.fillRect(9 + (width + 4 >> 1), top - 13, width - 4 >> 1, 27);
                } else {
                    canvas.fillRect(x + (symbolsPerReel * 26 - 26 >> 1), top - 13, symbolsPerReel * 26 >> 1, 27);
                }
            }
            if (reel != 1) {
                for (int slot = 0; slot < symbolsPerReel; slot++) {
                    Sprites.drawFrame(x, top, reel < stoppedReels && slot == symbolsPerReel >> 1 ? 250 : 249);
                    Sprites.drawFrame(x, top, symbolFrames[reelSymbols[reel][slot]]);
                    x += 26;
                }
            } else {
                for (int slot = symbolsPerReel - 1; slot > 0; slot--) {
                    Sprites.drawFrame(x, top, reel < stoppedReels && slot == symbolsPerReel >> 1 ? 250 : 249);
                    Sprites.drawFrame(x, top, symbolFrames[reelSymbols[reel][slot]]);
                    x += 26;
                }
            }
            if (reel == stoppedReels) {
                Sprites.drawFrame(9 + (width >> 1) + (symbolsPerReel % 2 != 0 ? 0 : 13), top, 251);
                Sprites.drawFrame(9 + (width >> 1) + (symbolsPerReel % 2 != 0 ? 0 : 13), top, 250);
                Sprites.drawFrame(9 + (width >> 1) + (symbolsPerReel % 2 != 0 ? 0 : 13), top, symbolFrames[reelSymbols[reel][symbolsPerReel >> 1]]);
            }
            top += 35;
        }
        canvas.setColor(0);
        // These black strips cover symbols that scroll past the panel's left and right edges.
        canvas.fillRect(9, 31, 13, height - 4);
        canvas.fillRect(9 + width - 13, 31, 13, height - 4);
        canvas.setClip(0, 0, 240, 320);
        int bandY = 244;
        for (int band = 0; band < panelHeights.length; band++) {
            canvas.setColor(panelColors[band]);
            canvas.fillRect(0, bandY, 240, panelHeights[band]);
            bandY += panelHeights[band];
        }
        for (int offset = -1; offset <= 1; offset++) {
            int slotX = 120 + offset * 42;
            Sprites.drawFrame(slotX, 320, 252);
            // Only reels already stopped show their pay line symbol in the bottom slots, which map
            // to reels 0 to 2.
            if (offset + 1 < stoppedReels) {
                Sprites.drawFrame(slotX + 1, 228, smallSymbolFrames[reelSymbols[offset + 1][symbolsPerReel >> 1]]);
            }
        }
        int barX = 0;
        int barY = 320;
        Sprites.drawFrame(barX, barY, 227);
        for (int segment = 0; segment < 5; segment++) {
            Sprites.drawFrame(barX + 17 + segment * 42, barY, 226);
        }
        Sprites.drawFrame(barX + 240 - 17, barY, 228);
        drawTimer(120, 294, stopTimer);
    }

    // Shifts the reel's symbols one place to the right, wrapping the last one around
    private static final void rotateReel(int reel) {
        int carried = reelSymbols[reel][symbolsPerReel - 1];
        for (int slot = 0; slot < symbolsPerReel; slot++) {
            int current = reelSymbols[reel][slot];
            reelSymbols[reel][slot] = carried;
            carried = current;
        }
    }

    private static final void updateReels(int elapsed) {
        // This is sampled before this tick's stop, so the result is evaluated on the tick after
        // the last reel stops.
        int allStopped = stoppedReels == reelCount ? 1 : 0;
        reelTime += elapsed;
        if (actionPressed || allStopped != 0) {
            actionPressed = false;
            if (allStopped == 0) {
                // A stopped reel snaps to offset 0 so its symbols line up with the pay line.
                reelOffsets[stoppedReels] = 0;
                stoppedReels++;
                stopTimer = stoppedReels < reelCount ? stopDelay : stopTimer;
            }
        }
        // Once the first reel has been stopped, each remaining reel stops by itself after
        // stopDelay ms.
        if (stopTimer > 0 && stoppedReels > 0 && stoppedReels < reelCount) {
            stopTimer -= elapsed;
            if (stopTimer <= 0) {
                reelOffsets[stoppedReels] = 0;
                stoppedReels++;
                stopTimer = stoppedReels < reelCount ? stopDelay : 0;
            }
        }
        // Odd reels spin the other way
        for (int reel = 0; reel < reelCount; reel++) {
            if (reel >= stoppedReels) {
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
                // The middle slot, symbolsPerReel >> 1 (slot 5 of 11), is the pay line, and every
                // reel must match reel 0 there.
                if (reelSymbols[reel][symbolsPerReel >> 1] != reelSymbols[0][symbolsPerReel >> 1]) {
                    matched = 0;
                    break;
                }
            }
            if (matched == 0 && loseEvent >= 0) {
                if (softFail) {
                    playSound((byte) 9);
                }
                triggerEvent(loseEvent);
                spawnEffect(153, posX[0], posY[0]);
            }
            if (matched == 1 && winEvent >= 0) {
                playSound((byte) 8);
                triggerEvent(winEvent);
                spawnEffect(152, posX[0], posY[0]);
            }
            // The target building's flag bit 2 is cleared on a match, or on a miss when softFail
            // is set, and only past stage 0.
            if (Progress.stage > 0 && (matched != 0 || matched == 0 && softFail)) {
                buildingTable[targetBuilding][4] &= ~2;
            }
            Sprites.changeState(10);
            return;
        }
    }

    // Fills the frame tiles around the loaded map: top rows with the sign, bottom rows with the floor
    private static final void buildMapBorder() {
        int width = mapWidth;
        int index = 0;
        for (int column = 0; column < width; column++) {
            mapTiles[index + width] = 647;
            // index equals column here, so this is the left corner.
            if (index == 0) {
                mapTiles[index++] = 653;
            } else if (column == width - 1) {
                mapTiles[index++] = 654;
            } else {
                mapTiles[index++] = 652;
            }
        }
        mapTiles[width] = 646;
        mapTiles[width + width - 1] = 649;
        // The sign starts four columns left of the centre. Row 1 takes nine tiles from signIndex
        // and row 0 seven tiles from signIndex + 1; for width 20 the sign covers columns 6 to 14.
        int signIndex = (width >> 1) - 4;
        mapTiles[signIndex++ + width] = 648;
        mapTiles[signIndex + width] = 656;
        mapTiles[signIndex++] = 659;
        for (int segment = 0; segment < 5; segment++) {
            mapTiles[signIndex + width] = 655;
            mapTiles[signIndex++] = 658;
        }
        mapTiles[signIndex + width] = 657;
        mapTiles[signIndex++] = 660;
        mapTiles[signIndex + width] = 651;
        // Row mapHeight - 2 and the last row form the floor, and loadMap's +4 keeps them clear of
        // data rows.
        int bottom = (mapHeight - 2) * width;
        mapTiles[bottom] = 645;
        mapTiles[bottom + width - 1] = 640;
        mapTiles[bottom + width] = 642;
        mapTiles[bottom + width + width - 1] = 643;
        bottom++;
        for (int column = 1; column < width - 1; column++) {
            mapTiles[bottom + width] = 641;
            mapTiles[bottom++] = 644;
        }
    }

    public static final void loadMap(byte[] data, short offset, int mapIndex) {
        mapWidth = 0;
        mapHeight = 0;
        mapTiles = null;
        nodeCount = 0;
        nodeTypes = null;
        nodeVisited = null;
        nodeX = null;
        nodeY = null;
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
        mapWidth = data[pos];
        short tilePos = (short) (heightPos + 1);
        // Two border rows are added above and two below the stored rows. Data tiles start at row
        // 2, and node rows are shifted down by 2 to match.
        mapHeight = data[heightPos] + 4;
        mapTiles = new short[mapHeight * mapWidth];
        int tile = mapWidth << 1;
        for (int n = 0; n < (mapHeight - 4) * mapWidth; n++) {
            mapTiles[tile++] = (short) ((data[tilePos] & 0xff) << 8 | data[tilePos + 1] & 0xff);
            tilePos += 2;
        }
        short nodePos = (short) (tilePos + 1);
        int nodes = data[tilePos] & 0xff;
        nodeCount = nodes;
        nodeTypes = new byte[nodes];
        nodeVisited = new boolean[nodes];
        nodeX = new byte[nodes];
        nodeY = new byte[nodes];
        for (int node = 0; node < nodes; node++) {
            nodeX[node] = data[nodePos++];
            nodeY[node] = (byte) (data[nodePos++] + 2);
            nodeTypes[node] = data[nodePos++];
            nodeVisited[node] = false;
        }
        cursorNode = randomRange(0, nodeCount - 1);
        pressedKeys = 0;
        buildMapBorder();
        for (int node = 0; node < nodeCount; node++) {
            if (nodeTypes[node] == 0) {
                // This adds to remainingTargets without clearing it, so startMap must run before
                // loadMap to zero the count.
                remainingTargets++;
            }
        }
    }

    public static final void startMap(int eventId, int seconds) {
        mapEvent = eventId;
        // Seconds are converted to ms, the same units elapsed is subtracted in.
        timeLeft = seconds * 1000;
        trapsHit = 0;
        remainingTargets = 0;
        gameMode = 5;
        mapActive = false;
        mapInitialized = false;
        pressedKeys = 0;
        Sprites.changeState(9);
    }

    public static final void finishMap() {
        if (mapWon) {
            playSound((byte) 6);
            spawnEffect(152, posX[0], posY[0]);
        } else {
            playSound((byte) 7);
            for (byte unit = 0; unit < 3; unit++) {
                setUnitState(unit, 5);
                // Particles are scattered within ±3584 units of the player on each axis.
                spawnParticle(posX[0] + randomRange(-3584, 3584), posY[0] + randomRange(-3584, 3584), 853, (byte) 0, 880, unit * randomRange(300, 900));
            }
            spawnEffect(153, posX[0], posY[0]);
        }
        if (Progress.stage > 0) {
            buildingTable[targetBuilding][4] &= ~2;
        }
    }

    private static final void drawMap() {
        if (!mapActive) {
            return;
        }
        int originX = -(cameraPixelX >> 8) + 0 + 120;
        int originY = -(cameraPixelY >> 8) + 0 + 160;
        if (!mapInitialized) {
            tileSize = 20;
            // Shifting by 7 instead of 8 halves the map size, which puts the camera at the map
            // centre in 8.8 fixed point.
            cameraPixelX = mapWidth * tileSize << 7;
            cameraPixelY = mapHeight * tileSize << 7;
            mapInitialized = true;
            setupMapView(240, 320, mapWidth, mapHeight, 0, 0, false, tileSize);
            scrollMapTo(cameraPixelX >> 8, cameraPixelY >> 8);
        }
        renderTiles(cameraPixelX >> 8, cameraPixelY >> 8, 0, 0);
        canvas.setClip(0, 0, 240, 320);
        int centerX = mapWidth * tileSize >> 1;
        int size = tileSize;
        drawTimer(centerX + (tileSize >> 1) + originX, size + originY, timeLeft);
        Sprites.drawFrame(nodeX[cursorNode] * tileSize + originX, nodeY[cursorNode] * tileSize + originY, 380);
    }

    private static final void updateMap(int elapsed) {
        int done = 0;
        int won = 0;
        if (actionFlags[1]) {
            actionFlags[1] = false;
            consumeAction();
        }
        // The clock runs ten times faster once a trap was hit
        if (trapsHit > 0) {
            timeLeft -= elapsed * 10;
        } else {
            timeLeft -= elapsed;
        }
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        if ((pressedKeys & 1) != 0) {
            pressedKeys &= ~1;
            // This moves to the previous unvisited node, wrapping around. The loop limit stops
            // after one full circle when every node has been visited.
            for (int n = 0; n < nodeCount; n++) {
                cursorNode--;
                if (cursorNode < 0) {
                    cursorNode = nodeCount - 1;
                }
                if (!nodeVisited[cursorNode]) {
                    break;
                }
            }
        } else if ((pressedKeys & 2) != 0) {
            pressedKeys &= ~2;
            for (int n = 0; n < nodeCount; n++) {
                cursorNode++;
                if (cursorNode == nodeCount) {
                    cursorNode = 0;
                }
                if (!nodeVisited[cursorNode]) {
                    break;
                }
            }
        }
        if (actionPressed) {
            actionPressed = false;
            if (!nodeVisited[cursorNode]) {
                nodeVisited[cursorNode] = true;
                byte column = nodeX[cursorNode];
                byte row = nodeY[cursorNode];
                int tile = row * mapColumns + column;
                int opened = 674;
                switch (mapTiles[tile]) {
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
                mapTiles[tile] = (short) opened;
                if (nodeTypes[cursorNode] == 0) {
                    remainingTargets--;
                } else if (nodeTypes[cursorNode] == 1) {
                    trapsHit++;
                    spawnExplosion(column * tileSize << 8, row * tileSize << 8, (byte) 5, 75, 5, 1, 10);
                } else {
                    done = 1;
                    won = 0;
                }
                scrollMapTo(cameraPixelX >> 8, cameraPixelY >> 8);
            }
        }
        if (timeLeft <= 0) {
            done = 1;
            won = 0;
        }
        // These checks run in order so later ones win. Clearing the last target overrides a
        // timeout or a losing node on the same tick, but a second trap always loses.
        if (remainingTargets == 0) {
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
            mapActive = false;
            Sprites.changeState(10);
        }
    }
}
