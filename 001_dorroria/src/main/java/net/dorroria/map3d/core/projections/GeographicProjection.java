/*
 * Maps geodetic coordinates to planar x/y by scaling longitude and latitude linearly by the
 * ellipsoid's maximum radius. It reverses that by multiplying with the cached reciprocal, and
 * height is carried through unchanged as z.
 */
package net.dorroria.map3d.core.projections;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public class GeographicProjection implements MapProjection {
    private Ellipsoid ellipsoid;
    private double semimajorAxis;
    /**
     * The reciprocal is cached so both inverse conversions multiply instead of divide.
     */
    private double oneOverSemimajorAxis;

    /**
     * This constructor is package-private, so code in other packages can get an instance through
     * ProjectionFactory.
     */
    GeographicProjection(Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
        this.semimajorAxis = ellipsoid.getMaxRadius();
        this.oneOverSemimajorAxis = 1/semimajorAxis;
    }


    @Override
    public String getName() {
        return "Geographic - " + ellipsoid;
    }

    @Override
    public String getEpsgCode() {
        return "EPSG:4326";
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    @Override
    public Vector3d project(Geodetic2d geo2d) {
        double height = geo2d instanceof Geodetic3d ? ((Geodetic3d) geo2d).getHeight() : 0;
        // Example: longitude 0.5 with a maximum radius R gives x = 0.5·R. A plain Geodetic2d has
        // no height, so z is 0.
        return new Vector3d(geo2d.getLongitude() * semimajorAxis, geo2d.getLatitude() * semimajorAxis, height);
    }

    @Override
    public Geodetic3d toGeodetic(Vector3d vec3d) {
        return new Geodetic3d(vec3d.y * oneOverSemimajorAxis, vec3d.x * oneOverSemimajorAxis, vec3d.z);
    }

    @Override
    public Geodetic2d toGeodetic(Vector2d vec2d) {
        return new Geodetic3d(vec2d.y * oneOverSemimajorAxis, vec2d.x * oneOverSemimajorAxis);
    }

}
