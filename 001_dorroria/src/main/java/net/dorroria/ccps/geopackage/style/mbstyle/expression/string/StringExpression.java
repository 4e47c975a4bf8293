/*
 * Builds a string operation from a JSON array whose first element names the operator and whose
 * remaining elements become operands, then applies that operator at evaluation time. The
 * constructor calls parse, which stores the operator and the operand list. evaluate resolves every
 * operand against the current zoom level and feature through the inherited evaluate, turns each
 * result into text, and then dispatches on the operator.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.string;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class StringExpression extends AbstractMapBoxExpression {
    /**
     * Taken from element 0 of the parsed array; evaluate matches it against fixed strings.
     */
    private String operator;
    /**
     * Operands in array order from element 1 onward; a new list replaces the old one each time
     * parse runs.
     */
    private List<Object> operands;

    public StringExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        List<String> values = new ArrayList<>();

        for (Object operand : this.operands) {
            operand = evaluate(operand, zoomLevel, feature);
            try {
                // A null result makes toString throw, and the catch swallows it, so that operand
                // is dropped from values rather than adding "null".
                values.add(operand.toString());
            } catch (Exception e) {
                ;// Not a problem
            }
        }

        switch (this.operator) {
            case "concat":
                StringBuilder result = new StringBuilder();
                // Values are joined with no separator; for example, collected values "ab" and "cd"
                // give "abcd".
                for (String value : values) {
                    result.append(value);
                }
                return result.toString();
            case "downcase":
                // Only the first collected value is used here; if every operand was dropped,
                // get(0) throws IndexOutOfBoundsException.
                return values.get(0).toLowerCase();
            case "upcase":
                return values.get(0).toUpperCase();
            case "resolved-locale":
                // TODO: get value of parameters that have been passed in
                return Charset.defaultCharset();
            case "is-supported-script":
                // TODO: get value of parameter that has been passed in to see if we support it
                return true;
            default:
                // Any unmatched operator takes the first value and upper-cases it; for example,
                // operator "trim" with value "ab" returns "AB".
                return values.get(0).toUpperCase();
        }

    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {

        int length = expressionArray.length();

        // The operator and at least one operand are required; ["upcase"] alone throws with a
        // message naming "upcase".
        if (length >= 2) {

            this.operator = expressionArray.getString(0);
            this.operands = new ArrayList<>();
            for (int i = 1; i < expressionArray.length(); i++) {
                Object expressionObject = expressionArray.get(i);
                // Each raw element is passed through the inherited single-argument evaluate before
                // it is stored, and it is resolved again with zoom and feature in evaluate.
                this.operands.add(evaluate(expressionObject));
            }
        } else {
            throw new MapBoxStyleException("Expression " + expressionArray.optString(0) + " does not have the required inputs.");
        }
    }

}
