package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import org.json.JSONObject;

/**
 * A unit symbol with the scheme that defines it (for example UCUM).
 */
public class Symbol {
    private String value;
    private String type;

    public Symbol(JSONObject json) {
        value = json.optString("value", null);
        type = json.optString("type", null);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
