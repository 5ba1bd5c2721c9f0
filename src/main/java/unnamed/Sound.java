package unnamed;

import android.media.MediaPlayer;

/**
 * The looping music, played from res/raw. Where no player can be made it stays silent.
 */
public class Sound
{
	public final MediaPlayer player;

	public Sound(String name)
	{
		GameEngine engine = GameEngine.instance;
		player = MediaPlayer.create(engine.getContext(), engine.getRawId(name));
		if (player != null)
			player.setLooping(true);
		engine.music = this;
	}

	public void play()
	{
		if (player != null && !player.isPlaying())
			player.start();
	}

	public void stop()
	{
		if (player != null && player.isPlaying())
			player.pause();
	}
}
