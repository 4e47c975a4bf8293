/*
 * Answers whether a key exists, either in the feature's attributes or in a lookup object taken
 * from the third array element, which may be a JSON object literal or a nested expression built by
 * the style parser. A nested expression is evaluated on each call with the current zoom and
 * feature, and its result is tested as a map key, a collection member or a JSON object key. For
 * example, ["has", "a", {"a": 1}] gives true, while ["has", "a"] asks feature.hasData("a").
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup;

import java.util.Collection;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns true if the input object has a property name the input string.
 * Otherwise, false.
 */
public class HasExpression extends AbstractMapBoxExpression {

    private String key;
    private Object evaluationObject;

    /**
     * Create a Has Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public HasExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Boolean evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        if (evaluationObject != null) {
            Object lookupObject = evaluationObject;
            if (lookupObject instanceof VectorStyleExpression) {
                VectorStyleExpression styleExpression = (VectorStyleExpression) lookupObject;
                lookupObject = styleExpression.evaluate(zoomLevel, feature);
            }
            if (lookupObject instanceof Map) {
                Map<?, ?> map = (Map<?,?>) lookupObject;
                return map.containsKey(key);
            } else if (lookupObject instanceof Collection) {
                Collection<?> collection = (Collection<?>) lookupObject;
                // For collections the key is tested as an element, so a nested expression yielding
                // ["a", "b"] makes "a" count as present.
                return collection.contains(key);
            } else if (lookupObject instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) lookupObject;
                return jsonObject.has(key);
            }
            // A null result and any other type, such as a string or number, give false rather than
            // reading the feature.
            return Boolean.FALSE;
        } else {
            return feature.hasData(key);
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
                    // A failed build leaves evaluationObject null, so evaluate falls back to
                    // feature.hasData for the key.
                    try {
                        evaluationObject = MapBoxStyleParser.getExpression((JSONArray) lookup);
                    } catch (Exception e) {
                        // Failed to create an expression.
                    }
                }
            }
        } else {
            throw new MapBoxStyleException("Has Expression does not have the required inputs.");
        }
    }

}
