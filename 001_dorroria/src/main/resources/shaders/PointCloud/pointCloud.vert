#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
in vec4 a_color;
in vec3 a_normal;
in float a_pointId;
#include "Functions/rte.glsl"
out vec4 v_color;
float pointCloud_Id;

void main() {
    pointCloud_Id = a_pointId;
    v_color = a_color;
    gl_PointSize = 2.0;
    gl_Position = projectRelativeToEye(a_positionHigh, a_positionLow);
}
