precision mediump float;
uniform vec4 u_Color;
varying float v_Light;

void main()
{
    gl_FragColor = vec4(u_Color.rgb * v_Light, u_Color.a);
}
