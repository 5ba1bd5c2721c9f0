/*
 * Builds one GLSL program from a vertex asset and a fragment asset, then uploads uniforms and
 * vertex attributes to it. loadShaders reads both sources and passes them to compileAndLink. That
 * compiles each shader, links them with fixed attribute slots (0 position, 1 uv, 2 normal, 3
 * rgba), makes the program current and caches its uniform locations. The setters write to
 * whichever program is current, so use() must come before drawing with this one. A uniform the
 * shader lacks gets location -1, and GL ignores uploads to it, so one class serves shaders with
 * and without lighting or normals.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ShaderProgram {
	public String vertexShaderName = "";
	public String fragmentShaderName = "";

	/**
	 * -1 means not created yet; after a failed link, program is 0, and use() skips both values.
	 */
	public int vertexShader = -1;
	public int fragmentShader = -1;
	public int program = -1;

	/**
	 * Uniform locations filled in by cacheLocations; each one stays -1 when the shader does not
	 * declare that uniform.
	 */
	public int colorLocation = -1;
	public int modelViewLocation = -1;
	public int normalLocation = -1;
	public int projectionLocation = -1;
    public int textureCoordLocation = -1;
    public int useLightingLocation = -1;

	public int materialAmbientLocation = -1;
    public int materialDiffuseLocation = -1;
    public int materialSpecularLocation = -1;
    public int materialEmissionLocation = -1;
    public int shininessLocation = -1;

	public int lightPosLocation = -1;
    public int lightAmbientLocation = -1;
    public int lightDiffuseLocation = -1;
    public int lightSpecularLocation = -1;

    /**
     * Scratch matrix reused for every normal-matrix computation, so no matrix is allocated per
     * draw.
     */
    public final Matrix normalMatrix = new Matrix();

	public void setColor(float r, float g, float b, float a) {
		GLES20.glUniform4f(colorLocation, r, g, b, a);
	}

	public void setModelViewMatrix(Matrix matrix) {
		applyModelViewMatrix(matrix.values);
	}

	/**
	 * The normal matrix is the inverse transpose of the model-view matrix. It is computed in the
	 * normalMatrix field only when the shader declares as_normalMatrix.
	 */
	public void applyModelViewMatrix(float[] mat) {
		GLES20.glUniformMatrix4fv(modelViewLocation, 1, false, mat, 0);

		if (normalLocation != -1) {
			normalMatrix.set(mat);
			normalMatrix.invert();
			normalMatrix.transpose();
			GLES20.glUniformMatrix4fv(normalLocation, 1, false, normalMatrix.values, 0);
		}
	}

	public void setProjectionMatrix(Matrix matrix) {
		setProjectionMatrix(matrix.values);
	}

	public void setProjectionMatrix(float[] mat) {
        GLES20.glUniformMatrix4fv(projectionLocation, 1, false, mat, 0);
    }

	public void setTextureCoordinates(float x1, float y1, float x2, float y2) {
		GLES20.glUniform4f(textureCoordLocation, x1, y1, x2, y2);
	}

    public void setFloat(int loc, float value) {
        GLES20.glUniform1f(loc, value);
    }

    public void setVec4(int loc, float x, float y, float z, float w) {
        GLES20.glUniform4f(loc, x, y, z, w);
    }

    /**
     * Turning lighting on also pushes the current light position and colors from GlStateUtils, so
     * changes there reach this shader the next time lighting is enabled.
     */
    public void setUseLighting(boolean use) {
        if (use) {
            GLES20.glUniform1i(useLightingLocation, 1);
            setLightPosition(GlStateUtils.lightPosition[0], GlStateUtils.lightPosition[1], GlStateUtils.lightPosition[2]);

            setLightAmbient(GlStateUtils.ambientLight[0], GlStateUtils.ambientLight[1], GlStateUtils.ambientLight[2]);
            setLightDiffuse(GlStateUtils.diffuseLight[0], GlStateUtils.diffuseLight[1], GlStateUtils.diffuseLight[2]);
            setLightSpecular(GlStateUtils.specularLight[0], GlStateUtils.specularLight[1], GlStateUtils.specularLight[2]);
        } else {
            GLES20.glUniform1i(useLightingLocation, 0);
        }
    }

	/**
	 * Disables the position, uv and rgba slots set up by the buffer methods.
	 */
	public void disableVertexAttribs() {
		GLES20.glDisableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(3);
	}

	public void use() {
		// Skips a program that was never linked (-1) or that failed to link (0).
		if (program <= 0)
			return;
		GLES20.glUseProgram(program);
	}

	/**
	 * These bindings take effect only at the next link, which is why linkProgram calls this before
	 * glLinkProgram. Uv uses slot 1 and normal uses slot 2, whatever order the calls come in.
	 */
	public final void bindAttribLocations() {
		GLES20.glBindAttribLocation(program, 0, "as_vertexData");
		GLES20.glBindAttribLocation(program, 1, "as_uvData");
        GLES20.glBindAttribLocation(program, 3, "as_rgbaData");
		GLES20.glBindAttribLocation(program, 2, "as_normalData");
	}

    // interleaved position, normal and uv (3, 3 and 2 floats)
    public void enableInterleavedAttribs() {
        // Uses offsets into the bound buffer object: a 32-byte stride is 8 floats, with the normal
        // at byte 12 (after 3 position floats) and the uv at byte 24 (after 6 floats).
        GLES20.glVertexAttribPointer(0, 3,
                GLES20.GL_FLOAT, false,
                32, 0);
        GLES20.glEnableVertexAttribArray(0);

        GLES20.glVertexAttribPointer(2, 3,
                GLES20.GL_FLOAT, false,
                32, 12);
        GLES20.glEnableVertexAttribArray(2);

        GLES20.glVertexAttribPointer(1, 2,
                GLES20.GL_FLOAT, false,
                32, 24);
        GLES20.glEnableVertexAttribArray(1);
    }

    /**
     * Client-side form of the same 8-float layout. Buffer positions count floats, so positions 0,
     * 3 and 6 match byte offsets 0, 12 and 24. The buffer's position is left at 6 afterwards.
     */
    public void setInterleavedBuffer(FloatBuffer buffer) {
        ((Buffer) buffer).position(0);
        GLES20.glVertexAttribPointer(0, 3,
                GLES20.GL_FLOAT, false,
                32, buffer);
        GLES20.glEnableVertexAttribArray(0);

        ((Buffer) buffer).position(3);
        GLES20.glVertexAttribPointer(2, 3,
                GLES20.GL_FLOAT, false,
                32, buffer);
        GLES20.glEnableVertexAttribArray(2);

        ((Buffer) buffer).position(3+3);
        GLES20.glVertexAttribPointer(1, 2,
                GLES20.GL_FLOAT, false,
                32, buffer);
        GLES20.glEnableVertexAttribArray(1);
    }

    /**
     * Nine floats per vertex, 36 bytes: 3 position floats, 2 uv floats from float 3, and 4 rgba
     * floats from float 5 in slot 3; no normal is set.
     */
    public void setInterleavedBuffer36(FloatBuffer buffer) {
        ((Buffer) buffer).position(0);
        GLES20.glVertexAttribPointer(0, 3,
                GLES20.GL_FLOAT, false,
                36, buffer);
        GLES20.glEnableVertexAttribArray(0);

        ((Buffer) buffer).position(3);
        GLES20.glVertexAttribPointer(1, 2,
                GLES20.GL_FLOAT, false,
                36, buffer);
        GLES20.glEnableVertexAttribArray(1);

        ((Buffer) buffer).position(3+2);
        GLES20.glVertexAttribPointer(3, 4,
                GLES20.GL_FLOAT, false,
                36, buffer);
        GLES20.glEnableVertexAttribArray(3);
    }

    /**
     * Tightly packed streams, both read from their start: 3 floats (12 bytes) per position and 2
     * floats (8 bytes) per uv.
     */
    public void setSeparateBuffers(FloatBuffer vertexBuffer, FloatBuffer uvBuffer) {
        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(0, 3,
                GLES20.GL_FLOAT, false,
                12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(0);

        ((Buffer) uvBuffer).position(0);
        GLES20.glVertexAttribPointer(1, 2,
                GLES20.GL_FLOAT, false,
                8, uvBuffer);
        GLES20.glEnableVertexAttribArray(1);
    }

	public int getAttribLocation(String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	public int getUniformLocation(String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	/**
	 * Returns -1 for empty source without touching GL; otherwise it returns a shader handle. A
	 * failed create or compile deletes the shader and throws an exception carrying the info log
	 * and the file name chosen by shaderType.
	 */
	public final int compileShader(int shaderType, String sourceCode) {

		if (sourceCode.length() == 0) {
			GameEngine.logWarning("ASShader", "Empty shader");
			return -1;
		}

		int shader = GLES20.glCreateShader(shaderType);
		String where = "Error creating shader.\n";
		if (shader != 0) {
			GLES20.glShaderSource(shader, sourceCode);
			GLES20.glCompileShader(shader);

			// Get the compilation status.
			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) {
				String file = fragmentShaderName;
				String type = "fragment";
				if (shaderType == GLES20.GL_VERTEX_SHADER) {
					file = vertexShaderName;
					type = "vertex";
				}
				where = "Error compiling " + type + " shader (File: " + file + ")\n--------------\n" + GLES20.glGetShaderInfoLog(shader) + "\n--------------\n";
				GameEngine.logWarning("ASShader", where);
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}

		if (shader == 0) {
			throw new RuntimeException(where);
		}

		return shader;
	}

	/**
	 * Runs with this program current, as compileAndLink arranges, because these uniform writes
	 * apply to the current program. Defaults are a white color, a light at (0, 10, 0) with white
	 * ambient, diffuse and specular, and the texture sampler on unit 0. The attribute lookups only
	 * log which slots the shader uses.
	 */
	public final void cacheLocations() {
		colorLocation = getUniformLocation("as_color");
		setColor(1, 1, 1, 1);
		modelViewLocation = getUniformLocation("as_modelViewMatrix");
		normalLocation = getUniformLocation("as_normalMatrix");
		projectionLocation = getUniformLocation("as_projectionMatrix");
        textureCoordLocation = getUniformLocation("as_textureCoordinates");

        useLightingLocation = getUniformLocation("as_useLighting");

        materialAmbientLocation = getUniformLocation("as_materialAmbient");
        materialDiffuseLocation = getUniformLocation("as_materialDiffuse");
        materialSpecularLocation = getUniformLocation("as_materialSpecular");
        materialEmissionLocation = getUniformLocation("as_materialEmission");
        shininessLocation = getUniformLocation("as_materialShininess");

        lightPosLocation = getUniformLocation("as_lightPos");
        lightAmbientLocation = getUniformLocation("as_lightAmbient");
        lightDiffuseLocation = getUniformLocation("as_lightDiffuse");
        lightSpecularLocation = getUniformLocation("as_lightSpecular");

        setLightPosition(0, 10, 0);
        setLightAmbient(1, 1, 1);
        setLightDiffuse(1, 1, 1);
        setLightSpecular(1, 1, 1);

        int textureLocation = getUniformLocation("as_texture");
        GLES20.glUniform1i(textureLocation, 0);

		int vertexDataLocation = getAttribLocation("as_vertexData");
		if (vertexDataLocation == 0)
			GameEngine.logInfo("ASShader", "Shader use vertex data");

		int uvDataLocation = getAttribLocation("as_uvData");
		if (uvDataLocation == 1)
			GameEngine.logInfo("ASShader", "Shader use uv data");

        int normalDataLocation = getAttribLocation("as_normalData");
        if (normalDataLocation == 2)
            GameEngine.logInfo("ASShader", "Shader use normal data");

        int rgbaDataLocation = getAttribLocation("as_rgbaData");
        if (rgbaDataLocation == 3)
            GameEngine.logInfo("ASShader", "Shader use rgba data");
	}

	/**
	 * Attaches both compiled shaders and binds the attribute slots before linking. If the link
	 * fails, the program is deleted, program is set to 0 and a RuntimeException carries both file
	 * names and the link log.
	 */
	public final void linkProgram() {
		program = GLES20.glCreateProgram();

		String where = "Error creating program.\n" + "Files: " + vertexShaderName + ", " + fragmentShaderName + "\n";
		if (program != 0) {

			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);

			bindAttribLocations();
			GLES20.glLinkProgram(program);

			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

			if (linkStatus[0] == 0) {
				where += "--------------\n" + GLES20.glGetProgramInfoLog(program) + "\n--------------\n";
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}

		if (program == 0)
			throw new RuntimeException(where);
	}

	/**
	 * The helpers throw on compile or link errors, which are logged here. Any shader already
	 * compiled is then deleted, and the method returns before use and cacheLocations, so no
	 * locations are cached. Empty source makes compileShader return -1, which stops the method
	 * before linking.
	 */
	public void compileAndLink(String vertexSourceCode, String fragmentSourceCode) {

		try {
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSourceCode);
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSourceCode);

			if (vertexShader == -1 || fragmentShader == -1)
				return;

			linkProgram();
		}
		catch (Exception e) {
			GameEngine.logException(e);
			// Shaders compiled before the failure are released.
			if (vertexShader > 0)
				GLES20.glDeleteShader(vertexShader);
			if (fragmentShader > 0)
				GLES20.glDeleteShader(fragmentShader);
			return;
		}

		use();
		cacheLocations();
	}

	public void loadShaders(String vs, String fs) {

		// The names are stored first so that compile and link errors can name the failing file.
		vertexShaderName = vs;
		fragmentShaderName = fs;

		GameEngine.logInfo("ASShader", "Load fragment shader:" + fs + " & vertex shader:" + vs);

		String v = GameEngine.instance.loadAsset(vs);
		String f = GameEngine.instance.loadAsset(fs);

		compileAndLink(v, f);
	}

    public void setMaterialAmbient(float[] val) {
        GLES20.glUniform4fv(materialAmbientLocation, 1, val, 0);
    }

    public void setMaterialDiffuse(float[] val) {
        GLES20.glUniform4fv(materialDiffuseLocation, 1, val, 0);
    }

    public void setMaterialSpecular(float[] val) {
        GLES20.glUniform4fv(materialSpecularLocation, 1, val, 0);
    }

    public void setMaterialEmission(float[] val) {
        GLES20.glUniform4fv(materialEmissionLocation, 1, val, 0);
    }

    /**
     * Non-positive shininess is sent as 1, so 0 and -5 both upload 1.
     */
    public void setMaterialShininess(float val) {
        if (val <= 0)
            val = 1;
        GLES20.glUniform1f(shininessLocation, val);
    }

    public void setLightPosition(float x, float y, float z) {
        GLES20.glUniform3f(lightPosLocation, x, y, z);
    }

    /**
     * Light colors are sent as a vec4 with alpha fixed at 1.
     */
    public void setLightAmbient(float r, float g, float b) {
        GLES20.glUniform4f(lightAmbientLocation, r, g, b, 1);
    }

    public void setLightDiffuse(float r, float g, float b) {
        GLES20.glUniform4f(lightDiffuseLocation, r, g, b, 1);
    }

    public void setLightSpecular(float r, float g, float b) {
        GLES20.glUniform4f(lightSpecularLocation, r, g, b, 1);
    }
}
