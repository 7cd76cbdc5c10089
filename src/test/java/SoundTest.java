/*
 * Checks SoundPlayer through the game's playMusic and playSound calls on a fresh context: playing,
 * switching sound off, pausing and resuming, looping, and the loader's table of players. The
 * SoundPlayer calls here are static, so soundOn restores the state after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

public class SoundTest
{
	/**
	 * Stops everything, enables sound and resumes, so a test that switched sound off or paused
	 * does not silence the next one.
	 */
	@After
	public void soundOn()
	{
		SoundPlayer.stopAll();
		SoundPlayer.setEnabled(true);
		SoundPlayer.resumePlayback();
	}

	@Test
	public void theMenuMusicPlaysThroughTheSilentDeviceUntilSoundIsSwitchedOff() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		canvas.playMusic(GameContext.MENU_MUSIC);
		Emulator.until("the music plays", SoundPlayer::isPlaying);
		SoundPlayer.setEnabled(false);
		canvas.restartMusic();
		assertFalse(SoundPlayer.isPlaying());
	}

	@Test
	public void theMenuMusicPlaysOnWhileTheAnimatedMainMenuShows() throws Exception
	{
		MenuTest.mainMenu();
		Emulator.until("the music plays", SoundPlayer::isPlaying);
		// 40 samples taken 50 ms apart cover about two seconds; fewer than 4 silent samples are
		// allowed.
		int silent = 0;
		for(int sample = 0; sample < 40; ++sample)
		{
			silent += SoundPlayer.isPlaying() ? 0 : 1;
			Thread.sleep(50);
		}

		assertTrue(silent < 4);
	}

	@Test
	public void onlyALoopedSoundStartsAgainOnceItsDurationHasPassed() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		canvas.playSound(GameContext.LEVEL_MUSIC, false);
		Emulator.until("the sound plays", SoundPlayer::isPlaying);
		SoundPlayer.pause();
		SoundPlayer.resumePlayback();
		// 600 ms after the resume, the unlooped sound must still be silent, while the looped one
		// below plays again.
		Thread.sleep(600);
		assertFalse(SoundPlayer.isPlaying());
		canvas.playSound(GameContext.LEVEL_MUSIC, true);
		Emulator.until("the sound plays looped", SoundPlayer::isPlaying);
		SoundPlayer.pause();
		assertFalse(SoundPlayer.isPlaying());
		// Resuming counts the duration as passed, so the loop starts the sound again.
		SoundPlayer.resumePlayback();
		Emulator.until("the sound plays again", SoundPlayer::isPlaying);
	}

	@Test
	public void nothingPlaysWhileSoundIsOffOrPaused() throws Exception
	{
		GameContext canvas = Emulator.fresh();
		SoundPlayer.setEnabled(false);
		canvas.playSound(GameContext.LEVEL_MUSIC, true);
		Thread.sleep(600);
		assertFalse(SoundPlayer.isPlaying());
		SoundPlayer.setEnabled(true);
		SoundPlayer.pause();
		canvas.playSound(GameContext.LEVEL_MUSIC, true);
		Thread.sleep(600);
		assertFalse(SoundPlayer.isPlaying());
	}

	@Test
	public void theTableGrowsPastSixteenSoundsAndABadTypeIsRefused() throws Exception
	{
		Emulator.fresh();
		byte[] data = ResourceLoader.readResource("/13.snd");
		int last = -1;
		// 17 loads of the same data must give an index of 16 or more, beyond a table of 16.
		for(int count = 0; count < 17; ++count)
		{
			last = SoundPlayer.instance.loadPlayer(new ByteArrayInputStream(data), data.length);
		}

		assertTrue(last >= 16);
		// The array is changed in place after the loads, so only the last call sees the new first
		// byte.
		data[0] = 2;
		assertEquals(-1, (int)SoundPlayer.instance.loadPlayer(new ByteArrayInputStream(data), data.length));
	}
}
