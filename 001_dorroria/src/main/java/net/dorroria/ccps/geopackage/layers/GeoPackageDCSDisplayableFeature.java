/*
 * A feature that takes its geometry, style, id, title and description from its own fields rather
 * than from the inherited behaviour. It never draws itself in displayFeature, is never cacheable
 * and always reports that it can be displayed.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.LinkedHashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class GeoPackageDCSDisplayableFeature extends GeoPackageFeature {

   private String title;
   private String description;
   private Style style;
   private BufferedGeometry geom;
   private String id;

   public GeoPackageDCSDisplayableFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, LinkedHashMap<String, GeoPackageFeatureData> data) {
      super(geoPackageFeatureLayer, data);
   }

   @ScriptCallable
   @Override
   public BufferedGeometry getBufferedGeometry() {
      return geom;
   }

   @Override
   public void displayFeature() {
      // Do nothing for this type
   }

   @Override
   public Style getStyle() {
      return style;
   }

   @Override
   public Style getFallbackStyle() {
      // The same style object serves as both the normal style and the fallback style.
      return style;
   }

   @Override
   public boolean isCacheable() {
      return false;
   }

   @Override
   public boolean isDisplayable() {
      return true;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public CharSequence getTitle() {
      return title;
   }

   @Override
   public CharSequence getDescription() {
      return description;
   }
}
