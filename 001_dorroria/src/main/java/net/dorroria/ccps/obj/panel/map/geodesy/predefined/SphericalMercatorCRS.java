/*
 * Describes the EPSG:3857 web Mercator system on the WGS84 datum with a central meridian of 0.
 * Every instance returns the same static SphericalMercator projection, and generateCrsMap
 * registers a single instance under the key "EPSG:3857".
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.CRSimpl;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.CommonParameters;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.SphericalMercator;

/**
 * Spherical (Web) Mercator projection.
 *
 */
public class SphericalMercatorCRS extends CRSimpl {

    private static final long serialVersionUID = 8045008846499082746L;
    /**
     * Created once in the static block and shared by every instance.
     */
    private static final Projection projection;

    @Override
    public Projection getProjection() {
        return projection;
    }

    static {
        projection = new SphericalMercator();
    }

    public SphericalMercatorCRS() {
        this.epsgCode = 3857;
        this.name = "Spherical/Web Mercator";
        this.datum = CommonDatums.WGS84;
        this.params = new HashMap<>();
        this.params.put(CommonParameters.CENTRAL_MERIDIAN, 0.0);
    }

    public static Map<String, CRS> generateCrsMap() {
        Map<String, CRS> map = new HashMap<>();
        CRS merc = new SphericalMercatorCRS();
        map.put("EPSG:" + merc.getCode(), merc);
        return map;
    }

    @Override
    public double getMetersPerUnit() {
        // Projected coordinates are in meters, so one unit equals one meter.
        return 1;
    }
}
