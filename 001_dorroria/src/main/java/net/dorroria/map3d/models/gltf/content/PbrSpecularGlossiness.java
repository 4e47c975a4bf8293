/*
 * Holds the diffuse, specular and glossiness factors and the optional textures of a
 * specular-glossiness material, starting from fixed defaults that the setters overwrite.
 */
package net.dorroria.map3d.models.gltf.content;

public class PbrSpecularGlossiness {
    /**
     * Four components, {1.0, 0.0, 0.0, 1.0} until set; the setter stores the caller's array itself
     * rather than a copy.
     */
    private double[] diffuseFactor = {1.0, 0.0, 0.0, 1.0};
    /**
     * Three components, unlike the four of diffuseFactor.
     */
    private double[] specularFactor = {1.0, 1.0, 1.0};
    private double glossinessFactor = 1.0;

    /**
     * Null means no texture; the getters return null until a setter supplies one.
     */
    private TextureInfo diffuseTexture = null;
    private TextureInfo specularGlossinessTexture = null;

    public double[] getDiffuseFactor() {
        return diffuseFactor;
    }

    public void setDiffuseFactor(double[] diffuseFactor) {
        this.diffuseFactor = diffuseFactor;
    }

    public double[] getSpecularFactor() {
        return specularFactor;
    }

    public void setSpecularFactor(double[] specularFactor) {
        this.specularFactor = specularFactor;
    }

    public double getGlossinessFactor() {
        return glossinessFactor;
    }

    public void setGlossinessFactor(double glossinessFactor) {
        this.glossinessFactor = glossinessFactor;
    }

    public TextureInfo getDiffuseTexture() {
        return diffuseTexture;
    }

    public void setDiffuseTexture(TextureInfo diffuseTexture) {
        this.diffuseTexture = diffuseTexture;
    }

    public TextureInfo getSpecularGlossinessTexture() {
        return specularGlossinessTexture;
    }

    public void setSpecularGlossinessTexture(TextureInfo specularGlossinessTexture) {
        this.specularGlossinessTexture = specularGlossinessTexture;
    }
}
