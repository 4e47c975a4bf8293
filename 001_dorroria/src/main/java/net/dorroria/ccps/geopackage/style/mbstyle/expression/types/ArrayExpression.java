/*
 * Tests whether a wrapped expression's value is a List, optionally of a set size and element type,
 * and gives a Boolean. parse picks the form ["array", type?, count?, value] by total length and
 * stores the child built by MapBoxStyleParser together with any type and count. evaluate runs the
 * child with the same zoom and feature and checks the result against whichever constraints were
 * set.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.types;

import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * MapBox Style expression definitions
 */
public class ArrayExpression extends AbstractMapBoxExpression {
    /**
     * Child whose result is tested; set by every successful parse.
     */
    private VectorStyleExpression valueExpression;
    /**
     * Expected element type name; null means the element type is not checked.
     */
    private String type;
    /**
     * Required list size; null means any size passes.
     */
    private Integer number;

    public ArrayExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Boolean evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        Object value = valueExpression.evaluate(zoomLevel, feature);

        // Any non-list result, including null, yields false.
        if (!(value instanceof List)) {
            return false;
        }

        List<?> array = (List<?>) value;

        if (number != null) {
            // For example, a count of 3 with a two-element list gives false.
            if (array.size() != number.intValue()) {
                return false;
            }
        }

        // Only the first element is inspected, and an empty list passes any type; a type other
        // than string, number or boolean falls out of the switch to true.
        if (type != null && !array.isEmpty()) {
            Object arrayValue = array.get(0);
            switch (type) {
                case "string":
                    return arrayValue instanceof String;
                case "number":
                    // For example, type "number" with [1.5, "x"] is true, because only 1.5, a
                    // Double, is examined.
                    return arrayValue instanceof Double || arrayValue instanceof Float
                            || arrayValue instanceof Integer || arrayValue instanceof Long;
                case "boolean":
                    return arrayValue instanceof Boolean;
            }
        }
        return true;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        int length = expressionArray.length();
        try {
            // Length 4 is ["array", type, count, value], length 3 is ["array", type, value], and
            // length 2 is ["array", value]; the value element must itself be a JSON array or
            // getJSONArray throws.
            if (length == 4) {
                this.type = expressionArray.getString(1);
                this.number = expressionArray.getInt(2);
                this.valueExpression = MapBoxStyleParser.getExpression(expressionArray.getJSONArray(3));
            } else if (length == 3) {
                this.type = expressionArray.getString(1);
                this.valueExpression = MapBoxStyleParser.getExpression(expressionArray.getJSONArray(2));
            } else if (length == 2) {
                this.valueExpression = MapBoxStyleParser.getExpression(expressionArray.getJSONArray(1));
            } else {
                // This is thrown inside the try, so the catch below rethrows it as the general
                // parse failure with this exception as its cause.
                throw new MapBoxStyleException("Invalid 'array' expression");
            }
        } catch (Exception e) {
            // Wraps every failure, including JSON type mismatches such as a count that is not an
            // integer.
            throw new MapBoxStyleException("Unable to parse 'array' expression.", e);
        }
    }

    @Override
    public String getOperation() {
        return "array";
    }
}
