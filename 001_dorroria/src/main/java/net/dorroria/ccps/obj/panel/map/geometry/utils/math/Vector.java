package net.dorroria.ccps.obj.panel.map.geometry.utils.math;

/**
 * Handles column vectors.  This uses row-major order by default.
 * 
 */
public class Vector extends Matrix{

    /**
     * Create a vector with <code>n</code> elements.
     * @param n The number of element in the matrix.
     */
    public Vector(int n) {
        // An n x 1 single-column matrix.
        super(n, 1, true);
    }

    /**
     * Create a vector with <code>n</code> elements.
     * @param n The number of element in the matrix.
     * @param rowMajor Indicate in row-major order should be used - default is true.
     */
    public Vector(int n, boolean rowMajor) {
        super(n, 1, rowMajor);
    }

    /**
     * Create Vector from an existing matrix.  The following conditions must be met:
     * <ul>
     * <li>The matrix object must be an (m x 1) matrix, where m is any valid value.</li>
     * </ul>
     * @param m An existing matrix.
     * @throws IllegalArgumentException If the parameter <code>m</code> does not meet the above conditions.
     */
    public Vector(Matrix m) {
        super(m.getM(), m.getN(), m.rowMajor);
        // Shares the data array of m, so the vector and the matrix refer to the same storage.
        this.data = m.data;

        // Only single-column input is accepted; the data has already been assigned when this check
        // throws.
        if (n != 1) {
            throw new IllegalArgumentException("Cannot create a vector from a matrix with more then one row.");
        }
    }

    /**
     * Get a value.
     * @param i The element index.
     * @return The value of the matrix at [i].
     */
    public double get(int i) {
        // The column index is always 0.
        return get(i, 0);
    }

    /**
     * Set an element of the matrix.
     * @param i The element index.
     * @param value The new value of the matrix at [i].
     */
    public void set(int i, double value) {
        set(i, 0, value);
    }

    /**
     * Subtract two vectors. 
     * @param a The first vector.
     * @param b The second vector.
     * @return The result of subtracting said vectors.
     * @throws IllegalArgumentException If both vectors are not the same size or are not column vectors.
     */
    public static Vector subtract(Vector a, Vector b) {
        // The difference is wrapped by the Matrix constructor, which rejects any result that isn't
        // a single column.
        return new Vector(Matrix.subtract(a, b));
    }

    /**
     * Multiply two vectors to obtain a cross product.
     * @param v0 The first vector.
     * @param v1 The second vector.
     * @return The vector cross product of <code>v0</code> and <code>v1</code>.
     */
    public static Vector cross(Vector v0, Vector v1) {
        // Only 3-element vectors are accepted. Example: (1,0,0) x (0,1,0) = (0,0,1).
        if (v0.getM() != 3 || v1.getM() != 3 ){
            throw new IllegalArgumentException("cross is only defined for 3-dimensional vectors.");
        }

        Vector result = new Vector(3);

        result.set(0, v0.get(1) * v1.get(2) - v0.get(2) * v1.get(1));
        result.set(1, v0.get(2) * v1.get(0) - v0.get(0) * v1.get(2));
        result.set(2, v0.get(0) * v1.get(1) - v0.get(1) * v1.get(0));

        return result;
    }
}
