precision mediump float;
uniform sampler2D as_texture;
uniform vec4 as_color;
varying vec2 uv;
varying vec4 light;

void main()
{
	gl_FragColor = texture2D(as_texture, uv) * as_color * light;
}
