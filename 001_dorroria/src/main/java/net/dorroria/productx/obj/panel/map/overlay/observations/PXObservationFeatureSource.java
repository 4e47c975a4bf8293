/*
 * Lazily created singleton that holds the last overlay registered with it and forwards observation
 * updates to that overlay's refresh.
 */
package net.dorroria.productx.obj.panel.map.overlay.observations;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class PXObservationFeatureSource implements CCPSLoadable {

    private static PXObservationFeatureSource instance;

    private ObservationsOverlay observationsOverlay;

    private PXObservationFeatureSource() {
    }

    public static PXObservationFeatureSource getInstance() {
	if (instance == null) {
	    instance = new PXObservationFeatureSource();
	}
	return instance;
    }

    public void setObservationsOverlay(ObservationsOverlay observationsOverlay) {
	this.observationsOverlay = observationsOverlay;
    }

    public void observationsUpdated() {
	// Does nothing until an overlay has registered.
	if (observationsOverlay != null) {
	    observationsOverlay.refresh();
	}
    }

}
