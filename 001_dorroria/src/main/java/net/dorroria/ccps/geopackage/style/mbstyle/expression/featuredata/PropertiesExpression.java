/*
 * Hands back the feature's whole attribute data from getData() so that other expressions can look
 * values up in it; no inputs are read, and the zoom level plays no part in the result.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class PropertiesExpression extends AbstractMapBoxExpression {

    public PropertiesExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        return feature.getData();
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }

}
