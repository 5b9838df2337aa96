import javax.microedition.lcdui.Image;

public class SettingsStore {

    public static int state;
    public static boolean gameOver;
    private static byte mapHeight2;
    public static byte[][] tiles = null;
    private static short[][] tileFlags = null;
    private static int[] camera = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    /**
     * Angle in degrees for each direction index, matching dirDx and dirDy: index 0 is (0, 1) at 90
     * and index 6 is (1, 0) at 0.
     */
    public static final short[] angleSteps = {90, 135, 180, 225, 270, 315, 0, 45};
    public static final short[] spriteFramesA = {147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] spriteFramesB = {73, 73, 73, 73, 74, 74, 74, 74};
    public static byte[] inventory = new byte[14];
    private static short[] tileIds;
    public static int gameMode;
    public static boolean paused;
    public static Image spriteSheet;
    private static int lastState = -1;
    public static byte cooldown;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] tileX = new int[3];
    public static int[] tileY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static byte[] unitDir = new byte[3];
    public static byte[] unitStatus = new byte[3];
    public static int[] ammo = new int[3];
    public static byte[] enemyDamage = new byte[3];
    public static byte difficulty;
    /**
     * Column and row step for each of the eight direction indices used by unitDir.
     */
    private static final byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] cellKind;
    private static byte[] unitMode;
    private static short[] buildingOwner;
    private static int[] unitHealth;
    private static int unitCount;
    private static long randomSeed = System.currentTimeMillis();
    public static boolean autoPlay;
    public static int actionType;
    public static int actionTarget;
    public static byte actionPhase;
    private static int camX;
    private static int camY;
    private static int moveDestX;
    private static int moveDestY;
    private static byte[] buildingIds;
    private static int[] drawTimers;
    private static int buildingCount;
    private static byte activeUnit;
    public static byte[][] buildingTable;
    public static int buildingCount2;
    public static int parsedLength;
    public static byte[] scriptStepCounts = new byte[16];
    public static short[] scriptReturnPc = new short[16];
    /**
     * Operand byte count per opcode. Opcode 22 uses its entry to skip 4 bytes.
     */
    private static final byte[] objectSizes = {4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3};
    private static int cageTimer;
    public static byte pendingAction;
    public static int animState2;
    private static int goalX;
    private static int goalY;
    private static int elapsed;
    private static byte[] menuOptions;
    public static int currentUnit;
    public static int attackerUnit;
    private static boolean attackMode2;
    private static boolean deathPending;
    public static byte difficulty2;

    // Runs one opcode of the script of object unitIndex at pc; tick is the time spent by wait opcodes.
    // Returns the position of the next opcode.
    public static final int executeScript(int unitIndex, int pc, int tick) {
        // The script is this object's own row and wait opcodes rewrite it in place. parsedLength
        // must be at least 1, since every path indexes slot parsedLength - 1.
        byte[] script = buildingTable[unitIndex];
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
                        for (int idx = 0; idx < unitCount; idx++) {
                            // The (byte) casts make the comparison match the signed bytes stored
                            // in cellX and cellY.
                            if (unitHealth[idx] > 0 && cellX[idx] == (byte) moveDestX && cellY[idx] == (byte) moveDestY) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            // Clearing bit 2 makes selectUnitsAt skip this object from now on.
                            buildingTable[unitIndex][4] &= ~2;
                            break;
                        }
                    }
                    actionPhase = 1;
                    // Tile coordinates become pixels at 28 per tile, and the camera becomes 8-bit
                    // fixed point. For example, tile 3 becomes 84.
                    moveDestX *= 28;
                    moveDestY *= 28;
                    camX = camera[0] << 8;
                    camY = camera[1] << 8;
                    actionType = msgId;
                    // 65535 (0xFFFF) means no target and is passed on as -1.
                    actionTarget = param != 65535 ? param : -1;
                    state = 8;
                    break;
                }
                if (msgId == 165) {
                    actionPhase = 2;
                    MenuCanvas.pushPending(TextUtil.getString(msgId), param != 65535 ? param : -1, msgId);
                    break;
                }
                if (msgId == 130) {
                    MenuCanvas.pushPending(TextUtil.formatString(msgId, new String[]{TextUtil.getString((TextUtil.getFlag(1) & 13) == 8 ? 183 : 182)}), param != 65535 ? param : -1, msgId);
                    break;
                }
                if (!TextUtil.getString(msgId).equals("")) {
                    MenuCanvas.pushPending(TextUtil.getString(msgId), param != 65535 ? param : -1, msgId);
                    break;
                }
                break;
            }
            case 1: {
                int sound = script[pc++] & 0xFF;
                // The resume position is saved in the current slot before addSound is called.
                // Returning here skips the step count at the end, so that count is taken on the
                // line below instead.
                scriptReturnPc[parsedLength - 1] = (short) pc;
                scriptStepCounts[parsedLength - 1]++;
                SettingsStore.addSound(sound);
                return 6;
            }
            case 2: {
                int target = script[pc++] & 0xFF;
                // Bit 2 makes the target object eligible in selectUnitsAt.
                buildingTable[target][4] |= 2;
                break;
            }
            case 3: {
                int target = script[pc++] & 0xFF;
                buildingTable[target][4] &= ~2;
                if (buildingTable[target][6] == 23) {
                    // Bit 32, set by opcode 23, is cleared only when the target is a type 23
                    // object.
                    buildingTable[target][4] &= ~32;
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
                if (autoPlay) {
                    buildingTable[unitIndex][4] &= ~2;
                    // 3584 is 14 << 8, half a tile in fixed point, so the message sits half a tile
                    // above unit 0.
                    addMessage(155, unitX[0], unitY[0] - 3584);
                    onTileCounted((byte) 0);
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
                    tiles[ty][tx] = (byte) value;
                } else if (value == -1) {
                    // Whether the tile was free is read before the flags are overwritten. When it
                    // was not free, bit 512 is put back.
                    boolean wasFree = isTileFree(tx, ty);
                    tileFlags[ty][tx] = -1;
                    clearTileFlag(tx, ty);
                    if (!wasFree) {
                        tileFlags[ty][tx] |= 512;
                    }
                } else if (isTileFree(tx, ty)) {
                    tileFlags[ty][tx] = (short) value;
                } else {
                    setTileValue(tx, ty, (short) value);
                }
                refreshTile(tx, ty);
                break;
            }
            case 8:
                for (byte u = 0; u < 3; u++) {
                    // Adds 3 + (3 - difficulty2), capped at 6 + enemyDamage. For example,
                    // difficulty2 = 1 adds 5.
                    ammo[u] += 3 + (3 - difficulty2);
                    if (ammo[u] > 6 + enemyDamage[u]) {
                        ammo[u] = 6 + enemyDamage[u];
                    }
                }
                break;
            case 9:
                onTileCounted((byte) 1);
                addMessage(154, unitX[0], unitY[0] - 3584);
                break;
            case 10:
                // Ten steps reach 1020, and the eleventh is capped at 1024.
                cageTimer += 102;
                if (cageTimer > 1024) {
                    cageTimer = 1024;
                }
                break;
            case 11:
                cooldown++;
                break;
            case 12:
                // Bit 16 excludes the object from selectUnitsAt. Its owned units and draw timers
                // are then released.
                buildingTable[unitIndex][4] |= 16;
                for (int idx = 0; idx < unitCount; idx++) {
                    if (buildingOwner[idx] == unitIndex) {
                        buildingOwner[idx] = -1;
                    }
                }
                for (int idx = 0; idx < buildingCount; idx++) {
                    if ((buildingIds[idx] & 255) == unitIndex) {
                        drawTimers[idx] = 0;
                    }
                }
                // Skips one operand byte that this opcode does not use.
                pc++;
                // Subtraction binds before the shift. With [2] = 5, x is (140 - 14) << 8 = 32256,
                // the centre of the column left of that edge.
                addMessage(103 + randomRange(0, 5), buildingTable[unitIndex][2] * 28 - 14 << 8, buildingTable[unitIndex][3] * 28 - 28 << 8);
                onTileCounted((byte) 12);
                break;
            case 13:
                currentUnit = unitIndex;
                attackMode2 = true;
                buildMenu();
                break;
            case 14:
                buildingTable[unitIndex][4] |= 16;
                addMessage(152, unitX[0], unitY[0] - 3584);
                break;
            case 18:
                if (MenuCanvas.selectedLevel == 0) {
                    // Only on level 0 is the timer reset. For example, difficulty 2 gives 716.
                    cageTimer = 512 + difficulty * 102;
                }
                if (cageTimer > 1024) {
                    cageTimer = 1024;
                }
                pendingAction = -1;
                if (cageTimer > 0) {
                    attackerUnit = unitIndex;
                    deathPending = true;
                    menuOptions[1] = 1;
                    buildMenu();
                    break;
                }
                break;
            case 19:
                fireProjectile(unitX[0], unitY[0], 0, angleSteps[unitDir[0]], (byte) 1, 0, 7168);
                break;
            case 20:
                attackerUnit = unitIndex;
                deathPending = true;
                menuOptions[1] = 3;
                buildMenu();
                break;
            case 21:
                attackerUnit = unitIndex;
                deathPending = true;
                menuOptions[1] = 2;
                buildMenu();
                break;
            case 22:
                pc += objectSizes[opcode];
                break;
            case 23: {
                buildingTable[unitIndex][4] |= 32;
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
                goalX = x * 28 + 14 << 8;
                goalY = y * 28 + 14 << 8;
                elapsed = 3010;
                animState2 = 3;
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
                GameStatus.dialogId = script[pc++];
                TextUtil.startDialog(49);
                break;
            case 27: {
                int msg = -1;
                if (autoPlay && actionType != 160) {
                    // Operands are flag, tx, ty, bx, by.
                    int flag = script[pc++] == 1 ? 1 : 0;
                    int tx = script[pc++] & 0xFF;
                    int ty = script[pc++] & 0xFF;
                    if (flag != 0) {
                        // Draws below 26 take the else branch, which disarms matching type 12
                        // objects instead of killing.
                        if ((randomRange(1, 100) < 26 ? 0 : 1) != 0) {
                            for (int u = 0; u < unitCount; u++) {
                                if (unitHealth[u] > 0 && cellX[u] == (byte) tx && cellY[u] == (byte) ty) {
                                    killEntity(u);
                                }
                            }
                            msg = 152;
                            // Skips bx and by, which this branch does not use.
                            pc += 2;
                        } else {
                            msg = 153;
                            int bx = script[pc++] & 0xFF;
                            int by = script[pc++] & 0xFF;
                            for (int k2 = 0; k2 < buildingCount; k2++) {
                                int id = buildingIds[k2] & 0xFF;
                                // Only active, non-disabled type 12 objects anchored at (bx, by)
                                // are affected.
                                if (buildingTable[id][6] == 12 && (buildingTable[id][4] & 2) != 0 && (buildingTable[id][4] & 16) == 0) {
                                    byte ox = (byte) (buildingTable[id][0] & 0xFF);
                                    byte oy = (byte) (buildingTable[id][1] & 0xFF);
                                    if (bx == ox && by == oy) {
                                        buildingTable[id][4] &= ~2;
                                        SettingsStore.onTileCounted((byte) 11);
                                        for (int k3 = 0; k3 < unitCount; k3++) {
                                            if (buildingOwner[k3] == id) {
                                                buildingOwner[k3] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        msg = 152;
                        for (int u = 0; u < unitCount; u++) {
                            if (unitHealth[u] > 0 && cellX[u] == (byte) tx && cellY[u] == (byte) ty) {
                                killEntity(u);
                            }
                        }
                        // Java evaluates arguments left to right, so the first byte read is the x
                        // value.
                        updateEnemy(script[pc++] & 0xFF, script[pc++] & 0xFF);
                    }
                    if (MenuCanvas.enableDebug) {
                        TextUtil.showPrompt(randomRange(0, 1) == 0 ? 46 : 49, 0);
                    }
                } else if (actionType == 160) {
                    if (MenuCanvas.enableDebug) {
                        TextUtil.showPrompt(randomRange(0, 1) == 0 ? 46 : 49, 0);
                    }
                    pc += 5;
                }
                state = 8;
                actionPhase = 4;
                moveDestX = tileX[0];
                moveDestY = tileY[0];
                camX = camera[0] << 8;
                camY = camera[1] << 8;
                // On the last level no message is shown after the action.
                if (MenuCanvas.selectedLevel == MenuCanvas.MAX_SQUAD - 1) {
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
                    damageUnit(u, 6);
                    queueEvent(unitX[activeUnit] + randomRange(-3584, 3584), unitY[activeUnit] + randomRange(-3584, 3584), 853, (byte) 0, 880, u * randomRange(300, 900));
                }
                break;
            case 29: {
                int dirX = script[pc++] & 0xFF;
                int dirY = script[pc++] & 0xFF;
                int idx = script[pc++] & 0xFF;
                if (unitHealth[idx] > 0 && cellKind[idx] != 2 && cellKind[idx] != 3) {
                    findPath(cellX[idx], cellY[idx], (byte) dirX, (byte) dirY);
                    if (storePath(idx, 1, (byte) dirX, (byte) dirY)) {
                        unitMode[idx] = 2;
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
                    tx = (byte) x0;
                    ty = (byte) y0;
                    if (getTileCode(tx, ty) == 803) {
                        tiles[ty][tx] = setTileIdValue(804);
                    } else if (unitStatus[0] == 0) {
                        if (getTileType((byte) (tx + 1), ty) == 8 || getTileType((byte) (tx - 1), ty) == 8) {
                            tiles[ty][tx] = setTileIdValue(793);
                        } else {
                            tiles[ty][tx] = setTileIdValue(794);
                        }
                    } else {
                        tiles[ty][tx] = setTileIdValue(code);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                } else if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                    tx = (byte) (x0 + 1);
                    ty = (byte) y0;
                    getTileCode(tx, ty);
                    // Copies the tile from the row above, so ty must be at least 1.
                    tiles[ty][tx] = tiles[ty - 1][tx];
                    if (getTileId(tx, ty) != -1) {
                        tileFlags[ty][tx] = -1;
                        clearTileFlag(tx, ty);
                    }
                    for (byte dy = -2; dy < 3; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                } else {
                    tx = (byte) x0;
                    ty = (byte) (y0 + 1);
                    // Copies the right-hand neighbour first, then overwrites the rectangle's
                    // corner.
                    tiles[ty][tx] = tiles[ty][tx + 1];
                    tiles[y0][x0] = setTileIdValue(742);
                    for (byte dy = -1; dy < 2; dy++) {
                        for (byte dx = -1; dx < 2; dx++) {
                            markTilesAround((byte) (tx + dx), (byte) (ty + dy));
                        }
                    }
                }
                fixTileRows();
                // On levels above 0, while stateFlags[2] is 0, opcode 32 only shows a prompt
                // instead of its effect.
                if (MenuCanvas.selectedLevel != 0 && TextUtil.stateFlags[2] == 0 && opcode == 32) {
                    MenuCanvas.pushPending(TextUtil.getLabel(208), -1, 208);
                } else if (opcode == 32) {
                    queueEvent(tx * 28 + 14 << 8, ty * 28 + 14 << 8, 853, (byte) 0, 880, 0);
                    scareNearby(tx, ty, (byte) 1);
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
                                    moveGhostTo(u, nx, ny, false);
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
                    if (!fireProjectile(px, py, randomRange(300, 330), angleBetween(unitX[0], unitY[0], px, py, true), (byte) 3, 1500, 3584)) {
                        MenuCanvas.pushPending(TextUtil.getLabel(205), -1, 205);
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
        scriptStepCounts[parsedLength - 1]++;
        return pc;
    }

    // Starts the scripts of up to four active objects covering tile (x, y); objects of type 13 take priority.
    private static final boolean selectUnitsAt(byte unit, int x, int y) {
        activeUnit = unit;
        // Room for at most four matches.
        int[] hits = new int[4];
        int count = 0;
        for (int u = 0; u < buildingCount2; u++) {
            byte flags = buildingTable[u][4];
            byte type = buildingTable[u][6];
            // Skips inactive (no bit 2), disabled (bit 16) or bit 8 objects. On levels above 0 it
            // also skips type 8 once all three units have full ammo.
            if ((flags & 2) == 0 || (flags & 16) != 0 || (flags & 8) != 0 || (MenuCanvas.selectedLevel > 0 && type == 8 && ammo[0] == 6 + enemyDamage[0] && ammo[1] == 6 + enemyDamage[1] && ammo[2] == 6 + enemyDamage[2])) {
                continue;
            }
            // Units other than 0 only reach types 26 and 28, or type 0 objects whose message kind
            // is 159, 160 or 162.
            if (unit != 0 && type != 26 && type != 28) {
                if (type != 0) {
                    continue;
                }
                int kind = buildingTable[u][7] & 255;
                if (kind != 159 && kind != 160 && kind != 162) {
                    continue;
                }
            }
            byte x1 = buildingTable[u][0];
            byte y1 = buildingTable[u][1];
            byte x2 = buildingTable[u][2];
            byte y2 = buildingTable[u][3];
            // The rectangle is half-open: x1 <= x < x2 and y1 <= y < y2.
            if (x < x1 || y < y1 || x >= x2 || y >= y2) {
                continue;
            }
            if (buildingTable[u][6] == 13) {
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
            if (buildingTable[hits[k]][6] == 13) {
                addSound(hits[k]);
                hasMain = 1;
            }
        }
        if (hasMain != 0) {
            return true;
        }
        boolean anyOther = false;
        for (int k2 = 0; k2 < count; k2++) {
            if (buildingTable[hits[k2]][6] != 13) {
                addSound(hits[k2]);
                anyOther = true;
            }
        }
        return anyOther;
    }
}
