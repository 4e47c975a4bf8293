/*
 * Stand-in for JAI core's javax.media.jai.WarpPerspective (JAI is not served by Maven Central).
 * As in JAI, the transform maps destination positions to source positions.
 */
package javax.media.jai;

public class WarpPerspective {

    private final PerspectiveTransform transform;

    public WarpPerspective(PerspectiveTransform transform) {
        this.transform = transform;
    }

    public PerspectiveTransform getTransform() {
        return transform;
    }

    /** The source position of the destination position (x, y). */
    double[] mapDestPoint(double x, double y) {
        double[] p = { x, y };
        transform.transform(p, 0, p, 0, 1);
        return p;
    }
}
