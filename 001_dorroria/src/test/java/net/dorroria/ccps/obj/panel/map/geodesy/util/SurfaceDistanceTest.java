/*
 * Checks SurfaceDistance against a known reference line on the WGS84 ellipsoid, for both the
 * Vincenty distance and the initial bearing. It also checks the great-circle distance and the
 * Vincenty failure near antipodal points. Logger and projection factory implementations are
 * installed once before the tests run.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JavaGuiProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;

class SurfaceDistanceTest {

    // Vincenty's own test line, Flinders Peak to Buninyong: 54972.271 m at an initial azimuth of
    // 306 deg 52' 05.37".
    private static final double LAT1 = -(37 + 57 / 60.0 + 3.72030 / 3600);
    /**
     * Degrees, minutes and seconds become decimal degrees as d + m/60 + s/3600; the latitudes are
     * negated because both points are south of the equator.
     */
    private static final double LON1 = 144 + 25 / 60.0 + 29.52440 / 3600;
    private static final double LAT2 = -(37 + 39 / 60.0 + 10.15610 / 3600);
    private static final double LON2 = 143 + 55 / 60.0 + 35.38390 / 3600;

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
        ProjectionFactory.IMPL = new JavaGuiProjectionFactory();
    }

    @Test
    void vincentyDistanceAndBearingMatchTheKnownLine() {
        assertEquals(54972.271, SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, LAT1, LON1, LAT2, LON2), 1e-3);

        double[] distanceBearing = SurfaceDistance.getDistanceBearing(CommonEllipsoids.WGS84,
                new Point(null, LON1, LAT1), new Point(null, LON2, LAT2));
        assertEquals(54972.271, distanceBearing[0], 1e-3);
        // The bearing comes back in radians; adding 360 and taking the remainder maps a negative
        // angle such as -53.13 deg to 306.87 deg before the comparison.
        assertEquals(306 + 52 / 60.0 + 5.37 / 3600, (Math.toDegrees(distanceBearing[1]) + 360) % 360, 1e-5);
    }

    @Test
    void greatCircleUsesTheMeanRadiusAndVincentyFailsNearAntipodes() {
        double meanRadius = CommonEllipsoids.WGS84.getMeanRadius();
        // One degree along a meridian on a sphere of mean radius R is R times pi/180, about 111.2
        // km for WGS84.
        assertEquals(meanRadius * Math.PI / 180, SurfaceDistance.calcGreatCircleDistance(CommonEllipsoids.WGS84, 0, 0, 1, 0), 1e-6);
        assertThrows(UnsupportedOperationException.class,
                () -> SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, 0, 0, 0.5, 179.7));
    }
}
