uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
varying vec4 v_Color;

void main()
{
    v_Color = vec4(0.0);
    gl_PointSize = 4.0;
    gl_Position = u_MVPMatrix * a_Position;
}
