package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import com.ea.sdk.Application;

/**
 * Steps of the classic game as a user takes them (menus, keys, touch), and the set-up a test needs
 * in a running level: the hero is the unit in slot 0, in world units of 64 per tile, and shows at
 * the centre of the view (180, 270).
 */
final class ClassicPlay {
	static final int HERO_X = 180, HERO_Y = 270;

	/** From the main menu: Play, Classic, New game, `rights` times right on the hero choice, Start. */
	static void newGame(int rights) {
		Emulator.waitMenu(1, 1);
		Emulator.press(Emulator.FIRE); // Play
		Emulator.waitMenu(1, 5);
		Emulator.press(Emulator.FIRE); // Classic
		Emulator.sleep(300);
		if (MenuScene.currentMenu == 9)
			Emulator.press(Emulator.DOWN); // past Continue
		Emulator.press(Emulator.FIRE); // New game
		Emulator.waitMenu(1, 12);
		for (int k = 0; k < rights; k++)
			Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
	}

	/** The level intro (menu 3 screen 1) is showing: Start, then wait for the level and quiet it. */
	static void startLevel() {
		Emulator.waitFor("the level intro", new Emulator.Check() {
			public boolean ok() {
				if (GameScreen.getState() == 11) // a popup the way out raised
					Emulator.press(Emulator.FIRE);
				return GameScreen.getState() == 10 && MenuScene.menuId == 3 && MenuScene.currentMenu == 1;
			}
		}, 10000);
		Emulator.sleep(100);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(6, 5000);
		quiet();
	}

	static int heroTileX() {
		return SkirmishBattle.getUnitTileX(0);
	}

	static int heroTileY() {
		return SkirmishBattle.getUnitTileY(0);
	}

	/** Puts the hero on the centre of tile (x, y). */
	static void putHero(int x, int y) {
		SkirmishBattle.setUnitCurX(0, Game.pixelFromTileX(x));
		SkirmishBattle.setUnitCurY(0, Game.pixelFromTileY(y));
		Emulator.sleep(60);
	}

	/** Removes every monster and generator, so nothing but the test acts in the level. */
	static void quiet() {
		for (int k = 0; k < 100; k++)
			if (SkirmishBattle.getEnemyType(k) != -1)
				SkirmishBattle.killEnemy(k, false);
		for (int y = 0; y < Game.getMapHeight(); y++)
			for (int x = 0; x < Game.getMapWidth(); x++)
				if (Game.isGeneratorTile(Game.getTileCode(x, y)))
					Game.clearTileCode(x, y);
	}

	/** Finds an open floor row: a tile with `room` free floor tiles right of it. */
	static int[] openRow(int room) {
		for (int y = 1; y < Game.getMapHeight() - 1; y++)
			for (int x = 1; x < Game.getMapWidth() - room; x++) {
				boolean free = true;
				for (int d = 0; d <= room && free; d++)
					free = !Game.isTileBlocked(x + d, y) && Game.getTileCode(x + d, y) == 0;
				if (free)
					return new int[] { x, y };
			}
		throw new AssertionError("no open row");
	}

	/**
	 * Puts the hero on a free tile with an object of `code` right of it, and walks into it. Returns
	 * the object's tile.
	 */
	static int[] walkInto(int code) {
		int[] at = openRow(3);
		putHero(at[0], at[1]);
		Game.setTileCode(at[0] + 1, at[1], code);
		Emulator.hold(Emulator.RIGHT, 350);
		closePopup();
		return new int[] { at[0] + 1, at[1] };
	}

	/** The first object popup of a kind shows once a game (menu 3 screen 3): OK closes it. */
	static String closePopup() {
		Emulator.sleep(150);
		String shown = "";
		if (GameScreen.getState() == 11) {
			shown = Emulator.lastText();
			Emulator.press(Emulator.FIRE);
			Emulator.waitState(6, 3000);
		}
		return shown;
	}

	/** Walks into the exit (code 56) of the level from the left. */
	static void takeExit() {
		closePopup();
		quiet();
		int[] at = openRow(2);
		putHero(at[0], at[1]);
		Game.setTileCode(at[0] + 1, at[1], 56);
		Emulator.hold(Emulator.RIGHT, 300);
	}

	/** A finger on the canvas: down at (x, y), held, dragged to (x1, y1), up there. */
	static void touch(int x, int y, int x1, int y1, long ms) {
		pointer("pointerPressed", x, y);
		Emulator.sleep(ms / 2);
		pointer("pointerDragged", x1, y1);
		Emulator.sleep(ms / 2);
		pointer("pointerReleased", x1, y1);
		Emulator.sleep(100);
	}

	static void pointer(String name, int x, int y) {
		try {
			Method m = Canvas.class.getDeclaredMethod(name, new Class[] { int.class, int.class });
			m.setAccessible(true);
			m.invoke(Application.current(), new Object[] { new Integer(x), new Integer(y) });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int lastPlayed() {
		return ((Integer) Emulator.field(GameScreen.class, "lastPlayed").get0(null)).intValue();
	}
}
