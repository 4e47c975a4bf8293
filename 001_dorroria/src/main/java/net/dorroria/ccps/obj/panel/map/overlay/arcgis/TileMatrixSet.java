package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.ObjectHelper;

/**
 * An ordered list of zoom levels (TileMatrix) sharing one CRS and one meters-per-unit factor.
 */
public class TileMatrixSet {
    private String identifier;

    private SRS supportedCrs;

    private double metersPerUnit;

    private List<TileMatrix> tileMatrices;

    private static Map<String, TileMatrixSet> hardCodedMatrixSets = new HashMap<String, TileMatrixSet>();

    /**
     * Empty constructor of the TileMatrixSet class
     */
    public TileMatrixSet() {
        tileMatrices = new LinkedList<TileMatrix>();
    }

    /**
     * Constructor of the TileMatrixSet class
     * 
     * @param identifier the TMS identifier
     * @param supportedCrs the SRS that defines the TMS
     * @param tileMatrices the list of TileMatrix instances
     */
    public TileMatrixSet(String identifier, String supportedCrs, double metersPerUnit,
            List<TileMatrix> tileMatrices) {
        this.identifier = identifier;
        // The CRS is parsed from its string form here, so an unrecognized code is handled by
        // SRS.valueOf at construction time.
        this.supportedCrs = SRS.valueOf(supportedCrs);
        this.metersPerUnit = metersPerUnit;
        // The list is stored without copying, so changes the caller makes later are visible
        // through getTileMatrices.
        this.tileMatrices = tileMatrices;
    }

    /**
     * @return the TMS's identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the SRS that defines this TMS.
     */
    public SRS getSupportedCrs() {
        return supportedCrs;
    }

    /**
     * @return the list of TileMatrix instances.
     */
    public List<TileMatrix> getTileMatrices() {
        return tileMatrices;
    }

    /**
     * @return true if the quad tree id system can be used to address tiles
     *         within this TMS.
     */
    public boolean canUseQuadTreeIds() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TileMatrixSet)) {
            return false;
        }

        TileMatrixSet tileMatrixSet = (TileMatrixSet) obj;

        if (ObjectHelper.isEqual(identifier, tileMatrixSet.identifier)
                && ObjectHelper.isEqual(supportedCrs, tileMatrixSet.supportedCrs)
                && ObjectHelper.isEqual(metersPerUnit, tileMatrixSet.metersPerUnit)
                && ObjectHelper.isListEqual(tileMatrices, tileMatrixSet.tileMatrices)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("all")
    @Override
    public int hashCode() {
        // Null identifier, CRS or list entries are skipped rather than hashed, so a null entry
        // adds nothing to the hash.
        int result = 17;
        if (identifier != null) {
            result = 31 * result + identifier.hashCode();
        }
        if (supportedCrs != null) {
            result = 31 * result + supportedCrs.hashCode();
        }
        result = 31 * result + Double.valueOf(metersPerUnit).hashCode();
        if (tileMatrices != null) {
            for (TileMatrix tileMatrix : tileMatrices) {
                if (tileMatrix != null) {
                    result = 31 * result + tileMatrix.hashCode();
                }
            }
        }

        return result;
    }

    /**
     * TileMatrixSet.TileMatrix instances describe a degree of zoom. The set of
     * tiles in a matrix is uniformly spaced in the given SRS, but may have a
     * different origin and cell size from TileMatrix instances.
     */
    public static class TileMatrix {
        private String identifier;

        private double scaleDenominator;
        private double metersPerUnit;
        private double origx;
        private double origy;
        private int top;
        private int left;
        private int tileWidth;
        private int tileHeight;
        private int rows;
        private int cols;

        /**
         * Empty constructor of the TileMatrix class
         */
        public TileMatrix() {
            // Empty by design
        }

        /**
         * Constructor of the TileMatrix class
         * 
         * @param identifier the identifier
         * @param scaleDenominator the scale denominator
         * @param origx the x origin coordinate of the first list item's (0,0)
         * @param origy the y origin coordinate of the first list item's (0,0)
         * @param top the number of the top row
         * @param left the number of the left column
         * @param tileWidth the width of a tile in pixels
         * @param tileHeight the height of a tile in pixels
         * @param rows the number of rows in the list
         * @param cols the number of columns in the list
         */
        public TileMatrix(String identifier, double scaleDenominator, double origx,
                double origy, int top, int left, int tileWidth, int tileHeight, int rows, int cols, double metersPerUnit) {
            this();
            this.identifier = identifier;
            this.scaleDenominator = scaleDenominator;
            this.metersPerUnit = metersPerUnit;
            this.origx = origx;
            this.origy = origy;
            this.top = top;
            this.left = left;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.rows = rows;
            this.cols = cols;
        }

        /**
         * @return the tile matrix's identifier
         */
        public String getIdentifier() {
            return identifier;
        }

        /**
         * @param identifier the tile matrix's identifier
         */
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        /**
         * Gives the column number that would be associated with the given x
         * coordinate in this TileMatrix.
         *
         * @param x the coordinate for which a column is wanted
         * @return the column number, within bounds
         */
        public int getCol(double x) {
            // width is the span of the whole matrix from the origin to column cols. The point's
            // fraction of that span, scaled by cols, gives the column.
            double width = getx(cols) - origx;
            // The cast truncates toward zero, so any point within one tile left of the origin maps
            // to 0. The result is then clamped to the range left..cols inclusive.
            int result = (int) ((x - origx) / width * cols);
            return Math.max(left, Math.min(cols, result));
        }

        /**
         * Gives the row number that would be associated with the given y
         * coordinate in this TileMatrix.
         *
         * @param y the coordinate for which a row is wanted
         * @return the row number, within bounds
         */
        public int getRow(double y) {
            double height = origy - gety(rows);
            // Mirrors getCol with y decreasing downward. The result is clamped to the range
            // top..rows inclusive.
            int result = (int) ((origy - y) / height * rows);
            return Math.max(top, Math.min(rows, result));
        }

        /**
         * @param i a row number between 0 and {@link #getRows()}-1, inclusive
         * @return the spatial reference coordinate marking the top of the specified row
         */
        public double gety(int i) {
            // One tile spans tileHeight * scaleDenominator * 0.28 mm in ground units, divided by
            // metersPerUnit. For example, 256 pixels at 559082264.03 with metersPerUnit 1 gives
            // 40075016.7 m, one tile across the whole Web Mercator width. For geodetic sets,
            // metersPerUnit 111319.49 turns the same span into about 360 degrees.
            return origy - (double) i * tileHeight * scaleDenominator * 0.00028 / metersPerUnit;
        }

        /**
         * @param j a column number between 0 and {@link #getCols()}-1, inclusive
         * @return a spatial reference coordinate marking the left limit of the specified column
         */
        public double getx(int j) {
            return origx + (double) j * tileWidth * scaleDenominator * 0.00028 / metersPerUnit;
        }

        /**
         * @return the scale denominator
         */
        public double getScaleDenominator() {
            return scaleDenominator;
        }

        /**
         * @return the number of columns in the matrix
         */
        public int getCols() {
            return cols;
        }

        /**
         * @return the number of rows in the matrix
         */
        public int getRows() {
            return rows;
        }

        /**
         * @param i a row number between 0 and {@link #getRows()}-1, inclusive
         * @param j a column number between 0 and {@link #getCols()}-1, inclusive
         * @return the spatial reference coordinate Bounds occupied by the specified cell
         */
        public Envelope getBounds(int i, int j) {
            // The envelope carries no SRS. Its lower y is gety(i + 1), because y decreases as the
            // row number increases.
            return new Envelope(null, getx(j), gety(i + 1), getx(j + 1), gety(i));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof TileMatrix)) {
                return false;
            }

            TileMatrix tileMatrix = (TileMatrix) obj;

            if (ObjectHelper.isEqual(identifier, tileMatrix.identifier)
                    && ObjectHelper.isEqual(scaleDenominator, tileMatrix.scaleDenominator)
                    && ObjectHelper.isEqual(metersPerUnit, tileMatrix.metersPerUnit)
                    && ObjectHelper.isEqual(top, tileMatrix.top)
                    && ObjectHelper.isEqual(left, tileMatrix.left)
                    && ObjectHelper.isEqual(tileWidth, tileMatrix.tileWidth)
                    && ObjectHelper.isEqual(tileHeight, tileMatrix.tileHeight)
                    && ObjectHelper.isEqual(rows, tileMatrix.rows)
                    && ObjectHelper.isEqual(cols, tileMatrix.cols)) {
                return true;
            } else {
                return false;
            }
        }

        @SuppressWarnings("all")
        @Override
        public int hashCode() {
            int result = 17;
            if (identifier != null) {
                result = 31 * result + identifier.hashCode();
            }
            result = 31 * result + Double.valueOf(scaleDenominator).hashCode();
            result = 31 * result + Double.valueOf(metersPerUnit).hashCode();
            result = 31 * result + Double.valueOf(origy).hashCode();
            result = 31 * result + Double.valueOf(origx).hashCode();
            result = 31 * result + Integer.valueOf(tileWidth).hashCode();
            result = 31 * result + Integer.valueOf(tileHeight).hashCode();
            result = 31 * result + Integer.valueOf(rows).hashCode();
            result = 31 * result + Integer.valueOf(cols).hashCode();

            return result;
        }
    }

    /**
     * @param identifier the tile matrix set identifier
     * @return a hardcoded WMTS tile matrix set
     */
    public static TileMatrixSet getHardcodedTileMatrixSet(String identifier) {
        return hardCodedMatrixSets.get(identifier);
    }
}
