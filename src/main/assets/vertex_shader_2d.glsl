// 2D: textured quads with a premultiplied colour per vertex
uniform mat4 as_projectionMatrix;
uniform mat4 as_modelViewMatrix;
attribute vec3 as_vertexData;
attribute vec2 as_uvData;
attribute vec4 as_rgbaData;
varying vec2 uv;
varying vec4 color;

void main()
{
	uv = as_uvData;
	color = as_rgbaData;
	gl_Position = as_projectionMatrix * as_modelViewMatrix * vec4(as_vertexData, 1.0);
}
