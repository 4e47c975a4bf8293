/*
 * Measures the length of its single input: a literal string, a literal array, or the result of a
 * nested expression evaluated for the current zoom and feature. Strings give String.length(), JSON
 * arrays and collections give their element count, and anything else gives 0. For example,
 * ["length", "abc"] gives 3, and a number input gives 0.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup;

import java.util.Collection;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 *  Gets the length of an array or string.
 */
public class LengthExpression extends AbstractMapBoxExpression {

    /**
     * Holds either the literal input or, after parse, the nested expression that produces it.
     */
    private Object value;

    /**
     * Create a Length Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public LengthExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Integer evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        Object evaluatedValue = value;
        if (evaluatedValue instanceof VectorStyleExpression) {
            VectorStyleExpression styleExpression = (VectorStyleExpression) evaluatedValue;
            evaluatedValue = styleExpression.evaluate(zoomLevel, feature);
        }

        if (evaluatedValue instanceof String) {
            String string = (String) evaluatedValue;
            return string.length();
        } else if (evaluatedValue instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) evaluatedValue;
            return jsonArray.length();
        } else if (evaluatedValue instanceof Collection) {
            Collection<?> list = (Collection<?>) evaluatedValue;
            return list.size();
        }
        // Null, numbers, maps and JSON objects all fall through to 0.
        return 0;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        if (expressionArray.length() >= 2) {
            value = expressionArray.get(1);

            if (value instanceof JSONArray) {
                // An array input is first tried as a nested expression. If building it throws,
                // value keeps the raw JSONArray and evaluate returns that array's element count
                // instead.
                try {
                    value = MapBoxStyleParser.getExpression((JSONArray) value);
                } catch (Exception e) {
                    // Failed to create an expression.
                }
            }
        } else {
            throw new MapBoxStyleException("Length Expression does not have the required inputs.");
        }
    }

}
