package unnamed;

final class Game {
   private static int state;
   private static int nextState;
   private static int elapsedTicks;
   private static boolean dirty;
   private static boolean autoFire;
   private static int level;
   private static int score;
   private static int pendingScore;
   private static int frameCounter;
   private static int timeLeft;
   private static int keys;
   private static int potions;
   private static boolean achievementsOn;
   private static int shieldTimer;
   private static int lives;
   private static int phase;
   private static int stage;
   private static int selectedIndex;
   private static boolean[] revealed;
   private static int cooldown;
   private static int wave;
   private static boolean bonusLevel;
   private static int pattern;
   private static int patternVariant;
   private static int tileSet;
   private static int tileSetVariant;
   private static int width;
   private static int height;
   private static int pixelWidth;
   private static int pixelHeight;
   // low 12 bits: tile, bits 16-19: tile data, bits 20-23: shading, top three bits: collision flags
   private static int[][] tileFlags;
   // low 16 bits: object code, bits 16-23: object meta, top byte: object flags
   private static int[][] tileCodes;
   private static boolean wrapHorizontal;
   private static boolean wrapVertical;
   private static int spawnTimer;
   private static int blinkTimer;
   private static int flashColor;
   private static int lastStolenItem;
   private static int stolenItem;
   private static boolean[] collected;
   private static int popupX;
   private static int popupId;
   private static int popupDelay;
   private static boolean godMode;
   // 0 the classic game, 1 the quest (with a party of four), 2 the alt game
   private static int mode;
   // the dark zone of stage B, in tiles; a width of 0 means none
   private static int zoneX;
   private static int zoneY;
   private static int zoneW;
   private static int zoneH;
   // the pointer was down at the last update (a level reads touch in update)
   private static boolean touchDown;
   /**
    * Each row is one input combo. All rows share the first four inputs and differ only in the
    * last, and each completed row triggers the action with the same index in handleKey.
    */
   private static int[][] comboSequences = {{262144, 65536, 65536, 128, 256}, {262144, 65536, 65536, 128, 512},
         {262144, 65536, 65536, 128, 1024}, {262144, 65536, 65536, 128, 2048}, {262144, 65536, 65536, 128, 4096},
         {262144, 65536, 65536, 128, 8192}, {262144, 65536, 65536, 128, 16384}};
   /**
    * One progress counter per combo row. It must be allocated by initCheat before handleKey
    * runs, and its length must match the number of rows.
    */
   private static int[] comboProgress;

   public static void initCheat() {
      comboProgress = new int[7];
   }

   public static void releaseArrays() {
      comboProgress = null;
      collected = null;
      revealed = null;
   }

   public static void requestState(int next) {
      nextState = next;
   }

   /**
    * Runs the entry actions of a state. It also sets nextState to the new state, so that update
    * does not enter the same state again on the next call, and it restarts elapsedTicks.
    */
   private static void enterState(int newState) {
      state = newState;
      nextState = newState;
      elapsedTicks = 0;
      switch (state) {
      case 0:
         LevelRenderer.updateViewport();
         SkirmishBattle.collectActiveEnemies();
         return;
      case 1:
      case 3:
         return;
      case 4:
         // A bonus level that ended with no time left skips the player's cooldown.
         if (isBonusLevel() && timeLeft <= 0) {
            break;
         }
         SkirmishBattle.setUnitAnim(0, 4);
         return;
      case 12:
         score += 1000;
         LevelRenderer.invalidateHud();
         // The health bonus is 150 minus up to 100, scaled by wave. (wave << 8) / 5 is clamped
         // to 0..256 and then multiplied by -100 / 256. For example, wave 0 gives 150, wave 2
         // gives 102, which becomes -39 and then 111, and wave 5 or more gives 50.
         SkirmishBattle.addUnitHealth(0, 150 + MathUtil.min(MathUtil.max((wave << 8) / 5, 0), 256) * -100 / 256);
         break;
      default:
         break;
      }
   }

   /**
    * The key a touch at (x, y) gives in a level: the pause icon is the right soft key (0x20), the
    * three HUD buttons are fire (0x10), potion (0x80) and auto-fire (0x200), the view none.
    */
   private static int touchKey(int x, int y) {
      if (MathUtil.pointInRect(x, y, LevelRenderer.getPauseX(), LevelRenderer.getPauseY(), LevelRenderer.getPauseWidth(), LevelRenderer.getPauseHeight())) {
         return 0x20;
      }

      if (y < LevelRenderer.getButtonY() || y >= LevelRenderer.getButtonY() + LevelRenderer.getButtonHeight()) {
         return 0;
      }

      return x < LevelRenderer.getButton2X() ? 0x10 : x < LevelRenderer.getButton3X() ? 0x80 : 0x200;
   }

   public static void update(int delta, int keysHeld, int keysPressed, boolean unusedFlag) {
      // Only the remainder below 1000 of delta is added to elapsedTicks.
      int step = delta % 1000;
      // Touch: a press on a HUD button is its key, and fire stays held while touched. The pause
      // icon acts when the finger leaves it, so the pause menu does not take the same tap. A
      // finger held (or swiped) on the view walks the hero towards it, in 8 ways.
      if (GameScreen.pointerEvent) {
         keysPressed |= touchKey(GameScreen.pointerX, GameScreen.pointerY) & ~0x20;
      }

      if ((touchDown || GameScreen.pointerEvent) && !GameScreen.pointerDown) {
         keysPressed |= touchKey(GameScreen.pointerX, GameScreen.pointerY) & 0x20;
      }

      touchDown = GameScreen.pointerDown;
      if (GameScreen.pointerDown) {
         keysHeld |= touchKey(GameScreen.pointerX, GameScreen.pointerY) & 0x10;
         if (GameScreen.pointerY < LevelRenderer.getButtonY()) {
            int dx = GameScreen.pointerX - LevelRenderer.tileToScreenX(SkirmishBattle.getUnitCurX(SkirmishBattle.heroSlot()));
            int dy = GameScreen.pointerY - LevelRenderer.tileToScreenY(SkirmishBattle.getUnitCurY(SkirmishBattle.heroSlot()));
            if (MathUtil.abs(dx) > 8 && MathUtil.abs(dx) * 2 > MathUtil.abs(dy)) {
               keysHeld |= dx > 0 ? 2 : 1;
            }

            if (MathUtil.abs(dy) > 8 && MathUtil.abs(dy) * 2 > MathUtil.abs(dx)) {
               keysHeld |= dy > 0 ? 8 : 4;
            }
         }
      }

      if ((keysPressed & 0x20) != 0) {
         GameScreen.stopSound();
         GameScreen.setState(7);
      }

      elapsedTicks += step;
      // A state change requested by requestState, or during the previous update, takes effect
      // here, before the state's own logic runs.
      if (nextState != state) {
         enterState(nextState);
      }

      switch (state) {
      case 0:
         updateMusic();
         if (dirty) {
            GameScreen.playSound(4);
            dirty = false;
         }

         nextState = 1;
         return;
      case 1:
         blinkTimer--;
         shieldTimer--;
         if ((keysPressed & 0x200) != 0) {
            autoFire = !autoFire;
         }

         // Key 0x100 hands the lead to the next hero of the party (only in the quest).
         if ((keysPressed & 0x100) != 0) {
            SkirmishBattle.rotateParty();
         }

         // Re-arms the dragon's enrage countdown each time it has run out.
         if (hasBoss()) {
            SkirmishBattle.startEnrageTimer();
         }

         // The treasure level's time, and each wave's in the alt game, runs out to state 4.
         if (isBonusLevel() || isAltMode()) {
            setTimeLeft(MathUtil.max(timeLeft - 1, 0));
            if (timeLeft == 0) {
               nextState = 4;
            }
         }

         // The timed events are keyed to exact counts. At 1200 frames all block groups are
         // cleared. At 2400 frames every solid tile becomes floor tile 36 with object code 56.
         if (++frameCounter == 1200) {
            clearBlocks(true);
         }

         if (frameCounter == 2400) {
            for (int y = 0; y < height; y++) {
               for (int x = 0; x < width; x++) {
                  setTileShading(x, y, 6);
                  if (isSolidTile(getTile(x, y))) {
                     setTile(x, y, 36);
                     setTileCode(x, y, 56);
                  }
               }
            }

            GameScreen.playSound(7);
            GameScreen.vibrate(300);
         }

         SkirmishBattle.updateTurn(keysHeld, keysPressed);
         LevelRenderer.updateViewport();
         SkirmishBattle.collectActiveEnemies();
         SkirmishBattle.updateEnemies(frameCounter);
         SkirmishBattle.updateShots();
         if (SkirmishBattle.getActiveEnemyCount() < 12) {
            // generators near the view may hatch a new enemy on a free neighbouring tile
            int left = LevelRenderer.getHeroTileLeft();
            // right and bottom are one past the spawn area, taken with nextTileX and nextTileY. The loops
            // below test with != instead of <, so the area can cross a wrapping map edge.
            int right = nextTileX(LevelRenderer.getHeroTileRight());
            int top = LevelRenderer.getHeroTileTop();
            int bottom = nextTileY(LevelRenderer.getHeroTileBottom());
            int generatorCount = 0;
            for (int y = top; y != bottom; y = nextTileY(y)) {
               for (int x = left; x != right; x = nextTileX(x)) {
                  if (isGeneratorTile(getTileCode(x, y))) {
                     generatorCount++;
                  }
               }
            }

            // While spawnTimer is still positive, the generator count is zeroed, so no slot is
            // allocated and nothing spawns.
            if (--spawnTimer > 0) {
               generatorCount = 0;
            }

            cooldown--;
            boolean spawned = false;
            int slot = -1;
            if (generatorCount > 0) {
               slot = SkirmishBattle.allocEnemy();
            }

            if (slot != -1) {
               // pick selects the pick-th generator tile in row-major order. The same scan order as
               // the counting loop above is required, or pick can point past the last generator.
               int pick = MathUtil.randint(generatorCount);
               MathUtil.randint(0);
               for (int y = top; y != bottom; y = nextTileY(y)) {
                  for (int x = left; x != right; x = nextTileX(x)) {
                     int code;
                     if (isGeneratorTile(code = getTileCode(x, y)) && pick-- == 0 && slot != -1) {
                        // Generator codes 1..6 become unit types 0..5.
                        code--;
                        int meta = readTileMeta(x, y);
                        int up = prevTileY(y);
                        int down = nextTileY(y);
                        int westX = prevTileX(x);
                        int eastX = nextTileX(x);
                        // The eight directions are tried clockwise from a random start: 0 is east,
                        // 2 is down (+y), 4 is west and 6 is up, with the diagonals between them.
                        int startDir = MathUtil.randint(8);
                        for (int n = 0; n < 8; n++) {
                           int dir = (startDir + n) % 8;
                           int targetX;
                           int targetY;
                           switch (dir) {
                           case 1:
                              targetX = eastX;
                              targetY = down;
                              break;
                           case 2:
                              targetX = x;
                              targetY = down;
                              break;
                           case 3:
                              targetX = westX;
                              targetY = down;
                              break;
                           case 4:
                              targetX = westX;
                              targetY = y;
                              break;
                           case 5:
                              targetX = westX;
                              targetY = up;
                              break;
                           case 6:
                              targetX = x;
                              targetY = up;
                              break;
                           case 7:
                              targetX = eastX;
                              targetY = up;
                              break;
                           default:
                              targetX = eastX;
                              targetY = y;
                              break;
                           }

                           int target = getTileCode(targetX, targetY);
                           boolean free = true;
                           // A target tile is usable only if it is not blocked, its object code is
                           // 0, 62 or 82, it is in view, and no unit stands on it.
                           if (isTileBlocked(targetX, targetY) || target != 0 && target != 62 && target != 82
                                 || !LevelRenderer.isTileVisible(targetX, targetY) || !SkirmishBattle.isTileOpenForEnemy(targetX, targetY, false)) {
                              free = false;
                           }

                           if (free) {
                              int px = (targetX << 6) + 32;
                              int py = (targetY << 6) + 32;
                              // 4096 is 64 squared, so a spawn needs at least one tile width (64
                              // px) of distance from the player and from every living enemy.
                              // Distances use the wrapping deltas.
                              if (distanceSq(px, py, SkirmishBattle.getUnitCurX(0), SkirmishBattle.getUnitCurY(0)) < 4096) {
                                 free = false;
                              }

                              if (free) {
                                 for (int index = 0; index < SkirmishBattle.getActiveEnemyCount(); index++) {
                                    int unit;
                                    if (SkirmishBattle.isEnemyAlive(unit = SkirmishBattle.getActiveEnemy(index)) && slot != unit
                                          && distanceSq(px, py, SkirmishBattle.getEnemyX(unit), SkirmishBattle.getEnemyY(unit)) < 4096) {
                                       free = false;
                                       break;
                                    }
                                 }
                              }
                           }

                           if (free) {
                              SkirmishBattle.initEnemy(slot, code, meta, targetX, targetY, false, targetX);
                              SkirmishBattle.setEnemyDirection(slot, dir);
                              SkirmishBattle.setBlocked(targetX, targetY, true);
                              SkirmishBattle.addActiveEnemy(slot);
                              spawned = true;
                              break;
                           }
                        }
                     }
                  }
               }
            }

            if (spawned) {
               spawnTimer = 140;
               for (int n = 0; n < generatorCount; n++) {
                  // The next spawn delay is the smallest of generatorCount draws of
                  // randinterval(100, 140) / generatorCount, so more generators spawn faster. For
                  // example, with 2 generators the delay is at most 70.
                  spawnTimer = MathUtil.min(spawnTimer, MathUtil.randinterval(100, 140) / generatorCount);
               }
            }
         }
         return;
      case 2:
         // In the quest, menu 3's level intro screen tells game over from level failed. A quest
         // that is over is no longer offered by Continue.
         if (isQuestMode()) {
            if (isGameOver()) {
               ResourceIndex.discard(2);
            }
            GameScreen.setState(10);
            return;
         }

         if (lives > 0) {
            GameScreen.setState(7);
            MenuScene.showMenu(4);
            return;
         }

         clearSaveSlot();
         GameScreen.setState(12);
         break;
      case 3:
         // Waits until key bit 0x40 is held or more than 6000 ticks have passed.
         if ((keysHeld & 0x40) == 0 && elapsedTicks <= 6000) {
            break;
         }

         nextState = 1;
         return;
      case 4:
         SkirmishBattle.setUnitAnimTicks(0, SkirmishBattle.getUnitAnimTicks(0) + 1);
         if (LevelRenderer.isHeroPastThreshold(0)) {
            // In the quest the exit leads on through it: stage A to B (state 5), B to C
            // (state 6), and C to the next stage (state 9). In the alt game it ends the wave.
            if (isQuestStyle()) {
               nextState = isAltMode() ? 12 : phase == 2 ? 9 : phase + 5;
               return;
            }

            // The level counter advances before saveGame, so the saved level is the one to be
            // played next. lastStolenItem carries the treasure code chosen for this level into that
            // save.
            level++;
            lastStolenItem = stolenItem;
            saveGame();
            if (isBonusLevel()) {
               // On a bonus level, the score collected by addScore is credited only when time
               // remains. Otherwise it is dropped.
               if (timeLeft > 0) {
                  score += pendingScore;
                  LevelRenderer.invalidateHud();
               } else {
                  pendingScore = 0;
               }

               GameScreen.setState(11);
               MenuScene.showMenu(2);
               return;
            }

            GameScreen.setState(9);
            return;
         }
         break;
      case 5:
         saveProgress();
         phase = 1;
         level = 0;
         GameScreen.setState(9);
         return;
      case 6:
         phase = 2;
         SkirmishBattle.resetAllUnitHealth();
         saveProgress();
         GameScreen.setState(9);
         return;
      case 7:
         level++;
         GameScreen.setState(9);
         return;
      case 8:
         // The quest chosen on a pad is done; without a chosen pad there is none to mark.
         if (selectedIndex >= 0) {
            if (revealed == null) {
               revealed = new boolean[4];
            }
            revealed[selectedIndex] = true;
         }
         phase = 0;
         saveProgress();
         GameScreen.setState(9);
         return;
      case 9:
         revealed = null;
         SkirmishBattle.resetAllUnitHealth();
         stage++;
         selectedIndex = -1;
         phase = 0;
         // After stage 4, the stage is pinned at 5 and the phase at 2.
         if (stage >= 4) {
            stage = 5;
            phase = 2;
         }

         saveProgress();
         GameScreen.setState(9);
         return;
      case 10:
         // Ten levels end this sequence with event 13.
         if (++level >= 10) {
            GameScreen.setState(13);
            return;
         }

         if (phase == 0) {
            phase = 1;
         } else {
            if (selectedIndex >= 0) {
               revealed[selectedIndex] = true;
            }

            phase = 0;
         }

         GameScreen.setState(9);
         return;
      case 11:
         // The dragon has died: the quest is over, and the game-over screen leads to the scores.
         GameScreen.setState(7);
         MenuScene.showMenu(6);
         return;
      case 12:
         wave++;
         GameScreen.setState(9);
         return;
      default:
         break;
      }
   }

   public static boolean isAutoFire() {
      return autoFire;
   }

   public static void setAutoFire(boolean value) {
      autoFire = value;
   }

   public static void setLevel(int value) {
      level = value;
   }

   public static boolean isBonusLevel() {
      if (bonusLevel) {
         return true;
      } else {
         return false;
      }
   }

   public static void setClassicMode() {
      mode = 0;
   }

   public static void setQuestMode() {
      mode = 1;
   }

   public static void setAltMode() {
      mode = 2;
   }

   public static boolean isClassicMode() {
      return mode == 0;
   }

   public static boolean isQuestMode() {
      return mode == 1;
   }

   public static boolean isAltMode() {
      return mode == 2;
   }

   /**
    * The quest and the alt game use the quest's art and rules.
    */
   public static boolean isQuestStyle() {
      return mode != 0;
   }

   /**
    * True while a level's map is loaded, from load step 19 until releaseMaps.
    */
   public static boolean isRunning() {
      return tileFlags != null;
   }

   public static int getLevel() {
      return level;
   }

   /**
    * Ten levels make a round, as in the choice of treasure maps in loadLevel.
    */
   public static int getRound() {
      return level / 10;
   }

   /**
    * The waves cleared since newAltGame, counted by state 12.
    */
   public static int getWave() {
      return wave;
   }

   public static int getScore() {
      return score;
   }

   public static void setScore(int value) {
      score = value;
      LevelRenderer.invalidateHud();
   }

   /**
    * During a bonus level, points go to pendingScore and are credited or dropped when the level
    * ends in state 4.
    */
   public static void addScore(int amount) {
      if (isBonusLevel()) {
         pendingScore += amount;
      } else {
         score += amount;
         LevelRenderer.invalidateHud();
      }
   }

   public static int getPoints() {
      // The divisor is 11 minus lives. With 10 lives it is 1 and with 0 lives it is 11. lives
      // stays within 0..10 through loseLife and newGame, which keeps the divisor at least 1.
      return score / (10 - lives + 1);
   }

   public static int getPendingScore() {
      return pendingScore;
   }

   public static void resetTicks() {
      frameCounter = 0;
   }

   public static int getTimeLeft() {
      return timeLeft;
   }

   private static void setTimeLeft(int value) {
      // the HUD shows the time left in steps of 40, so it is only redrawn when the step changes
      int oldSteps = (timeLeft + 39) / 40;
      timeLeft = value;
      if ((value + 39) / 40 != oldSteps) {
         LevelRenderer.invalidateHud();
      }
   }

   public static int getKeys() {
      return keys;
   }

   public static void setKeys(int value) {
      keys = value;
      LevelRenderer.invalidateHud();
   }

   public static int getPotions() {
      return potions;
   }

   public static void setPotions(int value) {
      potions = value;
      LevelRenderer.invalidateHud();
   }

   public static void setShieldTimer(int value) {
      shieldTimer = value;
   }

   /**
    * shieldTimer is decremented every frame in state 1, so the shield lasts for the number of
    * frames that was set.
    */
   public static boolean isCharging() {
      if (shieldTimer > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static int getLives() {
      return lives;
   }

   public static void loseLife() {
      if (lives > 0) {
         lives--;
         // Losing a life refills health to the maximum and saves at once.
         SkirmishBattle.setUnitHealth(0, SkirmishBattle.getStatMaxHealth(0));
         saveGame();
      }
   }

   public static void newGame(int character, boolean achievements) {
      dirty = true;
      achievementsOn = achievements;
      level = 0;
      score = 0;
      LevelRenderer.invalidateHud();
      keys = 0;
      LevelRenderer.invalidateHud();
      potions = 0;
      LevelRenderer.invalidateHud();
      lives = 10;
      lastStolenItem = -1;
      collected = new boolean[27];
      int[][] units = new int[4][];
      units[0] = SkirmishBattle.createUnitState(character);
      SkirmishBattle.setUnitSlots(units);

      for (int index = 0; index < 27; index++) {
         collected[index] = false;
      }

      ResourceIndex.discard(1);
      playMusic(character);
   }

   public static void newQuest() {
      resetState();
      clearProgress();
   }

   private static void resetState() {
      dirty = true;
      phase = 0;
      stage = 0;
      selectedIndex = -1;
      level = 0;
      revealed = null;
      score = 0;
      LevelRenderer.invalidateHud();
      keys = 0;
      LevelRenderer.invalidateHud();
      potions = 0;
      LevelRenderer.invalidateHud();
      int[][] units = new int[4][];

      for (int index = 0; index < 4; index++) {
         units[index] = SkirmishBattle.createUnitState(index);
      }

      SkirmishBattle.setUnitSlots(units);
   }

   public static void setSelectedPad(int index) {
      selectedIndex = index;
   }

   /**
    * The quest's phase is its stage: 0 is stage A (the castle, party of four), 1 stage B (the
    * dungeon, the leader alone) and 2 stage C (the boss, party of four).
    */
   public static boolean isStageA() {
      return isQuestMode() && phase == 0;
   }

   public static boolean isStageB() {
      return isQuestMode() && phase == 1;
   }

   public static boolean isStageC() {
      return isQuestMode() && phase == 2;
   }

   /**
    * stage counts the themes 0 to 3, and state 9 pins it at 5 for the dragon's stage.
    */
   public static boolean isFinalStage() {
      return isQuestMode() && stage >= 4;
   }

   public static boolean hasBoss() {
      return isStageC() && isFinalStage();
   }

   public static int getThemeId() {
      return stage;
   }

   /**
    * In the quest and the alt game every later map is loaded in state 9, which keeps the first
    * load's monster sprites, and any map can follow (deeper, the shortcut exits, the next stage):
    * so the first load always takes them all.
    */
   public static boolean hasFewMonsters() {
      return false;
   }

   /**
    * The leader fell with the party (stages A and C): the quest is over.
    */
   public static boolean isGameOver() {
      return SkirmishBattle.getUnitHealth(SkirmishBattle.heroSlot()) <= 0 && phase != 1;
   }

   /**
    * Back in the castle of a new stage, after state 9.
    */
   public static boolean isStageCleared() {
      return phase == 0 && stage > 0 && selectedIndex == -1;
   }

   /**
    * The leader fell alone in stage B: the quest goes on from its last save (Retry).
    */
   public static boolean isLevelFailed() {
      return SkirmishBattle.getUnitHealth(SkirmishBattle.heroSlot()) <= 0;
   }

   public static void newAltGame(int character) {
      dirty = true;
      // An alt run starts on the first map, with no lives left over from another game.
      level = 0;
      lives = 0;
      wave = 0;
      score = 0;
      LevelRenderer.invalidateHud();
      potions = 0;
      LevelRenderer.invalidateHud();
      int[][] units = new int[4][];
      units[0] = SkirmishBattle.createUnitState(character);
      SkirmishBattle.setUnitSlots(units);
      playMusic(character);
   }

   public static int getWallSet() {
      return pattern;
   }

   public static int getWallVariant() {
      return patternVariant;
   }

   public static int getFloorSet() {
      return tileSet;
   }

   public static int getFloorVariant() {
      return tileSetVariant;
   }

   public static int getMapWidth() {
      return width;
   }

   public static int getMapHeight() {
      return height;
   }

   public static int getMapPixelWidth() {
      return pixelWidth;
   }

   public static int getMapPixelHeight() {
      return pixelHeight;
   }

   private static boolean inBounds(int x, int y) {
      if (y >= 0 && y < height && x >= 0 && x < width) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Maps a pixel coordinate into 0..pixelWidth - 1 on a wrapping map. Java's % keeps the sign, so
    * negatives get one width added. For example, -10 on a 640 px map becomes 630. A map that does
    * not wrap clamps instead.
    */
   public static int wrapPixelX(int px) {
      if (wrapHorizontal) {
         if (px < 0) {
            return px % pixelWidth + pixelWidth;
         }
         if (px >= pixelWidth) {
            return px % pixelWidth;
         }
         return px;
      }

      return MathUtil.clamp(px, 0, pixelWidth);
   }

   public static int wrapPixelY(int py) {
      if (wrapVertical) {
         if (py < 0) {
            return py % pixelHeight + pixelHeight;
         }
         if (py >= pixelHeight) {
            return py % pixelHeight;
         }
         return py;
      }

      return MathUtil.clamp(py, 0, pixelHeight);
   }

   /**
    * Returns the signed shortest horizontal distance. On a wrapping map it takes the way across
    * the edge when that is shorter. For example, with width 640, 620 - 20 = 600, which is more
    * than 320 and becomes -40.
    */
   public static int deltaX(int x1, int x2) {
      int delta = x1 - x2;
      if (wrapHorizontal) {
         if (delta > pixelWidth >> 1) {
            delta -= pixelWidth;
         } else if (delta < -(pixelWidth >> 1)) {
            delta += pixelWidth;
         }
      }

      return delta;
   }

   public static int deltaY(int y1, int y2) {
      int delta = y1 - y2;
      if (wrapVertical) {
         if (delta > pixelHeight >> 1) {
            delta -= pixelHeight;
         } else if (delta < -(pixelHeight >> 1)) {
            delta += pixelHeight;
         }
      }

      return delta;
   }

   public static int distanceSq(int x1, int y1, int x2, int y2) {
      int dx = deltaX(x1, x2);
      int dy = deltaY(y1, y2);
      return dx * dx + dy * dy;
   }

   /**
    * On a wrapping map, -1 becomes width - 1. A map that does not wrap leaves x unchanged, so
    * callers must check bounds.
    */
   public static int wrapColumn(int x) {
      if (wrapHorizontal) {
         if (x < 0) {
            x = width + x % width;
         } else if (x >= width) {
            x %= width;
         }
      }

      return x;
   }

   public static int wrapRow(int y) {
      if (wrapVertical) {
         if (y < 0) {
            y = height + y % height;
         } else if (y >= height) {
            y %= height;
         }
      }

      return y;
   }

   /**
    * Out-of-bounds coordinates read as tile 255, which isSolidTile does not count as solid.
    */
   public static int getTile(int x, int y) {
      if (inBounds(x, y)) {
         return tileFlags[y][x] & 0xff;
      }
      return 255;
   }

   private static void setTile(int x, int y, int tile) {
      if (inBounds(x, y)) {
         tileFlags[y][x] &= ~0xfff;
         tileFlags[y][x] |= tile;
         // The top three bits hold the collision flags. Solid tiles and tile 255 set bits 31, 30
         // and 29. Enemy tiles other than 53 and 54 set bits 31 and 29. isTileBlocked tests bit 31 and
         // isWallTile tests bit 30.
         int collision = isSolidTile(tile) ? -536870912
               : isFloorType(tile) && tile != 53 && tile != 54 ? -1610612736 : tile == 255 ? -536870912 : 0;
         tileFlags[y][x] &= 0x1fffffff;
         tileFlags[y][x] |= collision;
      }
   }

   public static int getTileCounter(int x, int y) {
      if (inBounds(x, y)) {
         return tileFlags[y][x] >>> 16 & 0xf;
      }
      return 0;
   }

   public static void setTileData(int x, int y, int value) {
      if (inBounds(x, y)) {
         tileFlags[y][x] &= ~0xf0000;
         tileFlags[y][x] |= value << 16;
      }
   }

   /**
    * Bits 8-11: the floor decoration parseMap draws, 0 to 6.
    */
   public static int getTileVariant(int x, int y) {
      if (inBounds(x, y)) {
         return tileFlags[y][x] >>> 8 & 0xf;
      }
      return 0;
   }

   /**
    * Bits 20-23: the shading, 6 for none.
    */
   public static int getTileShading(int x, int y) {
      if (inBounds(x, y)) {
         return tileFlags[y][x] >>> 20 & 0xf;
      }
      return 6;
   }

   private static void setTileShading(int x, int y, int value) {
      if (inBounds(x, y)) {
         tileFlags[y][x] &= ~0xf00000;
         tileFlags[y][x] |= value << 20;
      }
   }

   /**
    * Cells outside the map count as blocked, and by isWallTile also as marked.
    */
   public static boolean isTileBlocked(int x, int y) {
      if (inBounds(x, y)) {
         if ((tileFlags[y][x] & 0x80000000) != 0) {
            return true;
         }
         return false;
      }
      return true;
   }

   public static boolean isWallTile(int x, int y) {
      if (inBounds(x, y)) {
         if ((tileFlags[y][x] & 0x40000000) != 0) {
            return true;
         }
         return false;
      }
      return true;
   }

   public static int getTileCode(int x, int y) {
      if (inBounds(x, y)) {
         return tileCodes[y][x] & 0xffff;
      }
      return 0;
   }

   public static void setTileCode(int x, int y, int code) {
      if (inBounds(x, y)) {
         tileCodes[y][x] &= ~0xffff;
         tileCodes[y][x] |= code;
         int flags;
         // Each object code maps to a fixed top byte of flags. isObjectSolid reads bit 31,
         // isObjectOpaque bit 30 and isTileHidden bit 28, and clearBlockGroup needs a nonzero top
         // nibble. Writing a code replaces any flags set earlier, such as by activateTrigger.
         switch (code) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            flags = -134217728;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
            flags = 1677721600;
            break;
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
            flags = -268435456;
            break;
         case 56:
         case 57:
         case 58:
         case 60:
         case 63:
         case 71:
         case 72:
         case 74:
         case 75:
         case 76:
         case 92:
         case 100:
         case 101:
         case 110:
            flags = 805306368;
            break;
         case 62:
         case 82:
            flags = 536870912;
            break;
         case 64:
         case 65:
         case 66:
         case 67:
            flags = 67108864;
            break;
         case 69:
         case 81:
         case 93:
            flags = -1342177280;
            break;
         case 73:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
            flags = -268435456;
            break;
         case 77:
         case 78:
            flags = -268435456;
            break;
         case 94:
         case 95:
         case 96:
         case 98:
         case 99:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 111:
         case 123:
         case 124:
         case 125:
         case 126:
         case 130:
         case 131:
         case 132:
            flags = 1879048192;
            break;
         default:
            flags = 0;
            break;
         }

         writeTileFlags(x, y, flags);
      }
   }

   public static void clearTileCode(int x, int y) {
      if (inBounds(x, y)) {
         tileCodes[y][x] = 0;
      }
   }

   private static int readTileMeta(int x, int y) {
      if (inBounds(x, y)) {
         return tileCodes[y][x] >>> 16 & 0xff;
      }
      return 0;
   }

   private static void writeTileMeta(int x, int y, int value) {
      if (inBounds(x, y)) {
         tileCodes[y][x] &= ~0xff0000;
         tileCodes[y][x] |= value << 16;
      }
   }

   private static int readTileFlags(int x, int y) {
      if (inBounds(x, y)) {
         // Only the top byte is returned, left in place and not shifted down.
         return tileCodes[y][x] & ~0xffffff;
      }
      return 0;
   }

   private static void writeTileFlags(int x, int y, int flags) {
      if (inBounds(x, y)) {
         tileCodes[y][x] &= 0xffffff;
         tileCodes[y][x] |= flags & ~0xffffff;
      }
   }

   public static boolean isObjectSolid(int x, int y) {
      if (inBounds(x, y)) {
         if ((tileCodes[y][x] & 0x80000000) != 0) {
            return true;
         }
         return false;
      }
      return true;
   }

   public static boolean isObjectOpaque(int x, int y) {
      if (inBounds(x, y)) {
         if ((tileCodes[y][x] & 0x40000000) != 0) {
            return true;
         }
         return false;
      }
      return true;
   }

   public static boolean isTileHidden(int x, int y) {
      if (inBounds(x, y)) {
         if ((tileCodes[y][x] & 0x10000000) != 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   public static boolean isMetaFlagC(int x, int y) {
      return (readTileFlags(x, y) & 0x20000000) != 0;
   }

   public static boolean isMetaFlagE(int x, int y) {
      return (readTileFlags(x, y) & 0x8000000) != 0;
   }

   /**
    * Bit 25, set by activateTrigger.
    */
   public static boolean isSwitchOn(int x, int y) {
      return (readTileFlags(x, y) & 0x2000000) != 0;
   }

   public static boolean isDoorOpen(int x, int y) {
      return (readTileFlags(x, y) & 0x80000000) == 0;
   }

   /**
    * A force field stops every hero but the kind its meta names.
    */
   public static boolean isTileBlockedBy(int x, int y, int unit) {
      return isForceField(getTileCode(x, y)) && readTileMeta(x, y) != SkirmishBattle.getUnitKind(unit);
   }

   /**
    * The low two bits of a pad's meta are its state; the bits above hold its index.
    */
   public static int getFixtureState(int x, int y) {
      return readTileMeta(x, y) & 3;
   }

   public static boolean isFixtureActive(int x, int y) {
      return selectedIndex >= 0 && getPadIndex(x, y) == selectedIndex;
   }

   public static int getMetaByte(int x, int y) {
      return readTileMeta(x, y);
   }

   public static void setMetaByte(int x, int y, int value) {
      writeTileMeta(x, y, value);
   }

   public static int getPadIndex(int x, int y) {
      // Bits 2 and up of the meta hold the index plus one, and 0 means none. For example, meta 8
      // gives index 1.
      int index = readTileMeta(x, y) >> 2;
      if (index == 0) {
         return -1;
      }
      return index - 1;
   }

   public static boolean isWrapX() {
      return wrapHorizontal;
   }

   public static boolean isWrapY() {
      return wrapVertical;
   }

   /**
    * prevTileX, nextTileX, prevTileY and nextTileY step one tile. They cross the edge only on a wrapping map, and
    * otherwise may return -1 or width, which the bounds-checked accessors accept.
    */
   public static int prevTileX(int x) {
      return x == 0 && wrapHorizontal ? width - 1 : x - 1;
   }

   public static int nextTileX(int x) {
      return x == width - 1 && wrapHorizontal ? 0 : x + 1;
   }

   public static int prevTileY(int y) {
      return y == 0 && wrapVertical ? height - 1 : y - 1;
   }

   public static int nextTileY(int y) {
      return y == height - 1 && wrapVertical ? 0 : y + 1;
   }

   /**
    * Floors to a 64 px tile. The shift rounds negative values down, so -1 px is tile -1, which
    * wraps to the last column. Wrapping corrects by one map width only.
    */
   public static int tileFromPixelX(int px) {
      int x = px >> 6;
      if (wrapHorizontal) {
         if (x < 0) {
            x += width;
         } else if (x >= width) {
            x -= width;
         }
      } else {
         x = MathUtil.clamp(x, 0, width - 1);
      }

      return x;
   }

   public static int tileFromPixelY(int py) {
      int y = py >> 6;
      if (wrapVertical) {
         if (y < 0) {
            y += height;
         } else if (y >= height) {
            y -= height;
         }
      } else {
         y = MathUtil.clamp(y, 0, height - 1);
      }

      return y;
   }

   public static int pixelFromTileX(int x) {
      return (x << 6) + 32;
   }

   public static int pixelFromTileY(int y) {
      return (y << 6) + 32;
   }

   public static boolean isSolidTile(int tile) {
      if (tile >= 0 && tile <= 35 || isHazardTile(tile) || isItemTile(tile)) {
         return true;
      }
      return false;
   }

   public static boolean isHazardTile(int tile) {
      if (tile >= 78 && tile <= 119) {
         return true;
      }
      return false;
   }

   public static boolean isItemTile(int tile) {
      if (tile >= 57 && tile <= 77) {
         return true;
      }
      return false;
   }

   public static boolean isFloorType(int tile) {
      if (tile >= 37 && tile <= 56) {
         return true;
      }
      return false;
   }

   public static boolean isFloorTile(int tile) {
      return tile == 36;
   }

   /**
    * Picks the wall shape from the four solid neighbours, starting at base 0, 57 or 78. For
    * example, walls above and to the right give shape 9. Only plain walls (base 0) with a solid
    * down-left neighbour use the corner shapes 16 to 19.
    */
   private static void updateWallAutotile(int x, int y) {
      int up = prevTileY(y);
      int down = nextTileY(y);
      int left = prevTileX(x);
      int right = nextTileX(x);
      boolean solidUp = isSolidTile(getTile(x, up));
      boolean solidDown = isSolidTile(getTile(x, down));
      boolean solidLeft = isSolidTile(getTile(left, y));
      boolean solidRight = isSolidTile(getTile(right, y));
      boolean solidDownLeft = isSolidTile(getTile(left, down));
      int tile = getTile(x, y);
      int base = 0;
      if (isHazardTile(tile)) {
         base = 78;
      } else if (isItemTile(tile)) {
         base = 57;
      }

      // one bit per solid neighbour: up, down, left, right
      int shape = base + ((solidUp ? 1 : 0) | (solidDown ? 2 : 0) | (solidLeft ? 4 : 0) | (solidRight ? 8 : 0));
      if (solidDownLeft) {
         switch (shape) {
         case 2:
            shape = 19;
            break;
         case 3:
            shape = 17;
            break;
         case 4:
            shape = 18;
            break;
         case 12:
            shape = 16;
            break;
         default:
            break;
         }
      }

      setTile(x, y, shape);
      setTileShading(x, y, 6);
   }

   /**
    * Turns the cell into floor 36 and sets its shading 0..6 from the solidity of the tiles to its
    * left, below and below-left. 6 means no shadow.
    */
   private static void updateFloorAutotile(int x, int y) {
      setTile(x, y, 36);
      int down = nextTileY(y);
      int left = prevTileX(x);
      boolean solidBelow = isSolidTile(getTile(x, down));
      boolean solidLeft = isSolidTile(getTile(left, y));
      boolean solidBelowLeft = isSolidTile(getTile(left, down));
      int shading = 6;
      if (solidLeft) {
         if (solidBelow) {
            shading = 2;
         } else if (solidBelowLeft) {
            shading = 0;
         } else {
            shading = 4;
         }
      } else if (solidBelow) {
         if (solidBelowLeft) {
            shading = 1;
         } else {
            shading = 5;
         }
      } else if (solidBelowLeft) {
         shading = 3;
      }

      setTileShading(x, y, shading);
   }

   public static void clearTileAt(int x, int y) {
      setTileData(x, y, 0);
      updateFloorAutotile(x, y);
      int left = prevTileX(x);
      int right = nextTileX(x);
      int up = prevTileY(y);
      int down = nextTileY(y);
      updateTileAt(x, up);
      updateTileAt(x, down);
      updateTileAt(left, y);
      updateTileAt(right, y);
      // The up-right cell is refreshed as well, because its floor shading reads this cell as its
      // below-left neighbour. Walls above, below, left and right refresh their own shapes.
      updateTileAt(right, up);
   }

   private static void updateTileAt(int x, int y) {
      int tile = getTile(x, y);
      if (tile == 36) {
         updateFloorAutotile(x, y);
         return;
      }

      if (tile >= 0 && tile <= 35) {
         updateWallAutotile(x, y);
      }
   }

   public static boolean isFixture(int code) {
      if (code >= 55 && code <= 93) {
         return true;
      }
      return false;
   }

   public static boolean isPickup(int code) {
      if (code >= 94 && code <= 111 || code >= 123 && code <= 126 || code >= 130 && code <= 132) {
         return true;
      }
      return false;
   }

   public static boolean isGeneratorTile(int code) {
      if (code > 0 && code <= 6) {
         return true;
      }
      return false;
   }

   public static boolean isBlockTile(int code) {
      if (code >= 25 && code <= 54) {
         return true;
      }
      return false;
   }

   public static boolean isForceField(int code) {
      return code >= 7 && code <= 24;
   }

   /**
    * The objects that give light.
    */
   public static boolean isLightSource(int code) {
      return code == 69 || code == 81 || code == 93;
   }

   public static boolean isCornerWall(int code) {
      return code >= 83 && code <= 86;
   }

   public static boolean isInnerCorner(int code) {
      return code == 85 || code == 86;
   }

   public static boolean isLinkTile(int code) {
      return code >= 87 && code <= 90;
   }

   /**
    * Clears connected blocks, walking right and branching up, down and left. Each cell is cleared
    * before recursing, so it is not visited again. Blocks whose top flag nibble is zero, such as
    * loose blocks from parseMap, stop the walk.
    */
   public static void clearBlockGroup(int x, int y) {
      for (; isBlockTile(getTileCode(x, y)); x = nextTileX(x)) {
         if ((readTileFlags(x, y) & 0xf0000000) == 0) {
            break;
         }

         clearTileCode(x, y);
         clearBlockGroup(x, prevTileY(y));
         clearBlockGroup(x, nextTileY(y));
         clearBlockGroup(prevTileX(x), y);
      }
   }

   public static void clearBlocks(boolean all) {
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            if (isBlockTile(getTileCode(x, y))) {
               clearBlockGroup(x, y);
            }
         }
      }

      GameScreen.playSound(7);
      GameScreen.vibrate(300);
   }

   public static void activateTrigger(int x, int y) {
      // Bit 25 is set in the object flags. Any later setTileCode on the cell resets it.
      writeTileFlags(x, y, readTileFlags(x, y) | 0x2000000);
      // A switch opens the quest's doors (43 to 54): they stay, drawn open, and block no one.
      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            if (getTileCode(col, row) >= 43 && isBlockTile(getTileCode(col, row))) {
               writeTileFlags(col, row, 0);
            }
         }
      }
   }

   /**
    * Stores the hits left in the meta, as generators do, and removes the object below zero.
    */
   public static void setHits(int x, int y, int hits) {
      if (hits < 0) {
         clearTileCode(x, y);
      } else {
         setMetaByte(x, y, hits);
      }
   }

   /**
    * Linked objects share their hits: every object with the same code takes the new count.
    */
   public static void setLinked(int x, int y, int hits) {
      int code = getTileCode(x, y);
      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            if (getTileCode(col, row) == code) {
               setHits(col, row, hits);
            }
         }
      }
   }

   /**
    * Writes the object's code again, which restores its flags and so resets a hit switch.
    */
   public static void resetObjectFlags(int x, int y) {
      setTileCode(x, y, getTileCode(x, y));
   }

   public static void setSwitchOn(int x, int y, boolean on) {
      if (on) {
         writeTileFlags(x, y, readTileFlags(x, y) | 0x2000000);
      } else {
         writeTileFlags(x, y, readTileFlags(x, y) & ~0x2000000);
      }
   }

   public static int getColour() {
      return flashColor;
   }

   /**
    * Pulses the view in the colour for the number of frames, as potionBlast does in white.
    */
   public static void startFlash(int frames, int color) {
      blinkTimer = frames;
      flashColor = color;
   }

   public static int getZoneX() {
      return zoneX;
   }

   public static int getZoneY() {
      return zoneY;
   }

   public static int getZoneW() {
      return zoneW;
   }

   public static int getZoneH() {
      return zoneH;
   }

   public static void clearZone() {
      zoneW = 0;
      zoneH = 0;
   }

   public static void playMusic(int track) {
      switch (track) {
      case 0:
         GameScreen.playSound(0);
         return;
      case 1:
         GameScreen.playSound(1);
         return;
      case 2:
         GameScreen.playSound(2);
         return;
      case 3:
         GameScreen.playSound(3);
         return;
      default:
      }
   }

   public static boolean isPulseOn() {
      // After potionBlast sets the timer to 3, this is true only while the timer is 2, since it
      // decrements once per frame.
      if (blinkTimer > 0 && blinkTimer % 2 <= 0) {
         return true;
      }
      return false;
   }

   public static void potionBlast(int source, boolean weakened) {
      int damage = SkirmishBattle.getStatChargeDamage(source);
      if (weakened) {
         // Weakening lowers the damage by one, but never below 1.
         damage = MathUtil.max(damage - 1, 1);
      }

      for (int index = 0; index < SkirmishBattle.getActiveEnemyCount(); index++) {
         int enemy;
         if (SkirmishBattle.isEnemyAlive(enemy = SkirmishBattle.getActiveEnemy(index))
               && (SkirmishBattle.getEnemyType(enemy) != 6 || SkirmishBattle.isEnemyHittable(enemy))) {
            if (SkirmishBattle.getEnemyType(enemy) == 5) {
               addScore(SkirmishBattle.getEnemyBonusScore(enemy) * SkirmishBattle.getEnemyHitValue(enemy));
               SkirmishBattle.killEnemy(enemy, true);
            } else {
               addScore(SkirmishBattle.getEnemyBonusScore(enemy));
               SkirmishBattle.damageEnemy(enemy, damage);
            }
         }
      }

      int tileDamage = SkirmishBattle.getStatChargeTileDamage(source);
      if (weakened) {
         tileDamage = MathUtil.max(tileDamage - 1, 1);
      }

      int right = nextTileX(LevelRenderer.getDrawTileRight());
      int bottom = nextTileY(LevelRenderer.getDrawTileBottom());
      for (int y = LevelRenderer.getDrawTileTop(); y != bottom; y = nextTileY(y)) {
         for (int x = LevelRenderer.getDrawTileLeft(); x != right; x = nextTileX(x)) {
            if (isGeneratorTile(getTileCode(x, y))) {
               addScore(10);
               int remaining;
               // Generator tiles on screen lose meta by tileDamage and are removed once it would
               // drop below zero. For example, meta 2 with damage 1 leaves 1.
               if ((remaining = readTileMeta(x, y) - tileDamage) < 0) {
                  clearTileCode(x, y);
               } else {
                  writeTileMeta(x, y, remaining);
               }
            }
         }
      }

      blinkTimer = 3;
      flashColor = 16777215;
      tryUnlock(17, 0);
   }

   public static void clearItemTiles() {
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            if (isItemTile(getTile(x, y))) {
               clearTileAt(x, y);
            } else if (getTileCode(x, y) == 59) {
               clearTileCode(x, y);
            }
         }
      }
   }

   public static void loadLevel(int step) {
      try {
         switch (step) {
         case 19: {
            boolean mirrorX = false;
            boolean mirrorY = false;
            int current = level;
            int round = current / 10;
            byte[] data;
            // Every tenth level (9, 19, ...) is a bonus level, and its treasure map alternates
            // between two files by round.
            if (bonusLevel = (current + 1) % 10 == 0) {
               data = ResourceIndex.getBytes("/treasure" + round % 2 + ".gc");
            } else {
               int mapIndex;
               // Bonus levels are left out of the map numbering. For example, level 11 is in round
               // 1 and uses map 10. Beyond 160, a random map is used.
               if ((mapIndex = current - round) > 160) {
                  mapIndex = MathUtil.randint(160);
               }

               // Each block of 40 map numbers reuses the 40 files with a different mirroring. For
               // example, map 85 is in block 2, so it is mirrored vertically and loads file 5.
               switch (mapIndex / 40 % 4) {
               case 1:
                  mirrorX = true;
                  break;
               case 2:
                  mirrorY = true;
                  break;
               case 3:
                  mirrorX = true;
                  mirrorY = true;
                  break;
               default:
                  break;
               }

               data = ResourceIndex.getBytes("/" + mapIndex % 40 + ".gc");
            }

            parseMap(data, mirrorX, mirrorY);
            return;
         }
         case 21:
            return;
         case 31: {
            int startX = 0;
            int startY = 0;
            int skip = 0;
            for (int y = 0; y < height; y++) {
               for (int x = 0; x < width; x++) {
                  // skip becomes negative after the first match, so the first code 55 in row-major
                  // order is the start tile.
                  if (getTileCode(x, y) == 55 && skip-- == 0) {
                     startX = x;
                     startY = y;
                  }
               }
            }

            if (isBonusLevel() || isAltMode()) {
               setTimeLeft(800);
               pendingScore = 0;
            }

            frameCounter = 0;
            stolenItem = -1;
            // Stages A and C field the whole party on the start tile, every other level the leader.
            for (int index = 0; index < SkirmishBattle.getUnitCount(); index++) {
               SkirmishBattle.spawnUnit(index, startX, startY, 6);
            }

            // Stage C adds its boss in the top row, midway across: the knight of the stage's
            // theme, or the dragon in the final stage.
            if (isStageC()) {
               int boss = SkirmishBattle.allocEnemy();
               SkirmishBattle.setBossIndex(boss);
               SkirmishBattle.initEnemy(boss, isFinalStage() ? 8 : 7, stage, width / 2, 1, false, width / 2);
            }

            blinkTimer = 0;
            spawnTimer = 0;
            SkirmishBattle.resetTurnHold();
            LevelRenderer.invalidateHud();
            // The state is entered directly rather than through nextState, so the viewport and
            // active list are ready before the first update.
            enterState(0);
            updateMusic();
            break;
         }
         default:
            break;
         }
         return;
      } catch (Exception ex) {
         // Any failure while loading is reported through GameScreen.waitFlag and is not thrown.
         GameScreen.waitFlag = 1;
         return;
      } catch (Throwable ex) {
         GameScreen.waitFlag = 1;
         return;
      }
   }

   public static void releaseMaps() {
      tileFlags = null;
      tileCodes = null;
   }

   public static void setStolenItem(int tile) {
      stolenItem = tile;
   }

   /**
    * The quest's objects, layer 3 values 24 to 46 of a map, which the classic game leaves out:
    * object code, meta, and the stage that keeps it (0 A, 1 B, 2 C, 3 the alt game, -1 all of
    * them). A pad's meta holds its index plus one above its two state bits, a force field's the
    * hero kind it lets through, a corner or link object's its hits. Value 34 (code 0) marks the
    * corners of the dark zone.
    */
   private static final int[][] QUEST_OBJECTS = {{62, 0, 0}, {64, 4, 0}, {65, 9, 0}, {66, 14, 0},
         {67, 19, 0}, {63, 0, 1}, {71, 0, 1}, {72, 0, 1}, {73, 0, 1}, {79, 0, 1}, {0, 0, 1}, {69, 0, 1},
         {74, 0, 2}, {92, 0, 3}, {75, 0, -1}, {77, 0, -1}, {9, 0, -1}, {10, 1, -1}, {11, 2, -1},
         {12, 3, -1}, {83, 2, -1}, {87, 2, -1}, {124, 0, -1}};

   private static void parseMap(byte[] data, boolean mirrorX, boolean mirrorY) {
      int pos = 0;
      // The header is width, height, a style byte (pattern and variant nibbles), a tile set byte
      // (set and variant nibbles), and wrap bits (1 horizontal, 2 vertical). One byte per cell
      // follows in row-major order.
      byte mapWidth = data[pos++];
      byte mapHeight = data[pos++];
      width = mapWidth;
      height = mapHeight;
      int style = data[pos++] & 0xff;
      pattern = style >> 4;
      patternVariant = style & 0xf;
      if ((pattern %= 5) == 4) {
         pattern = 0;
      }

      int patternVariants = 1;
      switch (pattern) {
      case 0:
         patternVariants = 7;
         break;
      case 1:
         patternVariants = 2;
         break;
      case 2:
         patternVariants = 3;
         break;
      case 3:
         patternVariants = 4;
         break;
      case 4:
         patternVariants = 3;
         break;
      default:
         break;
      }

      // Variants are reduced to the count available for the pattern and tile set, so bad data
      // still selects a valid variant.
      patternVariant %= patternVariants;
      int tiles = data[pos++] & 0xff;
      tileSet = tiles >> 4;
      tileSetVariant = tiles & 0xf;
      tileSet %= 9;
      int tileSetVariants = 1;
      switch (tileSet) {
      case 0:
         tileSetVariants = 3;
         break;
      case 1:
         tileSetVariants = 4;
         break;
      case 2:
         tileSetVariants = 1;
         break;
      case 3:
         tileSetVariants = 2;
         break;
      case 4:
         tileSetVariants = 1;
         break;
      case 5:
         tileSetVariants = 1;
         break;
      case 6:
         tileSetVariants = 1;
         break;
      case 7:
         tileSetVariants = 1;
         break;
      case 8:
         tileSetVariants = 2;
         break;
      default:
         break;
      }

      tileSetVariant %= tileSetVariants;
      byte wrapFlags = data[pos++];
      wrapHorizontal = (wrapFlags & 1) != 0;
      wrapVertical = (wrapFlags & 2) != 0;
      int offsetX = 0;
      int offsetY = 0;
      boolean borderX = !wrapHorizontal;
      boolean borderY = !wrapVertical;
      // maps that do not wrap get a one tile border on each side
      if (borderX) {
         width += 2;
         offsetX = 1;
      }

      if (borderY) {
         height += 2;
         offsetY = 1;
      }

      // Tiles are 64 px, so the pixel size is the tile count shifted by 6, including the border.
      pixelWidth = width << 6;
      pixelHeight = height << 6;
      tileFlags = new int[height][width];
      tileCodes = new int[height][width];
      int randomSlots = 0;
      clearZone();
      for (int row = 0; row < mapHeight; row++) {
         for (int col = 0; col < mapWidth; col++) {
            int y = row + offsetY;
            int x = col + offsetX;
            if (mirrorY) {
               y = mapHeight - 1 - row + offsetY;
            }

            if (mirrorX) {
               x = mapWidth - 1 - col + offsetX;
            }

            // low two bits select the layer, the rest the value
            int layer = data[pos] & 3;
            int value = (data[pos] & 0xff) >> 2;
            pos++;
            int tile = 254;
            int tileData = 0;
            int code = 0;
            int meta = 0;
            int unitType = -1;
            int unitVariant = 0;
            boolean loose = false;
            switch (layer) {
            case 0:
               switch (value) {
               case 1:
                  tile = 0;
                  break;
               case 2:
                  tile = 78;
                  tileData = 2;
                  break;
               case 3:
                  tile = 57;
                  break;
               case 4:
                  code = 25;
                  break;
               case 5:
                  tile = 37;
                  break;
               case 6:
                  tile = 255;
                  break;
               case 7:
                  tile = 54;
                  break;
               case 8:
                  code = 25;
                  loose = true;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch (value) {
               case 1:
               case 2:
               case 3:
                  unitType = 0;
                  unitVariant = value - 1;
                  break;
               case 4:
               case 5:
               case 6:
                  unitType = 1;
                  unitVariant = value - 4;
                  break;
               case 7:
               case 8:
               case 9:
                  unitType = 2;
                  unitVariant = value - 7;
                  break;
               case 10:
               case 11:
               case 12:
                  unitType = 3;
                  unitVariant = value - 10;
                  break;
               case 13:
               case 14:
               case 15:
                  unitType = 4;
                  unitVariant = value - 13;
                  break;
               case 16:
                  unitType = 5;
                  break;
               case 20:
                  unitType = 8;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch (value) {
               case 1:
               case 2:
               case 3:
                  code = 1;
                  meta = value - 1;
                  break;
               case 4:
               case 5:
               case 6:
                  code = 2;
                  meta = value - 4;
                  break;
               case 7:
               case 8:
               case 9:
                  code = 3;
                  meta = value - 7;
                  break;
               case 10:
               case 11:
               case 12:
                  code = 4;
                  meta = value - 10;
                  break;
               case 13:
               case 14:
               case 15:
                  code = 5;
                  meta = value - 13;
                  break;
               default:
                  break;
               }
               break;
            case 3:
               switch (value) {
               case 1:
                  code = 55;
                  break;
               case 2:
                  code = 56;
                  break;
               case 3:
                  code = 59;
                  break;
               case 4:
                  code = 60;
                  break;
               case 5:
                  code = 94;
                  break;
               case 6:
                  code = 95;
                  break;
               case 7:
                  code = 96;
                  break;
               case 9:
                  code = 98;
                  break;
               case 10:
                  code = 99;
                  break;
               case 11:
                  code = 102;
                  break;
               case 12:
                  code = 103;
                  break;
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
                  // Random treasure slots reuse the treasure carried over in lastStolenItem, or draw
                  // one from randinterval(104, 110). Every slot gets the same treatment, and they
                  // are counted for the pruning below.
                  if (lastStolenItem != -1) {
                     code = lastStolenItem;
                  } else {
                     code = MathUtil.randinterval(104, 110);
                  }
                  randomSlots++;
                  break;
               case 19:
                  code = 110;
                  break;
               case 20:
                  code = 100;
                  break;
               case 21:
                  code = 101;
                  break;
               case 22:
                  if (level == 0) {
                     code = 57;
                     break;
                  }
                  code = 56;
                  break;
               case 23:
                  if (level == 0) {
                     code = 58;
                     break;
                  }
                  code = 56;
                  break;
               default: {
                  int[] quest;
                  if (value >= 24 && value - 24 < QUEST_OBJECTS.length && !isClassicMode()
                        && ((quest = QUEST_OBJECTS[value - 24])[2] < 0 || quest[2] == (isAltMode() ? 3 : phase))) {
                     code = quest[0];
                     meta = quest[1];
                     if (value == 34) {
                        // The first mark is the dark zone's top-left cell, the last its bottom-right.
                        if (zoneW == 0) {
                           zoneX = x;
                           zoneY = y;
                        }
                        zoneW = x - zoneX + 1;
                        zoneH = y - zoneY + 1;
                     }
                  }
                  break;
               }
               }
               break;
            default:
               break;
            }

            int slot;
            // When no unit slot is free, the unit is skipped and the cell is still written.
            if (unitType != -1 && (slot = SkirmishBattle.allocEnemy()) != -1) {
               SkirmishBattle.initEnemy(slot, unitType, unitVariant, x, y, false, x);
            }

            setTile(x, y, tile);
            setTileData(x, y, tileData);
            setTileCode(x, y, code);
            writeTileMeta(x, y, meta);
            if (isBlockTile(code) && loose) {
               // Loose blocks have their flags cleared, so clearBlockGroup does not remove them.
               writeTileFlags(x, y, 0);
            }
         }
      }

      // The border cells are forced to wall 0 with no object, overwriting nothing from the map
      // because the map was placed inside them.
      if (borderX) {
         for (int y = 0; y < height; y++) {
            setTile(0, y, 0);
            setTileCode(0, y, 0);
            setTile(width - 1, y, 0);
            setTileCode(width - 1, y, 0);
         }
      }

      if (borderY) {
         for (int x = 0; x < width; x++) {
            setTile(x, 0, 0);
            setTileCode(x, 0, 0);
            setTile(x, height - 1, 0);
            setTileCode(x, height - 1, 0);
         }
      }

      // only one of the random treasure slots keeps its treasure
      int keep = MathUtil.randint(randomSlots);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int tile;
            if (isSolidTile(tile = getTile(x, y))) {
               updateWallAutotile(x, y);
            } else if (!isFloorType(tile)) {
               if (tile == 254) {
                  updateFloorAutotile(x, y);
                  int decoration = MathUtil.randint(7);
                  tileFlags[y][x] &= ~0xf00;
                  tileFlags[y][x] |= decoration << 8;
               } else if (tile == 255) {
                  setTileShading(x, y, 6);
               }
            }

            switch (getTileCode(x, y)) {
            case 7:
               setTileCode(x, y, 0);
               writeTileMeta(x, y, 4);
               break;
            case 25: {
               int shape;
               // Blocks take shape 25 plus one bit each for neighbouring blocks above, below, left
               // and right. An isolated block becomes 41 under a solid tile and 42 otherwise.
               if ((shape = 25 + ((isBlockTile(getTileCode(x, prevTileY(y))) ? 1 : 0)
                     | (isBlockTile(getTileCode(x, nextTileY(y))) ? 2 : 0)
                     | (isBlockTile(getTileCode(prevTileX(x), y)) ? 4 : 0)
                     | (isBlockTile(getTileCode(nextTileX(x), y)) ? 8 : 0))) == 25) {
                  if (isSolidTile(getTile(x, prevTileY(y)))) {
                     shape = 41;
                  } else {
                     shape = 42;
                  }
               }

               // The quest's door sheet holds 12 frames, for codes 43 to 54.
               setTileCode(x, y, isClassicMode() ? shape : 43 + (shape - 26) % 12);
               break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
               if (keep-- != 0) {
                  clearTileCode(x, y);
               }
               break;
            default:
               break;
            }
         }
      }
   }

   public static int getPopupX() {
      return popupX;
   }

   public static int getPopupId() {
      return popupId;
   }

   public static int getPopupDelay() {
      return popupDelay;
   }

   public static void initNewGame() {
      resetState();
      phase = 1;
      collected = new boolean[27];
   }

   public static void queueEvent(int id) {
      tryUnlock(id, 0);
   }

   public static void tryUnlock(int id, int delay) {
      // collected must be allocated, and id must be below its length. Each popup shows at most
      // once per game.
      if (achievementsOn && !collected[id]) {
         collected[id] = true;
         popupDelay = delay;
         popupX = 134;
         popupId = id;
         GameScreen.setState(11);
      }
   }

   public static boolean hasSavedGame() {
      return !ResourceIndex.isEmpty(1);
   }

   /**
    * Layout: level, score (4 bytes), lives, keys, potions, lastStolenItem, player type, health and
    * flags (4 bytes each), the achievement switch, then 27 collected bits packed into 4 bytes, 26
    * bytes in all. loadGame reads the same order.
    */
   private static void saveGame() {
      int pos = 0;
      byte[] data = new byte[100];
      data[pos++] = (byte) level;
      ResourceIndex.writeInt(data, pos, score);
      pos += 4;
      data[pos++] = (byte) lives;
      data[pos++] = (byte) keys;
      data[pos++] = (byte) potions;
      data[pos++] = (byte) lastStolenItem;
      ResourceIndex.writeInt(data, pos, SkirmishBattle.getUnitKind(0));
      pos += 4;
      ResourceIndex.writeInt(data, pos, SkirmishBattle.getUnitHealth(0));
      pos += 4;
      ResourceIndex.writeInt(data, pos, SkirmishBattle.getUnitFlags(0));
      pos += 4;
      data[pos++] = (byte) (achievementsOn ? 1 : 0);
      // achievements are packed eight to a byte
      int index = 0;
      while (index < 27) {
         byte bits = 0;
         for (int bit = 0; bit < 8; bit++) {
            if (collected[index++]) {
               bits |= 1 << bit;
            }
            if (index >= 27) {
               break;
            }
         }
         data[pos++] = bits;
      }

      ResourceIndex.store(1, data, data.length);
   }

   /**
    * The end of an alt run leaves the classic game's save alone.
    */
   public static void clearSaveSlot() {
      if (isClassicMode()) {
         ResourceIndex.discard(1);
      }
   }

   public static boolean loadGame() {
      dirty = true;
      boolean loaded = false;
      int pos = 0;
      try {
         byte[] data;
         if ((data = ResourceIndex.loadRaw(1)) == null) {
            return false;
         }

         // Bytes are read unsigned, except lastStolenItem, which keeps its sign so that -1 (none)
         // survives.
         level = data[pos++] & 0xff;
         score = ResourceIndex.readInt(data, pos);
         LevelRenderer.invalidateHud();
         pos += 4;
         lives = data[pos++] & 0xff;
         keys = data[pos++] & 0xff;
         LevelRenderer.invalidateHud();
         potions = data[pos++] & 0xff;
         LevelRenderer.invalidateHud();
         lastStolenItem = data[pos++];
         int[][] units = new int[4][];
         units[0] = SkirmishBattle.createUnitState(ResourceIndex.readInt(data, pos));
         SkirmishBattle.setUnitSlots(units);
         pos += 4;
         SkirmishBattle.setUnitHealth(0, ResourceIndex.readInt(data, pos));
         pos += 4;
         SkirmishBattle.addUnitFlags(0, ResourceIndex.readInt(data, pos));
         pos += 4;
         achievementsOn = (data[pos++] & 1) != 0;
         collected = new boolean[27];
         int index = 0;
         while (index < 27) {
            byte bits = data[pos++];
            for (int bit = 0; bit < 8; bit++) {
               collected[index++] = (bits & 1 << bit) != 0;
               if (index >= 27) {
                  break;
               }
            }
         }

         loaded = true;
      } catch (Exception ex) {
         // a damaged save counts as no save
      }
      return loaded;
   }

   public static boolean hasSavedProgress() {
      return !ResourceIndex.isEmpty(2);
   }

   /**
    * Layout: phase, stage, selectedIndex, level, potions, then type and health for 4 units, 25 bytes
    * in all. Byte 25 holds the revealed count, which is always written as 0 here.
    */
   private static void saveProgress() {
      int pos = 0;
      byte[] data = new byte[100];
      data[pos++] = (byte) phase;
      data[pos++] = (byte) stage;
      data[pos++] = (byte) selectedIndex;
      data[pos++] = (byte) level;
      data[pos++] = (byte) potions;

      for (int index = 0; index < 4; index++) {
         data[pos++] = (byte) SkirmishBattle.getUnitKind(index);
         ResourceIndex.writeInt(data, pos, SkirmishBattle.getUnitHealth(index));
         pos += 4;
      }

      data[25] = 0;
      ResourceIndex.store(2, data, data.length);
   }

   public static void clearProgress() {
      ResourceIndex.discard(2);
      revealed = null;
   }

   public static boolean loadProgress() {
      dirty = true;
      boolean loaded = false;
      int pos = 0;
      try {
         byte[] data;
         if ((data = ResourceIndex.loadRaw(2)) == null) {
            return false;
         }

         phase = data[pos++] & 0xff;
         stage = data[pos++] & 0xff;
         // selectedIndex -1 was stored as the byte 255.
         if ((selectedIndex = data[pos++] & 0xff) == 255) {
            selectedIndex = -1;
         }

         level = data[pos++] & 0xff;
         potions = data[pos++] & 0xff;
         LevelRenderer.invalidateHud();
         int[][] units = new int[4][];
         for (int index = 0; index < 4; index++) {
            units[index] = SkirmishBattle.createUnitState(data[pos++] & 0xff);
            SkirmishBattle.setHealth(units[index], ResourceIndex.readInt(data, pos));
            pos += 4;
         }

         SkirmishBattle.setUnitSlots(units);
         // Skips the revealed count at byte 25, which is read directly below.
         pos++;
         byte revealedCount;
         if ((revealedCount = data[25]) == 0) {
            revealed = null;
         } else {
            revealed = new boolean[revealedCount];
            for (int index = 0; index < revealedCount; index++) {
               revealed[index] = data[pos++] != 0;
            }
         }

         loaded = true;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return loaded;
   }

   public static void continueGame() {
      if (isQuestMode()) {
         loadProgress();
      } else {
         loadGame();
      }
   }

   /**
    * Leaving the quest or the classic game for the main menu keeps its state for Continue.
    */
   public static void quitGame() {
      if (isQuestMode()) {
         saveProgress();
      } else if (isClassicMode()) {
         saveGame();
      }
   }

   private static void updateMusic() {
      // The quest theme 15 plays in the quest and the alt game, and whenever theme 6 is missing.
      if (!GameScreen.isSoundLoaded(15) || isClassicMode() && GameScreen.isSoundLoaded(6)) {
         GameScreen.playSound(6);
      } else {
         GameScreen.playSound(15);
      }
   }

   public static boolean isGodMode() {
      return godMode;
   }

   /**
    * Checks Konami-like input combos and triggers actions when a sequence completes.
    */
   public static void handleKey(int input) {
      for (int combo = 0; combo < 7; combo++) {
         // Every combo advances on a matching input. A mismatch resets it to zero without testing
         // the input as a new first step.
         if (comboSequences[combo][comboProgress[combo]] == input) {
            comboProgress[combo]++;
            if (comboProgress[combo] == comboSequences[combo].length) {
               comboProgress[combo] = 0;
               switch (combo) {
               case 0:
                  nextState = 4;
                  break;
               case 1:
                  addScore(50000);
                  break;
               case 2:
                  potions += 5;
                  LevelRenderer.invalidateHud();
                  keys += 5;
                  LevelRenderer.invalidateHud();
                  SkirmishBattle.addUnitFlags(0, 63);
                  break;
               case 3:
                  clearBlocks(true);
                  break;
               case 4:
                  godMode = !godMode;
                  break;
               case 5:
                  for (int bit = 0; bit < 6; bit++) {
                     SkirmishBattle.addUnitFlags(0, 1 << bit);
                  }
                  break;
               default:
                  break;
               }
            }
         } else {
            comboProgress[combo] = 0;
         }
      }
   }
}
