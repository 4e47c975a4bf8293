package net.dorroria.ccps.geopackage.style.mbstyle.expression;

import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;

/**
 * MapBox expression interface.
 */
public interface MapBoxExpression extends VectorStyleExpression {

  /**
   * Parses the expression from the given JSONArray object.
   *
   * @param expressionArray
   *            A JSONArray expression to parse.
   * @throws MapBoxStyleException
   */
  public void parse(JSONArray expressionArray) throws MapBoxStyleException;

}
