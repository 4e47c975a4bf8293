#version 300 es
precision highp float;
uniform sampler2D u_texture;
in vec4 v_color;
in vec2 v_texCoords;
out vec4 o_fragColor;

void main() {
    o_fragColor = v_color * texture(u_texture, v_texCoords);
}
