/*
 * Reads a MapBox-style fill layer from JSON and renders it as a Style for one feature at a given
 * zoom level. parsePaint stores the fill colour and outline colour as expressions, opacity and
 * antialias as plain values, and the translate offset in image pixels. toStyle evaluates the
 * expressions per feature and copies opacity and offset into the Style. It turns a fill pattern
 * name into an image only when the style package is a MapBoxStyle whose sprite info contains that
 * name.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

public class FillLayer extends AbstractMapBoxLayer {

    // Whether or not the fill should be antialiased.
    private boolean fillAntialias = true;

    // The opacity of the entire fill layer.
    private Double fillOpacity = 1.0;

    // The color of the filled part of this layer.
    private VectorStyleExpression fillColor;

    // The outline color of the fill.
    private VectorStyleExpression fillOutlineColor;

    // The geometry's offset. Values are [x, y] where negatives indicate left and up, respectively.
    private Point fillTranslate = new Point(SRS.IMAGE_PIXELS, 0d, 0d);

    // Controls the frame of reference for fill-translate.
    private TranslateAnchor fillTranslateAnchor = TranslateAnchor.map;

    // Name of image in sprite to use for drawing image fills.
    private String fillPattern;

    /**
     * The inherited parse runs after the field initializers, so any value it reads replaces the
     * declared defaults.
     */
    public FillLayer(JSONObject layerObj) throws MapBoxStyleException {
        super();
        parse(layerObj);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            this.setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        this.setFillAntialias(paint.optBoolean("fill-antialias", true));
        // A missing or non-numeric "fill-opacity" gives 1.0, which is boxed into the Double field.
        this.setFillOpacity(paint.optDouble("fill-opacity", 1.0));
        this.setFillColor(MapBoxStyleParser.getExpression(paint.opt("fill-color")));
        this.setFillOutlineColor(MapBoxStyleParser.getExpression(paint.opt("fill-outline-color")));
        // This two-argument getPoint names SRS.IMAGE_PIXELS explicitly, the same reference system
        // as the default offset.
        this.setFillTranslate(MapBoxStyleParser.getPoint(SRS.IMAGE_PIXELS, paint.optJSONArray("fill-translate")));
        try {
            // valueOf needs an exact constant name; any other string is swallowed and the map
            // anchor stays.
            this.setFillTranslateAnchor(TranslateAnchor.valueOf(paint.optString("fill-translate-anchor", "map")));
        } catch (Exception e) {
        }
        // A null default means no pattern, and toStyle then skips the sprite lookup.
        this.setFillPattern(paint.optString("fill-pattern", null));
    }

    public boolean isFillAntialias() {
        return fillAntialias;
    }

    public void setFillAntialias(boolean fillAntialias) {
        this.fillAntialias = fillAntialias;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(Double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public VectorStyleExpression getFillColor() {
        return fillColor;
    }

    public void setFillColor(VectorStyleExpression fillColor) {
        this.fillColor = fillColor;
    }

    public VectorStyleExpression getFillOutlineColor() {
        return fillOutlineColor;
    }

    public void setFillOutlineColor(VectorStyleExpression fillOutlineColor) {
        this.fillOutlineColor = fillOutlineColor;
    }

    public Point getFillTranslate() {
        return fillTranslate;
    }

    public void setFillTranslate(Point fillTranslate) {
        this.fillTranslate = fillTranslate;
    }

    public TranslateAnchor getFillTranslateAnchor() {
        return fillTranslateAnchor;
    }

    public void setFillTranslateAnchor(TranslateAnchor fillTranslateAnchor) {
        this.fillTranslateAnchor = fillTranslateAnchor;
    }

    public String getFillPattern() {
        return fillPattern;
    }

    public void setFillPattern(String fillPattern) {
        this.fillPattern = fillPattern;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage stylePackage, MapViewport viewport, boolean force) throws MapBoxStyleException {
        Style style = new Style();
        // Set fill opacity
        style.setFillOpacity(fillOpacity);
        // Set fill color
        if (fillColor != null) {
            // Without a fill-color expression, setFillColor is never called and the Style keeps
            // its own default. An expression that evaluates to null gives black.
            Object fillColorValue = fillColor.evaluate(zoomLevel, feature);
            style.setFillColor((fillColorValue != null) ? fillColorValue.toString() : "#000000");
        }
        // Set fill translate
        style.setDeltaX(Double.valueOf(fillTranslate.getX()).intValue());
        // intValue truncates toward zero, so a translate of [2.7, -1.5] gives deltas of 2 and -1.
        style.setDeltaY(Double.valueOf(fillTranslate.getY()).intValue());
        // Set antialiased colour
        if (fillAntialias && (fillOutlineColor != null)) {
            // The outline colour is applied only while antialiasing is on, so "fill-antialias":
            // false suppresses it even when "fill-outline-color" is set.
            style.setStrokeColor(fillOutlineColor.evaluate(zoomLevel, feature).toString());
        }
        // Set fill pattern
        if (stylePackage instanceof MapBoxStyle) {
            MapBoxStyle mapBoxStyle = (MapBoxStyle) stylePackage;
            // The pattern is looked up by name in the sprite info. A name not listed there, or a
            // package that is not a MapBoxStyle, leaves the fill pattern unset.
            if ((fillPattern != null) && mapBoxStyle.getSpriteInfo().containsKey(fillPattern)) {
                // The sprite entry's location is wrapped in a LocalPath and passed to a new Image,
                // which becomes the fill pattern.
                LocalPath fillPatternPath = new LocalPath(mapBoxStyle.getSpriteInfo().get(fillPattern).getSpriteLocation());
                style.setFillPattern(new Image(fillPatternPath));
            }
        }
        return style;
    }

}
