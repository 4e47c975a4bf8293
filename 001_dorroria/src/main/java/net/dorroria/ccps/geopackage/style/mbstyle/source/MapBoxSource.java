/*
 * Common contract: each source fills its own fields from one JSON object.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.source;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONObject;

public interface MapBoxSource {

    public void parse(JSONObject source) throws MapBoxStyleException;

}
