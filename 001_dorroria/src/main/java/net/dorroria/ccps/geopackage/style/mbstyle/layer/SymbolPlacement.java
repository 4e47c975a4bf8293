package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * The location at which the label will appear in relation to its anchor point.
 */
public enum SymbolPlacement {

    /**
     * The label is placed at the point where the geometry is located.
     */
    point,

    /**
     * The label is placed along the line of the geometry. Can only be used on LineString and Polygon geometries. The label is repeated on the line unless the layout property symbol has the <tt>symbol-spacing</tt> property value of 0.
     */
    line,

    /**
     * The label is placed at the line center of the geometry. If the geoemtry crosses tile borders, the label is placed at the line centers of each visible part. The label is not repeated on the line of the geoemtry. Use together with <tt>symbol-spacing</tt> for the label to be repeated. If the geometry is wider than the label, the label is not placed on that geometry.
     */
    center;

    /**
     * The JSON value "line-center" maps to center. Any other unlisted string also yields center. A
     * null type throws NullPointerException from the String switch.
     */
    public static SymbolPlacement getType(String type) {
        switch (type) {
            case "point":
                return point;
            case "line":
                return line;
            case "line-center":
                return center;
            default:
                return center;
        }
    }

}
