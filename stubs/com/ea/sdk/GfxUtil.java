/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Images and text.
 * Text is drawn and measured with an lcdui Font; the text colour is taken from the glyph image
 * (Image.textColour). The current font, glyph image and target are static state shared with l.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Font;

public class GfxUtil {
	/** A font with the colour of one glyph image, as createGlyph snapshots it. */
	static final class Glyph {
		final Font font;
		final int colour;

		Glyph(Font font, int colour) {
			this.font = font;
			this.colour = colour;
		}
	}

	static Font font = Font.getDefaultFont();
	static Image glyphImage;
	static Graphics graphics;

	/** A new mutable w x h image. */
	public static Image createImage(int w, int h) {
		return new e(javax.microedition.lcdui.Image.createImage(w, h));
	}

	/** Decodes a PNG; null when the data is not an image. */
	public static Image decodeImage(byte[] data, int off, int len) {
		try {
			return new e(javax.microedition.lcdui.Image.createImage(data, off, len));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The font for a .rff file. The stand-in reads one thing from it: byte 0, if present and not 0,
	 * is the wanted pixel height (up to 12 small, up to 16 medium, else large); otherwise medium.
	 */
	public static Object createFont(Object glyphs, byte[] data) {
		int size = Font.SIZE_MEDIUM;
		if (data != null && data.length > 0 && data[0] != 0) {
			int px = data[0] & 0xFF;
			size = px <= 12 ? Font.SIZE_SMALL : px <= 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		}
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
	}

	public static void setFont(Object f) {
		if (f instanceof Font)
			font = (Font) f;
	}

	public static void setGlyphImage(Image img) {
		glyphImage = img;
	}

	/** The current font with the colour of the current glyph image. */
	public static Object createGlyph() {
		return new Glyph(font, colour());
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	static int colour() {
		if (glyphImage == null)
			return 0xFFFFFF;
		return glyphImage.textColour();
	}

	/** Draws text[start, start+length) at x, y with a MIDP anchor (0 means TOP|LEFT). */
	public static void drawGlyph(RenderElement text, int start, int length, int x, int y, int anchor) {
		graphics.g.setColor(colour());
		draw(graphics.g, font, text.chars, start, length, x, y, anchor);
	}

	/**
	 * Draws count lines of a text wrapped by l.a(b, ...): line k runs from lineBreaks[k] to
	 * lineBreaks[k + 1], without the blanks and break chars that end it; the first is
	 * lineBreaks[first]. Lines are l.c() apart.
	 */
	public static void drawGlyphWithColors(RenderElement text, short[] lineBreaks, int first, int count, int x, int y, int anchor) {
		graphics.g.setColor(colour());
		int lineHeight = font.getHeight();
		for (int k = first; k < first + count; k++) {
			int s = lineBreaks[k];
			int e = lineBreaks[k + 1];
			while (e > s && (text.chars[e - 1] == ' ' || text.chars[e - 1] == l.lineBreak))
				e--;
			draw(graphics.g, font, text.chars, s, e - s, x, y, anchor);
			y += lineHeight;
		}
	}

	static void draw(javax.microedition.lcdui.Graphics g, Font f, char[] chars, int start, int length, int x, int y, int anchor) {
		if (length <= 0)
			return;
		if ((anchor & javax.microedition.lcdui.Graphics.HCENTER) != 0)
			x -= f.charsWidth(chars, start, length) / 2;
		else if ((anchor & javax.microedition.lcdui.Graphics.RIGHT) != 0)
			x -= f.charsWidth(chars, start, length);
		if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) != 0)
			y -= f.getHeight() / 2;
		else if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) != 0)
			y -= f.getHeight();
		else if ((anchor & javax.microedition.lcdui.Graphics.BASELINE) != 0)
			y -= f.getBaselinePosition();
		g.setFont(f);
		g.drawChars(chars, start, length, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}
}
