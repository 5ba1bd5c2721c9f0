package unnamed;

/**
 * A 2D offset in tube units.
 */
public class Offset
{
	public float x;
	public float y;

	public Offset()
	{
	}

	public Offset(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
