#version 300 es
precision highp float;
uniform vec3 u_globeColor;
out vec4 o_fragColor;

void main() {
    o_fragColor = vec4(u_globeColor, 1.0);
}
