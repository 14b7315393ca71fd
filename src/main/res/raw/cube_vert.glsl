uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying float v_Light;

void main()
{
    v_TexCoordinate = a_TexCoordinate;
    v_Light = 1.0;
    gl_Position = u_MVPMatrix * a_Position;
}
