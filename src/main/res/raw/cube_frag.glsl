precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_Color;
varying vec2 v_TexCoordinate;
varying float v_Light;

void main()
{
    vec4 texel = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = vec4(texel.rgb * u_Color.rgb * v_Light, texel.a * u_Color.a);
}
