/*
 * Models a tiled map layout as an ordered list of zoom levels, each a grid of fixed-size tiles
 * anchored at a top-left corner, and converts between map coordinates and tile rows and columns.
 * Instances come from three paths: WMTS-style JSON read by parse (keys such as tileMatrix and
 * topLeftCorner), flatter JSON read by populateFromJSON (keys such as matrices, top and left), or
 * the static registry of generated sets. Tile sizes in map units come from the scale denominator,
 * the tile pixel size, the 0.00028 pixel size and a meters-per-unit factor that each matrix holds
 * its own copy of. Whether the levels double cleanly is worked out once and cached for quad tree
 * id use.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.ObjectHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileMatrixSet implements PopulatableFromJSON {
    private String identifier;
    private SRS supportedCrs;
    /**
     * Stays 0 for sets built by parse, which gives each matrix its own value instead.
     */
    private double metersPerUnit;
    private List<TileMatrix> tileMatrices;
    /**
     * Null means not yet computed; canUseQuadTreeIds fills it on the first call and returns the
     * stored value after that.
     */
    private Boolean canUseQuadTreeIds;
    private Envelope bounds;
    private String title;
    private String type;
    private String wellKnownScaleSet;

    /**
     * Shared by all instances and keyed by identifier; filled only by addHardCodedTileMatrixSet
     * and read only by getHardcodedTileMatrixSet.
     */
    private static Map<String, TileMatrixSet> hardCodedMatrixSets = new HashMap<>();


    /**
     * The org.json constructor throws JSONException if the text is not a valid JSON object.
     */
    public TileMatrixSet(String tilingSchemeJSON) {
        parse(new JSONObject(tilingSchemeJSON));
    }

    public TileMatrixSet(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        type = json.optString("type");
        identifier = json.optString("identifier");
        title = json.optString("title");
        // Accepts both the supportedCrs and supportedCRS spellings; if neither is present,
        // optString yields an empty string, and that is what SRS.valueOf receives.
        String supportedCrs = json.optString("supportedCrs", null);
        if (supportedCrs == null) {
            supportedCrs = json.optString("supportedCRS");
        }
        this.supportedCrs = SRS.valueOf(supportedCrs);
        wellKnownScaleSet = json.optString("wellKnownScaleSet");

        // tileMatrix wins over tileMatrices when both keys exist; with neither, tileMatrices stays
        // null.
        if (json.has("tileMatrix")) {
            setMatricies(json.getJSONArray("tileMatrix"));
        } else if (json.has("tileMatrices")) {
            setMatricies(json.getJSONArray("tileMatrices"));
        }
        if (json.has("boundingBox")) {
            setBoundingBox(json.getJSONObject("boundingBox"));
        }
        // Stores false directly, so for sets built by parse canUseQuadTreeIds returns false
        // without looking at the matrices.
        canUseQuadTreeIds = false;

    }

    /**
     * Without a lowerCorner key, bounds is left unchanged; when lowerCorner is present,
     * upperCorner must be present too, and the box's own crs is used over the set's CRS when it is
     * given.
     */
    private void setBoundingBox(JSONObject json) {
        String crs = json.optString("crs", this.supportedCrs.toString());
        if (json.has("lowerCorner")) {
            JSONArray lowerCorner = json.getJSONArray("lowerCorner");
            JSONArray upperCorner = json.getJSONArray("upperCorner");

            SRS srs = SRS.valueOf(crs);
            // For EPSG4326 each corner's two values go to Point in reverse order, index 1 and then
            // index 0; other CRSs keep the array order.
            if (srs.equals(SRS.EPSG4326)) {
                bounds = new Envelope(srs, new Point(srs, lowerCorner.getDouble(1), lowerCorner.getDouble(0)), new Point(srs, upperCorner.getDouble(1), upperCorner.getDouble(0)));
            } else {
                bounds = new Envelope(srs, new Point(srs, lowerCorner.getDouble(0), lowerCorner.getDouble(1)), new Point(srs, upperCorner.getDouble(0), upperCorner.getDouble(1)));

            }
        }
    }

    /**
     * Builds a fresh ArrayList, so a repeated call replaces the list rather than appending to it;
     * each matrix gets the set's CRS, which must already be parsed because setTopLeftCorner reads
     * it.
     */
    private void setMatricies(JSONArray matrixArray) {
        if (matrixArray != null) {
            tileMatrices = new ArrayList<>();
            for (int i = 0; i < matrixArray.length(); i++) {
                tileMatrices.add(new TileMatrix(matrixArray.optJSONObject(i), supportedCrs));
            }
        }
    }

    /**
     * Only this constructor creates an empty list, so populateFromJSON and
     * addHardCodedTileMatrixSet, which append to tileMatrices, depend on instances made here.
     */
    public TileMatrixSet() {
        tileMatrices = new LinkedList<>();
    }

    /**
     * Keeps the given list itself and leaves the quad tree flag null, so that flag is computed
     * from these matrices on demand.
     */
    public TileMatrixSet(String identifier, String supportedCrs, double metersPerUnit, List<TileMatrix> tileMatrices) {
        this.identifier = identifier;
        this.supportedCrs = SRS.valueOf(supportedCrs);
        this.metersPerUnit = metersPerUnit;
        this.tileMatrices = tileMatrices;
    }


    public String getIdentifier() {
        return identifier;
    }

    public SRS getSupportedCrs() {
        return supportedCrs;
    }

    public double getMetersPerUnit() {
        return metersPerUnit;
    }

    public List<TileMatrix> getTileMatrices() {
        return tileMatrices;
    }

    /*
     * The WMTS standard defines tile coordinates as a tile row and column index. A quad tree index is a string built
     * digit by digit by determining which quadrant in the parent tile this tile is in.
     */
    public boolean canUseQuadTreeIds() {
        // Walks the levels in list order; the first level is accepted whatever its size because
        // prevRows is still 0, and each later level must be square, even, and exactly twice the
        // previous one on both axes. Example: 1x1, 2x2, 4x4 gives true; 1x1, 2x2, 3x3 stops at the
        // third level and stores false.
        if (canUseQuadTreeIds == null) {
            int prevRows = 0;
            int prevCols = 0;
            for (TileMatrix tileMatrix : tileMatrices) {
                // If all tiles' rows are the same as their columns, and if all rows/columns are divisible by two and
                // they are the result of the previous rows/columns * two, then this TileMatrixSet can be used for
                // the quad tree tile id generation.
                if (prevRows == 0 || prevCols == 0 || (tileMatrix.getRows() == tileMatrix.getCols() && tileMatrix.getRows() % 2 == 0 && tileMatrix.getCols() % 2 == 0 && (double) tileMatrix.getRows() / prevRows == 2.0 && (double) tileMatrix.getCols() / prevCols == 2.0)) {
                    prevRows = tileMatrix.getRows();
                    prevCols = tileMatrix.getCols();
                } else {
                    canUseQuadTreeIds = false;
                    return canUseQuadTreeIds;
                }
            }
            // Also reached for an empty list, which therefore counts as usable.
            canUseQuadTreeIds = true;
        }
        return canUseQuadTreeIds;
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
        // Title, type, bounds and wellKnownScaleSet are not compared, so sets that differ only in
        // those are equal; hashCode uses the same four fields, which keeps the two consistent.
        if (ObjectHelper.isEqual(identifier, tileMatrixSet.identifier) && ObjectHelper.isEqual(supportedCrs, tileMatrixSet.supportedCrs) && ObjectHelper.isEqual(metersPerUnit, tileMatrixSet.metersPerUnit) && ObjectHelper.isListEqual(tileMatrices, tileMatrixSet.tileMatrices)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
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
     * One zoom level: a rows by cols grid of tileWidth by tileHeight pixel tiles whose top-left
     * corner is at (left, top) in the set's CRS units.
     */
    public static class TileMatrix implements PopulatableFromJSON {
        private String identifier;
        private String type;
        private double scaleDenominatorX;
        private double scaleDenominatorY;
        private double metersPerUnit;
        private double top;
        private double left;
        private int tileWidth;
        private int tileHeight;
        private int rows;
        private int cols;

        private SRS matrixSRS;

        /**
         * Holds the same value as the literal in getTop and getLeft, but only getBounds(SRS) reads
         * this field, so changing it affects that method alone.
         */
        public static double StandardizedRenderingPixelSize = 0.00028;

        public TileMatrix(JSONObject json, SRS matrixSRS) {
            this.matrixSRS = matrixSRS;
            parse(json);
        }

        private void parse(JSONObject json) {
            type = json.optString("type");
            identifier = json.optString("identifier");

            // Rows come from matrixHeight and columns from matrixWidth; these getters throw
            // JSONException when a key is missing, unlike the optString calls above.
            rows = json.getInt("matrixHeight");
            cols = json.getInt("matrixWidth");

            tileHeight = json.getInt("tileHeight");
            tileWidth = json.getInt("tileWidth");

            // The JSON has a single scale denominator, and it is used for both axes.
            scaleDenominatorX = json.getDouble("scaleDenominator");
            scaleDenominatorY = json.getDouble("scaleDenominator");

            setTopLeftCorner(json.getJSONArray("topLeftCorner"));
        }

        /**
         * For EPSG4326 the array is first read as [top, left]; if that top is beyond ±90 the order
         * is flipped, so [-180, 90] gives left -180 and top 90. The unit factor is set here too:
         * the degree constant for EPSG4326 and 1 for any other CRS.
         */
        private void setTopLeftCorner(JSONArray points) {
            if (points != null) {
                if ((matrixSRS != null) && matrixSRS.equals(SRS.EPSG4326)) {
                    top = points.getDouble(0);
                    left = points.getDouble(1);
                    if (Math.abs(top) > 90) {
                        left = points.getDouble(0);
                        top = points.getDouble(1);
                    }
                    metersPerUnit = 111319.49079327355;
                } else {
                    left = points.getDouble(0);
                    top = points.getDouble(1);
                    metersPerUnit = 1;
                }
            }
        }

        public TileMatrix() {
        }

        /**
         * Takes metersPerUnit explicitly because no CRS is passed to derive it from; type and
         * matrixSRS stay null.
         */
        public TileMatrix(String identifier, double scaleDenominatorX, double scaleDenominatorY, double metersPerUnit, double top, double left, int tileWidth, int tileHeight, int rows, int cols) {
            this();
            this.identifier = identifier;
            this.scaleDenominatorX = scaleDenominatorX;
            this.scaleDenominatorY = scaleDenominatorY;
            this.metersPerUnit = metersPerUnit;
            this.top = top;
            this.left = left;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.rows = rows;
            this.cols = cols;
        }


        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public double getTop() {
            return top;
        }

        public void setTop(double top) {
            this.top = top;
        }

        public double getLeft() {
            return left;
        }

        public void setLeft(double left) {
            this.left = left;
        }

        public int getTileWidth() {
            return tileWidth;
        }

        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }

        public int getTileHeight() {
            return tileHeight;
        }

        public void setTileHeight(int tileHeight) {
            this.tileHeight = tileHeight;
        }

        public double getScaleDenominatorX() {
            return scaleDenominatorX;
        }

        public double getScaleDenominatorY() {
            return scaleDenominatorY;
        }

        public int getRows() {
            return rows;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public int getCols() {
            return cols;
        }

        public void setCols(int cols) {
            this.cols = cols;
        }

        /**
         * Width is the full matrix width in map units, and the fraction of it that x covers is
         * scaled by cols and truncated. Example with left 0, tileWidth 256, scale denominator 1000
         * and metersPerUnit 1: each tile is 256 * 1000 * 0.00028 = 71.68 units, four columns span
         * 286.72, and x 100 gives 1.395, so column 1. Values outside the matrix are clamped to 0
         * or cols - 1.
         */
        public int getCol(double x) {
            double width = getLeft(0, cols) - left;
            int result = (int) (((x - left) / width) * cols);
            return Math.max(0, Math.min(cols - 1, result));

        }

        /**
         * Same as getCol but measured downward from top, since row numbers grow as y falls; a y
         * outside the matrix is clamped to the first or last row.
         */
        public int getRow(double y) {
            double height = top - getTop(rows, 0);
            int result = (int) (((top - y) / height) * rows);
            return Math.max(0, Math.min(rows - 1, result));
        }

        /**
         * Gives row i's top edge, i tile heights below the matrix top; j is unused. Example: i 2,
         * tileHeight 256, scale denominator 1000 and metersPerUnit 1 give top - 143.36.
         */
        public double getTop(int i, int j) {
            return top - (double) i * tileHeight * scaleDenominatorY * 0.00028 / metersPerUnit;
        }

        /**
         * A tile's bottom is the next row's top, so neighbouring tiles share edges exactly.
         */
        public double getBottom(int i, int j) {
            return getTop(i + 1, j);
        }

        /**
         * Gives column j's left edge, j tile widths right of the matrix left; i is unused.
         */
        public double getLeft(int i, int j) {
            return left + (double) j * tileWidth * scaleDenominatorX * 0.00028 / metersPerUnit;
        }

        public double getRight(int i, int j) {
            return getLeft(i, j + 1);
        }

        /**
         * Builds the envelope with no SRS, passing the edges in left, bottom, right, top order.
         */
        public Envelope getBounds(int i, int j) {
            return new Envelope(null, getLeft(i, j), getBottom(i, j), getRight(i, j), getTop(i, j));
        }

        /**
         * Covers the whole matrix rather than one tile. Multiplying by metersPerUnit and then
         * dividing by it cancels apart from rounding, so the result spans left to left + cols tile
         * widths and top - rows tile heights to top; with the getCol numbers and 4 rows, that is 0
         * to 286.72 in x and top - 286.72 to top in y.
         */
        public Envelope getBounds(SRS srs) {
            double topLeftX = getLeft(0, 0);
            double topLeftY = getTop(0, 0);
            topLeftX *= metersPerUnit;
            topLeftY *= metersPerUnit;
            double widthPixel = tileWidth * cols;
            double heightPixel = tileHeight * rows;
            double right = scaleDenominatorX * widthPixel * StandardizedRenderingPixelSize + topLeftX;
            double bottom = topLeftY - scaleDenominatorY * heightPixel * StandardizedRenderingPixelSize;
            return new Envelope(srs, topLeftX / metersPerUnit, bottom / metersPerUnit, right / metersPerUnit, topLeftY / metersPerUnit);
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
            // type and matrixSRS are left out of both equals and hashCode.
            if (ObjectHelper.isEqual(identifier, tileMatrix.identifier) && ObjectHelper.isEqual(scaleDenominatorX, tileMatrix.scaleDenominatorX) && ObjectHelper.isEqual(scaleDenominatorY, tileMatrix.scaleDenominatorY) && ObjectHelper.isEqual(metersPerUnit, tileMatrix.metersPerUnit) && ObjectHelper.isEqual(top, tileMatrix.top) && ObjectHelper.isEqual(left, tileMatrix.left) && ObjectHelper.isEqual(tileWidth, tileMatrix.tileWidth) && ObjectHelper.isEqual(tileHeight, tileMatrix.tileHeight) && ObjectHelper.isEqual(rows, tileMatrix.rows) && ObjectHelper.isEqual(cols, tileMatrix.cols)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            if (identifier != null) {
                result = 31 * result + identifier.hashCode();
            }
            result = 31 * result + Double.valueOf(scaleDenominatorX).hashCode();
            result = 31 * result + Double.valueOf(scaleDenominatorY).hashCode();
            result = 31 * result + Double.valueOf(metersPerUnit).hashCode();
            result = 31 * result + Double.valueOf(top).hashCode();
            result = 31 * result + Double.valueOf(left).hashCode();
            result = 31 * result + Integer.valueOf(tileWidth).hashCode();
            result = 31 * result + Integer.valueOf(tileHeight).hashCode();
            result = 31 * result + Integer.valueOf(rows).hashCode();
            result = 31 * result + Integer.valueOf(cols).hashCode();

            return result;
        }

        /**
         * Reads the flat key set (top, left, rows, cols) rather than the WMTS keys that parse
         * uses. metersPerUnit is not read here, so callers set it afterwards, as
         * TileMatrixSet.populateFromJSON does, and the single scale denominator is copied to the y
         * axis.
         */
        @Override
        public void populateFromJSON(JSONObject jsonObject) throws JSONException {
            this.identifier = jsonObject.getString("identifier");
            this.scaleDenominatorX = jsonObject.getDouble("scaleDenominator");
            this.scaleDenominatorY = this.scaleDenominatorX;
            this.top = jsonObject.getDouble("top");
            this.left = jsonObject.getDouble("left");
            this.tileWidth = jsonObject.getInt("tileWidth");
            this.tileHeight = jsonObject.getInt("tileHeight");
            this.rows = jsonObject.getInt("rows");
            this.cols = jsonObject.getInt("cols");
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Appends to tileMatrices, so the object must come from the no-arg constructor, and calling
     * this twice adds the matrices twice.
     */
    @Override
    public void populateFromJSON(JSONObject jsonObject) throws JSONException {
        this.identifier = jsonObject.getString("identifier");
        String _supportedCrs = jsonObject.getString("supportedCrs");
        if (_supportedCrs != null) {
            // The EPSG:900913 code is swapped for EPSG:3857 before it is stored, so sets that use
            // it end up with the EPSG3857 SRS.
            if (SRS.valueOf(_supportedCrs).toString().equalsIgnoreCase("EPSG:900913")) {
                _supportedCrs = "EPSG:3857";
            }
            this.supportedCrs = SRS.valueOf(_supportedCrs);
        }
        this.metersPerUnit = jsonObject.getDouble("metersPerUnit");
        // For EPSG4326, a unit factor of 1 (within 1e-8) is replaced with the same degree constant
        // that setTopLeftCorner and addHardCodedTileMatrixSet use; any other value is kept.
        if ((this.supportedCrs != null) && this.supportedCrs.matches(SRS.EPSG4326.toString()) && Math.abs(this.metersPerUnit - 1.0) <= 0.00000001) {
            this.metersPerUnit = 111319.49079327355;
        }

        if (jsonObject.has("matrices")) {
            JSONArray matricesArray = jsonObject.getJSONArray("matrices");
            if (matricesArray != null) {
                for (int i = 0; i < matricesArray.length(); i++) {
                    TileMatrix tileMatrix = new TileMatrix();
                    tileMatrix.populateFromJSON(matricesArray.getJSONObject(i));
                    // The matrix JSON carries no unit factor, so each matrix copies the set's
                    // adjusted value, which getTop and getLeft divide by.
                    tileMatrix.metersPerUnit = this.metersPerUnit;
                    this.tileMatrices.add(tileMatrix);
                }
            }
        }
    }


    /* Registers a matrix set that isn't associated with a WMTS server, with each level doubling the rows and columns
     * of the previous one.
     */
    public static void addHardCodedTileMatrixSet(String identifier, SRS srs, int levels, double startingScaleDenominator) {
        // Example: levels 3 with a starting scale denominator of 1000 yields levels "0", "1" and
        // "2", with 1x1, 2x2 and 4x4 grids at 1000, 500 and 250, all of 256-pixel tiles anchored
        // at the bounds' top-left corner; this doubling passes canUseQuadTreeIds.
        TileMatrixSet matrixSet = new TileMatrixSet();
        matrixSet.identifier = identifier;
        matrixSet.supportedCrs = srs;
        matrixSet.metersPerUnit = srs.matches(SRS.EPSG4326.toString()) ? 111319.49079327355 : 1;

        // EPSG4326 uses a fixed envelope of -180 to 180 on both axes; any other CRS takes its
        // bounds from its projection info.
        Envelope bounds = srs.matches(SRS.EPSG4326.toString()) ? new Envelope(SRS.EPSG4326, -180, -180, 180, 180) : srs.getProjectionInfo().getBounds();
        for (int level = 0; level < levels; level++) {
            int rows = (int) Math.round(Math.pow(2, level));
            double scaleDenominator = startingScaleDenominator / rows;
            matrixSet.tileMatrices.add(new TileMatrix("" + level, scaleDenominator, scaleDenominator, matrixSet.metersPerUnit, bounds.getMaxY(), bounds.getMinX(), 256, 256, rows, rows));
        }

        // An existing entry with the same identifier is replaced.
        hardCodedMatrixSets.put(identifier, matrixSet);
    }

    /**
     * Returns null for an identifier that was never registered.
     */
    public static TileMatrixSet getHardcodedTileMatrixSet(String identifier) {
        return hardCodedMatrixSets.get(identifier);
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWellKnownScaleSet() {
        return wellKnownScaleSet;
    }

    public void setWellKnownScaleSet(String wellKnownScaleSet) {
        this.wellKnownScaleSet = wellKnownScaleSet;
    }
}
