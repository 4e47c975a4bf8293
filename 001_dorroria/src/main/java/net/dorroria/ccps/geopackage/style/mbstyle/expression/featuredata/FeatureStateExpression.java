package net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * The feature-state operator is used to retrieve a value previously set
 * through the feature-state definition of the maplibregl-gl-js API. This
 * implementation returns the value immediately, not via promise.
 */
public class FeatureStateExpression extends AbstractMapBoxExpression {

    private String key;

    /**
     * Create a Feature State Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public FeatureStateExpression(JSONArray expression) throws MapBoxStyleException {
        // Parsing happens in the constructor, so a malformed array fails at construction time, not
        // at evaluation.
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        // The value comes from the feature's style at evaluation time, so the feature must have a
        // style; zoomLevel is not used.
        return feature.getStyle().getValueOf(key);
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        if (expressionArray.length() >= 2) {
            // A JSON null second element gives an empty key instead of an error; extra elements
            // are ignored.
            key = expressionArray.optString(1, "");
        } else {
            throw new MapBoxStyleException("Expression Feature State does not have the required inputs.");
        }
    }

    @Override
    public String getOperation() {
        return "featurestate";
    }

}
