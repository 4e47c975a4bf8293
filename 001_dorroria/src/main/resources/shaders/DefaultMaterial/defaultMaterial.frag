#version 300 es
precision highp float;
out vec4 o_fragColor;

void main() {
    o_fragColor = vec4(0.8, 0.8, 0.8, 1.0);
}
