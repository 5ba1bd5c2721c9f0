package unnamed;

/**
 * A screen area in pixels: left, top, width and height.
 */
public class Rect
{
	public int left;
	public int top;
	public int width;
	public int height;

	public Rect()
	{
	}

	public Rect(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int x, int y)
	{
		return x >= left && x < left + width && y >= top && y < top + height;
	}
}
