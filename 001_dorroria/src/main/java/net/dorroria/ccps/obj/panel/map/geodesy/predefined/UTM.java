/*
 * Builds the transverse Mercator CRS for each of the 60 UTM zones in both hemispheres, plus an
 * "AUTO:42001" variant, all sharing one static TransverseMercator projection. Each zone gets a
 * central meridian from getUTMZoneCenterLon, a scale of 0.9996, a false easting of 500,000 m, and
 * a false northing of 0 in the north or ten million in the south. The static helpers turn a
 * latitude and longitude into a zone number, then into an "EPSG:326zz" or "EPSG:327zz" string, and
 * back again. UTMCoordinate relies on getSRSFromZone and getZoneFromSRS.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.CRSimpl;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.CommonParameters;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.TransverseMercator;
import net.dorroria.ccps.obj.panel.map.geodesy.util.GeodesyUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Universal Transverse Mercator CRS
 *
 */
public class UTM extends CRSimpl {

    private static final long serialVersionUID = -9138346080045891694L;

    private static final Projection projection;

    static {
        projection = new TransverseMercator();
    }

    public UTM() {
        // Only the AUTO code is set here; the datum and parameters are left to CRSimpl.
        this.epsgCode = 42001; // AUTO
    }

    private UTM(Datum datum, int offset, int zone, boolean nHemisphere) {
        // The chained constructor first stores the offset as the code; the line below replaces it
        // with offset + zone, e.g. 32600 + 33 = 32633.
        this(datum, offset, nHemisphere, getUTMZoneCenterLon(zone));
        this.name = "UTM Zone " + zone + " " + (nHemisphere ? "N" : "S");
        this.epsgCode = offset + zone;
    }

    protected UTM(Datum datum, int epsgCode, boolean nHemisphere, double centerLon) {
        super(datum);
        this.epsgCode = epsgCode;
        params.put(CommonParameters.CENTRAL_MERIDIAN, centerLon);
        params.put(CommonParameters.LATITUDE_OF_ORIGIN, 0.0);
        params.put(CommonParameters.ORIGIN_FALSE_EASTING, 500000.0);
        params.put(CommonParameters.ORIGIN_FALSE_NORTHING, (nHemisphere ? 0.0 : 10e6));
        params.put(CommonParameters.SCALE_FACTOR_AT_ORIGIN, 0.9996);
    }

    public static Map<String, CRS> generateUTM() {
        Map<String, CRS> zones = new HashMap<>();
        // generate the UTM zones
        for (int i = 1; i <= 60; i++) {
            CRS crs = new UTM(CommonDatums.WGS84, 32600, i, true);
            zones.put("EPSG:" + crs.getCode(), crs);
            crs = new UTM(CommonDatums.WGS84, 32700, i, false);
            zones.put("EPSG:" + crs.getCode(), crs);
            crs = new UTM(); // "auto" UTM
            zones.put("AUTO:" + crs.getCode(), crs);
        }
        return zones;
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    public static String getSRSForPoint(Point p) {
        return getSRSForLatLon(p.getY(), p.getX());
    }

    public static String getSRSForLatLon(double lat, double lon) {
        int utmZone = getUTMZone(lat, lon);
        // Latitude 0 is treated as north.
        return getSRSFromZone(utmZone, lat >= 0);
    }

    public static String getSRSFromZone(int zone, boolean northHemisphere) {
        return "EPSG:" + ((northHemisphere ? 32600 : 32700) + zone);
    }

    public static int getZoneFromSRS(String srs) {
        int code = GeodesyUtils.getEPSGCode(srs);
        if (code >= 32601 && code <= 32660) {
            return code - 32600;
        } else if (code >= 32701 && code <= 32760) {
            // Southern zones come back negated, e.g. 32733 gives -33, so the sign carries the
            // hemisphere; any other code gives 0.
            return 32700 - code;
        }
        return 0; // not found
    }

    /**
     * Returns the center longitude of a UTM zone
     * @param zone
     * @return center longitude of a UTM zone
     */
    public static double getUTMZoneCenterLon(int zone) {
        // Zone 31 starts at longitude 0, so zone 33 gives 2*6 + 3 = 15 and zone 1 gives -177.
        return (zone - 31) * 6 + 3.0;
    }

    /**
     * returns the zone number based on latitude and longitude
     */
    public static int getUTMZone(double latDegrees, double lonDegrees) {
        // Without this check, longitude 180 would compute 360/6 + 1 = 61.
        if (Math.abs(lonDegrees) == 180) {
            return 60; // both +180 and -180 map to zone 60
        }
        // Longitude 10 gives 190/6 = 31.7, which truncates to 31, plus 1: zone 32.
        final int expectedZone = (int) ((lonDegrees + 180) / 6) + 1;

        // Between 72N and 84N, zones 32, 34 and 36 are not used, and points fall into the
        // neighbouring zone on their side. For zone 32, which spans 6 to 12, longitude 10 gives 10
        // - 6 = 4, which is not under 3, so the result is zone 33.
        if (latDegrees >= 72 && latDegrees <= 84 && (expectedZone == 32 || expectedZone == 34 || expectedZone == 36)) {
            if (lonDegrees - (expectedZone - 31) * 6 < 3) { // if this longitude is in the west half of the original zone
                return expectedZone - 1;
            } else {
                return expectedZone + 1;
            }
        }
        // Between 56N and 64N, longitudes above 3 and up to 6 are moved from zone 31 into zone 32.
        if (latDegrees >= 56 && latDegrees < 64 && (lonDegrees > 3.0 && lonDegrees <= 6.0)) {
            return expectedZone + 1;
        }
        return expectedZone;
    }

    @Override
    public double getMetersPerUnit() {
        return 1;
    }
}
