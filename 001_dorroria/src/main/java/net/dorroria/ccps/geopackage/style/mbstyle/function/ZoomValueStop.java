/*
 * Holds one stop whose input pairs a zoom with a value, read from a two-element JSON array such as
 * [{"zoom":5,"value":10},"red"], which gives zoom 5.0, input 10.0 and output "red". A length other
 * than two throws MapBoxStyleException. A first element that is not an object, or that lacks
 * either key, makes the org.json getters throw JSONException instead.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.function;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for holding Stop parsing for ZoomValueStop types in the MapBox Style specification
 */
public class ZoomValueStop implements MapBoxFunctionStop {

    private Double zoom;
    private Double stopInput;
    private Object stopOutput;

    public ZoomValueStop(JSONArray stop) throws MapBoxStyleException {
        parse(stop);
    }

    private void parse(JSONArray stop) throws MapBoxStyleException {
        if (stop.length() != 2) {
            throw new MapBoxStyleException("Invalid zoom stop array : " + stop.toString());
        } else {
            JSONObject zoomStop = stop.getJSONObject(0);
            zoom = Double.valueOf(zoomStop.get("zoom").toString());
            stopInput = Double.valueOf(zoomStop.get("value").toString());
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

    public Double getZoom() {
        return zoom;
    }

    public void setZoom(Double zoom) {
        this.zoom = zoom;
    }
}
