/*
 * Drives the game with Emulator key presses from a fresh start to the main menu. It then checks
 * the menu's rows and its help, options, exit and play screens by the screen ids each step
 * expects. Every test starts from mainMenu. choose walks the focus to a row one press at a time
 * and fires, and open adds the wait for the next screen. Level progress is preset by writing the
 * context's arrays under synchronized(canvas.screen).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
	/** From a first start, through the splash, the sound question and the intro, to the menu. */
	static GameContext mainMenu() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		Emulator.screen(canvas, 9);
		// Three FIRE presses pass screen 9 before screen 7 is expected. StartTest steps its splash
		// images with FIRE the same way and finds the sound question on screen 7.
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 7);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 9);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 101);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 0);
		return canvas;
	}

	static String text(GameContext canvas, int id)
	{
		return canvas.screen.getFieldText(canvas.screen.findItem(id));
	}

	/** The first item of a kind on the current screen. */
	static int itemOfKind(GameContext canvas, int kind)
	{
		// The loop has no upper bound, so callers must only ask for a kind that is present on the
		// current screen.
		for(int item = 0; ; ++item)
		{
			if(canvas.screen.getItemKind(item) == kind)
			{
				return item;
			}
		}
	}

	static void choose(GameContext canvas, int id) throws Exception
	{
		// Waits until findItem gives an index of 0 or more before using that index as the target
		// row.
		Emulator.until("row " + id + " exists", () -> canvas.screen.findItem(id) >= 0);
		int row = canvas.screen.findItem(id);
		// Presses one step toward the row and waits for focusIndex to change before judging again,
		// so presses never run ahead of the screen. For example, focus 0 and row 2 give DOWN,
		// wait, DOWN, wait. A press that jumps over a disabled row is fine, as the loop only
		// compares with the target.
		while(canvas.screen.focusIndex != row)
		{
			int focus = canvas.screen.focusIndex;
			Emulator.press(canvas, focus < row ? Emulator.DOWN : Emulator.UP);
			Emulator.until("the focus moves", () -> canvas.screen.focusIndex != focus);
		}

		Emulator.press(canvas, Emulator.FIRE);
	}

	/** Fires on a row and waits for the screen it opens. */
	static void open(GameContext canvas, int id, int screen) throws Exception
	{
		choose(canvas, id);
		Emulator.screen(canvas, screen);
	}

	@Test
	public void theFirstStartAsksForSoundThenOffersTheAccountsThenTheMenu() throws Exception
	{
		GameContext canvas = mainMenu();
		assertEquals("Play", text(canvas, 3));
		assertEquals("Exit", text(canvas, 7));
		// Byte 0 of the "opt" record is 1 after the sound question is answered with FIRE. The
		// options test below expects 0 once sound is switched off.
		assertNotNull(canvas.readRecord("opt"));
		assertTrue(canvas.readRecord("opt")[0] == 1);
	}

	@Test
	public void helpOpensItsThreeTextsAndBackReturns() throws Exception
	{
		GameContext canvas = mainMenu();
		open(canvas, 6, 4);
		open(canvas, 66, 3);
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 4);
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 0);
	}

	@Test
	public void optionsToggleSoundAndKeepItForTheNextStart() throws Exception
	{
		GameContext canvas = mainMenu();
		open(canvas, 4, 6);
		assertEquals("Sound: on", text(canvas, 1019));
		choose(canvas, 1019);
		assertEquals("Sound: off", text(canvas, 1019));
		assertEquals(0, canvas.readRecord("opt")[0]);
		open(canvas, 27, 3);
		// The first item of kind 16 carries its lines as a String[]. They are joined with spaces
		// so the check does not depend on where the text wraps.
		String[] lines = (String[])canvas.screen.getItemData(itemOfKind(canvas, 16));
		assertTrue(String.join(" ", lines).startsWith("Version 1.0.0 build 1."));
	}

	@Test
	public void exitAsksAndNoGoesBack() throws Exception
	{
		GameContext canvas = mainMenu();
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 5);
		assertTrue(LeaderboardTest.shows(canvas, "Really quit the game?"));
		open(canvas, 2, 0);
	}

	@Test
	public void playOffersStoryAndBonusWithLockedModes() throws Exception
	{
		GameContext canvas = mainMenu();
		open(canvas, 3, 10);
		open(canvas, 11, 11);
		assertEquals("Locked", canvas.screen.getFieldText(canvas.screen.bestLabel));
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 10);
	}

	@Test
	public void storyOffersContinueNewGameAndTheReachedLevels() throws Exception
	{
		GameContext canvas = mainMenu();
		synchronized(canvas.screen)
		{
			canvas.levelStates[0] = 2;
			canvas.levelStates[1] = 1;
			canvas.levelScores[0] = 120;
			canvas.levelCounts[0] = 2;
			canvas.savedGame = new byte[0];
		}

		open(canvas, 3, 10);
		open(canvas, 10, 1);
		open(canvas, 16, 2);
		GameScreen screen = canvas.screen;
		assertEquals("Score: 120", screen.getFieldText(screen.scoreLabel));
		assertEquals("Items: 2/4", screen.getFieldText(screen.itemsLabel));
		// After one DOWN the locked label must both read Locked and change the painted frame,
		// which isShown checks.
		Emulator.press(canvas, Emulator.DOWN);
		assertEquals("Locked", screen.getFieldText(screen.lockedLabel));
		assertTrue(isShown(screen, screen.lockedLabel));
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 1);
		open(canvas, 14, 12);
		open(canvas, 2, 1);
	}

	/** Whether an item is painted: a frame with and without it differs. */
	static boolean isShown(GameScreen screen, int item)
	{
		// Hides the item between two frames and shows it again, so the screen is left as it was
		// found. Equal frames mean the item drew nothing visible.
		int[] before = Emulator.frame(MathUtil.context);
		screen.setVisible(item, false);
		int[] after = Emulator.frame(MathUtil.context);
		screen.setVisible(item, true);
		return !java.util.Arrays.equals(before, after);
	}
}
