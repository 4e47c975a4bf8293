/*
 * Reads an axis label and integer lower and upper bounds from a JSON object.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

/**
 * CIS 1.1 grid axis of integer cell indices from lowerBound to upperBound.
 */
public class IndexAxis implements GridAxis {
    private String axisLabel;
    private int lowerBound;
    private int upperBound;

    public IndexAxis(JSONObject json) {
        axisLabel = json.optString("axisLabel");
        // optInt gives 0 for a bound that is missing or cannot be read as a number, so an axis
        // without bounds reads as 0 to 0.
        lowerBound = json.optInt("lowerBound");
        upperBound = json.optInt("upperBound");
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }
}
