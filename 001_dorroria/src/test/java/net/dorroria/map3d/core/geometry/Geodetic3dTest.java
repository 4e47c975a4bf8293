/*
 * Converts geodetic positions on the WGS84 ellipsoid to Cartesian vectors and back. Ellipsoid
 * takes latitude and longitude in radians and height in metres. Exact values are checked at the
 * equator and the pole, and a round trip through a mid-latitude point is checked.
 */
package net.dorroria.map3d.core.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.util.threads.JavaThreadLocalFactory;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

class Geodetic3dTest {

    @BeforeAll
    static void pools() {
        // The thread-local implementation is installed once, before any Ellipsoid conversion runs.
        ThreadLocalFactory.IMPL = new JavaThreadLocalFactory();
    }

    @Test
    void cartesianRoundTripOnWgs84() {
        Ellipsoid wgs84 = Ellipsoid.WGS84;
        // on the equator at the prime meridian the point is (a + h, 0, 0)
        Vector3d v = wgs84.toVector3d(new Geodetic3d(0, 0, 100));
        // The equatorial radius of 6378137 m plus the 100 m height gives 6378237.
        assertEquals(6378237.0, v.x, 1e-6);
        assertEquals(0, v.y, 1e-6);
        // at the pole it is (0, 0, b + h)
        assertEquals(6356752.314245 + 10, wgs84.toVector3d(new Geodetic3d(Math.PI / 2, 0, 10)).z, 1e-6);

        // Latitude and longitude are converted to radians; the height is 35 m.
        Geodetic3d paris = new Geodetic3d(Math.toRadians(48.8566), Math.toRadians(2.3522), 35.0);
        Geodetic3d back = wgs84.toGeodetic3d(wgs84.toVector3d(paris));
        assertEquals(paris.getLatitudeDeg(), back.getLatitudeDeg(), 1e-9);
        assertEquals(paris.getLongitudeDeg(), back.getLongitudeDeg(), 1e-9);
        // The height is checked to a millimetre, while the angles must match to within 1e-9
        // degrees.
        assertEquals(35.0, back.getHeight(), 1e-3);
    }
}
