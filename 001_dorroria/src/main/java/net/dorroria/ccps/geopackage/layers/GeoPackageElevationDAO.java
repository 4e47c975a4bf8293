/*
 * Reads elevation metadata and per-tile height statistics from a GeoPackage's gridded coverage
 * tables for one tile table. Each static method opens its own database through GeoPackageManager,
 * runs one or two parameterized queries, maps the rows into metadata objects, and closes the
 * cursor and the database in a finally block. Failures are logged rather than thrown, so callers
 * get null, a possibly partial list, or whatever height was reached. getCacheableMaxHeight shares
 * a static set of zoom levels with concurrent callers, so each zoom level is loaded by one call at
 * a time, and fills a caller-owned LRU cache with scaled per-tile maximum heights.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.raster.RasterCacheKey;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.map3d.caching.LRUCapacityCache;

/**
 * Data Access Object for Elevation Layers
 *
 */
public class GeoPackageElevationDAO {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * The column order here must match the fixed indexes assigned in the version 1 branch; this is
     * the only layout that carries data_missing.
     */
    private static final String QUERY_COVERAGE_ANCILLARY_METADATA_SQL_V1 = "SELECT datatype, scale, offset, precision, data_null, data_missing FROM gpkg_2d_gridded_coverage_ancillary WHERE tile_matrix_set_name = ?";
    /**
     * The version 2 layout has no data_missing but adds four text columns, read by index 5 to 8 in
     * the same order as selected.
     */
    private static final String QUERY_COVERAGE_ANCILLARY_METADATA_SQL_V2 = "SELECT datatype, scale, offset, precision, data_null, grid_cell_encoding, uom, field_name, quantity_definition FROM gpkg_2d_gridded_coverage_ancillary WHERE tile_matrix_set_name = ?";
    /**
     * Per-tile statistics are keyed by the tile row's id and the tile table name; the id has to be
     * found in the tile table first.
     */
    private static final String QUERY_TILE_ANCILLARY_METATDATA_SQL = "SELECT min, max, mean, std_dev FROM gpkg_2d_gridded_tile_ancillary WHERE tpudt_id = ? AND tpudt_name = ?";
    /**
     * SQL cannot bind a table name, so <ELEVATION_LAYER> is replaced with the quoted tile table
     * name before the query runs. The LEFT JOIN keeps ancillary rows even when no tile row
     * matches.
     */
    private static final String QUERY_ALL_TILE_ANCILLARY_METATDATA_SQL = "SELECT t.MIN,   t.MAX,   t.mean,   t.std_dev,   e.zoom_level,   e.tile_column,   e.tile_row FROM gpkg_2d_gridded_tile_ancillary t LEFT JOIN <ELEVATION_LAYER> e ON (e.id           = t.tpudt_id) WHERE t.tpudt_name = ?";
    /**
     * Filtering on es.zoom_level in WHERE means ancillary rows without a matching tile never
     * appear. The four columns are read by index 0 to 3 in getCacheableMaxHeight.
     */
    private static final String MAX_HEIGHT_BY_ZOOM_LEVEL = "select max, es.zoom_level, es.tile_column, es.tile_row from gpkg_2d_gridded_tile_ancillary left join <ELEVATION_LAYER> es on es.id = tpudt_id where es.zoom_level = ? and tpudt_name = ?";
    /**
     * Holds the zoom levels that getCacheableMaxHeight is loading right now. Being static, it is
     * shared by every layer and thread, and each access synchronizes on the set itself.
     */
    private static final Set<Integer> currentZoomLevels = new HashSet<>();

    /**
     * Quotes a table name for use as an SQLite identifier.
     */
    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled and the whole name is wrapped in quotes, so my"tiles
        // becomes "my""tiles". String.valueOf turns a null name into the text null.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns an instance of the GriddedCoverageAncillaryMetadata for the provided GeoPackageLayer
     *
     * @param geoPackageLayer GeoPackageLayer for which metadata is required
     * @return GriddedCoverageAncillaryMetadata
     */
    public static GriddedCoverageAncillaryMetadata getGriddedCoverageAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        // Stays null when the query finds no row or an exception is thrown before the object is
        // built.
        GriddedCoverageAncillaryMetadata griddedCoverageAncillaryMetadata = null;
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor cursor = null;
        int datatypeIndex, scaleIndex, offsetIndex, precisionIndex, dataNullIndex, dataMissingIndex;
        int gridCellEncodingIndex, uomIndex, fieldNameIndex, quantityDefinitionIndex;
        String datatype, gridCellEncoding, uom, fieldName, quantityDefinition;
        // dataNull and dataMissing start as null so that an SQL NULL in either column leaves them
        // null instead of becoming a number.
        Double scale, offset, precision, dataNull = null, dataMissing = null;
        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            // The presence of the data_missing column is what selects the version 1 layout; any
            // table without it is read as version 2.
            if (GeoPackageManager.getInstance().hasTableColumn(gpDatabase, "gpkg_2d_gridded_coverage_ancillary", "data_missing")) { // Version 1
                cursor =
                    gpDatabase.rawQuery(QUERY_COVERAGE_ANCILLARY_METADATA_SQL_V1,
                        new String[] { geoPackageLayer.getTableName() });
                datatypeIndex = 0; scaleIndex = 1; offsetIndex = 2; precisionIndex = 3; dataNullIndex = 4; dataMissingIndex=5;
    
                // Only the first row is used; any further rows for the same tile matrix set name
                // are ignored.
                if (cursor.moveToNext()) {
                    datatype = cursor.getString(datatypeIndex);
    
                    // data_null is not a required property; be careful for NULL.
                    scale = cursor.getDouble(scaleIndex);
                    offset = cursor.getDouble(offsetIndex);
                    precision = cursor.getDouble(precisionIndex);
                    // isNull is checked before getDouble so that a missing value stays null rather
                    // than being read as a number.
                    if (!cursor.isNull(dataNullIndex)) {
                        dataNull = cursor.getDouble(dataNullIndex);
                    }
                    if (!cursor.isNull(dataMissingIndex)) {
                        dataMissing = cursor.getDouble(dataMissingIndex);
                    }
    
                    griddedCoverageAncillaryMetadata =
                        new GriddedCoverageAncillaryMetadata(geoPackageLayer.getTableName(), datatype, scale, offset, precision,
                            dataNull, dataMissing);
                }
            } else {   // Version 2 format
                cursor =
                    gpDatabase.rawQuery(QUERY_COVERAGE_ANCILLARY_METADATA_SQL_V2,
                        new String[] { geoPackageLayer.getTableName() });
                datatypeIndex = 0; scaleIndex = 1; offsetIndex = 2; precisionIndex = 3;
                dataNullIndex = 4; gridCellEncodingIndex=5; uomIndex=6; fieldNameIndex=7;quantityDefinitionIndex=8;
                if (cursor.moveToNext()) {
                    datatype = cursor.getString(datatypeIndex);
    
                    // data_null is not a required property; be careful for NULL.
                    scale = cursor.getDouble(scaleIndex);
                    offset = cursor.getDouble(offsetIndex);
                    precision = cursor.getDouble(precisionIndex);
                    if (!cursor.isNull(dataNullIndex)) {
                        dataNull = cursor.getDouble(dataNullIndex);
                    }
                    gridCellEncoding = cursor.getString(gridCellEncodingIndex);
                    uom = cursor.getString(uomIndex);
                    fieldName = cursor.getString(fieldNameIndex);
                    quantityDefinition = cursor.getString(quantityDefinitionIndex);
    
                    // Version 2 has no data_missing column, so null is passed for it and the four
                    // extra fields are set afterwards through setters.
                    griddedCoverageAncillaryMetadata =
                        new GriddedCoverageAncillaryMetadata(geoPackageLayer.getTableName(), datatype, scale, offset, precision,
                            dataNull, null);
                    // version 2 fields
                    griddedCoverageAncillaryMetadata.setGridCellEncoding(gridCellEncoding);
                    griddedCoverageAncillaryMetadata.setUom(uom);
                    griddedCoverageAncillaryMetadata.setFieldName(fieldName);
                    griddedCoverageAncillaryMetadata.setQuantityDefinition(quantityDefinition);
                }   
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller cannot tell a failure from a
            // table with no matching row.
            LOG.error(GeoPackageElevationDAO.class, "Failed to getGriddedCoverageAncillaryMetadata: ", e);
        } finally {
            // The cursor is closed before the database that produced it, and each close is skipped
            // if opening never got that far.
            if (cursor != null) {
                cursor.close();
            }
    
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }

        return griddedCoverageAncillaryMetadata;
    }

    /**
     * Get {@link GriddedTileAncillaryMetadata} for all of the tiles
     *
     * @param geoPackageLayer GeoPackageLayer for which metadata is required
     * @return a list of {@link GriddedTileAncillaryMetadata}
     */
    public static List<GriddedTileAncillaryMetadata> getGriddedTileAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        // Returned even on failure, holding whatever rows were mapped before the exception.
        List<GriddedTileAncillaryMetadata> metadata = new ArrayList<>();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor griddedTileAncillary_Cursor = null;

        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            
            // The table name is used twice: quoted into the JOIN as an identifier, and bound as a
            // parameter to match tpudt_name.
            griddedTileAncillary_Cursor = 
                gpDatabase.rawQuery(QUERY_ALL_TILE_ANCILLARY_METATDATA_SQL.replace("<ELEVATION_LAYER>",quoteIdentifier(geoPackageLayer.getTableName())),
                    new String[] { geoPackageLayer.getTableName()});
            
            //after query gpkg_2d_gridded_tile_ancillary
                while (griddedTileAncillary_Cursor.moveToNext()) {
                    // Indexes follow the SELECT order: statistics in 0 to 3, then zoom level,
                    // column and row from the joined tile table.
                    double min = griddedTileAncillary_Cursor.getDouble(0);
                    double max = griddedTileAncillary_Cursor.getDouble(1);
                    double mean = griddedTileAncillary_Cursor.getDouble(2);
                    double std_dev = griddedTileAncillary_Cursor.getDouble(3);
                    int zoomLevel = griddedTileAncillary_Cursor.getInt(4);
                    int col = griddedTileAncillary_Cursor.getInt(5);
                    int row = griddedTileAncillary_Cursor.getInt(6);
                    
                    GriddedTileAncillaryMetadata tileMetadata = new GriddedTileAncillaryMetadata();
                    tileMetadata.setTableName(geoPackageLayer.getTableName());
                    tileMetadata.setZoomLevel(zoomLevel);
                    tileMetadata.setCol(col);
                    tileMetadata.setRow(row);
                    tileMetadata.setMin(min);
                    tileMetadata.setMax(max);
                    tileMetadata.setMean(mean);
                    tileMetadata.setStdDev(std_dev);
                    metadata.add(tileMetadata);
                }

        } catch (Exception e) {
            LOG.error(GeoPackageElevationDAO.class, "Failed to getGriddedTileAncillaryMetadata: ", e);
        } finally {
            if (griddedTileAncillary_Cursor != null) {
                griddedTileAncillary_Cursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
        return metadata;
    }

    /**
     * Get {@link GriddedTileAncillaryMetadata} for all of the tiles
     *
     * @param geoPackageLayer GeoPackageLayer for which metadata is required
     * @return a list of {@link GriddedTileAncillaryMetadata}
     */
    public static List<GriddedTileAncillaryMetadata> getMaxHeight(GeoPackageLayer geoPackageLayer) {
        // Runs the same all-tiles query and mapping as getGriddedTileAncillaryMetadata, giving one
        // entry per ancillary row; the maximum is read from each entry's max field.
        List<GriddedTileAncillaryMetadata> metadata = new ArrayList<>();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor griddedTileAncillary_Cursor = null;

        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            
            griddedTileAncillary_Cursor = 
                gpDatabase.rawQuery(QUERY_ALL_TILE_ANCILLARY_METATDATA_SQL.replace("<ELEVATION_LAYER>",quoteIdentifier(geoPackageLayer.getTableName())),
                    new String[] { geoPackageLayer.getTableName()});
            
            //after query gpkg_2d_gridded_tile_ancillary
                while (griddedTileAncillary_Cursor.moveToNext()) {
                    double min = griddedTileAncillary_Cursor.getDouble(0);
                    double max = griddedTileAncillary_Cursor.getDouble(1);
                    double mean = griddedTileAncillary_Cursor.getDouble(2);
                    double std_dev = griddedTileAncillary_Cursor.getDouble(3);
                    int zoomLevel = griddedTileAncillary_Cursor.getInt(4);
                    int col = griddedTileAncillary_Cursor.getInt(5);
                    int row = griddedTileAncillary_Cursor.getInt(6);
                    
                    GriddedTileAncillaryMetadata tileMetadata = new GriddedTileAncillaryMetadata();
                    tileMetadata.setTableName(geoPackageLayer.getTableName());
                    tileMetadata.setZoomLevel(zoomLevel);
                    tileMetadata.setCol(col);
                    tileMetadata.setRow(row);
                    tileMetadata.setMin(min);
                    tileMetadata.setMax(max);
                    tileMetadata.setMean(mean);
                    tileMetadata.setStdDev(std_dev);
                    metadata.add(tileMetadata);
                }

        } catch (Exception e) {
            LOG.error(GeoPackageElevationDAO.class, "Failed to getGriddedTileAncillaryMetadata: ", e);
        } finally {
            if (griddedTileAncillary_Cursor != null) {
                griddedTileAncillary_Cursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
        return metadata;
    }

    /**
     * Get {@link GriddedTileAncillaryMetadata} for the tile at the specified zoom level, column and row
     *
     * @param geoPackageLayer GeoPackageLayer for which metadata is required
     * @param zoomLevel zoom level of the tile
     * @param col column of the tile
     * @param row row of the tile
     * @return instance of {@link GriddedTileAncillaryMetadata}
     */
    public static GriddedTileAncillaryMetadata getGriddedTileAncillaryMetadata(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
        GriddedTileAncillaryMetadata griddedTileAncillaryMetadata = null;

        SQLiteDatabase gpDatabase = null;

        SQLiteCursor tile_Cursor = null;
        SQLiteCursor griddedTileAncillary_Cursor = null;
        // The tile table name cannot be bound, so it is quoted and formatted into the statement,
        // while zoom, column and row stay bound parameters.
        String QUERY_TILE_ANCILLARY_IDENTIFIER_FINDER_SQL = String.format("SELECT id FROM %s WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",  quoteIdentifier(geoPackageLayer.getTableName()));
        // If no tile matches, id stays 0 and the second query then searches for tpudt_id 0.
        int id = 0;
        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());

            // get the id (identifier column) of the tile from the tile table
            tile_Cursor = gpDatabase.rawQuery(
                QUERY_TILE_ANCILLARY_IDENTIFIER_FINDER_SQL,
                    new String[] {
                        Integer.toString(zoomLevel),
                        Integer.toString(col),
                        Integer.toString(row)});

            // Only the first matching tile row is used.
            if (tile_Cursor.moveToNext()) {
                id= tile_Cursor.getInt(0);
            }

            // Both values are bound as strings, the id converted with Integer.toString.
            griddedTileAncillary_Cursor = 
                gpDatabase.rawQuery(QUERY_TILE_ANCILLARY_METATDATA_SQL,
                    new String[] { Integer.toString(id), geoPackageLayer.getTableName()});

            if (griddedTileAncillary_Cursor.moveToNext()) {
                double min = griddedTileAncillary_Cursor.getDouble(0);
                double max = griddedTileAncillary_Cursor.getDouble(1);
                double mean = griddedTileAncillary_Cursor.getDouble(2);
                double std_dev = griddedTileAncillary_Cursor.getDouble(3);
                
                griddedTileAncillaryMetadata = new GriddedTileAncillaryMetadata();
                griddedTileAncillaryMetadata.setTableName(geoPackageLayer.getTableName());
                // Zoom, column and row are copied from the arguments, since the second query
                // returns only the statistics.
                griddedTileAncillaryMetadata.setZoomLevel(zoomLevel);
                griddedTileAncillaryMetadata.setCol(col);
                griddedTileAncillaryMetadata.setRow(row);
                griddedTileAncillaryMetadata.setMin(min);
                griddedTileAncillaryMetadata.setMax(max);
                griddedTileAncillaryMetadata.setMean(mean);
                griddedTileAncillaryMetadata.setStdDev(std_dev);
            }

        } catch (Exception e) {
            LOG.error(GeoPackageElevationDAO.class, "Failed to getGriddedTileAncillaryMetadata: ", e);
        } finally {
            if (griddedTileAncillary_Cursor != null) {
                griddedTileAncillary_Cursor.close();
            }

            if (tile_Cursor != null) {
                tile_Cursor.close();
            }

            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }

        return griddedTileAncillaryMetadata;
    }

    /**
     * Loads the maximum of every tile at the key's zoom level, converts each to a real height, and
     * stores it in heightCache under a key carrying the given layer name with that tile's zoom,
     * column and row. Returns the height of the last row read.
     */
    public static double getCacheableMaxHeight(LRUCapacityCache<RasterCacheKey, Double> heightCache, GeoPackageElevationLayer geoPackageLayer,
                    RasterCacheKey rasterCacheKey, GeoPackageElevationOverlay geoPackageElevationOverlay) {
        // The check and the add sit in one synchronized block, so of two calls for the same zoom
        // level only one goes on to query; the other returns 0.0 at once without touching the
        // cache.
        synchronized (currentZoomLevels) { //don't query database at this moment if already working on zoom level
            if (currentZoomLevels.contains(rasterCacheKey.getZoomLevel())) {
                return 0.0d;
            }
            currentZoomLevels.add(rasterCacheKey.getZoomLevel());
        }
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        Double height = null;
        try {

            db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            String sql = MAX_HEIGHT_BY_ZOOM_LEVEL.replace("<ELEVATION_LAYER>", quoteIdentifier(geoPackageLayer.getTableName()));

            // The zoom level is bound as its decimal string, and the table name again matches
            // tpudt_name.
            cursor = db.rawQuery(sql, new String[]{ ""+rasterCacheKey.getZoomLevel(), geoPackageLayer.getTableName()});
            while(cursor.moveToNext()) {
                height = cursor.getDouble(0);
                // NaN, or a raw value equal to the overlay's data_null or data_missing, marks a
                // no-data tile; each marker is compared only when it is not null.
                if (Double.isNaN(height) || ((geoPackageElevationOverlay.getDataNull() != null) && (height.doubleValue() == geoPackageElevationOverlay.getDataNull())) || ((geoPackageElevationOverlay.getDataMissing()!=null)&&(height.doubleValue()==geoPackageElevationOverlay.getDataMissing()))) {
                    // No-data tiles are cached as NaN, so later lookups find the entry instead of
                    // querying again.
                    height = Double.NaN;
                } else {
                    // Raw values are stored scaled: with scale 0.1 and offset -10, a raw 1200
                    // becomes 1200 * 0.1 - 10 = 110.
                    height = (height*geoPackageElevationOverlay.getScale())+geoPackageElevationOverlay.getOffset();
                }
                int zoomLevel = cursor.getInt(1);
                int col = cursor.getInt(2);
                int row = cursor.getInt(3);

                RasterCacheKey key = new RasterCacheKey(rasterCacheKey.getLayerName(), zoomLevel, col, row);
                // heightCache is supplied by the caller and may be shared, so each put is
                // synchronized on the cache.
                synchronized (heightCache){
                    heightCache.put(key, height);
                }
            }
            // The zoom level is released only after every row has been cached, letting a later
            // call load it again.
            synchronized (currentZoomLevels) {
                currentZoomLevels.remove(rasterCacheKey.getZoomLevel());
            }

        } catch(Exception e) {
            LOG.error(GeoPackageElevationDAO.class, "Failed to Get Max Height for layer "+geoPackageLayer.getTableName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // height holds the value from the last row, so with several tiles it is not the largest of
        // them.
        return height;
    }
}
