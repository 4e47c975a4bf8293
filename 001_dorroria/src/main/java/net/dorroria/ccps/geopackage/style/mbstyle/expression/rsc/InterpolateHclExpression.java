/*
 * Placeholder for the hcl colour-space interpolation expression: parse reads nothing from the
 * array, and evaluate returns Boolean false for every zoom level and feature.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.rsc;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class InterpolateHclExpression extends AbstractMapBoxExpression {

    public InterpolateHclExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        return false;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }
}
