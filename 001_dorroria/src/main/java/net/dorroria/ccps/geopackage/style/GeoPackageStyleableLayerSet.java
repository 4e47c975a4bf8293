/*
 * Plain holder for a named, described set whose tableToStyle map pairs string keys with string
 * values.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.Map;

public class GeoPackageStyleableLayerSet {

    private String name;
    private String description;

    /**
     * Null until set; the setter stores the caller's map itself, so later changes to that map show
     * through the getter.
     */
    private Map<String,String> tableToStyle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getTableToStyle() {
        return tableToStyle;
    }

    public void setTableToStyle(Map<String, String> tableToStyle) {
        this.tableToStyle = tableToStyle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
