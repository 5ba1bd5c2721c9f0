precision mediump float;
uniform sampler2D as_texture;
varying vec2 uv;
varying vec4 color;

void main()
{
	gl_FragColor = texture2D(as_texture, uv) * color;
}
