package unnamed;

/**
 * The surface of a model: its texture and colours. A disabled material draws its texture in
 * plain white, without the material colours.
 */
public class Material
{
	public boolean enabled = true;
	public boolean textured;
	public ModelTexture texture;

	public float[] ambient = { 0.2f, 0.2f, 0.2f, 1 };
	public float[] diffuse = { 0.8f, 0.8f, 0.8f, 1 };
	public float[] specular = { 0, 0, 0, 1 };
	public float[] emission = { 0, 0, 0, 1 };
	public float shininess = 1;

	public void setTexture(String name)
	{
		texture = new ModelTexture(name);
	}

	public void apply(ShaderProgram shader)
	{
		shader.setColor(1, 1, 1, 1);
		if (!enabled)
			return;

		shader.setMaterialAmbient(ambient);
		shader.setMaterialDiffuse(diffuse);
		shader.setMaterialSpecular(specular);
		shader.setMaterialEmission(emission);
		shader.setMaterialShininess(shininess);
	}
}
