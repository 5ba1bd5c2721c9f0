precision mediump float;
uniform vec4 as_color;

void main()
{
	gl_FragColor = as_color;
}
