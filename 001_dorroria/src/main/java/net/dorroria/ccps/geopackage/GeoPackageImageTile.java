/*
 * Holds the address of one tile in a GeoPackage tile table (table name, zoom level and its
 * identifier, column and row), with column and row exposed through the ImageTile overrides.
 */
package net.dorroria.ccps.geopackage;

import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;

public class GeoPackageImageTile extends ImageTile {

    private static final long serialVersionUID = 4544900137407086429L;

    private String tablename;
    private int zoomLevel;

    private int col;
    private int row;

    private int zoomLevelIdentifier;

    /**
     * The argument order differs from the field order: the zoom level identifier comes before the
     * zoom level.
     */
    public GeoPackageImageTile(String tablename, int zoomLevelIdentifier, int zoomLevel, int col, int row) {
        this.tablename = tablename;
        this.zoomLevel = zoomLevel;
        this.col = col;
        this.row = row;
        this.zoomLevelIdentifier = zoomLevelIdentifier;
    }

    public String getTablename() {
        return tablename;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getZoomLevelIdentifier() {
        return zoomLevelIdentifier;
    }

    @Override
    public int getCol() {
        return col;
    }

    @Override
    public int getRow() {
        return row;
    }

}
