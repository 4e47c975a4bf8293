/*
 * Holds one vector tile layers row: table name, layer name, description, zoom range, attribute
 * table and style set id. It also holds the layer's lists of style references and style
 * annotations. Table name and name are fixed at construction. Every other field starts unset,
 * which is null or 0 for the two zoom limits, and is filled by its setter.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import java.util.List;
import net.dorroria.ccps.geopackage.style.GeoPackageStyle;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleReference;

/**
 * A gpkgext_vt_layers row with its style references and style annotations.
 */
public class VectorTileLayer {

    /**
     * Boxed so it can be null, which it is until setId is called.
     */
    private Integer id;
    private String tableName;
    private String name;
    private String description;
    /**
     * Both zoom limits start at 0, and the setters store whatever value they are given.
     */
    private int minZoom;
    private int maxZoom;
    private String attributeTableName;
    private String styleSetID;
    /**
     * Both lists are stored as passed, not copied, and stay null until set, so readers must handle
     * null.
     */
    private List<GeoPackageStyleReference> references;
    private List<GeoPackageStyle> semanticAnnotations;

    public VectorTileLayer(String tableName, String name) {
        this.tableName = tableName;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String getAttributeTableName() {
        return attributeTableName;
    }

    public void setAttributeTableName(String attributeTableName) {
        this.attributeTableName = attributeTableName;
    }

    public String getStyleSetID() {
        return styleSetID;
    }

    public void setStyleSetID(String styleSetID) {
        this.styleSetID = styleSetID;
    }

    public List<GeoPackageStyleReference> getReferences() {
        return references;
    }

    public void setReferences(List<GeoPackageStyleReference> references) {
        this.references = references;
    }

    public List<GeoPackageStyle> getSemanticAnnotations() {
        return semanticAnnotations;
    }

    public void setSemanticAnnotations(List<GeoPackageStyle> semanticAnnotations) {
        this.semanticAnnotations = semanticAnnotations;
    }

}
