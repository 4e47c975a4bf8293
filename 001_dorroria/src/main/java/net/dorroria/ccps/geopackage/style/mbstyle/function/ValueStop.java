/*
 * Holds one stop read from a two-element JSON array: the first element becomes a numeric input
 * through its string form, and the second is kept as the raw output. An array of any other length
 * makes the constructor throw MapBoxStyleException, so a ValueStop is never built with unparsed
 * fields.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.function;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;

/**
 * Utility for holding Stop parsing for ValueStop types in the MapBox Style specification
 */
public class ValueStop implements MapBoxFunctionStop {

    private Double stopInput;
    private Object stopOutput;

    public ValueStop(JSONArray stop) throws MapBoxStyleException {
        parse(stop);
    }

    private void parse(JSONArray stop) throws MapBoxStyleException {
        if (stop.length() != 2) {
            throw new MapBoxStyleException("Invalid stop array : " + stop.toString());
        } else {
            stopInput = Double.valueOf(stop.get(0).toString());
            stopOutput = stop.get(1);
        }
    }

    public Double getStopInput() {
        return stopInput;
    }

    public void setStopInput(Double stopInput) {
        this.stopInput = stopInput;
    }

    public Object getStopOutput() {
        return stopOutput;
    }

    public void setStopOutput(Object stopOutput) {
        this.stopOutput = stopOutput;
    }
}
