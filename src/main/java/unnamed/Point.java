package unnamed;

/**
 * A point in screen pixels.
 */
public class Point
{
	public int x;
	public int y;
}
