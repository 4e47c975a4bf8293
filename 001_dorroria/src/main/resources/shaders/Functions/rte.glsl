// Relative-to-eye position: the double-precision position and eye, each split into high and low
// floats, are subtracted part by part so that large ECEF coordinates keep their precision.
uniform vec3 cslt_cameraEyeHigh;
uniform vec3 cslt_cameraEyeLow;
uniform mat4 cslt_modelViewPerspectiveMatrixRTE;

vec3 positionRelativeToEye(vec3 positionHigh, vec3 positionLow) {
    vec3 highDifference = positionHigh - cslt_cameraEyeHigh;
    vec3 lowDifference = positionLow - cslt_cameraEyeLow;
    return highDifference + lowDifference;
}

vec4 projectRelativeToEye(vec3 positionHigh, vec3 positionLow) {
    return cslt_modelViewPerspectiveMatrixRTE * vec4(positionRelativeToEye(positionHigh, positionLow), 1.0);
}
