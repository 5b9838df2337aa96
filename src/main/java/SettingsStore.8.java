import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play-field state and logic kept in static fields. Tiles are 28 pixels wide, per-player arrays
 * have 3 slots, and unit and player positions are fixed point with 8 fraction bits.
 */
public class SettingsStore {
    public static int state;
    private static byte mapWidth2;
    private static byte mapHeight2;
    public static byte[][] tiles = (byte[][]) null;
    private static int[] camera = new int[4];
    public static final short[] spriteFramesA = {147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] frameGroupC = {110, 110, 110, 110, 111, 111, 111, 111};
    private static int cooldown2;
    private static int frameCounter2 = 0;
    private static byte cursorRow;
    private static byte countType12Flagged;
    private static byte actionPhase2;
    private static Graphics canvas;
    private static byte[] tileTypes;
    public static int gameMode;
    public static boolean paused;
    public static Image spriteSheet;
    public static Graphics bufferGraphics;
    private static int animTicks = 0;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] alive = new boolean[3];
    public static byte[] unitDir = new byte[3];
    private static byte[] modeFlag = new byte[3];
    private static byte[] playerOrders = new byte[3];
    public static byte[] unitStatus = new byte[3];
    private static byte[] playerLastX = new byte[3];
    private static byte[] playerLastY = new byte[3];
    public static boolean[] airborne = new boolean[3];
    private static int[] hits = new int[3];
    public static short[] chaseTarget = new short[3];
    private static byte[] pathIdxB;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static byte[] pathLength;
    public static boolean bonusDamage = false;
    public static int[] ammo = new int[3];
    public static byte[] enemyDamage = new byte[3];
    /**
     * Has one row for each ghostKind from 0 to 6. Column 2 caps the damage roll, column 3 times 10
     * is the shot interval, and column 4 doubled is the hit chance before distance.
     */
    private static final byte[][] towerStats = {{18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50},
            {18, 8, 2, 50, 50}, {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0, 30, 2, 0, 50}};
    private static int[] ghostKind;
    private static byte[] unitFlagsA;
    private static int[] unitPixelX;
    private static int[] unitPixelY;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] entityPath;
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
    private static int activeUnit2;
    private static boolean[] unitAlive;
    private static byte[] cellKind;
    private static byte[] unitMode;
    private static short[] buildingOwner;
    private static int[] reloadTimer;
    private static int[] unitHealth;
    private static boolean[] attackingFlag;
    private static int[] bonusTimer;
    private static int[] cooldown3;
    private static byte[] assignedTarget;
    private static byte[] nearestTargetDist;
    private static byte[] pathIdxA;
    private static byte[][] pathX;
    private static byte[][] pathY;
    private static byte[] pathLen;
    private static int unitCount;
    private static byte[] actionTypes = new byte[32];
    private static int[] actionKeys = new int[32];
    private static byte[] actionTargets = new byte[32];
    private static byte[] actionOrder = new byte[32];
    private static int actionCount;
    public static short[] pathCost;
    public static byte[] pathHeuristic;
    public static short[] pathParent;
    /**
     * Used from index 1, with the children of i at 2i and 2i + 1, so it needs one slot more than
     * the most cells that can be open at once.
     */
    public static short[] pathHeap;
    /**
     * 0 means unseen, 2 open and 1 closed.
     */
    public static byte[] pathState;
    public static short pathGoal;
    public static int pathVisited;
    public static int pathOpenCount;
    public static boolean pathFound;
    private static byte[] buildingIds;
    private static int buildingCount;
    public static byte[][] buildingTable;
    public static int animState2;
    private static int goalX;
    private static int goalY;
    public static byte difficulty2;

    /**
     * Points the unit toward the player and marks it kind 1 and mode 1. With alertGroup set it
     * also alerts its group, or rallies one when its group value is -1.
     */
    private static void refreshUnit(int unit, byte player, boolean spotted, boolean alertGroup) {
        // Units already in kind 1 skip this, so a group is alerted only once.
        if (alertGroup && cellKind[unit] != 1) {
            if (unitFlagsA[unit] == -1) {
                rallyGroup(unit, (byte) 0);
            } else {
                for (int other = 0; other < unitCount; other++) {
                    if (unitFlagsA[other] == unitFlagsA[unit] && other != unit && unitHealth[other] > 0 && cellKind[other] == 0 && unitMode[other] != 4) {
                        // Passing false keeps the recursion to one level. Only living members that
                        // are still kind 0 and not in mode 4 are alerted.
                        refreshUnit(other, player, spotted, false);
                    }
                }
            }
        }
        // This checks player 2's order whichever player was passed in.
        if (playerOrders[2] == 1) {
            playerOrders[2] = 0;
            moveTowardTarget((byte) 2);
        } else if (playerOrders[player] == 2) {
            playerOrders[player] = 0;
        }
        playerLastX[player] = unitCol[player];
        playerLastY[player] = unitRow[player];
        entityPath[unit] = directionBetween(cellX[unit], cellY[unit], unitCol[player], unitRow[player]);
        if (cellKind[unit] != 1) {
            cooldown3[unit] = 1000;
            if (lineCost(cellX[unit], cellY[unit], unitCol[player], unitRow[player], (byte) 3, false) != 99) {
                attackingFlag[unit] = true;
            }
            cellKind[unit] = 1;
            unitMode[unit] = 1;
            if (isTileFree(cellX[unit], cellY[unit]) && ghostKind[unit] != 6 && randomRange(0, 2) == 0) {
                // 3584 is 14 * 256, half a tile in fixed point, so the message appears above the
                // unit.
                addMessage(147 + randomRange(0, 4), unitPixelX[unit], unitPixelY[unit] - 3584);
            }
        }
    }

    private static void updateUnits2(int elapsed) {
        for (short unit = 0; unit < unitCount; unit++) {
            if (activeUnit2 == unit && phase != 0) {
                updatePhase(elapsed);
            }
            // A health of exactly 0 still passes this test.
            if (unitHealth[unit] >= 0 && ghostKind[unit] != 6 && cellKind[unit] != 3 && cellKind[unit] != 2 && unitMode[unit] != 4 && isTileFree(cellX[unit], cellY[unit])) {
                if (MenuCanvas.selectedLevel == 3 && ghostKind[unit] == 4 && cellKind[unit] == 1) {
                    cellKind[unit] = 2;
                    unitMode[unit] = 0;
                    releaseTarget(unit);
                    if (chaseTarget[0] == unit) {
                        chaseTarget[0] = -1;
                        airborne[0] = false;
                    }
                }
                if (cooldown3[unit] > 0) cooldown3[unit] -= elapsed;
                if (cellKind[unit] == 0 && nearestTargetDist[unit] == 99) {
                    attackingFlag[unit] = false;
                } else if (nearestTargetDist[unit] != 99 && assignedTarget[unit] != -1 && buildingOwner[unit] == -1) {
                    // start a leap toward the first player
                    if (phase == 0 && ghostKind[unit] == 5 && !unitAlive[unit] && lineCost(cellX[unit], cellY[unit], unitCol[0], unitRow[0], (byte) 3, false) != 99) {
                        activeUnit2 = unit;
                        focusPixelX = unitPixelX[unit];
                        focusPixelY = unitPixelY[unit];
                        // A distance of 3 tiles gives 3 * 28 * 7 = 588.
                        moveDistance = nearestTargetDist[unit] * 28 * 7;
                        moveProgress = 0;
                        phase = 1;
                        moveDuration = 7168;
                        accel = 0;
                        moveStep = 0;
                        // Aims one row above the first player's cell.
                        moveAngle = directionAngle(cellX[unit], cellY[unit], unitCol[0], unitRow[0] - 1, false);
                        // Adding 90 reads the table a quarter turn ahead to get the x component.
                        // The >> 3 << 8 drops the low three bits and shifts the result into the 8
                        // fraction bits the positions use.
                        moveDx = MenuCanvas.sinTable[(moveAngle + 90) % 360] >> 3 << 8;
                        moveDy = MenuCanvas.sinTable[moveAngle] >> 3 << 8;
                        // A kind 5 unit starts this leap only while this flag is still false.
                        unitAlive[unit] = true;
                    }
                    if (attackingFlag[unit]) {
                        bonusTimer[unit] -= elapsed;
                        if (bonusTimer[unit] < 0) bonusTimer[unit] = 0;
                    }
                    byte target = assignedTarget[unit];
                    if (bonusTimer[unit] == 0) {
                        // Column 3 times 10 is the wait between shots, in the units of elapsed; a
                        // value of 50 gives 500.
                        bonusTimer[unit] = towerStats[ghostKind[unit]][3] * 10;
                        // Example: column 4 of 50 at distance 2 gives 100 - 36 = 64, and
                        // difficulty 1 adds half to give 96. A target with alive set halves that
                        // to 48. From distance 6 on, that column gives zero or less.
                        int chance = (towerStats[ghostKind[unit]][4] << 1) - nearestTargetDist[unit] * 18;
                        int hitChance = chance + (difficulty2 * chance >> 1);
                        if (alive[target]) hitChance >>= 1;
                        if (randomRange(0, 100) <= hitChance) {
                            byte damage = (byte) ((byte) randomRange(1, (int) towerStats[ghostKind[unit]][2]) - (bonusDamage ? randomRange(0, 2) : 0));
                            damage = (byte) (damage - (unitStatus[target] != 0 ? damage >> 1 : 0));
                            // continue skips the rest of this unit's iteration. On a hit that
                            // rolls no damage, the target's last seen cell and this unit's facing
                            // keep their old values.
                            if (damage <= 0) continue;
                            damageUnit(target, (int) damage);
                            if (ammo[target] < 1) releaseTarget(unit);
                            if (chaseTarget[target] == -1) {
                                unitDir[target] = directionBetween(unitCol[target], unitRow[target], cellX[unit], cellY[unit]);
                                if (modeFlag[target] != 1) {
                                    modeFlag[target] = 1;
                                    airborne[target] = true;
                                    chaseTarget[target] = unit;
                                    if (target != 0) chaseNearestTarget(target);
                                }
                            }
                        } else
                            wanderUnit(unitCol[target], unitRow[target]);
                    }
                    playerLastX[target] = unitCol[target];
                    playerLastY[target] = unitRow[target];
                    entityPath[unit] = directionBetween(cellX[unit], cellY[unit], unitCol[target], unitRow[target]);
                } else if (nearestTargetDist[unit] != 99 && assignedTarget[unit] != -1 && buildingOwner[unit] > -1) {
                    attackingFlag[unit] = true;
                    entityPath[unit] = directionBetween(cellX[unit], cellY[unit], (byte) (buildingTable[buildingOwner[unit]][0] & 255), (byte) (buildingTable[buildingOwner[unit]][1] & 255));
                    bonusTimer[unit] -= elapsed;
                    // Unlike the player branch, a negative timer here refills to the full interval
                    // rather than stopping at 0.
                    if (bonusTimer[unit] < 0) bonusTimer[unit] = towerStats[ghostKind[unit]][3] * 10;
                    reloadTimer[unit] += elapsed;
                    if (reloadTimer[unit] > 3000) {
                        updateEnemy(buildingTable[buildingOwner[unit]][0] & 255, buildingTable[buildingOwner[unit]][1] & 255);
                        // Clears the bit with value 2 in the building's flag byte.
                        buildingTable[buildingOwner[unit]][4] &= ~2;
                        onTileCounted((byte) 11);
                        // every unit attacking this building lets go of it
                        short building = buildingOwner[unit];
                        for (byte other = 0; other < unitCount; other++) {
                            if (buildingOwner[other] == building) buildingOwner[other] = -1;
                        }
                    }
                }
            }
        }
    }

    private static void swapOrder(int first, int second) {
        byte saved = actionOrder[first];
        actionOrder[first] = actionOrder[second];
        actionOrder[second] = saved;
    }

    // quicksort of the draw order by y key
    private static void sortActionOrder(int low, int high) {
        // Sorts actionOrder[low, high) in ascending order, with high exclusive; ranges of fewer
        // than two entries are left alone. Only actionOrder moves, and the entries it points at
        // stay in their slots.
        if (high > low + 1) {
            int pivot = actionKeys[actionOrder[low]];
            int left = low + 1;
            int right = high;
            while (left < right) {
                if (actionKeys[actionOrder[left]] > pivot) {
                    --right;
                    swapOrder(left, right);
                } else
                    ++left;
            }
            // left now equals right, the first index above the pivot. The pivot goes just below it
            // and is left out of both recursive calls.
            --left;
            swapOrder(left, low);
            sortActionOrder(low, left);
            sortActionOrder(right, high);
        }
    }

    private static void queueAction(byte type, int x, int y, byte index) {
        // Objects whose column 6 is 9 are anchored one tile right and down, and the sort key uses
        // the shifted y.
        if (type == 2 && buildingTable[buildingIds[index] & 255][6] == 9) {
            x += 28;
            y += 28;
        }
        if (type == 2 && isClimbable((byte) (x / 28), (byte) (y / 28 + 1))) return;
        if (!isOnScreen(toScreenCoord(x, false), toScreenCoord(y, true), 28)) {
            int hidden = 1;
            // An off-screen object whose column 6 is 28 is still queued when the centre of its
            // linked tile (columns 2 and 3, plus half a tile) is on screen.
            if (type == 2 && buildingTable[buildingIds[index] & 255][6] == 28 && isOnScreen(toScreenCoord((byte) (buildingTable[buildingIds[index] & 255][2] & 255) * 28 + 14, false), toScreenCoord((byte) (buildingTable[buildingIds[index] & 255][3] & 255) * 28 + 14, true), 28))
                hidden = 0;
            if (hidden != 0) return;
        }
        if (!isTileFree((byte) (x / 28), (byte) (y / 28))) return;
        // Units also need the tile above them to be free, except in state 7.
        if (state != 7 && type == 1 && !isTileFree((byte) (x / 28), (byte) (y / 28 - 1))) return;
        int slot = actionCount;
        // The queue holds 32 entries; any further entries are dropped silently.
        if (slot == 32) return;
        actionTypes[slot] = type;
        actionKeys[slot] = y;
        actionTargets[slot] = index;
        actionOrder[slot] = (byte) slot;
        ++actionCount;
    }

    private static void runActions() {
        int[] drawn = new int[actionCount];
        byte drawnCount = 0;
        for (int i = 0; i < actionCount; i++) {
            byte entry = actionOrder[i];
            byte target = actionTargets[entry];
            switch (actionTypes[entry]) {
                case 0:
                    drawTower(target);
                    break;
                case 1:
                    drawEnemy(target);
                    break;
                case 2:
                    drawObject(target);
                    drawn[drawnCount++] = target;
                    break;
                case 3:
                    if (phase != 0) drawMarker();
                    break;
                case 4:
                    if (state != 3 && state != 4 && state != 5 && animState2 != 0 && animState2 != 5 && animState2 != 4 && animState2 != 1 && animState2 != 2)
                        drawProjectile();
                    break;
            }
            // Restores the full 240x320 screen clip so each entry starts drawing from the whole
            // screen.
            canvas.setClip(0, 0, 240, 320);
        }
        // Object frames are drawn after every queued entry, so they stay above everything in the
        // queue.
        for (int i = 0; i < drawnCount; i++) {
            drawObjectFrame(drawn[i]);
        }
    }

    private static void queueAllActions() {
        actionCount = 0;
        // Positions carry 8 fraction bits, so >> 8 gives pixels.
        queueAction((byte) 0, unitX[2] >> 8, unitY[2] >> 8, (byte) 2);
        queueAction((byte) 0, unitX[1] >> 8, unitY[1] >> 8, (byte) 1);
        queueAction((byte) 0, unitX[0] >> 8, unitY[0] >> 8, (byte) 0);
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitHealth[unit] > 0 || ghostKind[unit] == 6)
                queueAction((byte) 1, unitPixelX[unit] >> 8, unitPixelY[unit] >> 8, (byte) unit);
        }
        for (int building = 0; building < buildingCount; building++) {
            byte[] entry = buildingTable[buildingIds[building] & 255];
            queueAction((byte) 2, (entry[0] & 255) * 28, (entry[1] & 255) * 28, (byte) building);
        }
        if (animState2 != 0) queueAction((byte) 4, goalX >> 8, goalY >> 8, (byte) 0);
        if (phase != 0) queueAction((byte) 3, focusPixelX >> 8, focusPixelY >> 8, (byte) 0);
    }

    // A* search over the tile grid; the open list is a binary heap keyed by heuristic * 10 + cost
    public static boolean findPath(byte fromCol, byte fromRow, byte toCol, byte toRow) {
        pathFound = false;
        // Cells are numbered row * mapWidth2 + col. With a width of 20, column 3 of row 2 is cell
        // 43, and 43 / 20 and 43 % 20 give the row and column back.
        short start = (short) (fromRow * mapWidth2 + fromCol);
        byte startCol = fromCol;
        byte startRow = fromRow;
        for (int cell = 0; cell < mapWidth2 * mapHeight2; cell++) {
            pathState[cell] = 0;
        }
        // The heuristic is Manhattan distance times 10, while steps cost 10 or 14. One diagonal
        // step of 14 can lower this term by 20, so the search leans toward the target and the path
        // it returns is not guaranteed to be the cheapest.
        pathHeuristic[start] = (byte) (Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow));
        pathCost[start] = 0;
        pathParent[start] = start;
        pathState[start] = 2;
        pathHeap[1] = start;
        short opened = 0;
        pathOpenCount = 1;
        pathVisited = 0;
        pathGoal = start;
        int iterations = 0;
        while (pathOpenCount != 0) {
            short current = pathHeap[1];
            byte row = (byte) (current / mapWidth2);
            byte col = (byte) (current % mapWidth2);
            pathState[current] = 1;
            pathVisited++;
            pathOpenCount--;
            pathHeap[1] = pathHeap[pathOpenCount + 1];
            short slot = 1;
            while (true) {
                short parent = slot;
                if ((parent << 1) + 1 <= pathOpenCount) {
                    // The >= comparisons swap even on equal keys, so an equal child is moved up
                    // ahead of the sinking entry.
                    if (pathHeuristic[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]] >= pathHeuristic[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                        slot = (short) (parent << 1);
                    }
                    if (pathHeuristic[pathHeap[slot]] * 10 + pathCost[pathHeap[slot]] >= pathHeuristic[pathHeap[(parent << 1) + 1]] * 10 + pathCost[pathHeap[(parent << 1) + 1]]) {
                        slot = (short) ((parent << 1) + 1);
                    }
                } else if (parent << 1 <= pathOpenCount
                        && pathHeuristic[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]] >= pathHeuristic[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                    slot = (short) (parent << 1);
                }
                if (parent == slot) {
                    break;
                }
                short saved = pathHeap[parent];
                pathHeap[parent] = pathHeap[slot];
                pathHeap[slot] = saved;
            }
            for (byte dy = -1; dy <= 1; dy++) {
                for (byte dx = -1; dx <= 1; dx++) {
                    if (dy != 0 || dx != 0) {
                        byte nextCol = (byte) (col + dx);
                        byte nextRow = (byte) (row + dy);
                        // When the neighbour lies off the map, next can be negative or past the
                        // grid. The bounds test inside isFreeTile comes first in the condition
                        // below, so pathState[next] is read only for cells on the map.
                        short next = (short) (nextRow * mapWidth2 + nextCol);
                        // diagonal steps may not cut past a blocked corner
                        if (!isFreeTile(nextCol, nextRow, true) && (dx != dy && dx != -dy || !isFreeTile(nextCol, row, true) && !isFreeTile(col, nextRow, true))
                                && pathState[next] != 1) {
                            int step;
                            if (nextCol != col && nextRow != row) {
                                step = 14;
                            } else {
                                step = 10;
                            }
                            short cost = (short) (step + pathCost[current]);
                            if (pathState[next] == 2) {
                                if (cost < pathCost[next]) {
                                    pathCost[next] = cost;
                                    pathParent[next] = current;
                                    // The heap position of next is found by a linear scan. The
                                    // entry then only needs to move up, since its cost just
                                    // dropped.
                                    for (short pos = 1; pos <= pathOpenCount; pos++) {
                                        if (pathHeap[pos] == next) {
                                            for (short up = pos; up != 1 && pathHeuristic[pathHeap[up]] * 10 + pathCost[pathHeap[up]]
                                                    < pathHeuristic[pathHeap[up >> 1]] * 10 + pathCost[pathHeap[up >> 1]]; up >>= 1) {
                                                short saved = pathHeap[up >> 1];
                                                pathHeap[up >> 1] = pathHeap[up];
                                                pathHeap[up] = saved;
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
                                    pathParent[next] = current;
                                    pathState[next] = 1;
                                    // The goal is closed with cost and heuristic 0. pathGoal then
                                    // leads back through pathParent to the start, whose parent is
                                    // itself.
                                    pathCost[next] = 0;
                                    pathHeuristic[next] = 0;
                                    pathVisited++;
                                    pathFound = true;
                                    pathGoal = next;
                                    return true;
                                }
                                opened++;
                                short pos = (short) (pathOpenCount + 1);
                                pathHeap[pos] = next;
                                pathState[next] = 2;
                                pathCost[next] = cost;
                                pathHeuristic[next] = (byte) (Math.abs(toCol - nextCol) + Math.abs(toRow - nextRow));
                                pathParent[next] = current;
                                // The <= lets a new entry rise past equal keys, so among ties the
                                // most recently opened cell is taken first.
                                for (; pos != 1 && pathHeuristic[pathHeap[pos]] * 10 + pathCost[pathHeap[pos]]
                                        <= pathHeuristic[pathHeap[pos >> 1]] * 10 + pathCost[pathHeap[pos >> 1]]; pos >>= 1) {
                                    short saved = pathHeap[pos >> 1];
                                    pathHeap[pos >> 1] = pathHeap[pos];
                                    pathHeap[pos] = saved;
                                }
                                pathOpenCount++;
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
        int skip = steps - (kind == 1 ? pathX[index].length - 1 : pathCols[index].length - 1);
        int length;
        if (skip > 0) {
            length = kind == 1 ? pathX[index].length - 1 : pathCols[index].length - 1;
        } else {
            length = steps;
        }
        if (kind == 1) {
            pathLen[index] = (byte) length;
            pathIdxA[index] = 0;
        } else {
            pathLength[index] = (byte) length;
            pathIdxB[index] = 0;
        }
        short node = pathGoal;
        // Cells are written from the goal backward, so index 0 ends up holding the start cell and
        // the path reads toward the goal from there.
        length--;
        while (true) {
            if (skip <= 0) {
                if (kind == 1) {
                    pathX[index][length] = (byte) (node % mapWidth2);
                    pathY[index][length] = (byte) (node / mapWidth2);
                } else {
                    pathCols[index][length] = (byte) (node % mapWidth2);
                    pathRows[index][length] = (byte) (node / mapWidth2);
                }
                length--;
            } else {
                skip--;
            }
            if (node == pathParent[node]) return true;
            node = pathParent[node];
        }
    }

    public static int countPathSteps() {
        short node = pathGoal;
        // Cell 0 or a negative index counts as one step without walking the chain.
        if (node <= 0) return 1;
        int count = 0;
        while (true) {
            count++;
            // Both ends are counted, so start, one middle cell and goal give 3.
            if (node == pathParent[node]) return count;
            node = pathParent[node];
        }
    }

    /**
     * Returns true when the cell cannot be entered, either because it is off the map or because it
     * is not walkable. checkUnits is not passed on, so cells holding players still count as open
     * here.
     */
    private static boolean isFreeTile(int col, int row, boolean checkUnits) {
        return col < 0 || row < 0 || col >= mapWidth2 || row >= mapHeight2 || !isWalkable(col, row, false);
    }

    private static boolean isWalkable(int col, int row, boolean checkUnits) {
        if (col >= 0 && col < mapWidth2 && row >= 0 && row < mapHeight2) {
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

}
