/*
 * Collects what is needed to draw one GeoPackage feature layer: styles and image references keyed
 * by id, attributes to display, and dynamic style rules that pick a style per feature and map
 * scale. Styles and rules are added while loading, then applyDynamicStyles runs per feature, sorts
 * the rules, matches them against the feature and scale, and overwrites the feature's style with
 * the chosen one. Adding a style also records the feature attributes it reads, so the package can
 * report every attribute a query must fetch.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.ImageReference;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class StylePackage {

  private String name;

  private final Map<Long, Style> availableStyles;
  private final Map<Integer, ImageReference> availableImages;

  private final Set<String> displayableAttributes;
  private final List<DynamicStyleExpression> dynamicStyleExpressions; // list of dynamic style rules
  private final Set<String> referencedAttributes;            // list of feature attributes needed to support the style

  public StylePackage() {
    this(null);
  }

  public StylePackage(String name) {
    this.name = name;
    availableStyles = new HashMap<>(100);
    availableImages = new HashMap<>(100);
    displayableAttributes = new HashSet<>(5);
    dynamicStyleExpressions = new LinkedList<>();
    referencedAttributes = new HashSet<>();
  }

  public String getName() {
    return name;
  }

  /**
   * A second style with the same id replaces the first, but the attribute set only grows and keeps
   * the replaced style's attributes.
   */
  public void addAvailableStyle(Style style) {
    availableStyles.put(style.getId(), style);
    referencedAttributes.addAll(style.getReferencedAttributes());
  }

  public Style getAvailableStyle(long id) {
    return availableStyles.get(id);
  }

  public Collection<Style> getAllAvailableStyles() {
    return availableStyles.values();
  }

  public void addAvailableImage(ImageReference imgRef) {
    availableImages.put(imgRef.getImageID(), imgRef);
  }

  @ScriptCallable
  public ImageReference getAvailableImage(int id) {
    return availableImages.get(id);
  }
  
  @ScriptCallable
  public Image getImageFromAvailableImage(int id, GeoPackage gpkg) {
    ImageReference imgRef = getAvailableImage(id);
    if (imgRef == null) {
      return null;
    }
    
    Image image;
    if (imgRef.hasBlobData()) {
      image = new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, getName() + "_style_images", "id", "path", "data", Integer.toString(id))));
    } else {
      image = new Image(new ExternalUrl(imgRef.getImagePath(), false));
    }

    return image;
  }
  
  public String getPathFromAvailableImage(int id) {
      ImageReference imgRef = getAvailableImage(id);
      if (imgRef == null) {
          return null;
      } else {
          return imgRef.getImagePath(); 
      }
  }

  public void clearDisplayableAttributes() {
    displayableAttributes.clear();
  }

  public void addDisplayableAttribute(String attrib) {
    displayableAttributes.add(attrib);
  }

  public Set<String> getDisplayableAttributes() {
    return displayableAttributes;
  }

  public List<DynamicStyleExpression> getDynamicStyleExpressions() {
    return dynamicStyleExpressions;
  }

  public boolean hasDynamicStyleExpressions() {
    return dynamicStyleExpressions != null && !dynamicStyleExpressions.isEmpty();
  }

  public void addDynamicStyleExpression(DynamicStyleExpression expression) {
    dynamicStyleExpressions.add(expression);
  }
  
  /**
   * Returns null when there are no rules and a possibly empty list otherwise. Rules are sorted in
   * place on each call, which also changes the order getDynamicStyleExpressions reports.
   */
  public List<DynamicStyle> applyDynamicStyles(GeoPackageFeature feature, MapViewport mapViewport, boolean isPrint) {
    if (dynamicStyleExpressions.isEmpty()) {
      return null;
    }

    Collections.sort(dynamicStyleExpressions);

    Style newStyle = null;

    List<DynamicStyle> dynamicStyles = new LinkedList<>();
    
    List<double[]> scales = new LinkedList<>();
    // Without a viewport the value is 0 and goes unused; otherwise a density-adjusted scale of
    // 0.0028 gives 10.
    double scaleDenom = mapViewport == null ? 0 : (mapViewport.getDensityAdjustedScale() / .00028);

    outerloop:
    for (DynamicStyleExpression expression : dynamicStyleExpressions) {
      if (mapViewport != null) {
        // first matching style for the current scale wins
        if (expression.matchesFeature(feature, isPrint)) {
          innerloop1:
          for (DynamicStyle dynamicStyle : expression.getDynamicStyles()) {
            // Both bounds are inclusive, so a denominator of 5000 matches a range of 1000 to 5000;
            // a matching rule whose styles all miss the scale lets the next rule be tried.
            if (dynamicStyle.getMinScaleDenom() <= scaleDenom && dynamicStyle.getMaxScaleDenom() >= scaleDenom) {
              newStyle = dynamicStyle.getStyle();
              dynamicStyles.add(dynamicStyle);
              break innerloop1;
            }
          }
          if (newStyle != null) {
            break outerloop;
          }
        }
      } else {
        // no viewport: collect one non-label style per scale range, plus all labels
        for (DynamicStyle dynamicStyle : expression.getDynamicStyles()) {
          boolean scaleAlreadyProcessed = false;
          double minScale = dynamicStyle.getMinScaleDenom();
          double maxScale = dynamicStyle.getMaxScaleDenom();
          boolean isLabel = dynamicStyle.isLabel();
          if (!isLabel) {
            innerloop3:
            for (double[] processedScale : scales) {
              // A non-label style counts as covered when its min or max falls in a recorded range:
              // with [0, 5000] recorded, [2000, 8000] is skipped, while [5000, 10000] is kept
              // because 5000 is not below 5000.
              if (minScale >= processedScale[0] && minScale < processedScale[1]
                  || maxScale > processedScale[0] && maxScale <= processedScale[1]) {
                scaleAlreadyProcessed = true;
                break innerloop3;
              }
            }
          }
          // The feature is tested only after the scale check passes; labels skip that check and
          // are never recorded, so every matching label is kept.
          if (!scaleAlreadyProcessed && expression.matchesFeature(feature, isPrint)) {
            if (!isLabel) {
              scales.add(new double[]{minScale, maxScale});
            }
            dynamicStyles.add(dynamicStyle);
          }
        }
      }
    }

    // Falls back to the style with the smallest minimum denominator; the strict comparison keeps
    // the first on ties, so minimums 1000, 0, 0 pick the second.
    if (newStyle == null && !dynamicStyles.isEmpty()) {
      double min = Double.MAX_VALUE;

      for (DynamicStyle dynamicStyle : dynamicStyles) {
        if (dynamicStyle.getMinScaleDenom() < min) {
          min = dynamicStyle.getMinScaleDenom();
          newStyle = dynamicStyle.getStyle();
        }
      }
    }

    if (newStyle != null) {
      feature.overwriteStyle(newStyle);
    }

    return dynamicStyles;
  }

  public Set<String> getAllReferencedAttributes() {
    return referencedAttributes;
  }

  public void setName(String name) {
      this.name = name;
  }
}
