/*
 * Reports the geometry kind of the feature being styled as the name() of its geometry type
 * constant, or null when the feature has no geometry type; it takes no inputs, so parsing accepts
 * an array of any length.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.featuredata;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class GeometryTypeExpression extends AbstractMapBoxExpression {

    public GeometryTypeExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        return (feature.getGeometryType() != null) ? feature.getGeometryType().name() : null;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }

}
