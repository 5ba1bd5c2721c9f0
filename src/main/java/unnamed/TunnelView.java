/*
 * Builds and draws a textured tube of 20 rings by 32 sides running down negative z, plus a unit
 * quad for sprites and a spinning wave effect. The constructor lays out base ring vertices, turns
 * each quad between neighbouring rings into two triangles through computeSegments, then splits
 * that interleaved data into separate position and texture-coordinate direct buffers. buildMesh
 * later shifts each ring's x and y in the position buffer. drawTunnel draws the tube and then
 * binds the quad buffers that drawSprite and drawWaves draw from.
 */
package unnamed;

import com.bririmex.racetube.App;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TunnelView
{
	public final int ringCount = 20;
	public final int sidesPerRing = 32;
	public final int stepCount = 10;
	
	/**
	 * Five floats per vertex: x, y, z, u, v.
	 */
	public float[][][] baseVertices = new float[ringCount][sidesPerRing][5];
	public float[][][] currentVertices = new float[ringCount][sidesPerRing][5];
	/**
	 * Six corners of five floats per quad; sized for 20 rings, but only 19 ring pairs are filled,
	 * so the last ring's share stays zero.
	 */
	public float[] segmentPositions = new float[sidesPerRing * ringCount * 6 * 5];
	/**
	 * Three floats per corner and six corners per quad, for the same quad count as
	 * segmentPositions.
	 */
	public float[] meshVertices = new float[sidesPerRing * ringCount * 3 * 2 * 3];
	public float[] meshTexCoords = new float[sidesPerRing * ringCount * 3 * 2 * 2];
	/**
	 * Random angle factors for drawWaves, which reads the first 30.
	 */
	public float[] waveOffsets = new float[50];
	
	public ShaderProgram shader = null;
	public int textureOffsetUniform = -1;
	public int fogColorUniform = -1;
	public int fogDensityUniform = -1;
	public Matrix modelMatrix = new Matrix();
	
	public FloatBuffer meshVertexBuffer;
	public FloatBuffer meshTexCoordBuffer;
	public FloatBuffer quadVertexBuffer;
	public FloatBuffer quadTexCoordBuffer;
	
	public TunnelView()
	{
		shader = new ShaderProgram();
		shader.loadShaders("vertex_tunnel", "fragment_tunnel");
		textureOffsetUniform = shader.getUniformLocation("textureOffset");
		fogColorUniform = shader.getUniformLocation("fogColor");
		fogDensityUniform = shader.getUniformLocation("fogDensity");
		
		for (int i = 0; i < waveOffsets.length; i++)
		{
			// A remainder of 250 gives (0.25 - 0.5) * 100 = -25; remainders 0 to 999 span -50 to
			// 49.9.
			int r = GameEngine.nextRandom() % 1000;
			waveOffsets[i] = (r / 1000.0f - 0.5f) * 100f;
		}
		
		double angle = Math.toRadians(90.0);
		final float sideAngle = 0.19634938f;
		
		// Each side steps the angle by sideAngle from 90 degrees, and every ring repeats the same
		// radius-1 circle one unit further down negative z.
		for(int side = 0; side < sidesPerRing; ++side)
		{
			float x1 = (float)Math.cos(angle);
			float y1 = (float)Math.sin(angle); 
			angle += sideAngle;
			
			for(int ring = 0; ring < ringCount; ++ring)
			{
				baseVertices[ring][side][0] = x1;
				baseVertices[ring][side][1] = y1;
				baseVertices[ring][side][2] = -ring;
				// u runs from 0 to 31/32 around a ring; v cycles every stepCount rings shifted by
				// 3, so ring 0 gets 0.7, ring 3 gets 0 and ring 12 gets 0.9.
				baseVertices[ring][side][3] = side / (float)sidesPerRing;
				baseVertices[ring][side][4] = ((ring + stepCount - 3) % stepCount) / (float)stepCount;
			}
		}
		
		computeSegments();
		
		// Takes x, y and z from each five-float corner and skips u and v.
		for (int i = 0, j = 0; i < segmentPositions.length; )
		{
			meshVertices[j++] = segmentPositions[i++];
			meshVertices[j++] = segmentPositions[i++];
			meshVertices[j++] = segmentPositions[i++]; 
			i++; i++;
		}
		
		// Starts at offset 3 to take u and v, then skips the next corner's x, y and z.
		for (int i = 3, j = 0; i < segmentPositions.length; )
		{
			meshTexCoords[j++] = segmentPositions[i++];
			meshTexCoords[j++] = segmentPositions[i++]; 
			i++; i++; i++;
		}
		
		// Direct native-order buffers, rewound to 0 so drawing starts at the first corner.
		ByteBuffer vbb = ByteBuffer.allocateDirect(meshVertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		meshVertexBuffer = vbb.asFloatBuffer(); 
		meshVertexBuffer.put(meshVertices);
		meshVertexBuffer.position(0);
		
		vbb = ByteBuffer.allocateDirect(meshTexCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		meshTexCoordBuffer = vbb.asFloatBuffer(); 
		meshTexCoordBuffer.put(meshTexCoords);
		meshTexCoordBuffer.position(0);
		
		vbb = ByteBuffer.allocateDirect(6 * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        quadVertexBuffer = vbb.asFloatBuffer();
        // Two triangles covering -1 to 1 in x and y at z 0, with uv running 0 to 1 over the same
        // corners.
        float[] quadVertices = new float[] 
        {
        		-1.0f, 1.0f,  0.0f,
        		-1.0f, -1.0f,  0.0f,
        		1.0f, -1.0f,  0.0f,
        		
        		-1.0f, 1.0f,  0.0f,
        		1.0f, -1.0f,  0.0f,
        		1.0f, 1.0f,  0.0f,
        };
        quadVertexBuffer.put(quadVertices);
        quadVertexBuffer.position(0);
        
        vbb = ByteBuffer.allocateDirect(6 * 2 * 4);
        vbb.order(ByteOrder.nativeOrder());
        quadTexCoordBuffer = vbb.asFloatBuffer();
        float[] quadTextureCoords = new float[]
        {
        		0.0f, 1.0f, 
        		0.0f, 0.0f, 
        		1.0f, 0.0f, 
        		
        		0.0f, 1.0f, 
        		1.0f, 0.0f, 
        		1.0f, 1.0f, 
        };
        quadTexCoordBuffer.put(quadTextureCoords);
        quadTexCoordBuffer.position(0);
	}
	
	/**
	 * The draws below set uniforms and matrices on this shader without selecting it themselves.
	 */
	public void activate()
	{
		shader.use();
		shader.setProjectionMatrix(GameEngine.instance.getProjection());
	}
	
	public void drawWaves(float dx, float dy, float dz, float progress)
	{
		try
		{
			// Scale grows with the square of the tripled progress, so an incoming 0.1 scales by
			// 0.09.
			progress *= 3f;
			GlStateUtils.disableCullFace();
			// Depth writes stay off for the waves; cull face and depth mask are restored after the
			// try block even when a draw throws, since the exception is swallowed.
			GlStateUtils.setDepthMask(false);
			
			modelMatrix.set(Matrix.IDENTITY);
			modelMatrix.translate(dx, dy, dz + 0.1f);
			modelMatrix.scale(progress * progress, progress * progress, progress * progress);
			
			float a = 0f;
			// Fades out as the ring grows: an incoming progress of 0.1 becomes 0.3 here and
			// gives 0.525, and anything from 1/3 up gives 0.
			float alpha = (1f - progress) * 0.75f;
			alpha = GameEngine.clamp(0, alpha, 1);
			shader.setColor(alpha, alpha, alpha, alpha);
			for(int i = 0; i < 30; ++i)
			{
				// a1 equals waveOffsets[i] * (i + 1 + progress) * 3.6; with offset 10, i 0 and
				// progress 0 it is 36. Every rotation uses one axis, so turning the accumulated
				// matrix by a1 - a leaves copy i turned by a1 in total.
				float a1 = ((i + 1)*waveOffsets[i] + waveOffsets[i] * progress) * 3.6f;
				float a2 = a1 - a;
				modelMatrix.rotate(a2, 0.3f, 0.65f, 1.0f);
				shader.setModelViewMatrix(modelMatrix);
				a = a1;
				// Draws two triangles from whatever separate buffers are bound, normally the quad
				// set left by drawTunnel.
				GlStateUtils.drawTriangles(2);
			}
		}
		catch(Exception ex)
		{
			
		}
		
		GlStateUtils.enableCullFace();
		GlStateUtils.setDepthMask(true);
	}
	
	/**
	 * Places the quad at (dx, dy, dz) turned by angle about z, drawing from the currently bound
	 * buffers like drawWaves.
	 */
	public void drawSprite(int textureSlot, float dx, float dy, float dz, float angle)
	{
		GlStateUtils.bindTexture(textureSlot);
			
		modelMatrix.set(Matrix.IDENTITY);
		modelMatrix.translate(dx, dy, dz);
		modelMatrix.rotate(angle, 0.0f, 0.0f, 1.0f);
		shader.setModelViewMatrix(modelMatrix);
			
		GlStateUtils.drawTriangles(2);
	}
	
	/**
	 * Draws the tube, then leaves the quad buffers, the sprites' front face and a zero texture
	 * offset in place for the sprite and wave draws.
	 */
	public void drawTunnel(int textureSlot, float baseTextureOffset)
	{		
		GlStateUtils.bindTexture(textureSlot);
		shader.setModelViewMatrix(Matrix.IDENTITY);
		shader.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		setTextureOffset(baseTextureOffset);
		shader.setSeparateBuffers(meshVertexBuffer, meshTexCoordBuffer);
		GlStateUtils.setFrontFace(GlStateUtils.tunnelFrontFace);
		GlStateUtils.enableCullFace();
		GlStateUtils.setCullFace(GlStateUtils.cullMode);
		GlStateUtils.enableDepthTest();
		GlStateUtils.disableBlend();
		GlStateUtils.disableTexture2D();
		GlStateUtils.enableTexture();
		GlStateUtils.bindTexture(textureSlot);
		shader.setModelViewMatrix(Matrix.IDENTITY);
		shader.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		
		{
			modelMatrix.set(Matrix.IDENTITY);
			modelMatrix.translate(0.0f, 0.0f, -0.01f);
			shader.setModelViewMatrix(modelMatrix);
			// meshVertices holds three floats per corner and three corners per triangle, so 11520
			// / 9 = 1280 triangles, including the zero-filled tail of the last ring.
			GlStateUtils.drawTriangles(meshVertices.length / 3 / 3);
		}
		
		GlStateUtils.enableBlend();
		GlStateUtils.enableTexture2D();
		GlStateUtils.setFrontFace(GlStateUtils.spriteFrontFace);
		setTextureOffset(0);
		shader.setSeparateBuffers(quadVertexBuffer, quadTexCoordBuffer);
	}
	
	/**
	 * Same formula as the constructor, giving drawWaves a new set of angles.
	 */
	public void regenerateWaves()
	{
		for (int i = 0; i < waveOffsets.length; i++)
		{
			int r = GameEngine.nextRandom() % 1000;
			waveOffsets[i] = (r / 1000.0f - 0.5f) * 100f;
		}
	}
	
	public void setFogColor(float r, float g, float b)
	{
		// Fog color goes out with a zero fourth component.
		shader.setVec4(fogColorUniform, r, g, b, 0.0f);
	}
	
	public void setFogDensity(float fog)
	{
		shader.setFloat(fogDensityUniform, fog);
	}
	
	public void setTextureOffset(float offset)
	{
		shader.setFloat(textureOffsetUniform, offset);
	}
	
	/**
	 * Resets currentVertices from baseVertices, then for each of the 19 neighbouring ring pairs
	 * and 32 sides writes two triangles, (p1, p3, p2) and (p2, p3, p4), of five floats per corner
	 * into segmentPositions.
	 */
	public void computeSegments()
	{
    	for (int i = 0; i < ringCount; i++)
    	{
    		for (int j = 0; j < sidesPerRing; j++)
    		{
    			currentVertices[i][j][0] = baseVertices[i][j][0];
    			currentVertices[i][j][1] = baseVertices[i][j][1];
    			currentVertices[i][j][2] = baseVertices[i][j][2];
    			currentVertices[i][j][3] = baseVertices[i][j][3];
    			currentVertices[i][j][4] = baseVertices[i][j][4];
    		}
    	}
    	
    	int segIndex = 0;
    	for (int i = 0; i < ringCount - 1; i++)
    	{
    		for (int j = 0; j < sidesPerRing; j++)
    		{
    			float[] p1 = currentVertices[i][j];
    			float[] p2 = currentVertices[i][(j + 1) % sidesPerRing];
    			float[] p3 = currentVertices[i + 1][j];
    			float[] p4 = currentVertices[i + 1][(j + 1) % sidesPerRing];
    			
    			// v is flipped and wrap-aware: for rings 0 and 1 (v 0.7 and 0.8) the near row gets
    			// 1 - 0.7 = 0.3 and the far row 1 - 0.8 = 0.2; for rings 2 and 3 (0.9 then 0) the
    			// far value is lifted to 1, giving 0.1 and 0.
    			float a3 = p3[4];
    			if (a3 < p1[4]) a3 = 1f;
    			float a1 = 1f - a3;
    			a3 = 1f - p1[4];
    			
    			// On the last side the next u wraps to 0, so it is raised to 1 to finish the band
    			// instead of running back; multiplying by 3 then repeats the texture three times
    			// around, the last side spanning 93/32 to 3.
    			float f1 = p1[3];
    			float f2 = p2[3];
    			if (f2 < f1) f2 = 1f; // repeat texture
    			
    			f1 *= 3f;
    			f2 *= 3f;
    			
    			segmentPositions[segIndex++] = p1[0];
    			segmentPositions[segIndex++] = p1[1];
    			segmentPositions[segIndex++] = p1[2];
    			segmentPositions[segIndex++] = f1; 
    			segmentPositions[segIndex++] = a3;
    			
    			segmentPositions[segIndex++] = p3[0];
    			segmentPositions[segIndex++] = p3[1];
    			segmentPositions[segIndex++] = p3[2];
    			segmentPositions[segIndex++] = f1;
    			segmentPositions[segIndex++] = a1;
    			
    			segmentPositions[segIndex++] = p2[0];
    			segmentPositions[segIndex++] = p2[1];
    			segmentPositions[segIndex++] = p2[2];
    			segmentPositions[segIndex++] = f2;
    			segmentPositions[segIndex++] = a3;
    			
    			segmentPositions[segIndex++] = p2[0];
    			segmentPositions[segIndex++] = p2[1];
    			segmentPositions[segIndex++] = p2[2];
    			segmentPositions[segIndex++] = f2;
    			segmentPositions[segIndex++] = a3;
    			
    			segmentPositions[segIndex++] = p3[0];
    			segmentPositions[segIndex++] = p3[1];
    			segmentPositions[segIndex++] = p3[2];
    			segmentPositions[segIndex++] = f1;
    			segmentPositions[segIndex++] = a1;
    			
    			segmentPositions[segIndex++] = p4[0];
    			segmentPositions[segIndex++] = p4[1];
    			segmentPositions[segIndex++] = p4[2];
    			segmentPositions[segIndex++] = f2;
    			segmentPositions[segIndex++] = a1;
    		}
    	}
	}
	
	/**
	 * Only x and y are shifted, by each ring's offset in ringOffsets; z and uv keep their
	 * computeSegments values. Corners must be written in the same order computeSegments uses, and
	 * ringOffsets needs at least ringCount entries.
	 */
	public void buildMesh(App app)
    {
		for (int i = 0; i < ringCount; i++)
    	{
    		for (int j = 0; j < sidesPerRing; j++)
    		{
    			currentVertices[i][j][0] = baseVertices[i][j][0] + app.ringOffsets[i].x;
    			currentVertices[i][j][1] = baseVertices[i][j][1] + app.ringOffsets[i].y;
    		}
    	}
		
    	int segIndex = 0;
    	for (int i = 0; i < ringCount - 1; i++)
    	{
    		for (int j = 0; j < sidesPerRing; j++)
    		{
    			float[] p1 = currentVertices[i][j];
    			float[] p2 = currentVertices[i][(j + 1) % sidesPerRing];
    			float[] p3 = currentVertices[i + 1][j];
    			float[] p4 = currentVertices[i + 1][(j + 1) % sidesPerRing];
    			
    			// Absolute puts leave the buffer position at 0 for drawing; the bare increments
    			// skip each z slot, keeping three floats per corner and 18 per quad as copied from
    			// segmentPositions. meshVertices itself is not updated.
    			meshVertexBuffer.put(segIndex, p1[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p1[1]); segIndex++;
    			segIndex++;
    			
    			meshVertexBuffer.put(segIndex, p3[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p3[1]); segIndex++;
    			segIndex++;
    			
    			meshVertexBuffer.put(segIndex, p2[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p2[1]); segIndex++;
    			segIndex++;
    			
    			meshVertexBuffer.put(segIndex, p2[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p2[1]); segIndex++;
    			segIndex++;
    			
    			meshVertexBuffer.put(segIndex, p3[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p3[1]); segIndex++;
    			segIndex++;
    			
    			meshVertexBuffer.put(segIndex, p4[0]); segIndex++;
    			meshVertexBuffer.put(segIndex, p4[1]); segIndex++;
    			segIndex++;
    		}
    	}
    }
}
