/*
 * Declares the contract for filter-like objects that can also populate themselves from a JSON
 * object describing a property function.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.function;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.MapBoxFilter;

import org.json.JSONObject;

/**
 * Parses and evaluates property function expressions
 */
public interface MapBoxFunction extends MapBoxFilter {

    void parse(JSONObject functionObj) throws MapBoxStyleException;

}
