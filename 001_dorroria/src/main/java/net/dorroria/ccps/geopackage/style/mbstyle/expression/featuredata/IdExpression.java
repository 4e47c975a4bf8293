package net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * Retrieves a GeoPackageFeature's id.
 */
public class IdExpression extends AbstractMapBoxExpression {

    /**
     * Create a Feature Id Expression
     * @param expression The expression's JSON array
     * @throws MapBoxStyleException Error in expression syntax
     */
    public IdExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        // Returns whatever id the feature holds, unchanged and independent of zoom level.
        return feature.getId();
    }

    /**
     * The operator takes no arguments; extra elements in the array are ignored without error.
     */
    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }


}
