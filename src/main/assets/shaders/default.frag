#ifdef GL_ES
precision mediump float;
#endif
varying float v_alpha;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

void main()
{
	vec4 color = texture2D(u_texture, v_texCoords);
	gl_FragColor = vec4(color.rgb, color.a * v_alpha);
}
