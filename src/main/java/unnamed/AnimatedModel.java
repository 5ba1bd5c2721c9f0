/*
 * Loads a little-endian, version-2 model asset holding one or more objects, each with per-frame
 * vertex keyframes, texture coordinates and triangles, and links the extra objects through
 * nextModel. updateFrame picks the keyframe pair around a time and blends them through
 * interpolate. It expands every triangle into its own eight-float corners and hands the result to
 * uploadVertices and uploadIndices, which fill the direct buffers and the bounding box. Drawing
 * needs those buffers and a renderer: draw binds program, projection, vertex data and material,
 * sets the model-view matrix from transform, issues the indexed draw, then calls
 * enableInterleavedAttribs. draw covers only this model, not nextModel.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class AnimatedModel 
{
	/**
	 * Shared counter for instanceId; it starts at 1, so the first model gets id 1, and each
	 * constructor call takes the current value and then increments it.
	 */
	public static int instanceCount = 1;
	public FloatBuffer vertexBuffer;
	public ShortBuffer indexBuffer;
	/**
	 * Number of indices drawn, set by uploadIndices from its count argument.
	 */
	public int indexCount = 0;
	/**
	 * Number of eight-float vertices last uploaded; uploadVertices compares against it to decide
	 * whether vertexBuffer must be reallocated.
	 */
	public int vertexGroupCount = 0;
	public int triangleCount = 0;
	/**
	 * Six shorts per triangle as read by load: three vertex-group indices into the keyframe rows,
	 * then three indices of texCoords pairs.
	 */
	public short[] indices;
	public float[] texCoords;
	/**
	 * keyframes[frame] holds six floats per vertex, stored with the file's second and third values
	 * of each triple swapped; frameTimes[frame] is that frame's start time, compared against the
	 * seconds given to updateFrame.
	 */
	public float[][] keyframes;
	public int[] frameTimes;
	/**
	 * Floats per vertex in a keyframe row; load reads and updateFrame addresses keyframe data in
	 * steps of this size.
	 */
	public final int stride = 6;
	public String name = "";
	/**
	 * Axis-aligned box of the last vertex upload, written by uploadVertices; both stay zero until
	 * then.
	 */
	public final Vec3 boundsCenter = new Vec3(0, 0, 0);
    public final Vec3 boundsSize = new Vec3(0, 0, 0);
    
    public int instanceId = 0;
    public int pendingFrame = 0;
	/**
	 * Model-view matrix that draw passes to drawWithTransform; ShipView rebuilds it before each
	 * draw.
	 */
	public final Matrix transform = Matrix.IDENTITY.copy();
	
	public Material material = new Material();
	/**
	 * Next object from the same asset, created by load for the second and later objects.
	 */
	public AnimatedModel nextModel = null;
	public ShaderProgram renderer = null;
	
	public AnimatedModel()
	{
		// Defaults to the shared 3D shader; setRenderer can replace it.
		renderer = ShaderCache.getShader3d();
		instanceId = instanceCount;
		instanceCount++;
	}
	
	public void draw()
	{
		// Setup must come before the draw call: it activates the program and binds the interleaved
		// buffer, projection and material that drawWithTransform relies on.
		drawWithDefaultMaterial();
		drawWithTransform(transform);
		flush();
	}
	
	public void drawWithTransform(Matrix matrix)
	{
		if (vertexBuffer == null || indexBuffer == null) 
        {
            return;
        }
		if(renderer == null) return;
		
		renderer.setModelViewMatrix(matrix);
		GlStateUtils.drawIndexedTriangles(indexCount, indexBuffer);
	}
	
	public void flush()
	{
		if(renderer == null) return;
		renderer.enableInterleavedAttribs();
	}
	
	public void load(final String file)
    {
		// Any decompression failure, whether an exception, a null result or zero bytes, logs the
		// same error and leaves this model unchanged.
		final byte[] bytes = GameEngine.instance.readAsset(file);
		final byte[] decompressed;
		try
		{
			decompressed = GameEngine.decompress(bytes);
			if(decompressed == null)
			{
				GameEngine.logError("ASModel", "Error while loading " + file);
				return;
			}
			else if(decompressed.length == 0)
			{
				GameEngine.logError("ASModel", "Error while loading " + file);
				return;
			}
		}
		catch(Exception ex)
		{
			GameEngine.logError("ASModel", "Error while loading " + file);
			return;
		}
        
        final ByteBuffer buffer = ByteBuffer.wrap(decompressed);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Only version 2 is read; any other value logs a warning and returns before any object is
        // touched.
        final int version = buffer.getInt();
        if(version != 2)
        {
        	GameEngine.logWarning("ASModel", "Unsuported file format");
        	return;
        }
        
        final int objectCount = buffer.getInt();
        // The first object fills this model; each later one is created and appended to the
        // nextModel chain, so an asset with three objects yields this plus two chained models.
        AnimatedModel currentObject = this;
        for(int objIndex = 0; objIndex < objectCount; ++objIndex)
        {
        	if(objIndex > 0)
        	{
        		currentObject.nextModel = new AnimatedModel();
        		currentObject = currentObject.nextModel;
        	}
        	
	        final int frameCount = buffer.getInt();
	        
	        // Each name is prefixed by one unsigned byte, so it is 0 to 255 bytes long, and is
	        // decoded with the platform default charset.
	        final int nameLen = buffer.get() & 0xff;
	        final byte[] nameBuf = new byte[nameLen];
	        for(int i = 0; i < nameLen; ++i) nameBuf[i] = buffer.get();
	        currentObject.name = new String(nameBuf);
	        
	        final int textureNameLen = buffer.get() & 0xff;
	        final byte[] textureNameBuf = new byte[textureNameLen];
	        for(int i = 0; i < textureNameLen; ++i) textureNameBuf[i] = buffer.get();
	        // Image extensions and double slashes are stripped before setTexture, so a stored name
	        // like tex.png becomes tex.
	        final String textureName = new String(textureNameBuf).replace(".png", "").replace(".webp", "").replace(".jpg", "").replace(".bmp", "").replace("//", "");
	        currentObject.material.setTexture(textureName);
	
	        final int texCoordCount = buffer.getInt();
	        // Two floats, u and v, per coordinate; updateFrame reads the pair at texCoordIdx * 2.
	        currentObject.texCoords = new float[texCoordCount * 2];
	        for(int i = 0, j = 0; i < texCoordCount; ++i)
	        {
	        	currentObject.texCoords[j] = buffer.getFloat(); ++j;
	        	currentObject.texCoords[j] = buffer.getFloat(); ++j;
	        }
	        
	        currentObject.triangleCount = buffer.getInt();
	        // Six shorts per triangle, so a triangleCount of 2 reads 12 shorts.
	        currentObject.indices = new short[currentObject.triangleCount * 3 * 2];
	        for(int i = 0, j = 0; i < currentObject.triangleCount; ++i)
	        {
	        	for(int k = 0; k < 6; ++k, ++j) currentObject.indices[j] = buffer.getShort();
	        }
	        
	        currentObject.material.textured = true;
	        
	        final int vertexCount = buffer.getInt();
	        // One row of vertexCount * 6 floats per frame; in the file each row is preceded by
	        // that frame's int time.
	        currentObject.keyframes = new float[frameCount][vertexCount * stride];
	        currentObject.frameTimes = new int[frameCount];
	        
	        for(int i = 0; i < frameCount; ++i)
	        {
	            currentObject.frameTimes[i] = buffer.getInt();
	            for(int j = 0; j < vertexCount * stride; j += stride)
	            {
	                // The file's second float lands at offset 2 and its third at offset 1, and the
	                // next three floats get the same swap; uploadVertices reads offsets 2 and 1 as
	                // y and z to match.
	                currentObject.keyframes[i][j] = buffer.getFloat(); 
	                currentObject.keyframes[i][j + 2] = buffer.getFloat(); 
	                currentObject.keyframes[i][j + 1] = buffer.getFloat(); 
	                
	                currentObject.keyframes[i][j + 3] = buffer.getFloat(); 
	                currentObject.keyframes[i][j + 5] = buffer.getFloat(); 
	                currentObject.keyframes[i][j + 4] = buffer.getFloat(); 
	            }
	        }
	        
	        // Runs on this rather than currentObject, so each pass refreshes the whole chain;
	        // models whose keyframes are not loaded yet return at the null check.
	        updateFrame(0f);
        }
    }
	
	public Material getMaterial()
	{
		return material;
	}
	
	/**
	 * Linear blend between frame and frame + 1 at one float of a vertex: for v1 = 2, v2 = 6 and t
	 * = 0.25 it returns 3. On the last frame there is no successor, so that frame's own value is
	 * returned and t is ignored.
	 */
	public final float interpolate(int frame, int vertexIndex, float t) 
    {
        if(frame + 1 < keyframes.length)
        {
        	final float v1 = keyframes[frame][vertexIndex];
        	final float v2 = keyframes[frame + 1][vertexIndex];
            return v1 + t * (v2 - v1);
        }
        else
        {
            return keyframes[frame][vertexIndex];
        }
    }
	
	/**
	 * Expects eight floats per vertex, as updateFrame builds them; a count not divisible by 8 logs
	 * a warning and the leftover floats are left out of the bounds.
	 */
	public void uploadVertices(float[] vertices, int verticesCount)
	{
		if(vertexBuffer != null)
		{
			vertexBuffer.clear();
		}

		final int cnt = verticesCount / 8;
		
		if(verticesCount % 8 != 0)
		{
			GameEngine.logWarning("ASModel", "wrong buffer size");
		}
		
		// With zero vertices min and max stay at the origin, so size and center become zero.
		final Vec3 min = new Vec3(0, 0, 0);
		final Vec3 max = new Vec3(0, 0, 0);
		
		for(int i = 0; i < cnt; ++i)
		{
			float vx = vertices[8 * i];
			// With one vertex at (-1, 0, 0) and another at (3, 2, 4), size becomes (4, 2, 4) and
			// center (1, 1, 2).
			float vy = vertices[8 * i + 2];
			float vz = vertices[8 * i + 1];
			if(i == 0)
			{
				min.x = vx;
				min.y = vy;
				min.z = vz;
				
				max.x = vx;
				max.y = vy;
				max.z = vz;
			}
			else
			{
				min.x = Math.min(min.x, vx);
				min.y = Math.min(min.y, vy);
				min.z = Math.min(min.z, vz);
				
				max.x = Math.max(max.x, vx);
				max.y = Math.max(max.y, vy);
				max.z = Math.max(max.z, vz);
			}
		}
		
        boundsSize.x = max.x - min.x;
        boundsSize.y = max.y - min.y;
        boundsSize.z = max.z - min.z;
        
        boundsCenter.x = min.x + boundsSize.x / 2f;
        boundsCenter.y = min.y + boundsSize.y / 2f;
        boundsCenter.z = min.z + boundsSize.z / 2f;

		// The direct buffer, in native byte order and sized from vertices.length in bytes, is kept
		// while the vertex count is unchanged and reallocated when it differs.
		if((vertexBuffer == null) || (vertexGroupCount != cnt))
		{
			vertexGroupCount = cnt;
			final ByteBuffer vbcBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
	        vbcBuffer.order(ByteOrder.nativeOrder());
			vertexBuffer = vbcBuffer.asFloatBuffer(); 
		}
			
		vertexBuffer.position(0);
		vertexBuffer.put(vertices);
		// Rewinding after the put lets the renderer read from the first float.
		vertexBuffer.position(0);
	}
	
	/**
	 * Chained models are updated first, so the chain advances even when this model returns early
	 * on a negative time, missing arrays, mismatched frame counts or no frames.
	 */
	public void updateFrame(float seconds)
	{
		// update subtargets
		if(nextModel != null)
        {
            nextModel.updateFrame(seconds);
        }
		if (seconds < 0) 
        {
            return;
        }
        if (keyframes == null) 
        {
            return;
        }
        if (frameTimes == null) 
        {
            return;
        }
        if (keyframes.length != frameTimes.length) 
        {
            return;
        }
        if (frameTimes.length == 0) 
        {
            return;
        }
        
        final int frameCount = frameTimes.length;
        int frame = 0;
        // Advances while the next frame's time is not greater than seconds: with frameTimes {0,
        // 10, 20} and seconds 15 it stops at frame 1, giving start 10, end 20 and t 0.5. Before
        // the first time, frame stays 0 and the raw t is negative.
        while ((frame < frameTimes.length - 1) && !(frameTimes[frame + 1] > seconds)) 
        {
            frame++;
        }
        
        final int start = frameTimes[frame];
        // On the last frame end equals start, so the float division gives infinity or NaN, but
        // interpolate ignores t there.
        final int end = (frame + 1 < frameTimes.length) ? frameTimes[frame + 1] : start;
        float t = GameEngine.clamp(0, (seconds - start) / (end - start), 1);
        
		final int vertexCount = keyframes[frame].length;
        // Output is unindexed: each triangle corner becomes eight floats, six blended keyframe
        // values then u and v, so one triangle takes 24 floats and three indices.
        final short[] newIndices = new short[triangleCount * 3];
        final float[] newKeyframes = new float[triangleCount * 8 * 3];
        
        int arrayIndex = 0;
        for(int i = 0; i < triangleCount; ++i)
        {
	        for(int j = 0; j < 3; ++j)
	        {
	        	final int groupIdx = indices[i * 6 + j];
	        	final int texCoordIdx = indices[i * 6 + j + 3];
	        	// A group index selects one six-float vertex in the keyframe rows.
	        	final int vertexIdx = groupIdx * 6;
	        	
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx, t);
				++arrayIndex;
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx + 1, t);
				++arrayIndex;
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx + 2, t);
				++arrayIndex;
				
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx + 3, t);
				++arrayIndex;
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx + 4, t);
				++arrayIndex;
				newKeyframes[arrayIndex] = interpolate(frame, vertexIdx + 5, t);
				++arrayIndex;
				
				newKeyframes[arrayIndex] = texCoords[texCoordIdx * 2];
				++arrayIndex;
				newKeyframes[arrayIndex] = texCoords[texCoordIdx * 2 + 1];
				++arrayIndex;
	        }
	        
	        final int idx = i * 3;
	        // Indices just number the expanded corners in order, so triangle 2 uses 6, 7 and 8.
	        newIndices[idx] = (short)idx;
	        newIndices[idx + 1] = (short)(idx + 1);
	        newIndices[idx + 2] = (short)(idx + 2);
        }
		
		// Both buffers are refilled on every call, which is how a new time reaches the next draw.
		uploadVertices(newKeyframes, newKeyframes.length);
		uploadIndices(newIndices, newIndices.length);
	}
	
	/**
	 * Allocates a fresh direct buffer on each call, sized from the array length; indexCount comes
	 * from the separate count argument.
	 */
	public void uploadIndices(final short[] indices, final int indicesCount)
	{
		final ByteBuffer drawOrderBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        drawOrderBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = drawOrderBuffer.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        indexCount = indicesCount;
	}
	
	public void setRenderer(final ShaderProgram shader)
	{
		renderer = shader;
	}
	
	public void drawWithDefaultMaterial()
	{
		drawWithMaterial(material);
	}
	
	/**
	 * Does nothing without both buffers and a renderer; a null material falls back to opaque white
	 * instead of material settings.
	 */
	public void drawWithMaterial(Material material)
	{
		if(vertexBuffer == null || indexBuffer == null) return;
		if(renderer == null) return;
		renderer.use();
		renderer.setProjectionMatrix(GameEngine.instance.getProjection());
		
		renderer.setInterleavedBuffer(vertexBuffer);
		
		if(material != null)
		{
			if(material.texture != null)
			{
				GlStateUtils.bindTextureObject(material.texture);
			}
			material.apply(renderer);
		}
		else
		{
			renderer.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}
}
