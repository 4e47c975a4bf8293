/*
 * Shows at most one area-of-interest feature on the map, returning it for every viewport.
 * updateAoi replaces or removes that feature and asks the displayed map panel to redraw its
 * overlays, so changes appear at once.
 */
package net.dorroria.ccps.obj.panel.map.overlay.aoi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

public class AoiOverlay extends FeaturesOverlay<AoiFeature> {
	/**
	 * Holds zero or one feature, and it is empty only after updateAoi is given null.
	 */
	private List<AoiFeature> aoiFeatures = new ArrayList<AoiFeature>();
	
	public AoiOverlay(Geometry aoi) {
		// A random UUID as the identifier keeps each AOI overlay distinct.
		super(UUID.randomUUID().toString());
		aoiFeatures.add(new AoiFeature(aoi));
	}

	@Override
	public List<AoiFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
		// The viewport, the cache flags and the overlay list are ignored, and the field itself is
		// returned.
		return aoiFeatures;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		// Features are not clipped at the map bounds, so the whole outline is drawn.
		return false;
	}
	
	public void updateAoi(Geometry aoi) {
		aoiFeatures.clear();
		if (aoi != null) {
			aoiFeatures.add(new AoiFeature(aoi));
		}
		// Relies on a displayed MapPanel existing to trigger the redraw after the feature list
		// changes.
		MapPanel.getDisplayedMapPanel().refreshOverlays();
	}

	@Override
	public String getFeatureName() {
		return "AOI";
	}

	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	public List<SRS> getSupportedSrsList() {
		return null;
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "aoi_overlay";
	}

	@ScriptCallable
	@Override
	public Image getIcon() {
		return new Image(new Resource("aoi_overlay.png"));
	}
}
