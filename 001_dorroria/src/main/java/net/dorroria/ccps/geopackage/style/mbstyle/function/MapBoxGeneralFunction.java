/*
 * Reads a property function definition from a JSON object into plain fields and a list of stops,
 * while also meeting the filter contract inherited through MapBoxFunction. The constructor passes
 * the object straight to parse. parse copies each key that is present and leaves absent ones at
 * their field defaults, so base stays 1.0 and the other fields stay null when missing. Each entry
 * of the stops array becomes either a ZoomValueStop or a ValueStop, chosen by the type of its
 * first element. The getters and setters expose the parsed state directly.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start to add handling of MapBox's "functions" for evaluating layout and paint
 * parameters.
 */
public class MapBoxGeneralFunction implements MapBoxFunction {

    /**
     * Filled in input order by parse; a second parse call appends to the existing stops rather
     * than replacing them.
     */
    private List<MapBoxFunctionStop> stops = new ArrayList<>();
    private String property;
    private double base = 1.0D;
    private MapBoxFunctionType type;
    private Object defaultFallback;
    private MapBoxColorSpace colorSpace;

    public MapBoxGeneralFunction(JSONObject functionObj) throws MapBoxStyleException {
        parse(functionObj);
    }

    @Override
    public void parse(JSONObject functionObj) throws MapBoxStyleException {
        if (functionObj.has("property")) {
            property = functionObj.getString("property");
        }
        if (functionObj.has("base")) {
            // Converted through its string form, so a JSON number 2 or a string "2" both yield
            // 2.0; non-numeric text throws NumberFormatException.
            base = Double.valueOf(functionObj.get("base").toString());
        }
        if (functionObj.has("type")) {
            // valueOf needs the exact constant name, so "exponential" maps but "Exponential"
            // throws IllegalArgumentException out of parse.
            type = MapBoxFunctionType.valueOf(functionObj.getString("type"));
        }
        if (functionObj.has("default")) {
            // Kept as the raw JSON value, which may be a number, string, array or object.
            defaultFallback = functionObj.get("default");
        }
        if (functionObj.has("colorSpace")) {
            colorSpace = MapBoxColorSpace.valueOf(functionObj.getString("colorSpace"));
        }
        if (functionObj.has("stops")) {
            JSONArray stopArrays = functionObj.getJSONArray("stops");
            for (int i = 0; i < stopArrays.length(); i++) {
                // Each stop must itself be an array; getJSONArray throws JSONException otherwise.
                JSONArray stop = stopArrays.getJSONArray(i);
                Object stopValue = stop.get(0);
                // Zoom-and-value stops start with an object, plain stops with a value
                if (stopValue instanceof JSONObject) {
                    stops.add(new ZoomValueStop(stop));
                } else {
                    stops.add(new ValueStop(stop));
                }
            }
        }
    }

    public List<MapBoxFunctionStop> getStops() {
        return stops;
    }

    public void setStops(List<MapBoxFunctionStop> stops) {
        this.stops = stops;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public MapBoxFunctionType getType() {
        return type;
    }

    public void setType(MapBoxFunctionType type) {
        this.type = type;
    }

    public Object getDefaultFallback() {
        return defaultFallback;
    }

    public void setDefaultFallback(Object defaultFallback) {
        this.defaultFallback = defaultFallback;
    }

    public MapBoxColorSpace getColorSpace() {
        return colorSpace;
    }

    public void setColorSpace(MapBoxColorSpace colorSpace) {
        this.colorSpace = colorSpace;
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        return null;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {

    }

    @Override
    public Collection<? extends String> getReferencedAttributes() {
        return null;
    }

    @Override
    public String getOperation() {
        return null;
    }

    @Override
    public String getSQL() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
