package unnamed;

import com.bririmex.racetube.R;

/**
 * The string resources that the engine's services show.
 */
public class StringIds
{
	public static final int leaderboardError = R.string.leaderboardError;
	public static final int signInError = R.string.signInError;
	public static final int errorFormat = R.string.errorFormat;
	public static final int achievementsError = R.string.achievementsError;
}
