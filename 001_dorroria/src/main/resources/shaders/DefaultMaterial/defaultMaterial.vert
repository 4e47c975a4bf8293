#version 300 es
precision highp float;
in vec3 a_position;
in vec2 a_texCoord0;
in float a_batchId;
uniform mat4 cslt_modelViewPerspectiveMatrix;
out vec2 v_texCoord0;

void main() {
    v_texCoord0 = a_texCoord0;
    gl_Position = cslt_modelViewPerspectiveMatrix * vec4(a_position, 1.0);
}
