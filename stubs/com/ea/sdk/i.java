/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Obfuscated name of
 * Graphics: colour, fills, outline and clip.
 */
package com.ea.sdk;

public class i extends Graphics {
	i(javax.microedition.lcdui.Graphics g) {
		super(g);
	}

	/** setColor(0xRRGGBB) */
	public void a(int rgb) {
		g.setColor(rgb);
	}

	/** fillRect */
	public void c(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** drawRect */
	public void b(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	/** setClip */
	public void d(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** fillArc */
	public void a(int x, int y, int w, int h, int start, int arc) {
		g.fillArc(x, y, w, h, start, arc);
	}
}
