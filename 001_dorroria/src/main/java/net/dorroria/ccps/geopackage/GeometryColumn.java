/*
 * Immutable record of one geometry column: the table and column it lives in, the name of its
 * geometry type and the numeric id of its spatial reference system.
 */
package net.dorroria.ccps.geopackage;

public class GeometryColumn {
    private String tableName;
    private String columnName;
    private String geometryType;
    private int srsId;

    public GeometryColumn(String tableName, String columnName, String geometryType, int srsId) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.geometryType = geometryType;
        this.srsId = srsId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public int getSrsId() {
        return srsId;
    }

}
