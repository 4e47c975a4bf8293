/*
 * Implements "in". parse builds one expression for the input at index 1 and one for the values at
 * index 2. evaluate evaluates both against the zoom level and feature and returns
 * ObjectComparer.compareObjects applied to the input value and the values result.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.decision;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.ObjectComparer;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * [ "in", <input>, <value> ]
 * <p>
 * "in", <input: const?>, <array: array> ]
 */
public class InExpression extends AbstractMapBoxExpression {

    /**
     * Expression producing the value being looked for.
     */
    private VectorStyleExpression inExpression;
    /**
     * Expression producing the value or collection searched in.
     */
    private VectorStyleExpression valuesExpression;

    public InExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // Both sides are evaluated before comparing, and the input is always passed as the first
        // argument.
        Object inValue = inExpression.evaluate(zoomLevel, feature);
        Object inValues = valuesExpression.evaluate(zoomLevel, feature);

        return ObjectComparer.compareObjects(inValue, inValues);
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // [ "in", <input>, <array: array> ]
        Object inObj = expressionArray.get(1);
        if (inObj instanceof JSONArray) {
            inExpression = MapBoxStyleParser.getExpression(expressionArray.get(1));
            valuesExpression = MapBoxStyleParser.getExpression(expressionArray.get(2));
        } else {
            inExpression = MapBoxStyleParser.getExpression(expressionArray.get(1));
            valuesExpression = MapBoxStyleParser.getExpression(expressionArray.get(2));
        }

    }

    @Override
    public String getOperation() {
        return "in";
    }

}
