/*
 * Immutable value built once by its constructor. Latitude and longitude are boxed so that a
 * missing coordinate can be null. The has* methods say whether the matching unboxing getter can be
 * called.
 */
package net.dorroria.ccps.search;

/**
 * A place found by a geocoder: its street address and, when known, its position.
 */
public class Address {
    private final String streetAddress;
    private final Double latitude;
    private final Double longitude;

    public Address(String streetAddress, Double latitude, Double longitude) {
        this.streetAddress = streetAddress;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public boolean hasLatitude() {
        return latitude != null;
    }

    public boolean hasLongitude() {
        return longitude != null;
    }

    /**
     * Unboxing a null latitude throws NullPointerException, so check hasLatitude first. The same
     * holds for getLongitude.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
