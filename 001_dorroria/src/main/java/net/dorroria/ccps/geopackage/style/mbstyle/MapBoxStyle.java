/*
 * Represents a MapBox GL style document whose layers live in the inherited map, keyed by layer id.
 * A lookup by name first collects every style whose source layer matches and falls back to the
 * layer-id key only when none does. The per-layer attribute and SQL filter methods inherit that
 * lookup. The maximum scale denominator of a source layer is derived from the lowest minzoom of
 * its styles. The remaining fields carry document-wide settings such as sources, sprites, light
 * and camera, each set after construction.
 */
package net.dorroria.ccps.geopackage.style.mbstyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.style.AbstractVectorStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.light.MapBoxLight;
import net.dorroria.ccps.geopackage.style.mbstyle.source.MapBoxSource;
import net.dorroria.ccps.geopackage.style.mbstyle.sprite.SpriteInfo;
import net.dorroria.ccps.geopackage.style.mbstyle.transition.MapBoxTransition;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * A MapBox GL style document. Its layers are keyed by layer id; lookups by source layer (the
 * GeoPackage table or vector tile layer) find the layers drawing that source layer.
 */
public class MapBoxStyle extends AbstractVectorStylePackage {

    private static final String STYLE_SUFFIX = " (MapBox)";

    /** Scale denominator of zoom level 0 (256 pixel tiles of 0.28 mm). */
    private static final double ZOOM_0_SCALE_DENOMINATOR = 559082264.028717;

    /**
     * The style version is fixed at construction and has no setter.
     */
    private final double version;
    private String id;
    private String owner;
    private String created;
    private String modified;
    private boolean draft;
    private String visibility;
    private String glyphs;
    private String sprite;
    private String spriteImage;
    /**
     * Starts as an empty map, but setSpriteInfo stores whatever it is given, including null.
     */
    private Map<String, SpriteInfo> spriteInfo = new LinkedHashMap<>();
    private double bearing;
    private double pitch;
    private double zoom;
    private Point centre;
    private LinkedHashMap<String, Object> metadata;
    private LinkedHashMap<String, MapBoxSource> sources;
    private MapBoxLight light;
    private MapBoxTransition transition;

    public MapBoxStyle(double version) {
        this.version = version;
    }

    public static String getStyleSuffix() {
        return STYLE_SUFFIX;
    }

    @Override
    public boolean containsLayer(String layer) {
        // True when the name is a layer id or the source layer of any style, so a table reached
        // only through a source-layer reference still counts.
        return super.containsLayer(layer) || !getSourceLayerStyles(layer).isEmpty();
    }

    @Override
    public List<VectorStyle> getLayerStyles(String layerName) {
        List<VectorStyle> styles = getSourceLayerStyles(layerName);
        // Source-layer matches take priority. A layer with id "roads" that draws source layer
        // "streets" is returned for "roads" only when no style has "roads" as its source layer.
        // With no match either way, the inherited lookup returns null.
        return styles.isEmpty() ? super.getLayerStyles(layerName) : styles;
    }

    /**
     * Scans every style on each call, so the cost grows with the total style count. The result is
     * a new list, never null, and empty for a null name.
     */
    private List<VectorStyle> getSourceLayerStyles(String sourceLayer) {
        List<VectorStyle> styles = new ArrayList<>();
        if (sourceLayer != null) {
            for (VectorStyle style : getAllStyles()) {
                if (sourceLayer.equals(style.getSourceLayer())) {
                    styles.add(style);
                }
            }
        }
        return styles;
    }

    /**
     * The scale denominator of the smallest minzoom among the layers drawing the source layer,
     * or null when none does.
     */
    @Override
    public Double getMaxScaleDenominator(String srcLayer) {
        List<VectorStyle> styles = getLayerStyles(srcLayer);
        if (styles == null || styles.isEmpty()) {
            return null;
        }
        double minZoom = Double.MAX_VALUE;
        for (VectorStyle style : styles) {
            minZoom = Math.min(minZoom, style.getMinZoom());
        }
        // A negative minzoom is clamped to 0, and each zoom level halves the scale. For example,
        // minzoom 2 gives 559082264.028717 / 4, about 139770566.
        return ZOOM_0_SCALE_DENOMINATOR / Math.pow(2, Math.max(0, minZoom));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setGlyphs(String glyphs) {
        this.glyphs = glyphs;
    }

    public String getSprite() {
        return sprite;
    }

    public void setSprite(String sprite) {
        this.sprite = sprite;
    }

    public void setSpriteImage(String spriteImage) {
        this.spriteImage = spriteImage;
    }

    public Map<String, SpriteInfo> getSpriteInfo() {
        return spriteInfo;
    }

    public void setSpriteInfo(Map<String, SpriteInfo> spriteInfo) {
        this.spriteInfo = spriteInfo;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void setCentre(Point centre) {
        this.centre = centre;
    }

    public void setMetadata(LinkedHashMap<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setSources(LinkedHashMap<String, MapBoxSource> sources) {
        this.sources = sources;
    }

    public void setLight(MapBoxLight light) {
        this.light = light;
    }

    public void setTransition(MapBoxTransition transition) {
        this.transition = transition;
    }
}
