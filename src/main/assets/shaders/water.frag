#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_texture_displacement;
uniform float timedelta;

// The displacement map's red and green, centred on grey, shift the water texture as time turns.
void main()
{
	vec2 displ = texture2D(u_texture_displacement, v_texCoords).rg - 0.5;
	vec2 shift = displ * 0.05 * sin(timedelta) + vec2(0.0, 0.01 * sin(timedelta + v_texCoords.x * 6.28));
	gl_FragColor = texture2D(u_texture, v_texCoords + shift);
}
