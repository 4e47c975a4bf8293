package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.core.math.MathUtilsD;

/**
 * A rectangle defined by a minimum x, minimum y, maximum x, and maximum y.
 * Note that east-west coordinates are RADIANS.
 * 
 * 
 *
 */
public class GeodeticRectangle extends Rectangle {

    /**
     * The whole globe in radians: longitude from −π to π, latitude from −π/2 to π/2.
     */
    public static final GeodeticRectangle MAX_GEO_RECTANGLE = new GeodeticRectangle(-Math.PI, -0.5 * Math.PI,
            Math.PI, 0.5 * Math.PI);

    public GeodeticRectangle(double west, double south, double east, double north) {
        // Bounds are in radians; east less than west marks a rectangle that crosses the
        // antimeridian.
        super(west, south, east, north);
    }

    /**
     * Returns the geodetic coordinates of the south-west corner.
     * 
     * @return the geodetic coordinate of the south-west corner
     */
    public Geodetic2d getSouthwest() {
        // Geodetic2d takes latitude first, so south or north comes before west or east.
        return new Geodetic2d(south, west);
    }

    /**
     * Returns the geodetic coordinates of the south-east corner.
     * 
     * @return the geodetic coordinate of the south-east corner
     */
    public Geodetic2d getSoutheast() {
        return new Geodetic2d(south, east);
    }

    /**
     * Returns the geodetic coordinates of the north-west corner.
     * 
     * @return the geodetic coordinate of the north-west corner
     */
    public Geodetic2d getNorthwest() {
        return new Geodetic2d(north, west);
    }

    /**
     * Returns the geodetic coordinates of the north-east corner.
     * 
     * @return the geodetic coordinate of the north-east corner
     */
    public Geodetic2d getNortheast() {
        return new Geodetic2d(north, east);
    }

    /**
     * Returns the geodetic coordinates of the center of the rectangle.
     * 
     * @return the geodetic coordinate of the rectangle
     */
    public Geodetic2d getCenter() {
        double east = this.east;
        double west = this.west;

        // For an antimeridian-crossing rectangle, east is raised by 2π before averaging. With west
        // 3.0 and east −2.8, east becomes 3.4832 and the mean 3.2416 wraps to about −3.0416.
        if (east < west) {
            east += (Math.PI * 2);
        }

        return new Geodetic2d((south + north) * 0.5, MathUtilsD.negativePiToPi((west + east) * 0.5));
    }

    /**
     * Returns the geodetic coordinates of the south-west corner.
     * 
     * @return the geodetic coordinate of the south-west corner
     */
    public Geodetic3d getSouthwest3d() {
        return new Geodetic3d(south, west);
    }

    /**
     * Returns the geodetic coordinates of the south-east corner.
     * 
     * @return the geodetic coordinate of the south-east corner
     */
    public Geodetic3d getSoutheast3d() {
        return new Geodetic3d(south, east);
    }

    /**
     * Returns the geodetic coordinates of the north-west corner.
     * 
     * @return the geodetic coordinate of the north-west corner
     */
    public Geodetic3d getNorthwest3d() {
        return new Geodetic3d(north, west);
    }

    /**
     * Returns the geodetic coordinates of the north-east corner.
     * 
     * @return the geodetic coordinate of the north-east corner
     */
    public Geodetic3d getNortheast3d() {
        return new Geodetic3d(north, east);
    }

    /**
     * Returns true if the geodetic coordinate is inside this rectangle, false
     * otherwise.
     * 
     * @param g2d
     *            the geodetic coordinate to check for inclusion
     * @return whether the rectangle includes the coordinate
     */
    public boolean contains(Geodetic2d g2d) {
        double longitude = g2d.getLongitude();
        double latitude = g2d.getLatitude();

        // Higher ceiling value if the rectangle spans the antimeridian
        double east = this.east;
        double west = this.west;

        if (east < west) {
            east += Math.PI * 2.0;

            // Negative longitudes move into the raised range too. With the same bounds, longitude
            // −3.0 becomes 3.2832 and lies between 3.0 and 3.4832.
            if (longitude < 0.0) {
                longitude += Math.PI * 2.0;
            }
        }

        // All bounds are inclusive. Longitude edges allow a 1e-14 tolerance; latitude edges are
        // compared exactly.
        return (longitude > west || MathUtilsD.isEqual(longitude, west, 1e-14))
                && (longitude < east || MathUtilsD.isEqual(longitude, east, 1e-14)) && latitude >= south
                && latitude <= north;
    }

    /**
     * Returns the rectangle of the intersection of this rectangle and the
     * given rectangle, or null if there is no intersection.
     * 
     * @param otherRect
     *            the rectangle to intersect with this rectangle
     * @return a rectangle representing the intersection of the two
     *         rectangles, null if no intersection
     */
    public GeodeticRectangle computeIntersection(GeodeticRectangle otherRect) {
        double east = this.east;
        double west = this.west;
        double otherEast = otherRect.east;
        double otherWest = otherRect.west;

        // When a rectangle crosses the antimeridian, bounds are shifted by 2π so both rectangles
        // lie on one continuous range before max and min are taken.
        if (east < west && otherEast > 0.0) {
            // This rectangle is IDL spanning, bring its east bound up to
            // positive
            east += (Math.PI * 2);
        } else if (otherEast < otherWest && east > 0.0) {
            // The given rectangle is IDL spanning, bring its east bound up to
            // positive
            otherEast += (Math.PI * 2);
        }

        if (east < west && otherWest < 0.0) {
            // This rectangle is IDL spanning, shift the other west bound up
            // by a full turn
            otherWest += (Math.PI * 2);
        } else if (otherEast < otherWest && west < 0.0) {
            // The given rectangle is IDL spanning, shift this west bound up
            // by a full turn
            west += (Math.PI * 2);
        }

        // The results are wrapped back into −π to π, so east may again be less than west.
        west = MathUtilsD.negativePiToPi(Math.max(west, otherWest));
        east = MathUtilsD.negativePiToPi(Math.min(east, otherEast));

        // A wrapped east at or below west counts as empty only if at least one input does not
        // cross the antimeridian. When both cross, the overlap itself crosses.
        if ((this.west < this.east || otherRect.west < otherRect.east) && east <= west) {
            return null;
        }

        double south = Math.max(this.south, otherRect.south);
        double north = Math.min(this.north, otherRect.north);

        // Touching or inverted latitude ranges give null, as an empty intersection.
        if (south >= north) {
            return null;
        }

        return new GeodeticRectangle(west, south, east, north);
    }

    /**
     * A simple intersection with no IDL checking or resolution
     * 
     * @param otherRect
     * @return
     */
    public GeodeticRectangle computeSimpleIntersection(GeodeticRectangle otherRect) {
        double west = Math.max(this.west, otherRect.west);
        double south = Math.max(this.south, otherRect.south);
        double east = Math.min(this.east, otherRect.east);
        double north = Math.min(this.north, otherRect.north);

        // Raw bounds are compared with no wrapping; touching edges on either axis give null.
        if (south >= north || west >= east) {
            return null;
        }

        return new GeodeticRectangle(west, south, east, north);
    }

    @Override
    public String toString() {
        // Values are printed in radians as stored, unlike Geodetic2d.toString.
        return "Min X : " + this.west + " Max X : " + this.east + " Min Y : " + this.south + " Max Y : " + this.north;
    }

}
