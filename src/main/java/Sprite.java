import javax.microedition.lcdui.Graphics;

/**
 * An animated frame of a sprite set. Set N is image 150 + N: a strip of square frames as high as
 * the image, played from the first frame to the last.
 */
public final class Sprite
{
	public int heightOffset;
	private GlyphSheet sheet;
	private int frame;
	private int firstFrame;
	private int lastFrame;
	private boolean playing;
	private boolean looping;
	private boolean ended;

	public final void setup(Object owner, int set, Object palette, int frame, int unused, Object listener, boolean flipped)
	{
		this.sheet = MathUtil.context.getImage(150 + set);
		this.frame = this.firstFrame = frame;
		this.lastFrame = frame;
		this.playing = this.ended = false;
		this.heightOffset = this.sheet.height;
	}

	public final void setFrame(int frame)
	{
		this.frame = frame;
	}

	/**
	 * Plays the frames from the current one to the end of the strip, looping when asked.
	 */
	public final void start(boolean loop, boolean fromStart)
	{
		this.lastFrame = this.sheet.width / this.sheet.height - 1;
		if(fromStart)
		{
			this.frame = this.firstFrame;
		}

		this.looping = loop;
		this.playing = this.frame < this.lastFrame;
		this.ended = !this.playing;
	}

	public final void advance()
	{
		if(this.playing && ++this.frame >= this.lastFrame)
		{
			this.frame = this.looping ? this.firstFrame : this.lastFrame;
			this.playing = this.looping;
			this.ended = !this.looping;
		}
	}

	/** Whether it was started and has played to its last frame; a sprite only set up has not. */
	public final boolean hasEnded()
	{
		return this.ended;
	}

	/**
	 * Paints the current frame at (x, y), placed by a Graphics anchor.
	 */
	public final void paint(Graphics g, int x, int y, int anchor)
	{
		int size = this.sheet.height;
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= size;
		}
		else if((anchor & Graphics.HCENTER) != 0)
		{
			x -= size / 2;
		}

		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= size;
		}

		this.sheet.draw(g, x, y, this.frame * size, 0, size, size);
	}
}
