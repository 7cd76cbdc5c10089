import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletStartsOnTheSplashAndKeysStepThroughItsImages() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		Emulator.screen(canvas, 9);
		int x = GameContext.screenWidth / 2;
		int y = GameContext.screenHeight / 2;
		// Each image opens like blinds over its first half second, so it is looked at a second in.
		Thread.sleep(1000);
		int first = Emulator.pixel(Emulator.frame(canvas), x, y + 1);
		Emulator.press(canvas, Emulator.FIRE);
		Thread.sleep(1000);
		int second = Emulator.pixel(Emulator.frame(canvas), x, y + 1);
		Emulator.press(canvas, Emulator.FIRE);
		Thread.sleep(1000);
		int third = Emulator.pixel(Emulator.frame(canvas), x, y + 1);
		assertNotEquals(0, first);
		assertNotEquals(first, second);
		assertNotEquals(second, third);
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 7);
		assertTrue(LeaderboardTest.shows(canvas, "Turn sound on?"));
	}
}
