#version 300 es
precision highp float;
uniform vec3 u_baseColor;
uniform float u_textureAlpha;
$TEXTURES$
in vec2 v_vertexTexCoord;
out vec4 o_fragColor;

// Blends one image over color. rectangle (west, south, east, north) is the part of the tile the
// image covers (all zero: the whole tile); translateAndScale maps tile coordinates to image
// coordinates (zero scale: the image is the tile).
vec4 blendTexture(vec4 color, sampler2D image, vec2 tileCoord, vec4 rectangle, vec4 translateAndScale) {
    if (rectangle != vec4(0.0) && (tileCoord.x < rectangle.x || tileCoord.x > rectangle.z
            || tileCoord.y < rectangle.y || tileCoord.y > rectangle.w)) {
        return color;
    }
    vec2 imageCoord = translateAndScale.zw == vec2(0.0) ? tileCoord : tileCoord * translateAndScale.zw + translateAndScale.xy;
    // image rows run from north to south
    vec4 value = texture(image, vec2(imageCoord.x, 1.0 - imageCoord.y));
    float alpha = value.a * u_textureAlpha;
    float outAlpha = mix(color.a, 1.0, alpha);
    vec3 outColor = outAlpha > 0.0 ? mix(color.rgb * color.a, value.rgb, alpha) / outAlpha : value.rgb;
    return vec4(outColor, outAlpha);
}

void main() {
    vec4 fragColor = vec4(u_baseColor, 0.0);
    $TEXTURE_CALCULATIONS$
    o_fragColor = fragColor;
}
