/*
 * Implements "coalesce". parse turns every element after the operator into an expression, in
 * order. evaluate returns the first of them that evaluates to a non-null value, or null when all
 * are null or none were given.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.decision;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * [ "coalesce", <value_1>, <value_2>, …]
 */
public class CoalesceExpression extends AbstractMapBoxExpression {

    /**
     * Filled by parse; it stays empty for ["coalesce"] with no inputs, which makes evaluate return
     * null.
     */
    private List<VectorStyleExpression> outputs = new ArrayList<>();

    public CoalesceExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // Outputs are evaluated in array order, and evaluation stops at the first non-null result.
        for (VectorStyleExpression output : outputs) {
            Object value = output.evaluate(zoomLevel, feature);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // coalesce, value1, value2]
        for (int i = 1; i < expressionArray.length(); i++) {
            outputs.add(MapBoxStyleParser.getExpression(expressionArray.get(i)));
        }
    }

    @Override
    public String getOperation() {
        return "coalesce";
    }

}
