package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

/**
 * Unit of measure of a range field, given by its (UCUM) code.
 */
public class UOM {
    private String type;
    private String code;

    public UOM(JSONObject json) {
        type = json.optString("type");
        code = json.optString("code", null);
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
