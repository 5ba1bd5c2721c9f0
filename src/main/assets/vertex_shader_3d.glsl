// 3D: textured models in their material colour, lit when as_useLighting is set
uniform mat4 as_projectionMatrix;
uniform mat4 as_modelViewMatrix;
uniform mat4 as_normalMatrix;
uniform bool as_useLighting;
uniform vec3 as_lightPos;
uniform vec4 as_lightAmbient;
uniform vec4 as_lightDiffuse;
uniform vec4 as_materialAmbient;
uniform vec4 as_materialDiffuse;
uniform vec4 as_materialEmission;
attribute vec3 as_vertexData;
attribute vec2 as_uvData;
attribute vec3 as_normalData;
varying vec2 uv;
varying vec4 light;

void main()
{
	vec4 position = as_modelViewMatrix * vec4(as_vertexData, 1.0);
	uv = as_uvData;
	light = vec4(1.0);
	if (as_useLighting)
	{
		vec3 normal = normalize((as_normalMatrix * vec4(as_normalData, 0.0)).xyz);
		float diffuse = max(dot(normal, normalize(as_lightPos - position.xyz)), 0.0);
		light = as_materialEmission + as_materialAmbient * as_lightAmbient + as_materialDiffuse * as_lightDiffuse * diffuse;
		light.a = as_materialDiffuse.a;
	}
	gl_Position = as_projectionMatrix * position;
}
