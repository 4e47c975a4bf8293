/*
 * Checks QuadToQuadTransformation, which is built from a source and a destination quadrilateral in
 * screen pixels. Each of the four source corners must land on the matching destination corner
 * within 1e-6. A destination collapsed to a single point must be rejected with
 * IllegalArgumentException when the transformation is built.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JavaGuiProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;

class QuadToQuadTransformationTest {

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
        ProjectionFactory.IMPL = new JavaGuiProjectionFactory();
    }

    /**
     * Builds a screen-pixel quadrilateral from flat x,y pairs in the given order, so corner i of
     * one quad is paired with corner i of the other.
     */
    private static Quadrilateral quad(double... xy) {
        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Point(SRS.SCREEN_PIXELS, xy[i], xy[i + 1]));
        }
        return new Quadrilateral(SRS.SCREEN_PIXELS, points);
    }

    @Test
    void solvedFactorsMapEachSourceCornerOntoItsDestination() {
        // The source is the 256-pixel square; the destination is an irregular quad listed in the
        // same corner order.
        Quadrilateral src = quad(0, 0, 0, 256, 256, 256, 256, 0);
        Quadrilateral dst = quad(10, 20, 30, 300, 280, 260, 240, 5);
        QuadToQuadTransformation transformation = new QuadToQuadTransformation(src, dst);
        for (int i = 0; i < 4; i++) {
            Point mapped = (Point) transformation.apply(src.getPoints().get(i));
            Point expected = dst.getPoints().get(i);
            // Both axes are checked against an absolute tolerance, and both points are printed
            // when the check fails.
            assertTrue(Math.abs(mapped.getX() - expected.getX()) < 1e-6 && Math.abs(mapped.getY() - expected.getY()) < 1e-6,
                    mapped + " != " + expected);
        }
    }

    @Test
    void degenerateQuadCannotBeSolved() {
        Quadrilateral src = quad(0, 0, 0, 256, 256, 256, 256, 0);
        // With all four corners at 0,0 there is nothing to map the square onto, so construction
        // must throw.
        assertThrows(IllegalArgumentException.class, () -> new QuadToQuadTransformation(src, quad(0, 0, 0, 0, 0, 0, 0, 0)));
    }
}
