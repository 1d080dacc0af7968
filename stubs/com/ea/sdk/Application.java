/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The full-screen
 * canvas of the running application: it shows the frame the main loop draws, and passes MIDP keys
 * (as SDK key bits), pointer events and hide/show to SDKMIDlet's loop.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;

public class Application extends n {
	private static Application current;
	private final SDKMIDlet host;
	private int held;
	private int lastPressed;

	Application(SDKMIDlet host) {
		this.host = host;
		current = this;
	}

	/** The running application canvas. */
	public static Application current() {
		return current;
	}

	protected void paint(javax.microedition.lcdui.Graphics g) {
		host.paintFrame(g);
	}

	/** Hidden (or suspended): the listener is paused. */
	public void hideNotify() {
		host.post(SDKMIDlet.HIDE, 0, 0);
	}

	/** Shown again: the listener is resumed. */
	public void showNotify() {
		host.post(SDKMIDlet.SHOW, 0, 0);
	}

	protected void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		if (bits != 0) {
			held |= bits;
			lastPressed = bits;
			host.post(SDKMIDlet.KEY_DOWN, bits, 0);
		}
	}

	/**
	 * A repeat of a key whose bit is not held is a new press: the emulator keeps a shifted key
	 * ('#', '*') in its held list after its release (see keyReleased) and reports the next press
	 * of it as a repeat.
	 */
	protected void keyRepeated(int keyCode) {
		if ((held & keyBits(keyCode)) == 0)
			keyPressed(keyCode);
	}

	/**
	 * A release whose key was not pressed is the release of the last key pressed: the emulator
	 * reports a shifted key ('*' = shift+8, '#' = shift+3) pressed as itself but released as the
	 * unshifted one.
	 */
	protected void keyReleased(int keyCode) {
		int bits = keyBits(keyCode);
		if ((held & bits) == 0 && (held & lastPressed) != 0)
			bits = lastPressed;
		if (bits != 0) {
			held &= ~bits;
			host.post(SDKMIDlet.KEY_UP, bits, 0);
		}
	}

	protected void pointerPressed(int x, int y) {
		host.post(SDKMIDlet.POINTER_DOWN, x, y);
	}

	protected void pointerDragged(int x, int y) {
		host.post(SDKMIDlet.POINTER_DRAG, x, y);
	}

	protected void pointerReleased(int x, int y) {
		host.post(SDKMIDlet.POINTER_UP, x, y);
	}

	/**
	 * SDK key bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire (game actions), 0x20 left
	 * soft key, 0x40 right soft key, 0x80 key 0, 0x100 << (n - 1) key n (1..9), 0x20000 '*',
	 * 0x40000 '#', 0x800000 clear.
	 */
	int keyBits(int keyCode) {
		if (keyCode == KEY_NUM0)
			return 0x80;
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
			return 0x100 << (keyCode - KEY_NUM1);
		if (keyCode == KEY_STAR)
			return 0x20000;
		if (keyCode == KEY_POUND)
			return 0x40000;
		if (keyCode == -6)
			return 0x20;
		if (keyCode == -7)
			return 0x40;
		if (keyCode == -8)
			return 0x800000;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case Canvas.UP:
			return 0x1;
		case Canvas.DOWN:
			return 0x2;
		case Canvas.LEFT:
			return 0x4;
		case Canvas.RIGHT:
			return 0x8;
		case Canvas.FIRE:
			return 0x10;
		}
		return 0;
	}
}
