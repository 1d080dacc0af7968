/*
 * Runs data-driven menu screens read from a binary menu file, drawing them and turning keys and
 * touches into screen changes, value edits and game actions. loadStep loads the file, its sprites
 * and extra art one numbered step per call. showMenu then picks a screen from the file's screen
 * table and resets selection and scroll state. render walks that screen's layout tree through
 * drawLayout and drawElement, while handleInput runs the selected item's command block through
 * processInput. All state is static and shared: data is read through two cursors, readPos for
 * loading and drawing and parsePos for screen setup, hit testing and input, and layoutData is a
 * patchable copy of the element table. initialize must run before loadStep, and loadStep steps 1
 * to 16 must all run, in order, before render or handleInput.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.l;
import com.ea.sdk.n;

class MenuScene {
  public static n midlet;
  /**
   * While positive, render redraws the screen and takes one off. loadStep sets 10, handleInput
   * sets 4 when asked to redraw and 1 on any input, and drawing decoration 15 holds it at 1 or
   * more.
   */
  public static int redrawFrames;
  /**
   * Menu file number: it builds the path /menuNN.bin and selects the per-file branches in
   * formatText and the enter, leave, input and action hooks, which handle files 1, 2 and 3.
   */
  public static int menuId;
  private static StringBuffer pathBuffer;
  private static StringBuffer paletteBuffer;
  /**
   * Whole menu file. Header fields are 16-bit little-endian offsets: screen table at bytes 2-3,
   * link table at 4-5, layout start at 6-7, font table at 8-9 and sprite list at 12-13; byte 16 is
   * the default screen.
   */
  private static byte[] data;
  /**
   * Cursor for nextByte, nextShort and readString, used by loading, render, drawLayout and
   * applyOverrides; parsePos is kept apart so the two kinds of walk never move each other's
   * position.
   */
  private static int readPos;
  /**
   * Cursor for readByte, readShort and readInt, used by showMenu, hitTestItems, collectHotspots,
   * syncValues and processInput.
   */
  private static int parsePos;
  private static int linkTableOffset;
  private static int layoutStart;
  private static int fontTableOffset;
  /**
   * Offset in data of the current screen's header, or -1 when the requested screen number is past
   * the end of the screen table.
   */
  private static int screenOffset;
  /**
   * Copy of data from layoutStart up to fontTableOffset. It opens with a table of 16-bit
   * little-endian element offsets indexed at element*2, followed by the element records. Overrides
   * patch it, and resetLayoutData restores it.
   */
  private static byte[] layoutData;
  /**
   * Holds only the low byte of each softkey text id, because setSoftkeys casts to byte; readers
   * mask with 0xFF to get 0 to 255 back.
   */
  private static byte[] softkeyLabels = new byte[2];
  public static com.ea.sdk.b textBuffer;
  private static com.ea.sdk.b drawTextBuffer;
  /**
   * Scratch characters written by formatNumber and wrapped into a new b instance by element type
   * 12.
   */
  private static char[] digitChars;
  public static com.ea.sdk.i graphics;
  private static Sprite[] sprites;
  private static Sprite buttonSprite;
  private static Sprite scrollHorizontal;
  private static Sprite scrollVertical;
  private static boolean canScrollUp;
  private static boolean canScrollDown;
  private static Sprite enemySprite;
  private static Sprite quickEnemySprite;
  private static Animation pickupAnimation;
  private static Animation quickPickupAnimation;
  /**
   * Line-break table from wrapText; element 0 holds the line count and the breaks follow from
   * element 1.
   */
  private static short[] lineBreaks;
  private static int firstLine;
  private static int lineCount;
  private static int visibleLines;
  /**
   * Cache key (layout position << 16 | id + arg) of the last wrapped type 8 element, so text is
   * wrapped again only when the element changes. -1 forces a new wrap; drawCustom type 10 uses 0
   * as its own marker.
   */
  private static int wrappedTextKey;
  /**
   * 256 persistent values. Entries 10-14 and 15-19 are the two five-rank score tables; other
   * entries are written by syncValues, commands 7 to 9 and the file 3 hooks.
   */
  public static int[] globals;
  /**
   * Per-screen values, all zeroed on each showMenu, set by onMenuEnter and linked globals, and
   * edited by commands 4 and 5.
   */
  public static int[] menuValues;
  /**
   * Per-value flags copied from the screen header by syncValues: bits 0-5 give the value's range,
   * bit 0x40 links it to a global, bit 0x80 makes commands 4 and 5 wrap around instead of stopping
   * at the ends.
   */
  private static byte[] valueFlags;
  private static int selectedItem;
  private static int itemCount;
  private static boolean highlightActive;
  /**
   * Offset of the selected item's 4-byte command header inside data, set while drawing or hit
   * testing; processInput does nothing for item commands while it is -1 or 0.
   */
  private static int selectedItemPos;
  /**
   * One level of back history: commands 0 and 1 save the current screen here, and commands 2 and 3
   * return to it.
   */
  private static int previousMenu;
  public static int currentMenu;
  /**
   * Two scroll groups of five: entries 0-4 horizontal, 5-9 vertical. In each group: current step,
   * offset for that step, highest step (-1 when the axis has no scroll data), visible extent, and
   * the data offset of the step table of 16-bit offsets.
   */
  private static int[] scrollState = new int[10];
  /**
   * Shared scratch rectangle: entries 0-3 hold x, y, width and height of the node being read, and
   * 4-7 get a copy for container nodes. Recursion overwrites it, which is why drawLayout and
   * collectHotspots keep x and y in locals before visiting children.
   */
  private static int[] rectBuffer = new int[8];
  private static boolean active = true;
  private static boolean pixelBufferMode;
  private static Sprite background;
  private static Sprite loadingLabel;
  private static com.ea.sdk.i loadingGraphics;
  /**
   * Zero until prepareLoadingLabel has drawn the label once; after that it holds the font's item
   * height and stops the label from being drawn again.
   */
  private static int loadingLabelHeight;
  private static int[] pixelBuffer;
  private static int lastFont;
  private static int lastFontFrame;
  /**
   * Font numbers index the font table in data, six bytes per font: byte 0 is a sprite index, bytes
   * 1 and 4 make up the item height.
   */
  public static int textFont = 0;
  public static int buttonFont = 1;
  public static int textFontFrame = 0;
  public static int language = -1;
  public static int difficulty;
  /**
   * Three-character names for the score tables: [0] matches globals 10-14, [1] matches globals
   * 15-19 and is used in alt mode.
   */
  private static com.ea.sdk.b[][] highScoreNames;
  /**
   * Rank given to the last score by insertHighScore, or -1 when it did not place.
   */
  public static int newHighScoreRank;
  /**
   * Up to 32 touchable items, each [command header offset, x, y, width, height], filled by
   * collectHotspots.
   */
  private static int[][] hotspots = new int[32][5];
  /**
   * -1 means no touch recorded; hitTestItems only tests when touchX is above 0 or a touch key is
   * set.
   */
  private static int touchX = -1;
  private static int touchY;
  private static int touchKey;
  private static boolean touchDragging;
  private static boolean touchPending;
  /**
   * Arguments handed to the formatting call in formatText. Slots are never cleared, so any slot a
   * case does not fill keeps its earlier value.
   */
  public static com.ea.sdk.b[] textArgs;
  /**
   * Reusable argument holders: the arrays have 10 slots but only the first 8 are created, and
   * formatText resets all 8 on each call.
   */
  private static com.ea.sdk.b[] numberArgs;
  private static com.ea.sdk.b[] stringArgs;
  private static com.ea.sdk.b lastFormatted;
  private static int inputCount;
  /**
   * Up to 16 touch areas of [key bits, x, y, width, height], rebuilt on each redrawn frame by the
   * arrow drawers.
   */
  private static int[][] touchAreas;
  private static int touchAreaCount;
  private static Sprite characterSprite;
  private static Sprite quickCharacterSprite;

  /**
   * Alt mode reads table 1, every other mode reads table 0, the same choice that picks globals
   * base 15 or 10.
   */
  private static com.ea.sdk.b[] currentHighScoreNames() {
    if (Game.isAltMode())
      return MenuScene.highScoreNames[1];
    return MenuScene.highScoreNames[0];
  }

  /**
   * Places the score at the first rank whose stored score is strictly lower, so a tie keeps the
   * older entry above it. With 5000, 4000, 3000, 2000 and 1000 stored, a score of 3000 gets rank 3
   * and the old 1000 falls off the table.
   */
  public static boolean insertHighScore(int score) {
    MenuScene.newHighScoreRank = -1;
    int base = 10;
    if (Game.isAltMode())
      base = 15;
    for (int i = 0; i < 5; i++) {
      if (MenuScene.globals[base + i] < score) {
        MenuScene.newHighScoreRank = i;
        break;
      }
    }
    if (MenuScene.newHighScoreRank != -1) {
      // Walks from the bottom rank upward so each score and name is copied down before its own
      // slot is overwritten.
      for (int i = 4; i > MenuScene.newHighScoreRank; i--) {
        MenuScene.globals[base + i] = MenuScene.globals[base + i - 1];
        currentHighScoreNames()[i].d(0);
        currentHighScoreNames()[i].a(currentHighScoreNames()[i - 1]);
      }
      // Sets the new rank's three name positions to 'A' as the starting name for entry under
      // handler 40.
      for (int i = 0; i < 3; i++)
        currentHighScoreNames()[MenuScene.newHighScoreRank].a(i, 'A');
      MenuScene.globals[base + MenuScene.newHighScoreRank] = score;
    }
    return MenuScene.newHighScoreRank != -1;
  }

  /**
   * A touch counts only while one is pending and not being dragged; a drag records the point
   * without setting off items.
   */
  public static boolean isTouchActive() {
    return MenuScene.touchPending && !MenuScene.touchDragging;
  }

  /**
   * Sets up shared buffers, the loading label surface, default scores and names, saved settings,
   * the language strings, argument holders and the common menu art. Default scores are written
   * before loadSettings, so a saved record overwrites them and a missing record leaves them in
   * place.
   */
  public static void initialize(n owner) {
    MenuScene.midlet = owner;
    MenuScene.pathBuffer = new StringBuffer(32);
    MenuScene.paletteBuffer = new StringBuffer(32);
    MenuScene.loadingLabel = Sprite.createSolid(184, 30);
    MenuScene.loadingGraphics = (com.ea.sdk.i) MenuScene.loadingLabel.getGraphics();
    MenuScene.globals = new int[256];
    for (int j = 0; j < 256; j++)
      MenuScene.globals[j] = 0;
    MenuScene.highScoreNames = new com.ea.sdk.b[2][5];
    for (int j = 0; j < 2; j++) {
      for (int k = 0; k < 5; k++)
        MenuScene.highScoreNames[j][k] = new com.ea.sdk.b(3, 1);
    }
    MenuScene.highScoreNames[0][0].a("AAA");
    MenuScene.highScoreNames[0][1].a("BBB");
    MenuScene.highScoreNames[0][2].a("CCC");
    MenuScene.highScoreNames[0][3].a("DDD");
    MenuScene.highScoreNames[0][4].a("EEE");
    MenuScene.globals[10] = 5000;
    MenuScene.globals[11] = 4000;
    MenuScene.globals[12] = 3000;
    MenuScene.globals[13] = 2000;
    MenuScene.globals[14] = 1000;
    MenuScene.globals[15] = 5000;
    MenuScene.globals[16] = 4000;
    MenuScene.globals[17] = 3000;
    MenuScene.globals[18] = 2000;
    MenuScene.globals[19] = 1000;
    MenuScene.highScoreNames[1][0].a("AAA");
    MenuScene.highScoreNames[1][1].a("BBB");
    MenuScene.highScoreNames[1][2].a("CCC");
    MenuScene.highScoreNames[1][3].a("DDD");
    MenuScene.highScoreNames[1][4].a("EEE");
    // When no settings can be read, -1 is passed as the language in place of the saved one.
    loadLanguage(loadSettings() ? MenuScene.language : -1);
    MenuScene.drawTextBuffer = new com.ea.sdk.b(256, 1);
    MenuScene.textArgs = new com.ea.sdk.b[10];
    MenuScene.numberArgs = new com.ea.sdk.b[10];
    for (int j = 0; j < 8; j++)
      MenuScene.numberArgs[j] = new com.ea.sdk.b(128, 1);
    MenuScene.stringArgs = new com.ea.sdk.b[10];
    for (int j = 0; j < 8; j++)
      MenuScene.stringArgs[j] = new com.ea.sdk.b();
    MenuScene.background = Sprite.load("/menu_bg.png");
    MenuScene.scrollHorizontal = Sprite.load("/scroll_lr.png");
    MenuScene.scrollVertical = Sprite.load("/scroll_ud.png");
    MenuScene.buttonSprite = Sprite.load("/menu_button.spr");
    createTouchAreas();
  }

  /**
   * Drops every object initialize created; initialize must run again before any other method here
   * is used.
   */
  public static void release() {
    MenuScene.background = null;
    MenuScene.buttonSprite = null;
    MenuScene.scrollHorizontal = null;
    MenuScene.scrollVertical = null;
    for (int i = 0; (MenuScene.numberArgs != null) && (i < 8); i++)
      MenuScene.numberArgs[i] = null;
    MenuScene.numberArgs = null;
    for (int i = 0; (MenuScene.stringArgs != null) && (i < 8); i++)
      MenuScene.stringArgs[i] = null;
    MenuScene.stringArgs = null;
    MenuScene.textArgs = null;
    for (int i = 0; (MenuScene.highScoreNames != null) && (i < 2); i++) {
      for (int j = 0; (MenuScene.highScoreNames[i] != null) && (j < 5); j++)
        MenuScene.highScoreNames[i][j] = null;
      MenuScene.highScoreNames[i] = null;
    }
    MenuScene.highScoreNames = null;
    MenuScene.drawTextBuffer = null;
    MenuScene.globals = null;
    MenuScene.loadingLabel = null;
    MenuScene.paletteBuffer = null;
    MenuScene.pathBuffer = null;
    MenuScene.lastFormatted = null;
    releaseTouchAreas();
  }

  /**
   * Only menu files 1 and 3 make an extra call here.
   */
  private static void loadStrings() {
    if (MenuScene.menuId == 1)
      l.b(5);
    else if (MenuScene.menuId == 3)
      l.b(7);
  }

  /**
   * Performs one loading step per call, numbered from 1 to 16, and each step relies on the ones
   * before it: the path from step 1, data from step 2, sprites from step 4. Any exception or error
   * in a step sets GameScreen.waitFlag to 1 and skips the rest of that step.
   */
  public static void loadStep(int id, int step, int startMenu) {
    try {
      switch (step) {
      case 1:
        MenuScene.menuId = id;
        MenuScene.digitChars = new char[128];
        MenuScene.menuValues = new int[256];
        MenuScene.valueFlags = new byte[256];
        MenuScene.lineBreaks = new short[128];
        MenuScene.textBuffer = new com.ea.sdk.b();
        MenuScene.lastFont = -1;
        MenuScene.lastFontFrame = -1;
        MenuScene.pixelBufferMode = false;
        MenuScene.pathBuffer.setLength(0);
        MenuScene.pathBuffer.insert(0, "/menu00.bin");
        // Writes the two digits of menuId over the zeros, so menu 3 gives /menu03.bin; ids from 0
        // to 99 fit.
        MenuScene.pathBuffer.setCharAt(5, (char) (48 + MenuScene.menuId / 10));
        MenuScene.pathBuffer.setCharAt(6, (char) (48 + MenuScene.menuId % 10));
        break;
      case 2:
        MenuScene.data = ResourceIndex.getBytes(MenuScene.pathBuffer.toString());
        break;
      case 3:
        loadStrings();
        break;
      case 4: {
        // The sprite list is a count byte followed by three zero-terminated strings per sprite:
        // image path, palette path and a third string that is read and thrown away. An empty image
        // path leaves that slot null.
        MenuScene.readPos = ((MenuScene.data[12] & 0xFF) | (MenuScene.data[13] & 0xFF) << 8);
        int count = nextByte();
        MenuScene.sprites = new Sprite[count];
        for (int j = 0; j < count; j++) {
          readString(MenuScene.pathBuffer);
          readString(MenuScene.paletteBuffer);
          if (MenuScene.pathBuffer.length() > 0) {
            if (MenuScene.paletteBuffer.length() > 0) {
              byte[] palette = ResourceIndex.getBytes(MenuScene.paletteBuffer.toString());
              // Palette files hold a 16-bit entry size at bytes 4-5 and entries from byte 8. For a
              // 216-byte file with entry size 52 this gives (216 - 8) / 52 = 4 entries, and (52 -
              // 4) / 3 = 16 is passed as the fifth argument.
              int entrySize = (palette[4] & 0xFF) | (palette[5] & 0xFF) << 8;
              int entries = (palette.length - 8) / entrySize;
              MenuScene.sprites[j] = Sprite.loadFromBytes(MenuScene.pathBuffer.toString(), palette, 8,
                  entrySize, (entrySize - 4) / 3, entries);
            } else {
              MenuScene.sprites[j] = Sprite.load(MenuScene.pathBuffer.toString());
            }
          }
          readString(MenuScene.pathBuffer);
        }
        if (MenuScene.menuId == 1)
          GameScreen.initMoreGames();
        break;
      }
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
        // Only menu file 1 loads extra art, at steps 13, 14 and 15; for other files steps 5 to 15
        // do nothing.
        switch (MenuScene.menuId) {
        case 1:
          if (step == 13) {
            MenuScene.characterSprite = Sprite.load("/menu_characters.spr");
            MenuScene.quickCharacterSprite = Sprite.load("/menu_qcharacters.spr");
          }
          if (step == 14) {
            MenuScene.enemySprite = Sprite.load("/menu_enemies.spr");
            MenuScene.quickEnemySprite = Sprite.load("/menu_qenemies.spr");
          }
          if (step == 15) {
            MenuScene.pickupAnimation = Animation.load("pickups");
            MenuScene.quickPickupAnimation = Animation.load("qpickups");
          }
          break;
        default:
          break;
        }
        break;
      case 16: {
        // Sized to the span from the layout start to the font table, exactly what resetLayoutData
        // copies into it.
        MenuScene.layoutData = new byte[((MenuScene.data[8] & 0xFF) | (MenuScene.data[9] & 0xFF) << 8) - ((MenuScene.data[6] & 0xFF) | (MenuScene.data[7] & 0xFF) << 8)];
        // A start screen of 0 or below falls back to header byte 16; for menu file 2
        // selectStartMenu always returns 2.
        int menu = selectStartMenu(MenuScene.menuId, startMenu);
        if (menu <= 0)
          menu = MenuScene.data[16] & 0xFF;
        showMenu(menu);
        MenuScene.redrawFrames = 10;
        break;
      }
      default:
        break;
      }
    } catch (Exception localException) {
      GameScreen.waitFlag = 1;
    } catch (Error localError) {
      GameScreen.waitFlag = 1;
    }
  }

  /**
   * Frees the loaded menu file and its art. The loading label is drawn first, while data and the
   * font sprites it needs are still loaded.
   */
  public static void releaseMenuData() {
    if (MenuScene.data != null)
      prepareLoading(MenuScene.menuId);
    if (MenuScene.sprites != null) {
      for (int i = 0; i < MenuScene.sprites.length; i++)
        if (MenuScene.sprites[i] != null) {
          MenuScene.sprites[i].release();
          MenuScene.sprites[i] = null;
        }
    }
    MenuScene.sprites = null;
    MenuScene.data = null;
    MenuScene.textBuffer = null;
    MenuScene.layoutData = null;
    MenuScene.digitChars = null;
    MenuScene.lineBreaks = null;
    MenuScene.menuValues = null;
    MenuScene.valueFlags = null;
    MenuScene.pixelBuffer = null;
    if (MenuScene.characterSprite != null) {
      MenuScene.characterSprite.release();
      MenuScene.characterSprite = null;
    }
    if (MenuScene.quickCharacterSprite != null) {
      MenuScene.quickCharacterSprite.release();
      MenuScene.quickCharacterSprite = null;
    }
    MenuScene.enemySprite = null;
    MenuScene.pickupAnimation = null;
    MenuScene.quickEnemySprite = null;
    MenuScene.quickPickupAnimation = null;
  }

  /**
   * Bit 0x10 also sets bit 64, so commands bound to either key fire. Touch-derived keys are merged
   * in, and a tap is cleared after one pass so it acts only once.
   */
  public static void handleInput(int elapsed, int keys, boolean redraw) {
    MenuScene.inputCount += 1;
    if (redraw)
      MenuScene.redrawFrames = 4;
    if ((keys & 0x10) != 0)
      keys |= 64;
    int pressed = keys | pollTouchKeys();
    processInput(pressed);
    if (isTouchActive())
      clearTouch();
    if (pressed != 0)
      MenuScene.redrawFrames = 1;
  }

  private static void createTouchAreas() {
    MenuScene.touchAreas = new int[16][5];
  }

  private static void releaseTouchAreas() {
    if (MenuScene.touchAreas != null)
      for (int i = 0; i < 16; i++) {
        if (MenuScene.touchAreas[i] != null)
          MenuScene.touchAreas[i] = null;
      }
  }

  /**
   * Resets only the count; render calls this on each redrawn frame before the arrow drawers add
   * their areas again.
   */
  private static void clearTouchAreas() {
    MenuScene.touchAreaCount = 0;
  }

  /**
   * Appends one area; the array holds 16, so a frame may add at most 16 arrows.
   */
  private static void addTouchArea(int key, int x, int y, int width, int height) {
    MenuScene.touchAreas[MenuScene.touchAreaCount][0] = key;
    MenuScene.touchAreas[MenuScene.touchAreaCount][1] = x;
    MenuScene.touchAreas[MenuScene.touchAreaCount][2] = y;
    MenuScene.touchAreas[MenuScene.touchAreaCount][3] = width;
    MenuScene.touchAreas[MenuScene.touchAreaCount][4] = height;
    MenuScene.touchAreaCount += 1;
  }

  /**
   * ORs the keys of every area that contains the touch point; item and softkey hit testing runs
   * only when no arrow area was hit.
   */
  private static int pollTouchKeys() {
    int keys = 0;
    if (isTouchActive())
      for (int j = 0; j < MenuScene.touchAreaCount; j++)
        if (MathUtil.pointInRect(MenuScene.touchX, MenuScene.touchY, MenuScene.touchAreas[j][1], MenuScene.touchAreas[j][2],
            MenuScene.touchAreas[j][3], MenuScene.touchAreas[j][4]))
          keys |= MenuScene.touchAreas[j][0];
    if (keys == 0)
      keys = hitTestItems();
    return keys;
  }

  /**
   * Records the latest touch; dragging keeps isTouchActive false, so only a touch without drag
   * sets off items.
   */
  public static void onTouch(int x, int y, boolean dragging) {
    MenuScene.touchX = x;
    MenuScene.touchY = y;
    MenuScene.touchDragging = dragging;
    MenuScene.touchPending = true;
  }

  /**
   * A positive key here is returned in place of 64 when a touched item is hit.
   */
  public static void setTouchKey(int key) {
    MenuScene.touchKey = key;
  }

  public static void clearTouch() {
    MenuScene.touchPending = false;
    MenuScene.touchX = -1;
    MenuScene.touchY = -1;
    MenuScene.touchKey = 0;
  }

  /**
   * Hit-tests the touch point against the current screen's items and then the two softkey bars,
   * returning key bits. The screen header is skipped the same way showMenu does: byte 0, eight
   * more bytes, the length-prefixed value block, two bytes, then the two length-prefixed scroll
   * blocks, leaving parsePos on the root node.
   */
  private static int hitTestItems() {
    int keys = 0;
    if ((isTouchActive()) && (MenuScene.screenOffset >= 0) && ((MenuScene.touchX > 0) || (MenuScene.touchKey > 0))) {
      MenuScene.parsePos = MenuScene.screenOffset;
      readByte();
      MenuScene.parsePos += 8;
      int skip = readByte();
      MenuScene.parsePos += skip;
      MenuScene.parsePos += 2;
      skip = readByte();
      MenuScene.parsePos += skip;
      skip = readByte();
      MenuScene.parsePos += skip;
      int count = collectHotspots(0, 0, 0, 0);
      // First pass: no break, so when hotspots overlap the last one holding the point wins.
      // Screens with a single item never take item hits.
      if (MenuScene.itemCount > 1)
        for (int k = 0; k < count; k++)
          if ((MenuScene.touchX >= MenuScene.hotspots[k][1]) && (MenuScene.touchX < MenuScene.hotspots[k][1] + MenuScene.hotspots[k][3])
              && (MenuScene.touchY >= MenuScene.hotspots[k][2])
              && (MenuScene.touchY < MenuScene.hotspots[k][2] + MenuScene.hotspots[k][4])) {
            MenuScene.selectedItem = k;
            MenuScene.redrawFrames = 1;
            MenuScene.selectedItemPos = MenuScene.hotspots[k][0];
            if (MenuScene.touchKey > 0) {
              keys = MenuScene.touchKey;
            } else
              keys = 64;
          }
      // Second pass repeats the walk but starts at the vertical scroll step when scrolling exists
      // and stops at the first match, so its result replaces the first pass's.
      if ((isTouchActive()) && (MenuScene.screenOffset >= 0) && ((MenuScene.touchX > 0) || (MenuScene.touchKey > 0))) {
        MenuScene.parsePos = MenuScene.screenOffset;
        readByte();
        MenuScene.parsePos += 8;
        skip = readByte();
        MenuScene.parsePos += skip;
        MenuScene.parsePos += 2;
        skip = readByte();
        MenuScene.parsePos += skip;
        skip = readByte();
        MenuScene.parsePos += skip;
        int visibleCount = collectHotspots(0, 0, 0, 0);
        if (MenuScene.itemCount > 1) {
          int first = 0;
          int last = visibleCount;
          if (MenuScene.scrollState[7] > 0)
            first = MenuScene.scrollState[5];
          for (int k = first; k < last; k++)
            if ((MenuScene.touchX >= MenuScene.hotspots[k][1]) && (MenuScene.touchX < MenuScene.hotspots[k][1] + MenuScene.hotspots[k][3])
                && (MenuScene.touchY >= MenuScene.hotspots[k][2])
                && (MenuScene.touchY < MenuScene.hotspots[k][2] + MenuScene.hotspots[k][4])) {
              MenuScene.selectedItem = k;
              MenuScene.redrawFrames = 1;
              MenuScene.selectedItemPos = MenuScene.hotspots[k][0];
              if (MenuScene.touchKey > 0) {
                keys = MenuScene.touchKey;
                break;
              }
              keys = 64;
              break;
            }
        }
      }
      // The softkey bars sit on the bottom 30 pixels: left is x 0-99 returning 64, right is x
      // 260-359 returning 32, each only when c() of its formatted label is above 0. A touch at
      // (300, 620) falls in the right bar.
      if (keys == 0) {
        if (MathUtil.pointInRect(MenuScene.touchX, MenuScene.touchY, 0, 610, 100, 30)) {
          if (formatText(MenuScene.textBuffer, 0, MenuScene.softkeyLabels[0] & 0xFF, 0).c() > 0)
            keys = 64;
        } else if ((MathUtil.pointInRect(MenuScene.touchX, MenuScene.touchY, 260, 610, 100, 30))
            && (formatText(MenuScene.textBuffer, 0, MenuScene.softkeyLabels[1] & 0xFF, 0).c() > 0))
          keys = 32;
      }
    }
    return keys;
  }

  /**
   * Walks the same node layout as drawLayout but through parsePos, recording item positions
   * instead of drawing, and returns the next item index. Each node starts with a type byte and
   * four 16-bit values x, y, width and height. Containers (type & 3 below 2) carry a child count
   * and optional bytes; type 3 is an item link; other types carry two bytes and no children.
   */
  private static int collectHotspots(int index, int flags, int offsetX, int offsetY) {
    int[] rect = MenuScene.rectBuffer;
    int type = readByte();
    for (int i = 0; i < 4; i++)
      rect[i] = readShort();
    // Flag 1 marks children of a scrolled container: they are moved by both scroll offsets and
    // hidden (flag 2) when their y falls outside the visible height. With a y offset of 100 and a
    // visible height of 80, y 120 becomes 20 and stays visible, while y 200 becomes 100 and is
    // hidden.
    if ((flags & 0x1) != 0) {
      flags = 0;
      rect[0] -= MenuScene.scrollState[1];
      rect[1] -= MenuScene.scrollState[6];
      if (MenuScene.scrollState[7] > 0)
        if ((rect[1] < 0) || (rect[1] >= MenuScene.scrollState[8]))
          flags = 2;
    }
    // Child coordinates are relative to the parent, so the parent's x and y are passed as offsets.
    rect[0] += offsetX;
    rect[1] += offsetY;
    int x = rect[0];
    int y = rect[1];
    int children;
    if ((type & 0x3) < 2) {
      children = readByte();
      if ((type & 0x80) != 0)
        MenuScene.parsePos += 1;
      if ((type & 0x40) != 0)
        MenuScene.parsePos += 1;
      // Bit 0x20 turns on scroll handling for this container's children; bit 0x10 shifts the
      // children's x by the horizontal scroll offset.
      if ((type & 0x20) != 0) {
        MenuScene.parsePos += 1;
        flags = 1;
      }
      if ((type & 0x10) != 0)
        x -= MenuScene.scrollState[1];
      System.arraycopy(rect, 0, rect, 4, 4);
    } else {
      if ((type & 0x3) == 3) {
        MenuScene.parsePos += 1;
        int overrides = readByte();
        // Skips the override list the way applyOverrides reads it: two bytes, a mode byte, then
        // one value-index byte when bit 0x80 is set or (mode & 7) literal bytes otherwise.
        for (int i = 0; i < overrides; i++) {
          MenuScene.parsePos += 2;
          int mode = readByte();
          if ((mode & 0x80) != 0)
            MenuScene.parsePos += 1;
          else if ((mode & 0x80) == 0)
            MenuScene.parsePos += (mode & 0x7);
        }
        // Items (bit 0x80) take an index even when hidden, so indexes match the order drawLayout
        // uses for selection, but only visible ones among the first 32 are recorded.
        if ((type & 0x80) != 0) {
          if (((flags & 0x2) == 0) && (index < 32)) {
            MenuScene.hotspots[index][0] = MenuScene.parsePos;
            MenuScene.hotspots[index][1] = rect[0];
            MenuScene.hotspots[index][2] = rect[1];
            MenuScene.hotspots[index][3] = rect[2];
            MenuScene.hotspots[index][4] = rect[3];
          }
          MenuScene.parsePos += 4;
          int length = readByte();
          MenuScene.parsePos += length;
          index++;
        }
        return index;
      }
      MenuScene.parsePos += 2;
      children = 0;
    }
    for (int i = 0; i < children; i++)
      index = collectHotspots(index, flags, x, y);
    return index;
  }

  /**
   * Draws the current screen when a redraw is pending. Scroll flags are refreshed first because
   * arrow decorations read them.
   */
  public static void render(com.ea.sdk.i target) {
    updateScrollFlags();
    MenuScene.graphics = target;
    if (MenuScene.redrawFrames > 0) {
      MenuScene.redrawFrames -= 1;
      clearTouchAreas();
      target.d(0, 0, 360, 640);
      // Menu file 3 skips the background on screens 2 and 3; every other screen gets it.
      if ((MenuScene.menuId != 3) || ((MenuScene.currentMenu != 3) && (MenuScene.currentMenu != 2)))
        MenuScene.background.draw(target, 0, 0, 20);
      if (MenuScene.screenOffset >= 0) {
        // Reads the screen header through readPos: font, colour, four bytes, the title element,
        // its text arg and one more byte, then skips the value block, two bytes and both scroll
        // blocks to reach the root node.
        MenuScene.readPos = MenuScene.screenOffset;
        int font = nextByte();
        int color = nextByte();
        nextByte();
        nextByte();
        nextByte();
        nextByte();
        int titleElement = nextByte();
        int titleArg = nextByte();
        nextByte();
        int skip = nextByte();
        MenuScene.readPos += skip;
        MenuScene.readPos += 2;
        skip = nextByte();
        MenuScene.readPos += skip;
        skip = nextByte();
        MenuScene.readPos += skip;
        // Clears overrides left over from the previous frame before drawing the tree.
        resetLayoutData();
        drawLayout(0, 0, 0, 0);
        drawSoftkeys(target, font, color, titleElement, titleArg);
      }
    }
  }

  /**
   * Draws the optional title element along the bottom of the screen and the two softkey buttons. A
   * title element of 255 means none; otherwise the element is drawn stretched to full width with
   * its own height, ending at y 640.
   */
  public static void drawSoftkeys(com.ea.sdk.i target, int font, int color, int titleElement, int titleArg) {
    if (titleElement != 255) {
      resetLayoutData();
      int element = (MenuScene.layoutData[(titleElement << 1) + 0] & 0xFF) | (MenuScene.layoutData[((titleElement << 1) + 1)] & 0xFF) << 8;
      int height = elementHeight(element);
      drawElement(element, true, 0, 640 - height, 360, height, 0, 0);
    }
    // Centres text in the 30-pixel bar: with an item height of 20, textY = 610 + 5 + 1 = 616.
    int textY = 610 + (30 - getItemHeight(font)) / 2 + 1;
    MenuScene.graphics.d(0, 0, 360, 640);
    com.ea.sdk.b left = formatText(MenuScene.textBuffer, 0, MenuScene.softkeyLabels[0] & 0xFF, 0);
    if (left.c() > 0) {
      drawButton(0, 610, 100, 30);
      drawString(50, textY, font, left, 0, left.c(), color, 255, 17);
    }
    com.ea.sdk.b right = formatText(MenuScene.textBuffer, 0, MenuScene.softkeyLabels[1] & 0xFF, 0);
    if (right.c() > 0) {
      drawButton(260, 610, 100, 30);
      drawString(310, textY, font, right, 0, right.c(), color, 255, 17);
    }
  }

  /**
   * Sets the shared graphics target too, so later draws without a target go to the same place.
   */
  public static void drawLabelAt(com.ea.sdk.i target, int x, int y, int font, int color, int textId, int arg, int anchor) {
    MenuScene.graphics = target;
    com.ea.sdk.b text = formatText(MenuScene.textBuffer, 0, textId, arg);
    drawString(x, y, font, text, 0, text.c(), color, 255, anchor);
  }

  /**
   * Reads bytes up to a zero byte, one char per byte, and leaves the cursor just past the
   * terminator; a leading zero byte gives an empty string.
   */
  private static String readString(StringBuffer buffer) {
    buffer.setLength(0);
    int pos = 0;
    char c;
    while ((c = (char) nextByte()) != '\0') {
      buffer.insert(pos, c);
      pos++;
    }
    return buffer.toString();
  }

  private static int readByte() {
    int value = (MenuScene.data[MenuScene.parsePos] & 0xFF);
    MenuScene.parsePos += 1;
    return value;
  }

  /**
   * Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660.
   */
  private static int readShort() {
    int value = (MenuScene.data[MenuScene.parsePos] & 0xFF) | (MenuScene.data[(MenuScene.parsePos + 1)] & 0xFF) << 8;
    MenuScene.parsePos += 2;
    return value;
  }

  private static int readInt() {
    int value = (MenuScene.data[MenuScene.parsePos] & 0xFF) | (MenuScene.data[(MenuScene.parsePos + 1)] & 0xFF) << 8
        | (MenuScene.data[(MenuScene.parsePos + 2)] & 0xFF) << 16
        | (MenuScene.data[(MenuScene.parsePos + 3)] & 0xFF) << 24;
    MenuScene.parsePos += 4;
    return value;
  }

  /**
   * Same as readByte but moves readPos, the loading and drawing cursor.
   */
  private static int nextByte() {
    int value = (MenuScene.data[MenuScene.readPos] & 0xFF);
    MenuScene.readPos += 1;
    return value;
  }

  private static int nextShort() {
    int value = (MenuScene.data[MenuScene.readPos] & 0xFF) | (MenuScene.data[(MenuScene.readPos + 1)] & 0xFF) << 8;
    MenuScene.readPos += 2;
    return value;
  }

  /**
   * Fetches string id + arg into text, then fills textArgs according to the menu file and id, and
   * runs the formatting call with them. For menu file 3, ids not listed return unformatted; every
   * other file always formats. lastFormatted is set only when the formatting call returns a new
   * object.
   */
  public static com.ea.sdk.b formatText(com.ea.sdk.b text, int unused, int id, int arg) {
    l.a(id + arg, text);
    for (int i = 0; i < 8; i++)
      MenuScene.numberArgs[i].d(0);
    boolean format = true;
    switch (MenuScene.menuId) {
    case 1:
      switch (id) {
      case -22:
      case -21:
      case -20:
      // These ids take five fixed strings, 34-36, 80 and 81, as arguments.
      case -12: {
        l.a(34, MenuScene.stringArgs[0]);
        l.a(35, MenuScene.stringArgs[1]);
        l.a(36, MenuScene.stringArgs[2]);
        l.a(80, MenuScene.stringArgs[3]);
        l.a(81, MenuScene.stringArgs[4]);
        MenuScene.textArgs[0] = MenuScene.stringArgs[0];
        MenuScene.textArgs[1] = MenuScene.stringArgs[1];
        MenuScene.textArgs[2] = MenuScene.stringArgs[2];
        MenuScene.textArgs[3] = MenuScene.stringArgs[3];
        MenuScene.textArgs[4] = MenuScene.stringArgs[4];
        break;
      }
      case 41: {
        MenuScene.numberArgs[0].a(SDKMIDlet.a("MIDlet-Version"));
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 58: {
        com.ea.sdk.b[] names = currentHighScoreNames();
        for (int i = 0; i < names.length; i++)
          MenuScene.textArgs[i] = names[i];
        break;
      }
      // arg picks the rank 0-4 in the current mode's score table.
      case 63:
        if (Game.isAltMode())
          MenuScene.numberArgs[0].a(MenuScene.globals[(15 + arg)]);
        else
          MenuScene.numberArgs[0].a(MenuScene.globals[(10 + arg)]);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      case 69:
        if (MenuScene.newHighScoreRank != -1)
          if (Game.isAltMode())
            MenuScene.numberArgs[0].a(MenuScene.globals[(15 + MenuScene.newHighScoreRank)]);
          else
            MenuScene.numberArgs[0].a(MenuScene.globals[(10 + MenuScene.newHighScoreRank)]);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      // Passes the single character at position arg of the new name, using rank 0 when no rank was
      // set.
      case 70:
        MenuScene.numberArgs[0].d(1);
        MenuScene.numberArgs[0].a(0, currentHighScoreNames()[MathUtil.max(MenuScene.newHighScoreRank, 0)].b(arg));
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      case 112:
        // On screen 36 with arg 2, the already fetched string is replaced by string 129.
        if (MenuScene.currentMenu == 36 && arg == 2)
          l.a(129, text);
        break;
      default:
        break;
      }
      break;
    case 3:
      switch (id) {
      case -17:
      case 217:
        // arg 0, 2, 5 and 8 replace the text with strings 247 to 250; other args keep string id +
        // arg.
        switch (arg) {
        case 0:
          l.a(247, text);
          break;
        case 2:
          l.a(248, text);
          break;
        case 5:
          l.a(249, text);
          break;
        case 8:
          l.a(250, text);
          break;
        default:
          break;
        }
        break;
      case -9:
      case 205: {
        MenuScene.numberArgs[0].a(Game.getScore());
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case -8:
      case 203:
      case 244: {
        MenuScene.numberArgs[0].a(Game.getPoints());
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 151: {
        MenuScene.numberArgs[0].a(Game.getLevel() + 1);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 152: {
        MenuScene.numberArgs[0].a(Game.getLives());
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      // arg groups pick the argument: popup delay for some, the hero unit's kind name (string 153
      // plus its kind) for others, and no formatting for any other arg.
      case 157:
        switch (arg) {
        case 0:
        case 1:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
          MenuScene.numberArgs[0].a(Game.getPopupDelay());
          MenuScene.textArgs[0] = MenuScene.numberArgs[0];
          break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
          l.a(153 + SkirmishBattle.getUnitKind(SkirmishBattle.heroSlot()), MenuScene.stringArgs[0]);
          MenuScene.textArgs[0] = MenuScene.stringArgs[0];
          break;
        default:
          format = false;
          break;
        }
        break;
      case 201: {
        MenuScene.numberArgs[0].a(Game.getPendingScore());
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 207: {
        MenuScene.numberArgs[0].a(Game.getThemeId() + 1);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 210: {
        MenuScene.numberArgs[0].a(Game.getRound() + 1);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 211: {
        MenuScene.numberArgs[0].a(Game.getLevel() + 1);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      case 245: {
        MenuScene.numberArgs[0].a(Game.getWave() + 1);
        MenuScene.textArgs[0] = MenuScene.numberArgs[0];
        break;
      }
      default:
        format = false;
        break;
      }
      break;
    default:
      break;
    }

    if (format) {
      MenuScene.lastFormatted = null;
      com.ea.sdk.b result = text.a(MenuScene.textArgs);
      if (result != text) {
        MenuScene.lastFormatted = result;
      }
      text = result;
    }
    return text;
  }

  private static void drawString(int x, int y, int font, com.ea.sdk.b text, int start, int length, int color, int alpha, int anchor) {
    getSprite(font).drawClipped(text, start, length, MenuScene.graphics, x, y, color, anchor);
  }

  /**
   * Wraps the text at width and stores the break table; its element 0 becomes lineCount.
   * visibleLines is the height divided by l.c(), so a height of 100 with l.c() at 18 gives 5
   * lines.
   */
  private static void wrapText(int font, com.ea.sdk.b text, int start, int length, int width, int height) {
    selectFont(font);
    MenuScene.lineBreaks = l.a(text, start, length, MenuScene.lineBreaks, width, (short) 124);
    MenuScene.lineCount = MenuScene.lineBreaks[0];
    MenuScene.visibleLines = (height / l.c());
    updateScrollFlags();
  }

  /**
   * Item height is font table byte 1 (unsigned) plus byte 4 (signed, not masked): 16 and -2 give
   * 14.
   */
  public static int getItemHeight(int font) {
    return (MenuScene.data[(MenuScene.fontTableOffset + font * 6 + 1)] & 0xFF) + MenuScene.data[(MenuScene.fontTableOffset + font * 6 + 4)];
  }

  /**
   * Draws at most visibleLines lines from line first; the break table is read from first + 1
   * because element 0 holds the count.
   */
  private static void drawWrappedText(int first, int x, int y, int font, com.ea.sdk.b text, int start, int length, int color, int alpha, int anchor) {
    int lines = MathUtil.min(MenuScene.visibleLines, MenuScene.lineCount - first);
    getSprite(font).drawClippedBatch(text, MenuScene.lineBreaks, first + 1,
        lines, MenuScene.graphics, x, y, 0, anchor);
  }

  /**
   * Writes value into digitChars with an optional minus sign and returns the character count.
   * Leading zeros are dropped unless showZeros is nonzero, but the last digit is always written,
   * and digits above the width are cut off. 42 with 4 digits gives "42", or "0042" with showZeros;
   * 12345 with 3 digits gives "345".
   */
  private static int formatNumber(int value, int digits, int showZeros) {
    int length = 0;
    if (value < 0) {
      MenuScene.digitChars[0] = '-';
      value = -value;
      length = 1;
    }
    int divisor = 1;
    for (int i = digits - 1; i > 0; i--)
      divisor *= 10;
    for (int i = digits; i > 0; i--) {
      int digit = value / divisor % 10;
      if ((i == 1) || (showZeros != 0) || (digit != 0)) {
        MenuScene.digitChars[length] = ((char) (digit + 48));
        showZeros = 1;
        length++;
      }
      divisor /= 10;
    }
    return length;
  }

  // Lays out a grid of child elements; the middle row and column repeat to fill the area.
  private static void drawTiled(int element, int x, int y, int width, int height, int columns, int rows, int decoration) {
    // Column widths come from the first row, row heights from the first column, and the data must
    // hold rows times columns consecutive child elements.
    int[] widths = {0, 0, 0};
    int[] heights = {0, 0, 0};
    // Skips the element's type and visibility bytes to reach its first child.
    element += 2;
    int first = element;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        if (row == 0)
          widths[col] = elementWidth(element);
        if (col == 0)
          heights[row] = elementHeight(element);
        element += elementSize(element);
      }
    }
    int current = first;
    int drawY = y;
    for (int row = 0; row < rows; row++) {
      int repeatY = 1;
      if (row == 1)
        repeatY = (height - (heights[0] + heights[2])) / heights[1] + 1;
      int rowStart = current;
      while (repeatY > 0) {
        int drawX = x;
        current = rowStart;
        for (int col = 0; col < columns; col++) {
          int repeatX = 1;
          if (col == 1)
            repeatX = (width - (widths[0] + widths[2])) / widths[1] + 1;
          while (repeatX > 0) {
            drawElement(current, false, drawX, drawY, widths[col], heights[row], 0, decoration);
            drawX += widths[col];
            repeatX--;
          }
          if (col == 1)
            drawX = x + width - widths[2];
          current += elementSize(current);
        }
        drawY += heights[row];
        repeatY--;
      }
      if (row == 1)
        drawY = y + height - heights[2];
    }
  }

  /**
   * Natural width by element type. Type 4 adds the first three children (its top row), type 10
   * adds its three, and type 11 uses its first child; unknown types give 0.
   */
  private static int elementWidth(int pos) {
    int width = 0;
    switch (MenuScene.layoutData[pos] & 0xFF) {
    case 1:
      width = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)]
          .frameWidth(MenuScene.layoutData[(pos + 3)] & 0xFF);
      break;
    case 3:
      width = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].frameWidth(0);
      break;
    case 4:
    case 10:
      pos += 2;
      for (int j = 0; j < 3; j++) {
        width += elementWidth(pos);
        pos += elementSize(pos);
      }
      break;
    case 5:
      width = MenuScene.layoutData[(pos + 2)] & 0xFF;
      break;
    case 6:
      width = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].frameWidth(0) * (MenuScene.layoutData[(pos + 3)] & 0xFF);
      break;
    case 7:
    case 8:
    case 12:
      width = MenuScene.layoutData[(pos + 2)] & 0xFF;
      break;
    case 11:
      pos += 2;
      width += elementWidth(pos);
      break;
    case 16:
      width = (MenuScene.layoutData[(pos + 3)] & 0xFF) << 0;
      break;
    default:
      break;
    }
    return width;
  }

  /**
   * Natural height by type. Type 4 adds the first child of each row, moving three children per
   * row, type 11 adds its three, and type 10 uses its first child.
   */
  private static int elementHeight(int pos) {
    int height = 0;
    switch (MenuScene.layoutData[pos] & 0xFF) {
    case 1:
      height = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)]
          .frameHeight(MenuScene.layoutData[(pos + 3)] & 0xFF);
      break;
    case 3:
      height = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].frameHeight(0);
      break;
    case 4:
      pos += 2;
      for (int j = 0; j < 3; j++) {
        height += elementHeight(pos);
        for (int k = 0; k < 3; k++)
          pos += elementSize(pos);
      }
      break;
    case 5:
      height = MenuScene.layoutData[(pos + 3)] & 0xFF;
      break;
    case 6:
      height = MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].frameHeight(0);
      break;
    case 7:
    case 8:
    case 12:
      height = MenuScene.layoutData[(pos + 3)] & 0xFF;
      break;
    case 10:
      pos += 2;
      height += elementHeight(pos);
      break;
    case 11:
      pos += 2;
      for (int j = 0; j < 3; j++) {
        height += elementHeight(pos);
        pos += elementSize(pos);
      }
      break;
    case 16:
      height = (MenuScene.layoutData[(pos + 5)] & 0xFF) << 0;
      break;
    default:
      break;
    }
    return height;
  }

  /**
   * Draws one layout element in the given cell. Byte pos + 1 is a visibility byte checked by every
   * type, and d is called with the cell first. Align 1 moves x to the cell's right edge and align
   * 2 to its centre, each with its own anchor. The decoration is drawn after the element from the
   * final x and y.
   */
  private static void drawElement(int pos, boolean stretch, int x, int y, int width, int height, int align, int decoration) {
    MenuScene.graphics.d(x, y, width, height);
    int anchor;
    if (align == 1) {
      x += width;
      anchor = 8;
    } else if (align == 2) {
      x += width / 2;
      anchor = 1;
    } else {
      anchor = 4;
    }
    switch (MenuScene.layoutData[pos] & 0xFF) {
    case 1:
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].drawFrame(MenuScene.graphics, x, y,
            MenuScene.layoutData[(pos + 3)] & 0xFF, MenuScene.layoutData[(pos + 4)] & 0xFF, anchor, 0);
      }
      break;
    case 3:
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].drawFrame(MenuScene.graphics, x, y,
            0, MenuScene.layoutData[(pos + 3)] & 0xFF, anchor, 0);
      }
      break;
    case 4:
      if (MenuScene.layoutData[(pos + 1)] != 0)
        drawTiled(pos, x, y, width, height, 3, 3, decoration);
      break;
    // Box: unless stretched, uses its own size from bytes 2-3. A negative byte 13 adds a copy
    // offset one pixel right and down in colour bytes 10-12; then colour bytes 4-6 fill the cell
    // and bytes 7-9 go to the width - 1 by height - 1 call.
    case 5:
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        if (!stretch) {
          width = MenuScene.layoutData[(pos + 2)] & 0xFF;
          height = MenuScene.layoutData[(pos + 3)] & 0xFF;
        }
        MenuScene.graphics.d(0, 0, 360, 640);
        // shadow
        if (MenuScene.layoutData[(pos + 13)] < 0) {
          MenuScene.graphics.a(rgb(MenuScene.layoutData[(pos + 10)], MenuScene.layoutData[(pos + 11)],
              MenuScene.layoutData[(pos + 12)]));
          MenuScene.graphics.c(x + 1, y + 1, width, height);
        }
        // In pixel-buffer mode, with byte 14 not 255, the box is written into pixelBuffer as
        // colour values with byte 14 as the top byte, and nothing is drawn.
        if (MenuScene.pixelBufferMode && (MenuScene.layoutData[(pos + 14)] & 0xFF) != 255) {
          for (int i = 0; i < width * height; i++) {
            MenuScene.pixelBuffer[i] = (((MenuScene.layoutData[(pos + 14)] & 0xFF) << 24)
                | ((MenuScene.layoutData[(pos + 4)] & 0xFF) << 16) | ((MenuScene.layoutData[(pos + 5)] & 0xFF) << 8)
                | ((MenuScene.layoutData[(pos + 6)] & 0xFF) << 0));
          }
          break;
        }
        MenuScene.graphics.a(rgb(MenuScene.layoutData[(pos + 4)], MenuScene.layoutData[(pos + 5)],
            MenuScene.layoutData[(pos + 6)]));
        MenuScene.graphics.c(x, y, width, height);
        MenuScene.graphics.a(rgb(MenuScene.layoutData[(pos + 7)], MenuScene.layoutData[(pos + 8)],
            MenuScene.layoutData[(pos + 9)]));
        MenuScene.graphics.b(x, y, width - 1, height - 1);
      }
      break;
    case 6:
      // Repeated sprite: a 32-bit big-endian value from bytes 5-8 narrows the area in proportion
      // to byte 4 when smaller; value 3 against 5 on a 100-wide cell keeps 60. Byte 3 copies are
      // then drawn side by side, one frame-0 width apart.
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        int value = (MenuScene.layoutData[(pos + 5)] & 0xFF) << 24 | (MenuScene.layoutData[(pos + 6)] & 0xFF) << 16
            | (MenuScene.layoutData[(pos + 7)] & 0xFF) << 8 | (MenuScene.layoutData[(pos + 8)] & 0xFF) << 0;
        if (value < MenuScene.layoutData[(pos + 4)])
          width = value * width / MenuScene.layoutData[(pos + 4)];
        MenuScene.graphics.d(x, y, width, height);
        for (int count = MenuScene.layoutData[(pos + 3)] & 0xFF; count > 0; count--) {
          MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].drawFrame(MenuScene.graphics, x, y, 0,
              MenuScene.layoutData[(pos + 9)] & 0xFF, anchor, 0);
          x += MenuScene.sprites[(MenuScene.layoutData[(pos + 2)] & 0xFF)].frameWidth(0);
        }
      }
      break;
    case 7:
      // Single text: the id is 16-bit big-endian in bytes 4-5, unlike the little-endian file
      // header, with arg in byte 6, font in byte 7 and colour in byte 8.
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        com.ea.sdk.b text = formatText(MenuScene.textBuffer, 0, (MenuScene.layoutData[(pos + 4)] & 0xFF) << 8
            | (MenuScene.layoutData[(pos + 5)] & 0xFF) << 0, MenuScene.layoutData[(pos + 6)] & 0xFF);
        drawString(x, y, MenuScene.layoutData[(pos + 7)] & 0xFF, text, 0, text.c(), MenuScene.layoutData[(pos + 8)] & 0xFF, 255, 0x10 | anchor);
      }
      break;
    case 8:
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        int id = (MenuScene.layoutData[(pos + 4)] & 0xFF) << 8 | (MenuScene.layoutData[(pos + 5)] & 0xFF) << 0;
        int arg = MenuScene.layoutData[(pos + 6)] & 0xFF;
        com.ea.sdk.b text = formatText(MenuScene.textBuffer, 0, id, arg);
        // Rewraps only when position, id or arg changes: position 0x120 with id 300 and arg 2
        // gives key 0x0120012E.
        if (MenuScene.wrappedTextKey != (pos << 16 | id + arg)) {
          MenuScene.wrappedTextKey = (pos << 16 | id + arg);
          wrapText(MenuScene.layoutData[(pos + 7)] & 0xFF, text, 0, text.c(), width, height);
        }
        drawWrappedText(MenuScene.firstLine, x, y, MenuScene.layoutData[(pos + 7)] & 0xFF, text, 0, text.c(), MenuScene.layoutData[(pos + 8)] & 0xFF, 255, anchor);
      }
      break;
    case 10:
      if (MenuScene.layoutData[(pos + 1)] != 0)
        drawTiled(pos, x, y, width, height, 3, 1, decoration);
      break;
    case 11:
      if (MenuScene.layoutData[(pos + 1)] != 0)
        drawTiled(pos, x, y, width, height, 1, 3, decoration);
      break;
    case 12:
      // Number: a 32-bit big-endian value from bytes 6-9, digit count from byte 2 and the zero
      // flag from byte 3, drawn with font byte 4 and colour byte 5.
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        int length = formatNumber((MenuScene.layoutData[(pos + 6)] & 0xFF) << 24
            | (MenuScene.layoutData[(pos + 7)] & 0xFF) << 16 | (MenuScene.layoutData[(pos + 8)] & 0xFF) << 8
            | (MenuScene.layoutData[(pos + 9)] & 0xFF) << 0,
            MenuScene.layoutData[(pos + 2)], MenuScene.layoutData[(pos + 3)]);
        drawString(x, y, MenuScene.layoutData[(pos + 4)] & 0xFF, new com.ea.sdk.b(MenuScene.digitChars, 0, length), 0, length, MenuScene.layoutData[(pos + 5)] & 0xFF, 255, 0x10 | anchor);
      }
      break;
    case 16:
      // Custom element: width and height come from bytes 2-3, the custom type from byte 4, and
      // four 32-bit big-endian values from bytes 5-20.
      if (MenuScene.layoutData[(pos + 1)] != 0) {
        width = (MenuScene.layoutData[(pos + 2)] & 0xFF) << 0;
        height = (MenuScene.layoutData[(pos + 3)] & 0xFF) << 0;
        drawCustom(MenuScene.layoutData[(pos + 4)] & 0xFF, x, y, width, height,
            (MenuScene.layoutData[(pos + 5)] & 0xFF) << 24 | (MenuScene.layoutData[(pos + 6)] & 0xFF) << 16
                | (MenuScene.layoutData[(pos + 7)] & 0xFF) << 8 | (MenuScene.layoutData[(pos + 8)] & 0xFF) << 0,

            (MenuScene.layoutData[(pos + 9)] & 0xFF) << 24 | (MenuScene.layoutData[(pos + 10)] & 0xFF) << 16
                | (MenuScene.layoutData[(pos + 11)] & 0xFF) << 8
                | (MenuScene.layoutData[(pos + 12)] & 0xFF) << 0,

            (MenuScene.layoutData[(pos + 13)] & 0xFF) << 24
                | (MenuScene.layoutData[(pos + 14)] & 0xFF) << 16 | (MenuScene.layoutData[(pos + 15)] & 0xFF) << 8
                | (MenuScene.layoutData[(pos + 16)] & 0xFF) << 0,

            (MenuScene.layoutData[(pos + 17)] & 0xFF) << 24
                | (MenuScene.layoutData[(pos + 18)] & 0xFF) << 16 | (MenuScene.layoutData[(pos + 19)] & 0xFF) << 8
                | (MenuScene.layoutData[(pos + 20)] & 0xFF) << 0);
      }
      break;
    default:
      break;
    }
    // Decorations 1 to 4 always draw an arrow and add its touch area; 5 and 6 draw only while text
    // or a list can scroll that way.
    if (decoration != 0) {
      switch (decoration) {
      case 1:
        drawArrowLeft(x, y, width, height);
        break;
      case 2:
        drawArrowRight(x, y, width, height);
        break;
      case 3:
        drawArrowUp(x, y, width, height);
        break;
      case 4:
        drawArrowDown(x, y, width, height);
        break;
      case 5:
        if (MenuScene.canScrollUp)
          drawArrowUp(x, y, width, height);
        break;
      case 6:
        if (MenuScene.canScrollDown)
          drawArrowDown(x, y, width, height);
        break;
      default:
        break;
      }
      switch (MenuScene.menuId) {
      case 1:
        switch (decoration) {
        // Decorations 10 to 14 draw stat bars for the character in menuValues[0]. Quest and alt
        // modes use the stats row 4 further on and a different maximum for some stats: in classic
        // mode decoration 11 shows stat 3 out of 2.
        case 10:
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0]][9], 2);
            break;
          }
          drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0] + 4][9], 10);
          break;
        case 11:
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0]][3], 2);
            break;
          }
          drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0] + 4][3], 10);
          break;
        case 12:
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0]][7], 3);
            break;
          }
          drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0] + 4][7], 10);
          break;
        case 13:
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0]][1], 32);
            break;
          }
          drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0] + 4][1], 32);
          break;
        case 14:
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0]][11], 30);
            break;
          }
          drawProgressBar(x, y, width, height, SkirmishBattle.playerStats[MenuScene.menuValues[0] + 4][11], 30);
          break;
        case 15: {
          MenuScene.graphics.d(0, 0, 360, 640);
          int frame = MenuScene.menuValues[0];
          if (!Game.isQuestMode() && !Game.isAltMode()) {
            MenuScene.characterSprite.drawFrame(MenuScene.graphics, x + width / 2, y + height / 2, frame, 0, 20, 0);
          } else {
            MenuScene.quickCharacterSprite.drawFrame(MenuScene.graphics, x + width / 2, y + height / 2, frame, 0, 20, 0);
          }
          // Keeps at least one redraw pending, so a screen with this decoration is redrawn every
          // frame.
          MenuScene.redrawFrames = MathUtil.max(MenuScene.redrawFrames, 1);
          break;
        }
        case 45:
        case 46:
        case 47:
          // 45 to 47 and 48 to 50 draw an arrow only on the column whose number equals
          // menuValues[0].
          if (decoration - 45 == MenuScene.menuValues[0])
            drawArrowUp(x, y, width, height);
          break;
        case 48:
        case 49:
        case 50:
          if (decoration - 48 == MenuScene.menuValues[0])
            drawArrowDown(x, y, width, height);
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }
  }

  private static void drawButton(int x, int y, int width, int height) {
    drawFrameBox(MenuScene.graphics, MenuScene.buttonSprite, x, y, width, height);
  }

  /**
   * Draws a nine-frame box: frame 4 fills the inside, 3 and 5 the top and bottom edges, 1 and 7
   * the left and right edges, then corners 0, 6, 2 and 8 last so they cover any tile that runs
   * past the edge. For width 100 with 10-pixel tiles, the top edge tiles sit at x 10 to 80 and the
   * corners at 0 and 90.
   */
  public static void drawFrameBox(com.ea.sdk.i target, Sprite frame, int x, int y, int width, int height) {
    target.d(x, y, width, height);
    int tileWidth = frame.frameWidth(0);
    int tileHeight = frame.frameHeight(0);
    for (int tx = x + tileWidth; tx < x + width - tileWidth; tx += tileWidth) {
      for (int ty = y + tileHeight; ty < y + height - tileHeight; ty += tileHeight)
        frame.drawFrame(target, tx, ty, 4, 0, 20, 0);
    }
    for (int tx = x + tileWidth; tx < x + width - tileWidth; tx += tileWidth) {
      frame.drawFrame(target, tx, y, 3, 0, 20, 0);
      frame.drawFrame(target, tx, y + height - tileHeight, 5, 0, 20, 0);
    }
    for (int ty = y + tileHeight; ty < y + height - tileHeight; ty += tileHeight) {
      frame.drawFrame(target, x, ty, 1, 0, 20, 0);
      frame.drawFrame(target, x + width - tileWidth, ty, 7, 0, 20, 0);
    }
    frame.drawFrame(target, x, y, 0, 0, 20, 0);
    frame.drawFrame(target, x + width - tileWidth, y, 6, 0, 20, 0);
    frame.drawFrame(target, x, y + height - tileHeight, 2, 0, 20, 0);
    frame.drawFrame(target, x + width - tileWidth, y + height - tileHeight, 8, 0, 20, 0);
  }

  /**
   * Draws the left half of the horizontal arrow image centred in the cell and adds a touch area 10
   * pixels wider on each side that sends key bit 1.
   */
  private static void drawArrowLeft(int x, int y, int width, int height) {
    MenuScene.scrollHorizontal.drawRaw(MenuScene.graphics, 0, 0,
        MenuScene.scrollHorizontal.getWidth() / 2,
        MenuScene.scrollHorizontal.getHeight(), x + width / 2, y + height / 2, 3);
    addTouchArea(1, x - 10, y - 10, width + 20, height + 20);
  }

  /**
   * Right half of the same image; the touch area sends key bit 2.
   */
  private static void drawArrowRight(int x, int y, int width, int height) {
    MenuScene.scrollHorizontal.drawRaw(MenuScene.graphics, MenuScene.scrollHorizontal.getWidth() / 2, 0,
        MenuScene.scrollHorizontal.getWidth() / 2, MenuScene.scrollHorizontal.getHeight(),
        x + width / 2, y + height / 2, 3);
    addTouchArea(2, x - 10, y - 10, width + 20, height + 20);
  }

  /**
   * Top half of the vertical arrow image; the touch area sends key bit 4.
   */
  private static void drawArrowUp(int x, int y, int width, int height) {
    MenuScene.scrollVertical.drawRaw(MenuScene.graphics, 0, 0, MenuScene.scrollVertical.getWidth(),
        MenuScene.scrollVertical.getHeight() / 2, x + width / 2, y + height / 2, 3);
    addTouchArea(4, x - 10, y - 10, width + 20, height + 20);
  }

  /**
   * Bottom half of the vertical arrow image; the touch area sends key bit 8.
   */
  private static void drawArrowDown(int x, int y, int width, int height) {
    MenuScene.scrollVertical.drawRaw(MenuScene.graphics, 0,
        MenuScene.scrollVertical.getHeight() / 2, MenuScene.scrollVertical.getWidth(),
        MenuScene.scrollVertical.getHeight() / 2, x + width / 2, y + height / 2, 3);
    addTouchArea(8, x - 10, y - 10, width + 20, height + 20);
  }

  /**
   * The inner width scales with value / max: width 54, value 1 and max 2 give 1 * 50 / 2 = 25
   * pixels.
   */
  private static void drawProgressBar(int x, int y, int width, int height, int value, int max) {
    MenuScene.graphics.a(16777215);
    MenuScene.graphics.b(x, y, width - 1, height - 1);
    MenuScene.graphics.c(x + 2, y + 2, value * (width - 4) / max, height - 4);
  }

  /**
   * Custom element types: 1 draws a button box, 2 draws per-screen icons chosen by currentMenu and
   * value, 10 draws a scrollable text box; any other type draws nothing.
   */
  private static void drawCustom(int type, int x, int y, int width, int height, int value, int arg, int extra1, int extra2) {
    switch (type) {
    case 1:
      drawButton(x, y, width, height);
      break;
    case 2: {
      MenuScene.graphics.d(0, 0, 360, 640);
      int centerY = y + height / 2;
      switch (MenuScene.currentMenu) {
      case 18:
        MenuScene.enemySprite.drawFrame(MenuScene.graphics, x, centerY, value, 0, 20, 0);
        break;
      case 19:
        switch (value) {
        case 0:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width / 2, centerY, 1, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width / 2, centerY, 2, 0);
          break;
        case 1:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x, centerY, 0, 0);
          break;
        case 2:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width / 2, centerY, 6, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width / 2, centerY, 7, 0);
          break;
        case 3:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width / 2, centerY, 4, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width / 2, centerY, 5, 0);
          break;
        case 4:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x, centerY, 16, 0);
          break;
        case 5:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width / 2, centerY, 8, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width / 2, centerY, 9, 0);
          break;
        case 6:
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width * 5 / 4, centerY, 13, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width * 3 / 4, centerY, 15, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x - width * 1 / 4, centerY, 11, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width * 1 / 4, centerY, 10, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width * 3 / 4, centerY, 12, 0);
          MenuScene.pickupAnimation.draw(MenuScene.graphics, x + width * 5 / 4, centerY, 14, 0);
          break;
        default:
          break;
        }
        break;
      case 26:
      case 35:
        MenuScene.quickEnemySprite.drawFrame(MenuScene.graphics, x, centerY, value, 0, 20, 0);
        break;
      case 27:
      case 36: {
        // Values 0 to 3 map to the frame of the same number, and any other value uses frame 0.
        int frame = 0;
        switch (value) {
        case 0:
          frame = 0;
          break;
        case 1:
          frame = 1;
          break;
        case 2:
          frame = 2;
          break;
        case 3:
          frame = 3;
          break;
        default:
          break;
        }
        MenuScene.quickPickupAnimation.draw(MenuScene.graphics, x, centerY, frame, 0);
        break;
      }
      default:
        break;
      }
      break;
    }
    case 10: {
      com.ea.sdk.b text = formatText(MenuScene.textBuffer, 0, value, arg);
      // Wraps once after showMenu sets the key to -1, then leaves it at 0 until something resets
      // it.
      if (MenuScene.wrappedTextKey != 0) {
        MenuScene.wrappedTextKey = 0;
        wrapText(MenuScene.textFont, text, 0, text.c(), width, height);
      }
      // The box grows by a margin on each side of half the vertical arrow image height plus 2: a
      // 20-pixel image gives a 12-pixel margin.
      int margin = (MenuScene.scrollVertical.getHeight() >> 1) + 2;
      // The box height fits the lines shown, capped at the area height, and is centred on the
      // area; the up and down arrows sit inside its top and bottom margins.
      int boxHeight = MathUtil.min(height, MathUtil.min(MenuScene.visibleLines, MenuScene.lineCount) * l.c()) + (margin << 1);
      drawFrameBox(MenuScene.graphics, MenuScene.buttonSprite, x - margin, y + (height >> 1) - (boxHeight >> 1), width + (margin << 1), boxHeight);
      int arrowWidth = margin;
      int arrowHeight = margin;
      if (MenuScene.canScrollUp)
        drawArrowUp(x + (width >> 1) - (arrowWidth >> 1), y + (height >> 1) - (boxHeight >> 1), arrowWidth, arrowHeight);
      if (MenuScene.canScrollDown)
        drawArrowDown(x + (width >> 1) - (arrowWidth >> 1), y + (height >> 1) + (boxHeight >> 1) - arrowHeight, arrowWidth, arrowHeight);
      drawWrappedText(MenuScene.firstLine, x + (width >> 1), y + (height >> 1) - (boxHeight >> 1) + margin, MenuScene.textFont, text, 0, text.c(), 0, 255, 17);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Masks each part, so signed layout bytes work: -1 becomes 255.
   */
  private static int rgb(int red, int green, int blue) {
    return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
  }

  /**
   * Byte size of the element at pos, used to step from one element record to the next. Types 4, 10
   * and 11 count two header bytes plus their children; unknown types give 0.
   */
  private static int elementSize(int pos) {
    int size = 0;
    switch (MenuScene.layoutData[pos] & 0xFF) {
    case 1:
      size = 5;
      break;
    case 3:
      size = 4;
      break;
    case 4:
      pos += 2;
      size += 2;
      // pos does not move inside the loop, so the total is right only when all nine children are
      // the same size as the first.
      for (int j = 0; j < 9; j++)
        size += elementSize(pos);
      break;
    case 5:
      size = 15;
      break;
    case 6:
      size = 10;
      break;
    case 7:
      size = 9;
      break;
    case 8:
      size = 13;
      break;
    case 10:
    case 11:
      pos += 2;
      size += 2;
      for (int j = 0; j < 3; j++)
        size += elementSize(pos);
      break;
    case 16:
      size = 21;
      break;
    default:
      break;
    }
    return size;
  }

  private static void resetLayoutData() {
    System.arraycopy(MenuScene.data, MenuScene.layoutStart, MenuScene.layoutData, 0, MenuScene.fontTableOffset - MenuScene.layoutStart);
  }

  /**
   * Reads an override list at readPos; with apply false it only skips it. Each entry holds an
   * element number, a byte offset, and a mode whose low three bits give the byte count: bit 0x80
   * takes the bytes from menuValues[valueIndex], most significant first; bit 0x20 ORs instead of
   * storing.
   */
  private static void applyOverrides(boolean apply) {
    int count = nextByte();
    for (int j = 0; j < count; j++) {
      int element = nextByte();
      // The offset counts from the byte after the element's type byte, so offset 0 patches the
      // visibility byte and writing 0 there hides the element.
      int target = nextByte() + 1 + (MenuScene.layoutData[(element << 1) + 0] & 0xFF | (MenuScene.layoutData[((element << 1) + 1)] & 0xFF) << 8);
      int mode = nextByte();
      int valueIndex = 0;
      if ((mode & 0x80) != 0)
        valueIndex = nextByte();
      int i = 0;
      while (i < (mode & 0x7)) {
        int value;
        if ((mode & 0x80) != 0)
          value = MenuScene.menuValues[valueIndex] >> ((mode & 0x7) - 1 - i) * 8 & 0xFF;
        else
          value = nextByte();
        if (apply) {
          if ((mode & 0x20) != 0)
            MenuScene.layoutData[target] |= (byte) value;
          else
            MenuScene.layoutData[target] = ((byte) value);
        }
        i++;
        target++;
      }
    }
  }

  /**
   * Draws one layout node and its subtree from readPos and returns the next item index. Containers
   * may name an element and a highlighted element, used instead while an item is highlighted.
   * Items (type 3) patch the element table with their overrides and draw a linked subtree in
   * place. Leaf nodes name an element and a style whose low two bits are the alignment and the
   * rest the decoration.
   */
  private static int drawLayout(int index, int flags, int offsetX, int offsetY) {
    int[] rect = MenuScene.rectBuffer;
    int type = nextByte();
    for (int i = 0; i < 4; i++)
      rect[i] = nextShort();
    if ((flags & 0x1) != 0) {
      flags = 0;
      rect[0] -= MenuScene.scrollState[1];
      rect[1] -= MenuScene.scrollState[6];
      if (MenuScene.scrollState[7] > 0)
        if ((rect[1] < 0) || (rect[1] >= MenuScene.scrollState[8]))
          flags = 2;
    }
    rect[0] += offsetX;
    rect[1] += offsetY;
    int x = rect[0];
    int y = rect[1];
    int element;
    int children;
    int style;
    if ((type & 0x3) < 2) {
      int highlighted = 255;
      element = 255;
      children = nextByte();
      if ((type & 0x80) != 0)
        element = nextByte();
      if ((type & 0x40) != 0)
        highlighted = nextByte();
      // Inside a highlighted item's subtree, containers switch to their highlighted element.
      if ((MenuScene.highlightActive) && (highlighted != 255))
        element = highlighted;
      if ((type & 0x20) != 0) {
        nextByte();
        flags = 1;
      }
      if ((type & 0x10) != 0)
        x -= MenuScene.scrollState[1];
      System.arraycopy(rect, 0, rect, 4, 4);
      style = 0;
    } else {
      if ((type & 0x3) == 3) {
        // Item overrides always apply; the linked subtree's own overrides apply only while this
        // item is highlighted.
        int link = nextByte();
        resetLayoutData();
        applyOverrides(true);
        if ((type & 0x80) != 0) {
          // The selected item, or every item when the screen has none counted, is highlighted and
          // its command header position is recorded for processInput.
          if ((MenuScene.itemCount == 0) || (MenuScene.selectedItem == index)) {
            MenuScene.highlightActive = true;
            MenuScene.selectedItemPos = MenuScene.readPos;
          }
          MenuScene.readPos += 4;
          int length = nextByte();
          MenuScene.readPos += length;
          index++;
        }
        int saved = MenuScene.readPos;
        // Jumps to the linked subtree through the link table, skips its first byte, draws it at
        // this node's position, then restores the table and the cursor.
        MenuScene.readPos = ((MenuScene.data[(MenuScene.linkTableOffset + link * 2 + 0)] & 0xFF) | (MenuScene.data[(MenuScene.linkTableOffset + link * 2 + 1)] & 0xFF) << 8);
        nextByte();
        applyOverrides(MenuScene.highlightActive);
        drawLayout(index, flags, x, y);
        MenuScene.highlightActive = false;
        resetLayoutData();
        MenuScene.readPos = saved;
        return index;
      }
      element = nextByte();
      style = nextByte();
      children = 0;
    }
    // Elements inside hidden scrolled children are skipped, but their children are still visited.
    if ((element != 255) && ((flags & 0x2) == 0)) {
      int elementPos = MenuScene.layoutData[(element << 1) + 0] & 0xFF | (MenuScene.layoutData[((element << 1) + 1)] & 0xFF) << 8;
      int decoration = style >> 2;

      adjustElement(MenuScene.menuId, rect, decoration);

      // Style 2 draws an element at its own size instead of stretching it to the node.
      drawElement(elementPos, style != 2, rect[0], rect[1], rect[2], rect[3], style & 0x3, decoration);
    }
    for (int i = 0; i < children; i++)
      index = drawLayout(index, flags, x, y);
    return index;
  }

  /**
   * Copies linked values between menuValues and globals: store true writes menu values out, false
   * reads globals in. The block starts at screen header byte 9 with a length byte and holds 6-byte
   * entries: value index, flags, 32-bit global index. A length of 12 gives 2 entries, and the
   * flags are copied for every entry, linked or not.
   */
  private static void syncValues(boolean store) {
    if (MenuScene.screenOffset >= 0) {
      int saved = MenuScene.parsePos;
      MenuScene.parsePos = MenuScene.screenOffset;
      MenuScene.parsePos += 9;
      int count = readByte() / 6;
      for (int k = 0; k < count; k++) {
        int valueIndex = readByte();
        int flags = readByte();
        MenuScene.valueFlags[valueIndex] = ((byte) flags);
        int globalIndex = readInt();
        if ((flags & 0x40) != 0)
          if (store)
            MenuScene.globals[globalIndex] = MenuScene.menuValues[valueIndex];
          else
            MenuScene.menuValues[valueIndex] = MenuScene.globals[globalIndex];
      }
      MenuScene.parsePos = saved;
    }
  }

  public static void setSoftkeys(int left, int right) {
    MenuScene.softkeyLabels[0] = ((byte) left);
    MenuScene.softkeyLabels[1] = ((byte) right);
  }

  /**
   * Switches to a screen of the current menu file. onMenuLeave runs first with the old screen,
   * then selection, text and scroll state are reset and the new screen's header is read. Values
   * are zeroed, filled by onMenuEnter, and then overwritten from globals for linked entries.
   * onMenuEnter may call showMenu again, in which case the later screen's setup wins.
   */
  public static void showMenu(int menu) {
    // In menu file 1, screens 11 and 30 act as toggles: 11 opens 8 when coming from 12 and 12
    // otherwise; 30 opens 29 when coming from 31 and 31 otherwise.
    if (MenuScene.menuId == 1)
      if (menu == 11) {
        if (MenuScene.currentMenu == 12)
          menu = 8;
        else
          menu = 12;
      } else if (menu == 30)
        if (MenuScene.currentMenu == 31)
          menu = 29;
        else
          menu = 31;
    onMenuLeave(MenuScene.menuId, MenuScene.currentMenu);
    if ((MenuScene.menuId == 1) && (menu == 0) && (GameScreen.isMoreGamesReady()))
      menu = 1;
    MenuScene.lineCount = 0;
    MenuScene.firstLine = 0;
    MenuScene.visibleLines = 0;
    MenuScene.selectedItem = 0;
    MenuScene.highlightActive = false;
    MenuScene.selectedItemPos = -1;
    MenuScene.wrappedTextKey = -1;
    MenuScene.currentMenu = menu;
    MenuScene.redrawFrames = 1;
    MenuScene.linkTableOffset = ((MenuScene.data[4] & 0xFF) | (MenuScene.data[5] & 0xFF) << 8);
    MenuScene.layoutStart = ((MenuScene.data[6] & 0xFF) | (MenuScene.data[7] & 0xFF) << 8);
    MenuScene.fontTableOffset = ((MenuScene.data[8] & 0xFF) | (MenuScene.data[9] & 0xFF) << 8);
    MenuScene.parsePos = ((MenuScene.data[2] & 0xFF) | (MenuScene.data[3] & 0xFF) << 8);
    // The screen table is a count byte followed by 16-bit offsets; a number at or past the count
    // leaves no screen, so only the background is drawn and item input is ignored.
    if (MenuScene.currentMenu < (MenuScene.data[MenuScene.parsePos] & 0xFF)) {
      MenuScene.parsePos += 1;
      MenuScene.parsePos = MenuScene.screenOffset = MenuScene.data[(MenuScene.parsePos + MenuScene.currentMenu * 2 + 0)] & 0xFF | (MenuScene.data[(MenuScene.parsePos + MenuScene.currentMenu * 2 + 1)] & 0xFF) << 8;

      MenuScene.parsePos += 8;
      MenuScene.itemCount = readByte();
      int skip = readByte();
      MenuScene.parsePos += skip;
      MenuScene.parsePos += 2;
      // Softkey ids are read big-endian from header bytes 2-5, but only the low byte is kept:
      // 0x0123 becomes 0x23.
      setSoftkeys((MenuScene.data[MenuScene.screenOffset + 2] & 0xFF) << 8 | (MenuScene.data[MenuScene.screenOffset + 3] & 0xFF) << 0,
          (MenuScene.data[MenuScene.screenOffset + 4] & 0xFF) << 8 | (MenuScene.data[MenuScene.screenOffset + 5] & 0xFF) << 0);

      int axis = 0;
      int base = 0;
      while (axis < 2) {
        MenuScene.scrollState[(base + 0)] = 0;
        MenuScene.scrollState[(base + 1)] = 0;
        MenuScene.scrollState[(base + 2)] = -1;
        // Each scroll block is a length byte; when nonzero it holds the highest step, a 16-bit
        // visible extent and a table of 16-bit offsets filling the remaining length - 3 bytes.
        int length = readByte();
        if (length > 0) {
          MenuScene.scrollState[(base + 2)] = readByte();
          MenuScene.scrollState[(base + 3)] = readShort();
          MenuScene.scrollState[(base + 4)] = MenuScene.parsePos;
          MenuScene.parsePos += length - 3;
        }
        axis++;
        base += 5;
      }
    } else {
      MenuScene.screenOffset = -1;
    }
    for (int k = 0; k < 256; k++) {
      MenuScene.menuValues[k] = 0;
      MenuScene.valueFlags[k] = 0;
    }
    onMenuEnter(MenuScene.menuId, MenuScene.currentMenu);
    syncValues(false);
  }

  /**
   * Runs the selected item's command block against the pressed key bits, then moves the selection,
   * scrolls and returns the keys left over. The block is a 32-bit header (input handler number in
   * the top byte, 255 for none) followed by a byte count of command bytes.
   */
  private static int processInput(int keys) {
    if (MenuScene.selectedItemPos > 0) {
      MenuScene.parsePos = MenuScene.selectedItemPos;
      int action = 0;
      int actionId = 0;
      int nextMenu = -1;
      int handled = 0;
      int header = readInt();
      int inputHandler = header >> 24 & 0xFF;
      // Each command is a command byte and an operand. Bit 0x80 adds a condition index and an
      // alternative operand used when that menu value is 0. The low four bits choose the
      // operation, and bits 4-6 pick the key bit that sets it off; operations 7 to 9 read one more
      // byte, the global index.
      for (int remaining = readByte(); remaining > 0; remaining -= 2) {
        int command = readByte();
        int operand = readByte();
        int extra = 0;
        if ((command & 0x80) != 0) {
          int condition = readByte();
          extra = readByte();
          remaining -= 2;
          if (MenuScene.menuValues[condition] == 0)
            operand = extra;
        }
        int op = command & 0xF;
        int key = command >> 4 & 0x7;
        if ((op == 7) || (op == 9) || (op == 8)) {
          extra = readByte();
          remaining--;
        }
        if ((keys & 1 << key) != 0) {
          switch (op) {
          // Operations 0 and 2 store linked values and then fall through to 1 and 3: go to the
          // operand screen while saving the current one, or go back to the saved screen.
          case 0:
            syncValues(true);
          case 1:
            MenuScene.previousMenu = MenuScene.currentMenu;
            nextMenu = operand;
            break;
          case 2:
            syncValues(true);
          case 3:
            nextMenu = MenuScene.previousMenu;
            break;
          case 4:
            // Increment stops at range - 1 or wraps by the range when bit 0x80 is set: with range
            // 3, a value of 2 becomes 2 or 0.
            MenuScene.menuValues[operand] += 1;
            if (MenuScene.menuValues[operand] >= (MenuScene.valueFlags[operand] & 0x3F)) {
              if ((MenuScene.valueFlags[operand] & 0x80) == 0) {
                MenuScene.menuValues[operand] = ((MenuScene.valueFlags[operand] & 0x3F) - 1);
                break;
              }
              MenuScene.menuValues[operand] -= (MenuScene.valueFlags[operand] & 0x3F);
            }
            break;
          case 5:
            MenuScene.menuValues[operand] -= 1;
            if (MenuScene.menuValues[operand] < 0) {
              if ((MenuScene.valueFlags[operand] & 0x80) == 0) {
                MenuScene.menuValues[operand] = 0;
                break;
              }
              MenuScene.menuValues[operand] = ((MenuScene.valueFlags[operand] & 0x3F) - 1);
            }
            break;
          case 6:
            action = 1;
            actionId = operand;
            syncValues(true);
            break;
          case 7:
          case 8:
          case 9:
            MenuScene.globals[extra] = operand;
            break;
          default:
            break;
          }

          handled |= 1 << key;
        }
      }
      // The handler hook sees the original keys and the current screen before the screen change
      // and before handled keys are removed.
      if (inputHandler != 255)
        keys = onMenuInput(MenuScene.menuId, MenuScene.currentMenu, keys, inputHandler);
      keys &= ~handled;
      if (nextMenu >= 0)
        showMenu(nextMenu);
      // An action ends the call after any screen change, so the selection is not moved.
      if (action != 0) {
        onMenuAction(MenuScene.menuId, actionId);
        return keys;
      }
      if (MenuScene.itemCount != 0) {
        // the header packs a signed 6-bit selection step per direction
        if (keys == 1)
          MenuScene.selectedItem += (header << 14 >> 26);
        if (keys == 2)
          MenuScene.selectedItem += (header << 8 >> 26);
        if (keys == 4)
          MenuScene.selectedItem += (header << 26 >> 26);
        if (keys == 8)
          MenuScene.selectedItem += (header << 20 >> 26);
        MenuScene.selectedItem = MathUtil.clamp(MenuScene.selectedItem, 0, MenuScene.itemCount - 1);
        MenuScene.selectedItem = adjustSelection(MenuScene.menuId, MenuScene.currentMenu, MenuScene.selectedItem);
        // The vertical step table holds one 16-bit y per item. The view steps until the selected
        // item's y lies from the top offset up to, but not at, that offset plus the visible height,
        // where render culls it.
        if (MenuScene.scrollState[7] > 0) {
          // With step offsets 0, 40 and 80, a visible height of 80 and the selected item at y 120,
          // the view steps forward while 120 is at or beyond offset + 80, stopping at offset 80.
          int itemY = MenuScene.data[MenuScene.scrollState[9] + MenuScene.selectedItem * 2 + 0] & 0xFF | (MenuScene.data[MenuScene.scrollState[9] + MenuScene.selectedItem * 2 + 1] & 0xFF) << 8;
          while (itemY < MenuScene.scrollState[6] && MenuScene.scrollState[5] > 0) {
            MenuScene.scrollState[5]--;
            MenuScene.scrollState[6] = MenuScene.data[MenuScene.scrollState[9] + MenuScene.scrollState[5] * 2 + 0] & 0xFF | (MenuScene.data[MenuScene.scrollState[9] + MenuScene.scrollState[5] * 2 + 1] & 0xFF) << 8;
          }
          while (itemY >= MenuScene.scrollState[6] + MenuScene.scrollState[8] && MenuScene.scrollState[5] < MenuScene.scrollState[7]) {
            MenuScene.scrollState[5]++;
            MenuScene.scrollState[6] = MenuScene.data[MenuScene.scrollState[9] + MenuScene.scrollState[5] * 2 + 0] & 0xFF | (MenuScene.data[MenuScene.scrollState[9] + MenuScene.scrollState[5] * 2 + 1] & 0xFF) << 8;
          }
        }
      }
    }
    // Without vertical scroll data, keys 4 and 8 page wrapped text by visibleLines. With 12 lines
    // and 5 visible, paging down goes 0, 5, 10 and stops, because 10 + 5 is not below 12.
    if (MenuScene.scrollState[7] < 0) {
      if ((keys & 0x4) != 0) {
        MenuScene.firstLine -= MenuScene.visibleLines;
        if (MenuScene.firstLine < 0)
          MenuScene.firstLine = 0;
      }
      if ((keys & 0x8) != 0 && MenuScene.firstLine + MenuScene.visibleLines < MenuScene.lineCount)
        MenuScene.firstLine += MenuScene.visibleLines;
    }
    // Keys 1 and 2 always drive the horizontal axis; keys 4 and 8 drive the vertical one only on
    // screens without items, where selection does not move it.
    scrollAxis(keys, 1, 0);
    if (MenuScene.itemCount == 0)
      scrollAxis(keys, 4, 5);
    return keys;
  }

  /**
   * Steps one axis: decreaseKey moves back and twice that key moves forward, clamped from 0 to the
   * highest step, and the offset is then read from the axis's step table. Axes with no step above
   * 0 are left alone.
   */
  private static void scrollAxis(int keys, int decreaseKey, int base) {
    if (MenuScene.scrollState[(base + 2)] > 0) {
      if ((keys & decreaseKey) != 0) {
        MenuScene.scrollState[(base + 0)] -= 1;
        if (MenuScene.scrollState[(base + 0)] < 0)
          MenuScene.scrollState[(base + 0)] = 0;
      }
      if ((keys & decreaseKey + decreaseKey) != 0) {
        MenuScene.scrollState[(base + 0)] += 1;
        if (MenuScene.scrollState[(base + 0)] > MenuScene.scrollState[(base + 2)])
          MenuScene.scrollState[(base + 0)] = MenuScene.scrollState[(base + 2)];
      }
      MenuScene.scrollState[(base + 1)] = (MenuScene.data[(MenuScene.scrollState[(base + 4)] + MenuScene.scrollState[(base + 0)] * 2 + 0)] & 0xFF | (MenuScene.data[(MenuScene.scrollState[(base + 4)] + MenuScene.scrollState[(base + 0)] * 2 + 1)] & 0xFF) << 8);
    }
  }

  /**
   * Wrapped text decides the flags when present; otherwise the vertical scroll position does: at
   * offset 0 only down, at the last step only up, in between both.
   */
  private static void updateScrollFlags() {
    MenuScene.canScrollDown = false;
    MenuScene.canScrollUp = false;
    if (MenuScene.lineCount > 0) {
      MenuScene.canScrollUp = (MenuScene.firstLine > 0);
      MenuScene.canScrollDown = (MenuScene.firstLine + MenuScene.visibleLines < MenuScene.lineCount);
    } else if (MenuScene.scrollState[7] >= 0)
      if (MenuScene.scrollState[6] == 0) {
        MenuScene.canScrollDown = true;
      } else if (MenuScene.scrollState[5] >= MenuScene.scrollState[7]) {
        MenuScene.canScrollUp = true;
      } else {
        MenuScene.canScrollDown = true;
        MenuScene.canScrollUp = true;
      }
  }

  /**
   * Reads settings record 0: language, three sound and vibration bytes, difficulty, auto-fire,
   * then for each table five entries of a name length byte, that many 16-bit characters and a
   * 32-bit score. Any exception stops reading and returns false, keeping whatever was read before
   * it.
   */
  private static boolean loadSettings() {
    boolean loaded = false;
    int pos = 0;
    try {
      byte[] saved = ResourceIndex.loadRaw(0);
      if (saved == null)
        return false;
      MenuScene.language = saved[(pos++)];
      GameScreen.switchSound((saved[(pos++)] & 0x1) != 0, false);
      GameScreen.setSoundEnabled((saved[(pos++)] & 0x1) != 0);
      GameScreen.setVibrationOn((saved[(pos++)] & 0x1) != 0);
      MenuScene.difficulty = saved[(pos++)];
      Game.setAutoFire((saved[(pos++)] & 0x1) != 0);
      for (int table = 0; table < 2; table++) {
        int base = 10;
        if (table == 1)
          base = 15;
        for (int rank = 0; rank < 5; rank++) {
          MenuScene.highScoreNames[table][rank].d(0);
          byte length = saved[(pos++)];
          int i = 0;
          while (i < length) {
            char c = (char) ResourceIndex.readShort(saved, pos,
                false);
            MenuScene.highScoreNames[table][rank].a(c + "");
            pos += 2;
            i++;
          }
          MenuScene.globals[(base + rank)] = ResourceIndex.readInt(saved, pos);
          pos += 4;
        }
      }
      loaded = true;
    } catch (Exception localException) {
    }
    return loaded;
  }

  /**
   * Writes the same layout as loadSettings into a fixed 116-byte record, which is 6 bytes plus ten
   * entries of 1 + 6 + 4 bytes, so it fits only three-character names.
   */
  public static void saveSettings() {
    int pos = 0;
    byte[] saved = new byte[116];
    saved[(pos++)] = ((byte) MenuScene.language);
    saved[(pos++)] = ((byte) (GameScreen.isSoundOn() ? 1 : 0));
    saved[(pos++)] = ((byte) (GameScreen.isSoundEnabled() ? 1 : 0));
    saved[(pos++)] = ((byte) (GameScreen.isVibrationOn() ? 1 : 0));
    saved[(pos++)] = ((byte) MenuScene.difficulty);
    saved[(pos++)] = ((byte) (Game.isAutoFire() ? 1 : 0));
    for (int table = 0; table < 2; table++) {
      int base = 10;
      if (table == 1)
        base = 15;
      for (int rank = 0; rank < 5; rank++) {
        saved[(pos++)] = ((byte) MenuScene.highScoreNames[table][rank].c());
        int i = 0;
        while (i < MenuScene.highScoreNames[table][rank].c()) {
          ResourceIndex.writeShort(saved, pos,
              (short) MenuScene.highScoreNames[table][rank].b(i));
          pos += 2;
          i++;
        }
        ResourceIndex.writeInt(saved, pos, MenuScene.globals[(base + rank)]);
        pos += 4;
      }
    }
    ResourceIndex.store(0, saved, 116);
  }

  /**
   * Draws the loading label once into its own surface, using the current file's font table and
   * sprites. It leaves the shared graphics target pointing at that surface until render or
   * drawLabelAt sets it again.
   */
  private static void prepareLoadingLabel(int font, int textId) {
    if (MenuScene.loadingLabelHeight == 0) {
      MenuScene.graphics = MenuScene.loadingGraphics;
      MenuScene.graphics.d(0, 0, MenuScene.loadingLabel.getWidth(),
          MenuScene.loadingLabel.getHeight());
      drawButton(0, 0, MenuScene.loadingLabel.getWidth(),
          MenuScene.loadingLabel.getHeight());
      com.ea.sdk.b text = formatText(MenuScene.textBuffer, 0, textId, 0);
      drawString(MenuScene.loadingLabel.getWidth() / 2,
          (MenuScene.loadingLabel.getHeight() - getItemHeight(font)) / 2 + 1,
          font, text, 0, text.c(), 0, 255, 17);

      MenuScene.loadingLabelHeight = (MenuScene.data[(MenuScene.fontTableOffset + font * 6 + 1)] & 0xFF);
      MenuScene.loadingLabelHeight += MenuScene.data[(MenuScene.fontTableOffset + font * 6 + 4)];
    }
  }

  /**
   * Draws the background, the loading label centred and a progress bar under it, with progress
   * capped at total. With a label height of 20, top is (640 - 28) / 2 = 306; progress 50 of 200
   * gives a 45-pixel inner width.
   */
  public static void paintLoading(com.ea.sdk.i target, int progress, int total) {
    target.d(0, 0, 360, 640);
    MenuScene.background.draw(target, 0, 0, 20);
    target.a(5906448);
    int top = (640 - (MenuScene.loadingLabelHeight + 8)) / 2;
    if (MenuScene.loadingLabelHeight > 0)
      MenuScene.loadingLabel.draw(target,
          (360 - MenuScene.loadingLabel.getWidth()) / 2, top, 20);

    target.b(88, top + 4 + 30, 183, 5);
    if (progress > 0) {
      if (progress > total)
        progress = total;
      target.c(90, top + 6 + 30, 180 * progress
          / total, 2);
    }
  }

  /**
   * Menu file 2 always opens at screen 2; other files keep the caller's choice.
   */
  private static int selectStartMenu(int menu, int startMenu) {
    try {
      switch (menu) {
      case 2:
        startMenu = 2;
        break;
      default:
        break;
      }
    } catch (Exception localException) {
      GameScreen.waitFlag = 1;
    } catch (Error localError) {
      GameScreen.waitFlag = 1;
    }
    return startMenu;
  }

  private static void prepareLoading(int menu) {
    switch (menu) {
    case 1:
      prepareLoadingLabel(0, 12);
      break;
    case 2:
      prepareLoadingLabel(0, 12);
      break;
    case 3:
      prepareLoadingLabel(0, 12);
      break;
    default:
      break;
    }
  }

  /**
   * Sets up values or redirects when a screen is entered. Menu file 1 plays sound 6 when it is
   * loaded and sound 15 otherwise on every screen entry.
   */
  private static void onMenuEnter(int menu, int screen) {
    switch (menu) {
    case 1:
      if (!GameScreen.isSoundLoaded(6)) {
        GameScreen.playSound(15);
      } else {
        GameScreen.playSound(6);
      }
      switch (screen) {
      case -31:
      case 4:
        // Index 1 is stored inverted: 1 means sound is not enabled, matching handler 2, which
        // enables sound when it is 0.
        MenuScene.menuValues[0] = (GameScreen.isSoundOn() ? 1 : 0);
        MenuScene.menuValues[1] = (GameScreen.isSoundEnabled() ? 0 : 1);
        MenuScene.menuValues[2] = (GameScreen.isVibrationOn() ? 1 : 0);
        MenuScene.menuValues[3] = MenuScene.difficulty;
        MenuScene.menuValues[4] = (Game.isAutoFire() ? 1 : 0);
        break;
      case 8:
        Game.setClassicMode();
        // Screens 8 and 20 set the game mode and move straight on to 9 or 21 when saved data
        // exists.
        if (Game.hasSavedGame())
          showMenu(9);
        break;
      case 16:
        Game.setClassicMode();
        break;
      case 20:
        Game.setQuestMode();
        if (Game.hasSavedProgress())
          showMenu(21);
        break;
      case 24:
        Game.setQuestMode();
        break;
      case 29:
        Game.setAltMode();
        break;
      case 33:
        Game.setAltMode();
        break;
      default:
        break;
      }
      break;
    case 2:
      switch (screen) {
      case -6:
      case 2:
        MenuScene.selectedItem = (GameScreen.isSoundOn() ? 1 : 0);
        break;
      default:
        break;
      }
      break;
    case 3:
      switch (screen) {
      case 0:
        // Also mirrors the settings into globals 0-4, so linked values read back the same numbers
        // in syncValues.
        MenuScene.globals[0] = MenuScene.menuValues[0] = (GameScreen.isSoundOn() ? 1 : 0);
        MenuScene.globals[1] = MenuScene.menuValues[1] = (GameScreen.isSoundEnabled() ? 0 : 1);
        MenuScene.globals[2] = MenuScene.menuValues[2] = (GameScreen.isVibrationOn() ? 1 : 0);
        MenuScene.globals[3] = MenuScene.menuValues[3] = MenuScene.difficulty;
        MenuScene.globals[4] = MenuScene.menuValues[4] = (Game.isAutoFire() ? 1 : 0);
        break;
      case 1:
        // Redirects to a result screen: alt mode first, then quest game over, final stage, stage
        // cleared and level failed, with 8 as the quest default. Outside those modes, value 0
        // becomes 10 for a bonus level, otherwise the level modulo 10, so level 23 gives 3.
        if (Game.isAltMode()) {
          showMenu(13);
          break;
        }
        if (Game.isQuestMode()) {
          if (Game.isGameOver()) {
            showMenu(6);
            break;
          }
          if (Game.isFinalStage()) {
            showMenu(10);
            break;
          }
          if (Game.isStageCleared()) {
            showMenu(9);
            break;
          }
          if (Game.isLevelFailed()) {
            showMenu(7);
            break;
          }
          showMenu(8);
          break;
        }
        if (Game.isBonusLevel()) {
          MenuScene.menuValues[0] = 10;
          break;
        }
        MenuScene.menuValues[0] = (Game.getLevel() % 10);
        break;
      case 3:
        MenuScene.menuValues[0] = Game.getPopupId();
        MenuScene.menuValues[1] = Game.getPopupX();
        break;
      case 5:
        if (Game.isAltMode()) {
          showMenu(15);
        }
        break;
      case 11:
        if (Game.isFinalStage()) {
          MenuScene.menuValues[0] = 1;
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Runs for the screen being left, before the new one is set up. Leaving menu file 2's screen 1
   * takes the language from globals[0] and loads its strings.
   */
  private static void onMenuLeave(int menu, int screen) {
    switch (menu) {
    case 1:
      switch (screen) {
      case 4:
        saveSettings();
        if (GameScreen.isSoundOn()) {
          if (!GameScreen.isSoundLoaded(6))
            GameScreen.playSound(15);
          else
            GameScreen.playSound(6);
        }
        break;
      case 15:
        saveSettings();
        break;
      default:
        break;
      }
      break;
    case 2:
      switch (screen) {
      case 1:
        MenuScene.language = MenuScene.globals[0];
        loadLanguage(MenuScene.language);
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Per-screen key handling named by the item's handler number; it returns the keys that
   * processInput goes on to use.
   */
  private static int onMenuInput(int menu, int screen, int keys, int handler) {
    switch (menu) {
    case 1:
      switch (handler) {
      case 10:
      case 11:
        // Up, down or 64 force the text to be wrapped again; left or right reset paging and
        // swallow the keys when value 0 or its range is above 0.
        if (((keys & 0xC) != 0) || ((keys & 0x40) != 0))
          MenuScene.wrappedTextKey = -1;
        if (((keys & 0x3) != 0) && ((MenuScene.menuValues[0] > 0) || ((MenuScene.valueFlags[0] & 0x3F) > 0)
            || (MenuScene.menuValues[0] > 0) || ((MenuScene.valueFlags[0] & 0x3F) > 0))) {
          MenuScene.firstLine = 0;
          keys = 0;
        }
        break;
      case 40:
        // Name entry: value 0 is the letter position and value 1 the letter index, 0 to 25 for A
        // to Z and 26 for a blank. Key 64, or key 16 at position 2, ends entry and opens screen 32
        // in alt mode, otherwise 14.
        if (((keys & 0x40) == 0) && (((keys & 0x10) == 0) || (MenuScene.menuValues[0] != 2))) {
          if ((keys & 0xC) != 0) {
            // Keys 4 and 8 write the chosen letter: index 2 gives 'C', 26 a space.
            char letter = ' ';
            if (MenuScene.menuValues[1] < 26)
              letter = (char) (65 + MenuScene.menuValues[1]);
            currentHighScoreNames()[MenuScene.newHighScoreRank].a(MenuScene.menuValues[0], letter);
            break;
          }
          // Keys 1, 2 and 16 read the letter at the new position back into value 1, so 'C' gives 2
          // and a space gives 26.
          if ((keys & 0x13) != 0) {
            char current = currentHighScoreNames()[MenuScene.newHighScoreRank].b(MenuScene.menuValues[0]);
            int letterIndex = 26;
            if (current != ' ')
              letterIndex = current - 65;
            MenuScene.menuValues[1] = letterIndex;
            break;
          }
          if ((keys & 0x800) != 0)
            currentHighScoreNames()[MenuScene.newHighScoreRank].a(MenuScene.menuValues[0], ' ');
          break;
        }
        if (Game.isAltMode()) {
          showMenu(32);
          break;
        }
        showMenu(14);
        break;
      default:
        switch (handler) {
        case 1:
          // Handlers 1 to 5 apply settings values 0 to 4 when left, right or 64 is pressed; menu
          // file 3 repeats the same handlers.
          if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
            GameScreen.switchSound(MenuScene.menuValues[0] == 1, true);
          break;
        case 2:
          if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
            GameScreen.setSoundEnabled(MenuScene.menuValues[1] == 0);
          break;
        case 3:
          if (((keys & 0x3) != 0) || ((keys & 0x40) != 0)) {
            GameScreen.setVibrationOn(MenuScene.menuValues[2] == 1);
            if (GameScreen.isVibrationOn()) {
              GameScreen.vibrate(100);
            }
          }
          break;
        case 4:
          if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
            MenuScene.difficulty = MenuScene.menuValues[3];
          break;
        case 5:
          if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
            Game.setAutoFire(MenuScene.menuValues[4] == 1);
          break;
        case 6:
          break;
        default:
          break;
        }
        break;
      }
      break;
    case 3:
      switch (handler) {
      case 1:
        if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
          GameScreen.switchSound(MenuScene.menuValues[0] == 1, true);
        break;
      case 2:
        if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
          GameScreen.setSoundEnabled(MenuScene.menuValues[1] == 0);
        break;
      case 3:
        if (((keys & 0x3) != 0) || ((keys & 0x40) != 0)) {
          GameScreen.setVibrationOn(MenuScene.menuValues[2] == 1);
          if (GameScreen.isVibrationOn()) {
            GameScreen.vibrate(100);
          }
        }
        break;
      case 4:
        if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
          MenuScene.difficulty = MenuScene.menuValues[3];
        break;
      case 5:
        if (((keys & 0x3) != 0) || ((keys & 0x40) != 0))
          Game.setAutoFire(MenuScene.menuValues[4] == 1);
        break;
      case 6:
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    return keys;
  }

  /**
   * Carries out a command-6 action for the menu file. File 1 starts or continues games and moves
   * to state 5, with 7 and 8 being the exceptions. File 2 action 0 sets sound from globals[1],
   * saves and moves to state 2.
   */
  private static void onMenuAction(int menu, int action) {
    actions: switch (menu) {
    case 1:
      switch (action) {
      case 0:
        Game.newQuest();
        GameScreen.setState(5);
        break;
      case 1:
      case 2:
        Game.newGame(MenuScene.globals[0], action == 1);
        GameScreen.setState(5);
        break;
      case 3:
        Game.continueGame();
        GameScreen.setState(5);
        break;
      case 4:
        Game.newQuest();
        GameScreen.setState(5);
        break;
      case 5:
        Game.initNewGame();
        GameScreen.setState(5);
        break;
      case 6:
        Game.newAltGame(MenuScene.menuValues[0]);
        GameScreen.setState(5);
        break;
      case 7:
        SDKMIDlet.c();
        break;
      case 8:
        GameScreen.setState(8);
        break;
      default:
        break;
      }
      break;
    case 2:
      switch (action) {
      case 0:
        GameScreen.switchSound(MenuScene.globals[1] == 0, true);
        saveSettings();
        GameScreen.setState(2);
        break;
      default:
        break;
      }
      break;
    case 3:
      switch (action) {
      case 0:
        // File 3 actions 0, 1 and 3 leave the inner switch and reach the level redraw and state 6
        // below; every other action jumps past them to the labelled break.
        saveSettings();
        if (!GameScreen.isSoundEnabled()) {
          GameScreen.stopSound();
          if (GameScreen.isSoundLoaded(15) && (Game.isQuestMode() || Game.isAltMode() || !GameScreen.isSoundLoaded(6))) {
            GameScreen.playSound(15);
            break;
          }
          GameScreen.playSound(6);
        }
        break;
      case 1:
      case 3:
        break;
      case 2:
        GameScreen.setState(3);
        break actions;
      case 4:
        GameScreen.setState(5);
        break actions;
      case 5:
        Game.clearSaveSlot();
        GameScreen.setState(12);
        break actions;
      case 6:
        Game.loseLife();
        GameScreen.setState(5);
        break actions;
      case 7:
        GameScreen.setState(3);
        break actions;
      case 8:
        if (Game.hasSavedProgress()) {
          Game.continueGame();
        } else {
          Game.newQuest();
        }
        GameScreen.setState(5);
        break actions;
      case 9:
        Game.quitGame();
        GameScreen.setState(3);
        break actions;
      case 10:
        GameScreen.setState(12);
        break actions;
      default:
        break actions;
      }
      LevelRenderer.invalidate();
      GameScreen.setState(6);
      break;
    default:
      break;
    }
  }

  // Per-menu hook for adjusting an element's rectangle before drawing; no menu uses it.
  private static void adjustElement(int menu, int[] rect, int decoration) {
    switch (menu) {
    default:
      return;
    }
  }

  /**
   * Hook that processInput calls after clamping; it returns the selection unchanged for every
   * file.
   */
  private static int adjustSelection(int menu, int screen, int selection) {
    return selection;
  }

  /**
   * Returns false in every case; exceptions are swallowed, so callers cannot tell whether strings
   * loaded.
   */
  private static boolean loadLanguage(int languageId) {
    boolean result = false;
    try {
      l.a(ResourceIndex.getRawBytes("/hdr"));
      l.c(l.d(languageId));
      l.b(4);
    } catch (Exception localException) {
    }
    return result;
  }

  /**
   * Byte 0 of a font's six-byte table entry is its index in sprites.
   */
  public static Sprite getSprite(int font) {
    return MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + font * 6)] & 0xFF)];
  }

  private static void selectFont(int font) {
    selectFontFrame(font, 0);
  }

  /**
   * Calls getFrameGlyph on the font's sprite without keeping the result and records the font and
   * frame as the last used.
   */
  private static void selectFontFrame(int font, int frame) {
    MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + font * 6)] & 0xFF)].getFrameGlyph(frame);
    MenuScene.lastFont = font;
    MenuScene.lastFontFrame = frame;
  }

  /**
   * Recomputes the font table offset from the header, since this may run before showMenu sets it.
   * Slots 0, 3 and 4 hold the same text font frame; 1 and 2 hold frames 4 and 5 of the button
   * font.
   */
  public static Object[] getFontGlyphs() {
    MenuScene.fontTableOffset = ((MenuScene.data[8] & 0xFF) | (MenuScene.data[9] & 0xFF) << 8);
    Object[] glyphs = new Object[5];
    glyphs[0] = MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + MenuScene.textFont * 6)] & 0xFF)]
        .getFrameGlyph(MenuScene.textFontFrame);
    glyphs[1] = MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + MenuScene.buttonFont * 6)] & 0xFF)].getFrameGlyph(4);
    glyphs[2] = MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + MenuScene.buttonFont * 6)] & 0xFF)].getFrameGlyph(5);
    glyphs[3] = MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + MenuScene.textFont * 6)] & 0xFF)].getFrameGlyph(MenuScene.textFontFrame);
    glyphs[4] = MenuScene.sprites[(MenuScene.data[(MenuScene.fontTableOffset + MenuScene.textFont * 6)] & 0xFF)].getFrameGlyph(MenuScene.textFontFrame);
    return glyphs;
  }

  /**
   * Copies text into the shared draw buffer and draws it in colour 0 to whatever graphics target
   * was set last.
   */
  public static void drawText(int x, int y, String text, int font, int anchor) {
    MenuScene.drawTextBuffer.d(0);
    MenuScene.drawTextBuffer.a(text);
    getSprite(font).drawClipped(MenuScene.drawTextBuffer, 0,
        MenuScene.drawTextBuffer.c(), MenuScene.graphics, x, y, 0, anchor);
  }
}
