/*
 * Loads the ship model with its own shader, and on each update eases the ship's yaw and pitch
 * toward target angles, rebuilds the model transform and draws it with blending, 2D texturing and
 * face culling off. init must run first, or update returns without drawing; reset zeroes the clock
 * and angles.
 */
package unnamed;

public class ShipView
{
	public AnimatedModel model = null;
	public ShaderProgram renderer = null;
	
	public double lastTime = 0;
	public float yaw = 0;
	public float pitch = 0;
	
	public void update(float targetYaw, float targetPitch)
	{
		if(model == null) return;
		GlStateUtils.disableBlend();
		GlStateUtils.disableTexture2D();
		
		double time = GameEngine.instance.getTime();
		float timeFactor = 0.05f;
		// The step limit grows with elapsed time: if 100 time units passed, dt is 5, so yaw 0 with
		// target 20 moves to 5. Right after reset lastTime is 0, so the first step spans the whole
		// engine time.
		float dt = (float)(time - lastTime) * timeFactor;
		lastTime = time;
		float yawStep = GameEngine.clamp(-dt, yaw - targetYaw, dt);
		float pitchStep = GameEngine.clamp(-dt, pitch - targetPitch, dt);
		yaw -= yawStep;
		pitch -= pitchStep;
		
		model.transform.set(Matrix.IDENTITY);
		model.transform.translate(0.0f, 0.0f, -0.1f);
		model.transform.scale(0.0015f, 0.0015f, 0.0015f);
		model.transform.rotate(180.0f, 0.0f, 1.0f, 0.0f);
		
		model.transform.rotate(-pitch, 1.0f, 0.0f, 0.0f);
		model.transform.rotate(yaw, 0.0f, 1.0f, 0.0f);
		model.transform.rotate(yaw, 0.0f, 0.0f, 0.5f);
		
		// Culling stays off after the draw; only blending and 2D texturing are switched back on.
		GlStateUtils.disableCullFace();
		model.draw();
		
		GlStateUtils.enableBlend();
		GlStateUtils.enableTexture2D();
	}
	
	public void init()
	{
		renderer = new ShaderProgram();
		renderer.loadShaders("vertex_ship", "fragment_ship");
		
		model = new AnimatedModel();
		model.load("ship");
		model.getMaterial().enabled = false;
		// setRenderer reaches only this head model; chained models built by load keep the default
		// shader, and draw renders only the head.
		model.setRenderer(renderer);
	}
	
	public void reset()
	{
		lastTime = 0;
		yaw = 0;
		pitch = 0;
	}
}
