/*
 * Holds the settings of a MapBox-style fill-extrusion layer read from a JSON layer object. The
 * constructor passes the JSON to the inherited parse. The overridden parseLayout reads visibility,
 * and parsePaint copies each "fill-extrusion-*" paint key into its field through the matching
 * setter, with defaults equal to the field initializers. Colour and pattern are stored as plain
 * strings, not as evaluated expressions, so they do not vary with zoom level or feature.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

public class FillExtrusionLayer extends AbstractMapBoxLayer {

    // The opacity of the entire fill extrusion layer.
    private double fillExtrusionOpacity = 1.0;

    /**
     * The base color of the extruded fill.
     * <p>
     * eg. "fill-extrusion-color": "#f08"
     */
    private String fillExtrusionColor = "#000000";

    /**
     * The geometry's offset. Values are [x, y] where negatives indicate left and up (on the flat plane), respectively.
     */
    private Point fillExtrusionTranslate = new Point(SRS.IMAGE_PIXELS, 0d, 0d);

    /**
     * Controls the frame of reference for `fill-extrusion-translate`.
     */
    private TranslateAnchor fillExtrusionTranslateAnchor = TranslateAnchor.map;

    /**
     * Name of image in sprite to use for drawing images on extruded fills.
     * <p>
     * eg. "fill-extrusion-pattern": "hollow_ring"
     */
    private String fillExtrusionPattern = null;

    /**
     * The height with which to extrude this layer.
     */
    private double fillExtrusionHeight = 0.0;

    /**
     * The height with which to extrude the base of this layer.
     */
    private double fillExtrusionBase = 0.0;

    /**
     * Whether to apply a vertical gradient to the sides of a fill-extrusion layer.
     */
    private boolean fillExtrusionVerticalGradient = true;

    /**
     * Field initializers run after super() returns and before this line, so parse starts from the
     * declared defaults and can overwrite them.
     */
    public FillExtrusionLayer(JSONObject layerObj) throws MapBoxStyleException {
        super();
        parse(layerObj);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // The visibility name must match a constant exactly. On a mismatch the exception is
            // discarded and visibility is left unchanged.
            this.setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        // optString returns "#000000" only when the key is absent. A colour written as a JSON
        // array or object is stored as that value's string form, not as an expression.
        this.setFillExtrusionColor(paint.optString("fill-extrusion-color", "#000000"));
        this.setFillExtrusionOpacity(paint.optDouble("fill-extrusion-opacity", 1.0));
        // optJSONArray gives null when "fill-extrusion-translate" is missing or is not an array.
        // The setter stores whatever getPoint returns for that input, which replaces the (0, 0)
        // default.
        this.setFillExtrusionTranslate(MapBoxStyleParser.getPoint(paint.optJSONArray("fill-extrusion-translate")));
        try {
            // An unrecognised anchor name throws inside valueOf. The empty catch keeps the map
            // anchor and lets parsing continue with the pattern and height keys.
            this.setFillExtrusionTranslateAnchor(TranslateAnchor.valueOf(paint.optString("fill-extrusion-translate-anchor", "map")));
        } catch (Exception e) {
        }
        // Because the default is null, the pattern stays null when the key is absent.
        this.setFillExtrusionPattern(paint.optString("fill-extrusion-pattern", null));
        this.setFillExtrusionPattern(paint.optString("fill-extrusion-pattern", null));
        // Height and base both default to 0.0 when they are missing or non-numeric, so an unstyled
        // layer has its height equal to its base.
        this.setFillExtrusionHeight(paint.optDouble("fill-extrusion-height", 0.0));
        this.setFillExtrusionBase(paint.optDouble("fill-extrusion-base", 0.0));
        // optBoolean also accepts the strings "true" and "false" in any case. Any other value
        // falls back to true.
        this.setFillExtrusionVerticalGradient(paint.optBoolean("fill-extrusion-vertical-gradient", true));
    }

    public double getFillExtrusionOpacity() {
        return fillExtrusionOpacity;
    }

    public void setFillExtrusionOpacity(double fillExtrusionOpacity) {
        this.fillExtrusionOpacity = fillExtrusionOpacity;
    }

    public String getFillExtrusionColor() {
        return fillExtrusionColor;
    }

    public void setFillExtrusionColor(String fillExtrusionColor) {
        this.fillExtrusionColor = fillExtrusionColor;
    }

    public Point getFillExtrusionTranslate() {
        return fillExtrusionTranslate;
    }

    public void setFillExtrusionTranslate(Point fillExtrusionTranslate) {
        this.fillExtrusionTranslate = fillExtrusionTranslate;
    }

    public TranslateAnchor getFillExtrusionTranslateAnchor() {
        return fillExtrusionTranslateAnchor;
    }

    public void setFillExtrusionTranslateAnchor(TranslateAnchor fillExtrusionTranslateAnchor) {
        this.fillExtrusionTranslateAnchor = fillExtrusionTranslateAnchor;
    }

    public String getFillExtrusionPattern() {
        return fillExtrusionPattern;
    }

    public void setFillExtrusionPattern(String fillExtrusionPattern) {
        this.fillExtrusionPattern = fillExtrusionPattern;
    }

    public double getFillExtrusionHeight() {
        return fillExtrusionHeight;
    }

    public void setFillExtrusionHeight(double fillExtrusionHeight) {
        this.fillExtrusionHeight = fillExtrusionHeight;
    }

    public double getFillExtrusionBase() {
        return fillExtrusionBase;
    }

    public void setFillExtrusionBase(double fillExtrusionBase) {
        this.fillExtrusionBase = fillExtrusionBase;
    }

    public boolean isFillExtrusionVerticalGradient() {
        return fillExtrusionVerticalGradient;
    }

    public void setFillExtrusionVerticalGradient(boolean fillExtrusionVerticalGradient) {
        this.fillExtrusionVerticalGradient = fillExtrusionVerticalGradient;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
        return null;
    }

}
