/*
 * Static, script-callable factories, each returning a newly built map overlay as the base Overlay
 * type. No instances are cached here.
 */
package net.dorroria.productx.obj.panel.map.overlay;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.obj.panel.map.overlay.feature.location.LocationOverlay;
import net.dorroria.productx.obj.panel.map.overlay.observations.ObservationsOverlay;

public class PXOverlayFactory implements CCPSLoadable {

    @ScriptCallable
    public static Overlay createSensorObservationOverlay() {
        ObservationsOverlay observationsOverlay = new ObservationsOverlay();
        return observationsOverlay;
    }
	
	@ScriptCallable
	public static Overlay createLocationOverlay() {
		LocationOverlay locationOverlay = new LocationOverlay();
		return locationOverlay;
	}
	
	@ScriptCallable
	public static Overlay createDeviceTrackFeatureOverlay() {
		// Each call makes a new overlay. Building it clears the shared track cache and makes it
		// the source's invalidation target.
		return new DeviceTrackOverlay();
	}
}
