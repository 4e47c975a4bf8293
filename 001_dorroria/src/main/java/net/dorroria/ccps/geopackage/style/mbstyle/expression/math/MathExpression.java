/*
 * Implements the arithmetic, trigonometric, logarithmic, constant, min/max and to-number style
 * operators over a list of operands. Construction from JSON calls parse, which stores the operator
 * name and converts every later array element through the inherited single-argument evaluate. At
 * render time evaluate resolves each operand against the zoom level and feature and turns it into
 * a double. It then applies the operator to those doubles and returns the result, or null for an
 * operator it does not recognise.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.math;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class MathExpression extends AbstractMapBoxExpression {

    private String operator;
    private List<Object> operands;

    public MathExpression(String operator, List<Object> operands) {
        super();
        this.operator = operator;
        this.operands = operands;
    }

    public MathExpression(JSONArray expressionArray) throws MapBoxStyleException {
        // The list must exist before parse runs, because parse appends to it rather than assigning
        // it.
        operands = new ArrayList<>();
        parse(expressionArray);
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<Object> getOperands() {
        return operands;
    }

    public void setOperands(List<Object> operands) {
        this.operands = operands;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // An array holding only the operator, with no operands, is rejected here before anything
        // is read.
        if ( expressionArray.length() < 2 ) {
            throw new MapBoxStyleException("Expression " + operator + " does not have the required inputs.");
        }
        operator = expressionArray.getString(0);
        for ( int i=1; i<expressionArray.length(); i++) {
            Object expressionObject = expressionArray.get(i);
            // Operands are stored in array order, and the binary operators below depend on that
            // order: index 0 is the left side and index 1 the right.
            operands.add(evaluate(expressionObject));
        }
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        List<Double> values = new ArrayList<>();
        for ( Object operand : operands ) {
            // Each operand is resolved for this zoom and feature, so a nested expression yields
            // its current value before any arithmetic is done.
            operand = evaluate(operand, zoomLevel, feature);  //could be number or expression
            try {
                if ( operand == null ) {
                    // A null operand counts as zero instead of ending the evaluation.
                    values.add(0.0);
                } else {
                    // Every character other than a digit or a dot is stripped before parsing, so
                    // "12.5m" becomes 12.5. If parsing still fails, the stack trace is printed and
                    // that operand is left out, which moves the later operands down one index.
                    String opValue = operand.toString().replaceAll("[^0-9.]", "");
                    values.add(Double.valueOf(opValue));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        switch (operator) {
            case "*":
                Double result = 1.0;
                for ( Double val : values ) {
                    result *= val;
                }
                return result;
            case "+":
                result = 0.0;
                for ( Double val : values ) {
                    result += val;
                }
                return result;
            case "-":
                if ( values.size() == 1 ) {
                    // A single operand is negated, so ["-", 4] gives -4.0, while two operands give
                    // left minus right.
                    return values.get(0) * -1;
                } else {
                    return values.get(0) - values.get(1);
                }
            case "/":
                return values.get(0) / values.get(1);
            case "^":
                return Math.pow(values.get(0), values.get(1));
            case "%":
                return values.get(0) % values.get(1);
            case "abs":
                return Math.abs(values.get(0));
            case "acos":
                return Math.acos(values.get(0));
            case "asin":
                return Math.asin(values.get(0));
            case "atan":
                return Math.atan(values.get(0));
            case "ceil":
                return Math.ceil(values.get(0));
            case "floor":
                return Math.floor(values.get(0));
            case "round":
                // Math.round on a double returns a long, so this case yields a Long rather than a
                // Double.
                return Math.round(values.get(0));
            case "sin":
                return Math.sin(values.get(0));
            case "cos":
                return Math.cos(values.get(0));
            case "tan":
                return Math.tan(values.get(0));
            case "e":
                return Math.E;
            case "ln":
                return Math.log(values.get(0));
            case "ln2":
                return Math.log(2);
            case "pi":
                return Math.PI;
            case "log10":
                return Math.log10(values.get(0));
            case "log2":
                return Math.log(values.get(0)) / Math.log(2);
            case "max":
                // Starting from null lets the first value seed the maximum. An empty operand list
                // therefore returns null.
                Double max = null;
                for ( Double val : values ) {
                    if (max == null ) {
                        max = val;
                    } else if ( val > max ) {
                        max = val;
                    }
                }
                return max;
            case "min":
                Double min = null;
                for ( Double val : values ) {
                    if (min == null ) {
                        min = val;
                    } else if ( val < min ) {
                        min = val;
                    }
                }
                return min;
            case "to-number":
                if ( values.isEmpty() ) {
                    // With no usable operand this returns the Integer 0, not a Double.
                    return 0;
                }
                return values.get(0);
        }

        return null;
    }

}
