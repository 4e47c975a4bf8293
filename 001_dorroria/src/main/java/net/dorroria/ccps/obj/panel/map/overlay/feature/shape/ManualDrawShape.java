/*
 * Holds the geometry type of a hand-drawn shape under the geomType key; the no-argument
 * constructor leaves it null until populateFromJsonObject fills it.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.shape;

import org.json.JSONObject;

public class ManualDrawShape implements FeatureShape {
    private String geometryType;

    public ManualDrawShape() {
    }

    public ManualDrawShape(String geometryType) {
        this.geometryType = geometryType;
    }

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put("geomType", geometryType);
        return obj;
    }

    public void populateFromJsonObject(JSONObject obj) {
        // getString throws if geomType is absent.
        geometryType = obj.getString("geomType");
    }

    public String getGeometryType() {
        return geometryType;
    }
}
