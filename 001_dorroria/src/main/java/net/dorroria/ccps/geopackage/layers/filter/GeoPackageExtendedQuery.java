/*
 * Pairs an SQL WHERE text with the set of column names it uses. Both are stored as passed, with no
 * parsing and no check that the set matches the text; the no-argument constructor leaves both
 * null.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Set;

/**
 * A WHERE clause together with the columns it refers to.
 */
public class GeoPackageExtendedQuery {

    private String where;
    private Set<String> columns;

    public GeoPackageExtendedQuery() {
    }

    public GeoPackageExtendedQuery(String where, Set<String> columns) {
        this.where = where;
        this.columns = columns;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

}
