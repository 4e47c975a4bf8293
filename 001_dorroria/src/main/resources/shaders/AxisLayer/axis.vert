#version 300 es
precision highp float;
in vec3 position;
in vec4 color;
uniform mat4 cslt_modelViewPerspectiveMatrix;
out vec4 v_color;

void main() {
    v_color = color;
    gl_Position = cslt_modelViewPerspectiveMatrix * vec4(position, 1.0);
}
