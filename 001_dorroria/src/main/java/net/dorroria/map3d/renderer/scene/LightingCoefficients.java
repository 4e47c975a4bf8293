package net.dorroria.map3d.renderer.scene;

import net.dorroria.map3d.core.math.vectors.Vector4d;

/**
 * Represents the lighting coefficients including diffuse reflection, specular reflection, ambient light,
 * and shininess.
 */
public class LightingCoefficients {

    /**
     * Values are stored as given, with no clamping or range checks.
     */
    private float diffuseIntensity;
    private float specularIntensity;
    private float ambientIntensity;
    private float shininess;

    LightingCoefficients(float diffuseIntensity, float specularIntensity, float ambientIntensity, float shininess) {
        this.diffuseIntensity = diffuseIntensity;
        this.specularIntensity = specularIntensity;
        this.ambientIntensity = ambientIntensity;
        this.shininess = shininess;
    }

    /**
     * @return the diffuse reflecton coefficient
     */
    public float getDiffuseIntensity() {
        return diffuseIntensity;
    }

    /**
     * Sets the diffuse reflection coefficient to the given diffusivity.
     *
     * @param diffusivity the diffuse reflection coefficient
     */
    public void setDiffuseIntensity(float diffusivity) {
        this.diffuseIntensity = diffusivity;
    }

    /**
     * @return the specular reflecton coefficient
     */
    public float getSpecularIntensity() {
        return specularIntensity;
    }

    /**
     * Sets the specular reflection coefficient to the given specularity.
     *
     * @param specularity the specular reflection coefficient
     */
    public void setSpecularIntensity(float specularity) {
        this.specularIntensity = specularity;
    }

    /**
     * @return the ambient reflecton coefficient
     */
    public float getAmbientIntensity() {
        return ambientIntensity;
    }

    /**
     * Sets the ambient reflection coefficient to the given ambience.
     *
     * @param ambience the ambient reflection coefficient
     */
    public void setAmbientIntensity(float ambience) {
        this.ambientIntensity = ambience;
    }

    /**
     * @return the shininess reflecton coefficient
     */
    public float getShininess() {
        return shininess;
    }

    /**
     * Sets the shininess reflection coefficient to the given shininess.
     *
     * @param shininess the shininess reflection coefficient
     */
    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    /**
     * @return the lighting coefficients in a 4d vector.
     */
    public Vector4d toVector4d() {
        // The component order is fixed: x diffuse, y specular, z ambient, w shininess. Any reader
        // of the vector by component depends on it.
        return new Vector4d(diffuseIntensity, specularIntensity, ambientIntensity, shininess);
    }

}
