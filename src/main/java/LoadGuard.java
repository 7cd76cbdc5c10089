/**
 * The values GameScreen's guards compare with: entries 14 to 17 hold loadGuardA to loadGuardD.
 */
public final class LoadGuard
{
	public static final int[] values = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7c32, 0xe85d, 0x570, 0x85b};
}
