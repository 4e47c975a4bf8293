/*
 * Looks up one key either in the feature's own attributes or in a lookup object taken from the
 * third array element, which is a JSON object literal or a nested expression built by the style
 * parser. A nested expression is evaluated on each call for the current zoom and feature before
 * the key is read. For example, ["get", "name", {"name": "A"}] yields "A", while ["get", "name"]
 * yields feature.getData("name").
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup;

import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves a property value from the current feature's attributes, or from
 * a previously specified lookup object. Returns null if the property is not found.
 */
public class GetExpression extends AbstractMapBoxExpression {

    private String key;
    private Object evaluationObject;

    /**
     * Builds an expression for the key alone. No lookup object is set and the key is not added to
     * the referenced attributes, so evaluation always reads the feature's data.
     */
    public GetExpression(String key) {
        this.key = key;
    }

    /**
     * Create a Get Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public GetExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        if (evaluationObject != null) {
            Object lookupObject = evaluationObject;
            if (lookupObject instanceof VectorStyleExpression) {
                VectorStyleExpression styleExpression = (VectorStyleExpression) lookupObject;
                lookupObject = styleExpression.evaluate(zoomLevel, feature);
            }
            if (lookupObject instanceof Map) {
                Map<?, ?> map = (Map<?,?>) lookupObject;
                return map.get(key);
            } else if (lookupObject instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) lookupObject;
                // The has check is needed because org.json's get throws on a missing key, so a
                // missing key gives null here instead.
                if (jsonObject.has(key)) {
                    return jsonObject.get(key);
                } else {
                    return null;
                }
            }
            // A nested expression that yields null or any other type makes the lookup give null
            // rather than fall back to the feature.
            return null;
        } else {
            return feature.getData(key);
        }
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        if (expressionArray.length() >= 2) {
            key = expressionArray.getString(1);
            getReferencedAttributes().add(key);

            if (expressionArray.length() >= 3) {
                Object lookup = expressionArray.get(2);
                if (lookup instanceof JSONObject) {
                    evaluationObject = (JSONObject) lookup;
                } else if (lookup instanceof JSONArray) {
                    // If the nested array cannot be built into an expression, the error is
                    // swallowed and evaluationObject stays null, so evaluate reads the key from
                    // the feature instead.
                    try {
                        evaluationObject = MapBoxStyleParser.getExpression((JSONArray) lookup);
                    } catch (Exception e) {
                        // Failed to create an expression.
                    }
                }
            }
        } else {
            throw new MapBoxStyleException("Get Expression does not have the required inputs.");
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

}
