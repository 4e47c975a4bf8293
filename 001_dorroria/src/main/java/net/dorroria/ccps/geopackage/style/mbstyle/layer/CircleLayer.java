/*
 * Holds the paint and layout settings of a MapBox-style circle layer read from a JSON layer
 * object, and turns them into a Style for one feature at one zoom level. The constructor passes
 * the JSON to the inherited parse, and the overridden parseLayout and parsePaint hooks fill the
 * fields from the layout and paint objects, using fixed defaults for keys that are missing.
 * toStyle evaluates the colour, stroke colour, stroke width and radius expressions against the
 * zoom level and the feature. Where an expression is absent or gives an unusable value, it falls
 * back to black, a zero-width stroke and a 6-pixel radius.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

public class CircleLayer extends AbstractMapBoxLayer {

    /**
     * Kept exactly as getExpression returns it; toStyle treats a null here as "no radius given"
     * and uses 6.
     */
    private VectorStyleExpression circleRadius;
    private VectorStyleExpression circleColor;
    private double circleBlur = 0.0;
    private double circleOpacity = 1.0;
    /**
     * Starts at (0, 0) in image pixels, but parsePaint always replaces it with whatever
     * MapBoxStyleParser.getPoint returns.
     */
    private Point circleTranslate = new Point(SRS.IMAGE_PIXELS, 0d, 0d);
    private TranslateAnchor circleTranslateAnchor = TranslateAnchor.map;
    private TranslateAnchor circlePitchScale = TranslateAnchor.map;
    private TranslateAnchor circlePitchAlignment = TranslateAnchor.map;

    private VectorStyleExpression circleStrokeWidth; // If defined, creates a stroke around the circle.
    private VectorStyleExpression circleStrokeColor;
    private double circleStrokeOpacity = 1.0;

    public CircleLayer(JSONObject layerObj) throws MapBoxStyleException {
        super();
        parse(layerObj);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // valueOf needs an exact, case-sensitive constant name. An unknown value throws, the
            // empty catch drops the exception, and visibility keeps the value it had before
            // parsing.
            this.setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        // paint.opt yields null for a missing key, and the getExpression result is stored
        // unchanged. toStyle checks each expression for null before evaluating it.
        this.circleRadius = MapBoxStyleParser.getExpression(paint.opt("circle-radius"));
        this.circleColor = MapBoxStyleParser.getExpression(paint.opt("circle-color"));
        // optDouble returns the given default when the key is missing or cannot be read as a
        // number, and these defaults match the field initializers.
        this.circleBlur = paint.optDouble("circle-blur", 0d);
        this.circleOpacity = paint.optDouble("circle-opacity", 1.0);
        // Unlike the enum fields below, this always overwrites the default offset. optJSONArray
        // hands null to getPoint when "circle-translate" is missing or is not an array.
        this.circleTranslate = MapBoxStyleParser.getPoint(paint.optJSONArray("circle-translate"));
        try {
            // Each enum lookup has its own try, so one bad string (e.g. "Map" instead of "map")
            // leaves only that field at its default and the remaining paint keys are still read.
            this.circleTranslateAnchor = TranslateAnchor.valueOf(paint.optString("circle-translate-anchor", "map"));
        } catch (Exception e) {
        }
        try {
            this.circlePitchScale = TranslateAnchor.valueOf(paint.optString("circle-pitch-scale", "map"));
        } catch (Exception e) {
        }
        try {
            this.circlePitchAlignment = TranslateAnchor.valueOf(paint.optString("circle-pitch-alignment", "map"));
        } catch (Exception e) {
        }
        this.circleStrokeWidth = MapBoxStyleParser.getExpression(paint.opt("circle-stroke-width"));
        this.circleStrokeColor = MapBoxStyleParser.getExpression(paint.opt("circle-stroke-color"));
        this.circleStrokeOpacity = paint.optDouble("circle-stroke-opacity", 1.0);
    }

    public VectorStyleExpression getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(VectorStyleExpression circleRadius) {
        this.circleRadius = circleRadius;
    }

    public VectorStyleExpression getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(VectorStyleExpression circleColor) {
        this.circleColor = circleColor;
    }

    public double getCircleBlur() {
        return circleBlur;
    }

    public void setCircleBlur(double circleBlur) {
        this.circleBlur = circleBlur;
    }

    public double getCircleOpacity() {
        return circleOpacity;
    }

    public void setCircleOpacity(double circleOpacity) {
        this.circleOpacity = circleOpacity;
    }

    public Point getCircleTranslate() {
        return circleTranslate;
    }

    public void setCircleTranslate(Point circleTranslate) {
        this.circleTranslate = circleTranslate;
    }

    public TranslateAnchor getCircleTranslateAnchor() {
        return circleTranslateAnchor;
    }

    public void setCircleTranslateAnchor(TranslateAnchor circleTranslateAnchor) {
        this.circleTranslateAnchor = circleTranslateAnchor;
    }

    public TranslateAnchor getCirclePitchScale() {
        return circlePitchScale;
    }

    public void setCirclePitchScale(TranslateAnchor circlePitchScale) {
        this.circlePitchScale = circlePitchScale;
    }

    public TranslateAnchor getCirclePitchAlignment() {
        return circlePitchAlignment;
    }

    public void setCirclePitchAlignment(TranslateAnchor circlePitchAlignment) {
        this.circlePitchAlignment = circlePitchAlignment;
    }

    public VectorStyleExpression getCircleStrokeWidth() {
        return circleStrokeWidth;
    }

    public void setCircleStrokeWidth(VectorStyleExpression circleStrokeWidth) {
        this.circleStrokeWidth = circleStrokeWidth;
    }

    public VectorStyleExpression getCircleStrokeColor() {
        return circleStrokeColor;
    }

    public void setCircleStrokeColor(VectorStyleExpression circleStrokeColor) {
        this.circleStrokeColor = circleStrokeColor;
    }

    public double getCircleStrokeOpacity() {
        return circleStrokeOpacity;
    }

    public void setCircleStrokeOpacity(double circleStrokeOpacity) {
        this.circleStrokeOpacity = circleStrokeOpacity;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
        // A fresh Style is built on every call, so nothing from an earlier feature or zoom level
        // carries over.
        Style style = new Style();
        // Set fill color
        Object fill = null;
        if (this.circleColor != null) {
            // The result is used through toString, so any non-null value, e.g. the string
            // "#ff0000", becomes the fill colour as it is.
            fill = this.circleColor.evaluate(zoomLevel, feature);
        }
        if (fill != null) {
            style.setFillColor(fill.toString());
        } else {
            style.setFillColor("#000000");
        }
        // Set outline color
        Object stroke = null;
        if (this.circleStrokeColor != null) {
            // Stroke colour is evaluated the same way as the fill and also falls back to black. It
            // is applied even when no stroke width is set, in which case the weight below is 0.0.
            stroke = this.circleStrokeColor.evaluate(zoomLevel, feature);
        }
        if (stroke != null) {
            style.setStrokeColor(stroke.toString());
        } else {
            style.setStrokeColor("#000000");
        }
        // Set outline width
        Object strokeWidth = null;
        if (this.circleStrokeWidth != null) {
            strokeWidth = this.circleStrokeWidth.evaluate(zoomLevel, feature);
        }
        // Only Number results are accepted: an Integer 2 becomes a weight of 2.0, while the string
        // "2" falls through to 0.0.
        if ((strokeWidth != null) && (strokeWidth instanceof Number)) {
            style.setStrokeWeight(((Number) strokeWidth).doubleValue());
        } else {
            style.setStrokeWeight(0.0);
        }
        // Set circle radius
        Object radius = null;
        if (this.circleRadius != null) {
            radius = this.circleRadius.evaluate(zoomLevel, feature);
        }
        if ((radius != null) && (radius instanceof Number)) {
            // The radius is narrowed to float, e.g. a Double 4.5 becomes 4.5f. A missing
            // expression or a non-numeric result gives the 6.0f default.
            style.setCircleRadius(((Number) radius).floatValue());
        } else {
            style.setCircleRadius(6.0f);
        }
        return style;
    }
}
