/*
 * Tests the level script machinery through the static WorldView and GameState fields: the opening
 * scene, programs that move a guard and offer choices, replay from the pause menu, waiting ops and
 * the paging of long choices. load builds a script image and hands it to WorldView.loadScript.
 * programs reads back the WorldView.writeState bytes so tests can compare them exactly. Direct
 * calls into WorldView and the view run inside synchronized(canvas.screen), while waits and key
 * presses happen outside it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScriptTest
{
	/** Loads programs into the running level, in loadScript's form. */
	static void load(byte[]... programs) throws Exception
	{
		// The image is a one-byte program count, then a two-byte little-endian start offset per
		// program, then all programs back to back. For example, programs of 4 and 9 bytes give 2,
		// 0, 0, 4, 0 followed by the 13 bytes. write keeps only the low 8 bits of each value, so
		// the count holds 8 bits and each offset 16.
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		script.write(programs.length);
		int start = 0;
		for(byte[] program : programs)
		{
			script.write(start & 0xFF);
			script.write(start >> 8);
			start += program.length;
		}

		for(byte[] program : programs)
		{
			script.write(program);
		}

		WorldView.loadScript(new ByteArrayInputStream(script.toByteArray()), script.size());
	}

	static byte[] programs() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		WorldView.writeState(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void theOpeningScenePansWaitsForTheChoiceAndLeavesAMessageAndAnItem() throws Exception
	{
		GameContext canvas = GameTest.play();
		assertEquals(77, GameState.equipped[GameState.currentObject]);
		assertEquals(GameState.currentObject, WorldView.selectedId);
		assertEquals(1, WorldView.topMessageId);
		assertTrue(!WorldView.isPanelOpen());
	}

	@Test
	public void fireFastForwardsTheOpeningSceneToItsChoice() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		MenuTest.open(canvas, 3, 10);
		MenuTest.choose(canvas, 10);
		Emulator.until("the game starts", canvas::isInGame);
		// 1.1 s into the game the scene must not be blocked yet. One FIRE must then block it at
		// the choice with the top message cleared.
		Thread.sleep(1100);
		assertTrue(!WorldView.blocked);
		Emulator.press(canvas, Emulator.FIRE);
		assertTrue(WorldView.blocked);
		assertEquals(-1, WorldView.topMessageId);
	}

	@Test
	public void theFirstItemStartsAProgramThatMovesAGuardAndOffersItsChoice() throws Exception
	{
		GameContext canvas = GameTest.play();
		GameTest.put(canvas, GameTest.PLAYER, 5, 8);
		GameTest.hold(canvas, Emulator.RIGHT, 150);
		assertEquals(3, WorldView.bottomMessageId);
		// Positions are compared as (14 << 8) + 128, which is 3712: 14 in the high byte and 128,
		// half of 256, in the low byte.
		Emulator.until("the guard walks to the first place", () -> GameState.posX[2] == (14 << 8) + 128);
		Emulator.until("the choice of the first guard shows", () -> WorldView.blocked);
		assertEquals((10 << 8) + 128, GameState.posY[2]);
		assertEquals(1, GameState.pendingChoice);
		assertEquals(2, GameState.menuState[1]);
		Emulator.until("the timed message is dismissed", () -> WorldView.bottomMessageId == -1);
		// FIRE repeats until blocked clears; the number of presses is not checked here.
		while(WorldView.blocked)
		{
			Emulator.press(canvas, Emulator.FIRE);
		}

		assertEquals(-1, GameState.menuState[1]);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 21);
		MenuTest.choose(canvas, 3);
		Emulator.until("the choice is settled", () -> GameState.pendingChoice == -1 && !canvas.isMenuOpen());
	}

	@Test
	public void aSceneEndedInALevelFromTheListIsReplayedFromThePauseMenu() throws Exception
	{
		GameContext canvas = MenuTest.mainMenu();
		synchronized(canvas.screen)
		{
			canvas.levelStates[0] = 2;
		}

		MenuTest.open(canvas, 3, 10);
		MenuTest.open(canvas, 10, 1);
		MenuTest.open(canvas, 16, 2);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.until("the level starts", canvas::isInGame);
		GameTest.answer(canvas);
		Emulator.until("the scene ends", WorldView::isInDialogue);
		GameTest.put(canvas, GameTest.PLAYER, 3, 3);
		// The camera X is read before the pause menu opens, so the replay can be shown to leave it
		// unchanged.
		int cameraX = WorldView.getWorldX();
		Emulator.press(canvas, GameContext.backKey);
		Emulator.screen(canvas, 20);
		MenuTest.choose(canvas, 1037);
		Emulator.until("the scene plays again", () -> WorldView.suspended && WorldView.blocked);
		GameTest.answer(canvas);
		Emulator.until("the scene is over", () -> !WorldView.suspended);
		assertEquals(cameraX, WorldView.getWorldX());
		assertEquals(GameState.currentObject, WorldView.selectedId);
	}

	@Test
	public void aWaitingOpRunsAgainUntilDoneAndFastForwardStopsAtAChoice() throws Exception
	{
		GameContext canvas = GameTest.play();
		synchronized(canvas.screen)
		{
			load(new byte[]{3, 4, 16, 2}, new byte[]{3, 100, 16, 3, 12, 2, (byte)255, 16, 1});
			WorldView.spawnObject(0, -1);
		}

		// 200 ms after the spawn, message 1 must already show. Message 2 is then waited for rather
		// than expected at once.
		Thread.sleep(200);
		assertEquals(1, WorldView.topMessageId);
		Emulator.until("the delay ends and the message shows", () -> WorldView.topMessageId == 2);
		synchronized(canvas.screen)
		{
			WorldView.spawnObject(1, -1);
			canvas.state.view.advanceObjects(true, false);
			assertEquals(3, WorldView.topMessageId);
			assertTrue(WorldView.blocked);
		}
	}

	@Test
	public void aFinishedProgramIsReplacedByTheLastAndChoicesPageWithOneLineKept() throws Exception
	{
		GameContext canvas = GameTest.play();
		Emulator.until("the panels are closed", WorldView::isPanelSettled);
		synchronized(canvas.screen)
		{
			load(new byte[]{3, 100}, new byte[]{16, 2}, new byte[]{3, 120});
			WorldView.clearObjects();
			WorldView.spawnObject(0, -1);
			WorldView.spawnObject(1, -1);
			WorldView.spawnObject(2, -1);
			canvas.state.view.advanceObjects(false, false);
			assertArrayEquals(new byte[]{2, 0, 0, 0, 2, 0, 4}, programs());
			// A program moved into a finished one's slot keeps its own delay.
			load(new byte[]{3, 1, 16, 2}, new byte[]{3, 100});
			WorldView.clearObjects();
			WorldView.spawnObject(0, -1);
			WorldView.spawnObject(1, -1);
			canvas.state.view.advanceObjects(false, false);
			Thread.sleep(150);
			canvas.state.view.advanceObjects(false, false);
			assertArrayEquals(new byte[]{1, 1, 0, 4}, programs());
			WorldView.clearObjects();
			canvas.state.view.showChoice(0, 255, canvas.state.menuMode);
			WorldView.blocked = true;
		}

		PakFont font = canvas.getFont(96);
		// The expected press count follows the paging. A page shows 45 / lineHeight lines, and
		// each further page starts one line before the previous one ended, clamped to the last
		// full page. For example, 10 lines with 4 visible give positions 0, 3 and 6, so three
		// presses, the last one closing the choice.
		int lines = font.wrapText(canvas.getStrings(90).get(0), WorldView.viewWidth - 24).length;
		int visible = 45 / font.lineHeight;
		int presses = 1;
		for(int position = 0; position + visible < lines; position = Math.min(lines - visible, position + visible - 1))
		{
			++presses;
		}

		int count = 0;
		// handleKey(8) goes straight to the view under the lock instead of through Emulator.press.
		// Each call is counted until blocked clears.
		while(WorldView.blocked)
		{
			synchronized(canvas.screen)
			{
				canvas.state.view.handleKey(8);
			}

			++count;
		}

		assertEquals(presses, count);
	}
}
