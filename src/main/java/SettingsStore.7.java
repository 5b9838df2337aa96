import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsStore {
	private static byte mapWidth2;
	private static byte mapHeight2;
   public static byte[][] tiles=null;

	private static int[] scratch = new int[4];
	public static final short[] spriteFramesB = {73, 73, 73, 73, 74, 74, 74, 74,};
     public static final short[] frameGroupC = {110, 110, 110, 110, 111, 111, 111, 111,};
  private static byte flagM;
  private static byte countType12Flagged;
  private static byte countType20Flagged;
  private static Graphics canvas;
 public static boolean paused;
  public static Image spriteSheet;

      public static final short[] frameIds = {
                253, 254, 255, 256,
                257, 258, 259, 260,
                261, 262, 263, 264,
                265
            };    

	private static byte[] unitCol = new byte[3];

	private static byte[] unitRow = new byte[3];
	private static byte[] playerOrders = new byte[3];
	private static byte[] hitCount2 = new byte[3];
	public static short[] chaseTarget = new short[3];
	public static int[] ammo = new int[3];
	public static byte[] enemyDamage = new byte[3];
	private static int[] counters = new int[4];
	private static int deathCount = 0;
	private static int frameCounter = 0;
	
	private static final byte[] dirDx = { 0, -1, -1, -1, 0, 1, 1, 1 };
	private static final byte[] dirDy = { 1, 1, 0, -1, -1, -1, 0, 1 };
	
	/**
	 * Column 0 is movement speed. It is scaled by 28 in moveUnit, and 0 means the unit never
	 * moves.
	 */
	private static final byte[][] towerStats = { { 18, 10, 3, 50, 50 }, { 18, 12, 2, 40, 40 }, { 10, 15, 3, 60, 50 }, { 18, 8, 2, 50, 50 }, { 20, 30, 4, 60, 60 }, { 15, 15, 2, 40, 50 }, { 0, 30, 2, 0, 50 } };
	
	private static int[] ghostKind;
	private static int[] unitPixelX;
	private static int[] unitPixelY;
	private static int[] cellX2;
	private static int[] cellY2;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] wanderMinX;
	private static byte[] wanderMinY;
	private static byte[] wanderMaxX;
	private static byte[] wanderMaxY;
	private static byte[] pathLength2;
	private static byte[] entityPath;
	private static int[] animTimer3;
	private static int[] angle2;
	private static byte[] entityAnim;
	
	private static final byte[] stepValues = { 5, 4, 2, 1 };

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

	private static byte[] cellKind;
	private static byte[] unitMode;
	private static short[] buildingOwner;
	private static int[] unitHealth;
	private static boolean[] attackingFlag;
	private static boolean[] animated;
	private static int[] cooldown3;
	private static byte[] assignedTarget;
	private static byte[] nearestTargetDist;
	private static byte[] pathIdxA;
	private static byte[][] pathX;
	private static byte[][] pathY;
	private static byte[] pathLen;
	private static int unitCount;
	private static int alarmTimer;
	private static int alarmX;
	private static int alarmY;

  public static byte[][] buildingTable;

	   public static int animState2;

	private static int goalX;

	private static int goalY;
	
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
	
	private static final void drawMarker() {
		switch (phase) {
			case 1: {
				int px = focusPixelX >> 8;
				int py = focusPixelY >> 8;
				canvas.setColor(0x222222);
				canvas.fillRect(toScreen(px, false) - 1, toScreen(py, true) - 1, 3, 3);
				// A shadow is drawn at the ground spot, and the sprite is raised by the current
				// height moveDuration.
				TextUtil.drawSprite(toScreen(px, false) - 1, toScreen((focusPixelY - moveDuration) >> 8, true) - 1, 149);
				break;
			}
		}
	}

	private static void updateUnits(int elapsed) {
		for (int idx = 0; idx < unitCount; idx++) {
			if (unitHealth[idx] > 0 && cellKind[idx] != 3 && cellKind[idx] != 2 && isTileFree(cellX[idx], cellY[idx])) {
				// Only kind 6 has speed 0 in towerStats. Such units never walk. They turn in
				// place, and kind 6 drops back to cellKind 0.
				if (towerStats[ghostKind[idx]][0] == 0) { /* kinds without speed only turn in place */
					animated[idx] = false;
					angle2[idx] -= elapsed;
					if (unitMode[idx] == 4) {
						if (angle2[idx] < 0) {
							angle2[idx] = 1000;
							entityAnim[idx]++;
							if (entityAnim[idx] > 4) {
								unitMode[idx] = 1;
								if (ghostKind[idx] == 6) {
									cellKind[idx] = 0;
								}
							}
						}
					} else if (angle2[idx] < 0) {
						angle2[idx] = randomRange(1250, 5000);
						byte oldDir = entityPath[idx];
						// The direction is redrawn until it differs from the old one, so every
						// turn changes facing.
						while (oldDir == entityPath[idx]) {
							entityPath[idx] = (byte) randomRange(0, 7);
						}
						if (ghostKind[idx] == 6) {
							cooldown3[idx] = 0;
							cellKind[idx] = (byte) 0;
						}
					}
				} else {
					switch (cellKind[idx]) {
						case 0:
							switch (unitMode[idx]) {
								case 0:
									animated[idx] = false;
									break;
								
								case 1:
									/* WAIT */
									animated[idx] = false;
									angle2[idx] -= elapsed;
									if (angle2[idx] < 0) {
										angle2[idx] = randomRange(1250, 5000);
										// A wanderMinX of -1 or less means no wander box, so the
										// unit only turns. Otherwise it turns one time in four on
										// average.
										if (wanderMinX[idx] <= -1 || randomRange(0, 3) == 3) {
											unitMode[idx] = 1;
											byte oldDir = entityPath[idx];
											while (oldDir == entityPath[idx]) {
												entityPath[idx] = (byte) randomRange(0, 7);
											}
										} else {
											byte targetX = (byte) randomRange(wanderMinX[idx], wanderMaxX[idx]);
											byte targetY = (byte) randomRange(wanderMinY[idx], wanderMaxY[idx]);
											int found = 0;
											for (byte attempt = 0; attempt < 5; attempt++) {
												// 99 from lineCost means no line. Targets must be on
												// the map, walkable, not tile type 8, and not the
												// unit's own tile.
												if (lineCost(cellX[idx], cellY[idx], targetX, targetY, (byte) 3, true) != 99 && targetX >= 0 && targetY >= 0 && targetX < mapWidth2 && targetY < mapHeight2 && isWalkable(targetX, targetY, true) && (cellX[idx] != targetX || cellY[idx] != targetY) && getTileType(targetX, targetY) != 8) {
													found = 1;
													break;
												}
												targetX = (byte) randomRange(wanderMinX[idx], wanderMaxX[idx]);
												targetY = (byte) randomRange(wanderMinY[idx], wanderMaxY[idx]);
											}
											if (found != 0) {
												findPath(cellX[idx], cellY[idx], targetX, targetY);
												if (isBlockedOrCaught(idx, 1, targetX, targetY)) {
													unitMode[idx] = 2;
												}
											} else {
												unitMode[idx] = 1;
											}
										}
									}
									break;
								
								case 2: {
									/* MOVE to location */
									animTimer3[idx] += elapsed;
									animated[idx] = true;
									// The path is done once the index reaches its length. Reaching
									// a waypoint only advances the index, and the move waits for
									// the next update.
									if (pathLen[idx] == pathIdxA[idx]) {
										unitMode[idx] = 1;
										break;
									}
									byte nextX = pathX[idx][pathIdxA[idx]];
									byte nextY = pathY[idx][pathIdxA[idx]];
									if (cellX[idx] == nextX && cellY[idx] == nextY) {
										pathIdxA[idx]++;
										break;
									}
									entityPath[idx] = directionBetween(cellX[idx], cellY[idx], nextX, nextY);
									moveUnit(idx, elapsed);
									break;
								}
								
							}
							
							break;
						
						case 1:
							switch (unitMode[idx]) {
								case 0:
									animated[idx] = false;
									break;
								
								case 1:
									/* WAIT */
									animated[idx] = false;
									if (nearestTargetDist[idx] != 99 && assignedTarget[idx] != -1) {
										// head for the assigned target
										byte slot = assignedTarget[idx];
										byte tx = unitCol[slot];
										byte ty = unitRow[slot];
										if (buildingOwner[idx] > -1) {
											byte bldX = (byte) (buildingTable[buildingOwner[idx]][0] & 0xFF);
											byte bldY = (byte) (buildingTable[buildingOwner[idx]][1] & 0xFF);
											// Beside a building, the unit stands one step back
											// from it against its facing direction.
											tx = (byte) (bldX - dirDx[entityPath[idx]]);
											ty = (byte) (bldY - dirDy[entityPath[idx]]);
										} else if (lineCost(cellX[idx], cellY[idx], tx, ty, (byte) 3, true) == 99 || getTileType(tx, ty) == 8) {
											unitMode[idx] = 1;
											cellKind[idx] = 0;
											angle2[idx] = randomRange(1250, 5000);
											attackingFlag[idx] = false;
											break;
										}
										if (cellX[idx] == tx && cellY[idx] == ty)
											break;
										findPath(cellX[idx], cellY[idx], tx, ty);
										if (isBlockedOrCaught(idx, 1, tx, ty)) {
											unitMode[idx] = 2;
										}
										break;
									}
									// else
									attackingFlag[idx] = false;
									angle2[idx] -= elapsed;
									if (angle2[idx] < 0) {
										angle2[idx] = randomRange(1250, 5000);
										unitMode[idx] = 1;
										cellKind[idx] = 0;
									}
									break;
								case 2: {
									/* MOVE */
									animated[idx] = true;
									animTimer3[idx] += elapsed;
									if (nearestTargetDist[idx] != 99) {
										// Within 2 tiles of the target the unit stops and attacks.
										// Farther off it keeps moving with the attack flag set.
										if (nearestTargetDist[idx] <= 2) {
											animated[idx] = false;
											attackingFlag[idx] = true;
											break;
										}
										attackingFlag[idx] = true;
									}
									byte nextX = pathX[idx][pathIdxA[idx]];
									byte nextY = pathY[idx][pathIdxA[idx]];
									if (cellX[idx] == nextX && cellY[idx] == nextY) {
										pathIdxA[idx]++;
										if (pathIdxA[idx] >= pathLen[idx]) {
											unitMode[idx] = 1;
											break;
										}
										moveUnit(idx, elapsed);
										break;
									}
									entityPath[idx] = directionBetween(cellX[idx], cellY[idx], nextX, nextY);
									moveUnit(idx, elapsed);
									break;
								}
								case 4:
									/* turn around a few times, then wait again */
									angle2[idx] -= elapsed;
									if (angle2[idx] < 0) {
										angle2[idx] = 1000;
										entityAnim[idx]++;
										byte oldDir = entityPath[idx];
										while (oldDir == entityPath[idx]) {
											entityPath[idx] = (byte) randomRange(0, 7);
										}
										// After five turns of 1000 ms each, the unit returns to
										// waiting.
										if (entityAnim[idx] > 4) {
											entityAnim[idx] = 0;
											angle2[idx] = randomRange(1250, 5000);
											unitMode[idx] = 1;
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
		int speed = towerStats[ghostKind[unit]][0] * 28;
		int px = unitPixelX[unit];
		int py = unitPixelY[unit];
		// The position goes through deathCount/frameCounter, and moveUnit reads it back from them
		// after moveView. Speed is the kind's stat times 28, in tile-scaled units.
		deathCount = px;
		frameCounter = py;
		moveView(ticks, entityPath[unit], speed, true);
		// (a / 28) >> 8 gives the same tile as (a >> 8) / 28 for non-negative a.
		byte tileX = (byte) ((deathCount / 28) >> 8);
		byte tileY = (byte) ((frameCounter / 28) >> 8);
		// When the unit in chaseTarget[0] crosses into a new tile while order 2 is active, the
		// order is cleared and moveTowardTarget(2) runs.
		if ((cellX[unit] != tileX || cellY[unit] != tileY) && playerOrders[2] == 1 && unit == chaseTarget[0]) {
			playerOrders[2] = 0;
			moveTowardTarget((byte) 2);
		}
		unitPixelX[unit] = deathCount;
		unitPixelY[unit] = frameCounter;
		cellX2[unit] = deathCount >> 8;
		cellY2[unit] = frameCounter >> 8;
		cellX[unit] = (byte) (cellX2[unit] / 28);
		cellY[unit] = (byte) (cellY2[unit] / 28);
	}
	
	// phase 1: the thrown object flies and bounces off walls; phase 2: it blasts nearby tiles and units
	private static void updatePhase(int elapsed) {
		switch (phase) {
			case 1:
				moveProgress += elapsed;
				if (moveProgress >= 3000) {
					phase = 2;
					moveProgress = 0;
					break;
				}
				moveStep += elapsed;
				// moveDuration is the height above the ground. moveStep grows each update, so the
				// fall speeds up.
				moveDuration -= moveStep >> 3;
				// Once on the ground, accel eats into the elapsed time as friction, with at least
				// 1 ms still moved so the object keeps sliding until the timer ends.
				if (moveDuration <= 0) {
					moveDuration = 0;
					accel += elapsed;
					elapsed -= accel >> 5;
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
					// tile is 7168 units. The offset is moveDx * step * moveDistance >> 18.
					int stepDist = step * moveDistance;
					int nx = focusPixelX + (moveDx * stepDist >> 18);
					int ny = focusPixelY + (moveDy * stepDist >> 18);
					int tileX = (focusPixelX >> 8) / 28;
					int tileY = (focusPixelY >> 8) / 28;
					int nextTileX = (nx >> 8) / 28;
					int nextTileY = (ny >> 8) / 28;

					// Tile types 1 and 6 block. X and Y are tested apart, so only the blocked axis
					// reverses. Each bounce halves moveDistance and adds friction.
					if ( getTileType((byte) nextTileX, (byte) tileY)==1 ||  getTileType((byte) nextTileX, (byte) tileY)==6 ) {
						moveDistance >>= 1;
						accel += elapsed << 1;
						moveDx = -moveDx;
						nx = focusPixelX;
						int nextCheck = (nx >> 8) / 28;
					}
					if ( getTileType((byte) tileX, (byte) nextTileY)==1 ||  getTileType((byte) tileX, (byte) nextTileY)==6 ) {
						moveDistance >>= 1;
						accel += elapsed << 1;
						moveDy = -moveDy;
						ny = focusPixelY;
						int nextCheck = (ny >> 8) / 28;
					}
					focusPixelX = nx;
					focusPixelY = ny;
				}
				break;
			case 2:
				moveProgress += elapsed;
				if (moveProgress >= 90) {
					queueEvent(focusPixelX, focusPixelY, 853, (byte) 0, 880, 0);
					alarmTimer = 3000;
					alarmX = focusPixelX;
					alarmY = focusPixelY;
					int tx = (focusPixelX >> 8) / 28;
					int ty = (focusPixelY >> 8) / 28;
					// Both loops run -1 to 0, so this covers the blast tile and its left, upper
					// and upper-left neighbours.
					for (int dy = -1; dy < 1; dy++) {
						for (int dx = -1; dx < 1; dx++) {
							updateEnemy(tx + dx, ty + dy);
						}
					}
					for (byte slot = 0; slot < 3; slot++) {
						byte dist = lineCost((byte) tx, (byte) ty, unitCol[slot], unitRow[slot], (byte) 3, false);
						// Damage falls with line distance: 0 gives 5, 1 gives 4, 2 gives 2, 3
						// gives 1. 99 means no line, and 4 or more takes no damage.
						if (dist != 99 && dist < 4) {
							damageUnit(slot, stepValues[dist]);
						}
					}
					for (int idx = 0; idx < unitCount; idx++) {
						if (unitHealth[idx] < 1 || (cellKind[idx] == 3) || (cellKind[idx] == 2)) continue;
						if (isTileFree(cellX[idx], cellY[idx])) {
							byte dist = lineCost((byte) tx, (byte) ty, cellX[idx], cellY[idx], (byte) 3, false);
							if (dist != 99 && dist < 4) {
								damageEntity(idx, stepValues[dist]);
							}
						}
					}
					phase = 0;
					moveProgress = 0;
					// -1 marks that no thrown object is in flight.
					focusPixelX = -1;
					focusPixelY = -1;
				}
				break;
		}
	}
	
	/**
	 * Pushes the position out to at least 7 pixels (1792 = 7 * 256) from the first neighbour in N,
	 * E, S, W, then diagonal order for which isFreeTile(..., false) is true. Only one neighbour is
	 * handled per call. The tile comes from deathCount/frameCounter, not from x/y, and nothing is
	 * written unless a push happened.
	 */
	private static void snapToWall(int x, int y) {
		byte tileX = (byte) ((deathCount / 28) >> 8);
		byte tileY = (byte) ((frameCounter / 28) >> 8);
		int moved = 0;
		int margin = 1792;
		byte[] stepDx = { 0, 1, 0, -1, 1, -1, -1, 1 };
		byte[] stepDy = { -1, 0, 1, 0, 1, 1, -1, -1 };
		for (int d = 0; d < 8; d++) {
			byte nx = (byte) (tileX + stepDx[d]);
			byte ny = (byte) (tileY + stepDy[d]);
			if (!isFreeTile(nx, ny, false)) {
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
			deathCount = x;
			frameCounter = y;
		}
	}
	
	/**
	 * hitCount2 counts the units assigned to each slot. It must drop whenever assignedTarget is
	 * cleared, or the slot stays blocked.
	 */
	private static void releaseTarget(int unit) {
		if (assignedTarget[unit] != -1) {
			hitCount2[assignedTarget[unit]]--;
			assignedTarget[unit] = -1;
		}
		if (unitHealth[unit] > 0 && cellKind[unit] != 3 && cellKind[unit] != 2) {
			cellKind[unit] = 0;
		}
	}
	
	private static void assignTargets() {
		for (int unit = 0; unit < unitCount; unit++) {
			if (unitHealth[unit] < 1 || (cellKind[unit] == 3) || (cellKind[unit] == 2)) continue;
			if (isTileFree(cellX[unit], cellY[unit])) {
				byte bestSlot = -1;
				byte bestDist = 99;
				pathLength2[unit] = 0;
				nearestTargetDist[unit] = bestDist;
				byte goalDist = 99;
				// The goal distance only counts when animState2 is 3. Otherwise it stays 99 and
				// seekGoal is never called.
				if (animState2 == 3) {
					goalDist = lineCost(cellX[unit], cellY[unit], (byte) (goalX / 28 >> 8), (byte) (goalY / 28 >> 8), (byte) 3, false);
				}
				for (byte slot = 0; slot < 3; slot++) {
					// Slots already hunted by two units or with no ammo are skipped. On a tie the
					// lower slot wins because the test is strict.
					if (hitCount2[slot] >= 2 || ammo[slot] < 1) continue;
					byte dist = lineCost(unitCol[slot], unitRow[slot], cellX[unit], cellY[unit], (byte) 3, false);
					if (dist < bestDist) {
						bestDist = dist;
						bestSlot = slot;
					}
				}
				nearestTargetDist[unit] = bestDist;
				// bestDist below 3 means some slot was chosen, so bestSlot is never -1 here.
				if (bestDist < 3) {
					byte pathCost = pathTile(cellX[unit], cellY[unit], unitCol[bestSlot], unitRow[bestSlot], entityPath[unit], bestSlot, true);
					pathLength2[unit] = pathCost;
					// A cost below 1 means no route to the slot. The unit may head for the goal
					// instead.
					if (pathCost < 1) {
						if (goalDist < 3 && cooldown3[unit] <= 0 && cellKind[unit] == 0 && unitMode[unit] != 2) {
							seekGoal(unit);
						}
						continue;
					}
					if (ghostKind[unit] == 6) continue;
					if (unitMode[unit] != 4) {
						// Only a cost of exactly 1 claims the slot, moving one count from the old
						// slot to the new one.
						if (pathLength2[unit] == 1) {
							if (assignedTarget[unit] == -1) {
								hitCount2[bestSlot]++;
							} else if (assignedTarget[unit] != -1 && assignedTarget[unit] != bestSlot) {
								hitCount2[assignedTarget[unit]]--;
								hitCount2[bestSlot]++;
							}
							assignedTarget[unit] = bestSlot;
							if (cooldown3[unit] <= 0 && cellKind[unit] == 0) {
								refreshUnit(unit, bestSlot, false, true);
							}
						} else {
							continue;
						}
					}
					continue;
				}
				if (goalDist < 3 && cooldown3[unit] <= 0 && cellKind[unit] == 0 && unitMode[unit] != 2) {
					seekGoal(unit);
				}
			}
		}
	}
	
	private static void seekGoal(int unit) {
		// Set first, so a failed attempt still waits 1000 ms before the next try.
		cooldown3[unit] = 1000;
		byte goalTileX = (byte) (goalX / 28 >> 8);
		byte goalTileY = (byte) (goalY / 28 >> 8);
		if (pathTile(cellX[unit], cellY[unit], goalTileX, goalTileY, entityPath[unit], (byte) 0, true) == -1) return;
		byte tx = goalTileX;
		byte ty = goalTileY;
		int found = 0;
		// Attempt 0 skips the test, so the goal tile itself is never picked. Five random tiles, 1
		// to 4 tiles away on the side away from the goal, are tested, and the last one drawn is
		// never tested.
		for (byte attempt = 0; attempt < 6; attempt++) {
			if (attempt != 0 && isWalkable(tx, ty, false) && isTileFree(tx, ty) && tx >= 0 && ty >= 0 && tx < mapWidth2 && ty < mapHeight2) {
				found = 1;
				break;
			}
			if (cellX[unit] - goalTileX > 0) {
				tx = (byte) (cellX[unit] + randomRange(1, 4));
			} else {
				tx = (byte) (cellX[unit] - randomRange(1, 4));
			}
			if (cellY[unit] - goalTileY > 0) {
				ty = (byte) (cellY[unit] + randomRange(1, 4));
			} else {
				ty = (byte) (cellY[unit] - randomRange(1, 4));
			}
		}
		if (found != 0) {
			if (findPath(cellX[unit], cellY[unit], tx, ty)) {
				if (isBlockedOrCaught(unit, 1, tx, ty)) {
					unitMode[unit] = 2;
				}
			}
		}
	}
}
