package unnamed;

/**
 * A model texture, loaded from the engine's asset folder by name.
 */
public class Texture2
{
	public int[] glIds = new int[1];
	public boolean loaded;

	public Texture2(String name)
	{
		Texture texture = GameEngine.instance.loadTexture(name);
		loaded = texture != null;
		if (loaded)
			glIds[0] = texture.glId;
	}
}
