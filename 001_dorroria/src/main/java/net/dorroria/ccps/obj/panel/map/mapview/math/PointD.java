package net.dorroria.ccps.obj.panel.map.mapview.math;

/**
 * A double-precision map/CRS coordinate, used as a mutable scratch object.
 */
public class PointD {

    public double x;
    public double y;

    public PointD() {
    }

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointD(" + x + ", " + y + ")";
    }
}
