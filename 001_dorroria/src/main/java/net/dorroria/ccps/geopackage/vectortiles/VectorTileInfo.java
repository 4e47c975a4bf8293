package net.dorroria.ccps.geopackage.vectortiles;

import java.util.List;

/**
 * Holds a layer with its field list. Both are stored as given, so later changes to the list passed
 * in show through here.
 */
public class VectorTileInfo {

    private VectorTileLayer vtLayer;
    private List<VectorTileField> fields;

    /**
     * @param vtLayer
     * @param fields
     */
    public VectorTileInfo(VectorTileLayer vtLayer, List<VectorTileField> fields) {
        this.vtLayer = vtLayer;
        this.fields = fields;
    }

    /**
     * @return the vtLayer
     */
    public VectorTileLayer getVtLayer() {
        return vtLayer;
    }

    /**
     * @param vtLayer the vtLayer to set
     */
    public void setVtLayer(VectorTileLayer vtLayer) {
        this.vtLayer = vtLayer;
    }

    /**
     * @return the fields
     */
    public List<VectorTileField> getFields() {
        return fields;
    }

    /**
     * @param fields the fields to set
     */
    public void setFields(List<VectorTileField> fields) {
        this.fields = fields;
    }

}
