#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
in vec4 a_color;
#include "Functions/rte.glsl"
uniform float cslt_perspectiveFarPlaneDistance;
uniform float cslt_logarithmicDepthConstant;
#include "Functions/logarithmicDepthBuffer.glsl"
out vec4 v_color;

void main() {
    v_color = a_color;
    gl_PointSize = 6.0;
    gl_Position = applyLogarithmicDepth(projectRelativeToEye(a_positionHigh, a_positionLow),
            cslt_logarithmicDepthConstant, cslt_perspectiveFarPlaneDistance);
}
