/*
 * Evaluates child expressions in order and returns the first Boolean any of them produces, or
 * false when none does. The constructor creates the list and then calls parse, which builds one
 * child through MapBoxStyleParser for each element after the operator and accepts any JSON value
 * as an argument.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.types;

import java.util.ArrayList;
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
public class BooleanExpression extends AbstractMapBoxExpression {
    private List<VectorStyleExpression> valueExpressions;

    public BooleanExpression(JSONArray expression) throws MapBoxStyleException {
        // The list must exist before parse runs, because parse appends to it.
        this.valueExpressions = new ArrayList<>();
        parse(expression);
    }

    @Override
    public Boolean evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        for (VectorStyleExpression expression : this.valueExpressions) {
            Object value = expression.evaluate(zoomLevel, feature);
            // Non-Boolean results are skipped; children yielding "yes" and then false return false
            // from the second child, and a lone "yes" falls through to false.
            if (value != null && value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return false;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        int length = expressionArray.length();
        try {
            for (int i = 1; i < length; i++) {
                // Elements are passed as raw objects, so plain constants as well as nested arrays
                // become children.
                this.valueExpressions.add(MapBoxStyleParser.getExpression(expressionArray.get(i)));
            }
        } catch (Exception e) {
            // A failure building any one child aborts the whole parse, with that failure as the
            // cause.
            throw new MapBoxStyleException("Unable to parse 'boolean' expression.", e);
        }
    }

    @Override
    public String getOperation() {
        return "boolean";
    }
}
