#version 300 es
precision highp float;
uniform samplerCube u_cubemap;
in vec3 v_direction;
out vec4 o_fragColor;

void main() {
    o_fragColor = vec4(texture(u_cubemap, normalize(v_direction)).rgb, 1.0);
}
