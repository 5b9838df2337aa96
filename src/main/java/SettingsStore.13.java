import javax.microedition.lcdui.Graphics;

public class SettingsStore {

    public static int state;
    private static byte mapWidth2;
    private static byte mapHeight2;
    public static byte[][] tiles = null;
    private static short[][] tileFlags = null;
    private static int[] camera = new int[4];
    public static boolean[] actionFlags = new boolean[5];
    /**
     * angleSteps[i] is the angle whose cosine and sine point along dirDx[i] and dirDy[i]. For
     * example, index 0 gives 90, and with sin as the y part and sin(angle + 90) as the x part that
     * is (0, 1), matching dirDx[0] = 0 and dirDy[0] = 1. Keep the three tables in the same order.
     */
    public static final short[] angleSteps = {90, 135, 180, 225, 270, 315, 0, 45};
    public static final short[] spriteFramesB = {73, 73, 73, 73, 74, 74, 74, 74};
    public static final short[] frameGroupC = {110, 110, 110, 110, 111, 111, 111, 111};
    private static Graphics canvas;
    public static int gameMode;
    public static boolean paused;
    private static int offsetX;
    private static int maxTicks;
    private static int lastHit;
    private static int counter;
    private static int animTicks = 0;
    public static final short[] frameIds = {253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265};
    private static int lastState = -1;
    public static byte cooldown;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] tileX = new int[3];
    public static int[] tileY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] alive = new boolean[3];
    public static byte[] unitDir = new byte[3];
    private static byte[] playerOrders = new byte[3];
    public static byte[] unitStatus = new byte[3];
    private static int[] hits = new int[3];
    public static short[] chaseTarget = new short[3];
    private static int angleStep;
    private static boolean actionPressed;
    private static boolean actionDone;
    public static boolean bonusDamage = false;
    public static int[] ammo = new int[3];
    private static int[] counters = new int[4];
    private static byte actionKind;
    private static int tickCount = 0;
    private static final byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] targetState;
    public static byte[][] buildingTable;
    public static int activeUnit3 = -1;
    public static int[][] unitData;
    public static boolean mapActive;
    public static boolean attackMode;
    private static int animStartX;
    private static int animStartY;
    private static int animTimer;
    public static int animState2;
    private static int goalX;
    private static int goalY;
    private static int velX;
    private static int velY;
    private static int power;
    private static boolean reversed;
    private static int angle;
    private static int elapsed;
    private static int height;
    private static int speed;
    private static int bounceCount;
    public static int hitPoints;
    public static boolean alive2;
    private static byte[] menuOptions;
    private static byte selectedOption;
    public static int currentUnit;
    public static int attackerUnit;
    private static boolean attackMode2;
    private static boolean deathPending;
    /**
     * Indexed by the menu option 0 to 3. Option 4 is handled by selectMoveArea instead.
     */
    private static final int[] statusFlags = {0, 1, 4, 8};
    private static byte minX;
    private static byte minY;
    private static byte maxX;
    private static byte maxY;
    private static boolean[] markedCells;
    private static int moveTimer;
    private static byte animState;

    // Places unit 2 near unit 0 and turns it towards the chased target.
    public static final void moveUnit() {
        int i = 2;
        short target = chaseTarget[0];
        unitDir[i] = directionBetween(unitCol[i], unitRow[i], cellX[target], cellY[target]);
        byte tries = 0;
        // The loop ends as soon as alive[2] turns true. It tries at most 7 random cells one step
        // ahead of unit 0's facing. If none works, the next line falls back to unit 0's own cell.
        while (!alive[i]) {
            moveGhostTo((byte) i, (byte) (unitCol[0] + randomRange(-1, 1) + dirDx[unitDir[0]]), (byte) (unitRow[0] + randomRange(-1, 1) + dirDy[unitDir[0]]), false);
            tries++;
            if (tries > 6) break;
        }

        if (!alive[i]) moveGhostTo((byte) i, unitCol[0], unitRow[0], false);
        playerOrders[i] = 1;
        chaseTarget[i] = target;
    }

    // Draws a jagged line of four segments from unit 2 to the burst origin.
    private static final void drawBurst() {
        // The burst is drawn only while its timer is positive. The timer counts down by frame time
        // here.
        if (animTimer > 0) {
            animTimer -= TextUtil.frameTime;
            int endX = toScreenCoord(animStartX, false);
            int endY = toScreenCoord(animStartY, true);
            int startX = toScreenCoord(tileX[2], false);
            int startY = toScreenCoord(tileY[2], true);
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
        goalX = startX;
        goalY = startY;
        power = startPower;
        elapsed = startElapsed;
        reversed = false;
        height = startHeight;
        speed = 0;
        bounceCount = 0;
        angle = startAngle;
        // The sine of angle + 90 is used as the cosine, which gives the x part of the direction.
        velX = MenuCanvas.sinTable[(angle + 90) % 360] >> 3 << 8;
        velY = MenuCanvas.sinTable[angle] >> 3 << 8;
        // Position, power and angle are overwritten even when this returns false. A failed call
        // still replaces any earlier shot state. A true result uses up one cooldown charge.
        if (cooldown > 0) {
            cooldown--;
            animState2 = mode;
            return true;
        } else
            return false;
    }

    private static final void updateProjectile(int delta) {
        switch (animState2) {
            case 1:
                // Aim turns at delta/8 degrees per frame, but at least 1, so short frames still
                // rotate.
                delta >>= 3;
                if (delta == 0) delta = 1;
                if (TextUtil.isKeyDown(3))
                    angle -= delta;
                else if (TextUtil.isKeyDown(4))
                    angle += delta;
                // Wrap the angle into 0 to 359, because it is used directly as a sinTable index.
                do {
                    if (angle >= 0) break;
                    angle += 360;
                } while (true);
                do {
                    if (angle < 360) break;
                    angle -= 360;
                } while (true);
                if (actionPressed) {
                    actionPressed = false;
                    animState2 = 2;
                }
                break;

            case 2:
                if (delta == 0) delta = 1;
                if (reversed) power -= delta; else power += delta;
                // Power bounces between 0 and 512 instead of clamping. For example, 520 becomes
                // 504 and starts falling, and -6 becomes 6 and starts rising.
                if (power < 0) {
                    power *= -1;
                    reversed = false;
                } else
                if (power > 512) {
                    power = 512 - (power - 512);
                    reversed = true;
                }
                if (actionPressed) {
                    actionPressed = false;
                    animState2 = 3;
                }
                break;

            case 3:
                elapsed += delta;
                if (elapsed >= 3000) {
                    animState2 = 4;
                    elapsed = 0;
                    // Positions are fixed point with 8 fractional bits and 28 units per cell. So
                    // goalX / 28 >> 8 is the map column where the projectile bursts.
                    scareNearby((byte) (goalX / 28 >> 8), (byte) (goalY / 28 >> 8), (byte) 0);
                    break;
                }
                speed += delta;
                // Falling speed grows by delta each frame and height drops by speed/8, which gives
                // a gravity-like fall.
                height -= speed >> 3;
                // Once on the ground, bounceCount keeps growing and is subtracted from this
                // frame's time step. This slows the roll, but the step never drops below 1, so the
                // projectile still creeps until the 3000 timer ends.
                if (height <= 0) {
                    height = 0;
                    bounceCount += delta;
                    delta -= bounceCount >> 5;
                    if (delta < 1) delta = 1;
                }
                // The move is split into substeps of at most 5 time units, each checked against
                // walls. This stops one long frame from carrying the projectile through a blocking
                // cell.
                while (delta > 0) {
                    int step = delta;
                    if (step > 5) step = 5;
                    delta -= step;
                    step *= power;
                    int newX = goalX + ((velX * step) >> 18);
                    int newY = goalY + ((velY * step) >> 18);
                    int oldCol = (goalX >> 8) / 28;
                    int oldRow = (goalY >> 8) / 28;
                    int newCol = (newX >> 8) / 28;
                    int newRow = (newY >> 8) / 28;
                    // X and Y are tested separately, so hitting a wall reverses only the blocked
                    // axis and the projectile slides along it. Each hit halves power. Cell type 5
                    // only blocks while height is below 3584, which is half the 7168 launch height
                    // used by handleInput.
                    if (getTileType((byte) newCol, (byte) oldRow) == 1 || getWalkCost((byte) newCol, (byte) oldRow) == 7 || getTileType((byte) newCol, (byte) oldRow) == 6 || getTileType((byte) newCol, (byte) oldRow) == 5 && height < 3584) {
                        power >>= 1;
                        bounceCount += delta << 1;
                        velX = -velX;
                        newX = goalX;
                        newCol = (newX >> 8) / 28;
                    }
                    if (getTileType((byte) oldCol, (byte) newRow) == 1 || getWalkCost((byte) oldCol, (byte) newRow) == 7 || getTileType((byte) oldCol, (byte) newRow) == 6 || getTileType((byte) newCol, (byte) oldRow) == 5 && height < 3584) {
                        power >>= 1;
                        bounceCount += delta << 1;
                        velY = -velY;
                        newY = goalY;
                        newRow = (newY >> 8) / 28;
                    }
                    goalX = newX;
                    goalY = newY;
                }
                break;

            case 4:
                elapsed += delta;
                if (elapsed >= 90) {
                    animState2 = 5;
                    elapsed = 0;
                }
                break;

            case 5:
                elapsed += delta;
                if (elapsed >= 400) {
                    animState2 = 0;
                    startAnimation(false, false);
                }
                break;

            default:
                break;
        }
    }

    private static final void drawProjectile() {
        switch (animState2) {
            case 1: {
                int x = goalX >> 8;
                int y = goalY >> 8;
                int dx = MenuCanvas.sinTable[(angle + 90) % 360] >> 3;
                int dy = MenuCanvas.sinTable[angle] >> 3;
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(x, false), toScreenCoord(y, true), toScreenCoord(x + dx, false), toScreenCoord(y + dy, true));
                // Drawing the aim line also copies the current angle into the velocity. Case 2's
                // drawing and the flight step depend on this value.
                velX = dx << 8;
                velY = dy << 8;
                break;
            }

            case 2: {
                int x = goalX >> 8;
                int y = goalY >> 8;
                int dx = velX >> 8;
                int dy = velY >> 8;
                int length = isqrt(dx * dx + dy * dy);
                int unitDx = velX / length;
                int unitDy = velY / length;
                // unitDx is about 256*dx/length, so this works out to about dx*power/512. At power
                // 512 the red part covers the whole aim line, and at 256 it covers half.
                int powerDx = (((unitDx * (power << 1)) * length) >> 18);
                int powerDy = (((unitDy * (power << 1)) * length) >> 18);
                canvas.setColor(16711680);
                canvas.drawLine(toScreenCoord(x, false), toScreenCoord(y, true), toScreenCoord(x + powerDx, false), toScreenCoord(y + powerDy, true));
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(x + powerDx, false), toScreenCoord(y + powerDy, true), toScreenCoord(x + (velX >> 8), false), toScreenCoord(y + (velY >> 8), true));
                break;
            }

            case 3: {
                int x = goalX >> 8;
                int y = goalY >> 8;
                canvas.setColor(2236962);
                canvas.fillRect(toScreenCoord(x, false) - 1, toScreenCoord(y, true) - 1, 3, 3);
                TextUtil.drawSprite(toScreenCoord(x, false) - 1, toScreenCoord((goalY - height) >> 8, true) - 1, 217);
                break;
            }

            case 4:
                // Over 90 time units this draws sprites 58, 59 and 60, one every 30.
                TextUtil.drawSprite(toScreenCoord(goalX >> 8, false), toScreenCoord(goalY >> 8, true), 58 + elapsed / 30);
                break;

            case 5:
                // The clip is reset to the full 240x320 screen so the white flash covers all of
                // it.
                canvas.setClip(0, 0, 240, 320);
                canvas.setColor(0xffffff);
                canvas.fillRect(0, 0, 240, 320);
                break;

            default:
                break;
        }
    }

    private static void applyDamage(int amount) {
        hitPoints -= amount;
        // Death happens only below zero. A unit left at exactly 0 hit points stays alive.
        if (hitPoints < 0) {
            setState((byte) 3, 174);
            alive2 = false;
        }
    }

    private static void buildMenu() {
        // The menu is not rebuilt while an animation runs, or while a shot is in flight after a
        // death.
        if (animState != 0) return;
        if (deathPending && animState2 != 0) return;
        clearMessages();
        // Each slot holds its own index when enabled and -1 when not. Navigation in handleInput
        // only moves to slots above -1.
        menuOptions[0] = 0;
        if (attackMode2) {
            boolean diagonal = Math.abs(buildingTable[currentUnit][0] - buildingTable[currentUnit][2]) == Math.abs(buildingTable[currentUnit][1] - buildingTable[currentUnit][3]);
            menuOptions[1] = 1;
            menuOptions[2] = 2;
            // Outside tutorial mode, firing needs a cooldown charge. In tutorial mode it is always
            // offered.
            boolean canFire = MenuCanvas.tutorialMode == 0 ? cooldown > 0 : true;
            if (canFire && animState2 == 0 && ((unitStatus[0] == 0 && !diagonal) || unitStatus[0] != 0)) menuOptions[3] = 3;
            if (!diagonal) menuOptions[4] = 4; else menuOptions[4] = -1;
        } else
        if (!deathPending) {
            menuOptions[1] = 1;
            if (unitStatus[0] == 0) menuOptions[2] = 2; else menuOptions[2] = -1;
            boolean canFire = MenuCanvas.tutorialMode == 0 ? cooldown > 0 : true;
            if (canFire && animState2 == 0 && unitStatus[0] == 0) menuOptions[3] = 3;
            if (chaseTarget[0] != -1 && actionKind == 0 && targetState[chaseTarget[0]] == 0 && ammo[2] > 0) menuOptions[4] = 4; else menuOptions[4] = -1;
        }
        selectedOption = deathPending ? menuOptions[1] : menuOptions[0];
        state = 2;
        TextUtil.requestRepaint();
    }

    private static void handleInput() {
        if (actionPressed) {
            actionPressed = false;
            // Option 0 ends the action. In attack mode it also sets bit 2 on the current entry's
            // field 4.
            if (selectedOption == 0) {
                actionDone = true;
                if (attackMode2) buildingTable[currentUnit][4] |= 2;
                TextUtil.requestRepaint();
                return;
            }
            if (attackMode2) {
                setUnitStatus(selectedOption);
                // setUnitStatus may have switched to state 7 through selectMoveArea, and that
                // state must not be overwritten.
                if (state != 7) state = 1;
            } else
            if (deathPending) {
                if (selectedOption == 1) {
                    MenuCanvas.showMessage(TextUtil.getString(214), -1, 214);
                    startLevel(-1, -1);
                }
                if (selectedOption == 2) {
                    int col = buildingTable[attackerUnit][7] & 0xff;
                    int row = buildingTable[attackerUnit][8] & 0xff;
                    if (MenuCanvas.tutorialMode == 0 || TextUtil.tutorialUnlocked[7] != 0) {
                        if (MenuCanvas.tutorialMode == 0) startRound(col, row); else {
                            startRound(col, row);
                            onTileCounted((byte) 8);
                            addSound(activeUnit3);
                            addMessage(152, unitX[0], unitY[0]);
                            buildingTable[attackerUnit][4] &= -3;
                            TextUtil.playSound(10);
                        }
                    } else {
                        MenuCanvas.showMessage(TextUtil.getString(213), -1, 213);
                        startRound(col, row);
                    }
                    return;
                }
                if (selectedOption == 3) {
                    int col = buildingTable[attackerUnit][7] & 0xff;
                    int row = buildingTable[attackerUnit][8] & 0xff;
                    if (MenuCanvas.tutorialMode == 0 || TextUtil.tutorialUnlocked[6] != 0) {
                        if (MenuCanvas.tutorialMode == 0) startGame(col, row); else {
                            attackMode = true;
                            mapActive = false;
                            showResult();
                            resetOptions();
                            TextUtil.playSound(10);
                        }
                    } else {
                        MenuCanvas.showMessage(TextUtil.getString(212), -1, 212);
                        startGame(col, row);
                    }
                    return;
                }
            } else
            if (selectedOption == 1) {
                state = 6;
                TextUtil.showDialog(1, TextUtil.getText(73), 0);
                if (actionFlags[3]) {
                    actionFlags[3] = false;
                    drawStatusText();
                }
            } else
            if (selectedOption == 2) {
                if (MenuCanvas.tutorialMode == 0 || TextUtil.tutorialUnlocked[3] != 0) {
                    bonusDamage = !bonusDamage;
                } else
                    MenuCanvas.showMessage(TextUtil.getString(209), -1, 209);
                state = 1;
            } else
            if (selectedOption == 3) {
                if (!fireProjectile(unitX[0], unitY[0], 0, angleSteps[unitDir[0]], (byte) 1, 0, 7168))
                    MenuCanvas.showMessage(TextUtil.getString(204), -1, 204);
                state = 1;
            } else
            if (selectedOption == 4) {
                if (MenuCanvas.tutorialMode == 0 || TextUtil.tutorialUnlocked[4] != 0) moveUnit(); else
                    MenuCanvas.showMessage(TextUtil.getString(210), -1, 210);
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
                    if (selectedOption == menuOptions[0] && menuOptions[3] > -1) selectedOption = menuOptions[3]; else
                    if (selectedOption == menuOptions[1] && menuOptions[0] > -1) selectedOption = menuOptions[0]; else
                    if (selectedOption == menuOptions[4] && menuOptions[3] > -1) selectedOption = menuOptions[3]; else
                    if (selectedOption == menuOptions[2] && menuOptions[3] > -1) selectedOption = menuOptions[3];
                    break;

                case 2:
                    if (selectedOption == menuOptions[0] && menuOptions[4] > -1) selectedOption = menuOptions[4]; else
                    if (selectedOption == menuOptions[1] && menuOptions[4] > -1) selectedOption = menuOptions[4]; else
                    if (selectedOption == menuOptions[2] && menuOptions[0] > -1) selectedOption = menuOptions[0]; else
                    if (selectedOption == menuOptions[3] && menuOptions[4] > -1) selectedOption = menuOptions[4];
                    break;

                case 4:
                    if (selectedOption == menuOptions[0] && menuOptions[1] > -1) selectedOption = menuOptions[1]; else
                    if (selectedOption == menuOptions[2] && menuOptions[1] > -1) selectedOption = menuOptions[1]; else
                    if (selectedOption == menuOptions[3] && menuOptions[0] > -1) selectedOption = menuOptions[0]; else
                    if (selectedOption == menuOptions[4] && menuOptions[1] > -1) selectedOption = menuOptions[1];
                    break;

                case 6:
                    if (selectedOption == menuOptions[0] && menuOptions[2] > -1) selectedOption = menuOptions[2]; else
                    if (selectedOption == menuOptions[1] && menuOptions[2] > -1) selectedOption = menuOptions[2]; else
                    if (selectedOption == menuOptions[3] && menuOptions[2] > -1) selectedOption = menuOptions[2]; else
                    if (selectedOption == menuOptions[4] && menuOptions[0] > -1) selectedOption = menuOptions[0];
                    break;

                default:
                    break;
            }
            TextUtil.requestRepaint();
        }
    }

    private static void setUnitStatus(byte option) {
        if (option == 4) {
            if (MenuCanvas.tutorialMode == 0 || TextUtil.tutorialUnlocked[1] != 0) {
                buildingTable[currentUnit][4] |= 2;
                selectMoveArea();
            } else {
                MenuCanvas.showMessage(TextUtil.getString(207), -1, 207);
            }
        } else {
            buildingTable[currentUnit][4] |= 2;
            // -14 clears bits 1, 4 and 8, which are exactly the nonzero statusFlags values. The
            // next line sets one of them, so at most one of these flags is ever on. The option
            // must be 0 to 3 here.
            buildingTable[currentUnit][6] &= -14;
            buildingTable[currentUnit][6] |= statusFlags[option];
            addSound(currentUnit);
        }
    }

    // Temporarily marks the cells beside the current segment, on the side facing away from unit 0.
    public static void selectMoveArea() {
        byte startX = buildingTable[currentUnit][0];
        byte startY = buildingTable[currentUnit][1];
        byte endX = buildingTable[currentUnit][2];
        byte endY = buildingTable[currentUnit][3];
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
                minX = (byte) (-radius + x);
                maxX = (byte) (radius + 1 + x);
                minY = (byte) (-radius - 2 + y);
                maxY = y;
            } else {
                minX = (byte) (-radius + x);
                maxX = (byte) (radius + 1 + x);
                minY = (byte) (y + 1);
                maxY = (byte) (radius + 3 + y);
            }
        } else {
            x = startX;
            y = (byte) (startY + 1);
            if (x < unitCol[0]) {
                minX = (byte) (-radius - 2 + x);
                maxX = x;
                minY = (byte) (-radius + y);
                maxY = (byte) (radius + 1 + y);
            } else {
                minX = (byte) (x + 1);
                maxX = (byte) (radius + 3 + x);
                minY = (byte) (-radius + y);
                maxY = (byte) (radius + 1 + y);
            }
        }
        // Row-major grid, one entry per map cell, indexed as row * mapWidth2 + col.
        markedCells = new boolean[mapWidth2 * mapHeight2];
        for (byte row = minY; row < maxY; row = (byte) (row + 1)) {
            // A cell is marked only if it lies inside the map, is not free, and its lineCost from
            // the segment start is not 99. Marking records it so finishSelection can restore its
            // flag later.
            for (byte col = minX; col < maxX; col = (byte) (col + 1)) if (col >= 0 && col < mapWidth2 && row >= 0 && row < mapHeight2 && !isTileFree(col, row) && lineCost(x, y, col, row, (byte) 3, false) != 99) {
                clearTileFlag(col, row);
                markedCells[row * mapWidth2 + col] = true;
            }

        }
        centerView(camera[0], camera[1]);
        // State 7 holds the marked cells for 1500 time units before finishSelection restores them.
        state = 7;
        moveTimer = 1500;
    }

    private static void finishSelection(int delta) {
        moveTimer -= delta;
        if (moveTimer < 0) {
            // This runs only after the timer passes zero. It puts bit 0x200 back on the cells that
            // selectMoveArea cleared. It relies on minX to maxY and markedCells still holding the
            // values set there.
            for (byte row = minY; row < maxY; row = (byte) (row + 1)) for (byte col = minX; col < maxX; col = (byte) (col + 1)) if (col >= 0 && col < mapWidth2 && row >= 0 && row < mapHeight2 && markedCells[row * mapWidth2 + col]) tileFlags[row][col] |= 0x200;

            centerView(camera[0], camera[1]);
            state = 1;
        }
    }

}
