/*
 * Prepares every staged GeoPackage under the stage directory's files folder for use. For each file
 * it finds the feature tables, builds their geometry side tables and checks their bounds. It then
 * restyles each staged row through the matching primary database with staging forced on, copies
 * missing feature UUID rows from the primary, rebuilds route points and seeds an acknowledgement
 * table. Route information is kept in instance fields that prepareStagedGeoPackageTable fills and
 * the later per-file steps read, so all tables of a file are processed before those steps run. The
 * primary database is found by mapping the staged path from the staging root onto the portfolio
 * base directory.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GPExtendedContentsDAO;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.productx.portfolios.Portfolio;

public class StagedChangesGroomer {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Together with identifier, it locates the staging root that getPrimaryDb strips from staged
     * paths.
     */
    private Portfolio portfolio;
    private String identifier;
    private File stageDir;

    /**
     * Set by prepareStagedGeoPackageTable when a table's layer is recognised as a route layer; a
     * later route table replaces an earlier one.
     */
    private GeoPackageFeatureLayer routeLayer;
    /**
     * Set the same way for a route-points layer; when it is non-null, prepareAcknowledgementTable
     * also marks route-point and related-table UUIDs.
     */
    private GeoPackageFeatureLayer routePointsLayer;
    /**
     * Staged rowids of route tables; the set is added to and never cleared here, so ids gather
     * across every file this instance visits.
     */
    private Set<Long> routeRowIds = new HashSet<>();

    StagedChangesGroomer(Portfolio portfolio, String identifier, File stageDir) {
        this.portfolio = portfolio;
        this.identifier = identifier;
        this.stageDir = stageDir;
    }

    void prepareStageDirectoryForUse() {
        // When the files folder does not exist the method does nothing; otherwise every name
        // matching the .gpkg pattern at any depth is prepared.
        File filesDir = new File(stageDir, "files");
        if (filesDir.isDirectory()) {
            FileManager.visitFilesRecursively(".*\\.gpkg", filesDir, new FileManager.FileVisitor() {
                @Override
                public void visit(File file) {
                    try {
                        prepareStagedGeoPackage(file);
                    } catch (SQLException e) {
                        LOG.error(StagedChangesGroomer.class, e.getMessage(), e);
                    }
                }
            });
        }
    }

    private void prepareStagedGeoPackage(File gpkgFile) throws SQLException {
        SQLiteCursor cursor = null;
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile)) {
            // Table names are gathered into a set and the cursor is closed before any table is
            // processed, so no query stays open while later steps work on the same database.
            cursor = db.rawQuery("select table_name from gpkg_contents where data_type = 'features'", new String[]{});
            Set<String> featureTables = new HashSet<>();
            while (cursor.moveToNext()) {
                featureTables.add(cursor.getString(0));
            }
            cursor.close();
            // Nulling the cursor keeps the finally block from closing it a second time.
            cursor = null;

            for (String table : featureTables) {
                prepareStagedGeoPackageTable(db, table);
            }

            // This runs after every table, and before the route and acknowledgement steps, which
            // read the staged gpkg_feature_uuids table.
            copyNecessaryFeatureUuids(db);

            // Route points are rebuilt only when some table was recognised as a route layer and
            // contributed staged rows.
            if (routeLayer != null && !routeRowIds.isEmpty()) {
                processRoutes(db);
            }

            StagedChangeFeatureManager.createAcknowledgementTable(db);
            // This fills the table created just above.
            prepareAcknowledgementTable(db);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void prepareAcknowledgementTable(SQLiteDatabase db) throws SQLException {
        // This adds an UNACKNOWLEDGED row for each staged feature UUID that has none yet, except
        // for UUIDs whose change log holds both an INSERT and a DELETE. For example, a UUID with
        // only an UPDATE is added, a UUID that was inserted and then deleted is skipped, and a
        // UUID already present is not duplicated.
        db.execSQL("insert into staged_change_acknowledgement" +
                " (feature_uuid, status) select feature_uuid, 'UNACKNOWLEDGED'" +
                " from gpkg_feature_uuids" +
                " where feature_uuid not in (select feature_uuid from staged_change_acknowledgement)" +
                " and feature_uuid not in (select u.feature_uuid from gpkg_feature_uuids" +
                " u join gpkg_change_log" +
                " cl1 on (cl1.feature_uuid = u.feature_uuid and cl1.change_type = 'INSERT')" +
                " join gpkg_change_log" +
                " cl2 on (cl2.feature_uuid = u.feature_uuid and cl2.change_type = 'DELETE'" +
                "))");

        if (routePointsLayer != null) {
            String routePointsTable = routePointsLayer.getTableName();
            String routePointsPk = routePointsLayer.getPkColumn();
            // A route-point UUID whose feature_id has no row left in the staged route-points
            // table, matched on that layer's primary key column, is set to ACCEPTED. The table and
            // column names are built into the SQL text, and the table name is matched
            // case-insensitively.
            db.execSQL("update staged_change_acknowledgement"
                            + " set status = 'ACCEPTED"
                            + "' where feature_uuid in (" +
                            "\tselect a.feature_uuid " +
                            "\tfrom staged_change_acknowledgement a " +
                            "\tjoin gpkg_feature_uuids u on (u.feature_uuid = a.feature_uuid " +
                            "\t\tand upper(u.table_name) = upper(?)" +
                            ") " +
                            "\twhere not exists (select 0 from " + routePointsTable + " " +
                            "\twhere " + routePointsPk + " = u.feature_id" +
                            "))",
                    new Object[]{routePointsTable});

            // Related tables are read from the route-points layer's own GeoPackage file, through a
            // connection that try-with-resources closes.
            try (SQLiteDatabase routePointsDb = GeoPackageManager.getInstance().getSQLiteDatabase(routePointsLayer.getGeoPackageFile())) {
                Map<String, List<GeoPackageRelatedTable>> relatedTables = GeoPackageManager.getInstance().getRelatedTables(routePointsDb, routePointsTable);
                if (relatedTables != null && !relatedTables.isEmpty()) {
                    for (Map.Entry<String, List<GeoPackageRelatedTable>> entry : relatedTables.entrySet()) {
                        String foreignTable = entry.getKey();
                        // Every staged UUID belonging to each related table named as a map key is
                        // set to ACCEPTED.
                        db.execSQL("update staged_change_acknowledgement"
                                        + " set status = 'ACCEPTED"
                                        + "' where feature_uuid in (" +
                                        "select feature_uuid from gpkg_feature_uuids where upper(table_name) = upper(?)" +
                                        ")",
                                new Object[]{foreignTable});
                    }
                }
            }
        }

    }

    /**
     * Returns early, with nothing changed, when the table has no geometry column entry joined to a
     * spatial reference system and a contents row. It is public but relies on this instance's
     * portfolio and staging root to find the primary database.
     */
    public void prepareStagedGeoPackageTable(SQLiteDatabase db, String tableName) throws SQLException {
        SQLiteCursor cursor = null;
        String geomColumn;
        int srsId;
        SRS srs;
        String identifier;
        try {
            cursor = db.rawQuery("select g.column_name, g.srs_id, s.organization || ':' || s.organization_coordsys_id, c.identifier from gpkg_geometry_columns g"
                    + " join gpkg_spatial_ref_sys s on (g.srs_id = s.srs_id)"
                    + " join gpkg_contents c on (upper(c.table_name) = upper(g.table_name))"
                    + " where upper(g.table_name) = upper(?)", new String[]{tableName});

            if (!cursor.moveToNext()) {
                return;
            }
            geomColumn = cursor.getString(0);
            srsId = cursor.getInt(1);
            // The code is organization and coordinate system id joined by a colon, for example
            // EPSG and 4326 giving EPSG:4326.
            srs = SRS.valueOf(cursor.getString(2));
            identifier = cursor.getString(3);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String featureGeomsTableName = tableName + "_geometries";
        final String pk = GeoPackageManager.getPrimaryColumn(db, tableName);
        // The criteria select rows whose primary key is not yet listed in the table's _geometries
        // side table.
        final String featureCriteria = pk + " not in (select feature_id from " + featureGeomsTableName + ")";
        GPExtendedContentsDAO.createFeatureTables(db, tableName, geomColumn, srsId, featureCriteria);

        Envelope env = null;
        try {
            // The extent comes from the side table's R-tree, named for example
            // rtree_roads_geometries_geom for table roads and column geom.
            cursor = db.rawQuery("select min(minx), min(miny), max(maxx), max(maxy) from rtree_" + tableName + "_geometries_" + geomColumn, new String[]{});
            cursor.moveToNext();
            env = new Envelope(srs, cursor.getDouble(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The computed extent is checked against the layer whose contents identifier was read
        // above.
        GeoPackageFeatureWriter.checkLayerBounds(db, env, identifier, false);

        File primaryDbFile = getPrimaryDb(new File(db.getPath()));

        // Rowids are collected from the staged table before the primary database is opened, so
        // styling later works from this fixed list.
        Set<Long> rowIds = new HashSet<Long>();
        try {
            cursor = db.rawQuery("select rowid from " + tableName, new String[]{});
            while (cursor.moveToNext()) {
                rowIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(primaryDbFile.getAbsolutePath(), false);
        // When the primary GeoPackage is unknown, or it has no feature layer of the same name
        // ignoring case, the table gets no styling and sets no route fields.
        if (gpkg == null) {
            return;
        }
        GeoPackageFeatureLayer featureLayer = null;
        if(gpkg.getLayers() != null) {
            for (GeoPackageLayer layer : gpkg.getLayers()) {
                if (layer instanceof GeoPackageFeatureLayer && tableName.equalsIgnoreCase(layer.getTableName())) {
                    featureLayer = (GeoPackageFeatureLayer) layer;
                    break;
                }
            }
        }

        if (featureLayer == null) {
            return;
        }

        boolean isRouteLayer = GeoPackageRouteKeeper.isRouteLayer(featureLayer);
        if (isRouteLayer) {
            this.routeLayer = featureLayer;
            routeRowIds.addAll(rowIds);
        }

        boolean isRoutePointsLayer = GeoPackageRouteKeeper.isRoutePointsLayer(featureLayer);
        if (isRoutePointsLayer) {
            this.routePointsLayer = featureLayer;
        }

        SQLiteDatabase primaryDb = null;
        try {
            primaryDb = GeoPackageManager.getInstance().getSQLiteDatabase(primaryDbFile);
            // The staged file is attached as "staged" on the primary connection, so styling can
            // reach the staged tables.
            ChangeFileDAO.attachDatabaseWithRetry(primaryDb, db.getPath(), "staged");
            // This is a static flag that affects all code reading it, and the finally block always
            // resets it, even when styling fails.
            StagedChangesHelper.forceEnableStaging = true;
            // The column cache is cleared after the flag is set and again after it is reset, so no
            // cached lookups span the change.
            GeoPackageManager.clearHasTableColumnCache();
            for (long rowid : rowIds) {
                GeoPackageFeatureWriter.performDynamicFeatureStyling(primaryDb, tableName, rowid, true);
            }
        } finally {
            StagedChangesHelper.forceEnableStaging = false;
            GeoPackageManager.clearHasTableColumnCache();
            if (primaryDb != null) {
                // The staged file is detached before the connection closes.
                ChangeFileDAO.detachDatabaseWithRetry(primaryDb, "staged");
                primaryDb.close();
            }
        }
    }

    /**
     * Change-log UUIDs that have no row in the staged gpkg_feature_uuids table get that row copied
     * from the primary's table. The staged path is quoted by doubling single quotes, so a path
     * like O'Neil becomes O''Neil inside the ATTACH statement.
     */
    private void copyNecessaryFeatureUuids(SQLiteDatabase db) throws SQLException {
        File primaryDbFile = getPrimaryDb(new File(db.getPath()));
        SQLiteDatabase primaryDb = null;
        SQLiteCursor cursor = null;
        try {
            primaryDb = GeoPackageManager.getInstance().getSQLiteDatabase(primaryDbFile);
            primaryDb.execSQL("ATTACH DATABASE '"
                    + db.getPath().replace("'", "''")
                    + "' AS " + "staged");

            cursor = primaryDb.rawQuery("select cl.feature_uuid from staged"
                            + ".gpkg_change_log cl"
                            + " left join staged"
                            + ".gpkg_feature_uuids"
                            + " f on (f.feature_uuid = cl.feature_uuid) where f.feature_uuid is null",
                    new String[]{});

            Set<String> featureUuids = new HashSet<>();
            while (cursor.moveToNext()) {
                featureUuids.add(cursor.getString(0));
            }

            cursor.close();
            cursor = null;

            if (!featureUuids.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each UUID is single-quoted with inner quotes doubled, so a'b becomes 'a''b'.
                // Because the statement uses select *, both feature UUID tables need the same
                // column layout.
                sb.append("insert into ").append("staged")
                        .append(".gpkg_feature_uuids ")
                        .append("select * from gpkg_feature_uuids ")
                        .append("where feature_uuid in (");
                boolean first = true;
                for (String featureUuid : featureUuids) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append("'").append(String.valueOf(featureUuid).replace("'", "''")).append("'");
                }
                sb.append(")");
                primaryDb.execSQL(sb.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (primaryDb != null) {
                ChangeFileDAO.detachDatabaseWithRetry(primaryDb, "staged");
                primaryDb.close();
            }
        }
    }

    /**
     * For each staged route rowid, this looks up the primary feature_id that shares its UUID, with
     * the table name uppercased to match upper(table_name). It copies that feature into staging
     * when needed, then loads the route by feature id and rebuilds its points.
     */
    private void processRoutes(SQLiteDatabase db) throws SQLException {
        File primaryDbFile = getPrimaryDb(new File(db.getPath()));
        SQLiteDatabase primaryDb = null;
        SQLiteCursor cursor = null;
        try {
            primaryDb = GeoPackageManager.getInstance().getSQLiteDatabase(primaryDbFile);
            primaryDb.execSQL("ATTACH DATABASE '"
                    + db.getPath().replace("'", "''")
                    + "' AS " + "staged");

            // Forcing staging on keeps the copy and the point updates working against the attached
            // staged data until the finally block resets the flag.
            StagedChangesHelper.forceEnableStaging = true;

            for (long rowId : routeRowIds) {
                cursor = primaryDb.rawQuery("select feature_id from gpkg_feature_uuids"
                                + " where feature_uuid = (select feature_uuid from staged."
                                + "gpkg_feature_uuids where feature_id = ? and upper(table_name) = ?)",
                        new String[]{rowId + "", routeLayer.getTableName().toUpperCase()});
                if (cursor.moveToNext()) {
                    long featureRowId = cursor.getLong(0);
                    StagedChangesHelper.copyFeatureToStagedIfRequired(routeLayer.getTableName(), featureRowId + "",
                            routeLayer.findStylePackage(), primaryDb, true);
                }
                cursor.close();
                // The cursor is closed on each pass and nulled, so the finally block only closes a
                // cursor left open by an exception.
                cursor = null;

                GeoPackageManager.AllFeatureInfo featureInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(primaryDb, routeLayer, null,
                        new GeoPackageManager.GeoPackageFeatureOverviewOptions().includeStyles(false)
                                .setCustomWhereClause("where feature.feature_id = ?")
                                .setBindObjects(Collections.singletonList(String.valueOf(rowId))));

                GeoPackageManager.FeaturePointers fp = featureInfo.findByFeatureID(rowId);
                GeoPackageFeature feature = fp == null ? null : fp.getFeature();
                // A missing feature, or one that is not a route feature, is logged at debug level
                // and skipped, and the loop goes on with the next rowid.
                if (feature == null || !(feature instanceof GeoPackageRouteFeature)) {
                    LOG.debug(StagedChangesGroomer.class, "Unable to find route with feature id = " + rowId + " in the database : " + db.getPath());
                    continue;
                }
                GeoPackageRouteFeature routeFeature = (GeoPackageRouteFeature) feature;
                if (routeFeature.getPointFeatures() != null && !routeFeature.getPointFeatures().isEmpty()) {
                    // The route points are rebuilt starting from the first point feature in
                    // iteration order, and only when the route has at least one point.
                    routeFeature.updateRoutePoints((GeoPackageRoutePointFeature) routeFeature.getPointFeatures()
                            .iterator().next(), false, false, true, false);
                }
            }
        } finally {
            StagedChangesHelper.forceEnableStaging = false;
            GeoPackageManager.clearHasTableColumnCache();

            if (cursor != null) {
                cursor.close();
            }

            if (primaryDb != null) {
                ChangeFileDAO.detachDatabaseWithRetry(primaryDb, "staged");
                primaryDb.close();
            }
        }
    }

    // Maps a file under the staging directory to the matching file under the portfolio base directory.
    private File getPrimaryDb(File stagedDb) {
        File baseStageDir = PXStagedDatabaseProvider.getStagingDirectory(portfolio, identifier);
        // The staging root is quoted, so characters in the path are matched literally, and its
        // first occurrence is removed. For example, a root of /stage/p1 and a file
        // /stage/p1/files/a.gpkg give /files/a.gpkg, which joined to a base of /pf gives
        // /pf/files/a.gpkg.
        String stagePath = stagedDb.getAbsolutePath().replaceFirst(Pattern.quote(baseStageDir.getAbsolutePath()), "");
        String basePfDir = portfolio.getBaseDirectory();
        return new File(basePfDir + stagePath);
    }

}
