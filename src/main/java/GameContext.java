import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The concrete canvas: screen size, back key, resources by numeric id, the event queue and the
 * frame loop that ticks and paints the screens and hands key presses on to them.
 */
public final class GameContext extends GameHost implements Runnable
{
	public static int screenWidth;
	public static int screenHeight;
	/** The right soft key goes back. */
	public static int backKey = -7;
	/** The left soft key confirms, as FIRE does. */
	public static int selectKey = -6;

	private static final int FRAME_MS = 50;

	/** Sound resources: the menu music, a game effect and the level music. */
	public static final int MENU_MUSIC = 11, EFFECT = 12, LEVEL_MUSIC = 13;

	public GameScreen screen;
	private final Hashtable resources = new Hashtable();
	private final Hashtable sounds = new Hashtable();
	private final Vector events = new Vector();
	private Thread loop;
	private volatile boolean running;

	public GameContext()
	{
		this.setFullScreenMode(true);
		context = this;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		this.state = new GameState();
		if(SoundPlayer.instance == null)
		{
			new SoundPlayer();
		}

		this.screen = new GameScreen(this);
	}

	public final void start()
	{
		this.running = true;
		this.loop = new Thread(this);
		this.loop.start();
	}

	/**
	 * Ends the frame loop and waits for its last frame to finish.
	 */
	public final void stop()
	{
		this.running = false;
		try
		{
			this.loop.join();
		}
		catch(InterruptedException ignored)
		{
		}
	}

	public final StringTable getStrings(int id)
	{
		return (StringTable)this.load(id, ".str");
	}

	public final PakFont getFont(int id)
	{
		return (PakFont)this.load(id, ".fnt");
	}

	public final GlyphSheet getImage(int id)
	{
		return (GlyphSheet)this.load(id, ".png");
	}

	private Object load(int id, String type)
	{
		String name = "/" + id + type;
		Object resource = this.resources.get(name);
		if(resource == null)
		{
			try
			{
				byte[] data = ResourceLoader.readResource(name);
				InputStream in = new ByteArrayInputStream(data);
				if(type.equals(".str"))
				{
					resource = new StringTable(in);
				}
				else if(type.equals(".fnt"))
				{
					resource = new PakFont(in);
				}
				else
				{
					resource = new GlyphSheet(in, data.length);
				}
			}
			catch(Exception e)
			{
				throw new RuntimeException(name + ": " + e);
			}

			this.resources.put(name, resource);
		}

		return resource;
	}

	/**
	 * Queues an event; the frame loop handles it on its own thread.
	 */
	public final void navigate(int id, int value, Object data)
	{
		synchronized(this.events)
		{
			this.events.addElement(new int[]{id, value});
		}
	}

	public final void navigateHost(int id, boolean flag)
	{
		this.navigate(id, flag ? 1 : 0, null);
	}

	/**
	 * Brings the sound in line with the option: what plays stops, and the music starts again
	 * unless sound is off.
	 */
	public final void refresh()
	{
		SoundPlayer.stopAll();
		this.playMusic();
		this.repaint();
	}

	/** Plays sound resource id, the music of a part of the game, looped. */
	public final void transition(int id)
	{
		this.playSound(id, true);
	}

	public final void playEvent(int id)
	{
		this.playSound(EFFECT, false);
	}

	private void playMusic()
	{
		this.playSound(this.session ? LEVEL_MUSIC : MENU_MUSIC, true);
	}

	/**
	 * Plays sound resource /id.snd through the SoundPlayer, loading it on first use.
	 */
	public final void playSound(int id, boolean loop)
	{
		Integer key = new Integer(id);
		Integer index = (Integer)this.sounds.get(key);
		if(index == null)
		{
			try
			{
				byte[] data = ResourceLoader.readResource("/" + id + ".snd");
				index = SoundPlayer.instance.loadPlayer(new ByteArrayInputStream(data), data.length);
			}
			catch(Exception e)
			{
				index = new Integer(-1);
			}

			this.sounds.put(key, index);
		}

		if(index.intValue() >= 0)
		{
			SoundPlayer.play(index.intValue(), loop);
		}
	}

	public final boolean isMenuOpen()
	{
		return false;
	}

	public final void closeMenus()
	{
	}

	protected final void keyPressed(int key)
	{
		this.navigate(0, key, null);
	}

	protected final void keyReleased(int key)
	{
		this.navigate(1, key, null);
	}

	protected final void keyRepeated(int key)
	{
		this.navigate(2, key, null);
	}

	public final int getGameAction(int key)
	{
		if(key == selectKey)
		{
			return FIRE;
		}

		try
		{
			return super.getGameAction(key);
		}
		catch(IllegalArgumentException notAKey)
		{
			return 0;
		}
	}

	/**
	 * Handles one queued event: key types 0 to 2, the server replies 125 to 127 for the current
	 * screen, or a game command.
	 */
	private void handle(int id, int value)
	{
		if(id <= 2 || id == 35 || id >= 125 && id <= 127)
		{
			this.screen.handleKey(id, value, null);
		}
		else if(id == 105 && value == 1)
		{
			this.playMusic();
		}
		else if(id == 102)
		{
			((MIB)MIB.getMidlet()).notifyDestroyed();
			this.running = false;
		}
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		synchronized(this.screen)
		{
			this.screen.handleEvent(3, null);
		}

		while(this.running)
		{
			long now = System.currentTimeMillis();
			int elapsed = (int)(now - last);
			last = now;
			try
			{
				synchronized(this.screen)
				{
					this.step(elapsed);
				}
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}

			this.repaint();
			this.serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try
			{
				Thread.sleep(Math.max(5, FRAME_MS - spent));
			}
			catch(InterruptedException ignored)
			{
			}
		}
	}

	/**
	 * One frame: the queued events, then the tick for the current screen.
	 */
	private void step(int elapsed)
	{
		while(this.running && !this.events.isEmpty())
		{
			int[] event;
			synchronized(this.events)
			{
				event = (int[])this.events.elementAt(0);
				this.events.removeElementAt(0);
			}

					this.handle(event[0], event[1]);
				}

				this.screen.handleKey(3, elapsed, null);
				this.screen.tick();
	}

	protected final void paint(Graphics g)
	{
		synchronized(this.screen)
		{
			this.paintFrame(g);
		}
	}

	private void paintFrame(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		this.screen.paintScreen(g);
		PakFont font = this.getFont(96);
		g.setClip(0, 0, screenWidth, screenHeight);
		if(this.footerText != null)
		{
			font.drawAligned(g, this.footerText, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}

		if(this.tipText != null)
		{
			font.drawAligned(g, this.tipText, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
