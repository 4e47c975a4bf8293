#version 300 es
precision highp float;
in vec3 a_positionHigh;
in vec3 a_positionLow;
in vec2 a_texCoord;
#include "Functions/rte.glsl"
uniform float cslt_perspectiveFarPlaneDistance;
uniform float cslt_logarithmicDepthConstant;
#include "Functions/logarithmicDepthBuffer.glsl"
out vec2 v_vertexTexCoord;

void main() {
    v_vertexTexCoord = a_texCoord;
    gl_Position = applyLogarithmicDepth(projectRelativeToEye(a_positionHigh, a_positionLow),
            cslt_logarithmicDepthConstant, cslt_perspectiveFarPlaneDistance);
}
