/*
 * Checks two GameEngine helpers directly, without the menus: how images and text are placed into
 * the vertex batch, and decompress. The drawing test reads results back from engine.vertices
 * through lastCorner. It relies on each quad taking six vertices of nine floats, with x and y
 * first and alpha at offset 8. The decompress test builds its input with java.util.zip.Deflater.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.zip.Deflater;

import unnamed.GameEngine;
import unnamed.Rect;
import unnamed.Texture;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	/**
	 * The first corner of the last quad drawn: x, y, then the colour's alpha.
	 */
	static float[] lastCorner(GameEngine engine)
	{
		// batchVertices - 6 is the first of the last quad's six vertices, and each vertex takes
		// nine floats. With 12 vertices written, the corner starts at float 54.
		int i = (engine.batchVertices - 6) * 9;
		return new float[] { engine.vertices[i], engine.vertices[i + 1], engine.vertices[i + 8] };
	}

	@Test
	public void imagesAreFittedTextIsAlignedAndAlphaFadesOnlyWhenBlended()
	{
		GameEngine engine = new Game(1080, 1920).engine;
		engine.flush();
		Texture wide = new Texture();
		wide.width = 100;
		wide.height = 50;
		engine.setColor(255, 255, 255, 255);
		engine.setAlpha(0.5f);

		// A 100x50 image in a 400x400 rect scales by 4, the smaller of 400/100 and 400/50, so it
		// is drawn 400x200. It is centred vertically, so its top is (400 - 200) / 2 = 100 and its
		// left stays at 10. Alpha stays 1 because blending is still off, despite setAlpha(0.5f).
		assertEquals(4.0f, engine.drawImageRect(wide, new Rect(10, 0, 400, 400)), 0);
		assertArrayEquals(new float[] { 10, 100, 1 }, lastCorner(engine), 0);
		// Only with alpha blending on does the earlier 0.5 alpha reach the vertex colour.
		engine.setAlphaBlend(true);
		engine.drawImage(wide, 0, 0, 1, 1);
		assertEquals(0.5f, lastCorner(engine)[2], 0);

		int width = engine.measureText("Score").width;
		engine.drawText("Score", new Rect(100, 0, 300, 40), 2);
		// Alignment 2 right-aligns the text: its left edge is rect left + width - text width, or
		// 100 + 300 - width. Alignment 0 starts the text at the rect's left edge.
		assertEquals(400 - width, lastCorner(engine)[0], 0);
		engine.drawText("Score", new Rect(100, 0, 300, 40), 0);
		assertEquals(100, lastCorner(engine)[0], 0);
	}

	@Test
	public void decompressInflatesAndStopsAtTruncatedData() throws Exception
	{
		byte[] text = "tunnel tunnel tunnel tunnel".getBytes();
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		byte[] packed = new byte[100];
		int length = deflater.deflate(packed);
		assertArrayEquals(text, GameEngine.decompress(Arrays.copyOf(packed, length)));
		// The first two bytes alone are too short to inflate, and the result is an empty array
		// rather than an exception.
		assertEquals(0, GameEngine.decompress(Arrays.copyOf(packed, 2)).length);
	}
}
