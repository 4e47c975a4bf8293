/*
 * Carries one metadata reference row: its scope, the target table, column and row id, a timestamp
 * kept as text, and the ids of the metadata record and its parent. Fields are set one by one after
 * the no-argument constructor, and only scope, table name and file id have getters.
 */
package net.dorroria.ccps.geopackage.metadata;

/**
 * A gpkg_metadata_reference row.
 */
public class GeoPackageMetadataReference {

    private String referenceScope;
    private String tableName;
    private String columnName;
    /**
     * Row, file and parent ids are primitives and stay 0 when never set.
     */
    private long rowId;
    private String timestamp;
    private long fileId;
    private long parentId;

    public GeoPackageMetadataReference() {
    }

    public String getReferenceScope() {
        return referenceScope;
    }

    public void setReferenceScope(String referenceScope) {
        this.referenceScope = referenceScope;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

}
