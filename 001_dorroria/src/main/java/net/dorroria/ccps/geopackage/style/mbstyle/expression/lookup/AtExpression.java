package net.dorroria.ccps.geopackage.style.mbstyle.expression.lookup;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * Retrieves an item from an array. The first input is the index of the item to retrieve and
 * the second input is the array.
 */
public class AtExpression extends AbstractMapBoxExpression {

    private JSONArray array;
    /**
     * Stays -1 until parse reads an index; get(-1) on a JSONArray throws, which evaluate turns
     * into null.
     */
    private int index = -1;

    /**
     * Create an At Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public AtExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        // A missing array (fewer than three elements or a non-array third element) or an
        // out-of-range index yields null instead of an exception.
        try {
            return array.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        if (expressionArray.length() >= 2) {
            // getInt throws a JSONException for a non-numeric index; the third element is kept as
            // literal JSON and never evaluated as an expression.
            index = expressionArray.getInt(1);
            if (expressionArray.length() >= 3) {
                Object arrayObject = expressionArray.get(2);
                if (arrayObject instanceof JSONArray) {
                    array = (JSONArray) arrayObject;
                }
            }
        } else {
            throw new MapBoxStyleException("Has Expression does not have the required inputs.");
        }
    }

    @Override
    public String getOperation() {
        return "at";
    }
}
