/*
 * Holds the statistics of one gridded elevation tile: minimum, maximum, mean and standard
 * deviation. The tile is identified by table name, zoom level, column and row. Every field is
 * filled through a setter after the no-argument constructor, and only min, max and standard
 * deviation have getters.
 */
package net.dorroria.ccps.geopackage.layers;

/**
 * A gpkg_2d_gridded_tile_ancillary row: statistics of one elevation tile.
 */
public class GriddedTileAncillaryMetadata {

    private String tableName;
    private int zoomLevel;
    private int col;
    private int row;
    /**
     * Statistics stay 0.0 until set, so an unset min or max reads as zero rather than as absent.
     */
    private double min;
    private double max;
    private double mean;
    private double stdDev;

    public GriddedTileAncillaryMetadata() {
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

}
