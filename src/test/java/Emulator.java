import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet once in headless MicroEmulator, with the application properties of its JAD, and drives a
 * canvas the way the device does: key presses in, the painted frame and the screen state out.
 */
final class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	private static boolean started;

	/** The canvas the emulator started with the MIDlet. */
	static synchronized GameContext start() throws Exception
	{
		if(!started)
		{
			started = true;
			String jad = new File(System.getProperty("game.jad", "target/Game.jad")).getPath();
			org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "MIB"});
			until("the MIDlet starts", () -> MathUtil.context != null);
		}

		return MathUtil.context;
	}

	/** A new canvas on empty record stores, started as MIB starts its own, on its splash. */
	static GameContext fresh() throws Exception
	{
		start().stop();
		for(String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
		{
			RecordStore.deleteRecordStore(name);
		}

		return restart();
	}

	/** A new canvas on the record stores as they are, as at the next start of the game. */
	static GameContext restart() throws Exception
	{
		start().stop();

		GameContext canvas = new GameContext();
		canvas.start();
		screen(canvas, 9);
		return canvas;
	}

	static void until(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting until " + what);
			}

			Thread.sleep(20);
		}
	}

	static void press(GameContext canvas, int key) throws Exception
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** Waits for the canvas to show a screen. */
	static void screen(GameContext canvas, int id) throws Exception
	{
		until("screen " + id + " shows (now " + canvas.screen.screenId + ")", () -> canvas.screen.screenId == id);
		Thread.sleep(100);
	}

	/** Paints one frame and returns its pixels. */
	static int[] frame(GameContext canvas)
	{
		Image image = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
		Graphics g = image.getGraphics();
		synchronized(canvas.screen)
		{
			canvas.paint(g);
		}

		int[] pixels = new int[GameContext.screenWidth * GameContext.screenHeight];
		image.getRGB(pixels, 0, GameContext.screenWidth, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
		return pixels;
	}

	static int pixel(int[] frame, int x, int y)
	{
		return frame[y * GameContext.screenWidth + x] & 0xFFFFFF;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}
}
