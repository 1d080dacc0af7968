package unnamed;

/**
 * Owns all unit, enemy and projectile state as static arrays. Row 0 of units is the player.
 * setupPhase must run phases 17 and 24 before update or rebuildGrids touches these arrays, and
 * clearState drops them again.
 */
public final class UnitManager {
	public static short[][] playerStats;
	private static short[][] enemyStats;
	private static int[] shotCandidates;
	private static int shotCandidateCount;
	private static int[][] units;
	private static int regenTimer;
	private static int lastHealth;
	private static int healthCheckTimer;
	private static int lastTurn;
	private static int turnCounter;
	private static int[][] enemies;
	private static int lastFreeSlot;
	private static int[] activeEnemies;
	private static int activeCount;
	private static int activeCapacity;
	private static boolean[][] blockedTiles;
	private static boolean[][] visitedTiles;
	private static int[][] tileOccupant;
	private static int[][] unitGrid;
	private static boolean attackedThisTurn;
	private static int[] attackQueue;
	private static boolean queueLocked;
	private static int bonusTimer;
	private static int queueEnd;
	private static int queueHead;
	private static int moveStep;
	private static int[][] enemyShots;
	private static int[][] playerShots;
	private static int shotCursor;
	private static int shotIndex;
	private static int[] animFrames;

	static {
		moveStep = 2;
		animFrames = new int[] { 1, 2, 1, 4, 2, 6, 2, 8 };
	}

	public static void loadStats() {
		playerStats = StatsReader.loadTable("/playerstats.bin", 13);
		enemyStats = StatsReader.loadTable("/enemystats.bin", 7);
	}

	public static void unloadStats() {
		playerStats = null;
		enemyStats = null;
		units = null;
	}

	public static void resetTurnState() {
		lastTurn = -1;
		turnCounter = 0;
	}

	/**
	 * The counter in slot 6 restarts only when the cooldown value changes, so setting the same
	 * cooldown again keeps the animation running.
	 */
	private static void setCooldownSlot(final int[] slot, final int cooldown) {
		if (slot[5] != cooldown) {
			slot[5] = cooldown;
			slot[6] = 0;
		}
	}

	public static void setTargetIndex(final int[] slot, final int index) {
		slot[7] = index;
	}

	public static void setUnits(final int[][] units) {
		UnitManager.units = units;
	}

	public static int getX(final int unit) {
		return units[unit][0];
	}

	private static void setX(final int unit, final int x) {
		units[unit][0] = GameLogic.wrapPixelX(x);
	}

	public static int getPlayerTileX() {
		return GameLogic.toTileX(units[0][0]);
	}

	public static int getY(final int unit) {
		return units[unit][1];
	}

	private static void setY(final int unit, final int y) {
		units[unit][1] = GameLogic.wrapPixelY(y);
	}

	public static int getPlayerTileY() {
		return GameLogic.toTileY(units[0][1]);
	}

	public static int getDirection(final int unit) {
		return units[unit][2];
	}

	private static void setDirection(final int unit, final int direction) {
		units[unit][2] = direction;
	}

	public static int getType(final int unit) {
		return units[unit][3];
	}

	public static int getCooldown(final int unit) {
		return units[unit][5];
	}

	public static void setCooldown(final int unit, final int cooldown) {
		if (units[unit][5] != cooldown) {
			setCooldownSlot(units[unit], cooldown);
			units[unit][6] = 0;
		}
	}

	public static int getCooldownCounter(final int unit) {
		return units[unit][6];
	}

	public static void setCooldownCounter(final int unit, final int value) {
		units[unit][6] = value;
	}

	public static int getHealth(final int unit) {
		return units[unit][7];
	}

	public static void setHealth(final int unit, final int health) {
		units[unit][7] = health;
	}

	public static int getFlags(final int unit) {
		return units[unit][11];
	}

	public static void addFlag(final int unit, final int flag) {
		final int n = unit;
		units[n][11] |= flag;
		DungeonRenderer.markHudDirty();
	}

	private static int getHomeX(final int unit) {
		return units[unit][12];
	}

	private static int getHomeY(final int unit) {
		return units[unit][13];
	}

	private static int getSearchCount(final int unit) {
		return units[unit][15];
	}

	private static int getMoveSpeed(final int unit) {
		return playerStats[units[unit][3]][(getFlags(unit) & 0x1) != 0x0 ? 2 : 1];
	}

	public static int getDamage(final int unit) {
		return playerStats[units[unit][3]][7]
				+ ((getFlags(unit) & 0x8) != 0x0 ? 1 : 0);
	}

	public static int getAttackRange(final int unit) {
		int d = playerStats[units[unit][3]][8];
		if (d > 0 && (getFlags(unit) & 0x8) != 0x0) {
			++d;
		}
		return d;
	}

	private static int getSecondaryRange(final int unit) {
		int d = playerStats[units[unit][3]][10];
		if (d > 0 && (getFlags(unit) & 0x10) != 0x0) {
			++d;
		}
		return d;
	}

	public static int getMaxHealth(final int unit) {
		return playerStats[units[unit][3]][0];
	}

	/**
	 * Mode -1 means the default mode: 0 for the player and 3 for other units. Attack modes 1 and 2
	 * restart the frame counter.
	 */
	private static void setMode(final int unit, int mode) {
		if (units[unit][4] != mode) {
			int cooldown = 0;
			if (mode == -1) {
				mode = ((unit == 0) ? 0 : 3);
			}
			switch (mode) {
			case 2: {
				setCooldown(unit, 0);
				cooldown = 2;
				GameLogic.resetFrameCounter();
				break;
			}
			case 1: {
				setCooldown(unit, 0);
				cooldown = 3;
				GameLogic.resetFrameCounter();
				break;
			}
			}
			units[unit][4] = mode;
			setCooldown(unit, cooldown);
		}
	}

	private static void resetHealthTimer() {
		lastHealth = getHealth(0);
		healthCheckTimer = 0;
	}

	private static int dealDamage(final int unit, int damage,
			final boolean trueDmg, final boolean showWarning) {
		// While the game is reversed, nothing is hurt and 0 is reported as dealt.
		if (GameLogic.isReversed()) {
			return 0;
		}
		if (!trueDmg) {
			// Resistance is a percentage from column 11, or column 12 when flag 0x20 is set,
			// rounded to nearest. For example, 25% against 10 damage gives (75*10+50)/100 = 8.
			final int reduced = ((100 - playerStats[units[unit][3]][(getFlags(unit) & 0x20) != 0x0 ? 12
					: 11]) * damage + 50) / 100;
			// With flag 0x20, a hit that rounding left unreduced still loses 1. For example, 1
			// damage becomes 0.
			if ((getFlags(unit) & 0x20) != 0x0 && damage == reduced) {
				--damage;
			} else {
				damage = reduced;
			}
		}
		final int oldHp = getHealth(unit);
		// Health is clamped at 0, but the returned value is the full reduced damage, even if it
		// exceeds the health left.
		setHealth(unit, MathUtil.max(getHealth(unit) - damage, 0));
		// The low health notice fires once, when health crosses down through 20% of max. For
		// example, max 500 gives a threshold of 100, and dropping from 120 to 90 posts it.
		final int threshold = getMaxHealth(unit) * 20 / 100;
		if (oldHp > threshold && getHealth(unit) <= threshold) {
			final boolean critical = Notifier.isActive(9)
					&& (!Notifier.isActive(10)
							|| MathUtil.randomInt(2) == 0);
			if (critical) {
				Notifier.post(9);
			} else {
				Notifier.post(10);
			}
		}
		if (showWarning) {
			Notifier.setDuration(200);
			if (units[unit][3] == 1) {
				Notifier.post(17);
			} else {
				Notifier.post(16);
			}
		}
		DungeonRenderer.markHudDirty();
		return damage;
	}

	public static void restoreHealth() {
		for (int n = 0; n <= 0; ++n) {
			setHealth(0, getMaxHealth(0));
		}
	}

	public static void addHealth(final int unit, final int amount) {
		setHealth(unit, getHealth(unit) + amount);
		DungeonRenderer.markHudDirty();
	}

	public static int[] createUnit(final int unitType) {
		final int[] unit = new int[16];
		unit[3] = unitType;
		unit[7] = playerStats[unitType][0];
		return unit;
	}

	public static void spawnPlayer(final int tx, final int ty) {
		setX(0, GameLogic.tileCenterX(tx));
		setY(0, GameLogic.tileCenterY(ty));
		units[0][8] = GameLogic.tileCenterX(tx);
		units[0][9] = GameLogic.tileCenterY(ty);
		setDirection(0, 6);
		markVisited(tx, ty);
		setMode(0, -1);
		final int[] slot = findFreeShotSlot();
		if (slot != null) {
			slot[0] = units[0][0];
			slot[1] = units[0][1];
			slot[2] = 10;
			slot[6] = 0;
		}
	}

	public static void update(final int inputUp, final int inputDown) {
		++regenTimer;
		++healthCheckTimer;
		// Every 41st frame the player loses 1 health as true damage.
		if (regenTimer > 40) {
			regenTimer = 0;
			dealDamage(0, 1, true, false);
		}
		// Every 161 frames, a loss of more than 200 health since the last check posts message 13.
		// The baseline is then reset.
		if (healthCheckTimer > 160) {
			if (UnitManager.lastHealth - getHealth(0) > 200) {
				Notifier.post(13);
			}
			resetHealthTimer();
		}
		// Clears the visited and unit grids each frame before re-marking the player's cell.
		for (int ty = 0; ty < DungeonRenderer.getTilesDown(); ++ty) {
			for (int tx = 0; tx < DungeonRenderer.getTilesAcross(); ++tx) {
				visitedTiles[ty][tx] = false;
				unitGrid[ty][tx] = -1;
			}
		}
		for (int on = 0; on <= 0; ++on) {
			final int tx2 = GameLogic.toTileX(UnitManager.units[on][0]);
			final int ty2 = GameLogic.toTileY(UnitManager.units[on][1]);
			final int gm = toGridX(ty2);
			final int gn = toGridY(tx2);
			if (gm >= 0 && gm < DungeonRenderer.getTilesDown() && gn >= 0
					&& gn < DungeonRenderer.getTilesAcross()) {
				unitGrid[gm][gn] = on;
			}
			if (on != 0) {
				markVisited(
						GameLogic.toTileX(UnitManager.units[on][8]),
						GameLogic.toTileY(UnitManager.units[on][9]));
			}
		}
		// Input bit 0x80 spends one gem to detonate bombs. With no gems, a one-time popup appears
		// instead.
		if ((inputDown & 0x80) != 0x0) {
			GameLogic.resetFrameCounter();
			if (GameLogic.getGems() > 0) {
				GameLogic.detonateBombs(0, false);
				GameLogic.setGems(GameLogic.getGems() - 1);
			} else {
				GameLogic.showPopupOnce(23);
			}
		}
		for (int u = 0; u <= 0; ++u) {
			final int unit = u;
			setCooldownCounter(u, getCooldownCounter(u) + 1);
			final int oldX = UnitManager.units[unit][0];
			final int oldY = UnitManager.units[unit][1];
			// In states 0 and 1, advanceUnit turns the player.
			if (unit == 0 && UnitManager.units[unit][4] != 0 && UnitManager.units[unit][4] != 1) {
				turnTowards(unit, inputUp);
			}
			switch (UnitManager.units[unit][4]) {
			case 0: {
				setCooldown(unit, 1);
				advanceUnit(unit, inputUp);
				if ((GameLogic.isPaused() || (inputUp & 0x50) != 0x0)
						&& canMoveInDirection(unit, UnitManager.units[unit][2])) {
					Notifier.post(5);
					break;
				}
				break;
			}
			case 1: {
				if (unit == 0) {
					advanceUnit(unit, inputUp);
				}
				if (DungeonRenderer.isFrameComplete(unit)) {
					setMode(unit, -1);
					break;
				}
				break;
			}
			case 2: {
				if (DungeonRenderer.isFrameLast(unit)) {
					final int ts = UnitManager.units[unit][10];
					if (enemies[ts][3] != -1
							&& GameLogic.distanceSquared(enemies[ts][0],
									enemies[ts][1], UnitManager.units[unit][0],
									UnitManager.units[unit][1]) < 7225) {
						if (enemies[ts][3] == 5) {
							advanceFrame(ts);
						} else {
							GameLogic.addScore(getSpriteEffectId(ts));
							damageEnemy(ts, playerStats[UnitManager.units[unit][3]][9]
									+ ((getFlags(unit) & 0x10) != 0x0 ? 1 : 0));
						}
					}
				}
				if (DungeonRenderer.isFrameComplete(unit)) {
					setMode(unit, -1);
					break;
				}
				break;
			}
			case 3: {
				int dirAngle = 0;
				int range = 256;
				if (unit == 1) {
					dirAngle = 320;
				} else if (unit == 2) {
					dirAngle = 192;
				} else if (unit == 3) {
					dirAngle = 256;
					range = 362;
				}
				// "<< 7 >> 8" halves the distance. For example, 256 becomes 128 and 362 becomes
				// 181.
				range = (range << 7 >> 8);
				final int px = UnitManager.units[0][0]
						+ (MathUtil.cos(dirAngle) * range >> 16);
				final int py = UnitManager.units[0][1]
						- (MathUtil.sin(dirAngle) * range >> 16);
				UnitManager.units[unit][12] = GameLogic
						.tileCenterX(GameLogic.toTileX(px));
				UnitManager.units[unit][13] = GameLogic
						.tileCenterY(GameLogic.toTileY(py));
				UnitManager.units[unit][15] = getSearchCount(unit) + 1;
				if (UnitManager.units[unit][0] == getHomeX(unit)
						&& UnitManager.units[unit][1] == getHomeY(unit)) {
					if (getSearchCount(unit) >= 0) {
						final int gridX = GameLogic.toTileX(UnitManager.units[unit][0]);
						final int gridY = GameLogic.toTileY(UnitManager.units[unit][1]);
						int upY = gridY;
						int downY = gridY;
						int rightX = gridX;
						int leftX = gridX;
						// one bit per neighbouring direction still being searched
						int dirMask = 255;
						int blocked = 0;
						final int maxSteps = MathUtil.max(
								DungeonRenderer.getTilesAcross(),
								DungeonRenderer.getTilesDown());
						// The search walks outward one ring per pass. It stops at the first
						// occupied cell or when every direction has hit a blocked cell or left the
						// view.
						for (int word = 0; word < maxSteps && dirMask != 0
								&& blocked == 0; ++word) {
							if ((dirMask & 0x7) != 0x0
									&& !DungeonRenderer
											.isRowVisible(upY = GameLogic.prevY(upY))) {
								dirMask &= 0xFFFFFFF8;
							}
							if ((dirMask & 0xE0) != 0x0
									&& !DungeonRenderer
											.isRowVisible(downY = GameLogic.nextY(downY))) {
								dirMask &= 0xFFFFFF1F;
							}
							if ((dirMask & 0x29) != 0x0
									&& !DungeonRenderer
											.isColumnVisible(leftX = GameLogic.prevX(leftX))) {
								dirMask &= 0xFFFFFFD6;
							}
							if ((dirMask & 0x94) != 0x0) {
								rightX = GameLogic.nextX(rightX);
								if (!DungeonRenderer.isColumnVisible(rightX)) {
									dirMask &= 0xFFFFFF6B;
								}
							}
							if ((dirMask & 0x1) != 0x0) {
								if (getOccupant(leftX, upY) >= 0) {
									blocked |= 0x1;
								} else if (isBlockedTile(leftX, upY)) {
									dirMask &= 0xFFFFFFFE;
								}
							}
							if ((dirMask & 0x2) != 0x0) {
								if (getOccupant(gridX, upY) >= 0) {
									blocked |= 0x2;
								} else if (isBlockedTile(gridX, upY)) {
									dirMask &= 0xFFFFFFFD;
								}
							}
							if ((dirMask & 0x4) != 0x0) {
								if (getOccupant(rightX, upY) >= 0) {
									blocked |= 0x4;
								} else if (isBlockedTile(rightX, upY)) {
									dirMask &= 0xFFFFFFFB;
								}
							}
							if ((dirMask & 0x8) != 0x0) {
								if (getOccupant(leftX, gridY) >= 0) {
									blocked |= 0x8;
								} else if (isBlockedTile(leftX, gridY)) {
									dirMask &= 0xFFFFFFF7;
								}
							}
							if ((dirMask & 0x10) != 0x0) {
								if (getOccupant(rightX, gridY) >= 0) {
									blocked |= 0x10;
								} else if (isBlockedTile(rightX, gridY)) {
									dirMask &= 0xFFFFFFEF;
								}
							}
							if ((dirMask & 0x20) != 0x0) {
								if (getOccupant(leftX, downY) >= 0) {
									blocked |= 0x20;
								} else if (isBlockedTile(leftX, downY)) {
									dirMask &= 0xFFFFFFDF;
								}
							}
							if ((dirMask & 0x40) != 0x0) {
								if (getOccupant(gridX, downY) >= 0) {
									blocked |= 0x40;
								} else if (isBlockedTile(gridX, downY)) {
									dirMask &= 0xFFFFFFBF;
								}
							}
							if ((dirMask & 0x80) != 0x0) {
								if (getOccupant(rightX, downY) >= 0) {
									blocked |= 0x80;
								} else if (isBlockedTile(rightX, downY)) {
									dirMask &= 0xFFFFFF7F;
								}
							}
						}
						if (blocked != 0) {
							// If several directions found a target, the one tested last wins.
							int preferredDirection = 6;
							if ((blocked & 0x1) != 0x0) {
								preferredDirection = 5;
							}
							if ((blocked & 0x2) != 0x0) {
								preferredDirection = 6;
							}
							if ((blocked & 0x4) != 0x0) {
								preferredDirection = 7;
							}
							if ((blocked & 0x8) != 0x0) {
								preferredDirection = 4;
							}
							if ((blocked & 0x10) != 0x0) {
								preferredDirection = 0;
							}
							if ((blocked & 0x20) != 0x0) {
								preferredDirection = 3;
							}
							if ((blocked & 0x40) != 0x0) {
								preferredDirection = 2;
							}
							if ((blocked & 0x80) != 0x0) {
								preferredDirection = 1;
							}
							if (canMoveInDirection(unit,
									preferredDirection)) {
								setDirection(unit,
										preferredDirection);
							}
						}
					}
				} else {
					setCooldown(unit, 1);
					int speed = getMoveSpeed(unit);
					final int distX = UnitManager.units[unit][0]
							- getHomeX(unit);
					final int distY = UnitManager.units[unit][1]
							- getHomeY(unit);
					// Beyond 256 px from home (65536 = 256 squared) the unit moves a quarter
					// faster.
					if (distX * distX + distY * distY > 65536) {
						speed = speed * 5 / 4;
					}
					moveUnitTo(unit, UnitManager.units[unit][2], speed);
				}
				// A unit that did not move this frame drops back to cooldown 0.
				if (UnitManager.units[unit][0] == oldX
						&& UnitManager.units[unit][1] == oldY) {
					setCooldown(unit, 0);
					break;
				}
				break;
			}
			}
			// Zero health moves the game to state 2.
			if (getHealth(unit) <= 0) {
				GameLogic.setNextState(2);
			}
		}
	}

	/**
	 * Moves the player, then lets it pick up or trigger the tiles at the two or three corners of
	 * its 32 px box on the leading side.
	 */
	private static void advanceUnit(final int unit, final int dir) {
		final int oldX = UnitManager.units[unit][0];
		final int oldY = UnitManager.units[unit][1];
		final int newDirection = turnTowards(unit, dir);
		if (newDirection != -1 && newDirection != -1) {
			moveUnitTo(unit, newDirection, getMoveSpeed(unit));
			final int xp = UnitManager.units[unit][0] - 16;
			final int xn = UnitManager.units[unit][0] + 16;
			final int yp = UnitManager.units[unit][1] - 16;
			final int yn = UnitManager.units[unit][1] + 16;
			switch (UnitManager.units[unit][2]) {
			case 0: {
				interactWithTile(unit, xn, yp);
				interactWithTile(unit, xn, yn);
				break;
			}
			case 1: {
				interactWithTile(unit, xn, yp);
				interactWithTile(unit, xn, yn);
				interactWithTile(unit, xp, yn);
				break;
			}
			case 2: {
				interactWithTile(unit, xn, yn);
				interactWithTile(unit, xp, yn);
				break;
			}
			case 3: {
				interactWithTile(unit, xn, yn);
				interactWithTile(unit, xp, yn);
				interactWithTile(unit, xp, yp);
				break;
			}
			case 4: {
				interactWithTile(unit, xp, yn);
				interactWithTile(unit, xp, yp);
				break;
			}
			case 5: {
				interactWithTile(unit, xp, yn);
				interactWithTile(unit, xp, yp);
				interactWithTile(unit, xn, yp);
				break;
			}
			case 6: {
				interactWithTile(unit, xp, yp);
				interactWithTile(unit, xn, yp);
				break;
			}
			case 7: {
				interactWithTile(unit, xp, yp);
				interactWithTile(unit, xn, yp);
				interactWithTile(unit, xn, yn);
				break;
			}
			}
			enqueueTile(GameLogic.toTileX(UnitManager.units[unit][0]),
					GameLogic.toTileY(UnitManager.units[unit][1]));
		}
		// A walking unit that failed to move drops to cooldown 0.
		if (UnitManager.units[unit][5] == 1 && UnitManager.units[unit][0] == oldX
				&& UnitManager.units[unit][1] == oldY) {
			setCooldown(unit, 0);
		}
	}

	private static void interactWithTile(final int unit, final int px,
			final int py) {
		final int tx = GameLogic.toTileX(px);
		final int ty = GameLogic.toTileY(py);
		int tile = GameLogic.getTileCode(tx, ty);
		boolean collected = !GameLogic.isBlockTile(tile);
		boolean showNotice = false;
		boolean longDuration = true;
		// Plain item tiles are collected and cleared. Cases that set collected to false leave the
		// tile in place.
		switch (tile) {
		case 56:
		case 57:
		case 58: {
			collected = false;
			Notifier.setDuration(300);
			GameLogic.setNextState(4);
			setX(unit, GameLogic.tileCenterX(tx));
			setY(unit, GameLogic.tileCenterY(ty));
			if (tile == 57) {
				GameLogic.setLevelSkip(2);
				break;
			}
			if (tile == 58) {
				GameLogic.setLevelSkip(6);
			}
			break;
		}
		case 59: {
			GameLogic.clearItemTiles();
			GameLogic.showPopupOnce(20);
			break;
		}
		case 60: {
			collected = false;
			enqueueTile(tx, ty);
			int found = 0;
			int radius = 0;
			int minX;
			int maxX;
			int minY;
			int maxY;
			// The ring grows one tile at a time until another code 60 tile with a free neighbour
			// is found. Each side of the ring is walked 2 * radius tiles.
			do {
				++radius;
				minX = GameLogic.wrapTileX(tx - radius);
				maxX = GameLogic.wrapTileX(tx + radius);
				minY = GameLogic.wrapTileY(ty - radius);
				maxY = GameLogic.wrapTileY(ty + radius);
				for (int k = 0; k < radius << 1; ++k) {
					final int topX = GameLogic.wrapTileX(minX + k);
					final int rightY = GameLogic.wrapTileY(minY + k);
					final int bottomX = GameLogic.wrapTileX(maxX - k);
					final int leftY = GameLogic.wrapTileY(maxY - k);
					if (GameLogic.getTileCode(topX, minY) == 60
							&& hasTarget(topX, minY)) {
						++found;
					}
					if (GameLogic.getTileCode(maxX, rightY) == 60
							&& hasTarget(maxX, rightY)) {
						++found;
					}
					if (GameLogic.getTileCode(bottomX, maxY) == 60
							&& hasTarget(bottomX, maxY)) {
						++found;
					}
					if (GameLogic.getTileCode(minX, leftY) == 60
							&& hasTarget(minX, leftY)) {
						++found;
					}
				}
			} while (found == 0);
			// A uniformly random match is chosen by counting down pick during a second pass in the
			// same order.
			int pick = MathUtil.randomInt(found);
			int chosenX = tx;
			int chosenY = ty;
			for (int j = 0; j < radius << 1; ++j) {
				final int topX = GameLogic.wrapTileX(minX + j);
				final int rightY = GameLogic.wrapTileY(minY + j);
				final int bottomX = GameLogic.wrapTileX(maxX - j);
				final int leftY = GameLogic.wrapTileY(maxY - j);
				if (GameLogic.getTileCode(topX, minY) == 60
						&& hasTarget(topX, minY) && pick-- == 0) {
					chosenX = topX;
					chosenY = minY;
					break;
				}
				if (GameLogic.getTileCode(maxX, rightY) == 60
						&& hasTarget(maxX, rightY) && pick-- == 0) {
					chosenX = maxX;
					chosenY = rightY;
					break;
				}
				if (GameLogic.getTileCode(bottomX, maxY) == 60
						&& hasTarget(bottomX, maxY) && pick-- == 0) {
					chosenX = bottomX;
					chosenY = maxY;
					break;
				}
				if (GameLogic.getTileCode(minX, leftY) == 60
						&& hasTarget(minX, leftY) && pick-- == 0) {
					chosenX = minX;
					chosenY = leftY;
					break;
				}
			}
			// The unit lands on a random free neighbour of the chosen tile, using the same
			// countdown trick.
			int random = MathUtil.randomInt(countNeighbors(
					chosenX, chosenY));
			setX(unit, GameLogic.tileCenterX(chosenX));
			setY(unit, GameLogic.tileCenterY(chosenY));
			if (isFreeTile(GameLogic.prevX(chosenX), chosenY)
					&& random-- == 0) {
				setX(unit, GameLogic.tileCenterX(GameLogic
						.prevX(chosenX)));
			}
			if (isFreeTile(GameLogic.nextX(chosenX), chosenY)
					&& random-- == 0) {
				setX(unit, GameLogic.tileCenterX(GameLogic
						.nextX(chosenX)));
			}
			if (isFreeTile(chosenX, GameLogic.prevY(chosenY))
					&& random-- == 0) {
				setY(unit, GameLogic.tileCenterY(GameLogic
						.prevY(chosenY)));
			}
			if (isFreeTile(chosenX, GameLogic.nextY(chosenY))
					&& random == 0) {
				setY(unit, GameLogic.tileCenterY(GameLogic
						.nextY(chosenY)));
			}
			// The first enemy within 64 px of the landing spot is destroyed.
			for (int i = 0; i < 50; ++i) {
				if (enemies[i][3] != -1
						&& GameLogic.distanceSquared(units[unit][0],
								units[unit][1],
								enemies[i][0], enemies[i][1]) < 4096) {
					GameLogic.addScore(getSpriteEffectId(i));
					killEnemy(i, true);
					break;
				}
			}
			GameLogic.showPopupOnce(21);
			break;
		}
		case 62: {
			collected = false;
			GameLogic.setNextState(5);
			break;
		}
		case 63: {
			collected = false;
			GameLogic.setNextState(6);
			break;
		}
		case 64:
		case 65:
		case 66:
		case 67: {
			collected = false;
			GameLogic.setSelected(GameLogic.getTileIndex(tx, ty));
			break;
		}
		case 71: {
			collected = false;
			GameLogic.setNextState(7);
			break;
		}
		case 72: {
			collected = false;
			GameLogic.setNextState(8);
			break;
		}
		case 74: {
			collected = false;
			GameLogic.setNextState(9);
			break;
		}
		case 75:
		case 76: {
			collected = false;
			GameLogic.markTile(tx, ty);
			break;
		}
		case 79: {
			GameLogic.markTile(tx, ty);
			break;
		}
		case 82: {
			collected = false;
			break;
		}
		case 92: {
			collected = false;
			GameLogic.setNextState(12);
			break;
		}
		case 94:
		case 95:
		case 96:
		case 125:
		case 126:
		case 131:
		case 132: {
			addHealth(unit, 100);
			GameLogic.showPopup(1, 100);
			showNotice = true;
			break;
		}
		case 98:
		case 99: {
			GameLogic.addScore(100);
			GameLogic.showPopup(0, 100);
			showNotice = true;
			longDuration = false;
			break;
		}
		case 100: {
			// Gems and keys share a cap of 12. Pickups over the cap stay on the map.
			if (GameLogic.getGems() + GameLogic.getKeys() < 12) {
				GameLogic.addScore(100);
				GameLogic.setKeys(GameLogic.getKeys() + 1);
				GameLogic.showPopupOnce(2);
				showNotice = true;
				break;
			}
			collected = false;
			break;
		}
		case 101: {
			if (GameLogic.getGems() + GameLogic.getKeys() < 12) {
				GameLogic.addScore(100);
				// Grants up to 3, limited by the room left under the cap. For example, 5 gems and
				// 5 keys allow 2.
				final int num = MathUtil.min(3,
						12 - GameLogic.getGems() - GameLogic.getKeys());
				GameLogic.setKeys(GameLogic.getKeys() + num);
				GameLogic.showPopupOnce(2);
				showNotice = true;
				break;
			}
			collected = false;
			break;
		}
		case 102:
		case 123:
		case 130: {
			if (GameLogic.getGems() + GameLogic.getKeys() < 12) {
				GameLogic.setGems(GameLogic.getGems() + 1);
				GameLogic.showPopupOnce(3);
				showNotice = true;
				break;
			}
			collected = false;
			break;
		}
		case 103: {
			if (GameLogic.getGems() + GameLogic.getKeys() < 12) {
				final int num = MathUtil.min(3,
						12 - GameLogic.getGems() - GameLogic.getKeys());
				GameLogic.setGems(GameLogic.getGems() + num);
				GameLogic.showPopupOnce(3);
				showNotice = true;
				break;
			}
			collected = false;
			break;
		}
		case 104: {
			addFlag(unit, 2);
			GameLogic.showPopupOnce(5);
			showNotice = true;
			break;
		}
		case 105: {
			addFlag(unit, 4);
			GameLogic.showPopupOnce(6);
			showNotice = true;
			break;
		}
		case 106: {
			addFlag(unit, 16);
			GameLogic.showPopupOnce(7);
			showNotice = true;
			break;
		}
		case 107: {
			addFlag(unit, 32);
			GameLogic.showPopupOnce(4);
			showNotice = true;
			break;
		}
		case 108: {
			addFlag(unit, 1);
			GameLogic.showPopupOnce(9);
			showNotice = true;
			break;
		}
		case 109: {
			addFlag(unit, 8);
			GameLogic.showPopupOnce(8);
			showNotice = true;
			break;
		}
		case 110: {
			GameLogic.setShieldTimer(400);
			GameLogic.showPopupOnce(10);
			showNotice = true;
			break;
		}
		case 111: {
			GameLogic.addScore(500);
			GameLogic.showPopup(0, 500);
			showNotice = true;
			longDuration = false;
			break;
		}
		case 124: {
			GameLogic.setShieldTimer(1200);
			showNotice = true;
			break;
		}
		}
		if (collected) {
			if (showNotice) {
				Notifier.post(14);
				if (longDuration) {
					Notifier.setDuration(200);
				}
			}
			GameLogic.clearTileCode(tx, ty);
		}
	}

	/**
	 * Returns the direction to move in (0 to 7), or -1 when no move is requested. Direction 6 is
	 * up, 2 down, 0 right and 4 left. In control mode 2, left and right rotate and up and down
	 * mean forward and back.
	 */
	private static int turnTowards(final int unit, final int dir) {
		int dirResult = -1;
		if (Config.controlMode == 2) {
			int direction = units[unit][2];
			if ((dir & 0x1) != 0x0 && (dir & 0x2) == 0x0) {
				// While turning is held, rotation happens only on every third frame.
				if (turnCounter++ % 3 == 0) {
					direction = (direction - 1 & 0x7);
				}
				lastTurn = 4;
			} else if ((dir & 0x2) != 0x0 && (dir & 0x1) == 0x0) {
				if (turnCounter++ % 3 == 0) {
					direction = (direction + 1 & 0x7);
				}
				lastTurn = 0;
			} else {
				lastTurn = -1;
				turnCounter = 0;
			}
			setDirection(unit, direction);
			if ((dir & 0x4) != 0x0 && (dir & 0x8) == 0x0) {
				dirResult = units[unit][2];
			} else if ((dir & 0x8) != 0x0 && (dir & 0x4) == 0x0) {
				dirResult = (units[unit][2] + 4 & 0x7);
			}
		} else {
			if ((dir & 0x4) != 0x0 && (dir & 0x8) == 0x0) {
				if ((dir & 0x1) != 0x0) {
					dirResult = 5;
				} else if ((dir & 0x2) != 0x0) {
					dirResult = 7;
				} else {
					dirResult = 6;
				}
			} else if ((dir & 0x8) != 0x0 && (dir & 0x4) == 0x0) {
				if ((dir & 0x1) != 0x0) {
					dirResult = 3;
				} else if ((dir & 0x2) != 0x0) {
					dirResult = 1;
				} else {
					dirResult = 2;
				}
			} else if ((dir & 0x1) != 0x0 && (dir & 0x2) == 0x0) {
				dirResult = 4;
			} else if ((dir & 0x2) != 0x0 && (dir & 0x1) == 0x0) {
				dirResult = 0;
			} else {
				lastTurn = -1;
			}
			// In control mode 1, a new press that differs from the facing by 90 degrees (delta 2,
			// or 6 across the 7/0 wrap) first turns to the diagonal between them. Holding the same
			// press keeps the current facing.
			if (Config.controlMode == 1 && dirResult != -1) {
				final int current = units[unit][2];
				// lastTurn holds the last requested direction, so the nudge applies only on the
				// frame a new direction is pressed.
				if (lastTurn != dirResult) {
					lastTurn = dirResult;
					final int delta;
					if ((delta = MathUtil
							.abs(dirResult - current)) == 2) {
						if (dirResult <= current) {
							dirResult = (dirResult + 1 & 0x7);
						} else {
							dirResult = (dirResult - 1 & 0x7);
						}
					} else if (delta == 6) {
						if (dirResult > current) {
							dirResult = (dirResult + 1 & 0x7);
						} else {
							dirResult = (dirResult - 1 & 0x7);
						}
					}
				} else {
					dirResult = current;
				}
			}
			if (dirResult != -1) {
				setDirection(unit, dirResult);
			}
		}
		return dirResult;
	}

	private static void moveUnitTo(final int unit, final int dir,
			int speed) {
		final int degree = MathUtil.directionAngle(dir);
		int dx = MathUtil.cos(degree) * speed >> 16;
		int dy = -(MathUtil.sin(degree) * speed) >> 16;
		int sx1;
		int sx2;
		if (dx >= 0) {
			sx1 = units[unit][0] - 64;
			sx2 = units[unit][0] + 64 + dx;
		} else {
			sx1 = units[unit][0] - 64 + dx;
			sx2 = units[unit][0] + 64;
		}
		int sy1;
		int sy2;
		if (dy >= 0) {
			sy1 = units[unit][1] - 64;
			sy2 = units[unit][1] + 64 + dy;
		} else {
			sy1 = units[unit][1] - 64 + dy;
			sy2 = units[unit][1] + 64;
		}
		// Enemies near the swept box, which is padded by 64 px, are gathered once, up to 10. Only
		// these are tested for contact during the sub-steps.
		shotCandidateCount = 0;
		for (int k = 0; k < activeCount; ++k) {
			final int index;
			if (isEnemyAlive(index = activeEnemies[k])
					&& enemies[index][3] != -1 && enemies[index][3] != 0
					&& enemies[index][0] >= sx1 && enemies[index][0] <= sx2
					&& enemies[index][1] >= sy1 && enemies[index][1] <= sy2
					&& shotCandidateCount < 10) {
				shotCandidates[shotCandidateCount++] = index;
			}
		}
		if (unit == 0) {
			// The player moves in pieces of at most 16 px, running tile collision after each one
			// so fast speeds cannot pass through walls.
			for (; speed > 0 && units[unit][4] != 2; speed -= 16) {
				final int p = MathUtil.min(speed, 16);
				final int oldX = units[unit][0];
				final int oldY = units[unit][1];
				dx = (MathUtil.cos(degree) * p >> 16);
				dy = -(MathUtil.sin(degree) * p) >> 16;
				setX(unit, oldX + dx);
				setY(unit, oldY + dy);
				final int tx1 = GameLogic.toTileX(units[unit][0] - 32);
				final int tx2 = GameLogic.toTileX(units[unit][0] + 32);
				final int ty1 = GameLogic.toTileY(units[unit][1] - 32);
				final int ty2 = GameLogic.toTileY(units[unit][1] + 32);
				if (dx > 0) {
					if (dy > 0) {
						handleCollision(unit, tx2, ty1);
						handleCollision(unit, tx1, ty2);
						handleCollision(unit, tx2, ty2);
					} else {
						handleCollision(unit, tx2, ty2);
						handleCollision(unit, tx1, ty1);
						handleCollision(unit, tx2, ty1);
					}
				} else if (dy > 0) {
					handleCollision(unit, tx1, ty1);
					handleCollision(unit, tx2, ty2);
					handleCollision(unit, tx1, ty2);
				} else {
					handleCollision(unit, tx1, ty2);
					handleCollision(unit, tx2, ty1);
					handleCollision(unit, tx1, ty1);
				}
				for (int np = 0; np < shotCandidateCount; ++np) {
					final int index = shotCandidates[np];
					int distNow;
					// Contact means coming within 64 px of an enemy while getting closer. The
					// piece is then undone and the player switches to attack mode, except against
					// type 5. Mode 2 also ends the loop.
					if ((distNow = GameLogic.distanceSquared(units[unit][0],
							units[unit][1], enemies[index][0],
							enemies[index][1])) < 4096
							&& distNow < GameLogic
									.distanceSquared(oldX, oldY, enemies[index][0],
											enemies[index][1])) {
						setX(unit, oldX);
						setY(unit, oldY);
						if (enemies[index][3] != 5) {
							setMode(unit, 2);
							units[unit][10] = index;
						}
						break;
					}
				}
			}
		}
	}

	private static void handleCollision(final int unit, final int tx,
			final int ty) {
		if (GameLogic.isBlocked(tx, ty) || GameLogic.isTileLocked(tx, ty)) {
			final int physicsCap = GameLogic.tileCenterX(tx);
			int pxDiff = GameLogic.deltaX(physicsCap,
					units[unit][0]);
			final int ptx2 = GameLogic.tileCenterY(ty);
			int pyDiff = GameLogic.deltaY(ptx2,
					units[unit][1]);
			// If the unit's centre is within 64 px of a blocked tile's centre on both axes, it is
			// pushed out along the axis with the larger offset.
			if (MathUtil.abs(pxDiff) < 64 && MathUtil.abs(pyDiff) < 64) {
				if (MathUtil.abs(pxDiff) > MathUtil.abs(pyDiff)) {
					setX(unit, units[unit][0]
							+ (pxDiff + ((pxDiff > 0) ? -64 : 64)));
				} else {
					setY(unit, units[unit][1]
							+ (pyDiff + ((pyDiff > 0) ? -64 : 64)));
				}
			}
		}
		final int tile;
		if ((tile = GameLogic.getTileCode(tx, ty)) != 0) {
			if (GameLogic.isBlockTile(tile)) {
				// Touching a block tile spends one key to clear it. Without keys nothing happens.
				if (GameLogic.getKeys() > 0) {
					GameLogic.clearBlockGroup(tx, ty);
					GameLogic.setKeys(GameLogic.getKeys() - 1);
					Notifier.post(7);
					Notifier.setDuration(300);
				}
			} else if (GameLogic.isBombTile(tile)) {
				if (units[unit][4] != 2 && getSecondaryRange(unit) > 0) {
					GameLogic.addScore(10);
					final int damage;
					// Bomb tiles lose secondary-range hit points and are cleared once they would
					// go negative.
					if ((damage = GameLogic.getTileMeta(tx,
							ty) - getSecondaryRange(unit)) < 0) {
						GameLogic.clearTileCode(tx, ty);
					} else {
						GameLogic.setTileMeta(tx, ty, damage);
					}
					setMode(unit, 2);
				}
			} else if (tile == 73) {
				GameLogic.setNextState(8);
			}
		}
	}

	/**
	 * Fires a player shot when the selected shot slot is free or off-screen. Returns true only
	 * when a shot was set up.
	 */
	private static boolean canMoveInDirection(final int unit, final int dir) {
		boolean success = false;
		int[] slot;
		if ((slot = playerShots[shotIndex])[2] == -1
				|| !DungeonRenderer.isTileVisible(
						GameLogic.toTileX(slot[0]),
						GameLogic.toTileY(slot[1]))) {
			int[] candidate = null;
			// Round-robin over the 12 player shot slots, starting after shotIndex.
			for (int n = UnitManager.shotIndex + 1; n < 12; ++n) {
				final int[] shot;
				if (!isSlotActive(shot = playerShots[n])) {
					candidate = shot;
					UnitManager.shotIndex = n;
					break;
				}
			}
			if (candidate == null) {
				for (int n = 0; n < UnitManager.shotIndex; ++n) {
					final int[] shot;
					if (!isSlotActive(shot = playerShots[n])) {
						candidate = shot;
						UnitManager.shotIndex = n;
						break;
					}
				}
			}
			final int[] S = candidate;
			if (candidate != null && !isSlotActive(candidate)) {
				S[0] = units[unit][0];
				S[1] = units[unit][1] - 16;
				int spriteIndex;
				switch (units[unit][3]) {
				case 0: {
					spriteIndex = 0;
					break;
				}
				case 1: {
					spriteIndex = 1;
					break;
				}
				case 2: {
					spriteIndex = 2;
					break;
				}
				case 3: {
					spriteIndex = 3;
					break;
				}
				default: {
					spriteIndex = -1;
					break;
				}
				}
				S[2] = spriteIndex;
				S[3] = playerStats[units[unit][3]][3]
						+ ((getFlags(unit) & 0x2) != 0x0 ? 1 : 0);
				S[4] = dir;
				S[5] = playerStats[units[unit][3]][(getFlags(unit) & 0x4) != 0x0 ? 6
						: 5];
				S[7] = -(unit + 1);
				// Diagonal shots, except from unit type 2, start 70 px ahead and skip their first
				// update.
				final boolean diagonalShot = units[unit][3] != 2
						&& (dir == 7 || dir == 1 || dir == 3
								|| dir == 5);
				if (diagonalShot) {
					final int angle = MathUtil.directionAngle(S[4]);
					S[0] += MathUtil.offsetX(70, angle);
					S[1] += MathUtil.offsetY(70, angle);
					S[6] = -1;
				} else {
					S[6] = 0;
				}
				setMode(unit, 1);
				success = true;
			}
			units[unit][14] = 0;
		}
		return success;
	}

	private static boolean hasTarget(final int tx, final int ty) {
		if (countNeighbors(tx, ty) > 0) {
			return true;
		}
		return false;
	}

	private static int countNeighbors(final int tx, final int ty) {
		return (isFreeTile(GameLogic.prevX(tx), ty)
				? 1
				: 0)
				+ (isFreeTile(GameLogic.nextX(tx), ty)
						? 1
						: 0)
				+ (isFreeTile(tx,
						GameLogic.prevY(ty)) ? 1
						: 0)
				+ (isFreeTile(tx,
						GameLogic.nextY(ty)) ? 1
						: 0);
	}

	private static boolean isFreeTile(final int tx, final int ty) {
		if (!GameLogic.isBlocked(tx, ty)
				&& !GameLogic.isTileLocked(tx, ty)
				&& GameLogic.getTileCode(tx, ty) != 60) {
			return true;
		}
		return false;
	}

	private static boolean isBlockedTile(final int tx, final int ty) {
		// Marked or flagged tiles, and cells holding a unit, count as blocked.
		if (!GameLogic.isTileMarked(tx, ty)
				&& !GameLogic.isTileFlagged(tx, ty)) {
			final int x = toGridX(ty);
			final int y = toGridY(tx);
			final int unit = (x >= 0 && x < DungeonRenderer.getTilesDown()
					&& y >= 0 && y < DungeonRenderer.getTilesAcross())
							? unitGrid[x][y]
							: -1;
			if (unit < 0) {
				return false;
			}
		}
		return true;
	}

	public static int getEnemyX(final int enemy) {
		return enemies[enemy][0];
	}

	private static void setEnemyX(final int enemy, final int x) {
		enemies[enemy][0] = GameLogic.wrapPixelX(x);
	}

	public static int getEnemyY(final int enemy) {
		return enemies[enemy][1];
	}

	private static void setEnemyY(final int enemy, final int y) {
		enemies[enemy][1] = GameLogic.wrapPixelY(y);
	}

	public static int getEnemyDirection(final int enemy) {
		return enemies[enemy][2];
	}

	public static void setEnemyDirection(final int enemy, final int dir) {
		enemies[enemy][2] = dir;
	}

	public static int getEnemyType(final int enemy) {
		return enemies[enemy][3];
	}

	private static void setEnemyType(final int enemy, final int type) {
		enemies[enemy][3] = type;
	}

	private static void setEnemyAction(final int enemy, int action) {
		// While the shield is up, attack actions 1 and 2 become 0. A type 6 enemy in action 5
		// ignores action 2.
		if (GameLogic.hasShield() && (action == 2 || action == 1)) {
			action = 0;
		} else if (enemies[enemy][3] == 6 && action == 2
				&& enemies[enemy][4] == 5) {
			return;
		}
		int actionType = 0;
		switch (action) {
		case 1: {
			setEnemyCooldown(enemy, 0);
			actionType = 3;
			break;
		}
		case 2:
		case 8: {
			setEnemyCooldown(enemy, 0);
			actionType = 2;
			break;
		}
		case 3: {
			setEnemyTimer(enemy, MathUtil.randomRange(40, 200));
			break;
		}
		case 6: {
			actionType = 5;
			break;
		}
		case 7:
		case 11: {
			actionType = enemies[enemy][5];
			break;
		}
		case 9: {
			actionType = 4;
			break;
		}
		case 12: {
			actionType = 6;
			setEnemyTimer(enemy, 200);
			GameLogic.setPaused(true);
			break;
		}
		}
		// setEnemyCooldown resets the cooldown counter only when the value actually changes.
		setEnemyCooldown(enemy, actionType);
		enemies[enemy][4] = action;
	}

	public static int getEnemyCooldown(final int enemy) {
		return enemies[enemy][5];
	}

	private static void setEnemyCooldown(final int enemy,
			final int cooldown) {
		if (enemies[enemy][5] != cooldown) {
			setCooldownSlot(enemies[enemy], cooldown);
			enemies[enemy][6] = 0;
		}
	}

	public static int getEnemyCooldownCounter(final int enemy) {
		return enemies[enemy][6];
	}

	public static void damageEnemy(final int enemy, final int damage) {
		if (enemies[enemy][3] != 5) {
			setHealthOfEnemy(enemy,
					enemies[enemy][11] - damage);
			// The enemy dies only once health goes below 0, so exactly 0 health survives.
			if (enemies[enemy][11] < 0) {
				killEnemy(enemy, true);
			}
		}
	}

	public static void killEnemy(final int enemy,
			final boolean createItem) {
		// A type 6 enemy drops the code held in its field 12 onto its tile, but only if that tile
		// is empty.
		if (createItem && enemies[enemy][3] == 6) {
			final int tx = GameLogic.toTileX(enemies[enemy][0]);
			final int ty = GameLogic.toTileY(enemies[enemy][1]);
			if (GameLogic.getTileCode(tx, ty) == 0) {
				GameLogic.setTileCode(tx, ty,
						enemies[enemy][12]);
			}
			GameLogic.showPopupFor(-1);
		}
		setEnemyType(enemy, -1);
	}

	private static int getGoalX(final int enemy) {
		return enemies[enemy][8];
	}

	private static void setGoalX(final int enemy,
			final int goalX) {
		enemies[enemy][8] = goalX;
	}

	private static int getGoalY(final int enemy) {
		return enemies[enemy][9];
	}

	private static void setGoalY(final int enemy, final int goalY) {
		enemies[enemy][9] = goalY;
	}

	private static int getEnemyHealth(final int enemy) {
		return enemies[enemy][11];
	}

	private static void setHealthOfEnemy(final int enemy,
			final int health) {
		enemies[enemy][11] = health;
	}

	private static int getEnemyTarget(final int enemy) {
		return enemies[enemy][10];
	}

	private static void setEnemyTarget(final int enemy,
			final int target) {
		enemies[enemy][10] = target;
	}

	private static int getEnemyTimer(final int enemy) {
		return enemies[enemy][12];
	}

	private static void setEnemyTimer(final int enemy, final int timer) {
		enemies[enemy][12] = timer;
	}

	// row of enemyStats for this enemy
	private static int getSpriteTypeIndex(final int enemy) {
		// The default row is type * 3 + health, so each regular type uses three consecutive stat
		// rows.
		final int type;
		switch (type = enemies[enemy][3]) {
		case 5: {
			return 15;
		}
		case 6: {
			return 16;
		}
		case 7: {
			return 17 + getEnemyHealth(enemy);
		}
		case 8: {
			return 21;
		}
		default: {
			return type * 3 + getEnemyHealth(enemy);
		}
		}
	}

	private static int getSpriteIndex(final int enemy) {
		return enemyStats[getSpriteTypeIndex(enemy)][1];
	}

	private static int getSpriteSteps(final int enemy) {
		return enemyStats[getSpriteTypeIndex(enemy)][2];
	}

	private static int getSpriteEffectId(final int enemy) {
		return enemyStats[getSpriteTypeIndex(enemy)][6];
	}

	private static int getSpriteSoundIndex(final int enemy) {
		return enemyStats[getSpriteTypeIndex(enemy)][4];
	}

	public static int getSpriteDelay(final int enemy) {
		return enemyStats[getSpriteTypeIndex(enemy)][5];
	}

	public static boolean isMovable(final int enemy) {
		if ((enemies[enemy][3] == 4 && enemies[enemy][4] == 3)
				|| (enemies[enemy][3] == 6
						&& enemies[enemy][4] == 4)) {
			return false;
		}
		return true;
	}

	private static boolean isAtGoal(final int enemy) {
		final int[] e = enemies[enemy];
		if (e[0] == e[8] && e[1] == e[9]) {
			return true;
		}
		return false;
	}

	public static int getFrame(final int enemy) {
		// The low byte of the enemy timer is an animation step from 0 to 7. It indexes animFrames,
		// and the upper bits are left for other uses.
		return animFrames[(getEnemyTimer(enemy) & 0xFF) % 8];
	}

	private static void advanceFrame(final int enemy) {
		// Advances only the low byte and keeps the upper 24 bits. For example, timer 0x305 becomes
		// 0x306, and 0x307 wraps to 0x300.
		final int frame = ((getEnemyTimer(enemy) & 0xFF)
				+ 1) % 8;
		setEnemyTimer(enemy, getEnemyTimer(enemy) & 0xFFFFFF00 | frame);
	}

	public static int findFreeEnemySlot() {
		int slot = -1;
		// Same round-robin scheme over the 50 enemy slots. Returns -1 and stores it as
		// lastFreeSlot when every slot is in use; the next search then starts at 0.
		for (int i = lastFreeSlot + 1; i < 50; ++i) {
			if (enemies[i][3] == -1) {
				slot = i;
				break;
			}
		}
		if (slot == -1) {
			for (int i = 0; i < lastFreeSlot; ++i) {
				if (enemies[i][3] == -1) {
					slot = i;
					break;
				}
			}
		}
		lastFreeSlot = slot;
		return slot;
	}

	public static void initEnemy(final int enemy, final int enemyType,
			final int health, final int tx, final int ty, final int goalTx) {
		setEnemyType(enemy, enemyType);
		setHealthOfEnemy(enemy, health);
		setEnemyCooldown(enemy, 0);
		setEnemyX(enemy, GameLogic.tileCenterX(tx));
		setEnemyY(enemy, GameLogic.tileCenterY(ty));
		setEnemyAction(enemy, 0);
		final short speed = enemyStats[getSpriteTypeIndex(enemy)][0];
		enemies[enemy][7] = speed;
		setGoalX(enemy, GameLogic.tileCenterX(goalTx));
		// The goal uses goalTx but keeps the start row ty.
		setGoalY(enemy, GameLogic.tileCenterY(ty));
	}

	public static int getActiveEnemy(final int index) {
		return activeEnemies[index];
	}

	public static int getActiveCount() {
		return activeCount;
	}

	public static void addActiveEnemy(final int enemy) {
		// The check uses "activeCount + 1", so the last array slot is never filled. With capacity
		// 50, at most 49 enemies are active, and extra enemies are silently skipped.
		if (activeCount + 1 < activeCapacity) {
			activeEnemies[activeCount++] = enemy;
		}
	}

	public static void rebuildActiveList() {
		activeCount = 0;
		for (int i = 0; i < 50; ++i) {
			if (enemies[i][3] != -1
					&& (DungeonRenderer.isTileInView(
							GameLogic.toTileX(
									enemies[i][0]),
							GameLogic.toTileY(
									enemies[i][1]))
							|| enemies[i][3] == 6)) {
				addActiveEnemy(i);
			}
		}
	}

	public static boolean isEnemyAlive(final int enemy) {
		if (enemies[enemy][3] != -1) {
			return true;
		}
		return false;
	}

	public static void rebuildGrids() {
		for (int ty = 0; ty < DungeonRenderer.getTilesDown(); ++ty) {
			for (int tx = 0; tx < DungeonRenderer.getTilesAcross(); ++tx) {
				blockedTiles[ty][tx] = false;
				tileOccupant[ty][tx] = -1;
			}
		}
		// Besides the grid edges, the column and row at the map's max tile are marked blocked,
		// which acts as a wrap seam.
		final int y0 = toGridY(DungeonRenderer.getMaxTileX());
		for (int i = 0; i < DungeonRenderer.getTilesDown(); ++i) {
			blockedTiles[i][0] = true;
			blockedTiles[i][DungeonRenderer.getTilesAcross()
					- 1] = true;
			blockedTiles[i][y0] = true;
		}
		final int x0 = toGridX(DungeonRenderer.getMaxTileY());
		for (int j = 0; j < DungeonRenderer.getTilesAcross(); ++j) {
			blockedTiles[0][j] = true;
			blockedTiles[DungeonRenderer.getTilesDown() - 1][j] = true;
			blockedTiles[x0][j] = true;
		}
		for (int k = 0; k < UnitManager.activeCount; ++k) {
			final int enemy;
			if (!isEnemyAlive(enemy = activeEnemies[k])) {
				continue;
			}
			final int tx = GameLogic.toTileX(enemies[enemy][0]);
			final int ty = GameLogic.toTileY(enemies[enemy][1]);
			final int gtx = GameLogic.toTileX(getGoalX(enemy));
			final int gty = GameLogic.toTileY(getGoalY(enemy));
			final int gm = toGridX(ty);
			final int gn = toGridY(tx);
			if (gm >= 0 && gm < DungeonRenderer.getTilesDown()
					&& gn >= 0 && gn < DungeonRenderer.getTilesAcross()) {
				tileOccupant[gm][gn] = enemy;
			}
			// Each enemy reserves its goal tile. When moving diagonally, it also reserves the two
			// orthogonal tiles it cuts past.
			markBlocked(gtx, gty);
			if (isAtGoal(enemy)) {
				continue;
			}
			switch (enemies[enemy][2]) {
			case 1:
			case 3: {
				markBlocked(gtx, GameLogic.prevY(gty));
				break;
			}
			case 5:
			case 7: {
				markBlocked(gtx, GameLogic.nextY(gty));
				break;
			}
			}
			switch (enemies[enemy][2]) {
			case 1:
			case 7: {
				markBlocked(GameLogic.prevX(gtx), gty);
				break;
			}
			case 3:
			case 5: {
				markBlocked(GameLogic.nextX(gtx), gty);
				break;
			}
			}
		}
		for (int k = 0; k < UnitManager.activeCount; ++k) {
			final int enemy;
			if (!isEnemyAlive(enemy = activeEnemies[k])) {
				continue;
			}
			final int oldX = enemies[enemy][0];
			final int oldY = enemies[enemy][1];
			// Each enemy's cooldown counter advances once per rebuild.
			final int action = getEnemyCooldownCounter(enemy)
					+ 1;
			enemies[enemy][6] = action;
			enemySwitch: switch (enemies[enemy][3]) {
			case 0: {
				for (int steps = getSpriteIndex(enemy); steps > 0 && (!isAtGoal(enemy)
						|| steerEnemy(enemy)); steps -= moveEnemyStep(enemy, steps)) {
				}
				for (int k2 = 0; k2 <= 0; ++k2) {
					if (GameLogic.distanceSquared(enemies[enemy][0],
							enemies[enemy][1], units[k2][0], units[k2][1]) < 4096) {
						final int dealt = dealDamage(k2,
								getSpriteSteps(enemy), false, true);
						killEnemy(enemy, true);
						GameLogic.showPopup(11, dealt);
						break;
					}
				}
				break;
			}
			case 1: {
				switch (enemies[enemy][4]) {
				case 2: {
					attackTarget(enemy);
					break;
				}
				default: {
					for (int steps = getSpriteIndex(enemy); steps > 0 && (!isAtGoal(enemy)
							|| steerEnemy(enemy)); steps -= moveEnemyStep(enemy, steps)) {
					}
					break;
				}
				}
				break;
			}
			case 2: {
				switch (enemies[enemy][4]) {
				case 1: {
					if (DungeonRenderer.isProjectileLast(enemy)) {
						final int targetX = GameLogic.tileCenterX(
								GameLogic.toTileX(units[getEnemyTarget(enemy)][0]));
						final int targetY = GameLogic.tileCenterY(
								GameLogic.toTileY(units[getEnemyTarget(enemy)][1]));
						final int[] bullet = allocateShot(enemy);
						if (bullet != null) {
							bullet[8] = targetX;
							bullet[9] = targetY;
							bullet[10] = MathUtil.directionAngleFrom(
									GameLogic.deltaX(targetX,
											enemies[enemy][0]),
									-GameLogic.deltaY(targetY,
											enemies[enemy][1]));
							bullet[4] = MathUtil.angleToDirection(bullet[10]);
						}
					}
					if (DungeonRenderer.isProjectileComplete(enemy)) {
						setEnemyAction(enemy, 0);
						break;
					}
					break;
				}
				default: {
					setEnemyTimer(enemy, getEnemyTimer(enemy) - 1);
					for (int steps = getSpriteIndex(enemy); steps > 0; steps -= moveEnemyStep(
							enemy, steps)) {
						if (isAtGoal(enemy) && getEnemyTimer(enemy) <= 0) {
							for (int l = 0; l <= 0; ++l) {
								final int dd = GameLogic
										.distanceSquared(units[l][0],
												units[l][1], enemies[enemy][0],
												enemies[enemy][1]);
								// Ranged enemies fire only when the player is between 160 and 288
								// px away.
								if (dd < 25600 || dd > 82944) {
									continue;
								}
								setEnemyDirection(enemy, MathUtil.angleToDirection(
												MathUtil.directionAngleFrom(
														GameLogic.deltaX(
																units[l][0],
																enemies[enemy][0]),
														-GameLogic.deltaY(
																units[l][1],
																enemies[enemy][1]))));
								setEnemyTimer(enemy,
										MathUtil.randomRange(20, 80));
								setEnemyTarget(enemy, l);
								setEnemyAction(enemy, 1);
								break;
							}
							if (!steerEnemy(enemy)) {
								break;
							}
						}
					}
					break;
				}
				}
				break;
			}
			case 3: {
				switch (enemies[enemy][4]) {
				case 1: {
					if (DungeonRenderer.isProjectileLast(enemy)) {
						allocateShot(enemy);
					}
					if (DungeonRenderer.isProjectileComplete(enemy)) {
						setEnemyAction(enemy, 0);
						break;
					}
					break;
				}
				case 2: {
					attackTarget(enemy);
					break;
				}
				default: {
					for (int steps = getSpriteIndex(enemy); steps > 0; steps -= moveEnemyStep(
							enemy, steps)) {
						if (isAtGoal(enemy)) {
							if (MathUtil.randomInt(100) < 20) {
								int nearX = GameLogic.toTileX(enemies[enemy][0]);
								int nearY = GameLogic.toTileY(enemies[enemy][1]);
								switch (enemies[enemy][2]) {
								case 0: {
									nearX = GameLogic.nextX(nearX);
									break;
								}
								case 1: {
									nearX = GameLogic.nextX(nearX);
									nearY = GameLogic.nextY(nearY);
									break;
								}
								case 2: {
									nearY = GameLogic.nextY(nearY);
									break;
								}
								case 3: {
									nearX = GameLogic.prevX(nearX);
									nearY = GameLogic.nextY(nearY);
									break;
								}
								case 4: {
									nearX = GameLogic.prevX(nearX);
									break;
								}
								case 5: {
									nearX = GameLogic.prevX(nearX);
									nearY = GameLogic.prevY(nearY);
									break;
								}
								case 6: {
									nearY = GameLogic.prevY(nearY);
									break;
								}
								case 7: {
									nearX = GameLogic.nextX(nearX);
									nearY = GameLogic.prevY(nearY);
									break;
								}
								}
								if (isPassable(nearX, nearY)) {
									boolean ok = true;
									for (int m = 0; m < UnitManager.activeCount; ++m) {
										final int neighbor;
										if (isEnemyAlive(
												neighbor = activeEnemies[m])
												&& neighbor != enemy
												&& GameLogic.toTileX(
														enemies[neighbor][0]) == nearX
												&& GameLogic.toTileY(
														enemies[neighbor][1]) == nearY) {
											ok = false;
											break;
										}
									}
									if (ok) {
										setEnemyAction(enemy, 1);
									}
								}
								break;
							}
							if (!steerEnemy(enemy)) {
								break;
							}
						}
					}
					break;
				}
				}
				break;
			}
			case 4: {
				switch (enemies[enemy][4]) {
				case 0: {
					break;
				}
				case 2: {
					attackTarget(enemy);
					break enemySwitch;
				}
				case 3: {
					setEnemyTimer(enemy, getEnemyTimer(enemy) - 1);
					boolean nearPlayer = getEnemyTimer(enemy) <= 0;
					if (!nearPlayer) {
						for (int l = 0; l <= 0; ++l) {
							if (GameLogic.distanceSquared(enemies[enemy][0],
									enemies[enemy][1], units[0][0], units[0][1]) < 7225) {
								nearPlayer = true;
								break;
							}
						}
					}
					if (nearPlayer) {
						setEnemyAction(enemy, 0);
					}
					break;
				}
				default: {
					break enemySwitch;
				}
				}
				for (int steps = getSpriteIndex(enemy); steps > 0; steps -= moveEnemyStep(
						enemy, steps)) {
					if (isAtGoal(enemy)) {
						if (MathUtil.randomInt(100) < 10) {
							setEnemyAction(enemy, 3);
							break;
						}
						if (!steerEnemy(enemy)) {
							break;
						}
					}
				}
				break;
			}
			case 5: {
				switch (enemies[enemy][4]) {
				case 2: {
					final int target = getEnemyTarget(enemy);
					if (GameLogic.distanceSquared(enemies[enemy][0],
							enemies[enemy][1], units[target][0], units[target][1]) < 7225) {
						final int dealt = dealDamage(target,
								getSpriteSteps(enemy), true, true);
						final int total;
						// For this enemy type, the timer bits above 8 accumulate the damage dealt.
						// Once the total passes 200 the enemy is removed; otherwise the total is
						// stored back with the animation step kept in the low byte.
						if ((total = (getEnemyTimer(enemy) >> 8) + dealt) > 200) {
							killEnemy(enemy, true);
						} else {
							setEnemyTimer(enemy, total << 8 | getEnemyTimer(enemy) & 0xFF);
						}
						GameLogic.showPopup(16, dealt);
						break;
					}
					setEnemyAction(enemy, 0);
					break;
				}
				default: {
					for (int steps = getSpriteIndex(enemy); steps > 0 && (enemies[enemy][0] != getGoalX(enemy)
							|| enemies[enemy][1] != getGoalY(enemy)
							|| steerEnemy(enemy)); steps -= moveEnemyStep(enemy, steps)) {
					}
					break;
				}
				}
				break;
			}
			case 6: {
				switch (enemies[enemy][4]) {
				case 2: {
					queueLocked = true;
					if (DungeonRenderer.isProjectileLast(enemy)) {
						final int target = getEnemyTarget(enemy);
						if (getFlags(target) != 0) {
							final int flags = getFlags(target);
							// A random set flag bit is stolen; without flags, a gem or key is
							// taken instead. The timer is set to the item code that is dropped on
							// death.
							int pick = MathUtil.randomInt(MathUtil.bitCount(flags));
							for (int bit = 0; bit < 32; ++bit) {
								if ((flags & 1 << bit) != 0x0 && pick-- == 0) {
									units[target][11] &= ~(1 << bit);
									DungeonRenderer.markHudDirty();
									setEnemyTimer(enemy, 103);
									int msg = 104;
									switch (1 << bit) {
									case 1: {
										msg = 108;
										break;
									}
									case 2: {
										msg = 104;
										break;
									}
									case 4: {
										msg = 105;
										break;
									}
									case 8: {
										msg = 109;
										break;
									}
									case 16: {
										msg = 106;
										break;
									}
									case 32: {
										msg = 107;
										break;
									}
									}
									GameLogic.showPopupFor(msg);
									break;
								}
							}
						} else if (GameLogic.getGems() > 0) {
							GameLogic.setGems(GameLogic.getGems() - 1);
							setEnemyTimer(enemy, 102);
						} else if (GameLogic.getKeys() > 0) {
							GameLogic.setKeys(GameLogic.getKeys() - 1);
							setEnemyTimer(enemy, 100);
						} else {
							GameLogic.setScore(MathUtil.max(GameLogic.getScorePerLife() - 1000, 0));
						}
						Notifier.post(8);
						Notifier.setDuration(400);
						GameLogic.showPopupOnce(25);
					}
					if (DungeonRenderer.isProjectileComplete(enemy)) {
						setEnemyAction(enemy, 5);
						// Once the grab animation ends, the chaser turns round and walks the queue
						// backwards from queueHead.
						--queueHead;
						setEnemyDirection(enemy, enemies[enemy][2] + 4 & 0x7);
						setGoalX(enemy,
								GameLogic.tileCenterX(queueX(queueHead)));
						setGoalY(enemy,
								GameLogic.tileCenterY(queueY(queueHead)));
					}
					break;
				}
				case 4: {
					// The chaser stays waiting until bonusTimer runs out or the path queue reaches
					// 54 entries. Then it appears at the first queued tile.
					if (bonusTimer-- != 0 && queueEnd < 54) {
						break;
					}
					setEnemyAction(enemy, 0);
					Notifier.post(8);
					setEnemyX(enemy, GameLogic.tileCenterX(queueX(0)));
					setEnemyY(enemy, GameLogic.tileCenterY(queueY(0)));
					setGoalX(enemy, enemies[enemy][0]);
					setGoalY(enemy, enemies[enemy][1]);
					queueHead = 1;
					break;
				}
				case 5: {
					for (int steps = getSpriteIndex(enemy); steps > 0; steps -= moveEnemyStep(
							enemy, steps)) {
						if (isAtGoal(enemy)) {
							// Walking back reaches queue entry 0. The chaser then leaves without
							// dropping an item.
							if (queueHead <= 0) {
								killEnemy(enemy, false);
								GameLogic.showPopupOnce(26);
								break;
							}
							--queueHead;
							moveEnemyTo(enemy, queueX(queueHead),
									queueY(queueHead), -1);
						}
					}
					break;
				}
				default: {
					for (int steps = getSpriteIndex(enemy); steps > 0; steps -= moveEnemyStep(
							enemy, steps)) {
						if (isAtGoal(enemy)) {
							// Following the queue forwards. A queued tile with code 60 is skipped
							// by jumping straight past it.
							if (queueHead + 1 < queueEnd) {
								if (GameLogic.getTileCode(
										queueX(queueHead),
										queueY(queueHead)) == 60) {
									++queueHead;
									setEnemyX(enemy,
											GameLogic.tileCenterX(
													queueX(queueHead)));
									setEnemyY(enemy,
											GameLogic.tileCenterY(
													queueY(queueHead)));
								}
								++queueHead;
								moveEnemyTo(enemy,
										queueX(queueHead), queueY(queueHead), -1);
							} else if (steerEnemy(enemy)) {
								break;
							}
						}
					}
					break;
				}
				}
				break;
			}
			}
			// For idle or returning enemies, cooldown 1 means they moved this frame and 0 means
			// they stood still.
			if (enemies[enemy][4] == 0 || enemies[enemy][4] == 5) {
				if (enemies[enemy][0] == oldX
						&& enemies[enemy][1] == oldY) {
					setEnemyCooldown(enemy, 0);
				} else {
					setEnemyCooldown(enemy, 1);
				}
			}
		}
	}

	private static void attackTarget(final int enemy) {
		if (DungeonRenderer.isProjectileLast(enemy)) {
			final int target = getEnemyTarget(enemy);
			if (GameLogic
					.distanceSquared(enemies[enemy][0],
							enemies[enemy][1],
							units[target][0], units[target][1]) < 7225) {
				final int dealt = dealDamage(target,
						getSpriteSteps(enemy), false, true);
				int message;
				switch (enemies[enemy][3]) {
				case 2: {
					message = 13;
					break;
				}
				case 3: {
					message = 14;
					break;
				}
				case 4: {
					message = 15;
					break;
				}
				default: {
					message = 12;
					break;
				}
				}
				GameLogic.showPopup(message, dealt);
			}
		}
		if (DungeonRenderer.isProjectileComplete(enemy)) {
			setEnemyAction(enemy, 0);
		}
	}

	public static boolean isVisible(final int enemy) {
		if (enemies[enemy][4] != 4
				&& DungeonRenderer.isTileInView(
						GameLogic.toTileX(enemies[enemy][0]),
						GameLogic.toTileY(
								enemies[enemy][1]))) {
			return true;
		}
		return false;
	}

	private static int[] allocateShot(final int enemy) {
		final int[] S;
		if ((S = findFreeShotSlot()) != null) {
			int shotType;
			switch (enemies[enemy][3]) {
			case 2: {
				shotType = 4;
				break;
			}
			case 7: {
				shotType = 6;
				break;
			}
			case 8: {
				shotType = 13;
				break;
			}
			default: {
				shotType = 3;
				break;
			}
			}
			S[2] = shotType;
			int offsetY = 0;
			if (S[2] == 3) {
				offsetY = -16;
			}
			S[0] = enemies[enemy][0];
			S[1] = enemies[enemy][1] + offsetY;
			S[3] = enemyStats[getSpriteTypeIndex(enemy)][3];
			S[4] = enemies[enemy][2];
			int speed;
			switch (enemies[enemy][3]) {
			case 2: {
				speed = 40;
				break;
			}
			default: {
				speed = 60;
				break;
			}
			}
			S[5] = speed;
			S[6] = 0;
			S[7] = enemy;
		}
		return S;
	}

	private static int moveEnemyStep(final int enemy, final int step) {
		final int oldX = enemies[enemy][0];
		final int oldY = enemies[enemy][1];
		final int[] pos = enemies[enemy];
		int moved = step;
		final int x = pos[0];
		final int y = pos[1];
		final int goalX = pos[8];
		final int goalY = pos[9];
		final int dx = GameLogic.deltaX(goalX, x);
		final int dy = GameLogic.deltaY(goalY, y);
		// Angles in this file run over 512 steps per full turn: 128 is a quarter turn and 256 a
		// half turn.
		final int angle = MathUtil.directionAngleFrom(dx, dy);
		// Sine and cosine are fixed point scaled by 65536, so ">> 16" turns the product back into
		// pixels. For example, 65536 * 20 >> 16 = 20 pixels.
		int nx = x + (MathUtil.cos(angle) * step >> 16);
		int ny = y + (MathUtil.sin(angle) * step >> 16);
		final int ndx = GameLogic.deltaX(goalX, nx);
		final int ndy = GameLogic.deltaY(goalY, ny);
		// stop on the goal instead of stepping past it
		if (dx >= 0 && ndx < 0 || dx <= 0 && ndx > 0 || dy >= 0 && ndy < 0
				|| dy <= 0 && ndy > 0) {
			nx = goalX;
			ny = goalY;
			moved = MathUtil.sqrt(dx * dx + dy * dy, false);
		}
		pos[0] = GameLogic.wrapPixelX(nx);
		pos[1] = GameLogic.wrapPixelY(ny);
		final int result = moved;
		boolean attacking = false;
		if (enemies[enemy][3] != 0) {
			// The step counts as slowed when the goal cut it below three quarters of the request.
			// For example, a 20 step that moved only 14 is below 15. A slowed enemy also attacks
			// when the player stands within 85 px of the goal, not only within 64 px of the enemy.
			final boolean slowed = result < step * 3 >> 2;
			for (int p = 0; p <= 0; ++p) {
				if (GameLogic.distanceSquared(units[p][0], units[p][1],
						enemies[enemy][0], enemies[enemy][1]) >= 4096
						&& (!slowed || GameLogic.distanceSquared(units[p][0],
								units[p][1], getGoalX(enemy), getGoalY(enemy)) >= 7225)
						|| enemies[enemy][3] == 7 && p != 0) {
					continue;
				}
				// The step is undone before switching to the attack so the enemy never ends
				// overlapping the player.
				setEnemyX(enemy, oldX);
				setEnemyY(enemy, oldY);
				setEnemyAction(enemy, 2);
				setEnemyTarget(enemy, p);
				final int toTargetX = GameLogic.deltaX(
						units[getEnemyTarget(enemy)][0], enemies[enemy][0]);
				setEnemyDirection(enemy, MathUtil.angleToDirection(
						MathUtil.directionAngleFrom(toTargetX,
								-GameLogic.deltaY(units[getEnemyTarget(enemy)][1],
										enemies[enemy][1]))));
				attacking = true;
				break;
			}
		}
		if (!attacking) {
			boolean blocked = false;
			for (int k = 0; k < activeCount && !blocked; ++k) {
				final int other;
				int d;
				// The step is undone only if it brought this enemy inside 64 px of another and
				// closer than before. Enemies already overlapping can still move apart.
				if (isEnemyAlive(other = activeEnemies[k]) && enemy != other
						&& (d = GameLogic.distanceSquared(enemies[other][0],
								enemies[other][1], enemies[enemy][0],
								enemies[enemy][1])) < 4096
						&& d < GameLogic.distanceSquared(enemies[other][0],
								enemies[other][1], oldX, oldY)) {
					setEnemyX(enemy, oldX);
					setEnemyY(enemy, oldY);
					setEnemyCooldown(enemy, 0);
					blocked = true;
				}
			}
		}
		// Returns the distance travelled, which is never 0 for a positive step unless the enemy
		// already sat on its goal. Callers loop "steps -= result", so a 0 return would not shrink
		// the budget.
		return result;
	}

	private static boolean steerEnemy(final int enemy) {
		int ga;
		final int dx = GameLogic.deltaX(units[0][0],
				enemies[enemy][0]);
		final int dy = -GameLogic.deltaY(units[0][1],
				enemies[enemy][1]);
		if (GameLogic.hasShield()) {
			// While the shield is up, 90% of calls do not steer at all, and the rest pick a random
			// angle.
			if (MathUtil.randomInt(100) < 90) {
				return false;
			}
			ga = MathUtil.randomInt(512);
		} else {
			ga = MathUtil.directionAngleFrom(dx, dy);
		}
		if (enemies[enemy][3] == 2) {
			final int distSq = GameLogic.distanceSquared(units[0][0],
					units[0][1], enemies[enemy][0], enemies[enemy][1]);
			// Type 2 backs away inside 160 px, and between 160 and 288 px it sidesteps randomly by
			// a quarter turn.
			if (distSq < 25600) {
				ga += 256;
			} else if (distSq < 82944) {
				ga += ((MathUtil.randomInt(2) == 0)
						? 128
						: -128);
			}
		}
		ga &= 511;
		int bdir;
		// The angle is bucketed into eight directions. Only exact multiples of 128 give a straight
		// direction.
		if (ga == 0) {
			bdir = 6;
		} else if (ga < 128) {
			bdir = 7;
		} else if (ga == 128) {
			bdir = 0;
		} else if (ga < 256) {
			bdir = 1;
		} else if (ga == 256) {
			bdir = 2;
		} else if (ga < 384) {
			bdir = 3;
		} else if (ga == 384) {
			bdir = 4;
		} else {
			bdir = 5;
		}
		final int newX = GameLogic.toTileX(enemies[enemy][0]);
		final int newY = GameLogic.toTileY(enemies[enemy][1]);
		final boolean op = MathUtil.randomInt(2) == 0;
		int ax = newX;
		int ay = newY;
		final int yp = GameLogic.prevY(newY);
		final int yn = GameLogic.nextY(newY);
		final int xp = GameLogic.prevX(newX);
		final int xn = GameLogic.nextX(newX);
		final boolean b0 = isPassable(newX, yp);
		final boolean b2 = isPassable(xn, newY);
		final boolean b3 = isPassable(newX, yn);
		final boolean b4 = isPassable(xp, newY);
		int direction = bdir;
		switch (bdir) {
		case 0: {
			if (b2) {
				ax = xn;
				break;
			}
			if (ga < 128 && b0) {
				ay = yp;
				direction = 6;
				break;
			}
			if (ga > 128 && b3) {
				ay = yn;
				direction = 2;
				break;
			}
			break;
		}
		case 1: {
			// A diagonal step needs both orthogonal neighbours free as well as the corner.
			// Otherwise a single axis is tried, with a random preference when both are open.
			if (b3 && b2 && isPassable(xn, yn)) {
				ax = xn;
				ay = yn;
				break;
			}
			if (b3 && (!b2 || op)) {
				ay = yn;
				direction = 2;
				break;
			}
			if (b2) {
				ax = xn;
				direction = 0;
				break;
			}
			break;
		}
		case 2: {
			if (b3) {
				ay = yn;
				break;
			}
			if (ga < 256 && b2) {
				ax = xn;
				direction = 0;
				break;
			}
			if (ga > 256 && b3) {
				ax = xp;
				direction = 2;
				break;
			}
			break;
		}
		case 3: {
			if (b3 && b4 && isPassable(xp, yn)) {
				ax = xp;
				ay = yn;
				break;
			}
			if (b3 && (!b4 || op)) {
				ay = yn;
				direction = 2;
				break;
			}
			if (b4) {
				ax = xp;
				direction = 4;
				break;
			}
			break;
		}
		case 4: {
			if (b4) {
				ax = xp;
				break;
			}
			if (ga > 384 && b0) {
				ay = yp;
				direction = 6;
				break;
			}
			if (ga < 384 && b3) {
				ay = yn;
				direction = 2;
				break;
			}
			break;
		}
		case 5: {
			if (b0 && b4 && isPassable(xp, yp)) {
				ax = xp;
				ay = yp;
				break;
			}
			if (b0 && (!b4 || op)) {
				ay = yp;
				direction = 6;
				break;
			}
			if (b4) {
				ax = xp;
				direction = 4;
				break;
			}
			break;
		}
		case 6: {
			if (b0) {
				ay = yp;
				break;
			}
			if (ga < 128 && b2) {
				ax = xn;
				direction = 0;
				break;
			}
			if (ga > 384 && b4) {
				ax = xp;
				direction = 4;
				break;
			}
			break;
		}
		case 7: {
			if (b0 && b2 && isPassable(xn, yp)) {
				ax = xn;
				ay = yp;
				break;
			}
			if (b0 && (!b2 || op)) {
				ay = yp;
				direction = 6;
				break;
			}
			if (b2) {
				ax = xn;
				direction = 0;
				break;
			}
			break;
		}
		}
		// Returns false when no neighbour tile was chosen.
		if (ax == newX && ay == newY) {
			return false;
		}
		moveEnemyTo(enemy, ax, ay, direction);
		return true;
	}

	private static void moveEnemyTo(final int enemy, final int tx,
			final int ty, int direction) {
		setGoalX(enemy, GameLogic.tileCenterX(tx));
		setGoalY(enemy, GameLogic.tileCenterY(ty));
		// Direction -1 means the direction is computed from the new goal.
		if (direction == -1) {
			direction = MathUtil.angleToDirection(
					MathUtil.directionAngleFrom(
							GameLogic.deltaX(getGoalX(enemy),
									enemies[enemy][0]),
							-GameLogic.deltaY(getGoalY(enemy),
									enemies[enemy][1])));
		}
		setEnemyDirection(enemy, direction);
		markBlocked(tx, ty);
		switch (direction) {
		case 1:
		case 3: {
			markBlocked(tx, GameLogic.prevY(ty));
			break;
		}
		case 5:
		case 7: {
			markBlocked(tx, GameLogic.nextY(ty));
			break;
		}
		}
		switch (direction) {
		case 1:
		case 7: {
			markBlocked(GameLogic.prevX(tx), ty);
			break;
		}
		case 3:
		case 5: {
			markBlocked(GameLogic.nextX(tx), ty);
			break;
		}
		}
	}

	private static boolean isPassable(final int tx, final int ty) {
		if (isOpenTile(tx, ty) && !isBlockedTileAt(tx, ty)
				&& getOccupant(tx, ty) == -1) {
			return true;
		}
		return false;
	}

	public static boolean isSafeTile(final int tx, final int ty) {
		if (isOpenTile(tx, ty) && getOccupant(tx, ty) == -1
				&& !isBlockedTileAt(tx, ty)) {
			return true;
		}
		return false;
	}

	private static boolean isOpenTile(final int tx, final int ty) {
		if (!GameLogic.isBlocked(tx, ty)
				&& !GameLogic.isTileLocked(tx, ty)
				&& !GameLogic.isTileHidden(tx, ty)) {
			return true;
		}
		return false;
	}

	// tile x to grid column, following the map wrap
	private static int toGridY(final int tx) {
		// With horizontal wrap and a view crossing the seam, tiles past the seam are shifted by
		// the map width. For example, width 64, scroll 60, tx 2 gives column 6.
		if (GameLogic.isWrappingX()
				&& DungeonRenderer.getScrollX() > DungeonRenderer.getMaxTileX()
				&& tx <= DungeonRenderer.getMaxTileX()) {
			return tx + GameLogic.getWidth()
					- DungeonRenderer.getScrollX();
		}
		return tx - DungeonRenderer.getScrollX();
	}

	// tile y to grid row, following the map wrap
	private static int toGridX(final int ty) {
		if (GameLogic.isWrappingY()
				&& DungeonRenderer.getScrollY() > DungeonRenderer.getMaxTileY()
				&& ty <= DungeonRenderer.getMaxTileY()) {
			return ty + GameLogic.getHeight()
					- DungeonRenderer.getScrollY();
		}
		return ty - DungeonRenderer.getScrollY();
	}

	private static boolean isBlockedTileAt(final int tx, final int ty) {
		final int x = toGridX(ty);
		final int y = toGridY(tx);
		if (x >= 0 && x < DungeonRenderer.getTilesDown() && y >= 0
				&& y < DungeonRenderer.getTilesAcross()) {
			return blockedTiles[x][y];
		}
		// Cells outside the visible grid count as blocked.
		return true;
	}

	public static void markBlocked(final int tx, final int ty) {
		final int x = toGridX(ty);
		final int y = toGridY(tx);
		if (x >= 0 && x < DungeonRenderer.getTilesDown() && y >= 0
				&& y < DungeonRenderer.getTilesAcross()) {
			blockedTiles[x][y] = true;
		}
	}

	private static void markVisited(final int tx, final int ty) {
		final int x = toGridX(ty);
		final int y = toGridY(tx);
		if (x >= 0 && x < DungeonRenderer.getTilesDown() && y >= 0
				&& y < DungeonRenderer.getTilesAcross()) {
			visitedTiles[x][y] = true;
		}
	}

	private static int getOccupant(final int tx, final int ty) {
		final int x = toGridX(ty);
		final int y = toGridY(tx);
		if (x >= 0 && x < DungeonRenderer.getTilesDown() && y >= 0
				&& y < DungeonRenderer.getTilesAcross()) {
			return tileOccupant[x][y];
		}
		// Cells outside the visible grid report no occupant.
		return -1;
	}

	private static int queueX(final int index) {
		return attackQueue[index] >> 16;
	}

	private static int queueY(final int index) {
		return attackQueue[index] & 0xFFFF;
	}

	private static void enqueueTile(final int tx, final int ty) {
		if (!queueLocked) {
			// tile x in the high 16 bits, tile y in the low 16 bits
			final int packed = tx << 16 | ty;
			// When the tile already appears ahead of queueHead, the queue is cut back to that
			// entry, so a loop in the player's path is dropped before the tile is appended again.
			for (int i = queueHead + 1; i < queueEnd; ++i) {
				if (attackQueue[i] == packed) {
					queueEnd = i;
					break;
				}
			}
			// The queue holds at most 250 entries, matching the array built in setupPhase. Further
			// tiles are ignored once it is full.
			if (queueEnd < 250) {
				attackQueue[queueEnd++] = packed;
			}
		}
	}

	public static int[] getPlayerShot(final int index) {
		return playerShots[index];
	}

	public static int[] getEnemyShot(final int index) {
		return enemyShots[index];
	}

	public static int getShotX(final int[] S) {
		return S[0];
	}

	public static int getShotY(final int[] S) {
		return S[1];
	}

	public static int getShotType(final int[] S) {
		return S[2];
	}

	public static int getShotDirection(final int[] S) {
		return S[4];
	}

	public static int getShotFrame(final int[] S) {
		return S[6];
	}

	public static int getShotTargetX(final int[] S) {
		return S[8];
	}

	public static int getShotTargetY(final int[] S) {
		return S[9];
	}

	// player shots store -(unit + 1) as owner
	private static int getSlotSourceIndex(final int[] S) {
		// Player shots store -(unit + 1) in field 7, so the player (unit 0) is stored as -1. For
		// example, -1 becomes 0 and -3 becomes 2. Enemy shots store the enemy index, which is 0 or
		// more, so this returns -1 for them.
		int n;
		if ((n = S[7]) < 0) {
			return -(n + 1);
		}
		return -1;
	}

	public static int getShotOwner(final int[] S) {
		int n;
		if ((n = S[7]) >= 0) {
			return n;
		}
		return -1;
	}

	public static boolean isSlotDisabled(final int[] S) {
		if (S[2] == 14) {
			return true;
		}
		return false;
	}

	public static boolean isSlotActive(final int[] S) {
		if (S[2] != -1) {
			return true;
		}
		return false;
	}

	private static int[] findFreeShotSlot() {
		int[] S = null;
		int n;
		// Round-robin search that starts after the last slot handed out, so freshly freed slots
		// are not reused at once. Returns null when all 20 enemy shot slots are busy.
		for (n = shotCursor + 1; n < 20; ++n) {
			final int[] shot;
			if (!isSlotActive(shot = enemyShots[n])) {
				S = shot;
				break;
			}
		}
		if (S == null) {
			for (n = 0; n < shotCursor; ++n) {
				final int[] shot;
				if (!isSlotActive(shot = enemyShots[n])) {
					S = shot;
					break;
				}
			}
		}
		// If both loops fail, n ends equal to shotCursor, so the cursor stays put.
		shotCursor = n;
		return S;
	}

	public static void updateProjectiles() {
		for (int i = 0; i < 12; ++i) {
			updateShot(playerShots[i], true);
		}
		for (int i = 0; i < 20; ++i) {
			updateShot(enemyShots[i], false);
		}
	}

	private static void updateShot(final int[] S,
			final boolean fromPlayer) {
		if (isSlotActive(S)) {
			// A frame value of -1 marks a diagonal shot that was spawned already pushed forward.
			// It skips one update so it is drawn once at its spawn point.
			if (S[6] == -1) {
				S[6] = 0;
				return;
			}
			// Shots that leave the visible window are freed by setting their type to -1.
			if (MathUtil.abs(GameLogic.deltaX(DungeonRenderer.getMinTileX(), S[0])) > DungeonRenderer
					.getHudOffsetX()
					|| MathUtil.abs(GameLogic.deltaY(DungeonRenderer.getMinTileY(), S[1])) > DungeonRenderer
							.getHudOffsetY()) {
				S[2] = -1;
				return;
			}
			final int n;
			// Type 4 moves toward a fixed target point at its stored angle. When it crosses the
			// target on either axis it snaps there and impacts.
			if ((n = S[2]) == 4) {
				final int ax = GameLogic.deltaX(S[8], S[0]);
				final int ay = GameLogic.deltaY(S[9], S[1]);
				final int angle = S[10];
				S[0] += S[5] * MathUtil.cos(angle) >> 16;
				S[1] -= S[5] * MathUtil.sin(angle) >> 16;
				final int ax2 = GameLogic.deltaX(S[8], S[0]);
				final int ay2 = GameLogic.deltaY(S[9], S[1]);
				if ((ax >= 0 && ax2 < 0) || (ax <= 0 && ax2 > 0)
						|| (ay >= 0 && ay2 < 0) || (ay <= 0 && ay2 > 0)) {
					S[0] = S[8];
					S[1] = S[9];
					hitTile(S, fromPlayer);
					impactShot(S, S[8], S[9], fromPlayer);
				}
				return;
			}
			S[6]++;
			if (n != 5 && n != 8 && n != 9 && n != 10
					&& n != 11 && n != 14) {
				final int angle = MathUtil.directionAngle(S[4]);
				// Movement is split into moveStep-sized pieces so collision runs every 2 px and
				// fast shots cannot skip a tile or enemy.
				for (int d = S[5]; d > 0; d -= UnitManager.moveStep) {
					// Stops the sub-steps once an impact has turned the shot into one of the
					// non-moving types.
					if ((isSlotActive(S) && S[2] != 5 && S[2] != 8
							&& S[2] != 9 && S[2] != 10 && S[2] != 7
							&& S[2] != 11 && S[2] != 14 ? 1 : 0) == 0) {
						return;
					}
					final int P = MathUtil.min(d, UnitManager.moveStep);
					S[0] += MathUtil.offsetX(P, angle);
					S[1] += MathUtil.offsetY(P, angle);
					hitTile(S, fromPlayer);
					if (fromPlayer && isSlotActive(S) && S[2] != 5) {
						final int x = S[0];
						final int y = S[1];
						// Player shots also test two points 21 px to each side, across their
						// direction, so they sweep a band about 42 px wide.
						final int x2 = x - 21;
						final int x3 = x + 21;
						final int y2 = y - 21;
						final int y3 = y + 21;
						hitEnemyAt(S, x, y);
						switch (S[4]) {
						case 0: {
							hitEnemyAt(S, x, y2);
							hitEnemyAt(S, x, y3);
							break;
						}
						case 1: {
							hitEnemyAt(S, x3, y2);
							hitEnemyAt(S, x2, y3);
							break;
						}
						case 2: {
							hitEnemyAt(S, x3, y);
							hitEnemyAt(S, x2, y);
							break;
						}
						case 3: {
							hitEnemyAt(S, x3, y3);
							hitEnemyAt(S, x2, y2);
							break;
						}
						case 4: {
							hitEnemyAt(S, x, y3);
							hitEnemyAt(S, x, y2);
							break;
						}
						case 5: {
							hitEnemyAt(S, x2, y3);
							hitEnemyAt(S, x3, y2);
							break;
						}
						case 6: {
							hitEnemyAt(S, x2, y);
							hitEnemyAt(S, x3, y);
							break;
						}
						case 7: {
							hitEnemyAt(S, x2, y2);
							hitEnemyAt(S, x3, y3);
							break;
						}
						}
					}
					if (isSlotActive(S) && S[2] != 5) {
						final int tx = GameLogic.toTileX(S[0]);
						final int ty = GameLogic.toTileY(S[1]);
						final int tile = GameLogic.getTile(tx, ty);
						if (GameLogic.isTileMarked(tx, ty)
								|| GameLogic.isTileFlagged(tx, ty)) {
							if (fromPlayer && GameLogic.isHazardTile(tile)) {
								if (GameLogic.getTileData(tx, ty) == 1) {
									GameLogic.clearTileAt(tx, ty);
								} else {
									GameLogic.setTileData(tx, ty, 1);
								}
							}
							impactShot(S, GameLogic.tileCenterX(tx),
									GameLogic.tileCenterY(ty), fromPlayer);
							applyTileToShot(S, tx, ty, fromPlayer);
						}
					}
				}
				return;
			}
			// Non-moving types (explosions and the like) live until their animation completes.
			if (DungeonRenderer.isAttackDone(n, S[6])) {
				S[2] = -1;
			}
		}
	}

	private static void hitTile(final int[] S, final boolean fromPlayer) {
		final int damage = S[3];
		for (int p = 0; p <= 0; ++p) {
			// A shot fired by the player itself never hurts the player. Other shots hit within 40
			// px (1600 = 40 squared).
			if (0 == getSlotSourceIndex(S)
					|| GameLogic.distanceSquared(units[0][0], units[0][1],
							S[0], S[1]) >= 1600) {
				continue;
			}
			if (!fromPlayer) {
				boolean trueDmg = false;
				int message = -1;
				switch (S[2]) {
				case 3: {
					message = 14;
					break;
				}
				case 4: {
					message = 13;
					trueDmg = true;
					break;
				}
				}
				final int dealt = dealDamage(0, damage, trueDmg, true);
				if (message != -1) {
					GameLogic.showPopup(message, dealt);
				}
			}
			impactShot(S, units[0][0], units[0][1], fromPlayer);
			break;
		}
		for (int k = 0; k < activeCount; ++k) {
			final int enemy;
			if (isEnemyAlive(enemy = activeEnemies[k])
					&& getShotOwner(S) != enemy && isMovable(enemy)
					&& GameLogic.distanceSquared(enemies[enemy][0],
							enemies[enemy][1], S[0], S[1]) < 1600) {
				if (fromPlayer) {
					if (enemies[enemy][3] == 5) {
						advanceFrame(enemy);
					} else {
						GameLogic.addScore(getSpriteSoundIndex(enemy));
					}
				}
				damageEnemy(enemy, damage);
				impactShot(S, enemies[enemy][0], enemies[enemy][1], fromPlayer);
				return;
			}
		}
	}

	private static void applyTileToShot(final int[] S, final int tx,
			final int ty, final boolean fromPlayer) {
		// Only the tile codes listed below stop the shot. Any other code lets it fly on.
		boolean b = true;
		switch (GameLogic.getTileCode(tx, ty)) {
		case 94:
		case 125:
		case 131: {
			GameLogic.clearTileCode(tx, ty);
			if (Notifier.isActive(12)
					&& (!Notifier.isActive(11)
							|| MathUtil.randomInt(2) == 0)) {
				Notifier.post(12);
			} else {
				Notifier.post(11);
			}
			GameLogic.showPopupOnce(18);
			break;
		}
		case 95:
		case 96:
		case 103:
		case 124:
		case 126:
		case 132: {
			break;
		}
		case 102:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 123:
		case 130: {
			// Only shots with a unit source trigger detonateBombs.
			if (getSlotSourceIndex(S) != -1) {
				GameLogic.detonateBombs(getSlotSourceIndex(S), true);
			}
			GameLogic.clearTileCode(tx, ty);
			GameLogic.showPopupOnce(19);
			break;
		}
		default: {
			b = false;
			break;
		}
		}
		if (b) {
			impactShot(S, GameLogic.tileCenterX(tx), GameLogic.tileCenterY(ty),
					fromPlayer);
		}
	}

	private static void hitEnemyAt(final int[] S, final int px,
			final int py) {
		if (S[2] != 5) {
			final int tx = GameLogic.toTileX(px);
			final int ty = GameLogic.toTileY(py);
			switch (GameLogic.getTileCode(tx, ty)) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				final int source;
				int d;
				if ((source = getSlotSourceIndex(S)) != -1) {
					int bonus;
					if ((bonus = playerStats[units[source][3]][4]) > 0
							&& (getFlags(source) & 0x2) != 0x0) {
						++bonus;
					}
					d = bonus;
					if (bonus > 0) {
						GameLogic.addScore(10);
					}
				} else {
					d = 1;
				}
				final int damage;
				// The tile's meta is treated as remaining hit points, and the tile is cleared once
				// it would go negative. For example, meta 2 with d 3 clears the tile.
				if ((damage = GameLogic.getTileMeta(tx,
						ty) - d) < 0) {
					GameLogic.clearTileCode(tx, ty);
				} else {
					GameLogic.setTileMeta(tx, ty, damage);
				}
				impactShot(S, GameLogic.tileCenterX(tx),
						GameLogic.tileCenterY(ty), true);
				break;
			}
			}
		}
	}

	private static void impactShot(final int[] S, final int px,
			final int py, final boolean fromPlayer) {
		// The impact turns the shot into its follow-up type. Types already in an impact state
		// return unchanged, so impact is idempotent.
		int nextType = 5;
		boolean area = false;
		switch (S[2]) {
		case 3:
		case 13: {
			nextType = 8;
			break;
		}
		case 4: {
			nextType = 9;
			break;
		}
		case 5:
		case 8:
		case 9:
		case 10:
		case 11:
		case 14: {
			return;
		}
		case 7:
		case 12: {
			nextType = 11;
			area = true;
			break;
		}
		}
		S[2] = nextType;
		S[6] = 0;
		// Type 11 is an area blast. It stays where the shot was, and the px and py arguments are
		// ignored.
		if (nextType != 11) {
			S[0] = px;
			S[1] = py;
		}
		if (area) {
			final int damage = S[3];
			int radius;
			// S[2] has just been set to nextType, which is 11 here, so the default radius of 128
			// px applies.
			switch (S[2]) {
			case 14: {
				radius = 96;
				break;
			}
			default: {
				radius = 128;
				break;
			}
			}
			if (fromPlayer) {
				for (int k = 0; k < activeCount; ++k) {
					final int enemy;
					if (isEnemyAlive(enemy = activeEnemies[k])
							&& getShotOwner(S) != enemy && isMovable(enemy)
							&& GameLogic.distanceSquared(enemies[enemy][0],
									enemies[enemy][1], S[0], S[1]) < radius * radius) {
						if (enemies[enemy][3] == 5) {
							advanceFrame(enemy);
						} else {
							GameLogic.addScore(getSpriteSoundIndex(enemy));
						}
						damageEnemy(enemy, damage);
					}
				}
			} else {
				for (int p = 0; p <= 0; ++p) {
					if (p != getSlotSourceIndex(S)
							&& GameLogic.distanceSquared(units[p][0], units[p][1],
									S[0], S[1]) < radius * radius) {
						// Only type 14 records whether the player was actually hurt. dealDamage
						// returns 0 while the game is reversed.
						final boolean hurt = dealDamage(p, damage, false, true) != 0;
						if (S[2] == 14) {
							attackedThisTurn |= hurt;
						}
					}
				}
			}
			// The blast also applies its effect to every tile in the square around it.
			final int minTx = GameLogic.toTileX(S[0] - radius);
			final int maxTx = GameLogic.toTileX(S[0] + radius);
			int ty = GameLogic.toTileY(S[1] - radius);
			final int maxTy = GameLogic.toTileY(S[1] + radius);
			for (; ty <= maxTy; ++ty) {
				for (int tx = minTx; tx <= maxTx; ++tx) {
					applyTileToShot(S, tx, ty, fromPlayer);
				}
			}
		}
	}

	public static void setupPhase(final int phase) {
		// Phase 17 allocates the enemy and shot pools, phase 24 the per-view grids and the path
		// follower, and phase 31 resets the health timers. Any failure only sets
		// Notifier.failureFlag.
		try {
			switch (phase) {
			case 17: {
				enemies = new int[50][13];
				for (int i = 0; i < 50; ++i) {
					enemies[i][3] = -1;
				}
				playerShots = new int[12][11];
				enemyShots = new int[20][11];
				for (int i = 0; i < 12; ++i) {
					playerShots[i][2] = -1;
				}
				for (int i = 0; i < 20; ++i) {
					enemyShots[i][2] = -1;
				}
				shotCandidates = new int[10];
				return;
			}
			case 24: {
				final int ty = DungeonRenderer.getTilesDown();
				final int tx = DungeonRenderer.getTilesAcross();
				blockedTiles = new boolean[ty][tx];
				visitedTiles = new boolean[ty][tx];
				tileOccupant = new int[ty][tx];
				unitGrid = new int[ty][tx];
				for (int i = 0; i < ty; ++i) {
					for (int j = 0; j < tx; ++j) {
						tileOccupant[i][j] = -1;
						unitGrid[i][j] = -1;
					}
				}
				// The active list never exceeds 50 entries or the number of visible tiles.
				activeEnemies = new int[activeCapacity = MathUtil.min(
						DungeonRenderer.getTilesDown() * DungeonRenderer.getTilesAcross(), 50)];
				// From level 8 on, outside bonus levels, there is a 30% chance that enemy slot 49
				// becomes the path follower and the tile queue is armed. Otherwise queueLocked
				// keeps enqueueTile a no-op.
				if (!GameLogic.isBonusLevel() && GameLogic.getLevel() >= 8
						&& MathUtil.randomInt(100) < 30) {
					queueLocked = false;
					initEnemy(49, 6, 0, 0, 0, 0);
					setEnemyTimer(49, 111);
					setEnemyAction(49, 4);
					attackQueue = new int[250];
					queueEnd = 0;
					queueHead = -1;
					bonusTimer = MathUtil.randomRange(800, 2400);
					return;
				}
				queueLocked = true;
				return;
			}
			case 31: {
				regenTimer = 0;
				resetHealthTimer();
				break;
			}
			}
		} catch (Exception e) {
			Notifier.failureFlag = 1;
		} catch (Throwable t) {
			Notifier.failureFlag = 1;
		}
	}

	public static void clearState() {
		enemies = null;
		enemyShots = null;
		playerShots = null;
		attackQueue = null;
		shotCandidates = null;
		activeEnemies = null;
		blockedTiles = null;
		visitedTiles = null;
		tileOccupant = null;
		unitGrid = null;
	}
}
