package unnamed;

/**
 * The music switch that the engine reads when the activity resumes.
 */
public class MusicSettings
{
	public static boolean enabled = true;

	public static void setEnabled(boolean on)
	{
		enabled = on;
	}
}
