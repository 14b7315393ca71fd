precision mediump float;
uniform sampler2D u_texture;
uniform vec2 u_pixelSize;
uniform float u_isVertical;
varying vec2 v_TexCoordinate;

// Five-tap blur along one axis.
void main()
{
    vec2 step = (u_isVertical > 0.5) ? vec2(0.0, u_pixelSize.y) : vec2(u_pixelSize.x, 0.0);
    vec4 sum = texture2D(u_texture, v_TexCoordinate) * 0.4;
    sum += texture2D(u_texture, v_TexCoordinate - step) * 0.2;
    sum += texture2D(u_texture, v_TexCoordinate + step) * 0.2;
    sum += texture2D(u_texture, v_TexCoordinate - 2.0 * step) * 0.1;
    sum += texture2D(u_texture, v_TexCoordinate + 2.0 * step) * 0.1;
    gl_FragColor = sum;
}
