/**
 * A shared 18-slot int table filled once at class load, with values set only in slots 14 to 17.
 */
public final class GuardTable
{
	/**
	 * Each entry is the value a class's guard field must hold for its methods to run. Entries 14
	 * to 17 belong to Sprite; the entries before them belong to classes this source does not hold.
	 */
	public static int[] guards;

	static
	{
		// Slots 0 to 13 keep Java's default of 0.
		guards = new int[18];
		guards[14] = 36456;
		guards[15] = 60258;
		guards[16] = 63717;
		guards[17] = 56164;
	}
}
