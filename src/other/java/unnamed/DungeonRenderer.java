package unnamed;

final class DungeonRenderer {
   private static byte[][] wallPaletteIdTable;
   private static int[][] floorColourTable;
   private static int animFrame;
   private static boolean clearPending;
   private static boolean hudRepaint;
   private static int hudHeight;
   private static Sprite pauseSprite;
   private static Sprite shieldIcon;
   private static int iconWidth;
   private static int centerX;
   private static int centerY;
   private static int scrollX;
   private static int scrollY;
   private static int hudOffsetX;
   private static int hudOffsetY;
   private static int viewportX;
   private static int viewportY;
   private static int viewportWidth;
   private static int viewportHeight;
   private static int viewLeft;
   private static int viewRight;
   private static int viewTop;
   private static int viewBottom;
   private static int minTileX;
   private static int minTileY;
   private static int maxTileX;
   private static int maxTileY;
   private static int tilesAcross;
   private static int tilesDown;
   private static int visibleMinX;
   private static int visibleMinY;
   private static int visibleMaxX;
   private static int visibleMaxY;
   private static int worldWidth;
   private static int worldHeight;
   private static Sprite wallTiles;
   private static Sprite doorSprite;
   private static Sprite normalTiles;
   private static Sprite magicTiles;
   private static int floorColour;
   private static SpriteGroup pickups;
   private static SpriteGroup generators;
   private static SpriteGroup fixtures;
   private static int blockSize;
   private static SpriteGroup[] heroSprites;
   private static SpriteGroup[] enemySprites;
   private static SpriteGroup[] projectileSprites;

   public static void loadTables() {
      floorColourTable = ResourceLoader.readIntTable("/floorcolours.bin");
      wallPaletteIdTable = ResourceLoader.readByteTable("/dwallpaletteids.bin");
   }

   public static void unloadTables() {
      wallPaletteIdTable = null;
      floorColourTable = null;
   }

   public static void advanceAnimation() {
      ++animFrame;
   }

   public static void requestRedraw() {
      clearPending = true;
      hudRepaint = true;
   }

   public static void render(Graphics g, boolean blankHud) {
      if (clearPending) {
         // The 128 by 128 area is the whole screen the view and HUD are laid out in.
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         clearPending = false;
      }

      if (Level.isBlinking()) {
         setClip(g);
         g.setColor(Level.getFlashColor());
         g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
      } else {
         setClip(g);
         g.setColor(floorColour);
         g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
         int left = viewLeft;
         int top = viewTop;
         int screenLeft = viewportX;
         int screenTop = viewportY;
         int width = viewportWidth;
         int height = viewportHeight;
         g.setClip(screenLeft, screenTop, width, height);
         int startCol = left / 10;
         int startRow = top / 10;
         int endCol = (left + width) / 10;
         int endRow = (top + height) / 10;
         int colFrom;
         int colTo;
         if (Level.isWrappingX()) {
            colFrom = startCol % Level.getWidth();
            colTo = endCol % Level.getWidth();
         } else {
            colFrom = MathUtil.clamp(startCol, 0, Level.getWidth() - 1);
            colTo = MathUtil.clamp(endCol, 0, Level.getWidth() - 1);
         }

         int rowFrom;
         int rowTo;
         if (Level.isWrappingY()) {
            rowFrom = startRow % Level.getHeight();
            rowTo = endRow % Level.getHeight();
         } else {
            rowFrom = MathUtil.clamp(startRow, 0, Level.getHeight() - 1);
            rowTo = MathUtil.clamp(endRow, 0, Level.getHeight() - 1);
         }

         int firstCol = colFrom;
         int firstRow = rowFrom;
         int lastCol = colTo;
         int lastRow = rowTo;
         int wrapCol = -1;
         int wrapRow = -1;
         // when the view crosses the level edge, the part past the edge is drawn from column/row 0
         if (colFrom > colTo && rowFrom > rowTo) {
            lastCol = Level.getWidth() - 1;
            lastRow = Level.getHeight() - 1;
            wrapCol = colTo;
            wrapRow = rowTo;
         } else if (colFrom > colTo) {
            lastCol = Level.getWidth() - 1;
            wrapCol = colTo;
         } else if (rowFrom > rowTo) {
            lastRow = Level.getHeight() - 1;
            wrapRow = rowTo;
         }

         // Subtracting the sub-tile remainder shifts the grid so a partly scrolled tile starts
         // left of or above the viewport. For example, left = 37 puts column 3 at screenLeft - 7,
         // and the clip hides the overhang.
         int originX = screenLeft - left % 10;
         int originY = screenTop - top % 10;
         // The wrapped columns start right after the last column drawn before the level edge.
         // wrapY does the same for wrapped rows.
         int wrapX = originX + (lastCol - firstCol + 1) * 10;
         int wrapY = originY + (lastRow - firstRow + 1) * 10;

         int screenX;
         int screenY = originY;
         // The grid is drawn in four passes: main block, wrapped columns, wrapped rows, and the
         // corner where both wrap. All tiles are drawn before any object, so objects and larger
         // door frames are never covered by a later tile.
         for(int row = firstRow; row <= lastRow; ++row) {
            screenX = originX;

            for(int col = firstCol; col <= lastCol; ++col) {
               drawTile(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = originY;
         for(int row = firstRow; row <= lastRow; ++row) {
            screenX = wrapX;

            for(int col = 0; col <= wrapCol; ++col) {
               drawTile(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = wrapY;
         for(int row = 0; row <= wrapRow; ++row) {
            screenX = originX;

            for(int col = firstCol; col <= lastCol; ++col) {
               drawTile(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = wrapY;
         for(int row = 0; row <= wrapRow; ++row) {
            screenX = wrapX;

            for(int col = 0; col <= wrapCol; ++col) {
               drawTile(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         // Objects go in a second sweep over the same four blocks. A 20-pixel door frame can then
         // overlap neighbouring tiles without being painted over.
         screenY = originY;
         for(int row = firstRow; row <= lastRow; ++row) {
            screenX = originX;

            for(int col = firstCol; col <= lastCol; ++col) {
               drawObject(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = originY;
         for(int row = firstRow; row <= lastRow; ++row) {
            screenX = wrapX;

            for(int col = 0; col <= wrapCol; ++col) {
               drawObject(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = wrapY;
         for(int row = 0; row <= wrapRow; ++row) {
            screenX = originX;

            for(int col = firstCol; col <= lastCol; ++col) {
               drawObject(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         screenY = wrapY;
         for(int row = 0; row <= wrapRow; ++row) {
            screenX = wrapX;

            for(int col = 0; col <= wrapCol; ++col) {
               drawObject(g, screenX, screenY, col, row);
               screenX += 10;
            }

            screenY += 10;
         }

         // The layering is background shots, then enemies, then the player, then foreground shots.
         // drawEntity picks the layer by comparing each slot's special flag with the foreground
         // argument.
         drawEntities(g, false);

         for(int i = 0; i < MonsterList.getActiveCount(); ++i) {
            int enemy;
            if (MonsterList.isEnemyAlive(enemy = MonsterList.getActiveEnemy(i))) {
               int type;
               if ((type = MonsterList.getEnemyType(enemy)) != -1 && MonsterList.isMovable(enemy)) {
                  int x = toScreenX(MonsterList.getEnemyX(enemy));
                  int y = toScreenY(MonsterList.getEnemyY(enemy));
                  enemySprites[type].draw(g, x, y, MonsterList.getEnemyCooldown(enemy), MonsterList.getEnemyCooldownCounter(enemy), MonsterList.getEnemyDirection(enemy), 0);
               }
            }
         }

         // only the first player is drawn; a shielded player flickers on odd frames
         for(int player = 0; player <= 0; ++player) {
            if (!Level.hasShield() || (animFrame & 1) == 0) {
               int x = toScreenX(MonsterList.getX(player));
               int y = toScreenY(MonsterList.getY(player));
               heroSprites[MonsterList.getType(player)].draw(g, x, y, MonsterList.getCooldown(player), MonsterList.getCooldownCounter(player), MonsterList.getDirection(player), 0);
            }
         }

         drawEntities(g, true);
      }

      g.setClip(0, 0, 128, 128);
      if (hudRepaint || blankHud) {
         g.setColor(0);
         g.fillRect(0, 128 - hudHeight, 128, hudHeight);
         if (!blankHud) {
            int hudTop = 128 - hudHeight;
            g.setClip(0, hudTop, 128, 128 - hudTop);
            TextRenderer.drawGlyph(g, 1, hudTop, 173);
            TextRenderer.drawText(1, hudTop + 9, (new StringBuffer()).append("").append(MonsterList.getHealth(0)).toString());
            TextRenderer.drawGlyph(g, 35, hudTop, 174);
            TextRenderer.drawText(35, hudTop + 9, (new StringBuffer()).append("").append(Level.getScore()).toString());
            if (Level.isBonusLevel()) {
               TextRenderer.drawGlyph(g, 76, hudTop, 175);
               // The energy readout rounds up in steps of 40, so 1 to 40 shows 1. It never goes
               // below 0.
               TextRenderer.drawText(76, hudTop + 9, (new StringBuffer()).append("").append(MathUtil.max((Level.getEnergy() + 39) / 40, 0)).toString());
            } else {
               for(int bit = 0; bit < 6; ++bit) {
                  if ((MonsterList.getFlags(0) & 1 << bit) != 0) {
                     drawHudIcon(g, bit, 67 + bit * (iconWidth + 1), hudTop - 2);
                  }
               }

               drawGems(g, hudTop + 7);
               drawKeys(g, hudTop + 7);
            }

            pauseSprite.draw(g, 128 - pauseSprite.getWidth(), 128 - pauseSprite.getHeight(), 20);
         }

         hudRepaint = false;
      }
   }

   public static void markHudDirty() {
      hudRepaint = true;
   }

   private static void drawHudIcon(Graphics g, int icon, int x, int y) {
      shieldIcon.draw(g, icon * iconWidth, 0, iconWidth, shieldIcon.getHeight(), x, y, 20);
   }

   private static void drawGems(Graphics g, int y) {
      // Counts that fit in 20 pixels are drawn as a row of icons. Larger counts are drawn as one
      // icon followed by the number.
      if (Level.getGems() * iconWidth <= 20) {
         for(int i = 0; i < Level.getGems(); ++i) {
            drawHudIcon(g, 7, 74 + i * iconWidth, y);
         }
         return;
      }

      drawHudIcon(g, 7, 74, y);
      TextRenderer.drawText(74 + iconWidth, y + 2, (new StringBuffer()).append("").append(Level.getGems()).toString());
   }

   private static void drawKeys(Graphics g, int y) {
      if (Level.getKeys() * iconWidth <= 20) {
         for(int i = 0; i < Level.getKeys(); ++i) {
            drawHudIcon(g, 6, 96 + i * (iconWidth + 1), y);
         }
         return;
      }

      drawHudIcon(g, 6, 96, y);
      TextRenderer.drawText(96 + iconWidth, y + 2, (new StringBuffer()).append("").append(Level.getKeys()).toString());
   }

   private static void setClip(Graphics g) {
      g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
   }

   public static int getScrollX() {
      return scrollX;
   }

   public static int getScrollY() {
      return scrollY;
   }

   public static int getHudOffsetX() {
      return hudOffsetX;
   }

   public static int getHudOffsetY() {
      return hudOffsetY;
   }

   public static int getMinTileX() {
      return minTileX;
   }

   public static int getMaxTileX() {
      return maxTileX;
   }

   public static int getMinTileY() {
      return minTileY;
   }

   public static int getMaxTileY() {
      return maxTileY;
   }

   public static int getVisibleMinX() {
      return visibleMinX;
   }

   public static int getVisibleMaxX() {
      return visibleMaxX;
   }

   public static int getVisibleMinY() {
      return visibleMinY;
   }

   public static int getVisibleMaxY() {
      return visibleMaxY;
   }

   public static int getTilesAcross() {
      return tilesAcross;
   }

   public static int getTilesDown() {
      return tilesDown;
   }

   /**
    * A tile is out of range only when it lies outside [min, max]. When wrapping has crossed the
    * range (min > max), the range is the union of col >= min and col <= max instead.
    */
   public static boolean isColumnVisible(int col) {
      if (col < minTileX || col > maxTileX) {
         if (!Level.isWrappingX() || minTileX <= maxTileX) {
            return false;
         }

         if (col < minTileX && col > maxTileX) {
            return false;
         }
      }

      return true;
   }

   public static boolean isRowVisible(int row) {
      if (row < minTileY || row > maxTileY) {
         if (!Level.isWrappingY() || minTileY <= maxTileY) {
            return false;
         }

         if (row < minTileY && row > maxTileY) {
            return false;
         }
      }

      return true;
   }

   public static boolean isTileInView(int col, int row) {
      if (isColumnVisible(col) && isRowVisible(row)) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isTileVisible(int col, int row) {
      if (col < visibleMinX || col > visibleMaxX) {
         if (!Level.isWrappingX() || visibleMinX <= visibleMaxX) {
            return false;
         }

         if (col < visibleMinX && col > visibleMaxX) {
            return false;
         }
      }

      if (row < visibleMinY || row > visibleMaxY) {
         if (!Level.isWrappingY() || visibleMinY <= visibleMaxY) {
            return false;
         }

         if (row < visibleMinY && row > visibleMaxY) {
            return false;
         }
      }

      return true;
   }

   public static void updateViewport() {
      // World coordinates are in 1/64 units for a 10-pixel tile, so multiplying by 10 and shifting
      // by 6 gives pixels. For example, a world x of 640 becomes 100 pixels, which is 10 tiles.
      centerX = MonsterList.getX(0) * 10 >> 6;
      centerY = MonsterList.getY(0) * 10 >> 6;
      // On a non-wrapping level the centre is clamped so the view never shows past the level edge.
      // This assumes the world is at least as large as the viewport; stage 31 shrinks the viewport
      // to the world size for exactly that case.
      if (!Level.isWrappingX()) {
         centerX = MathUtil.clamp(centerX, viewportWidth >> 1, worldWidth - (viewportWidth >> 1) - 1);
      }

      if (!Level.isWrappingY()) {
         centerY = MathUtil.clamp(centerY, viewportHeight >> 1, worldHeight - (viewportHeight >> 1) - 1);
      }

      viewLeft = centerX - viewportWidth / 2;
      viewRight = viewLeft + viewportWidth;
      viewTop = centerY - viewportHeight / 2;
      viewBottom = viewTop + viewportHeight;
      // On a wrapping level the edges are reduced into [0, world), so viewLeft can end up greater
      // than viewRight. That crossed state is what isColumnVisible, toScreenX and the wrapped
      // loops in render look for.
      if (Level.isWrappingX()) {
         if (viewLeft < 0) {
            // Java's % keeps the sign of the dividend, so a negative left edge needs worldWidth
            // added back. For example, -15 % 200 + 200 gives 185.
            viewLeft = viewLeft % worldWidth + worldWidth;
         }

         if (viewRight >= worldWidth) {
            viewRight %= worldWidth;
         }
      } else {
         viewLeft = MathUtil.max(viewLeft, 0);
         viewRight = MathUtil.min(viewRight, worldWidth - 1);
      }

      if (Level.isWrappingY()) {
         if (viewTop < 0) {
            viewTop = viewTop % worldHeight + worldHeight;
         }

         if (viewBottom >= worldHeight) {
            viewBottom %= worldHeight;
         }
      } else {
         viewTop = MathUtil.max(viewTop, 0);
         viewBottom = MathUtil.min(viewBottom, worldHeight - 1);
      }

      // This is the inverse of the pixel conversion, taken after clamping, so scrollX follows the
      // camera and not the raw player position.
      scrollX = (centerX << 6) / 10;
      scrollY = (centerY << 6) / 10;
      minTileX = viewLeft / 10;
      maxTileX = viewRight / 10;
      minTileY = viewTop / 10;
      maxTileY = viewBottom / 10;
      int tileX = MonsterList.getPlayerTileX();
      int tileY = MonsterList.getPlayerTileY();
      // The visible range is a fixed 7 tiles either side of the player's tile, separate from the
      // on-screen tile range. It wraps or clamps the same way the view edges do.
      visibleMinX = tileX - 7;
      visibleMinY = tileY - 7;
      visibleMaxX = tileX + 7;
      visibleMaxY = tileY + 7;
      if (Level.isWrappingX()) {
         if (visibleMinX < 0) {
            visibleMinX = visibleMinX % Level.getWidth() + Level.getWidth();
         }

         if (visibleMaxX >= Level.getWidth()) {
            visibleMaxX %= Level.getWidth();
         }
      } else {
         visibleMinX = MathUtil.max(visibleMinX, 0);
         visibleMaxX = MathUtil.min(visibleMaxX, Level.getWidth() - 1);
      }

      if (Level.isWrappingY()) {
         if (visibleMinY < 0) {
            visibleMinY = visibleMinY % Level.getHeight() + Level.getHeight();
         }

         if (visibleMaxY >= Level.getHeight()) {
            visibleMaxY %= Level.getHeight();
         }
      } else {
         visibleMinY = MathUtil.max(visibleMinY, 0);
         visibleMaxY = MathUtil.min(visibleMaxY, Level.getHeight() - 1);
      }

   }

   private static void drawTile(Graphics g, int x, int y, int col, int row) {
      int tile = Level.getTile(col, row);
      int frame = tile;
      Sprite sprite = null;
      // Tile value 255 keeps sprite null, so it is drawn as a black square. Non-solid tiles draw
      // nothing and leave the floor colour showing.
      if (tile != 255) {
         if (!Level.isSolidTile(tile)) {
            return;
         }

         if (Level.isHazardTile(tile)) {
            // The hazard frames start at tile 78 and the wall item frames at tile 57. Each offset
            // turns a tile code into a frame index inside its own sheet.
            sprite = Level.getTileData(col, row) == 2 ? normalTiles : magicTiles;
            frame -= 78;
         } else {
            sprite = wallTiles;
            if (Level.isItemTile(tile)) {
               frame -= 57;
            }
         }
      }

      if (sprite == null) {
         g.setColor(0);
         g.fillRect(x, y, 10, 10);
      } else if (frame != 255) {
         // Frames are laid out row by row across the sheet in cells of size by size. The 20 anchor
         // is the top-left of the destination.
         sprite.draw(g, frameX(frame, 10, sprite), frameY(frame, 10, sprite), 10, 10, x, y, 20);
      }

   }

   private static void drawObject(Graphics g, int x, int y, int col, int row) {
      int code;
      if ((code = Level.getTileCode(col, row)) != 0) {
         if (Level.isPickupTile(code)) {
            int frame = -1;
            int tick = animFrame;
            switch(code) {
            case 56:
               frame = 0;
               break;
            case 57:
               frame = 1;
               break;
            case 58:
               frame = 2;
               break;
            case 59:
               frame = 4;
               break;
            case 60:
               frame = 3;
            }

            if (frame != -1) {
               // The +5 offsets place these groups at the tile's centre, 10/2 pixels in.
               fixtures.draw(g, x + 5, y + 5, frame, tick, 6, 0);
            }
         } else if (Level.isTrapTile(code)) {
            int frame;
            if (code == 111) {
               frame = 5;
            } else {
               frame = code - 94;
            }

            pickups.draw(g, x + 5, y + 5, frame, animFrame);
         } else if (Level.isBombTile(code)) {
            int meta = Level.getTileMeta(col, row);
            int frame;
            if (code == 1) {
               frame = meta;
            } else {
               frame = meta + 3;
            }

            generators.draw(g, x + 5, y + 5, frame, animFrame);
         } else if (Level.isBlockTile(code)) {
            // A door frame larger than a tile is centred on it. With blockSize 20 the inset is 5,
            // so the door spills 5 pixels onto each side.
            int inset = (blockSize - 10) / 2;
            Sprite doors = doorSprite;
            int frame = code - 25;
            doors.draw(g, frameX(frame, blockSize, doors), frameY(frame, blockSize, doors), blockSize, blockSize, x - inset, y - inset, 20);
         }

      }
   }

   private static int frameX(int frame, int size, Sprite sprite) {
      // For example, with a 100-pixel-wide sheet and 10-pixel frames, frame 12 is at x = 120 % 100
      // = 20 and y = 10 * (120 / 100) = 10.
      return size * frame % sprite.getWidth();
   }

   private static int frameY(int frame, int size, Sprite sprite) {
      return size * (size * frame / sprite.getWidth());
   }

   private static int toScreenX(int worldX) {
      int x = worldX * 10 >> 6;
      // When the wrapped view is crossed and x lies in the part past the level edge, one world
      // width is added so the entity lands to the right of the pre-edge part.
      return Level.isWrappingX() && viewLeft > viewRight && x < viewRight ? x + worldWidth + viewportX - viewLeft : x + viewportX - viewLeft;
   }

   private static int toScreenY(int worldY) {
      int y = worldY * 10 >> 6;
      return Level.isWrappingY() && viewTop > viewBottom && y < viewBottom ? y + worldHeight + viewportY - viewTop : y + viewportY - viewTop;
   }

   public static boolean isFrameLast(int player) {
      return MonsterList.getCooldownCounter(player) == heroSprites[MonsterList.getType(player)].lastFrame(MonsterList.getCooldown(player));
   }

   public static boolean isFrameComplete(int player) {
      return MonsterList.getCooldownCounter(player) >= heroSprites[MonsterList.getType(player)].countFrames(MonsterList.getCooldown(player));
   }

   public static boolean isProjectileLast(int enemy) {
      // An enemy with type -1 has no sprite, so it never counts as last but always counts as
      // complete.
      return MonsterList.getEnemyType(enemy) != -1 ? MonsterList.getEnemyCooldownCounter(enemy) == enemySprites[MonsterList.getEnemyType(enemy)].lastFrame(MonsterList.getEnemyCooldown(enemy)) : false;
   }

   public static boolean isProjectileComplete(int enemy) {
      return MonsterList.getEnemyType(enemy) != -1 ? MonsterList.getEnemyCooldownCounter(enemy) >= enemySprites[MonsterList.getEnemyType(enemy)].countFrames(MonsterList.getEnemyCooldown(enemy)) : true;
   }

   public static boolean isAttackDone(int state, int frame) {
      return frame >= projectileSprites[getSpriteGroup(state)].countFrames(getSpriteIndex(state));
   }

   private static void drawEntities(Graphics g, boolean foreground) {
      for(int i = 0; i < 12; ++i) {
         drawEntity(g, MonsterList.getPlayerShot(i), foreground);
      }

      for(int i = 0; i < 20; ++i) {
         drawEntity(g, MonsterList.getEnemyShot(i), foreground);
      }

   }

   private static void drawEntity(Graphics g, int[] slot, boolean foreground) {
      if (MonsterList.isSlotActive(slot) && foreground != MonsterList.isSlotSpecial(slot)) {
         int state;
         int group = getSpriteGroup(state = MonsterList.getSlotState(slot));
         int index = getSpriteIndex(state);
         int frame = MonsterList.getSlotTimer(slot);
         switch(state) {
         case 4:
         case 6:
            // the frame follows how far the shot has travelled from its owner towards the target
            int dx = Level.deltaX(MonsterList.getSlotTargetX(slot), MonsterList.getSlotX(slot));
            int dy = Level.deltaY(MonsterList.getSlotTargetY(slot), MonsterList.getSlotY(slot));
            int ownerDx = Level.deltaX(MonsterList.getSlotTargetX(slot), MonsterList.getEnemyX(MonsterList.getSlotOwner(slot)));
            int ownerDy = Level.deltaY(MonsterList.getSlotTargetY(slot), MonsterList.getEnemyY(MonsterList.getSlotOwner(slot)));
            int innerGroup = getSpriteGroup(group);
            int innerIndex = getSpriteIndex(group);
            int progress = 0;
            if (MathUtil.abs(ownerDx) > MathUtil.abs(ownerDy)) {
               progress = (ownerDx - dx) * projectileSprites[innerGroup].countFrames(innerIndex) / ownerDx;
            } else if (ownerDy != 0) {
               progress = (ownerDy - dy) * projectileSprites[innerGroup].countFrames(innerIndex) / ownerDy;
            }

            frame = MathUtil.clamp(progress, 0, projectileSprites[innerGroup].countFrames(innerIndex) - 1);
         }

         projectileSprites[group].draw(g, toScreenX(MonsterList.getSlotX(slot)), toScreenY(MonsterList.getSlotY(slot)), index, frame, MonsterList.getSlotDirection(slot), 0);
      }
   }

   /**
    * Several states share one sprite group and pick a different animation with getSpriteIndex. Any
    * other state maps to the group with the same number, so projectileSprites must have an entry
    * for it.
    */
   private static int getSpriteGroup(int state) {
      switch(state) {
      case 7:
         return 6;
      case 8:
      case 9:
      case 10:
         return 5;
      case 11:
         return 7;
      case 12:
      case 13:
         return 3;
      case 14:
         return 8;
      default:
         return state;
      }
   }

   private static int getSpriteIndex(int state) {
      switch(state) {
      case 7:
         return 1;
      case 8:
         return 0;
      case 9:
         return 1;
      case 10:
         return 2;
      default:
         return 0;
      }
   }

   /**
    * Each case loads one step of the stage sequence. Case 20 uses the viewport size that case 18
    * sets and the tables from loadTables. Case 31 then shrinks the viewport to the world size
    * worked out in case 20. Any exception sets LoadStatus.status to 1 instead of propagating.
    */
   public static void loadStage(int stage) {
      try {
         switch(stage) {
         case 18:
            hudHeight = 18;
            pauseSprite = Sprite.load("/pause.png");
            shieldIcon = Sprite.load("/hud_icons.png");
            // The HUD icon sheet is eight equal cells across. Bit icons use cells 0 to 5, keys use
            // cell 6 and gems use cell 7.
            iconWidth = shieldIcon.getWidth() / 8;
            setViewportSize(118, 128 - hudHeight - 10);
            return;
         case 20:
            wallTiles = Sprite.load((new StringBuffer()).append("/walls").append(Level.getPattern()).append(".png").toString(), Level.getPatternVariant());
            floorColour = floorColourTable[Level.getTileSet()][Level.getTileVariant()];
            byte paletteId = wallPaletteIdTable[Level.getPattern()][Level.getPatternVariant()];
            normalTiles = Sprite.load("/dwall.png", paletteId);
            magicTiles = Sprite.load("/dwall.png", paletteId + 1);
            doorSprite = Sprite.load("/doors.png");
            pickups = SpriteGroup.load("pickups");
            generators = SpriteGroup.load("generators");
            fixtures = SpriteGroup.load("levelfixtures");
            blockSize = 20;
            // This is half the viewport in 1/64 world units, plus 64. For example, a 118-pixel
            // viewport gives 7552 / 10 / 2 + 64 = 377 + 64 = 441.
            hudOffsetX = (viewportWidth << 6) / 10 / 2 + 64;
            hudOffsetY = (viewportHeight << 6) / 10 / 2 + 64;
            tilesAcross = viewportWidth / 10 + 2;
            tilesDown = viewportHeight / 10 + 2;
            worldWidth = Level.getWidth() * 10;
            worldHeight = Level.getHeight() * 10;
            return;
         case 22:
            return;
         case 23:
            return;
         case 25:
            enemySprites = new SpriteGroup[9];
            break;
         case 26:
         case 27:
         case 28:
            break;
         // Case 29 falls through into case 30 after it allocates the arrays. The stage checks
         // inside keep each step loading only its own sprites.
         case 29:
            heroSprites = new SpriteGroup[4];
            projectileSprites = new SpriteGroup[9];
         case 30:
            if (stage == 29) {
               // Only the selected hero's group is loaded, so heroSprites holds just the current
               // player's type. The wizard case loads no projectile.
               switch(MonsterList.getType(0)) {
               case 0:
                  heroSprites[0] = SpriteGroup.load("elf");
                  projectileSprites[0] = SpriteGroup.load("arrow");
                  break;
               case 1:
                  heroSprites[1] = SpriteGroup.load("valkyrie");
                  projectileSprites[1] = SpriteGroup.load("sword");
                  break;
               case 2:
                  heroSprites[2] = SpriteGroup.load("warrior");
                  projectileSprites[2] = SpriteGroup.load("axe");
                  break;
               case 3:
                  heroSprites[3] = SpriteGroup.load("wizard");
               }
            }

            if (stage == 30) {
               projectileSprites[3] = SpriteGroup.load("fireball");
               projectileSprites[4] = SpriteGroup.load("rock");
               projectileSprites[5] = SpriteGroup.load("projectilehit");
            }
            return;
         case 31:
            clearPending = true;
            setViewportSize(MathUtil.min(worldWidth, viewportWidth), MathUtil.min(worldHeight, viewportHeight));
            return;
         default:
            return;
         }

         // Cases 25 to 28 break out of the switch to reach these loads. Case 25 must run first
         // because it allocates enemySprites.
         if (stage == 25) {
            SpriteGroup[] enemies = enemySprites;
            String name = SpriteGroup.resolveName("wizard");
            SpriteGroup wizard;
            (wizard = new SpriteGroup()).sprite = Sprite.loadSprite((new StringBuffer()).append(name).append(".spr").toString(), 1);
            wizard.loadAnim((new StringBuffer()).append(name).append(".anim").toString());
            enemies[4] = SpriteGroup.of(wizard);
            enemySprites[0] = SpriteGroup.load("ghost");
         }

         if (stage == 26) {
            enemySprites[1] = SpriteGroup.load("grunt");
            enemySprites[2] = SpriteGroup.load("lobber");
         }

         if (stage == 27) {
            enemySprites[3] = SpriteGroup.load("demon");
            enemySprites[5] = SpriteGroup.load("death");
         }

         if (stage == 28) {
            enemySprites[6] = SpriteGroup.load("thief");
         }
      } catch (Exception e) {
         LoadStatus.status = 1;
      } catch (Throwable e) {
         LoadStatus.status = 1;
      }
   }

   private static void setViewportSize(int width, int height) {
      viewportWidth = width;
      viewportHeight = height;
      // The viewport is centred in the 128-pixel screen above a HUD strip of hudHeight pixels.
      viewportX = 128 - viewportWidth >> 1;
      viewportY = 128 - hudHeight - viewportHeight >> 1;
   }

   public static void releaseResources() {
      doorSprite = null;
      pickups = null;
      generators = null;
      releaseSprites(heroSprites);
      heroSprites = null;
      releaseSprites(enemySprites);
      enemySprites = null;
      releaseSprites(projectileSprites);
      projectileSprites = null;
      pauseSprite = null;
      shieldIcon = null;
      wallTiles = null;
      normalTiles = null;
      magicTiles = null;
      fixtures = null;
   }

   private static void releaseSprites(SpriteGroup[] groups) {
      for(int i = 0; groups != null && i < groups.length; ++i) {
         if (groups[i] != null) {
            SpriteGroup group;
            if ((group = groups[i]).sprite != null) {
               group.sprite.release();
            }

            group.anims = null;
            // A collection is requested after each group is released.
            System.gc();
         }

         groups[i] = null;
      }

   }
}
