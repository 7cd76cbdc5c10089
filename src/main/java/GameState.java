import javax.microedition.lcdui.Graphics;

/**
 * The game session: the object slots (0-239 objects, 240-269 effects, 270-289 pool 3), the player
 * figures, the HUD values and the results shown at the end of a level.
 */
public final class GameState
{
	public static final int SLOTS = 290;

	public static int mode;
	public static int currentObject;
	public static int context = -1;
	public static int hp;
	public static int maxHp = -1;
	public static int bombCount;
	public static int blinkFlags;
	public static int pendingChoice = -1;
	public static boolean dialogueOpen;
	public static boolean blockedMove;
	public static int nextX, nextY, nextZ, nextGroup;
	private static int score;
	private static int lifeCount = 3;
	private static boolean topPanel = true;
	private static boolean bottomPanel = true;

	public static int[] objectTypes = new int[SLOTS];
	public static int[] objectFlags = new int[SLOTS];
	public static int[] objectStates = new int[SLOTS];
	public static int[] objectOps = new int[SLOTS];
	public static int[] objectSprites = new int[SLOTS];
	public static int[] posX = new int[SLOTS];
	public static int[] posY = new int[SLOTS];
	public static int[] posZ = new int[SLOTS];
	public static int[] lastPosX = new int[SLOTS];
	public static int[] lastPosY = new int[SLOTS];
	public static int[] angles = new int[SLOTS];
	public static int[] heights = new int[SLOTS];
	public static int[] hitPoints = new int[SLOTS];
	public static int[] equipped = new int[SLOTS];
	public static int[] targets = new int[SLOTS];
	public static int[] groups = new int[SLOTS];
	public static int[] levels = new int[SLOTS];
	public static int[] menuState = new int[SLOTS];
	public static int[] frameSet = new int[SLOTS];
	public static int[] frameIndex = new int[SLOTS];
	public static int[] frameStep = new int[SLOTS];
	public static boolean[] moved = new boolean[SLOTS];
	public static Sprite[] sprites = new Sprite[SLOTS];

	public int menuMode = 94;
	public int menuStart;
	public int screenMode;
	public int slot;
	private int level;
	private int total;
	private int flags;
	private int[] flagValues = new int[9];

	public static int getScore()
	{
		return score;
	}

	public static int lives()
	{
		return lifeCount;
	}

	public static boolean isTopPanelShown()
	{
		return topPanel;
	}

	public static boolean isBottomPanelShown()
	{
		return bottomPanel;
	}

	public static void setState(int object, int state)
	{
		menuState[object] = state;
	}

	public static void clearSlot(int index)
	{
		objectTypes[index] = -1;
		objectFlags[index] = 0;
		objectSprites[index] = -1;
	}

	/** Whether object b is in the same group as object a, within range. */
	public static boolean isLinked(int a, int b, int range)
	{
		return groups[a] == groups[b] && Math.abs(posX[a] - posX[b]) + Math.abs(posY[a] - posY[b]) <= range;
	}

	/** Icons are 16x16 frames of sprite set 6, drawn side by side. */
	public static int measureIconsWidth(int[] icons)
	{
		return icons.length * 16;
	}

	public static int measureIconsHeight(int[] icons)
	{
		return 16;
	}

	public static void drawIcons(Graphics g, int x, int bottom, int[] icons)
	{
		Sprite icon = new Sprite();
		for(int index = 0; index < icons.length; ++index)
		{
			icon.setup(null, 6, null, icons[index], 0, null, false);
			icon.paint(g, x + index * 16, bottom, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final boolean hasSave()
	{
		return mode == 1 && this.slot >= 0 && this.slot < GameHost.LEVELS - 1;
	}

	public final boolean hasFlag(int flag)
	{
		return (this.flags & 1 << flag) != 0;
	}

	public final int[] getIcon(int flag)
	{
		return new int[]{flag};
	}

	public final int getValue(int flag)
	{
		return this.flagValues[flag];
	}

	public final int getLevel()
	{
		return this.level + 1;
	}

	public final int getTotal()
	{
		return this.total;
	}

	public final boolean isBusy()
	{
		return false;
	}

	public final boolean isBlinking()
	{
		return (blinkFlags & 2) != 0;
	}

	public final boolean isLit()
	{
		return true;
	}

	public final boolean canPlace(int index, int x, int y, int z, int radius)
	{
		return x >= 0 && y >= 0 && x < WorldView.mapPixelWidth << 4 && y < WorldView.mapPixelHeight << 4;
	}

	public final void moveTo(int index, int x, int y)
	{
		targets[index] = -1;
		lastPosX[index] = x;
		lastPosY[index] = y;
		objectOps[index] = 0;
	}

	public final void activate(int index)
	{
		this.setActive(index, true);
	}

	public final void setActive(int index, boolean active)
	{
		objectFlags[index] = active ? objectFlags[index] | 1 : objectFlags[index] & ~1;
	}

	public final void setLocked(int index, boolean locked)
	{
		objectStates[index] = locked ? 29 : 0;
	}

	public final void setHighlight(int index, boolean highlight)
	{
		menuState[index] = highlight ? 2 : -1;
	}

	public final void setFlag(int index, boolean set)
	{
		objectFlags[index] = set ? objectFlags[index] | 0x80 : objectFlags[index] & ~0x80;
	}

	public final void setFrame(int index, int frame)
	{
		frameIndex[index] = frame;
	}

	public final void setTarget(int index, int target)
	{
		targets[index] = target;
	}

	public final void setResult(int index, int state, int angle)
	{
		objectStates[index] = state;
		angles[index] = angle;
	}

	public final void refreshObject(int index)
	{
		moved[index] = true;
	}

	public final void resetCamera()
	{
		context = -1;
	}

	public final void focusChoice(int choice)
	{
		pendingChoice = choice;
	}

	public final void clearSelection()
	{
		pendingChoice = -1;
	}

	public final void setMenu(int start)
	{
		this.menuStart = start;
	}

	public final void onPanelsSettled(int state)
	{
		dialogueOpen = state == 0;
	}

	public final void triggerEvent(int id)
	{
	}

	public final void playEndCue()
	{
	}

	public final void saveSlot()
	{
	}

	public final void restoreGame()
	{
	}

	public final void endGame()
	{
	}
}
