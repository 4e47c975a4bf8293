#version 300 es
precision highp float;
// x = camera distance, y = atmosphere radius, z = globe radius
uniform vec4 u_cameraAndRadiiAndDynamicAtmosphereColor;
uniform vec3 cslt_cameraEye;
in vec3 v_toPoint;
out vec4 o_fragColor;

void main() {
    float atmosphereRadius = u_cameraAndRadiiAndDynamicAtmosphereColor.y;
    float globeRadius = u_cameraAndRadiiAndDynamicAtmosphereColor.z;
    vec3 direction = normalize(v_toPoint);
    // closest approach of the view ray to the globe centre
    float t = max(-dot(cslt_cameraEye, direction), 0.0);
    float closest = length(cslt_cameraEye + direction * t);
    if (closest < globeRadius) {
        discard;
    }
    float height = clamp((closest - globeRadius) / (atmosphereRadius - globeRadius), 0.0, 1.0);
    float alpha = pow(1.0 - height, 3.0) * 0.85;
    o_fragColor = vec4(mix(vec3(0.55, 0.75, 1.0), vec3(0.1, 0.3, 0.9), height), alpha);
}
