/*
 * Static helpers that write GeoPackage feature data and keep the companion tables in step: feature
 * rows, per-feature uuids and change log rows, simplified geometries, the gpkg_contents extent,
 * dynamic style rules and links, related media rows and their links, followed by overlay cache
 * refreshes. Each public entry point opens its own SQLiteDatabase from GeoPackageManager in
 * try-with-resources and calls StagedChangesHelper.setupChangeStaging. It then settles a staged
 * flag and resolves every table name through StagedChangesHelper.getTableName with that flag. Row
 * ids are read with getLastInsertedRowId right after each insert, before uuid, log, geometry,
 * bounds and style writes follow. The static NO_MAP_REFRESH flag is the only shared state;
 * refreshMap reads it.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GPExtendedContentsDAO;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.valuechange.Function;
import net.dorroria.ccps.geopackage.metadata.GeopackageLayerMetadata;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * All writes to GeoPackage feature tables: new features, attribute and geometry updates, the
 * simplified geometries table, layer bounds, change log entries, attached media, dynamic styles,
 * and the map refresh that follows. Geometries are stored through SpatiaLite
 * (AsGPB(ST_GeomFromText)), as GPExtendedContentsDAO does. Writes go to the staged schema when
 * staging is on.
 */
public class GeoPackageFeatureWriter implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * While true, writes leave the map alone; callers refresh once at the end of a batch.
     */
    public static boolean NO_MAP_REFRESH = false;

    /**
     * The outcome of storing one media file as a row of a related table.
     */
    public static class InsertMediaResponse {
        private final boolean success;
        private final String filePath;
        /**
         * The new media row id on success; null on every failure path of insertAttachedMediaFile.
         */
        private final String featureId;
        /**
         * Null on success; on failure either a fixed text or the caught exception's message.
         */
        private final String message;

        public InsertMediaResponse(boolean success, String filePath, String featureId, String message) {
            this.success = success;
            this.filePath = filePath;
            this.featureId = featureId;
            this.message = message;
        }

        @ScriptCallable
        public boolean isSuccess() {
            return success;
        }

        @ScriptCallable
        public String getFilePath() {
            return filePath;
        }

        @ScriptCallable
        public String getFeatureId() {
            return featureId;
        }

        @ScriptCallable
        public String getMessage() {
            return message;
        }
    }

    // ---- create

    /**
     * Inserts a row with the layer's static values for the marker type, the given attributes and
     * the geometry (converted to the layer's SRS), records the marker type and its static
     * auxiliary values in the row's metadata, and returns it as a feature of the layer.
     */
    @ScriptCallable
    public static GeoPackageFeature createNewFeature(Map<String, String> attributes, GeoPackageFeatureLayer layer, Geometry geometry, MarkerType markerType) {
        // The static values for the marker type (or for a null type name) come first and the
        // caller's attributes are put after them, so an attribute with the same key replaces the
        // static value. The LinkedHashMap keeps this order, which also fixes the column order of
        // the INSERT.
        Map<String, String> values = new LinkedHashMap<>(layer.getStaticColumnValues(markerType != null ? markerType.getTypeName() : null));
        if (attributes != null) {
            values.putAll(attributes);
        }
        // No feature is passed because the row does not exist yet, so value-change functions see
        // only these values, and inputs they lack are passed as null.
        applyValueChangeFunctions(layer, null, values);
        String table = layer.getTableName();
        // Any SQLException from the steps below is logged and null is returned; statements already
        // executed stay written.
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackage().getGeoPackageFile())) {
            // Staging setup runs on this connection before hasStagedDb is asked, as in the other
            // entry points of this class.
            StagedChangesHelper.setupChangeStaging(db);
            // Writes go to the staged schema only when staging is enabled globally and this
            // database has a staged schema; otherwise the main tables are used.
            boolean staged = StagedChangesHelper.isStagingEnabled() && StagedChangesHelper.hasStagedDb(db);
            String tableName = StagedChangesHelper.getTableName(db, table, staged);
            String geomColumn = layer.getGeometryColumn();
            // The geometry is converted to the layer's SRS so the WKT matches the srs id that is
            // written into ST_GeomFromText below.
            Geometry geom = geometry == null ? null : Converter.convert(geometry, layer.getSRS());

            StringBuilder cols = new StringBuilder();
            StringBuilder params = new StringBuilder();
            List<Object> binds = new ArrayList<>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                // An attribute keyed by the geometry column name, in any case, is left out of the
                // INSERT, so the stored geometry comes only from the geometry argument.
                if (geomColumn != null && geomColumn.equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                // Column names are quoted and values are bound as parameters, in the order of the
                // values map.
                append(cols, quote(e.getKey()));
                append(params, "?");
                binds.add(e.getValue());
            }
            if (geom != null && geomColumn != null) {
                append(cols, quote(geomColumn));
                // The srs id is written into the SQL text, and the WKT is bound; ST_GeomFromText
                // builds the geometry and AsGPB stores it in GeoPackage binary form.
                append(params, "AsGPB(ST_GeomFromText(?, " + layer.getSrsId() + "))");
                binds.add(new WKTEncoder(geom).asWKT());
            }
            // With no values and no geometry, the column list would be empty, so DEFAULT VALUES is
            // used; for example, null attributes, no static values and a null geometry give a row
            // of defaults.
            String sql = cols.length() == 0 ? "INSERT INTO " + tableName + " DEFAULT VALUES"
                    : "INSERT INTO " + tableName + " (" + cols + ") VALUES (" + params + ")";
            db.execSQL(sql, binds.toArray());
            // Read at once, because every later insert on this connection (uuid, change log,
            // geometries, styles) changes the last inserted rowid.
            long rowId = RevisionsDAO.getLastInsertedRowId(db);

            // The uuid row is written first, so the INSERT log entry finds it through
            // ensureFeatureUuid and does not create a second uuid; without a gpkg_feature_uuids
            // table, no log entry is made here.
            if (GeoPackageManager.hasTable(db, "gpkg_feature_uuids")) {
                db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, "gpkg_feature_uuids", staged)
                        + " (table_name, column_name, feature_id, feature_uuid) VALUES (?,?,?,?)",
                        new Object[]{table, layer.getPkColumn(), rowId, UUID.randomUUID().toString()});
                insertChangeLogEntry(db, table, Long.toString(rowId), RevisionsDAO.ChangeType.INSERT, staged);
            }
            // The geometries table and layer extent are touched only when a geometry was actually
            // stored.
            if (geom != null && geomColumn != null) {
                updateGeometriesTable(db, table, geomColumn, layer.getPkColumn(), Long.toString(rowId), geom, layer.getSrsId(), staged);
                checkLayerBounds(db, geom, layer.getNativeIdentifier(), staged);
            }
            if (markerType != null) {
                // The marker type and its static auxiliary values are written through the layer's
                // metadata DAO, keyed by the new row id as text.
                GeopackageMetadataDao.writeFeatureType(layer, Long.toString(rowId), markerType.getTypeName());
                GeopackageLayerMetadata metadata = layer.getLayerMetadata();
                Map<String, String> auxiliary = metadata != null ? metadata.getStaticAuxiliaryValues(markerType.getTypeName()) : null;
                if (auxiliary != null && !auxiliary.isEmpty()) {
                    GeopackageMetadataDao.writeAuxiliaryData(layer, Long.toString(rowId), new JSONObject(auxiliary));
                }
            }
            // The refresh is turned off here because refreshMap is called once for the whole
            // creation below.
            performDynamicFeatureStyling(db, table, rowId, staged, false);

            // The returned feature is built from the row id and the values written; data keys are
            // lower-cased with the default locale, whatever case the attributes used.
            GeoPackageFeature feature = layer.createGeoPackageFeature(rowId, null, values.size(), null);
            feature.setStaged(staged);
            if (geom != null) {
                feature.setGeometry(geom);
            }
            for (Map.Entry<String, String> e : values.entrySet()) {
                feature.addData(e.getKey().toLowerCase(Locale.getDefault()), e.getValue());
            }
            // The layer's own bounds are recomputed after gpkg_contents may have been widened by
            // checkLayerBounds.
            layer.updateBounds();
            // With refresh false, the overlays' caches are dropped but not invalidated; because a
            // feature is passed, the layer's overrides are cleared as well.
            refreshMap(layer, feature, false);
            return feature;
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to create a feature in " + table, e);
            return null;
        }
    }

    // ---- update

    @ScriptCallable
    public static void updateFeature(GeoPackageFeatureLayer layer, GeoPackageFeature feature, Map<String, String> attributes) {
        // Defaults: redraw the map, write a change log entry, and treat the write as a normal
        // edit, not part of a commit.
        updateFeature(layer, feature, attributes, true, true, false);
    }

    /**
     * Writes the attributes and, when it was changed, the geometry of the feature; the feature's
     * own data follows the new values.
     */
    @ScriptCallable
    public static void updateFeature(GeoPackageFeatureLayer layer, GeoPackageFeature feature, Map<String, String> attributes,
                                     boolean refreshMap, boolean changeLogEntry, boolean pushAndCommit) {
        GeoPackage gpkg = layer.getGeoPackage();
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);
            // The caller's map is copied so that value-change results are not written into it;
            // null attributes become an empty map.
            Map<String, String> values = new LinkedHashMap<>(attributes != null ? attributes : new LinkedHashMap<>());
            applyValueChangeFunctions(layer, feature, values);
            // The inner call may copy the row to the staged schema and change the feature's id and
            // staged flag, so the geometry code below reads both only after it returns.
            updateFeature(db, layer.getTableName(), gpkg, layer.getDataColumns(), feature, values, changeLogEntry, false, pushAndCommit);

            // The geometry is written only when the feature reports it as changed, has one, and
            // the layer has a geometry column.
            if (feature.geometryUpdated && feature.getGeometry() != null && layer.getGeometryColumn() != null) {
                Geometry geom = Converter.convert(feature.getGeometry(), layer.getSRS());
                String fid = feature.getId();
                db.execSQL("UPDATE " + StagedChangesHelper.getTableName(db, layer.getTableName(), feature.isStaged())
                        + " SET " + quote(layer.getGeometryColumn()) + " = AsGPB(ST_GeomFromText(?, " + layer.getSrsId() + "))"
                        + " WHERE " + quote(layer.getPkColumn()) + " = ?", new Object[]{new WKTEncoder(geom).asWKT(), fid});
                // The flag is cleared once the geometry is stored, so a later update of the same
                // feature does not write it again.
                feature.geometryUpdated = false;
                updateGeometriesTable(db, layer.getTableName(), layer.getGeometryColumn(), layer.getPkColumn(), fid, geom, layer.getSrsId(), feature.isStaged());
                checkLayerBounds(db, geom, layer.getNativeIdentifier(), feature.isStaged());
                // When attributes were written, the inner updateFeature already logged an UPDATE
                // for this row; the extra entry is only for geometry-only changes.
                if (changeLogEntry && values.isEmpty()) {
                    insertChangeLogEntry(db, layer.getTableName(), fid, RevisionsDAO.ChangeType.UPDATE, feature.isStaged());
                }
                layer.updateBounds();
            }
            // Styles are re-evaluated only when the feature has a raw id.
            if (feature.getRawId() != null) {
                performDynamicFeatureStyling(db, layer.getTableName(), feature.getRawId(), feature.isStaged(), false);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to update feature " + feature.getId(), e);
        }
        // This runs outside the try, so the map is refreshed (or caches dropped) even after an
        // SQLException was logged.
        refreshMap(layer, feature, refreshMap);
    }

    /**
     * Writes attribute values of one row of any table (feature or related). The row is first
     * copied to the staged schema when staging is on and the write is not part of a commit.
     *
     * @param changeLogEntry     add an UPDATE entry to gpkg_change_log
     * @param ensureFeatureUuid  give the row a gpkg_feature_uuids entry when it has none
     */
    public static void updateFeature(SQLiteDatabase db, String table, GeoPackage gpkg, GeoPackageDataColumns dataColumns,
                                     GeoPackageFeature feature, Map<String, String> attributes,
                                     boolean changeLogEntry, boolean ensureFeatureUuid, boolean pushAndCommit) {
        try {
            // The primary key column is looked up from the database for this table, so the method
            // also works for related tables that have no layer.
            String pk = GeoPackageManager.getPrimaryColumn(db, table);
            // Only a feature that is not yet staged, outside push-and-commit, and with staging
            // enabled, is copied. When a staged id comes back, the caller's feature object is
            // changed to point at the staged row, so the UPDATE below targets it.
            if (StagedChangesHelper.isStagingEnabled() && !pushAndCommit && !feature.isStaged()) {
                GeoPackageFeatureLayer layer = feature.getGeoPackageFeatureLayer();
                Long stagedId = StagedChangesHelper.copyFeatureToStagedIfRequired(table, feature.getId(),
                        layer != null ? layer.findStylePackage() : null, db);
                if (stagedId != null) {
                    feature.setId(stagedId.toString());
                    feature.setStaged(true);
                }
            }
            String fid = feature.getId();
            // With no attributes, the method returns after the possible staged copy: no UPDATE, no
            // data change, and no uuid or log entry.
            if (attributes.isEmpty()) {
                return;
            }
            StringBuilder set = new StringBuilder();
            List<Object> binds = new ArrayList<>();
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                // The SET list follows map order and the id is bound last for the WHERE
                // placeholder; for example, {name=A, kind=B} with id 42 gives SET "name" = ?,
                // "kind" = ? WHERE "<pk>" = ? with binds A, B, 42.
                append(set, quote(e.getKey()) + " = ?");
                binds.add(e.getValue());
            }
            binds.add(fid);
            db.execSQL("UPDATE " + StagedChangesHelper.getTableName(db, table, feature.isStaged()) + " SET " + set
                    + " WHERE " + quote(pk) + " = ?", binds.toArray());

            // The in-memory data is updated with lower-cased keys, matching how createNewFeature
            // stores data.
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                String name = e.getKey().toLowerCase(Locale.getDefault());
                feature.addData(name, e.getValue());
            }
            // A uuid is ensured for either flag; when only changeLogEntry is set,
            // insertChangeLogEntry would ensure it as well, and the lookup then finds the row
            // written here.
            if ((changeLogEntry || ensureFeatureUuid) && GeoPackageManager.hasTable(db, "gpkg_feature_uuids")) {
                ensureFeatureUuid(db, table, pk, fid, feature.isStaged());
            }
            if (changeLogEntry) {
                insertChangeLogEntry(db, table, fid, RevisionsDAO.ChangeType.UPDATE, feature.isStaged());
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to update " + table + " row " + feature.getId(), e);
        }
    }

    /**
     * Moves a point feature: the new point (converted to the layer's SRS) and the attributes are
     * written to the row with the given id.
     */
    public static void updateFeatureGeometry(GeoPackageFeatureLayer layer, String fid, Point point, Map<String, String> attributes, boolean refreshMap) {
        // The id is parsed with Long.valueOf, so a non-numeric fid throws NumberFormatException
        // here, before any database work.
        GeoPackageFeature feature = layer.createGeoPackageFeature(Long.valueOf(fid), null, 0, null);
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackage().getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);
            // The feature counts as staged only when staging is enabled, this database has a
            // staged schema, and the row is already present in it; after a logged SQLException,
            // the move still goes ahead.
            feature.setStaged(StagedChangesHelper.isStagingEnabled() && StagedChangesHelper.hasStagedDb(db)
                    && isStagedRow(db, layer.getTableName(), layer.getPkColumn(), fid));
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        }
        // The point is handed to the feature before the write; updateFeature stores a geometry
        // only if the feature then reports geometryUpdated.
        feature.dragLocationUpdated(point);
        updateFeature(layer, feature, attributes, refreshMap, true, false);
    }

    private static boolean isStagedRow(SQLiteDatabase db, String table, String pk, String fid) throws SQLException {
        // Without a staged copy of the table, no row can be staged, so no query is made.
        if (!GeoPackageManager.hasTable(db, "staged", table)) {
            return false;
        }
        // Any row in the staged table with this primary key counts; its contents are not read.
        try (SQLiteCursor cursor = db.rawQuery("SELECT 1 FROM staged." + quote(table) + " WHERE " + quote(pk) + " = ?", new String[]{fid})) {
            return cursor.moveToNext();
        }
    }

    /**
     * Replaces the simplified geometries of one feature in &lt;table&gt;_geometries, when that
     * table exists.
     */
    public static void updateGeometriesTable(SQLiteDatabase db, String table, String geomColumn, String pkColumn, String fid,
                                             Geometry geometry, int srsId, boolean staged) {
        try {
            // Simplified geometries live in a table named after the feature table plus
            // "_geometries"; without one, nothing is done.
            String geometriesTable = table + "_geometries";
            if (!GeoPackageManager.hasTable(db, geometriesTable)) {
                return;
            }
            // Old rows are deleted first so the writes below replace the feature's geometries
            // instead of adding to them; a null geometry leaves the feature with none.
            db.execSQL("DELETE FROM " + StagedChangesHelper.getTableName(db, geometriesTable, staged) + " WHERE feature_id = ?", new Object[]{fid});
            // A point is stored once for the whole scale range 0 to Double.MAX_VALUE. Other
            // geometries are rebuilt by populateGeometries from the feature row itself, filtered
            // by primary key, so the row must already hold the new geometry, as both callers
            // ensure.
            if (geometry instanceof Point) {
                GPExtendedContentsDAO.writeGeometryAtScale(db, geometriesTable, geomColumn, Long.parseLong(fid), 0d, Double.MAX_VALUE, geometry, srsId, staged);
            } else if (geometry != null) {
                GPExtendedContentsDAO.populateGeometries(db, table, geometriesTable, geomColumn, srsId,
                        quote(pkColumn) + " = " + Long.parseLong(fid), false, staged);
            }
        } catch (SQLException | NumberFormatException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to update the geometries of " + table + " row " + fid, e);
        }
    }

    // ---- layer bounds

    public static void checkLayerBounds(SQLiteDatabase db, Geometry geometry, String layerId, boolean staged) {
        // A null geometry leaves the extent unchanged.
        if (geometry != null) {
            checkLayerBounds(db, geometry.getEnvelope(), layerId, staged);
        }
    }

    /**
     * Widens the gpkg_contents extent of the layer (layerId: its gpkg_contents identifier) so it
     * contains the envelope.
     */
    public static void checkLayerBounds(SQLiteDatabase db, Envelope envelope, String layerId, boolean staged) {
        if (envelope == null) {
            return;
        }
        // The staged flag decides whether the main or staged gpkg_contents is read and written.
        String contents = StagedChangesHelper.getTableName(db, "gpkg_contents", staged);
        try {
            Double minX = null, minY = null, maxX = null, maxY = null;
            try (SQLiteCursor cursor = db.rawQuery("SELECT min_x, min_y, max_x, max_y FROM " + contents + " WHERE identifier = ?", new String[]{layerId})) {
                // A layer with no gpkg_contents row is left alone.
                if (!cursor.moveToNext()) {
                    return;
                }
                // NULL bounds are kept as null rather than read as 0, so an empty extent is
                // replaced by the envelope instead of being stretched to the origin.
                minX = cursor.isNull(0) ? null : cursor.getDouble(0);
                minY = cursor.isNull(1) ? null : cursor.getDouble(1);
                maxX = cursor.isNull(2) ? null : cursor.getDouble(2);
                maxY = cursor.isNull(3) ? null : cursor.getDouble(3);
            }
            // Each bound takes the wider of stored and new; for example, stored 0,0,10,10 with
            // envelope 5,-2,12,8 gives 0,-2,12,10.
            double nMinX = minX == null ? envelope.getMinX() : Math.min(minX, envelope.getMinX());
            double nMinY = minY == null ? envelope.getMinY() : Math.min(minY, envelope.getMinY());
            double nMaxX = maxX == null ? envelope.getMaxX() : Math.max(maxX, envelope.getMaxX());
            double nMaxY = maxY == null ? envelope.getMaxY() : Math.max(maxY, envelope.getMaxY());
            // The UPDATE runs only when a bound was NULL or moved; an envelope inside the stored
            // extent writes nothing.
            if (minX == null || minY == null || maxX == null || maxY == null
                    || nMinX != minX || nMinY != minY || nMaxX != maxX || nMaxY != maxY) {
                db.execSQL("UPDATE " + contents + " SET min_x = ?, min_y = ?, max_x = ?, max_y = ? WHERE identifier = ?",
                        new Object[]{nMinX, nMinY, nMaxX, nMaxY, layerId});
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to update the bounds of layer " + layerId, e);
        }
    }

    // ---- dynamic styles

    public static void performDynamicFeatureStyling(SQLiteDatabase db, String table, long rowid, boolean staged) {
        // This overload always asks for a map refresh after styling.
        performDynamicFeatureStyling(db, table, rowid, staged, true);
    }

    /**
     * Evaluates the layer's dynamic style expressions against the row and stores the matching
     * styles as its style rules: the row's old links are replaced by one rule (with its styles)
     * per matched scale range in &lt;package&gt;_style_rules/_styles and &lt;table&gt;_style_links.
     */
    public static void performDynamicFeatureStyling(SQLiteDatabase db, String table, long rowid, boolean staged, boolean refreshMap) {
        try {
            // The GeoPackage is found by the database file path, and the layer by a
            // case-insensitive table name match; if either is missing, nothing is written.
            GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(db.getPath(), false);
            GeoPackageFeatureLayer layer = gpkg == null ? null : findFeatureLayer(gpkg, table);
            StylePackage stylePackage = layer == null ? null : layer.findStylePackage();
            String links = table + "_style_links";
            // Without a style package, dynamic expressions or a style links table, nothing is
            // written and the row keeps its existing links.
            if (stylePackage == null || !stylePackage.hasDynamicStyleExpressions() || !GeoPackageManager.hasTable(db, links)) {
                return;
            }
            GeoPackageFeature feature = layer.createGeoPackageFeature(rowid, null, 0, null);
            feature.setStaged(staged);
            // A null result returns before the delete, so existing links stay; an empty list
            // removes the row's links and adds none.
            List<DynamicStyle> matched = stylePackage.applyDynamicStyles(feature, null, false);
            if (matched == null) {
                return;
            }
            String pkg = stylePackage.getName();
            // Only the link rows are deleted here; rule and style rows that earlier links pointed
            // to are not removed by this method.
            db.execSQL("DELETE FROM " + StagedChangesHelper.getTableName(db, links, staged) + " WHERE feature_id = ?", new Object[]{rowid});
            // The styles table layout decides how styles are written: with a "style" column, each
            // part's string and encoding are stored; otherwise each part that has a Style goes
            // through GeoPackageStyleDao.
            boolean singleStyleColumn = GeoPackageManager.hasTableColumn(db, pkg + "_styles", "style");
            for (DynamicStyle dynamicStyle : matched) {
                // Each matched style gets its own rule with ordinal 1, its own scale range,
                // is_else 0 and rule_type 0.
                db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, pkg + "_style_rules", staged)
                        + " (ordinal_pos, min_scale_denom, max_scale_denom, is_else, rule_type) VALUES (1, ?, ?, 0, 0)",
                        new Object[]{dynamicStyle.getMinScaleDenom(), dynamicStyle.getMaxScaleDenom()});
                // The rule id is read before the style inserts, which would change the last
                // inserted rowid.
                long ruleId = RevisionsDAO.getLastInsertedRowId(db);
                // The main style comes first and its sub-styles follow; with two sub-styles, they
                // get ordinals 1, 2 and 3.
                List<DynamicStyle> parts = new ArrayList<>();
                parts.add(dynamicStyle);
                parts.addAll(dynamicStyle.getSubStyles());
                int ordinal = 1;
                for (DynamicStyle part : parts) {
                    if (singleStyleColumn) {
                        db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, pkg + "_styles", staged)
                                + " (rule_id, ordinal_pos, style, style_encoding) VALUES (?, ?, ?, ?)",
                                new Object[]{ruleId, ordinal, part.getStyleString(), part.getStyleEncoding()});
                    } else if (part.getStyle() != null) {
                        // A new Style built from the part's style gets the rule id as its id
                        // before insertGeoPackageStyle writes it at this ordinal.
                        Style style = new Style(part.getStyle());
                        style.setId(ruleId);
                        GeoPackageStyleDao.insertGeoPackageStyle(db, pkg, style, ordinal);
                    }
                    // The ordinal advances even for a part without a Style, so positions keep
                    // matching the parts list.
                    ordinal++;
                }
                // One link row ties the feature to each rule created above.
                db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, links, staged) + " (feature_id, rule_id) VALUES (?, ?)",
                        new Object[]{rowid, ruleId});
            }
            if (refreshMap) {
                refreshMap(layer, null, false);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to apply dynamic styles to " + table + " row " + rowid, e);
        }
    }

    private static GeoPackageFeatureLayer findFeatureLayer(GeoPackage gpkg, String table) {
        // A GeoPackage with no layer list gives null, and so do tables that are not feature
        // layers.
        if (gpkg.getLayers() != null) {
            for (GeoPackageLayer layer : gpkg.getLayers()) {
                if (layer instanceof GeoPackageFeatureLayer && table.equalsIgnoreCase(layer.getTableName())) {
                    return (GeoPackageFeatureLayer) layer;
                }
            }
        }
        return null;
    }

    // ---- change tracking

    /**
     * Records a change of the row in gpkg_change_log, giving the row a feature uuid first when it
     * has none. Does nothing when the GeoPackage keeps no change log.
     */
    public static void insertChangeLogEntry(SQLiteDatabase db, String table, String fid, RevisionsDAO.ChangeType changeType) throws SQLException {
        // The public overload works out the staged flag from the database instead of taking it
        // from the caller.
        insertChangeLogEntry(db, table, fid, changeType, StagedChangesHelper.isStagingEnabled() && StagedChangesHelper.hasStagedDb(db));
    }

    private static void insertChangeLogEntry(SQLiteDatabase db, String table, String fid, RevisionsDAO.ChangeType changeType, boolean staged) throws SQLException {
        // When there is no change log table, the method returns before ensureFeatureUuid, so no
        // uuid row is created either.
        if (!GeoPackageManager.hasTable(db, "gpkg_change_log")) {
            return;
        }
        // The table's primary key column is looked up so a newly created uuid row records it as
        // column_name.
        String uuid = ensureFeatureUuid(db, table, GeoPackageManager.getPrimaryColumn(db, table), fid, staged);
        // The change type is stored by its enum constant name, such as INSERT or UPDATE.
        db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, "gpkg_change_log", staged)
                + " (table_name, feature_uuid, change_type) VALUES (?, ?, ?)", new Object[]{table, uuid, changeType.name()});
    }

    private static String ensureFeatureUuid(SQLiteDatabase db, String table, String pk, String fid, boolean staged) throws SQLException {
        String uuids = StagedChangesHelper.getTableName(db, "gpkg_feature_uuids", staged);
        // The lookup matches table name and feature id only; an existing uuid is reused whatever
        // column_name it was stored with.
        try (SQLiteCursor cursor = db.rawQuery("SELECT feature_uuid FROM " + uuids + " WHERE table_name = ? AND feature_id = ?", new String[]{table, fid})) {
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        // A new random uuid is created only when the row has none.
        String uuid = UUID.randomUUID().toString();
        db.execSQL("INSERT INTO " + uuids + " (table_name, column_name, feature_id, feature_uuid) VALUES (?, ?, ?, ?)",
                new Object[]{table, pk, fid, uuid});
        return uuid;
    }

    // ---- attachments

    /**
     * Stores a media file as a new row of the related table and links it to the feature, either
     * through the relation's mapping table or through the foreign column.
     */
    public static InsertMediaResponse insertAttachedMediaFile(GeoPackageFeature feature, GeoPackageRelatedTable relatedTable, String path, String mimeType) {
        File file = new File(path);
        GeoPackageFeatureLayer layer = feature.getGeoPackageFeatureLayer();
        String table = relatedTable.getForeignTable();
        // The file stream is opened with the database, so a missing file fails as an IOException
        // and produces a failure response; both are closed when the method ends.
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackage().getGeoPackageFile(), true);
             InputStream in = new FileInputStream(file)) {
            StagedChangesHelper.setupChangeStaging(db);
            // The feature row is copied to the staged schema as in updateFeature, so the media
            // row, link and log entries below all go to the same schema as the feature.
            if (StagedChangesHelper.isStagingEnabled() && !feature.isStaged()) {
                Long stagedId = StagedChangesHelper.copyFeatureToStagedIfRequired(layer.getTableName(), feature.getId(), layer.findStylePackage(), db);
                if (stagedId != null) {
                    feature.setId(stagedId.toString());
                    feature.setStaged(true);
                }
            }
            boolean staged = feature.isStaged();
            GeoPackageDataColumns dataColumns = relatedTable.getDataColumns();
            String blobColumn = null;
            // The first column whose declared type is BLOB (in any case) receives the file; a
            // related table without one gives a failure response before any insert.
            for (TableColumn column : GeoPackageManager.getTableColumns(table, db)) {
                if ("BLOB".equalsIgnoreCase(column.getDataType())) {
                    blobColumn = column.getColumnName();
                    break;
                }
            }
            if (blobColumn == null) {
                return new InsertMediaResponse(false, path, null, "No BLOB column in " + table);
            }
            Map<String, Object> values = new LinkedHashMap<>();
            // The open stream is bound directly as the BLOB value, so it must be consumed by
            // execSQL while the try block still holds it open.
            values.put(blobColumn, in);
            // The mime type column is the data column with meaning "mimetype", else a content_type
            // column if the table has one, else none, and then the mime type is not stored.
            String mimeColumn = dataColumns != null ? dataColumns.getColumnWithMeaning("mimetype") : null;
            if (mimeColumn == null && GeoPackageManager.hasTableColumn(db, table, "content_type")) {
                mimeColumn = "content_type";
            }
            if (mimeColumn != null) {
                values.put(mimeColumn, mimeType);
            }
            String titleColumn = dataColumns != null ? dataColumns.getColumnWithMeaning("title") : null;
            if (titleColumn != null) {
                values.put(titleColumn, file.getName());
            }
            // Without a mapping table, and for non-constant relations, the media row points back
            // through its foreign column. The value is the feature's value in the relation's
            // primary column, or its id when that is null; for example, primary column "site_code"
            // holding "S7" stores "S7".
            if (!relatedTable.hasMappingTable() && !relatedTable.isConstantValue()) {
                values.put(relatedTable.getForeignColumn(), feature.getRawData(relatedTable.getPrimaryColumn()) != null
                        ? feature.getRawData(relatedTable.getPrimaryColumn()) : feature.getId());
            }
            // Column names and values both follow the map's insertion order, so each placeholder
            // lines up with its value.
            StringBuilder cols = new StringBuilder();
            StringBuilder params = new StringBuilder();
            for (String column : values.keySet()) {
                append(cols, quote(column));
                append(params, "?");
            }
            db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, table, staged) + " (" + cols + ") VALUES (" + params + ")",
                    values.values().toArray());
            // The media row id is read before the mapping insert and log entries, which change the
            // last inserted rowid.
            long mediaId = RevisionsDAO.getLastInsertedRowId(db);
            if (relatedTable.hasMappingTable()) {
                db.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(db, relatedTable.getMappingTableName(), staged)
                        + " (base_id, related_id) VALUES (?, ?)", new Object[]{feature.getId(), mediaId});
            }
            if (GeoPackageManager.hasTable(db, "gpkg_change_log")) {
                insertChangeLogEntry(db, table, Long.toString(mediaId), RevisionsDAO.ChangeType.INSERT, staged);
                if (relatedTable.hasMappingTable()) {
                    insertChangeLogEntry(db, relatedTable.getMappingTableName(), Long.toString(RevisionsDAO.getLastInsertedRowId(db)), RevisionsDAO.ChangeType.INSERT, staged);
                }
                // The feature's own row is logged as an UPDATE since its related data changed.
                insertChangeLogEntry(db, layer.getTableName(), feature.getId(), RevisionsDAO.ChangeType.UPDATE, staged);
            }
            feature.clearData();
            return new InsertMediaResponse(true, path, Long.toString(mediaId), null);
        } catch (SQLException | IOException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to attach " + path + " to feature " + feature.getId(), e);
            return new InsertMediaResponse(false, path, null, e.getMessage());
        }
    }

    /**
     * Links every related row of one route point to another as well (the rows themselves are not
     * copied).
     */
    public static void copyAssociatedData(GeoPackageRoutePointFeature from, GeoPackageRoutePointFeature to) {
        // The related rows of every related table of the source point are collected into one list.
        List<GeoPackageAssociatedFeature> all = new ArrayList<>();
        for (List<GeoPackageAssociatedFeature> list : from.getAssociatedData().values()) {
            all.addAll(list);
        }
        // With move false, mapping-table links are added for the target and the source keeps its
        // own; rows linked through a foreign column are left as they are.
        relinkAssociatedData(all, from, to, false);
    }

    /**
     * Moves the given related rows from one route point to another.
     */
    public static void moveAssociatedPointData(List<GeoPackageAssociatedFeature> media, GeoPackageRoutePointFeature from, GeoPackageRoutePointFeature to) {
        relinkAssociatedData(media, from, to, true);
    }

    private static void relinkAssociatedData(List<GeoPackageAssociatedFeature> items, GeoPackageFeature from, GeoPackageFeature to, boolean move) {
        // Relations come from the target's layer and the staged flag from the target feature.
        GeoPackageFeatureLayer layer = to.getGeoPackageFeatureLayer();
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackage().getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);
            for (GeoPackageAssociatedFeature item : items) {
                // Each item is handled by the first editable relation whose foreign table matches
                // its table in any case; items with no matching relation are skipped.
                for (GeoPackageRelatedTable relation : layer.getEditableRelatedTables()) {
                    if (!relation.getForeignTable().equalsIgnoreCase(item.getTableName())) {
                        continue;
                    }
                    boolean staged = to.isStaged();
                    // With a mapping table, a move rewrites the pair's base_id to the target and a
                    // copy adds a new pair. Without one, only a move acts, by rewriting the row's
                    // foreign column, since that column holds one base value.
                    if (relation.hasMappingTable()) {
                        String mapping = StagedChangesHelper.getTableName(db, relation.getMappingTableName(), staged);
                        if (move) {
                            db.execSQL("UPDATE " + mapping + " SET base_id = ? WHERE base_id = ? AND related_id = ?",
                                    new Object[]{to.getId(), from.getId(), item.getId()});
                        } else {
                            db.execSQL("INSERT INTO " + mapping + " (base_id, related_id) VALUES (?, ?)", new Object[]{to.getId(), item.getId()});
                        }
                        insertChangeLogEntry(db, relation.getMappingTableName(), item.getId(), move ? RevisionsDAO.ChangeType.UPDATE : RevisionsDAO.ChangeType.INSERT, staged);
                    } else if (move) {
                        String pk = GeoPackageManager.getPrimaryColumn(db, item.getTableName());
                        db.execSQL("UPDATE " + StagedChangesHelper.getTableName(db, item.getTableName(), staged) + " SET "
                                + quote(relation.getForeignColumn()) + " = ? WHERE " + quote(pk) + " = ?", new Object[]{to.getId(), item.getId()});
                        insertChangeLogEntry(db, item.getTableName(), item.getId(), RevisionsDAO.ChangeType.UPDATE, staged);
                    }
                    break;
                }
            }
            // The target is logged as updated even when no item matched a relation.
            insertChangeLogEntry(db, layer.getTableName(), to.getId(), RevisionsDAO.ChangeType.UPDATE, to.isStaged());
            if (move) {
                // Only a move logs and clears the source, since only then did its related data
                // change.
                insertChangeLogEntry(db, from.getGeoPackageFeatureLayer().getTableName(), from.getId(), RevisionsDAO.ChangeType.UPDATE, from.isStaged());
                from.clearData();
            }
            to.clearData();
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, "Unable to move related data to feature " + to.getId(), e);
        }
    }

    // ---- display

    public static void refreshMap(GeoPackageFeatureLayer layer, GeoPackageFeature feature, boolean refresh) {
        refreshMap(layer, feature, refresh, false);
    }

    /**
     * Drops the cached features of the drawn overlays of the layer's GeoPackage so they are read
     * again; with refresh (or force) they are redrawn at once. Nothing happens while
     * NO_MAP_REFRESH is set unless forced.
     */
    public static void refreshMap(GeoPackageFeatureLayer layer, GeoPackageFeature feature, boolean refresh, boolean force) {
        // A null layer, or NO_MAP_REFRESH without force, leaves caches and overlays untouched.
        if (layer == null || (NO_MAP_REFRESH && !force)) {
            return;
        }
        if (feature != null) {
            // Overrides are cleared only when a feature is passed; style-only refreshes keep them.
            GeoPackageFeatureOverrides.clearAllOverrides(layer);
        }
        GeoPackageGroup group = layer.getGeoPackage() != null ? layer.getGeoPackage().getGeoPackageGroup() : null;
        Collection<GeoPackageFeatureOverlay> overlays = group != null ? group.getDrawableFeatureOverlays() : null;
        if (overlays != null) {
            for (GeoPackageFeatureOverlay overlay : overlays) {
                // Cached features are always dropped so the next draw reads the database again;
                // invalidateOverlay is called only for refresh or force.
                overlay.clearCachedFeatures();
                if (refresh || force) {
                    overlay.invalidateOverlay();
                }
            }
        }
    }

    /**
     * Turns the highlight of a feature on or off and redraws its GeoPackage's overlays.
     */
    @ScriptCallable
    public static void highlightFeature(GeoPackageFeature feature, boolean highlight) {
        if (highlight) {
            // Use of the highlight style is switched off while getStyle is read to build the
            // highlight, and switched on after it is registered.
            feature.setUseHighlightStyle(false);
            GeoPackageFeatureHighlightStyles.addHighlightedFeatureStyle(feature, GeoPackageFeature.createHighlightStyle(feature.getStyle()));
            feature.setUseHighlightStyle(true);
        } else {
            GeoPackageFeatureHighlightStyles.removeHighlightedFeatureStyle(feature);
            feature.setUseHighlightStyle(false);
        }
        // Refresh is requested, but NO_MAP_REFRESH still suppresses it because force is not set.
        refreshMap(feature.getGeoPackageFeatureLayer(), null, true);
    }

    // ---- search

    /**
     * Features of the layer whose title contains the filter text (any case).
     *
     * @param mediaAvailability "yes" keeps features with related media, "no" those without;
     *                          anything else keeps all
     * @param duplicates        keep only features whose title is shared with another feature
     */
    public static List<GeoPackageFeature> searchFeatures(GeoPackageFeatureLayer layer, String mediaAvailability, boolean duplicates, String filter) {
        List<GeoPackageFeature> result = new ArrayList<>();
        String table = layer.getTableName();
        String pk = layer.getPkColumn();
        String titleCol = layer.getTitleColumn();
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackage().getGeoPackageFile())) {
            // The always-true condition lets every optional filter below start with AND.
            StringBuilder sql = new StringBuilder("SELECT ft." + quote(pk) + " FROM " + quote(table) + " ft WHERE 1 = 1");
            List<String> binds = new ArrayList<>();
            // A blank filter, or a layer without a title column, adds no title condition.
            // Otherwise both sides are upper-cased and wrapped in %; for example, " well " becomes
            // "%WELL%".
            if (filter != null && !filter.trim().isEmpty() && titleCol != null) {
                sql.append(" AND upper(ft.").append(quote(titleCol)).append(") LIKE ?");
                binds.add("%" + filter.trim().toUpperCase(Locale.getDefault()) + "%");
            }
            // Duplicates are titles that appear more than once in the table, compared as stored;
            // without a title column, the option is ignored.
            if (duplicates && titleCol != null) {
                sql.append(" AND ft.").append(quote(titleCol)).append(" IN (SELECT ").append(quote(titleCol)).append(" FROM ")
                        .append(quote(table)).append(" GROUP BY ").append(quote(titleCol)).append(" HAVING count(*) > 1)");
            }
            // The option is trimmed and lower-cased, so " YES " also counts as "yes"; null becomes
            // an empty string and keeps all features.
            String media = mediaAvailability == null ? "" : mediaAvailability.trim().toLowerCase(Locale.getDefault());
            if (media.equals("yes") || media.equals("no")) {
                List<String> exists = new ArrayList<>();
                // Each editable relation adds one EXISTS test: mapping tables match base_id,
                // foreign-column relations match the foreign column, and constant-value relations
                // add none. A feature has media when any test holds.
                for (GeoPackageRelatedTable relation : layer.getEditableRelatedTables()) {
                    if (relation.hasMappingTable()) {
                        exists.add("EXISTS(SELECT 1 FROM " + quote(relation.getMappingTableName()) + " m WHERE m.base_id = ft."
                                + quote(relation.getPrimaryColumn()) + ")");
                    } else if (!relation.isConstantValue()) {
                        exists.add("EXISTS(SELECT 1 FROM " + quote(relation.getForeignTable()) + " a WHERE a."
                                + quote(relation.getForeignColumn()) + " = ft." + quote(relation.getPrimaryColumn()) + ")");
                    }
                }
                // With no usable relation, no feature can have media, so "yes" returns an empty
                // list and "no" keeps every feature.
                if (!exists.isEmpty()) {
                    String any = "(" + String.join(" OR ", exists) + ")";
                    sql.append(media.equals("yes") ? " AND " + any : " AND NOT " + any);
                } else if (media.equals("yes")) {
                    return result;
                }
            }
            // Results are sorted by title when the layer has a title column; otherwise they come
            // in the database's order.
            if (titleCol != null) {
                sql.append(" ORDER BY ft.").append(quote(titleCol));
            }
            try (SQLiteCursor cursor = db.rawQuery(sql.toString(), binds.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    // Features are created from the primary key alone; no attribute data is read
                    // by this query.
                    GeoPackageFeature feature = layer.createGeoPackageFeature(cursor.getLong(0), null, 0, null);
                    result.add(feature);
                }
            }
        } catch (SQLException e) {
            // Errors are logged and the features collected so far are returned.
            LOG.error(GeoPackageFeatureWriter.class, "Unable to search features of " + table, e);
        }
        return result;
    }

    // ---- helpers

    /**
     * Recomputes the columns whose meaning is a value-change function ("func_eval:Name(col)")
     * from the new values, falling back to the feature's current data.
     */
    private static void applyValueChangeFunctions(GeoPackageFeatureLayer layer, GeoPackageFeature feature, Map<String, String> values) {
        // The map is keyed by the target column; each function computes that column from its named
        // input columns.
        Map<String, ArrayList<Function>> functions = layer.getFunctions();
        if (functions == null || functions.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ArrayList<Function>> e : functions.entrySet()) {
            // Every function of a column runs in turn, so when several are affected, the last
            // one's result is kept.
            for (Function function : e.getValue()) {
                String[] paramNames = function.getInputParamNames();
                boolean affected = false;
                Object[] params = new Object[paramNames == null ? 0 : paramNames.length];
                for (int i = 0; i < params.length; i++) {
                    // Inputs are looked up without regard to case; a key present with a null value
                    // still counts as a change and passes null rather than the feature's current
                    // value.
                    String value = valueIgnoreCase(values, paramNames[i]);
                    if (value != null || containsKeyIgnoreCase(values, paramNames[i])) {
                        affected = true;
                    } else if (feature != null) {
                        value = feature.getRawData(paramNames[i]);
                    }
                    params[i] = value;
                }
                // A function runs only when at least one of its inputs is among the new values.
                // For example, with inputs a and b, values {a=x} and the feature's b=y, it is
                // called with x and y and its result becomes the column's value.
                if (affected) {
                    Object result = function.call(params);
                    // The result is stored as text, or null when the function returns null.
                    values.put(e.getKey(), result == null ? null : result.toString());
                }
            }
        }
    }

    /**
     * Returns the value of the first key, in map order, that matches without regard to case.
     */
    private static String valueIgnoreCase(Map<String, String> values, String key) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean containsKeyIgnoreCase(Map<String, String> values, String key) {
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A comma separator goes only between items, never before the first.
     */
    private static void append(StringBuilder sb, String s) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(s);
    }

    static String quote(String identifier) {
        // The identifier is wrapped in double quotes with inner quotes doubled, so my"col becomes
        // "my""col".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
