import javax.microedition.lcdui.Image;

public class SettingsStore {
    public static int counter;
    public static boolean eventTriggered;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int[] dirtyRect = new int[4];
    public static boolean[] stateFlags = new boolean[5];
    /**
     * The direction tables share one index 0–7. Index 0 steps +y at 90 degrees, and each index
     * turns 45 degrees further.
     */
    public static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    public static byte[] atX = {0, -1, -1, -1, 0, 1, 1, 1};
    public static byte[] atY = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] directionPivotX = {147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] directionPivotY = {73, 73, 73, 73, 74, 74, 74, 74};
    private static byte formationDirection;
    private static byte formationMode;
    public static byte leaderState;
    public static int timer;
    public static boolean active;
    public static Image iconImage;
    public static final short[] frameIds = {253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    private static int activeItem = -1;
    /**
     * Per-character arrays use index 0 for the leader and 1–2 for companions. frozenX and frozenY
     * are 8-bit fixed-point pixels, and creatureX and creatureY hold the whole-pixel part.
     */
    public static int[] frozenX = new int[3];
    public static int[] frozenY = new int[3];
    public static int[] creatureX = new int[3];
    public static int[] creatureY = new int[3];
    private static byte[] tileX = new byte[3];
    private static byte[] tileY = new byte[3];
    public static boolean[] moving = new boolean[3];
    private static byte[] moveDir = new byte[3];
    public static byte[] faceDir = new byte[3];
    private static byte[] moveState = new byte[3];
    private static byte[] followMode = new byte[3];
    private static byte[] task = new byte[3];
    public static boolean[] burning = new boolean[3];
    public static byte[] burnTicks = new byte[3];
    public static byte[] terrain = new byte[3];
    public static boolean[] engaged = new boolean[3];
    public static byte[] animState = new byte[3];
    public static int[] animTimer = new int[3];
    private static int[] actionDelay = new int[3];
    public static short[] targetItem = new short[3];
    private static int clock;
    private static int engageClock;
    private static boolean toggleRequested;
    private static byte[] pathStep;
    private static byte[][] pathX;
    private static byte[][] pathY;
    private static byte[] pathLength;
    public static boolean halfSpeed = false;
    public static int[] health = new int[3];
    public static byte speedBonus;
    private static int[] elapsed = new int[3];
    private static byte controlMode;
    private static int nextX = 0;
    private static int nextY = 0;
    private static int[] itemKind;
    private static int[] itemX;
    private static int[] itemY;
    private static byte[] cellX;
    private static byte[] cellY;
    private static int[] itemTimer;
    private static byte[] itemState;
    private static byte[] itemMode;
    private static int[] itemLife;
    private static boolean[] itemHeld;
    private static boolean[] itemLocked;
    private static int itemCount;
    private static int rescueCharges;
    public static byte rescuedIndex;
    private static int effectX;
    private static int effectY;
    private static int effectTime;
    private static byte[] dialogFlags;
    private static boolean rescuePending;

    private static void updateCharacters(int delta) {
        moving[0] = false;
        if (inputDirection() != -1) {
            moving[0] = true;
        }
        int crossed = 0;
        for (byte idx = 0; idx < 3; idx++) {
            elapsed[idx] += delta;
            // Fallen characters skip movement and items. A fallen leader calls onLeaderDown only
            // while leaderState is 0.
            if (health[idx] < 1) {
                if (idx == 0 && leaderState == 0) {
                    onLeaderDown();
                }
            } else {
                // burning characters take damage every few ticks
                if (burning[idx] && elapsed[idx] / 150 % 4 == 0) {
                    hurt(idx, 1);
                    burnTicks[idx]++;
                    if (burnTicks[idx] > 3) {
                        burnTicks[idx] = 0;
                        burning[idx] = false;
                    }
                    spawnEffect(frozenX[idx], frozenY[idx], (byte) 3, 1, 1, 180, -1);
                    spawnEffect(frozenX[idx], frozenY[idx], (byte) 4, 20, 4, 180, 10);
                }
                // Only the leader runs the active item's countdown. On expiry the item goes to
                // state 3 and the slot is released.
                if (idx == 0 && activeItem > -1) {
                    itemTimer[activeItem] -= delta;
                    if (itemTimer[activeItem] < 0) {
                        itemState[activeItem] = 3;
                        refreshItem(activeItem);
                        notifyEvent((byte) 3);
                        if (MenuCanvas.level == 3 && itemKind[activeItem] == 4) {
                            notifyEvent((byte) 13);
                        }
                        activeItem = -1;
                    }
                }
                if (moving[idx]) {
                    if (moveState[idx] == 0) {
                        // In move state 0 the direction comes from input, and in state 2 it is set
                        // from the path.
                        moveDir[idx] = inputDirection();
                    }
                    // Companions with a target face it. Otherwise they copy the leader's facing
                    // while the leader moves.
                    if (targetItem[idx] != -1 && idx != 0) {
                        faceDir[idx] = directionTo(tileX[idx], tileY[idx], cellX[targetItem[idx]], cellY[targetItem[idx]]);
                    } else if (idx != 0 && moving[0]) {
                        faceDir[idx] = faceDir[0];
                    } else {
                        faceDir[idx] = moveDir[idx];
                    }
                    int startX = frozenX[idx];
                    int startY = frozenY[idx];
                    nextX = startX;
                    nextY = startY;
                    // With no bonus the speed is 20 * 28 = 560. It is halved to 280 on non-zero
                    // terrain or at half speed, and divided by 3 (186 or 93) during task 1.
                    int baseSpeed = (20 + speedBonus) * 28;
                    int speed = !halfSpeed && terrain[idx] == 0 ? baseSpeed : baseSpeed >> 1;
                    if (task[idx] == 1) {
                        speed /= 3;
                    }
                    stepMovement(delta, moveDir[idx], speed, idx != 0);
                    // positions are 8-bit fixed point, tiles are 28 pixels wide
                    int newTileX = (nextX >> 8) / 28;
                    int newTileY = (nextY >> 8) / 28;
                    if (newTileX != tileX[idx] || newTileY != tileY[idx]) {
                        if (moveState[idx] == 2) {
                            // On a tile change along a path, re-aim at the current waypoint before
                            // the tile is entered.
                            moveDir[idx] = directionTo(tileX[idx], tileY[idx], pathX[idx][pathStep[idx]], pathY[idx][pathStep[idx]]);
                        }
                        // Returning here abandons the rest of the frame. The new position is not
                        // written back, later characters are not updated, and a pending toggle
                        // waits for the next call. enterTile reads the candidate position from
                        // nextX and nextY, so both must be set before it runs.
                        if (enterTile(delta, idx, newTileX, newTileY)) {
                            return;
                        }
                        // Leaving the tile releases the active item, so its countdown is no longer
                        // advanced.
                        if (idx == 0) {
                            activeItem = -1;
                        }
                    }
                    if (newTileX != tileX[idx]) {
                        if (newTileX >= mapWidth) {
                            // Keep the position inside the map, since (mapWidth << 8) * 28 - 1 is
                            // the last subpixel of the last column.
                            nextX = (mapWidth << 8) * 28 - 1;
                        }
                        if (!isMovable(newTileX, newTileY, false)) {
                            if (nextX > startX) {
                                // Blocked, so pin the position to the current tile. Moving right
                                // it goes to the tile's last subpixel, moving left to its first.
                                // With tileX 2 this gives (3 << 8) * 28 - 1 = 21503, which is
                                // still tile 2, because tileX + 1 is shifted as a whole.
                                nextX = (tileX[idx] + 1 << 8) * 28 - 1;
                            } else {
                                nextX = (tileX[idx] << 8) * 28;
                            }
                        }
                        newTileX = (nextX >> 8) / 28;
                        if (newTileX != tileX[idx] && idx == 0) {
                            crossed = 1;
                        }
                        tileX[idx] = (byte) newTileX;
                    }
                    if (newTileY != tileY[idx]) {
                        if (newTileY >= mapHeight) {
                            nextY = (mapHeight << 8) * 28 - 1;
                        }
                        if (!isMovable(newTileX, newTileY, false)) {
                            if (nextY > startY) {
                                nextY = (tileY[idx] + 1 << 8) * 28 - 1;
                            } else {
                                nextY = (tileY[idx] << 8) * 28;
                            }
                        }
                        int finalTileY = (nextY >> 8) / 28;
                        if (finalTileY != tileY[idx] && idx == 0) {
                            crossed = 1;
                        }
                        tileY[idx] = (byte) finalTileY;
                    }
                    if (moveState[idx] == 2 && tileY[idx] == pathY[idx][pathStep[idx]] && tileX[idx] == pathX[idx][pathStep[idx]]) {
                        pathStep[idx]++;
                        if (pathStep[idx] >= pathLength[idx]) {
                            // A character that arrives only stops if the leader did not cross a
                            // tile earlier in this frame. crossed is set only for index 0, which
                            // the loop handles first.
                            if (crossed == 0) {
                                moving[idx] = false;
                                moveState[idx] = 1;
                            }
                            if (task[idx] == 1) {
                                effectX = itemX[targetItem[idx]];
                                effectY = itemY[targetItem[idx]];
                                effectTime = 450;
                                animTimer[idx] = 160;
                                task[idx] = 0;
                                short item = targetItem[idx];
                                itemLocked[item] = false;
                                itemHeld[item] = false;
                                itemState[item] = 1;
                                itemMode[item] = 4;
                                if (MenuCanvas.level > 0 && !GameStatus.eventStarted) {
                                    eventTriggered = true;
                                    GameStatus.eventStarted = true;
                                    GameStatus.endTick = 13;
                                    TextUtil.playSound(49);
                                    // This break leaves the loop over characters, as do the breaks
                                    // below, so the characters after this one get no update this
                                    // frame. The toggle block after the loop still runs.
                                    break;
                                }
                                if (MenuCanvas.soundEnabled) {
                                    TextUtil.playSound(48, 1);
                                }
                                break;
                            }
                            if (task[idx] == 2) {
                                task[idx] = 0;
                                if (targetItem[idx] == -1) {
                                    moveBesideLeader(idx);
                                    // 3584 is 14 << 8, so the emote sits 14 pixels, half a tile,
                                    // above the leader.
                                    showEmote(157, frozenX[0], frozenY[0] - 3584);
                                    break;
                                }
                            }
                            // step aside if another character stands on the same tile
                            for (byte other = 0; other < 3; other++) {
                                if (idx != other) {
                                    if (health[other] < 1) {
                                        // The scan stops at the first fallen character, so
                                        // characters after it are not checked.
                                        break;
                                    }
                                    if (tileX[other] == tileX[idx] && tileY[other] == tileY[idx]) {
                                        int stuck = 1;
                                        // The 3x3 scan runs row by row from dy -1 and takes the
                                        // first movable tile, and dy = 3 also ends the outer loop.
                                        // The centre tile is part of the scan and moveTo ignores
                                        // the current tile, so reaching the centre first leaves
                                        // the character in place with stuck cleared.
                                        for (byte dy = -1; dy < 2; dy++) {
                                            byte dx = -1;
                                            while (dx < 2) {
                                                if (!isMovable(tileX[idx] + dx, tileY[idx] + dy, true)) {
                                                    dx++;
                                                    continue;
                                                }
                                                moveTo(idx, (byte) (tileX[idx] + dx), (byte) (tileY[idx] + dy), false);
                                                dy = 3;
                                                stuck = 0;
                                                break;
                                            }
                                        }
                                        if (stuck != 0) {
                                            task[idx] = 0;
                                            moveBesideLeader(idx);
                                        }
                                    }
                                }
                            }
                            if (targetItem[idx] != -1) {
                                faceDir[idx] = directionTo(tileX[idx], tileY[idx], cellX[targetItem[idx]], cellY[targetItem[idx]]);
                            }
                        } else {
                            moveDir[idx] = directionTo(tileX[idx], tileY[idx], pathX[idx][pathStep[idx]], pathY[idx][pathStep[idx]]);
                            if (targetItem[idx] != -1) {
                                faceDir[idx] = directionTo(tileX[idx], tileY[idx], cellX[targetItem[idx]], cellY[targetItem[idx]]);
                            } else {
                                faceDir[idx] = moveDir[idx];
                            }
                        }
                    }
                    // Terrain 0 is anything else. tileType 8 or tile 804 select the others: 794
                    // and 804 give 1, 793 gives 2, and any other tile gives 3. Non-zero terrain
                    // halves speed and shifts moveBesideLeader's target one tile on both axes.
                    if (tileType(tileX[idx], tileY[idx]) != 8 && tileId(tileX[idx], tileY[idx]) != 804) {
                        terrain[idx] = 0;
                    } else {
                        int tile = tileId(tileX[idx], tileY[idx]);
                        if (tile != 794 && tile != 804) {
                            if (tile == 793) {
                                terrain[idx] = 2;
                            } else {
                                terrain[idx] = 3;
                            }
                        } else {
                            terrain[idx] = 1;
                        }
                    }
                    frozenX[idx] = nextX;
                    frozenY[idx] = nextY;
                    creatureX[idx] = nextX >> 8;
                    creatureY[idx] = nextY >> 8;
                    // No net movement, as when pinned against a blocked tile, ends the move.
                    if (frozenX[idx] == startX && frozenY[idx] == startY) {
                        moving[idx] = false;
                    }
                    if (isScrolling()) {
                        repaintRegion(dirtyRect[2], dirtyRect[3], dirtyRect[0], dirtyRect[1]);
                    }
                }
                // Companions react once the leader enters a new tile. Those not in follow mode 1
                // and not engaged regroup beside the leader. Otherwise a lineCost of 99 also sends
                // them beside the leader, and if not engaged they head for the target.
                if (crossed != 0 && idx != 0) {
                    if (task[idx] != 0) {
                        task[idx] = 0;
                    }
                    if (followMode[idx] != 1 && !engaged[idx]) {
                        moveBesideLeader(idx);
                        if (task[idx] == 2) {
                            showEmote(157, frozenX[0], frozenY[0] - 3584);
                        }
                    } else if (lineCost(tileX[idx], tileY[idx], tileX[0], tileY[0], (byte) 4, false) == 99) {
                        moveBesideLeader(idx);
                    } else if (!engaged[idx]) {
                        approachTarget(idx);
                    }
                }
                // Items update once per living character per frame, and not at all once the leader
                // has fallen.
                if (itemCount > 0 && health[0] > 0) {
                    updateItems(delta, idx);
                }
            }
        }
        // The toggle is handled once per frame, after all characters have moved.
        if (toggleRequested) {
            toggleRequested = false;
            engaged[0] = !engaged[0];
            animState[0] = 2;
            animTimer[0] = 0;
            if (MenuCanvas.soundEnabled && engaged[0]) {
                TextUtil.playSound(randomRange(0, 1) == 0 ? 46 : 49, 0);
            }
            // With a leader target and a control mode other than 1, toggling engages or releases
            // the whole group. Otherwise the leader is forced engaged with anim state 1.
            if (targetItem[0] != -1 && controlMode != 1) {
                engageClock = clock;
                if (engaged[0]) {
                    for (byte idx = 0; idx < 3; idx++) {
                        followMode[idx] = 1;
                        if (idx != 0 && !engaged[idx]) {
                            // Staggers the companions' starts: 400 for companion 1 and 800 for
                            // companion 2.
                            actionDelay[idx] = idx * 400;
                            approachTarget(idx);
                        }
                    }
                } else {
                    for (byte idx = 0; idx < 3; idx++) {
                        followMode[idx] = 0;
                        if (idx != 0) {
                            engaged[idx] = false;
                            animTimer[idx] = 0;
                            moveBesideLeader(idx);
                        }
                    }
                }
            } else {
                engaged[0] = true;
                animState[0] = 1;
                animTimer[0] = 0;
            }
        }
    }

    private static boolean enterTile(int delta, byte idx, int tx, int ty) {
        if (checkTileEvent(idx, tx, ty)) {
            return true;
        }
        if (idx == 0) {
            // the leader reaching a fallen companion starts a rescue
            for (byte other = 1; other < 3; other++) {
                // A rescue needs a charge left. The loop does not stop early, so if both
                // companions lie on this tile, rescuedIndex ends as 2.
                if (health[other] < 1 && tx == tileX[other] && ty == tileY[other] && rescueCharges > 0) {
                    rescuedIndex = other;
                    rescuePending = true;
                    dialogFlags[1] = 1;
                    startDialog();
                }
            }
            for (int item = 0; item < itemCount; item++) {
                // An item counts when it is alive, not in state 3, either past states 0 and 1 or
                // in mode 4, and within 28 pixels (one tile) of the candidate position on both
                // axes. Only the first such item is handled.
                if (itemLife[item] >= 1 && (itemState[item] != 1 && itemState[item] != 0 || itemMode[item] == 4) && itemState[item] != 3
                        && Math.abs((nextX >> 8) - itemX[item]) < 28 && Math.abs((nextY >> 8) - itemY[item]) < 28) {
                    if (itemState[item] != 2 && itemMode[item] == 4) {
                        itemState[item] = 2;
                        itemMode[item] = 0;
                        refreshItem(item);
                        if (targetItem[0] == item) {
                            targetItem[0] = -1;
                            engaged[0] = false;
                        }
                    }
                    if (itemState[item] == 2) {
                        // The 3000 timer starts only when the item newly becomes active. Stepping
                        // back onto the active item keeps its running countdown, which
                        // updateCharacters lowers by delta.
                        if (item != activeItem) {
                            itemTimer[item] = 3000;
                        }
                        activeItem = item;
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
            if (idx != 0 && health[idx] >= 1) {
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
                    tx = (byte) (tileX[0] + atX[formationDirection] * dist);
                    ty = (byte) (tileY[0] + atY[formationDirection] * dist);
                    // A lineCost of 99 skips this companion without moving it.
                    if (lineCost(tx, ty, tileX[idx], tileY[idx], (byte) 3, true) == 99) {
                        break;
                    }
                    if (isMovable(tx, ty, false) && step != 3) {
                        step++;
                        continue;
                    }
                    tx = (byte) (tileX[0] + atX[formationDirection] * (dist - 1));
                    ty = (byte) (tileY[0] + atY[formationDirection] * (dist - 1));
                    found = 1;
                    break;
                }
                if (found != 0) {
                    moveTo(idx, tx, ty, false);
                    // Task 2 marks a gather move. On arrival without a target the companion lines
                    // up beside the leader and emote 157 shows.
                    task[idx] = 2;
                    any = 1;
                }
            }
        }
        if (any != 0) {
            showEmote(158, frozenX[0], frozenY[0] - 3584);
        }
    }

    public static void moveBesideLeader(byte idx) {
        if (idx == 0) {
            return;
        }
        byte leaderX = tileX[0];
        byte leaderY = tileY[0];
        byte tx = 0;
        byte ty = 0;
        int found = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
            byte dir;
            if (idx == 1) {
                // The nested condition gives offset 3 for companion 1 and 5 for companion 2 on the
                // first attempt, and 4 on later attempts.
                dir = wrapDirection(moveDir[0], (byte) (attempt == 0 ? attempt == 1 ? 2 : 3 : 4));
            } else {
                dir = wrapDirection(moveDir[0], (byte) (attempt == 0 ? attempt == 1 ? 3 : 5 : 4));
            }
            tx = (byte) (leaderX + atX[dir] + (terrain[idx] == 0 ? 0 : 1));
            ty = (byte) (leaderY + atY[dir] + (terrain[idx] == 0 ? 0 : 1));
            if (isMovable(tx, ty, true)) {
                // attempt = 3 ends the loop at the first movable tile.
                attempt = 3;
                found = 1;
            }
        }
        if (found != 0) {
            // Skip the move when the spot is farther from the leader than the companion already
            // is, on both axes.
            if (Math.abs(tx - leaderX) > Math.abs(tileX[idx] - leaderX) && Math.abs(ty - leaderY) > Math.abs(tileY[idx] - leaderY)) {
                return;
            }
            moveTo(idx, tx, ty, false);
        }
    }

    private static void moveTo(byte idx, byte tx, byte ty, boolean avoidItems) {
        // Nothing happens when the character already stands on the target or the target is not
        // movable. moveState and moving change only if applyPath succeeds.
        if ((tileX[idx] != tx || tileY[idx] != ty) && isMovable(tx, ty, true)) {
            if (avoidItems) {
                for (int item = 0; item < itemCount; item++) {
                    // With avoidItems, a tile holding a live item not in state 2 or 3 is refused.
                    if (itemLife[item] >= 1 && itemState[item] != 3 && itemState[item] != 2 && cellX[item] == tx && cellY[item] == ty) {
                        return;
                    }
                }
            }
            buildPath(tileX[idx], tileY[idx], tx, ty);
            if (applyPath((int) idx, 0, tx, ty)) {
                moveState[idx] = 2;
                moving[idx] = true;
            }
        }
    }

    private static void approachTarget(byte idx) {
        // A companion without its own target takes the leader's.
        if (targetItem[idx] == -1) {
            targetItem[idx] = targetItem[0];
        }
        if (targetItem[idx] != -1) {
            short item = targetItem[idx];
            int done = 0;
            byte tries = 0;
            do {
                if (done != 0) {
                    return;
                }
                byte tx;
                byte ty;
                // pick a random tile near the target, on the side the leader faces
                if (targetItem[idx] == targetItem[0]) {
                    byte leaderFacing = faceDir[0];
                    // By the atX/atY table, facing 0, 1 or 7 picks a tile 1–2 rows lower in y than
                    // the target. Facing 6 goes 1–2 columns lower in x, facing 2 goes 1–2 columns
                    // higher, and the rest go 1–2 rows higher in y.
                    if (leaderFacing != 0 && leaderFacing != 7 && leaderFacing != 1) {
                        if (leaderFacing == 6) {
                            tx = (byte) (cellX[item] - randomRange(1, 2));
                            ty = (byte) (cellY[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        } else if (leaderFacing == 2) {
                            tx = (byte) (cellX[item] + randomRange(1, 2));
                            ty = (byte) (cellY[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        } else {
                            tx = (byte) (cellX[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                            ty = (byte) (cellY[item] + randomRange(1, 2));
                        }
                    } else {
                        tx = (byte) (cellX[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                        ty = (byte) (cellY[item] - randomRange(1, 2));
                    }
                } else {
                    tx = (byte) (cellX[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                    ty = (byte) (cellY[item] + (randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2));
                }
                // A lineCost of 99 abandons the approach entirely, without the fallback beside the
                // leader.
                if (lineCost(tx, ty, tileX[idx], tileY[idx], (byte) 3, true) == 99) {
                    return;
                }
                if (canStandAt((int) idx, tx, ty)) {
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
        // Odd direction indices are the ones where both atX and atY are non-zero.
        return dir == 5 || dir == 3 || dir == 7 || dir == 1;
    }
}
