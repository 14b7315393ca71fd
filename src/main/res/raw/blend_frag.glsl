precision mediump float;
uniform sampler2D u_texture1;
uniform sampler2D u_texture2;
uniform vec2 u_pixelSize;

// Adds the glow texture onto the scene texture, both read at this fragment's screen position.
void main()
{
    vec2 coord = gl_FragCoord.xy * u_pixelSize;
    gl_FragColor = clamp(texture2D(u_texture1, coord) + texture2D(u_texture2, coord), 0.0, 1.0);
}
