precision mediump float;
uniform sampler2D u_texture;
uniform vec2 u_pixelSize;

// Keeps only the bright parts of the scene, the source of the glow.
void main()
{
    vec4 color = texture2D(u_texture, gl_FragCoord.xy * u_pixelSize);
    float brightness = max(color.r, max(color.g, color.b));
    gl_FragColor = brightness > 0.7 ? color : vec4(0.0, 0.0, 0.0, color.a);
}
