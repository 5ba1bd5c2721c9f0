package unnamed;

/**
 * A GL texture loaded by the engine, with the size of its image.
 */
public class Texture
{
	public int glId;
	public int width;
	public int height;

	public int getWidth()
	{
		return width;
	}
}
