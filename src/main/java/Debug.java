/**
 * Static debugging helpers: a garbage-collection request, an assertion that throws
 * RuntimeException with the given message, and a one-slot profiler in which beginProfile stores a
 * name and start time that endProfile prints.
 */
public final class Debug
{
	/**
	 * Only one profile runs at a time, so a second beginProfile before endProfile overwrites the
	 * first.
	 */
	private static String profileName;
	private static long profileStart;

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Stops the caller with message when condition is false.
	 */
	public static void assertTrue(boolean condition, String message)
	{
		if (!condition)
		{
			throw new RuntimeException(message);
		}
	}

	public static void beginProfile(String name)
	{
		profileName = name;
		profileStart = System.currentTimeMillis();
	}

	/**
	 * Prints the name given to beginProfile and the milliseconds since that call.
	 */
	public static void endProfile()
	{
		// Without an earlier beginProfile this prints "null" and the full current time, since
		// profileStart is still 0.
		System.out.println(new StringBuffer().append(profileName).append(": ").append(System.currentTimeMillis() - profileStart).append(" ms").toString());
	}
}
