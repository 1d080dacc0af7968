/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Readable name of
 * the image: a wrapper over an lcdui Image. The obfuscated name is its subclass e.
 */
package com.ea.sdk;

public class Image {
	javax.microedition.lcdui.Image img;
	private int textColour = -1;

	Image(javax.microedition.lcdui.Image img) {
		this.img = img;
	}

	/** A new Graphics (an i) on this mutable image. */
	public Graphics getGraphics() {
		return new i(img.getGraphics());
	}

	public int getWidth() {
		return img.getWidth();
	}

	public int getHeight() {
		return img.getHeight();
	}

	/**
	 * The colour text takes when this is the glyph image of a font: the first opaque pixel, else
	 * the colour of the first pixel when it has one, else white.
	 */
	int textColour() {
		if (textColour >= 0)
			return textColour;
		int w = img.getWidth();
		int h = img.getHeight();
		int[] row = new int[w];
		int colour = -1;
		for (int y = 0; y < h && colour < 0; y++) {
			img.getRGB(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				if ((row[x] >>> 24) != 0) {
					colour = row[x] & 0xFFFFFF;
					break;
				}
			}
		}
		if (colour < 0) {
			img.getRGB(row, 0, w, 0, 0, 1, 1);
			colour = row[0] & 0xFFFFFF;
			if (colour == 0)
				colour = 0xFFFFFF;
		}
		textColour = colour;
		return colour;
	}
}
