import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine core: the one canvas, its world back buffer, time, fixed-point math, the per-type
 * object tables, record stores and the save record chosen by the leaderboard account.
 */
public abstract class MathUtil extends Canvas
{
	public static GameContext context;

	/** Per object type (0-87): {offX, offY, w, h} of the sprite in pixels. */
	public static int[][] spriteSizes = new int[88][];
	/** Per object type: {left, top, right, bottom} of the hit box in world units. */
	public static int[][] hitBoxes = new int[88][];
	/** Per object type: how strongly it draws the player's attacks, 0 for never (enemies: 8). */
	public static int[] aggroRange = new int[88];
	/** Per equipped item (77 up): {frame, set, hud frame, reach}. */
	public static int[][] equipFrames = {{1, 6, 17, 768}, {2, 6, 18, 1024}};

	protected static Image backBuffer;
	protected static boolean paused;
	private static final Random random = new Random();
	private static final int[] tangents = new int[33];

	private String selectedLabel;
	private boolean dirty;

	static
	{
		for(int type = 0; type < spriteSizes.length; ++type)
		{
			spriteSizes[type] = new int[]{-8, -16, 16, 16};
			hitBoxes[type] = new int[]{-96, -96, 96, 96};
		}

		aggroRange[GameState.ENEMY] = 2;
		aggroRange[GameState.CRATE] = 1;
		// The player stands on an item or the exit within half a tile of its centre.
		hitBoxes[GameState.ITEM] = hitBoxes[GameState.EXIT] = new int[]{-224, -224, 224, 224};
		for(int index = 0; index <= 32; ++index)
		{
			tangents[index] = (int)(Math.tan(index * Math.PI / 128) * 65536);
		}
	}

	public static Image getBackBuffer()
	{
		return backBuffer;
	}

	public static Graphics getGraphics()
	{
		return backBuffer.getGraphics();
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static int randomRange(int low, int high)
	{
		return low + Math.abs(random.nextInt() % (high - low + 1));
	}

	/**
	 * The direction of (dx, dy) in 256 steps per turn: 0 points along +x, 64 along +y.
	 */
	public static int atan2Index(int dx, int dy)
	{
		int x = Math.abs(dx);
		int y = Math.abs(dy);
		if(x == 0 && y == 0)
		{
			return 0;
		}

		int ratio = (int)(((long)Math.min(x, y) << 16) / Math.max(x, y));
		int angle = 0;
		while(angle < 32 && tangents[angle + 1] <= ratio)
		{
			++angle;
		}

		if(y > x)
		{
			angle = 64 - angle;
		}

		if(dx < 0)
		{
			angle = 128 - angle;
		}

		if(dy < 0)
		{
			angle = 256 - angle;
		}

		return angle & 0xFF;
	}

	public static int cosOf(int angle)
	{
		return (int)(Math.cos((angle & 0xFF) * Math.PI / 128) * 65536);
	}

	public static int sinOf(int angle)
	{
		return (int)(Math.sin((angle & 0xFF) * Math.PI / 128) * 65536);
	}

	public static int ceilDiv(int value, int divisor)
	{
		return (value + divisor - 1) / divisor;
	}

	/** An 8.8 world coordinate to its tile. */
	public static int toCell(int value)
	{
		return value >> 8;
	}

	public static int signOf(int value)
	{
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/** A world offset rounded down to its whole tile. */
	public static int angleBucket(int value)
	{
		return value & ~0xFF;
	}

	public byte[] readRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			try
			{
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(RecordStoreException missing)
		{
			return null;
		}
	}

	public void writeRecord(String name, byte[] data) throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if(store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/**
	 * Makes the save record of this label the current one. After setDirty(true) it starts empty.
	 */
	public void select(String label)
	{
		if(label.equals(this.selectedLabel))
		{
			return;
		}

		this.deselect(this.selectedLabel);
		this.selectedLabel = label;
		this.readProgress(this.dirty ? null : this.readRecord(label));
		if(this.dirty)
		{
			this.dirty = false;
			this.saveProgress();
		}
	}

	/**
	 * Writes the current save record back when it is this label's, and lets it go.
	 */
	public void deselect(String label)
	{
		if(label != null && label.equals(this.selectedLabel))
		{
			this.saveProgress();
			this.selectedLabel = null;
		}
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	protected final void saveProgress()
	{
		if(this.selectedLabel != null)
		{
			try
			{
				this.writeRecord(this.selectedLabel, this.writeProgress());
			}
			catch(RecordStoreException ignored)
			{
			}
		}
	}

	protected abstract void readProgress(byte[] data);

	protected abstract byte[] writeProgress();
}
