package unnamed;

/**
 * An obstacle image kept in memory: its size and ARGB pixels, row by row.
 */
public class Frame
{
	public int width;
	public int height;
	public int[] pixels = new int[0];
}
