/*
 * Maps points through one matrix in homogeneous coordinates: each point becomes the column [x, y,
 * 1], is multiplied by the matrix, and rows 0 and 1 of the product become the new x and y. A list
 * of transformations can be folded into a single matrix.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Matrix;

public class AffineTransformation extends Transformation {
    protected Matrix matrix;

    public AffineTransformation() {
    }

    public AffineTransformation(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Multiplies the matrices in list order, so the result is first times second times third;
     * applied to a point, the last one in the list acts first. An empty list leaves the matrix
     * null.
     */
    public AffineTransformation(List<AffineTransformation> affineTransformations) {
        this.matrix = null;

        for (AffineTransformation t : affineTransformations) {
            if (matrix == null) {
                matrix = t.getMatrix();
            } else {
                if (matrix.getN() == t.getMatrix().getM()) {
                    matrix = Matrix.multiply(matrix, t.getMatrix());
                } else {
                    throw new IllegalArgumentException("Dimension mismatch");
                }
            }
        }
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public Point apply(Point point) {
        Point result = (Point) point.clone();

        Matrix pointVector = new Matrix(3, 1, false);
        pointVector.set(0, 0, result.getX());
        pointVector.set(1, 0, result.getY());
        // The constant 1 in the third row lets the matrix's third column add a translation.
        pointVector.set(2, 0, 1);

        Matrix resultVector = Matrix.multiply(matrix, pointVector);

        result.setX(resultVector.get(0, 0));
        result.setY(resultVector.get(1, 0));

        return result;
    }

    @Override
    public String toString() {
        return matrix.toString();
    }
}
