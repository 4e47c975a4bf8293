package net.dorroria.ccps.graphics;

import java.awt.Shape;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures a shape's outline and finds points along it (the role of Batik's PathLength). Curves
 * are flattened into lines. segments starts with a placeholder move to (0,0) with index -1, so the
 * original path segment i sits at list position i + 1 for a path of lines.
 */
class PathLength {

    private static final float FLATNESS = 0.01f;

    final List<PathSegment> segments = new ArrayList<>();

    private float pathLength;

    PathLength(Shape path) {
        segments.add(new PathSegment(PathIterator.SEG_MOVETO, 0f, 0f, 0f, -1));
        PathIterator it = path.getPathIterator(null);
        float[] c = new float[6];
        float curX = 0f;
        float curY = 0f;
        float moveX = 0f;
        float moveY = 0f;
        int index = -1;
        while (!it.isDone()) {
            index++;
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    curX = moveX = c[0];
                    curY = moveY = c[1];
                    segments.add(new PathSegment(type, curX, curY, pathLength, index));
                    break;
                case PathIterator.SEG_LINETO:
                    pathLength += (float) Point2D.distance(curX, curY, c[0], c[1]);
                    curX = c[0];
                    curY = c[1];
                    segments.add(new PathSegment(type, curX, curY, pathLength, index));
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing is a line back to the start of the subpath.
                    pathLength += (float) Point2D.distance(curX, curY, moveX, moveY);
                    curX = moveX;
                    curY = moveY;
                    segments.add(new PathSegment(PathIterator.SEG_LINETO, curX, curY, pathLength, index));
                    break;
                default:
                    Path2D.Float curve = new Path2D.Float();
                    curve.moveTo(curX, curY);
                    if (type == PathIterator.SEG_QUADTO) {
                        curve.quadTo(c[0], c[1], c[2], c[3]);
                    } else {
                        curve.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    }
                    FlatteningPathIterator flat = new FlatteningPathIterator(curve.getPathIterator(null), FLATNESS);
                    float[] f = new float[6];
                    flat.next(); // skip the move to the current point
                    while (!flat.isDone()) {
                        flat.currentSegment(f);
                        pathLength += (float) Point2D.distance(curX, curY, f[0], f[1]);
                        curX = f[0];
                        curY = f[1];
                        segments.add(new PathSegment(PathIterator.SEG_LINETO, curX, curY, pathLength, index));
                        flat.next();
                    }
            }
            it.next();
        }
    }

    float lengthOfPath() {
        return pathLength;
    }

    /**
     * The point at the given distance along the path, or null when the distance is outside
     * [0, length] or the path has no lines.
     */
    Point2D pointAtLength(float length) {
        int upper = findUpperIndex(length);
        if (upper == -1) {
            return null;
        }
        PathSegment end = segments.get(upper);
        PathSegment start = segments.get(upper - 1);
        float offset = length - start.getLength();
        double theta = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
        return new Point2D.Float((float) (start.getX() + offset * Math.cos(theta)),
                (float) (start.getY() + offset * Math.sin(theta)));
    }

    /**
     * The index of the original path segment the line holding the given distance starts from, or
     * -1 when the distance is outside [0, length].
     */
    int segmentAtLength(float length) {
        int upper = findUpperIndex(length);
        if (upper == -1) {
            return -1;
        }
        return segments.get(upper - 1).getIndex();
    }

    /**
     * Position in segments of the first line whose end lies at or beyond the distance.
     */
    private int findUpperIndex(float length) {
        if (length < 0 || length > pathLength) {
            return -1;
        }
        int lo = 1;
        int hi = segments.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (segments.get(mid).getLength() >= length) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        for (int i = lo; i < segments.size(); i++) {
            if (segments.get(i).getSegType() != PathIterator.SEG_MOVETO) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One end point of the flattened path with the path length up to it.
     */
    static class PathSegment {
        private final int segType;
        private final float x;
        private final float y;
        private final float length;
        private final int index;

        PathSegment(int segType, float x, float y, float length, int index) {
            this.segType = segType;
            this.x = x;
            this.y = y;
            this.length = length;
            this.index = index;
        }

        int getSegType() {
            return segType;
        }

        float getX() {
            return x;
        }

        float getY() {
            return y;
        }

        float getLength() {
            return length;
        }

        int getIndex() {
            return index;
        }
    }
}
