/*
 * Implements the style "case" decision. parse splits the elements after the operator into
 * condition/output pairs, kept in insertion order, plus a trailing fallback. evaluate tests each
 * condition against the zoom level and feature in that order. It returns the output of the first
 * condition that yields true, and otherwise the fallback's value.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.decision;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ConstantExpression;

import org.json.JSONArray;

/**
 * [ "case",
 *   <condition: boolean>, <output>,
 *   <condition: boolean>, <output>,
 *   …,
 *   <fallback: string|number|boolean>
 * ]
 */
public class CaseExpression extends AbstractMapBoxExpression {

    /**
     * Condition-to-output pairs; the insertion order is the order in which evaluate tests the
     * conditions.
     */
    private LinkedHashMap<VectorStyleExpression, VectorStyleExpression> cases;
    private VectorStyleExpression elseExpression;

    public CaseExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // Once a condition matches, the conditions and outputs after it are not evaluated.
        for (Map.Entry<VectorStyleExpression, VectorStyleExpression> caseExpression : cases.entrySet()) {
            Object caseValue = caseExpression.getKey().evaluate(zoomLevel, feature);
            // Only a Boolean TRUE result selects the branch; false, null or any non-Boolean value
            // moves on to the next condition.
            if (Boolean.TRUE.equals(caseValue)) {
                return caseExpression.getValue().evaluate(zoomLevel, feature);
            }
        }
        return elseExpression.evaluate(zoomLevel, feature);
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {

        cases = new LinkedHashMap<>();
        // case, <condition>, <output>, <fallback>]

        for (int i = 1; i < expressionArray.length(); i++) {
            Object caseArray = expressionArray.get(i);
            VectorStyleExpression caseExpression = MapBoxStyleParser.getExpression(caseArray);
            // Moves to the output slot, so together with the loop's own increment the index
            // advances two per pair. For ["case", c1, o1, fb] of length 4, i=1 reads c1 and i=2
            // reads o1. Then i=3 reads fb, i becomes 4, and this unpaired last element becomes the
            // fallback.
            i++;

            if (i < expressionArray.length()) {
                Object value = expressionArray.get(i);
                VectorStyleExpression valueExpression = null;
                // Only array outputs are parsed as expressions; a bare string, number or boolean
                // is wrapped as a constant.
                if (value instanceof JSONArray) {
                    valueExpression = MapBoxStyleParser.getExpression((JSONArray) value);
                } else {
                    valueExpression = new ConstantExpression(value);
                }
                cases.put(caseExpression, valueExpression);
            } else {
                elseExpression = caseExpression;
            }
        }

    }

    @Override
    public String getOperation() {
        return "case";
    }

}
