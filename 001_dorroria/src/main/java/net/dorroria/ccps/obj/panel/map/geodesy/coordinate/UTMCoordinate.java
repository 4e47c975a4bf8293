/*
 * Holds a position as a UTM zone, a hemisphere, an easting and a northing on the WGS84 datum, with
 * zone -1 marking the polar (UPS) case. setPoint fills these fields from a projected point
 * together with its geodetic counterpart. getPoint rebuilds a projected point whose SRS code comes
 * from UTM.getSRSFromZone or from one of the two UPS codes. The static helpers map a latitude to a
 * band letter, and a band letter to a hemisphere or to a table index. getBand and toString
 * reproject through ProjectionManager to pick the letter, so they rely on getPoint producing a
 * known SRS.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Universal Transverse Mercator coordinates
 *
 *
 */
public class UTMCoordinate extends CoordinateImpl {

    private static final long serialVersionUID = -6230000759428588538L;

    private static final String[] UTM_ALPHABET = new String[]{"C", "D", "E", "F", "G",
        "H", "J", "K", "L", "M",
        "N", "P", "Q", "R", "S",
        "T", "U", "V", "W", "X"};
    private int zone;
    private boolean isNorthernHemisphere;
    private double northing;
    private double easting;

    /**
     * Returns the latitude band of the specified latitude and longitude
     *
     * @param latDegrees
     * @param lon
     * @return UTM latitude band
     */
    public static String getLatZone(double latDegrees, double lon) {
        if (latDegrees < -90 || latDegrees > 90) {
            throw new IllegalArgumentException("Latitude " + latDegrees + " does not correspond to any UTM/UPS zone.");
        }

        // Outside the UTM band range, the four UPS letters are chosen by pole and by side of the
        // prime meridian; longitude 0 counts as east.
        if (latDegrees > 84 || latDegrees < -80) {
            if (latDegrees > 0) {
                return (lon < 0) ? "Y" : "Z";
            } else {
                return (lon < 0) ? "A" : "B";
            }
        }

        // Band X is 12° tall. Without this branch, latitude 80 would compute index (80+80)/8 = 20,
        // past the end of the table.
        if (latDegrees >= 72 && latDegrees <= 84) {
            return "X"; // exception to the 8 degree spacing rule
        }
        // Example: latitude 45 gives (45+80)/8 = 15.6, truncated to 15, which is T; latitude -80
        // gives index 0, which is C.
        return UTM_ALPHABET[(int) ((latDegrees + 80.0) / 8.0)];
    }

    /**
     * The comparison is case-sensitive. A letter not in the table leaves index at 20 after the
     * loop and therefore yields true.
     */
    public static final boolean isNorthernHemisphere(String band) {
        if (band.equals("A") || band.equals("B")) {
            return false;
        } else if (band.equals("Y") || band.equals("Z")) {
            return true;
        }
        int index = 0;
        for (String letter : UTM_ALPHABET) {
            if (letter.equals(band)) {
                break;
            }
            index++;
        }
        return index >= 10;
    }

    /**
     * Unlike isNorthernHemisphere, matching here ignores case, and an unknown letter raises an
     * exception instead of falling through.
     */
    public static int getLatZoneIndex(String UTMzone) throws IllegalArgumentException {
        for (int i = 0; i < UTM_ALPHABET.length; i++) {
            if (UTM_ALPHABET[i].equalsIgnoreCase(UTMzone)) {
                return i;
            }

        }
        throw new IllegalArgumentException("Latitude zone " + UTMzone + " does not correspond to any UTM latitude band.");
    }

    /**
     * New coordinates start in zone 1, in the southern hemisphere (the boolean default), at 0,0,
     * with precision 2.
     */
    public UTMCoordinate() {
        super(2, CommonDatums.WGS84);
        zone = 1;
        northing = easting = 0;
    }

    public UTMCoordinate(int precision) {
        super(precision, CommonDatums.WGS84);
        zone = 1;
        northing = easting = 0;
    }

    public int getZone() {
        return zone;
    }

    public boolean isNorthernHemisphere() {
        return isNorthernHemisphere;
    }

    public double getNorthing() {
        return northing;
    }

    public double getEasting() {
        return easting;
    }

    public String getNorthingString() {
        return applyPrecision(getNorthing());
    }

    public String getEastingString() {
        return applyPrecision(getEasting());
    }

    /**
     * Zone -1 is the only polar marker, and isPolar tests for it.
     */
    public void setPolar() {
        zone = -1;
    }

    public void setZone(int zone) {
        // 0 is accepted as polar because UTM.getZoneFromSRS returns 0 for a code outside both UTM
        // ranges.
        if (zone == -1 || zone == 0) {
            setPolar();
        } else if (zone < 1 || zone > 60) {
            throw new IllegalArgumentException("UTM zones must be from 1 to 60");
        } else {
            this.zone = zone;
        }

    }

    public void setNorthernHemisphere(boolean isNorthernHemisphere) {
        this.isNorthernHemisphere = isNorthernHemisphere;
    }

    public void setNorthing(double northing) {
        // 10e6 is ten million, the false northing used for southern zones, so it bounds the
        // northing from above.
        if (northing < 0 || northing > 10e6) {
            throw new IllegalArgumentException("Invalid northing: + " + northing + ". Can't be less than zero or greater than ten million.");
        }
        this.northing = northing;
    }

    public void setEasting(double easting) {
        if (easting < 0) {
            throw new IllegalArgumentException("Negative eastings are disallowed.");
        }
        this.easting = easting;
    }

    @Override
    public Point getPoint() {
        Point p;
        // Polar points use the UPS north or south code; others get a UTM code, e.g. zone 33 north
        // gives EPSG:32633.
        if (isPolar()) {
            p = new Point(SRS.valueOf(isNorthernHemisphere ? "EPSG:32661" : "EPSG:32761")); // UPS north/south
        } else {
            p = new Point(SRS.valueOf(UTM.getSRSFromZone(getZone(), isNorthernHemisphere())));
        }
        p.setX(getEasting());
        p.setY(getNorthing());
        return p;
    }

    @Override
    public void setPoint(Point p, Point geodetic) {
        // Geodetic Y is the latitude; beyond 84N or 80S the point is treated as UPS whatever its
        // SRS.
        if (geodetic.getY() > 84 || geodetic.getY() < -80) {
            setPolar();
        } else {
            // Southern codes come back negated (EPSG:32733 gives -33), hence the absolute value; a
            // non-UTM code yields 0, which setZone turns into polar.
            int zoneHemi = UTM.getZoneFromSRS(p.getSrs().toString());
            setZone(Math.abs(zoneHemi));
        }
        // Both values are range-checked, so an out-of-range value throws after the zone has
        // already been changed.
        setNorthing(p.getY());
        setEasting(p.getX());
        // The hemisphere comes from the geodetic latitude, not from the SRS code; latitude 0
        // counts as north.
        setNorthernHemisphere(geodetic.getY() >= 0); // equator doesn't matter
    }

    public boolean isPolar() {
        return zone == -1;
    }

    /**
     * Return the UTM latitude band
     *
     * @return latitude band ("Y"/"Z" near the north pole, "A"/"B" near the
     * south pole)
     */
    public String getBand() {
        // The band letter needs a latitude, so the stored projected point is first converted back
        // to geodetic degrees.
        Point geo = (Point) ProjectionManager.toGeodetic(getPoint());
        return getLatZone(geo.getY(), geo.getX());
    }

    @Override
    public String toString() {
        // Polar coordinates omit the zone number, giving "Z easting northing" rather than "33T
        // easting northing".
        return ((isPolar() ? "" : getZone()) + getBand() + " " + getEastingString() + " " + getNorthingString());
    }

    @Override
    public String toHtml() {
        return toString().replace(" ", "&nbsp;");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return (obj instanceof UTMCoordinate && obj.hashCode() == this.hashCode());
    }

    @Override
    public Object clone() {
        // The no-arg constructor sets WGS84 as the datum, and the remaining fields are copied
        // afterward. A bias that points at this object is not cloned, so the copy keeps whatever
        // bias its constructor gave it.
        UTMCoordinate coord = new UTMCoordinate();
        coord.easting = this.easting;
        coord.northing = this.northing;
        coord.isNorthernHemisphere = this.isNorthernHemisphere;
        coord.zone = this.zone;
        coord.precision = this.precision;
        if (this.bias != this) {
            coord.bias = (Coordinate) this.bias.clone();
        }
        return coord;
    }

    @Override
    public int hashCode() {
        // Doubles are hashed through their string form. A bias equal to this object is skipped,
        // because hashing it would recurse into this method without end.
        int result = 99;
        result = 29 * result + (isNorthernHemisphere ? 0 : 1);
        result = 29 * result + zone;
        result = 29 * result + precision;
        result = 29 * result + Double.toString(easting).hashCode();
        result = 29 * result + Double.toString(northing).hashCode();
        result = (bias == this ? result : 29 * result + bias.hashCode());
        return result;
    }

    @Override
    public String getAutoSRS() {
        // Matches the "AUTO:42001" entry that UTM.generateUTM registers.
        return "AUTO:42001";
    }
}
