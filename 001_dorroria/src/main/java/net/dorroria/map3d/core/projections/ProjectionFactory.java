/*
 * Holds one shared WGS84 geographic projection and one Web Mercator projection, both created when
 * the class initializes; each getter returns that same instance on every call.
 */
package net.dorroria.map3d.core.projections;

import net.dorroria.map3d.core.geometry.Ellipsoid;

public class ProjectionFactory {

    private static final GeographicProjection WGS84_GEO_PROJECTION = new GeographicProjection(Ellipsoid.WGS84);
    private static final WebMercatorProjection WEB_MERCATOR_PROJECTION = new WebMercatorProjection();

    public static GeographicProjection getWgs84GeographicProjection() {
        return WGS84_GEO_PROJECTION;
    }

    public static WebMercatorProjection getWebMercatorProjection() {
        return WEB_MERCATOR_PROJECTION;
    }
}
