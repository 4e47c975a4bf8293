/*
 * A map overlay that draws device tracks from the shared singleton feature source. Building one
 * clears that source's cached features and registers this overlay with it. That lets the source
 * invalidate the overlay when tracks change.
 */
package net.dorroria.productx.obj.panel.map.overlay;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

public class DeviceTrackOverlay extends FeaturesOverlay<Feature> {
	
	private PXDeviceTrackFeatureSource featureSource = PXDeviceTrackFeatureSource.getInstance();

	public DeviceTrackOverlay() {
		// Each overlay gets a fresh random id.
		super(UUID.randomUUID().toString());
		// The cache is cleared and marked dirty, so the first fetch rebuilds from the database.
		// Registering replaces any overlay registered earlier.
		featureSource.clearCachedFeatures();
		featureSource.setDeviceTrackOverlay(this);
	}

	@Override
	public Collection<Feature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
		// In offline mode this returns null. Otherwise the viewport and flags are ignored and
		// every cached track is returned.
		if (NetworkStatus.getInstance().isOfflineMode()) {
			return null;
		}
		Collection<Feature> features = featureSource.getTracks();
		return features;
	}

	@Override
	public boolean clipFeaturesAtMapBounds() {
		return false;
	}

	@ScriptCallable
	public void refreshData() {
		// Only the track styles are reloaded. Points are rebuilt through the source's dirty flag.
		featureSource.refreshData();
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
		return "internal_devices";
	}
}
