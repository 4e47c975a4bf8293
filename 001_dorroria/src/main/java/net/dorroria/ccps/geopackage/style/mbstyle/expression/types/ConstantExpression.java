/*
 * Holds a fixed value given at construction and returns it for any zoom level and feature. A JSON
 * array is converted once through JSONConverter, and any other value, including null, is kept as
 * given. parse is empty, so the constructor is the only place the value is set.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.types;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;

/**
 * MapBox Style expression definitions
 */
public class ConstantExpression extends AbstractMapBoxExpression {
    private Object value;

    public ConstantExpression(Object constant) throws MapBoxStyleException {
        if (constant != null && constant instanceof JSONArray) {
            // The conversion happens here, once, so evaluate never repeats it.
            this.value = JSONConverter.convert((JSONArray) constant);
        } else {
            this.value = constant;
        }
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // Returns the stored reference itself, so every caller receives the same object.
        return this.value;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }

    @Override
    public String getOperation() {
        return "constant";
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
