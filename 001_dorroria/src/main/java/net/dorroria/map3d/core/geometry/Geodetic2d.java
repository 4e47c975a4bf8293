package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.core.math.MathUtilsD;

/**
 * Models a geodetic coordinate - longitude and latitudinal values. Both fields
 * are public. Note that units are in radians.
 * 
 *
 */
public class Geodetic2d {
    /**
     * Public and mutable. Changing either field changes hashCode, so an instance must not be
     * modified while it is a key in a hash-based collection.
     */
    public double latitude;
    public double longitude;

    /**
     * Constructs a geodetic coordinate with the given latitude and longitude
     * in radians.
     */
    public Geodetic2d(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Geodetic2d(Geodetic2d g2d) {
        this.latitude = g2d.latitude;
        this.longitude = g2d.longitude;
    }

    /**
     * Returns the latitude in radians
     * 
     * @return the latitude in radians
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the latitude in degrees
     * 
     * @return
     */
    public double getLatitudeDeg() {
        return MathUtilsD.toDegrees(latitude);
    }

    /**
     * Sets the latitude in radians
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns the longitude in radians
     * 
     * @return the longitude in radians
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the longitude in degrees
     * 
     * @return
     */
    public double getLongitudeDeg() {
        return MathUtilsD.toDegrees(longitude);
    }

    /**
     * Sets the longitude in radians
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int hashCode() {
        // Each field is folded to an int as Double.hashCode does, then the two are combined with
        // the prime 31.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a Geodetic2d.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Geodetic2d other = (Geodetic2d) obj;
        // Exact comparison; computed coordinates usually need equalsEpsilon instead.
        if (latitude != other.latitude) {
            return false;
        }
        if (longitude != other.longitude) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if given g2d is equal to this Geodetic2d within the given
     * epsilon value.
     * 
     * @param g2d
     * @param epsilon
     * @return
     */
    public boolean equalsEpsilon(Geodetic2d g2d, double epsilon) {
        if (this == g2d) {
            return true;
        }
        if (g2d == null) {
            return false;
        }
        if (getClass() != g2d.getClass()) {
            return false;
        }

        // Bounds are inclusive and apply to each field separately, in radians. Longitudes are not
        // wrapped, so π and −π differ by 2π.
        return Math.abs(latitude - g2d.latitude) <= epsilon && Math.abs(longitude - g2d.longitude) <= epsilon;
    }

    @Override
    public String toString() {
        // Printed in degrees, although stored in radians.
        return "Lat: " + getLatitudeDeg() + ", Lon: " + getLongitudeDeg();
    }
}
