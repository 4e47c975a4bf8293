package net.dorroria.ccps.geopackage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageBlobFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.views.GeneralizedTable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();
    /**
     * These caches are static and shared by all instances, and they persist until
     * clearHasTableColumnCache is called.
     */
    private static Map<String, Boolean> hasTableCache;
    public static Map<String, Boolean> hasTableAutoIncrementCache;
    private static Map<String, Boolean> hasTableColumnCache;

    /**
     * Picks the table with the largest distance still below the threshold derived from scaleDenom.
     * Example: scale 50000 gives 10.0; with tables at 5, 8 and 12, the 8 table is chosen. Returns
     * null when none qualifies or the list is null or empty.
     */
    private GeneralizedTable getGeneralizedTable(GeoPackageFeatureLayer geoPackageLayer, double scaleDenom) {
        GeneralizedTable currentTable = null;
        if (geoPackageLayer.getGeneralizedTables() != null && !geoPackageLayer.getGeneralizedTables().isEmpty()) {
            double distance = getDistance(scaleDenom);
            for (GeneralizedTable generalizedTable : geoPackageLayer.getGeneralizedTables()) {
                if (distance > generalizedTable.getDistance()) {
                    if (currentTable == null || generalizedTable.getDistance() > currentTable.getDistance()) {
                        currentTable = generalizedTable;
                    }
                }
            }
        }
        return currentTable;
    }

    private double getDistance(double scale) {
        // Example: a scale of 25000 gives 5.0.
        return 0.0002 * scale;
    }

    private String getRtreeVirtualTableName(String geometryTableName, String geometryColumn, SQLiteDatabase database) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            // rootpage = 0 limits the match to virtual tables. The trailing % accepts any suffix,
            // and the first match wins. A null geometryColumn gives the prefix rtree_<table>_
            // followed by anything.
            cursor = database.rawQuery("select name from sqlite_master where type='table' and upper(name) like upper(?) " +
                    "and rootpage = 0", new String[]{"rtree_" + geometryTableName + "_" + (geometryColumn != null ? geometryColumn : "") + "%"});
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void loadGeoPackageFeatureDetails(GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) {
        loadGeoPackageFeatureDetails(geoPackageLayer, feature, true);
    }

    public void loadGeoPackageFeatureDetails(GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature, boolean clearData) {
        if (clearData) {
            feature.clearData();
        }
        // A feature's own origin file takes precedence over the layer's GeoPackage file.
        File geoPackage = feature.getOrigin() != null ? feature.getOrigin() : geoPackageLayer.getGeoPackage().getGeoPackageFile();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor featureDataCursor = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage);
            // Staging is set up before StagedChangesHelper.getTableName resolves which table to
            // read.
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
            // The feature's own table name, when set, overrides the layer table. Only the first
            // matching row is read.
            featureDataCursor = gpDatabase.rawQuery("select * from " + StagedChangesHelper.getTableName(gpDatabase, (feature.getTableName() == null ? geoPackageLayer.getTableName() : feature.getTableName()), feature.isStaged()) + " where " + quoteIdentifier(geoPackageLayer.getPkColumn()) + " = ?", new String[]{feature.getId()});
            if (featureDataCursor.moveToNext()) {
                interpretFeatureColumns(gpDatabase, featureDataCursor, feature, geometryColumns, 0);
            }
            featureDataCursor.close();
            populateRelatedData(gpDatabase, geoPackageLayer, feature);
        } catch (SQLException e) {
            LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (featureDataCursor != null) {
                featureDataCursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Copies columns from featureColumnIndex onward into the feature under lower-cased names.
     * Geometry columns are matched case-insensitively and skipped, and BLOB values are never
     * copied. Null geometryColumns skips nothing by name.
     */
    public void interpretFeatureColumns(SQLiteDatabase gpDatabase, SQLiteCursor featureDataCursor, GeoPackageFeature feature, List<String> geometryColumns, int featureColumnIndex) throws SQLException {
        List<String> lowerCaseGeometryColumns = null;
        if (geometryColumns != null) {
            lowerCaseGeometryColumns = new ArrayList<>();
            for (String geometryColumn : geometryColumns) {
                lowerCaseGeometryColumns.add(geometryColumn.toLowerCase(Locale.getDefault()));
            }
        }
        int n = featureDataCursor.getColumnCount();
        for (int i = featureColumnIndex; i < n; i++) {
            String thisColumn = featureDataCursor.getColumnName(i).toLowerCase(Locale.getDefault());
            if (lowerCaseGeometryColumns == null || !lowerCaseGeometryColumns.contains(thisColumn)) {
                SQLiteCursor.Type type = featureDataCursor.getColumnType(i);
                if (type != SQLiteCursor.Type.BLOB) {
                    feature.addData(thisColumn, featureDataCursor.getString(i));
                }
            }
        }
    }

    private void populateRelatedData(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = geoPackageLayer.getRelatedTables();
        // The relation map is loaded once and stored on the layer. An empty map is stored as well,
        // so a layer with no relations is not queried again.
        if (relatedTables == null) {
            relatedTables = populateRelatedTables(gpDatabase, geoPackageLayer.getTableName());
            geoPackageLayer.setRelatedTables(relatedTables);
        }
        if (relatedTables != null && !relatedTables.isEmpty()) {
            for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                SQLiteCursor cursor = null;
                try {
                    String tableName = e.getKey();
                    List<GeoPackageRelatedTable> relations = e.getValue();
                    List<String> bindStrings = new LinkedList<>();
                    String sql = generateRelatedDataSql(gpDatabase, tableName, relations, feature.getId(), bindStrings, feature.isStaged(), false, true);
                    String relationName = null;
                    // If relations name themselves differently, the last non-null name is used for
                    // every associated feature of this table.
                    for (GeoPackageRelatedTable relation : relations) {
                        if (relation.getRelationName() != null) {
                            relationName = relation.getRelationName();
                        }
                    }
                    String pk = getPrimaryColumn(gpDatabase, tableName);
                    List<TableColumn> columns = getRelationColumns(tableName, gpDatabase);
                    cursor = gpDatabase.rawQuery(sql, bindStrings.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        String pkVal = cursor.getString(cursor.getColumnIndex(pk));
                        long id = -1;
                        try {
                            // A primary key that is not a whole number leaves the id at -1.
                            id = Long.parseLong(pkVal);
                        } catch (Throwable ignore) {
                        }
                        GeoPackageAssociatedFeature assocFeature = new GeoPackageAssociatedFeature(id, tableName, pk, relations.get(0).getDataColumns(), geoPackageLayer.getGeoPackage(), feature.isStaged(), relationName);
                        TableColumn blobColumn = getBlobColumn(columns);
                        // Only the first BLOB column is attached. It is referenced by database
                        // path, table and key rather than read here.
                        if (blobColumn != null) {
                            assocFeature.addData(new GeoPackageBlobFeatureData(blobColumn.getColumnName(), gpDatabase.getPath(), assocFeature.getTableName(), getPrimaryColumn(gpDatabase, assocFeature.getTableName()), assocFeature.getId(), blobColumn.getColumnName()));
                        }
                        // Passing null geometry columns means every non-BLOB column is copied.
                        interpretFeatureColumns(gpDatabase, cursor, assocFeature, null, 0);
                        feature.addAssociatedData(relationName, assocFeature);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, Set<String> columnsToInclude) throws SQLException {
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, false, columnsToInclude);
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort) throws SQLException {
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, false);
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, boolean pkOnly) throws SQLException {
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, pkOnly, null);
    }

    /**
     * Builds a join from the base table (alias p) through an optional mapping table (alias mtn) to
     * the related table (alias tbl). The result is filtered by the base table's primary key.
     * relations must be non-empty, since relations.get(0) is read before any null or size check.
     * Example without a mapping table: select tbl."a",tbl."b" from base p join rel tbl on ( p."id"
     * = tbl."fid") where p."id" = ?
     */
    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, boolean pkOnly, Set<String> columnsToInclude) throws SQLException {
        List<TableColumn> columns = getRelationColumns(tableName, gpDatabase);
        String pk = getPrimaryColumn(gpDatabase, tableName);
        String primaryTable = relations.get(0).getPrimaryTable();
        String primaryTablePk = getPrimaryColumn(gpDatabase, primaryTable);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (pkOnly) {
            sb.append("tbl.").append(quoteIdentifier(pk));
        } else {
            sb.append(getRelationColumnsString("tbl", columns, includeBlobs, columnsToInclude));
        }
        sb.append(" from ");
        sb.append(StagedChangesHelper.getTableName(gpDatabase, primaryTable, featureStaged));
        sb.append(" p ");
        sb.append(" join ");
        GeoPackageRelatedTable mappingRelation = relations != null && relations.size() > 0
                ? relations.iterator().next() : null;
        boolean hasMappingTable = mappingRelation != null &&
                mappingRelation.getMappingTableName() != null &&
                !mappingRelation.getMappingTableName().isEmpty();
        if (hasMappingTable) {
            sb.append(StagedChangesHelper.getTableName(gpDatabase, mappingRelation.getMappingTableName(), featureStaged));
            sb.append(" mtn on (");
        } else {
            sb.append(StagedChangesHelper.getTableName(gpDatabase, tableName, featureStaged));
            sb.append(" tbl on (");
        }
        boolean first = true;
        String sortCol = null;
        for (GeoPackageRelatedTable relation : relations) {
            if (first) {
                first = false;
            } else {
                sb.append(" and ");
            }
            sb.append(" p.");
            sb.append(quoteIdentifier(relation.getPrimaryColumn()));
            sb.append(" = ");
            // A constant-value relation compares the base column with a bound value rather than a
            // column; the value is held in getForeignColumn().
            if (relation.isConstantValue()) {
                sb.append("?");
                bindStrings.add(relation.getForeignColumn());
            } else {
                if (hasMappingTable) {
                    // This closes the mapping-table join and opens the related-table join. The
                    // result reads p."id" = mtn.base_id) join rel tbl on (tbl."fk" =
                    // mtn.related_id, and the closing parenthesis is supplied after the loop.
                    sb.append("mtn.base_id) join ");
                    sb.append(StagedChangesHelper.getTableName(gpDatabase, tableName, featureStaged));
                    sb.append(" tbl on (");
                    sb.append("tbl.");
                    sb.append(quoteIdentifier(relation.getForeignColumn()));
                    sb.append(" = mtn.related_id ");
                } else {
                    sb.append("tbl.");
                    sb.append(quoteIdentifier(relation.getForeignColumn()));
                }
                // When several relations carry a "sort" column, the last one wins. Constant-value
                // relations never contribute one.
                if (sort) {
                    GeoPackageDataColumns dataColumns = relation.getDataColumns();
                    if (dataColumns != null) {
                        sortCol = dataColumns.getColumnWithMeaning("sort");
                    }
                }
            }
        }
        sb.append(") where p.");
        sb.append(quoteIdentifier(primaryTablePk));
        sb.append(" = ?");
        if (sort && sortCol != null) {
            sb.append(" order by ");
            sb.append("tbl." + quoteIdentifier(sortCol));
            // The primary key is a second sort key, so rows with equal sort values still come back
            // in a fixed order.
            sb.append(" asc, ");
            sb.append("tbl." + quoteIdentifier(pk));
            sb.append(" asc");
        }
        // featureId is appended last because its placeholder is the final one in the SQL. Any
        // constant-value binds were added earlier, in relation order, matching their placeholders
        // in the join condition.
        bindStrings.add(featureId);
        return sb.toString();
    }

    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled: my"col becomes "my""col". Null stays null.
        return name == null ? null : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value) {
        // Embedded single quotes are doubled: O'Brien becomes 'O''Brien'. Null stays null.
        return value == null ? null : "'" + value.replace("'", "''") + "'";
    }

    private TableColumn getBlobColumn(List<TableColumn> columns) {
        for (TableColumn column : columns) {
            // Only a declared type of exactly BLOB matches, in any case. "BLOB(10)" or an empty
            // type does not.
            if ("BLOB".equalsIgnoreCase(column.getDataType())) {
                return column;
            }
        }
        return null;
    }

    public List<TableColumn> getRelationColumns(String tableName, SQLiteDatabase gpDatabase) {
        List<TableColumn> columns = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteLiteral(tableName) + ")", new String[]{});
            while (cursor.moveToNext()) {
                // table_info reports a primary-key column's position in the key, so only the first
                // column of a composite key is flagged.
                columns.add(new TableColumn(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")), "1".equals(cursor.getString(cursor.getColumnIndex("pk"))), false));
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to determine geopackage relationship data columns.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }

    public String getRelationColumnsString(String prefix, List<TableColumn> columns, boolean includeBlobs, Set<String> columnsToInclude) {
        // A null prefix leaves column names unqualified.
        prefix = (prefix == null ? "" : prefix + ".");
        StringBuilder select = new StringBuilder();
        for (TableColumn column : columns) {
            // includeBlobs bypasses the columnsToInclude filter as well, so every column is
            // selected.
            if (includeBlobs || (!"BLOB".equalsIgnoreCase(column.getDataType()) &&
                    (columnsToInclude == null || columnsToInclude.contains(column.getColumnName())))) {
                if (!select.toString().isEmpty()) {
                    select.append(",");
                }
                select.append(prefix + quoteIdentifier(column.getColumnName()));
            }
        }
        return select.toString();
    }

    private Map<String, List<GeoPackageRelatedTable>> populateRelatedTables(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        return getRelatedTables(gpDatabase, tableName);
    }

    public Map<String, List<GeoPackageRelatedTable>> getRelatedTables(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = new HashMap<>();
        // Without the relations table the result is an empty map, never null.
        if (!hasTable(gpDatabase, "gpkgext_relations")) {
            return relatedTables;
        }
        boolean hasRelationNameCol = hasTableColumn(gpDatabase, "gpkgext_relations", "relation_name");
        boolean hasMappingTableCol = hasTableColumn(gpDatabase, "gpkgext_relations", "mapping_table_name");
        SQLiteCursor cursor = null;
        try {
            // Two layouts of gpkgext_relations are supported. When mapping_table_name exists, the
            // base_/related_ column names are used and relation_name is selected unconditionally.
            // Otherwise the primary_/foreign_ names are used.
            if (hasMappingTableCol) {
                cursor = gpDatabase.rawQuery("select base_primary_column, related_table_name, related_primary_column, relation_name, mapping_table_name from gpkgext_relations where upper(base_table_name) = ?", new String[]{tableName.toUpperCase(Locale.getDefault())});
                while (cursor.moveToNext()) {
                    GeoPackageRelatedTable relatedTable = new GeoPackageRelatedTable(tableName, cursor.getString(0), cursor.getString(1), cursor.getString(2), gpDatabase);
                    if (hasRelationNameCol) {
                        String relationName = cursor.getString(3);
                        // Blank relation names are ignored and leave the name unset.
                        if (relationName != null && !relationName.trim().equals("")) {
                            relatedTable.setRelationName(relationName);
                        }
                    }
                    relatedTable.setMappingTableName(cursor.getString(4));
                    // Relations are grouped by related table. Several rows for one table become a
                    // multi-column join condition.
                    List<GeoPackageRelatedTable> list = relatedTables.get(relatedTable.getForeignTable());
                    if (list == null) {
                        list = new LinkedList<>();
                        relatedTables.put(relatedTable.getForeignTable(), list);
                    }
                    list.add(relatedTable);
                }
            } else {
                cursor = gpDatabase.rawQuery("select primary_column, foreign_table_name, foreign_column" + (hasRelationNameCol ? ", relation_name" : "") + " from gpkgext_relations where upper(primary_table_name) = ?", new String[]{tableName.toUpperCase(Locale.getDefault())});
                while (cursor.moveToNext()) {
                    GeoPackageRelatedTable relatedTable = new GeoPackageRelatedTable(tableName, cursor.getString(0), cursor.getString(1), cursor.getString(2), gpDatabase);
                    if (hasRelationNameCol) {
                        String relationName = cursor.getString(3);
                        if (relationName != null && !relationName.trim().equals("")) {
                            relatedTable.setRelationName(relationName);
                        }
                    }
                    List<GeoPackageRelatedTable> list = relatedTables.get(relatedTable.getForeignTable());
                    if (list == null) {
                        list = new LinkedList<>();
                        relatedTables.put(relatedTable.getForeignTable(), list);
                    }
                    list.add(relatedTable);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return relatedTables;
    }

    public static boolean hasTable(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        return hasTable(gpDatabase, null, tableName);
    }

    public static boolean hasTable(SQLiteDatabase gpDatabase, String schema, String tableName) throws SQLException {
        if (schema == null) {
            schema = "main";
        }
        // The cache key includes the database path and schema, so identical table names in
        // different files or schemas are cached separately.
        String key = gpDatabase.getPath() + "|" + schema + "." + tableName;
        Boolean hasTable = hasTableCache.get(key);
        if (hasTable == null) {
            // Double-checked lookup: the map is read again under the lock, so only one thread runs
            // the query for a key.
            synchronized (hasTableCache) {
                hasTable = hasTableCache.get(key);
                if (hasTable == null) {
                    hasTable = false;
                    SQLiteCursor countCursor = null;
                    try {
                        countCursor = gpDatabase.rawQuery(
                                "select count(*) from " + quoteIdentifier(schema) + ".sqlite_master where type='table' and upper(name)=?",
                                new String[]{tableName.toUpperCase(Locale.getDefault())});
                        if (countCursor.moveToNext()) {
                            hasTable = countCursor.getInt(0) == 1;
                        }
                    } catch (Exception ignore) {
                    } finally {
                        if (countCursor != null) {
                            countCursor.close();
                        }
                    }
                    hasTableCache.put(key, hasTable);
                }
            }
        }
        return hasTable;
    }

    public static boolean hasTableData(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        boolean hasTableData = false;
        SQLiteCursor existsCursor = null;
        try {
            boolean hasStagedTable = hasTable(gpDatabase, "staged", tableName);
            // The staged copy is checked only when a "staged" table of that name exists. The
            // result is true if either table has at least one row.
            existsCursor = gpDatabase.rawQuery("SELECT EXISTS (SELECT 1 WHERE 1 = (SELECT 1 FROM " + quoteLiteral(tableName) + " LIMIT 1) " +
                    (hasStagedTable ? "OR 1 = (SELECT 1 FROM staged." + quoteLiteral(tableName) + " LIMIT 1)" : "") + ")", null);
            if (existsCursor.moveToNext()) {
                hasTableData = existsCursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to determine if hasTableData: ", e);
        } finally {
            if (existsCursor != null) {
                existsCursor.close();
            }
        }
        return hasTableData;
    }

    public static Boolean hasTableAutoIncrement(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        // This cache is keyed by table name alone, so a result is shared by every database with a
        // table of that name. clearHasTableColumnCache does not clear it.
        Boolean hasTableAutoIncrement = hasTableAutoIncrementCache.get(tableName);
        if (hasTableAutoIncrement == null) {
            synchronized (hasTableAutoIncrementCache) {
                hasTableAutoIncrement = hasTableAutoIncrementCache.get(tableName);
                if (hasTableAutoIncrement == null) {
                    SQLiteCursor cursor = null;
                    try {
                        if (hasTable(gpDatabase, tableName)) {
                            // A match is any sqlite_master entry of that table, including its
                            // indexes and triggers, whose SQL contains "autoincrement". tbl_name
                            // is compared case-sensitively.
                            cursor = gpDatabase.rawQuery("select 1 from sqlite_master where tbl_name=? and lower(sql) like lower('%autoincrement%')", new String[]{tableName});
                            if (cursor.moveToNext()) {
                                hasTableAutoIncrement = true;
                            }
                        }
                        if (hasTableAutoIncrement == null) {
                            hasTableAutoIncrement = false;
                        }
                        hasTableAutoIncrementCache.put(tableName, hasTableAutoIncrement);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return hasTableAutoIncrement;
    }

    public static boolean hasTableColumn(SQLiteDatabase gpDatabase, String tableName, String columnName) throws SQLException {
        String key = gpDatabase.getPath() + "|" + tableName + "|" + columnName;
        Boolean hasTableColumn = hasTableColumnCache.get(key);
        if (hasTableColumn == null) {
            synchronized (hasTableColumnCache) {
                hasTableColumn = hasTableColumnCache.get(key);
                if (hasTableColumn == null) {
                    SQLiteCursor cursor = null;
                    try {
                        // A missing table yields false, which is cached.
                        if (hasTable(gpDatabase, tableName)) {
                            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteLiteral(tableName) + ")", new String[]{});
                            while (cursor.moveToNext()) {
                                // Column 1 of table_info is the column name, and it is compared
                                // case-insensitively.
                                if (columnName.equalsIgnoreCase(cursor.getString(1))) {
                                    hasTableColumn = true;
                                }
                            }
                        }
                        if (hasTableColumn == null) {
                            hasTableColumn = false;
                        }
                        hasTableColumnCache.put(key, hasTableColumn);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return hasTableColumn;
    }

    /**
     * Clears the cached results of the has table and has table column checks
     */
    @ScriptCallable
    public static void clearHasTableColumnCache() {
        hasTableColumnCache.clear();
        hasTableCache.clear();
    }
}
