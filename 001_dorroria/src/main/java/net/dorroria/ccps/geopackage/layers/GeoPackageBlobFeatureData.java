package net.dorroria.ccps.geopackage.layers;

/**
 * Points to a BLOB (media) cell of a related table row instead of holding a value: the GeoPackage
 * path, table, id column and id locate the row, the data column the cell.
 */
public class GeoPackageBlobFeatureData extends GeoPackageFeatureData {

    private final String dataColumn;
    private final String gpkgPath;
    private final String tableName;
    private final String idColumn;
    private final String id;

    public GeoPackageBlobFeatureData(String dataColumn, String gpkgPath, String tableName, String idColumn, String id, String name) {
        super(name, null);
        this.dataColumn = dataColumn;
        this.gpkgPath = gpkgPath;
        this.tableName = tableName;
        this.idColumn = idColumn;
        this.id = id;
        this.displayable = false;
        this.editable = false;
    }

    public String getDataColumn() {
        return dataColumn;
    }

    public String getGpkgPath() {
        return gpkgPath;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getId() {
        return id;
    }
}
