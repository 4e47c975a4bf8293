/*
 * A feature layer that creates its GeoPackageDCSFeatureOverlay once, on the first getOverlay call,
 * and reuses it afterwards. It ignores style package names and always requires an SRS.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public class GeoPackageDCSFeatureLayer extends GeoPackageFeatureLayer implements GeoPackageLayer {
   private GeoPackageDCSFeatureOverlay overlay;

   public GeoPackageDCSFeatureLayer(GeoPackage geoPackage) {
      super(geoPackage);
   }

   @Override
   public ManageableOverlay getOverlay() {
      if (overlay == null) {
         overlay = new GeoPackageDCSFeatureOverlay(this, getIdentifier());
         // The overlay title is copied once, when the overlay is created.
         overlay.setOverlayTitle(getTitle());
      }
      return overlay;
   }

   @Override
   public void setStylePackageName(String stylePackageName) {
      // Do nothing
   }
   
   @Override
   public boolean requiresSRS() {
      return true;
   }   
}
