/*
 * Supplies predefined datums as enum constants; only WGS84 exists, with EPSG code 4326, the WGS84
 * ellipsoid and an offset point in the EPSG:4326 reference system. The getters return the
 * constructor arguments unchanged, so UTMCoordinate, UTM, UPS and the other users share these
 * single instances.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public enum CommonDatums implements Datum {

    WGS84 (4326, "WGS84 (World Geodesic Datum)", CommonEllipsoids.WGS84, new Point(SRS.EPSG4326));

    private int code;
    private String name;
    private Ellipsoid ellipsoid;
    private Point wgs84offset;
    
    private CommonDatums(int code, String name, Ellipsoid ellipsoid, Point wgs84offset) {
        this.code = code;
        this.name = name;
        this.ellipsoid = ellipsoid;
        this.wgs84offset = wgs84offset;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Point getWGS84Offset() {
        return wgs84offset;
    }
}
