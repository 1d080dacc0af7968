/*
 * Runs the battle simulation for the party, the enemies, a boss, a trail-following thief, the tile
 * pathfinding and two shot pools, all kept as static state in int-array records read through fixed
 * field offsets. Setup runs in order: loadStatTables and setUnitSlots supply the stats and unit
 * records, then init steps 17, 24 and 31 build the pools, the view grids with the optional thief
 * and quest arrays, and the party speed and formation. updateTurn rebuilds the unit and
 * reservation grids and steps each unit. updateEnemies rebuilds the enemy and blocked grids from
 * the list collectActiveEnemies fills and steps each enemy by type. updateShots moves every shot
 * and resolves its hits through dealDamage, damageEnemy, explodeShot and applyBlast.
 */
package unnamed;

public class SkirmishBattle {

    // --------------------- STATS ---------------------

    public static short[][] playerStats;
    /**
     * Enemy stat rows are picked by getEnemyStatRow and read in columns 0 max health, 1 speed, 2
     * contact damage, 3 shot damage, 4 shot score, 5 bonus score and 6 melee score. playerStats
     * rows are picked by statRowOffset, and the getStat methods read its columns 0 to 12.
     */
    public static short[][] enemyStats;

    /**
     * Scratch list of up to 10 enemies near the walking unit. walkUnit fills it at the start of
     * each walk, and walkStep and stepFollower read it during that same walk, so it only describes
     * the current mover.
     */
    private static int[] nearbyEnemies;
    /**
     * Number of valid entries in nearbyEnemies. walkUnit resets it to 0 and stops adding at 10,
     * matching the array length set in init step 17.
     */
    private static int nearbyEnemyCount;

    // per unit: 0 x, 1 y, 2 direction, 3 kind, 4 state, 5 anim, 6 anim ticks, 7 health,
    // 8 target x, 9 target y, 10 target enemy, 11 flags, 12 follow x, 13 follow y,
    // 14 shot cooldown, 15 idle ticks
    private static int[][] unitStates;

    /**
     * Counts turns in updateTurn and is cleared once it passes 40. It drives the classic drain and
     * the quest regeneration, so both happen on every 41st call.
     */
    private static int regenTimer;
    /**
     * Leader health captured by resetHealthWatch. updateTurn compares the current leader health
     * with it once healthWatchTicks passes 160.
     */
    private static int savedHealth;
    /**
     * Turns since the last health watch reset. It also restarts on rotateParty and at init step
     * 31.
     */
    private static int healthWatchTicks;
    /**
     * Direction key last held in chooseDirection, or -1 when none is held. In the one-step turning
     * mode a direction equal to this value does not turn the unit again.
     */
    private static int turnHoldDir;
    /**
     * Counts turns with a single rotate key held in the rotate-and-thrust controls. The facing
     * changes when the count before incrementing is a multiple of 3.
     */
    private static int turnCount;
    /**
     * Formation read by updateFollowTarget. Values 0 and 1 have layouts, and any other value puts
     * every follower at angle 0 and distance 256.
     */
    private static int formation;
    /**
     * Speed of the slowest party member, computed at init step 31 in the quest. walkUnit uses it
     * for every unit in stages A and C in place of the speed it was passed.
     */
    private static int partySpeed;
    /**
     * Angle added to every formation slot in updateFollowTarget. updateTurn recomputes it in the
     * quest and otherwise leaves it unchanged.
     */
    private static int aimAngle;

    // per enemy: 0 x, 1 y, 2 direction, 3 type, 4 state, 5 anim, 6 anim ticks, 7 health,
    // 8 target x, 9 target y, 10 target unit, 11 level, 12 type specific value
    private static int[][] enemies;
    /**
     * Slot of the last allocEnemy result, so the next search starts just after it and hands slots
     * out round-robin. A failed search sets it to -1, which makes the next search start at slot 0.
     */
    private static int lastEnemySlot;
    /**
     * Indices of the enemies that updateEnemies, walkUnit and the shot code consider this turn.
     * collectActiveEnemies rebuilds it from all 100 slots.
     */
    private static int[] activeEnemies;
    /**
     * Number of valid entries in activeEnemies.
     */
    private static int activeEnemyCount;
    /**
     * Size of activeEnemies, equal to the view tile count capped at 100. addActiveEnemy stores an
     * index only while count plus one stays below this value.
     */
    private static int activeEnemyCapacity;

    /**
     * View-sized grids indexed [row][column] through viewRow and viewColumn. blockedGrid holds
     * tiles claimed by enemy destinations plus the view border, and updateEnemies clears it.
     * reservedGrid marks unit destinations and updateTurn clears it. enemyGrid and unitGrid hold
     * the enemy or unit index on each tile, or -1.
     */
    private static boolean[][] blockedGrid;
    private static boolean[][] reservedGrid;
    private static int[][] enemyGrid;
    private static int[][] unitGrid;

    /**
     * Enemy slot that the boss helpers use for position, health and state. Game.hasBoss decides
     * whether setEnemyState and checkShotHits treat this slot specially.
     */
    private static int bossIndex;
    /**
     * Counts up on each updateBoss call. setBossState sets it to a negative wait or to 0, the
     * default and wait states act once it reaches 0 again, and in state 18 it indexes the fall
     * offsets and triggers the request at 200.
     */
    private static int bossTimer;
    /**
     * Turns left before the boss enrages, with 0 meaning not running. startEnrageTimer only starts
     * it from 0, so a running countdown is never extended.
     */
    private static int enrageTimer;
    /**
     * While set, setBossState replaces every requested state except 18 with 17. The state 17
     * handler clears it again once its wait ends.
     */
    private static boolean enraged;
    /**
     * Boss x position when the slam landed. updateSlam spawns type 14 shots around it 20, 22 and
     * 24 ticks after slamTicks is cleared.
     */
    private static int slamX;
    /**
     * Ticks since the last slam landed, incremented by updateSlam on every boss update.
     */
    private static int slamTicks;
    /**
     * Set once any type 14 blast deals nonzero damage to a unit. While it is set, further type 14
     * shots skip their blast, so one slam hurts the party once until the next slam clears it.
     */
    private static boolean slamHitPlayer;
    /**
     * Shots fired so far in volley state 13 or 15, compared with volleyTarget to end the volley.
     */
    private static int volleyCount;
    /**
     * Shots that end the current volley: 3 or 4 for state 13 depending on the damage level, and 8
     * for state 15.
     */
    private static int volleyTarget;
    /**
     * Pose chosen by setBossState. Its tick counter restarts on every state change, and volleys
     * also restart it between shots.
     */
    private static int bossPose;
    /**
     * Body frame pair chosen by the boss states and moveBossStep. Changing either frame restarts
     * bossFrameTicks.
     */
    private static int bossFrameA;
    private static int bossFrameB;
    /**
     * Ticks in the current pose. The volley states reset it after each shot so the pose replays.
     */
    private static int bossPoseTicks;
    /**
     * Ticks since either boss frame last changed. State 2 and moveBossStep index the y offset
     * tables with it.
     */
    private static int bossFrameTicks;
    /**
     * Total boss updates, which only counts up.
     */
    private static int bossTicks;
    /**
     * Head offset from the body on a 192 pixel arm at bossSwayAngle, set by updateBossSway.
     */
    private static int bossSwayX;
    private static int bossSwayY;
    /**
     * Extra head y from the bob tables, added to the head y only. Every state change resets it to
     * 0.
     */
    private static int bossBob;
    /**
     * Head offset that eases toward bossOffsetXTarget by 3 per turn within -32 to 32, in
     * updateBossSegments.
     */
    private static int bossOffsetX;
    /**
     * Target for bossOffsetX, set to 32 or -32 by pickBossOffset and state 0, and to 0 on other
     * state changes.
     */
    private static int bossOffsetXTarget;
    private static int bossOffsetY;
    private static int bossOffsetYTarget;
    /**
     * Arm angle for the head sway. The default state keeps it within 220 to 292 and leans it
     * toward the leader by 4 per turn.
     */
    private static int bossSwayAngle;
    /**
     * Direction the head faces. updateBossFacing gives 1, 2 or 3 from the sideways offset, and
     * faceBossToLeader gives any of the 8 directions.
     */
    private static int bossFacing;
    /**
     * Head angle that turns toward bossFacing by at most 21 per turn and bends the neck curve.
     */
    private static int bossHeadAngle;
    /**
     * Seven neck segment offsets from the boss position, stored as x,y pairs in 14 ints and
     * recomputed on every boss update.
     */
    private static int[] bossSegments;

    /**
     * Tiles the leader walked, packed as x shifted left 16 bits OR y, with up to 250 entries. The
     * thief follows this trail forward and later runs back along it.
     */
    private static int[] thiefPath;
    /**
     * When true, recordThiefPath ignores new tiles. It is true from the start when no thief was
     * created, and it is set when the thief begins its steal.
     */
    private static boolean thiefPathClosed;
    /**
     * Turns the hidden thief still waits before it appears.
     */
    private static int thiefTimer;
    /**
     * Entries used in thiefPath. recordThiefPath cuts it back when the leader revisits a tile.
     */
    private static int thiefPathLength;
    /**
     * The thief's position in thiefPath. It starts at -1 while hidden, so loop cutting can reach
     * entry 0, and is set to 1 when the thief appears at entry 0.
     */
    private static int thiefPathIndex;

    // per path: 0 length, 1 position, 2 reversed, then x/y pairs
    private static int[][] paths;
    /**
     * Width of the A* arrays, equal to the view tile width. A node index is viewRow times this
     * plus viewColumn.
     */
    private static int pathGridWidth;
    private static int pathGridHeight;
    /**
     * Number of A* nodes. findPath only runs when the start node falls inside 0 to this size.
     */
    private static int pathGridSize;
    /**
     * A* searches run this turn. updateTurn clears it and followPath only searches while it is
     * below 1, so at most one follower searches per turn.
     */
    private static int pathSearches;
    /**
     * Lowest heuristic seen in the current search, with bestCost breaking ties. bestTileX and
     * bestTileY are where findPath ends when the goal can't be reached.
     */
    private static int bestHeuristic;
    private static int bestCost;
    private static int bestTileX;
    private static int bestTileY;
    /**
     * Per-node A* data: closed flag, cost from the start, heuristic, total cost and the parent
     * tile. A straight step costs 100 and a diagonal step 141.
     */
    private static boolean[] closedNodes;
    private static int[] costFromStart;
    private static int[] heuristic;
    private static int[] totalCost;
    private static int[] parentX;
    private static int[] parentY;

    /**
     * Pixels a flying shot moves between collision checks. updateShot splits each shot's speed
     * into slices of this size.
     */
    private static int shotStep = 2;
    // per shot: 0 x, 1 y, 2 type, 3 damage, 4 direction, 5 speed, 6 ticks, 7 owner,
    // 8 target x, 9 target y, 10 angle
    private static int[][] enemyShots;
    /**
     * Shot pools of 12 player slots and 20 enemy slots, using the field layout above. Type -1
     * marks a free slot.
     */
    private static int[][] playerShots;
    /**
     * Round-robin cursor for allocEnemyShot.
     */
    private static int lastEnemyShotSlot;
    /**
     * Slot allocPlayerShot last returned. Outside the quest and the alt game, tryShoot waits on
     * the shot in this slot.
     */
    private static int lastPlayerShotSlot;

    /**
     * Values returned by getEnemyHitValue, indexed by the low byte of a type 5 enemy's field 12
     * modulo 8. advanceHitCounter steps through them.
     */
    public static final int[] HIT_SEQUENCE = {1, 2, 1, 4, 2, 6, 2, 8};

    public static void loadStatTables() {
        // The getters read player columns 0 to 12 and enemy columns 0 to 6. Any stat getter,
        // createUnitState or init step 31 needs these tables loaded first.
        playerStats = ResourceIndex.getShortMatrix("/playerstats.bin", 13, true);
        enemyStats = ResourceIndex.getShortMatrix("/enemystats.bin", 7, true);
    }

    public static void freeStatTables() {
        // After this call the stat getters and every unit accessor fail until loadStatTables and
        // setUnitSlots run again.
        playerStats = null;
        enemyStats = null;
        unitStates = null;
    }

    public static void resetTurnHold() {
        // Clears any held turn so the next direction press counts as fresh in chooseDirection.
        turnHoldDir = -1;
        turnCount = 0;
    }

    // --------------------- RECORD ACCESSORS ---------------------

    private static int getCurX(int[] unitState) {
        return unitState[0];
    }

    private static void setCurX(int[] unitState, int v) {
        // Position setters store the x wrapped by Game.wrapPixelX, and setCurY does the same with
        // Game.wrapPixelY. The getters return the stored value as is.
        unitState[0] = Game.wrapPixelX(v);
    }

    private static int getCurY(int[] unitState) {
        return unitState[1];
    }

    private static void setCurY(int[] unitState, int v) {
        unitState[1] = Game.wrapPixelY(v);
    }

    private static int getDirection(int[] unitState) {
        return unitState[2];
    }

    private static void setDirection(int[] unitState, int v) {
        unitState[2] = v;
    }

    private static int getKind(int[] unitState) {
        return unitState[3];
    }

    private static void setKind(int[] unitState, int v) {
        unitState[3] = v;
    }

    private static int getState(int[] unitState) {
        return unitState[4];
    }

    private static void setState(int[] unitState, int v) {
        unitState[4] = v;
    }

    private static int getAnimFrame(int[] unitState) {
        return unitState[5];
    }

    private static void setAnimFrame(int[] unitState, int v) {
        // Changing the frame restarts its tick count at 0. Setting the same frame keeps the count
        // running, so callers can set it every turn without resetting the animation.
        if (unitState[5] != v) {
            unitState[5] = v;
            setProgress(unitState, 0);
        }
    }

    private static int getProgress(int[] unitState) {
        return unitState[6];
    }

    private static void setProgress(int[] unitState, int v) {
        unitState[6] = v;
    }

    private static int getHealth(int[] unitState) {
        return unitState[7];
    }

    public static void setHealth(int[] unitState, int v) {
        unitState[7] = v;
    }

    private static int getTargetX(int[] unitState) {
        return unitState[8];
    }

    private static void setTargetX(int[] unitState, int v) {
        unitState[8] = v;
    }

    private static int getTargetY(int[] unitState) {
        return unitState[9];
    }

    private static void setTargetY(int[] unitState, int v) {
        unitState[9] = v;
    }

    private static int getTargetIndex(int[] unitState) {
        return unitState[10];
    }

    private static void setTargetIndex(int[] unitState, int v) {
        unitState[10] = v;
    }

    public static boolean isAtTarget(int[] unitState) {
        // A record counts as arrived only when both pixel coordinates match exactly.
        // advanceMovement's snap makes exact arrival reachable.
        return getCurX(unitState) == getTargetX(unitState)
                && getCurY(unitState) == getTargetY(unitState);
    }

    /** Moves the record towards its target and returns the distance actually covered. */
    private static int advanceMovement(int[] unitState, int speed) {
        // Moves a unit or enemy record one step of speed pixels toward its target and returns the
        // pixels covered. It returns the full speed unless the step overshoots, in which case it
        // returns the distance to the target. Walk loops subtract the result from their remaining
        // budget.
        int distanceCovered = speed;

        int curX = getCurX(unitState);
        int curY = getCurY(unitState);

        int targetX = getTargetX(unitState);
        int targetY = getTargetY(unitState);

        int deltaX = Game.deltaX(targetX, curX);
        int deltaY = Game.deltaY(targetY, curY);

        // The heading comes from atan2Approx of the x and y deltas, and the >>16 scales MathUtil's
        // sine and cosine products down to pixels.
        int targetDir = MathUtil.atan2Approx(deltaX, deltaY);

        int nextX = curX + (MathUtil.sin(targetDir) * speed >> 16);
        int nextY = curY + (MathUtil.cos(targetDir) * speed >> 16);

        int postDeltaX = Game.deltaX(targetX, nextX);
        int postDeltaY = Game.deltaY(targetY, nextY);

        // An overshoot is a sign change, or a move away from zero, on either axis. Example: a
        // target 10 px to the right with speed 16 gives postDeltaX -6, so the record snaps onto
        // the target and reports 10 covered.
        if ((deltaX >= 0 && postDeltaX < 0)
                || (deltaX <= 0 && postDeltaX > 0)
                || (deltaY >= 0 && postDeltaY < 0)
                || (deltaY <= 0 && postDeltaY > 0)) {
            // overshot: snap onto the target
            nextX = targetX;
            nextY = targetY;
            // Reporting the straight-line distance to the target lets callers keep the rest of
            // their speed for the next tile in the same turn.
            distanceCovered = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        setCurX(unitState, nextX);
        setCurY(unitState, nextY);

        return distanceCovered;
    }

    // --------------------- UNITS ---------------------

    public static int[] getUnitSlot(int index) {
        // Returns the live record, so writes through it change the unit directly.
        return unitStates[index];
    }

    public static void setUnitSlots(int[][] slots) {
        // The array is held by reference, and rotateParty reorders its entries in place.
        unitStates = slots;
    }

    public static int heroSlot() {
        // Slot 0 holds the leader, and rotateParty moves records so the next unit lands there.
        return 0;
    }

    public static int archerSlot() {
        // Slots 1 to 3 are formation positions for updateFollowTarget. rotateParty cycles records
        // through them, so a slot does not fix a unit kind.
        return 1;
    }

    public static int rogueSlot() {
        return 2;
    }

    public static int mageSlot() {
        return 3;
    }

    /** Rotates the party so that the next unit becomes the leader. */
    public static void rotateParty() {
        // Moves every party record, together with its shot slot and path buffer, one slot down and
        // puts the old leader last. Outside the quest the call does nothing.
        if (Game.isQuestMode()) {
            // A leader in state 0 becomes a follower (state 3) before leaving slot 0. After the
            // shift, a new leader in state 3 becomes 0, and other states carry over unchanged.
            if (getUnitState(0) == 0) {
                setUnitState(0, 3);
            }

            // The old leader's path is emptied and its target snapped to its current tile, so it
            // starts as a follower without a stale destination.
            resetPath(0, true);

            setUnitTargetX(0, Game.pixelFromTileX(getUnitTileX(0)));
            setUnitTargetY(0, Game.pixelFromTileY(getUnitTileY(0)));

            // Records, shot slots and path buffers rotate together so each unit keeps its own shot
            // and path. With four units, slots A,B,C,D become B,C,D,A. Only the first getUnitCount
            // shot slots move.
            int[] oldSlot = unitStates[0];
            int[] oldShot = playerShots[0];
            int[] oldPath = paths[0];

            for (int nextIndex = 0; nextIndex + 1 < getUnitCount(); nextIndex++) {
                unitStates[nextIndex] = unitStates[nextIndex + 1];
                playerShots[nextIndex] = playerShots[nextIndex + 1];
                paths[nextIndex] = paths[nextIndex + 1];
            }

            unitStates[getUnitCount() - 1] = oldSlot;
            playerShots[getUnitCount() - 1] = oldShot;
            paths[getUnitCount() - 1] = oldPath;

            if (getUnitState(0) == 3) {
                setUnitState(0, 0);
            }

            // Music is chosen by the kind of the new leader.
            Game.playMusic(getUnitKind(heroSlot()));

            // Restarts the health watch from the new leader's health, so the next loss check
            // measures that unit.
            resetHealthWatch();

            LevelRenderer.invalidateHud();
        }
    }

    public static int getUnitCount() {
        // Stages A and C use four records. Every other stage uses slot 0 only, so loops over units
        // touch just the leader.
        if (!Game.isStageA() && !Game.isStageC()) {
            return 1;
        }
        return 4;
    }

    public static int getUnitCurX(int index) {
        return getCurX(getUnitSlot(index));
    }

    public static void setUnitCurX(int index, int v) {
        setCurX(getUnitSlot(index), v);
    }

    public static int getUnitTileX(int index) {
        // Tile coordinates come from the stored pixel position through Game.tileFromPixelX.
        return Game.tileFromPixelX(getUnitCurX(index));
    }

    public static int getUnitCurY(int index) {
        return getCurY(getUnitSlot(index));
    }

    public static void setUnitCurY(int index, int v) {
        setCurY(getUnitSlot(index), v);
    }

    public static int getUnitTileY(int index) {
        return Game.tileFromPixelY(getUnitCurY(index));
    }

    public static int getUnitDirection(int index) {
        return getDirection(getUnitSlot(index));
    }

    public static void setUnitDirection(int index, int v) {
        setDirection(getUnitSlot(index), v);
    }

    public static int getUnitKind(int index) {
        return getKind(getUnitSlot(index));
    }

    public static int getUnitAnim(int index) {
        return getAnimFrame(getUnitSlot(index));
    }

    public static void setUnitAnim(int index, int v) {
        // Same rule as setAnimFrame: the tick count restarts only when the frame changes.
        if (getAnimFrame(getUnitSlot(index)) != v) {
            setAnimFrame(getUnitSlot(index), v);
            setProgress(getUnitSlot(index), 0);
        }
    }

    public static int getUnitAnimTicks(int index) {
        return getProgress(getUnitSlot(index));
    }

    public static void setUnitAnimTicks(int index, int v) {
        setProgress(getUnitSlot(index), v);
    }

    public static int getUnitHealth(int index) {
        return getHealth(getUnitSlot(index));
    }

    public static void setUnitHealth(int index, int v) {
        setHealth(getUnitSlot(index), v);
    }

    public static int getUnitTargetX(int index) {
        return getTargetX(getUnitSlot(index));
    }

    public static void setUnitTargetX(int index, int v) {
        setTargetX(getUnitSlot(index), v);
    }

    public static int getUnitTargetY(int index) {
        return getTargetY(getUnitSlot(index));
    }

    public static void setUnitTargetY(int index, int v) {
        setTargetY(getUnitSlot(index), v);
    }

    public static int getUnitTargetIndex(int index) {
        return getTargetIndex(getUnitSlot(index));
    }

    public static void setUnitTargetIndex(int index, int v) {
        setTargetIndex(getUnitSlot(index), v);
    }

    public static int getUnitFlags(int index) {
        // Upgrade bits read by the stat getters: 1 speed, 2 shot and tile damage, 4 shot speed, 8
        // charge damage, 0x10 melee and wall damage, 0x20 armor. The thief's steal removes one of
        // them.
        return getUnitSlot(index)[11];
    }

    public static void addUnitFlags(int index, int v) {
        // Each flag change invalidates the HUD.
        getUnitSlot(index)[11] |= v;
        LevelRenderer.invalidateHud();
    }

    public static void removeUnitFlags(int index, int v) {
        getUnitSlot(index)[11] &= ~v;
        LevelRenderer.invalidateHud();
    }

    public static int getUnitFollowX(int index) {
        return getUnitSlot(index)[12];
    }

    public static void setUnitFollowX(int index, int v) {
        getUnitSlot(index)[12] = v;
    }

    public static int getUnitFollowY(int index) {
        return getUnitSlot(index)[13];
    }

    public static void setUnitFollowY(int index, int v) {
        getUnitSlot(index)[13] = v;
    }

    public static int getUnitShotCooldown(int index) {
        return getUnitSlot(index)[14];
    }

    public static void setUnitShotCooldown(int index, int v) {
        getUnitSlot(index)[14] = v;
    }

    public static int getUnitIdleTicks(int index) {
        return getUnitSlot(index)[15];
    }

    public static void setUnitIdleTicks(int index, int v) {
        getUnitSlot(index)[15] = v;
    }

    // --------------------- UNIT STATS ---------------------

    private static int statRowOffset(int kind) {
        // Rows 0 to 3 hold the per-kind stats outside the quest and the alt game, and rows 4 to 7
        // hold them inside those modes.
        if (!Game.isQuestMode() && !Game.isAltMode()) {
            // Example: kind 2 reads row 2 in the classic game and row 6 in the quest.
            return kind;
        }
        return 4 + kind;
    }

    public static int getStatSpeed(int index) {
        // Flag 1 switches from speed column 1 to the upgraded column 2.
        return playerStats[statRowOffset(getUnitKind(index))][(getUnitFlags(index) & 1) != 0 ? 2 : 1];
    }

    public static int getStatShotDamage(int index) {
        // Flag 2 adds 1 to the shot damage in column 3.
        return playerStats[statRowOffset(getUnitKind(index))][3] + ((getUnitFlags(index) & 2) != 0 ? 1 : 0);
    }

    public static int getStatTileDamage(int index) {
        // Flag 2 adds 1 only when the base tile damage is positive, so a kind with no tile damage
        // gains none. Example: base 2 with flag 2 gives 3, and base 0 stays 0.
        int bonus = playerStats[statRowOffset(getUnitKind(index))][4];
        if (bonus > 0 && (getUnitFlags(index) & 2) != 0) {
            bonus++;
        }
        return bonus;
    }

    public static int getStatShotSpeed(int index) {
        // Flag 4 switches shot speed from column 5 to column 6.
        return playerStats[statRowOffset(getUnitKind(index))][(getUnitFlags(index) & 4) != 0 ? 6 : 5];
    }

    public static int getUnitShotDelay(int index) {
        // Turns between shots for each kind. tryShoot stores this into the shot cooldown and
        // tryAutoAttack compares it with the idle ticks. Unknown kinds get 0.
        switch (getUnitKind(index)) {
            case 0:
                return 13;
            case 1:
                return 24;
            case 2:
                return 24;
            case 3:
                return 22;
            default:
                return 0;
        }
    }

    public static int getStatChargeDamage(int index) {
        // Flag 8 adds 1 to the charge damage in column 7.
        return playerStats[statRowOffset(getUnitKind(index))][7] + ((getUnitFlags(index) & 8) != 0 ? 1 : 0);
    }

    public static int getStatChargeTileDamage(int index) {
        // Flag 8 adds 1 only when the base charge tile damage is positive, following the same rule
        // as getStatTileDamage.
        int bonus = playerStats[statRowOffset(getUnitKind(index))][8];
        if (bonus > 0 && (getUnitFlags(index) & 8) != 0) {
            bonus++;
        }
        return bonus;
    }

    public static int getStatMeleeDamage(int index) {
        // Flag 0x10 adds 1 to the melee damage in column 9, which updateUnit applies on a melee
        // hit.
        return playerStats[statRowOffset(getUnitKind(index))][9] + ((getUnitFlags(index) & 0x10) != 0 ? 1 : 0);
    }

    public static int getStatWallDamage(int index) {
        // Flag 0x10 adds 1 only to a positive wall damage. onTileEnter uses this value to wear
        // generator tiles down.
        int bonus = playerStats[statRowOffset(getUnitKind(index))][10];
        if (bonus > 0 && (getUnitFlags(index) & 0x10) != 0) {
            bonus++;
        }
        return bonus;
    }

    public static int getStatArmor(int index) {
        // Armor is a percentage that dealDamage subtracts from 100. Flag 0x20 switches it from
        // column 11 to column 12.
        return playerStats[statRowOffset(getUnitKind(index))][(getUnitFlags(index) & 0x20) != 0 ? 12 : 11];
    }

    public static int getStatMaxHealth(int index) {
        // Max health has no upgrade flag. It caps healing outside the classic game and sets the 20
        // percent low-health line.
        return playerStats[statRowOffset(getUnitKind(index))][0];
    }

    public static int getUnitShotType(int index) {
        // Shot types 0 to 3 follow the kind directly, and any other kind gets -1.
        switch (getUnitKind(index)) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                // Kind 3 fires type 12 while charging in the quest, and type 12 bursts into a
                // blast on impact.
                if (Game.isQuestMode() && Game.isCharging()) {
                    return 12;
                }
                return 3;
            default:
                return -1;
        }
    }

    public static int getUnitState(int index) {
        return getState(getUnitSlot(index));
    }

    public static void setUnitState(int index, int mode) {
        // Setting the current mode again does nothing, so the animation keeps running. Mode 1 is
        // entered by fireShot, mode 2 on melee contact, and mode 3 is the follower default.
        if (getUnitState(index) != mode) {
            getUnitState(index);
            int anim = 0;

            // -1 means the slot's default mode: 0 for the leader slot and 3 for followers.
            if (mode == -1) {
                mode = index == heroSlot() ? 0 : 3;
            }

            // Mode 1 ends on animation 3 and mode 2 on animation 2, and both call Game.resetTicks.
            // Every other mode uses animation 0.
            switch (mode) {
                case 1:
                    setUnitAnim(index, anim);
                    anim = 3;
                    Game.resetTicks();
                    break;
                case 2:
                    setUnitAnim(index, anim);
                    anim = 2;
                    Game.resetTicks();
                    break;
                default:
                    break;
            }

            // The state is stored first and the final animation afterwards, so the tick count
            // restarts whenever the animation differs.
            setState(getUnitSlot(index), mode);
            setUnitAnim(index, anim);
        }
    }

    public static boolean isUnitAtTarget(int index) {
        return isAtTarget(getUnitSlot(index));
    }

    private static void resetHealthWatch() {
        // Captures the leader's health and restarts the watch count, so updateTurn's loss check
        // measures from this moment.
        savedHealth = getUnitHealth(heroSlot());
        healthWatchTicks = 0;
    }

    public static int dealDamage(int targetIndex, int damage, boolean ignoreArmor, boolean splash, boolean feedback) {
        // In the quest only the leader takes damage, and a kind 1 leader takes none while
        // charging. In god mode nothing takes damage. These cases return 0.
        if (Game.isQuestMode() && (targetIndex != heroSlot() || Game.isCharging() && getUnitKind(targetIndex) == 1)
                || Game.isGodMode()) {
            return 0;
        }

        if (!ignoreArmor) {
            // Armor reduces damage as a percentage. Example: armor 25 leaves 75 percent.
            int percentTaken = 100 - getStatArmor(targetIndex);

            // Splash on a kind 1 in the quest takes a flat 50 percent, whatever the armor.
            if (Game.isQuestMode() && getUnitKind(targetIndex) == 1 && splash) {
                percentTaken = 50;
            }

            // Rounds to the nearest point. Example: 75 percent of 10 gives (750 + 50) / 100 = 8.
            int reducedDamage = (percentTaken * damage + 50) / 100;

            // With the armor upgrade, a hit that armor did not reduce still loses 1. Example: 95
            // percent of 3 gives (285 + 50) / 100 = 3, unchanged, so 2 is applied.
            if ((getUnitFlags(targetIndex) & 0x20) != 0 && damage == reducedDamage) {
                damage--;
            } else {
                damage = reducedDamage;
            }
        }

        // While Game.isCharging reports, health is clamped to at least 10 after the hit. Otherwise
        // it is clamped to at least 0.
        int minHealth = 0;
        if (Game.isCharging()) {
            minHealth = 10;
        }

        int oldHealth = getUnitHealth(targetIndex);
        setUnitHealth(targetIndex, MathUtil.max(getUnitHealth(targetIndex) - damage, minHealth));

        // Low health is 20 percent of max. Example: with max 500 the line is 100, so a hit from
        // 120 to 90 plays a warning once, and later hits below the line stay silent.
        int lowHealth = getStatMaxHealth(targetIndex) * 20 / 100;

        if (oldHealth > lowHealth && getUnitHealth(targetIndex) <= lowHealth) {
            // Sound 9 is used if it is loaded and either sound 10 is not loaded or a coin flip
            // picks it. Otherwise sound 10 plays.
            if (GameScreen.isSoundLoaded(9) && (!GameScreen.isSoundLoaded(10) || MathUtil.randint(2) == 0)) {
                GameScreen.playSound(9);
            } else {
                GameScreen.playSound(10);
            }
        }

        if (feedback) {
            // Feedback is a vibration and a hit sound, with sound 17 for kind 1 and 16 for every
            // other kind.
            GameScreen.vibrate(200);
            if (getUnitKind(targetIndex) == 1) {
                GameScreen.playSound(17);
            } else {
                GameScreen.playSound(16);
            }
        }

        LevelRenderer.invalidateHud();

        // The returned value is the damage after armor and before the health floor. Callers pass
        // it to Game.tryUnlock as the amount dealt.
        return damage;
    }

    public static void resetAllUnitHealth() {
        // Sets every active unit to its max health from the current mode's stat row.
        for (int index = 0; index < getUnitCount(); index++) {
            setUnitHealth(index, getStatMaxHealth(index));
        }
    }

    public static void addUnitHealth(int index, int health) {
        // The classic game does not cap healing at max health.
        if (Game.isClassicMode()) {
            setUnitHealth(index, getUnitHealth(index) + health);
        } else {
            // Elsewhere healing stops at max health. Example: 450 of 500 plus 100 gives 500.
            setUnitHealth(index, MathUtil.min(getUnitHealth(index) + health, getStatMaxHealth(index)));
        }

        LevelRenderer.invalidateHud();
    }

    private static void moveUnitTo(int index, int targetTileX, int targetTileY, int direction) {
        // Sets the unit's pixel target to the tile and reserves the tile in reservedGrid.
        setUnitTargetX(index, Game.pixelFromTileX(targetTileX));
        setUnitTargetY(index, Game.pixelFromTileY(targetTileY));

        // A direction of -1 means face the target, computed from the deltas with y negated as
        // atan2Approx expects. If the unit is already at its target, the facing is left as it was.
        if (direction == -1 && (getUnitCurX(index) != getUnitTargetX(index) || getUnitCurY(index) != getUnitTargetY(index))) {
            direction = MathUtil.angleToDirection(MathUtil.atan2Approx(Game.deltaX(getUnitTargetX(index), getUnitCurX(index)),
                    -Game.deltaY(getUnitTargetY(index), getUnitCurY(index))));
        }

        if (direction != -1) {
            setUnitDirection(index, direction);
        }

        setReserved(targetTileX, targetTileY, true);
    }

    private static boolean canUnitEnter(int index, int tileX, int tileY) {
        // A unit may enter a tile only when none of the map checks block it and unitGrid shows no
        // other unit there. The unit's own tile stays enterable. Straight tracing and A* both use
        // this test.
        return !Game.isTileBlocked(tileX, tileY)
                && !Game.isTileHidden(tileX, tileY)
                && !Game.isObjectSolid(tileX, tileY)
                && !Game.isMetaFlagC(tileX, tileY)
                && (getUnitAt(tileX, tileY) == -1 || getUnitAt(tileX, tileY) == index)
                && !Game.isMetaFlagE(tileX, tileY);
    }

    public static int[] createUnitState(int kind) {
        // A new 16-field record of the given kind at full health from the current mode's stat row.
        // Every other field starts at 0, which means state 0, direction 0 and no flags.
        int[] state = new int[16];
        state[3] = kind;
        state[7] = playerStats[statRowOffset(kind)][0];
        return state;
    }

    public static void spawnUnit(int index, int tileX, int tileY, int direction) {
        // Places the unit on the tile with its target equal to its position, then resets its state
        // to the slot default.
        setUnitCurX(index, Game.pixelFromTileX(tileX));
        setUnitCurY(index, Game.pixelFromTileY(tileY));
        moveUnitTo(index, tileX, tileY, direction);
        setUnitState(index, -1);

        // spawn effect at the unit's position
        int[] effect = allocEnemyShot();

        // The spawn effect is a type 10 shot taken from the enemy pool. If all 20 slots are busy,
        // no effect appears and the spawn still happens.
        if (effect != null) {
            setShotX(effect, getUnitCurX(index));
            setShotY(effect, getUnitCurY(index));
            setShotType(effect, 10);
            setShotTicks(effect, 0);
        }
    }

    // --------------------- TURN UPDATE ---------------------

    public static void updateTurn(int heldKeys, int pressedKeys) {
        // Runs one party turn. Timers and mode effects come first, then the grid rebuild, then the
        // potion key, then each unit's update, so every unit sees this turn's occupancy. Clearing
        // pathSearches lets the first follower that needs it run one A* search this turn.
        pathSearches = 0;

        regenTimer++;
        healthWatchTicks++;

        if (Game.isClassicMode()) {
            // The counter passes 40 on every 41st tick. The classic game then drains the leader by
            // 1, ignoring armor and without feedback.
            if (regenTimer > 40) {
                regenTimer = 0;
                dealDamage(heroSlot(), 1, true, false, false);
            }
        } else if (Game.isQuestMode()) {
            if (regenTimer > 40) {
                regenTimer = 0;
                // Followers regain 1 percent of max health every 41 turns, and the leader regains
                // none. Example: max 450 gives 4 by integer division.
                for (int index = 0; index < getUnitCount(); index++) {
                    if (index != heroSlot()) {
                        addUnitHealth(index, getStatMaxHealth(index) / 100);
                    }
                }
            }

            // Against a type 7 or 8 boss in stage C, aimAngle points from the leader to the boss.
            // updateFollowTarget then turns the whole formation toward it.
            if (Game.isStageC() && (getEnemyType(getBossIndex()) == 7 || getEnemyType(getBossIndex()) == 8)) {
                aimAngle = MathUtil.atan2Approx(Game.deltaX(getEnemyX(getBossIndex()), getUnitCurX(heroSlot())),
                        -Game.deltaY(getEnemyY(getBossIndex()), getUnitCurY(heroSlot())));
            } else {
                aimAngle = 0;
            }
        }

        // Outside stage C, every 161 turns a leader health loss of more than 100 since the last
        // check (200 in the classic game) plays sound 13. The watch restarts either way.
        if (!Game.isStageC() && healthWatchTicks > 160) {
            int healthLossLimit = Game.isClassicMode() ? 200 : 100;

            if (savedHealth - getUnitHealth(heroSlot()) > healthLossLimit) {
                GameScreen.playSound(13);
            }

            resetHealthWatch();
        }

        // The grids hold positions as of the start of this call. Units moving later in the loop do
        // not update them.
        for (int y = 0; y < LevelRenderer.getViewTilesHigh(); y++) {
            for (int x = 0; x < LevelRenderer.getViewTilesWide(); x++) {
                reservedGrid[y][x] = false;
                unitGrid[y][x] = -1;
            }
        }

        // Each unit marks its tile in unitGrid, and followers also reserve the tile they are
        // walking to.
        for (int index = 0; index < getUnitCount(); index++) {
            setUnitAt(getUnitTileX(index), getUnitTileY(index), index);

            if (index != heroSlot()) {
                setReserved(Game.tileFromPixelX(getUnitTargetX(index)), Game.tileFromPixelY(getUnitTargetY(index)), true);
            }
        }

        // Key bit 0x80 spends one potion to call Game.potionBlast. Without potions, it queues event
        // 23 instead.
        if ((pressedKeys & 0x80) != 0) {
            Game.resetTicks();
            if (Game.getPotions() > 0) {
                Game.potionBlast(heroSlot(), false);
                Game.setPotions(Game.getPotions() - 1);
            } else {
                Game.queueEvent(23);
            }
        }

        // Units update in slot order, so the leader moves before the followers compute their
        // formation points from its new position.
        for (int unitIndex = 0; unitIndex < getUnitCount(); unitIndex++) {
            updateUnit(unitIndex, heldKeys, pressedKeys);
        }
    }

    private static void updateUnit(int unitIndex, int heldKeys, int pressedKeys) {
        // Animation ticks advance once per turn for every unit, whatever its state.
        setUnitAnimTicks(unitIndex, getUnitAnimTicks(unitIndex) + 1);

        int oldX = getUnitCurX(unitIndex);
        int oldY = getUnitCurY(unitIndex);

        // In states 0 and 1, moveAndAttack chooses the hero's direction.
        if (unitIndex == heroSlot() && getUnitState(unitIndex) != 0 && getUnitState(unitIndex) != 1) {
            // For the leader in states other than 0 and 1, chooseDirection still runs so the
            // facing and turn counters follow the keys.
            chooseDirection(unitIndex, heldKeys);
        }

        if (Game.isQuestMode() || Game.isAltMode()) {
            // The shot cooldown only counts down in the quest or the alt game. Other modes allow one
            // shot on screen at a time instead.
            setUnitShotCooldown(unitIndex, getUnitShotCooldown(unitIndex) - 1);
        }

        // States: 0 leader walking, 1 shooting, 2 melee swing, 3 following. Units in any other
        // state only count their animation and cooldown.
        switch (getUnitState(unitIndex)) {
            case 0:
                setUnitAnim(unitIndex, 1);
                moveAndAttack(unitIndex, heldKeys);
                // In state 0 a shot is tried while auto-fire is on or a fire key in mask 0x50 is
                // held. Sound 5 plays only when tryShoot reports a shot fired.
                if (!Game.isAutoFire() && (heldKeys & 0x50) == 0 || !tryShoot(unitIndex, getUnitDirection(unitIndex))) {
                    break;
                }
                GameScreen.playSound(5);
                break;
            case 1:
                if (unitIndex == heroSlot()) {
                    moveAndAttack(unitIndex, heldKeys);
                }
                // Shooting (state 1) returns to the default state once
                // LevelRenderer.isHeroPastThreshold reports for the unit.
                if (LevelRenderer.isHeroPastThreshold(unitIndex)) {
                    setUnitState(unitIndex, -1);
                }
                break;
            case 2:
                // Melee lands on the frame LevelRenderer.isHeroAtLimit reports, and only if the
                // target enemy still exists within its melee range. Type 5 enemies advance their
                // hit counter instead of losing health and giving score.
                if (LevelRenderer.isHeroAtLimit(unitIndex)) {
                    int enemy = getUnitTargetIndex(unitIndex);
                    if (getEnemyType(enemy) != -1
                            && Game.distanceSq(getEnemyX(enemy), getEnemyY(enemy), getUnitCurX(unitIndex), getUnitCurY(unitIndex)) < getEnemyMeleeRangeSq(enemy)) {
                        if (getEnemyType(enemy) == 5) {
                            advanceHitCounter(enemy);
                        } else {
                            Game.addScore(getEnemyMeleeScore(enemy));
                            damageEnemy(enemy, getStatMeleeDamage(unitIndex));
                        }
                    }
                }
                if (LevelRenderer.isHeroPastThreshold(unitIndex)) {
                    setUnitState(unitIndex, -1);
                }
                break;
            case 3:
                // A follower recomputes its formation point each turn. It tries an auto attack
                // when standing on the point, and otherwise walks toward it.
                updateFollowTarget(unitIndex);
                setUnitIdleTicks(unitIndex, getUnitIdleTicks(unitIndex) + 1);

                if (getUnitCurX(unitIndex) == getUnitFollowX(unitIndex) && getUnitCurY(unitIndex) == getUnitFollowY(unitIndex)) {
                    tryAutoAttack(unitIndex);
                } else {
                    setUnitAnim(unitIndex, 1);
                    int speed = getStatSpeed(unitIndex);
                    int distanceX = getUnitCurX(unitIndex) - getUnitFollowX(unitIndex);
                    int distanceY = getUnitCurY(unitIndex) - getUnitFollowY(unitIndex);
                    // catch up faster when far behind
                    if (distanceX * distanceX + distanceY * distanceY > 65536) {
                        speed = speed * 5 / 4;
                    }
                    walkUnit(unitIndex, getUnitDirection(unitIndex), speed);
                }

                // A follower that did not move this turn shows animation 0.
                if (getUnitCurX(unitIndex) == oldX && getUnitCurY(unitIndex) == oldY) {
                    setUnitAnim(unitIndex, 0);
                }
                break;
            default:
                break;
        }

        // Any unit at 0 health or below, follower or leader, makes the update request Game state
        // 2.
        if (getUnitHealth(unitIndex) <= 0) {
            Game.requestState(2);
        }
    }

    private static void moveAndAttack(int unitIndex, int heldKeys) {
        int oldX = getUnitCurX(unitIndex);
        int oldY = getUnitCurY(unitIndex);
        // Leader movement: reads a direction from the keys, walks, checks tile effects at the
        // corners of a 32 by 32 box on the leading side, and records the new tile for the thief's
        // trail.
        int direction = chooseDirection(unitIndex, heldKeys);

        if (direction != -1 && direction != -1) {
            walkUnit(unitIndex, direction, getStatSpeed(unitIndex));

            int left = getUnitCurX(unitIndex) - 16;
            int right = getUnitCurX(unitIndex) + 16;
            int top = getUnitCurY(unitIndex) - 16;
            int bottom = getUnitCurY(unitIndex) + 16;

            // check the corners in front of the unit
            switch (getUnitDirection(unitIndex)) {
                // Direction 0 faces +x and 2 faces +y. Straight directions check the two leading
                // corners, and diagonals check the three corners around the leading corner.
                case 0:
                    applyTileEffect(unitIndex, right, top);
                    applyTileEffect(unitIndex, right, bottom);
                    break;
                case 1:
                    applyTileEffect(unitIndex, right, top);
                    applyTileEffect(unitIndex, right, bottom);
                    applyTileEffect(unitIndex, left, bottom);
                    break;
                case 2:
                    applyTileEffect(unitIndex, right, bottom);
                    applyTileEffect(unitIndex, left, bottom);
                    break;
                case 3:
                    applyTileEffect(unitIndex, right, bottom);
                    applyTileEffect(unitIndex, left, bottom);
                    applyTileEffect(unitIndex, left, top);
                    break;
                case 4:
                    applyTileEffect(unitIndex, left, bottom);
                    applyTileEffect(unitIndex, left, top);
                    break;
                case 5:
                    applyTileEffect(unitIndex, left, bottom);
                    applyTileEffect(unitIndex, left, top);
                    applyTileEffect(unitIndex, right, top);
                    break;
                case 6:
                    applyTileEffect(unitIndex, left, top);
                    applyTileEffect(unitIndex, right, top);
                    break;
                case 7:
                    applyTileEffect(unitIndex, left, top);
                    applyTileEffect(unitIndex, right, top);
                    applyTileEffect(unitIndex, right, bottom);
                    break;
                default:
                    break;
            }

            // Every walking turn offers the leader's tile to the trail, and recordThiefPath
            // ignores it once the trail is closed.
            recordThiefPath(getUnitTileX(unitIndex), getUnitTileY(unitIndex));
        }

        // A walking leader that ended where it started shows the standing animation.
        if (getUnitAnim(unitIndex) == 1 && getUnitCurX(unitIndex) == oldX && getUnitCurY(unitIndex) == oldY) {
            setUnitAnim(unitIndex, 0);
        }
    }

    private static void applyTileEffect(int unitIndex, int x, int y) {
        // Applies one tile code the leader touches. removesTile starts true for codes
        // Game.isBlockTile rejects, and cases that must keep their tile set it false. At the end
        // the tile code is cleared, with sound 14 and a vibration for collected items. Codes not
        // handled by the switch are cleared too, unless Game.isBlockTile reports them.
        int tileX = Game.tileFromPixelX(x);
        int tileY = Game.tileFromPixelY(y);
        int tileId = Game.getTileCode(tileX, tileY);
        Game.getMetaByte(tileX, tileY);

        boolean removesTile = !Game.isBlockTile(tileId);
        boolean collected = false;
        boolean vibrate = true;

        switch (tileId) {
            // Codes 56 to 58 request state 4 and snap the unit onto the tile. Code 57 also selects
            // level 2 and code 58 level 6.
            case 56:
            case 57:
            case 58:
                removesTile = false;
                GameScreen.vibrate(300);
                Game.requestState(4);
                setUnitCurX(unitIndex, Game.pixelFromTileX(tileX));
                setUnitCurY(unitIndex, Game.pixelFromTileY(tileY));
                if (tileId == 57) {
                    Game.setLevel(2);
                    break;
                }
                if (tileId == 58) {
                    Game.setLevel(6);
                }
                break;
            // Code 59 clears the item tiles and queues event 20, and its own tile is cleared too.
            case 59:
                Game.clearItemTiles();
                Game.queueEvent(20);
                break;
            // Code 60 is an exit. Its tile goes into the thief's trail before the unit moves next
            // to another code 60 tile, so the thief can skip across the same way.
            case 60:
                removesTile = false;
                recordThiefPath(tileX, tileY);
                teleportToExit(unitIndex, tileX, tileY);
                Game.queueEvent(21);
                break;
            case 62:
                removesTile = false;
                Game.requestState(5);
                break;
            case 63:
                removesTile = false;
                Game.requestState(6);
                break;
            // Pads 64 to 67 stay on the map and select the pad under the unit.
            case 64:
            case 65:
            case 66:
            case 67:
                removesTile = false;
                Game.setSelectedPad(Game.getPadIndex(tileX, tileY));
                break;
            case 71:
                removesTile = false;
                Game.requestState(7);
                break;
            case 72:
                removesTile = false;
                Game.requestState(8);
                break;
            case 74:
                removesTile = false;
                Game.requestState(9);
                break;
            // Triggers 75 and 76 stay on the map, while 79 also clears a zone and is removed.
            case 75:
            case 76:
                removesTile = false;
                Game.activateTrigger(tileX, tileY);
                break;
            case 79:
                Game.activateTrigger(tileX, tileY);
                Game.clearZone();
                break;
            case 82:
                removesTile = false;
                break;
            case 92:
                removesTile = false;
                Game.requestState(12);
                break;
            // Health pickups heal 100 (capped by addUnitHealth outside the classic game) and
            // report 100 to Game.tryUnlock with source 1.
            case 94:
            case 95:
            case 96:
            case 125:
            case 126:
            case 131:
            case 132:
                addUnitHealth(unitIndex, 100);
                Game.tryUnlock(1, 100);
                collected = true;
                break;
            // Codes 98 and 99 give 100 score and are collected without vibration.
            case 98:
            case 99:
                Game.addScore(100);
                Game.tryUnlock(0, 100);
                collected = true;
                vibrate = false;
                break;
            case 100:
                // Potions and keys share a cap of 12; a pickup that would pass it stays on the
                // map.
                if (Game.getPotions() + Game.getKeys() < 12) {
                    Game.addScore(100);
                    Game.setKeys(Game.getKeys() + 1);
                    Game.queueEvent(2);
                    collected = true;
                    break;
                }
                removesTile = false;
                break;
            case 101:
                if (Game.getPotions() + Game.getKeys() < 12) {
                    Game.addScore(100);
                    // Example: potions 4 and keys 7 leave room for 1, so one key is added, not
                    // 3.
                    int keyIncrease = MathUtil.min(3, 12 - Game.getPotions() - Game.getKeys());
                    Game.setKeys(Game.getKeys() + keyIncrease);
                    Game.queueEvent(2);
                    collected = true;
                    break;
                }
                removesTile = false;
                break;
            case 102:
            case 123:
            case 130:
                // Potion pickups respect the shared cap of 12 in the classic game, cap the potions
                // alone at 10 in the quest, and are always taken in the alt game.
                if (Game.isClassicMode() && Game.getPotions() + Game.getKeys() < 12
                        || Game.isQuestMode() && Game.getPotions() < 10
                        || Game.isAltMode()) {
                    Game.setPotions(Game.getPotions() + 1);
                    Game.queueEvent(3);
                    collected = true;
                    break;
                }
                removesTile = false;
                break;
            // Code 103 adds up to 3 potions under the same shared cap of 12 as code 101, with no
            // mode check.
            case 103:
                if (Game.getPotions() + Game.getKeys() < 12) {
                    int potionIncrease = MathUtil.min(3, 12 - Game.getPotions() - Game.getKeys());
                    Game.setPotions(Game.getPotions() + potionIncrease);
                    Game.queueEvent(3);
                    collected = true;
                    break;
                }
                removesTile = false;
                break;
            // Upgrade pickups set one flag bit each: 104 gives 2, 105 gives 4, 106 gives 16, 107
            // gives 32, 108 gives 1 and 109 gives 8. updateThief maps a stolen bit back to these
            // same codes.
            case 104:
                addUnitFlags(unitIndex, 2);
                Game.queueEvent(5);
                collected = true;
                break;
            case 105:
                addUnitFlags(unitIndex, 4);
                Game.queueEvent(6);
                collected = true;
                break;
            case 106:
                addUnitFlags(unitIndex, 16);
                Game.queueEvent(7);
                collected = true;
                break;
            case 107:
                addUnitFlags(unitIndex, 32);
                Game.queueEvent(4);
                collected = true;
                break;
            case 108:
                addUnitFlags(unitIndex, 1);
                Game.queueEvent(9);
                collected = true;
                break;
            case 109:
                addUnitFlags(unitIndex, 8);
                Game.queueEvent(8);
                collected = true;
                break;
            // Code 110 sets the shield timer to 400 with event 10, and code 124 below sets 1200
            // with no event.
            case 110:
                Game.setShieldTimer(400);
                Game.queueEvent(10);
                collected = true;
                break;
            // Code 111 gives 500 score and is collected without vibration.
            case 111:
                Game.addScore(500);
                Game.tryUnlock(0, 500);
                collected = true;
                vibrate = false;
                break;
            case 124:
                Game.setShieldTimer(1200);
                collected = true;
                break;
            default:
                break;
        }

        // Only removable tiles give collection feedback. A pickup refused by a cap keeps its tile
        // and plays nothing.
        if (removesTile) {
            if (collected) {
                GameScreen.playSound(14);
                if (vibrate) {
                    GameScreen.vibrate(200);
                }
            }

            Game.clearTileCode(tileX, tileY);
        }
    }

    private static int chooseDirection(int unitIndex, int heldKeys) {
        // Turns held keys into a movement direction 0 to 7, or -1 for none, and updates the
        // facing. In direct controls bit 1 maps to direction 4, bit 2 to 0, bit 4 to 6 and bit 8
        // to 2. Both keys of a pair together cancel out. MenuScene.difficulty picks the style: 2
        // rotate and thrust, 1 one-step turning, any other value direct.
        int direction = -1;

        if (MenuScene.difficulty == 2) {
            // rotate-and-thrust controls
            int facing = getUnitDirection(unitIndex);

            // A single rotate key turns the facing one step on the first held turn and every third
            // turn after. The & 7 keeps the facing in 0 to 7. Example: facing 0 turned left
            // becomes 7.
            if ((heldKeys & 1) != 0 && (heldKeys & 2) == 0) {
                if (turnCount++ % 3 == 0) {
                    facing = facing - 1 & 7;
                }
                turnHoldDir = 4;
            } else if ((heldKeys & 2) != 0 && (heldKeys & 1) == 0) {
                if (turnCount++ % 3 == 0) {
                    facing = facing + 1 & 7;
                }
                turnHoldDir = 0;
            } else {
                turnHoldDir = -1;
                turnCount = 0;
            }

            // The facing is stored before the thrust keys are read, so a thrust goes along the
            // direction just turned to.
            setUnitDirection(unitIndex, facing);

            // Key 4 thrusts along the facing and key 8 backs away along the opposite direction.
            // With neither, the result stays -1 and the unit only turns.
            if ((heldKeys & 4) != 0 && (heldKeys & 8) == 0) {
                direction = getUnitDirection(unitIndex);
            } else if ((heldKeys & 8) != 0 && (heldKeys & 4) == 0) {
                direction = getUnitDirection(unitIndex) + 4 & 7;
            }
        } else {
            // Up with left gives 5 and up with right 7. Down with left gives 3 and down with right
            // 1.
            if ((heldKeys & 4) != 0 && (heldKeys & 8) == 0) {
                if ((heldKeys & 1) != 0) {
                    direction = 5;
                } else if ((heldKeys & 2) != 0) {
                    direction = 7;
                } else {
                    direction = 6;
                }
            } else if ((heldKeys & 8) != 0 && (heldKeys & 4) == 0) {
                if ((heldKeys & 1) != 0) {
                    direction = 3;
                } else if ((heldKeys & 2) != 0) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            } else if ((heldKeys & 1) != 0 && (heldKeys & 2) == 0) {
                direction = 4;
            } else if ((heldKeys & 2) != 0 && (heldKeys & 1) == 0) {
                direction = 0;
            } else {
                turnHoldDir = -1;
            }

            if (MenuScene.difficulty == 1 && direction != -1) {
                // a fresh direction only turns by one step at a time
                int currentDirection = getUnitDirection(unitIndex);
                // A new press turns by one step when it is two steps away. Example: facing 0 and a
                // press for 2 gives 1, and while 2 stays held the facing remains 1. Distance 6
                // wraps: facing 0 and a press for 6 gives 7. Other distances, including a full
                // reversal of 4, are taken at once.
                if (turnHoldDir != direction) {
                    turnHoldDir = direction;

                    int turnDistance = MathUtil.abs(direction - currentDirection);
                    if (turnDistance == 2) {
                        if (direction > currentDirection) {
                            direction = direction - 1 & 7;
                        } else {
                            direction = direction + 1 & 7;
                        }
                    } else if (turnDistance == 6) {
                        if (direction > currentDirection) {
                            direction = direction + 1 & 7;
                        } else {
                            direction = direction - 1 & 7;
                        }
                    }
                } else {
                    direction = currentDirection;
                }
            }

            // A direction of -1 leaves the facing unchanged, so releasing the keys keeps the last
            // facing.
            if (direction != -1) {
                setUnitDirection(unitIndex, direction);
            }
        }

        return direction;
    }

    private static void walkUnit(int unitIndex, int direction, int moveSpeed) {
        // Moves a unit by its speed in sub-steps. It first collects up to 10 live enemies of types
        // other than 0 inside a box around the move. The leader then walks in walkStep slices
        // until the budget runs out or melee starts, and a follower steps along its path with
        // stepFollower.
        int angle = MathUtil.directionToAngle(direction);

        // In the party stages every unit moves at partySpeed so the formation keeps pace, and the
        // moveSpeed passed in is replaced.
        if (Game.isStageA() || Game.isStageC()) {
            moveSpeed = partySpeed;
        }

        int deltaX = MathUtil.sin(angle) * moveSpeed >> 16;
        int deltaY = -(MathUtil.cos(angle) * moveSpeed) >> 16;

        // area that the move can touch
        int minX;
        int maxX;

        // The box reaches 64 pixels around the unit and is stretched by the move on the side it
        // moves toward. Example: x 1000 moving +20 gives 936 to 1084.
        if (deltaX >= 0) {
            minX = getUnitCurX(unitIndex) - 64;
            maxX = getUnitCurX(unitIndex) + 64 + deltaX;
        } else {
            minX = getUnitCurX(unitIndex) - 64 + deltaX;
            maxX = getUnitCurX(unitIndex) + 64;
        }

        int minY;
        int maxY;

        if (deltaY >= 0) {
            minY = getUnitCurY(unitIndex) - 64;
            maxY = getUnitCurY(unitIndex) + 64 + deltaY;
        } else {
            minY = getUnitCurY(unitIndex) - 64 + deltaY;
            maxY = getUnitCurY(unitIndex) + 64;
        }

        nearbyEnemyCount = 0;

        for (int i = 0; i < getActiveEnemyCount(); i++) {
            int enemy = getActiveEnemy(i);

            if (isEnemyAlive(enemy)
                    && getEnemyType(enemy) != -1
                    && getEnemyType(enemy) != 0
                    && getEnemyX(enemy) >= minX && getEnemyX(enemy) <= maxX
                    && getEnemyY(enemy) >= minY && getEnemyY(enemy) <= maxY
                    && nearbyEnemyCount < 10) {
                nearbyEnemies[nearbyEnemyCount++] = enemy;
            }
        }

        if (unitIndex == heroSlot()) {
            // The leader walks in slices of at most 16 pixels so walls and enemies are checked
            // along the way. The loop ends once contact puts it into state 2. Example: speed 40
            // walks 16, then 16, then 8.
            for (; moveSpeed > 0 && getUnitState(unitIndex) != 2; moveSpeed -= 16) {
                walkStep(unitIndex, MathUtil.min(moveSpeed, 16), angle, true);
            }
        } else {
            // A follower spends its budget on advanceMovement steps toward its current path tile.
            // On arrival it stops if it is within 128 pixels of its formation point (16384 is 128
            // squared) and an auto attack starts, or if followPath leaves it nothing to walk.
            for (; moveSpeed > 0 && getUnitState(unitIndex) == 3; moveSpeed -= stepFollower(unitIndex, moveSpeed)) {
                if (isUnitAtTarget(unitIndex)) {
                    int distanceX = getUnitFollowX(unitIndex) - getUnitCurX(unitIndex);
                    int distanceY = getUnitFollowY(unitIndex) - getUnitCurY(unitIndex);

                    if (distanceX * distanceX + distanceY * distanceY < 16384 && tryAutoAttack(unitIndex) || !followPath(unitIndex)) {
                        return;
                    }
                }
            }
        }
    }

    /** Moves the unit one step, resolving wall collisions and stopping at nearby enemies. */
    private static void walkStep(int unitIndex, int stepSize, int angle, boolean isPlayerInput) {
        // One leader slice: moves, pushes the unit out of solid tiles at the three corners on the
        // leading side, then undoes the slice if it ran into an enemy's contact radius.
        int oldX = getUnitCurX(unitIndex);
        int oldY = getUnitCurY(unitIndex);

        int deltaX = MathUtil.sin(angle) * stepSize >> 16;
        int deltaY = -(MathUtil.cos(angle) * stepSize) >> 16;

        setUnitCurX(unitIndex, oldX + deltaX);
        setUnitCurY(unitIndex, oldY + deltaY);

        // The unit's collision box reaches 32 pixels each side, and these are the tiles under its
        // corners.
        int tileLeft = Game.tileFromPixelX(getUnitCurX(unitIndex) - 32);
        int tileRight = Game.tileFromPixelX(getUnitCurX(unitIndex) + 32);
        int tileTop = Game.tileFromPixelY(getUnitCurY(unitIndex) - 32);
        int tileBottom = Game.tileFromPixelY(getUnitCurY(unitIndex) + 32);

        // The three corners on the leading side are resolved with the diagonal corner last.
        // Example: moving right and down checks top-right, then bottom-left, then bottom-right. A
        // zero x delta counts as moving left.
        if (deltaX > 0) {
            if (deltaY > 0) {
                onTileEnter(unitIndex, tileRight, tileTop, isPlayerInput);
                onTileEnter(unitIndex, tileLeft, tileBottom, isPlayerInput);
                onTileEnter(unitIndex, tileRight, tileBottom, isPlayerInput);
            } else {
                onTileEnter(unitIndex, tileRight, tileBottom, isPlayerInput);
                onTileEnter(unitIndex, tileLeft, tileTop, isPlayerInput);
                onTileEnter(unitIndex, tileRight, tileTop, isPlayerInput);
            }
        } else if (deltaY > 0) {
            onTileEnter(unitIndex, tileLeft, tileTop, isPlayerInput);
            onTileEnter(unitIndex, tileRight, tileBottom, isPlayerInput);
            onTileEnter(unitIndex, tileLeft, tileBottom, isPlayerInput);
        } else {
            onTileEnter(unitIndex, tileLeft, tileBottom, isPlayerInput);
            onTileEnter(unitIndex, tileRight, tileTop, isPlayerInput);
            onTileEnter(unitIndex, tileLeft, tileTop, isPlayerInput);
        }

        // An enemy stops the slice only if the unit is now inside its contact radius and closer
        // than before, so a unit already touching an enemy can still walk away.
        for (int i = 0; i < nearbyEnemyCount; i++) {
            int enemy = nearbyEnemies[i];
            int distance = Game.distanceSq(getUnitCurX(unitIndex), getUnitCurY(unitIndex), getEnemyX(enemy), getEnemyY(enemy));

            if (distance >= getEnemyContactRadiusSq(enemy)
                    || distance >= Game.distanceSq(oldX, oldY, getEnemyX(enemy), getEnemyY(enemy))) {
                continue;
            }

            // The slice is undone. Contact with any enemy but type 5 starts melee against it, and
            // the state 2 it sets ends the leader's walk loop.
            setUnitCurX(unitIndex, oldX);
            setUnitCurY(unitIndex, oldY);

            if (getEnemyType(enemy) != 5) {
                setUnitState(unitIndex, 2);
                setUnitTargetIndex(unitIndex, enemy);
            }

            break;
        }
    }

    private static void onTileEnter(int unitIndex, int tileX, int tileY, boolean isPlayerInput) {
        // Tiles with a solid object and tiles that Game.isTileBlockedBy reports for this unit are
        // solid, in addition to blocked tiles.
        if (Game.isTileBlocked(tileX, tileY) || Game.isObjectSolid(tileX, tileY) || Game.isTileBlockedBy(tileX, tileY, unitIndex)) {
            // Example of the push-out: a blocked tile whose pixel position lies 40 right and 10
            // down of the unit gives |deltaX| 40 above 10. x then changes by 40 - 64 = -24,
            // leaving the two positions 64 apart on x.
            int deltaX = Game.deltaX(Game.pixelFromTileX(tileX), getUnitCurX(unitIndex));
            int deltaY = Game.deltaY(Game.pixelFromTileY(tileY), getUnitCurY(unitIndex));

            if (MathUtil.abs(deltaX) < 64 && MathUtil.abs(deltaY) < 64) {
                // push out along the axis of the larger overlap
                if (MathUtil.abs(deltaX) > MathUtil.abs(deltaY)) {
                    setUnitCurX(unitIndex, getUnitCurX(unitIndex) + (deltaX + (deltaX > 0 ? -64 : 64)));
                } else {
                    setUnitCurY(unitIndex, getUnitCurY(unitIndex) + (deltaY + (deltaY > 0 ? -64 : 64)));
                }
            }
        }

        // Only key-driven steps react to tile codes, and code 0 means nothing on the tile.
        if (isPlayerInput) {
            int metaType = Game.getTileCode(tileX, tileY);

            if (metaType != 0) {
                if (Game.isClassicMode() && Game.isBlockTile(metaType)) {
                    // In the classic game, walking into a passable meta tile clears it at the cost
                    // of one key. With no keys left, nothing happens.
                    if (Game.getKeys() > 0) {
                        Game.clearBlockGroup(tileX, tileY);
                        Game.setKeys(Game.getKeys() - 1);
                        GameScreen.playSound(7);
                        GameScreen.vibrate(300);
                    }
                } else if (Game.isGeneratorTile(metaType)) {
                    // Generators take wall damage from a unit not already in a melee swing,
                    // outside the alt game. The hit starts state 2, so the next hit waits for the
                    // swing to end. Example: meta 3 and damage 2 leaves 1, while meta 1 and damage
                    // 2 drops below 0 and clears the tile.
                    if (getUnitState(unitIndex) != 2 && !Game.isAltMode() && getStatWallDamage(unitIndex) > 0) {
                        Game.addScore(10);
                        int remaining = Game.getMetaByte(tileX, tileY) - getStatWallDamage(unitIndex);
                        if (remaining < 0) {
                            Game.clearTileCode(tileX, tileY);
                        } else {
                            Game.setMetaByte(tileX, tileY, remaining);
                        }
                        setUnitState(unitIndex, 2);
                    }
                } else if (metaType == 73) {
                    // Code 73 requests Game state 8 on contact and stays on the map.
                    Game.requestState(8);
                } else if (getUnitKind(unitIndex) == 3 && Game.isCornerWall(metaType) && !Game.isInnerCorner(metaType)) {
                    // Kind 3 chips corner walls that are not inner corners, and kind 2 lowers link
                    // tiles, each by one from the meta byte. Both start the swing state.
                    Game.setHits(tileX, tileY, Game.getMetaByte(tileX, tileY) - 1);
                    setUnitState(unitIndex, 2);
                } else if (getUnitKind(unitIndex) == 2 && Game.isLinkTile(Game.getTileCode(tileX, tileY))) {
                    Game.setLinked(tileX, tileY, Game.getMetaByte(tileX, tileY) - 1);
                    setUnitState(unitIndex, 2);
                }
            }
        }
    }

    private static int stepFollower(int unitIndex, int speed) {
        // One follower step through advanceMovement. Coming within 64 pixels (4096 is 64 squared)
        // of a nearby enemy other than type 7 undoes the step and starts melee against that enemy.
        // Returns the pixels covered so walkUnit can shrink its budget.
        int oldX = getUnitCurX(unitIndex);
        int oldY = getUnitCurY(unitIndex);
        int moved = advanceMovement(getUnitSlot(unitIndex), speed);

        for (int i = 0; i < nearbyEnemyCount; i++) {
            int enemy = nearbyEnemies[i];

            if (Game.distanceSq(getEnemyX(enemy), getEnemyY(enemy), getUnitCurX(unitIndex), getUnitCurY(unitIndex)) >= 4096
                    || getEnemyType(enemy) == 7) {
                continue;
            }

            setUnitCurX(unitIndex, oldX);
            setUnitCurY(unitIndex, oldY);
            setUnitState(unitIndex, 2);
            setUnitTargetIndex(unitIndex, enemy);
            break;
        }

        return moved;
    }

    /** Moves the unit next to a random other exit tile, searching in growing rings. */
    private static void teleportToExit(int unitIndex, int tileX, int tileY) {
        // Searches square rings of growing radius around the exit for other exits, picks one at
        // random, and lands the unit on a random free side of it. An enemy already standing there
        // is killed.
        int found = 0;
        int radius = 0;
        int left;
        int right;
        int top;
        int bottom;

        // Each pass walks the four sides of the ring, radius*2 tiles each with wrapping at the map
        // edges, and counts code 60 tiles that have a free neighbour. The radius grows by one per
        // pass until some ring holds one. The starting exit lies at radius 0 and is never counted.
        do {
            radius++;
            left = Game.wrapColumn(tileX - radius);
            right = Game.wrapColumn(tileX + radius);
            top = Game.wrapRow(tileY - radius);
            bottom = Game.wrapRow(tileY + radius);

            for (int i = 0; i < radius << 1; i++) {
                int forwardX = Game.wrapColumn(left + i);
                int forwardY = Game.wrapRow(top + i);
                int backwardX = Game.wrapColumn(right - i);
                int backwardY = Game.wrapRow(bottom - i);

                if (Game.getTileCode(forwardX, top) == 60 && hasFreeNeighbor(forwardX, top)) {
                    found++;
                }
                if (Game.getTileCode(right, forwardY) == 60 && hasFreeNeighbor(right, forwardY)) {
                    found++;
                }
                if (Game.getTileCode(backwardX, bottom) == 60 && hasFreeNeighbor(backwardX, bottom)) {
                    found++;
                }
                if (Game.getTileCode(left, backwardY) == 60 && hasFreeNeighbor(left, backwardY)) {
                    found++;
                }
            }
        } while (found == 0);

        // The second scan repeats the first scan's order on the final ring and counts pick down to
        // the chosen exit. Example: found 3 and pick 1 lands on the second candidate in scan
        // order.
        int pick = MathUtil.randint(found);
        int exitX = tileX;
        int exitY = tileY;

        for (int i = 0; i < radius << 1; i++) {
            int forwardX = Game.wrapColumn(left + i);
            int forwardY = Game.wrapRow(top + i);
            int backwardX = Game.wrapColumn(right - i);
            int backwardY = Game.wrapRow(bottom - i);

            if (Game.getTileCode(forwardX, top) == 60 && hasFreeNeighbor(forwardX, top) && pick-- == 0) {
                exitX = forwardX;
                exitY = top;
                break;
            }
            if (Game.getTileCode(right, forwardY) == 60 && hasFreeNeighbor(right, forwardY) && pick-- == 0) {
                exitX = right;
                exitY = forwardY;
                break;
            }
            if (Game.getTileCode(backwardX, bottom) == 60 && hasFreeNeighbor(backwardX, bottom) && pick-- == 0) {
                exitX = backwardX;
                exitY = bottom;
                break;
            }
            if (Game.getTileCode(left, backwardY) == 60 && hasFreeNeighbor(left, backwardY) && pick-- == 0) {
                exitX = left;
                exitY = backwardY;
                break;
            }
        }

        // hasFreeNeighbor guaranteed the chosen exit at least one free side, so the random range
        // is never empty. side counts down through the previous column, next column, previous row
        // and next row, and only the side where it hits 0 moves the unit.
        int side = MathUtil.randint(countFreeNeighbors(exitX, exitY));
        setUnitCurX(unitIndex, Game.pixelFromTileX(exitX));
        setUnitCurY(unitIndex, Game.pixelFromTileY(exitY));

        if (isFreeTile(Game.prevTileX(exitX), exitY) && side-- == 0) {
            setUnitCurX(unitIndex, Game.pixelFromTileX(Game.prevTileX(exitX)));
        }
        if (isFreeTile(Game.nextTileX(exitX), exitY) && side-- == 0) {
            setUnitCurX(unitIndex, Game.pixelFromTileX(Game.nextTileX(exitX)));
        }
        if (isFreeTile(exitX, Game.prevTileY(exitY)) && side-- == 0) {
            setUnitCurY(unitIndex, Game.pixelFromTileY(Game.prevTileY(exitY)));
        }
        if (isFreeTile(exitX, Game.nextTileY(exitY)) && side-- == 0) {
            setUnitCurY(unitIndex, Game.pixelFromTileY(Game.nextTileY(exitY)));
        }

        // an enemy standing at the exit is crushed
        for (int enemy = 0; enemy < 100; enemy++) {
            // The search covers all 100 enemy slots, not just the active list. Only the first
            // enemy within 64 pixels is killed, and it gives its melee score and drops loot.
            if (getEnemyType(enemy) != -1
                    && Game.distanceSq(getUnitCurX(unitIndex), getUnitCurY(unitIndex), getEnemyX(enemy), getEnemyY(enemy)) < 4096) {
                Game.addScore(getEnemyMeleeScore(enemy));
                killEnemy(enemy, true);
                break;
            }
        }
    }

    private static boolean tryShoot(int unitIndex, int direction) {
        boolean fired = false;
        boolean ready;

        // Outside the quest and the alt game, a new shot waits until the last allocated player shot
        // is gone or outside the window of 7 tiles around the hero.
        if (!Game.isQuestMode() && !Game.isAltMode()) {
            // The shot in this slot is the newest player shot. While it is still active and near
            // the hero, no new shot is fired.
            int[] lastShot = getPlayerShot(lastPlayerShotSlot);
            ready = !(getShotType(lastShot) != -1
                    && LevelRenderer.isNearHero(Game.tileFromPixelX(getShotX(lastShot)), Game.tileFromPixelY(getShotY(lastShot))));
        } else {
            // In the quest and the alt game, readiness is the per-unit cooldown that updateUnit
            // counts down.
            ready = getUnitShotCooldown(unitIndex) <= 0;
        }

        if (ready) {
            // A charging kind 0 in the quest fires three shots: one along the facing and one a
            // step to either side. It fires only when all three slots are free.
            if (Game.isQuestMode() && Game.isCharging() && getUnitKind(unitIndex) == 0) {
                int[] frontShot = allocPlayerShot();
                int[] rightShot = allocPlayerShot();
                int[] leftShot = allocPlayerShot();
                // leftShot is null whenever fewer than two slots were free.
                if (leftShot != null && !isShotActive(frontShot) && !isShotActive(rightShot) && !isShotActive(leftShot)) {
                    // The | operator runs all three fireShot calls even when one returns true. The
                    // side shots use the current facing plus and minus one, and the front shot
                    // uses the direction passed in.
                    fired = fired | fireShot(frontShot, unitIndex, direction)
                            | fireShot(rightShot, unitIndex, getUnitDirection(unitIndex) + 1 & 7)
                            | fireShot(leftShot, unitIndex, getUnitDirection(unitIndex) - 1 & 7);
                }
            } else {
                fired = fireShot(allocPlayerShot(), unitIndex, direction);
            }
            // The cooldown restarts whenever the unit was ready, even if no slot was free and
            // nothing fired.
            setUnitShotCooldown(unitIndex, getUnitShotDelay(unitIndex));
        }

        return fired;
    }

    private static boolean fireShot(int[] shot, int unitIndex, int direction) {
        // Fills a free shot record from the unit's stats and puts the unit into shooting state 1.
        // Returns false for a null or busy slot, leaving the unit's state alone.
        if (shot != null && !isShotActive(shot)) {
            setShotX(shot, getUnitCurX(unitIndex));
            // Shots start 16 pixels above the unit's position.
            setShotY(shot, getUnitCurY(unitIndex) - 16);
            setShotType(shot, getUnitShotType(unitIndex));
            setShotDamage(shot, getStatShotDamage(unitIndex));
            setShotDirection(shot, direction);
            setShotSpeed(shot, getStatShotSpeed(unitIndex));
            setShotUnitOwner(shot, unitIndex);

            // Diagonal shots start 70 pixels out along their direction through mulSin and
            // mulNegCos, and ticks -1 makes updateShot hold them still for one update. Kind 2
            // shots start at the unit in every direction.
            if (getUnitKind(unitIndex) != 2 && (direction == 7 || direction == 1 || direction == 3 || direction == 5)) {
                // diagonal shots start further out and skip their first update
                int angle = MathUtil.directionToAngle(getShotDirection(shot));
                setShotX(shot, getShotX(shot) + MathUtil.mulSin(70, angle));
                setShotY(shot, getShotY(shot) + MathUtil.mulNegCos(70, angle));
                setShotTicks(shot, -1);
            } else {
                setShotTicks(shot, 0);
            }

            setUnitState(unitIndex, 1);
            return true;
        }
        return false;
    }

    private static boolean hasFreeNeighbor(int tileX, int tileY) {
        // True when at least one of the four straight neighbours is free.
        return countFreeNeighbors(tileX, tileY) > 0;
    }

    private static int countFreeNeighbors(int tileX, int tileY) {
        // Counts free straight neighbours. The previous column, next column, previous row and next
        // row are tested in the same order teleportToExit uses to pick a side.
        return (isFreeTile(Game.prevTileX(tileX), tileY) ? 1 : 0)
                + (isFreeTile(Game.nextTileX(tileX), tileY) ? 1 : 0)
                + (isFreeTile(tileX, Game.prevTileY(tileY)) ? 1 : 0)
                + (isFreeTile(tileX, Game.nextTileY(tileY)) ? 1 : 0);
    }

    private static boolean isFreeTile(int tileX, int tileY) {
        // Exits (code 60) are not free tiles, so a teleported unit never lands on another exit.
        return !Game.isTileBlocked(tileX, tileY) && !Game.isObjectSolid(tileX, tileY) && Game.getTileCode(tileX, tileY) != 60;
    }

    /** Looks along the eight directions for an enemy in sight and shoots at the first one found. */
    private static boolean tryAutoAttack(int unitIndex) {
        // Scans eight rays out to the view's larger dimension and shoots toward an enemy seen
        // before a wall, an opaque object or a unit blocks the line. Nothing is tried until the
        // idle count reaches the unit's shot delay.
        if (getUnitIdleTicks(unitIndex) < getUnitShotDelay(unitIndex)) {
            return false;
        }

        int tileX = Game.tileFromPixelX(getUnitCurX(unitIndex));
        int tileY = Game.tileFromPixelY(getUnitCurY(unitIndex));
        int upY = tileY;
        int downY = tileY;
        int rightX = tileX;
        int leftX = tileX;
        // Bit mask of the rays still scanning: 1 up-left, 2 up, 4 up-right, 8 left, 0x10 right,
        // 0x20 down-left, 0x40 down, 0x80 down-right, where up is the previous row and left the
        // previous column. found uses the same bits.
        int scanning = 255;
        int found = 0;
        // Rays run at most as many steps as the view is tiles wide or high, whichever is larger.
        int range = MathUtil.max(LevelRenderer.getViewTilesWide(), LevelRenderer.getViewTilesHigh());

        for (int step = 0; step < range && scanning != 0 && found == 0; step++) {
            // Rays share cursors: 1, 2 and 4 use upY, 0x20, 0x40 and 0x80 use downY, 1, 8 and 0x20
            // use leftX, and 4, 0x10 and 0x80 use rightX. When a cursor leaves the visible rows or
            // columns, every ray using it stops.
            if ((scanning & 7) != 0) {
                upY = Game.prevTileY(upY);
                if (!LevelRenderer.isTileRowVisible(upY)) {
                    scanning &= ~7;
                }
            }
            if ((scanning & 0xe0) != 0) {
                downY = Game.nextTileY(downY);
                if (!LevelRenderer.isTileRowVisible(downY)) {
                    scanning &= ~0xe0;
                }
            }
            if ((scanning & 0x29) != 0) {
                leftX = Game.prevTileX(leftX);
                if (!LevelRenderer.isTileColumnVisible(leftX)) {
                    scanning &= ~0x29;
                }
            }
            if ((scanning & 0x94) != 0) {
                rightX = Game.nextTileX(rightX);
                if (!LevelRenderer.isTileColumnVisible(rightX)) {
                    scanning &= ~0x94;
                }
            }
            // Diagonal rays advance one row and one column per step, so they run at exactly 45
            // degrees. A ray ends at a wall, at an opaque object, or at a party member.
            if ((scanning & 1) != 0) {
                if (getEnemyAt(leftX, upY) >= 0) {
                    found |= 1;
                } else if (isSightBlocked(leftX, upY)) {
                    scanning &= ~1;
                }
            }
            if ((scanning & 2) != 0) {
                if (getEnemyAt(tileX, upY) >= 0) {
                    found |= 2;
                } else if (isSightBlocked(tileX, upY)) {
                    scanning &= ~2;
                }
            }
            if ((scanning & 4) != 0) {
                if (getEnemyAt(rightX, upY) >= 0) {
                    found |= 4;
                } else if (isSightBlocked(rightX, upY)) {
                    scanning &= ~4;
                }
            }
            if ((scanning & 8) != 0) {
                if (getEnemyAt(leftX, tileY) >= 0) {
                    found |= 8;
                } else if (isSightBlocked(leftX, tileY)) {
                    scanning &= ~8;
                }
            }
            if ((scanning & 0x10) != 0) {
                if (getEnemyAt(rightX, tileY) >= 0) {
                    found |= 0x10;
                } else if (isSightBlocked(rightX, tileY)) {
                    scanning &= ~0x10;
                }
            }
            if ((scanning & 0x20) != 0) {
                if (getEnemyAt(leftX, downY) >= 0) {
                    found |= 0x20;
                } else if (isSightBlocked(leftX, downY)) {
                    scanning &= ~0x20;
                }
            }
            if ((scanning & 0x40) != 0) {
                if (getEnemyAt(tileX, downY) >= 0) {
                    found |= 0x40;
                } else if (isSightBlocked(tileX, downY)) {
                    scanning &= ~0x40;
                }
            }
            if ((scanning & 0x80) != 0) {
                if (getEnemyAt(rightX, downY) >= 0) {
                    found |= 0x80;
                } else if (isSightBlocked(rightX, downY)) {
                    scanning &= ~0x80;
                }
            }
        }

        // When several rays find enemies on the same step, the later checks win, so down-right has
        // the highest priority and up-left the lowest. The mapping is up-left 5, up 6, up-right 7,
        // left 4, right 0, down-left 3, down 2, down-right 1.
        if (found != 0) {
            int direction = 6;
            if ((found & 1) != 0) {
                direction = 5;
            }
            if ((found & 2) != 0) {
                direction = 6;
            }
            if ((found & 4) != 0) {
                direction = 7;
            }
            if ((found & 8) != 0) {
                direction = 4;
            }
            if ((found & 0x10) != 0) {
                direction = 0;
            }
            if ((found & 0x20) != 0) {
                direction = 3;
            }
            if ((found & 0x40) != 0) {
                direction = 2;
            }
            if ((found & 0x80) != 0) {
                direction = 1;
            }
            // The facing changes only if the shot fired, but true is returned for any sighting, so
            // walkUnit stops the follower either way.
            if (tryShoot(unitIndex, direction)) {
                setUnitDirection(unitIndex, direction);
            }
            return true;
        }
        return false;
    }

    private static boolean isSightBlocked(int tileX, int tileY) {
        // Sight stops at walls, opaque objects and party members, so a follower never shoots
        // through a teammate.
        return Game.isWallTile(tileX, tileY) || Game.isObjectOpaque(tileX, tileY) || getUnitAt(tileX, tileY) >= 0;
    }

    public static int getFormation() {
        return formation;
    }

    public static void setFormation(int value) {
        // Any value is stored, but updateFollowTarget only lays out formations 0 and 1.
        formation = value;
    }

    private static boolean followPath(int unitIndex) {
        // Returns false right away when the follower stands on its formation point, which ends
        // walkUnit's loop.
        if (getUnitCurX(unitIndex) == getUnitFollowX(unitIndex) && getUnitCurY(unitIndex) == getUnitFollowY(unitIndex)) {
            return false;
        }

        // The next tile comes from a straight trace, or else from one A* search if none ran this
        // turn, or else from the next entry of the stored path. The chosen tile becomes the unit's
        // target.
        if (traceStraightPath(unitIndex, getUnitTileX(unitIndex), getUnitTileY(unitIndex),
                Game.tileFromPixelX(getUnitFollowX(unitIndex)), Game.tileFromPixelY(getUnitFollowY(unitIndex)))
                || pathSearches < 1 && findPath(unitIndex, getUnitTileX(unitIndex), getUnitTileY(unitIndex),
                Game.tileFromPixelX(getUnitFollowX(unitIndex)), Game.tileFromPixelY(getUnitFollowY(unitIndex)))
                || advancePath(unitIndex)) {
            moveUnitTo(unitIndex, getCurrentPathX(unitIndex), getCurrentPathY(unitIndex), -1);
        }

        // Returns whether the unit still has a distance to walk. False when the path ran out and
        // no new tile was set.
        return getUnitCurX(unitIndex) != getUnitTargetX(unitIndex) || getUnitCurY(unitIndex) != getUnitTargetY(unitIndex);
    }

    /** Places the follow point of a party member relative to the leader according to the formation. */
    private static void updateFollowTarget(int unitIndex) {
        // Computes each follower's formation point around the leader and snaps it to a tile.
        int angle = 0;
        int distance = 256;

        // Formation 0 puts slot 1 at angle 320, slot 2 at 192 and slot 3 at 256 with distance 362.
        // Formation 1 uses distance 180 with slot 3 at 320 and double the distance. Angles use 512
        // steps per turn, as the & 511 in chooseEnemyStep shows.
        switch (getFormation()) {
            case 0:
                if (unitIndex == archerSlot()) {
                    angle = 320;
                    break;
                }
                if (unitIndex == rogueSlot()) {
                    angle = 192;
                    break;
                }
                if (unitIndex == mageSlot()) {
                    angle = 256;
                    distance = 362;
                }
                break;
            case 1:
                distance = 180;
                if (unitIndex == archerSlot()) {
                    angle = 320;
                    break;
                }
                if (unitIndex == rogueSlot()) {
                    angle = 192;
                    break;
                }
                if (unitIndex == mageSlot()) {
                    angle = 320;
                    distance <<= 1;
                }
                break;
            default:
                break;
        }

        // aimAngle turns the whole formation. It is nonzero only while a type 7 or 8 boss is
        // present in stage C of the quest.
        int heading = angle + aimAngle;
        // The radius is 128 * distance / 256 pixels: distance 256 gives 128, 362 gives 181 and 180
        // gives 90. The point is then snapped to its tile, so followers aim for tile positions.
        int radius = 128 * distance >> 8;
        int x = getUnitCurX(heroSlot()) + (MathUtil.sin(heading) * radius >> 16);
        int y = getUnitCurY(heroSlot()) - (MathUtil.cos(heading) * radius >> 16);
        setUnitFollowX(unitIndex, Game.pixelFromTileX(Game.tileFromPixelX(x)));
        setUnitFollowY(unitIndex, Game.pixelFromTileY(Game.tileFromPixelY(y)));
    }

    // --------------------- ENEMIES ---------------------

    public static int[] getEnemy(int index) {
        // Returns the live enemy record, so writes through it change the enemy directly.
        return enemies[index];
    }

    public static int getEnemyX(int index) {
        return getCurX(getEnemy(index));
    }

    public static void setEnemyX(int index, int v) {
        setCurX(getEnemy(index), v);
    }

    public static int getEnemyTileX(int index) {
        return Game.tileFromPixelX(getEnemyX(index));
    }

    public static int getEnemyY(int index) {
        return getCurY(getEnemy(index));
    }

    public static void setEnemyY(int index, int v) {
        setCurY(getEnemy(index), v);
    }

    public static int getEnemyTileY(int index) {
        return Game.tileFromPixelY(getEnemyY(index));
    }

    public static int getEnemyDirection(int index) {
        return getDirection(getEnemy(index));
    }

    public static void setEnemyDirection(int index, int v) {
        setDirection(getEnemy(index), v);
    }

    public static int getEnemyType(int index) {
        return getKind(getEnemy(index));
    }

    public static void setEnemyType(int index, int v) {
        setKind(getEnemy(index), v);
    }

    public static int getEnemyState(int index) {
        return getState(getEnemy(index));
    }

    public static void setEnemyState(int index, int state) {
        // While charging, requested states 1 and 2 become 0, so no enemy starts a shot or an
        // attack. A type 6 in state 5 ignores a request for state 2, so a fleeing thief does not
        // steal again.
        if (Game.isCharging() && (state == 2 || state == 1)) {
            state = 0;
        } else if (getEnemyType(index) == 6 && state == 2 && getEnemyState(index) == 5) {
            return;
        }

        // The boss slot's states go to setBossState, which sets its poses and timers.
        if (Game.hasBoss() && index == getBossIndex()) {
            setBossState(state);
        } else {
            int anim = 0;
            switch (state) {
                case 1:
                    setEnemyAnim(index, anim);
                    anim = 3;
                    break;
                case 2:
                case 8:
                    setEnemyAnim(index, anim);
                    anim = 2;
                    break;
                // State 3 starts a hiding timer from MathUtil.randinterval(40, 200), which
                // updateLurker counts down.
                case 3:
                    setEnemyTimer(index, MathUtil.randinterval(40, 200));
                    break;
                case 6:
                    anim = 5;
                    break;
                case 7:
                case 11:
                    anim = getEnemyAnim(index);
                    break;
                case 9:
                    anim = 4;
                    break;
                // State 12 plays animation 6, sets a delay of 200 and turns on Game's auto-fire.
                case 12:
                    anim = 6;
                    setEnemyDelay(index, 200);
                    Game.setAutoFire(true);
                    break;
                default:
                    break;
            }
            setEnemyAnim(index, anim);
            setState(getEnemy(index), state);
        }
    }

    public static int getEnemyAnim(int index) {
        return getAnimFrame(getEnemy(index));
    }

    public static void setEnemyAnim(int index, int v) {
        if (getAnimFrame(getEnemy(index)) != v) {
            setAnimFrame(getEnemy(index), v);
            setProgress(getEnemy(index), 0);
        }
    }

    public static int getEnemyAnimTicks(int index) {
        return getProgress(getEnemy(index));
    }

    public static void setEnemyAnimTicks(int index, int v) {
        setProgress(getEnemy(index), v);
    }

    public static int getEnemyHealth(int index) {
        return getHealth(getEnemy(index));
    }

    public static void setEnemyHealth(int index, int v) {
        setHealth(getEnemy(index), v);
    }

    public static void damageEnemy(int index, int damage) {
        if (!Game.isQuestMode() && !Game.isAltMode()) {
            // outside of party battles the level doubles as hit points
            if (getEnemyType(index) != 5) {
                // Example: level 2 hit for 2 leaves 0 and the enemy survives, and one more point
                // takes it below 0 and kills it. Type 5 takes no damage here.
                setEnemyLevel(index, getEnemyLevel(index) - damage);
                if (getEnemyLevel(index) < 0) {
                    killEnemy(index, true);
                }
            }
        } else {
            // In party battles type 8 goes through damageBoss, which clamps at 0 and reacts in
            // stages. Type 7 at 0 health enters state 12 once instead of dying at once, and the
            // other types die with loot.
            int health = getEnemyHealth(index) - damage;
            if (getEnemyType(index) == 8) {
                damageBoss(health);
            } else {
                setEnemyHealth(index, health);
                if (getEnemyHealth(index) <= 0) {
                    if (getEnemyType(index) == 7) {
                        if (getEnemyState(index) != 12) {
                            setEnemyState(index, 12);
                        }
                    } else {
                        killEnemy(index, true);
                    }
                }
            }
        }
    }

    public static void killEnemy(int index, boolean dropLoot) {
        // Frees the slot by setting type -1. A thief killed with loot drops its loot code on its
        // tile if the tile code is 0, and clears Game's stolen item.
        if (dropLoot && getEnemyType(index) == 6) {
            int tileX = getEnemyTileX(index);
            int tileY = getEnemyTileY(index);
            if (Game.getTileCode(tileX, tileY) == 0) {
                Game.setTileCode(tileX, tileY, getEnemyLoot(index));
            }
            Game.setStolenItem(-1);
        }
        setEnemyType(index, -1);
    }

    public static int getEnemyTargetX(int index) {
        return getTargetX(getEnemy(index));
    }

    public static void setEnemyTargetX(int index, int v) {
        setTargetX(getEnemy(index), v);
    }

    public static int getEnemyTargetY(int index) {
        return getTargetY(getEnemy(index));
    }

    public static void setEnemyTargetY(int index, int v) {
        setTargetY(getEnemy(index), v);
    }

    public static int getEnemyLevel(int index) {
        return getEnemy(index)[11];
    }

    public static void setEnemyLevel(int index, int v) {
        getEnemy(index)[11] = v;
    }

    public static int getEnemyRank(int index) {
        // Reads the same field as the level.
        return getEnemyLevel(index);
    }

    public static int getEnemyTargetUnit(int index) {
        return getTargetIndex(getEnemy(index));
    }

    public static void setEnemyTargetUnit(int index, int v) {
        setTargetIndex(getEnemy(index), v);
    }

    private static int getEnemyParam(int index) {
        return getEnemy(index)[12];
    }

    private static void setEnemyParam(int index, int v) {
        getEnemy(index)[12] = v;
    }

    private static int getEnemyStatRow(int index) {
        // Types 0 to 4 have three rows each, picked by level, and type 7 has rows from 17 on by
        // level. Types 5, 6 and 8 have single rows. Example: type 3 level 1 reads row 10.
        int type = getEnemyType(index);
        switch (type) {
            case 5:
                return 15;
            case 6:
                return 16;
            case 7:
                return 17 + getEnemyLevel(index);
            case 8:
                return 21;
            default:
                return type * 3 + getEnemyLevel(index);
        }
    }

    public static int getEnemyMaxHealth(int index) {
        return enemyStats[getEnemyStatRow(index)][0];
    }

    public static int getEnemySpeed(int index) {
        return enemyStats[getEnemyStatRow(index)][1];
    }

    public static int getEnemyDamage(int index) {
        return enemyStats[getEnemyStatRow(index)][2];
    }

    public static int getEnemyShotDamage(int index) {
        return enemyStats[getEnemyStatRow(index)][3];
    }

    public static int getEnemyShotSpeed(int index) {
        // Type 2 shots fly at 40 per turn and all others at 60.
        switch (getEnemyType(index)) {
            case 2:
                return 40;
            default:
                return 60;
        }
    }

    public static int getEnemyShotType(int index) {
        // Type 2 fires shot type 4 and type 7 fires type 6, both aimed by fireAimedShot. Type 8
        // fires 13, and the rest fire 3.
        switch (getEnemyType(index)) {
            case 2:
                return 4;
            case 7:
                return 6;
            case 8:
                return 13;
            default:
                return 3;
        }
    }

    public static int getEnemyMeleeScore(int index) {
        return enemyStats[getEnemyStatRow(index)][6];
    }

    public static int getEnemyShotScore(int index) {
        return enemyStats[getEnemyStatRow(index)][4];
    }

    public static int getEnemyBonusScore(int index) {
        return enemyStats[getEnemyStatRow(index)][5];
    }

    public static int getEnemyHitRadiusSq(int index) {
        // Squared radius within which a shot hits: 40 pixels for most types, 72 for type 7 and 96
        // for type 8.
        switch (getEnemyType(index)) {
            case 7:
                return 5184;
            case 8:
                return 9216;
            default:
                return 1600;
        }
    }

    public static int getEnemySpacingSq(int index, int other) {
        // Enemies may not close to within 96 pixels of each other when either is type 7, and
        // within 64 otherwise.
        switch (getEnemyType(index)) {
            case 7:
                return 9216;
            default:
                switch (getEnemyType(other)) {
                    case 7:
                        return 9216;
                    default:
                        return 4096;
                }
        }
    }

    public static int getEnemyContactRadiusSq(int index) {
        // Unit-to-enemy contact distance: 96 pixels for type 7 and 64 for the others.
        switch (getEnemyType(index)) {
            case 7:
                return 9216;
            default:
                return 4096;
        }
    }

    public static int getEnemyMeleeRangeSq(int index) {
        // Reach of a unit's melee hit: 112 pixels against type 7 and 85 against the others.
        switch (getEnemyType(index)) {
            case 7:
                return 12544;
            default:
                return 7225;
        }
    }

    public static int getEnemyAttackRangeSq(int index) {
        // Reach of an enemy's own attack: 192 pixels for type 7, 320 for type 8 and 85 for the
        // others.
        switch (getEnemyType(index)) {
            case 7:
                return 36864;
            case 8:
                return 102400;
            default:
                return 7225;
        }
    }

    public static boolean isEnemyHittable(int index) {
        // Type 4 in state 3 and type 6 in state 4 can't be hit, and every other enemy can.
        return (getEnemyType(index) != 4 || getEnemyState(index) != 3) && (getEnemyType(index) != 6 || getEnemyState(index) != 4);
    }

    public static boolean isEnemyAtTarget(int index) {
        return isAtTarget(getEnemy(index));
    }

    public static int getEnemyTimer(int index) {
        // Field 12 is shared. The timer, cooldown, loot, delay, hit counter and drained amount all
        // read or write it, so each enemy type uses only the meaning its update needs.
        return getEnemyParam(index);
    }

    public static void setEnemyTimer(int index, int v) {
        setEnemyParam(index, v);
    }

    public static int getEnemyHitValue(int index) {
        // Indexes the sequence with the low byte of field 12 modulo 8.
        return HIT_SEQUENCE[(getEnemyParam(index) & 0xff) % 8];
    }

    public static void advanceHitCounter(int index) {
        // Wraps 7 back to 0 and keeps the bits above the low byte, so a leech's drained amount
        // survives.
        int next = ((getEnemyParam(index) & 0xff) + 1) % 8;
        setEnemyParam(index, getEnemyParam(index) & ~0xff | next);
    }

    public static int getEnemyDrained(int index) {
        // The drained amount sits above the low byte that holds the hit counter.
        return getEnemyParam(index) >> 8;
    }

    public static void setEnemyDrained(int index, int v) {
        // Stores the amount above bit 8 and keeps the hit counter in the low byte.
        setEnemyParam(index, v << 8 | getEnemyParam(index) & 0xff);
    }

    public static int getEnemyCooldown(int index) {
        return getEnemyParam(index);
    }

    public static void setEnemyCooldown(int index, int v) {
        setEnemyParam(index, v);
    }

    public static int getEnemyLoot(int index) {
        return getEnemyParam(index);
    }

    public static void setEnemyLoot(int index, int v) {
        setEnemyParam(index, v);
    }

    public static int getEnemyDelay(int index) {
        return getEnemyParam(index);
    }

    public static void setEnemyDelay(int index, int v) {
        setEnemyParam(index, v);
    }

    public static int allocEnemy() {
        // Searches for a free slot (type -1) after the last one handed out, then wraps to the
        // start. Returns -1 when all 100 slots are busy.
        int found = -1;
        for (int i = lastEnemySlot + 1; i < 100; i++) {
            if (getEnemyType(i) == -1) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            for (int i = 0; i < lastEnemySlot; i++) {
                if (getEnemyType(i) == -1) {
                    found = i;
                    break;
                }
            }
        }
        // A failed search stores -1, so the next search starts at slot 0.
        lastEnemySlot = found;
        return found;
    }

    public static void initEnemy(int index, int type, int level, int tileX, int tileY, boolean flag, int targetTileX) {
        // Type and level are set before the health because the stat row depends on both. The
        // target starts at column targetTileX on the enemy's own row.
        setEnemyType(index, type);
        setEnemyLevel(index, level);
        setEnemyAnim(index, 0);
        setEnemyX(index, Game.pixelFromTileX(tileX));
        setEnemyY(index, Game.pixelFromTileY(tileY));
        setEnemyState(index, 0);
        setEnemyHealth(index, getEnemyMaxHealth(index));
        setEnemyTargetX(index, Game.pixelFromTileX(targetTileX));
        setEnemyTargetY(index, Game.pixelFromTileY(tileY));
    }

    public static int getActiveEnemy(int i) {
        return activeEnemies[i];
    }

    public static int getActiveEnemyCount() {
        return activeEnemyCount;
    }

    public static void addActiveEnemy(int index) {
        // Indices past capacity minus one are dropped, so that enemy skips this turn's updates and
        // collisions.
        if (activeEnemyCount + 1 < activeEnemyCapacity) {
            activeEnemies[activeEnemyCount++] = index;
        }
    }

    public static void collectActiveEnemies() {
        // Rebuilds the active list from all 100 slots. Enemies that leave the view stop acting
        // until they return, except the types the condition below keeps active.
        activeEnemyCount = 0;
        for (int i = 0; i < 100; i++) {
            // Thieves are always active, even out of view, as are types 7 and 8 in the quest.
            // Other enemies are active only while their tile is in view.
            if (getEnemyType(i) != -1
                    && (LevelRenderer.isTileVisible(getEnemyTileX(i), getEnemyTileY(i))
                    || getEnemyType(i) == 6
                    || Game.isQuestMode() && (getEnemyType(i) == 7 || getEnemyType(i) == 8))) {
                addActiveEnemy(i);
            }
        }
    }

    public static boolean isEnemyAlive(int index) {
        return getEnemyType(index) != -1;
    }

    public static void updateEnemies(int frame) {
        // Rebuilds the blocked and enemy grids, then updates every active enemy by type. Enemies
        // updated later in the list see the destinations earlier ones claimed this turn.
        for (int row = 0; row < LevelRenderer.getViewTilesHigh(); row++) {
            for (int col = 0; col < LevelRenderer.getViewTilesWide(); col++) {
                blockedGrid[row][col] = false;
                enemyGrid[row][col] = -1;
            }
        }

        // the view border is never walkable
        int edgeColumn = viewColumn(LevelRenderer.getDrawTileRight());
        for (int row = 0; row < LevelRenderer.getViewTilesHigh(); row++) {
            blockedGrid[row][0] = true;
            blockedGrid[row][LevelRenderer.getViewTilesWide() - 1] = true;
            blockedGrid[row][edgeColumn] = true;
        }

        int edgeRow = viewRow(LevelRenderer.getDrawTileBottom());
        for (int col = 0; col < LevelRenderer.getViewTilesWide(); col++) {
            blockedGrid[0][col] = true;
            blockedGrid[LevelRenderer.getViewTilesHigh() - 1][col] = true;
            blockedGrid[edgeRow][col] = true;
        }

        // Each live enemy marks its tile in enemyGrid and blocks its destination. A moving
        // diagonal enemy also blocks the two tiles beside the destination that its move cuts
        // across, the same as setEnemyDestination.
        for (int i = 0; i < getActiveEnemyCount(); i++) {
            int enemy = getActiveEnemy(i);
            if (isEnemyAlive(enemy)) {
                int tileX = getEnemyTileX(enemy);
                int tileY = getEnemyTileY(enemy);
                int targetTileX = Game.tileFromPixelX(getEnemyTargetX(enemy));
                int targetTileY = Game.tileFromPixelY(getEnemyTargetY(enemy));
                setEnemyAt(tileX, tileY, enemy);
                setBlocked(targetTileX, targetTileY, true);

                if (!isEnemyAtTarget(enemy)) {
                    switch (getEnemyDirection(enemy)) {
                        case 1:
                        case 3:
                            setBlocked(targetTileX, Game.prevTileY(targetTileY), true);
                            break;
                        case 5:
                        case 7:
                            setBlocked(targetTileX, Game.nextTileY(targetTileY), true);
                            break;
                        default:
                            break;
                    }
                    switch (getEnemyDirection(enemy)) {
                        case 1:
                        case 7:
                            setBlocked(Game.prevTileX(targetTileX), targetTileY, true);
                            break;
                        case 3:
                        case 5:
                            setBlocked(Game.nextTileX(targetTileX), targetTileY, true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        for (int i = 0; i < getActiveEnemyCount(); i++) {
            int enemy = getActiveEnemy(i);
            if (isEnemyAlive(enemy)) {
                int oldX = getEnemyX(enemy);
                int oldY = getEnemyY(enemy);
                setEnemyAnimTicks(enemy, getEnemyAnimTicks(enemy) + 1);

                switch (getEnemyType(enemy)) {
                    case 0:
                        updateCrawler(enemy);
                        break;
                    case 1:
                        updateBrute(enemy);
                        break;
                    case 2:
                        updateArcher(enemy);
                        break;
                    case 3:
                        updateSpitter(enemy);
                        break;
                    case 4:
                        updateLurker(enemy);
                        break;
                    case 5:
                        updateLeech(enemy);
                        break;
                    case 6:
                        updateThief(enemy);
                        break;
                    case 7:
                        updateKnight(enemy);
                        break;
                    case 8:
                        updateBoss(enemy);
                        break;
                    default:
                        break;
                }

                // In states 0 and 5 the enemy shows the walk animation if it moved this turn and
                // the idle animation if it did not.
                if (getEnemyState(enemy) == 0 || getEnemyState(enemy) == 5) {
                    if (getEnemyX(enemy) == oldX && getEnemyY(enemy) == oldY) {
                        setEnemyAnim(enemy, 0);
                    } else {
                        setEnemyAnim(enemy, 1);
                    }
                }
            }
        }
    }

    private static void updateEnemyAttack(int index) {
        // Shared attack step for state 2. On the animation's limit frame it deals contact damage
        // if the target unit is within attack range, and reports a source code per type to
        // Game.tryUnlock. After the threshold frame it returns to state 0.
        if (LevelRenderer.isMonsterAtLimit(index)) {
            int target = getEnemyTargetUnit(index);
            if (Game.distanceSq(getEnemyX(index), getEnemyY(index), getUnitCurX(target), getUnitCurY(target)) < getEnemyAttackRangeSq(index)) {
                int dealt = dealDamage(target, getEnemyDamage(index), false, false, true);
                int source;
                switch (getEnemyType(index)) {
                    case 2:
                        source = 13;
                        break;
                    case 3:
                        source = 14;
                        break;
                    case 4:
                        source = 15;
                        break;
                    default:
                        source = 12;
                        break;
                }
                Game.tryUnlock(source, dealt);
            }
        }
        if (LevelRenderer.isMonsterPastThreshold(index)) {
            setEnemyState(index, 0);
        }
    }

    private static void updateCrawler(int index) {
        // walk until the step budget is used up or no step is possible
        for (int speed = getEnemySpeed(index); speed > 0 && (!isEnemyAtTarget(index) || chooseEnemyStep(index)); speed -= moveEnemyStep(index, speed)) {
        }
        // A crawler touching any unit deals its damage once and is destroyed, dropping loot.
        for (int unit = 0; unit < getUnitCount(); unit++) {
            if (Game.distanceSq(getEnemyX(index), getEnemyY(index), getUnitCurX(unit), getUnitCurY(unit)) < getEnemyContactRadiusSq(index)) {
                int dealt = dealDamage(unit, getEnemyDamage(index), false, false, true);
                killEnemy(index, true);
                Game.tryUnlock(11, dealt);
                break;
            }
        }
    }

    private static void updateBrute(int index) {
        switch (getEnemyState(index)) {
            case 2:
                updateEnemyAttack(index);
                break;
            default:
                // Walks until the budget is spent, choosing a new tile whenever the enemy stands
                // on its target, and stops early when chooseEnemyStep finds none. moveEnemyStep
                // can switch the state to 2 during the walk.
                for (int speed = getEnemySpeed(index); speed > 0 && (!isEnemyAtTarget(index) || chooseEnemyStep(index)); speed -= moveEnemyStep(index, speed)) {
                }
                break;
        }
    }

    private static void updateArcher(int index) {
        // State 1 fires an aimed shot at the target unit's tile on the limit frame. Otherwise the
        // archer walks, and on a reached tile with its cooldown spent it looks for a unit between
        // 160 and 288 pixels away to face and shoot.
        switch (getEnemyState(index)) {
            case 1:
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    fireAimedShot(index, Game.pixelFromTileX(Game.tileFromPixelX(getUnitCurX(getEnemyTargetUnit(index)))),
                            Game.pixelFromTileY(Game.tileFromPixelY(getUnitCurY(getEnemyTargetUnit(index)))));
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    setEnemyState(index, 0);
                }
                break;
            default:
                // The cooldown drops by one per turn, and a shot resets it to
                // MathUtil.randinterval(20, 80).
                setEnemyCooldown(index, getEnemyCooldown(index) - 1);
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index) && getEnemyCooldown(index) <= 0) {
                        for (int unit = 0; unit < getUnitCount(); unit++) {
                            int distance = Game.distanceSq(getUnitCurX(unit), getUnitCurY(unit), getEnemyX(index), getEnemyY(index));
                            // 25600 is 160 squared and 82944 is 288 squared. Units closer or
                            // farther than that band are skipped.
                            if (distance < 25600 || distance > 82944) {
                                continue;
                            }
                            setEnemyDirection(index, MathUtil.angleToDirection(MathUtil.atan2Approx(
                                    Game.deltaX(getUnitCurX(unit), getEnemyX(index)), -Game.deltaY(getUnitCurY(unit), getEnemyY(index)))));
                            setEnemyCooldown(index, MathUtil.randinterval(20, 80));
                            setEnemyTargetUnit(index, unit);
                            setEnemyState(index, 1);
                            break;
                        }
                        if (!chooseEnemyStep(index)) {
                            break;
                        }
                    }
                }
                break;
        }
    }

    private static void updateSpitter(int index) {
        // Spitters fire straight shots in their facing from state 1 and attack from state 2.
        // Otherwise they walk, with a 20 percent chance on each reached tile to start a shot.
        switch (getEnemyState(index)) {
            case 1:
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    fireEnemyShot(index);
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    setEnemyState(index, 0);
                }
                break;
            case 2:
                updateEnemyAttack(index);
                break;
            default:
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index)) {
                        if (MathUtil.randint(100) < 20) {
                            int tileX = Game.tileFromPixelX(getEnemyX(index));
                            int tileY = Game.tileFromPixelY(getEnemyY(index));
                            // The tile one step ahead in the facing: direction 0 is +x, 2 is +y,
                            // and odd directions combine the two neighbours.
                            switch (getEnemyDirection(index)) {
                                case 0:
                                    tileX = Game.nextTileX(tileX);
                                    break;
                                case 1:
                                    tileX = Game.nextTileX(tileX);
                                    tileY = Game.nextTileY(tileY);
                                    break;
                                case 2:
                                    tileY = Game.nextTileY(tileY);
                                    break;
                                case 3:
                                    tileX = Game.prevTileX(tileX);
                                    tileY = Game.nextTileY(tileY);
                                    break;
                                case 4:
                                    tileX = Game.prevTileX(tileX);
                                    break;
                                case 5:
                                    tileX = Game.prevTileX(tileX);
                                    tileY = Game.prevTileY(tileY);
                                    break;
                                case 6:
                                    tileY = Game.prevTileY(tileY);
                                    break;
                                case 7:
                                    tileX = Game.nextTileX(tileX);
                                    tileY = Game.prevTileY(tileY);
                                    break;
                                default:
                                    break;
                            }
                            // only shoot when the tile in front is free of other enemies
                            if (isEnemyTileFree(tileX, tileY, false)) {
                                boolean clear = true;
                                for (int i = 0; i < getActiveEnemyCount(); i++) {
                                    int other = getActiveEnemy(i);
                                    if (isEnemyAlive(other) && other != index
                                            && Game.tileFromPixelX(getEnemyX(other)) == tileX
                                            && Game.tileFromPixelY(getEnemyY(other)) == tileY) {
                                        clear = false;
                                        break;
                                    }
                                }
                                if (clear) {
                                    setEnemyState(index, 1);
                                }
                            }
                            // Once the roll succeeds, the walk ends for this turn whether or not a
                            // shot starts.
                            break;
                        }
                        if (!chooseEnemyStep(index)) {
                            break;
                        }
                    }
                }
                break;
        }
    }

    private static void updateLurker(int index) {
        // State 3 counts its hiding timer down. The lurker returns to state 0 when the timer is
        // spent or a unit comes within attack range, and case 3 then falls into the walking code
        // either way. While walking, each reached tile has a 10 percent chance to hide again.
        switch (getEnemyState(index)) {
            case 3: {
                setEnemyTimer(index, getEnemyTimer(index) - 1);
                // Field 12 holds the timer here, the same value getEnemyTimer reads.
                boolean wake = getEnemyParam(index) <= 0;
                if (!wake) {
                    for (int unit = 0; unit < getUnitCount(); unit++) {
                        if (Game.distanceSq(getEnemyX(index), getEnemyY(index), getUnitCurX(unit), getUnitCurY(unit)) < getEnemyAttackRangeSq(index)) {
                            wake = true;
                            break;
                        }
                    }
                }
                if (wake) {
                    setEnemyState(index, 0);
                }
            }
            // falls through
            case 0:
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index)) {
                        if (MathUtil.randint(100) < 10) {
                            setEnemyState(index, 3);
                            break;
                        }
                        if (!chooseEnemyStep(index)) {
                            break;
                        }
                    }
                }
                break;
            case 2:
                updateEnemyAttack(index);
                break;
            default:
                break;
        }
    }

    private static void updateLeech(int index) {
        // A leech in state 2 drains the target while it stays in range, ignoring armor. Once its
        // total drained passes 200 it dies with loot. Out of range it returns to state 0.
        switch (getEnemyState(index)) {
            case 2: {
                int target = getEnemyTargetUnit(index);
                if (Game.distanceSq(getEnemyX(index), getEnemyY(index), getUnitCurX(target), getUnitCurY(target)) < getEnemyAttackRangeSq(index)) {
                    int dealt = dealDamage(target, getEnemyDamage(index), true, false, true);
                    // Example: drained 190 plus 15 dealt gives 205, above 200, so the leech dies.
                    // Plus 5 would store 195.
                    int drained = getEnemyDrained(index) + dealt;
                    if (drained > 200) {
                        killEnemy(index, true);
                    } else {
                        setEnemyDrained(index, drained);
                    }
                    Game.tryUnlock(16, dealt);
                    break;
                }
                setEnemyState(index, 0);
                break;
            }
            default:
                for (int speed = getEnemySpeed(index); speed > 0
                        && (getEnemyX(index) != getEnemyTargetX(index) || getEnemyY(index) != getEnemyTargetY(index) || chooseEnemyStep(index));
                     speed -= moveEnemyStep(index, speed)) {
                }
                break;
        }
    }

    private static void updateThief(int index) {
        switch (getEnemyState(index)) {
            case 2:
                // Starting the steal closes the trail, so the leader's later moves no longer
                // extend it.
                thiefPathClosed = true;
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    // The steal lands once, on the animation's limit frame.
                    int target = getEnemyTargetUnit(index);
                    // Takes one upgrade flag if there is one, else one potion, else one key,
                    // else 1000 score floored at 0.
                    if (getUnitFlags(target) != 0) {
                        // steal one random upgrade
                        int flags = getUnitFlags(target);
                        // Example: flags 0b10110 have three bits set. Pick 1 skips bit 1 and takes
                        // bit 2 (value 4), recorded as item 105.
                        int pick = MathUtil.randint(MathUtil.bitCount(flags));
                        for (int bit = 0; bit < 32; bit++) {
                            if ((flags & 1 << bit) != 0 && pick-- == 0) {
                                removeUnitFlags(target, 1 << bit);
                                // The loot dropped on death is 103 after an upgrade theft, 102
                                // after a potion and 100 after a key. After a score theft the loot
                                // keeps its previous value.
                                setEnemyLoot(index, 103);
                                int item = 104;
                                switch (1 << bit) {
                                    case 1:
                                        item = 108;
                                        break;
                                    case 2:
                                        item = 104;
                                        break;
                                    case 4:
                                        item = 105;
                                        break;
                                    case 8:
                                        item = 109;
                                        break;
                                    case 16:
                                        item = 106;
                                        break;
                                    case 32:
                                        item = 107;
                                        break;
                                    default:
                                        break;
                                }
                                Game.setStolenItem(item);
                                break;
                            }
                        }
                    } else if (Game.getPotions() > 0) {
                        Game.setPotions(Game.getPotions() - 1);
                        setEnemyLoot(index, 102);
                    } else if (Game.getKeys() > 0) {
                        Game.setKeys(Game.getKeys() - 1);
                        setEnemyLoot(index, 100);
                    } else {
                        Game.setScore(MathUtil.max(Game.getScore() - 1000, 0));
                    }
                    GameScreen.playSound(8);
                    GameScreen.vibrate(400);
                    Game.queueEvent(25);
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    // After the steal the thief turns around and targets the previous trail tile,
                    // starting its run back in state 5.
                    setEnemyState(index, 5);
                    thiefPathIndex--;
                    setEnemyDirection(index, getEnemyDirection(index) + 4 & 7);
                    setEnemyTargetX(index, Game.pixelFromTileX(getThiefPathX(thiefPathIndex)));
                    setEnemyTargetY(index, Game.pixelFromTileY(getThiefPathY(thiefPathIndex)));
                }
                break;
            case 4:
                // Hidden in state 4 until thiefTimer runs out or the trail reaches 54 tiles. The
                // thief then appears at trail entry 0 with its target on itself, and index 1 is
                // the next tile to follow.
                if (thiefTimer-- != 0 && thiefPathLength < 54) {
                    break;
                }
                setEnemyState(index, 0);
                GameScreen.playSound(8);
                setEnemyX(index, Game.pixelFromTileX(getThiefPathX(0)));
                setEnemyY(index, Game.pixelFromTileY(getThiefPathY(0)));
                setEnemyTargetX(index, getEnemyX(index));
                setEnemyTargetY(index, getEnemyY(index));
                thiefPathIndex = 1;
                break;
            case 5:
                // run back along the recorded path
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index)) {
                        // Reaching the start of the trail removes the thief without loot and
                        // queues event 26.
                        if (thiefPathIndex < 1) {
                            killEnemy(index, false);
                            Game.queueEvent(26);
                            break;
                        }
                        thiefPathIndex--;
                        setEnemyDestination(index, getThiefPathX(thiefPathIndex), getThiefPathY(thiefPathIndex), -1);
                    }
                }
                break;
            default:
                // follow the leader's recorded path
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index)) {
                        // A trail tile on an exit is passed by jumping straight to the next entry,
                        // so the thief crosses teleports the way the leader did. At the end of the
                        // trail it wanders with chooseEnemyStep.
                        if (thiefPathIndex + 1 < thiefPathLength) {
                            if (Game.getTileCode(getThiefPathX(thiefPathIndex), getThiefPathY(thiefPathIndex)) == 60) {
                                thiefPathIndex++;
                                setEnemyX(index, Game.pixelFromTileX(getThiefPathX(thiefPathIndex)));
                                setEnemyY(index, Game.pixelFromTileY(getThiefPathY(thiefPathIndex)));
                            }
                            thiefPathIndex++;
                            setEnemyDestination(index, getThiefPathX(thiefPathIndex), getThiefPathY(thiefPathIndex), -1);
                        } else if (!chooseEnemyStep(index)) {
                            break;
                        }
                    }
                }
                break;
        }
    }

    public static boolean isEnemyVisible(int index) {
        // State 4 is the thief's hidden state, so a hidden thief is never visible.
        return getEnemyState(index) != 4 && LevelRenderer.isTileVisible(getEnemyTileX(index), getEnemyTileY(index));
    }

    private static void updateKnight(int index) {
        // The delay counts down every turn. State 0 walks, 2 swings, 6 turns toward the target and
        // then 1 shoots, 9 waits before 10 leaps, 8 slams, 7 and 11 recover, and 12 dies. Knights
        // only ever target the leader.
        setEnemyDelay(index, getEnemyDelay(index) - 1);
        switch (getEnemyState(index)) {
            case 1:
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    fireAimedShot(index, Game.pixelFromTileX(Game.tileFromPixelX(getUnitCurX(getEnemyTargetUnit(index)))),
                            Game.pixelFromTileY(Game.tileFromPixelY(getUnitCurY(getEnemyTargetUnit(index)))));
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    resetKnightDelay(index);
                    setEnemyState(index, 7);
                }
                break;
            case 2:
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    // The swing needs the leader within 192 pixels (36864 is 192 squared) and
                    // within 128 angle steps, a quarter turn, of the facing.
                    int deltaX = Game.deltaX(getUnitCurX(heroSlot()), getEnemyX(index));
                    int deltaY = Game.deltaY(getUnitCurY(heroSlot()), getEnemyY(index));
                    // sword swing only hits in front of the knight
                    if (deltaX * deltaX + deltaY * deltaY < 36864
                            && MathUtil.angleDifference(MathUtil.directionToAngle(getEnemyDirection(index)), MathUtil.atan2Approx(deltaX, -deltaY)) < 128) {
                        dealDamage(heroSlot(), getEnemyDamage(index), false, false, true);
                    }
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    resetKnightDelay(index);
                    setEnemyState(index, 11);
                }
                break;
            case 6:
                faceTargetUnit(index);
                // falls through
            case 9:
                // States 6 and 9 wait out the delay, then state 6 shoots and state 9 leaps.
                if (getEnemyDelay(index) <= 0) {
                    if (getEnemyState(index) == 6) {
                        setEnemyState(index, 1);
                    } else {
                        setEnemyState(index, 10);
                    }
                }
                break;
            case 7:
            case 11:
                if (getEnemyDelay(index) <= 0) {
                    // The recovery delay comes from MathUtil.lerp over levels 0 to 3,
                    // between 80 and 40.
                    setEnemyDelay(index, MathUtil.lerp(getEnemyLevel(index), 0, 3, 80, 40));
                    setEnemyState(index, 0);
                }
                break;
            case 8:
                if (LevelRenderer.isMonsterAtLimit(index)) {
                    // Three slam points sit 128 pixels out around the facing side. Example: facing
                    // 0 uses (x, y-128), (x+128, y) and (x, y+128). Each point spawns a slam shot
                    // only on a floor tile.
                    int firstX = getEnemyX(index);
                    int thirdX = firstX;
                    int secondX = firstX;
                    firstX = getEnemyX(index);
                    int firstY = getEnemyY(index);
                    int thirdY = firstY;
                    int secondY = firstY;
                    int left = getEnemyX(index) - 128;
                    int right = getEnemyX(index) + 128;
                    int top = getEnemyY(index) - 128;
                    int bottom = getEnemyY(index) + 128;
                    switch (getEnemyDirection(index)) {
                        case 0:
                            secondX = right;
                            firstY = top;
                            thirdY = bottom;
                            break;
                        case 1:
                            secondX = right;
                            firstX = right;
                            thirdX = left;
                            firstY = top;
                            thirdY = bottom;
                            secondY = bottom;
                            break;
                        case 2:
                            firstX = right;
                            thirdX = left;
                            secondY = bottom;
                            break;
                        case 3:
                            firstX = right;
                            thirdX = left;
                            secondX = left;
                            secondY = bottom;
                            firstY = bottom;
                            thirdY = top;
                            break;
                        case 4:
                            secondX = left;
                            firstY = bottom;
                            thirdY = top;
                            break;
                        case 5:
                            secondX = left;
                            firstX = left;
                            thirdX = right;
                            firstY = bottom;
                            thirdY = top;
                            secondY = top;
                            break;
                        case 7:
                            firstX = left;
                            thirdX = right;
                            secondX = right;
                            secondY = top;
                            firstY = top;
                            thirdY = bottom;
                            break;
                        default:
                            firstX = left;
                            thirdX = right;
                            secondY = top;
                            break;
                    }
                    if (Game.isFloorTile(Game.getTile(Game.tileFromPixelX(firstX), Game.tileFromPixelY(firstY)))) {
                        spawnSlamShot(index, firstX, firstY);
                    }
                    if (Game.isFloorTile(Game.getTile(Game.tileFromPixelX(secondX), Game.tileFromPixelY(secondY)))) {
                        spawnSlamShot(index, secondX, secondY);
                    }
                    if (Game.isFloorTile(Game.getTile(Game.tileFromPixelX(thirdX), Game.tileFromPixelY(thirdY)))) {
                        spawnSlamShot(index, thirdX, thirdY);
                    }
                    // The slam always shakes the view, even when no point landed on a floor.
                    LevelRenderer.startShake(20, 2);
                }
                if (LevelRenderer.isMonsterPastThreshold(index)) {
                    resetKnightDelay(index);
                    setEnemyState(index, 11);
                }
                break;
            case 10: {
                int step;
                // The leap covers up to 40 pixels per turn. It ends on arrival, when a step makes
                // no progress, or within 192 pixels of the target. The knight then sets its
                // destination to its current tile and slams.
                for (int remaining = 40; remaining > 0; remaining -= step) {
                    step = moveEnemyStep(index, remaining);
                    int target = getEnemyTargetUnit(index);
                    if (isEnemyAtTarget(index) || step == 0
                            || Game.distanceSq(getEnemyX(index), getEnemyY(index), getUnitCurX(target), getUnitCurY(target)) < 36864) {
                        setEnemyDestination(index, getEnemyTileX(index), getEnemyTileY(index), getEnemyDirection(index));
                        setEnemyState(index, 8);
                        break;
                    }
                }
                break;
            }
            case 12:
                // A dying knight is removed without loot once its animation and delay have both
                // run out. Its removal resets the formation to 0.
                if (LevelRenderer.isMonsterPastThreshold(index) && getEnemyDelay(index) <= 0) {
                    killEnemy(index, false);
                    setFormation(0);
                }
                break;
            default:
                // Within 96 pixels of the leader the knight swings at once.
                if (Game.distanceSq(getUnitCurX(heroSlot()), getUnitCurY(heroSlot()), getEnemyX(index), getEnemyY(index)) <= 9216) {
                    setEnemyTargetUnit(index, heroSlot());
                    faceTargetUnit(index);
                    setEnemyState(index, 2);
                    break;
                }
                for (int speed = getEnemySpeed(index); speed > 0; speed -= moveEnemyStep(index, speed)) {
                    if (isEnemyAtTarget(index)) {
                        // When the delay has run out on a reached tile, the knight resets the
                        // delay and tries a leap, which falls back to the aimed shot.
                        if (getEnemyDelay(index) <= 0) {
                            resetKnightDelay(index);
                            setEnemyTargetUnit(index, heroSlot());
                            tryLeap(index);
                            break;
                        }
                        if (!chooseEnemyStep(index)) {
                            break;
                        }
                    }
                }
                break;
        }
    }

    /** Picks a landing tile next to the target for a charge; falls back to a ranged attack. */
    private static void tryLeap(int index) {
        // Chooses a landing tile in line with the target and checks the route tile by tile. If no
        // leap is possible it switches to state 6 and shoots instead.
        boolean leapt = false;
        int target = getEnemyTargetUnit(index);
        int targetX = getUnitCurX(target);
        int targetY = getUnitCurY(target);
        int deltaX = Game.deltaX(targetX, getEnemyX(index));
        int deltaY = Game.deltaY(targetY, getEnemyY(index));

        // Leaps only when the target is within 448 pixels (200704 is 448 squared) and a 70 percent
        // roll passes.
        if (deltaX * deltaX + deltaY * deltaY < 200704 && MathUtil.randint(100) < 70) {
            int direction = MathUtil.angleToDirection(MathUtil.atan2Approx(deltaX, -deltaY));
            int destX = getEnemyX(index);
            int destY = getEnemyY(index);

            // Straight directions copy the target's x or y. Diagonals move along a 45-degree line
            // from the knight until level with the target on the nearer axis. Example: deltaX 100
            // and deltaY 300, both positive, gives x equal to the target's x and y moved by 100.
            switch (direction) {
                case 0:
                case 4:
                    destX = targetX;
                    break;
                case 1:
                case 3:
                case 5:
                case 7:
                    if (MathUtil.abs(deltaX) < MathUtil.abs(deltaY)) {
                        destX = targetX;
                        if (deltaX > 0 && deltaY > 0 || deltaX < 0 && deltaY < 0) {
                            destY += deltaX;
                            break;
                        }
                        destY -= deltaX;
                        break;
                    }
                    destY = targetY;
                    if (deltaX > 0 && deltaY > 0 || deltaX < 0 && deltaY < 0) {
                        destX += deltaY;
                        break;
                    }
                    destX -= deltaY;
                    break;
                case 2:
                case 6:
                    destY = targetY;
                    break;
                default:
                    break;
            }

            int destTileX = Game.tileFromPixelX(destX);
            int destTileY = Game.tileFromPixelY(destY);
            int snappedX = Game.pixelFromTileX(destTileX);
            int snappedY = Game.pixelFromTileY(destTileY);
            int landingDeltaX = Game.deltaX(targetX, snappedX);
            int landingDeltaY = Game.deltaY(targetY, snappedY);

            // The snapped landing must be within 192 pixels of the target.
            if (landingDeltaX * landingDeltaX + landingDeltaY * landingDeltaY < 36864) {
                boolean clear = true;
                int tileX = getEnemyTileX(index);
                int tileY = getEnemyTileY(index);
                int stepX = 0;
                if (destTileX > tileX) {
                    stepX = 1;
                } else if (destTileX < tileX) {
                    stepX = -1;
                }
                int stepY = 0;
                if (destTileY > tileY) {
                    stepY = 1;
                } else if (destTileY < tileY) {
                    stepY = -1;
                }
                // Steps from the knight toward the landing by -1, 0 or 1 per axis, and each tile
                // passed needs itself and its four neighbours walkable. The landing tile is
                // checked by the loop below.
                while (clear && (tileX != destTileX || tileY != destTileY)) {
                    clear &= isEnemyTileFree(tileX, tileY, true);
                    tileX += stepX;
                    tileY += stepY;
                }
                // The landing is pushed up to two tiles further along the leap while those tiles
                // stay walkable.
                for (int extra = 0; extra < 2 && isEnemyTileFree(tileX + extra * stepX, tileY + extra * stepY, true); extra++) {
                    destTileX += stepX;
                    destTileY += stepY;
                }
                if (clear) {
                    setEnemyDestination(index, destTileX, destTileY, -1);
                    setEnemyState(index, 9);
                    leapt = true;
                }
            }
        }

        // Without a leap the knight goes to state 6, which turns toward the target and fires an
        // aimed shot once the delay runs out.
        if (!leapt) {
            setEnemyState(index, 6);
        }
    }

    private static void resetKnightDelay(int index) {
        // The delay between actions comes from MathUtil.lerp over levels 0 to 3, between 30
        // and 13.
        setEnemyDelay(index, MathUtil.lerp(getEnemyLevel(index), 0, 3, 30, 13));
    }

    private static int[] fireEnemyShot(int index) {
        // Returns the new shot so callers can adjust it, or null when all 20 enemy slots are busy.
        int[] shot = allocEnemyShot();
        if (shot != null) {
            setShotType(shot, getEnemyShotType(index));
            int offsetY = 0;
            // Type 3 shots start 16 pixels higher.
            if (getShotType(shot) == 3) {
                offsetY = -16;
            }
            setShotX(shot, getEnemyX(index));
            setShotY(shot, getEnemyY(index) + offsetY);
            setShotDamage(shot, getEnemyShotDamage(index));
            setShotDirection(shot, getEnemyDirection(index));
            setShotSpeed(shot, getEnemyShotSpeed(index));
            setShotTicks(shot, 0);
            setShotEnemyOwner(shot, index);
        }
        return shot;
    }

    private static void fireAimedShot(int index, int targetX, int targetY) {
        // Aims an ordinary enemy shot at a fixed point. Archers get type 4 and knights type 6,
        // which updateShot flies along the stored angle and ends at this target.
        int[] shot = fireEnemyShot(index);
        if (shot != null) {
            setShotTargetX(shot, targetX);
            setShotTargetY(shot, targetY);
            setShotAngle(shot, MathUtil.atan2Approx(Game.deltaX(targetX, getEnemyX(index)), -Game.deltaY(targetY, getEnemyY(index))));
            setShotDirection(shot, MathUtil.angleToDirection(getShotAngle(shot)));
        }
    }

    /** Moves an enemy one step; starts an attack on a close unit or stops on a crowded spot. */
    private static int moveEnemyStep(int index, int speed) {
        // Moves an enemy one advanceMovement step. The step is undone when it reaches a unit,
        // which starts an attack, or when it comes too close to another enemy. Returns the pixels
        // covered so walk loops can shrink their budget.
        int oldX = getEnemyX(index);
        int oldY = getEnemyY(index);
        int moved = advanceMovement(getEnemy(index), speed);
        boolean engaged = false;

        // Type 0 never stops here to attack, because updateCrawler checks contact itself.
        if (getEnemyType(index) != 0) {
            // A step is slowed when it covered under three quarters of the speed, which happens
            // when it snapped onto its target. Example: speed 40 with 20 covered is slowed, since
            // 20 is below 30.
            boolean slowed = moved < speed * 3 >> 2;
            // A unit triggers an attack when it is inside the contact radius, or, after a slowed
            // step, within attack range of the enemy's destination. Type 7 ignores every unit but
            // the leader.
            for (int unit = 0; unit < getUnitCount(); unit++) {
                if (Game.distanceSq(getUnitCurX(unit), getUnitCurY(unit), getEnemyX(index), getEnemyY(index)) >= getEnemyContactRadiusSq(index)
                        && (!slowed || Game.distanceSq(getUnitCurX(unit), getUnitCurY(unit), getEnemyTargetX(index), getEnemyTargetY(index)) >= getEnemyAttackRangeSq(index))
                        || getEnemyType(index) == 7 && unit != heroSlot()) {
                    continue;
                }
                setEnemyX(index, oldX);
                setEnemyY(index, oldY);
                setEnemyState(index, 2);
                setEnemyTargetUnit(index, unit);
                faceTargetUnit(index);
                engaged = true;
                break;
            }
        }

        // An enemy may not move closer to another inside their spacing. A type 7 kills that enemy
        // with loot and keeps going, and any other type steps back and stops.
        if (!engaged) {
            boolean blocked = false;
            for (int i = 0; i < getActiveEnemyCount() && !blocked; i++) {
                int other = getActiveEnemy(i);
                if (isEnemyAlive(other) && index != other) {
                    int distance = Game.distanceSq(getEnemyX(other), getEnemyY(other), getEnemyX(index), getEnemyY(index));
                    if (distance < getEnemySpacingSq(index, other)
                            && distance < Game.distanceSq(getEnemyX(other), getEnemyY(other), oldX, oldY)) {
                        if (getEnemyType(index) == 7) {
                            killEnemy(other, true);
                        } else {
                            setEnemyX(index, oldX);
                            setEnemyY(index, oldY);
                            setEnemyAnim(index, 0);
                            blocked = true;
                        }
                    }
                }
            }
        }

        return moved;
    }

    private static void faceTargetUnit(int index) {
        // Faces the enemy toward its target unit, using the same y-negated atan2Approx call as the
        // other facing code.
        setEnemyDirection(index, MathUtil.angleToDirection(MathUtil.atan2Approx(
                Game.deltaX(getUnitCurX(getEnemyTargetUnit(index)), getEnemyX(index)),
                -Game.deltaY(getUnitCurY(getEnemyTargetUnit(index)), getEnemyY(index)))));
    }

    /** Chooses the next tile for an enemy, mostly towards the leader. Returns false if it stays. */
    private static boolean chooseEnemyStep(int index) {
        // Picks the next tile for an enemy, mostly toward the leader, sets it as the destination
        // and returns true. Returns false when it stays put, which ends the caller's walk loop.
        int hero = heroSlot();
        int deltaX = Game.deltaX(getUnitCurX(hero), getEnemyX(index));
        // y is negated so angle 0 means the leader is straight up (-y) and 128 means straight
        // right.
        int deltaY = -Game.deltaY(getUnitCurY(hero), getEnemyY(index));
        boolean isKnight = getEnemyType(index) == 7;
        int angle;

        // While charging, enemies stand still 90 percent of the time and otherwise pick a random
        // angle.
        if (Game.isCharging()) {
            if (MathUtil.randint(100) < 90) {
                return false;
            }
            angle = MathUtil.randint(512);
        } else {
            angle = MathUtil.atan2Approx(deltaX, deltaY);
        }

        // Knights back away inside 160 pixels, and between 160 and 448 they only turn to face the
        // leader. Archers back away inside 160 and sidestep a quarter turn between 160 and 288.
        if (isKnight) {
            int distance = Game.distanceSq(getUnitCurX(hero), getUnitCurY(hero), getEnemyX(index), getEnemyY(index));
            if (distance < 25600) {
                angle += 256;
            } else if (distance < 200704) {
                setEnemyDirection(index, MathUtil.angleToDirection(angle));
                return false;
            }
        } else if (getEnemyType(index) == 2) {
            int distance = Game.distanceSq(getUnitCurX(hero), getUnitCurY(hero), getEnemyX(index), getEnemyY(index));
            if (distance < 25600) {
                angle += 256;
            } else if (distance < 82944) {
                angle += MathUtil.randint(2) == 0 ? 128 : -128;
            }
        }
        // Keeps the angle in 0 to 511 after the added offsets.
        angle &= 511;

        int direction;
        // Exact multiples of 128 map to straight directions and the arcs between them to
        // diagonals: 0 is up (6), 1 to 127 up-right (7), 128 right (0), and so on to 385 to 511,
        // up-left (5).
        if (angle == 0) {
            direction = 6;
        } else if (angle < 128) {
            direction = 7;
        } else if (angle == 128) {
            direction = 0;
        } else if (angle < 256) {
            direction = 1;
        } else if (angle == 256) {
            direction = 2;
        } else if (angle < 384) {
            direction = 3;
        } else if (angle == 384) {
            direction = 4;
        } else {
            direction = 5;
        }

        int tileX = Game.tileFromPixelX(getEnemyX(index));
        int tileY = Game.tileFromPixelY(getEnemyY(index));
        boolean randomPick = MathUtil.randint(2) == 0;
        int nextX = tileX;
        int nextY = tileY;
        int upY = Game.prevTileY(tileY);
        int downY = Game.nextTileY(tileY);
        int leftX = Game.prevTileX(tileX);
        int rightX = Game.nextTileX(tileX);
        // Knights need each tile and its four neighbours walkable. Other types need the tile
        // walkable, not blocked and free of enemies.
        boolean upFree = isEnemyTileFree(tileX, upY, isKnight);
        boolean rightFree = isEnemyTileFree(rightX, tileY, isKnight);
        boolean downFree = isEnemyTileFree(tileX, downY, isKnight);
        boolean leftFree = isEnemyTileFree(leftX, tileY, isKnight);
        int newDirection = direction;

        // Straight directions try the tile ahead, then a side step toward the side the angle
        // leans. Diagonals take the corner only when both adjacent tiles and the corner are free.
        // Otherwise they take one adjacent tile, chosen at random when both are free.
        switch (direction) {
            case 0:
                if (rightFree) {
                    nextX = rightX;
                    break;
                }
                if (angle < 128 && upFree) {
                    nextY = upY;
                    newDirection = 6;
                    break;
                }
                if (angle > 128 && downFree) {
                    nextY = downY;
                    newDirection = 2;
                }
                break;
            case 1:
                if (downFree && rightFree && isEnemyTileFree(rightX, downY, isKnight)) {
                    nextX = rightX;
                    nextY = downY;
                    break;
                }
                if (downFree && (!rightFree || randomPick)) {
                    nextY = downY;
                    newDirection = 2;
                    break;
                }
                if (rightFree) {
                    nextX = rightX;
                    newDirection = 0;
                }
                break;
            case 2:
                if (downFree) {
                    nextY = downY;
                    break;
                }
                if (angle < 256 && rightFree) {
                    nextX = rightX;
                    newDirection = 0;
                    break;
                }
                if (angle > 256 && leftFree) {
                    nextX = leftX;
                    newDirection = 4;
                }
                break;
            case 3:
                if (downFree && leftFree && isEnemyTileFree(leftX, downY, isKnight)) {
                    nextX = leftX;
                    nextY = downY;
                    break;
                }
                if (downFree && (!leftFree || randomPick)) {
                    nextY = downY;
                    newDirection = 2;
                    break;
                }
                if (leftFree) {
                    nextX = leftX;
                    newDirection = 4;
                }
                break;
            case 4:
                if (leftFree) {
                    nextX = leftX;
                    break;
                }
                if (angle > 384 && upFree) {
                    nextY = upY;
                    newDirection = 6;
                    break;
                }
                if (angle < 384 && downFree) {
                    nextY = downY;
                    newDirection = 2;
                }
                break;
            case 5:
                if (upFree && leftFree && isEnemyTileFree(leftX, upY, isKnight)) {
                    nextX = leftX;
                    nextY = upY;
                    break;
                }
                if (upFree && (!leftFree || randomPick)) {
                    nextY = upY;
                    newDirection = 6;
                    break;
                }
                if (leftFree) {
                    nextX = leftX;
                    newDirection = 4;
                }
                break;
            case 6:
                if (upFree) {
                    nextY = upY;
                    break;
                }
                if (angle < 128 && rightFree) {
                    nextX = rightX;
                    newDirection = 0;
                    break;
                }
                if (angle > 384 && leftFree) {
                    nextX = leftX;
                    newDirection = 4;
                }
                break;
            case 7:
                if (upFree && rightFree && isEnemyTileFree(rightX, upY, isKnight)) {
                    nextX = rightX;
                    nextY = upY;
                    break;
                }
                if (upFree && (!rightFree || randomPick)) {
                    nextY = upY;
                    newDirection = 6;
                    break;
                }
                if (rightFree) {
                    nextX = rightX;
                    newDirection = 0;
                }
                break;
            default:
                break;
        }

        // No tile chosen means the enemy stays where it is this turn.
        if (nextX == tileX && nextY == tileY) {
            return false;
        }
        setEnemyDestination(index, nextX, nextY, newDirection);
        return true;
    }

    private static void setEnemyDestination(int index, int tileX, int tileY, int direction) {
        // Sets the pixel target and the facing, where -1 means face the target. The destination is
        // blocked, and for diagonals so are the two side tiles the move cuts across, so enemies
        // choosing later this turn avoid them.
        setEnemyTargetX(index, Game.pixelFromTileX(tileX));
        setEnemyTargetY(index, Game.pixelFromTileY(tileY));
        if (direction == -1) {
            direction = MathUtil.angleToDirection(MathUtil.atan2Approx(Game.deltaX(getEnemyTargetX(index), getEnemyX(index)),
                    -Game.deltaY(getEnemyTargetY(index), getEnemyY(index))));
        }
        setEnemyDirection(index, direction);
        setBlocked(tileX, tileY, true);
        switch (direction) {
            case 1:
            case 3:
                setBlocked(tileX, Game.prevTileY(tileY), true);
                break;
            case 5:
            case 7:
                setBlocked(tileX, Game.nextTileY(tileY), true);
                break;
            default:
                break;
        }
        switch (direction) {
            case 1:
            case 7:
                setBlocked(Game.prevTileX(tileX), tileY, true);
                break;
            case 3:
            case 5:
                setBlocked(Game.nextTileX(tileX), tileY, true);
                break;
            default:
                break;
        }
    }

    public static boolean isEnemyTileFree(int tileX, int tileY, boolean checkNeighbors) {
        // With checkNeighbors only map walkability of the tile and its four neighbours counts, and
        // the grids are ignored. Without it the tile must be walkable, unblocked and free of
        // enemies.
        if (checkNeighbors) {
            int leftX = Game.prevTileX(tileX);
            int rightX = Game.nextTileX(tileX);
            int upY = Game.prevTileY(tileY);
            int downY = Game.nextTileY(tileY);
            return isTileWalkable(tileX, upY) && isTileWalkable(leftX, tileY) && isTileWalkable(tileX, tileY)
                    && isTileWalkable(rightX, tileY) && isTileWalkable(tileX, downY);
        }
        return isTileWalkable(tileX, tileY) && !isBlocked(tileX, tileY) && getEnemyAt(tileX, tileY) == -1;
    }

    public static boolean isTileOpenForEnemy(int tileX, int tileY, boolean ignoreReservations) {
        // Like the plain form of isEnemyTileFree, but blocked tiles can be allowed.
        return isTileWalkable(tileX, tileY) && getEnemyAt(tileX, tileY) == -1 && (ignoreReservations || !isBlocked(tileX, tileY));
    }

    private static boolean isTileWalkable(int tileX, int tileY) {
        // Map-only walkability: not blocked, no solid object, not hidden.
        return !Game.isTileBlocked(tileX, tileY) && !Game.isObjectSolid(tileX, tileY) && !Game.isTileHidden(tileX, tileY);
    }

    // --------------------- VIEW GRIDS ---------------------

    private static int viewColumn(int tileX) {
        // Converts a map column to a view column. When the view wraps, the left draw tile is
        // greater than the right one, and columns up to the right draw tile lie past the wrap, so
        // they are shifted by the map width. Example: width 40, left 35, right 4 turns column 2
        // into 2 + 40 - 35 = 7.
        if (Game.isWrapX() && LevelRenderer.getDrawTileLeft() > LevelRenderer.getDrawTileRight() && tileX <= LevelRenderer.getDrawTileRight()) {
            return tileX + Game.getMapWidth() - LevelRenderer.getDrawTileLeft();
        }
        return tileX - LevelRenderer.getDrawTileLeft();
    }

    private static int viewRow(int tileY) {
        // Same as viewColumn for rows, using the top and bottom draw tiles and the map height.
        if (Game.isWrapY() && LevelRenderer.getDrawTileTop() > LevelRenderer.getDrawTileBottom() && tileY <= LevelRenderer.getDrawTileBottom()) {
            return tileY + Game.getMapHeight() - LevelRenderer.getDrawTileTop();
        }
        return tileY - LevelRenderer.getDrawTileTop();
    }

    private static int mapColumn(int column) {
        // Inverse of viewColumn. Example: width 40, left 35 and view column 7 give 42, which wraps
        // to 2.
        int tileX = column + LevelRenderer.getDrawTileLeft();
        if (Game.isWrapX() && tileX > Game.getMapWidth()) {
            return tileX - Game.getMapWidth();
        }
        return tileX;
    }

    private static int mapRow(int row) {
        int tileY = row + LevelRenderer.getDrawTileTop();
        if (Game.isWrapY() && tileY > Game.getMapHeight()) {
            return tileY - Game.getMapHeight();
        }
        return tileY;
    }

    private static boolean isBlocked(int tileX, int tileY) {
        // Tiles outside the view count as blocked, so enemies never choose a step out of view.
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            return blockedGrid[row][col];
        }
        return true;
    }

    public static void setBlocked(int tileX, int tileY, boolean blocked) {
        // Writes outside the view are ignored.
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            blockedGrid[row][col] = blocked;
        }
    }

    private static void setReserved(int tileX, int tileY, boolean reserved) {
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            reservedGrid[row][col] = reserved;
        }
    }

    private static int getEnemyAt(int tileX, int tileY) {
        // Returns -1 for tiles outside the view, which callers read as no enemy.
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            return enemyGrid[row][col];
        }
        return -1;
    }

    private static void setEnemyAt(int tileX, int tileY, int enemy) {
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            enemyGrid[row][col] = enemy;
        }
    }

    private static int getUnitAt(int tileX, int tileY) {
        // Returns -1 for tiles outside the view, which callers read as no unit.
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            return unitGrid[row][col];
        }
        return -1;
    }

    private static void setUnitAt(int tileX, int tileY, int unit) {
        int row = viewRow(tileY);
        int col = viewColumn(tileX);
        if (row >= 0 && row < LevelRenderer.getViewTilesHigh() && col >= 0 && col < LevelRenderer.getViewTilesWide()) {
            unitGrid[row][col] = unit;
        }
    }

    // --------------------- BOSS ---------------------

    private static void initBossState() {
        // Set up at init step 24 only in the quest when Game.hasBoss reports. The sway angle
        // starts at 256, the middle of the 220 to 292 range the default state keeps it in.
        bossSegments = new int[14];
        bossSwayAngle = 256;
        bossBob = 0;
        enrageTimer = 0;
        enraged = false;
    }

    private static void freeBossState() {
        // Only the neck segments are released. The other boss fields keep their values.
        bossSegments = null;
    }

    public static int getBossIndex() {
        return bossIndex;
    }

    public static void setBossIndex(int index) {
        bossIndex = index;
    }

    public static int getBossFrameA() {
        return bossFrameA;
    }

    public static void setBossFrameA(int frame) {
        // Changing either frame restarts bossFrameTicks, which drives the boss's y offset tables.
        if (bossFrameA != frame) {
            bossFrameA = frame;
            bossFrameTicks = 0;
        }
    }

    public static int getBossFrameB() {
        return bossFrameB;
    }

    public static void setBossFrameB(int frame) {
        if (bossFrameB != frame) {
            bossFrameB = frame;
            bossFrameTicks = 0;
        }
    }

    public static int getBossFrameTicks() {
        return bossFrameTicks;
    }

    public static int getBossHeadX() {
        // The head sits at the body position plus the sway and the eased offset. Its y also adds
        // the bob.
        return getEnemyX(bossIndex) + bossSwayX + bossOffsetX;
    }

    public static int getBossHeadY() {
        return getEnemyY(bossIndex) + bossSwayY + bossOffsetY + bossBob;
    }

    public static int getBossFacing() {
        return bossFacing;
    }

    public static int getBossPose() {
        return bossPose;
    }

    public static int getBossPoseTicks() {
        return bossPoseTicks;
    }

    public static int getBossSegmentX(int i) {
        // Segment offsets are relative to the body, so they follow it as it moves.
        return getEnemyX(bossIndex) + bossSegments[i * 2];
    }

    public static int getBossSegmentY(int i) {
        return getEnemyY(bossIndex) + bossSegments[i * 2 + 1];
    }

    public static int getBossTicks() {
        return bossTicks;
    }

    public static void startEnrageTimer() {
        // Starts a 1200-turn countdown only if none is running.
        if (enrageTimer == 0) {
            enrageTimer = 1200;
        }
    }

    /** Damage stage of the boss from 0 (unhurt) to 4. */
    private static int getBossDamageLevel() {
        // Example: max 1000 at health 400 gives 600 * 4 / 1000 = 2. Only health 0 reaches level 4.
        return (getEnemyMaxHealth(getBossIndex()) - getEnemyHealth(getBossIndex())) * 4 / getEnemyMaxHealth(getBossIndex());
    }

    private static void damageBoss(int health) {
        // Health is clamped at 0. At 0 the boss enters state 18 once. Otherwise crossing into a
        // new damage level puts it in state 16.
        int levelBefore = getBossDamageLevel();
        setHealth(getEnemy(getBossIndex()), MathUtil.max(health, 0));
        int levelAfter = getBossDamageLevel();
        if (getHealth(getEnemy(getBossIndex())) == 0) {
            if (getEnemyState(getBossIndex()) != 18) {
                setEnemyState(getBossIndex(), 18);
            }
        } else if (levelAfter != levelBefore) {
            setEnemyState(getBossIndex(), 16);
        }
    }

    private static void setBossState(int state) {
        // Sets the state-specific targets and timers, then the pose, pose ticks, bob and both
        // frames, and stores the state in the boss record. The pose defaults to 3 and the frames
        // keep their current values unless the state sets them.
        int pose = 3;
        int frameA = getBossFrameA();
        int frameB = getBossFrameB();

        // While enraged every requested state becomes 17, except state 18.
        if (enraged && state != 18) {
            state = 17;
        }

        // Offset targets return to 0 on every state change, and only state 0 picks a new x target.
        bossOffsetYTarget = 0;
        bossOffsetXTarget = 0;

        switch (state) {
            case 0:
                bossOffsetXTarget = MathUtil.randint(2) == 0 ? 32 : -32;
                // bossTimer counts up from this negative value, and the boss acts when it reaches
                // 0. The wait is MathUtil.smoothStep over damage levels 0 to 3, between
                // 200 and 0, plus a random part below 80.
                bossTimer = -(MathUtil.smoothStep(getBossDamageLevel(), 0, 3, 200, 0) + MathUtil.randint(80));
                break;
            case 1:
                // State 1 turns the head toward the leader in any of 8 directions before the shot.
                pose = 5;
                faceBossToLeader();
                break;
            case 2:
                // State 2 uses frames 10 and 14.
                frameA = 10;
                frameB = 14;
                break;
            // The volley states face the head straight (2), or with a one in four chance toward
            // the leader's side. State 13 fires 3 shots, or 4 at damage levels 2 and 3, and heads
            // for x 896 when the boss is left of the leader and 576 otherwise. State 15 fires 8
            // and heads for 896 when the boss is left of the map's middle, else 576.
            case 13:
            case 15:
                pose = 5;
                if (MathUtil.randint(4) == 0) {
                    if (getUnitCurX(heroSlot()) < getBossHeadX()) {
                        bossFacing = 3;
                    } else {
                        bossFacing = 1;
                    }
                } else {
                    bossFacing = 2;
                }
                if (state == 13) {
                    switch (getBossDamageLevel()) {
                        case 2:
                        case 3:
                            volleyTarget = 4;
                            break;
                        default:
                            volleyTarget = 3;
                            break;
                    }
                    if (getEnemyX(getBossIndex()) < getUnitCurX(heroSlot())) {
                        setEnemyTargetX(getBossIndex(), 896);
                    } else {
                        setEnemyTargetX(getBossIndex(), 576);
                    }
                } else {
                    volleyTarget = 8;
                    if (getEnemyX(getBossIndex()) < Game.getMapPixelWidth() / 2) {
                        setEnemyTargetX(getBossIndex(), 896);
                    } else {
                        setEnemyTargetX(getBossIndex(), 576);
                    }
                }
                volleyCount = 0;
                break;
            // State 14 moves to 576 from the left half of the map and to 896 from the right half,
            // and updateBoss switches to state 15 on arrival.
            case 14:
                if (getEnemyX(getBossIndex()) < Game.getMapPixelWidth() / 2) {
                    setEnemyTargetX(getBossIndex(), 576);
                    break;
                }
                setEnemyTargetX(getBossIndex(), 896);
                break;
            // States 16 and 17 wait 40 turns with pose 4 and frames 8 and 12.
            case 16:
            case 17:
                bossTimer = -40;
                pose = 4;
                frameA = 8;
                frameB = 12;
                break;
            // State 18 restarts bossTimer at 0, which updateBoss counts to 200 before requesting
            // the next game state.
            case 18:
                bossTimer = 0;
                pose = 7;
                frameA = 11;
                frameB = 15;
                LevelRenderer.startShake(10, 1);
                break;
            default:
                break;
        }

        bossPose = pose;
        bossPoseTicks = 0;
        bossBob = 0;
        setBossFrameA(frameA);
        setBossFrameB(frameB);
        setState(getEnemy(getBossIndex()), state);
    }

    private static void updateBoss(int index) {
        // The leader's tile is read before any movement this turn, and the default state aims for
        // it.
        int heroTileX = getUnitTileX(heroSlot());
        bossTimer++;
        bossFrameTicks++;
        bossPoseTicks++;
        bossTicks++;

        // The enrage starts on the turn the countdown reaches 0, and setBossState then forces
        // state 17.
        if (enrageTimer > 0 && --enrageTimer == 0) {
            enraged = true;
        }

        switch (getEnemyState(index)) {
            // State 1 fires one shot from the head in its facing on the pose's limit frame, then
            // returns to state 0.
            case 1:
                moveBossStep();
                updateBossFacing();
                if (LevelRenderer.isDragonPoseAtLimit()) {
                    int[] shot = fireEnemyShot(index);
                    if (shot != null) {
                        setShotX(shot, getBossHeadX());
                        setShotY(shot, getBossHeadY());
                        setShotDirection(shot, getBossFacing());
                    }
                }
                if (LevelRenderer.isDragonPosePastThreshold()) {
                    setEnemyState(index, 0);
                }
                break;
            case 2:
                // During the slam the body's y follows a 13-entry offset table from 96 while the
                // head bobs. On the frame limit the view shakes and updateSlam's count restarts at
                // the boss's x, with slamHitPlayer cleared.
                setEnemyY(getBossIndex(), 96 + LevelRenderer.dragonYOffsets[1][MathUtil.min(getBossFrameTicks(), 12)]);
                bossBob = LevelRenderer.dragonYOffsets[2][getBossFrameTicks() % 13];
                updateBossFacing();
                if (LevelRenderer.isDragonFrameAtLimit()) {
                    LevelRenderer.startShake(44, 3);
                    slamTicks = 0;
                    slamX = getEnemyX(index);
                    slamHitPlayer = false;
                }
                if (LevelRenderer.isDragonFramePastThreshold()) {
                    setEnemyState(index, 0);
                }
                break;
            case 13:
            case 15:
                moveBossStep();
                if (LevelRenderer.isDragonPoseAtLimit()) {
                    int[] shot = fireEnemyShot(index);
                    if (shot != null) {
                        setShotX(shot, getBossHeadX());
                        setShotY(shot, getBossHeadY());
                        setShotDirection(shot, getBossFacing());
                    }
                }
                if (LevelRenderer.isDragonPosePastThreshold()) {
                    // Each pose cycle fires one shot, and the pose restarts until volleyCount
                    // reaches volleyTarget.
                    if (++volleyCount >= volleyTarget) {
                        setEnemyState(index, 0);
                        break;
                    }
                    bossPoseTicks = 0;
                }
                break;
            case 14:
                moveBossStep();
                pickBossOffset();
                updateBossFacing();
                if (getEnemyX(index) == getEnemyTargetX(index)) {
                    setEnemyState(index, 15);
                }
                break;
            case 16:
            case 17:
                pickBossOffset();
                updateBossFacing();
                // When the wait ends, state 17 turns on auto-fire, resets objects and switches 6
                // and 17, starts a flash and clears the enrage before returning to state 0.
                if (bossTimer >= 0) {
                    if (getEnemyState(index) == 17) {
                        Game.setAutoFire(true);
                        Game.resetObjectFlags(6, 1);
                        Game.resetObjectFlags(17, 1);
                        Game.setSwitchOn(6, 1, false);
                        Game.setSwitchOn(17, 1, false);
                        Game.startFlash(5, 7867392);
                        enraged = false;
                    }
                    setEnemyState(index, 0);
                }
                break;
            case 18:
                setEnemyY(getBossIndex(), 96 + LevelRenderer.dragonYOffsets[3][MathUtil.min(bossTimer, 7)]);
                bossBob = LevelRenderer.dragonYOffsets[4][MathUtil.min(bossTimer, 7)];
                updateBossFacing();
                // bossTimer equals 200 on exactly one turn after state 18 starts, so the request
                // is made once.
                if (bossTimer == 200) {
                    Game.requestState(11);
                }
                break;
            default: {
                // In the default state the boss walks toward the leader's column clamped to tiles
                // 9 to 14, and leans its sway angle toward the leader by 4 per turn within 220 to
                // 292.
                setEnemyDestination(getBossIndex(), MathUtil.max(MathUtil.min(heroTileX, 14), 9), getEnemyTileY(getBossIndex()), -1);
                moveBossStep();
                pickBossOffset();
                int distanceX = getUnitCurX(heroSlot()) - getBossHeadX();
                if (distanceX > 32) {
                    bossSwayAngle = MathUtil.max(bossSwayAngle - 4, 220);
                } else if (distanceX < -32) {
                    bossSwayAngle = MathUtil.min(bossSwayAngle + 4, 292);
                }
                updateBossSway();
                updateBossFacing();
                // When the wait ends: a leader at y 864 or less gets a slam half the time.
                // Otherwise, at damage level 4 rolls above 60 pick state 14, and at any damage
                // above 0 rolls below 40 pick volley 13. The remaining cases fire a single shot
                // from state 1.
                if (bossTimer >= 0) {
                    if (getUnitCurY(heroSlot()) <= 864 && MathUtil.randint(2) == 0) {
                        setEnemyState(getBossIndex(), 2);
                        break;
                    }
                    int roll = MathUtil.randint(100);
                    if (getBossDamageLevel() == 4 && roll > 60) {
                        setEnemyState(getBossIndex(), 14);
                        break;
                    }
                    if (getBossDamageLevel() > 0 && roll < 40) {
                        setEnemyState(getBossIndex(), 13);
                        break;
                    }
                    setEnemyState(getBossIndex(), 1);
                }
                break;
            }
        }

        // Segments and the slam count update every turn, whatever the state.
        updateBossSegments();
        updateSlam();
    }

    private static void pickBossOffset() {
        // Only once the offset has reached its target does the x target flip between -32 and 32.
        // The y target flips on a coin toss, so the head wanders among the four corner offsets.
        if (bossOffsetX == bossOffsetXTarget) {
            if (bossOffsetXTarget < 0) {
                bossOffsetXTarget = 32;
            } else {
                bossOffsetXTarget = -32;
            }
            if (MathUtil.randint(2) == 0) {
                if (bossOffsetYTarget < 0) {
                    bossOffsetYTarget = 32;
                } else {
                    bossOffsetYTarget = -32;
                }
            }
        }
    }

    private static void updateBossFacing() {
        // The head faces right (1) or left (3) once its sideways offset passes 64 pixels, and
        // straight (2) otherwise.
        if (bossSwayX + bossOffsetX > 64) {
            bossFacing = 1;
        } else if (bossSwayX + bossOffsetX < -64) {
            bossFacing = 3;
        } else {
            bossFacing = 2;
        }
    }

    private static void faceBossToLeader() {
        // Unlike updateBossFacing, this can give any of the 8 directions.
        bossFacing = MathUtil.angleToDirection(MathUtil.atan2Approx(Game.deltaX(getUnitCurX(heroSlot()), getEnemyX(getBossIndex())),
                -Game.deltaY(getUnitCurY(heroSlot()), getEnemyY(getBossIndex()))));
    }

    private static void moveBossStep() {
        // The boss moves along x through moveEnemyStep while its y is overwritten: an offset from
        // 96 taken from the walk table while moving, and exactly 96 while still.
        int oldX = getEnemyX(getBossIndex());
        moveEnemyStep(getBossIndex(), getEnemySpeed(getBossIndex()));
        if (getEnemyX(getBossIndex()) != oldX) {
            setBossFrameA(9);
            setBossFrameB(13);
            setEnemyY(getBossIndex(), 96 + LevelRenderer.dragonYOffsets[0][getBossFrameTicks() % 8]);
        } else {
            setBossFrameA(8);
            setBossFrameB(12);
            setEnemyY(getBossIndex(), 96);
        }
    }

    private static void updateSlam() {
        // slamTicks counts every boss turn. Ticks 20, 22 and 24 after a slam spawn 1, 4 and 4 type
        // 14 shots at y 640 and 768, spreading outward from slamX. Later counts spawn nothing
        // until the next slam clears it.
        switch (slamTicks++) {
            case 20:
                spawnSlamShot(getBossIndex(), slamX, 640);
                break;
            case 22:
                spawnSlamShot(getBossIndex(), slamX - 128, 640);
                spawnSlamShot(getBossIndex(), slamX + 128, 640);
                spawnSlamShot(getBossIndex(), slamX - 64, 768);
                spawnSlamShot(getBossIndex(), slamX + 64, 768);
                break;
            case 24:
                spawnSlamShot(getBossIndex(), slamX - 256, 640);
                spawnSlamShot(getBossIndex(), slamX + 256, 640);
                spawnSlamShot(getBossIndex(), slamX - 192, 768);
                spawnSlamShot(getBossIndex(), slamX + 192, 768);
                break;
            default:
                break;
        }
    }

    private static void spawnSlamShot(int index, int x, int y) {
        // Slam shots have speed 0 and stay where they spawn. updateShot blasts them on the
        // renderer's limit frame and frees them after the threshold. Their damage is the owner's
        // contact damage.
        int[] shot = allocEnemyShot();
        if (shot != null) {
            setShotType(shot, 14);
            setShotX(shot, x);
            setShotY(shot, y);
            setShotDamage(shot, getEnemyDamage(index));
            setShotDirection(shot, 6);
            setShotSpeed(shot, 0);
            setShotTicks(shot, 0);
            setShotEnemyOwner(shot, index);
        }
    }

    private static void updateBossSway() {
        // Puts the head 192 pixels from the body along the sway angle.
        bossSwayX = MathUtil.sin(bossSwayAngle) * 192 >> 16;
        bossSwayY = -(MathUtil.cos(bossSwayAngle) * 192 >> 16);
    }

    private static void updateBossSegments() {
        // The offsets ease toward their targets by 3 per turn within -32 to 32. The head angle
        // turns toward the facing by at most 21 per turn, so direction changes show as a gradual
        // turn.
        if (bossOffsetX < bossOffsetXTarget) {
            bossOffsetX = MathUtil.min(bossOffsetX + 3, 32);
        } else if (bossOffsetX > bossOffsetXTarget) {
            bossOffsetX = MathUtil.max(bossOffsetX - 3, -32);
        }
        if (bossOffsetY < bossOffsetYTarget) {
            bossOffsetY = MathUtil.min(bossOffsetY + 3, 32);
        } else if (bossOffsetY > bossOffsetYTarget) {
            bossOffsetY = MathUtil.max(bossOffsetY - 3, -32);
        }

        int facingAngle = MathUtil.directionToAngle(getBossFacing());
        if (bossHeadAngle < facingAngle) {
            bossHeadAngle = MathUtil.min(bossHeadAngle + 21, facingAngle);
        } else if (bossHeadAngle > facingAngle) {
            bossHeadAngle = MathUtil.max(bossHeadAngle - 21, facingAngle);
        }

        int headX = bossSwayX + bossOffsetX;
        int headY = bossSwayY + bossBob;
        // The neck shortens from 64 to 38 as the sway moves sideways. The control point sits one
        // neck length from the head along its angle.
        int neckLength = MathUtil.smoothStep(MathUtil.abs(bossSwayX), 0, 192, 64, 38);
        int controlX = headX + (MathUtil.sin(bossHeadAngle) * neckLength >> 16);
        int controlY = headY + (MathUtil.cos(bossHeadAngle) * neckLength >> 16);

        // neck segments along a curve from the body to the head
        for (int i = 0; i < 7; i++) {
            // i runs 0 to 6 of 8 curve steps, so the last sample stops short of the head point.
            bossSegments[i * 2] = MathUtil.cubicBezier(0, 0, controlX, headX, i, 8);
            bossSegments[i * 2 + 1] = MathUtil.cubicBezier(0, neckLength, controlY, headY, i, 8);
        }
    }

    // --------------------- THIEF PATH ---------------------

    public static int getThiefPathX(int i) {
        // The upper 16 bits hold the column and the lower 16 bits the row.
        return thiefPath[i] >> 16;
    }

    public static int getThiefPathY(int i) {
        return thiefPath[i] & 0xffff;
    }

    private static void recordThiefPath(int tileX, int tileY) {
        // Recording stops once the trail is closed, whether because there is no thief or because
        // the steal began.
        if (!thiefPathClosed) {
            int packed = tileX << 16 | tileY;
            // cut loops out of the recorded path
            for (int i = thiefPathIndex + 1; i < thiefPathLength; i++) {
                // A revisited tile beyond the thief's index cuts the trail back to it before it is
                // appended again. Example: trail A,B,C,D with index -1 stepping onto B becomes
                // A,B. Entries at or before the thief's index are never cut.
                if (thiefPath[i] == packed) {
                    thiefPathLength = i;
                    break;
                }
            }
            // Past 250 entries new tiles are dropped.
            if (thiefPathLength < 250) {
                thiefPath[thiefPathLength++] = packed;
            }
        }
    }

    // --------------------- PATHS ---------------------

    private static void resetPath(int index, boolean forward) {
        // Empties a path. forward false marks it reversed, so getPathX reads entries from the end,
        // which is how findPath's goal-first path is walked from the start.
        paths[index][0] = 0;
        paths[index][1] = 0;
        if (forward) {
            paths[index][2] = 0;
        } else {
            paths[index][2] = 1;
        }
    }

    public static int getPathLength(int index) {
        return paths[index][0];
    }

    public static int getPathPosition(int index) {
        return paths[index][1];
    }

    public static int getPathX(int index, int step) {
        // Example: a reversed path of length 5 reads entry 4 for step 0.
        if (paths[index][2] != 0) {
            step = getPathLength(index) - step - 1;
        }
        return paths[index][3 + (step << 1)];
    }

    public static int getPathY(int index, int step) {
        if (paths[index][2] != 0) {
            step = getPathLength(index) - step - 1;
        }
        return paths[index][3 + (step << 1) + 1];
    }

    public static int getCurrentPathX(int index) {
        return getPathX(index, getPathPosition(index));
    }

    public static int getCurrentPathY(int index) {
        return getPathY(index, getPathPosition(index));
    }

    private static void appendPath(int index, int tileX, int tileY) {
        // Entries are x,y pairs after the three header ints.
        int offset = paths[index][0] << 1;
        paths[index][3 + offset] = tileX;
        paths[index][3 + offset + 1] = tileY;
        paths[index][0]++;
    }

    private static boolean isPathFinished(int index) {
        return paths[index][1] >= getPathLength(index);
    }

    private static boolean advancePath(int index) {
        // Returns true while the new position is still inside the path.
        paths[index][1]++;
        return !isPathFinished(index);
    }

    private static int pathNodeIndex(int tileX, int tileY) {
        // Node index from view coordinates. Tiles outside the view give indices outside 0 to
        // pathGridSize.
        return viewRow(tileY) * pathGridWidth + viewColumn(tileX);
    }

    /** Walks straight towards the goal; path slot 4 is used as scratch space. */
    private static boolean traceStraightPath(int index, int fromX, int fromY, int toX, int toY) {
        // Traces straight toward the goal using path slot 4 as scratch. On success the scratch and
        // the unit's path trade places.
        int x = fromX;
        int y = fromY;
        resetPath(4, true);

        // Adds tiles while the unit can enter them, each step taking the 8-way direction pointing
        // at the goal. It stops at the goal or at the first tile the unit can't enter.
        while (canUnitEnter(index, x, y)) {
            appendPath(4, x, y);
            if (x == toX && y == toY) {
                break;
            }
            switch (MathUtil.angleToDirection(MathUtil.atan2Approx(toX - x, y - toY))) {
                case 0:
                    x++;
                    break;
                case 1:
                    x++;
                    y++;
                    break;
                case 2:
                    y++;
                    break;
                case 3:
                    x--;
                    y++;
                    break;
                case 4:
                    x--;
                    break;
                case 5:
                    x--;
                    y--;
                    break;
                case 6:
                    y--;
                    break;
                case 7:
                    x++;
                    y--;
                    break;
                default:
                    break;
            }
        }

        // Any trace of two or more tiles is accepted, even one that stopped short of the goal. The
        // buffers are swapped, not copied, and advancing to position 1 skips the unit's own tile.
        if (getPathLength(4) > 1) {
            int[] swap = paths[index];
            paths[index] = paths[4];
            paths[4] = swap;
            advancePath(index);
            return true;
        }
        return false;
    }

    /** A* search over the visible tiles; ends at the closest reachable tile if the goal can't be reached. */
    private static boolean findPath(int index, int fromX, int fromY, int toX, int toY) {
        // A* over the visible tiles. Returns false when the start lies outside the view grid or
        // the resulting path is empty.
        int start = pathNodeIndex(fromX, fromY);
        if (start >= 0 && start < pathGridSize) {
            // Counts toward followPath's limit of one search per turn.
            pathSearches++;

            for (int node = 0; node < pathGridSize; node++) {
                closedNodes[node] = false;
                totalCost[node] = Integer.MAX_VALUE;
                heuristic[node] = Integer.MAX_VALUE;
                costFromStart[node] = Integer.MAX_VALUE;
                parentY[node] = -1;
                parentX[node] = -1;
            }

            costFromStart[start] = 0;
            bestHeuristic = Integer.MAX_VALUE;
            updateHeuristic(fromX, fromY, toX, toY, start);

            int x = fromX;
            int y = fromY;
            boolean reached = false;
            boolean stuck = false;

            // Each round closes the current node and relaxes its four straight neighbours at cost
            // 100. A diagonal costs 141 and is relaxed only when both straight tiles beside it are
            // enterable, so paths never cut corners. The open node with the lowest total cost
            // becomes current, found by a full scan of the grid.
            while (!reached && !stuck) {
                int node = pathNodeIndex(x, y);
                closedNodes[node] = true;

                int upY = Game.prevTileY(y);
                int downY = Game.nextTileY(y);
                int leftX = Game.prevTileX(x);
                int rightX = Game.nextTileX(x);
                int cost = costFromStart[node];

                relaxNode(index, x, upY, x, y, toX, toY, cost, 100);
                relaxNode(index, x, downY, x, y, toX, toY, cost, 100);
                relaxNode(index, leftX, y, x, y, toX, toY, cost, 100);
                relaxNode(index, rightX, y, x, y, toX, toY, cost, 100);

                if (canUnitEnter(index, x, upY) && canUnitEnter(index, leftX, y)) {
                    relaxNode(index, leftX, upY, x, y, toX, toY, cost, 141);
                }
                if (canUnitEnter(index, x, upY) && canUnitEnter(index, rightX, y)) {
                    relaxNode(index, rightX, upY, x, y, toX, toY, cost, 141);
                }
                if (canUnitEnter(index, x, downY) && canUnitEnter(index, leftX, y)) {
                    relaxNode(index, leftX, downY, x, y, toX, toY, cost, 141);
                }
                if (canUnitEnter(index, x, downY) && canUnitEnter(index, rightX, y)) {
                    relaxNode(index, rightX, downY, x, y, toX, toY, cost, 141);
                }

                int bestColumn = 0;
                int bestRow = 0;
                int best = Integer.MAX_VALUE;
                int candidate = 0;

                for (int row = 0; row < pathGridHeight; row++) {
                    for (int col = 0; col < pathGridWidth; col++) {
                        if (!closedNodes[candidate] && totalCost[candidate] < best) {
                            best = totalCost[candidate];
                            bestRow = row;
                            bestColumn = col;
                        }
                        candidate++;
                    }
                }

                // No open node left means the goal can't be reached.
                if (best != Integer.MAX_VALUE) {
                    x = mapColumn(bestColumn);
                    y = mapRow(bestRow);
                    if (x == toX && y == toY) {
                        reached = true;
                    }
                    continue;
                }

                stuck = true;
            }

            // An unreachable goal ends the path at the tile with the best heuristic seen.
            if (stuck) {
                x = bestTileX;
                y = bestTileY;
            }

            // the path is stored from the goal back to the start
            resetPath(index, false);
            int node;
            // Follows parents back to the start, which is not added. A goal one tile from the
            // start therefore gives a path of length 1.
            for (; x != fromX || y != fromY; x = parentX[node], y = parentY[node]) {
                appendPath(index, x, y);
                node = pathNodeIndex(x, y);
            }

            return getPathLength(index) > 0;
        }
        return false;
    }

    private static void relaxNode(int index, int tileX, int tileY, int fromX, int fromY, int goalX, int goalY, int baseCost, int stepCost) {
        // Only tiles inside the draw bounds that the unit can enter are considered. A cheaper cost
        // updates the parent and the total, and the heuristic is computed once per node.
        if (tileX >= LevelRenderer.getDrawTileLeft() && tileX <= LevelRenderer.getDrawTileRight()
                && tileY >= LevelRenderer.getDrawTileTop() && tileY <= LevelRenderer.getDrawTileBottom()) {
            int node = pathNodeIndex(tileX, tileY);
            if (!closedNodes[node] && canUnitEnter(index, tileX, tileY)) {
                int cost = baseCost + stepCost;
                if (cost < costFromStart[node]) {
                    costFromStart[node] = cost;
                    if (heuristic[node] == Integer.MAX_VALUE) {
                        updateHeuristic(tileX, tileY, goalX, goalY, node);
                    }
                    totalCost[node] = costFromStart[node] + heuristic[node];
                    parentX[node] = fromX;
                    parentY[node] = fromY;
                }
            }
        }
    }

    private static void updateHeuristic(int tileX, int tileY, int goalX, int goalY, int node) {
        // Octile distance in the same units as the step costs. Example: 3 columns and 5 rows away
        // gives 3 * 141 + 2 * 100 = 623.
        int distanceX = MathUtil.abs(goalX - tileX);
        int distanceY = MathUtil.abs(goalY - tileY);
        int longer = MathUtil.max(distanceX, distanceY);
        int shorter = MathUtil.min(distanceX, distanceY);
        heuristic[node] = shorter * 141 + (longer - shorter) * 100;
        // Keeps the best fallback tile: the lowest heuristic, with ties going to the lower cost
        // from the start.
        if (heuristic[node] < bestHeuristic || heuristic[node] == bestHeuristic && costFromStart[node] < bestCost) {
            bestHeuristic = heuristic[node];
            bestCost = costFromStart[node];
            bestTileX = tileX;
            bestTileY = tileY;
        }
    }

    // --------------------- SHOTS ---------------------

    public static int[] getPlayerShot(int i) {
        return playerShots[i];
    }

    public static int[] getEnemyShot(int i) {
        return enemyShots[i];
    }

    public static int getShotX(int[] shot) {
        return shot[0];
    }

    public static void setShotX(int[] shot, int v) {
        shot[0] = v;
    }

    public static int getShotY(int[] shot) {
        return shot[1];
    }

    public static void setShotY(int[] shot, int v) {
        shot[1] = v;
    }

    public static int getShotType(int[] shot) {
        return shot[2];
    }

    public static void setShotType(int[] shot, int v) {
        shot[2] = v;
    }

    public static int getShotDamage(int[] shot) {
        return shot[3];
    }

    public static void setShotDamage(int[] shot, int v) {
        shot[3] = v;
    }

    public static int getShotDirection(int[] shot) {
        return shot[4];
    }

    public static void setShotDirection(int[] shot, int v) {
        shot[4] = v;
    }

    public static int getShotAngle(int[] shot) {
        return shot[10];
    }

    public static void setShotAngle(int[] shot, int v) {
        shot[10] = v;
    }

    public static int getShotSpeed(int[] shot) {
        return shot[5];
    }

    public static void setShotSpeed(int[] shot, int v) {
        shot[5] = v;
    }

    public static int getShotTicks(int[] shot) {
        return shot[6];
    }

    public static void setShotTicks(int[] shot, int v) {
        shot[6] = v;
    }

    private static int getShotOwnerRaw(int[] shot) {
        return shot[7];
    }

    public static void setShotOwnerRaw(int[] shot, int v) {
        shot[7] = v;
    }

    public static int getShotTargetX(int[] shot) {
        return shot[8];
    }

    public static void setShotTargetX(int[] shot, int v) {
        shot[8] = v;
    }

    public static int getShotTargetY(int[] shot) {
        return shot[9];
    }

    public static void setShotTargetY(int[] shot, int v) {
        shot[9] = v;
    }

    // unit owners are stored negative, enemy owners as is
    public static int getShotUnitOwner(int[] shot) {
        // Example: unit 0 is stored as -1 and unit 3 as -4, while enemy 0 is stored as 0. A
        // negative value therefore always means a unit.
        int owner = getShotOwnerRaw(shot);
        if (owner < 0) {
            return -(owner + 1);
        }
        return -1;
    }

    public static void setShotUnitOwner(int[] shot, int unit) {
        setShotOwnerRaw(shot, -(unit + 1));
    }

    public static int getShotEnemyOwner(int[] shot) {
        int owner = getShotOwnerRaw(shot);
        if (owner >= 0) {
            return owner;
        }
        return -1;
    }

    public static void setShotEnemyOwner(int[] shot, int enemy) {
        setShotOwnerRaw(shot, enemy);
    }

    public static boolean isSlamShot(int[] shot) {
        return getShotType(shot) == 14;
    }

    public static boolean isShotActive(int[] shot) {
        // Type -1 marks a free slot.
        return getShotType(shot) != -1;
    }

    public static boolean isShotMoving(int[] shot) {
        // Types 5, 7, 8, 9, 10, 11 and 14 stay in place and only play their animation, while other
        // active types fly.
        return isShotActive(shot) && getShotType(shot) != 5 && getShotType(shot) != 8 && getShotType(shot) != 9
                && getShotType(shot) != 10 && getShotType(shot) != 7 && getShotType(shot) != 11
                && getShotType(shot) != 14;
    }

    public static int[] allocEnemyShot() {
        // Round-robin over the 20 enemy slots, starting after the last one handed out. Returns
        // null when every slot is busy.
        int[] shot = null;
        int slot;
        for (slot = lastEnemyShotSlot + 1; slot < 20; slot++) {
            int[] candidate = getEnemyShot(slot);
            if (!isShotActive(candidate)) {
                shot = candidate;
                break;
            }
        }
        if (shot == null) {
            for (slot = 0; slot < lastEnemyShotSlot; slot++) {
                int[] candidate = getEnemyShot(slot);
                if (!isShotActive(candidate)) {
                    shot = candidate;
                    break;
                }
            }
        }
        lastEnemyShotSlot = slot;
        return shot;
    }

    public static int[] allocPlayerShot() {
        // Round-robin over the 12 player slots. lastPlayerShotSlot moves only when a slot is
        // found, and tryShoot relies on it.
        int[] shot = null;
        for (int slot = lastPlayerShotSlot + 1; slot < 12; slot++) {
            int[] candidate = getPlayerShot(slot);
            if (!isShotActive(candidate)) {
                shot = candidate;
                lastPlayerShotSlot = slot;
                break;
            }
        }
        if (shot == null) {
            for (int slot = 0; slot < lastPlayerShotSlot; slot++) {
                int[] candidate = getPlayerShot(slot);
                if (!isShotActive(candidate)) {
                    shot = candidate;
                    lastPlayerShotSlot = slot;
                    return shot;
                }
            }
            return shot;
        }
        return shot;
    }

    public static void updateShots() {
        // Player shots update before enemy shots each turn.
        for (int i = 0; i < 12; i++) {
            updateShot(getPlayerShot(i), true);
        }
        for (int i = 0; i < 20; i++) {
            updateShot(getEnemyShot(i), false);
        }
    }

    private static void updateShot(int[] shot, boolean fromPlayer) {
        // Runs one turn of an active shot: range culling, then either a lobbed flight toward a
        // fixed point, a fuse, a stationary effect, or sliced flight with hit tests.
        if (isShotActive(shot)) {
            // Diagonal player shots were placed ahead and marked -1 by fireShot, so they hold
            // still for this update.
            if (getShotTicks(shot) == -1) {
                setShotTicks(shot, 0);
                return;
            }

            // Without wrapping, shots leaving the map are freed.
            if (!Game.isWrapX() && (getShotX(shot) < 0 || getShotX(shot) > Game.getMapPixelWidth())) {
                setShotType(shot, -1);
            } else if (!Game.isWrapY() && (getShotY(shot) < 0 || getShotY(shot) > Game.getMapPixelHeight())) {
                setShotType(shot, -1);
            }

            // Shots beyond the renderer's edge margins from the focus tile are freed, so only
            // shots near the view are simulated.
            if (MathUtil.abs(Game.deltaX(LevelRenderer.getFocusTileX(), getShotX(shot))) <= LevelRenderer.getEdgeMarginX()
                    && MathUtil.abs(Game.deltaY(LevelRenderer.getFocusTileY(), getShotY(shot))) <= LevelRenderer.getEdgeMarginY()) {
                int type = getShotType(shot);
                // Types 4 and 6 are lobbed (handled below). Type 7 is a fuse that explodes at its
                // target point after 26 ticks.
                if (type != 4 && type != 6) {
                    if (type == 7) {
                        setShotTicks(shot, getShotTicks(shot) + 1);
                        if (getShotTicks(shot) >= 26) {
                            explodeShot(shot, getShotTargetX(shot), getShotTargetY(shot), fromPlayer);
                        }
                    } else {
                        setShotTicks(shot, getShotTicks(shot) + 1);
                        if (type == 14) {
                            if (LevelRenderer.isProjectileAtLimit(type, getShotTicks(shot)) && !slamHitPlayer) {
                                applyBlast(shot, fromPlayer);
                            }
                            if (LevelRenderer.isProjectilePastThreshold(type, getShotTicks(shot))) {
                                setShotType(shot, -1);
                            }
                        } else if (type != 5 && type != 8 && type != 9 && type != 10 && type != 11 && type != 14) {
                            // Flying types move in shotStep slices so hits and walls are tested
                            // along the path. isShotMoving stops the loop once the shot has turned
                            // into an explosion.
                            int angle = MathUtil.directionToAngle(getShotDirection(shot));
                            for (int remaining = getShotSpeed(shot); remaining > 0 && isShotMoving(shot); remaining -= shotStep) {
                                moveShot(shot, MathUtil.min(remaining, shotStep), angle, fromPlayer);
                            }
                        } else if (LevelRenderer.isProjectilePastThreshold(type, getShotTicks(shot))) {
                            // Effect types free themselves once the renderer reports their
                            // animation past its threshold.
                            setShotType(shot, -1);
                        }
                    }
                } else {
                    // lobbed shots fly to a fixed target point
                    int deltaX = Game.deltaX(getShotTargetX(shot), getShotX(shot));
                    int deltaY = Game.deltaY(getShotTargetY(shot), getShotY(shot));
                    int angle = getShotAngle(shot);
                    setShotX(shot, getShotX(shot) + (getShotSpeed(shot) * MathUtil.sin(angle) >> 16));
                    setShotY(shot, getShotY(shot) - (getShotSpeed(shot) * MathUtil.cos(angle) >> 16));
                    int newDeltaX = Game.deltaX(getShotTargetX(shot), getShotX(shot));
                    int newDeltaY = Game.deltaY(getShotTargetY(shot), getShotY(shot));
                    // Uses the same overshoot test as advanceMovement. On passing the target the
                    // shot snaps onto it. Type 6 then becomes a type 7 fuse, and type 4 checks
                    // hits and explodes at once.
                    if (deltaX >= 0 && newDeltaX < 0 || deltaX <= 0 && newDeltaX > 0
                            || deltaY >= 0 && newDeltaY < 0 || deltaY <= 0 && newDeltaY > 0) {
                        setShotX(shot, getShotTargetX(shot));
                        setShotY(shot, getShotTargetY(shot));
                        if (type == 6) {
                            setShotTicks(shot, 0);
                            setShotType(shot, 7);
                        } else {
                            checkShotHits(shot, fromPlayer);
                            explodeShot(shot, getShotTargetX(shot), getShotTargetY(shot), fromPlayer);
                        }
                    }
                }
            } else {
                setShotType(shot, -1);
            }
        }
    }

    private static void moveShot(int[] shot, int distance, int angle, boolean fromPlayer) {
        // Moves one slice, tests hits, then for player shots damages tiles, and finally stops the
        // shot at walls.
        setShotX(shot, getShotX(shot) + MathUtil.mulSin(distance, angle));
        setShotY(shot, getShotY(shot) + MathUtil.mulNegCos(distance, angle));
        checkShotHits(shot, fromPlayer);

        // Player shots damage breakable tiles at their centre and at two points 21 pixels to
        // either side across the flight direction, so they clip tiles the centre misses.
        if (fromPlayer && isShotActive(shot) && getShotType(shot) != 5) {
            int x = getShotX(shot);
            int y = getShotY(shot);
            int left = x - 21;
            int right = x + 21;
            int top = y - 21;
            int bottom = y + 21;
            damageTileAt(shot, x, y);
            switch (getShotDirection(shot)) {
                case 0:
                    damageTileAt(shot, x, top);
                    damageTileAt(shot, x, bottom);
                    break;
                case 1:
                    damageTileAt(shot, right, top);
                    damageTileAt(shot, left, bottom);
                    break;
                case 2:
                    damageTileAt(shot, right, y);
                    damageTileAt(shot, left, y);
                    break;
                case 3:
                    damageTileAt(shot, right, bottom);
                    damageTileAt(shot, left, top);
                    break;
                case 4:
                    damageTileAt(shot, x, bottom);
                    damageTileAt(shot, x, top);
                    break;
                case 5:
                    damageTileAt(shot, left, bottom);
                    damageTileAt(shot, right, top);
                    break;
                case 6:
                    damageTileAt(shot, left, y);
                    damageTileAt(shot, right, y);
                    break;
                case 7:
                    damageTileAt(shot, left, top);
                    damageTileAt(shot, right, bottom);
                    break;
                default:
                    break;
            }
        }

        if (isShotActive(shot) && getShotType(shot) != 5) {
            int tileX = Game.tileFromPixelX(getShotX(shot));
            int tileY = Game.tileFromPixelY(getShotY(shot));
            int tileId = Game.getTile(tileX, tileY);
            int meta = Game.getTileCode(tileX, tileY);
            // A wall or opaque object stops the shot. Player shots first wear hazard tiles down,
            // and kind 3 owners chip corner walls while kind 2 owners lower link tiles.
            if (Game.isWallTile(tileX, tileY) || Game.isObjectOpaque(tileX, tileY)) {
                if (fromPlayer) {
                    if (Game.isHazardTile(tileId)) {
                        // A hazard tile with counter 1 is cleared, and any other hazard tile has
                        // its data set to 1.
                        if (Game.getTileCounter(tileX, tileY) == 1) {
                            Game.clearTileAt(tileX, tileY);
                        } else {
                            Game.setTileData(tileX, tileY, 1);
                        }
                    } else if (getUnitKind(getShotUnitOwner(shot)) == 3 && Game.isCornerWall(meta)) {
                        Game.setHits(tileX, tileY, Game.getMetaByte(tileX, tileY) - 1);
                    } else if (getUnitKind(getShotUnitOwner(shot)) == 2 && Game.isLinkTile(meta)) {
                        Game.setLinked(tileX, tileY, Game.getMetaByte(tileX, tileY) - 1);
                    }
                }
                // The shot explodes at the tile, except a type 13 over a link tile, which keeps
                // flying.
                if (getShotType(shot) != 13 || !Game.isLinkTile(meta)) {
                    explodeShot(shot, Game.pixelFromTileX(tileX), Game.pixelFromTileY(tileY), fromPlayer);
                    collectShotPickup(shot, tileX, tileY, fromPlayer);
                }
            }
        }
    }

    private static void checkShotHits(int[] shot, boolean fromPlayer) {
        // Tests a shot against units, then active enemies, then the boss head. At most one unit
        // and one enemy take the hit per call. Shots from a charging kind 2 in the quest pierce
        // and keep flying.
        int damage = getShotDamage(shot);
        boolean piercing = Game.isQuestMode() && fromPlayer && Game.isCharging() && getUnitKind(getShotUnitOwner(shot)) == 2;

        for (int unit = 0; unit < getUnitCount(); unit++) {
            // Units are hit within 40 pixels, and the owning unit is skipped. A player shot
            // touching another unit explodes without hurting it.
            if (unit == getShotUnitOwner(shot)
                    || Game.distanceSq(getUnitCurX(unit), getUnitCurY(unit), getShotX(shot), getShotY(shot)) >= 1600) {
                continue;
            }
            if (!fromPlayer) {
                boolean splash = false;
                boolean ignoreArmor = false;
                int source = -1;
                // The enemy shot type sets the damage rules. Type 3 splashes and reports source
                // 14, type 4 ignores armor and reports 13, and types 11 to 13 splash with no
                // source.
                switch (getShotType(shot)) {
                    case 3:
                        source = 14;
                        splash = true;
                        break;
                    case 4:
                        source = 13;
                        ignoreArmor = true;
                        break;
                    case 11:
                    case 12:
                    case 13:
                        splash = true;
                        break;
                    default:
                        break;
                }
                int dealt = dealDamage(unit, damage, ignoreArmor, splash, true);
                if (source != -1) {
                    Game.tryUnlock(source, dealt);
                }
            }
            if (!piercing) {
                explodeShot(shot, getUnitCurX(unit), getUnitCurY(unit), fromPlayer);
            }
            break;
        }

        for (int i = 0; i < getActiveEnemyCount(); i++) {
            int enemy = getActiveEnemy(i);
            if (!isEnemyAlive(enemy) || getShotEnemyOwner(shot) == enemy || !isEnemyHittable(enemy)
                    || Game.distanceSq(getEnemyX(enemy), getEnemyY(enemy), getShotX(shot), getShotY(shot)) >= getEnemyHitRadiusSq(enemy)) {
                continue;
            }
            // Player hits give shot score, except on type 5, which advances its hit counter and
            // still takes the damage.
            if (fromPlayer) {
                if (getEnemyType(enemy) == 5) {
                    advanceHitCounter(enemy);
                } else {
                    Game.addScore(getEnemyShotScore(enemy));
                }
            }
            damageEnemy(enemy, damage);
            if (!piercing) {
                explodeShot(shot, getEnemyX(enemy), getEnemyY(enemy), fromPlayer);
            }
            break;
        }

        // The boss head can be hit by any shot the boss did not fire, within 40 pixels.
        if (Game.hasBoss() && getShotEnemyOwner(shot) != getBossIndex()
                && Game.distanceSq(getBossHeadX(), getBossHeadY(), getShotX(shot), getShotY(shot)) < 1600) {
            damageEnemy(getBossIndex(), damage);
            if (!piercing) {
                explodeShot(shot, getBossHeadX(), getBossHeadY(), fromPlayer);
            }
        }
    }

    private static void collectShotPickup(int[] shot, int tileX, int tileY, boolean fromPlayer) {
        // Handles a shot meeting a pickup. Health pickups 94, 125 and 131 are destroyed with a
        // sound and event 18. Codes 95, 96, 103, 124, 126 and 132 stop the shot but stay. Any
        // handled code makes the shot explode at the tile.
        boolean hit = true;
        switch (Game.getTileCode(tileX, tileY)) {
            case 94:
            case 125:
            case 131:
                Game.clearTileCode(tileX, tileY);
                if (GameScreen.isSoundLoaded(12) && (!GameScreen.isSoundLoaded(11) || MathUtil.randint(2) == 0)) {
                    GameScreen.playSound(12);
                } else {
                    GameScreen.playSound(11);
                }
                Game.queueEvent(18);
                break;
            case 95:
            case 96:
            case 103:
            case 124:
            case 126:
            case 132:
                break;
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 123:
            case 130:
                // Upgrade pickups shot by a unit call Game.potionBlast for that unit, then vanish.
                if (getShotUnitOwner(shot) != -1) {
                    Game.potionBlast(getShotUnitOwner(shot), true);
                }
                Game.clearTileCode(tileX, tileY);
                Game.queueEvent(19);
                break;
            default:
                hit = false;
                break;
        }
        if (hit) {
            explodeShot(shot, Game.pixelFromTileX(tileX), Game.pixelFromTileY(tileY), fromPlayer);
        }
    }

    private static void damageTileAt(int[] shot, int x, int y) {
        // Codes 1 to 5 are breakable. Unit shots use the owner's tile damage and score 10 when it
        // is positive, and enemy shots use 1. The tile clears once its meta byte would drop below
        // 0. Example: meta 2 hit for 1 leaves 1.
        if (getShotType(shot) == 5) {
            return;
        }
        int tileX = Game.tileFromPixelX(x);
        int tileY = Game.tileFromPixelY(y);
        switch (Game.getTileCode(tileX, tileY)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                int owner = getShotUnitOwner(shot);
                int tileDamage;
                if (owner != -1) {
                    tileDamage = getStatTileDamage(owner);
                    if (tileDamage > 0) {
                        Game.addScore(10);
                    }
                } else {
                    tileDamage = 1;
                }
                int remaining = Game.getMetaByte(tileX, tileY) - tileDamage;
                if (remaining < 0) {
                    Game.clearTileCode(tileX, tileY);
                } else {
                    Game.setMetaByte(tileX, tileY, remaining);
                }
                explodeShot(shot, Game.pixelFromTileX(tileX), Game.pixelFromTileY(tileY), true);
                break;
            }
            case 77:
            case 78:
                // Only type 0 shots in the quest set off these triggers.
                if (Game.isQuestMode() && getShotType(shot) == 0) {
                    Game.activateTrigger(tileX, tileY);
                    explodeShot(shot, Game.pixelFromTileX(tileX), Game.pixelFromTileY(tileY), true);
                }
                break;
            default:
                break;
        }
    }

    private static void explodeShot(int[] shot, int x, int y, boolean fromPlayer) {
        // Turns a shot into its explosion type: 3 and 13 become 8, 4 becomes 9, 7 and 12 become 11
        // with an area blast, and other flying types become 5. Types that are already effects
        // return at once, so a shot explodes only once.
        int newType = 5;
        boolean blast = false;
        switch (getShotType(shot)) {
            case 3:
            case 13:
                newType = 8;
                break;
            case 4:
                newType = 9;
                break;
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
                return;
            case 7:
            case 12:
                newType = 11;
                blast = true;
                break;
            default:
                break;
        }
        setShotType(shot, newType);
        setShotTicks(shot, 0);
        // A type 11 blast stays where the shot is, and other explosions move to the point that was
        // hit.
        if (newType != 11) {
            setShotX(shot, x);
            setShotY(shot, y);
        }
        if (blast) {
            applyBlast(shot, fromPlayer);
        }
    }

    private static void applyBlast(int[] shot, boolean fromPlayer) {
        // Slam blasts reach 96 pixels and other blasts 128, compared squared. Player blasts damage
        // every hittable enemy inside the radius, and enemy blasts damage every unit inside it.
        int damage = getShotDamage(shot);
        int radius;
        switch (getShotType(shot)) {
            case 14:
                radius = 96;
                break;
            default:
                radius = 128;
                break;
        }

        if (fromPlayer) {
            for (int i = 0; i < getActiveEnemyCount(); i++) {
                int enemy = getActiveEnemy(i);
                if (isEnemyAlive(enemy) && getShotEnemyOwner(shot) != enemy && isEnemyHittable(enemy)
                        && Game.distanceSq(getEnemyX(enemy), getEnemyY(enemy), getShotX(shot), getShotY(shot)) < radius * radius) {
                    if (getEnemyType(enemy) == 5) {
                        advanceHitCounter(enemy);
                    } else {
                        Game.addScore(getEnemyShotScore(enemy));
                    }
                    damageEnemy(enemy, damage);
                }
            }
        } else {
            for (int unit = 0; unit < getUnitCount(); unit++) {
                if (unit != getShotUnitOwner(shot)
                        && Game.distanceSq(getUnitCurX(unit), getUnitCurY(unit), getShotX(shot), getShotY(shot)) < radius * radius) {
                    // A slam counts as a hit only when dealDamage applied something, so immune
                    // targets leave slamHitPlayer clear.
                    boolean hit = dealDamage(unit, damage, false, false, true) != 0;
                    if (getShotType(shot) == 14) {
                        slamHitPlayer |= hit;
                    }
                }
            }
        }

        // Every tile in the blast's bounding square is checked for pickups the blast can destroy
        // or trigger.
        int left = Game.tileFromPixelX(getShotX(shot) - radius);
        int right = Game.tileFromPixelX(getShotX(shot) + radius);
        int top = Game.tileFromPixelY(getShotY(shot) - radius);
        int bottom = Game.tileFromPixelY(getShotY(shot) + radius);
        for (int tileY = top; tileY <= bottom; tileY++) {
            for (int tileX = left; tileX <= right; tileX++) {
                collectShotPickup(shot, tileX, tileY, fromPlayer);
            }
        }
    }

    // --------------------- LIFECYCLE ---------------------

    public static void init(int step) {
        try {
            // Runs one numbered setup step: 17 builds the pools, 24 the view grids, the optional
            // thief and the quest arrays, and 31 the party speed and formation. Other numbers do
            // nothing. Step 24 writes enemy slot 99, so step 17 must run first.
            switch (step) {
                case 17:
                    // Type -1 in field 3 marks every enemy slot free before anything can allocate.
                    enemies = new int[100][13];
                    for (int i = 0; i < 100; i++) {
                        enemies[i][3] = -1;
                    }
                    playerShots = new int[12][11];
                    enemyShots = new int[20][11];
                    for (int i = 0; i < 12; i++) {
                        setShotType(playerShots[i], -1);
                    }
                    for (int i = 0; i < 20; i++) {
                        setShotType(enemyShots[i], -1);
                    }
                    nearbyEnemies = new int[10];
                    break;
                case 24: {
                    int rows = LevelRenderer.getViewTilesHigh();
                    int cols = LevelRenderer.getViewTilesWide();
                    blockedGrid = new boolean[rows][cols];
                    reservedGrid = new boolean[rows][cols];
                    enemyGrid = new int[rows][cols];
                    unitGrid = new int[rows][cols];
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            enemyGrid[row][col] = -1;
                            unitGrid[row][col] = -1;
                        }
                    }
                    // The list never needs more entries than there are view tiles or enemy slots.
                    activeEnemyCapacity = MathUtil.min(LevelRenderer.getViewTilesHigh() * LevelRenderer.getViewTilesWide(), 100);
                    activeEnemies = new int[activeEnemyCapacity];
                    // A thief needs the classic game, no tutorial, level 8 or later, and a 30
                    // percent roll.
                    if (Game.isClassicMode() && !Game.isBonusLevel() && Game.getLevel() >= 8 && MathUtil.randint(100) < 30) {
                        // a thief appears later and follows the leader's trail
                        thiefPathClosed = false;
                        // The thief is created hidden in slot 99 with loot 111. It waits
                        // MathUtil.randinterval(800, 2400) turns while the trail records the
                        // leader's moves.
                        initEnemy(99, 6, 0, 0, 0, true, 0);
                        setEnemyLoot(99, 111);
                        setEnemyState(99, 4);
                        thiefPath = new int[250];
                        thiefPathLength = 0;
                        thiefPathIndex = -1;
                        thiefTimer = MathUtil.randinterval(800, 2400);
                    } else {
                        thiefPathClosed = true;
                    }
                    // The pathfinding arrays exist only in the quest.
                    if (Game.isQuestMode()) {
                        // The A* grids match the view grid, since pathNodeIndex uses view
                        // coordinates.
                        pathGridWidth = LevelRenderer.getViewTilesWide();
                        pathGridHeight = LevelRenderer.getViewTilesHigh();
                        pathGridSize = pathGridWidth * pathGridHeight;
                        closedNodes = new boolean[pathGridSize];
                        costFromStart = new int[pathGridSize];
                        heuristic = new int[pathGridSize];
                        totalCost = new int[pathGridSize];
                        parentX = new int[pathGridSize];
                        parentY = new int[pathGridSize];
                        // Five path buffers: slots 0 to 3 for the units and slot 4 as
                        // traceStraightPath's scratch.
                        paths = new int[5][LevelRenderer.getViewTilesWide() * LevelRenderer.getViewTilesHigh() + 3];
                        if (Game.hasBoss()) {
                            initBossState();
                        }
                    }
                    break;
                }
                case 31:
                    if (Game.isQuestMode()) {
                        // the party moves at the speed of its slowest member
                        partySpeed = Integer.MAX_VALUE;
                        for (int unit = 0; unit < getUnitCount(); unit++) {
                            partySpeed = MathUtil.min(partySpeed, getStatSpeed(unit));
                        }
                        // Stage A uses formation 0 and stage C formation 1.
                        if (Game.isStageA()) {
                            setFormation(0);
                        } else {
                            setFormation(1);
                        }
                    }
                    // The regeneration counter and the health watch restart here.
                    regenTimer = 0;
                    resetHealthWatch();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures set GameScreen.waitFlag instead of propagating.
            GameScreen.waitFlag = 1;
        } catch (Throwable e) {
            GameScreen.waitFlag = 1;
        }
    }

    public static void freeAll() {
        // Drops every per-battle array and the boss segments. Init steps 17 and 24 must run again
        // before the next update.
        enemies = null;
        enemyShots = null;
        playerShots = null;
        thiefPath = null;
        nearbyEnemies = null;
        activeEnemies = null;
        blockedGrid = null;
        reservedGrid = null;
        enemyGrid = null;
        unitGrid = null;
        freeBossState();
        paths = null;
        closedNodes = null;
        costFromStart = null;
        heuristic = null;
        totalCost = null;
        parentX = null;
        parentY = null;
    }
}
