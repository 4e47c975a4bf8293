package net.dorroria.ccps.geopackage;

import java.util.Objects;

/**
 * What a view (gpkgext_view) or TOC group shows of a table: the rows whose column holds the value,
 * or, for a group, the rows its filter definition selects. An empty column means the whole table.
 */
public class GeoPackageViewRelation {

    private final Long viewId;
    private final String table;
    private final String column;
    private final String value;
    private final String definition;

    public GeoPackageViewRelation(Long viewId, String table, String column, String value) {
        this.viewId = viewId;
        this.table = table;
        this.column = column;
        this.value = value;
        this.definition = null;
    }

    public GeoPackageViewRelation(int groupId, String table, String definition) {
        this.viewId = (long) groupId;
        this.table = table;
        this.column = null;
        this.value = null;
        this.definition = definition;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GeoPackageViewRelation other = (GeoPackageViewRelation) o;
        return Objects.equals(viewId, other.viewId) && Objects.equals(table, other.table) && Objects.equals(column, other.column)
                && Objects.equals(value, other.value) && Objects.equals(definition, other.definition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId, table, column, value, definition);
    }
}
