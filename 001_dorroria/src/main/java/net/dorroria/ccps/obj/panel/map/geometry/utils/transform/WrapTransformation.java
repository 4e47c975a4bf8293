package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * This transformation wraps coordinates that are out of bounds back into bounds.  For example, if wrapping a
 * longitude and the bounds are -180 and +180 then -181 becomes +179, +181 becomes -179, -185 becomes +175,
 * +185 becomes -175 etc.
 *
 */
public class WrapTransformation extends Transformation {
    private Double minX;
    private Double maxX;
    private Double minY;
    private Double maxY;

    public WrapTransformation(Double minX, Double maxX) {
        this(minX, maxX, null, null);
    }

    public WrapTransformation(Double minX, Double maxX, Double minY, Double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    protected Point apply(Point point) {
        Point result = (Point) point.clone();

        // Each axis wraps independently. Example: with -180..180, 190 becomes -170 and -200
        // becomes 160.
        if (minX != null && maxX != 0) {
            result.setX(wrap(minX, maxX, result.getX()));
        }

        if (minY != null && maxY != 0) {
            result.setY(wrap(minY, maxY, result.getY()));
        }

        return result;
    }

    /**
     * Values exactly at min or max are unchanged. Example with delta 360: 541 gives -180 + (361 %
     * 360) = -179.
     */
    private static Double wrap(Double min, Double max, double value) {
        double delta = max - min;

        if (value < min) {
            return max - (min - value) % delta;
        } else if (value > max) {
            return min + (value - max) % delta;
        }

        return value;
    }
}
