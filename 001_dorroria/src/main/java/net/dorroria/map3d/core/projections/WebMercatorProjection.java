/*
 * Projects geodetic coordinates onto the WGS84 Web Mercator plane. Longitude scales linearly by
 * the maximum radius, while latitude first passes through a Mercator transform, which
 * toGeodeticLat undoes for the inverse. Height rides along as z, and latitudes are clamped so the
 * projected y stays finite.
 */
package net.dorroria.map3d.core.projections;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public class WebMercatorProjection implements MapProjection {
    /**
     * This is the latitude whose Mercator angle is exactly π, about 85.05°; clamping to it bounds
     * y to ±π·R, the same span that longitude ±π gives. It is computed by a static method, which
     * is why toGeodeticLat is static.
     */
    private static final double MAX_LAT = toGeodeticLat(Math.PI);

    private Ellipsoid ellipsoid;
    private double semimajorAxis;
    private double oneOverSemimajorAxis;

    WebMercatorProjection() {
        this.ellipsoid = Ellipsoid.WGS84;
        this.semimajorAxis = ellipsoid.getMaxRadius();
        this.oneOverSemimajorAxis = 1 / semimajorAxis;
    }

    @Override
    public String getName() {
        return "Web Mercator - " + ellipsoid;
    }

    @Override
    public String getEpsgCode() {
        return "EPSG:3857";
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    @Override
    public Vector3d project(Geodetic2d geo2d) {
        double height = geo2d instanceof Geodetic3d ? ((Geodetic3d) geo2d).getHeight() : 0;
        return new Vector3d(geo2d.getLongitude() * semimajorAxis, toMercatorAngle(geo2d.getLatitude()) * semimajorAxis, height);
    }

    @Override
    public Geodetic3d toGeodetic(Vector3d vec3d) {
        return new Geodetic3d(toGeodeticLat(vec3d.y * oneOverSemimajorAxis), vec3d.x * oneOverSemimajorAxis, vec3d.z);
    }

    private static double toGeodeticLat(double mercatorAngle) {
        return Math.PI / 2 - 2 * MathUtilsD.atan(Math.exp(-mercatorAngle));
    }

    private double toMercatorAngle(double geodeticLat) {
        // Without the clamp, a latitude of ±π/2 makes sin equal ±1, so the log argument becomes a
        // division by zero or zero itself. Example: latitude 0 gives sin 0, log(1) and y 0.
        geodeticLat = MathUtilsD.clamp(geodeticLat, -MAX_LAT, MAX_LAT);
        double sinLat = MathUtilsD.sin(geodeticLat);
        return 0.5 * Math.log((1.0 + sinLat) / (1.0 - sinLat));
    }

    @Override
    public Geodetic2d toGeodetic(Vector2d vec2d) {
        return new Geodetic2d(toGeodeticLat(vec2d.y * oneOverSemimajorAxis), vec2d.x * oneOverSemimajorAxis);
    }

}
