package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import com.ea.sdk.Application;

/**
 * Starts the real program in-process in MicroEmulator (Headless, no --quit) and drives it as a
 * user does: MIDP key codes and pointer events on the canvas, read back through the game's state.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	private static boolean started;

	static synchronized void start() {
		if (started)
			return;
		started = true;
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360", "640",
				"unnamed.GameMIDlet", "--propertiesjad", "dungeon.jad" });
		waitFor("the canvas", new Check() {
			public boolean ok() {
				return Application.current() != null;
			}
		}, 10000);
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.getState()
						+ ", menu " + MenuScene.menuId + "/" + MenuScene.currentMenu + ")");
			sleep(20);
		}
	}

	static void waitState(final int state, long ms) {
		waitFor("state " + state, new Check() {
			public boolean ok() {
				return GameScreen.getState() == state;
			}
		}, ms);
	}

	/** Waits until menu file menuId shows screen, in a menu state. */
	static void waitMenu(final int menuId, final int screen) {
		waitFor("menu " + menuId + " screen " + screen, new Check() {
			public boolean ok() {
				int s = GameScreen.getState();
				return (s == 1 || s == 4 || s == 7 || s == 10 || s == 11) && MenuScene.menuId == menuId
						&& MenuScene.currentMenu == screen;
			}
		}, 30000);
		sleep(100);
	}

	static void press(int keyCode) {
		canvas("keyPressed", keyCode);
		sleep(80);
		canvas("keyReleased", keyCode);
		sleep(120);
	}

	static void hold(int keyCode, long ms) {
		canvas("keyPressed", keyCode);
		sleep(ms);
		canvas("keyReleased", keyCode);
		sleep(80);
	}

	static void tap(int x, int y) {
		canvas("pointerPressed", x, y);
		sleep(80);
		canvas("pointerReleased", x, y);
		sleep(150);
	}

	static void swipe(int x0, int y0, int x1, int y1) {
		canvas("pointerPressed", x0, y0);
		sleep(60);
		canvas("pointerReleased", x1, y1);
		sleep(150);
	}

	private static void canvas(String name, int a) {
		invoke(name, new Class[] { int.class }, new Object[] { new Integer(a) });
	}

	private static void canvas(String name, int a, int b) {
		invoke(name, new Class[] { int.class, int.class }, new Object[] { new Integer(a), new Integer(b) });
	}

	private static void invoke(String name, Class[] types, Object[] args) {
		try {
			Method m = Canvas.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			m.invoke(Application.current(), args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
