package net.dorroria.ccps.obj.panel.map.mapview.math;

/**
 * A double-precision 2D affine transform in the manner of the Android-style graphics Matrix:
 * x' = sx*x + kx*y + tx, y' = ky*x + sy*y + ty. A "pre" operation applies before the current
 * transform (M = M * op), a "set" operation replaces it.
 */
public class MatrixD {

    private double sx = 1, kx, tx;
    private double ky, sy = 1, ty;

    public void setScale(double scaleX, double scaleY) {
        sx = scaleX;
        sy = scaleY;
        kx = ky = tx = ty = 0;
    }

    public void setTranslate(double dx, double dy) {
        sx = sy = 1;
        kx = ky = 0;
        tx = dx;
        ty = dy;
    }

    public void preScale(double scaleX, double scaleY) {
        sx *= scaleX;
        ky *= scaleX;
        kx *= scaleY;
        sy *= scaleY;
    }

    public void preTranslate(double dx, double dy) {
        tx += sx * dx + kx * dy;
        ty += ky * dx + sy * dy;
    }

    /**
     * Maps the x,y pairs of the array in place.
     */
    public void mapPoints(double[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            double x = pts[i];
            double y = pts[i + 1];
            pts[i] = sx * x + kx * y + tx;
            pts[i + 1] = ky * x + sy * y + ty;
        }
    }
}
