/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The "more games"
 * layer, here a plain page: it is loaded when text was handed to it (setData; first line = title,
 * then lines), shows that text, scrolls by up/down keys or drags, and finishes (isReady() false)
 * on a soft key, fire or a tap.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Font;

public class Layer {
	private final int width;
	private final int height;
	private Object[] items;
	private String[] lines = new String[0];
	private boolean ready;
	private boolean closing;
	private int scroll;
	private int pendingScroll;
	private int pressY;
	private boolean dragged;

	public Layer(int w, int h) {
		width = w;
		height = h;
	}

	/** The fonts (GfxUtil glyphs) for the title and the lines. */
	public void setItems(Object[] items) {
		this.items = items;
	}

	/** The page text (UTF-8), or null. */
	public void setData(byte[] data) {
		lines = l.lines(data);
	}

	public boolean isLoaded() {
		return lines.length > 0;
	}

	/** Opens the page. */
	public void load(String name) {
		ready = isLoaded();
		closing = false;
		scroll = 0;
		pendingScroll = 0;
	}

	public boolean isReady() {
		return ready;
	}

	/** Applies the input since the last tick. */
	public void tick() {
		if (closing) {
			ready = false;
			closing = false;
		}
		scroll += pendingScroll;
		pendingScroll = 0;
		if (scroll > lines.length - 2)
			scroll = lines.length - 2;
		if (scroll < 0)
			scroll = 0;
	}

	public void draw(i g) {
		GfxUtil.Glyph title = glyph(1);
		GfxUtil.Glyph body = glyph(0);
		g.d(0, 0, width, height);
		g.a(0);
		g.c(0, 0, width, height);
		int y = 8;
		if (lines.length > 0) {
			text(g, title, lines[0], width / 2, y, javax.microedition.lcdui.Graphics.HCENTER);
			y += title.font.getHeight() * 2;
		}
		for (int k = 1 + scroll; k < lines.length && y < height; k++) {
			text(g, body, lines[k], 8, y, javax.microedition.lcdui.Graphics.LEFT);
			y += body.font.getHeight();
		}
	}

	private GfxUtil.Glyph glyph(int k) {
		if (items != null && k < items.length && items[k] instanceof GfxUtil.Glyph)
			return (GfxUtil.Glyph) items[k];
		return new GfxUtil.Glyph(Font.getDefaultFont(), 0xFFFFFF);
	}

	private static void text(i g, GfxUtil.Glyph glyph, String s, int x, int y, int anchor) {
		g.g.setColor(glyph.colour);
		GfxUtil.draw(g.g, glyph.font, s.toCharArray(), 0, s.length(), x, y, anchor | javax.microedition.lcdui.Graphics.TOP);
	}

	/** SDK key bits: up/down (1, 2, or keys 2/8) scroll; soft keys (0x20, 0x40) or fire (0x10, key 5) close. */
	public void pressKey(int key) {
		if ((key & 0x201) != 0)
			pendingScroll--;
		if ((key & 0x8002) != 0)
			pendingScroll++;
		if ((key & 0x1070) != 0)
			closing = true;
	}

	/** Pointer pressed. */
	public void pressAt(int x, int y) {
		pressY = y;
		dragged = false;
	}

	/** Pointer released: a tap (no drag) closes the page. */
	public void releaseAt(int x, int y) {
		if (!dragged)
			closing = true;
	}

	/** Pointer dragged: a drag of a line height scrolls a line. */
	public void moveTo(int x, int y) {
		int lineHeight = glyph(0).font.getHeight();
		while (y - pressY >= lineHeight) {
			dragged = true;
			pendingScroll--;
			pressY += lineHeight;
		}
		while (pressY - y >= lineHeight) {
			dragged = true;
			pendingScroll++;
			pressY -= lineHeight;
		}
	}
}
