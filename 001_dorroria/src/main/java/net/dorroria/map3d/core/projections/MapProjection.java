/*
 * Contract for projections between geodetic coordinates and projected vectors: project maps a
 * geodetic point forward, and the two toGeodetic overloads invert it, with or without height.
 */
package net.dorroria.map3d.core.projections;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public interface MapProjection {
    String getName();
    String getEpsgCode();
    Ellipsoid getEllipsoid();
    Vector3d project(Geodetic2d geo2d);
    Geodetic2d toGeodetic(Vector2d vec2d);
    Geodetic3d toGeodetic(Vector3d vec3d);
}
