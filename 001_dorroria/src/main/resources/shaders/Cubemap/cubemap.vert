#version 300 es
precision highp float;
in vec3 a_position;
uniform mat4 u_worldTrans;
out vec3 v_direction;

void main() {
    v_direction = (u_worldTrans * vec4(a_position, 1.0)).xyz;
    gl_Position = vec4(a_position.xy, 0.99999, 1.0);
}
