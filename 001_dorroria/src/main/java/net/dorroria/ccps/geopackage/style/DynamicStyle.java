/*
 * Holds one style entry: an expression id, a scale-denominator range, a parsed Style together with
 * the text and encoding it came from, and optional child entries. addSubStyle links a child both
 * in this object's list and in the underlying Style. isLabel reparses the text to decide whether
 * the entry only draws a label.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.SpatialiteGeometryParser;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class DynamicStyle {

    private int expressionId;
    private double minScaleDenom;
    private double maxScaleDenom;

    private Style style;
    private String styleString;
    private String styleEncoding;

    /**
     * Stays null until the first addSubStyle call, so getSubStyles returns null, not an empty
     * list, for an entry without children.
     */
    private List<DynamicStyle> subStyles;

    public int getExpressionId() {
        return expressionId;
    }

    public void setExpressionId(int expressionId) {
        this.expressionId = expressionId;
    }

    public double getMinScaleDenom() {
        return minScaleDenom;
    }

    public void setMinScaleDenom(double minScaleDenom) {
        this.minScaleDenom = minScaleDenom;
    }

    public double getMaxScaleDenom() {
        return maxScaleDenom;
    }

    public void setMaxScaleDenom(double maxScaleDenom) {
        this.maxScaleDenom = maxScaleDenom;
    }

    public Style getStyle() {
        return style;
    }

    /**
     * setStyle must have been called first, because the child's Style is attached to this entry's
     * Style; the child is added to the list before that step.
     */
    public void addSubStyle(DynamicStyle subStyle) {
        if (subStyles == null) {
            subStyles = new LinkedList<>();
        }
        subStyles.add(subStyle);
        style.addSubStyle(subStyle.getStyle());
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getStyleString() {
        return styleString;
    }

    public void setStyleString(String styleString) {
        this.styleString = styleString;
    }

    public String getStyleEncoding() {
        return styleEncoding;
    }

    public void setStyleEncoding(String styleEncoding) {
        this.styleEncoding = styleEncoding;
    }

    public List<DynamicStyle> getSubStyles() {
        return subStyles;
    }

    public boolean isLabel() {
        if (styleString != null) {
            // Parses the text anew on each call, with POINT as the geometry type. A style counts
            // as a label when it has a label expression but no image, no image ref id and no
            // stroke color.
            Style style = GpkgStyleConverter.createStyleFromText(styleString, styleEncoding, SpatialiteGeometryParser.GeometryType.POINT, null);
            if (style != null) {
                return ((style.getLabelExpression() != null) && (style.getImage() == null) && (style.getImageRefId() == null)
                        && (style.getStrokeColor() == null));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
