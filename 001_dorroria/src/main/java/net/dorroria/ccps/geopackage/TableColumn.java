package net.dorroria.ccps.geopackage;

/**
 * One column of a table as reported by {@code PRAGMA table_info}, with its optional foreign key.
 */
public class TableColumn {

    private final String columnName;
    private final String dataType;
    private final boolean primaryKey;
    private final boolean hasFeatureUUID;
    private ForeignKey foreignKey;

    public TableColumn(String columnName, String dataType, boolean primaryKey, boolean hasFeatureUUID) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.primaryKey = primaryKey;
        this.hasFeatureUUID = hasFeatureUUID;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean hasFeatureUUID() {
        return hasFeatureUUID;
    }

    public boolean hasForeignKey() {
        return foreignKey != null;
    }

    public ForeignKey getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String table, String column) {
        this.foreignKey = new ForeignKey(table, column);
    }

    /**
     * The table and column a foreign key column refers to.
     */
    public static class ForeignKey {
        private final String table;
        private final String column;

        public ForeignKey(String table, String column) {
            this.table = table;
            this.column = column;
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }
    }
}
