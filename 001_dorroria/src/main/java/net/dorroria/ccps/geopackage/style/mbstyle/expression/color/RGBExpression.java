/*
 * Builds a color from three component expressions: parse converts array elements 1 to 3 into
 * nested or constant expressions, and evaluate resolves each for the zoom level and feature before
 * passing them to Color.rgb.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.color;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.graphics.Color;

import org.json.JSONArray;

/**
 * A mapbox RGB expression.
 *
 * ["rgb", "literal<number>", "literal<number> / number-expression", "literal<number> /
 * number-expression"] - evaluates to a color.
 */
public class RGBExpression extends AbstractMapBoxExpression {
  private Object red;
  private Object green;
  private Object blue;

  public RGBExpression(int red, int green, int blue) {
    super();
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public RGBExpression(JSONArray expressionArray) throws MapBoxStyleException {
    super();
    parse(expressionArray);
  }

  @Override
  public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
    // Resolved values replace the stored components in the fields.
    red = evaluate(red, zoomLevel, feature);
    green = evaluate(green, zoomLevel, feature);
    blue = evaluate(blue, zoomLevel, feature);
    // Each result is parsed from its text as a whole number: 200 or "200" give 200, while a Double
    // such as 200.0 prints as "200.0" and throws NumberFormatException.
    return Color.rgb(Integer.valueOf(red.toString()), Integer.valueOf(green.toString()), Integer.valueOf(blue.toString()));
  }

  @Override
  public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    // Three slots, one per channel in red, green, blue order.
    Object[] components = new Object[3];
    if (expressionArray.length() >= 3) {
      // Element 0 is the operator name
      for (int i = 1; i < expressionArray.length(); i++) {
        Object expressionObject = expressionArray.get(i);
        components[i - 1] = evaluate(expressionObject);
      }

      red = components[0];
      green = components[1];
      blue = components[2];
    } else {
      throw new MapBoxStyleException("Expression RGA does not have the required inputs.");
    }
  }
}
