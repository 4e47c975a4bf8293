/*
 * Holds the WKT text of a coordinate reference system and an optional PROJ.4 string; the
 * one-argument constructor leaves the PROJ.4 string null.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public class CRSSpecifications {

    private final String wkt;
    private final String proj4;

    public CRSSpecifications(String newWKT, String newProj4) {
        wkt = newWKT;
        proj4 = newProj4;
    }

    public CRSSpecifications(String newWKT) {
        wkt = newWKT;
        proj4 = null;
    }

    public String getWKT() {
        return wkt;
    }

    public String getProj4() {
        return proj4;
    }
}
