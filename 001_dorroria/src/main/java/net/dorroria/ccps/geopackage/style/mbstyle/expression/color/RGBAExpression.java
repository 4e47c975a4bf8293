/*
 * Builds a color from four component expressions: parse turns array elements 1 to 4 into nested or
 * constant expressions, and evaluate resolves them, then hands them to Color.argb with alpha
 * scaled from a fraction to 0–255.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.color;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.graphics.Color;

import org.json.JSONArray;

/**
 * A mapbox RGBA expression.
 *
 * ["rgba", red, green, blue, alpha] - evaluates to a color.
 */
public class RGBAExpression extends AbstractMapBoxExpression {
  private Object red;
  private Object green;
  private Object blue;
  private Object alpha;

  public RGBAExpression(int red, int green, int blue, double alpha) {
    super();
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  public RGBAExpression(JSONArray expressionArray) throws MapBoxStyleException {
    super();
    parse(expressionArray);
  }

  @Override
  public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
    // Resolved values replace the stored ones in the fields.
    red = evaluate(red, zoomLevel, feature);
    green = evaluate(green, zoomLevel, feature);
    blue = evaluate(blue, zoomLevel, feature);
    alpha = evaluate(alpha, zoomLevel, feature);

    // Alpha is multiplied by 255 and truncated, e.g. 0.5 gives 127; red, green and blue are parsed
    // from their text as whole numbers.
    return Color.argb(Double.valueOf(Double.valueOf(alpha.toString()) * 255).intValue(),
        Integer.valueOf(red.toString()),
        Integer.valueOf(green.toString()),
        Integer.valueOf(blue.toString()));

  }

  @Override
  public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    Object[] components = new Object[4];
    if (expressionArray.length() >= 4) {
      // Element 0 is the operator name
      for (int i = 1; i < expressionArray.length(); i++) {
        Object expressionObject = expressionArray.get(i);
        // Element i goes to slot i - 1, so the components keep the JSON order red, green, blue,
        // alpha.
        components[i - 1] = evaluate(expressionObject);
      }

      red = components[0];
      green = components[1];
      blue = components[2];
      alpha = components[3];
    } else {
      throw new MapBoxStyleException("Expression RGAB does not have the required inputs.");
    }
  }
}
