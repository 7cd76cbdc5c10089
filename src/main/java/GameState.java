import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game session: the object slots (0-239 objects, 240-269 effects, 270-289 pool 3), the
 * player, the level being played, its update each frame and its painting.
 */
public final class GameState
{
	public static final int SLOTS = 290;
	/** Object types: the player, an item to collect, the exit, enemies, effects. */
	public static final int PLAYER = 0, ITEM = 2, EXIT = 3, CRATE = 6, ENEMY = 8, EFFECT = 87;
	private static final int PLAYER_HIT_POINTS = 500;
	private static final int SPEED = 24;
	private static final int ENEMY_SPEED = 12;

	/** 0 no game, 1 story, 2 a level chosen from the list, 3 a bonus mode. */
	public static int mode;
	public static int currentObject;
	public static int context = -1;
	/** The items collected in the level and their number (the bottom bar). */
	public static int hp;
	public static int maxHp = -1;
	public static int bombCount;
	public static int blinkFlags;
	public static int pendingChoice = -1;
	public static boolean dialogueOpen;
	public static boolean blockedMove;
	public static int nextX, nextY, nextZ, nextGroup;
	private static int score;
	private static int lifeCount;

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
	public static int[] waypointSet = new int[SLOTS];
	public static int[] waypointIndex = new int[SLOTS];
	public static int[] waypointStep = new int[SLOTS];
	public static boolean[] moved = new boolean[SLOTS];
	public static Sprite[] sprites = new Sprite[SLOTS];
	private static int[] destX = new int[SLOTS];
	private static int[] destY = new int[SLOTS];

	/** The string table of the level's texts. */
	public int menuMode = 90;
	public int menuStart;
	public int screenMode;
	/** The level played: 0-14 story levels, 15-17 bonus modes. */
	public int slot;
	public WorldView view;
	public boolean finished;
	private int collected;
	/** The items collected in the whole game. */
	private int total;
	/** The score and the items in all when the level began: playing it again goes back to them. */
	private int startScore;
	private int startTotal;
	private int flags;
	private int[] flagValues = new int[9];
	private int keys;
	private long hurtTime;
	private long blinkTime;

	public GameState()
	{
		for(int index = 0; index < SLOTS; ++index)
		{
			sprites[index] = new Sprite();
		}
	}

	// ---- Starting

	/**
	 * Starts a game in a mode on a level: score and lives start afresh unless it continues.
	 */
	public final void start(int gameMode, int level, boolean fresh)
	{
		mode = gameMode;
		if(fresh)
		{
			score = 0;
			lifeCount = 3;
			this.total = 0;
		}

		this.load(level);
	}

	/**
	 * Loads a level: its map, objects, waypoints and programs, then the grid, the back buffer and
	 * the camera on the player. Level n reads /level.dat, shared by all levels.
	 */
	public final void load(int level)
	{
		this.slot = level;
		this.startScore = score;
		this.startTotal = this.total;
		this.finished = false;
		this.collected = 0;
		this.flags = 0;
		this.keys = 0;
		pendingChoice = -1;
		dialogueOpen = false;
		blinkFlags = 0;
		this.view = new WorldView(this);
		try
		{
			byte[] data = ResourceLoader.readResource("/level.dat");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			this.read(in);
		}
		catch(Exception e)
		{
			throw new RuntimeException("level " + level + ": " + e);
		}
	}

	private void read(DataInputStream in) throws Exception
	{
		this.view.resetState();
		WorldView.clearObjects();
		for(int index = 0; index < SLOTS; ++index)
		{
			WorldView.freeSprite(index);
			objectSprites[index] = -1;
			menuState[index] = -1;
			waypointSet[index] = -1;
			equipped[index] = -1;
			sprites[index].setup(null, 0, null, 0, 0, null, false);
		}

		WorldView.mapCols = in.readUnsignedByte();
		WorldView.mapRows = in.readUnsignedByte();
		WorldView.mapPixelWidth = WorldView.mapCols << 4;
		WorldView.mapPixelHeight = WorldView.mapRows << 4;
		in.readFully(WorldView.tileData = new byte[WorldView.mapCols * WorldView.mapRows]);
		byte[] tiles = ResourceLoader.readResource("/tiles.png");
		WorldView.loadTileSet(new ByteArrayInputStream(tiles), tiles.length);

		int sets = in.readUnsignedByte();
		WorldView.waypointTileX = new int[sets][];
		WorldView.waypointTileY = new int[sets][];
		WorldView.waypointOrder = new int[sets][];
		for(int set = 0; set < sets; ++set)
		{
			int points = in.readUnsignedByte();
			WorldView.waypointTileX[set] = new int[points];
			WorldView.waypointTileY[set] = new int[points];
			WorldView.waypointOrder[set] = new int[points];
			for(int point = 0; point < points; ++point)
			{
				WorldView.waypointTileX[set][point] = in.readUnsignedByte();
				WorldView.waypointTileY[set][point] = in.readUnsignedByte();
				WorldView.waypointOrder[set][point] = point;
			}
		}

		WorldView.cellNext = new int[SLOTS];
		WorldView.cellPrev = new int[SLOTS];
		WorldView.nearbyIds = new int[SLOTS];
		WorldView.overlapIds = new int[SLOTS];
		WorldView.visibleIds = new int[SLOTS];
		WorldView.initGrid();
		int objects = in.readUnsignedByte();
		for(int object = 0; object < objects; ++object)
		{
			int index = WorldView.allocSprite(1);
			objectTypes[index] = in.readUnsignedByte();
			posX[index] = (in.readUnsignedByte() << 8) + 128;
			posY[index] = (in.readUnsignedByte() << 8) + 128;
			posZ[index] = in.readUnsignedByte() << 4;
			objectFlags[index] = in.readUnsignedShort();
			waypointSet[index] = in.readByte();
			hitPoints[index] = in.readUnsignedByte();
			objectStates[index] = 1;
			objectOps[index] = 43;
			heights[index] = 0;
			waypointStep[index] = 1;
			waypointIndex[index] = 0;
			sprites[index].setup(null, 0, null, objectTypes[index] * 4, 0, null, false);
			WorldView.gridInsert(index);
			if(objectTypes[index] == PLAYER)
			{
				currentObject = index;
				hitPoints[index] = PLAYER_HIT_POINTS;
			}
		}

		hp = 0;
		maxHp = 0;
		for(int index = 0; index < 240; ++index)
		{
			maxHp += objectTypes[index] == ITEM ? 1 : 0;
		}

		int size = in.readUnsignedShort();
		byte[] script = new byte[size];
		in.readFully(script);
		WorldView.loadScript(new ByteArrayInputStream(script), size);
		int opening = in.readByte();
		for(int index = 0; index < 240; ++index)
		{
			WorldView.skipReachedWaypoints(index);
		}

		MathUtil.backBuffer = WorldView.createWorldImage();
		WorldView.selectedId = currentObject;
		this.view.focusObject(currentObject);
		this.view.dirtyTop = this.view.dirtyBottom = true;
		if(opening >= 0)
		{
			WorldView.spawnObject(opening, -1);
		}
	}

	/** Plays the level again (restart, a lost life) from the score and items it began with. */
	public final void restart()
	{
		score = this.startScore;
		this.total = this.startTotal;
		this.load(this.slot);
	}

	// ---- Saving

	/**
	 * The running game: mode, level, the score and items in all that the level began with, lives,
	 * and the level's running programs.
	 */
	public final byte[] save() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(mode);
		out.writeByte(this.slot);
		out.writeInt(this.startScore);
		out.writeByte(lifeCount);
		out.writeInt(this.startTotal);
		WorldView.writeState(out);
		return bytes.toByteArray();
	}

	/** Continues a saved game at the start of its level, its programs where they were. */
	public final void restore(byte[] data) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		mode = in.readByte();
		int level = in.readByte();
		score = in.readInt();
		lifeCount = in.readByte();
		this.total = in.readInt();
		this.load(level);
		this.view.readState(in);
	}

	// ---- Each frame

	/**
	 * Game action keys held down, as bits of 1 << action.
	 */
	public final void setKey(int action, boolean down)
	{
		this.keys = down ? this.keys | 1 << action : this.keys & ~(1 << action);
		if(down && action == Canvas.FIRE)
		{
			this.fire();
		}
	}

	/** Fire pages a choice, fast-forwards the programs, and attacks the target in reach. */
	private void fire()
	{
		boolean choice = WorldView.blocked;
		this.view.handleKey(8);
		if(choice || WorldView.isPanelOpen())
		{
			return;
		}

		int target = WorldView.findTarget();
		if(target >= 0)
		{
			WorldView.spawnEffect(target, 77);
			MathUtil.context.playEvent(1);
			WorldView.notifyNearby(target);
			if(--hitPoints[target] <= 0)
			{
				score += objectTypes[target] == ENEMY ? 100 : 10;
				this.drop(target);
				this.remove(target);
			}
		}
	}

	public final void update(int elapsed)
	{
		long now = MathUtil.now();
		if(!WorldView.isPanelOpen() && !this.finished)
		{
			this.movePlayer();
		}

		WorldView.collectNearby();
		for(int index = 0; index < WorldView.nearbyCount; ++index)
		{
			int id = WorldView.nearbyIds[index];
			if(id != currentObject && objectTypes[id] != -1)
			{
				this.updateObject(id, now);
			}
		}

		for(int index = 240; index < 270; ++index)
		{
			if(objectTypes[index] == EFFECT)
			{
				sprites[index].advance();
				if(sprites[index].hasEnded())
				{
					WorldView.freeSprite(index);
					objectSprites[this.ownerOf(index)] = -1;
				}
			}
		}

		this.view.advanceObjects(false, false);
		this.view.updatePanels();
		WorldView.updateCamera();
		WorldView.updateShake();
		if(WorldView.messageExpire != -1 && now > WorldView.messageExpire)
		{
			WorldView.messageExpire = -1;
			this.view.dismissMessage();
		}

		if(now - this.blinkTime > 400)
		{
			this.blinkTime = now;
			blinkFlags ^= 2;
		}

		this.view.dirtyTop = true;
	}

	private int ownerOf(int effect)
	{
		for(int index = 0; index < 240; ++index)
		{
			if(objectSprites[index] == effect)
			{
				return index;
			}
		}

		return 0;
	}

	private void movePlayer()
	{
		int player = currentObject;
		int dx = (this.keys >> Canvas.RIGHT & 1) - (this.keys >> Canvas.LEFT & 1);
		int dy = (this.keys >> Canvas.DOWN & 1) - (this.keys >> Canvas.UP & 1);
		if(dx == 0 && dy == 0)
		{
			return;
		}

		angles[player] = MathUtil.atan2Index(dx, dy);
		sprites[player].setFrame(objectTypes[player] * 4 + WorldView.getFacing(player));
		if(this.step(player, posX[player] + dx * SPEED, posY[player] + dy * SPEED))
		{
			this.touch(player);
		}
	}

	/** Moves an object where it can stand; false when something is in the way. */
	private boolean step(int index, int x, int y)
	{
		if(!this.canPlace(index, x, y, posZ[index], 0))
		{
			return false;
		}

		nextX = x;
		nextY = y;
		nextZ = posZ[index];
		nextGroup = groups[index];
		WorldView.moveObject(index);
		return true;
	}

	/**
	 * What the player walks onto, on the floor: items are collected, the exit starts the level's
	 * end.
	 */
	private void touch(int player)
	{
		WorldView.collectVisible(player, 256);
		for(int index = 0; index < WorldView.visibleCount; ++index)
		{
			int id = WorldView.visibleIds[index];
			if(id != player && WorldView.isSameTile(posX[player], posY[player], posZ[player], id))
			{
				if(objectTypes[id] == ITEM)
				{
					++this.collected;
					++this.total;
					++hp;
					score += 50;
					MathUtil.context.playEvent(1);
					WorldView.showMessage(3, null, 1500, this.menuMode);
					this.remove(id);
					if(this.collected == 1)
					{
						WorldView.spawnObject(2, -1);
					}
				}
				else if(objectTypes[id] == EXIT && !this.finished)
				{
					this.finished = true;
					WorldView.spawnObject(1, -1);
				}
			}
		}
	}

	/** What rests on an object that falls drops to the floor where it stood. */
	private void drop(int index)
	{
		int top = WorldView.findObjectAt(index, true, 0x20);
		if(top != -1)
		{
			nextX = posX[index];
			nextY = posY[index];
			nextZ = posZ[index];
			nextGroup = groups[top];
			WorldView.moveObject(top);
		}
	}

	private void remove(int index)
	{
		WorldView.gridRemove(index);
		WorldView.freeSprite(index);
	}

	/**
	 * An object's frame: one sent somewhere walks there and reports done (43); an active one
	 * (flag 1) on a patrol follows its waypoints; an enemy touching the player hurts it until the
	 * level is finished.
	 */
	private void updateObject(int id, long now)
	{
		sprites[id].advance();
		if(objectOps[id] != 43)
		{
			if(this.walk(id, destX[id], destY[id], SPEED))
			{
				objectOps[id] = 43;
			}
		}
		else if(waypointSet[id] != -1 && (objectFlags[id] & 1) != 0 && !WorldView.isPanelOpen())
		{
			angles[id] = WorldView.directionToWaypoint(id);
			int set = waypointSet[id];
			if(this.walk(id, WorldView.waypointX(set, waypointIndex[id]), WorldView.waypointY(set, waypointIndex[id]), ENEMY_SPEED))
			{
				WorldView.tryMove(id, 0);
			}
			else if(blockedMove)
			{
				WorldView.reversePatrol(id);
			}
		}

		sprites[id].setFrame(objectTypes[id] * 4 + WorldView.getFacing(id));

		if(!this.finished && WorldView.isNearPlayer(id) && Math.abs(posX[id] - posX[currentObject]) < 256 && Math.abs(posY[id] - posY[currentObject]) < 256 && now - this.hurtTime > 500)
		{
			this.hurt(now);
		}
	}

	/** One step toward a point; true once there. */
	private boolean walk(int id, int x, int y, int speed)
	{
		int dx = x - posX[id];
		int dy = y - posY[id];
		blockedMove = false;
		if(Math.abs(dx) <= speed && Math.abs(dy) <= speed)
		{
			blockedMove = !this.step(id, x, y);
			return !blockedMove;
		}

		int angle = MathUtil.atan2Index(dx, dy);
		blockedMove = !this.step(id, posX[id] + (speed * MathUtil.cosOf(angle) >> 16), posY[id] + (speed * MathUtil.sinOf(angle) >> 16));
		return false;
	}

	private void hurt(long now)
	{
		this.hurtTime = now;
		hitPoints[currentObject] -= 100;
		WorldView.startShake();
		WorldView.spawnEffect(currentObject, 76);
		if(MathUtil.context.screen.vibrationEnabled)
		{
			Display.getDisplay(MIB.getMidlet()).vibrate(200);
		}

		if(hitPoints[currentObject] <= 0)
		{
			--lifeCount;
			this.finished = true;
			MathUtil.context.postEvent(lifeCount > 0 ? 105 : 123, -1, null);
		}
	}

	// ---- Painting

	public final void paint(Graphics g)
	{
		int width = GameContext.screenWidth;
		int height = GameContext.screenHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		WorldView.drawWorld(g);
		g.setClip(0, 0, width, height);
		WorldView.collectOverlapping();
		for(int index = 0; index < WorldView.overlapCount; ++index)
		{
			int id = WorldView.overlapIds[index];
			if(objectTypes[id] != -1 && WorldView.isOnScreen(id))
			{
				int[] size = MathUtil.spriteSizes[objectTypes[id]];
				sprites[id].paint(g, WorldView.toTileX(posX[id]) + size[0], WorldView.toTileY(posY[id]) + size[1], 0);
			}
		}

		for(int index = 240; index < 270; ++index)
		{
			if(objectTypes[index] == EFFECT)
			{
				sprites[index].paint(g, WorldView.toTileX(lastPosX[index]) - 8, WorldView.toTileY(lastPosY[index]) - 16, 0);
			}
		}

		this.view.paintOverlay(g);
		WorldView.paintFlash(g);
	}

	// ---- What the level programs and the menus read and set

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
		return true;
	}

	public static boolean isBottomPanelShown()
	{
		return true;
	}

	public static void setState(int object, int state)
	{
		menuState[object] = state;
	}

	public static void clearSlot(int index)
	{
		objectFlags[index] = 0;
		objectSprites[index] = -1;
		menuState[index] = -1;
		waypointSet[index] = -1;
	}

	/** Whether two objects belong to the same group and stand within range of each other. */
	public static boolean isLinked(int a, int b, int range)
	{
		return groups[a] == groups[b] && Math.abs(posX[a] - posX[b]) <= range && Math.abs(posY[a] - posY[b]) <= range;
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

	/** While a scene holds the panels up, the game cannot be restarted from the pause menu. */
	public final boolean hasSave()
	{
		return mode != 0 && WorldView.isPanelOpen();
	}

	/** The level-end icons: flag 0 the items collected, flag 4 the enemies left. */
	public final boolean hasFlag(int flag)
	{
		return (this.flags & 1 << flag) != 0;
	}

	public final int[] getIcon(int flag)
	{
		return new int[]{flag == 0 ? 12 : 9};
	}

	public final int getValue(int flag)
	{
		return this.flagValues[flag];
	}

	/** Called when the level ends: its results for the level-end overlay. */
	public final void results()
	{
		this.flags = 1;
		this.flagValues[0] = this.collected;
		int enemies = 0;
		for(int index = 0; index < 240; ++index)
		{
			enemies += objectTypes[index] == ENEMY ? 1 : 0;
		}

		if(enemies > 0)
		{
			this.flags |= 1 << 4;
			this.flagValues[4] = enemies;
		}
	}

	public final int getLevel()
	{
		return this.slot + 1;
	}

	public final int getTotal()
	{
		return this.total;
	}

	public final int getCollected()
	{
		return this.collected;
	}

	public final boolean isBusy()
	{
		return this.finished;
	}

	public final boolean isBlinking()
	{
		return (blinkFlags & 2) != 0;
	}

	public final boolean isLit()
	{
		return hp >= maxHp;
	}

	/**
	 * Whether an object may stand at (x, y): on a floor tile of the map and not on another
	 * object that blocks (flag 0x400).
	 */
	public final boolean canPlace(int index, int x, int y, int z, int radius)
	{
		int column = x >> 8;
		int row = y >> 8;
		if(x < 0 || y < 0 || column >= WorldView.mapCols || row >= WorldView.mapRows || WorldView.tileData[column + row * WorldView.mapCols] != 0)
		{
			return false;
		}

		WorldView.collectVisible(index, 512);
		for(int other = 0; other < WorldView.visibleCount; ++other)
		{
			int id = WorldView.visibleIds[other];
			if(id != index && (objectFlags[id] & 0x400) != 0 && Math.abs(posX[id] - x) < 200 && Math.abs(posY[id] - y) < 200)
			{
				return false;
			}
		}

		return true;
	}

	public final void moveTo(int index, int x, int y)
	{
		destX[index] = x;
		destY[index] = y;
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
		objectFlags[index] = locked ? objectFlags[index] | 0x400 : objectFlags[index] & ~0x400;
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
		sprites[index].setFrame(frame);
	}

	public final void setTarget(int index, int target)
	{
		targets[index] = target;
	}

	public final void setResult(int index, int state, int angle)
	{
		objectStates[index] = state == 0 ? 1 : state;
		if(angle != -1)
		{
			angles[index] = angle;
		}
	}

	public final void refreshObject(int index)
	{
		if(objectTypes[index] != -1 && objectOps[index] != 43)
		{
			nextX = destX[index];
			nextY = destY[index];
			nextZ = posZ[index];
			nextGroup = groups[index];
			WorldView.moveObject(index);
			objectOps[index] = 43;
		}
	}

	public final void resetCamera()
	{
		WorldView.selectedId = currentObject;
	}

	/** An object offers a choice: fire opens it (116). */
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

	/** Op 18: the event shakes the view. */
	public final void triggerEvent(int id)
	{
		WorldView.startShake();
	}

	/** A camera pan ended while the player waits in state 29: the effect sounds. */
	public final void playEndCue()
	{
		MathUtil.context.playEvent(1);
	}

	/** Before a scene replays: the camera follows nothing while it runs. */
	public final void saveSlot()
	{
		WorldView.selectedId = -1;
	}

	/** After a scene replayed: the camera follows the player again. */
	public final void restoreGame()
	{
		WorldView.selectedId = currentObject;
	}

	/** Op 20: the level ends and its results show. */
	public final void endGame()
	{
		this.finished = true;
		this.results();
		MathUtil.context.levelEnded();
	}
}
