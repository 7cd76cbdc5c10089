import static org.junit.Assert.assertEquals;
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
		// The answer starts the intro; its three walking figures show to the end of their scene.
		Emulator.press(canvas, Emulator.FIRE);
		Emulator.screen(canvas, 9);
		java.lang.reflect.Field time = GameScreen.class.getDeclaredField("cutsceneTime");
		time.setAccessible(true);
		synchronized(canvas.screen)
		{
			time.setInt(canvas.screen, 11300);
			int figures = figurePixels(Emulator.frame(canvas));
			time.setInt(canvas.screen, 11500);
			assertEquals(figures, figurePixels(Emulator.frame(canvas)));
			assertTrue(figures > 0);
		}
	}

	/** The pixels of the figure strip's placeholder colour. */
	private static int figurePixels(int[] frame)
	{
		int count = 0;
		for(int pixel : frame)
		{
			count += (pixel & 0xFFFFFF) == 0x80A080 ? 1 : 0;
		}

		return count;
	}
}
