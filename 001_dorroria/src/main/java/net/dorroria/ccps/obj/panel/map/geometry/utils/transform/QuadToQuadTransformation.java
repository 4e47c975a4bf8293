package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Matrix;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Vector;

/**
 * Represents a quad-to-quad transformation.
 * <p/>
 * The objects is used to determine the final pixel coordinates of input pixel coordinates of an image mesh.
 */
public class QuadToQuadTransformation extends Transformation {
    private final Matrix forwardFactors;

    /**
     * Create a new QuadToQuadTransformation which maps <code>srcQuad</code> to <code>destQuad</code>.
     *
     * @param srcQuad  The source quadrilateral.
     * @param dstQuad The destination quadrilateral.
     */
    public QuadToQuadTransformation(Quadrilateral srcQuad, Quadrilateral dstQuad) {

        // Equation 5 - Build the intermediate matrix used to solve for the factors
        Matrix m = prepareIntermediateMatrix(dstQuad, srcQuad);

        // Eq. 4 - Create the image corner vector
        Vector v = prepareQuadVector(dstQuad);

        // Solve Eq. 5 via least-squares - factor vector
        Matrix factorVector = Matrix.lsolve(m, v);

        // Equation 3 - Solve for the transformation matrix
        forwardFactors = new Matrix(3, 3);

        // The 8 solved factors fill the matrix row by row through (i / 3, i % 3): c0..c2, then
        // c3..c5, then tx and ty. Element (2,2) is fixed at 1 to set the scale.
        for (int i = 0; i < 8; i++) {
            forwardFactors.set(i / 3, i - ((i / 3) * 3), factorVector.get(i, 0));
        }
        forwardFactors.set(2, 2, 1);
    }

    /**
     * Laid out as x0, y0, x1, y1 and so on to match row pairs 2i and 2i+1 of the intermediate
     * matrix. The quad must have at least 4 points.
     */
    private Vector prepareQuadVector(Quadrilateral quad) {
        Vector v = new Vector(8);

        List<Point> qPoints = quad.getPoints();
        for (int i = 0; i < 4; i++) {
            v.set(i * 2, qPoints.get(i).getX());
            v.set((i * 2) + 1, qPoints.get(i).getY());
        }
        return v;
    }

    private Matrix prepareIntermediateMatrix(Quadrilateral src, Quadrilateral dst) {
        Matrix m = new Matrix(8, 8);

        List<Point> srcPoints = src.getPoints();
        List<Point> dstPoints = dst.getPoints();

        // Row 2i is u(tx*x + ty*y + 1) = c0*x + c1*y + c2 rearranged to be linear in the unknowns.
        // Row 2i+1 is the same for v.
        for (int i = 0; i < 4; i++) {
            //   c0 c1 c2  c3  c4  c5  tx          ty
            // |  x  x  x   0   0   0  -tx*x     -ty*x     |
            // |  0  0  0   x   x   x  -tx*y     -ty*y     |

            m.set(i * 2, 0, dstPoints.get(i).getX());
            m.set(i * 2, 1, dstPoints.get(i).getY());
            m.set(i * 2, 2, 1);
            m.set(i * 2, 3, 0);
            m.set(i * 2, 4, 0);
            m.set(i * 2, 5, 0);
            m.set(i * 2, 6, -srcPoints.get(i).getX() * dstPoints.get(i).getX());
            m.set(i * 2, 7, -srcPoints.get(i).getX() * dstPoints.get(i).getY());
            m.set(i * 2 + 1, 0, 0);
            m.set(i * 2 + 1, 1, 0);
            m.set(i * 2 + 1, 2, 0);
            m.set(i * 2 + 1, 3, dstPoints.get(i).getX());
            m.set(i * 2 + 1, 4, dstPoints.get(i).getY());
            m.set(i * 2 + 1, 5, 1);
            m.set(i * 2 + 1, 6, -srcPoints.get(i).getY() * dstPoints.get(i).getX());
            m.set(i * 2 + 1, 7, -srcPoints.get(i).getY() * dstPoints.get(i).getY());
        }
        return m;
    }

    @Override
    protected Point apply(Point src) {
        Vector srcVec = pointToVector(src);
        Matrix result = Vector.multiply(forwardFactors, srcVec);
        // Homogeneous divide. When s is 0, the double division yields infinity or NaN.
        double s = result.get(2, 0);

        Point clonedPoint = (Point) src.clone();
        // The SRS is cleared; Transformation.apply(Geometry) sets the input's SRS back on results
        // whose SRS is null.
        clonedPoint.setSrs(null);

        clonedPoint.setX(result.get(0, 0) / s);
        clonedPoint.setY(result.get(1, 0) / s);

        return clonedPoint;
    }

    private Vector pointToVector(Point point) {
        // Uses false for rowMajor, unlike the default single-argument constructor.
        Vector result = new Vector(3, false);
        result.set(0, 0, point.getX());
        result.set(1, 0, point.getY());
        result.set(2, 0, 1);
        return result;
    }

    /**
     * Get the transformation matrix.  This transformation value is populated inside the constructor.
     * @return The transformation matrix.
     */
    public Matrix getTransformationMatrix() {
        return forwardFactors;
    }
}
