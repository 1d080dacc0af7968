/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Obfuscated name of
 * the canvas the application runs on (its readable subclass is Application).
 */
package com.ea.sdk;

public abstract class n extends javax.microedition.lcdui.Canvas {
	/** Least pause in ms that the main loop makes after each frame. */
	int framePause;

	n() {
		// Full screen before the first getWidth/getHeight, which MicroEmulator caches.
		setFullScreenMode(true);
	}

	/** Sets the least pause in ms after each frame (0: only what the frame rate needs). */
	public void b(int ms) {
		framePause = ms;
	}
}
