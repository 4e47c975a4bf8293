/*
 * Generates the 120 UTM zone definitions, EPSG 32601–32660 for the north and 32701–32760 for the
 * south, during SRS class initialisation. It also picks the zone, or a polar stereographic SRS,
 * for a latitude/longitude position. Each zone is fetched through SRS.valueOf, so it is the shared
 * registered instance. Its title, Proj4, WKT and projection are filled in, and its bounds are
 * derived by converting its WGS84 extent into its own coordinates.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.CRSSpecifications;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;
import net.dorroria.ccps.properties.PropertyManager;

/**
 * Static factory class for generating the UTM SRS definitions.
 */
public class UTM {

    static void buildUTM() {
        for (int i = 1; i <= 60; i++) {
            createSrsForZone(i, true);
            createSrsForZone(i, false);
        }
    }

    private static SRS createSrsForZone(int zone, boolean north) {
        // EPSG codes 326xx (north) and 327xx (south), where xx is the zone number
        int code = 32000 + (north ? 600 : 700) + zone;
        SRS srs = SRS.valueOf("EPSG:" + code);
        double buffer = 333978.55689999997;
        srs.projInfo = new SRS.ProjectionInfo();
        srs.projInfo.setBounds(new Envelope(srs, 166021.4431 - buffer, 0, 833978.5569 + buffer, 9329005.1825));
        // The zone spans 6 degrees of longitude ending at zone*6-180; for zone 33 that is 12 to
        // 18. Latitude runs 0 to 84 in the north and -80 to 0 in the south.
        Envelope wgs84bounds = new Envelope(SRS.EPSG4326, (zone * 6) - 180 - 6, north ? 0 : -80, (zone * 6) - 180,
                north ? 84 : 0);
        srs.projInfo.setWGS84Bounds(wgs84bounds);
        srs.projInfo.setPreferredScales(new double[] { 0.5971642834779395, 134217.728 });
        srs.title = "WGS 84 / UTM Zone " + zone + (north ? "N" : "S");
        srs.proj4 = "+proj=utm +zone=" + zone + (north ? "" : " +south") + " +ellps=WGS84 +datum=WGS84 +units=m +no_defs";
        srs.wkt = "PROJCS[\"WGS 84 / UTM zone " + zone + (north ? "N" : "S") + "\", " +
        "\tGEOGCS[\"WGS 84\", " +
        "\t\tDATUM[\"WGS_1984\", " +
        "\t\t\tSPHEROID[\"WGS 84\",6378137,298.257223563, " +
        "\t\t\t\tAUTHORITY[\"EPSG\",\"7030\"]], " +
        "\t\t\tAUTHORITY[\"EPSG\",\"6326\"]], " +
        "\t\tPRIMEM[\"Greenwich\",0, " +
        "\t\t\tAUTHORITY[\"EPSG\",\"8901\"]], " +
        "\t\tUNIT[\"degree\",0.01745329251994328, " +
        "\t\t\tAUTHORITY[\"EPSG\",\"9122\"]], " +
        "\t\tAUTHORITY[\"EPSG\",\"4326\"]], " +
        "\tUNIT[\"metre\",1, " +
        "\t\tAUTHORITY[\"EPSG\",\"9001\"]], " +
        "\tPROJECTION[\"Transverse_Mercator\"], " +
        "\tPARAMETER[\"latitude_of_origin\",0], " +
        "\tPARAMETER[\"central_meridian\"," + ((zone - 31) * 6 + 3) + "], " +
        "\tPARAMETER[\"scale_factor\",0.9996], " +
        "\tPARAMETER[\"false_easting\",500000], " +
        "\tPARAMETER[\"false_northing\"," + (north ? 0 : 10000000) + "], " +
        "\tAUTHORITY[\"EPSG\",\"" + code + "\"], " +
        "\tAXIS[\"Easting\",EAST], " +
        "\tAXIS[\"Northing\",NORTH]]";
        if (srs.proj4 == null) {
            srs.proj4 = SRS.getProjMap().get("EPSG:" + code);
        }

        // The projection is built before the conversion below, which targets this SRS, and the
        // placeholder bounds set earlier are replaced by its result.
        srs.pj = ProjectionFactory.createProjection(new CRSSpecifications(srs.wkt, srs.proj4));
        Envelope bounds = Converter.convert(wgs84bounds, srs, true).getEnvelope();
        if (PropertyManager.booleanValueForKey("CLIP_BOUNDS_TO_SRS_BOUNDS")) {
            // Widens the envelope by its own width on each side: minX 100 and maxX 300 (width 200)
            // become -100 and 500.
            double width = bounds.getWidth();
            bounds.setMinX(bounds.getMinX() - width);
            bounds.setMaxX(bounds.getMaxX() + width);
        }
        srs.projInfo.setBounds(bounds);
        return srs;
    }

    public static SRS getSRSForLatLong(double lat, double lon) {
        // Exactly 84 or -80 still gets a UTM zone, and latitude 0 counts as north.
        if (lat > 84) {
            return SRS.UPS_NORTH;
        }
        if (lat < -80) {
            return SRS.UPS_SOUTH;
        }
        int zone = getUTMZone(lat, lon);
        boolean north = lat >= 0;
        int code = 32000 + (north ? 600 : 700) + zone;
        return SRS.valueOf("EPSG:" + code);
    }

    /**
     * Compute the UTM zone number for the given position, taking the irregular
     * northern zones into account.
     *
     * @param lat Latitude
     * @param lon Longitude
     * @return UTM zone
     */
    public static int getUTMZone(double lat, double lon) {
        // Without this check, longitude 180 would give (360/6)+1 = 61.
        if (Math.abs(lon) == 180) {
            return 60;
        }
        int expectedZone = (int)((lon + 180) / 6) + 1;
        // Zones 32, 34 and 36 are not used between 72 and 84 degrees north. For example, lat 75
        // and lon 10 start in zone 32; 10-(32-31)*6 = 4, which is not below 3, so the result is
        // 33, while lon 8 gives 2 and the result is 31.
        if (lat >= 72.0 && lat <= 84.0 && (expectedZone == 32 || expectedZone == 34 || expectedZone == 36)) {
            // Odd special rules for expanded border in Northern hemiphere:
            if (lon - ((expectedZone - 31) * 6) < 3) {
                return expectedZone - 1;
            } else {
                return expectedZone + 1;
            }
        } else if (lat >= 56.0 && lat < 64.0 && lon > 3 && lon <= 6) {
            // Scandinavian expansion:
            return expectedZone + 1;
        } else {
            return expectedZone;
        }
    }

}
