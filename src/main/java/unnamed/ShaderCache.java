/*
 * Holds the 2D, 3D and 3D-selection shader programs as static singletons, each built on first
 * request from its pair of GLSL assets. reset drops all three references and rebuilds them at
 * once. It must therefore run where GL calls are valid, as must the first call to each getter.
 */
package unnamed;

public class ShaderCache {

	public static ShaderProgram shader2d;
	public static ShaderProgram shader3d;
    public static ShaderProgram shader3dSelection;

	public static ShaderProgram getShader2d() {
		if (shader2d != null)
			return shader2d;

		shader2d = new ShaderProgram();
		shader2d.loadShaders("vertex_shader_2d.glsl", "fragment_shader_2d.glsl");

        return shader2d;
	}

    public static ShaderProgram getShader3dSelection() {
        if (shader3dSelection != null)
            return shader3dSelection;

        shader3dSelection = new ShaderProgram();
        shader3dSelection.loadShaders("vertex_shader_3d_selection.glsl", "fragment_shader_3d_selection.glsl");

        return shader3dSelection;
    }

	public static ShaderProgram getShader3d() {
		if (shader3d != null)
			return shader3d;

		shader3d = new ShaderProgram();
		shader3d.loadShaders("vertex_shader_3d.glsl", "fragment_shader_3d.glsl");

        return shader3d;
	}

	public static void reset() {
		shader2d = null;
		shader3d = null;
        shader3dSelection = null;

        getShader2d();
        getShader3d();
        getShader3dSelection();
	}
}
