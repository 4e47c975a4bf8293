/*
 * Stands for the heatmap-density operator in the expression tree. Parsing reads nothing from the
 * array, so an array of any length is accepted, and evaluation ignores both zoom level and
 * feature, giving Boolean false; getHeatmapDensity is separate and gives 0.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.heatmap;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

/**
 * TODO: Retrieves the kernel density estimation of a pixel in a heatmap layer.
 */
public class HeatmapDensityExpression extends AbstractMapBoxExpression {

    public HeatmapDensityExpression(JSONArray expressionArray) throws MapBoxStyleException {
        parse(expressionArray);
    }

    public double getHeatmapDensity() {
        // TODO
        return 0d;
    }

    @Override
    public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
        return false;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    }

}
