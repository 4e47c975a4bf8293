/*
 * Implements "match". parse takes the first element after the operator as the input expression,
 * reads label/output pairs, and keeps an unpaired last element as the fallback. evaluate computes
 * the input once and compares it with each label in insertion order through ObjectComparer. It
 * returns the output of the first equal label, or the fallback's value when none matches.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.decision;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.ObjectComparer;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ConstantExpression;

import org.json.JSONArray;

/**
 * [ "match", <input_value>, <label_1>, <output_1>, <label_2>, <output_2>, …, <fallback_output> ]
 */
public class MatchExpression extends AbstractMapBoxExpression {

    private VectorStyleExpression matchExpression;
    /**
     * Labels are wrapped as constants rather than parsed, while outputs are parsed as expressions.
     */
    private LinkedHashMap<VectorStyleExpression, VectorStyleExpression> cases = new LinkedHashMap<>();
    private VectorStyleExpression elseExpression;

    public MatchExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {

        Object matchValue = matchExpression.evaluate(zoomLevel, feature);

        for (Map.Entry<VectorStyleExpression, VectorStyleExpression> matchCase : cases.entrySet()) {

            Object matchCaseValue = matchCase.getKey().evaluate(zoomLevel, feature);

            if (ObjectComparer.compareObjects(matchValue, matchCaseValue)) {
                return matchCase.getValue().evaluate(zoomLevel, feature);
            }
        }
        return elseExpression.evaluate(zoomLevel, feature);
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        for (int i = 1; i < expressionArray.length(); i++) {

            // The first element after the operator always becomes the input; every later element
            // is a label, an output or the fallback.
            if (matchExpression == null) {
                matchExpression = MapBoxStyleParser.getExpression(expressionArray.get(i));
            } else {
                // For ["match", in, "a", 1, "b", 2, 0] of length 7, i=1 sets the input, and i=2
                // and i=4 each consume a pair through ++i. At i=6 the element has no partner, so 0
                // becomes the fallback.
                if (i + 1 < expressionArray.length()) {
                    cases.put(new ConstantExpression(expressionArray.get(i)), MapBoxStyleParser.getExpression(expressionArray.get(++i)));
                } else {
                    elseExpression = MapBoxStyleParser.getExpression(expressionArray.get(i));
                }
            }
        }

    }

}
