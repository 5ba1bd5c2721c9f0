/*
 * Wraps 16 floats that start as identity; each operation updates them in place through the
 * platform matrix helpers, and set copies values in rather than keeping the source array.
 */
package unnamed;

/**
 * A 4x4 column-major matrix, computed by android.opengl.Matrix.
 */
public class Matrix
{
	/**
	 * Shared and mutable: flush passes it as the model-view matrix, so changing its values would
	 * affect every later 2D draw.
	 */
	public static final Matrix IDENTITY = new Matrix();

	public final float[] values = new float[16];

	public Matrix()
	{
		android.opengl.Matrix.setIdentityM(values, 0);
	}

	public Matrix copy()
	{
		Matrix copy = new Matrix();
		copy.set(this);
		return copy;
	}

	public void set(Matrix matrix)
	{
		set(matrix.values);
	}

	public void set(float[] matrix)
	{
		// Copies exactly 16 floats; a shorter array throws.
		System.arraycopy(matrix, 0, values, 0, 16);
	}

	public void translate(float x, float y, float z)
	{
		android.opengl.Matrix.translateM(values, 0, x, y, z);
	}

	public void scale(float x, float y, float z)
	{
		android.opengl.Matrix.scaleM(values, 0, x, y, z);
	}

	public void rotate(float angle, float x, float y, float z)
	{
		android.opengl.Matrix.rotateM(values, 0, angle, x, y, z);
	}

	/**
	 * A singular matrix is left as it is and false is returned.
	 */
	public boolean invert()
	{
		float[] inverse = new float[16];
		// invertM writes into a scratch array, so values stay untouched when the matrix is
		// singular.
		boolean invertible = android.opengl.Matrix.invertM(inverse, 0, values, 0);
		if (invertible)
			set(inverse);
		return invertible;
	}

	public void transpose()
	{
		float[] transposed = new float[16];
		android.opengl.Matrix.transposeM(transposed, 0, values, 0);
		set(transposed);
	}
}
