package net.dorroria.ccps.geopackage.style.mbstyle.expression;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.types.ConstantExpression;

import org.json.JSONArray;

/**
 * Abstract class for MapBox expressions that may be parsed from a style.  This
 * class includes common methods that make parsing the expression easier.  This
 * includes recursive evaluation of any sub-expressions.
 */
public abstract class AbstractMapBoxExpression implements MapBoxExpression {

  /** The set of referenced attributes. */
  private Set<String> referencedAttributes = new HashSet<String>();

  /**
   * Evaluates the given expression object and returns the result.
   * @param object The object to evaluate.
   * @param zoomLevel Current map zoom level.
   * @param feature The feature for use it evaluation.
   * @return The evaluated object.
   * @throws MapBoxStyleException Thrown if there is a problem evaluation the expression.
   */
  protected Object evaluate(Object object, int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
    if (object instanceof MapBoxExpression) {
      MapBoxExpression expression = (MapBoxExpression) object;
      return expression.evaluate(zoomLevel, feature);
    }
    return object;
  }

  /**
   * Converts an expression object. A JSONArray is parsed into a VectorStyleExpression, anything else is wrapped
   * in a ConstantExpression.
   *
   * @param expressionObject The expression object to convert.
   */
  protected Object evaluate(Object expressionObject) throws MapBoxStyleException {
    VectorStyleExpression expression = null;
    if (expressionObject != null && expressionObject instanceof JSONArray) {
      expression = MapBoxStyleParser.getExpression((JSONArray) expressionObject);
      return expression;
    }

    // Return the primitive type.
    return new ConstantExpression(expressionObject);
  }

  @Override
  @ScriptCallable
  public Set<String> getReferencedAttributes() {
    return referencedAttributes;
  }

  public void setReferencedAttributes(Set<String> referencedAttributes) {
    this.referencedAttributes = referencedAttributes;
  }

  @Override
  public String getOperation() {
    return "unsupported";
  }

  @Override
  public String getSQL() {
    return null;
  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public Object getValue() {
    return null;
  }

}
