// Logarithmic depth: spreads depth precision evenly over near..far (C is the depth constant).
vec4 applyLogarithmicDepth(vec4 position, float logDepthConstant, float farPlaneDistance) {
    position.z = (2.0 * log(logDepthConstant * position.w + 1.0) / log(logDepthConstant * farPlaneDistance + 1.0) - 1.0) * position.w;
    return position;
}
