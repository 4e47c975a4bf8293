#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
in vec4 a_color;
in float a_lineId;
#include "Functions/rte.glsl"
out vec4 v_color;
float line_Id;

void main() {
    line_Id = a_lineId;
    v_color = a_color;
    gl_Position = projectRelativeToEye(a_positionHigh, a_positionLow);
}
