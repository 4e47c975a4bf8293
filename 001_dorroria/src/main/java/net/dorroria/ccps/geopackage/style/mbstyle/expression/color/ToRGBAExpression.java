/*
 * Splits a color into its channels: parse keeps element 1 as a nested or constant expression, and
 * evaluate resolves it to an int color and returns red, green, blue and alpha as a float array.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.color;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.graphics.Color;

import org.json.JSONArray;

/**
 * A mapbox TO-RGBA expression.
 *
 * ["to-rgba", "color"] - Returns a four-element array containing the input color's RGBA
 * components.
 */
public class ToRGBAExpression extends AbstractMapBoxExpression {
  private Object color;

  public ToRGBAExpression(int color) {
    super();
    this.color = color;
  }

  public ToRGBAExpression(JSONArray expressionArray) throws MapBoxStyleException {
    super();
    parse(expressionArray);
  }

  @Override
  public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
    // The resolved value is parsed from its text as an int color.
    final int color = Integer.valueOf(evaluate(this.color, zoomLevel, feature).toString());
    // Alpha is divided by 255f to give a fraction, e.g. 255 becomes 1.0 and 51 becomes 0.2.
    return new float[] { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f };
  }

  @Override
  public void parse(JSONArray expressionArray) throws MapBoxStyleException {
    if (expressionArray.length() >= 2) {
      Object expressionObject = expressionArray.get(1);
      color = evaluate(expressionObject);
    } else {
      throw new MapBoxStyleException("Expression TO-RGBA does not have the required inputs.");
    }
  }
}
