/*
 * Reads a regular grid axis from its JSON object into fields that only the constructor sets and
 * the getters return. A missing axisLabel gives an empty string, and any other missing member
 * gives null.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

/**
 * CIS 1.1 grid axis with evenly spaced points from lowerBound to upperBound. Bounds are numbers or,
 * for time axes, text.
 */
public class RegularAxis implements GridAxis {
    private String axisLabel;
    private Object lowerBound;
    private Object upperBound;
    private String uomLabel;
    private Double resolution;

    public RegularAxis(JSONObject json) {
        axisLabel = json.optString("axisLabel");
        // opt keeps the JSON type, so a bound is a Number for numeric axes and a String for time
        // axes, and null when absent.
        lowerBound = json.opt("lowerBound");
        upperBound = json.opt("upperBound");
        uomLabel = json.optString("uomLabel", null);
        // has is checked first so a missing resolution stays null rather than becoming NaN. A
        // present but non-numeric value still yields NaN from optDouble.
        resolution = json.has("resolution") ? json.optDouble("resolution") : null;
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public Object getLowerBound() {
        return lowerBound;
    }

    public Object getUpperBound() {
        return upperBound;
    }

    public String getUomLabel() {
        return uomLabel;
    }

    public Double getResolution() {
        return resolution;
    }
}
