/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The MIDlet base:
 * it holds the running instance, makes the full-screen Application canvas, asks the subclass for
 * the listener and runs the one main loop thread. Each frame the loop delivers the queued input
 * and hide/show events, calls update(now), lets the listener draw into a kept frame buffer, then
 * repaints the canvas with it (repaint + serviceRepaints).
 */
package com.ea.sdk;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
	/** Gap in ms between two watchdog checks that counts as a suspension. */
	public static long a = 5000L;

	/** The running MIDlet. */
	public static SDKMIDlet midlet;

	static final int KEY_DOWN = 0;
	static final int KEY_UP = 1;
	static final int POINTER_DOWN = 2;
	static final int POINTER_DRAG = 3;
	static final int POINTER_UP = 4;
	static final int HIDE = 5;
	static final int SHOW = 6;

	private static final int FRAME_MS = 40;

	private static volatile boolean running;
	private static volatile boolean quit;
	private boolean destroying;
	private boolean paused;
	private Application app;
	private ApplicationListener listener;
	private Thread loop;
	private final Vector events = new Vector();
	private volatile javax.microedition.lcdui.Image frame;
	private i frameGraphics;
	private int errors;

	/** The listener the SDK drives, for the given canvas. */
	protected abstract ApplicationListener createListener(Application app);

	/** An application property (JAD / manifest), or null. */
	public static String a(String key) {
		return midlet == null ? null : midlet.getAppProperty(key);
	}

	/** Quits: after the current frame the listener is reset and the MIDlet ends. */
	public static void c() {
		quit = true;
	}

	/** Whether the application still runs. */
	public static boolean a_2() {
		return running;
	}

	protected void startApp() {
		if (midlet == this)
			return;
		midlet = this;
		quit = false;
		running = true;
		app = new Application(this);
		Display.getDisplay(this).setCurrent(app);
		listener = createListener(app);
		loop = new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		});
		loop.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		destroying = true;
		quit = true;
		if (loop != null && loop != Thread.currentThread()) {
			try {
				loop.join(3000);
			} catch (InterruptedException e) {
			}
		}
	}

	void post(int type, int x, int y) {
		events.addElement(new long[] { type, x, y, System.currentTimeMillis() });
	}

	void paintFrame(javax.microedition.lcdui.Graphics g) {
		javax.microedition.lcdui.Image f = frame;
		if (f != null)
			g.drawImage(f, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}

	private void runLoop() {
		try {
			listener.dispose();
		} catch (Throwable t) {
			report(t);
		}
		while (!quit) {
			long now = System.currentTimeMillis();
			while (!quit && !events.isEmpty()) {
				long[] ev = (long[]) events.firstElement();
				events.removeElementAt(0);
				try {
					deliver(ev);
				} catch (Throwable t) {
					report(t);
				}
			}
			if (quit)
				break;
			if (!paused) {
				try {
					listener.update(now);
				} catch (Throwable t) {
					report(t);
				}
				if (quit)
					break;
				draw();
				app.repaint();
				app.serviceRepaints();
			}
			long pause = FRAME_MS - (System.currentTimeMillis() - now);
			if (pause < app.framePause)
				pause = app.framePause;
			try {
				Thread.sleep(pause > 0 ? pause : 1);
			} catch (InterruptedException e) {
			}
		}
		try {
			listener.reset();
		} catch (Throwable t) {
			report(t);
		}
		running = false;
		if (!destroying)
			notifyDestroyed();
	}

	private void deliver(long[] ev) {
		int x = (int) ev[1];
		int y = (int) ev[2];
		long time = ev[3];
		switch ((int) ev[0]) {
		case KEY_DOWN:
			listener.setTimer(x, time);
			break;
		case KEY_UP:
			listener.cancelTimer(x, time);
			break;
		case POINTER_DOWN:
			listener.startEvent(x, y, time);
			break;
		case POINTER_DRAG:
			listener.stopEvent(x, y, time);
			break;
		case POINTER_UP:
			listener.updateEvent(x, y, time);
			break;
		case HIDE:
			if (!paused) {
				paused = true;
				listener.show();
			}
			break;
		case SHOW:
			if (paused) {
				paused = false;
				listener.hide();
			}
			break;
		}
	}

	/** Lets the listener draw into the frame buffer (made anew when the canvas size changes). */
	private void draw() {
		int w = app.getWidth();
		int h = app.getHeight();
		if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
			javax.microedition.lcdui.Image f = javax.microedition.lcdui.Image.createImage(w, h);
			frameGraphics = new i(f.getGraphics());
			frameGraphics.a(0);
			frameGraphics.c(0, 0, w, h);
			boolean first = frame == null;
			frame = f;
			if (!first) {
				try {
					listener.noop(w, h);
				} catch (Throwable t) {
					report(t);
				}
			}
		}
		frameGraphics.d(0, 0, w, h);
		try {
			listener.handleEvent(frameGraphics);
		} catch (Throwable t) {
			report(t);
		}
	}

	/** Prints an error from the listener (the first 20, then every 500th) and goes on. */
	private void report(Throwable t) {
		errors++;
		if (errors <= 20 || errors % 500 == 0) {
			System.err.println("SDK main loop: error " + errors);
			t.printStackTrace();
		}
	}
}
