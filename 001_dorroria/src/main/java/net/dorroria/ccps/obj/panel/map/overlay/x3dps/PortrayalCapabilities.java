/*
 * Plain data holder for what a 3D portrayal service offers: spatial and LOD selection modes,
 * bounding box conversion support, styles, backgrounds, LOD schemes and delivery options. Every
 * list starts empty rather than null, so a fresh instance can be iterated without null checks.
 * Setters replace the stored reference, so passing null makes the matching getter return null.
 * Getters return the live lists, so adding to a returned list changes this object.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Portrayal Capabilities for the 3D Portrayal Service
 */
public class PortrayalCapabilities {

    private List<String> availableSpatialSelection = new ArrayList<>();
    private List<String> availableLODSelection = new ArrayList<>();
    /**
     * Stays false until a caller records that the service supports bounding box conversion.
     */
    private boolean supportsBoundingBoxConversion = false;
    /**
     * The single-l spelling of this field also appears in its getter and setter names, so callers
     * must use getOveralStyles and setOveralStyles.
     */
    private List<OverallStyle> overalStyles = new ArrayList<>();
    private List<String> backgrounds = new ArrayList<>();
    private List<LODScheme> lodSchemes = new ArrayList<>();
    /**
     * Holds DeliveryOption objects, whereas PS3DLayer keeps a layer's delivery options as plain
     * strings.
     */
    private List<DeliveryOption> deliveryOptions = new ArrayList<>();

    public List<String> getAvailableSpatialSelection() {
        return availableSpatialSelection;
    }

    public void setAvailableSpatialSelection(List<String> availableSpatialSelection) {
        this.availableSpatialSelection = availableSpatialSelection;
    }

    public List<String> getAvailableLODSelection() {
        return availableLODSelection;
    }

    public void setAvailableLODSelection(List<String> availableLODSelection) {
        this.availableLODSelection = availableLODSelection;
    }

    public boolean isSupportsBoundingBoxConversion() {
        return supportsBoundingBoxConversion;
    }

    public void setSupportsBoundingBoxConversion(boolean supportsBoundingBoxConversion) {
        this.supportsBoundingBoxConversion = supportsBoundingBoxConversion;
    }

    public List<OverallStyle> getOveralStyles() {
        return overalStyles;
    }

    public void setOveralStyles(List<OverallStyle> overalStyles) {
        this.overalStyles = overalStyles;
    }

    public List<String> getBackgrounds() {
        return backgrounds;
    }

    public void setBackgrounds(List<String> backgrounds) {
        this.backgrounds = backgrounds;
    }

    public List<LODScheme> getLodSchemes() {
        return lodSchemes;
    }

    public void setLodSchemes(List<LODScheme> lodSchemes) {
        this.lodSchemes = lodSchemes;
    }

    public List<DeliveryOption> getDeliveryOptions() {
        return deliveryOptions;
    }

    public void setDeliveryOptions(List<DeliveryOption> deliveryOptions) {
        this.deliveryOptions = deliveryOptions;
    }

}
