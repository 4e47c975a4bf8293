/*
 * Checks the rectangle and path types the map drawing relies on: union, containment, intersection,
 * length, position along a path and cutting a piece from it.
 */
package net.dorroria.ccps.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeometryTypesTest {

    @Test
    void rectUnionStartsFromEmptyAndContainsExcludesFarEdges() {
        // A new rect is empty, and union with it takes the first rect as it is; the top of 5 and
        // left of 10 show that no point at 0,0 was included.
        Rect bounds = new JavaGuiRect();
        Rect a = new JavaGuiRect();
        a.set(10, 10, 20, 20);
        Rect b = new JavaGuiRect();
        b.set(30, 5, 40, 15);
        bounds.union(a);
        bounds.union(b);
        assertEquals(10, bounds.left());
        assertEquals(5, bounds.top());
        assertEquals(40, bounds.right());
        assertEquals(20, bounds.bottom());
        // (10 + 40) / 2 = 25.
        assertEquals(25f, bounds.exactCenterX());
        // Left and top edges are inside, the right edge at 20 is not.
        assertTrue(a.contains(10, 19));
        assertFalse(a.contains(20, 15));
    }

    @Test
    void rectFIntersectReportsOverlapAndShrinksToIt() {
        RectF me = new JavaGuiRectF();
        me.set(0, 0, 10, 10);
        RectF apart = new JavaGuiRectF();
        apart.set(10, 0, 20, 10);
        // Rects that only touch at x 10 do not overlap, and me stays unchanged with width 10.
        assertFalse(me.intersect(apart));
        assertEquals(10f, me.width());

        RectF over = new JavaGuiRectF();
        over.set(5, 5, 20, 20);
        // The overlap is 5,5 to 10,10, and me shrinks to it.
        assertTrue(me.intersect(over));
        assertEquals(5f, me.left());
        assertEquals(10f, me.bottom());
    }

    @Test
    void pathMeasuresLengthPositionsAndSegments() {
        JavaGuiPath path = new JavaGuiPath();
        path.moveTo(0, 0);
        path.lineTo(30, 0);
        path.lineTo(30, 40);
        // 30 along x plus 40 along y.
        assertEquals(70f, path.getLength(), 1e-4);

        float[] pos = new float[2];
        // 50 along is 30 on the first edge plus 20 up the second, at (30, 20).
        assertTrue(path.getPos(50, pos));
        assertEquals(30f, pos[0], 1e-4);
        assertEquals(20f, pos[1], 1e-4);
        // 71 lies past the end of the 70-long path.
        assertFalse(path.getPos(71, pos));

        // Label placement cuts a piece of the line: from 10 along the first edge, round the
        // corner, to 10 along the second.
        JavaGuiPath piece = new JavaGuiPath();
        // The piece runs (10,0), (30,0), (30,10), so its length is 20 + 10 = 30.
        assertTrue(path.getSegment(10, 40, piece, true));
        List<Float[]> coords = piece.getPathCoordinates();
        assertEquals(3, coords.size());
        assertEquals(10f, coords.get(0)[0], 1e-4);
        assertEquals(30f, coords.get(1)[0], 1e-4);
        assertEquals(0f, coords.get(1)[1], 1e-4);
        assertEquals(10f, coords.get(2)[1], 1e-4);
        assertEquals(30f, piece.getLength(), 1e-4);

        // A start equal to the end gives no segment.
        assertFalse(path.getSegment(40, 40, piece, true));
    }
}
