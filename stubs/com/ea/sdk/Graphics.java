/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Readable name of
 * the drawing surface: a wrapper over an lcdui Graphics. The obfuscated name is its subclass i.
 */
package com.ea.sdk;

public class Graphics {
	javax.microedition.lcdui.Graphics g;

	Graphics(javax.microedition.lcdui.Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		g.drawImage(img.img, x, y, anchor);
	}

	/**
	 * MIDP drawRegion, but a source rectangle that leaves the image is cut to the image (the
	 * destination moves with the cut) instead of throwing. Transforms 0 and 2 (mirror) are cut;
	 * any other transform is drawn as given.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
		javax.microedition.lcdui.Image src = img.img;
		if (w <= 0 || h <= 0)
			return;
		if (transform != 0 && transform != 2) {
			try {
				g.drawRegion(src, sx, sy, w, h, transform, dx, dy, anchor);
			} catch (IllegalArgumentException e) {
			}
			return;
		}
		// Resolve the anchor against the full region first, then draw from the top left corner.
		if ((anchor & javax.microedition.lcdui.Graphics.HCENTER) != 0)
			dx -= w / 2;
		else if ((anchor & javax.microedition.lcdui.Graphics.RIGHT) != 0)
			dx -= w;
		if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) != 0)
			dy -= h / 2;
		else if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) != 0)
			dy -= h;
		int iw = src.getWidth();
		int ih = src.getHeight();
		int cutLeft = sx < 0 ? -sx : 0;
		int cutTop = sy < 0 ? -sy : 0;
		int cutRight = sx + w > iw ? sx + w - iw : 0;
		int cutBottom = sy + h > ih ? sy + h - ih : 0;
		w -= cutLeft + cutRight;
		h -= cutTop + cutBottom;
		if (w <= 0 || h <= 0)
			return;
		sx += cutLeft;
		sy += cutTop;
		dy += cutTop;
		// Mirrored, the left of the source lands on the right of the destination.
		dx += transform == 0 ? cutLeft : cutRight;
		g.drawRegion(src, sx, sy, w, h, transform, dx, dy,
				javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}
}
