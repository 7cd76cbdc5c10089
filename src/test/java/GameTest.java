/*
 * Plays the game on the emulator's canvas and checks its rules. Each test starts a story or bonus
 * game from the menus through MenuTest, places objects with put and drives keys with hold or
 * Emulator.press. It then reads the GameState and WorldView statics. Writes to shared game state
 * are made inside synchronized(canvas.screen), the same lock Emulator.frame holds while painting.
 * Waits go through Emulator.until, which fails after its time limit, rather than counting frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest
{
	/**
	 * Object indexes into GameState's per-object arrays in the opening level: the player is 0 and
	 * the guard 1, and some tests also use GUARD + 1.
	 */
	static final int PLAYER = 0, GUARD = 1, ITEMS = 3, EXIT = 6;

	/** A new story game from the menus, its opening scene answered. */
	static GameContext play() throws Exception
	{
		// open(3, 10) then choose(10) starts a story game from the main menu; it is not in play
		// until isInGame holds, and its opening scene then waits on a choice that answer pages
		// through.
		GameContext canvas = MenuTest.mainMenu();
		MenuTest.open(canvas, 3, 10);
		MenuTest.choose(canvas, 10);
		Emulator.until("the game starts", canvas::isInGame);
		answer(canvas);
		// The scene counts as over once no panel is open and the top message is 1.
		Emulator.until("the opening scene ends", () -> !WorldView.isPanelOpen() && WorldView.topMessageId == 1);
		return canvas;
	}

	/** Fire through the pages of the choice that the level's opening scene shows. */
	static void answer(GameContext canvas) throws Exception
	{
		// WorldView.blocked stays true while the choice waits; each FIRE turns a page and the loop
		// stops as soon as the flag drops, so the number of pages need not be known.
		Emulator.until("the opening choice shows", () -> WorldView.blocked);
		while(WorldView.blocked)
		{
			Emulator.press(canvas, Emulator.FIRE);
		}
	}

	/** Puts an object on the centre of a tile, as a move does. */
	static void put(GameContext canvas, int index, int column, int row)
	{
		synchronized(canvas.screen)
		{
			// Tile centres in 8.8 world units: column 5 gives (5 << 8) + 128 = 1408.
			GameState.nextX = (column << 8) + 128;
			GameState.nextY = (row << 8) + 128;
			GameState.nextZ = 0;
			// The object keeps its group, and moveObject reads its target from these statics, so
			// all four are set first and under the lock, with no frame run between them.
			GameState.nextGroup = GameState.groups[index];
			WorldView.moveObject(index);
		}
	}

	static void hold(GameContext canvas, int key, int millis) throws Exception
	{
		// The key stays down for the given time so the frame loop moves on it for several frames;
		// the last sleep lets the final move settle before the caller reads positions.
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	static boolean inCell(int index)
	{
		// A grid cell spans four tiles: >> 10 is >> 8 for the tile then >> 2, so a player on tile
		// (10, 9) sits in cell 2 + 2 * cellCols; the cell's chain runs cellHead then cellNext and
		// ends at -1.
		int cell = (GameState.posX[index] >> 10) + (GameState.posY[index] >> 10) * WorldView.cellCols;
		for(int id = WorldView.cellHead[cell]; id != -1; id = WorldView.cellNext[id])
		{
			if(id == index)
			{
				return true;
			}
		}

		return false;
	}

	@Test
	public void aNewStoryGameLoadsTheLevelAroundThePlayer() throws Exception
	{
		GameContext canvas = play();
		assertEquals(20, WorldView.mapCols);
		assertEquals(16 * 16, WorldView.mapPixelHeight);
		assertEquals(290, WorldView.cellNext.length);
		assertEquals(PLAYER, GameState.currentObject);
		assertTrue(WorldView.isOnScreen(PLAYER));
		assertTrue(canvas.isLevelReached(0));
		// Mode 1 is what a story game runs in; the bonus test expects 3.
		assertEquals(1, GameState.mode);
	}

	@Test
	public void thePlayerWalksWithTheArrowKeysUntilAWallStops() throws Exception
	{
		GameContext canvas = play();
		int x = GameState.posX[PLAYER];
		// 600 ms of RIGHT moves the player, and the grid must then hold it in the cell of its new
		// position.
		hold(canvas, Emulator.RIGHT, 600);
		assertTrue(GameState.posX[PLAYER] > x);
		assertTrue(inCell(PLAYER));
		put(canvas, PLAYER, 1, 1);
		hold(canvas, Emulator.UP, 600);
		// From tile (1, 1) walking up must stop at or below 256, the top edge of row 1.
		assertTrue(GameState.posY[PLAYER] >= 256);
	}

	@Test
	public void fireHitsTheGuardInFrontUntilItFalls() throws Exception
	{
		GameContext canvas = play();
		put(canvas, GUARD, 12, 9);
		synchronized(canvas.screen)
		{
			// The guard's waypoint set is cleared to -1 so it keeps the tile it was put on for
			// both hits.
			GameState.waypointSet[GUARD] = -1;
		}

		put(canvas, PLAYER, 11, 9);
		// Angle 0 faces +x, toward the guard one tile to the right.
		GameState.angles[PLAYER] = 0;
		Emulator.press(canvas, Emulator.FIRE);
		// The first hit leaves the guard with 1 hit point; the second removes it, setting its type
		// to -1, and scores 100.
		assertEquals(1, GameState.hitPoints[GUARD]);
		Emulator.press(canvas, Emulator.FIRE);
		assertEquals(-1, GameState.objectTypes[GUARD]);
		assertEquals(100, GameState.getScore());
	}

	@Test
	public void aPatrolWalksToItsWaypointsAndTurnsBack() throws Exception
	{
		GameContext canvas = play();
		// The guard starts heading for waypoint 1; put at (10, 11), it reaches its next waypoint
		// at row 12's centre, the index drops to 0 and it walks back up.
		assertEquals(1, GameState.waypointIndex[GUARD]);
		put(canvas, GUARD, 10, 11);
		Emulator.until("the guard turns at its second waypoint", () -> GameState.waypointIndex[GUARD] == 0);
		assertEquals((12 << 8) + 128, GameState.posY[GUARD]);
		Emulator.until("the guard walks back", () -> GameState.posY[GUARD] < (12 << 8) + 128);
	}

	@Test
	public void aGuardTouchingThePlayerHurtsAndLosingAllCostsALife() throws Exception
	{
		GameContext canvas = play();
		put(canvas, PLAYER, 10, 6);
		put(canvas, GUARD, 10, 5);
		// Guard directly above the player on the next tile; the player starts with 500 hit points.
		Emulator.until("the player is hurt", () -> GameState.hitPoints[PLAYER] < 500);
		// The hit flashes the screen white for two frames, then the world shows again.
		Emulator.frame(canvas);
		Emulator.frame(canvas);
		// The third frame is sampled at the left edge, mid height, and must no longer be the
		// flash's white.
		assertNotEquals(0xFFFFFF, Emulator.pixel(Emulator.frame(canvas), 0, GameContext.screenHeight / 2));
		synchronized(canvas.screen)
		{
			// With only 100 hit points left the guard's touches cost a life, from 3 to 2, and the
			// restarted level brings 500 back.
			GameState.hitPoints[PLAYER] = 100;
		}

		Emulator.until("a life is lost", () -> GameState.lives() == 2);
		Emulator.until("the level starts again", () -> GameState.hitPoints[PLAYER] == 500);
	}

	@Test
	public void noGuardHurtsThePlayerOnceTheLevelIsFinished() throws Exception
	{
		GameContext canvas = play();
		synchronized(canvas.screen)
		{
			// endGame under the lock finishes the level and shows screen 22; a guard put beside
			// the player afterwards must leave its 500 hit points.
			canvas.state.endGame();
		}

		Emulator.screen(canvas, 22);
		put(canvas, PLAYER, 10, 6);
		put(canvas, GUARD, 10, 5);
		Thread.sleep(1000);
		assertEquals(500, GameState.hitPoints[PLAYER]);
	}

	@Test
	public void losingTheLastLifeEndsTheStoryGameOnTheStoryPage() throws Exception
	{
		GameContext canvas = play();
		// Each round cuts hit points to 100 and puts the guard on the player's own tile, then
		// waits for the life count to drop; the loop ends when the game leaves play.
		while(canvas.isInGame())
		{
			int lives = GameState.lives();
			synchronized(canvas.screen)
			{
				GameState.hitPoints[PLAYER] = 100;
			}

			put(canvas, PLAYER, 10, 6);
			put(canvas, GUARD, 10, 6);
			Emulator.until("a life is lost", () -> GameState.lives() < lives);
			Thread.sleep(200);
		}

		Emulator.screen(canvas, 1);
		// The story page opens with focus on item 14, and hasSession is false, so nothing is left
		// to continue.
		assertEquals(canvas.screen.findItem(14), canvas.screen.focusIndex);
		assertTrue(!canvas.hasSession());
	}

	@Test
	public void theItemsAndTheExitEndTheLevelAndFireGoesOnToTheNext() throws Exception
	{
		GameContext canvas = play();
		// Tiles just left of the three items: holding RIGHT for 150 ms steps onto each, each item
		// is worth 50 and hp rises by one per item, to 3.
		int[][] items = {{5, 8}, {12, 6}, {16, 3}};
		for(int[] item : items)
		{
			put(canvas, PLAYER, item[0], item[1]);
			hold(canvas, Emulator.RIGHT, 150);
		}

		assertEquals(150, GameState.getScore());
		assertEquals(3, GameState.hp);
		// The exit lies left of tile (18, 14); reaching it ends the level on screen 22, which
		// lists the score 150.
		put(canvas, PLAYER, 18, 14);
		hold(canvas, Emulator.LEFT, 150);
		Emulator.screen(canvas, 22);
		assertTrue(LeaderboardTest.shows(canvas, "150"));
		Emulator.press(canvas, Emulator.FIRE);
		// FIRE goes on to slot 1 with no menu open, and level 0 keeps its score and item count.
		Emulator.until("the next level starts", () -> canvas.state.slot == 1 && !canvas.isMenuOpen());
		assertTrue(canvas.isLevelFinished(0));
		assertEquals(150, canvas.getLevelScore(0));
		assertEquals(3, canvas.getLevelItems(0));
		assertTrue(canvas.isLevelReached(1));
	}

	@Test
	public void theItemOnACrateIsOutOfReachUntilTheCrateIsBroken() throws Exception
	{
		GameContext canvas = play();
		// Object 7 is the crate and 8 the item lying on it.
		int crate = 7;
		int item = 8;
		put(canvas, PLAYER, 3, 12);
		// A walk from (3, 12) leaves the item untaken while it rests on the crate.
		hold(canvas, Emulator.RIGHT, 200);
		assertEquals(GameState.ITEM, GameState.objectTypes[item]);
		put(canvas, PLAYER, 3, 13);
		GameState.angles[PLAYER] = 0;
		// Facing +x from (3, 13), FIRE breaks the crate and the item drops to height 0 at row 13's
		// centre, where the next walk takes it.
		Emulator.press(canvas, Emulator.FIRE);
		assertEquals(-1, GameState.objectTypes[crate]);
		assertEquals(0, GameState.posZ[item]);
		assertEquals((13 << 8) + 128, GameState.posY[item]);
		put(canvas, PLAYER, 4, 13);
		hold(canvas, Emulator.RIGHT, 150);
		assertEquals(-1, GameState.objectTypes[item]);
		assertEquals(1, GameState.hp);
	}

	@Test
	public void thePauseMenuResumesRestartsAndQuitsToAMenuThatLeadsBack() throws Exception
	{
		GameContext canvas = play();
		// backKey opens the pause menu, screen 20; 1000 resumes, 1034 restarts the level and 1036
		// quits to the menu.
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		MenuTest.choose(canvas, 1000);
		Emulator.until("the game resumes", () -> !canvas.isMenuOpen());
		put(canvas, PLAYER, 5, 8);
		hold(canvas, Emulator.RIGHT, 150);
		assertEquals(50, GameState.getScore());
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		MenuTest.choose(canvas, 1034);
		// The restart puts the player back on column 2, clears score and total, and plays the
		// opening choice again.
		Emulator.until("the level starts again", () -> GameState.posX[PLAYER] == (2 << 8) + 128);
		assertEquals(0, GameState.getScore());
		assertEquals(0, canvas.state.getTotal());
		answer(canvas);
		Emulator.until("the opening scene ends", () -> !WorldView.isPanelOpen());
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		MenuTest.choose(canvas, 1036);
		Emulator.until("the menu shows", () -> !canvas.isInGame());
		Emulator.screen(canvas, 0);
		// On the main menu, 1000 goes back into the game that was left.
		MenuTest.choose(canvas, 1000);
		Emulator.until("the game shows again", canvas::isInGame);
	}

	@Test
	public void aStoryGameLeftForTheMenuContinuesAfterTheNextStart() throws Exception
	{
		GameContext canvas = play();
		put(canvas, PLAYER, 5, 8);
		hold(canvas, Emulator.RIGHT, 150);
		synchronized(canvas.screen)
		{
			// load(4) moves the running game to slot 4, which the next start is expected to
			// continue.
			canvas.state.load(4);
		}

		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		// open(1036, 0) quits to the main menu before the canvas is made again.
		MenuTest.open(canvas, 1036, 0);
		canvas = Emulator.restart();
		// handleEvent(0, null) moves the new canvas on from its splash, screen 9, to the main
		// menu.
		canvas.screen.handleEvent(0, null);
		Emulator.screen(canvas, 0);
		MenuTest.open(canvas, 3, 10);
		MenuTest.open(canvas, 10, 1);
		MenuTest.choose(canvas, 13);
		Emulator.until("the saved game continues", canvas::isInGame);
		assertEquals(4, canvas.state.slot);
		assertEquals(1, GameState.mode);
		assertEquals(50, GameState.getScore());
		// The continued game keeps its slot, its mode, the 50 points of one item and a total of 1.
		assertEquals(1, canvas.state.getTotal());
	}

	@Test
	public void anArrowLetGoWhileThePauseMenuShowsNoLongerWalks() throws Exception
	{
		GameContext canvas = play();
		// The arrow is pressed before the pause and let go while the menu shows; after resuming
		// the player must stand still, so the release was not lost.
		canvas.keyPressed(Emulator.RIGHT);
		Thread.sleep(100);
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		canvas.keyReleased(Emulator.RIGHT);
		MenuTest.choose(canvas, 1000);
		Emulator.until("the game resumes", () -> !canvas.isMenuOpen());
		int x = GameState.posX[PLAYER];
		Thread.sleep(300);
		assertEquals(x, GameState.posX[PLAYER]);
	}

	@Test
	public void aBonusModeEndsWithPlayAgainOrQuitAndSubmitsItsScore() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		synchronized(canvas.screen)
		{
			// The first bonus score is cleared before opening entry 11, whose FIRE starts mode 3.
			canvas.bonusScores[0] = 0;
		}

		MenuTest.open(canvas, 3, 10);
		MenuTest.open(canvas, 11, 11);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.until("the bonus mode starts", canvas::isInGame);
		assertEquals(3, GameState.mode);
		synchronized(canvas.screen)
		{
			canvas.state.endGame();
		}

		Emulator.screen(canvas, 22);
		// 1033 plays the mode again; the second end goes through 1002 to screen 109 and leaves no
		// session.
		MenuTest.choose(canvas, 1033);
		Emulator.until("the mode starts again", () -> !canvas.isMenuOpen());
		synchronized(canvas.screen)
		{
			canvas.state.endGame();
		}

		Emulator.screen(canvas, 22);
		MenuTest.open(canvas, 1002, 109);
		assertTrue(!canvas.hasSession());
	}

	// ---- The rules the game rests on

	@Test
	public void theGridFollowsMovesAndTheTargetIsTheNearestInTheFacingCone() throws Exception
	{
		GameContext canvas = play();
		synchronized(canvas.screen)
		{
			// Both guards lose their waypoints so they stay on the tiles put gives them.
			GameState.waypointSet[GUARD] = GameState.waypointSet[GUARD + 1] = -1;
		}

		put(canvas, PLAYER, 10, 9);
		put(canvas, GUARD, 11, 9);
		put(canvas, GUARD + 1, 9, 9);
		synchronized(canvas.screen)
		{
			assertTrue(inCell(PLAYER) && inCell(GUARD) && inCell(GUARD + 1));
			GameState.angles[PLAYER] = 0;
			// Angle 0 faces +x and finds the guard to the right, 128 faces -x and finds the second
			// guard, and 64 faces +y where no one stands, giving -1.
			assertEquals(GUARD, WorldView.findTarget());
			GameState.angles[PLAYER] = 128;
			assertEquals(GUARD + 1, WorldView.findTarget());
			GameState.angles[PLAYER] = 64;
			assertEquals(-1, WorldView.findTarget());
		}

		// With the guard moved off to (1, 1), nothing is left in the +x cone, so again -1.
		put(canvas, GUARD, 1, 1);
		synchronized(canvas.screen)
		{
			assertTrue(inCell(GUARD));
			GameState.angles[PLAYER] = 0;
			assertEquals(-1, WorldView.findTarget());
		}

		// At the map's top edge the searched cells have fewer rows than columns.
		put(canvas, PLAYER, 3, 2);
		put(canvas, GUARD, 3, 4);
		synchronized(canvas.screen)
		{
			GameState.angles[PLAYER] = 64;
			assertEquals(GUARD, WorldView.findTarget());
		}
	}

	@Test
	public void poolsWrapTheCameraStopsAtTheMapEdgesAndWaypointsStepAround() throws Exception
	{
		GameContext canvas = play();
		synchronized(canvas.screen)
		{
			// After twenty allocations from pool 3, freeing the first makes it the next one handed
			// out.
			int first = WorldView.allocSprite(3);
			GameState.objectTypes[first] = 1;
			for(int slot = 271; slot < 290; ++slot)
			{
				GameState.objectTypes[WorldView.allocSprite(3)] = 1;
			}

			WorldView.freeSprite(first);
			assertEquals(first, WorldView.allocSprite(3));
			// With nothing selected, centerOn clamps the camera: (0, 0) keeps the world origin at
			// the view's corner, and a point far past the map puts the map's right edge at the
			// view's right.
			WorldView.selectedId = -1;
			canvas.state.view.centerOn(0, 0);
			assertEquals(0, WorldView.getWorldX());
			assertEquals(0, WorldView.getWorldY());
			canvas.state.view.centerOn(WorldView.mapPixelWidth << 4, WorldView.mapPixelHeight << 4);
			assertEquals(WorldView.mapPixelWidth - WorldView.viewWidth, WorldView.getWorldX());
			// A four-step order: stepping forward from index 3 wraps to 0, and reversing the
			// patrol from 0 goes back to 3.
			WorldView.waypointOrder[0] = new int[]{0, 0, 1, 1};
			GameState.waypointSet[GUARD] = 0;
			GameState.waypointIndex[GUARD] = 3;
			GameState.waypointStep[GUARD] = 1;
			WorldView.nextWaypoint(GUARD);
			assertEquals(0, GameState.waypointIndex[GUARD]);
			WorldView.reversePatrol(GUARD);
			assertEquals(3, GameState.waypointIndex[GUARD]);
		}
	}

	@Test
	public void theRunningGameIsSavedAndReadBackWithItsPrograms() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		MenuTest.open(canvas, 3, 10);
		MenuTest.choose(canvas, 10);
		Emulator.until("the opening choice shows", () -> WorldView.blocked);
		byte[] saved;
		synchronized(canvas.screen)
		{
			// Save, load of another slot and restore all run under one lock: load clears the
			// waiting choice, and restore brings back slot 0 and the running program, which shows
			// the choice again.
			saved = canvas.state.save();
			canvas.state.load(2);
			assertTrue(!WorldView.blocked);
			canvas.state.restore(saved);
		}

		assertNotNull(saved);
		assertEquals(0, canvas.state.slot);
		Emulator.until("the restored program shows its choice again", () -> WorldView.blocked);
	}
}
