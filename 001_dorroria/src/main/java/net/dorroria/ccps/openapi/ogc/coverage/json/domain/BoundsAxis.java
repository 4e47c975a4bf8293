/*
 * Axis kind Domain selects when an axis object has neither start nor dataType.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

import org.json.JSONObject;

public class BoundsAxis implements Axis {
    public BoundsAxis(JSONObject json) {

    }
}
