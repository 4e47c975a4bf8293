package net.dorroria.ccps.openapi.ogc.coverage.json.range;

import org.json.JSONObject;

/**
 * Members shared by the CoverageJSON range kinds: the value data type.
 */
public abstract class AbstractRange implements Range {
    protected String dataType;

    protected void parse(JSONObject jsonObject) {
        dataType = jsonObject.optString("dataType");
    }
}
