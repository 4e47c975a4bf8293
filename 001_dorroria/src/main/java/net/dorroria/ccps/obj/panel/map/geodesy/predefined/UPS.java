/*
 * Describes the two polar stereographic systems, north EPSG:32661 and south EPSG:32761, on a given
 * datum. The datum constructor fills params with a central meridian of 0, a latitude of origin
 * signed by pole, and a false easting and northing of 2,000,000 m. One static PolarStereographic
 * instance serves both systems. generateUPS builds the WGS84 pair keyed by "EPSG:" plus the code,
 * and getSRSForPoint chooses between the same two codes.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.CRSimpl;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.CommonParameters;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.PolarStereographic;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Universal Polar Stereographic CRS
 *
 */
public class UPS extends CRSimpl {

    private static final long serialVersionUID = 3296519781646303304L;

    private static final Projection projection;

    static {
        projection = new PolarStereographic();
    }

    public static Map<String, CRS> generateUPS() {
        Map<String, CRS> poles = new HashMap<>();
        CRS n = new UPS(CommonDatums.WGS84, true);
        CRS s = new UPS(CommonDatums.WGS84, false);
        poles.put("EPSG:" + n.getCode(), n);
        poles.put("EPSG:" + s.getCode(), s);
        return poles;
    }

    /**
     * Leaves the code, name and parameters as CRSimpl initializes them.
     */
    public UPS() {
    }

    public UPS(Datum datum, boolean northPole) {
        super(datum);
        this.epsgCode = (northPole ? 32661 : 32761);
        this.name = "UPS " + (northPole ? "North" : "South");
        params.put(CommonParameters.CENTRAL_MERIDIAN, 0.0);
        // The sign of the latitude of origin selects the pole.
        params.put(CommonParameters.LATITUDE_OF_ORIGIN, (northPole ? 1.0 : -1.0) * 81.114528);
        params.put(CommonParameters.ORIGIN_FALSE_EASTING, 2000000.0);
        params.put(CommonParameters.ORIGIN_FALSE_NORTHING, 2000000.0);
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    public static String getSRSForPoint(Point geo) {
        // Only a strictly positive latitude is north, so a point on the equator maps to the south
        // code; UTM.getSRSForLatLon instead sends latitude 0 north.
        return (geo.getY() > 0.0 ? "EPSG:32661" : "EPSG:32761");
    }

    @Override
    public double getMetersPerUnit() {
        return 1;
    }

    public static String getPolarProjection() {
        // Returns the north code whatever the point.
        return "EPSG:32661";
    }
}
