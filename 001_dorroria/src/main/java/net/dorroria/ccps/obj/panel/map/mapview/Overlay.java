package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;

/**
 * Base class of all CCPS map overlays.
 *
 */
public abstract class Overlay {
	private boolean isMultiThreaded = false;
	private boolean enabled;
	private List<EnableListener> enableListeners = new ArrayList<>();
	private String identifier;

	public Overlay(String identifier) {
		setIdentifier(identifier);
	}

	/**
	 * Draws the part of the overlay that can be cached between refreshes.
	 *
	 * @return whether anything was drawn
	 */
	public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferred, boolean synchronous) {
		return RenderStatus.NOT_DRAWN;
	}

	public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferred, boolean synchronous, List<Overlay> overlays) {
		return RenderStatus.NOT_DRAWN;
	}

	public boolean hasDeferredLabels() {
		return false;
	}

	public boolean clearPlacementCache() {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public PointD getCenterPoint(MapView mapView) {
		return null;
	}

	@ScriptCallable
	public Envelope getBounds() {
		return null;
	}

	/**
	 * @return The icon of the overlay or null if it doesnt have one.
	 */
	@ScriptCallable
	public Image getIcon() {
		return null;
	}

	/**
	 * Use for things like gps pointer, etc that require full redraw
	 * on every refresh.
	 *
	 * @param canvas
	 * @param mapViewInvalidator
	 * @param when
	 * @param deferred
	 */
	public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred) {
		return null;
	}

	/**
	 * Does the overlay support collision detection or deconfliction.
	 *
	 * @return
	 */
	@ScriptCallable
	public boolean supportsCollisionDetection() {
		// Reads the property on every call, so changes take effect without re-creating the
		// overlay.
		return PropertyManager.booleanValueForKey("EnableIconDeconfliction");
	}

	public boolean supports3D() {
		return false;
	}

	public boolean supports2D() {
		return true;
	}

	public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {
		return null;
	}

	public void setMultiThreaded(boolean isMultiThreaded) {
		this.isMultiThreaded = isMultiThreaded;
	}

	public boolean isMultiThreaded() {
		return isMultiThreaded;
	}

	@ScriptCallable
	public void setEnabled(Boolean enabled) {
		boolean changed = (enabled != this.enabled);
		this.enabled = enabled;
		if (!this.enabled) {
			cleanup();
		}
		if (changed && enableListeners != null) {
			for (EnableListener enableListener : enableListeners) {
				enableListener.onChange(enabled);
			}
		}
	}

	public void cleanup() {
	}

	/**
	 * Listeners are never removed, and they are called in the order they were added.
	 */
	public void addEnableListener(EnableListener enableListener) {
		enableListeners.add(enableListener);
	}

	@ScriptCallable
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the spatial reference systems this overlay supports.
	 *
	 * @return
	 */
	public abstract Collection<SRS> getSupportedSrsList();

	public String getIdentifier() {
		return identifier;
	}

	@ScriptCallable
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
