package net.dorroria.ccps.geopackage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.context.GeoPackageContext;
import net.dorroria.ccps.geopackage.context.GeoPackageContextContent;
import net.dorroria.ccps.geopackage.context.GeoPackageContextOffering;
import net.dorroria.ccps.geopackage.context.GeoPackageContextOperation;
import net.dorroria.ccps.geopackage.context.GeoPackageContextResource;
import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileOverlay;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileField;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * This class is used to get/update/delete/create/... GeoPackage information for the
 * Geopackage file.
 */
public class GeoPackageManager implements CCPSLoadable
{
    protected static final Logger LOG = LoggerFactory.getLogger();

    /**
     * These caches are static, so every manager instance shares them. Keys join the database path
     * and table name with '|', so the same table name in two GeoPackage files gets separate
     * entries. Nothing in this class ever removes an entry.
     */
    private static Map<String, List<GeometryColumn>> geomColumnsCache;
    private static Map<String, String> primaryColumnCache;
    private static Map<String, List<TableColumn>> tableColumnsCache;
    private static Map<String, List<GeoPackageContext>> contextsCache;

    /**
     * Uses a double-checked lookup: the first read is unlocked, and the second read under the lock
     * keeps two threads from both querying the same key. A table with no rows in
     * gpkg_geometry_columns caches an empty list. If the query throws, nothing is cached and the
     * exception reaches the caller.
     */
    public List<GeometryColumn> getGeometryColumns(SQLiteDatabase gpDatabase, String tableName) throws SQLException
    {
        String key = gpDatabase.getPath() + "|" + tableName;
        List<GeometryColumn> geometryColumns = geomColumnsCache.get(key);
        if (geometryColumns == null) {
            synchronized (geomColumnsCache) {
                geometryColumns = geomColumnsCache.get(key);
                if (geometryColumns == null) {
                    SQLiteCursor geometryInfoCursor = null;
                    try {
                        geometryInfoCursor = gpDatabase.rawQuery("SELECT column_name, geometry_type_name, srs_id FROM gpkg_geometry_columns WHERE table_name=?",
                            new String[]{tableName});
                        // The list is sized for the usual single geometry column and grows if a
                        // table has more.
                        geometryColumns = new ArrayList<>(1);
                        while (geometryInfoCursor.moveToNext()) {
                            geometryColumns.add(new GeometryColumn(tableName, geometryInfoCursor.getString(0),
                                geometryInfoCursor.getString(1), geometryInfoCursor.getInt(2)));
                        }
                        // The list is cached only after every row has been read, so other threads
                        // never see a partly filled list.
                        geomColumnsCache.put(key, geometryColumns);
                    } finally {
                        if (geometryInfoCursor != null) {
                            geometryInfoCursor.close();
                        }
                    }
                }
            }
        }
        return geometryColumns;
    }

    /**
     * Returns the name of the table's primary key column, or "" when none is flagged. The ""
     * result is cached too, so a table without a key is not queried again. Exceptions from the
     * query propagate, and in that case nothing is cached.
     */
    public static String getPrimaryColumn(SQLiteDatabase gpDatabase, String tableName) throws SQLException
    {
        String key = gpDatabase.getPath() + "|" + tableName;
        String pk = primaryColumnCache.get(key);
        if (pk == null) {
            synchronized (primaryColumnCache) {
                pk = primaryColumnCache.get(key);
                if (pk == null) {
                    pk = "";
                    // The suffix match ignores case, so for example "Roads_Style_Links" maps to
                    // feature_id without touching the database.
                    if (tableName.toLowerCase().endsWith("style_links")) {
                        pk = "feature_id";
                    } else {
                        SQLiteCursor cursor = null;
                        try {
                            // PRAGMA arguments cannot be bound, so quotes in the name are escaped
                            cursor = gpDatabase.rawQuery("PRAGMA table_info('" + tableName.replace("'", "''") + "')", new String[0]);
                            while (cursor.moveToNext()) {
                                if (cursor.getInt(5) == 1) {
                                    pk = cursor.getString(1);
                                    break;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                primaryColumnCache.put(key, pk);
            }
        }
        return pk;
    }

    /**
     * Cached per database path and table. The column list itself comes from RevisionsDAO; a query
     * failure propagates and nothing is cached.
     */
    public static List<TableColumn> getTableColumns(String tableName, SQLiteDatabase db) throws SQLException
    {
        String key = db.getPath() + "|" + tableName;
        List<TableColumn> tableColumns = tableColumnsCache.get(key);
        if (tableColumns == null) {
            synchronized (tableColumnsCache) {
                tableColumns = tableColumnsCache.get(key);
                if (tableColumns == null) {
                    tableColumns = RevisionsDAO.getTableColumns(tableName, db, null);
                    tableColumnsCache.put(key, tableColumns);
                }
            }
        }
        return tableColumns;
    }

    /**
     * Builds the OWS context tree: contexts, then their resources, offerings, operations and
     * operation contents, plus the styles of each offering. Each level is loaded only when its
     * table exists. On a cache miss the passed database is always closed before returning, so
     * callers must not use it afterwards. On a cache hit the database is left open.
     */
    public static List<GeoPackageContext> getContexts(String tableName, SQLiteDatabase db) throws SQLException
    {
        String key = db.getPath() + "|" + tableName;
        List<GeoPackageContext> contexts = contextsCache.get(key);
        if (contexts == null) {
            synchronized (contextsCache) {
                contexts = contextsCache.get(key);
                if (contexts == null) {
                    contexts = new ArrayList<>();
                    SQLiteCursor cursor = null;
                    try {
                        // Context tables are read only when gpkg_extensions registers
                        // gpkgext_context. Without that row an empty list is cached for this key.
                        cursor = db.rawQuery("SELECT 1 FROM gpkg_extensions WHERE table_name = 'gpkgext_context'", null);
                        if (cursor.moveToNext()) {
                            // The probe cursor is released here because the nested helpers open
                            // their own cursors on the same database.
                            cursor.close();
                            boolean result = hasTable(db, "gpkgext_context");
                            if (result) {
                                contexts.addAll(getContexts(db));
                                result = hasTable(db, "gpkgext_context_resources");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                        boolean offeringTableExists = hasTable(db, "gpkgext_context_offerings");
                                        if (offeringTableExists && context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                                boolean operationsTableExists = hasTable(db, "gpkgext_context_operations");
                                                if (operationsTableExists && contextResource.getResourceOfferings() != null) {
                                                    for (GeoPackageContextOffering resourceOffering : contextResource.getResourceOfferings()) {
                                                        resourceOffering.setOperations(getOperations(Integer.valueOf(resourceOffering.getId()), db));
                                                        boolean contentTableExists = hasTable(db, "gpkgext_context_contents");
                                                        if (contentTableExists && resourceOffering.getOperations() != null) {
                                                            for (GeoPackageContextOperation operation : resourceOffering.getOperations()) {
                                                                operation.setContents(getOperationContent(operation.getId(), db));
                                                            }
                                                        }
                                                    }
                                                }
                                                boolean stylesTableExists = hasTable(db, "gpkgext_stylesheets");
                                                if (stylesTableExists && contextResource.getResourceOfferings() != null) {
                                                    for (GeoPackageContextOffering resourceOffering : contextResource.getResourceOfferings()) {
                                                        resourceOffering.setStyles(getStyles(resourceOffering.getId(), db));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                result = hasTable(db, "gpkgext_context_offerings");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        if (context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                            }
                                        }
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                    }
                                }
                                result = hasTable(db, "gpkgext_context_offerings");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        if (context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                            }
                                        }
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(OWS Context Tables): ", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                    contextsCache.put(key, contexts);
                }
            }
        }
        return contexts;
    }

    /**
     * Returns the resources of one context. An error is logged, and an empty or partial list is
     * returned instead of an exception.
     */
    private static List<GeoPackageContextResource> getResources(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextResource> resources = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "gm.id,gm.context_id,gm.author,gm.publisher.gm.rights,gm.min_x," +
                "gm.min_y,gm.max_x,gm.max_y,gm.srs_id,gm.min_time,gm_max_time,gm.description,gm.active," +
                "gm.keywords.gm.min_scale_denominator,gm.max_scale_denominator,gm.order from " +
                "gpkgext_context_resources gm where gm.context_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextResource resource = new GeoPackageContextResource(cursor.getInt(0) + "");
                resource.setContextId(cursor.getInt(1));
                resource.setAuthor(cursor.getString(2));
                resource.setPublisher(cursor.getString(3));
                resource.setRights(cursor.getString(4));
                resource.setMinX(cursor.getDouble(5));
                resource.setMinY(cursor.getDouble(6));
                resource.setMaxX(cursor.getDouble(7));
                resource.setMaxY(cursor.getDouble(8));
                resource.setSrsId(cursor.getInt(9));
                resource.setMinTime(cursor.getString(10));
                resource.setMaxTime(cursor.getString(11));
                resource.setDescription(cursor.getString(12));
                resource.setActive(Boolean.getBoolean(cursor.getString(14)));
                resource.setKeywords(cursor.getString(15));
                resource.setMinScaleDenominator(cursor.getDouble(16));
                resource.setMaxScaleDenominator(cursor.getDouble(17));
                resource.setOrder(cursor.getDouble(18));
                resources.add(resource);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resources;
    }

    /**
     * Returns the offerings of one resource. Errors are logged, and the list read so far is
     * returned.
     */
    private static List<GeoPackageContextOffering> getResourceOfferings(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextOffering> offerings = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, resource_id, code from gpkg_context_resources where resource_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);
            while (cursor.moveToNext()) {

                GeoPackageContextOffering offering = new GeoPackageContextOffering(cursor.getInt(0) + "");
                offering.setResourceId(cursor.getInt(1));
                offering.setCode(cursor.getString(2));
                offerings.add(offering);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return offerings;
    }

    /**
     * "from" is double-quoted because it is an SQL keyword used here as a column name.
     */
    private static List<GeoPackageContextContent> getOperationContent(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextContent> contents = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, operation_id, \"from\", query from gpkgext_context_contents where operation_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);
            while (cursor.moveToNext()) {
                GeoPackageContextContent content = new GeoPackageContextContent(cursor.getInt(0));
                content.setOperationId(cursor.getInt(1));
                content.setFrom(cursor.getString(2));
                content.setQuery(cursor.getString(3));
                contents.add(content);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contents;
    }

    /**
     * Reads styles for one id from either of two layouts. Without gpkgext_styles, rows come from
     * gpkgext_stylesheets, which may or may not have a layer_set column. With gpkgext_styles,
     * style rows are joined to their stylesheets. Failures are logged and the styles read so far
     * are returned.
     */
    public static List<GeoPackageContextStyle> getStyles(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextStyle> styles = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            final boolean hasStyleTable = hasTable(db, "gpkgext_styles");
            if (!hasStyleTable) {
                boolean hasLayerset = hasTableColumn(db, "gpkgext_stylesheets", "layer_set");
                if (hasLayerset) {
                    String query = "select stylesheet, format, style, layer_set, title, description from gpkgext_stylesheets where id = ?";
                    String[] querySelectionArgs = new String[]{id + ""};
                    cursor = db.rawQuery(query, querySelectionArgs);
                } else {
                    String query = "select stylesheet, format, style, title, description from gpkgext_stylesheets where id = ?";
                    String[] querySelectionArgs = new String[]{id + ""};
                    cursor = db.rawQuery(query, querySelectionArgs);
                }

                while (cursor.moveToNext()) {
                    // Every style is tagged with the requested id, not with an id read from the
                    // row.
                    GeoPackageContextStyle style = new GeoPackageContextStyle(id);
                    // Positions come from a running counter because the layer_set column is
                    // present in only one of the two queries. With it, title is column 4; without
                    // it, title is column 3.
                    int pos = 0;
                    style.setStyleSheet(cursor.getBlob(pos++));
                    style.setFormat(cursor.getString(pos++));
                    style.setStyle(cursor.getString(pos++));
                    if (hasLayerset) {
                        style.setLayerSet(cursor.getString(pos++));
                    }
                    style.setTitle(cursor.getString(pos++));
                    style.setDescription(cursor.getString(pos++));
                    styles.add(style);
                }
            } else {
                // styles live in the gpkgext_styles table, joined with their stylesheets
                String query =
                    "select gss.stylesheet, gss.format, gs.style, gs.description from gpkgext_styles gs " +
                        "LEFT JOIN gpkgext_stylesheets gss ON gs.id = gss.style_id WHERE gs.id = ?";

                String[] querySelectionArgs = new String[]{id + ""};
                cursor = db.rawQuery(query, querySelectionArgs);
                // The LEFT JOIN keeps styles that have no stylesheet row; for those, the
                // stylesheet and format columns read as NULL.
                while (cursor.moveToNext()) {
                    GeoPackageContextStyle style = new GeoPackageContextStyle(id);
                    int pos = 0;
                    style.setStyleSheet(cursor.getBlob(pos++));
                    style.setFormat(cursor.getString(pos++));
                    style.setStyle(cursor.getString(pos++));
                    // title is not available; use style
                    style.setTitle(style.getStyle());
                    style.setDescription(cursor.getString(pos++));
                    styles.add(style);
                }

            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return styles;
    }

    /**
     * Depends on gpkgext_stylesheets having a layer_set column. If it does not, the query error is
     * logged and an empty list is returned. Unlike the id-based overload, each style takes its own
     * row id from column 6.
     */
    public static List<GeoPackageContextStyle> getStyles(String stylesSet, SQLiteDatabase db)
    {
        List<GeoPackageContextStyle> styles = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "select stylesheet, format, style, layer_set, title, description, id from " +
                "gpkgext_stylesheets where layer_set = ?";
            String[] querySelectionArgs = new String[]{stylesSet};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextStyle style = new GeoPackageContextStyle(cursor.getInt(6));
                style.setStyleSheet(cursor.getBlob(0));
                style.setFormat(cursor.getString(1));
                style.setStyle(cursor.getString(2));
                style.setLayerSet(cursor.getString(3));
                style.setTitle(cursor.getString(4));
                style.setDescription(cursor.getString(5));
                styles.add(style);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return styles;
    }

    /**
     * Returns the operations of one offering. Errors are logged, and the list read so far is
     * returned.
     */
    private static List<GeoPackageContextOperation> getOperations(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextOperation> operations = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, offering_id, code, method, type, requestURL, request, result from " +
                "gpkgext_context_operations where offering_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextOperation operation = new GeoPackageContextOperation(cursor.getInt(0));
                operation.setOfferingId(cursor.getInt(1));
                operation.setCode(cursor.getString(2));
                operation.setMethod(cursor.getString(3));
                operation.setType(cursor.getString(4));
                operation.setRequestURL(cursor.getString(5));
                // The request text is wrapped in a content object, while the result is kept as raw
                // bytes.
                operation.setRequest(new GeoPackageContextContent(cursor.getString(6)));
                operation.setResult(cursor.getBlob(7));
                operations.add(operation);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return operations;
    }

    /**
     * Reads every row of gpkgext_context, without a filter. Failures are logged and the rows read
     * so far are returned.
     */
    private static Collection<? extends GeoPackageContext> getContexts(SQLiteDatabase db)
    {
        List<GeoPackageContext> contexts = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query =
                "SELECT id,title,abstract,last_change,min_x,min_y,max_x,max_y,srs_id,author," +
                    "publisher,creator,rights,keywords,metadata_id,min_time,max_time from gpkgext_context";
            String[] querySelectionArgs = new String[0];
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContext context = new GeoPackageContext(cursor.getInt(0) + "");
                context.setTitle(cursor.getString(1));
                context.setDescription(cursor.getString(2));
                context.setUpdateDateString(cursor.getString(3));
                Double minX = cursor.getDouble(4);
                Double minY = cursor.getDouble(5);
                Double maxX = cursor.getDouble(6);
                Double maxY = cursor.getDouble(7);
                // The envelope is always labelled EPSG:4326. The srs_id read next is stored on the
                // context separately and is not applied to these bounds.
                context.setBounds(new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY));
                context.setSrsId(cursor.getInt(8));
                context.setAuthor(cursor.getString(9));
                context.setPublisher(cursor.getString(10));
                context.setCreator(cursor.getString(11));
                context.setRights(cursor.getString(12));
                context.setKeywords(cursor.getString(13));
                context.setMetadataId(cursor.getInt(14));
                context.setMinTime(cursor.getString(15));
                context.setMaxTime(cursor.getString(16));
                contexts.add(context);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contexts;
    }

    /**
     * Matches the column name ignoring case against the cached column list. Returns null when the
     * table has no such column or when no column list is available.
     */
    public static TableColumn getTableColumn(String tableName, String columnName, SQLiteDatabase db) throws SQLException
    {
        List<TableColumn> tableColumns = getTableColumns(tableName, db);
        if (tableColumns != null) {
            for (TableColumn tableColumn : tableColumns) {
                if (columnName.equalsIgnoreCase(tableColumn.getColumnName())) {
                    return tableColumn;
                }
            }
        }
        return null;
    }

    /**
     * Wraps a single GeoPackage tile layer in a one-layer WMTS capabilities document so the
     * overlay classes can treat it like any WMTS source. The layer, bounds and tile matrix set are
     * all added before any overlay is built from this object.
     */
    private void handleGeoPackageTileLayer(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer, Integer rowId) throws SQLException
    {
        geoPackageLayer.setRowId(rowId);
        WMTSCapabilities wmtsCapabilities = new WMTSCapabilities("GEOPACKAGE");
        wmtsCapabilities.getLayers().add(geoPackageLayer);
        wmtsCapabilities.setBounds(geoPackageLayer.getBounds());

        TileMatrixSet tileMatrixSet = getTileMatrixSet(gpDatabase, geoPackageLayer);
        // When no tile matrix set is found, the layer gets no matrix set link and the capabilities
        // hold no matrix sets.
        if (tileMatrixSet != null) {
            wmtsCapabilities.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
            geoPackageLayer.getTileMatrixSetLinks().add(tileMatrixSet.getIdentifier());
        }

        SemanticAnnotationDao.setReferences(geoPackageLayer, gpDatabase);

        // The vector tile check comes first. The DCS check is only reached by layers that are not
        // vector tile layers, and every other layer gets the plain tile overlay.
        if (geoPackageLayer instanceof GeoPackageVectorTileLayer) {
            GeoPackageVectorTileLayer vectorTileLayer = (GeoPackageVectorTileLayer) geoPackageLayer;
            // The info map is set on the layer before the overlay is constructed and before
            // determineFormat runs.
            vectorTileLayer.setInfoMap(getVectorTileLayerInformation(gpDatabase, geoPackageLayer));
            GeoPackageVectorTileOverlay geoPackageOverlay = new GeoPackageVectorTileOverlay(wmtsCapabilities, vectorTileLayer);
            geoPackageOverlay.determineFormat();
            geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
        } else {
            if (geoPackageLayer instanceof GeoPackageDCSTileLayer) {
                GeoPackageTileOverlay geoPackageOverlay = new GeoPackageDCSTileOverlay(wmtsCapabilities, (GeoPackageDCSTileLayer) geoPackageLayer);
                geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
            } else {
                GeoPackageTileOverlay geoPackageOverlay = new GeoPackageTileOverlay(wmtsCapabilities, geoPackageLayer);
                geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
            }
        }
    }

    /**
     * Maps each vector tile layer name to that layer and its fields. If two layers share a name,
     * the later one replaces the earlier one.
     */
    private Map<String, VectorTileInfo> getVectorTileLayerInformation(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer)
    {
        Map<String, VectorTileInfo> infoMap = new HashMap<>();
        List<VectorTileLayer> layers = getVectorTileLayers(gpDatabase, geoPackageLayer);
        for (VectorTileLayer layer : layers) {
            List<VectorTileField> fields = getVectorTileFields(gpDatabase, layer);
            VectorTileInfo info = new VectorTileInfo(layer, fields);
            infoMap.put(layer.getName(), info);
        }
        return infoMap;
    }

}
