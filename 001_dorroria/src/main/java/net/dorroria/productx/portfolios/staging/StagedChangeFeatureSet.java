/*
 * Pages through the features recorded in a staged-change GeoPackage file, grouping them by layer
 * and describing each one's change type, related-table changes and review status. loadFeatures
 * lists the feature layers, skipping route-points layers. It computes the total count once. It
 * then walks the layers in sorted order and calls loadFeaturesFromLayer, which skips and loads
 * rows by passing a shared skip counter and remaining budget. Each loaded row becomes a
 * StagedChangeFeature that queries the staged change log, related tables and feature overview when
 * it is built. Filter and page changes only take effect through a reload, which setFilter starts
 * itself.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.util.StringUtils;

/**
 * Represents the list / set of features staged by a change set.
 */
public class StagedChangeFeatureSet {

    private static final Logger LOG = LoggerFactory.getLogger();

    // the GPKG staged-change file
    private File file;
    // the unique ID of the staged-change file
    private String featureUuid;
    // provides data access for the staged-change file.
    private GeoPackage geoPackage;
    // key = layer identifier, value = staged change features
    private Map<String, List<StagedChangeFeature>> featureMap = new LinkedHashMap<>();
    // the acknowledgement status to restrict features to, or null for all
    private String filter;
    // # of features per page
    private int pageSize = PropertyManager.getInstance().getIntegerPropertyValue("LIST_CHANGES_PAGE_SIZE", 50);
    // the page # that has been loaded
    private int page = 0;
    // the total # of features that the change set consists of
    private int totalSize = -1;

    /**
     * Constructor.
     * 
     * @param file the GPKG staged-change file
     * @param featureUuid the unique ID of the staged-change file
     * @param geoPackage provides data access for the staged-change file
     */
    public StagedChangeFeatureSet(File file, String featureUuid, GeoPackage geoPackage) {
        super();
        this.file = file;
        this.featureUuid = featureUuid;
        this.geoPackage = geoPackage;
        // Starting with no filter means every acknowledgement status is counted and loaded.
        // Nothing is queried until loadFeatures runs, so featureMap stays empty and totalSize
        // stays at its -1 sentinel.
        this.filter = null;
    }

    /**
     * Loads and sets the features of this change set, starting from the first page.
     *
     * @param loadAll if {@code true} all features are loaded, otherwise only the current page
     * @param recalculateSize if {@code true} the total number of features is recalculated
     */
    @ScriptCallable
    public void loadFeatures(boolean loadAll, boolean recalculateSize) {
        // Resetting to -1 makes loadFeatures(boolean) run calculateTotalSize again; otherwise the
        // cached count is reused.
        if (recalculateSize) {
            totalSize = -1;
        }
        // This overload always shows the first page. To show a later page, call setPage and then
        // the one-argument loadFeatures.
        page = 0;
        loadFeatures(loadAll);
    }

    /**
     * Loads and sets the features of this change set.
     *
     * @param loadAll if {@code true} all features are loaded, otherwise only the current page
     */
    @ScriptCallable
    public void loadFeatures(boolean loadAll) {
        // key = lower-cased layer identifier, value = layer
        // This is to get all feature layers.
        // This should exclude all route-points layers.
        featureMap.clear();
        // Keys are lower-cased so the sort below ignores case. Route-points layers go only into
        // ignoredTableNames, so they are neither loaded nor counted.
        Map<String, GeoPackageFeatureLayer> layerMap = new HashMap<>();
        Set<String> ignoredTableNames = new HashSet<>();

        for (GeoPackageLayer layer : geoPackage.getLayers()) {
            if (layer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer fLayer = (GeoPackageFeatureLayer) layer;
                if (GeoPackageRouteKeeper.isRoutePointsLayer(fLayer)) {
                    ignoredTableNames.add(fLayer.getTableName().toLowerCase());
                } else {
                    layerMap.put(fLayer.getNativeIdentifier().toLowerCase(), fLayer);
                }
            }
        }
        
        // set the total # of staged-change features
        if (totalSize < 0) {
            // Only runs while the count is unknown. It uses the same route-points exclusion, so
            // the count matches the layers walked below.
            calculateTotalSize(ignoredTableNames);
        }
        List<String> identifiers = new LinkedList<>(layerMap.keySet());
        // A fixed layer order keeps page offsets pointing at the same rows between loads.
        // featureMap is a LinkedHashMap, so its groups keep this order.
        Collections.sort(identifiers);

        // pagination vars
        int remaining = totalSize;
        // toSkip counts rows still to skip. Once it reaches zero it goes negative, counting loaded
        // rows. With loadAll, -1 means nothing is skipped and totalSize caps how many rows are
        // loaded.
        int toSkip = -1;

        if (!loadAll) {
            remaining = pageSize;
            // For example, page 2 with pageSize 50 skips the first 100 rows and loads up to 50.
            toSkip = pageSize * page;
        }

        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
            // for each staged-change feature layer
            for (String identifier : identifiers) {
                // get the layer
                GeoPackageFeatureLayer fLayer = layerMap.get(identifier);
                // if the 'staged' schema does not contain a table that corresponds
                // to the feature layer then there is nothing to do for that layer
                if (!GeoPackageManager.hasTable(db, "staged", fLayer.getTableName())) {
                    // Layers with no matching table in the staged schema have no staged rows, so
                    // no query is run for them.
                    continue;
                }

                int prevToSkip = toSkip;
                toSkip = loadFeaturesFromLayer(db, fLayer, toSkip, remaining);
                if (toSkip <= 0) {
                    // Charges the budget only for rows loaded in this layer. Example: toSkip 30
                    // into a 40-row layer loads 10 and returns -10, so remaining drops by 0 -
                    // (-10) = 10. With prevToSkip -10 and 5 more loaded, the result is -15 and
                    // remaining drops by -10 - (-15) = 5.
                    remaining -= Math.min(prevToSkip, 0) - toSkip;
                }
                // Compares the number of layer groups in featureMap with pageSize. The per-row cap
                // comes from remaining inside loadFeaturesFromLayer.
                if (featureMap.size() == pageSize) {
                    break;
                }
            }

        } catch (SQLException e) {
            // Errors are logged, not thrown, so featureMap keeps whatever was loaded before the
            // failure.
            LOG.error(StagedChangeFeatureSet.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Loads the staged-change features for the provided layer and adds them to 'featureMap'.
     * 
     * @param db the staged-change file
     * @param fLayer the layer to load staged features from
     * @param toSkip the active paging variable
     * @param remaining the active paging variable
     * @return the updated toSkip paging variable
     * @throws SQLException
     */
    private int loadFeaturesFromLayer(SQLiteDatabase db, GeoPackageFeatureLayer fLayer, int toSkip, int remaining)
            throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("select u.feature_id");
        sb.append(", a.status, u.feature_uuid");
        sb.append(" from ");
        sb.append("staged");
        sb.append(".gpkg_feature_uuids u");
        sb.append(" join ");
        sb.append("staged");
        sb.append(".staged_change_acknowledgement a on (");
        sb.append("a.feature_uuid = u.feature_uuid)");
        sb.append(" where upper(u.table_name) = '");
        // The table name is matched without regard to case, by upper-casing both sides, and is
        // written into the SQL text. The filter is passed as a bound parameter.
        sb.append(fLayer.getTableName().toUpperCase());
        sb.append("'");
        if (filter != null) {
            sb.append(" and a.status = ?");
        }
        // Ordering by feature_id gives a stable row order, so the same skip offset selects the
        // same rows on every page load.
        sb.append(" order by u.feature_id");

        SQLiteCursor cursor = null;
        List<StagedChangeFeature> features = null;
        try {
            cursor = db.rawQuery(sb.toString(), filter != null ? new String[] { filter } : new String[0]);
            int i = 0;
            // for each staged-change feature in the layer
            while (cursor.moveToNext() && i < remaining) {
                // Skipped rows only count down toSkip; no feature object is built for them.
                if (toSkip > 0) {
                    toSkip--;
                    continue;
                }
                // Once skipping is done, each loaded row pushes toSkip further below zero.
                // Starting from 0 and loading 3 rows leaves it at -3.
                toSkip--;
                i++;

                long featureId = cursor.getLong(0);
                String status = cursor.getString(1);
                String featureUuid = cursor.getString(2);

                StagedChangeFeature scf = new StagedChangeFeature(db, featureId, featureUuid, fLayer, status);
                // The list is fetched or created only when a row is actually loaded, so a layer
                // with no loaded rows gets no map entry. A list already in the map for the layer
                // is appended to.
                if (features == null) {
                    // The map key is the layer's native identifier as is, not the lower-cased key
                    // used for sorting.
                    features = featureMap.get(fLayer.getNativeIdentifier());
                    if (features == null) {
                        features = new LinkedList<>();
                        featureMap.put(fLayer.getNativeIdentifier(), features);
                    }
                }
                features.add(scf);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A positive result is the number of rows still to skip in later layers. Zero or a
        // negative result is minus the running count of rows loaded so far.
        return toSkip;
    }

    /**
     * Calculates the total number of features that the change set represents.
     * 
     * @param ignoredTableNames the names of tables whose features are not counted
     */
    private void calculateTotalSize(Set<String> ignoredTableNames) {
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        try {
            // This opens its own connection, separate from the one used while loading, and closes
            // it in the finally block.
            db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());

            StringBuilder sb = new StringBuilder();
            sb.append("select count(u.feature_uuid)");
            sb.append(" from ");
            sb.append("staged");
            sb.append(".gpkg_feature_uuids u");
            sb.append(" join ");
            sb.append("staged");
            sb.append(".staged_change_acknowledgement a on (");
            sb.append("a.feature_uuid = u.feature_uuid)");

            boolean whereAdded = false;
            // Ignored names are upper-cased to match upper(table_name). For example, {"t1", "t2"}
            // gives "where upper(u.table_name) not in ('T1', 'T2')".
            if (ignoredTableNames != null && !ignoredTableNames.isEmpty()) {
                sb.append(" where upper(u.table_name) not in (");
                boolean first = true;
                for (String table : ignoredTableNames) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append("'").append(table.toUpperCase()).append("'");
                }
                sb.append(")");
                whereAdded = true;
            }
            if (filter != null) {
                // The filter is added with "where" or "and", depending on whether the exclusion
                // clause was written.
                if (!whereAdded) {
                    sb.append(" where ");
                } else {
                    sb.append(" and ");
                }
                sb.append("a.status = ?");
            }
            cursor = db.rawQuery(sb.toString(), filter != null ? new String[] { filter } : new String[0]);
            // A count query returns one row, so moveToNext is not checked. If the query fails,
            // totalSize keeps its previous value, which is -1 after a reset.
            cursor.moveToNext();
            totalSize = cursor.getInt(0);
        } catch (SQLException e) {
            LOG.error(StagedChangeFeatureSet.class, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the staged change features grouped by layer.
     *
     * @return map {layer identifier -> staged change features}
     */
    @ScriptCallable
    public Map<String, List<StagedChangeFeature>> getGroupedFeatures() {
        // Returns the field itself. Every load clears and refills it, so callers holding it see
        // each reload.
        return featureMap;
    }

    @ScriptCallable
    public String getFilename() {
        // Gives the file name only, without its directory.
        return file.getName();
    }

    /**
     * Represents a single staged change feature in the change set.
     */
    public class StagedChangeFeature {

        private String layerIdentifier;
        private String tableName;
        private long featureId;
        private String featureUuid;
        private GeoPackageFeature feature;
        private String title;
        /**
         * Starts from the acknowledgement row. getStatus lets the feature's internal annotation
         * override it.
         */
        private StagedChangeFeatureManager.StagedChangeFeatureStatus status;
        /**
         * Set only by generateDetails, to INSERT, DELETE or UPDATE. It stays null if the
         * change-log query fails.
         */
        private String changeType;

        /**
         * Maps a relation name to distinct UUID counts, ordered as {inserted, updated, deleted}.
         */
        private Map<String, int[]> relatedDataMap = new LinkedHashMap<>();

        public StagedChangeFeature(SQLiteDatabase db, long featureId, String featureUuid, GeoPackageFeatureLayer layer,
                String status) {
            super();
            this.layerIdentifier = layer.getNativeIdentifier();
            this.tableName = layer.getTableName();
            this.featureId = featureId;
            this.featureUuid = featureUuid;
            // A null status means UNACKNOWLEDGED. Any other string must exactly match a constant
            // name, or valueOf throws IllegalArgumentException.
            this.status = status == null ? StagedChangeFeatureManager.StagedChangeFeatureStatus.UNACKNOWLEDGED
                    : StagedChangeFeatureManager.StagedChangeFeatureStatus.valueOf(status);

            // Must run first, because changeType decides how the feature is looked up below.
            generateDetails(db);

            List<String> bindObjects = new ArrayList<>();
            String customWhere = null;
            // A deleted feature is looked up through the unqualified gpkg_feature_uuids table by
            // table name and UUID, with staging off. Any other change, including a null
            // changeType, is looked up by feature_id with staging on.
            boolean staged = !"DELETE".equals(changeType);
            if (staged) {
                customWhere = "where feature.feature_id = ?";
                bindObjects.add(String.valueOf(featureId));
            } else {
                customWhere = "join gpkg_feature_uuids gfu on feature.feature_id = gfu.feature_id "
                        + "where gfu.table_name = ? and gfu.feature_uuid = ?";
                bindObjects.add(layer.getTableName());
                bindObjects.add(featureUuid);
            }
            GeoPackageManager.AllFeatureInfo featureInfo = GeoPackageManager.getInstance()
                    .loadGeoPackageFeatureOverview(layer, null,
                    new GeoPackageManager.GeoPackageFeatureOverviewOptions().setCustomWhereClause(customWhere)
                    .setBindObjects(bindObjects).includeRejected(true).allowStaging(staged));

            StylePackage stylePackage = layer.findStylePackage();
            // Only the first matching feature is used. A null or empty result leaves feature null
            // and gives the fallback title below.
            GeoPackageManager.FeaturePointers fp = featureInfo.getFeatures() != null && !featureInfo.getFeatures().isEmpty()
                    ? featureInfo.getFeatures().iterator().next() : null;
            if (fp != null) {
                // Each style rule id is resolved and scaled by the layer's factor. updateStyle is
                // called even when the style lookup returns null.
                for (GeoPackageManager.FlaggedLong styleIDlong : fp.getStyleRuleIds()) {
                    long styleID = styleIDlong.ruleId;
                    Style style = stylePackage.getAvailableStyle(styleID);
                    if (style != null) {
                        style.setImageScale(layer.getScaleImageFactor());
                    }
                    fp.getFeature().updateStyle(fp.getFeature().getRawId(), style);
                }
                this.feature = fp.getFeature();
            } else {
                this.feature = null;
            }

            if (feature != null) {
                // Concatenating with "" turns a null title into the text "null".
                this.title = "" + this.feature.getTitle();
                this.feature.setStaged(true);
                // Stores the raw status string from the constructor argument, which may be null.
                // getStatus and getDescription read it back and prefer it over the stored enum.
                this.feature.putInternalAnnotation("StagedChangeFeatureStatus", status);
            } else {
                // For example, table "parcels" and feature id 42 give the title "parcels.42".
                this.title = this.tableName + "." + featureId;
            }
        }

        /**
         * Sets the change type and establishes a breakdown of all of the related table changes.
         * 
         * @param db the staged-change file
         */
        private void generateDetails(SQLiteDatabase db) {
            SQLiteCursor cursor = null;
            try {
                cursor = db.rawQuery("select distinct change_type from " + "staged"
                        + ".gpkg_change_log where feature_uuid = ?", new String[] { featureUuid });
                boolean typeAdded = false;
                while (cursor.moveToNext()) {
                    String changeType = cursor.getString(0);
                    // The first INSERT or DELETE row returned wins. The query has no ordering, so
                    // if both appear, row order decides. Rows with only other types, or no rows at
                    // all, mean UPDATE.
                    if ("INSERT".equals(changeType)) {
                        typeAdded = true;
                        this.changeType = "INSERT";
                        break;
                    } else if ("DELETE".equals(changeType)) {
                        typeAdded = true;
                        this.changeType = "DELETE";
                        break;
                    }
                }
                if (!typeAdded) {
                    this.changeType = "UPDATE";
                }
                // Closed here because the same variable is reused for each related-table query.
                // The finally block closes whichever cursor was assigned last.
                cursor.close();

                Map<String, List<GeoPackageRelatedTable>> relatedTables = GeoPackageManager.getInstance()
                        .getRelatedTables(db, tableName);
                if (relatedTables != null && !relatedTables.isEmpty()) {
                    for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                        String foreignTable = e.getKey();
                        List<GeoPackageRelatedTable> relations = e.getValue();
                        List<String> bindStrings = new LinkedList<>();
                        // generateRelatedDataSql fills bindStrings, and those values are bound
                        // when the wrapped query runs.
                        String sql = GeoPackageManager.getInstance().generateRelatedDataSql(db, foreignTable, relations,
                                "" + featureId, bindStrings, true, true, false, true);
                        // The foreign table's primary key links its related rows to their staged
                        // UUID rows.
                        String pk = GeoPackageManager.getPrimaryColumn(db, foreignTable);

                        StringBuilder sb = new StringBuilder();
                        sb.append("select distinct uuid.feature_uuid, cl.change_type ");
                        sb.append("from (");
                        sb.append(sql);
                        sb.append(") f ");
                        sb.append("join ");
                        sb.append("staged");
                        sb.append(".gpkg_feature_uuids uuid on (upper(uuid.table_name) = '");
                        sb.append(foreignTable.toUpperCase());
                        sb.append("' and uuid.feature_id = f.");
                        sb.append(pk);
                        sb.append(") ");
                        sb.append("join ");
                        sb.append("staged");
                        sb.append(".gpkg_change_log cl on (cl.feature_uuid = uuid.feature_uuid)");
                        cursor = db.rawQuery(sb.toString(), bindStrings.toArray(new String[0]));
                        Set<String> inserted = new HashSet<>();
                        Set<String> updated = new HashSet<>();
                        Set<String> deleted = new HashSet<>();
                        // Any change type other than INSERT or DELETE counts as updated. The sets
                        // remove duplicate UUIDs within a type, but a UUID logged as both INSERT
                        // and UPDATE is counted in both.
                        while (cursor.moveToNext()) {
                            String featureUuid = cursor.getString(0);
                            String changeType = cursor.getString(1);
                            if ("INSERT".equals(changeType)) {
                                inserted.add(featureUuid);
                            } else if ("DELETE".equals(changeType)) {
                                deleted.add(featureUuid);
                            } else {
                                updated.add(featureUuid);
                            }
                        }
                        cursor.close();
                        // The key is the first relation's name, so foreign tables whose first
                        // relations share a name overwrite each other's counts.
                        relatedDataMap.put(
                                relations.get(0).getRelationName(),
                                new int[] { inserted.size(), updated.size(), deleted.size() });
                    }
                }
            } catch (SQLException e) {
                // A failure here leaves changeType and relatedDataMap partly filled. The
                // constructor still goes on.
                LOG.error(StagedChangeFeatureSet.class, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public String getLayerIdentifier() {
            return layerIdentifier;
        }

        /**
         * Setters change only these fields; the loaded feature and title are not fetched again.
         */
        public void setLayerIdentifier(String layerIdentifier) {
            this.layerIdentifier = layerIdentifier;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public long getFeatureId() {
            return featureId;
        }

        public void setFeatureId(long featureId) {
            this.featureId = featureId;
        }

        public String getFeatureUuid() {
            return featureUuid;
        }

        public void setFeatureUuid(String featureUuid) {
            this.featureUuid = featureUuid;
        }

        @ScriptCallable
        public GeoPackageFeature getFeature() {
            return feature;
        }

        @ScriptCallable
        public String getTitle() {
            return title;
        }

        @ScriptCallable
        public String getDescription() {
            StringBuilder sb = new StringBuilder();
            sb.append("Change type: ");
            sb.append(StringUtils.capitalizeFully(changeType, null));
            sb.append("\n");
            if (!relatedDataMap.isEmpty()) {
                for (Map.Entry<String, int[]> e : relatedDataMap.entrySet()) {
                    String relationType = e.getKey();
                    int[] changes = e.getValue();
                    // Index 0 holds inserts and index 2 deletes. The updated count at index 1 is
                    // not shown, and zero counts are left out. For example, relation "Photos" with
                    // {2, 5, 0} adds only "Photos Added: 2".
                    if (changes[0] > 0) {
                        sb.append(relationType);
                        sb.append(" Added: ");
                        sb.append(changes[0]);
                        sb.append("\n");
                    }

                    if (changes[2] > 0) {
                        sb.append(relationType);
                        sb.append(" Deleted: ");
                        sb.append(changes[2]);
                        sb.append("\n");
                    }
                }
            }
            sb.append("Review Status: ");
            // A status annotation on the loaded feature takes precedence over the status read from
            // the acknowledgement table.
            String status = this.status.name();
            if (feature != null) {
                String _status = feature.getInternalAnnotation("StagedChangeFeatureStatus");
                if (_status != null) {
                    status = _status;
                }
            }
            sb.append(StringUtils.capitalizeFully(status));

            return sb.toString();
        }

        private StagedChangeFeatureManager.StagedChangeFeatureStatus getStatus() {
            // Same precedence as getDescription. An annotation string that matches no constant
            // makes valueOf throw.
            String status = feature != null ? feature.getInternalAnnotation("StagedChangeFeatureStatus") : null;
            return status != null ? StagedChangeFeatureManager.StagedChangeFeatureStatus.valueOf(status)
                    : this.status;
        }

        @ScriptCallable
        public boolean isAccepted() {
            return getStatus() == StagedChangeFeatureManager.StagedChangeFeatureStatus.ACCEPTED;
        }

        @ScriptCallable
        public boolean isRejected() {
            return getStatus() == StagedChangeFeatureManager.StagedChangeFeatureStatus.REJECTED;
        }
    }

    /**
     * Returns the unique ID of the staged-change file.
     * 
     * @return the unique ID
     */
    public String getFeatureUuid() {
        return featureUuid;
    }

    /**
     * Sets the acknowledgement status that determines which staged changes are pertinent to this feature set.
     * Setting a different filter will cause the features within this feature set to be reloaded.
     * 
     * @param filter the filter to apply to the change set's features, or <code>null</code> for all
     */
    @ScriptCallable
    public void setFilter(String filter) {
        // Nothing happens when the new filter equals the current one or both are null. For
        // example, going from "ACCEPTED" to null does reload.
        if (this.filter != null && filter != null) {
            if (filter.equals(this.filter)) {
                return;
            }
        } else if (filter == null && this.filter == null) {
            return;
        }
        this.filter = filter;
        // A filter change resets to the first page and recounts, since both the total and the row
        // offsets depend on the filter.
        loadFeatures(false, true);
    }

    /**
     * Returns the active filter for the change set.
     * 
     * @return the filter, or <code>null</code> if none
     */
    @ScriptCallable
    public String getFilter() {
        return filter;
    }

    /**
     * Returns the total number of staged changes that apply to this change set.
     * 
     * @return the total number of features
     */
    @ScriptCallable
    public int getTotalSize() {
        return totalSize;
    }

    @ScriptCallable
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Nothing is reloaded here; the new size applies on the next load. getPageCount divides by it,
     * so zero throws ArithmeticException.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @ScriptCallable
    public int getPage() {
        return page;
    }

    @ScriptCallable
    public void setPage(int page) {
        // Nothing is loaded here. Call the one-argument loadFeatures next, because the
        // two-argument form resets page to 0.
        this.page = page;
    }

    @ScriptCallable
    public int getPageCount() {
        // Rounds up. A total of 120 with size 50 gives 119 / 50 + 1 = 3. Both 0 and -1 give 1,
        // because Java integer division truncates toward zero.
        return (getTotalSize() - 1) / pageSize + 1;
    }

    GeoPackage getGeoPackage() {
        return geoPackage;
    }

    @ScriptCallable
    public boolean hasChangedFeatures() {
        // False while the count is still -1, either not yet computed or after a failed count.
        return totalSize > 0;
    }
}
