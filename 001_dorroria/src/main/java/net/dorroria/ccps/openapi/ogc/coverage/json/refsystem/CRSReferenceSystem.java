/*
 * Reads a coordinate reference system entry from JSON, keeping its kind as a Type constant and its
 * identifier string.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.refsystem;

import org.json.JSONObject;

public class CRSReferenceSystem implements ReferenceSystem {
    private Type type;
    private String id;

    public CRSReferenceSystem(JSONObject jsonObject) {
        parse(jsonObject);
    }

    private void parse(JSONObject jsonObject) {
        // The "type" text must spell a Type constant exactly, such as "ProjectedCRS". Any other
        // text makes valueOf throw IllegalArgumentException.
        type = Type.valueOf(jsonObject.optString("type"));
        id = jsonObject.optString("id");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
