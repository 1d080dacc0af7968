/*
 * Wraps an lcdui Image. setImage must receive an Image, and each getGraphics call returns a new
 * GraphicsWrapper over that image's Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameImage
{
	Image	image;

	public final void setImage(Object source)
	{
		image = (Image) source;
	}

	public final GraphicsWrapper getGraphics()
	{
		GraphicsWrapper w;
		(w = new GraphicsWrapper()).setGraphics(image.getGraphics());
		return w;
	}

	public final int getWidth()
	{
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}
}
