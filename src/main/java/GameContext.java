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
	/** The game shows, rather than the menus; an overlay may show over it. */
	private boolean inGame;
	private boolean overlay;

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
	 * Ends the frame loop and, called from elsewhere, waits for its last frame to finish.
	 */
	public final void stop()
	{
		this.running = false;
		try
		{
			if(Thread.currentThread() != this.loop)
			{
				this.loop.join();
			}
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
	public final void postEvent(int id, int value, Object data)
	{
		synchronized(this.events)
		{
			this.events.addElement(new int[]{id, value});
		}
	}

	public final void postEvent(int id, boolean flag)
	{
		this.postEvent(id, flag ? 1 : 0, null);
	}

	/**
	 * Brings the sound in line with the option: what plays stops, and the music starts again
	 * unless sound is off.
	 */
	public final void restartMusic()
	{
		SoundPlayer.stopAll();
		this.playMusic();
		this.repaint();
	}

	/** Plays sound resource id, the music of a part of the game, looped. */
	public final void playMusic(int id)
	{
		this.playSound(id, true);
	}

	/** A game event (a hit, an item, a level program's op 19) sounds the effect. */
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
		return this.overlay;
	}

	public final void closeMenus()
	{
		this.overlay = paused = false;
		this.state.screenMode = 0;
	}

	public final boolean isInGame()
	{
		return this.inGame;
	}

	/** Shows an overlay (20 pause, 21 options, 22 level end) over the game. */
	private void showOverlay(int id)
	{
		this.overlay = true;
		paused = id == 20;
		this.state.screenMode = id;
		if(id == 20)
		{
			this.screen.showPauseMenu();
		}
		else if(id == 21)
		{
			this.screen.showConfirm();
		}
		else
		{
			this.screen.showResults();
		}
	}

	/** Op 20 ended the level: its results show. */
	public final void levelEnded()
	{
		this.showOverlay(22);
	}

	/** Starts a game, or continues the saved one when data is given. */
	private void startGame(int mode, int level, byte[] saved)
	{
		try
		{
			if(saved != null)
			{
				this.state.restore(saved);
			}
			else
			{
				this.state.start(mode, level, true);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.toString());
		}

		this.session = this.inGame = true;
		this.closeMenus();
		this.reach(this.state.slot);
		this.playMusic(LEVEL_MUSIC);
	}

	/** A story level is reached: it shows in the level list. */
	private void reach(int level)
	{
		if(GameState.mode == 1 && level < LEVELS && this.levelStates[level] == 0)
		{
			this.levelStates[level] = 1;
			this.saveProgress();
		}
	}

	/**
	 * The level played is finished: its best score and items are kept, the next story level is
	 * reached, every fifth story level unlocks a bonus mode.
	 */
	private void levelFinished()
	{
		int level = this.state.slot;
		if(level < LEVELS)
		{
			this.levelStates[level] = 2;
			this.levelScores[level] = Math.max(this.levelScores[level], GameState.getScore());
			this.levelCounts[level] = Math.max(this.levelCounts[level], this.state.getCollected());
			if(level % 5 == 4)
			{
				this.bonusScores[level / 5] = Math.max(0, this.bonusScores[level / 5]);
			}
		}
		else
		{
			this.bonusScores[level - LEVELS] = Math.max(this.bonusScores[level - LEVELS], GameState.getScore());
		}

		this.saveProgress();
	}

	/**
	 * The game is over: the menus come back; a finished game submits its score (after the last
	 * story level, page 13 shows first), a lost story game offers a new one.
	 */
	private void endSession(boolean lastLevel)
	{
		this.session = this.inGame = false;
		this.closeMenus();
		if(GameState.mode == 1)
		{
			this.savedGame = null;
			this.saveProgress();
		}

		this.playMusic(MENU_MUSIC);
		if(GameState.mode == 1 && GameState.lives() == 0)
		{
			this.screen.handleEvent(2, null);
		}
		else
		{
			this.screen.handleEvent(lastLevel ? 4 : 1, new Integer(GameState.getScore()));
		}
	}

	/** Leaves the game for the menus; a story game is kept for "continue". */
	private void leaveGame()
	{
		this.inGame = false;
		this.closeMenus();
		if(GameState.mode == 1)
		{
			try
			{
				this.savedGame = this.state.save();
			}
			catch(Exception ignored)
			{
			}

			this.saveProgress();
		}

		this.playMusic(MENU_MUSIC);
		this.screen.handleEvent(6, null);
	}

	/**
	 * A game command: 102 leave, 104 resume, 105 restart the level, 106 load the saved game,
	 * 110 new game, 111 play a level, 112 continue, 113 bonus mode, 114 back to the game, 116 the
	 * pending choice, 117/118 its answers, 121 next, 122 again, 123 end, 128 replay the scene.
	 */
	private void command(int id, int value)
	{
		GameState game = this.state;
		switch(id)
		{
		case 102:
			if(this.inGame)
			{
				this.leaveGame();
			}
			else
			{
				this.running = false;
				((MIB)MIB.getMidlet()).notifyDestroyed();
			}
			break;
		case 104:
		case 118:
			this.closeMenus();
			break;
		case 105:
			if(value == 1)
			{
				this.playMusic();
			}
			else
			{
				game.restart();
				this.closeMenus();
			}
			break;
		case 106:
		case 112:
			this.startGame(1, 0, this.savedGame);
			break;
		case 110:
			this.savedGame = null;
			this.startGame(1, 0, null);
			break;
		case 111:
			this.startGame(2, value, null);
			break;
		case 113:
			this.startGame(3, LEVELS + value, null);
			break;
		case 114:
			this.inGame = true;
			this.closeMenus();
			this.playMusic(LEVEL_MUSIC);
			break;
		case 116:
			this.showOverlay(21);
			break;
		case 117:
			GameState.menuState[GameState.pendingChoice] = -1;
			game.clearSelection();
			this.closeMenus();
			break;
		case 121:
			this.levelFinished();
			if(GameState.mode == 1 && game.slot < LEVELS - 1)
			{
				game.load(game.slot + 1);
				this.reach(game.slot);
				this.closeMenus();
			}
			else
			{
				this.endSession(GameState.mode == 1);
			}
			break;
		case 122:
			this.levelFinished();
			this.startGame(3, game.slot, null);
			break;
		case 123:
			if(game.finished && GameState.lives() > 0)
			{
				this.levelFinished();
			}

			this.endSession(false);
			break;
		case 128:
			game.view.saveScene();
			this.closeMenus();
			break;
		default:
			break;
		}
	}

	/**
	 * A new screen size: the menus are laid out again for it.
	 */
	protected final void sizeChanged(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		this.postEvent(5, 0, null);
	}

	protected final void keyPressed(int key)
	{
		this.postEvent(0, key, null);
	}

	protected final void keyReleased(int key)
	{
		this.postEvent(1, key, null);
	}

	protected final void keyRepeated(int key)
	{
		this.postEvent(2, key, null);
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
		if(id <= 2 && this.inGame && !this.overlay)
		{
			if(id == 0 && value == backKey)
			{
				this.showOverlay(20);
			}
			else if(id < 2)
			{
				this.state.setKey(this.getGameAction(value), id == 0);
			}
		}
		else if(id <= 2 || id == 35 || id >= 125 && id <= 127)
		{
			// A key let go while a menu shows over the game is let go for the game too.
			if(id == 1 && this.inGame)
			{
				this.state.setKey(this.getGameAction(value), false);
			}

			this.screen.handleKey(id, value, null);
		}
		else if(id == 5)
		{
			if(!this.inGame && this.screen.screenId != 9)
			{
				this.screen.handleEvent(5, null);
			}
		}
		else
		{
			this.command(id, value);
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

		if(this.inGame && !paused)
		{
			this.state.update(elapsed);
		}

		if(!this.inGame || this.overlay)
		{
			this.screen.handleKey(3, elapsed, null);
			this.screen.tick();
		}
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
		if(this.inGame)
		{
			this.state.paint(g);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		if(!this.inGame || this.overlay)
		{
			this.screen.paintScreen(g);
		}

		PakFont font = this.getFont(96);
		g.setClip(0, 0, screenWidth, screenHeight);
		if(this.footerText != null && (!this.inGame || this.overlay))
		{
			font.drawAligned(g, this.footerText, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}

		if(this.tipText != null && (!this.inGame || this.overlay))
		{
			font.drawAligned(g, this.tipText, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
