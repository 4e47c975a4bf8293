/*
 * Holds only an identifier behind the VectorStylePackage interface: getName and getId both return
 * it, and every other interface method returns null or false without reading any data. Callers
 * that treat it as a package see no layers, styles, attributes or filter, so results such as
 * getLayers or getAllStyles must be null-checked before use.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class LinkedStylePackage implements VectorStylePackage {

  private String id;

  public LinkedStylePackage(String id) {
    this.id = id;
  }

  @Override
  public LinkedHashMap<String, List<VectorStyle>> getLayers() {
    return null;
  }

  @Override
  public String getName() {
    return id;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public boolean containsLayer(String layerName) {
    return false;
  }

  @Override
  public List<VectorStyle> getLayerStyles(String layerName) {
    return null;
  }

  @Override
  public List<VectorStyle> getAllStyles() {
    return null;
  }

  @Override
  public List<String> getLayerOrder() {
    return null;
  }

  @Override
  public Set<String> getReferencedAttributes(String layerName) {
    return null;
  }

  @Override
  public String getStyleIdentifier() {
    return null;
  }

  @Override
  public Set<String> getAllReferencedAttributes() {
    return null;
  }

  @Override
  public Double getMaxScaleDenominator(String layerName) {
    return null;
  }

  @Override
  public String getFilterAsSQL(String nativeLayerAlias, double lodScale) {
    return null;
  }

  public String getId() {
    return id;
  }

  /**
   * Changing the id also changes what getName reports.
   */
  public void setId(String id) {
    this.id = id;
  }
}
