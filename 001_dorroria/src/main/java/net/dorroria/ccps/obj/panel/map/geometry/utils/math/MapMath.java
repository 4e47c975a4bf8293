package net.dorroria.ccps.obj.panel.map.geometry.utils.math;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;

/**
 * Map distance helpers.
 */
public class MapMath {

    /**
     * Great-circle distance in metres between two latitude/longitude positions in degrees.
     */
    public static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        return SurfaceDistance.calcGreatCircleDistance(CommonEllipsoids.WGS84, lat1, lon1, lat2, lon2);
    }
}
