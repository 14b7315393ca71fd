uniform mat4 u_MVPMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying float v_Light;
varying vec4 v_Color;

// Lighter towards the top of a model: a gradient along the height.
void main()
{
    v_Color = vec4(0.0);
    v_TexCoordinate = a_TexCoordinate;
    v_Light = clamp(0.6 + a_Position.y * 0.4, 0.4, 1.0);
    gl_Position = u_MVPMatrix * a_Position;
}
