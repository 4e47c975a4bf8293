package net.dorroria.ccps.geopackage.columns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.DateUtils;

/**
 *
 * Class for getting the 'data columns' definitions stored in a data columns extension to the
 * GeoPackage spec from a GeoPackage database. Note that we are not explicitly dependent on this
 * extension, so we fill in some gaps if this extension is absent.
 *
 */
public class GeoPackageDataColumns {
	private static final Logger LOG = LoggerFactory.getLogger();

    private Map<String, DataColumn> dataColumns = new HashMap<String, DataColumn>();
    /**
     * Keyed by constraint name exactly as stored; each list holds that constraint's rows in query
     * order.
     */
    private Map<String, List<GeoPackageDataColumnConstraint>> constraints = new HashMap<String, List<GeoPackageDataColumnConstraint>>();

    /**
     * Creates an instance of the class. Searches for and reads the data columns from the GeoPackage
     * database.
     *
     * @param gpkgDb
     * @param tableName
     */
    public GeoPackageDataColumns(SQLiteDatabase gpkgDb, String tableName) {
        populate(gpkgDb, tableName);
    }

    private void populate(SQLiteDatabase gpkgDb, String tableName) {
        SQLiteCursor cursor = null;
        try {

            if (!GeoPackageManager.hasTable(gpkgDb, "gpkg_data_columns")) {
                // Table name is embedded in a quoted literal, so escape any single quotes
                cursor = gpkgDb.rawQuery("pragma table_info('" + tableName.replace("'", "''") + "')", new String[0]);
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(1);
                    String columnDescription = cursor.getString(4);
                    // pk is 0 for non-key columns, otherwise the 1-based position in the primary
                    // key, so > 0 also covers composite keys.
                    int isPk = cursor.getInt(5);
                    DataColumn column = new DataColumn(columnName);
                    column.columnName = columnName;
                    column.name = columnName;
                    column.title = columnName;
                    column.description = columnDescription;
                    column.tableName = tableName;
                    column.displayable = isPk > 0 ? 0 : 1; // If a column is not a PK, we'll show it
                    column.editable = isPk > 0 ? 0 : 1; // If a column is not a PK, we'll allow editing
                    // Keys are lower-cased column names so every getter can look up
                    // case-insensitively. Names differing only in case overwrite each other, and
                    // the last one wins.
                    dataColumns.put(column.columnName.toLowerCase(), column);
                }
                // This branch sets no meaning, mime type or constraint, so meaning and constraint
                // lookups return empty or null.
                return;
            }
            boolean hasMeaning = false;
            boolean hasDisplayable = false;
            boolean hasEditable = false;
            // Description is read only when the constraints table has that column.
            boolean hasConstraintDescription = GeoPackageManager.hasTableColumn(gpkgDb, "gpkg_data_column_constraints", "description");
            // Reads the table's own columns to learn which optional ones exist before building the
            // select.
            cursor = gpkgDb.rawQuery("pragma table_info(gpkg_data_columns)", new String[0]);
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(1);
                if ("meaning".equalsIgnoreCase(columnName)) {
                    hasMeaning = true;
                } else if ("displayable".equalsIgnoreCase(columnName)) {
                    hasDisplayable = true;
                } else if ("editable".equalsIgnoreCase(columnName)) {
                    hasEditable = true;
                }
            }
            cursor.close();

            // If the constraints table has a minisinclusive column, the constraint query uses
            // minisinclusive/maxisinclusive. Otherwise it uses min_is_inclusive/max_is_inclusive.
            TableColumn inclusiveVersion = GeoPackageManager.getTableColumn("gpkg_data_column_constraints", "minisinclusive", gpkgDb);
            boolean isVersion100 = false;
            if (inclusiveVersion != null) {
                isVersion100 = true;
            }

            cursor = gpkgDb.rawQuery("select gdc.column_name, gdc.name, gdc.title, gdc.description, gdc.mime_type"
                    + (hasMeaning ? ", gdc.meaning" : "")
                    + (hasDisplayable ? ", gdc.displayable" : "")
                    + (hasEditable ? ", gdc.editable" : "")
                    + ", gdc.table_name, gdc.constraint_name from gpkg_data_columns gdc where upper(gdc.table_name) = ?", new String[]{tableName.toUpperCase(Locale.getDefault())});

            while (cursor.moveToNext()) {
                // Index advances once per selected column, and the reads must follow the select
                // list exactly. Each optional column that is present shifts where table_name and
                // constraint_name are read.
                int index = 0;
                DataColumn column = new DataColumn(cursor.getString(index++));
                column.name = cursor.getString(index++);
                column.title = cursor.getString(index++);
                column.description = cursor.getString(index++);
                column.mimeType = cursor.getString(index++);
                if (hasMeaning) {
                    column.meaning = cursor.getString(index++);
                }
                if (hasDisplayable) {
                    // The index++ inside isNull moves past the column even when it is null, so
                    // getInt reads index - 1. A null keeps the default of 1.
                    if (!cursor.isNull(index++)) {
                        column.displayable = cursor.getInt(index - 1);
                    }
                }
                if (hasEditable) {
                    if (!cursor.isNull(index++)) {
                        column.editable = cursor.getInt(index - 1);
                    }
                } else {
                    // Without an editable column in gpkg_data_columns every listed column is
                    // read-only. In the fallback branch, non-key columns are editable.
                    column.editable = 0;
                }
                column.tableName = cursor.getString(index++);
                column.constraintName = cursor.getString(index++);
                dataColumns.put(column.columnName.toLowerCase(), column);
            }

            cursor.close();

            // The left join plus "constraint_name is not null" keeps only rows whose constraint
            // exists. One constraint name can give several rows, such as one per enum value.
            cursor = gpkgDb.rawQuery("select" +
                    " gdcc.constraint_name, gdcc.constraint_type, gdcc.value, gdcc.min, gdcc." + (isVersion100 ? "minisinclusive" : "min_is_inclusive") +
                    ", gdcc.max, gdcc." + (isVersion100 ? "maxisinclusive" : "max_is_inclusive") + (hasConstraintDescription ? ", gdcc.description" : "") +
                    " from gpkg_data_columns gdc left join gpkg_data_column_constraints gdcc on gdc.constraint_name = gdcc.constraint_name where upper(gdc.table_name) = ? and gdcc.constraint_name is not null",
                    new String[]{tableName.toUpperCase(Locale.getDefault())});

            while (cursor.moveToNext()) {
                int index = 0;
                GeoPackageDataColumnConstraint constraint = new GeoPackageDataColumnConstraint(cursor.getString(index++));
                String type = cursor.getString(index++);
                // Types are upper-cased before valueOf, so "range" maps to RANGE. A type not in
                // ColumnConstraintType makes valueOf throw IllegalArgumentException, which the
                // SQLException handler below does not catch.
                constraint.setConstraintType(type == null ? null : ColumnConstraintType.valueOf(type.toUpperCase()));
                constraint.setValue(cursor.getString(index++));
                if (!cursor.isNull(index++)) {
                    constraint.setMin(cursor.getDouble(index - 1));
                }
                String isMinInclusive = cursor.getString(index++);
                // Only the string "1" (any case) counts as inclusive. Null or any other value
                // means exclusive.
                constraint.setMinInclusive(isMinInclusive != null && isMinInclusive.equalsIgnoreCase("1"));
                if (!cursor.isNull(index++)) {
                    constraint.setMax(cursor.getDouble(index - 1));
                }

                String isMaxInclusive = cursor.getString(index++);
                constraint.setMaxInclusive(isMaxInclusive != null && isMaxInclusive.equalsIgnoreCase("1"));

                if (hasConstraintDescription) {
                    constraint.setDescription(cursor.getString(index++));
                }
                // Constraint rows are grouped under their exact name and keep query order.
                if (!constraints.containsKey(constraint.getConstraintName())) {
                    constraints.put(constraint.getConstraintName(), new ArrayList<GeoPackageDataColumnConstraint>());
                }
                constraints.get(constraint.getConstraintName()).add(constraint);
            }

        } catch (SQLException e) {
            // After an SQL failure the maps keep whatever was loaded before it, and the instance
            // is still usable.
            LOG.error(GeoPackageDataColumns.class, e.getMessage(), e);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Get the column associated with a particular meaning (or null if not found). If there is more than one,
     * you should use getColumnsWithMeaning() instead to ensure you get all of them.
     * @param meaning
     * @return column name or null if not found
     *
     */
    public String getColumnWithMeaning(String meaning) {
        Set<String> columns = getColumnsWithMeaning(meaning);
        // dataColumns is a HashMap, so which column comes first among several matches does not
        // follow table order.
        return columns.isEmpty() ? null : columns.iterator().next();
    }

    /**
     * Get the column(s) associated with a particular meaning
     *
     * @param meaning
     * @return set of column names, empty if not found
     */
    public Set<String> getColumnsWithMeaning(String meaning) {
        Set<String> columns = new LinkedHashSet<String>();
        for (DataColumn column : dataColumns.values()) {
            // meaning must not be null. Columns with a null meaning never match.
            if (meaning.equalsIgnoreCase(column.meaning)) {
                columns.add(column.columnName);
            }
        }
        return columns;
    }

    /**
     * Get the column(s) associated with a particular meaning regex
     *
     * @param meaningRegex regular expression pattern to apply to the meaning of instantiated columns
     * @return set of column names, empty if not found
     */
    public Set<String> getColumnsWithMeaningRegex(Pattern meaningRegex) {
        Set<String> columns = new LinkedHashSet<String>();
        for (DataColumn column : dataColumns.values()) {
            if ((column.meaning != null)  && meaningRegex.matcher(column.meaning).matches()) {
                columns.add(column.columnName);
            }
        }
        return columns;
    }

    /**
     * Find the tables that have a column with the given meaning, provided this GeoPackage database uses the
     * data columns extension, without instantiating a full GeoPackageDataColumns instance.
     *
     * @param gpDatabase
     * @param meaning
     * @return set of table names in lower case
     */
    public static Set<String> getTablesWithMeaning(SQLiteDatabase gpDatabase, String meaning) {
    	Set<String> tables = new HashSet<String>();
        SQLiteCursor cursor = null;
        try {
            // Meanings are read only when this extension is registered in gpkg_extensions.
            // Otherwise the set stays empty.
            cursor = gpDatabase.rawQuery("SELECT 1 FROM gpkg_extensions WHERE extension_name = 'dorroria_gpkg_data_columns_ext'", null);
            if (cursor.moveToNext()) {
                cursor.close();
                // This comparison is SQL equality on meaning, unlike the case-insensitive instance
                // lookup.
                cursor = gpDatabase.rawQuery("SELECT table_name FROM gpkg_data_columns WHERE meaning = ?", new String[]{meaning});
                while (cursor.moveToNext()) {
                	String tableName = cursor.getString(0).toLowerCase();
                	tables.add(tableName);
                }
            }
        } catch (Exception ex) {
            // Any exception is logged, and whatever tables were collected so far are returned.
            LOG.error(GeoPackageDataColumns.class, "Failed to getTablesWithMeaning", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tables;
    }

    /**
     * Get the column title for a given column, falling back to its name.
     * @param columnName
     * @return
     */
    @ScriptCallable
    public String getColumnTitle(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return null;
        }
        // In the fallback branch the title always equals the column name.
        return column.title != null ? column.title : column.name;
    }

    @ScriptCallable
    public Collection<DataColumn> getQueryableColumns() {
        List<DataColumn> queryableColumns = new ArrayList<DataColumn>();
        for (DataColumn dc : this.dataColumns.values()) {
            // Only displayable 1 is returned. Columns with 2 (shown only when a value exists) and
            // 0 are left out.
            if (dc.displayable == 1) { // Check the 'displayable' column - 1 = always, 0 = never, 2 = when there is a value
                queryableColumns.add(dc);
            }
        }

        Collections.sort(queryableColumns, new Comparator<DataColumn>() {
            @Override
            public int compare(DataColumn dc1, DataColumn dc2) {
                return dc1.getTitle().compareTo(dc2.getTitle()); // sort alphabetically by title
            }
        });
        Collection<DataColumn> dcs = new LinkedHashSet<DataColumn>(); // create with insertion ordering
        dcs.addAll(queryableColumns);
        return queryableColumns;
    }

    /**
     * Get description of the given column (hopefully this is in there!)
     *
     * @param columnName
     * @return
     */
    @ScriptCallable
    public String getColumnDescription(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return null;
        }
        return column.description;
    }

    /**
     * Get the constraint name for a particular column, if any
     *
     * @param columnName
     * @return
     */
    public String getColumnConstraintName(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return null;
        }
        return column.constraintName;
    }

    /**
     * Get the meaning indicator of a column
     *
     * @param columnName
     * @return
     */
    public String getColumnMeaning(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return null;
        }
        return column.meaning;
    }

    /**
     * Gets a column's mime type
     * @param columnName
     * @return
     */
    public String getColumnMimeType(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return null;
        }
        return column.mimeType;
    }

    /**
     * Return true if the app should show this column in queries etc.
     *
     * @param columnName
     * @param hasValue - If true, the column has a value in one or more of the queried tables. This is important if the column is configured to be displayed only when there is a value in the queried tables.
     * @return
     */
    public boolean isColumnDisplayable(String columnName, boolean hasValue) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            // An unknown column is shown only when no column info was loaded at all. Once any info
            // exists, unlisted columns are hidden.
            return dataColumns.isEmpty(); // If there's no column info, show all allowed columns
        }

        if (column.displayable == 0) {
            return false; // 0 = don't show it
        } else if (column.displayable == 1) {
            return true; // 1 = always show it
        } else if (column.displayable == 2) {
            return hasValue; // 2 = only show it when there is a value
        }
        // Default for other values is true
        return true;

    }

    /**
     * Return true if the app is configured to show this column as editable in attribute editors
     *
     * @param columnName
     * @return
     */
    public boolean isColumnEditable(String columnName) {
        DataColumn column = dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            return false; // If there's no column info, it's not editable
        }

        // editable defaults to 1, so rows whose editable value is null stay editable.
        return column.editable == 1; // 1 = editable, everything else is not
    }

    public boolean hasColumnInfo(String columnName) {
        return dataColumns.containsKey(columnName.toLowerCase());
    }

    /**
     * Get a map of all of the constant values (ie, meanings enclosed in single quotes) plus generated
     * identifier and modification date values
     *
     * @return
     */
    public Map<String, String> getAllConstantValues() {
        Map<String, String> constantVals = new HashMap<String, String>();
        for (DataColumn column : dataColumns.values()) {
            // A meaning wrapped in single quotes is a constant. The greedy regex strips only the
            // outer pair, so 'a'b' gives a'b. A meaning of a lone ' passes the check but stays '.
            if (column.meaning != null && column.meaning.startsWith("'") && column.meaning.endsWith("'")) {
                String val = column.meaning.replaceAll("'(.*)'", "$1");
                // A fresh UUID is made on every call. For example, 'ID-%UUID%' becomes ID-
                // followed by the random UUID.
                if (val.contains("%UUID%")) {
                    val = val.replace("%UUID%", UUID.randomUUID().toString());
                }
                constantVals.put(column.columnName, val);
            }
        }
        // Puts below run after the constants loop and overwrite any constant for the same column.
        // Order is GlobalID, then EDIT_GUID, then date_modified.
        String globalIdCol = getColumnWithMeaning("GlobalID");
        if (globalIdCol != null) {
            // Value is a braced UUID, for example {0f8fad5b-d9cb-469f-a165-70867728950e}.
            constantVals.put(globalIdCol, "{" + UUID.randomUUID().toString() + "}");
        }
        // hasColumnInfo ignores case, but the key is always the literal "EDIT_GUID".
        if (hasColumnInfo("EDIT_GUID")) {
            constantVals.put("EDIT_GUID", "{" + UUID.randomUUID().toString() + "}");
        }

        Set<String> dateModifiedColumns = getColumnsWithMeaning("date_modified");
        if (dateModifiedColumns != null && !dateModifiedColumns.isEmpty()) {
            // One timestamp is shared by all date_modified columns.
            String dateModified = DateUtils.getIsoDateString(new Date());
            for (String col: dateModifiedColumns) {
                constantVals.put(col, dateModified);
            }
        }

        return constantVals;
    }

    /**
     * Check if the column constraint is of a particular type
     *
     * @param constraintName
     * @param type
     * @return true if constraint is of a specified type, false otherwise
     */
    public boolean isConstraintType(String constraintName, ColumnConstraintType type) {
        // Constraint names are matched with exact case.
        if (constraints.containsKey(constraintName)) {
            // Only the first row stored under the name is checked for its type.
            GeoPackageDataColumnConstraint constraint = constraints.get(constraintName).iterator().next();
            return type.equals(constraint.getConstraintType());
        } else {
            return false;
        }
    }

    public enum ColumnConstraintType {
        RANGE, ENUM, GLOB, CSLT_STRING_LENGTH
    }

    /**
     * Non-static inner class. equals and hashCode include the outer instance, so the same column
     * from two instances is not equal.
     */
    public class DataColumn {
        private String columnName;
        private String name;
        private String title;
        private String description;
        private String tableName;
        private String mimeType;
        private String meaning;
        /**
         * 0 = never, 1 = always, 2 = only when there's a value. Other values are treated as shown.
         */
        private int displayable = 1; // Default - always display
        //2 = only when there's a value
        private int editable = 1; // Default - always editable.
        private String constraintName;

        private DataColumn(String columnName) {
            this.columnName = columnName;
        }

        @ScriptCallable
        public String getTitle() {
            return title;
        }

        @ScriptCallable
        public String getColumnName() {
            return columnName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result
                    + ((columnName == null) ? 0 : columnName.hashCode());
            result = prime * result
                    + ((tableName == null) ? 0 : tableName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            DataColumn other = (DataColumn) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (columnName == null) {
                if (other.columnName != null) {
                    return false;
                }
            } else if (!columnName.equals(other.columnName)) {
                return false;
            }
            if (tableName == null) {
                if (other.tableName != null) {
                    return false;
                }
            } else if (!tableName.equals(other.tableName)) {
                return false;
            }
            return true;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        private GeoPackageDataColumns getOuterType() {
            return GeoPackageDataColumns.this;
        }

        public String getConstraintName() {
            return constraintName;
        }

        public void setConstraintName(String constraintName) {
            this.constraintName = constraintName;
        }
    }

    public String getColumnValueDecoded(String constraintName, String value) {
        List<GeoPackageDataColumnConstraint> enumConstraints = constraints.get(constraintName);
        if (enumConstraints == null) {
            return value;
        }
        for (GeoPackageDataColumnConstraint enumConstraint : enumConstraints) {
            // Matches enum values ignoring case and returns the description. The description is
            // null when the constraints table has no description column.
            if (enumConstraint.getValue().equalsIgnoreCase(value)) {
                return enumConstraint.getDescription();
            }
        }
        return value;
    }

    // Hoping its a constraint of Type Range here, may not need to validate it!
    public GeoPackageDataColumnConstraint getColumnConstraintWithName(String key) {
        // Column key is lower-cased like all dataColumns lookups.
        if (key != null && dataColumns.containsKey(key.toLowerCase()) && dataColumns.get(key.toLowerCase()).constraintName != null) {
            List<GeoPackageDataColumnConstraint> columnConstraints = constraints.get(dataColumns.get(key.toLowerCase()).getConstraintName());
            // Returns only the first row stored for the constraint.
            return columnConstraints == null ? null : columnConstraints.get(0);
        } else {
            return null;
        }
    }
}
