package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Matrix;

/**
 * A rotate transformation object.
 */
public class RotateTransformation extends AffineTransformation {

    /**
     * Create a rotation around the Z axis using the specified theta.
     * @param theta The rotation angle, in radians.
     */
    public RotateTransformation(double theta) {
        // A 3x3 homogeneous 2D rotation by theta, with zero translation.
        matrix = new Matrix(3, 3);
        double c = Math.cos(theta);
        double s = Math.sin(theta);

        matrix.set(0, 0, c);
        matrix.set(0, 1, -s);
        matrix.set(1, 0, s);
        matrix.set(1, 1, c);

        matrix.set(2, 2, 1);
    }

    /**
     * Create a rotation using alpha, beta and gamma.
     * @param alpha Alpha.
     * @param beta Beta.
     * @param gamma Gamma.
     */
    public RotateTransformation(double alpha, double beta, double gamma) {
        // A 4x4 homogeneous matrix equal to Rz(alpha) * Rx(beta) * Rz(gamma), a z-x-z Euler
        // rotation. For example, element (2,2) is cos(beta).
        matrix = new Matrix(4, 4);

        double ca = Math.cos(alpha);
        double sa = Math.sin(alpha);

        double cb = Math.cos(beta);
        double sb = Math.sin(beta);

        double cg = Math.cos(gamma);
        double sg = Math.sin(gamma);

        matrix.set(0, 0, ca * cg - sa * cb * sg);
        matrix.set(0, 1, -ca * sg - sa * cb * cg);
        matrix.set(0, 2, sb * sa);

        matrix.set(1, 0, sa * cg + ca * cb * sg);
        matrix.set(1, 1, -sa * sg + ca * cb * cg);
        matrix.set(1, 2, -sb * ca);

        matrix.set(2, 0, sb * sg);
        matrix.set(2, 1, sb * cg);
        matrix.set(2, 2, cb);

        matrix.set(3, 3, 1);
    }
}
