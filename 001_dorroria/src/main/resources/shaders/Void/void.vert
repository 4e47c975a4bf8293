#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
#include "Functions/rte.glsl"

void main() {
    gl_Position = projectRelativeToEye(a_positionHigh, a_positionLow);
}
