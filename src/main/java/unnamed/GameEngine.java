/*
 * Runs a game on an activity through GLSurfaceView callbacks. The constructor publishes itself as
 * the static instance, creates the game and view, then calls the game's onSetup; the GL thread
 * then calls onSurfaceCreated per context, onSurfaceChanged per size and onDrawFrame per frame.
 * UI-thread callbacks only post runnables to a shared queue, which onDrawFrame drains under its
 * lock before calling the game's onClear, onUpdate and onDraw. 2D draws collect quads in a vertex
 * array that flush sends to GL when the texture changes, the batch fills, batching is off, or the
 * frame ends.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.bririmex.racetube.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs a game on an activity: the GL view and its renderer, a batched 2D renderer, textures,
 * sounds, preferences and the store, score and analytics services. Input and lifecycle calls
 * arrive on the UI thread and are queued; the game receives them at the start of the next frame,
 * on the thread that draws.
 */
public class GameEngine implements GLSurfaceView.Renderer
{
	/**
	 * Set by the constructor so code without a reference, such as Sound, ModelTexture and
	 * DialogHelper, reaches the engine; a second engine replaces it.
	 */
	public static GameEngine instance;
	public static boolean debug;

	/**
	 * Quads the 2D batch holds before it is drawn; each has six vertices of pos3, uv2 and rgba4.
	 */
	public static final int batchQuads = 256;
	public static final String storeUrl = "https://play.google.com/store/apps/details?id=";

	public final Activity activity;
	public final GameBase game;
	public final GameView glView;
	public final GameView input;
	public final SharedPreferences preferences;
	/**
	 * At most eight effects play at once; playSound uses this pool, while music has its own player
	 * in Sound.
	 */
	public final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(8).build();
	public final AccelerometerListener sensor = new AccelerometerListener();
	public final PaymentManager payment = new PaymentManager();
	public final ScoreManager scores = new ScoreManager();
	/**
	 * Analytics events are only written to the info log; openUrl is the one call with an outside
	 * effect, opening the URL in whichever activity handles VIEW.
	 */
	public final EventTracker tracker = new EventTracker()
	{
		@Override
		public void sendEvent(Activity activity, String id)
		{
			logInfo("Analytics", id);
		}

		@Override
		public void openUrl(Activity activity, String url)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}

		@Override
		public void sendValueEvent(String id, String type, String label, long value)
		{
			logInfo("Analytics", id + " " + type + " " + label + " " + value);
		}
	};
	public Sound music;
	public AdListener adListener;
	public String[] adUnitIds = new String[2];

	/**
	 * Filled on the UI thread by post and drained on the GL thread by onDrawFrame; every access
	 * must hold its lock.
	 */
	public final ArrayList<Runnable> queue = new ArrayList<Runnable>();
	public final HashMap<Integer, Integer> soundPriorities = new HashMap<Integer, Integer>();
	/**
	 * Keyed by text size and text, e.g. "16:Score"; emptied by onSurfaceCreated so text is drawn
	 * again into the new context.
	 */
	public final HashMap<String, Texture> textTextures = new HashMap<String, Texture>();
	/**
	 * GL texture name per slot, 0 for an empty slot; setTextureSlot deletes the old name before
	 * storing a new one.
	 */
	public final int[] textureSlots = new int[16];
	/**
	 * Four RGB clear colours in 0..1, all black until setClearColor writes the entry chosen by
	 * clearColorIndex.
	 */
	public final float[][] clearColors = new float[4][3];
	public final Matrix projection = new Matrix();
	/**
	 * Rebuilt on each flush as an orthographic map from pixels to clip space.
	 */
	public final Matrix projection2d = new Matrix();

	public String assetFolder = "";
	public boolean loaded;
	public int surfaceWidth;
	public int surfaceHeight;
	public int orientation;
	public int screenGroup;
	public int screenId;
	public int clearColorIndex;
	public boolean depthTest;
	/**
	 * While false, every drawImage flushes at once, so each quad becomes its own draw call.
	 */
	public boolean spriteBatch;

	public float red = 1, green = 1, blue = 1, colorAlpha = 1, alpha = 1;
	public boolean alphaBlend;
	public int textSize = 16;
	public Texture white;
	/**
	 * Nine floats per vertex (x, y, z, u, v, r, g, b, a), six vertices per quad: 256 * 6 * 9 =
	 * 13,824 floats.
	 */
	public final float[] vertices = new float[batchQuads * 6 * 9];
	/**
	 * Direct buffer in native byte order, 4 bytes per float, which GL reads the vertex data from.
	 */
	public final FloatBuffer batch = ByteBuffer.allocateDirect(vertices.length * 4)
		.order(ByteOrder.nativeOrder()).asFloatBuffer();
	public int batchVertices;
	/**
	 * GL name that every queued quad uses; a different texture forces a flush first.
	 */
	public int batchTexture;

	public GameEngine(Activity activity, GameBase game)
	{
		// Set before anything else so any code run from the calls below already finds the engine
		// through instance.
		instance = this;
		this.activity = activity;
		// The passed game only serves as a factory; the engine keeps and drives the instance it
		// returns.
		this.game = game.createInstance();
		preferences = activity.getPreferences(0);
		// Creating the view registers this engine as its renderer, so the GL thread calls the
		// renderer methods once a surface exists.
		glView = new GameView(activity, this);
		input = glView;

		// onSetup runs on the UI thread before any surface exists, so it must not touch GL.
		this.game.onSetup();
		refreshOrientation();
		payment.setup(this);
		scores.restoreSignIn();
	}

	// Renderer, called on the GL thread

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Runs for each new GL context, whose objects do not carry over from an old one, so the
		// shader and text caches are reset and the white pixel is made again.
		ShaderCache.reset();
		textTextures.clear();
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		pixel.eraseColor(Color.WHITE);
		// The 1x1 white texture lets fillRect draw solid colour through the same textured batch.
		white = createTexture(pixel);

		// Scene creation and loading happen only for the first surface; loaded stays true, so
		// later contexts skip them.
		if (!loaded)
		{
			loaded = true;
			game.onCreateScene();
			game.onLoad();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;
		// game.onResize already sees the new size in surfaceWidth and surfaceHeight, which flush
		// and setPerspective also read.
		GLES20.glViewport(0, 0, width, height);
		game.onResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Uses the palette entry current at frame start; a setClearColorIndex made during the
		// frame shows on the next one.
		float[] clear = clearColors[clearColorIndex];
		GLES20.glClearColor(clear[0], clear[1], clear[2], 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		ArrayList<Runnable> events;
		// The queue is copied and emptied under the lock, then run outside it, so a posting UI
		// thread never waits for game code and events posted during the run wait for the next
		// frame.
		synchronized (queue)
		{
			events = new ArrayList<Runnable>(queue);
			queue.clear();
		}
		for (Runnable event : events)
			event.run();

		// Whatever the game batched is drawn by the final flush, so batched draws need no explicit
		// flush.
		game.onClear();
		game.onUpdate();
		game.onDraw();
		flush();
	}

	// Input and lifecycle, called on the UI thread

	public void post(Runnable event)
	{
		// The runnable runs on the GL thread in the next onDrawFrame, in the order posted.
		synchronized (queue)
		{
			queue.add(event);
		}
	}

	/**
	 * The game's key codes: 2 select, 3 down, 4 up, 5 left, 6 right; 0 for keys it does not use.
	 */
	public static int gameKey(int keyCode)
	{
		// Example: DPAD_LEFT gives 5; BACK gives 0, so onKeyDown leaves it to the activity, which
		// then calls onBackPressed.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 3;
			case KeyEvent.KEYCODE_DPAD_UP:
				return 4;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 5;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 6;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * A held key reaches the game as onKey(code, 0), its release as onKey(-1, code).
	 */
	public boolean onKeyDown(int keyCode)
	{
		final int key = gameKey(keyCode);
		// Only mapped keys are queued; the return value tells the activity the key was consumed.
		if (key != 0)
			post(() -> game.onKey(key, 0));
		return key != 0;
	}

	public boolean onKeyUp(int keyCode)
	{
		final int key = gameKey(keyCode);
		if (key != 0)
			post(() -> game.onKey(-1, key));
		return key != 0;
	}

	public void onBackPressed()
	{
		// A consuming game receives onKey(-1, 1), a code gameKey never produces; otherwise the
		// activity finishes at once.
		if (game.consumesBack())
			post(() -> game.onKey(-1, 1));
		else
			activity.finish();
	}

	public void onPause()
	{
		// Sensor and music stop at once on the UI thread; the game's suspend and pause hooks are
		// queued ahead of the onRestart that onResume posts, so the game always sees them in that
		// order.
		sensor.stopListening();
		if (music != null)
			music.stop();
		post(() -> {
			game.onSuspend();
			game.onPause();
		});
		glView.onPause();
	}

	public void onResume()
	{
		// The GL thread restarts first; onRestart then reaches the game on the next frame.
		glView.onResume();
		post(game::onRestart);
		// Music resumes only if a Sound was created and the music switch is on.
		if (music != null && MusicSettings.enabled)
			music.play();
		scores.onResume();
		payment.resume();
	}

	public void onDestroy()
	{
		payment.destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		scores.onActivityResult(requestCode, resultCode, data);
	}

	public int getTouchCount()
	{
		return glView.touchCount;
	}

	public int getTouchX(int pointer)
	{
		// pointer must be below getTouchCount(); each queued touch event replaces the arrays
		// whole.
		return glView.touchX[pointer];
	}

	public int getTouchY(int pointer)
	{
		return glView.touchY[pointer];
	}

	// Helpers

	public static String toText(int value)
	{
		return Integer.toString(value);
	}

	public static int clamp(int min, int value, int max)
	{
		// Example: clamp(0, 12, 10) gives 10 and clamp(0, -3, 10) gives 0.
		return value < min ? min : value > max ? max : value;
	}

	public static float clamp(float min, float value, float max)
	{
		return value < min ? min : value > max ? max : value;
	}

	public static final Random random = new Random();

	public static int nextRandom()
	{
		// Uniform in 0..Integer.MAX_VALUE - 1, never negative.
		return random.nextInt(Integer.MAX_VALUE);
	}

	public static float getScaleFactor()
	{
		return instance.activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * Inflates zlib data; data that ends early gives what was inflated so far.
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop runs until the end of the zlib stream is reached.
		while (!inflater.finished())
		{
			int count = inflater.inflate(buffer);
			// An inflate that yields nothing while needing input or a dictionary cannot progress,
			// so the loop stops there and the output so far is returned.
			if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				break;
			out.write(buffer, 0, count);
		}
		inflater.end();
		return out.toByteArray();
	}

	public static void logDebug(String tag, String message)
	{
		if (debug)
			Log.d(tag, message);
	}

	public static void logInfo(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void logWarning(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void logError(String tag, String message)
	{
		Log.e(tag, message);
	}

	public static void logException(Exception e)
	{
		Log.e("GameEngine", "Exception", e);
	}

	public double getTime()
	{
		// Milliseconds since boot, excluding deep sleep; getTimeMillis reads the same clock as a
		// long.
		return SystemClock.uptimeMillis();
	}

	public long getTimeMillis()
	{
		return SystemClock.uptimeMillis();
	}

	public int getInt(String key, int def)
	{
		return preferences.getInt(key, def);
	}

	public void putInt(String key, int value)
	{
		// apply() writes to disk in the background; getInt sees the new value at once.
		preferences.edit().putInt(key, value).apply();
	}

	// Assets and textures

	public byte[] readAsset(String name)
	{
		try (InputStream in = activity.getAssets().open(name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends at end of stream, where read returns -1, and also on a read of 0
			// bytes.
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			logException(e);
			// Callers treat null as missing: loadAsset gives an empty string, loadBitmap null,
			// ModelTexture stays unloaded.
			return null;
		}
	}

	public String loadAsset(String name)
	{
		byte[] data = readAsset(name);
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * The folder textures are read from; kind 0 is images.
	 */
	public void setAssetFolder(String folder, int kind)
	{
		assetFolder = folder;
	}

	public Bitmap loadBitmap(String name)
	{
		// Example: folder "images" and name "bg" read images/bg.png.
		byte[] data = readAsset(assetFolder + "/" + name + ".png");
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Power-of-two images repeat, others are clamped at their edges as GL ES 2.0 requires.
	 */
	public Texture createTexture(Bitmap bitmap)
	{
		Texture texture = new Texture();
		texture.width = bitmap.getWidth();
		texture.height = bitmap.getHeight();
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texture.glId = ids[0];

		// x & (x - 1) clears the lowest set bit, so it is 0 only for powers of two: 64 & 63 = 0,
		// while 48 & 47 = 32.
		boolean powerOfTwo = (texture.width & (texture.width - 1)) == 0 && (texture.height & (texture.height - 1)) == 0;
		int wrap = powerOfTwo ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		// Uploads level 0 into the texture bound above; this must run on the GL thread with a
		// current context.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is recycled after upload, so callers must not use it afterwards; loadFrame
		// copies its pixels before calling here.
		bitmap.recycle();
		return texture;
	}

	public Texture loadTexture(String name)
	{
		Bitmap bitmap = loadBitmap(name);
		return bitmap == null ? null : createTexture(bitmap);
	}

	/**
	 * The texture a slot held before is deleted.
	 */
	public void setTextureSlot(int slot, Texture texture)
	{
		// Slot must be 0..15; glDeleteTextures reads the name at index slot, the previous texture,
		// and a null texture leaves the slot empty.
		if (textureSlots[slot] != 0)
			GLES20.glDeleteTextures(1, textureSlots, slot);
		textureSlots[slot] = texture == null ? 0 : texture.glId;
	}

	public void loadLevelTexture(String name, int slot)
	{
		setTextureSlot(slot, loadTexture(name));
	}

	public Frame loadFrame(String name, int slot, boolean keepPixels)
	{
		Frame frame = new Frame();
		Bitmap bitmap = loadBitmap(name);
		// A missing image gives a 0x0 frame with no pixels and leaves the slot unchanged.
		if (bitmap == null)
			return frame;

		frame.width = bitmap.getWidth();
		frame.height = bitmap.getHeight();
		if (keepPixels)
		{
			frame.pixels = new int[frame.width * frame.height];
			// Stride equals width, so pixel (x, y) is at pixels[y * width + x].
			bitmap.getPixels(frame.pixels, 0, frame.width, 0, 0, frame.width, frame.height);
		}
		setTextureSlot(slot, createTexture(bitmap));
		return frame;
	}

	public int getTextureId(int slot)
	{
		return textureSlots[slot];
	}

	// 2D drawing

	public void setColor(float r, float g, float b)
	{
		setColor(r, g, b, 1.0f);
	}

	public void setColor(float r, float g, float b, float a)
	{
		red = r;
		green = g;
		blue = b;
		colorAlpha = a;
	}

	public void setColor(int r, int g, int b)
	{
		setColor(r, g, b, 255);
	}

	public void setColor(int r, int g, int b, int a)
	{
		// Example: 255, 128, 0 gives 1.0, about 0.502 and 0.
		setColor(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f);
	}

	public void setAlpha(float a)
	{
		alpha = a;
	}

	public void setAlpha(int a)
	{
		alpha = a / 255.0f;
	}

	/**
	 * While on, the alpha of setAlpha fades what is drawn, on top of the colour's own alpha.
	 */
	public void setAlphaBlend(boolean on)
	{
		alphaBlend = on;
	}

	public void setTextSize(int px)
	{
		textSize = px;
	}

	public int getCameraOffset()
	{
		return getTopInset();
	}

	public void fillRect(int x, int y, int w, int h)
	{
		drawImage(white, x, y, w, h);
	}

	public void drawOutline(Rect area)
	{
		// Four 2-pixel bars inside the area, top, bottom, left and right; the corners are drawn
		// twice.
		fillRect(area.left, area.top, area.width, 2);
		fillRect(area.left, area.top + area.height - 2, area.width, 2);
		fillRect(area.left, area.top, 2, area.height);
		fillRect(area.left + area.width - 2, area.top, 2, area.height);
	}

	/**
	 * Adds a quad in the current colour, premultiplied by its alpha as the textures are.
	 */
	public void drawImage(Texture texture, int x, int y, int w, int h)
	{
		// Flushes when the texture differs from the batch's or all 1,536 vertex slots are used; on
		// an empty batch flush returns at once.
		if (texture.glId != batchTexture || batchVertices == batchQuads * 6)
			flush();
		batchTexture = texture.glId;

		// Example: colour alpha 0.5 with setAlpha(0.5) and blending on gives a = 0.25, so red 1 is
		// stored as 0.25.
		float a = alphaBlend ? colorAlpha * alpha : colorAlpha;
		// Two triangles, top-left, bottom-left, bottom-right and top-left, bottom-right,
		// top-right, with texture v 0 at the top row of the image.
		float[][] corners = { { x, y, 0, 0 }, { x, y + h, 0, 1 }, { x + w, y + h, 1, 1 },
			{ x, y, 0, 0 }, { x + w, y + h, 1, 1 }, { x + w, y, 1, 0 } };
		for (float[] corner : corners)
		{
			int i = batchVertices++ * 9;
			vertices[i] = corner[0];
			vertices[i + 1] = corner[1];
			vertices[i + 2] = 0;
			vertices[i + 3] = corner[2];
			vertices[i + 4] = corner[3];
			vertices[i + 5] = red * a;
			vertices[i + 6] = green * a;
			vertices[i + 7] = blue * a;
			vertices[i + 8] = a;
		}

		// Outside batching each quad is drawn at once, with the GL state set at this moment.
		if (!spriteBatch)
			flush();
	}

	/**
	 * Draws the texture as large as fits in the area, keeping its aspect, centred; returns the scale.
	 */
	public float drawImageRect(Texture texture, Rect area)
	{
		// Example: a 200x100 texture in a 100x100 area gives scale 0.5, drawn 100x50 at top + 25.
		float scale = Math.min((float) area.width / texture.width, (float) area.height / texture.height);
		int w = (int) (texture.width * scale);
		int h = (int) (texture.height * scale);
		drawImage(texture, area.left + (area.width - w) / 2, area.top + (area.height - h) / 2, w, h);
		return scale;
	}

	public void drawFullScreenImage(Texture texture, int x, int y, int w, int h)
	{
		drawImageRect(texture, new Rect(x, y, w, h));
	}

	public Paint textPaint()
	{
		// Text is rasterised in white so the vertex colour tints it in drawImage.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		return paint;
	}

	public Rect measureText(String text)
	{
		Paint paint = textPaint();
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// ascent is negative, so e.g. ascent -15 and descent 4 give a height of 19.
		return new Rect(0, 0, (int) Math.ceil(paint.measureText(text)), metrics.descent - metrics.ascent);
	}

	/**
	 * Text is drawn once per size into a texture and kept; the cache is emptied when it grows large.
	 */
	public Texture textTexture(String text)
	{
		String key = textSize + ":" + text;
		Texture texture = textTextures.get(key);
		if (texture != null)
			return texture;

		// At 256 entries pending quads are flushed first, since they may use a cached texture,
		// then every cached texture is deleted.
		if (textTextures.size() >= 256)
		{
			flush();
			for (Texture old : textTextures.values())
				GLES20.glDeleteTextures(1, new int[] { old.glId }, 0);
			textTextures.clear();
		}
		Paint paint = textPaint();
		Rect size = measureText(text);
		// At least 1x1, so an empty string still gives a valid bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size.width), Math.max(1, size.height), Bitmap.Config.ARGB_8888);
		// The baseline sits at -ascent, so the tallest glyphs start at row 0.
		new Canvas(bitmap).drawText(text, 0, -paint.getFontMetricsInt().ascent, paint);
		texture = createTexture(bitmap);
		textTextures.put(key, texture);
		return texture;
	}

	public void drawText(String text, Rect area)
	{
		drawText(text, area, 1);
	}

	/**
	 * Align 0 is left, 1 centred, 2 right; the text is centred vertically.
	 */
	public void drawText(String text, Rect area, int align)
	{
		Texture texture = textTexture(text);
		int x = area.left;
		// Example: 60-pixel text in a 100-pixel area starts at left + 20 centred or left + 40
		// right-aligned; wider text starts left of the area.
		if (align == 1)
			x += (area.width - texture.width) / 2;
		else if (align == 2)
			x += area.width - texture.width;
		drawImage(texture, x, area.top + (area.height - texture.height) / 2, texture.width, texture.height);
	}

	/**
	 * Draws the batched quads with the 2D shader over the whole surface.
	 */
	public void flush()
	{
		if (batchVertices == 0)
			return;

		ShaderProgram shader = ShaderCache.getShader2d();
		shader.use();
		int offset = getCameraOffset();
		// Maps x 0..surfaceWidth and y -offset..surfaceHeight - offset onto the surface with y
		// downward, so y 0 lies just below the top inset; GameView shifts touch y by the same
		// offset.
		android.opengl.Matrix.orthoM(projection2d.values, 0, 0, surfaceWidth, surfaceHeight - offset, -offset, -1, 1);
		shader.setProjectionMatrix(projection2d);
		shader.setModelViewMatrix(Matrix.IDENTITY);

		if (depthTest)
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		else
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_BLEND);
		// ONE, ONE_MINUS_SRC_ALPHA blends premultiplied colour, matching what drawImage writes.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Every quad in the batch shares this texture, which is why drawImage flushes on a texture
		// change.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, batchTexture);
		GLES20.glDisableVertexAttribArray(2);

		batch.clear();
		// Only the filled part is copied: batchVertices * 9 floats.
		batch.put(vertices, 0, batchVertices * 9);
		shader.setInterleavedBuffer36(batch);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, batchVertices);
		batchVertices = 0;
	}

	// 3D

	public void setPerspective(float fovY, float near, float far)
	{
		// The aspect comes from the current surface, so call this after onSurfaceChanged; e.g.
		// 1080 by 1920 gives 0.5625.
		android.opengl.Matrix.perspectiveM(projection.values, 0, fovY, (float) surfaceWidth / surfaceHeight, near, far);
	}

	public Matrix getProjection()
	{
		return projection;
	}

	// Engine settings

	public void setScreenGroup(int group)
	{
		screenGroup = group;
	}

	public void setScreenId(int id)
	{
		screenId = id;
		logDebug("GameEngine", "Screen " + screenGroup + "/" + id);
	}

	public void setSpriteBatch(boolean batched)
	{
		spriteBatch = batched;
	}

	/**
	 * Selects the palette entry that setClearColor writes and each frame is cleared with.
	 */
	public void setClearColorIndex(int index)
	{
		clearColorIndex = index;
	}

	public void setClearColor(int r, int g, int b)
	{
		// Writes the entry chosen by setClearColorIndex, so set the index first; e.g. 0, 0, 255
		// stores 0, 0, 1.
		clearColors[clearColorIndex] = new float[] { r / 255.0f, g / 255.0f, b / 255.0f };
	}

	public void setDepthTest(boolean on)
	{
		depthTest = on;
	}

	public void setDebug(boolean on)
	{
		debug = on;
	}

	// Screen

	public int getDisplayHeight()
	{
		return surfaceHeight;
	}

	public int getTopInset()
	{
		WindowInsets insets = glView.getRootWindowInsets();
		// Before the view is attached there are no insets, and the offset is then 0.
		return insets == null ? 0 : insets.getSystemWindowInsetTop();
	}

	public int getBottomInset()
	{
		WindowInsets insets = glView.getRootWindowInsets();
		return insets == null ? 0 : insets.getSystemWindowInsetBottom();
	}

	public int getBottomMargin()
	{
		// Example: a 2000-pixel surface with insets 80 and 120 gives 1800.
		return getDisplayHeight() - getTopInset() - getBottomInset();
	}

	public void setKeepScreenOn(final boolean on)
	{
		// Window flags must change on the UI thread, while the game calls this from the GL thread.
		activity.runOnUiThread(() -> {
			if (on)
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		});
	}

	/**
	 * 0 portrait, 1 landscape; refreshOrientation applies it.
	 */
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public void refreshOrientation()
	{
		// Any value other than 1 asks for portrait; the constructor calls this after onSetup, so
		// an orientation set there applies at start.
		activity.runOnUiThread(() -> activity.setRequestedOrientation(orientation == 1
			? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
	}

	public GameView getGlView()
	{
		return glView;
	}

	public AccelerometerListener getSensor()
	{
		return sensor;
	}

	// Sound

	public int getRawId(String name)
	{
		// Returns 0 when no raw resource has that name.
		return activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
	}

	public int loadSoundId(String name)
	{
		return soundPool.load(activity, getRawId(name), 1);
	}

	public void setSoundPriority(int soundId, int priority)
	{
		soundPriorities.put(soundId, priority);
	}

	public void playSound(int soundId)
	{
		// -1 means no sound; other ids play at full volume, without loop, at normal rate.
		if (soundId == -1)
			return;
		Integer priority = soundPriorities.get(soundId);
		soundPool.play(soundId, 1, 1, priority == null ? 1 : priority, 0, 1);
	}

	// Services

	public void submitLeaderboardScore(String boardId, int score)
	{
		scores.submitBestScore(boardId, score);
	}

	public void unlockAchievement(String id)
	{
		scores.unlockIfSignedIn(id);
	}

	public void showLeaderboard(final String boardId, final boolean all)
	{
		activity.runOnUiThread(() -> scores.showLeaderboard(boardId, all));
	}

	public void showAchievements()
	{
		activity.runOnUiThread(scores::showAchievements);
	}

	public boolean isBonusAvailable()
	{
		return scores.hasSignInClient();
	}

	/**
	 * 0 is Google Play.
	 */
	public int getStoreType()
	{
		return 0;
	}

	public boolean isUnlocked()
	{
		return payment.isPremium();
	}

	public void purchaseUnlock()
	{
		activity.runOnUiThread(payment::onUpgradeClicked);
	}

	/**
	 * The unlock is offered while the store has listed it and it is not bought.
	 */
	public boolean isFeatureEnabled()
	{
		return payment.hasSkuDetails() && !payment.isPremium();
	}

	public void onPremiumChanged()
	{
		// Queued so the game re-requests its current screen on the GL thread after the purchase
		// state changes.
		post(() -> game.onScreenRequest(((App) game).screenState));
	}

	public Activity getActivity()
	{
		return activity;
	}

	public Activity getContext()
	{
		return activity;
	}

	public String getAppName()
	{
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}

	public void showDialog(final String title, final String message, final Drawable icon)
	{
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
			.setIcon(icon).setPositiveButton(android.R.string.ok, null).show());
	}

	public void share()
	{
		// The intent is built on the calling thread; only starting the chooser needs the UI
		// thread.
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, getAppName())
			.putExtra(Intent.EXTRA_TEXT, getAppName() + " " + storeUrl + activity.getPackageName());
		activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send, getAppName())));
	}

	/**
	 * The publisher is the second part of the package name.
	 */
	public void openMoreGames()
	{
		// Example: package a.b.c gives publisher b.
		final String publisher = activity.getPackageName().split("\\.")[1];
		activity.runOnUiThread(() -> tracker.openUrl(activity, "https://play.google.com/store/search?q=pub:" + publisher));
	}

	public void showAbout()
	{
		String version = "";
		try
		{
			// A lookup failure is logged and the dialog shows the name with no version.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			logException(e);
		}
		showDialog(getAppName(), getAppName() + " " + version, null);
	}

	public void quit()
	{
		activity.runOnUiThread(activity::finish);
	}

	// Analytics and ads

	public void trackEvent(int event)
	{
		tracker.sendEvent(activity, "event_" + event);
	}

	public void trackEvent(int event, int detail)
	{
		// Example: trackEvent(3, 7) logs "event_3 detail null 7".
		tracker.sendValueEvent("event_" + event, "detail", null, detail);
	}

	public void logEvent(int event, int value, String label)
	{
		tracker.sendValueEvent("event_" + event, "label", label, value);
	}

	public void setAnalyticsScreen(String name)
	{
		tracker.sendEvent(activity, "screen_" + name);
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void setAdUnitIds(String bannerId, String interstitialId)
	{
		adUnitIds = new String[] { bannerId, interstitialId };
	}
}
