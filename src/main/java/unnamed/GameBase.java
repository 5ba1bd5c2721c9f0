package unnamed;

/**
 * The game that the engine runs. The engine calls these hooks on the thread that draws.
 */
public abstract class GameBase
{
	public abstract GameBase createInstance();

	public boolean consumesBack()
	{
		return false;
	}

	public void onSetup()
	{
	}

	public void onRestart()
	{
	}

	public void onDraw()
	{
	}

	public void onSuspend()
	{
	}

	public void onSensor(float x, float y, float z)
	{
	}

	public void onTouch()
	{
	}

	public void onKey(int key, int keyCode)
	{
	}

	public void onPause()
	{
	}

	public void onLoad()
	{
	}

	public void onCreateScene()
	{
	}

	public void onResize(int w, int h)
	{
	}

	public void onUpdate()
	{
	}

	public void onClear()
	{
	}

	public void onScreenRequest(int screenId)
	{
	}
}
