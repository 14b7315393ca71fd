// The array size below is replaced by the number of instances when the program is built.
uniform mat4 ua_MVPMatrix[INSTANCE_COUNT];
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying float v_Light;
varying vec4 v_Color;

// a_Position.w holds the instance index; each instance has its own matrix.
void main()
{
    v_Color = vec4(0.0);
    v_TexCoordinate = a_TexCoordinate;
    v_Light = 1.0;
    gl_Position = ua_MVPMatrix[int(a_Position.w)] * vec4(a_Position.xyz, 1.0);
}
