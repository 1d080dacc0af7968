package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import com.ea.sdk.Application;
import com.ea.sdk.SDKMIDlet;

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
		// Records (file RMS under user.home/.microemulator, so they outlive a restart) go to a fresh
		// directory of this JVM, removed at its end.
		try {
			final File home = File.createTempFile("emulator", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(home);
				}
			});
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		launch(null);
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		for (int k = 0; in != null && k < in.length; k++)
			delete(in[k]);
		f.delete();
	}

	private static void launch(final Application before) {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360", "640",
				"--rms", "file", "unnamed.GameMIDlet", "--propertiesjad", "dungeon.jad" });
		waitFor("the canvas", new Check() {
			public boolean ok() {
				return Application.current() != null && Application.current() != before;
			}
		}, 10000);
	}

	/** Waits until the MIDlet has ended (menu Exit), then starts the program again in this JVM. */
	static synchronized void restart() {
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() {
				return !SDKMIDlet.a_2();
			}
		}, 10000);
		launch(Application.current());
	}

	/** Resizes the device screen as the window's Resize button does (w > h = landscape). */
	static void resize(int w, int h) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	/** The frame the main loop last drew. */
	static Image frame() {
		return (Image) field(SDKMIDlet.class, "frame").get0(SDKMIDlet.midlet);
	}

	/** The texts (one per drawChars) of the last frame that drew text, one per line. */
	static String lastText() {
		record();
		synchronized (Recorder.class) {
			return Recorder.last;
		}
	}

	/** Waits until the last frame that drew text shows all of the given texts. */
	static String waitText(final String[] texts) {
		waitFor("text " + java.util.Arrays.asList(texts) + " (shown: " + lastText().replace('\n', '|') + ")", new Check() {
			public boolean ok() {
				String shown = lastText();
				for (int k = 0; k < texts.length; k++)
					if (shown.indexOf(texts[k]) < 0)
						return false;
				return true;
			}
		}, 5000);
		return lastText();
	}

	/**
	 * Puts a Recorder between the frame buffer's graphics wrapper (new at each start and size
	 * change) and its lcdui Graphics, and has the menu drawn again once, as GameScreen.resume does.
	 */
	private static void record() {
		Object wrapper = field(SDKMIDlet.class, "frameGraphics").get0(SDKMIDlet.midlet);
		if (wrapper == null)
			return;
		Ref g = field(com.ea.sdk.Graphics.class, "g");
		Graphics real = (Graphics) g.get0(wrapper);
		if (!(real instanceof Recorder)) {
			g.set0(wrapper, new Recorder(real));
			MenuScene.redrawFrames = Math.max(MenuScene.redrawFrames, 1);
		}
	}

	/** A field made accessible. */
	static Ref field(Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return new Ref(f);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static final class Ref {
		private final Field f;

		Ref(Field f) {
			this.f = f;
		}

		Object get0(Object o) {
			try {
				return f.get(o);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		void set0(Object o, Object v) {
			try {
				f.set(o, v);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Draws through to the real Graphics and notes the text drawn. The SDK loop's clip before each
	 * frame starts a new frame; a frame that drew text becomes "last".
	 */
	static final class Recorder extends Graphics {
		static String last = "";
		private static StringBuffer current = new StringBuffer();
		private final Graphics g;

		Recorder(Graphics g) {
			this.g = g;
		}

		public void setClip(int x, int y, int w, int h) {
			if (x == 0 && y == 0 && fromLoop()) {
				synchronized (Recorder.class) {
					if (current.length() > 0)
						last = current.toString();
					current.setLength(0);
				}
			}
			g.setClip(x, y, w, h);
		}

		private static boolean fromLoop() {
			// Recorder.setClip <- i.d <- SDKMIDlet.draw
			StackTraceElement[] st = new Throwable().getStackTrace();
			return st.length > 3 && st[3].getClassName().equals(SDKMIDlet.class.getName());
		}

		public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
			synchronized (Recorder.class) {
				current.append(data, offset, length).append('\n');
			}
			g.drawChars(data, offset, length, x, y, anchor);
		}

		public void drawString(String s, int x, int y, int anchor) {
			synchronized (Recorder.class) {
				current.append(s).append('\n');
			}
			g.drawString(s, x, y, anchor);
		}

		public void clipRect(int x, int y, int w, int h) {
			g.clipRect(x, y, w, h);
		}

		public int getClipX() {
			return g.getClipX();
		}

		public int getClipY() {
			return g.getClipY();
		}

		public int getClipWidth() {
			return g.getClipWidth();
		}

		public int getClipHeight() {
			return g.getClipHeight();
		}

		public void setColor(int rgb) {
			g.setColor(rgb);
		}

		public void setColor(int r, int gr, int b) {
			g.setColor(r, gr, b);
		}

		public int getColor() {
			return g.getColor();
		}

		public void setFont(Font font) {
			g.setFont(font);
		}

		public Font getFont() {
			return g.getFont();
		}

		public void translate(int x, int y) {
			g.translate(x, y);
		}

		public int getTranslateX() {
			return g.getTranslateX();
		}

		public int getTranslateY() {
			return g.getTranslateY();
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			g.drawLine(x1, y1, x2, y2);
		}

		public void fillRect(int x, int y, int w, int h) {
			g.fillRect(x, y, w, h);
		}

		public void drawRect(int x, int y, int w, int h) {
			g.drawRect(x, y, w, h);
		}

		public void fillArc(int x, int y, int w, int h, int start, int arc) {
			g.fillArc(x, y, w, h, start, arc);
		}

		public void drawArc(int x, int y, int w, int h, int start, int arc) {
			g.drawArc(x, y, w, h, start, arc);
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			g.drawImage(img, x, y, anchor);
		}

		public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
			g.drawRegion(src, sx, sy, w, h, transform, x, y, anchor);
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
			g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
		}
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

	/**
	 * A key pressed and released. Keypad characters go through MicroEmulator's input method as
	 * the window's keyboard sends them: '#' and '*' (shift+3, shift+8) are pressed as themselves
	 * and released as '3' and '8'.
	 */
	static void press(int keyCode) {
		if (keyCode > 0) {
			J2SEInputMethod keyboard = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
			keyboard.buttonPressed(null, (char) keyCode);
			sleep(80);
			keyboard.buttonReleased(null, keyCode == '#' ? '3' : keyCode == '*' ? '8' : (char) keyCode);
			sleep(120);
			return;
		}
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

	/** A finger down, dragged to the end and up there, as the window sends it. */
	static void swipe(int x0, int y0, int x1, int y1) {
		canvas("pointerPressed", x0, y0);
		sleep(60);
		canvas("pointerDragged", x1, y1);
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
