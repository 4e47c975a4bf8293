/*
 * Holds the data type string read from the "dataType" key of an encoding object, empty when the
 * key is missing.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

public class EncodingInfo {

    private String dataType;

    public EncodingInfo(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        this.dataType = json.optString("dataType");
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
