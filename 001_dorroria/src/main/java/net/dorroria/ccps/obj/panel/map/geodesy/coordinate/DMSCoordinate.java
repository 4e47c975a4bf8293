package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Known as: Degrees, Minutes and Seconds.
 * 
 * 1 degree = 60 minutes
 * 
 * 1 minute = 60 seconds
 * 
 * Converting decimal to DMS
 * 
 * Example: 21.3686
 * 
 * Extract integer degrees from decimal:
 * int(21.3686) = 21 (degrees)
 * 
 * Remove degrees from decimal:
 * (21.3686 - 21) = 0.3686
 * 
 * Multiply remaining decimal by 60 (minutes):
 * 0.3686 × 60 = 22.116 minutes
 * Extract integer minutes:
 * int(22.116) = 22 (minutes)
 * Remove minutes from previous value:
 * (22.116 - 22) = .116
 * Multiply remaining by 60 (seconds):
 * (.116 × 60) = 6.96 seconds
 * 
 * Answer: 21.3686 decimal is equal to 21&deg;22&prime; 6.96&Prime; in degrees minutes and seconds
 */

public class DMSCoordinate extends CoordinateImpl {

    private static final long serialVersionUID = -3087529168191098588L;

    /** Latitude: degrees */
    private int latDegrees;

    /** Latitude: minutes */
    private int latMinutes;

    /** Latitude: seconds */
    private double latSeconds;

    /**
     * Latitude degrees, minutes and seconds are stored unsigned; this flag alone carries the sign,
     * true meaning N.
     */
    private boolean north;

    /** Longitude: degrees */
    private int lonDegrees;

    /** Longitude: minutes */
    private int lonMinutes;

    /** Longitude: seconds */
    private double lonSeconds;

    /**
     * Longitude parts are likewise unsigned; true means E.
     */
    private boolean east;

    /**
     * Default constructor
     */
    public DMSCoordinate() {
        // Seconds get one decimal place by default.
        super(1, CommonDatums.WGS84);
        latDegrees = latMinutes = 0;
        latSeconds = 0.0;
        north = true;

        lonDegrees = lonMinutes = 0;
        lonSeconds = 0.0;
        east = true;
    }

    public DMSCoordinate(Datum model) {
        super(1, model);
        latDegrees = latMinutes = 0;
        latSeconds = 0.0;
        north = true;

        lonDegrees = lonMinutes = 0;
        lonSeconds = 0.0;
        east = true;
    }

    /**
     * Returns the integer value (no decimal places) of the current degree latitude
     * 
     * @return latitude degrees
     */
    @ScriptCallable
    public int getRawLatDegrees() {
        return latDegrees;
    }

    /**
     * Returns the integer value (negative is south)
     * 
     * @return number of degrees (-) is south
     */
    @ScriptCallable
    public int getRawLatDegreesWithDirection() {
        // Only degrees are signed: 10°30' S gives -10, and minutes and seconds stay positive.
        return ('N' == getLatDirection()) ? latDegrees : -latDegrees;
    }

    /**
     * Sets the latitude degrees
     * 
     * @param degrees latitude degrees; a negative value flips the hemisphere
     */
    public void setRawLatDegrees(int degrees) {

        // A negative value toggles the hemisphere rather than forcing S, so calling twice with -5
        // leaves it where it started. The check runs before any field changes, so rejected input
        // leaves the object as it was.
        int nudgeLat = degrees;

        // Only degrees are checked, so 90° with nonzero minutes or seconds is accepted.
        if (Math.abs(nudgeLat) > 90.0) {
            throw new IllegalArgumentException(degrees + " does not fall within -90 to 90 degrees latitude.");
        } else if (Math.abs(nudgeLat) != nudgeLat) {
            north = !north;
        }

        latDegrees = Math.abs(nudgeLat);
    }

    /**
     * Returns the number of minutes in the latitude degrees
     * 
     * @return number of minutes
     */
    @ScriptCallable
    public int getRawLatMinutes() {
        return latMinutes;
    }

    /**
     * Sets the number of minutes in the current latitude degrees
     * 
     * @param newMinutes number of minutes
     */
    public void setRawLatMinutes(int newMinutes) {

        int minutes = newMinutes;

        // Exactly 60 carries into degrees. Negative minutes are not rejected and are stored as
        // given.
        if (minutes > 60) {
            throw new IllegalArgumentException(minutes + " does not fall within 0 to 60 latitude minutes.");
        } else if (minutes == 60) {
            minutes = 0;
            // The carry goes through the degree setter, so 89°60' becomes 90°0', and 90°60' throws
            // because 91 fails its range check.
            setRawLatDegrees(latDegrees + 1);
        }

        latMinutes = minutes;
    }

    /**
     * Returns the number of seconds in the latitude degrees
     * 
     * @return number of seconds
     */
    @ScriptCallable
    public double getRawLatSeconds() {
        return latSeconds;
    }

    /**
     * Sets the number of seconds in the current latitude degrees
     * 
     * @param newSeconds number of seconds
     */
    public void setRawLatSeconds(double newSeconds) {

        double seconds = newSeconds;

        if (seconds > 60) {
            // Only exactly 60.0 carries: 10°59'60" becomes 11°0'0" through the minute and degree
            // setters, while 59.999 is kept.
            throw new IllegalArgumentException(seconds + " does not fall within 0 to 60 latitude seconds.");
        } else if (seconds == 60) {
            seconds = 0;
            setRawLatMinutes(latMinutes + 1);
        }

        latSeconds = seconds;
    }

    /**
     * Returns the current latitude direction, either N or S
     * 
     * @return N or S
     */
    @ScriptCallable
    public char getLatDirection() {
        return north ? 'N' : 'S';
    }

    /**
     * Sets the latitude direction to north or south
     * 
     * @param latDirection north or south hemisphere [N,S]
     */
    public void setLatDirection(char latDirection) {

        // Case-sensitive, so 'n' is rejected.
        if ('N' == latDirection) {
            north = true;
        } else if ('S' == latDirection) {
            north = false;
        } else {
            throw new IllegalArgumentException("Invalid hemisphere: " + latDirection);
        }
    }

    /**
     * Returns the integer value (no decimal places) of the current degree longitude
     * 
     * @return longitude degrees
     */
    @ScriptCallable
    public int getRawLonDegrees() {
        return lonDegrees;
    }

    /**
     * Returns the integer value (negative is west)
     * 
     * @return number of degrees (-) is west
     */
    @ScriptCallable
    public int getRawLonDegreesWithDirection() {
        return ('E' == getLonDirection()) ? lonDegrees : -lonDegrees;
    }

    /**
     * Sets the longitude degrees
     * 
     * @param degrees longitude degrees; a negative value flips the hemisphere
     */
    public void setRawLonDegrees(int degrees) {

        int nudgeLon = degrees;

        // Same rule as latitude with a ±180 limit; a negative value toggles E and W.
        if (Math.abs(nudgeLon) > 180.0) {
            throw new IllegalArgumentException(degrees + " does not fall within -180 to 180 degrees longitude.");
        } else if (Math.abs(nudgeLon) != nudgeLon) {
            east = !east;
        }

        lonDegrees = Math.abs(nudgeLon);
    }

    /**
     * Sets the number of minutes in the current longitude degrees
     * 
     * @param newMinutes number of minutes
     */
    public void setRawLonMinutes(int newMinutes) {

        int minutes = newMinutes;

        // Exactly 60 carries into degrees, so 180°60' throws.
        if (minutes > 60) {
            throw new IllegalArgumentException(minutes + " does not fall within 0 to 60 longitude minutes.");
        } else if (minutes == 60) {
            minutes = 0;
            setRawLonDegrees(lonDegrees + 1);
        }

        lonMinutes = minutes;
    }

    /**
     * Sets the number of seconds in the current longitude degrees
     * 
     * @param newSeconds number of seconds
     */
    public void setRawLonSeconds(double newSeconds) {

        double seconds = newSeconds;

        // Exactly 60.0 carries into minutes, which can carry again into degrees.
        if (seconds > 60) {
            throw new IllegalArgumentException(seconds + " does not fall within 0 to 60 longitude seconds.");
        } else if (seconds == 60) {
            seconds = 0;
            setRawLonMinutes(lonMinutes + 1);
        }

        lonSeconds = seconds;
    }

    /**
     * Returns the number of minutes in the longitude degrees
     * 
     * @return number of minutes
     */
    @ScriptCallable
    public int getRawLonMinutes() {
        return lonMinutes;
    }

    /**
     * Returns the number of seconds in the longitude degrees
     * 
     * @return number of seconds
     */
    @ScriptCallable
    public double getRawLonSeconds() {
        return lonSeconds;
    }

    /**
     * Returns the current longitude direction, either E or W
     * 
     * @return E or W (hemisphere)
     */
    @ScriptCallable
    public char getLonDirection() {
        return east ? 'E' : 'W';
    }

    /**
     * Sets the longitude direction to east or west
     * 
     * @param lonDirection an 'E' or 'W' char
     */
    public void setLonDirection(char lonDirection) {

        // Case-sensitive, so 'e' is rejected.
        if ('E' == lonDirection) {
            east = true;
        } else if ('W' == lonDirection) {
            east = false;
        } else {
            throw new IllegalArgumentException("Invalid hemisphere: " + lonDirection);
        }
    }

    /**
     * Calculates the decimal lat/lon values from the DMS (Deg Min Sec) including Hemisphere and returns a Point.
     * 
     * @see #dmsToDecimal(int,int,double)
     * 
     * @return a point containing decimal values
     */
    @Override
    public Point getPoint() {

        // As in the class example, 21, 22, 6.96 gives 21.3686. The sign is applied afterwards
        // because the parts are unsigned.
        double lat = dmsToDecimal(latDegrees, latMinutes, latSeconds);
        double lon = dmsToDecimal(lonDegrees, lonMinutes, lonSeconds);

        if (!north) {
            lat = -lat;
        }

        if (!east) {
            lon = -lon;
        }

        // Point takes longitude before latitude.
        return new Point(SRS.valueOf("EPSG:" + model.getCode()), Double.valueOf(lon), Double.valueOf(lat));
    }

    /**
     * Sets the latitude, and longitude value into this object, using the values of the passed in Point.
     * 
     * @param src point holding lon (x) and lat (y)
     * @param latlon not used
     */
    @Override
    public void setPoint(Point src, Point latlon) {

        // splitToDMS returns absolute parts, so the setters below never see a negative and never
        // toggle the hemisphere.
        double[] resultLatDMS = splitToDMS(src.getY());
        double[] resultLonDMS = splitToDMS(src.getX());

        // The order is degrees, then minutes, then seconds, because a carry from a later setter
        // adds to the value just set. If the longitude degrees are out of range, the latitude
        // fields have already been replaced when the exception is thrown, and north and east keep
        // their old values.
        setRawLatDegrees((int) resultLatDMS[0]);
        setRawLatMinutes((int) resultLatDMS[1]);
        setRawLatSeconds(resultLatDMS[2]);
        setRawLonDegrees((int) resultLonDMS[0]);
        setRawLonMinutes((int) resultLonDMS[1]);
        setRawLonSeconds(resultLonDMS[2]);

        // Set last, from the source sign, so earlier toggles do not matter. 0 and -0.0 count as N
        // and E.
        north = src.getY() >= 0 ? true : false;
        east = src.getX() >= 0 ? true : false;
    }

    /**
     * Converts the DMS values into decimal degrees with degrees as the integer component, decimal minutes as the
     * fractional component, and decimal seconds as the fractional 'fractional' component.
     * 
     * @param d degrees
     * @param m minutes
     * @param s seconds
     * @return decimal degrees
     */
    public static double dmsToDecimal(int d, int m, double s) {

        // Expects unsigned parts; the caller applies the hemisphere.
        double resultDecimal = d;
        resultDecimal += (m / 60.0);
        resultDecimal += (s / 3600.0);

        return resultDecimal;
    }

    /**
     * Splits a double value, that makes the assumption of being a lat/lon value, into DMS, and returns an array of
     * ordinate degrees/minutes/seconds
     * 
     * @param ord a double value, that makes the assumption of being a lat/lon value
     * @return absolute ordinate as a double array [deg, min, sec]
     */
    private double[] splitToDMS(double ord) {

        // Example: -21.3686 gives [21, 22, about 6.96]. Seconds are not rounded here.
        double[] converted = new double[3];

        double value = ord;

        if (value < 0) {
            value = -value;
        }

        // get degrees
        converted[0] = (int) value;
        // get minutes component
        double remainder = (value - converted[0]) * 60;
        // Truncation toward zero, which is flooring since value is non-negative.
        converted[1] = (int) remainder;
        // get seconds component
        converted[2] = (remainder - converted[1]) * 60;

        return converted;
    }

    private String decorateOrd(String[] ord) {
        // With precision 1, 21°22'6.96" prints as 21° 22' 7.0", and the caller appends the
        // hemisphere letter.
        return ord[0] + "\u00b0 " + ord[1] + "' " + ord[2] + "\" ";
    }

    private String htmlDecorateOrd(String[] ord) {
        return ord[0] + "&deg;&nbsp;" + ord[1] + "'&nbsp;" + ord[2] + "\"&nbsp;";
    }

    /**
     * Returns the current latitude with precision applied, followed by its direction.
     * 
     * @return decorated latitude
     */
    public String getDecoratedAppliedLatitude() {
        return decorateOrd(getAppliedLatitude()) + getLatDirection();
    }

    /**
     * Returns the current longitude with precision applied, followed by its direction.
     * 
     * @return decorated longitude
     */
    public String getDecoratedAppliedLongitude() {
        return decorateOrd(getAppliedLongitude()) + getLonDirection();
    }

    /**
     * Returns an HTML decorated version of the current latitude with precision applied.
     * 
     * @return HTML decorated latitude
     */
    public String getHtmlDecoratedAppliedLatitude() {
        return htmlDecorateOrd(getAppliedLatitude()) + getLatDirection();
    }

    /**
     * Returns an HTML decorated version of the current longitude with precision applied.
     * 
     * @return HTML decorated longitude
     */
    public String getHtmlDecoratedAppliedLongitude() {
        return htmlDecorateOrd(getAppliedLongitude()) + getLonDirection();
    }

    /**
     * Returns the latitude value after precision has been applied
     * 
     * @return latitude components after precision has been applied [deg,min,sec]
     */
    public String[] getAppliedLatitude() {
        return getAppliedOrd(latDegrees, latMinutes, latSeconds);
    }

    /**
     * Returns the longitude value after precision has been applied
     * 
     * @return longitude components after precision has been applied [deg,min,sec]
     */
    public String[] getAppliedLongitude() {
        return getAppliedOrd(lonDegrees, lonMinutes, lonSeconds);
    }

    /**
     * Applies precision to the passed in values, carrying rounded-up seconds into minutes and degrees, and returns
     * the string array.
     * 
     * @param d original degrees
     * @param m original minutes
     * @param s original seconds
     * @return string array containing [deg,min,sec] ordinate
     */
    private String[] getAppliedOrd(int d, int m, double s) {

        String deg = null;
        String min = null;
        String sec = null;

        sec = applyPrecision(s);

        // Rounding can push seconds to 60, so 59.96 at precision 1 gives "60.0". That is shown as
        // 0 seconds and carried into minutes, and 60 minutes carry into degrees. Only the returned
        // strings change, not the fields.
        if (sec.equals("60") || sec.contains("60.")) {

            if (sec.equals("60")) {
                sec = "0";
            } else if (sec.contains("60.")) {

                sec = "0.";
                // Pads the reset seconds to the same number of decimals, giving "0.00" at
                // precision 2.
                for (int i = 0; i < precision; i++) {
                    sec = sec + "0";
                }
            }

            m++;

            if (m == 60) {
                m = 0;
                d++;
            }
        }

        deg = "" + d;
        min = "" + m;
        return new String[] { deg, min, sec };
    }

    /**
     * Returns a string representation of latlon with application of precision.
     * 
     * @return decorated DMS
     */
    @Override
    public String toString() {
        return getDecoratedAppliedLatitude() + " " + getDecoratedAppliedLongitude();
    }

    /**
     * Returns an HTML representation of latlon with application of precision.
     * 
     * @return HTML decorated DMS
     */
    @Override
    public String toHtml() {
        return getHtmlDecoratedAppliedLatitude() + "&nbsp;" + getHtmlDecoratedAppliedLongitude();
    }

    @Override
    public boolean equals(Object obj) {

        // Equality is decided by comparing hashCode values, so any field left out of hashCode does
        // not affect equality.
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DMSCoordinate)) {
            return false;
        }

        DMSCoordinate latlon2 = (DMSCoordinate) obj;

        return latlon2.hashCode() == hashCode();
    }

    @Override
    public Object clone() {

        // The copy's bias defaults to the copy itself, matching a self-biased original.
        DMSCoordinate latlon = new DMSCoordinate();
        latlon.east = east;
        latlon.north = north;

        latlon.latDegrees = latDegrees;
        latlon.latMinutes = latMinutes;
        latlon.latSeconds = latSeconds;

        latlon.lonDegrees = lonDegrees;
        latlon.lonMinutes = lonMinutes;
        latlon.lonSeconds = lonSeconds;

        latlon.precision = precision;

        // don't clone the bias if it's a reference to the parent
        if (bias != this) {
            // A separate bias is cloned, so the copy does not share it.
            latlon.bias = (Coordinate) bias.clone();
        }

        return latlon;
    }

    @Override
    public int hashCode() {

        int hash = 42;

        hash = (97 * hash) + (this.north ? 0 : 1);
        hash = (97 * hash) + (this.east ? 0 : 1);

        hash = (97 * hash) + latDegrees;
        hash = (97 * hash) + latMinutes;

        hash = (97 * hash) + lonDegrees;
        hash = (97 * hash) + lonMinutes;

        hash = (97 * hash) + precision;

        // the only way I could find of calculating an int hash from a double
        hash = (97 * hash) + Double.toString(latSeconds).hashCode();
        hash = (97 * hash) + Double.toString(lonSeconds).hashCode();

        // A self bias is skipped, because hashing it would recurse into this method without end.
        hash = (this.bias == this) ? hash : (97 * hash) + this.bias.hashCode();

        return hash;
    }

    @Override
    public String getAutoSRS() {
        // Same code as the SRS built in getPoint.
        return "EPSG:" + model.getCode();
    }
}
