package unnamed;

import android.graphics.BitmapFactory;

/**
 * A model texture, read from the assets beside the models: <name>.png.
 */
public class ModelTexture
{
	public int[] glIds = new int[1];
	public boolean loaded;

	public ModelTexture(String name)
	{
		byte[] data = GameEngine.instance.readAsset(name + ".png");
		loaded = data != null;
		if (loaded)
			glIds[0] = GameEngine.instance.createTexture(BitmapFactory.decodeByteArray(data, 0, data.length)).glId;
	}
}
