/*
 * Represents a point tied to another geometry, with a one-line text form that can be read back.
 * toString nests the point's text and the relative geometry's text as
 * ANCHOR_POINT[ANCHOR[...]&RELATIVE_GEOMETRY[...]] and swaps every comma for '^'. fromString
 * undoes the swap, strips the outer wrapper and splits on '&'. It then hands each half to
 * getAnchor and getRelativeGeometry, which delegate to Point.fromString and Geometry.fromString.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

/**
 * A point whose location is described relative to another geometry such as a
 * Line, Polygon, etc. An AnchorPoint is a proxy for the position of a
 * particular Feature that is defined relative to some other feature.
 */
public class AnchorPoint extends Point {
    private Geometry relativeGeometry;
    private static final long serialVersionUID = -4710612579113710796L;
    static final String TYPE = "ANCHOR_POINT"; //$NON-NLS-1$
    static final String ANCHOR = "ANCHOR";
    static final String RELATIVE_GEOMETRY = "RELATIVE_GEOMETRY";

    public AnchorPoint(SRS srs) {
        super(srs);
    }

    public AnchorPoint(SRS srs, double x, double y, Geometry relativeGeometry) {
        this(new Point(srs, x, y), relativeGeometry);
    }

    public AnchorPoint(Point point, Geometry relativeGeometry) {
        super(point.getSrs(), point.x, point.y);
        this.relativeGeometry = relativeGeometry;
    }

    public void setRelativeGeometry(Geometry relativeGeometry) {
        this.relativeGeometry = relativeGeometry;
    }

    public Geometry getRelativeGeometry() {
        return relativeGeometry;
    }

    @Override
    public Object clone() {
        // The copy gets a new Point built from srs, x and y, and a clone of the relative geometry
        // rather than the same reference.
        return new AnchorPoint(new Point(srs, x, y), (Geometry) relativeGeometry.clone());
    }

    @Override
    public int hashCode() {
        int result = 42;
        result = 37 * result + (srs != null ? srs.hashCode() : 0);
        // The int cast keeps only the low 32 bits of each coordinate's bit pattern.
        result = 37 * result + (int) Double.doubleToLongBits(x);
        result = 37 * result + (int) Double.doubleToLongBits(y);
        result = 37 * result + (relativeGeometry != null ? relativeGeometry.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String result = new StringBuilder().append(TYPE).append("[").append(ANCHOR).append("[").append(super.toString()).append("]").append("&").append(RELATIVE_GEOMETRY).append("[").append(relativeGeometry.toString()).append("]").append("]").toString();
        // Commas in the nested point and geometry text become '^'; fromString turns them back
        // before parsing.
        result = result.replace(',', '^');
        return result;
    }

    public static AnchorPoint fromString(String string) {
        if (!TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not an Envelope."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        String subString = string.replace('^', ',');
        // The indices come from the original string but are applied to subString, which works
        // because the swap replaces one character with one. For example,
        // ANCHOR_POINT[ANCHOR[p]&RELATIVE_GEOMETRY[g]] is cut to ANCHOR[p]&RELATIVE_GEOMETRY[g].
        int beginIndex = string.indexOf(TYPE) + TYPE.length() + 1;
        int endIndex = string.lastIndexOf("]");
        if (endIndex == -1) {
            endIndex = string.length();
        }
        subString = subString.substring(beginIndex, endIndex);

        // parts[0] holds the anchor text and parts[1] holds the relative geometry text.
        String[] parts = subString.split("&");

        AnchorPoint result = new AnchorPoint(getAnchor(parts[0]), getRelativeGeometry(parts[1]));

        return result;
    }

    private static Geometry getRelativeGeometry(String string) {
        // Skips the label plus its '[' and stops at the last ']', so RELATIVE_GEOMETRY[g] yields
        // g.
        int beginIndex = string.indexOf(RELATIVE_GEOMETRY) + RELATIVE_GEOMETRY.length() + 1;
        int endIndex = string.lastIndexOf("]");
        if (endIndex == -1) {
            endIndex = string.length();
        }
        String geometryString = string.substring(beginIndex, endIndex);
        return Geometry.fromString(geometryString);
    }

    private static Point getAnchor(String string) {
        // Skips the label plus its '[' and stops at the last ']', so ANCHOR[p] yields p.
        int beginIndex = string.indexOf(ANCHOR) + ANCHOR.length() + 1;
        int endIndex = string.lastIndexOf("]");
        if (endIndex == -1) {
            endIndex = string.length();
        }
        String pointString = string.substring(beginIndex, endIndex);
        return Point.fromString(pointString);
    }
}
