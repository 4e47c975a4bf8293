#version 300 es
precision highp float;
uniform sampler2D globeTexture;
in vec3 v_position;
out vec4 o_fragColor;

// Equirectangular lookup by the direction from the centre (geocentric latitude).
void main() {
    vec3 n = normalize(v_position);
    float longitude = atan(n.y, n.x);
    float latitude = asin(clamp(n.z, -1.0, 1.0));
    vec2 uv = vec2(longitude / 6.283185307179586 + 0.5, 0.5 - latitude / 3.141592653589793);
    o_fragColor = vec4(texture(globeTexture, uv).rgb, 1.0);
}
