package net.dorroria.ccps.geopackage.vectortiles;

/**
 * A gpkgext_vt_fields row: one attribute of a vector tile layer.
 */
public class VectorTileField {

    private String layerName;
    private String tableName;
    private String name;
    private String type;

    public VectorTileField(String layerName, String tableName, String name, String type) {
        this.layerName = layerName;
        this.tableName = tableName;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

}
