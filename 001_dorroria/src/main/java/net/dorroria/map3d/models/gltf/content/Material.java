/*
 * Describes a surface in two ways: a Technique with a free-form values map, and a
 * metallic-roughness or specular-glossiness model with normal, occlusion and emissive textures.
 * Unset fields take fixed defaults: a zero emissive factor, OPAQUE alpha mode, an alpha cutoff of
 * 0.5 and single-sided. getDefaultMaterial builds a fallback material linked to the default
 * technique.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.map3d.core.math.vectors.Vector3d;

public class Material extends AbstractContentWithId {

    /**
     * Id given to the fallback material; another material added with this id would take the same
     * key in an id-keyed map.
     */
    public static final String DEFAULT_ID = "_default_material";
    private Technique technique;
    private Map<String, Object> values;
  
    private PbrMetallicRoughness pbrMetallicRoughness;
    private PbrSpecularGlossiness pbrSpecularGlossiness;
    private TextureInfo normalTexture;
    private TextureInfo occlusionTexture;
    private TextureInfo emissiveTexture;
    /**
     * setAlphaMode(String) goes through valueOf, so input strings must match these constant names
     * exactly.
     */
    public enum ALPHAMODE {
        OPAQUE, MASK, BLEND };
  
 
    /**
     * Builds a new instance on every call, so callers never share one default object or change it
     * for each other.
     */
    public static Material getDefaultMaterial(){
        Material DEFAULT_MATERIAL = new Material(DEFAULT_ID);
        DEFAULT_MATERIAL.setName("defaultMaterial");
        DEFAULT_MATERIAL.setTechnique(Technique.getDefaultTechnique());
        return DEFAULT_MATERIAL;        
    }
    /**
     * Returned by reference from getEmissiveFactor, so changes a caller makes to that vector
     * affect this material.
     */
    private Vector3d emissiveFactor = new Vector3d(0d, 0d, 0d);
    private ALPHAMODE alphaMode = ALPHAMODE.OPAQUE;
    /**
     * Reads 0.5 unless set; the setter accepts any float without checking its range.
     */
    private float alphaCutoff = 0.5f;
    private boolean doubleSided = false;
 
    
    Material(String id) {
        super(id);
    }
    
    public Technique getTechnique() {
        return technique;
    }

    void setTechnique(Technique technique) {
        this.technique = technique;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Values are untyped Objects, so readers must cast them by key. The map is null until the
     * first add, and a repeated id replaces the earlier value.
     */
    void addValue(String id, Object obj) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(id, obj);
    }

    public PbrMetallicRoughness getPbrMetallicRoughness() {
        return pbrMetallicRoughness;
    }

    public void setPbrMetallicRoughness(PbrMetallicRoughness pbrMetallicRoughness) {
        this.pbrMetallicRoughness = pbrMetallicRoughness;
    }

    public TextureInfo getNormalTexture() {
        return normalTexture;
    }

    public void setNormalTexture(TextureInfo normalTexture) {
        this.normalTexture = normalTexture;
    }

    public TextureInfo getOcclusionTexture() {
        return occlusionTexture;
    }

    public void setOcclusionTexture(TextureInfo occlusionTexture) {
        this.occlusionTexture = occlusionTexture;
    }

    public TextureInfo getEmissiveTexture() {
        return emissiveTexture;
    }

    public void setEmissiveTexture(TextureInfo emissiveTexture) {
        this.emissiveTexture = emissiveTexture;
    }

    public Vector3d getEmissiveFactor() {
        return emissiveFactor;
    }

    public void setEmissiveFactor(Vector3d emissiveFactor) {
        this.emissiveFactor = emissiveFactor;
    }

    public ALPHAMODE getAlphaMode() {
        return alphaMode;
    }

    public void setAlphaMode(ALPHAMODE alphaMode) {
        this.alphaMode = alphaMode;
    }

    public float getAlphaCutoff() {
        return alphaCutoff;
    }

    public void setAlphaCutoff(float alphaCutoff) {
        this.alphaCutoff = alphaCutoff;
    }

    public boolean isDoubleSided() {
        return doubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
        this.doubleSided = doubleSided;
    }

    /**
     * Converts with ALPHAMODE.valueOf, which is case-sensitive: "MASK" works, "mask" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public void setAlphaMode(String value) {
        this.setAlphaMode(ALPHAMODE.valueOf(value));
    }

    public PbrSpecularGlossiness getPbrSpecularGlossiness() {
        return pbrSpecularGlossiness;
    }

    public void setPbrSpecularGlossiness(PbrSpecularGlossiness pbrSpecularGlossiness) {
        this.pbrSpecularGlossiness = pbrSpecularGlossiness;
    }


    
}
