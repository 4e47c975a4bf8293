/*
 * Stores an m x n matrix in one flat double array and provides element access, multiplication,
 * subtraction and a linear solver. index maps (i, j) to the array according to the layout chosen
 * at construction, so get and set behave the same for either layout. multiply, subtract and lsolve
 * always build row-major results. lsolve turns an over-determined system into a square one, then
 * runs elimination and back substitution on a plain 2D array.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.math;

/**
 * A dense m x n matrix of doubles, stored in row-major order by default.
 */
public class Matrix {

    protected double[] data;
    protected int m;
    protected int n;
    protected boolean rowMajor;

    public Matrix(int m, int n) {
        this(m, n, true);
    }

    public Matrix(int m, int n, boolean rowMajor) {
        this.m = m;
        this.n = n;
        this.rowMajor = rowMajor;
        this.data = new double[m * n];
    }

    private int index(int i, int j) {
        // For a 2x3 matrix, (1,0) is slot 3 in row-major and slot 1 in column-major. There is no
        // bounds check, so a column past n lands in another row without an error.
        return rowMajor ? i * n + j : j * m + i;
    }

    public double get(int i, int j) {
        return data[index(i, j)];
    }

    public void set(int i, int j, double value) {
        data[index(i, j)] = value;
    }

    /**
     * @return The number of rows.
     */
    public int getM() {
        return m;
    }

    /**
     * @return The number of columns.
     */
    public int getN() {
        return n;
    }

    public static Matrix multiply(Matrix a, Matrix b) {
        // Inner dimensions must agree. For example, 2x3 times 3x4 gives 2x4.
        if (a.n != b.m) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        Matrix result = new Matrix(a.m, b.n);
        for (int i = 0; i < a.m; i++) {
            for (int j = 0; j < b.n; j++) {
                double sum = 0;
                for (int k = 0; k < a.n; k++) {
                    sum += a.get(i, k) * b.get(k, j);
                }
                result.set(i, j, sum);
            }
        }
        return result;
    }

    public static Matrix subtract(Matrix a, Matrix b) {
        if (a.m != b.m || a.n != b.n) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        Matrix result = new Matrix(a.m, a.n);
        for (int i = 0; i < a.m; i++) {
            for (int j = 0; j < a.n; j++) {
                result.set(i, j, a.get(i, j) - b.get(i, j));
            }
        }
        return result;
    }

    /**
     * Solves a x = b for x; an over-determined system (more rows than columns) is solved in the
     * least-squares sense through the normal equations. Gaussian elimination with partial pivoting.
     *
     * @throws IllegalArgumentException If the system is singular or the dimensions do not fit.
     */
    public static Matrix lsolve(Matrix a, Matrix b) {
        // b must have as many rows as a, and a may not have fewer rows than columns.
        if (a.m != b.m || a.m < a.n) {
            throw new IllegalArgumentException("Dimension mismatch");
        }
        if (a.m > a.n) {
            Matrix at = new Matrix(a.n, a.m);
            for (int i = 0; i < a.m; i++) {
                for (int j = 0; j < a.n; j++) {
                    at.set(j, i, a.get(i, j));
                }
            }
            // At times a is n x n and At times b is n x cols, so the recursive call takes the
            // square path.
            return lsolve(multiply(at, a), multiply(at, b));
        }
        int size = a.n;
        int cols = b.n;
        // Augments a with every column of b, so all right-hand sides are reduced by the same row
        // operations.
        double[][] lu = new double[size][size + cols];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                lu[i][j] = a.get(i, j);
            }
            for (int j = 0; j < cols; j++) {
                lu[i][size + j] = b.get(i, j);
            }
        }
        for (int k = 0; k < size; k++) {
            // The pivot is the entry of largest magnitude in column k at or below row k; only an
            // exact zero counts as singular.
            int pivot = k;
            for (int i = k + 1; i < size; i++) {
                if (Math.abs(lu[i][k]) > Math.abs(lu[pivot][k])) {
                    pivot = i;
                }
            }
            if (lu[pivot][k] == 0) {
                throw new IllegalArgumentException("Matrix is singular.");
            }
            // Swapping whole rows also moves the augmented b entries with them.
            double[] tmp = lu[k];
            lu[k] = lu[pivot];
            lu[pivot] = tmp;
            for (int i = k + 1; i < size; i++) {
                double f = lu[i][k] / lu[k][k];
                // Starts at column k because the earlier columns of these rows are already zero.
                for (int j = k; j < size + cols; j++) {
                    lu[i][j] -= f * lu[k][j];
                }
            }
        }
        Matrix x = new Matrix(size, cols);
        for (int c = 0; c < cols; c++) {
            // Back substitution, from the last row up, for each right-hand side.
            for (int i = size - 1; i >= 0; i--) {
                double sum = lu[i][size + c];
                for (int j = i + 1; j < size; j++) {
                    sum -= lu[i][j] * x.get(j, c);
                }
                x.set(i, c, sum / lu[i][i]);
            }
        }
        return x;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m; i++) {
            // Rows are joined by newlines and the whole text is bracketed. The 2x2 identity gives
            // "[1.0, 0.0\n 0.0, 1.0]", and a matrix with no rows gives "".
            sb.append(i == 0 ? "[" : " ");
            for (int j = 0; j < n; j++) {
                sb.append(j == 0 ? "" : ", ").append(get(i, j));
            }
            sb.append(i == m - 1 ? "]" : "\n");
        }
        return sb.toString();
    }
}
