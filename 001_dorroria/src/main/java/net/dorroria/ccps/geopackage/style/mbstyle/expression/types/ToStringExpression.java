/*
 * Evaluates child expressions built from the nested arrays after the operator and returns true
 * once any of them yields a Boolean of either value, otherwise false. The constructor creates the
 * list and then calls parse. parse builds each child through MapBoxStyleParser and requires every
 * argument to be a JSON array.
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
public class ToStringExpression extends AbstractMapBoxExpression {
    /**
     * Children in argument order; parse appends to this list and never clears it.
     */
    private List<VectorStyleExpression> valueExpressions;

    public ToStringExpression(JSONArray expression) throws MapBoxStyleException {
        this.valueExpressions = new ArrayList<>();
        parse(expression);
    }

    @Override
    public Boolean evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        for (VectorStyleExpression expression : this.valueExpressions) {
            Object value = expression.evaluate(zoomLevel, feature);
            // A string result is skipped, and a Boolean result of either value gives true.
            if (value != null && value instanceof Boolean) {
                return true;
            }
        }
        // Also returned for an empty list, as with ["to_string"] alone.
        return false;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        int length = expressionArray.length();
        try {
            for (int i = 1; i < length; i++) {
                // A bare string or number argument makes getJSONArray throw, and the catch reports
                // it as a to_string parse failure.
                this.valueExpressions.add(MapBoxStyleParser.getExpression(expressionArray.getJSONArray(i)));
            }
        } catch (Exception e) {
            throw new MapBoxStyleException("Unable to parse 'to_string' expression.", e);
        }
    }
}
