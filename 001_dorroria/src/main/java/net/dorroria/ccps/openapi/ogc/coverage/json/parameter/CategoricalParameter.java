/*
 * Parameter subtype Coverage builds for any parameter object without a unit key.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import org.json.JSONObject;

public class CategoricalParameter extends AbstractParameter {
    public CategoricalParameter(JSONObject json) {

    }
}
