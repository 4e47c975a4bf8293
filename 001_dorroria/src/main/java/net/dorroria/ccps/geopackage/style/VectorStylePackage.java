/*
 * Named set of vector styles grouped by layer name, with a layer order, per-layer and overall
 * attribute sets, a per-layer maximum scale denominator and SQL filter text built from an
 * identifier and scale.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public interface VectorStylePackage {

  LinkedHashMap<String, List<VectorStyle>> getLayers();

  String getName();

  String getDescription();

  boolean containsLayer(String layer);

  List<VectorStyle> getLayerStyles(String layerName);

  List<VectorStyle> getAllStyles();

  List<String> getLayerOrder();

  Set<String> getReferencedAttributes(String layerName);

  String getStyleIdentifier();

  Set<String> getAllReferencedAttributes();

  Double getMaxScaleDenominator(String srcLayer);

  String getFilterAsSQL(String nativeIdentifier, double lodScale);
}
