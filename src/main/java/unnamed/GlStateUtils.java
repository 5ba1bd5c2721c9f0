/*
 * Static wrappers around GLES20 state and draw calls, plus shared static winding, cull and
 * lighting values that other code reads or changes; each call acts on whatever GL context is
 * current on the calling thread, so they belong on the render thread.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.ShortBuffer;

public class GlStateUtils {
    /**
     * These are plain values; nothing in this class applies them to GL by itself.
     */
    public static int tunnelFrontFace = GLES20.GL_CW;
    public static int spriteFrontFace = GLES20.GL_CCW;
    public static int cullMode = GLES20.GL_BACK;
    /**
     * Four-element arrays held by final references, so callers fill them in place rather than
     * replacing them.
     */
    public static final float[] ambientLight = new float[4];
    public static final float[] diffuseLight = new float[4];
    public static final float[] specularLight = new float[4];
    public static final float[] lightPosition = new float[3];

    /**
     * Maps an engine texture handle to a GL texture name through the engine singleton, so
     * GameEngine.instance must be set before this is called.
     */
    public static void bindTexture(int textureHandle) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GameEngine.instance.getTextureId(textureHandle));
    }

    public static void bindTextureObject(ModelTexture texture) {
        // Textures not yet loaded are skipped, leaving the previous binding in place; glIds[0] is
        // used as the GL name.
        if (!texture.loaded) return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glIds[0]);
    }

    public static void disableTexture2D() {
        GLES20.glDisable(GLES20.GL_ALPHA);
    }


    public static void disableBlend() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public static void disableCullFace() {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }


    /**
     * Counts triangles, not vertices: drawTriangles(4) draws 12 consecutive vertices from the
     * currently set attribute arrays.
     */
    public static void drawTriangles(int triangleCount) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangleCount * 3);
    }

    /**
     * indexCount is a count of indices, so a mesh of 4 triangles needs 12; the buffer holds 16-bit
     * unsigned indices.
     */
    public static void drawIndexedTriangles(int indexCount, ShortBuffer indices) {
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
    }


    public static void enableTexture2D() {
        GLES20.glEnable(GLES20.GL_ALPHA);
    }

    public static void enableBlend() {
        GLES20.glEnable(GLES20.GL_BLEND);
    }

    public static void enableCullFace() {
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    public static void enableDepthTest() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public static void enableTexture() {
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
    }


    public static void setCullFace(int value) {
        GLES20.glCullFace(value);
    }

    public static void setDepthMask(boolean flag) {
        GLES20.glDepthMask(flag);
    }


    public static void setFrontFace(int value) {
        GLES20.glFrontFace(value);
    }
}
