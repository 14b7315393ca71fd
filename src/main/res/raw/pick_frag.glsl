precision mediump float;
uniform vec4 u_Color;
varying vec4 v_Color;

// A program sets either the uniform colour or per-vertex colours; the other stays 0.
void main()
{
    gl_FragColor = u_Color + v_Color;
}
