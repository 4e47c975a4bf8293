package net.dorroria.ccps.obj.panel.map.overlay;

import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

/**
 * An overlay that can draw from its cache; getDelayMillis gives its delay in milliseconds.
 */
public interface DelayedOverlay {

	public int getDelayMillis();

	/**
	 * Draws from the cache.
	 *
	 * @param canvas
	 * @param mapViewInvalidator
	 * @param when time for which the overlay will be drawn
	 * @param deferred storage for results of defered feature lookup
	 * @return status of rendering
	 */
	public RenderStatus drawCached(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when,
									DeferredFeatureResponse deferred);

}
