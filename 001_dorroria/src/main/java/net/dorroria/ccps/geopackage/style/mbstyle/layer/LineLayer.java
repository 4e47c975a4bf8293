package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import java.util.List;

import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.sprite.SpriteInfo;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

/**
 * Represents a MapBox "line" layer.
 * Without parameters, all data as lines with a black, solid, one-pixel line.
 * 
 *     Layout properties:
 *         - visibility (Visibility) default = visible
 *         - line-cap (LineCap) default = butt
 *         - line-join (LineJoin) default = miter
 *         - line-miter-limit (Double) default = 2
 *             If the current line is the product of conjoining two geometry segments, then you have to use the defined segments to generate a tangent line that is along a line that bisects the two segments at the angle where they are joined. Whereas for bevel, you end with a two point line segment, miter adds another point where the two tangent lines intersect. However for a very acute angled junction, the miter can become ridiculously large (the angle of intersection becoming close to 0, the miter length heads towards infinity); a miter limit forces the miter to become a bevel if the ratio of the miter length to line thickness goes above the limit.
 *         - line-round-limit (Double) default = 1.05
 *             The maximum extent of a round joined line is half of the line width.
 * 
 *     Paint properties:
 *         - line-opacity (0-1, expression, default=1)
 *         - line-color: (string, expression, default="#000000")
 *         - line-translate: x,y coordinates to define translation (defaults to 0,0, meaning no translation)
 *         - line-translate-anchor (TranslateAnchor, default=map)
 *         - line-width (number >= 0, expression, default=1)
 *         - line-gap-width (number >= 0, expression, default=0)
 *             gap width and offset are typically used to generate cased or double lines.
 *         - line-offset (float, expression, default=0)
 *             Offset the line away from the line rendering coordinates; negative values are to the left, positive to the right. Positive values cause the line to be drawn to the right of the line direction.
 *         - line-blur (number >= 0, expression, default=0)
 *         - line-dasharray (expression)
 *             specifies the solid/gap pattern, 1.0 equals the line width (e.g. 6,9 will be 6 line widths of line and 9 line widths blank)
 *         - line-pattern (string, expression)
 *             Name of image to use as pattern.
 *             Either "line-pattern" : "name_of_pattern"
 *             or "line-pattern" : { "stops" : [ [level, "name_of_pattern"] ] }
 *         - line-gradient (string, no expressions)
 *             Defines a gradient with which to color a line feature. Can only be used with sources that have the lineMetrics option set to true. The gradient is defined by an array representation of an expression. The expression must be an interpolate based on data which must be piecewise-constant and and step expressions with data.
 */
public class LineLayer extends AbstractMapBoxLayer {

    /**
     * These defaults match the fallbacks passed in parseLayout and parsePaint, so change both
     * together. Field initializers run before the constructor body, so anything parse sets
     * replaces them.
     */
    private LineCap lineCap = LineCap.butt;

    private LineJoin lineJoin = LineJoin.miter;

    private Double lineMiterLimit = 2.0;

    private Double lineRoundLimit = 1.05;

    private double lineOpacity = 1;

    private String lineColor = "#000000";

    private Point lineTranslate = new Point(SRS.IMAGE_PIXELS, 0.0, 0.0);

    private TranslateAnchor translateAnchor = TranslateAnchor.map;

    private Double lineWidth = 1.0;

    private Double lineGapWidth = 0.0;

    private Double lineOffset = 0.0;

    private Double lineBlur = 0.0;

    private VectorStyleExpression lineDashArray;

    private String linePattern;

    private String lineGradient;

    /**
     * Every property is filled in here. Fields set by the parse methods must never be read before
     * this call completes.
     */
    public LineLayer(JSONObject layerObj) throws MapBoxStyleException {
        parse(layerObj);
    }

    /**
     * Each enum value is looked up by its exact lowercase constant name, because valueOf is
     * case-sensitive. "round" matches but "Round" does not.
     */
    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        // An unknown or null string makes valueOf throw. The catch then leaves the field at its
        // current value, which is the declared default during construction.
        try {
            setVisibility(Visibility.valueOf(getParameterString("visibility", layout, "visible")));
        } catch (Exception ignore) {
            // mapbox default
        }
        try {
            setLineCap(LineCap.valueOf(getParameterString("line-cap", layout, "butt")));
        } catch (Exception ignore) {
            // mapbox default
        }
        try {
            setLineJoin(LineJoin.valueOf(getParameterString("line-join", layout, "miter")));
        } catch (Exception ignore) {
            // mapbox default
        }
        // Unlike the enum properties above, these numeric values have no catch, so any exception
        // from the lookup leaves parseLayout.
        setLineMiterLimit(getParameterDouble("line-miter-limit", layout, 2.0));
        setLineRoundLimit(getParameterDouble("line-round-limit", layout, 1.05));
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        setLineOpacity(getParameterDouble("line-opacity", paint, 1.0));
        setLineColor(getParameterString("line-color", paint, "#000000"));
        // This replaces the zero-offset default unconditionally, even when "line-translate" is
        // absent. Whatever getPoint returns for a missing array becomes the translate value.
        setLineTranslate(MapBoxStyleParser.getPoint(SRS.IMAGE_PIXELS, paint.optJSONArray("line-translate")));
        try {
            // This is read straight from the JSON rather than through getParameterString. An
            // unrecognised anchor name keeps the previous value.
            setTranslateAnchor(TranslateAnchor.valueOf(paint.optString("line-translate-anchor", "map")));
        } catch (Exception ignore) {
            // mapBox default
        }
        setLineWidth(getParameterDouble("line-width", paint, 1.0));
        setLineGapWidth(getParameterDouble("line-gap-width", paint, 0.0));
        setLineOffset(getParameterDouble("line-offset", paint, 0.0));
        setLineBlur(getParameterDouble("line-blur", paint, 0.0));
        // opt returns null when the key is absent, and whatever getExpression returns is stored
        // as-is. toStyle only builds a dash pattern when the stored value is non-null.
        setLineDashArray(MapBoxStyleParser.getExpression(paint.opt("line-dasharray")));
        // A null default means "no pattern". toStyle tests the evaluated pattern against null to
        // decide whether to load an image.
        setLinePattern(getParameterString("line-pattern", paint, null));
        setLineGradient(getParameterString("line-gradient", paint, null));
    }

    /**
     * The display of line endings.
     *
     * @return The display of line endings.
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public LineCap getLineCap(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The stored cap's name is the fallback. The evaluated string must exactly match a LineCap
        // constant, or valueOf throws IllegalArgumentException. Unlike parseLayout, that exception
        // is not caught here.
        String value = getExpressionString("line-cap", zoomLevel, feature, lineCap.name());
        return LineCap.valueOf(value);
    }

    /**
     * The display of line endings.
     *
     * @param lineCap The display of line endings.
     */
    public void setLineCap(LineCap lineCap) {
        this.lineCap = lineCap;
    }

    /**
     * The display of lines when joining.
     *
     * @return The display of lines when joining.
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public LineJoin getLineJoin(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // As with line-cap, an evaluated name that is not a LineJoin constant throws rather than
        // falling back to the stored join.
        String value = getExpressionString("line-join", zoomLevel, feature, lineJoin.name());
        return LineJoin.valueOf(value);
    }

    /**
     * The display of lines when joining.
     *
     * @param lineJoin The display of lines when joining.
     */
    public void setLineJoin(LineJoin lineJoin) {
        this.lineJoin = lineJoin;
    }

    /**
     * Used to automatically convert "miter" joins to "bevel" joins for sharp angles
     *
     * @return Used to automatically convert "miter" joins to "bevel" joins for sharp angles
     */
    public Double getLineMiterLimit() {
        return lineMiterLimit;
    }

    /**
     * Used to automatically convert "miter" joins to "bevel" joins for sharp angles
     *
     * @param lineMiterLimit Used to automatically convert "miter" joins to "bevel" joins for sharp angles
     */
    public void setLineMiterLimit(Double lineMiterLimit) {
        this.lineMiterLimit = lineMiterLimit;
    }

    /**
     * Used to automatically convert "round" joins to "miter" joins for shallow angles
     *
     * @return Used to automatically convert "round" joins to "miter" joins for shallow angles
     */
    public Double getLineRoundLimit() {
        return lineRoundLimit;
    }

    /**
     * Used to automatically convert "round" joins to "miter" joins for shallow angles
     *
     * @param lineRoundLimit Used to automatically convert "round" joins to "miter" joins for shallow angles
     */
    public void setLineRoundLimit(Double lineRoundLimit) {
        this.lineRoundLimit = lineRoundLimit;
    }

    /**
     * The color with which the line will be drawn.
     *
     * @return The color with which the line will be drawn.
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public String getLineColor(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The stored color, "#000000" unless parsed otherwise, is used when the expression gives
        // no value.
        return getExpressionString("line-color", zoomLevel, feature, lineColor);
    }

    /**
     * The color with which the line will be drawn.
     *
     * @param lineColor The color with which the line will be drawn.
     */
    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * The geometry's offset. Values are [x, y] where negatives indicate left and up, respectively.
     *
     * @return The geometry's offset.
     */
    public Point getLineTranslate() {
        return lineTranslate;
    }

    /**
     * The geometry's offset. Values are [x, y] where negatives indicate left and up, respectively.
     *
     * @param lineTranslate The geometry's offset.
     */
    public void setLineTranslate(Point lineTranslate) {
        this.lineTranslate = lineTranslate;
    }

    /**
     * Controls the frame of reference for {@link #getLineTranslate()}.
     *
     * @return Controls the frame of reference for {@link #getLineTranslate()}.
     */
    public TranslateAnchor getTranslateAnchor() {
        return translateAnchor;
    }

    /**
     * Controls the frame of reference for {@link #getLineTranslate()}.
     *
     * @param translateAnchor Controls the frame of reference for {@link #getLineTranslate()}.
     */
    public void setTranslateAnchor(TranslateAnchor translateAnchor) {
        this.translateAnchor = translateAnchor;
    }

    /**
     * Stroke thickness.
     *
     * @return Stroke thickness.
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public Double getLineWidth(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The fallback is the stored width, 1.0 unless parsed otherwise.
        return getExpressionDouble("line-width", zoomLevel, feature, lineWidth);
    }

    /**
     * Stroke thickness.
     *
     * @param lineWidth Stroke thickness.
     */
    public void setLineWidth(Double lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Draws a line casing outside of a line's actual path. Value indicates the width of the inner gap.
     *
     * @return Width of the inner gap.
     */
    public Double getLineGapWidth() {
        return lineGapWidth;
    }

    /**
     * Draws a line casing outside of a line's actual path.
     *
     * @param lineGapWidth Width of the inner gap.
     */
    public void setLineGapWidth(Double lineGapWidth) {
        this.lineGapWidth = lineGapWidth;
    }

    /**
     * Perpendicular distance away from the original geometry to draw the line.
     *
     * @return Perpendicular distance away from the original geometry to draw the line.
     */
    public Double getLineOffset() {
        return lineOffset;
    }

    /**
     * Perpendicular distance away from the original geometry to draw the line.
     *
     * @param lineOffset Perpendicular distance away from the original geometry to draw the line.
     */
    public void setLineOffset(Double lineOffset) {
        this.lineOffset = lineOffset;
    }

    /**
     * Blurs the line without affecting the geometry's actual bounding box.
     *
     * @return Blurs the line without affecting the geometry's actual bounding box.
     */
    public Double getLineBlur() {
        return lineBlur;
    }

    /**
     * Blurs the line without affecting the geometry's actual bounding box.
     *
     * @param lineBlur Blurs the line without affecting the geometry's actual bounding box.
     */
    public void setLineBlur(Double lineBlur) {
        this.lineBlur = lineBlur;
    }

    /**
     * Specifies the lengths of the alternating dashes and gaps that form the dash pattern.
     *
     * @return Specifies the lengths of the alternating dashes and gaps that form the dash pattern.
     */
    public VectorStyleExpression getLineDashArray() {
        return lineDashArray;
    }

    /**
     * Specifies the lengths of the alternating dashes and gaps that form the dash pattern.
     *
     * @param lineDashArray Specifies the lengths of the alternating dashes and gaps that form the dash pattern.
     */
    public void setLineDashArray(VectorStyleExpression lineDashArray) {
        this.lineDashArray = lineDashArray;
    }

    /**
     * Name of image in sprite to use for drawing image lines. For seamless patterns, image width must be a power of two (2, 4, 8, ..., 512).
     *
     * @return Name of image in sprite to use for drawing image lines. For seamless patterns, image width must be a power of two (2, 4, 8, ..., 512).
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public String getLinePattern(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The fallback is the stored pattern name, which may be null.
        return getExpressionString("line-pattern", zoomLevel, feature, linePattern);
    }

    /**
     * Name of image in sprite to use for drawing image lines. For seamless patterns, image width must be a power of two (2, 4, 8, ..., 512).
     *
     * @param linePattern Name of image in sprite to use for drawing image lines. For seamless patterns, image width must be a power of two (2, 4, 8, ..., 512).
     */
    public void setLinePattern(String linePattern) {
        this.linePattern = linePattern;
    }

    /**
     * Defines a gradient with which to color a line feature. Can only be used with sources that have the <tt>lineMetrics</tt> option set to <tt>true</tt>. The gradient is defined by an array representation of an expression. The expression must be an interpolate based on data which must either be piecewise-constant or a step expressions with data.
     * <p>
     * Example: “line-gradient”: [
     * <br/>'interpolate',
     * <br/>['linear'],
     * <br/>["line-progress"],
     * <br/>0, 'blue',
     * <br/>0.1, 'royalblue',
     * <br/>0.3, 'cyan',
     * <br/>0.5, 'lime',
     * <br/>0.7, 'yellow',
     * <br/>1, 'red'
     * <br/>]
     *
     * @return Defines a gradient with which to color a line feature.
     */
    public String getLineGradient() {
        return lineGradient;
    }

    /**
     * Defines a gradient with which to color a line feature. Can only be used with sources that have the <tt>lineMetrics</tt> option set to <tt>true</tt>. The gradient is defined by an array representation of an expression. The expression must be an interpolate based on data which must either be piecewise-constant or a step expressions with data.
     * <p>
     * Example: “line-gradient”: [
     * <br/>'interpolate',
     * <br/>['linear'],
     * <br/>["line-progress"],
     * <br/>0, 'blue',
     * <br/>0.1, 'royalblue',
     * <br/>0.3, 'cyan',
     * <br/>0.5, 'lime',
     * <br/>0.7, 'yellow',
     * <br/>1, 'red'
     * <br/>]
     *
     * @param lineGradient Defines a gradient with which to color a line feature.
     */
    public void setLineGradient(String lineGradient) {
        this.lineGradient = lineGradient;
    }

    /**
     * The opacity at which the line will be drawn.
     *
     * @return The opacity at which the line will be drawn.
     * @throws MapBoxStyleException if there's an error computing the value.
     */
    public double getLineOpacity(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The fallback is the stored opacity, 1 unless parsed otherwise.
        return getExpressionDouble("line-opacity", zoomLevel, feature, lineOpacity);
    }

    /**
     * The opacity at which the line will be drawn.
     *
     * @param lineOpacity The opacity at which the line will be drawn.
     */
    public void setLineOpacity(double lineOpacity) {
        this.lineOpacity = lineOpacity;
    }

    /**
     * The stroke color is set before the pattern step because a resolved pattern later clears it.
     * Reordering would let a pattern coexist with a color.
     */
    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage stylePackage, MapViewport viewport, boolean force) throws MapBoxStyleException {
        Style style = new Style();
        style.setStrokeCap(getLineCap(zoomLevel, feature).name()); // line-cap
        style.setStrokeJoin(getLineJoin(zoomLevel, feature).name()); // line-join
        style.setStrokeOpacity(getLineOpacity(zoomLevel, feature)); // line-opacity
        style.setStrokeColor(getLineColor(zoomLevel, feature)); // line-color
        style.setStrokeWeight(getLineWidth(zoomLevel, feature)); // line-width
        // The cast truncates toward zero, so a translate of (2.7, -2.7) pixels becomes deltas of 2
        // and -2.
        style.setDeltaX((int) Double.valueOf(getLineTranslate().getX()).doubleValue());
        style.setDeltaY((int) Double.valueOf(getLineTranslate().getY()).doubleValue());

        // The dash expression is evaluated for each zoom level and feature. Only a List result
        // becomes a pattern. Any other result leaves the style without dashes and only prints a
        // message.
        if (lineDashArray != null) {
            Object dash = lineDashArray.evaluate(zoomLevel, feature);

            if (dash instanceof List) {
                List dashList = (List) dash;
                float[] dashes = new float[dashList.size()];
                for (int i = 0; i < dashList.size(); i++) {
                    // Each element goes through toString and Double.valueOf, so numbers and
                    // numeric strings both work. For example, [6, 9] gives {6.0f, 9.0f}. A
                    // non-numeric element throws NumberFormatException.
                    dashes[i] = Double.valueOf(dashList.get(i).toString()).floatValue();
                }
                style.setDashPattern(dashes);
            } else {
                System.out.println("LINE DASH ERROR");
            }
        }


        // The pattern is evaluated before the package type is checked. Only a MapBoxStyle package
        // can turn it into an image, so other packages keep the plain colored stroke.
        String valLinePattern = getLinePattern(zoomLevel, feature);

        if (stylePackage instanceof MapBoxStyle) {
            MapBoxStyle mbStyle = (MapBoxStyle) stylePackage;
            if (valLinePattern != null) {
                // A sprite entry takes precedence. The GeoPackage symbol table is consulted only
                // when the name is not in the sprite map.
                if (mbStyle.getSpriteInfo().containsKey(valLinePattern)) {
                    // Clearing the color set earlier leaves the pattern image as the only stroke
                    // fill.
                    style.setStrokeColor(null);
                    SpriteInfo spriteInfo = (SpriteInfo) mbStyle.getSpriteInfo().get(valLinePattern);
                    LocalPath localPath = new LocalPath(spriteInfo.getSpriteLocation());
                    style.setLinePattern(new Image(localPath));
                } else {
                    // pattern not in the sprite sheet: load it from the GeoPackage symbol table
                    style.setStrokeColor(null);
                    // The pattern name is used as the key for the symbol lookup. This requires a
                    // non-null feature that can supply its GeoPackage.
                    ExternalUrl externalUrl = new ExternalUrl(GeoPackageImageRetriever.constructURI(feature.getGeoPackage(), "gpkgext_symbol_content", "uri", "format", "content", valLinePattern));
                    style.setLinePattern(new Image(externalUrl));
                }
            }

        }
        return style;
    }

}
