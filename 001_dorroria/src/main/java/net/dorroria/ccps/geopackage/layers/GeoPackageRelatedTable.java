/*
 * Describes one link from a primary table to many records in a foreign table, optionally through a
 * mapping table, and keeps the foreign table's column metadata with it. The constructor loads that
 * metadata once from the open database. Later setters only change stored values, so changing the
 * foreign table does not reload the columns unless setDataColumns is also called.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;

/**
 * There are many (one-to-many) records for each feature in the foreign table.
 */
public class  GeoPackageRelatedTable {
    private String primaryTable;
    private String primaryColumn;
    private String foreignTable;
    private String foreignColumn;
    private String mappingTableName;
    private String relationName = "Related Data";
    /**
     * Stays false when the foreign column comes through the constructor; only setForeignColumn or
     * setConstantValue change it.
     */
    private boolean isConstantValue = false;

    //The identity of each column is mapped to its data.
    private GeoPackageDataColumns dataColumns;


    public GeoPackageRelatedTable(String primaryTable, String primaryColumn, String foreignTable, String foreignColumn, SQLiteDatabase gpkgDb) {
        this.primaryTable = primaryTable;
        this.primaryColumn = primaryColumn;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;

        // Column metadata is read for the foreign table, not the primary one, using the connection
        // passed in.
        this.dataColumns = new GeoPackageDataColumns(gpkgDb, foreignTable);
    }


    public String getPrimaryTable() {
        return primaryTable;
    }

    public void setPrimaryTable(String primaryTable) {
        this.primaryTable = primaryTable;
    }

    public String getPrimaryColumn() {
        return primaryColumn;
    }

    public void setPrimaryColumn(String primaryColumn) {
        this.primaryColumn = primaryColumn;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(String foreignTable) {
        this.foreignTable = foreignTable;
    }

    public String getForeignColumn() {
        return foreignColumn;
    }

    public GeoPackageDataColumns getDataColumns() {
        return dataColumns;
    }

    public void setDataColumns(GeoPackageDataColumns dataColumns) {
        this.dataColumns = dataColumns;
    }



    @ScriptCallable
    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public boolean isConstantValue() {
        return isConstantValue;
    }

    public void setConstantValue(boolean isConstantValue) {
        this.isConstantValue = isConstantValue;
    }

    /**
     * A value wrapped in single quotes, such as 'photo', counts as a constant: the flag becomes
     * true and the stored column is photo, with every quote removed. An unquoted name such as
     * photo_id sets the flag back to false.
     */
    public void setForeignColumn(String foreignColumn) {
        this.isConstantValue = foreignColumn.matches("'.*?'");
        this.foreignColumn = foreignColumn.replace("'","");
    }

    public String getMappingTableName() {
        return mappingTableName;
    }

    public void setMappingTableName(String mappingTableName) {
        this.mappingTableName = mappingTableName;
    }

    /**
     * True only for a non-null, non-empty name; an empty string counts as no mapping table.
     */
    public boolean hasMappingTable () {
        return ((getMappingTableName() != null) && (getMappingTableName().length() > 0));
    }
}
