// Draws the noise texture as two layers of translucent fog drifting slowly with u_time.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_time;
uniform vec3 u_fogColorMultiplier;
uniform float u_fogAlpha;
uniform float u_zoomFactor;

// Mirrored repeat, so the drifting texture shows no seams.
vec2 mirror(vec2 uv) {
    return 1.0 - abs(mod(uv, 2.0) - 1.0);
}

void main() {
    vec2 uv = (v_texCoords - 0.5) * u_zoomFactor + 0.5;
    float near = texture2D(u_texture, mirror(uv + vec2(u_time * 0.010, u_time * 0.004))).r;
    float far = texture2D(u_texture, mirror(uv * 1.5 - vec2(u_time * 0.006, -u_time * 0.003))).r;
    float fog = (near + far) * 0.5;
    gl_FragColor = v_color * vec4(fog * u_fogColorMultiplier, fog * u_fogAlpha);
}
