/*
 * Holds one stylesheet reference: an id fixed at construction, the stylesheet id, and the table,
 * layer, title and description it applies to. The one-argument constructor leaves the stylesheet
 * id at 0 until setStylesheetId is called; the stylesheet id is the only field with a getter.
 */
package net.dorroria.ccps.geopackage.style;

/**
 * A stylesheet reference (gpkgext_stylesheet_references) of a vector tile layer.
 */
public class GeoPackageStyleReference {

    private int id;
    private int stylesheetId;
    private String tableName;
    private String layerName;
    private String title;
    private String description;

    public GeoPackageStyleReference(int id) {
        this.id = id;
    }

    public GeoPackageStyleReference(int id, int stylesheetId) {
        this.id = id;
        this.stylesheetId = stylesheetId;
    }

    public int getStylesheetId() {
        return stylesheetId;
    }

    public void setStylesheetId(int stylesheetId) {
        this.stylesheetId = stylesheetId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
