package net.dorroria.ccps.obj.panel.map.mapview;

/**
 * Enumeration used by the {@link Overlay#drawCacheable(MapViewCanvas, MapViewInvalidator, long, net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse, boolean)}
 * method to indicate whether the overlay actually performed any drawing.
 */
public enum RenderStatus {
	/**
	 * DRAWN means the overlay actually drew something during drawCacheable.
	 */
	DRAWN, NOT_DRAWN
}
