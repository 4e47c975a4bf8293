/*
 * Converts map points to and from MGRS grid strings for scripts. A point is brought into
 * geographic EPSG 4326 coordinates, checked for range, projected to UTM/UPS and given to MGRSZone
 * in both forms. Parsing goes the other way, from MGRSZone's point back to EPSG 4326.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.coordinate.MGRSZone;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class MGRSUtils implements CCPSLoadable {

    @ScriptCallable
    public static String mgrsStringFromPoint(Point point) {

        if (point == null) {
            return null;
        }
        // point in SRS EPSG 4326 is used to create the MGRS string
        Point geoPoint = (Point) Converter.convert(point, SRS.EPSG4326);

        // A longitude outside -180..180 or a latitude outside -90..90 returns null instead of a
        // grid string.
        if (geoPoint.getX() < -180.0 || geoPoint.getX() > 180.0 || geoPoint.getY() > 90.0 || geoPoint.getY() < -90.0) {
            return null;
        }

        Point utmPoint = (Point) Converter.convert(geoPoint, SRS.UTM_UPS);
        MGRSZone mgrs = new MGRSZone();
        mgrs.setPoint(utmPoint, geoPoint);
        return mgrs.getMgrs();
    }

    @ScriptCallable
    public static Point pointFromMGRSString(String mgrsString) {
        // The input is upper-cased with the default locale before MGRSZone parses it, so lowercase
        // grid letters are accepted.
        MGRSZone mgrs = new MGRSZone(mgrsString.toUpperCase(Locale.getDefault()));
        Point point = mgrs.getPoint();
        return (Point) Converter.convert(point, SRS.EPSG4326);
    }
}
