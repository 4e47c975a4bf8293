#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
#include "Functions/rte.glsl"
uniform float cslt_perspectiveFarPlaneDistance;
uniform float cslt_logarithmicDepthConstant;
#include "Functions/logarithmicDepthBuffer.glsl"
out vec3 v_position;

void main() {
    v_position = a_positionHigh + a_positionLow;
    gl_Position = applyLogarithmicDepth(projectRelativeToEye(a_positionHigh, a_positionLow),
            cslt_logarithmicDepthConstant, cslt_perspectiveFarPlaneDistance);
}
