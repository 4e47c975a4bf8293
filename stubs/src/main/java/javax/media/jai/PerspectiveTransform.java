/*
 * Stand-in for JAI core's javax.media.jai.PerspectiveTransform (JAI is not served by Maven Central).
 * A 3x3 projective transform; only the members the application calls. As with AffineTransform,
 * rotate, scale and translate concatenate: the new step applies before the existing transform.
 */
package javax.media.jai;

import java.awt.geom.AffineTransform;

public class PerspectiveTransform {

    private double[][] m = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

    public PerspectiveTransform() {
    }

    public PerspectiveTransform(AffineTransform transform) {
        m = new double[][] { { transform.getScaleX(), transform.getShearX(), transform.getTranslateX() },
                { transform.getShearY(), transform.getScaleY(), transform.getTranslateY() }, { 0, 0, 1 } };
    }

    private PerspectiveTransform(double[][] matrix) {
        m = matrix;
        normalize();
    }

    /** The transform that maps the quadrilateral (x0,y0)..(x3,y3) onto (x0p,y0p)..(x3p,y3p). */
    public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
            double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p, double y2p,
            double x3p, double y3p) {
        double[][] toSource = squareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
        double[][] toTarget = squareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        return new PerspectiveTransform(multiply(toTarget, adjoint(toSource)));
    }

    /** Maps the unit square's corners (0,0), (1,0), (1,1), (0,1) onto the given corners. */
    private static double[][] squareToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
            double x3, double y3) {
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
        double det = dx1 * dy2 - dx2 * dy1;
        double g = (sx * dy2 - dx2 * sy) / det;
        double h = (dx1 * sy - sx * dy1) / det;
        return new double[][] { { x1 - x0 + g * x1, x3 - x0 + h * x3, x0 }, { y1 - y0 + g * y1, y3 - y0 + h * y3, y0 },
                { g, h, 1 } };
    }

    private static double[][] adjoint(double[][] a) {
        return new double[][] {
                { a[1][1] * a[2][2] - a[1][2] * a[2][1], a[0][2] * a[2][1] - a[0][1] * a[2][2], a[0][1] * a[1][2] - a[0][2] * a[1][1] },
                { a[1][2] * a[2][0] - a[1][0] * a[2][2], a[0][0] * a[2][2] - a[0][2] * a[2][0], a[0][2] * a[1][0] - a[0][0] * a[1][2] },
                { a[1][0] * a[2][1] - a[1][1] * a[2][0], a[0][1] * a[2][0] - a[0][0] * a[2][1], a[0][0] * a[1][1] - a[0][1] * a[1][0] } };
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }

    private void normalize() {
        double w = m[2][2];
        if (w != 0 && w != 1) {
            for (double[] row : m) {
                for (int j = 0; j < 3; j++) {
                    row[j] /= w;
                }
            }
        }
    }

    private void concatenate(double[][] step) {
        m = multiply(m, step);
        normalize();
    }

    public void translate(double tx, double ty) {
        concatenate(new double[][] { { 1, 0, tx }, { 0, 1, ty }, { 0, 0, 1 } });
    }

    public void scale(double sx, double sy) {
        concatenate(new double[][] { { sx, 0, 0 }, { 0, sy, 0 }, { 0, 0, 1 } });
    }

    public void rotate(double theta) {
        double c = Math.cos(theta), s = Math.sin(theta);
        concatenate(new double[][] { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } });
    }

    public void rotate(double theta, double x, double y) {
        translate(x, y);
        rotate(theta);
        translate(-x, -y);
    }

    /** Copies the matrix, row by row, into a 3x3 array. */
    public void getMatrix(double[][] matrix) {
        for (int i = 0; i < 3; i++) {
            System.arraycopy(m[i], 0, matrix[i], 0, 3);
        }
    }

    public boolean isIdentity() {
        return m[0][0] == 1 && m[0][1] == 0 && m[0][2] == 0 && m[1][0] == 0 && m[1][1] == 1 && m[1][2] == 0
                && m[2][0] == 0 && m[2][1] == 0 && m[2][2] == 1;
    }

    public void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
        double[] p = new double[2];
        for (int i = 0; i < numPts; i++) {
            p[0] = src[srcOff + 2 * i];
            p[1] = src[srcOff + 2 * i + 1];
            transform(p, 0, p, 0, 1);
            dst[dstOff + 2 * i] = (float) p[0];
            dst[dstOff + 2 * i + 1] = (float) p[1];
        }
    }

    public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        for (int i = 0; i < numPts; i++) {
            double x = src[srcOff + 2 * i], y = src[srcOff + 2 * i + 1];
            double w = m[2][0] * x + m[2][1] * y + m[2][2];
            dst[dstOff + 2 * i] = (m[0][0] * x + m[0][1] * y + m[0][2]) / w;
            dst[dstOff + 2 * i + 1] = (m[1][0] * x + m[1][1] * y + m[1][2]) / w;
        }
    }
}
