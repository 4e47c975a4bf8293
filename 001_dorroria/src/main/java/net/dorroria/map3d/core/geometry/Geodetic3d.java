/*
 * Adds a public, mutable height to Geodetic2d. Equality, hashing and the text form all take the
 * height into account.
 */
package net.dorroria.map3d.core.geometry;

/**
 * A geodetic coordinate with a height: latitude and longitude in radians, height in metres above
 * the ellipsoid.
 */
public class Geodetic3d extends Geodetic2d {
    public double height;

    /** Height 0. */
    public Geodetic3d(double latitude, double longitude) {
        this(latitude, longitude, 0.0);
    }

    public Geodetic3d(double latitude, double longitude, double height) {
        super(latitude, longitude);
        this.height = height;
    }

    /** Height 0. */
    public Geodetic3d(Geodetic2d g2d) {
        // Copies only latitude and longitude. A Geodetic3d passed in as its base type loses its
        // height here.
        this(g2d.latitude, g2d.longitude, 0.0);
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the height hash, so the height changes the result.
        return 31 * super.hashCode() + Double.hashCode(height);
    }

    @Override
    public boolean equals(Object obj) {
        // Heights are compared with ==, so a NaN height never equals anything, not even itself.
        return super.equals(obj) && height == ((Geodetic3d) obj).height;
    }

    @Override
    public String toString() {
        return super.toString() + ", Height: " + height;
    }
}
