/*
 * Renders map layers on a background thread into an offscreen bitmap, then swaps it with the
 * onscreen one. run() sizes the offscreen bitmap and calls the subclass's draw. Unless the pass
 * was cancelled, it then swaps the buffers under the CachingWrapper lock and records the corner
 * coordinates in the CachedBitmap, then asks the view to redraw. While running it is registered
 * with CancelledOp, so cancel() can reach any monitors that long operations add. The
 * scheduleDrawCacheable helpers hold back overlays that want a delay before a full draw.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.DelayedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

abstract class CachingRunnable implements CancelledOp.Cancelable, Runnable {
	private static final Logger LOG = LoggerFactory.getLogger();
	private MapView mapView;
	private CachingWrapper cachingWrapper;
	private final PointD ul;
	private final PointD lr;

	private MapViewCanvas mapViewCanvas;
	private long lastStartTime = 0;
	/**
	 * Volatile because cancel() may be called from other threads while run() reads the flag on the
	 * caching thread.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Monitors are told of cancellation; every access locks the set itself.
	 */
	Set<CancelledOp.CancelableMonitor> monitors = new HashSet<CancelledOp.CancelableMonitor>();

	/**
	 * Per-overlay record of the view state (center, scale, size) at the last scheduling, plus a
	 * one-thread scheduler for the delayed redraw. The -1 starting scale and size can never match
	 * a real view, so the first call counts as a change.
	 */
	private class DelayedOverlayWrapper {
		private DelayedOverlay overlay;
		private double scale = -1;
		private PointD center;
		private int width = -1;
		private int height = -1;
		private ScheduledThreadPoolExecutor pool;

		private DelayedOverlayWrapper(DelayedOverlay overlay) {
			this.overlay = overlay;
			pool = new ScheduledThreadPoolExecutor(1,
					new CCPSThreadFactory("DelayedOverlayThread"));
		}
	}

	/**
	 * Example: a draw started at 10,000 ms is left alone by a call at 10,400 and cancelled by one
	 * at 10,500. Because lastStartTime starts at 0, a call made before any draw always cancels.
	 */
	private static final long CANCEL_MAP_TIME_MS = 500;

	public CachingRunnable(MapView mapView) {
		this.mapView = mapView;
		ul = new PointD();
		lr = new PointD();
	}

	public void setCachingWrapper(CachingWrapper cachingWrapper) {
		this.cachingWrapper = cachingWrapper;
	}

	public void setMapViewCanvas(MapViewCanvas mapViewCanvas) {
		this.mapViewCanvas = mapViewCanvas;
	}

	public void cancelIfNecessary() {
		if ((System.currentTimeMillis() - lastStartTime) >= CANCEL_MAP_TIME_MS) {
			cancel();
		}
	}

	@Override
	public void cancel() {
		cancelled = true;
		synchronized (monitors) {
			for (CancelledOp.CancelableMonitor monitor : monitors) {
				monitor.cancel();
			}
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void addMonitor(CancelledOp.CancelableMonitor monitor) {
		synchronized (monitors) {
			monitors.add(monitor);
		}
	}

	@Override
	public void removeMonitor(CancelledOp.CancelableMonitor monitor) {
		synchronized (monitors) {
			monitors.remove(monitor);
		}
	}

	@Override
	public void run() {
		// The flag is cleared first so that a cancel aimed at an earlier pass does not abort this
		// one. The registration with CancelledOp lasts the whole pass and is removed in finally,
		// even on error.
		cancelled = false;
		CancelledOp.setCancelable(this);
		try {
			long renderStartTime = System.currentTimeMillis();

			int height = mapView.getHeight();
			int width = mapView.getWidth();

			// A null executor means destroy() has run, and holding the lock stops destroy() from
			// clearing fields midway. A bitmap of the same size is reused by clearing it;
			// otherwise the old one is recycled and a new one of the view's size is bound to the
			// offscreen canvas.
			synchronized (cachingWrapper) {
				if (cachingWrapper.cachingPoolExecutor != null) {
					if (cachingWrapper.offscreenBitmap != null
							&& cachingWrapper.offscreenBitmap.getHeight() == height
							&& cachingWrapper.offscreenBitmap.getWidth() == width) {
						cachingWrapper.offscreenCanvas.clear();
					} else {
						if (cachingWrapper.offscreenBitmap != null) {
							cachingWrapper.offscreenBitmap.recycle();
							cachingWrapper.offscreenBitmap = null;
						}
						cachingWrapper.offscreenBitmap = GraphicsFactory
								.createBitmap(width, height);
						cachingWrapper.offscreenCanvas
								.setBitmap(cachingWrapper.offscreenBitmap);
					}
				}
			}

			// lastStartTime, set just before drawing, is the reference point for
			// cancelIfNecessary.
			if (cachingWrapper.cachingPoolExecutor != null) {
				lastStartTime = System.currentTimeMillis();

				draw(mapViewCanvas, mapView, renderStartTime);
			}

			// A cancelled pass skips the swap, so a partly drawn bitmap never becomes the onscreen
			// one.
			if (!cancelled) {
				/* This is the onscreen update */
				synchronized (cachingWrapper) { // ensure destroy() doesn't
												// see null Bitmaps
					// skip the update if the mapview has been destroyed
					if (cachingWrapper.cachingPoolExecutor != null) {
						// The onscreen bitmap is resized to the view here, so after the swap next
						// pass's offscreen target already has the right size.
						if (cachingWrapper.onscreenBitmap == null
								|| cachingWrapper.onscreenBitmap.getHeight() != height
								|| cachingWrapper.onscreenBitmap.getWidth() != width) {
							// size of screen has changed since last redraw; recycle and
							// fall through to reallocate
							if (cachingWrapper.onscreenBitmap != null) {
								cachingWrapper.onscreenBitmap.recycle();
								cachingWrapper.onscreenBitmap = null;
							}
							cachingWrapper.onscreenBitmap = GraphicsFactory
									.createBitmap(width, height);
						}

						/* Swap the onscreen/offscreen bitmaps: */
						Bitmap tmp = cachingWrapper.onscreenBitmap;
						// After the swap the fresh drawing is onscreen, and the old onscreen
						// bitmap becomes the offscreen target for the next pass.
						cachingWrapper.onscreenBitmap = cachingWrapper.offscreenBitmap;
						cachingWrapper.offscreenBitmap = tmp;
						tmp = null;
						cachingWrapper.offscreenCanvas
								.setBitmap(cachingWrapper.offscreenBitmap);

						cachingWrapper.cachedBitmap
								.setBitmap(cachingWrapper.onscreenBitmap);

						// ul and lr are the same two PointD objects on every pass, so the
						// CachedBitmap holds references that later passes overwrite.
						mapViewCanvas.getMapViewport().fromPixels(0, 0, ul);
						mapViewCanvas.getMapViewport().fromPixels(width, height, lr);
						cachingWrapper.cachedBitmap.setUl(ul);
						cachingWrapper.cachedBitmap.setLr(lr);
					}
				}
			}

			// Reached on every pass that does not throw, whether cancelled or not.
			mapView.postInvalidate(); // redraw on the UI thread
		} catch (Throwable thr) {
			// Any throwable is logged and swallowed here; no invalidate is posted in that case.
			LOG.error(MapView.class, "Failed to cache map layers: ", thr);
		} finally {
			CancelledOp.removeCancelable();
		}
	}

	/**
	 * Static, so one wrapper per overlay is shared by all caching runnables. A lookup without the
	 * lock comes first, then a re-check under the map's lock, so that only one wrapper is created
	 * per overlay.
	 */
	private static Map<Overlay, DelayedOverlayWrapper> delayedOverlayMap = new HashMap<Overlay, DelayedOverlayWrapper>();

	protected RenderStatus scheduleDrawCacheable(final Overlay overlay,
			MapViewCanvas canvas, final MapViewInvalidator mapViewInvalidator,
			final long when, final DeferredFeatureResponse deferred) {
		if (overlay instanceof DelayedOverlay) {
			DelayedOverlayWrapper wrapper = delayedOverlayMap.get(overlay);
			if (wrapper == null) {
				synchronized (delayedOverlayMap) {
					wrapper = delayedOverlayMap.get(overlay);
					if (wrapper == null) {
						wrapper = new DelayedOverlayWrapper(
								(DelayedOverlay) overlay);
						delayedOverlayMap.put(overlay, wrapper);
					}
				}
			}

			// If the view is unchanged, a full draw is done. If it changed, the new state is
			// stored, any pending redraw is dropped, invalidateMap is scheduled after the
			// overlay's delay, and drawCached fills in meanwhile. Example: with a 300 ms delay and
			// pans at 0 and 100 ms, the second pan clears the first task. The redraw fires at 400
			// ms, the view then matches, and the full draw runs.
			MapViewport vp = canvas.getMapViewport();
			final MapView mv = canvas.getMapViewport().getMapView();

			// has the view changed since the last time we were drawn?
			if (vp.center.equals(wrapper.center)
					&& vp.getScale() == wrapper.scale
					&& mv.getWidth() == wrapper.width
					&& mv.getHeight() == wrapper.height) {
				return overlay.drawCacheable(canvas, mapViewInvalidator, when,
						deferred, false);
			} else {
				// the view has changed - clear the task queue and set new timer
				wrapper.center = vp.getCenter();
				wrapper.scale = vp.getScale();
				wrapper.width = mv.getWidth();
				wrapper.height = mv.getHeight();
				wrapper.pool.getQueue().clear();
				wrapper.pool.schedule(new Runnable() {
					@Override
					public void run() {
						mv.invalidateMap();
					}
				}, wrapper.overlay.getDelayMillis(), TimeUnit.MILLISECONDS);
				return wrapper.overlay.drawCached(canvas, mapViewInvalidator,
						when, deferred);
			}
		} else {
			return overlay.drawCacheable(canvas, mapViewInvalidator, when,
					deferred, false);
		}
	}

	protected RenderStatus scheduleDrawCacheable(final Overlay overlay,
			MapViewCanvas canvas, final MapViewInvalidator mapViewInvalidator,
			final long when, final DeferredFeatureResponse deferred,
			List<Overlay> overlays) {
		// Same as the overload above, but the overlays list is passed on to the full draw; the
		// cached-draw path does not receive it.
		if (overlay instanceof DelayedOverlay) {
			DelayedOverlayWrapper wrapper = delayedOverlayMap.get(overlay);
			if (wrapper == null) {
				synchronized (delayedOverlayMap) {
					wrapper = delayedOverlayMap.get(overlay);
					if (wrapper == null) {
						wrapper = new DelayedOverlayWrapper(
								(DelayedOverlay) overlay);
						delayedOverlayMap.put(overlay, wrapper);
					}
				}
			}

			MapViewport vp = canvas.getMapViewport();
			final MapView mv = canvas.getMapViewport().getMapView();

			// has the view changed since the last time we were drawn?
			if (vp.center.equals(wrapper.center)
					&& vp.getScale() == wrapper.scale
					&& mv.getWidth() == wrapper.width
					&& mv.getHeight() == wrapper.height) {
				return overlay.drawCacheable(canvas, mapViewInvalidator, when,
						deferred, false, overlays);
			} else {
				// the view has changed - clear the task queue and set new timer
				wrapper.center = vp.getCenter();
				wrapper.scale = vp.getScale();
				wrapper.width = mv.getWidth();
				wrapper.height = mv.getHeight();
				wrapper.pool.getQueue().clear();
				wrapper.pool.schedule(new Runnable() {
					@Override
					public void run() {
						mv.invalidateMap();
					}
				}, wrapper.overlay.getDelayMillis(), TimeUnit.MILLISECONDS);
				return wrapper.overlay.drawCached(canvas, mapViewInvalidator,
						when, deferred);
			}
		} else {
			return overlay.drawCacheable(canvas, mapViewInvalidator, when,
					deferred, false, overlays);
		}
	}

	public abstract String getDebugName();

	public abstract RenderStatus draw(MapViewCanvas mapViewCanvas,
			MapView mapView, long renderStartTime);

}
