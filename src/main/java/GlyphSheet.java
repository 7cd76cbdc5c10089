import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image read from a stream, drawn whole, in part, tiled over a rectangle or as 16x16 tiles.
 */
public final class GlyphSheet
{
	public int width;
	public int height;
	private Image image;
	private int page;

	public GlyphSheet(InputStream in, int size) throws IOException
	{
		byte[] data = new byte[size];
		new DataInputStream(in).readFully(data);
		this.image = Image.createImage(data, 0, size);
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}

	/**
	 * The form PakFont reads its glyph sheet with. The sheet starts on the given page; the code
	 * argument is kept for the sheets that carry one and is not applied here.
	 */
	public GlyphSheet(InputStream in, int size, int page, byte[] code, boolean cached) throws IOException
	{
		this(in, size);
		this.page = page;
	}

	public final void selectPage(int page)
	{
		this.page = page;
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the region of the image at (sourceX, sourceY); the part beyond the image is left out.
	 */
	public final void draw(Graphics g, int x, int y, int sourceX, int sourceY, int w, int h)
	{
		w = Math.min(w, this.width - sourceX);
		h = Math.min(h, this.height - sourceY);
		if(w <= 0 || h <= 0)
		{
			return;
		}

		g.drawRegion(this.image, sourceX, sourceY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tiles the image over the w x h rectangle at (x, y).
	 */
	public final void draw(Graphics g, int x, int y, int w, int h)
	{
		for(int tileY = y; tileY < y + h; tileY += this.height)
		{
			for(int tileX = x; tileX < x + w; tileX += this.width)
			{
				g.drawImage(this.image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawTile(Graphics g, int x, int y, int sourceX, int sourceY, int w, int h)
	{
		this.draw(g, x, y, sourceX, sourceY, w, h);
	}
}
