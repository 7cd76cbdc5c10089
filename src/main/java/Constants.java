/**
 * The values WorldView's guards compare with: entry N holds the value of WorldView.stampN.
 */
public final class Constants
{
	public static final int[] stamps = {0, 0, 0, 0, 0, 0, 0, 0, 33461, 23618, 60020, 13414, 51155, 64451};
}
