/*
 * Draws a tile-map level and its HUD from static state, and loads and frees the images that
 * drawing uses. loadStep fills the fields in numbered steps from 18 to 31, updateViewport derives
 * the view's map bounds from a focus point, tick advances the frame counter, screen shake and
 * background animation, and render draws ground, tiles and objects, units, projectiles, wall
 * lights and the HUD in a fixed order. Unit and shot positions come in a unit four times finer
 * than pixels, which tileToPixelX and its siblings convert, and map tiles are 16 pixels square.
 * unloadLevel and clearTables release what loadStep and loadTables created.
 */
package unnamed;

class LevelRenderer {
    /**
     * Public lookup tables filled by loadTables and set back to null by clearTables, so each one
     * is null until loadTables runs and again after clearTables.
     */
    public static byte[][] dragonYOffsets;
    /**
     * Indexed as [Game.getWallSet()][Game.getWallVariant()] at load step 20 in the classic game;
     * the byte found there picks the palette for dragonWallSpriteA, and that value plus one picks
     * it for dragonWallSpriteB.
     */
    public static byte[][] wallPaletteIds;
    public static int[][] floorColours;
    public static int[] floorColoursD;
    public static int[] floorColoursC;
    /**
     * Rises by one on each tick and paces every time-based effect here: the background frame, the
     * random drift every 20 ticks, fixture, pickup, generator and force-field frames, the blink of
     * a charging hero and the wall-light flicker.
     */
    private static int frameCounter;
    /**
     * Ticks of shake left. tick tests it with a post-decrement, so startShake(3, n) shakes on
     * exactly three ticks; after that the value keeps falling below zero while shakeX and shakeY
     * stay 0.
     */
    private static int shakeTime;
    private static int shakeAmount;
    /**
     * Current shake offset, set by tick. updateViewport adds it to the focus in quest mode and
     * drawGround adds half of it to the background tiling.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Set by invalidate and by load step 31; the next render acts on it once and clears it.
     */
    private static boolean redrawAll;
    /**
     * The button row, HUD background and panel are drawn only when this is set or render is called
     * with refresh; drawHud clears it after drawing.
     */
    private static boolean hudDirty;
    /**
     * Height of the HUD strip at the bottom of the 640-pixel screen. Only loadHudAssets sets it,
     * and getHudTop, the button row and setViewSize all subtract it; load step 18 calls
     * loadHudAssets before setViewSize, and when hasExtendedAssets is false the value already held
     * is used.
     */
    private static int hudHeight;
    private static Sprite hudBackground;
    private static Sprite pauseSprite;
    private static Sprite hudIcons;
    private static Sprite hudButton;
    private static Sprite hudButtonIcons;
    /**
     * Width of one icon in hudIcons, also used as the spacing unit for flag, potion and key icons.
     */
    private static int hudIconSize;
    /**
     * The three HUD buttons share buttonY, buttonWidth and buttonHeight and sit side by side at
     * buttonX, button2X and button3X, all set by loadHudAssets.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    private static int buttonY;
    private static int buttonX;
    private static int button2X;
    private static int button3X;
    /**
     * Map-pixel point the view is centred on, recomputed by updateViewport from unit positions.
     */
    private static int focusX;
    private static int focusY;
    /**
     * focusX and focusY converted to the finer unit by pixelToTileX, that is multiplied by 4.
     */
    private static int focusTileX;
    private static int focusTileY;
    /**
     * Half the view size in the finer unit plus 64, computed at load step 20 and exposed here only
     * through getters.
     */
    private static int edgeMarginX;
    private static int edgeMarginY;
    /**
     * Screen rectangle of the play area, set by setViewSize.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Map-pixel bounds of the visible area, set by updateViewport. On a wrapping axis the left (or
     * top) value can be larger than the right (or bottom) one when the view spans the seam of the
     * map; pixelToScreenX, pixelToScreenY and drawMap handle that case.
     */
    private static int viewMapLeft;
    private static int viewMapRight;
    private static int viewMapTop;
    private static int viewMapBottom;
    /**
     * Tile indices of the view bounds (pixel bound divided by 16), read by isTileColumnVisible and
     * isTileRowVisible; on a wrapping axis left can exceed right just as the pixel bounds can.
     */
    private static int drawTileLeft;
    private static int drawTileTop;
    private static int drawTileRight;
    private static int drawTileBottom;
    /**
     * View size in whole tiles plus 2, set at load step 20; a 344-pixel width gives 344 / 16 + 2 =
     * 23.
     */
    private static int viewTilesWide;
    private static int viewTilesHigh;
    /**
     * Box of tiles within 7 of the hero's tile on each side, wrapped or clamped by updateViewport
     * and tested by isNearHero.
     */
    private static int heroTileLeft;
    private static int heroTileTop;
    private static int heroTileRight;
    private static int heroTileBottom;
    /**
     * Map size in pixels (tiles times 16), set at load step 20 from the size Game reports.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static Sprite wallSprite;
    private static Sprite floorSprite;
    private static Sprite doorSprite;
    private static Sprite openDoorSprite;
    private static Sprite riverSprite;
    private static Sprite dragonWallSpriteA;
    private static Sprite dragonWallSpriteB;
    private static Sprite shadowSprite;
    /**
     * River frame lookup loaded at step 20 in quest style outside stage A; drawTile reads nine
     * entries per river tile code, one per tile variant.
     */
    private static byte[] riverTileData;
    /**
     * Background frames tiled behind the map when usesAmbientLight holds. tick moves
     * ambientFrameIndex back and forth over ambientFrameCount frames and shifts ambientOffsetX and
     * ambientOffsetY at random.
     */
    private static Sprite[] ambientFrames;
    private static int ambientFrameCount;
    private static int ambientFrameIndex;
    private static int ambientOffsetX;
    private static int ambientOffsetY;
    private static Animation pickupSprites;
    private static Animation generatorSprites;
    private static Animation objectSprites;
    private static Animation forceFieldSprites;
    private static int doorSize;
    private static Animation[] heroSprites;
    /**
     * Image drawn under the hero by drawHeroMarker while Game.isRunning; step 20 chooses which
     * file is loaded by stage.
     */
    private static Sprite activeSprite;
    private static Animation[] monsterSprites;
    private static Animation[] projectileSprites;
    /**
     * lightSprite is drawn under lit projectiles; lightSprites holds three flicker frames drawn
     * inside wall blocks. Both are loaded at step 22 only when Game.isRunning and
     * hasExtendedAssets hold.
     */
    private static Sprite lightSprite;
    private static Sprite[] lightSprites;
    /**
     * Up to 255 rows of seven values built by collectWallBlocks: rectangle x, y, width and height
     * in map pixels, the light's pixel x and y, and its light band. Rows from wallBlockCount
     * onward are null after buildWallTables.
     */
    private static int[][] wallBlocks;
    private static int wallBlockCount;
    /**
     * Three flicker frames each for the light strips drawn along walls by drawWallLights.
     */
    private static Sprite[] wallLightTop;
    private static Sprite[] wallLightBottom;
    private static Sprite[] wallLightLeft;
    private static Sprite[] wallLightRight;
    /**
     * Horizontal rows hold x, y, length, flags and light band; vertical rows hold x, start y,
     * length, flags and light band. Each table holds at most 255 rows and the two counts say how
     * many are filled.
     */
    private static int[][] horizontalWallSegments;
    private static int[][] verticalWallSegments;
    private static int horizontalWallCount;
    private static int verticalWallCount;
    /**
     * Theme number used in quest-style file names and palettes; set at load step 20 and held below
     * 4 in quest mode.
     */
    private static int themeIndex;
    /**
     * Offset from the dragon's position at which drawDragon draws animation 1; public and not
     * final, so other code can change it.
     */
    public static int dragonShadowDx = -45;
    public static int dragonShadowDy = -20;

    private static void onLevelStart() {}
    /**
     * Same condition tick uses to advance the background frames; drawGround tiles the background
     * only when it holds.
     */
    private static boolean usesAmbientLight() { return Game.isStageB() || Game.isStageC() || Game.isAltMode(); }

    // ========== Table loading ==========
    public static void loadTables() {
        floorColours = ResourceIndex.getIntMatrix("/floorcolours.bin", 4, true);
        wallPaletteIds = ResourceIndex.getByteMatrix("/dwallpaletteids.bin", 7);
        dragonYOffsets = ResourceIndex.getByteMatrix("/dragonyoffsets.bin", 13);
        floorColoursD = ResourceIndex.getIntArray("/qfloorcoloursd.bin", true);
        floorColoursC = ResourceIndex.getIntArray("/qfloorcoloursc.bin", true);
    }

    /**
     * Level loading in the classic game reads wallPaletteIds at step 20, so loadTables must run
     * again before that step.
     */
    public static void clearTables() {
        wallPaletteIds = null;
        floorColours = null;
        dragonYOffsets = null;
        floorColoursD = null;
        floorColoursC = null;
    }

    /**
     * Replaces any shake in progress; duration counts calls to tick and amount bounds the random
     * offset.
     */
    public static void startShake(int duration, int amount) {
        shakeTime = duration;
        shakeAmount = amount;
    }

    private static int getShakeX() { return shakeX; }
    private static int getShakeY() { return shakeY; }

    public static void tick(int delta, int keysHeld, boolean unusedFlag) {
        // frameCounter is advanced first, so everything below that reads it sees this tick's
        // value.
        frameCounter++;
        // Example: shakeTime 2 tests 2 > 0 and then 1 > 0 on the next two ticks, then 0 > 0, so
        // two ticks shake and later ticks keep both offsets at 0.
        if (shakeTime-- > 0) {
            shakeX = MathUtil.randinterval(-shakeAmount, shakeAmount + 1);
            shakeY = MathUtil.randinterval(-shakeAmount, shakeAmount + 1);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        if ((Game.isStageB() || Game.isStageC() || Game.isAltMode()) && ambientFrameCount > 0) {
            // ping-pong through the background frames
            ambientFrameIndex = MathUtil.abs((frameCounter >> 1) % (ambientFrameCount << 1));
            if (ambientFrameIndex >= ambientFrameCount) {
                ambientFrameIndex = (ambientFrameCount << 1) - ambientFrameIndex - 1;
            }
            // Every 20th tick each offset moves by a random step from MathUtil.randinterval(-1,
            // 2), so the background drifts slowly.
            if (frameCounter % 20 == 0) {
                ambientOffsetX += MathUtil.randinterval(-1, 2);
                ambientOffsetY += MathUtil.randinterval(-1, 2);
            }
        }
    }

    public static void invalidate() {
        // The next render runs its one-off full-screen pass and the next drawHud redraws the whole
        // HUD.
        redrawAll = true;
        invalidateHud();
    }

    public static void render(com.ea.sdk.i graphics, boolean refresh) {
        // The graphics calls with 0 and the whole 360 by 640 rectangle run once, on the first
        // render after the flag is set and before anything else is drawn.
        if (redrawAll) {
            graphics.a(0);
            graphics.c(0, 0, 360, 640);
            redrawAll = false;
        }

        // While the pulse is on, the view gets the graphics calls with Game.getColour and the view
        // rectangle in place of the map, units and lights; only the HUD is drawn after it.
        if (Game.isPulseOn()) {
            applyClip(graphics);
            graphics.a(Game.getColour());
            graphics.c(getViewX(), getViewY(), getViewWidth(), getViewHeight());
        } else {
            drawGround(graphics);
            // Only when neither axis wraps, the rectangle handed to the graphics object is the
            // on-screen part of the map: it starts at the view corner plus the map offset, and its
            // width is min(viewMapRight, mapPixelWidth) - viewMapLeft, with height worked out the
            // same way.
            if (!Game.isWrapY() && !Game.isWrapX()) {
                graphics.d(getViewX() + getMapOffsetX(), getViewY() + getMapOffsetY(),
                    MathUtil.min(viewMapRight, mapPixelWidth) - viewMapLeft,
                    MathUtil.min(viewMapBottom, mapPixelHeight) - viewMapTop);
            }
            // The draw order sets the layering: hero marker, first-pass projectiles, monsters,
            // heroes, the stage C boss, second-pass projectiles, wall lights, then the
            // zone overlay and the HUD.
            drawHeroMarker(graphics);
            drawProjectiles(graphics, false);
            drawMonsters(graphics);
            for (int slot = 0; slot < SkirmishBattle.getUnitCount(); slot++) {
                drawHero(graphics, slot);
            }
            // In stage C the boss's slot is skipped by drawMonsters and drawn here instead, so
            // it appears above the heroes.
            if (Game.isStageC()) {
                drawMonster(graphics, SkirmishBattle.getBossIndex());
            }
            drawProjectiles(graphics, true);
            drawWallLights(graphics);

            // Stage B draws the zone rectangle when the zone has width. Zone values are tile
            // numbers; multiplying by 64 gives the finer unit that the converters divide by 4, so
            // a zone at tile 3 starts 48 map pixels in.
            if (Game.isStageB() && Game.getZoneW() > 0) {
                applyClip(graphics);
                graphics.a(0);
                graphics.c(tileToScreenX(Game.getZoneX() * 64),
                    tileToScreenY(Game.getZoneY() * 64),
                    tileToPixelX(Game.getZoneW() * 64),
                    tileToPixelY(Game.getZoneH() * 64));
            }
        }
        // The HUD is drawn in both branches and after the view contents, so it lies on top.
        drawHud(graphics, refresh);
    }

    /**
     * Draws the view's background: the view rectangle first, then, in stages that use it, the
     * animated background tiled across the view, and last the map tiles and objects through
     * drawMap with both layers.
     */
    private static void drawGround(com.ea.sdk.i graphics) {
        applyClip(graphics);
        graphics.a(0);
        graphics.c(getViewX(), getViewY(), getViewWidth(), getViewHeight());
        if (usesAmbientLight()) {
            // Java's modulo keeps the sign of the left operand, so a positive remainder is moved
            // back by one frame width to start the tiling at or left of 0. Example: width 64 and
            // ambientOffsetX - focusX of 10 give startX -54, while -10 stays -10. Half the shake
            // is added here.
            int startX = (ambientOffsetX - focusX + getShakeX() / 2) % ambientFrames[ambientFrameIndex].getWidth();
            if (startX > 0) {
                startX -= ambientFrames[ambientFrameIndex].getWidth();
            }
            int startY = (ambientOffsetY - focusY + getShakeY() / 2) % ambientFrames[ambientFrameIndex].getHeight();
            if (startY > 0) {
                startY -= ambientFrames[ambientFrameIndex].getHeight();
            }
            graphics.d(getViewX() + getMapOffsetX(), getViewY() + getMapOffsetY(),
                MathUtil.min(viewMapRight, mapPixelWidth) - viewMapLeft,
                MathUtil.min(viewMapBottom, mapPixelHeight) - viewMapTop);
            // Frames are laid edge to edge from the start point until they pass the right and
            // bottom edges of the view.
            for (int y = startY; y < viewY + viewHeight; y += ambientFrames[ambientFrameIndex].getHeight()) {
                for (int x = startX; x < viewX + viewWidth; x += ambientFrames[ambientFrameIndex].getWidth()) {
                    ambientFrames[ambientFrameIndex].drawFrame(graphics, x, y, 0, 0, 20, 0);
                }
            }
            applyClip(graphics);
        }
        // The map is drawn from the view's top-left map pixel, placed at the view corner shifted
        // by the map offset, over the view size minus that offset.
        drawMap(graphics, viewMapLeft, viewMapTop, getViewX() + getMapOffsetX(), getViewY() + getMapOffsetY(),
            getViewWidth() - getMapOffsetX(), getViewHeight() - getMapOffsetY(), true, true);
    }

    // Draws the visible tiles; when the map wraps, the part past the map edge is drawn as extra blocks.
    private static void drawMap(com.ea.sdk.i graphics, int mapX, int mapY, int screenX, int screenY, int width,
            int height, boolean baseLayer, boolean upperLayer) {
        // mapX and mapY are map pixels and screenX, screenY the screen point where that pixel
        // goes; the graphics object first gets the target rectangle.
        graphics.d(screenX, screenY, width, height);
        // The tile range covers mapX to mapX + width. Example on a wrapping 64-tile (1024-pixel)
        // map: mapX 1000 and width 300 give tiles 62 to 81, which wrap to start 62 and end 17.
        int firstTileX = mapX / 16;
        int firstTileY = mapY / 16;
        int lastTileX = (mapX + width) / 16;
        int lastTileY = (mapY + height) / 16;
        int startX;
        int endX;
        if (Game.isWrapX()) {
            startX = firstTileX % Game.getMapWidth();
            endX = lastTileX % Game.getMapWidth();
        } else {
            // Without wrapping both ends are clamped into the map, so a view wider than the map
            // still indexes valid tiles.
            startX = MathUtil.clamp(firstTileX, 0, Game.getMapWidth() - 1);
            endX = MathUtil.clamp(lastTileX, 0, Game.getMapWidth() - 1);
        }
        int startY;
        int endY;
        if (Game.isWrapY()) {
            startY = firstTileY % Game.getMapHeight();
            endY = lastTileY % Game.getMapHeight();
        } else {
            startY = MathUtil.clamp(firstTileY, 0, Game.getMapHeight() - 1);
            endY = MathUtil.clamp(lastTileY, 0, Game.getMapHeight() - 1);
        }
        int fromX = startX;
        int fromY = startY;
        int toX = endX;
        int toY = endY;
        // wrapToX and wrapToY start at -1 so the wrap loops below run zero times unless the range
        // crosses the seam.
        int wrapFromX = 0;
        int wrapFromY = 0;
        int wrapToX = -1;
        int wrapToY = -1;
        // When a range wraps (start greater than end), the main block runs to the last map tile
        // and the wrap block covers tiles 0 to end. In the example above the main block is tiles
        // 62 and 63 and the wrap block tiles 0 to 17.
        if (startX > endX && startY > endY) {
            toX = Game.getMapWidth() - 1;
            toY = Game.getMapHeight() - 1;
            wrapToX = endX;
            wrapToY = endY;
        } else if (startX > endX) {
            toX = Game.getMapWidth() - 1;
            wrapToX = endX;
        } else if (startY > endY) {
            toY = Game.getMapHeight() - 1;
            wrapToY = endY;
        }
        // The first tile starts left of (or above) the target point by the part scrolled out of
        // view: mapX 1000 gives 1000 % 16 = 8, so tile 62 is drawn 8 pixels left of screenX.
        int originX = screenX - mapX % 16;
        int originY = screenY - mapY % 16;
        // Wrapped tiles continue right after the main block: two main columns put tile 0 at
        // originX + 32.
        int wrapOriginX = originX + (toX - fromX + 1) * 16;
        int wrapOriginY = originY + (toY - fromY + 1) * 16;
        int mainY = originY;
        // Four passes follow: the main block, wrapped columns to its right, wrapped rows below it,
        // and the corner where both axes wrap; passes that do not apply run no iterations.
        for (int tileY = fromY; tileY <= toY; tileY++) {
            int drawX = originX;
            for (int tileX = fromX; tileX <= toX; tileX++) {
                drawTile(graphics, drawX, mainY, tileX, tileY, baseLayer, upperLayer);
                drawX += 16;
            }
            mainY += 16;
        }
        int wrapColumnY = originY;
        for (int tileY = fromY; tileY <= toY; tileY++) {
            int drawX = wrapOriginX;
            for (int tileX = wrapFromX; tileX <= wrapToX; tileX++) {
                drawTile(graphics, drawX, wrapColumnY, tileX, tileY, baseLayer, upperLayer);
                drawX += 16;
            }
            wrapColumnY += 16;
        }
        int wrapRowY = wrapOriginY;
        for (int tileY = wrapFromY; tileY <= wrapToY; tileY++) {
            int drawX = originX;
            for (int tileX = fromX; tileX <= toX; tileX++) {
                drawTile(graphics, drawX, wrapRowY, tileX, tileY, baseLayer, upperLayer);
                drawX += 16;
            }
            wrapRowY += 16;
        }
        int cornerY = wrapOriginY;
        for (int tileY = wrapFromY; tileY <= wrapToY; tileY++) {
            int drawX = wrapOriginX;
            for (int tileX = wrapFromX; tileX <= wrapToX; tileX++) {
                drawTile(graphics, drawX, cornerY, tileX, tileY, baseLayer, upperLayer);
                drawX += 16;
            }
            cornerY += 16;
        }
        // Objects and shadows get their own pass over the same four blocks after every tile is
        // down, so they lie on top of all tiles, including neighbouring ones they overhang.
        if (upperLayer) {
            int objectMainY = originY;
            for (int tileY = fromY; tileY <= toY; tileY++) {
                int drawX = originX;
                for (int tileX = fromX; tileX <= toX; tileX++) {
                    drawObject(graphics, drawX, objectMainY, tileX, tileY);
                    drawX += 16;
                }
                objectMainY += 16;
            }
            int objectColumnY = originY;
            for (int tileY = fromY; tileY <= toY; tileY++) {
                int drawX = wrapOriginX;
                for (int tileX = wrapFromX; tileX <= wrapToX; tileX++) {
                    drawObject(graphics, drawX, objectColumnY, tileX, tileY);
                    drawX += 16;
                }
                objectColumnY += 16;
            }
            int objectRowY = wrapOriginY;
            for (int tileY = wrapFromY; tileY <= wrapToY; tileY++) {
                int drawX = originX;
                for (int tileX = fromX; tileX <= toX; tileX++) {
                    drawObject(graphics, drawX, objectRowY, tileX, tileY);
                    drawX += 16;
                }
                objectRowY += 16;
            }
            int objectCornerY = wrapOriginY;
            for (int tileY = wrapFromY; tileY <= wrapToY; tileY++) {
                int drawX = wrapOriginX;
                for (int tileX = wrapFromX; tileX <= wrapToX; tileX++) {
                    drawObject(graphics, drawX, objectCornerY, tileX, tileY);
                    drawX += 16;
                }
                objectCornerY += 16;
            }
        }
    }

    private static void drawTile(com.ea.sdk.i graphics, int screenX, int screenY, int tileX, int tileY,
            boolean baseLayer, boolean upperLayer) {
        // The sheet and frame come from the tile code: the quest-style branch, then solid classic
        // tiles, then other classic tiles. A code of 255 leaves sheet null.
        int tile = Game.getTile(tileX, tileY);
        int frame = tile;
        Sprite sheet = null;
        if (frame != 255) {
            if (Game.isQuestStyle()) {
                // In quest style, floor-type tiles are drawn only when upperLayer is set and all
                // other tiles only when baseLayer is set. drawGround passes both flags.
                if (Game.isFloorType(tile) && !upperLayer || !Game.isFloorType(tile) && !baseLayer) {
                    return;
                }
                int variant = Game.getTileVariant(tileX, tileY);
                // Solid tiles use the wall sheet with the tile code as frame, except item tiles
                // outside stage A, whose frame is code minus 57 (code 60 gives frame 3).
                if (Game.isSolidTile(tile)) {
                    sheet = wallSprite;
                    if (Game.isStageA()) {
                        frame += 0;
                    } else if (!Game.isItemTile(tile)) {
                        frame += 0;
                    } else {
                        frame -= 57;
                    }
                } else if (Game.isFloorType(tile)) {
                    sheet = riverSprite;
                    // River tiles look their frame up: code minus 37 selects a row of nine bytes
                    // and the variant a column, so code 38 with variant 4 reads entry 13. The byte
                    // is masked to 0 to 255.
                    frame -= 37;
                    frame = riverTileData[9 * frame + variant] & 0xff;
                } else {
                    sheet = floorSprite;
                    // Other quest tiles use the floor sheet at code minus 36 plus variant, so code
                    // 36 with variant 2 is frame 2.
                    frame = frame - 36 + variant;
                }
            } else if (Game.isSolidTile(tile)) {
                // Hazard walls use one of two dragon wall sheets: a tile counter of 2 selects A
                // and any other value B; the frame is code minus 78.
                if (Game.isHazardTile(tile)) {
                    if (Game.getTileCounter(tileX, tileY) == 2) {
                        sheet = dragonWallSpriteA;
                    } else {
                        sheet = dragonWallSpriteB;
                    }
                    frame -= 78;
                } else {
                    sheet = wallSprite;
                    if (!Game.isItemTile(tile)) {
                        frame += 0;
                    } else {
                        frame -= 57;
                    }
                }
            } else {
                sheet = floorSprite;
                int variant = Game.getTileVariant(tileX, tileY);
                // Tile 36 with a non-zero variant uses the variant as its frame; every other floor
                // code, and 36 with variant 0, uses code minus 36.
                if (tile == 36 && variant != 0) {
                    frame = 0 + variant;
                } else {
                    frame -= 36;
                }
            }
        }
        // With no sheet (code 255) the cell gets the graphics calls with 0 and its 16-pixel
        // rectangle instead of an image. A computed frame of 255, such as a river entry of 255,
        // draws nothing.
        if (sheet == null) {
            graphics.a(0);
            graphics.c(screenX, screenY, 16, 16);
        } else if (frame != 255) {
            // getFrameX and getFrameY turn the frame number into its 16-pixel cell within the
            // sheet.
            sheet.drawRaw(graphics, getFrameX(frame, 16, sheet), getFrameY(frame, 16, sheet), 16, 16,
                screenX, screenY, 20);
        }
    }

    private static void drawObject(com.ea.sdk.i graphics, int screenX, int screenY, int tileX, int tileY) {
        // What stands on the cell is chosen by its tile code and centred on the cell (corner plus
        // 8), and the cell's shadow follows; code 0 draws only the shadow.
        int meta = Game.getTileCode(tileX, tileY);
        // Doors draw the shadow before the door and clear this flag, so the shadow is not drawn
        // again over them; every other case draws it last.
        boolean shadowAfter = true;
        if (meta != 0) {
            if (Game.isFixture(meta)) {
                int anim = -1;
                int secondAnim = -1;
                // Frames default to frameCounter, so fixtures animate unless a case below fixes
                // the frame.
                int frame = frameCounter;
                int secondFrame = frameCounter;
                int direction = 6;
                int variant = Game.isStageA() ? getThemeIndex() : 0;
                // Two switches: the first maps codes 56 to 60 and the second the rest. A fixture
                // code matched by neither leaves anim at -1 and draws only the shadow.
                switch (meta) {
                    case 56:
                        anim = 0;
                        break;
                    case 57:
                        anim = 1;
                        break;
                    case 58:
                        anim = 2;
                        break;
                    case 59:
                        anim = 4;
                        break;
                    case 60:
                        anim = 3;
                        break;
                    default:
                        break;
                }
                switch (meta) {
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                        // Fixtures 64 to 67 show a still frame 0 of the animation chosen by their
                        // state, with direction 0. The second draw adds frame 1 on top when the
                        // fixture's own number (meta - 64) equals that state and the fixture is
                        // active.
                        anim = 0 + Game.getFixtureState(tileX, tileY);
                        frame = 0;
                        direction = 0;
                        if (meta - 64 == Game.getFixtureState(tileX, tileY) && Game.isFixtureActive(tileX, tileY)) {
                            secondAnim = anim;
                            secondFrame = 1;
                        }
                        break;
                    case 69:
                        anim = 4;
                        break;
                    case 73:
                        anim = 4;
                        // Codes 73 and 75 to 78 show frame 1 when Game.isSwitchOn is true for the
                        // cell and frame 0 otherwise.
                        frame = Game.isSwitchOn(tileX, tileY) ? 1 : 0;
                        break;
                    case 75:
                        anim = 0;
                        frame = Game.isSwitchOn(tileX, tileY) ? 1 : 0;
                        break;
                    case 76:
                        anim = 1;
                        frame = Game.isSwitchOn(tileX, tileY) ? 1 : 0;
                        break;
                    case 77:
                        anim = 2;
                        frame = Game.isSwitchOn(tileX, tileY) ? 1 : 0;
                        break;
                    case 78:
                        anim = 3;
                        frame = Game.isSwitchOn(tileX, tileY) ? 1 : 0;
                        break;
                    case 79:
                        anim = 5;
                        break;
                    case 81:
                    case 93:
                        anim = 6;
                        break;
                    case 83:
                        anim = 7;
                        break;
                    case 84:
                        anim = 8;
                        break;
                    case 85:
                        anim = 9;
                        break;
                    case 86:
                        anim = 10;
                        break;
                    case 87:
                        anim = 11;
                        break;
                    case 88:
                        anim = 12;
                        break;
                    case 89:
                        anim = 13;
                        break;
                    case 90:
                        anim = 14;
                        break;
                    default:
                        break;
                }
                if (anim != -1) {
                    objectSprites.draw(graphics, screenX + 8, screenY + 8, anim, frame, direction, variant);
                    if (secondAnim != -1) {
                        objectSprites.draw(graphics, screenX + 8, screenY + 8, secondAnim, secondFrame, direction, variant);
                    }
                }
            } else if (Game.isPickup(meta)) {
                // Pickup animation is code minus 94 unless overridden: code 100 gives 6, code 111
                // gives 5, and codes 123 to 126 and 130 to 132 map to the numbers 0 to 3 listed
                // below.
                int anim = meta - 94;
                switch (meta) {
                    case 111:
                        anim = 5;
                        break;
                    default:
                        break;
                }
                switch (meta) {
                    case 123:
                    case 130:
                        anim = 2;
                        break;
                    case 124:
                        anim = 3;
                        break;
                    case 125:
                    case 131:
                        anim = 1;
                        break;
                    case 126:
                    case 132:
                        anim = 0;
                        break;
                    default:
                        break;
                }
                pickupSprites.draw(graphics, screenX + 8, screenY + 8, anim, frameCounter);
            } else if (Game.isGeneratorTile(meta)) {
                // Generator animation is the level from Game.getMetaByte plus 0 for code 1, or
                // plus 3 for other generator codes; level 2 gives 2 or 5.
                int level = Game.getMetaByte(tileX, tileY);
                int anim;
                if (meta == 1) {
                    anim = 0 + level;
                } else {
                    anim = 3 + level;
                }
                generatorSprites.draw(graphics, screenX + 8, screenY + 8, anim, frameCounter);
            } else if (Game.isBlockTile(meta)) {
                drawTileShadow(graphics, screenX, screenY, tileX, tileY);
                shadowAfter = false;
                // Door images are doorSize square and centred on the 16-pixel cell. A size of 24
                // gives an inset of 4, and 32 gives an inset of 8.
                int inset = (doorSize - 16) / 2;
                Sprite doorImage = doorSprite;
                int doorFrame;
                if (Game.isQuestStyle()) {
                    // The door frame base is meta - 43 in quest style and meta - 25 outside it. In
                    // quest style an open door keeps its frame but switches to the open-door sheet.
                    doorFrame = meta - 43;
                    if (Game.isDoorOpen(tileX, tileY)) {
                        doorImage = openDoorSprite;
                    }
                } else {
                    // Outside quest style, code 30 gives door frame 5.
                    doorFrame = meta - 25;
                }
                doorImage.drawRaw(graphics, getFrameX(doorFrame, doorSize, doorImage),
                    getFrameY(doorFrame, doorSize, doorImage), doorSize, doorSize,
                    screenX - inset, screenY - inset, 20);
            } else if (Game.isForceField(meta)) {
                // Force-field codes 7 to 24 each map to their own animation and any other code
                // uses 0; frames cycle 0 to 5 through frameCounter % 6.
                int anim = 0;
                switch (meta) {
                    case 7:
                        anim = 3;
                        break;
                    case 8:
                        anim = 2;
                        break;
                    case 9:
                        anim = 0;
                        break;
                    case 10:
                        anim = 1;
                        break;
                    case 11:
                        anim = 4;
                        break;
                    case 12:
                        anim = 5;
                        break;
                    case 13:
                        anim = 9;
                        break;
                    case 14:
                        anim = 8;
                        break;
                    case 15:
                        anim = 6;
                        break;
                    case 16:
                        anim = 7;
                        break;
                    case 17:
                        anim = 10;
                        break;
                    case 18:
                        anim = 11;
                        break;
                    case 19:
                        anim = 15;
                        break;
                    case 20:
                        anim = 14;
                        break;
                    case 21:
                        anim = 12;
                        break;
                    case 22:
                        anim = 13;
                        break;
                    case 23:
                        anim = 16;
                        break;
                    case 24:
                        anim = 17;
                        break;
                    default:
                        break;
                }
                forceFieldSprites.draw(graphics, screenX + 8, screenY + 8, anim, frameCounter % 6);
            }
        }
        if (shadowAfter) {
            drawTileShadow(graphics, screenX, screenY, tileX, tileY);
        }
    }

    /**
     * Marks the HUD for redraw on the next drawHud without the full-screen pass that invalidate
     * also asks for.
     */
    public static void invalidateHud() {
        hudDirty = true;
    }

    public static int getButtonX() { return buttonX; }
    public static int getButtonY() { return buttonY; }
    public static int getButtonWidth() { return buttonWidth; }
    public static int getButtonHeight() { return buttonHeight; }
    public static int getButton2X() { return button2X; }
    /**
     * Buttons 2 and 3 reuse button 1's y, width and height; only x differs.
     */
    public static int getButton2Y() { return buttonY; }
    public static int getButton2Width() { return buttonWidth; }
    public static int getButton2Height() { return buttonHeight; }
    public static int getButton3X() { return button3X; }
    public static int getButton3Y() { return buttonY; }
    public static int getButton3Width() { return buttonWidth; }
    public static int getButton3Height() { return buttonHeight; }
    /**
     * The pause icon sits in the bottom-right corner of the 360 by 640 screen, placed from its
     * image size.
     */
    public static int getPauseX() { return 360 - getPauseWidth(); }
    public static int getPauseY() { return 640 - getPauseHeight(); }
    public static int getPauseWidth() { return pauseSprite.getWidth(); }
    public static int getPauseHeight() { return pauseSprite.getHeight(); }
    /**
     * Screen y where the HUD strip starts: 640 - 55 = 585 with the height loadHudAssets sets.
     */
    public static int getHudTop() { return 640 - hudHeight; }

    private static void loadHudAssets() {
        // Example of the layout below: hudHeight 55 and buttonHeight 45 give buttonY 540, and
        // three 120-pixel buttons at x 0, 120 and 240 fill the 360-pixel width just above the HUD.
        hudBackground = Sprite.load("/hud_bg.png");
        hudHeight = Game.isQuestMode() ? 55 : 55;
        pauseSprite = Sprite.load("/pause.png");
        hudIcons = Sprite.load("/hud_icons.png");
        // The icon strip is eight icons wide: icons 0 to 5 are flag icons, 6 is a key and 7 is a
        // potion.
        hudIconSize = hudIcons.getWidth() / 8;
        hudButton = Sprite.load("/hud_button.spr");
        hudButtonIcons = Sprite.load("/hud_button_icons.png");
        buttonWidth = 120;
        buttonHeight = 45;
        buttonY = 640 - hudHeight - buttonHeight;
        buttonX = 0;
        button2X = buttonWidth;
        button3X = 2 * buttonWidth;
    }

    private static void unloadHudAssets() {
        // Only the images are dropped; the layout values stay as loadHudAssets set them.
        hudBackground = null;
        hudButton = null;
        hudButtonIcons = null;
        pauseSprite = null;
        hudIcons = null;
    }

    private static void drawHud(com.ea.sdk.i graphics, boolean refresh) {
        graphics.d(0, 0, 360, 640);

        // In stage C the banner is drawn every frame, not only when the HUD is dirty. An empty
        // boss entry (-1) shows 0 out of 1.
        if (Game.isStageC()) {
            // The boss banner is drawn here on every call, before the dirty check that guards the
            // rest of the HUD.
            int bossHealth = 0;
            int bossMaxHealth = 1;
            if (SkirmishBattle.getEnemyType(SkirmishBattle.getBossIndex()) != -1) {
                bossHealth = SkirmishBattle.getEnemyHealth(SkirmishBattle.getBossIndex());
                bossMaxHealth = SkirmishBattle.getEnemyMaxHealth(SkirmishBattle.getBossIndex());
            }
            // The banner bar is 140 pixels wide, or 190 in the final stage.
            int bannerWidth = 140;
            if (Game.isFinalStage()) {
                bannerWidth = 190;
            }
            drawProgressBanner(graphics, bossHealth, bossMaxHealth, bannerWidth);
        }

        if (hudDirty || refresh) {
            // The button icon strip holds three equal slots; slot i goes on button i + 1, placed
            // at the button's horizontal centre and bottom edge. All three use button 2's y and
            // height, which come from the same shared fields.
            int buttonSlotWidth = hudButtonIcons.getWidth() / 3;
            MenuScene.drawFrameBox(graphics, hudButton, getButtonX(), getButtonY(), getButtonWidth(), getButtonHeight());
            hudButtonIcons.drawRaw(graphics, 0, 0, buttonSlotWidth, hudButtonIcons.getHeight(),
                getButtonX() + getButtonWidth() / 2, getButton2Y() + getButton2Height(), 33);
            MenuScene.drawFrameBox(graphics, hudButton, getButton2X(), getButton2Y(), getButton2Width(), getButton2Height());
            hudButtonIcons.drawRaw(graphics, buttonSlotWidth, 0, buttonSlotWidth, hudButtonIcons.getHeight(),
                getButton2X() + getButton2Width() / 2, getButton2Y() + getButton2Height(), 33);
            MenuScene.drawFrameBox(graphics, hudButton, getButton3X(), getButton3Y(), getButton3Width(), getButton3Height());
            hudButtonIcons.drawRaw(graphics, 2 * buttonSlotWidth, 0, buttonSlotWidth, hudButtonIcons.getHeight(),
                getButton3X() + getButton3Width() / 2, getButton2Y() + getButton2Height(), 33);

            graphics.d(0, 0, 360, 640);
            hudBackground.draw(graphics, 180, getHudTop(), 17);

            // With refresh set, only the buttons and HUD background are drawn. hudDirty is cleared
            // either way, so after a refresh-only draw the panel and pause icon appear only once
            // the HUD is marked dirty again.
            if (!refresh) {
                // Quest mode shows the full panel, alt mode the compact one, and any other mode
                // the classic status bar.
                if (Game.isQuestMode()) {
                    drawFullPanel(graphics);
                } else if (Game.isAltMode()) {
                    drawCompactPanel(graphics);
                } else {
                    drawStatusBar(graphics);
                }
                pauseSprite.draw(graphics, getPauseX(), getPauseY(), 20);
            }
            hudDirty = false;
        }
    }

    private static void drawStatusBar(com.ea.sdk.i graphics) {
        // Classic HUD: the hero's class label, health and score, then either the bonus-level timer
        // or the hero's flag icons, keys and potions.
        int heroSlot = SkirmishBattle.heroSlot();
        int hudTop = getHudTop();
        graphics.d(0, hudTop, 360, 640 - hudTop);
        MenuScene.drawLabelAt(graphics, 100, hudTop + 13, 1, 0, 153, SkirmishBattle.getUnitKind(heroSlot), 17);
        MenuScene.drawLabelAt(graphics, 63, hudTop + 24, 1, 0, 196, 0, 20);
        MenuScene.drawText(63, hudTop + 34, "" + SkirmishBattle.getUnitHealth(heroSlot), 1, 20);
        MenuScene.drawLabelAt(graphics, 108, hudTop + 24, 1, 0, 197, 0, 20);
        MenuScene.drawText(108, hudTop + 34, "" + Game.getScore(), 1, 20);
        if (Game.isBonusLevel()) {
            MenuScene.drawLabelAt(graphics, 150, hudTop + 24, 1, 0, 198, 0, 20);
            // Time left is shown divided by 40 and rounded up, never below 0: 41 shows 2, 40 shows
            // 1, and 0 or less shows 0.
            MenuScene.drawText(150, hudTop + 34, "" + MathUtil.max((Game.getTimeLeft() + 39) / 40, 0), 1, 20);
        } else {
            // Each of flag bits 0 to 5 that is set shows the icon with the same index, spaced one
            // icon width plus 1 apart from x 230.
            for (int bit = 0; bit < 6; bit++) {
                if ((SkirmishBattle.getUnitFlags(heroSlot) & 1 << bit) != 0) {
                    drawHudIcon(graphics, bit, 230 + bit * (hudIconSize + 1), hudTop + 13);
                }
            }
            // Keys sit above potions: keys at hudTop + 22 may fill up to 64 pixels, potions at
            // hudTop + 32 up to 50.
            drawPotionIcons(graphics, 230, hudTop + 32, 50);
            drawKeyIcons(graphics, 230, hudTop + 22, 64);
        }
    }

    private static void drawFullPanel(com.ea.sdk.i graphics) {
        // Quest panel: the hero's label, a 110-pixel health bar and potions on the left, and one
        // small row per other unit on the right.
        int hudTop = getHudTop();
        MenuScene.drawLabelAt(graphics, 64, hudTop + 13, 1, 0, 153, SkirmishBattle.getUnitKind(SkirmishBattle.heroSlot()), 20);
        drawProgressBar(graphics, SkirmishBattle.getUnitHealth(SkirmishBattle.heroSlot()), SkirmishBattle.getStatMaxHealth(SkirmishBattle.heroSlot()), 64, hudTop + 23, 110, 8);
        drawPotionIcons(graphics, 64, hudTop + 32, 110);
        // Rows for the other units start 15 below the HUD top and step down 9 pixels; the hero's
        // slot is skipped, so four units give three rows.
        int rowY = 15;
        for (int slot = 0; slot < SkirmishBattle.getUnitCount(); slot++) {
            if (slot != SkirmishBattle.heroSlot()) {
                MenuScene.drawLabelAt(graphics, 228, hudTop - 2 + rowY, 1, 0, 153, SkirmishBattle.getUnitKind(slot), 24);
                drawProgressBar(graphics, SkirmishBattle.getUnitHealth(slot), SkirmishBattle.getStatMaxHealth(slot), 230, hudTop + 0 + rowY, 50, 6);
                rowY += 9;
            }
        }
    }

    private static void drawCompactPanel(com.ea.sdk.i graphics) {
        // Alt-mode panel: hero label, 130-pixel health bar and potions, plus score and the
        // rounded-up time left as in drawStatusBar.
        int hudTop = getHudTop();
        MenuScene.drawLabelAt(graphics, 64, hudTop + 13, 1, 0, 153, SkirmishBattle.getUnitKind(SkirmishBattle.heroSlot()), 20);
        drawProgressBar(graphics, SkirmishBattle.getUnitHealth(SkirmishBattle.heroSlot()), SkirmishBattle.getStatMaxHealth(SkirmishBattle.heroSlot()), 64, hudTop + 23, 130, 8);
        drawPotionIcons(graphics, 64, hudTop + 32, 128);
        MenuScene.drawLabelAt(graphics, 209, hudTop + 13, 1, 0, 197, 0, 20);
        MenuScene.drawText(209, hudTop + 23, "" + Game.getScore(), 1, 20);
        MenuScene.drawLabelAt(graphics, 259, hudTop + 13, 1, 0, 198, 0, 20);
        MenuScene.drawText(259, hudTop + 23, "" + MathUtil.max((Game.getTimeLeft() + 39) / 40, 0), 1, 20);
    }

    private static void drawHudIcon(com.ea.sdk.i graphics, int iconIndex, int x, int y) {
        // The icon index picks a hudIconSize-wide column of hudIcons at the strip's full height.
        hudIcons.drawRaw(graphics, iconIndex * hudIconSize, 0, hudIconSize, hudIcons.getHeight(), x, y, 20);
    }

    private static void drawPotionIcons(com.ea.sdk.i graphics, int x, int y, int maxWidth) {
        // One icon per potion when they all fit in maxWidth, otherwise one icon followed by X and
        // the count. With 10-pixel icons and maxWidth 50, five potions show five icons and six
        // show one icon and X6; zero potions draw nothing.
        if (Game.getPotions() * hudIconSize <= maxWidth) {
            for (int i = 0; i < Game.getPotions(); i++) {
                drawHudIcon(graphics, 7, x + i * hudIconSize, y);
            }
        } else {
            drawHudIcon(graphics, 7, x, y);
            String label = "";
            MenuScene.drawText(x + hudIconSize, y + 2, "X" + Game.getPotions(), 1, 20);
        }
    }

    private static void drawKeyIcons(com.ea.sdk.i graphics, int x, int y, int maxWidth) {
        // This follows the same rule as drawPotionIcons, using icon 6 and one-pixel gaps.
        if (Game.getKeys() * hudIconSize <= maxWidth) {
            for (int i = 0; i < Game.getKeys(); i++) {
                drawHudIcon(graphics, 6, x + i * (hudIconSize + 1), y);
            }
        } else {
            drawHudIcon(graphics, 6, x, y);
            String label = "";
            MenuScene.drawText(x + hudIconSize, y + 2, "X" + Game.getKeys(), 1, 20);
        }
    }

    private static void drawProgressBanner(com.ea.sdk.i graphics, int value, int max, int width) {
        // The first rectangle spans the screen width at the bottom of the view, barHeight tall;
        // the label starts at barX and the 5-pixel bar 24 pixels right of it. Shift binds looser
        // than subtraction, so width 140 gives (336 - 140) >> 1 = 98 and the bar at 122.
        int barHeight = MenuScene.getItemHeight(1);
        int barY = getViewY() + getViewHeight() - barHeight;
        int barX = 336 - width >> 1;
        graphics.a(0);
        graphics.c(0, barY, 360, barHeight);
        MenuScene.drawLabelAt(graphics, barX, barY, 1, 0, 243, 0, 20);
        // The bar is centred in the row, (barHeight - 4) / 2 below barY.
        drawProgressBar(graphics, value, max, barX + 24, barY + (barHeight - 5 + 1) / 2, width, 5);
    }

    private static void drawProgressBar(com.ea.sdk.i graphics, int value, int max, int x, int y, int width, int height) {
        // The first call gets the rectangle width - 1 by height - 1 at x, y and the second a
        // rectangle one pixel in whose width is value scaled to width - 2. Example: value 30, max
        // 120 and width 110 give 30 * 108 / 120 = 27. max must not be 0; drawHud passes 1 when no
        // boss exists.
        graphics.a(16777215);
        graphics.b(x, y, width - 1, height - 1);
        graphics.a(16711680);
        graphics.c(x + 1, y + 1, value * (width - 2) / max, height - 2);
    }

    public static int getViewX() { return viewX; }
    public static int getViewY() { return viewY; }
    public static int getViewWidth() { return viewWidth; }
    public static int getViewHeight() { return viewHeight; }

    private static void applyClip(com.ea.sdk.i graphics) {
        // Passes the view rectangle to the graphics object; called before each drawing stage that
        // works inside the view.
        graphics.d(getViewX(), getViewY(), getViewWidth(), getViewHeight());
    }

    public static int getFocusTileX() { return focusTileX; }
    public static int getFocusTileY() { return focusTileY; }
    public static int getEdgeMarginX() { return edgeMarginX; }
    public static int getEdgeMarginY() { return edgeMarginY; }
    public static int getDrawTileLeft() { return drawTileLeft; }
    public static int getDrawTileRight() { return drawTileRight; }
    public static int getDrawTileTop() { return drawTileTop; }
    public static int getDrawTileBottom() { return drawTileBottom; }
    public static int getHeroTileLeft() { return heroTileLeft; }
    public static int getHeroTileRight() { return heroTileRight; }
    public static int getHeroTileTop() { return heroTileTop; }
    public static int getHeroTileBottom() { return heroTileBottom; }
    public static int getViewTilesWide() { return viewTilesWide; }
    public static int getViewTilesHigh() { return viewTilesHigh; }
    public static int getTilePixelSize() { return 16; }
    /**
     * Compares the boss's pose tick count with that pose's action tick in the dragon animation
     * set, slot 8, which is filled only when load step 25 runs in stage C's final stage outside
     * classic mode.
     */
    public static boolean isDragonPoseAtLimit() {
        return SkirmishBattle.getBossPoseTicks() == monsterSprites[8].getActionTick(SkirmishBattle.getBossPose());
    }
    /**
     * True once the pose's tick count reaches that pose's duration in the same animation set.
     */
    public static boolean isDragonPosePastThreshold() {
        return SkirmishBattle.getBossPoseTicks() >= monsterSprites[8].getDurationTicks(SkirmishBattle.getBossPose());
    }
    /**
     * The two frame checks repeat the pose tests using getBossFrameTicks and getBossFrameA.
     */
    public static boolean isDragonFrameAtLimit() {
        return SkirmishBattle.getBossFrameTicks() == monsterSprites[8].getActionTick(SkirmishBattle.getBossFrameA());
    }
    public static boolean isDragonFramePastThreshold() {
        return SkirmishBattle.getBossFrameTicks() >= monsterSprites[8].getDurationTicks(SkirmishBattle.getBossFrameA());
    }
    public static int getThemeIndex() { return themeIndex; }

    /**
     * Steps 25 to 28 leave the switch with break and load monsters after it, while every other
     * step returns. Any Exception or other Throwable sets GameScreen.waitFlag to 1 instead of
     * propagating.
     */
    public static void loadStep(int step) {
        try {
            switch (step) {
                case 18:
                    // Step 18 loads the HUD, then sizes the view 344 wide and as tall as the
                    // screen minus HUD, button row and 16; with 55 and 45 that is 524.
                    if (hasExtendedAssets()) {
                        loadHudAssets();
                    }
                    setViewSize(344, 640 - hudHeight - buttonHeight - 16);
                    return;
                case 20:
                    // Step 20 picks the theme, then loads wall, floor, object and door images and
                    // the background frames for the level's style.
                    if (Game.isQuestStyle()) {
                        if (Game.isQuestMode()) {
                            themeIndex = Game.getThemeId();
                            // Theme ids of 4 or more fall back to 0 in quest mode and alt mode
                            // always uses 0; in other quest-style modes themeIndex keeps its
                            // previous value.
                            if (themeIndex >= 4) {
                                themeIndex = 0;
                            }
                        } else if (Game.isAltMode()) {
                            themeIndex = 0;
                        }
                        if (hasExtendedAssets()) {
                            doorSprite = Sprite.load("/qdoors.png");
                            generatorSprites = Animation.load("qgenerators");
                            openDoorSprite = Sprite.load("/qdoorsopen.png");
                        }
                        // Stage A uses palette variants of shared sheets chosen by themeIndex;
                        // other stages load per-theme files plus river data and background frames.
                        if (Game.isStageA()) {
                            wallSprite = Sprite.loadPalette("/qcwalls.png", themeIndex);
                            floorSprite = Sprite.loadPalette("/qcfloor.png", themeIndex);
                            objectSprites = Animation.loadLayers("qobjectsc", themeIndex);
                            if (Game.isRunning()) {
                                activeSprite = Sprite.load("/qactive.png");
                            }
                        } else {
                            wallSprite = Sprite.load("/qwalls" + themeIndex + ".png");
                            floorSprite = Sprite.load("/qfloor" + themeIndex + ".png");
                            riverSprite = Sprite.load("/qriver" + themeIndex + ".png");
                            riverTileData = ResourceIndex.getBytes("/qriver" + themeIndex + ".bin");
                            // Theme 0 has six background frames, loaded as six palette variants of
                            // one image; other themes have a single frame.
                            ambientFrameCount = themeIndex == 0 ? 6 : 1;
                            ambientFrameIndex = 0;
                            ambientFrames = new Sprite[ambientFrameCount];
                            if (ambientFrameCount == 1) {
                                ambientFrames[0] = Sprite.load("/qbg" + themeIndex + ".png");
                            } else {
                                for (int i = 0; i < ambientFrameCount; i++) {
                                    ambientFrames[i] = Sprite.loadPalette("/qbg" + themeIndex + ".png", i);
                                }
                            }
                            objectSprites = Animation.load("qobjectsd");
                            if (Game.isRunning()) {
                                if (Game.isStageC()) {
                                    activeSprite = Sprite.load("/qactive.png");
                                } else {
                                    activeSprite = Sprite.load("/qpowerup.png");
                                }
                            }
                        }
                        if (hasExtendedAssets()) {
                            forceFieldSprites = Animation.load("qforcefield");
                            pickupSprites = Animation.load("qpickups");
                        }
                    } else {
                        // Classic style: walls are palette variant getWallVariant of the wall
                        // set's sheet; floor variant 0 loads the plain floor image and variant n
                        // loads palette n - 1.
                        wallSprite = Sprite.loadPalette("/walls" + Game.getWallSet() + ".png", Game.getWallVariant());
                        if (Game.getFloorVariant() == 0) {
                            floorSprite = Sprite.load("/floor" + Game.getFloorSet() + ".png");
                        } else {
                            floorSprite = Sprite.loadPalette("/floor" + Game.getFloorSet() + ".png",
                                Game.getFloorVariant() - 1);
                        }
                        // Needs wallPaletteIds from loadTables; a null table throws here, and the
                        // catch below turns that into GameScreen.waitFlag = 1.
                        byte paletteId = wallPaletteIds[Game.getWallSet()][Game.getWallVariant()];
                        dragonWallSpriteA = Sprite.loadPalette("/dwall.png", paletteId);
                        dragonWallSpriteB = Sprite.loadPalette("/dwall.png", paletteId + 1);
                        if (hasExtendedAssets()) {
                            doorSprite = Sprite.load("/doors.png");
                            pickupSprites = Animation.load("pickups");
                            generatorSprites = Animation.load("generators");
                        }
                        objectSprites = Animation.load("levelfixtures");
                    }
                    if (hasExtendedAssets()) {
                        shadowSprite = Sprite.load("/shadows.png");
                    }
                    // Door images are 24 pixels in quest style and 32 otherwise.
                    doorSize = Game.isQuestStyle() ? 24 : 32;
                    // Margins are half the view size in the finer unit plus 64: 344 pixels gives
                    // 1376 / 2 + 64 = 752.
                    edgeMarginX = pixelToTileX(viewWidth) / 2 + 64;
                    edgeMarginY = pixelToTileY(viewHeight) / 2 + 64;
                    viewTilesWide = viewWidth / 16 + 2;
                    viewTilesHigh = viewHeight / 16 + 2;
                    // These products are read by updateViewport, pixelToScreenX and pixelToScreenY
                    // for clamping and wrapping, using the map size Game reports at this step.
                    mapPixelWidth = Game.getMapWidth() * 16;
                    mapPixelHeight = Game.getMapHeight() * 16;
                    return;
                case 22:
                    // Step 22 loads the projectile light plus three frames each of the area light
                    // and the four wall-light strips, only while the game runs with extended
                    // assets.
                    if (Game.isRunning() && hasExtendedAssets()) {
                        lightSprite = Sprite.load("/light_s.png");
                        lightSprites = new Sprite[3];
                        wallLightTop = new Sprite[3];
                        wallLightBottom = new Sprite[3];
                        wallLightLeft = new Sprite[3];
                        wallLightRight = new Sprite[3];
                        for (int i = 0; i < 3; i++) {
                            lightSprites[i] = Sprite.load("/light_l" + i + ".png");
                            wallLightTop[i] = Sprite.load("/qlight_wall_t" + i + ".png");
                            wallLightBottom[i] = Sprite.load("/qlight_wall_b" + i + ".png");
                            wallLightLeft[i] = Sprite.load("/qlight_wall_l" + i + ".png");
                            wallLightRight[i] = Sprite.load("/qlight_wall_r" + i + ".png");
                        }
                    }
                    return;
                case 23:
                    // buildWallTables reads lightSprites[0], so step 22 must have loaded the light
                    // frames first.
                    if (Game.isRunning()) {
                        buildWallTables();
                    }
                    return;
                case 25:
                    if (hasExtendedAssets()) {
                        // Step 25 allocates nine monster slots, then leaves the switch to load its
                        // share of monsters below; without extended assets the array already held
                        // is kept.
                        monsterSprites = new Animation[9];
                    }
                    break;
                case 26:
                case 27:
                case 28:
                    break;
                case 29:
                    if (hasExtendedAssets()) {
                        heroSprites = new Animation[4];
                        projectileSprites = new Animation[9];
                    }
                    // fall through: step 29 also loads the first half of the sprites below
                case 30:
                    // Quest style: heroes and projectiles 0 to 2 and 4 load at step 29,
                    // projectiles 3 and 5 to 7 at step 30, and slot 8 is loaded with themeIndex
                    // layers on each of the two steps.
                    if (Game.isQuestStyle()) {
                        if (hasExtendedAssets()) {
                            if (step == 29) {
                                heroSprites[0] = Animation.load("qelf");
                                heroSprites[1] = Animation.load("qvalkyrie");
                            }
                            if (step == 29) {
                                heroSprites[2] = Animation.load("qwarrior");
                                heroSprites[3] = Animation.load("qwizard");
                            }
                        }
                        projectileSprites[8] = Animation.loadLayers("qgroundattack", themeIndex);
                        if (hasExtendedAssets()) {
                            if (step == 29) {
                                projectileSprites[4] = Animation.loadLayers("rock", 1);
                                projectileSprites[0] = Animation.load("arrow");
                                projectileSprites[1] = Animation.load("sword");
                                projectileSprites[2] = Animation.load("qaxe");
                            }
                            if (step == 30) {
                                projectileSprites[3] = Animation.load("fireball");
                                projectileSprites[5] = Animation.load("projectilehit");
                                projectileSprites[6] = Animation.load("qbomb");
                                projectileSprites[7] = Animation.load("qexplosion");
                                return;
                            }
                        }
                        return;
                    }
                    if (hasExtendedAssets()) {
                        if (step == 29) {
                            // In the classic game, only the current hero's class and its weapon are
                            // loaded. Class 3 loads no weapon here, but slot 3 is filled with the
                            // fireball at step 30.
                            switch (SkirmishBattle.getUnitKind(SkirmishBattle.heroSlot())) {
                                case 0:
                                    heroSprites[0] = Animation.load("elf");
                                    projectileSprites[0] = Animation.load("arrow");
                                    break;
                                case 1:
                                    heroSprites[1] = Animation.load("valkyrie");
                                    projectileSprites[1] = Animation.load("sword");
                                    break;
                                case 2:
                                    heroSprites[2] = Animation.load("warrior");
                                    projectileSprites[2] = Animation.load("axe");
                                    break;
                                case 3:
                                    heroSprites[3] = Animation.load("wizard");
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (step == 30) {
                            projectileSprites[3] = Animation.load("fireball");
                            projectileSprites[4] = Animation.load("rock");
                            projectileSprites[5] = Animation.load("projectilehit");
                            return;
                        }
                    }
                    return;
                case 31:
                    // Step 31 sets up the next render's full-screen pass and recomputes viewX and
                    // viewY from the current view size and HUD layout.
                    redrawAll = true;
                    setViewSize(viewWidth, viewHeight);
                    onLevelStart();
                    return;
                default:
                    return;
            }
            // steps 25-28 load the monster sprites
            if (Game.isClassicMode()) {
                if (hasExtendedAssets()) {
                    if (step == 25) {
                        monsterSprites[0] = Animation.loadAll("ghost");
                        monsterSprites[1] = Animation.loadAll("grunt");
                    }
                    if (step == 26) {
                        monsterSprites[2] = Animation.loadAll("lobber");
                        monsterSprites[3] = Animation.loadAll("demon");
                    }
                    if (step == 27) {
                        monsterSprites[4] = Animation.loadMasked("wizard", 7);
                        monsterSprites[5] = Animation.load("death");
                    }
                    if (step == 28) {
                        monsterSprites[6] = Animation.load("thief");
                    }
                }
            } else {
                // Stage C loads its boss at step 25 even without extended assets: the dragon into
                // slot 8 in the final stage, otherwise slot 7 with the theme's layers. drawMonster
                // sends type 8 to drawDragon.
                if (step == 25 && Game.isStageC()) {
                    if (Game.isFinalStage()) {
                        monsterSprites[8] = Animation.load("qdragon");
                    } else {
                        monsterSprites[7] = Animation.loadLayers("qdk", Game.getThemeId());
                    }
                }
                if (hasExtendedAssets()) {
                    if (step == 26) {
                        monsterSprites[0] = Animation.loadAll("qghost");
                    }
                    if (step == 27) {
                        monsterSprites[1] = Animation.loadAll("qgrunt");
                    }
                    // With Game.hasFewMonsters, demons, lobbers and wizards are not loaded, so
                    // slots 2, 3 and 4 stay null from the allocation at step 25.
                    if (!Game.hasFewMonsters()) {
                        if (step == 27) {
                            monsterSprites[3] = Animation.loadAll("qdemon");
                        }
                        if (step == 28) {
                            monsterSprites[2] = Animation.loadAll("qlobber");
                            monsterSprites[4] = Animation.loadMasked("qwizard", 7);
                        }
                    }
                }
            }
        } catch (Exception e) {
            GameScreen.waitFlag = 1;
        } catch (Throwable e) {
            GameScreen.waitFlag = 1;
        }
    }

    private static void setViewSize(int width, int height) {
        // The view is centred on the 360-pixel width and vertically in the space above HUD and
        // button row; shift binds looser than subtraction. Example: 344 by 524 with 55 and 45
        // gives viewX 8 and viewY (640 - 55 - 45 - 524) >> 1 = 8.
        viewWidth = width;
        viewHeight = height;
        viewX = 360 - viewWidth >> 1;
        viewY = 640 - hudHeight - buttonHeight - viewHeight >> 1;
    }

    public static void unloadLevel() {
        // With extended assets the hero, monster and projectile arrays are released entry by entry
        // and set to null, so the slot 7, 8 and projectile 8 checks below only act when extended
        // assets are off and the arrays remain.
        if (hasExtendedAssets()) {
            doorSprite = null;
            pickupSprites = null;
            generatorSprites = null;
            shadowSprite = null;
            releaseAnimations(heroSprites);
            heroSprites = null;
            releaseAnimations(monsterSprites);
            monsterSprites = null;
            releaseAnimations(projectileSprites);
            projectileSprites = null;
            unloadHudAssets();
            forceFieldSprites = null;
            openDoorSprite = null;
            if (Game.isRunning()) {
                lightSprite = null;
                releaseSprites(lightSprites);
                releaseSprites(wallLightTop);
                releaseSprites(wallLightBottom);
                releaseSprites(wallLightLeft);
                releaseSprites(wallLightRight);
                lightSprites = null;
                wallLightTop = null;
                wallLightBottom = null;
                wallLightLeft = null;
                wallLightRight = null;
            }
        }
        // Light tables and the marker image exist only when loaded while running, so they are
        // dropped under the same test.
        if (Game.isRunning()) {
            activeSprite = null;
            wallBlocks = null;
            horizontalWallSegments = null;
            verticalWallSegments = null;
        }
        wallSprite = null;
        floorSprite = null;
        dragonWallSpriteA = null;
        dragonWallSpriteB = null;
        objectSprites = null;
        if (monsterSprites != null) {
            if (monsterSprites[7] != null) {
                monsterSprites[7].release();
                monsterSprites[7] = null;
            }
            if (monsterSprites[8] != null) {
                monsterSprites[8].release();
                monsterSprites[8] = null;
            }
        }
        if (projectileSprites != null && projectileSprites[8] != null) {
            projectileSprites[8].release();
            projectileSprites[8] = null;
        }
        riverSprite = null;
        riverTileData = null;
        releaseSprites(ambientFrames);
        ambientFrames = null;
    }

    public static boolean isTileColumnVisible(int tileX) {
        // A column is visible inside drawTileLeft to drawTileRight or, when the view spans the
        // wrapped seam (left greater than right), on either side of it. Example on a 64-tile map
        // with left 60 and right 3: columns 62 and 1 are visible, 10 is not.
        return (tileX >= getDrawTileLeft() && tileX <= getDrawTileRight())
            || (Game.isWrapX() && getDrawTileLeft() > getDrawTileRight()
            && (tileX >= getDrawTileLeft() || tileX <= getDrawTileRight()));
    }

    public static boolean isTileRowVisible(int tileY) {
        return (tileY >= getDrawTileTop() && tileY <= getDrawTileBottom())
            || (Game.isWrapY() && getDrawTileTop() > getDrawTileBottom()
            && (tileY >= getDrawTileTop() || tileY <= getDrawTileBottom()));
    }

    public static boolean isTileVisible(int tileX, int tileY) {
        return isTileColumnVisible(tileX) && isTileRowVisible(tileY);
    }

    public static boolean isNearHeroColumn(int tileX) {
        // Same test against the 15-tile box around the hero set by updateViewport.
        return (tileX >= getHeroTileLeft() && tileX <= getHeroTileRight())
            || (Game.isWrapX() && getHeroTileLeft() > getHeroTileRight()
            && (tileX >= getHeroTileLeft() || tileX <= getHeroTileRight()));
    }

    public static boolean isNearHeroRow(int tileY) {
        return (tileY >= getHeroTileTop() && tileY <= getHeroTileBottom())
            || (Game.isWrapY() && getHeroTileTop() > getHeroTileBottom()
            && (tileY >= getHeroTileTop() || tileY <= getHeroTileBottom()));
    }

    public static boolean isNearHero(int tileX, int tileY) {
        return isNearHeroColumn(tileX) && isNearHeroRow(tileY);
    }

    public static boolean isProjectileAtLimit(int type, int value) {
        // Type -1 marks no projectile and returns false; otherwise value is compared with the
        // action tick of the type's variant in its sprite slot.
        if (type != -1) {
            return value == projectileSprites[getProjectileSlot(type)].getActionTick(getProjectileVariant(type));
        } else {
            return false;
        }
    }

    public static boolean isProjectilePastThreshold(int type, int value) {
        // The type must map to a loaded projectile slot, since the slot is read directly.
        return value >= projectileSprites[getProjectileSlot(type)].getDurationTicks(getProjectileVariant(type));
    }

    /**
     * Light band is the coordinate sum divided by 64 and serves as the light's index when its
     * flicker frame is chosen: a light at 100, 60 is band 2.
     */
    private static int getLightBand(int pixelX, int pixelY) { return (pixelX + pixelY) / 64; }

    private static int getMapOffsetX() {
        // Shift that keeps the focus at the view centre when viewMapLeft was clamped at the map's
        // left edge. Example: focusX 100 and viewWidth 344 clamp viewMapLeft from -72 to 0, giving
        // 172 - 100 = 72, so the map is drawn 72 pixels right; unclamped it gives 0. Wrapping axes
        // never clamp and return 0.
        if (!Game.isWrapX()) {
            return (viewWidth >> 1) - (focusX - viewMapLeft);
        }
        return 0;
    }

    private static int getMapOffsetY() {
        // Vertical counterpart of getMapOffsetX.
        if (!Game.isWrapY()) {
            return (viewHeight >> 1) - (focusY - viewMapTop);
        }
        return 0;
    }

    private static void buildWallTables() {
        // For each light-source tile, marks the floor cells the light reaches and covers them with
        // rectangles, and outside stage A also collects lit wall runs as strips; results go into
        // the three fixed tables drawWallLights reads.
        if (Game.isRunning()) {
            wallBlockCount = 0;
            horizontalWallCount = 0;
            verticalWallCount = 0;

            // Reach is half the width of the first light frame, in pixels and in whole tiles; a
            // 160-pixel frame gives 80 and 5, so each light examines up to an 11 by 11 tile
            // square.
            int halfLight = lightSprites[0].getWidth() / 2;
            int halfTiles = halfLight / 16;

            // Tables hold 255 rows; the collectors stop storing new entries once a table is full.
            wallBlocks = new int[255][7];
            horizontalWallSegments = new int[255][5];
            verticalWallSegments = new int[255][5];

            for (int tileY = 0; tileY < Game.getMapHeight(); tileY++) {
                for (int tileX = 0; tileX < Game.getMapWidth(); tileX++) {
                    // Only tiles whose object is a light source act as lights.
                    if (Game.isLightSource(Game.getTileCode(tileX, tileY))) {
                        int pixelX = tileToPixelX(Game.pixelFromTileX(tileX));
                        int pixelY = tileToPixelY(Game.pixelFromTileY(tileY));
                        // The square is cut at the map edges and does not wrap, so lights near an
                        // edge use only part of their mask cells.
                        int minY = MathUtil.max(tileY - halfTiles, 0);
                        int maxY = MathUtil.min(tileY + halfTiles, Game.getMapHeight() - 1);
                        int minX = MathUtil.max(tileX - halfTiles, 0);
                        int maxX = MathUtil.min(tileX + halfTiles, Game.getMapWidth() - 1);
                        collectWallBlocks(pixelX, pixelY, minX, maxX, minY, maxY,
                            buildShadowMask(pixelX, pixelY, tileX, tileY, minX, maxX, minY, maxY, halfLight, halfTiles));
                        if (!Game.isStageA()) {
                            collectWallSegments(pixelX, pixelY, halfLight, minX, maxX, minY, maxY,
                                buildDirectionalShadowMask(pixelX, pixelY, tileX, tileY, minX, maxX, minY, maxY, halfLight, halfTiles, true),
                                buildDirectionalShadowMask(pixelX, pixelY, tileX, tileY, minX, maxX, minY, maxY, halfLight, halfTiles, false));
                        }
                    }
                }
            }

            // Unfilled rows are set to null after the scan.
            for (int i = wallBlockCount; i < 255; i++) {
                wallBlocks[i] = null;
            }
            for (int i = horizontalWallCount; i < 255; i++) {
                horizontalWallSegments[i] = null;
            }
            for (int i = verticalWallCount; i < 255; i++) {
                verticalWallSegments[i] = null;
            }
        }
    }

    private static boolean hasExtendedAssets() {
        // True in every GameScreen state except 9; the load and unload work guarded by it is
        // skipped in state 9.
        return GameScreen.getState() != 9;
    }

    static void releaseSprites(Sprite[] sprites) {
        // Releases each non-null sprite and clears every slot; a null array is allowed and does
        // nothing, and the array itself stays allocated.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
            sprites[i] = null;
        }
    }

    static void releaseAnimations(Animation[] animations) {
        // Same as releaseSprites, for animations.
        for (int i = 0; animations != null && i < animations.length; i++) {
            if (animations[i] != null) {
                animations[i].release();
            }
            animations[i] = null;
        }
    }

    private static int getFrameX(int index, int size, Sprite sprite) {
        // Frames are laid out left to right, then top to bottom, in size-pixel cells. Example:
        // with 16-pixel cells in a 128-pixel sheet, frame 19 is at x 304 % 128 = 48 and y 16 *
        // (304 / 128) = 32.
        return size * index % sprite.getWidth();
    }

    private static int getFrameY(int index, int size, Sprite sprite) {
        return size * (size * index / sprite.getWidth());
    }

    /**
     * Finer unit to pixels: multiply by 16 and shift right 6, which divides by 4 rounding down, so
     * 640 gives 160 and -1 gives -1.
     */
    public static int tileToPixelX(int tile) { return tile * 16 >> 6; }
    public static int tileToPixelY(int tile) { return tile * 16 >> 6; }
    public static int tileToScreenX(int tile) { return pixelToScreenX(tileToPixelX(tile)); }
    public static int tileToScreenY(int tile) { return pixelToScreenY(tileToPixelY(tile)); }
    /**
     * Pixels to the finer unit: multiply by 4, so 160 gives 640.
     */
    public static int pixelToTileX(int pixel) { return (pixel << 6) / 16; }
    public static int pixelToTileY(int pixel) { return (pixel << 6) / 16; }
    public static int pixelToScreenX(int pixel) {
        // When the view spans the wrapped seam and the pixel lies in the part past it (below
        // viewMapRight), a map width is added so it lands right of the seam. Example: 1024-pixel
        // map, viewMapLeft 900 and viewMapRight 220: pixel 50 goes to viewX + 174 and pixel 950 to
        // viewX + 50.
        if (Game.isWrapX() && viewMapLeft > viewMapRight && pixel < viewMapRight) {
            return pixel + mapPixelWidth + viewX - viewMapLeft;
        }
        return pixel + viewX - viewMapLeft + getMapOffsetX();
    }

    public static int pixelToScreenY(int pixel) {
        // Vertical counterpart of pixelToScreenX, using map height and the top and bottom bounds.
        if (Game.isWrapY() && viewMapTop > viewMapBottom && pixel < viewMapBottom) {
            return pixel + mapPixelHeight + viewY - viewMapTop;
        }
        return pixel + viewY - viewMapTop + getMapOffsetY();
    }

    private static void drawTileShadow(com.ea.sdk.i graphics, int screenX, int screenY, int tileX, int tileY) {
        int shading = Game.getTileShading(tileX, tileY);
        // Shading value 6 draws nothing; any other value picks that 16-pixel frame of the shadow
        // sheet.
        if (shading != 6) {
            shadowSprite.drawRaw(graphics, getFrameX(shading, 16, shadowSprite), getFrameY(shading, 16, shadowSprite), 16, 16,
                screenX, screenY, 20);
        }
    }

    public static boolean isHeroAtLimit(int slot) {
        // Compares the unit's animation ticks with the action tick of its current animation in its
        // hero sprite set, so heroSprites must hold the unit's kind.
        return SkirmishBattle.getUnitAnimTicks(slot) == heroSprites[SkirmishBattle.getUnitKind(slot)].getActionTick(SkirmishBattle.getUnitAnim(slot));
    }

    public static boolean isHeroPastThreshold(int slot) {
        return SkirmishBattle.getUnitAnimTicks(slot) >= heroSprites[SkirmishBattle.getUnitKind(slot)].getDurationTicks(SkirmishBattle.getUnitAnim(slot));
    }

    private static void drawHero(com.ea.sdk.i graphics, int slot) {
        // While charging, heroes are drawn only on even frameCounter values, so they blink every
        // other tick.
        if (!Game.isCharging() || (frameCounter & 1) == 0) {
            int screenX = tileToScreenX(SkirmishBattle.getUnitCurX(slot));
            int screenY = tileToScreenY(SkirmishBattle.getUnitCurY(slot));
            if (Game.isQuestStyle()) {
                // In quest style, heroes shift 4 pixels left and 4 down, and drawHeroMarker uses the
                // same offset.
                screenX -= 4;
                screenY += 4;
            }
            heroSprites[SkirmishBattle.getUnitKind(slot)].draw(graphics, screenX, screenY,
                SkirmishBattle.getUnitAnim(slot), SkirmishBattle.getUnitAnimTicks(slot), SkirmishBattle.getUnitDirection(slot), 0);
        }
    }

    private static void drawHeroMarker(com.ea.sdk.i graphics) {
        // The marker shows in stages A and C, and in stage B only while charging.
        boolean showA = Game.isStageA() || Game.isStageC();
        boolean charging = Game.isStageB() && Game.isCharging();
        if (showA || charging) {
            // Placed with the same 4-pixel shift as quest-style heroes.
            int heroX = tileToScreenX(SkirmishBattle.getUnitCurX(SkirmishBattle.heroSlot())) - 4;
            int heroY = tileToScreenY(SkirmishBattle.getUnitCurY(SkirmishBattle.heroSlot())) + 4;
            if (Game.isRunning()) {
                activeSprite.draw(graphics, heroX, heroY, 3);
            } else {
                graphics.a(charging ? 10554637 : 10554637);
                // Without the marker image the radius is three quarters of 16, that is 12, so the
                // box passed is 24 square around the hero point.
                int radius = getTilePixelSize() * 3 >> 2;
                graphics.a(heroX - radius, heroY - radius, radius << 1, radius << 1, 0, 360);
            }
        }
    }

    private static void drawMonsters(com.ea.sdk.i graphics) {
        for (int index = 0; index < SkirmishBattle.getActiveEnemyCount(); index++) {
            int unit = SkirmishBattle.getActiveEnemy(index);
            // Dead entries are skipped.
            if (SkirmishBattle.isEnemyAlive(unit) && (!Game.isStageC() || unit != SkirmishBattle.getBossIndex())) {
                drawMonster(graphics, unit);
            }
        }
    }

    private static void drawMonster(com.ea.sdk.i graphics, int unit) {
        // Type 8 goes to drawDragon; type -1 and enemies for which isEnemyHittable is false are
        // not drawn. The enemy's rank is passed as the last draw argument.
        int entryType = SkirmishBattle.getEnemyType(unit);
        if (entryType == 8) {
            drawDragon(graphics, unit);
        } else if (entryType != -1 && SkirmishBattle.isEnemyHittable(unit)) {
            int screenX = tileToScreenX(SkirmishBattle.getEnemyX(unit));
            int screenY = tileToScreenY(SkirmishBattle.getEnemyY(unit));
            monsterSprites[entryType].draw(graphics, screenX, screenY,
                SkirmishBattle.getEnemyAnim(unit), SkirmishBattle.getEnemyAnimTicks(unit), SkirmishBattle.getEnemyDirection(unit), SkirmishBattle.getEnemyRank(unit));
        }
    }

    private static void drawDragon(com.ea.sdk.i graphics, int unit) {
        // Drawn in this order, each over the last: body animation 0, animation 1 at the
        // dragonShadow offset, the two frame animations, seven segments, then the head pose at its
        // own position and facing.
        int screenX = tileToScreenX(SkirmishBattle.getEnemyX(unit));
        int screenY = tileToScreenY(SkirmishBattle.getEnemyY(unit));
        int direction = SkirmishBattle.getEnemyDirection(unit);
        Animation dragonSprite = monsterSprites[8];

        dragonSprite.draw(graphics, screenX, screenY, 0, SkirmishBattle.getEnemyAnimTicks(unit), direction);
        dragonSprite.draw(graphics, screenX + dragonShadowDx, screenY + dragonShadowDy, 1, SkirmishBattle.getBossTicks(), direction);
        dragonSprite.draw(graphics, screenX, screenY, SkirmishBattle.getBossFrameA(), SkirmishBattle.getBossFrameTicks(), direction);
        dragonSprite.draw(graphics, screenX, screenY, SkirmishBattle.getBossFrameB(), SkirmishBattle.getBossFrameTicks(), direction);

        // Each segment sits at its own position from getBossSegmentX and getBossSegmentY and uses
        // animation 2 with the body's ticks.
        for (int i = 0; i < 7; i++) {
            dragonSprite.draw(graphics, tileToScreenX(SkirmishBattle.getBossSegmentX(i)), tileToScreenY(SkirmishBattle.getBossSegmentY(i)),
                2, SkirmishBattle.getEnemyAnimTicks(unit), direction);
        }

        dragonSprite.draw(graphics, tileToScreenX(SkirmishBattle.getBossHeadX()), tileToScreenY(SkirmishBattle.getBossHeadY()),
            SkirmishBattle.getBossPose(), SkirmishBattle.getBossPoseTicks(), SkirmishBattle.getBossFacing());
        // Pose 5 also draws animation 6 on top.
        if (SkirmishBattle.getBossPose() == 5) {
            dragonSprite.draw(graphics, tileToScreenX(SkirmishBattle.getBossHeadX()), tileToScreenY(SkirmishBattle.getBossHeadY()), 6,
                SkirmishBattle.getBossPoseTicks(), SkirmishBattle.getBossFacing());
        }
    }

    /**
     * Each projectile passes the onTop test in exactly one of the two calls. The onTop=false call
     * draws those whose isSlamShot is true, before monsters and heroes.
     */
    private static void drawProjectiles(com.ea.sdk.i graphics, boolean onTop) {
        // Twelve player shots then twenty enemy shots, so enemy shots draw over player shots in
        // the same pass.
        for (int i = 0; i < 12; i++) {
            drawProjectile(graphics, SkirmishBattle.getPlayerShot(i), onTop);
        }
        for (int i = 0; i < 20; i++) {
            drawProjectile(graphics, SkirmishBattle.getEnemyShot(i), onTop);
        }
    }

    private static void drawProjectile(com.ea.sdk.i graphics, int[] projectile, boolean onTop) {
        // Inactive shots are skipped; comparing onTop with isSlamShot picks the pass each shot
        // belongs to.
        if (SkirmishBattle.isShotActive(projectile) && onTop != SkirmishBattle.isSlamShot(projectile)) {
            int type = SkirmishBattle.getShotType(projectile);
            int slot = getProjectileSlot(type);
            int variant = getProjectileVariant(type);
            int frame = SkirmishBattle.getShotTicks(projectile);
            int flags = getSpriteFlagsOf(type);
            boolean lit = false;
            // Types 3 and 11 to 13 get the light image under them while running; types 4 and 6
            // take their frame from flight progress instead of their tick count.
            switch (type) {
                case 3:
                case 11:
                case 12:
                case 13:
                    lit = true;
                    break;
                case 4:
                case 6:
                    frame = getObjectFrame(slot,
                        Game.deltaX(SkirmishBattle.getShotTargetX(projectile), SkirmishBattle.getShotX(projectile)),
                        Game.deltaY(SkirmishBattle.getShotTargetY(projectile), SkirmishBattle.getShotY(projectile)),
                        Game.deltaX(SkirmishBattle.getShotTargetX(projectile),
                            SkirmishBattle.getEnemyX(SkirmishBattle.getShotEnemyOwner(projectile))),
                        Game.deltaY(SkirmishBattle.getShotTargetY(projectile),
                            SkirmishBattle.getEnemyY(SkirmishBattle.getShotEnemyOwner(projectile))));
                    break;
                default:
                    break;
            }
            if (lit && Game.isRunning()) {
                lightSprite.draw(graphics, tileToScreenX(SkirmishBattle.getShotX(projectile)),
                    tileToScreenY(SkirmishBattle.getShotY(projectile)), 3);
            }
            // The final argument comes from getSpriteFlagsOf.
            projectileSprites[slot].draw(graphics, tileToScreenX(SkirmishBattle.getShotX(projectile)),
                tileToScreenY(SkirmishBattle.getShotY(projectile)), variant, frame,
                SkirmishBattle.getShotDirection(projectile), flags);
        }
    }

    // Picks the frame from how much of the throw distance is left on the longer axis.
    private static int getObjectFrame(int type, int remainingX, int remainingY, int totalX, int totalY) {
        // Example: totalX 100, remainingX 40 and a 10-tick animation give (100 - 40) * 10 / 100 =
        // 6. The result is clamped to 0 to duration - 1, and when both totals are 0 the frame
        // stays 0; the x branch runs only when |totalX| is larger, so it never divides by 0.
        int projSlot = getProjectileSlot(type);
        int variant = getProjectileVariant(type);
        int frame = 0;
        if (MathUtil.abs(totalX) > MathUtil.abs(totalY)) {
            frame = (totalX - remainingX) * projectileSprites[projSlot].getDurationTicks(variant) / totalX;
        } else if (totalY != 0) {
            frame = (totalY - remainingY) * projectileSprites[projSlot].getDurationTicks(variant) / totalY;
        }
        return MathUtil.clamp(frame, 0, projectileSprites[projSlot].getDurationTicks(variant) - 1);
    }

    private static boolean[][] buildShadowMask(int lightPixelX, int lightPixelY, int lightTileX, int lightTileY,
                                               int minX, int maxX, int minY, int maxY, int radiusPx, int radiusTiles) {
        // Marks floor cells in the light's square that the light reaches along an L-shaped path
        // through non-solid tiles, trying row first and column first. Cells are indexed from minX
        // and minY, and the array is sized for the full square.
        boolean[][] mask = new boolean[radiusTiles * 2 + 1][radiusTiles * 2 + 1];
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int tile = Game.getTile(x, y);
                if (Game.isFloorTile(tile) || Game.isFloorType(tile)) {
                    mask[y - minY][x - minX] = isClearXFirst(lightTileX, lightTileY, x, y)
                        || isClearYFirst(lightTileX, lightTileY, x, y);
                }
            }
        }
        return mask;
    }

    private static boolean isClearXFirst(int x0, int y0, int x1, int y1) {
        // Walks from the light along its row to x1, then down column x1 to y1, stopping at the
        // first solid tile. The target tile itself is never tested, so a wall cell given as target
        // is not blocked by itself.
        boolean clear = true;
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int x = x0;
        for (; x != x1 && clear; x += stepX) {
            clear &= !Game.isSolidTile(Game.getTile(x, y0));
        }
        int y = y0;
        for (; y != y1 && clear; y += stepY) {
            clear &= !Game.isSolidTile(Game.getTile(x1, y));
        }
        return clear;
    }

    private static boolean isClearYFirst(int x0, int y0, int x1, int y1) {
        // Same test walking the column first and the row second.
        boolean clear = true;
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int y = y0;
        for (; y != y1 && clear; y += stepY) {
            clear &= !Game.isSolidTile(Game.getTile(x0, y));
        }
        int x = x0;
        for (; x != x1 && clear; x += stepX) {
            clear &= !Game.isSolidTile(Game.getTile(x, y1));
        }
        return clear;
    }

    private static void collectWallBlocks(int pixelX, int pixelY, int minX, int maxX, int minY, int maxY, boolean[][] mask) {
        // Covers the marked cells with rectangles greedily: from each remaining marked cell in row
        // order it extends right while cells are marked, then down while the whole width is
        // marked, clearing covered cells so none is used twice. Marks at (0,0), (1,0), (0,1),
        // (1,1) and (2,1) give a 2 by 2 block, then 1 by 1 at (2,1).
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (mask[y - minY][x - minX]) {
                    mask[y - minY][x - minX] = false;
                    int runW = 1;
                    int runH = 1;
                    for (int scanX = x + 1; scanX <= maxX && mask[y - minY][scanX - minX]; scanX++) {
                        mask[y - minY][scanX - minX] = false;
                        runW++;
                    }
                    for (int scanY = y + 1; scanY <= maxY; scanY++) {
                        int rowFull = 1;
                        for (int cx = x; cx < x + runW; cx++) {
                            if (!mask[scanY - minY][cx - minX]) {
                                rowFull = 0;
                                break;
                            }
                        }
                        if (rowFull == 0) {
                            break;
                        }
                        for (int cx = x; cx < x + runW; cx++) {
                            mask[scanY - minY][cx - minX] = false;
                        }
                        runH++;
                    }
                    // Once the table is full the cells are still cleared but no row is stored.
                    if (wallBlockCount < 255) {
                        // Stored x and y are Game.pixelFromTileX and pixelFromTileY divided by 4,
                        // minus 8; width and height are the run in tiles times 16.
                        wallBlocks[wallBlockCount][0] = tileToPixelX(Game.pixelFromTileX(x)) - 8;
                        wallBlocks[wallBlockCount][1] = tileToPixelY(Game.pixelFromTileY(y)) - 8;
                        wallBlocks[wallBlockCount][2] = runW * 16;
                        wallBlocks[wallBlockCount][3] = runH * 16;
                        wallBlocks[wallBlockCount][4] = pixelX;
                        wallBlocks[wallBlockCount][5] = pixelY;
                        wallBlocks[wallBlockCount][6] = getLightBand(pixelX, pixelY);
                        wallBlockCount++;
                    }
                }
            }
        }
        boolean[][] unusedMask = null;
    }

    private static boolean[][] buildDirectionalShadowMask(int lightPixelX, int lightPixelY, int lightTileX, int lightTileY,
                                                          int minX, int maxX, int minY, int maxY, int radiusPx, int radiusTiles, boolean xFirst) {
        // Marks solid cells, chosen by tile code, for which a path from the light reaches the cell
        // or, for codes 8 to 11, a neighbouring check cell. The xFirst mask feeds the horizontal
        // strips and the other the vertical ones.
        boolean[][] mask = new boolean[radiusTiles * 2 + 1][radiusTiles * 2 + 1];
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int tile = Game.getTile(x, y);
                if (Game.isSolidTile(tile)) {
                    tile += 0;
                    int shouldCheck = 0;
                    int checkX = x;
                    int checkY = y;
                    if (xFirst) {
                        switch (tile) {
                            case 0:
                            case 4:
                            case 6:
                            case 12:
                                shouldCheck = y < lightTileY ? 1 : 0;
                                break;
                            case 1:
                            case 5:
                            case 7:
                                shouldCheck = y > lightTileY ? 1 : 0;
                                break;
                            case 8:
                            case 9:
                                checkX--;
                                shouldCheck = 1;
                                break;
                            case 10:
                            case 11:
                                checkX++;
                                shouldCheck = 1;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (tile) {
                            case 2:
                            case 4:
                            case 5:
                                shouldCheck = x < lightTileX ? 1 : 0;
                                break;
                            case 3:
                            case 6:
                            case 7:
                            case 13:
                                shouldCheck = x > lightTileX ? 1 : 0;
                                break;
                            case 8:
                            case 10:
                                checkY--;
                                shouldCheck = 1;
                                break;
                            case 9:
                            case 11:
                                checkY++;
                                shouldCheck = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // Codes not listed leave the cell unmarked; a listed code marks it only if the
                    // path test from the light to the check cell passes.
                    if (shouldCheck != 0) {
                        if (xFirst) {
                            mask[y - minY][x - minX] = isClearXFirst(lightTileX, lightTileY, checkX, checkY);
                        } else {
                            mask[y - minY][x - minX] = isClearYFirst(lightTileX, lightTileY, checkX, checkY);
                        }
                    }
                }
            }
        }
        return mask;
    }

    private static void collectWallSegments(int lightPixelX, int lightPixelY, int radiusPx,
                                            int minX, int maxX, int minY, int maxY, boolean[][] maskH, boolean[][] maskV) {
        // Turns runs of marked wall cells into light strips: horizontal runs from maskH and
        // vertical runs from maskV. Each strip is cut to the chord of the light's circle at the
        // wall's distance, and its flag bits record which side the light is on and how each end
        // was formed.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (maskH[y - minY][x - minX]) {
                    maskH[y - minY][x - minX] = false;
                    int wallPixelY = tileToPixelY(Game.pixelFromTileY(y));
                    // Chord half-length from the circle: radius 80 and a wall 48 pixels from the
                    // light (dy 40 after subtracting 8) give the square root of 6400 - 1600, about
                    // 69.
                    int dy = MathUtil.abs(lightPixelY - wallPixelY) - 8;
                    int halfSpan = MathUtil.sqrt(radiusPx * radiusPx - dy * dy);
                    int spanStart = lightPixelX - halfSpan;
                    int spanEnd = lightPixelX + halfSpan;
                    int runLen = 1;
                    for (int scanX = x + 1; scanX <= maxX && maskH[y - minY][scanX - minX]; scanX++) {
                        maskH[y - minY][scanX - minX] = false;
                        runLen++;
                    }
                    int flags = 0;
                    int segFlags;
                    // 0x10 when the light is above the wall row, 0x20 otherwise; drawWallLights
                    // uses 0x20 to pick the bottom strip image and align it to the cell's bottom.
                    if (lightPixelY < wallPixelY) {
                        segFlags = flags | 0x10;
                    } else {
                        segFlags = flags | 0x20;
                    }
                    int segStart = tileToPixelX(Game.pixelFromTileX(x)) - 8;
                    // Codes 10 and 11 at the run's start move the start in, leaving only the right
                    // strip's width of the cell, and set bit 4. Otherwise the start is cut to the
                    // chord or, when the chord reaches past the cell edge, kept at the edge with
                    // bit 1.
                    if (Game.getTile(x, y) != 10 && Game.getTile(x, y) != 11) {
                        if (spanStart > segStart) {
                            segStart = spanStart;
                        } else {
                            segFlags |= 1;
                        }
                    } else {
                        segStart += 16 - wallLightRight[0].getWidth();
                        segFlags |= 4;
                    }
                    int segEnd = tileToPixelX(Game.pixelFromTileX(x + runLen)) - 8;
                    // The end works the same way: codes 8 and 9 pull it back by 16 minus the left
                    // strip's width and set bit 8; otherwise it is cut to the chord or kept at the
                    // edge with bit 2.
                    if (Game.getTile(x + runLen - 1, y) != 8 && Game.getTile(x + runLen - 1, y) != 9) {
                        if (spanEnd < segEnd) {
                            segEnd = spanEnd;
                        } else {
                            segFlags |= 2;
                        }
                    } else {
                        segEnd -= 16 - wallLightLeft[0].getWidth();
                        segFlags |= 8;
                    }
                    // Runs the chord does not overlap (start not before end) are dropped, as are
                    // new runs once 255 are stored.
                    if (horizontalWallCount < 255 && segStart < segEnd) {
                        horizontalWallSegments[horizontalWallCount][0] = segStart;
                        horizontalWallSegments[horizontalWallCount][1] = wallPixelY - 8;
                        horizontalWallSegments[horizontalWallCount][2] = segEnd - segStart;
                        horizontalWallSegments[horizontalWallCount][3] = segFlags;
                        horizontalWallSegments[horizontalWallCount][4] = getLightBand(lightPixelX, lightPixelY);
                        horizontalWallCount++;
                    }
                }
                if (maskV[y - minY][x - minX]) {
                    maskV[y - minY][x - minX] = false;
                    int wallPixelX = tileToPixelX(Game.pixelFromTileX(x));
                    int dx = MathUtil.abs(lightPixelX - wallPixelX) - 8;
                    int halfSpan = MathUtil.sqrt(radiusPx * radiusPx - dx * dx);
                    int spanStart = lightPixelY - halfSpan;
                    int spanEnd = lightPixelY + halfSpan;
                    int runLen = 1;
                    for (int scanY = y + 1; scanY <= maxY && maskV[scanY - minY][x - minX]; scanY++) {
                        maskV[scanY - minY][x - minX] = false;
                        runLen++;
                    }
                    int flags = 0;
                    int segFlags;
                    // Vertical runs use 0x40 when the light is left of the wall column and 0x80
                    // otherwise; 0x80 picks the right strip image.
                    if (lightPixelX < wallPixelX) {
                        segFlags = flags | 0x40;
                    } else {
                        segFlags = flags | 0x80;
                    }
                    int segStart = tileToPixelY(Game.pixelFromTileY(y)) - 8;
                    // Codes 9 and 11 at the top and 8 and 10 at the bottom shorten the strip by a
                    // full 16 pixels and set bits 4 and 8.
                    if (Game.getTile(x, y) != 11 && Game.getTile(x, y) != 9) {
                        if (spanStart > segStart) {
                            segStart = spanStart;
                        } else {
                            segFlags |= 1;
                        }
                    } else {
                        segStart += 16;
                        segFlags |= 4;
                    }
                    int segEnd = tileToPixelY(Game.pixelFromTileY(y + runLen)) - 8;
                    if (Game.getTile(x, y + runLen - 1) != 10 && Game.getTile(x, y + runLen - 1) != 8) {
                        if (spanEnd < segEnd) {
                            segEnd = spanEnd;
                        } else {
                            segFlags |= 2;
                        }
                    } else {
                        segEnd -= 16;
                        segFlags |= 8;
                    }
                    if (verticalWallCount < 255 && segStart < segEnd) {
                        verticalWallSegments[verticalWallCount][0] = wallPixelX - 8;
                        verticalWallSegments[verticalWallCount][1] = segStart;
                        verticalWallSegments[verticalWallCount][2] = segEnd - segStart;
                        verticalWallSegments[verticalWallCount][3] = segFlags;
                        verticalWallSegments[verticalWallCount][4] = getLightBand(lightPixelX, lightPixelY);
                        verticalWallCount++;
                    }
                }
            }
        }
        boolean[][] unusedH = null;
        boolean[][] unusedV = null;
    }

    // Flicker frame 0..2..0 for a light, phase-shifted by its index.
    private static int getLightFrame(int index) {
        // The divisor index % 8 + 2 runs 2 to 9, so lights in different bands flicker at different
        // speeds. Example: index 3 divides frameCounter by 5, and the values 3, 4 and 5 of (3 +
        // frameCounter / 5) % 6 fold to 2, 1 and 0.
        int frame = (index + frameCounter / (index % 8 + 2)) % 6;
        if (frame >= 3) {
            frame = 6 - frame - 1;
        }
        return frame;
    }

    private static void drawWallLights(com.ea.sdk.i graphics) {
        // Draws the tables from buildWallTables while the game runs: horizontal strips, vertical
        // strips, then area lights inside each wall block. Each entry is skipped unless its
        // map-pixel rectangle overlaps the view's map rectangle.
        if (Game.isRunning()) {
            applyClip(graphics);

            for (int i = 0; i < horizontalWallCount; i++) {
                int hx = getHorizontalWallX(i);
                int hy = getHorizontalWallY(i);
                int hLen = getHorizontalWallLength(i);
                if (MathUtil.rectsOverlap(hx, hy, hLen, getHorizontalWallThickness(i), viewMapLeft, viewMapTop, viewWidth, viewHeight)) {
                    int screenX = pixelToScreenX(hx);
                    int screenY = pixelToScreenY(hy);
                    int lightFrame = getLightFrame(getHorizontalWallLightIndex(i));
                    int flags = getHorizontalWallFlags(i);
                    Sprite sprite = wallLightTop[lightFrame];
                    // Bit 0x20 switches to the bottom strip and moves it down so its bottom edge
                    // meets the cell's bottom.
                    if ((flags & 0x20) != 0) {
                        sprite = wallLightBottom[lightFrame];
                        screenY += 16 - sprite.getHeight();
                    }
                    // A strip is drawn as a start piece up to the next 16-pixel boundary, an end
                    // piece, and 16-pixel middle pieces from source x 32. Example: x 100 and
                    // length 70 give a 12-pixel start, a 10-pixel end 60 pixels in, and middles at
                    // 12, 28 and 44 pixels in.
                    int startW = 16 - hx % 16;
                    int startOff = 0;
                    // Source x of the start piece: 0 for a chord-cut start, 16 when the run began
                    // at a cell edge (bit 1) and 32 for a corner start (bit 4).
                    if ((flags & 1) != 0) {
                        startOff += 16;
                    } else if ((flags & 4) != 0) {
                        startOff = 32;
                    }
                    sprite.drawRaw(graphics, startOff, 0, startW, sprite.getHeight(), screenX, screenY, 20);
                    int endW = (hx + hLen) % 16;
                    if (endW == 0) {
                        endW = 16;
                    }
                    // The end piece comes from the right end of the image, 16 further left with
                    // bit 2, or from x 32 with bit 8.
                    int endOff = sprite.getWidth() - endW;
                    if ((flags & 2) != 0) {
                        endOff -= 16;
                    } else if ((flags & 8) != 0) {
                        endOff = 32;
                    }
                    sprite.drawRaw(graphics, endOff, 0, endW, sprite.getHeight(), screenX + hLen - endW, screenY, 20);

                    for (int px = screenX + startW; px < screenX + hLen - endW; px += 16) {
                        sprite.drawRaw(graphics, 32, 0, 16, sprite.getHeight(), px, screenY, 20);
                    }
                }
            }

            for (int i = 0; i < verticalWallCount; i++) {
                int vx = getVerticalWallX(i);
                int vy = getVerticalWallY(i);
                int vThick = getVerticalWallThickness(i);
                int vLen = getVerticalWallLength(i);
                if (MathUtil.rectsOverlap(vx, vy, vThick, vLen, viewMapLeft, viewMapTop, viewWidth, viewHeight)) {
                    int screenX = pixelToScreenX(vx);
                    int screenY = pixelToScreenY(vy);
                    int lightFrame = getLightFrame(getVerticalWallLightIndex(i));
                    int flags = getVerticalWallFlags(i);
                    Sprite sprite = wallLightLeft[lightFrame];
                    if ((flags & 0x80) != 0) {
                        sprite = wallLightRight[lightFrame];
                        screenX += 16 - sprite.getWidth();
                    }
                    // The start piece is drawn only for strips longer than 16 pixels; end and
                    // middle pieces follow the horizontal layout, down the image.
                    int startH = 16 - vy % 16;
                    if (vLen > 16) {
                        int startOff = 0;
                        if ((flags & 1) != 0) {
                            startOff += 16;
                        } else if ((flags & 4) != 0) {
                            startOff = 32;
                        }
                        sprite.drawRaw(graphics, 0, startOff, sprite.getWidth(), startH, screenX, screenY, 20);
                    }
                    int endH = (vy + vLen) % 16;
                    if (endH == 0) {
                        endH = 16;
                    }
                    int endOff = sprite.getHeight() - endH;
                    if ((flags & 2) != 0) {
                        endOff -= 16;
                    } else if ((flags & 8) != 0) {
                        endOff = 32;
                    }
                    sprite.drawRaw(graphics, 0, endOff, sprite.getWidth(), endH, screenX, screenY + vLen - endH, 20);

                    for (int py = screenY + startH; py < screenY + vLen - endH; py += 16) {
                        sprite.drawRaw(graphics, 0, 32, sprite.getWidth(), 16, screenX, py, 20);
                    }
                }
            }

            for (int i = 0; i < wallBlockCount; i++) {
                int bx = getWallBlockX(i);
                int by = getWallBlockY(i);
                int bw = getWallBlockWidth(i);
                int bh = getWallBlockHeight(i);
                if (MathUtil.rectsOverlap(bx, by, bw, bh, viewMapLeft, viewMapTop, viewWidth, viewHeight)) {
                    int screenX = pixelToScreenX(bx);
                    int screenY = pixelToScreenY(by);
                    // The intersection of the block's screen rectangle with the view is passed to
                    // the graphics object, then the area light frame for the block's light band is
                    // drawn at the light's position.
                    int clipLeft = MathUtil.max(screenX, getViewX());
                    int clipRight = MathUtil.min(screenX + bw, getViewX() + getViewWidth());
                    int clipTop = MathUtil.max(screenY, getViewY());
                    graphics.d(clipLeft, clipTop, clipRight - clipLeft,
                        MathUtil.min(screenY + bh, getViewY() + getViewHeight()) - clipTop);

                    int lightIndex = getLightFrame(getWallLightIndex(i));
                    lightSprites[lightIndex].draw(graphics, pixelToScreenX(getWallLightX(i)), pixelToScreenY(getWallLightY(i)), 3);
                }
            }
        }
    }

    public static boolean isMonsterAtLimit(int slot) {
        // Empty entries (type -1) are never at the action tick.
        if (SkirmishBattle.getEnemyType(slot) != -1) {
            return SkirmishBattle.getEnemyAnimTicks(slot) == monsterSprites[SkirmishBattle.getEnemyType(slot)].getActionTick(SkirmishBattle.getEnemyAnim(slot));
        } else {
            return false;
        }
    }

    public static boolean isMonsterPastThreshold(int slot) {
        // Empty entries count as finished and return true.
        if (SkirmishBattle.getEnemyType(slot) != -1) {
            return SkirmishBattle.getEnemyAnimTicks(slot) >= monsterSprites[SkirmishBattle.getEnemyType(slot)].getDurationTicks(SkirmishBattle.getEnemyAnim(slot));
        }
        return true;
    }

    private static int getProjectileSlot(int type) {
        // Maps a projectile type to its sprite slot: 7 uses slot 6, 8 to 10 share slot 5, 11 uses
        // 7, 12 and 13 use 3, 14 uses 8, and any other type its own number.
        switch (type) {
            case 7:
                return 6;
            case 8:
                return 5;
            case 9:
                break;
            case 10:
                return 5;
            case 11:
                return 7;
            case 12:
                return 3;
            case 13:
                return 3;
            case 14:
                return 8;
            default:
                return type;
        }
        return 5;
    }

    private static int getProjectileVariant(int type) {
        // Variant within the slot: 7 and 9 use 1, 10 uses 2 and all others 0, so types 8, 9 and 10
        // are variants 0, 1 and 2 of slot 5.
        switch (type) {
            case 8:
                return 0;
            case 7:
            case 9:
                break;
            case 10:
                return 2;
            default:
                return 0;
        }
        return 1;
    }

    private static int getSpriteFlagsOf(int type) {
        // Only in quest style does a type get a non-zero value: 4 gets 1 and 14 gets the theme
        // index.
        if (Game.isQuestStyle()) {
            switch (type) {
                case 4:
                    return 1;
                case 14:
                    return getThemeIndex();
            }
        }
        return 0;
    }

    /**
     * wallBlocks columns: 0 to 3 the rectangle, 4 and 5 the light position, 6 the light band.
     */
    private static int getWallBlockX(int i) { return wallBlocks[i][0]; }
    private static int getWallBlockY(int i) { return wallBlocks[i][1]; }
    private static int getWallBlockWidth(int i) { return wallBlocks[i][2]; }
    private static int getWallBlockHeight(int i) { return wallBlocks[i][3]; }
    private static int getWallLightX(int i) { return wallBlocks[i][4]; }
    private static int getWallLightY(int i) { return wallBlocks[i][5]; }
    private static int getWallLightIndex(int i) { return wallBlocks[i][6]; }
    /**
     * Horizontal segment columns are x, y, length, flags and band; thickness is fixed at 16.
     */
    private static int getHorizontalWallX(int i) { return horizontalWallSegments[i][0]; }
    private static int getHorizontalWallY(int i) { return horizontalWallSegments[i][1]; }
    private static int getHorizontalWallLength(int i) { return horizontalWallSegments[i][2]; }
    private static int getHorizontalWallThickness(int i) { return 16; }
    private static int getHorizontalWallFlags(int i) { return horizontalWallSegments[i][3]; }
    private static int getHorizontalWallLightIndex(int i) { return horizontalWallSegments[i][4]; }
    /**
     * Vertical segment columns are x, start y, length, flags and band; thickness is fixed at 16.
     */
    private static int getVerticalWallX(int i) { return verticalWallSegments[i][0]; }
    private static int getVerticalWallY(int i) { return verticalWallSegments[i][1]; }
    private static int getVerticalWallThickness(int i) { return 16; }
    private static int getVerticalWallLength(int i) { return verticalWallSegments[i][2]; }
    private static int getVerticalWallFlags(int i) { return verticalWallSegments[i][3]; }
    private static int getVerticalWallLightIndex(int i) { return verticalWallSegments[i][4]; }

    public static void updateViewport() {
        // Recomputes the focus, the view's map bounds in pixels and tiles, and the hero box. It
        // reads the view size and map pixel size, so setViewSize and load step 20 must have run.
        int heroSlot = SkirmishBattle.heroSlot();
        if (Game.isQuestMode()) {
            int sumX = 0;
            int sumY = 0;
            for (int i = 0; i < SkirmishBattle.getUnitCount(); i++) {
                sumX += SkirmishBattle.getUnitCurX(i);
                sumY += SkirmishBattle.getUnitCurY(i);
            }
            // In the quest the focus is the average position of all units, so getUnitCount must
            // be above 0. The shake is added here, which shifts the whole map.
            focusX = tileToPixelX(sumX / SkirmishBattle.getUnitCount()) + getShakeX();
            focusY = tileToPixelY(sumY / SkirmishBattle.getUnitCount()) + getShakeY();
            // In the final stage the focus moves up by a third of the view height and is clamped
            // so the view stays inside the map: with a 344 width, focusX stays between 172 and
            // mapPixelWidth - 173.
            if (Game.isFinalStage()) {
                focusY -= viewHeight / 3;
                focusX = MathUtil.clamp(focusX, viewWidth >> 1, mapPixelWidth - (viewWidth >> 1) - 1);
                focusY = MathUtil.clamp(focusY, viewHeight >> 1, mapPixelHeight - (viewHeight >> 1) - 1);
            }
        } else {
            // Other modes follow the hero alone and do not add the shake.
            focusX = tileToPixelX(SkirmishBattle.getUnitCurX(heroSlot));
            focusY = tileToPixelY(SkirmishBattle.getUnitCurY(heroSlot));
        }

        // Bounds are the focus minus half the view, plus the view size, then wrapped or clamped
        // per axis.
        viewMapLeft = focusX - viewWidth / 2;
        viewMapRight = viewMapLeft + viewWidth;
        viewMapTop = focusY - viewHeight / 2;
        viewMapBottom = viewMapTop + viewHeight;
        if (Game.isWrapX()) {
            // Wrapping moves a negative left bound into the map and takes the right bound modulo
            // the map width: on a 1024-pixel map -30 becomes 994 and 1200 becomes 176, leaving
            // left greater than right.
            if (viewMapLeft < 0) {
                viewMapLeft = viewMapLeft % mapPixelWidth + mapPixelWidth;
            }
            if (viewMapRight >= mapPixelWidth) {
                viewMapRight %= mapPixelWidth;
            }
        } else {
            // Without wrapping the bounds are clamped to 0 and the last pixel; getMapOffsetX makes
            // up the shift when the left bound was clamped.
            viewMapLeft = MathUtil.max(viewMapLeft, 0);
            viewMapRight = MathUtil.min(viewMapRight, mapPixelWidth - 1);
        }
        if (Game.isWrapY()) {
            if (viewMapTop < 0) {
                viewMapTop = viewMapTop % mapPixelHeight + mapPixelHeight;
            }
            if (viewMapBottom >= mapPixelHeight) {
                viewMapBottom %= mapPixelHeight;
            }
        } else {
            viewMapTop = MathUtil.max(viewMapTop, 0);
            viewMapBottom = MathUtil.min(viewMapBottom, mapPixelHeight - 1);
        }
        focusTileX = pixelToTileX(focusX);
        focusTileY = pixelToTileY(focusY);
        // Pixel bounds divided by 16 give the tile range used by isTileVisible.
        drawTileLeft = viewMapLeft / 16;
        drawTileRight = viewMapRight / 16;
        drawTileTop = viewMapTop / 16;
        drawTileBottom = viewMapBottom / 16;
        // The hero box reaches 7 tiles each way, 15 by 15, wrapped or clamped like the view but in
        // tiles: on a 64-tile wrapping map a hero at tile 2 gives left 59 and right 9.
        int heroTileX = SkirmishBattle.getUnitTileX(SkirmishBattle.heroSlot());
        int heroTileY = SkirmishBattle.getUnitTileY(SkirmishBattle.heroSlot());
        heroTileLeft = heroTileX - 7;
        heroTileTop = heroTileY - 7;
        heroTileRight = heroTileX + 7;
        heroTileBottom = heroTileY + 7;
        if (Game.isWrapX()) {
            if (heroTileLeft < 0) {
                heroTileLeft = heroTileLeft % Game.getMapWidth() + Game.getMapWidth();
            }
            if (heroTileRight >= Game.getMapWidth()) {
                heroTileRight %= Game.getMapWidth();
            }
        } else {
            heroTileLeft = MathUtil.max(heroTileLeft, 0);
            heroTileRight = MathUtil.min(heroTileRight, Game.getMapWidth() - 1);
        }
        if (Game.isWrapY()) {
            if (heroTileTop < 0) {
                heroTileTop = heroTileTop % Game.getMapHeight() + Game.getMapHeight();
            }
            if (heroTileBottom >= Game.getMapHeight()) {
                heroTileBottom %= Game.getMapHeight();
            }
        } else {
            heroTileTop = MathUtil.max(heroTileTop, 0);
            heroTileBottom = MathUtil.min(heroTileBottom, Game.getMapHeight() - 1);
        }
    }
}
