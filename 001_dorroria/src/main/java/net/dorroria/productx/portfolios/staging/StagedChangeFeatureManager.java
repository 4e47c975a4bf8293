/*
 * Tracks a reviewer's decision on each staged feature edit and applies those decisions when the
 * review ends. getStagedFeatureSet finds, in the staged portfolio database, each attached
 * GeoPackage file that has logged updates. The other methods open those GeoPackages to read or
 * write a per-feature status in a staged_change_acknowledgement table. Setting a status spreads
 * from a feature to its related-table rows, mapping-table rows and, for routes, their points, and
 * it is also cached as an internal annotation on the feature object. finishReviewing then writes a
 * report, drops change-log rows of rejected features, merges the staging directory into the
 * portfolio and refreshes revision records and map layers.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.DBHelper;
import net.dorroria.productx.portfolios.merge.PortfolioMergeException;
import net.dorroria.productx.portfolios.merge.PortfolioMerger;

/**
 * Has no fields besides the logger, so every method opens and closes the databases it needs on
 * each call instead of holding connections between calls.
 */
public class StagedChangeFeatureManager implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Review outcome per feature. The constant name is the text stored in the status column and
     * read back with valueOf, so renaming a constant makes getStatusForFeature unable to read rows
     * stored under the old name.
     */
    public enum StagedChangeFeatureStatus {
        ACCEPTED("#00FF00", "Staged features that have been accepted."),
        REJECTED("#CC3300", "Staged features that have been rejected."),
        UNACKNOWLEDGED("#00CCFF", "Staged features that are not yet accepted or rejected.");

        /**
         * Hex RGB string offered as the default display color for features in this state.
         */
        private String defaultColor;
        private String description;

        StagedChangeFeatureStatus(String defaultColor, String description) {
            this.defaultColor = defaultColor;
            this.description = description;
        }

        public String getDefaultColor() {
            return defaultColor;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Creates the acknowledgement table with one text uuid and one text status per row, and does
     * nothing if the table already exists. The table has no key or uniqueness constraint, so
     * nothing here stops two rows for one uuid; the update statements in this class would change
     * both.
     */
    static void createAcknowledgementTable(SQLiteDatabase db) throws SQLException {
        if (GeoPackageManager.hasTable(db, "staged_change_acknowledgement")) {
            return;
        }
        db.execSQL("create table staged_change_acknowledgement" +
            " (" +
            "\tfeature_uuid text not null, " +
            "\tstatus text not null" +
            ")");
        // Clear the cached table checks so the new table is found afterwards
        GeoPackageManager.clearHasTableColumnCache();
    }

    /**
     * Builds one StagedChangeFeatureSet for each GeoPackage file attached to the staged portfolio
     * that has at least one UPDATE entry in the change log. On an SQLException the error is logged
     * and the sets collected so far are returned, so callers get a partial or empty list instead
     * of an exception.
     */
    @ScriptCallable
    public static List<StagedChangeFeatureSet> getStagedFeatureSet() {
        List<StagedChangeFeatureSet> featureSetList = new LinkedList<StagedChangeFeatureSet>();

        LocalStagedChangeset changeset = PXStagingManager.getLocalStagedChangeset();
        PXStagedDatabaseProvider provider = changeset.getStagedDbProvider();
        // Attached GeoPackages live under the portfolio base directory as files/<feature
        // uuid>/<filename>; this is the root of that tree on the main side.
        File mainPfFilesDir = new File(provider.getPortfolio().getBaseDirectory(), "files");
        File mainPfGpkg = new File(provider.getPortfolio().getGpkgFile());
        // The query runs against the staged copy of the portfolio database, so only changes logged
        // during staging are found.
        File stagedPfGpkg = provider.getStagedDatabaseFile(mainPfGpkg);

        // Both stay null until opened, so the finally block closes only what was actually created.
        SQLiteDatabase pfDb = null;
        SQLiteCursor cursor = null;

        try {
            pfDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedPfGpkg);

            // distinct collapses the many change-log rows one file feature can have into a single
            // uuid and filename pair; the type filter keeps only GeoPackage attachments.
            cursor = pfDb.rawQuery("select distinct u.feature_uuid, f.filename" +
                        " from pf_files f" +
                        " join gpkg_feature_uuids u on (u.feature_id = f.id)" +
                        " join gpkg_change_log c on (c.feature_uuid = u.feature_uuid)" +
                        " where c.change_type = 'UPDATE'" +
                        " and f.type = 'application/vnd.ogc.gpkg'",
                    new String[]{ });
            while (cursor.moveToNext()) {
                String featureUuid = cursor.getString(0);
                String filename = cursor.getString(1);
                // Example: uuid abc and filename data.gpkg give <base>/files/abc/data.gpkg, and
                // the provider maps that path to its staged counterpart on the next line.
                File gpkgFile = new File(new File(mainPfFilesDir, featureUuid), filename);
                File stagedGpkgFile = provider.getStagedDatabaseFile(gpkgFile);
                // The GeoPackage is opened on the main-side path while the staged file is passed
                // beside it, so each set carries both versions of the file.
                GeoPackage geoPackage =
                        GeoPackageManager.getInstance().getGeoPackage(gpkgFile.getAbsolutePath());
                featureSetList.add(new StagedChangeFeatureSet(stagedGpkgFile, featureUuid,
                        geoPackage));
            }
        } catch (SQLException e) {
            LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
        } finally {
            // The cursor is closed before its database; either may still be null if opening the
            // database or running the query failed.
            if (cursor != null) {
                cursor.close();
            }
            if (pfDb != null) {
                pfDb.close();
            }
        }

        return featureSetList;
    }

    /**
     * Returns the review status of one feature, checking its internal annotation first so repeated
     * calls on the same object skip the database. A feature with no acknowledgement row is
     * reported and cached as UNACKNOWLEDGED. When the query fails, UNACKNOWLEDGED is returned but
     * not cached, so the next call queries again.
     */
    @ScriptCallable
    public static StagedChangeFeatureStatus getStatusForFeature(GeoPackageFeature feature) {
        // First check if we've already looked up the status for this instance
        String status = feature.getInternalAnnotation("StagedChangeFeatureStatus");
        if (status != null) {
            // valueOf throws IllegalArgumentException for text that is not a constant name, and
            // setStatusForFeature stores whatever string it is given.
            return StagedChangeFeatureStatus.valueOf(status);
        }

        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;

        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(feature.getGeoPackageFeatureLayer().getGeoPackageFile());
            // Called right after opening and before any statement, as in every method here that
            // queries per-feature staged data.
            StagedChangesHelper.setupChangeStaging(db);

            String pk = feature.getGeoPackageFeatureLayer().getPkColumn();
            String tableName = feature.getGeoPackageFeatureLayer().getTableName();

            // Example for table roads with key fid: select a.status from staged.roads f join
            // staged.gpkg_feature_uuids u on (upper(u.table_name) = 'ROADS' and u.feature_id =
            // f.fid) join staged_change_acknowledgement a on (a.feature_uuid = u.feature_uuid)
            // where f.fid = ?. Table names are compared in upper case, so case differences in
            // gpkg_feature_uuids still match.
            StringBuilder sb = new StringBuilder();
            sb.append("select a.status from ");
            sb.append("staged");
            sb.append(".");
            sb.append(tableName);
            sb.append(" f join ");
            sb.append("staged");
            sb.append(".gpkg_feature_uuids u on (upper(u.table_name) = '");
            sb.append(tableName.toUpperCase());
            sb.append("' and u.feature_id = f.");
            sb.append(pk).append(")");
            sb.append(" join staged_change_acknowledgement a on (");
            sb.append("a.feature_uuid = u.feature_uuid)");
            sb.append(" where f.").append(pk).append(" = ?");

            // The raw id is turned into a String because rawQuery takes only string bind
            // arguments.
            cursor = db.rawQuery(sb.toString(), new String[] { "" + feature.getRawId() });
            // Only the first matching row is read; a feature with several acknowledgement rows
            // reports whichever row the database returns first.
            if (cursor.moveToNext()) {
                String statusString = cursor.getString(0);
                feature.putInternalAnnotation("StagedChangeFeatureStatus", statusString);
                return StagedChangeFeatureStatus.valueOf(statusString);
            }
            feature.putInternalAnnotation("StagedChangeFeatureStatus",
                    StagedChangeFeatureStatus.UNACKNOWLEDGED.name());
            return StagedChangeFeatureStatus.UNACKNOWLEDGED;
        } catch (SQLException e) {
            LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return StagedChangeFeatureStatus.UNACKNOWLEDGED;
    }

    /**
     * Records a status for a feature and spreads it to what is reviewed with it: its own
     * acknowledgement row found through either schema, rows in related tables, mapping-table rows
     * and, for a route, its point features. The annotation is written before any SQL, so the
     * in-memory status changes even when the database updates fail, which are only logged. Only
     * existing acknowledgement rows are updated; this method inserts none. It ends by refreshing
     * map layers.
     */
    @ScriptCallable
    public static void setStatusForFeature(GeoPackageFeature feature, String status) {
        feature.putInternalAnnotation("StagedChangeFeatureStatus", status);

        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;

        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(feature.getGeoPackageFeatureLayer().getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(db);

            String tableName = feature.getGeoPackageFeatureLayer().getTableName();

            // The feature's uuid is looked up in both the staged and main gpkg_feature_uuids
            // tables, so the row is updated whichever side registered the feature; the two
            // subqueries are joined with or.
            StringBuilder sb = new StringBuilder();
            sb.append("update ");
            sb.append("staged");
            sb.append(".staged_change_acknowledgement set status = ? ");
            sb.append("where feature_uuid = (");
                sb.append("select u.feature_uuid from ");
                sb.append("staged");
                sb.append(".gpkg_feature_uuids u");
                sb.append(" where upper(u.table_name) = '");
                sb.append(tableName.toUpperCase());
                sb.append("' and u.feature_id = ?)");
            sb.append(" or feature_uuid = (");
                sb.append("select m.feature_uuid from ");
                sb.append("main");
                sb.append(".gpkg_feature_uuids m");
                sb.append(" where upper(m.table_name) = '");
                sb.append(tableName.toUpperCase());
                sb.append("' and m.feature_id = ?)");

            // Binds the status and then the raw id twice, once for each subquery, in placeholder
            // order.
            db.execSQL(sb.toString(), new Object[]{status, feature.getRawId(), feature.getRawId()});

            // Map keys are foreign table names, each paired with the relations that link it to
            // this feature's table.
            Map<String, List<GeoPackageRelatedTable>> relatedTables =
                GeoPackageManager.getInstance().getRelatedTables(db, tableName);

            if (relatedTables != null && !relatedTables.isEmpty()) {
                for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                    String foreignTable = e.getKey();
                    List<GeoPackageRelatedTable> relations = e.getValue();

                    // One bind list is shared by both generateRelatedDataSql calls, so its entries
                    // end up in the same order as the staged and then main fragments appear in the
                    // statement built below.
                    List<String> bindStrings = new LinkedList<String>();
                    // The boolean right after bindStrings is true here and false in both main-side
                    // calls; apart from that flag, the fragments differ only in which feature id
                    // they use.
                    String stagedSql = GeoPackageManager.getInstance().generateRelatedDataSql(
                            db, foreignTable, relations, feature.getId(), bindStrings, true,
                            true, false, true);
                    // With an original feature, the main-side fragment is built from the
                    // original's id; without one it falls back to the staged feature's own id.
                    GeoPackageFeature originalFeature = feature.getOriginalFeature();
                    String mainSql = null;
                    if (originalFeature != null) {
                        mainSql = GeoPackageManager.getInstance().generateRelatedDataSql(
                            db, foreignTable, relations, originalFeature.getId(),
                            bindStrings, false, true,
                            false, true);
                    } else {
                        mainSql = GeoPackageManager.getInstance().generateRelatedDataSql(db,
                                foreignTable, relations, feature.getId(), bindStrings, false,
                                true, false, true);
                    }

                    // Clearing the builder drops the feature-level statement, which has already
                    // been executed.
                    sb.setLength(0);
                    sb.append("update ");
                    sb.append("staged");
                    sb.append(".staged_change_acknowledgement set ");
                    sb.append("status = ? where feature_uuid in (");
                    sb.append("select u.feature_uuid from ");
                    sb.append("staged");
                    sb.append(".gpkg_feature_uuids u");
                    sb.append(" where upper(u.table_name) = '");
                    sb.append(foreignTable.toUpperCase());
                    sb.append("' and (u.feature_id in (");
                    sb.append(stagedSql);
                    // If mainSql is null, the main-side clause is left out and only related rows
                    // found through staged uuids are updated.
                    if (mainSql != null) {
                        sb.append(") or feature_uuid in (");
                        sb.append("select u.feature_uuid from ");
                        sb.append("main");
                        sb.append(".gpkg_feature_uuids u");
                        sb.append(" where upper(u.table_name) = '");
                        sb.append(foreignTable.toUpperCase());
                        sb.append("' and (u.feature_id in (");
                        sb.append(mainSql);
                        sb.append("))");
                    }
                    sb.append(")))");

                    // Bind order: status first, then every value collected for the staged
                    // fragment, followed by those collected for the main fragment.
                    List<Object> bindObjects = new LinkedList<Object>();
                    bindObjects.add(status);
                    bindObjects.addAll(bindStrings);

                    db.execSQL(sb.toString(), bindObjects.toArray());

                    // If the foreign table also has a mapping table we also have to update
                    // any staged changes for the related mapping table
                    for (GeoPackageRelatedTable relation : relations) {
                        // Only relations with a mapping table get this extra update, which targets
                        // mapping rows joined to primary rows whose id column equals a bound
                        // value, looked up in both schemas.
                        if (relation.hasMappingTable()) {

                            // A fresh builder is made here, so sb no longer refers to the one used
                            // for the related-table statement.
                            sb = new StringBuilder();
                            sb.append("UPDATE ");
                            sb.append("staged");
                            sb.append(".staged_change_acknowledgement SET status = ? ");
                            sb.append("WHERE feature_uuid IN ");
                                sb.append("  (SELECT u.feature_uuid FROM ");
                                sb.append("staged");
                                sb.append(".gpkg_feature_uuids u ");
                                sb.append("WHERE u.feature_id IN ");
                                    sb.append("(SELECT mtn.id FROM ");
                                    sb.append("staged");
                                    sb.append(".").append(relation.getMappingTableName() + " mtn ");
                                    sb.append("LEFT JOIN ");
                                    sb.append("staged");
                                    sb.append(".").append(relation.getPrimaryTable() + " p ");
                                    sb.append("ON ( p." + relation.getPrimaryColumn() + " = mtn.base_id) ");
                                    sb.append("LEFT JOIN ");
                                    sb.append("staged");
                                    sb.append(".").append(relation.getForeignTable() + " tbl ");
                                    sb.append("ON (tbl." + relation.getForeignColumn() + " = mtn.related_id) ");
                                    sb.append("WHERE u.table_name = ? ");
                                    sb.append("AND p.id = ?)");
                                sb.append(") or feature_uuid IN ");
                                sb.append("  (SELECT u.feature_uuid FROM ");
                                sb.append("main");
                                sb.append(".gpkg_feature_uuids u ");
                                sb.append("WHERE u.feature_id IN ");
                                    sb.append("(SELECT mtn.id FROM ");
                                    sb.append("main");
                                    sb.append("." + relation.getMappingTableName() + " mtn ");
                                    sb.append("LEFT JOIN ");
                                    sb.append("main");
                                    sb.append("." + relation.getPrimaryTable() + " p ");
                                    sb.append("ON ( p." + relation.getPrimaryColumn() + " = mtn.base_id) ");
                                    sb.append("LEFT JOIN ");
                                    sb.append("main");
                                    sb.append("." + relation.getForeignTable() + " tbl ");
                                    sb.append("ON (tbl." + relation.getForeignColumn() + " = mtn.related_id) ");
                                    sb.append("WHERE u.table_name = ? ");
                                    sb.append("AND p.id = ?))");


                            // Bind order: status, then for each collected bind value the mapping
                            // table name followed by that value.
                            bindObjects = new LinkedList<Object>();
                            bindObjects.add(status);
                            for (String bindString : bindStrings) {
                                bindObjects.add(relation.getMappingTableName());
                                bindObjects.add(bindString);
                            }

                            db.execSQL(sb.toString(), bindObjects.toArray());
                        }
                    }
                }
            }

        } catch (SQLException e) {
            LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        /*
         * Check if the feature is an instance of GeoPackageRouteFeature. If so, also set the status
         * of each of the points that that belong to that route.
         */
        if (feature instanceof GeoPackageRouteFeature) {
            // Each point is handled by a recursive call, which opens its own connection, walks
            // that point's relations and refreshes map layers before returning.
            for (GeoPackageRoutePointFeature pointFeature: ((GeoPackageRouteFeature) feature).getPointFeatures()) {
                setStatusForFeature(pointFeature, status);
            }
            // Also update the status of any route point features that share the route name with
            // this route feature, found through the route's feature_uuid.
            String routeTableName = feature.getTableName();
            // Beyond the point list held on the route object, points are also matched by route
            // name through the route's points layer.
            GeoPackageFeatureLayer pointsLayer = GeoPackageRouteKeeper.getRoutePointsLayer(feature.getGeoPackageFeatureLayer());
            if (pointsLayer == null) {
                // There are no GeoPackageRoutePointFeature - just continue
            } else {
                String routePointTableName = pointsLayer.getTableName();
                String routeNameColumn = ((GeoPackageRouteFeature) feature).getRouteNameColumn();
                String routePointNameColumn =
                    pointsLayer.getDataColumns().getColumnWithMeaning("route_name");
                String routePk = feature.getGeoPackageFeatureLayer().getPkColumn();
                String routePointPk = pointsLayer.getPkColumn();

                if (routeNameColumn == null || routePointNameColumn == null) {
                    // We don't have all the elements we need to link a route feature to its
                    // corresponding route point features
                } else {
                    // Find the list of feature_uuids for all the route point features that match
                    // this route
                    try {
                        // Reuses the db and cursor variables of the first block; the earlier
                        // connection was closed in the finally above.
                        db = GeoPackageManager.getInstance().getSQLiteDatabase(feature.getGeoPackageFeatureLayer().getGeoPackageFile());
                        StagedChangesHelper.setupChangeStaging(db);

                        // Takes the route's uuid from staged.gpkg_feature_uuids by table name and
                        // feature id, joins it to the route row through the unqualified uuid
                        // table, then joins every point whose name column equals the route's and
                        // collects each point's uuid. Example: a route named R1 matches every
                        // point row whose name column holds R1. Binds are the route table, point
                        // table, route table and feature id, in placeholder order.
                        cursor = db.rawQuery("select u2.feature_uuid from " + routeTableName + " t " +
                                "join gpkg_feature_uuids u on (u.feature_id = t." + routePk +
                                    " and " +
                                "\tupper(u.table_name) = upper(?)) " +
                                "join " + routePointTableName + " t2 on " +
                                "\t(t2." + routePointNameColumn + " = t." + routeNameColumn + ") " +
                                "join gpkg_feature_uuids u2 on (u2.feature_id = t2." + routePointPk +
                                    " and " +
                                "\tupper(u2.table_name) = upper(?)) " +
                                "where u.feature_uuid = (" +
                                "\tselect feature_uuid " +
                                "\tfrom staged.gpkg_feature_uuids " +
                                "\twhere upper(table_name) = upper(?) " +
                                "\tand feature_id = ?)",
                                new String[] { routeTableName, routePointTableName, routeTableName,
                                               feature.getId() });
                        // A set drops repeated uuids before they are placed in the in-clause.
                        Set<String> featureUuids = new HashSet<String>();
                        while (cursor.moveToNext()) {
                            featureUuids.add(cursor.getString(0));
                        }
                        // Set to null after closing so the finally block does not close it a
                        // second time.
                        cursor.close(); cursor = null;
                        // With no matching points there is nothing to put in the in-clause, so
                        // both updates are skipped.
                        if (!featureUuids.isEmpty()) {
                            db.execSQL("update staged.staged_change_acknowledgement " +
                                    "set status = ? where " +
                                    DBHelper.generateInClause(
                                            featureUuids.toArray(new String[0]),
                                            "feature_uuid"),
                                    new Object[]{status});

                            // If the GeoPackage layer containing the route point features has any
                            // related tables we also update any of the features in the related
                            // tables that are related to these route point features.
                            // NOTE: This logic is very similar to that in the generic code above
                            // for setting status of a feature which handles related features, but
                            // here we are using the featureUuids for the route point features and
                            // not the uuid of the specific feature we selected.

                            Map<String, List<GeoPackageRelatedTable>> relatedTables =
                                    GeoPackageManager.getInstance().getRelatedTables(db, routePointTableName);

                            if (relatedTables != null && !relatedTables.isEmpty()) {
                                for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                                    String foreignTable = e.getKey();
                                    List<GeoPackageRelatedTable> relations = e.getValue();

                                    // Primary key of the related table, used to tie its rows to
                                    // their uuids.
                                    String relatedPk = GeoPackageManager.getPrimaryColumn(db, foreignTable);

                                    String sql = "update staged.staged_change_acknowledgement " +
                                            "set status = ? where feature_uuid in (" +
                                            "\tselect u.feature_uuid " +
                                            "\tfrom " + foreignTable + " r " +
                                            "\tjoin gpkg_feature_uuids u on (u.feature_id = r." + relatedPk +
                                            "\t\tand upper(u.table_name) = upper(?)) " +
                                            "\tjoin " + routePointTableName + " t on (";
                                    // Each relation adds one join condition, separated by and; two
                                    // relations give t.a = r.x and t.b = r.y.
                                    boolean first = true;
                                    for (GeoPackageRelatedTable rt : relations) {
                                        if (first) {
                                            first = false;
                                        } else {
                                            sql = sql + " and ";
                                        }
                                        sql = sql + "t." + rt.getPrimaryColumn() + " = r." + rt.getForeignColumn();
                                    }
                                    sql = sql +
                                            ") join gpkg_feature_uuids u2 on (u2.feature_id = t." + routePointPk + " and " +
                                            "\tupper(u2.table_name) = upper(?)) " +
                                            "where " + DBHelper.generateInClause(
                                            featureUuids.toArray(new String[0]),
                                            "u2.feature_uuid") +
                                            ")";

                                    // Binds the status, then the related table name for u and the
                                    // point table name for u2.
                                    db.execSQL(sql, new Object[]{status, foreignTable,
                                        routePointTableName});
                                }
                            }
                        }
                    } catch (SQLException e) {
                        LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            }
        }

        // Runs even when the SQL above failed, so layers redraw with at least the annotation-level
        // change.
        PXStagingManager.refreshMapLayers();
    }

    /**
     * Applies one status to each feature in turn; every call runs the full propagation and its own
     * map refresh, so there is at least one refresh per feature.
     */
    @ScriptCallable
    public static void setStatusForFeatures(Collection<GeoPackageFeature> features, String status) {
        for (GeoPackageFeature feature : features) {
            setStatusForFeature(feature, status);
        }
    }

    /**
     * Same as setStatusForFeatures but unwraps each StagedChangeFeature to its GeoPackageFeature
     * first.
     */
    @ScriptCallable
    public static void setStatusForStagedFeatures(Collection<StagedChangeFeatureSet.StagedChangeFeature> features, String status) {
        for (StagedChangeFeatureSet.StagedChangeFeature feature : features) {
            setStatusForFeature(feature.getFeature(), status);
        }
    }

    /**
     * Sets one status on every acknowledgement row of the set's GeoPackage in a single statement.
     * It does not walk related tables or routes and does not update annotations already cached by
     * getStatusForFeature on loaded feature objects.
     */
    @ScriptCallable
    public static void setStatusForAllStagedFeatures(StagedChangeFeatureSet featureSet, String status) {
        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(featureSet.getGeoPackage().getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(db);

            // The table name comes from StagedChangesHelper instead of a fixed staged prefix.
            db.execSQL("update " + StagedChangesHelper.getTableName(db, "staged_change_acknowledgement") +
                           " set status = ?", new Object[]{status});
        } catch (SQLException e) {
            LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        PXStagingManager.refreshMapLayers();
    }

    /**
     * Returns true when no GeoPackage in the staged feature sets has an UNACKNOWLEDGED row joined
     * to a change-log entry, and false at the first one found. An empty list of sets gives true,
     * and a set whose query throws is logged and treated as having nothing pending.
     */
    @ScriptCallable
    public static boolean hasAcknowledgedAllChanges() {
        List<StagedChangeFeatureSet> featureSets = getStagedFeatureSet();
        for (StagedChangeFeatureSet featureSet : featureSets) {
            SQLiteDatabase db = null;
            SQLiteCursor cursor = null;

            try {
                db = GeoPackageManager.getInstance().getSQLiteDatabase(featureSet.getGeoPackage().getGeoPackageFile());
                StagedChangesHelper.setupChangeStaging(db);

                // Only acknowledgement rows with a matching change-log entry count, so an
                // unacknowledged row whose change is no longer logged is ignored.
                cursor = db.rawQuery("select 1 from " +
                                StagedChangesHelper.getTableName(db, "gpkg_change_log") + " c " +
                                "join " + StagedChangesHelper.getTableName(db, "staged_change_acknowledgement") +
                                " a on (a.feature_uuid = c.feature_uuid) " +
                            "where a.status = 'UNACKNOWLEDGED'",
                        new String[]{ });

                // Returning from inside try still runs finally, so the cursor and database are
                // closed.
                if (cursor.moveToNext()) {
                    return false;
                }
            } catch (Exception e) {
                LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return true;
    }

    /**
     * Ends a review. It writes a report for server-staged changes, deletes change-log entries of
     * rejected features, clears the local changeset and merges the staging directory into the
     * portfolio. For a normal staging user it then refreshes revision records, and finally deletes
     * the changeset and redraws the portfolio's layers. The report and deletions run first so they
     * use feature sets gathered before the staging area is cleared and merged.
     */
    @ScriptCallable
    public static void finishReviewing() {
        LocalStagedChangeset changeset = PXStagingManager.getLocalStagedChangeset();

        // Gathered once and reused for the report, the deletions and the revision updates.
        List<StagedChangeFeatureSet> featureSets = getStagedFeatureSet();

        // Save the user report if it's available

        StagedChangeDescriptor descriptor = changeset.getDescriptor();
        if (descriptor instanceof ServerStagedChangeDescriptor) {
            // Built before any change-log rows are deleted, from the full list of feature sets.
            StagedChangesReport report = new StagedChangesReport(
                    ((ServerStagedChangeDescriptor) descriptor).getStagedChanges(), featureSets);
            report.writeToPortfolio(changeset.getStagedDbProvider().getPortfolio());
        }

        // Delete any changes for features that have been rejected

        for (StagedChangeFeatureSet featureSet : featureSets) {
            SQLiteDatabase db = null;

            try {
                db = GeoPackageManager.getInstance().getSQLiteDatabase(featureSet.getGeoPackage().getGeoPackageFile());
                StagedChangesHelper.setupChangeStaging(db);

                // Removes every change-log row whose uuid has a REJECTED acknowledgement row; the
                // enum name is concatenated into the SQL as a quoted literal. Accepted and
                // unacknowledged changes stay in the log.
                db.execSQL("delete from " + StagedChangesHelper.getTableName(db, "gpkg_change_log") +
                            " where feature_uuid in (select feature_uuid from " +
                                StagedChangesHelper.getTableName(db, "staged_change_acknowledgement") +
                                " where status = '" + StagedChangeFeatureStatus.REJECTED + "')");
            } catch (Exception e) {
                LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
            } finally {
                if (db != null){
                    db.close();
                }
            }
        }

        // Re-clear any directories used for the change set

        PXStagingManager.clearLocalStagedChangeset();

        // Merge the staging directory back into the portfolio directory
        File stagingDir = changeset.getStagedDbProvider().getStagingDirectory();

        // If merging fails the method returns here, skipping the revision updates, the changeset
        // deletion and the layer refresh.
        try {
            PortfolioMerger.mergePortfolioDirectories(stagingDir, new File(changeset.
                    getStagedDbProvider().getPortfolio().getBaseDirectory()));
        } catch (PortfolioMergeException e) {
            LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
            return;
        }

        // The changeset reference captured at the start is still used after the clear above.
        if (changeset.getStagedDbProvider().getPortfolio().isNormalStagingUser()) {
            // Update all our revision records in the user database
            PXStagedDatabaseProvider localProvider = new PXStagedDatabaseProvider(changeset.
                    getStagedDbProvider().getPortfolio());

            // For each set, the local staged copy is post-processed against the changeset's staged
            // copy, and its latest revision is then written to the user database.
            for (StagedChangeFeatureSet featureSet : featureSets) {
                File localStagedFile = localProvider.
                        getStagedDatabaseFile(featureSet.getGeoPackage().getGeoPackageFile());
                // Sets without a local staged file are skipped.
                if (localStagedFile.exists()) {
                    StagedChangesHelper.postProcessChangeFile(localStagedFile, changeset.
                            getStagedDbProvider().
                            getStagedDatabaseFile(featureSet.getGeoPackage().getGeoPackageFile()));

                    try {
                        Revision latestStagedRevision = RevisionsDAO.getLatestRevision(
                                localStagedFile, false, false);
                        // A null revision is stored when the file has no revision, which clears
                        // the recorded staged revision.
                        String revision = (latestStagedRevision == null ? null : latestStagedRevision.getRevision().toString());

                        // The feature uuid is the name of the file's parent directory, matching
                        // the files/<uuid>/<filename> layout used in getStagedFeatureSet.
                        SQL.execute("update user.gpkg_server_revisions set staged_revision_uuid = ? where " +
                                        "portfolio_id = ? and feature_uuid = ? and server_url = ?",
                                new Object[]{revision,
                                        changeset.getStagedDbProvider().getPortfolio().getId().toString(),
                                        localStagedFile.getParentFile().getName(),
                                        PXServerCommunication.getServerUrl()});
                    } catch (SQLException e) {
                        LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
                    }
                }
            }

            // Same post-processing and revision update for the portfolio GeoPackage itself,
            // recorded in cached_portfolios instead.
            File localPortfolioStagedFile = localProvider.
                    getStagedDatabaseFile(new File(changeset.getStagedDbProvider().getPortfolio().getGpkgFile()));
            File localPortfolioFile = changeset.getStagedDbProvider().
                    getStagedDatabaseFile(new File(changeset.getStagedDbProvider().getPortfolio().getGpkgFile()));
            if (localPortfolioStagedFile.exists()) {
                StagedChangesHelper.postProcessChangeFile(localPortfolioStagedFile,
                        localPortfolioFile);

                try {
                    Revision latestStagedRevision = RevisionsDAO.getLatestRevision(
                            localPortfolioStagedFile, false, false);
                    String revision = (latestStagedRevision == null ? null : latestStagedRevision.getRevision().toString());

                    SQL.execute("update user.cached_portfolios set staged_revision_uuid = ? where " +
                                    "id = ? and server_url = ?",
                            new Object[]{revision,
                                         changeset.getStagedDbProvider().getPortfolio().getId().toString(),
                                         PXServerCommunication.getServerUrl()});
                } catch (SQLException e) {
                    LOG.error(StagedChangeFeatureManager.class, e.getMessage(), e);
                }
            }

            // Creates a new staged provider for the portfolio after its staged files have been
            // processed.
            changeset.getStagedDbProvider().getPortfolio().createStagedProvider();
        }

        // Reached only when the merge succeeded; the refresh is limited to this portfolio's layers
        // by id.
        PXStagingManager.deleteLocalStagedChangeset(changeset);
        PXStagingManager.refreshMapLayers(changeset.getStagedDbProvider().getPortfolio().getId().intValue());
    }

    /**
     * Returns the notes text, or an empty string when no notes file exists yet or the path is not
     * a regular file.
     */
    @ScriptCallable
    public static String getReviewNotes() {
        File reviewNotesFile = getReviewNotesFile();
        if (reviewNotesFile.isFile()) {
            return FileManager.readTextFile(reviewNotesFile);
        } else {
            return "";
        }
    }

    /**
     * Stores notes where getReviewNotes reads them; both resolve the path through the current
     * local changeset.
     */
    @ScriptCallable
    public static void writeReviewNotes(String notes) {
        File reviewNotesFile = getReviewNotesFile();
        FileManager.writeTextFile(reviewNotesFile, notes);
    }

    /**
     * Notes live in review_notes.txt inside the staging directory, so they belong to whichever
     * local changeset is current at the time of the call.
     */
    private static File getReviewNotesFile() {
        LocalStagedChangeset changeset = PXStagingManager.getLocalStagedChangeset();
        return new File(changeset.getStagedDbProvider().getStagingDirectory(),
                "review_notes.txt");
    }
}
