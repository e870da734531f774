attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoords;
uniform mat4 u_worldView;
varying float v_alpha;
varying vec2 v_texCoords;

// Only the colour's alpha is used: the blob fades with it, while meshes without colours get the
// default attribute value, whose alpha is 1.
void main()
{
	v_alpha = a_color.a;
	v_texCoords = a_texCoords;
	gl_Position = u_worldView * a_position;
}
