/*
 * A GeoPackage elevation layer whose single overlay is created on first request and reused after
 * that; style package names are ignored.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public class GeoPackageElevationLayer extends AbstractGeoPackageLayer implements GeoPackageLayer {

    private GeoPackageElevationOverlay overlay;
    
    public GeoPackageElevationLayer(GeoPackage geoPackage) {
        super(geoPackage);
    }

    @Override
    @ScriptCallable
    public ManageableOverlay getOverlay() {
        if (overlay == null) {
            overlay = new GeoPackageElevationOverlay(this, getIdentifier());
            // The title is copied only when the overlay is built, so later title changes do not
            // reach it.
            overlay.setOverlayTitle(getTitle());
        }
        return overlay;
    }

    @Override
    public void setStylePackageName(String packageName) {
    }
}
