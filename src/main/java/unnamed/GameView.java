package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL surface the engine draws on. It records touches for the game and passes the filtered
 * accelerometer on.
 */
public class GameView extends GLSurfaceView
{
	public final GameEngine engine;
	public int touchCount;
	public int[] touchX = new int[0];
	public int[] touchY = new int[0];

	public GameView(Context context, GameEngine engine)
	{
		super(context);
		this.engine = engine;
		setEGLContextClientVersion(2);
		setPreserveEGLContextOnPause(true);
		setRenderer(engine);
	}

	/**
	 * The pointers of each event are kept with the event, so a press and a release that arrive
	 * between two frames both reach the game.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		int count = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : event.getPointerCount();
		final int[] x = new int[count];
		final int[] y = new int[count];
		for (int i = 0; i < count; i++)
		{
			x[i] = (int) event.getX(i);
			y[i] = (int) event.getY(i) - engine.getCameraOffset();
		}

		engine.post(() -> {
			touchCount = x.length;
			touchX = x;
			touchY = y;
			engine.game.onTouch();
		});
		return true;
	}

	public void onAccelerometer(float x, float y, float z)
	{
		engine.game.onSensor(x, y, z);
	}
}
