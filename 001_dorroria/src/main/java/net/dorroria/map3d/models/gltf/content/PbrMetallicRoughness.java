/*
 * Holds the colour, metallic and roughness factors and the optional textures of a
 * metallic-roughness material, starting from fixed defaults that the setters overwrite.
 */
package net.dorroria.map3d.models.gltf.content;

public class PbrMetallicRoughness {

    /**
     * Four components, {1.0, 0.0, 0.0, 1.0} until set; the setter stores the caller's array
     * itself, so later edits to that array show through.
     */
    private double[] baseColorFactor = {1.0, 0.0, 0.0, 1.0};
    /**
     * Both factors read 1.0 whenever the material leaves them unset.
     */
    private double metallicaFactor = 1.0;
    private double roughnessFactor = 1.0;
    /**
     * Null means no texture; the getters return null until a setter supplies one.
     */
    private TextureInfo baseColorTexture = null;
    private TextureInfo metallicRoughnessTexture = null;

    public double[] getBaseColorFactor() {
        return baseColorFactor;
    }

    public void setBaseColorFactor(double[] baseColorFactor) {
        this.baseColorFactor = baseColorFactor;
    }

    public double getMetallicaFactor() {
        return metallicaFactor;
    }

    public void setMetallicaFactor(double metallicaFactor) {
        this.metallicaFactor = metallicaFactor;
    }

    public double getRoughnessFactor() {
        return roughnessFactor;
    }

    public void setRoughnessFactor(double roughnessFactor) {
        this.roughnessFactor = roughnessFactor;
    }

    public TextureInfo getBaseColorTexture() {
        return baseColorTexture;
    }

    public void setBaseColorTexture(TextureInfo baseColorTexture) {
        this.baseColorTexture = baseColorTexture;
    }

    public TextureInfo getMetallicRoughnessTexture() {
        return metallicRoughnessTexture;
    }

    public void setMetallicRoughnessTexture(TextureInfo metallicRoughnessTexture) {
        this.metallicRoughnessTexture = metallicRoughnessTexture;
    }
}
