/*
 * Keeps the player's progress and converts it to and from one save record. readProgress first
 * resets every field to its default, then reads a fixed order: for each level a state byte, a
 * score int and a count int, then one int per bonus mode, then a length-prefixed saved game.
 * writeProgress writes that same order, so the two methods must change together. The other methods
 * read this state or set the soft-key texts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game host seen by GameScreen: the game session, the progress kept in the selected save
 * record (15 story levels, 3 bonus modes, the saved game) and the soft-key texts.
 */
public abstract class GameHost extends MathUtil
{
	/**
	 * LEVELS sets the length of the per-level arrays and the loop bounds in both record methods.
	 * Each level takes 9 bytes (1 + 4 + 4), so 15 levels fill the first 135 bytes of the record.
	 */
	public static final int LEVELS = 15;
	public static final int BONUS_MODES = 3;

	/** Per level: the number of items to collect (the levels share one map). */
	public static int[] levelItemTotals = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

	public GameState state;

	/** Per level: 0 not reached, 1 reached, 2 finished. */
	protected byte[] levelStates = new byte[LEVELS];
	protected int[] levelScores = new int[LEVELS];
	protected int[] levelCounts = new int[LEVELS];
	/** Per bonus mode: the best score, -1 while locked. */
	protected int[] bonusScores = new int[BONUS_MODES];
	/** The saved game behind "continue", null when there is none. */
	protected byte[] savedGame;
	protected boolean session;
	protected String footerText;
	protected String tipText;

	public final boolean isLevelReached(int level)
	{
		return this.levelStates[level] != 0;
	}

	public final boolean isLevelFinished(int level)
	{
		return this.levelStates[level] == 2;
	}

	public final String getLevelName(int level)
	{
		// Level names are consecutive entries of string table 94: level 0 is entry 20 and level 14
		// is entry 34.
		return context.getStrings(94).get(20 + level);
	}

	public final int getLevelScore(int level)
	{
		return this.levelScores[level];
	}

	public final int getLevelItems(int level)
	{
		return this.levelCounts[level];
	}

	public final boolean isBonusUnlocked(int mode)
	{
		// Only -1 means locked, so a best score of 0 still counts as unlocked.
		return this.bonusScores[mode] >= 0;
	}

	public final int getBonusScore(int mode)
	{
		return this.bonusScores[mode];
	}

	public final boolean hasSavedGame()
	{
		return this.savedGame != null;
	}

	public final boolean hasSession()
	{
		return this.session;
	}

	public final void setFooterText(String text)
	{
		this.footerText = text;
	}

	public final void setTipText(String text)
	{
		this.tipText = text;
	}

	public final void clearPrompt()
	{
		this.footerText = null;
		this.tipText = null;
	}

	protected final void readProgress(byte[] data)
	{
		// Resetting first means null data gives a fresh profile. If a short record hits end of
		// stream, the fields already read are kept and the rest stay at their defaults.
		this.levelStates = new byte[LEVELS];
		this.levelScores = new int[LEVELS];
		this.levelCounts = new int[LEVELS];
		this.bonusScores = new int[]{-1, -1, -1};
		this.savedGame = null;
		if(data == null)
		{
			return;
		}

		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			for(int level = 0; level < LEVELS; ++level)
			{
				this.levelStates[level] = input.readByte();
				this.levelScores[level] = input.readInt();
				this.levelCounts[level] = input.readInt();
			}

			for(int mode = 0; mode < BONUS_MODES; ++mode)
			{
				this.bonusScores[mode] = input.readInt();
			}

			int length = input.readInt();
			// A negative length, as written for no saved game, leaves savedGame null.
			if(length >= 0)
			{
				input.readFully(this.savedGame = new byte[length]);
			}
		}
		catch(IOException ignored)
		{
		}
	}

	protected final byte[] writeProgress()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try
		{
			for(int level = 0; level < LEVELS; ++level)
			{
				output.writeByte(this.levelStates[level]);
				output.writeInt(this.levelScores[level]);
				output.writeInt(this.levelCounts[level]);
			}

			for(int mode = 0; mode < BONUS_MODES; ++mode)
			{
				output.writeInt(this.bonusScores[mode]);
			}

			// A saved game of n bytes makes the record 135 + 12 + 4 + n bytes; with no saved game
			// the length field is -1 and no bytes follow.
			output.writeInt(this.savedGame == null ? -1 : this.savedGame.length);
			if(this.savedGame != null)
			{
				output.write(this.savedGame);
			}
		}
		catch(IOException ignored)
		{
		}

		return bytes.toByteArray();
	}

	public abstract void postEvent(int id, boolean flag);

	public abstract void restartMusic();
}
