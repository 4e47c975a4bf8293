#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
#include "Functions/rte.glsl"
out vec3 v_toPoint;

void main() {
    v_toPoint = positionRelativeToEye(a_positionHigh, a_positionLow);
    gl_Position = projectRelativeToEye(a_positionHigh, a_positionLow);
}
