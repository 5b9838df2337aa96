import javax.microedition.lcdui.Graphics;

public class SettingsStore {
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileLayers = (byte[][]) null;
    private static short[][] tileGrid = (short[][]) null;
    private static int[] rectBuffer = new int[4];
    public static byte[] directionDx = {0, -1, -1, -1, 0, 1, 1, 1};
    public static final short[] spriteIdsPrimary = {147, 147, 147, 147, 148, 148, 148, 148};
    public static final short[] spriteIdsSecondary = {73, 73, 73, 73, 74, 74, 74, 74};
    public static final short[] spriteIdsTertiary = {110, 110, 110, 110, 111, 111, 111, 111};
    private static byte savedCol;
    private static byte savedRow;
    private static Graphics graphics;
    public static short activeId;
    private static byte[] objectKinds;
    public static byte gameMode;
    public static int stateValue;
    public static final short[] textIds = {253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    public static int[] squadX = new int[3];
    public static int[] squadY = new int[3];
    public static int[] squadZ = new int[3];
    private static byte[] squadCol = new byte[3];
    private static byte[] squadRow = new byte[3];
    public static boolean[] squadMoving = new boolean[3];
    public static byte[] squadDir = new byte[3];
    private static byte[] squadOrder = new byte[3];
    private static byte[] squadTargetState = new byte[3];
    private static byte[] squadStatus = new byte[3];
    public static boolean[] squadAlive = new boolean[3];
    public static byte[] squadAnim = new byte[3];
    private static byte[] alertCol = new byte[3];
    private static byte[] alertRow = new byte[3];
    public static boolean[] squadFiring = new boolean[3];
    public static byte[] burstShots = new byte[3];
    public static int[] fireTimer = new int[3];
    private static int[] fireCooldown = new int[3];
    public static short[] squadTarget = new short[3];
    private static short targetBuilding;
    private static short targetTile;
    private static final byte[] damageMin = {0, 3, 5, 7, 10};
    private static final byte[] damageMax = {2, 5, 7, 9, 12};
    private static int aimTimer;
    private static int aimSteadiness;
    private static byte targetCycleStep = 0;
    public static boolean damageReduced = false;
    public static int[] squadHealth = new int[3];
    public static byte[] damageBonus = new byte[3];
    public static byte[] squadFlags = new byte[3];
    private static byte targetCycleIndex;
    private static final byte[][] spreadDx = {{0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3},
            {1, 2, 3}, {1, 2, 3}};
    private static final byte[][] spreadDy = {{1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3},
            {0, 0, 0}, {1, 2, 3}};
    private static byte[] candidateKind = new byte[4];
    private static byte[] candidateDistance = new byte[4];
    private static int[] candidateId = new int[4];
    private static byte targetKind;
    private static int targetLockTimer;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static final byte[] stepDx = {0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] stepDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] fleeChance = {20, 50, 30, 40, 40};
    private static final byte[] blastStunRange = {2, 1, 1, -99};
    private static final byte[] blastAlertRange = {4, 2, 2, 3};
    private static final byte[] blastPanicReason = {2, 3, 4, -1};
    private static int[] enemyType;
    private static byte[] enemyGroup;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyCol;
    private static byte[] enemyRow;
    private static byte[] enemyDir;
    private static int[] enemyTimer;
    private static byte[] enemyStep;
    private static byte[] enemyState;
    private static byte[] enemyBehavior;
    private static short[] enemyBuilding;
    private static int[] enemyHealth;
    private static boolean[] enemyHit;
    private static boolean[] enemyHostile;
    private static boolean[] enemyInCover;
    private static int[] enemyStunTimer;
    private static int enemyCount;
    private static byte[] visibleBuildings;
    private static int visibleBuildingCount;
    public static byte[][] buildings;

    private static void updateSquadMember(int elapsed, byte member) {
        if (squadStatus[member] == 1) {
            return;
        }
        if (squadFiring[member]) {
            fireTimer[member] += elapsed;
            // fireTimer wraps at 160, and the cooldown is clamped so that exactly 0 means ready to
            // fire.
            if (fireTimer[member] >= 160) {
                fireTimer[member] = 0;
            }
            fireCooldown[member] -= elapsed;
            if (fireCooldown[member] <= 0) {
                fireCooldown[member] = 0;
            }
        }
        clearCandidates();
        int scanCount = 0;
        short[] reachableEnemies = new short[enemyCount];
        byte enemyCandidates = 0;
        byte fleeingCandidates = 0;
        for (short enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHealth[enemy] >= 0 && enemyState[enemy] != 3 && isTileVisible(enemyCol[enemy], enemyRow[enemy])
                    && checkLineOfFire(squadCol[member], squadRow[member], enemyCol[enemy], enemyRow[enemy], squadDir[member], member, false) == 1) {
                byte distance = pathDistance(squadCol[member], squadRow[member], enemyCol[enemy], enemyRow[enemy], (byte) 3, false);
                if (distance != 99) {
                    // Fleeing enemies (state 2) and stunned enemies (behavior 4) become kind 1 and
                    // are kept out of reachableEnemies, so other members never pick them.
                    if (enemyState[enemy] != 2 && enemyBehavior[enemy] != 4) {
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
            for (int row = squadRow[0] - 3 - 2; row < squadRow[0] + 3 + 2; row++) {
                for (int col = squadCol[0] - 3 - 2; col < squadCol[0] + 3 + 2; col++) {
                    if (col >= 0 && row >= 0 && col < mapWidth && row + 1 < mapHeight && tileGrid[row][col] != -1 && isTileVisible((byte) col, (byte) row)) {
                        int object = objectAt((byte) col, (byte) row);
                        if (object >= 0 && objectKinds[object] == 7) {
                            // The distance is measured to the tile one step from the target toward
                            // the squad, so a reachable neighbouring tile is enough. On a wall
                            // tile only the row is stepped.
                            int dx = squadCol[member] - col;
                            int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                            if (isWallTile((byte) col, (byte) row)) {
                                stepX = 0;
                            }
                            int dy = squadRow[member] - row;
                            int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                            byte distance = pathDistance(squadCol[member], squadRow[member], (byte) (col + stepX), (byte) (row + stepY), (byte) 4, false);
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
            for (int n = 0; n < visibleBuildingCount; n++) {
                int building = visibleBuildings[n] & 0xff;
                if (buildings[building][6] == 12 && (buildings[building][4] & 2) != 0 && (buildings[building][4] & 0x10) == 0) {
                    byte buildingCol = (byte) (buildings[building][0] & 0xff);
                    byte buildingRow = (byte) (buildings[building][1] & 0xff);
                    if (checkLineOfFire(squadCol[member], squadRow[member], buildingCol, buildingRow, squadDir[member], member, false) == 1) {
                        byte distance = pathDistance(squadCol[member], squadRow[member], buildingCol, buildingRow, (byte) 3, false);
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
            targetLockTimer = 0;
            if (total >= 4) {
                total = 4;
            }
            targetCycleIndex += targetCycleStep;
            targetCycleStep = 0;
            // Wraps the cycle index into the stored range, since only four candidates are kept and
            // total is capped at 4. For example, with total 3, stepping forward from 2 gives 3,
            // which wraps to 0, and stepping back from 0 gives -1, which wraps to 2. A total of 0
            // always yields 0.
            targetCycleIndex = targetCycleIndex <= total - 1 && total != 0 ? targetCycleIndex < 0 ? (byte) (total - 1) : targetCycleIndex : (byte) 0;
        } else if (member == 0 && targetCycleStep == 0 && total <= targetCycleIndex && targetLockTimer <= 0) {
            targetCycleIndex = 0;
        }
        int hasTarget = 1;
        if (member == 0) {
            targetTile = -1;
            targetBuilding = -1;
            squadTarget[member] = -1;
            // After the leader's target dies, targeting pauses for 500 ms, so the leader does not
            // retarget at once.
            if (targetLockTimer > 0) {
                hasTarget = 0;
                targetLockTimer -= elapsed;
            } else {
                short chosen = nextCandidate();
                if (chosen == -1) {
                    hasTarget = 0;
                } else if (targetKind != 0 && targetKind != 1) {
                    if (targetKind == 2) {
                        targetTile = chosen;
                        if (!squadMoving[member]) {
                            faceTile((byte) (targetTile % mapWidth), (byte) (targetTile / mapWidth));
                        }
                    } else if (targetKind == 3) {
                        targetBuilding = chosen;
                        if (!squadMoving[member]) {
                            faceTile((byte) (buildings[targetBuilding][0] & 0xff), (byte) (buildings[targetBuilding][1] & 0xff));
                        }
                    }
                } else {
                    squadTarget[member] = chosen;
                    // The leader turns toward an enemy target only when it is kind 1, a fleeing or
                    // stunned enemy.
                    if (!squadMoving[member] && targetKind != 0) {
                        faceTile(enemyCol[squadTarget[member]], enemyRow[squadTarget[member]]);
                    }
                }
            }
        } else {
            hasTarget = 1;
            if (enemyCandidates == 0) {
                squadTarget[member] = -1;
                hasTarget = 0;
            } else {
                // Other members take the first reachable enemy in enemy index order, not the
                // nearest one, and they only take kind 0 enemies.
                squadTarget[member] = reachableEnemies[0];
            }
        }
        if (member == 0 && squadTarget[member] != -1) {
            int dx = Math.abs(squadX[member] - enemyX[squadTarget[member]]);
            int dy = Math.abs(squadY[member] - enemyY[squadTarget[member]]);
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
            squadTarget[member] = -1;
            squadTargetState[member] = 0;
            if (member != 0 && squadFiring[0] && squadTarget[0] != -1 && squadOrder[member] != 2) {
                followLeaderTarget(member);
            }
        } else if (member != 0 && hasTarget == 1 && !squadFiring[member] && (enemyHostile[squadTarget[member]] || squadFiring[0])) {
            squadFiring[member] = true;
            fireTimer[member] = 0;
            burstShots[member] = 2;
        }
        if (!squadFiring[0]) {
            aimSteadiness = 1000;
        }
        // The leader fires normal bursts only at kind 0 targets. Kinds 1 to 3 go to the next
        // branch, which resolves them in a single hit. targetKind is shared state set by the
        // leader's selection, so the other members skip that test.
        if (squadFiring[member] && fireCooldown[member] == 0 && squadTarget[member] != -1 && (targetKind == 0 || member != 0)) {
            burstShots[member]--;
            if (burstShots[member] <= 0) {
                squadFiring[member] = false;
            }
            fireCooldown[member] = 250;
            short target = squadTarget[member];
            int hitSlot = -1;
            int damage;
            // Sharing a tile with the target always uses the top damage tier.
            if (squadCol[member] == enemyCol[target] && squadRow[member] == enemyRow[target]) {
                damage = randomRange((int) damageMin[4], (int) damageMax[4]);
            } else {
                // With aimSteadiness at 1000 this gives 0, the lowest damage tier. For example,
                // aimSteadiness 199 gives 1000 / 200 = 5, which becomes 4 after the decrement, a
                // 10..12 range. Moving or cover halves that to 2, a 5..7 range. The cap and
                // decrement keep the index within 0..4 for damageMin and damageMax.
                int accuracy = 1000 / (aimSteadiness + 1);
                if (accuracy > 5) {
                    accuracy = 5;
                }
                if (accuracy > 0) {
                    accuracy--;
                }
                if (squadMoving[member] || enemyInCover[target]) {
                    accuracy >>= 1;
                }
                // When the leader is not firing, members only deal chip damage of 0 to 2 plus a
                // quarter of their bonus.
                if (!squadFiring[0]) {
                    damage = randomRange(0, 2 + (damageBonus[member] >> 2));
                } else {
                    damage = randomRange((int) damageMin[accuracy], damageMax[accuracy] + damageBonus[member]);
                }
            }
            // Damage reduced to 0 or less counts as a miss and lands on a nearby tile instead.
            int dealt = damage - (damageReduced ? 1 : 0);
            if (dealt > 0) {
                damageEnemy(target, dealt);
                // killEnemy has already cleared every squadTarget that pointed here, and the early
                // return keeps a dead enemy from being alerted below.
                if (enemyHealth[target] <= 0) {
                    return;
                }
            } else {
                missNear(enemyCol[target], enemyRow[target]);
            }
            if (enemyState[target] != 1) {
                alertEnemy(target, member, true, true);
            }
        } else if (member == 0 && targetLockTimer <= 0 && burstShots[member] > 0 && hasTarget == 1 && squadFiring[member] && targetKind != 0) {
            burstShots[member] = 0;
            fireCooldown[member] = 250;
            fireTimer[member] = 160;
            switch (targetKind) {
                case 1:
                    killEnemy(squadTarget[0]);
                    break;
                case 2:
                    {
                        short tile = targetTile;
                        impactAt(tile % mapWidth, tile / mapWidth);
                        // Advances the cycle to the next candidate on the following update,
                        // because this target is spent.
                        targetCycleStep = 1;
                        break;
                    }
                case 3:
                    {
                        short building = targetBuilding;
                        impactAt(buildings[building][0] & 0xff, buildings[building][1] & 0xff);
                        // Clearing flag bit 2 removes the building from future scans, which
                        // require that bit. Enemies tied to it lose the link.
                        buildings[building][4] &= ~2;
                        playEvent((byte) 11);
                        for (int enemy = 0; enemy < enemyCount; enemy++) {
                            if (enemyBuilding[enemy] == building) {
                                enemyBuilding[enemy] = -1;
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
            if (member == 0 && burstShots[member] > 0 && hasTarget == 0 && squadFiring[member]) {
                // Nothing in sight: spray a few shots ahead of the leader
                burstShots[member]--;
                fireCooldown[member] = 250;
                fireTimer[member] = 160;
                // Tries up to four random spread offsets in the facing direction and hits the
                // first reachable tile. Blast type 3 only alerts and never stuns. The method
                // returns either way, so the target-clearing code below is skipped.
                for (byte attempt = 0; attempt < 4; attempt++) {
                    byte col = squadCol[member];
                    byte row = squadRow[member];
                    byte spread = (byte) randomRange(0, 2);
                    byte shotCol = (byte) (col + spreadDx[squadDir[member]][spread]);
                    byte shotRow = (byte) (row + spreadDy[squadDir[member]][spread]);
                    if (shotCol >= 0 && shotCol < mapWidth && shotRow >= 0 && shotRow + 1 < mapHeight
                            && pathDistance(squadCol[member], squadRow[member], shotCol, (byte) (shotRow + 1), (byte) 3, false) != 99) {
                        impactAt(shotCol, shotRow);
                        applyBlast(shotCol, shotRow, (byte) 3);
                        return;
                    }
                }
                return;
            }
            if (squadTarget[member] == -1) {
                squadFiring[member] = false;
                fireTimer[member] = 0;
            } else if (member == 0 && squadFiring[member] && targetKind != 0) {
                burstShots[member]--;
                if (burstShots[member] <= 0) {
                    targetCycleIndex = 0;
                    squadFiring[member] = false;
                }
            }
        }
    }

    /**
     * The leader turns toward the tile, and members with no target of their own copy the leader's
     * direction.
     */
    private static void faceTile(byte col, byte row) {
        byte direction = directionTo(squadCol[0], squadRow[0], col, row);
        squadDir[0] = direction;
        for (byte member = 0; member < 3; member++) {
            if (squadTarget[member] == -1) {
                squadDir[member] = squadDir[0];
            }
        }
    }

    // Keeps the four nearest candidates sorted by distance, ignoring duplicates
    private static boolean addCandidate(byte kind, byte distance, int id) {
        for (byte slot = 0; slot < 4; slot++) {
            for (byte other = 0; other < 4; other++) {
                if (candidateKind[other] == kind && candidateId[other] == id) {
                    return false;
                }
            }
            if (candidateDistance[slot] >= distance) {
                if (slot < 3) {
                    for (byte shift = 3; shift > slot; shift--) {
                        candidateDistance[shift] = candidateDistance[shift - 1];
                        candidateKind[shift] = candidateKind[shift - 1];
                        candidateId[shift] = candidateId[shift - 1];
                    }
                }
                candidateDistance[slot] = distance;
                candidateKind[slot] = kind;
                candidateId[slot] = id;
                return true;
            }
        }
        return false;
    }

    private static short nextCandidate() {
        for (byte slot = targetCycleIndex; slot < 4; slot++) {
            if (candidateId[slot] > -1) {
                targetKind = candidateKind[slot];
                return (short) candidateId[slot];
            }
        }
        targetKind = -1;
        return -1;
    }

    private static void clearCandidates() {
        for (byte slot = 0; slot < 4; slot++) {
            candidateKind[slot] = -1;
            candidateId[slot] = -1;
            // Distance 99 matches the unreachable value, so any reachable candidate sorts ahead of
            // an empty slot.
            candidateDistance[slot] = 99;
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
            impactAt(hitCol, hitRow);
        }
    }

    private static final void damageSquadMember(byte member, int damage) {
        // Play mode 1 halves the damage, and play mode 0 ignores damage entirely. Outside gameMode
        // 0, health can drop below 1 while the member stays alive.
        if (GameOptions.playMode == 1) {
            damage >>= 1;
        }
        if (GameOptions.playMode == 0) {
            return;
        }
        squadHealth[member] -= damage;
        spawnParticles(squadX[member], squadY[member], (byte) 6, 360, 3, 0, 10);
        if (squadHealth[member] < 1 && gameMode == 0) {
            squadAlive[member] = false;
            squadAnim[member] = 0;
            playEvent((byte) 10);
            if (member == 0) {
                onLeaderDown();
            }
        }
    }

    private static final void onLeaderDown() {
        squadFiring[0] = false;
        burstShots[0] = 0;
        fireTimer[0] = 0;
        if (GameOptions.vibrationEnabled) {
            DeviceFeedback.vibrate(50, 1);
        }
        showNotice((byte) 3, 144);
    }

    private static void moveOffset(int elapsed, byte dir, int speed, boolean apply) {
        // Diagonal steps are scaled by 1/sqrt(2)
        int step = elapsed * (isDiagonal(dir) ? speed * 1000 / 1414 : speed) >> 5;
        offsetX += stepDx[dir] * step;
        offsetY += stepDy[dir] * step;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (apply) {
            scrollTo(offsetX, offsetY);
        }
    }

    private static void damageEnemy(int enemy, int damage) {
        enemyHealth[enemy] -= damage;
        enemyHit[enemy] = true;
        spawnParticles(enemyX[enemy], enemyY[enemy], (byte) 6, 360, 3, 0, 10);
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
        if (enemyState[enemy] != 1 && enemyState[enemy] != 0) {
            playEvent((byte) 4);
        } else {
            playEvent((byte) 2);
        }
        if (GameOptions.playMode == 3 && enemyType[enemy] == 4) {
            showNotice((byte) 3, 156);
        }
        resetEnemyPath(enemy);
        // Grouped enemies use reason 1, the whole-group flee check.
        if (enemyGroup[enemy] != -1) {
            tryPanic(enemy, (byte) 1);
        }
        if (enemy == squadTarget[0]) {
            targetLockTimer = 500;
        }
        for (byte member = 0; member < 3; member++) {
            if (enemy == squadTarget[member]) {
                squadTarget[member] = -1;
                squadTargetState[member] = 0;
                if (member != 0 && squadTarget[0] != -1) {
                    followLeaderTarget(member);
                }
            }
        }
    }

    private static void tryPanic(int enemy, byte reason) {
        // Types 6, 4 and 3 never panic, and reason -1 is ignored, which covers blast type 3.
        if (enemyType[enemy] != 6 && enemyType[enemy] != 4 && enemyType[enemy] != 3 && reason != -1) {
            if (reason == 1) {
                // A group that has lost most of its members may flee as a whole
                byte groupSize = 0;
                byte groupActive = 0;
                for (int other = 0; other < enemyCount; other++) {
                    if (enemyGroup[other] == enemyGroup[enemy]) {
                        groupSize++;
                        if (enemyHealth[other] > 0 && enemyState[other] != 2 && enemyState[other] != 3) {
                            groupActive++;
                        }
                    }
                }
                // groupSize still counts dead and fleeing members. For example, one active member
                // left in a group of 4 is 25%, so the group may flee, with fleeChance[1] giving a
                // 50% chance. A lone survivor always qualifies.
                if ((groupActive == 1 || groupActive * 100 / groupSize < 34) && randomRange(0, 99) < fleeChance[reason]) {
                    for (int other = 0; other < enemyCount; other++) {
                        if (enemyType[other] != 6 && enemyType[other] != 4 && enemyType[other] != 3 && enemyGroup[other] == enemyGroup[enemy] && enemyHealth[other] > 0
                                && enemyState[other] != 3) {
                            enemyState[other] = 2;
                            resetEnemyPath(other);
                            if (squadTarget[0] == other) {
                                squadTarget[0] = -1;
                                // If the leader's target flees, the leader stops firing so it does
                                // not keep a stale target.
                                squadFiring[0] = false;
                            }
                        }
                    }
                }
            } else if (randomRange(0, 99) < fleeChance[reason]) {
                enemyState[enemy] = 2;
                resetEnemyPath(enemy);
                if (squadTarget[0] == enemy) {
                    squadTarget[0] = -1;
                }
            }
            return;
        }
    }

    private static void applyBlast(byte col, byte row, byte blastType) {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyHealth[enemy] >= 1 && enemyState[enemy] != 3 && enemyState[enemy] != 2 && isTileVisible(enemyCol[enemy], enemyRow[enemy])) {
                int dx = enemyCol[enemy] - col;
                int stepX = dx == 0 ? 0 : dx < 0 ? -1 : 1;
                int dy = enemyRow[enemy] - row;
                int stepY = dy == 0 ? 0 : dy < 0 ? -1 : 1;
                // The distance is measured from the enemy to the blast tile stepped one toward it,
                // and 99 means unreachable.
                byte distance = pathDistance(enemyCol[enemy], enemyRow[enemy], (byte) (col + stepX), (byte) (row + stepY), (byte) 3, false);
                if (distance != 99) {
                    // Blast type 3 has a stun range of -99, so it never stuns and only alerts.
                    if (distance <= blastStunRange[blastType]) {
                        tryPanic(enemy, blastPanicReason[blastType]);
                        // An enemy that just fled is not stunned. A stunned enemy gets behavior 4,
                        // which later makes it a kind 1 candidate, and any squad member firing at
                        // it stops.
                        if (enemyState[enemy] != 2) {
                            enemyStunTimer[enemy] = 2000;
                            enemyInCover[enemy] = false;
                            enemyHostile[enemy] = false;
                            enemyState[enemy] = 1;
                            enemyBehavior[enemy] = 4;
                            enemyTimer[enemy] = 1000;
                            enemyStep[enemy] = 0;
                            for (byte member = 0; member < 3; member++) {
                                if (squadTarget[member] == enemy && squadFiring[member]) {
                                    squadFiring[member] = false;
                                }
                            }
                            if (isTileVisible(enemyCol[enemy], enemyRow[enemy]) && enemyType[enemy] != 6 && randomRange(0, 2) == 0) {
                                // 3584 is 14 << 8, an upward offset in position units.
                                spawnEffect(147 + randomRange(0, 4), enemyX[enemy], enemyY[enemy] - 3584);
                            }
                        }
                    } else if (distance <= blastAlertRange[blastType]) {
                        // For blast type 3 the alert point is stored in slot 0, and the enemy
                        // turns toward the blast rather than being fully alerted.
                        if (blastType == 3 && enemyState[enemy] != 1) {
                            alertCol[0] = col;
                            alertRow[0] = row;
                            enemyDir[enemy] = directionTo(enemyCol[enemy], enemyRow[enemy], col, row);
                            enemyBehavior[enemy] = 1;
                            enemyHostile[enemy] = false;
                        } else if (enemyState[enemy] != 1) {
                            alertEnemy(enemy, (byte) 0, true, false);
                        }
                    }
                }
            }
        }
    }
}
