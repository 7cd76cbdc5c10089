import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet start: creates the one canvas, shows it and starts its frame loop. Pausing the
 * application pauses the sound, and a return from a pause resumes it.
 */
public final class MIB extends MIDlet
{
	private static MIB midlet;
	private GameContext canvas;

	public MIB()
	{
		midlet = this;
	}

	public static MIDlet getMidlet()
	{
		return midlet;
	}

	protected void startApp()
	{
		if(this.canvas == null)
		{
			this.canvas = new GameContext();
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.start();
		}
		else
		{
			SoundPlayer.resumePlayback();
		}
	}

	protected void pauseApp()
	{
		SoundPlayer.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		if(this.canvas != null)
		{
			this.canvas.stop();
		}
	}
}
