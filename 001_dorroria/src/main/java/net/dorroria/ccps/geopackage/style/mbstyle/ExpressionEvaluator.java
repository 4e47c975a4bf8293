package net.dorroria.ccps.geopackage.style.mbstyle;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;

/**
 * Typed evaluation of style expressions.
 */
public class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /**
     * The expression's value as a double: a number directly, a string parsed; the default when
     * the expression is null or yields no number.
     */
    public static Double getDoubleValue(VectorStyleExpression expression, int zoom, GeoPackageFeature feature, double defaultValue)
            throws MapBoxStyleException {
        if (expression == null) {
            return defaultValue;
        }
        Object value = expression.evaluate(zoom, feature);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
