/*
 * Contract for overlays whose displayable features can be located at a point or inside an envelope
 * within a map view, with hit detection, a feature name and a locateFeaturesOnDown flag.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface IdentifiableOverlay
{
    List<DisplayableFeature> locateFeatures(PointD pt, MapView mapView);

    List<DisplayableFeature> locateFeatures(final Envelope bounds, MapView mapView);

    String getFeatureName();

    boolean locateFeaturesOnDown();

    boolean detectHit(final PointD pt, MapView mapView);
}
