float czm_getLambertDiffuse(vec3 lightDirectionEC, vec3 normalEC) {
    return max(dot(lightDirectionEC, normalEC), 0.0);
}
