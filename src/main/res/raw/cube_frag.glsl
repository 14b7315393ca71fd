precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_Color;
varying vec2 v_TexCoordinate;
varying float v_Light;
varying vec4 v_Color;

// A program sets either the uniform colour or per-vertex colours; the other stays 0.
void main()
{
    vec4 texel = texture2D(u_Texture, v_TexCoordinate);
    vec4 tint = u_Color + v_Color;
    gl_FragColor = vec4(texel.rgb * tint.rgb * v_Light, texel.a * tint.a);
}
