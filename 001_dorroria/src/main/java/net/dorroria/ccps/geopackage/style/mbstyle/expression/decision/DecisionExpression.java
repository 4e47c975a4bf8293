/*
 * Evaluates boolean style operators: "any", "all", "!" and the comparisons "==", "!=", ">", ">=",
 * "<" and "<=". parse takes the operator from element 0, turns nested arrays into expressions,
 * keeps other elements as raw operands and sets any collator expression aside. evaluate resolves
 * operands through the inherited evaluate helper and branches on the operator name, ignoring case.
 * A branch that reaches no answer falls through to false.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.decision;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.ObjectComparer;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.CollatorExpression;

import org.json.JSONArray;

/**
 * [ <operation: string>, <input_1: any>, <input_2: any>, …]
 */
public class DecisionExpression extends AbstractMapBoxExpression {

    private String operator;
    private List<Object> operands = new ArrayList<Object>();
    private CollatorExpression collatorExpression;

    /**
     * Builds the expression without parse, so no referenced attributes are collected and the given
     * list itself becomes the operand list.
     */
    public DecisionExpression(String operator, List<Object> operands) {
        this.operator = operator;
        this.operands = operands;
    }

    public DecisionExpression(JSONArray expressionArray) throws MapBoxStyleException {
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
    public Boolean evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {

        if ("any".equalsIgnoreCase(operator)) {
            for (Object valueExpression : operands) {
                valueExpression = evaluate(valueExpression, zoomLevel, feature);
                // Returns true on the first operand whose value is Boolean.TRUE; if none is,
                // control reaches the false at the end.
                if ((valueExpression instanceof Boolean) && (valueExpression == Boolean.TRUE)) {
                    return true;
                }
            }
        } else if ("all".equalsIgnoreCase(operator)) {
            for (Object valueExpression : operands) {
                valueExpression = evaluate(valueExpression, zoomLevel, feature);
                // A non-Boolean operand counts as false, and an empty operand list yields true.
                if (valueExpression instanceof Boolean) {
                    if (valueExpression == Boolean.FALSE) {
                        return Boolean.FALSE;
                    }
                } else {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        } else if ("!".equalsIgnoreCase(operator)) {
            Object featureValue = operands.get(0);
            featureValue = evaluate(featureValue, zoomLevel, feature);
            // A non-Boolean operand is not negated; it falls through to the final false.
            if (featureValue instanceof Boolean) {
                Boolean booleanValue = (Boolean) featureValue;
                return !booleanValue.booleanValue();
            }
        } else {

            // Comparison operators read only the first two operands; any further operands are
            // ignored.
            Object featureValue = operands.get(0);
            featureValue = evaluate(featureValue, zoomLevel, feature);

            Object comparisonValue = operands.get(1);

            comparisonValue = evaluate(comparisonValue, zoomLevel, feature);

            // When the left value is a Double, Float or Integer, both sides become Doubles, so an
            // Integer 3 and a Double 3.0 compare as the same type. Other numeric types such as
            // Long are left as they are.
            if (featureValue instanceof Double || featureValue instanceof Float || featureValue instanceof Integer) {
                featureValue = new Double(featureValue.toString());
                comparisonValue = new Double(comparisonValue.toString());
            }

            try {
                if ("==".equalsIgnoreCase(operator)) {
                    return ObjectComparer.compareObjects(featureValue, comparisonValue);
                } else if ("!=".equalsIgnoreCase(operator)) {
                    return !ObjectComparer.compareObjects(featureValue, comparisonValue);
                } else {
                    // Ordering operators parse both values' text as Doubles, so the string "10"
                    // compared with the number 9 becomes 10.0 > 9.0.
                    Double featureNumberValue = new Double(featureValue.toString());
                    Double comparisonNumberValue = new Double(comparisonValue.toString());
                    if (">".equalsIgnoreCase(operator)) {
                        return featureNumberValue > comparisonNumberValue;
                    } else if (">=".equalsIgnoreCase(operator)) {
                        return featureNumberValue >= comparisonNumberValue;
                    } else if ("<".equalsIgnoreCase(operator)) {
                        return featureNumberValue < comparisonNumberValue;
                    } else if ("<=".equalsIgnoreCase(operator)) {
                        return featureNumberValue <= comparisonNumberValue;
                    }
                }
            } catch (Exception e) {
                // A value whose text cannot be parsed as a number, or a null value reaching
                // toString inside this block, makes the result false.
                e.printStackTrace();
                return false;
            }

        }

        // Reached by "any" with no true operand, by "!" on a non-Boolean, and by any operator name
        // not handled above.
        return Boolean.FALSE;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        // [operation, value]
        if (expressionArray.length() >= 2) {
            operator = expressionArray.getString(0);

            // Operators other than "!" and "all" need the operator plus at least two inputs, so
            // ["==", x] is rejected while ["!", x] is accepted.
            if ("!".equals(operator) == false && "all".equals(operator) == false) {
                if (expressionArray.length() < 3) {
                    throw new MapBoxStyleException("Expression " + operator + " does not have the required inputs.");
                }
            }

            for (int i = 1; i < expressionArray.length(); i++) {
                Object expressionObject = expressionArray.get(i);
                if (expressionObject != null && expressionObject instanceof JSONArray) {
                    VectorStyleExpression expression = MapBoxStyleParser.getExpression((JSONArray) expressionObject);
                    // A collator is stored apart rather than added to the operand list, so it does
                    // not shift the positions that comparisons read operands from.
                    if (expression instanceof CollatorExpression) {
                        setCollatorExpression((CollatorExpression) expression);
                    } else {
                        // Attributes referenced by a nested expression are added to this
                        // expression's own set.
                        getReferencedAttributes().addAll(expression.getReferencedAttributes());
                        operands.add(expression);
                    }
                } else {
                    operands.add(expressionObject);
                    if (expressionObject instanceof String) {
                    }
                }
            }
        } else {
            throw new MapBoxStyleException("Expression " + operator + " does not have the required inputs.");
        }

    }

    public CollatorExpression getCollatorExpression() {
        return collatorExpression;
    }

    public void setCollatorExpression(CollatorExpression collatorExpression) {
        this.collatorExpression = collatorExpression;
    }

    @Override
    public String getOperation() {
        return "decision";
    }

}
