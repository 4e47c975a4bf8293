/*
 * Warps a bitmap so its pixels follow a geometry's outline. The bitmap is taken to span the
 * geometry's envelope, and the geometry's vertices are mapped into that bitmap's pixel space. The
 * bitmap is then redrawn through a quad-to-quad matrix onto a new bitmap sized to those mapped
 * vertices.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;

/**
 * Warps a bitmap from its geometry's envelope onto the geometry's own shape.
 */
public class GeoRectifier {

    /**
     * Shared across calls; rectifyBitmap is synchronized because each call rebinds this canvas to
     * its own output bitmap.
     */
    static Paint paint = GraphicsFactory.createPaint();
    static Canvas canvas = GraphicsFactory.createCanvas();

    public static synchronized Bitmap rectifyBitmap(Bitmap bitmap, Geometry geometry) {
        Matrix matrix = GraphicsFactory.createMatrix();
        float[] srcPixels = toFloatArray(bitmap);
        // Envelope-to-pixel mapping, set up only so that mapPoints below can turn the geometry's
        // vertices into pixel positions.
        matrix.setQuadToQuad(toFloatArray(geometry.getEnvelope()), srcPixels);
        float[] dstPixels = toFloatArray(geometry);
        matrix.mapPoints(dstPixels);
        // The same matrix is reused for the actual warp, from the bitmap corners to those vertex
        // pixels.
        matrix.setQuadToQuad(srcPixels, dstPixels);
        // Output size is the ceiling of the largest mapped x and y, starting from zero; e.g. a
        // largest x of 99.2 gives width 100.
        int width = 0, height = 0;
        for (int i = 0; i < dstPixels.length; i += 2) {
            if (dstPixels[i] > width) {
                width = (int)Math.ceil(dstPixels[i]);
            }
        }
        for (int i = 1; i < dstPixels.length; i += 2) {
            if (dstPixels[i] > height) {
                height = (int)Math.ceil(dstPixels[i]);
            }
        }

        Bitmap rectifiedBitmap = GraphicsFactory.createBitmap(width, height);
        canvas.setBitmap(rectifiedBitmap);
        canvas.drawBitmap(bitmap, matrix, paint);

        return rectifiedBitmap;
    }

    private static float[] toFloatArray(Geometry geometry) {
        if (geometry instanceof Polygon) {
            return toFloatArray(((Polygon)geometry).getShell());
        } else {
            List<Point> points = null;
            if (geometry instanceof LineString) {
                points = ((LineString)geometry).getPoints();
            } else if (geometry instanceof Point) {
                points = new ArrayList<>();
                points.add((Point)geometry);
            } else {
                return null;
            }

            float[] result = new float[points.size() * 2];
            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);
                result[i * 2] = (float)p.x;
                result[i * 2 + 1] = (float)p.y;
            }
            return result;
        }
    }

    /**
     * Bitmap corners in the order (0,0),(0,h),(w,h),(w,0); e.g. a 200x100 bitmap gives
     * {0,0,0,100,200,100,200,0}.
     */
    private static float[] toFloatArray(Bitmap bitmap) {
        float[] result = new float[8];
        result[3] = result[5] = bitmap.getHeight();
        result[4] = result[6] = bitmap.getWidth();
        return result;
    }
}
