package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Decimal-degree coordinate stored as unsigned magnitudes with hemisphere flags, formatted to five
 * decimal places by default.
 */
public class DecimalCoordinate extends CoordinateImpl {

    private static final long serialVersionUID = -6802176088153052169L;

    private double lat; // decimal degrees

    private boolean north; // true = north

    private double lon; // decimal degrees

    private boolean east; // true = east

    /**
     * Default constructor
     */
    public DecimalCoordinate() {
        // Five decimal places is about a meter of latitude.
        super(5, CommonDatums.WGS84);

        lat = 0.0;
        north = true;

        lon = 0.0;
        east = true;
    }

    public DecimalCoordinate(Datum model) {
        super(5, model);

        lat = 0.0;
        north = true;

        lon = 0.0;
        east = true;
    }

    /**
     * Returns the latitude value (no direction)
     * 
     * @return latitude decimal degrees
     */
    public double getLat() {
        return lat;
    }

    /**
     * Sets the latitude value and direction
     * 
     * @param newLat decimal value
     */
    public void setLat(double newLat) {

        double nudgeLat = newLat;

        // The check runs before any field changes, so rejected input leaves the object as it was.
        if (Math.abs(nudgeLat) > 90.0) {
            throw new IllegalArgumentException(newLat + " does not fall within -90.0 to 90.0 degrees latitude.");
        }

        // Only strictly positive values set N; zero and negative values set S.
        north = (newLat > 0) ? true : false;
        lat = Math.abs(nudgeLat);
    }

    /**
     * Returns the current latitude direction, either N or S
     * 
     * @return latitude direction [N,S]
     */
    public char getLatDirection() {
        return north ? 'N' : 'S';
    }

    /**
     * Sets the latitude direction
     * 
     * @param latDirection [N,S]
     */
    public void setLatDirection(char latDirection) {

        if ('N' == latDirection) {
            north = true;
        } else if ('S' == latDirection) {
            north = false;
        } else {
            throw new IllegalArgumentException("Invalid hemisphere: " + latDirection);
        }
    }

    /**
     * Returns the longitude value (no direction)
     * 
     * @return longitude decimal degrees
     */
    public double getLon() {
        return lon;
    }

    /**
     * Unsigned magnitude with precision applied; the hemisphere is not included.
     */
    public String getLonString() {
        return applyPrecision(lon);
    }

    public String getLatString() {
        return applyPrecision(lat);
    }

    /**
     * Sets the longitude value and direction
     * 
     * @param newLon decimal value
     */
    public void setLon(double newLon) {

        double nudgeLon = newLon;

        // Same check for longitude with a ±180 limit.
        if (Math.abs(nudgeLon) > 180.0) {
            throw new IllegalArgumentException(newLon + " does not fall within -180.0 to 180.0 degrees longitude.");
        }

        // Only strictly positive values set E; zero sets W.
        east = (newLon > 0) ? true : false;
        lon = Math.abs(nudgeLon);
    }

    /**
     * Returns the direction of the longitude, either E or W
     * 
     * @return either 'E' or 'W'
     */
    public char getLonDirection() {
        return east ? 'E' : 'W';
    }

    /**
     * Sets the longitude direction
     * 
     * @param lonDirection either 'E' or 'W'
     */
    public void setLonDirection(char lonDirection) {

        if ('E' == lonDirection) {
            east = true;
        } else if ('W' == lonDirection) {
            east = false;
        } else {
            throw new IllegalArgumentException("Invalid hemisphere: " + lonDirection);
        }
    }

    /**
     * Returns a Point containing the signed longitude and latitude values of this object.
     * 
     * @return lon/lat point
     */
    @Override
    public Point getPoint() {

        // The sign is restored from the hemisphere flags because lat and lon are stored unsigned.
        double nudgeLat = lat;
        double nudgeLon = lon;

        if (!north) {
            nudgeLat = -nudgeLat;
        }

        if (!east) {
            nudgeLon = -nudgeLon;
        }

        // Point takes longitude before latitude.
        return new Point(SRS.valueOf("EPSG:" + model.getCode()), Double.valueOf(nudgeLon), Double.valueOf(nudgeLat));
    }

    /**
     * Sets the latitude, and longitude value into this object, using the values of the passed in Point.
     * 
     * @param src point holding lon (x) and lat (y)
     * @param latlon not used
     */
    @Override
    public void setPoint(Point src, Point latlon) {

        double nudgeLat = src.getY();
        double nudgeLon = src.getX();

        // Zero and -0.0 count as N and E here. No range check is made, so values beyond ±90 or
        // ±180 are stored as given.
        this.north = (nudgeLat >= 0);
        this.east = (nudgeLon >= 0);

        this.lat = Math.abs(nudgeLat);
        this.lon = Math.abs(nudgeLon);
    }

    /**
     * Returns latitude and longitude with precision applied, each followed by its hemisphere.
     * 
     * @return "lat&deg;N lon&deg;E"
     */
    @Override
    public String toString() {

        double nudgeLat = lat;
        double nudgeLon = lon;

        // Example at precision 5: lat 47.5612345 S and lon 52.7 E print as "47.56123°S 52.7°E".
        // Zeros are not padded.
        return applyPrecision(nudgeLat) + "\u00B0" + getLatDirection() + " " + applyPrecision(nudgeLon) + "\u00B0" + getLonDirection();
    }

    /**
     * Returns the HTML version of toString()
     * 
     * @return HTML decorated DecimalDegrees
     */
    @Override
    public String toHtml() {

        double nudgeLat = lat;
        double nudgeLon = lon;

        return applyPrecision(nudgeLat) + "&deg;&nbsp;" + getLatDirection() + "&nbsp;" + applyPrecision(nudgeLon) + "&deg;&nbsp;"
                + getLonDirection();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // Equality is decided by comparing hashCode values, so fields left out of hashCode do not
        // affect equality.
        if (!(obj instanceof DecimalCoordinate)) {
            return false;
        }

        DecimalCoordinate latlon2 = (DecimalCoordinate) obj;

        return latlon2.hashCode() == hashCode();
    }

    @Override
    public Object clone() {

        DecimalCoordinate latlon = new DecimalCoordinate();
        latlon.east = east;
        latlon.north = north;
        latlon.lat = lat;
        latlon.lon = lon;
        latlon.precision = precision;

        // don't clone the bias if it's a reference to the parent
        if (bias != this) {
            // A separate bias is cloned so the copy does not share it; otherwise the copy's bias
            // is the copy itself.
            latlon.bias = (Coordinate) bias.clone();
        }

        return latlon;
    }

    @Override
    public int hashCode() {

        int hash = 17;
        hash = (37 * hash) + (this.north ? 0 : 1);
        hash = (37 * hash) + (this.east ? 0 : 1);
        hash = (37 * hash) + precision;

        // the only way I could find of calculating an int hash from a double
        hash = (37 * hash) + Double.toString(lat).hashCode();
        hash = (37 * hash) + Double.toString(lon).hashCode();

        // A self bias is skipped, because hashing it would recurse into this method without end.
        hash = (this.bias == this) ? hash : (37 * hash) + this.bias.hashCode();

        return hash;
    }

    @Override
    public String getAutoSRS() {
        // Same code as the SRS built in getPoint.
        return "EPSG:" + model.getCode();
    }
}
