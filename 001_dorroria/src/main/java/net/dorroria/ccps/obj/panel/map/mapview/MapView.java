/*
 * Hosts an interactive map: a platform subclass supplies size, invalidation and child views, while
 * this class routes input and builds each frame. A touch event goes first to every overlay under
 * the overlay read lock. It then goes to the scale and pan detectors, whose listeners drive the
 * shared MapController. If no overlay claimed it, it finally goes to the extra detectors and the
 * on-map controls. invalidateMap sets regionInvalid and posts invalidate to the UI thread. The
 * next dispatchDraw clears that flag and, while holding the viewport monitor, gives each of the
 * two CachingWrappers a viewport snapshot to render on its executor when idle, then draws
 * uncacheable basemap content, the cached bitmaps fitted to the current viewport, and uncacheable
 * overlay content.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.gestures.ScaleGestureDetector;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.DebugOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

/**
 * A View that displays Maps. It draws a basemap and a set of Overlays, and responds to user gestures (pan, zoom).
 * <p/>
 * Redrawing happens when the map is invalidated; the basemap and the overlays are rendered into cached bitmaps
 * in the background, and uncacheable content is drawn directly on each pass.
 */
public abstract class MapView implements MapViewInvalidator {

    /**
     * Created in the constructor and shared with both gesture listeners, which turn gestures into
     * pan and zoom calls on it.
     */
    private MapController mapController;

    /**
     * dispatchDraw starts, steps and then nulls this, so null means no animation is pending.
     */
    Animator mapAnimator;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Consulted in insertion order, and only for events no overlay handled; the first one to
     * return true stops the search.
     */
    private List<GestureDetector> additionalGestureDetectors = new LinkedList<GestureDetector>();

    protected MapViewportD viewport;

    /**
     * Becomes true once onSizeChanged sees a positive width and height, or setRendered is called;
     * nothing here resets it.
     */
    private boolean isRendered;

    /**
     * Any thread can set this through invalidateMap, and each frame clears it atomically, so
     * several invalidations before one frame cause a single cache refresh.
     */
    protected AtomicBoolean regionInvalid = new AtomicBoolean(false);

    /**
     * Wraps the live viewport and, during a frame, the platform canvas; uncacheable basemap and
     * overlay content is drawn through it.
     */
    private MapViewCanvas uncachedCanvas;

    private BasemapOverlay basemap;

    /**
     * Iterated under overlayReadLock in insertion order, both for touch handling and for drawing.
     */
    private LinkedHashSet<Overlay> overlays;

    private ReentrantReadWriteLock overlayLock = new ReentrantReadWriteLock();

    private final Lock overlayReadLock = overlayLock.readLock();

    private final Lock overlayWriteLock = overlayLock.writeLock();

    private CachingWrapper basemapCachingWrapper;

    private CachingWrapper layersCachingWrapper;

    /**
     * Basemap first, layers second; this is also the order in which the cached bitmaps are drawn,
     * so layers land over the basemap.
     */
    private CachingWrapper cachingWrappers[];

    private MapPanelControlView controls;

    /**
     * One shared runnable posted to the UI thread; once destroy has run, it no longer calls
     * invalidate.
     */
    private Runnable invalidateRunnable;

    private boolean destroyed = false;

    private boolean enabledControls = true;

    /**
     * Event time of the last multi-pointer event the scale detector handled; single-pointer events
     * that come within 50 of it skip the pan detector.
     */
    private long scaleEventTime;

    /**
     * The controller is built first so both listeners capture it, and each caching runnable is
     * linked to its wrapper in both directions.
     */
    protected MapView() {
        mapController = new MapController(this);

        this.gestureDetector = GestureDetectorFactory.createGestureDetector(new MapViewGestureListener(this.mapController));
        this.scaleGestureDetector = GestureDetectorFactory.createScaleGestureDetector(new MapViewScaleGestureListener(this.mapController));

        viewport = new MapViewportD(this);

        overlays = new LinkedHashSet<Overlay>();

        BasemapCachingRunnable basemapCachingRunnable = new BasemapCachingRunnable(this, basemap);
        basemapCachingWrapper = new CachingWrapper("Basemap", basemapCachingRunnable);
        basemapCachingRunnable.setCachingWrapper(basemapCachingWrapper);

        // The layers runnable gets the live overlay set and the read lock, so background rendering
        // can lock the set the same way touch handling and drawing do.
        LayersCachingRunnable layersCachingRunnable = new LayersCachingRunnable(this, overlays, overlayReadLock);
        layersCachingWrapper = new CachingWrapper("Layers", layersCachingRunnable);
        layersCachingRunnable.setCachingWrapper(layersCachingWrapper);

        cachingWrappers = new CachingWrapper[] {
                basemapCachingWrapper,
                layersCachingWrapper
        };

        uncachedCanvas = new MapViewCanvas();
        // The uncached canvas holds the live viewport, not a clone, so uncacheable drawing always
        // follows the current view.
        uncachedCanvas.setMapViewport(getViewport());

        invalidateRunnable = new Runnable() {
            public void run() {
                if (!destroyed) {
                    invalidate();
                }
            }
        };
    }

    /**
     * A positive size marks the view as rendered and flushes the operations the controller queued
     * while it had no size; invalidation happens for every size, zero included.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            isRendered = true;
            if (mapController != null) {
                mapController.runQueuedOpererations();
            }
        }
        invalidateMap();
    }

    public boolean isRendered() {
        return isRendered;
    }

    public void setRendered() {
        isRendered = true;
    }

    /**
     * When an animation finishes, the view re-centres on the basemap's centre point, if the
     * basemap gives one, by starting a new controller animation.
     */
    void setMapAnimator(Animator mapAnimator) {
        this.mapAnimator = mapAnimator;
        this.mapAnimator.setAnimatorListener(new Animator.AnimatorListener() {
            public void animationStarted() {

            }

            public void animationFinished() {
                if (basemap != null && basemap.getCenterPoint(MapView.this) != null) {
                    mapController.animateTo(basemap.getCenterPoint(MapView.this));
                }
            }
        });
    }

    Animator getMapAnimator() {
        return mapAnimator;
    }

    public MapController getMapController() {
        return mapController;
    }

    public MapViewportD getViewport() {
        return viewport;
    }

    /**
     * Cleans up the previous basemap before replacing it, then recomputes the viewport bounds;
     * passing null clears the basemap and leaves the bounds as they were.
     */
    public void setBasemap(BasemapOverlay basemap) {
        if (this.basemap != null) {
            this.basemap.cleanup();
        }
        this.basemap = basemap;
        updateViewportBoundsFromBasemap();
    }

    public BasemapOverlay getBasemap() {
        return basemap;
    }

    /**
     * If the basemap, srs, projection info or basemap bounds are missing, this only copies the
     * basemap bounds when a basemap exists. Otherwise it takes the visible area from the pixel
     * corners and clamps it to the projection bounds. It converts that area to the basemap's srs
     * when the two differ, then sets the viewport bounds to the basemap bounds. It also zooms the
     * displayed MapPanel to the basemap when the area misses the basemap or fully contains it.
     */
    public void updateViewportBoundsFromBasemap() {
        if (basemap == null || viewport.getSrs() == null || viewport.getSrs().getProjectionInfo() == null || basemap.getBounds() == null) {
            if (basemap != null) {
                viewport.setBounds(basemap.getBounds());
            }
        } else {
            Envelope mapBounds = null;
            MapView mv = viewport.getMapView();
            PointD ul = new PointD();
            PointD lr = new PointD();
            viewport.fromPixels(0, 0, ul);
            viewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

            /* Limit the visible area to the valid map bounds (the portion of the world reachable in the viewport's srs)
             * before testing it against the basemap bounds.
             */
            Envelope mapSrsBounds = viewport.getSrs().getProjectionInfo().getBounds();
            // The min and max calls first order the corners, whichever way y grows. Example:
            // ul.x=-200, lr.x=50 with projection minX=-180 and maxX=180 give
            // minX=max(-200,-180)=-180 and maxX=min(50,180)=50.
            double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
            double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
            double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
            double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);

            mapBounds = new Envelope(viewport.getSrs(), minX, minY, maxX, maxY);

            // Converting only when the srs differ means intersects and contains always compare
            // envelopes in the basemap's srs.
            if (!viewport.getSrs().equals(basemap.getBounds().getSrs())) {
                mapBounds = Converter.convert(mapBounds, basemap.getBounds().getSrs()).getEnvelope();
            }

            if (mapBounds.intersects(basemap.getBounds()) && !mapBounds.contains(basemap.getBounds())) {
                viewport.setBounds(basemap.getBounds());
            } else {
                viewport.setBounds(basemap.getBounds());
                if (MapPanel.getDisplayedMapPanel() != null) {
                    MapPanel.getDisplayedMapPanel().zoomToGeometry(basemap.getBounds());
                }
            }
        }
    }

    public LinkedHashSet<Overlay> getOverlays() {
        return overlays;
    }

    public Lock getOverlayReadLock() {
        return overlayReadLock;
    }

    public Lock getOverlayWriteLock() {
        return overlayWriteLock;
    }

    /**
     * Safe to call from any thread in the sense that the actual invalidate is always run on the UI
     * thread through ThreadDispatcher.
     */
    public void postInvalidate() {
        ThreadDispatcher.runOnUiThread(invalidateRunnable);
    }

    public void invalidateMap() {
        regionInvalid.set(true);
        postInvalidate();
    }

    public void addAdditionalGestureDetector(GestureDetector detector) {
        additionalGestureDetectors.add(detector);
    }

    /**
     * Returns true only if an overlay or an extra detector handled the event. An empty overlay set
     * also counts as handled, which returns true and skips the extra detectors and the controls.
     * The pan and scale detector results never change the return value.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean overlayHandled = overlays.isEmpty();

        try {
            overlayReadLock.lock();

            // Every overlay sees the event, even after an earlier one has returned true.
            for (Overlay overlay : overlays) {
                if (overlay.onTouchEvent(event, this)) {
                    overlayHandled = true;
                }
            }
        } finally {
            overlayReadLock.unlock();
        }

        // With several pointers, the scale detector goes first, and the pan detector runs only if
        // scaling neither handled the event nor is still in progress.
        if (event.getPointerCount() > 1) {
            boolean handled = scaleGestureDetector.onTouchEvent(event);
            if (handled) {
                scaleEventTime = event.getEventTime();
            }

            if (!handled && !scaleGestureDetector.isInProgress()) {
                handled = gestureDetector.onTouchEvent(event);
            }
        } else {
            boolean handled = false;
            // Example: a scale event handled at time 1000 makes a single-pointer event at 1040
            // skip the pan detector, because 40 is not over 50; one at 1051 reaches it. If the pan
            // detector does not handle the event, the scale detector gets it.
            if (event.getEventTime() - scaleEventTime > 50) {
                handled = gestureDetector.onTouchEvent(event);
            }

            if (!handled) {
                handled = scaleGestureDetector.onTouchEvent(event);
            }
        }

        // On action code 1, the view re-centres on the basemap's centre point if there is one,
        // whatever handled the event.
        if (event.getAction() == 1) {
            if (basemap != null && basemap.getCenterPoint(MapView.this) != null) {
                mapController.animateTo(basemap.getCenterPoint(MapView.this));
            }
        }

        if (!overlayHandled) {
            for (GestureDetector gd : additionalGestureDetectors) {
                if (gd.onTouchEvent(event)) {
                    overlayHandled = true;
                    break;
                }
            }
            // The controls cancel their pending hide for any non-negative action except 2, 3, 6
            // and 7. Actions 0 and 4 show them, and actions 1 and 4 schedule a hide, so action 4
            // both shows the controls and schedules hiding.
            if (controls != null && (event.getAction() >= 0 && event.getAction() != 2
                    && event.getAction() != 3
                    && event.getAction() != 7
                    && event.getAction() != 6)) {
                controls.cancelHide();
            }
            if ((event.getAction() == 0 || event.getAction() == 4) && controls != null) {
                controls.show();
            }
            if ((event.getAction() == 1
                    || event.getAction() == 4) && controls != null) {
                controls.scheduleHide();
            }
        }

        return overlayHandled;
    }

    /**
     * Scratch rectangles reused by each dispatchDraw call, the only place that sets them.
     */
    private Rect destRect = GraphicsFactory.createRect();
    private Rect srcRect = GraphicsFactory.createRect();

    /**
     * Renders one frame and calls invalidate again while an animation runs or a cache could not be
     * handed off, so frames keep coming until both settle.
     */
    protected void dispatchDraw(Canvas canvas) {
        long renderStartTime = System.currentTimeMillis();
        
        boolean repaintRequired = false;
        // An animator that is pending but not running is started with this frame's time, or
        // dropped if it has already finished; a running one is stepped, then dropped once it
        // finishes.
        if (mapAnimator != null && !mapAnimator.isAnimating()) {
            if (!(mapAnimator.isFinished())) {
                mapAnimator.startAnimation(renderStartTime);
            } else {
                mapAnimator = null;
            }
        }

        if (mapAnimator != null) {
            mapAnimator.stepAnimation(renderStartTime);
            if (mapAnimator.isFinished()) {
                mapAnimator = null;
            } else {
                repaintRequired = true;
            }
        }

        synchronized (viewport) {
            // The flag is cleared even if a wrapper is still busy. That wrapper keeps its
            // cachedCanvas and sets repaintRequired, so the next frame retries it: wasInvalid is
            // then false, but cachedCanvas is not null.
            final boolean wasInvalid = regionInvalid.getAndSet(false);
            
            /**
             * Update Cache Layers
             */

            for (CachingWrapper cachingWrapper : cachingWrappers) {
                // A wrapper with no pending canvas is skipped unless the region is invalid.
                // Otherwise it gets a new canvas over its offscreen canvas, using a cloned
                // viewport, or its pending canvas has its viewport updated to the current one.
                if (!wasInvalid && cachingWrapper.cachedCanvas == null) {
                    continue;
                } else if (cachingWrapper.cachedCanvas == null) {
                    cachingWrapper.cachedCanvas = new MapViewCanvas();
                    cachingWrapper.cachedCanvas.setMapViewport((MapViewport)getViewport().clone());
                    cachingWrapper.cachedCanvas.setCanvas(cachingWrapper.offscreenCanvas);
                } else {
                    cachingWrapper.cachedCanvas.getMapViewport().copy(viewport);
                }

                cachingWrapper.cachingRunnable.cancelIfNecessary();

                // Submits only when the executor exists and has no active task. The canvas moves
                // to the runnable and the field is nulled, so later valid frames skip this wrapper
                // until the next invalidation.
                if (cachingWrapper.cachingPoolExecutor != null
                        && cachingWrapper.cachingPoolExecutor.getActiveCount() <= 0) {
                    cachingWrapper.cachingRunnable.setMapViewCanvas(cachingWrapper.cachedCanvas);
                    cachingWrapper.cachedCanvas = null;
                    cachingWrapper.cachingPoolExecutor.submit(cachingWrapper.cachingRunnable);
                } else {
                    repaintRequired = true;
                }
            }

            /**
             * Perform Drawing
             */
            uncachedCanvas.setCanvas(canvas);

            // Layering order: uncacheable basemap content, then the cached bitmaps over it, then
            // uncacheable overlay content on top.
            if (basemap != null) {
                basemap.drawUncacheable(uncachedCanvas, this, renderStartTime, null);
            }

            for (CachingWrapper cachingWrapper : cachingWrappers) {
                // Synchronizes on the wrapper so the bitmap and its corner coordinates are read
                // together.
                synchronized (cachingWrapper) {
                    if ((cachingWrapper.cachedBitmap != null) && (cachingWrapper.cachedBitmap.getBitmap() != null)) {
                        // The bitmap's map corners are projected with the current viewport, so a
                        // bitmap rendered for an older view is stretched and shifted to fit; after
                        // a 2x zoom in, its destination rectangle is twice as wide as when it was
                        // rendered.
                        getViewport().toPixels(cachingWrapper.cachedBitmap.getUl(), cachingWrapper.ulPixels);
                        getViewport().toPixels(cachingWrapper.cachedBitmap.getLr(), cachingWrapper.lrPixels);

                        destRect.set(cachingWrapper.ulPixels.getX(),
                                cachingWrapper.ulPixels.getY(),
                                cachingWrapper.lrPixels.getX(),
                                cachingWrapper.lrPixels.getY()
                        );

                        // The whole bitmap is the source, so all scaling comes from destRect.
                        srcRect.set(0, 0, cachingWrapper.cachedBitmap.getBitmap().getWidth(), cachingWrapper.cachedBitmap.getBitmap().getHeight());

                        canvas.drawBitmap(cachingWrapper.cachedBitmap.getBitmap(),
                                srcRect,
                                destRect,
                                cachingWrapper.cachedBitmapPaint
                        );
                    }
                }
            }

            // One fresh deferred response per frame, shared by all overlays during this pass.
            DeferredFeatureResponse deferred = new DeferredFeatureResponse(new ArrayList(), new ArrayList());

            try {
                overlayReadLock.lock();

                for (Overlay overlay : overlays) {
                    overlay.drawUncacheable(uncachedCanvas, this, renderStartTime, deferred);
                }
            } finally {
                overlayReadLock.unlock();
            }

            // Child layout runs while the viewport monitor is still held, after all drawing.
            layoutChildren();
        }

        if (repaintRequired) {
            invalidate();
        }
    }

    private DebugOverlay debugOverlay;

    private void paintDebugLayer(MapViewCanvas canvas, MapView mapView, long renderStartTime) {
        if (debugOverlay == null) {
            debugOverlay = new DebugOverlay();
        }

        DeferredFeatureResponse deferred = new DeferredFeatureResponse(null, null);
        debugOverlay.drawUncacheable(canvas, this, renderStartTime, deferred);
    }

    public void hideMapControls() {
        if (controls != null) {
            controls.remove();
        }
    }

    public void destroyControls() {
        if (controls != null) {
            controls.destroy();
        }
    }

    public MapPanelControlView getControlView() {
        return controls;
    }

    public void setEnabledControls(boolean enabledControls) {
        this.enabledControls = enabledControls;
    }

    public boolean getEnabledControls() {
        return enabledControls;
    }

    /**
     * Created on the first add and set to null by destroy, so a later add creates a new list.
     */
    private List<MapPanel.LayoutListener> layoutListeners;

    public void addLayoutListener(MapPanel.LayoutListener listener) {
        if (layoutListeners == null) {
            layoutListeners = new ArrayList<MapPanel.LayoutListener>();
        }
        layoutListeners.add(listener);
    }

    /**
     * The first layout creates the controls and applies enabledControls to them. Later layouts
     * only report the new bounds to the existing controls, so setEnabledControls after that point
     * does not reach them here.
     */
    public void onLayout(int l, int t, int r, int b) {
        if (controls == null) {
            controls = createControlView();
            controls.setShowZoomControls(enabledControls);
        } else {
            controls.mapPanelBoundsUpdated();
        }

        if (layoutListeners != null) {
            for (MapPanel.LayoutListener listener : layoutListeners) {
                listener.layoutChanged(l, t, r, b);
            }
        }

        layoutChildren();
    }

    /**
     * Stops the caching wrappers first, then detaches the basemap before cleaning it up, so
     * getBasemap already returns null during cleanup. Setting destroyed makes posted invalidations
     * do nothing.
     */
    public void destroy() {
        for (CachingWrapper cachingWrapper : cachingWrappers) {
            cachingWrapper.destroy();
        }
        if (basemap != null) {
            ManageableOverlay manageableOverlayBasemap = basemap;

            basemap = null;

            manageableOverlayBasemap.cleanup();
        }

        if (layoutListeners != null) {
            layoutListeners.clear();
        }
        layoutListeners = null;

        destroyed = true;
    }

    public void setMapRegionChangedFunction(String mapRegionChangedFunction) {
        viewport.setMapRegionChangedFunction(mapRegionChangedFunction);
    }

    public abstract MapPanelControlView createControlView();

    public abstract void layoutChildren();

    public abstract void setBackgroundColor(String color);

    public abstract String getBackgroundColor();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void invalidate();

    public abstract void getLocationOnScreen(int[] location);

    public abstract BalloonOverlayView createBalloonOverlayView(BalloonTapHandler tapHandler);

    public abstract void addBalloonOverlayView(BalloonOverlayView balloonOverlayView);

    public abstract void removeBalloonOverlayView(BalloonOverlayView balloonOverlayView);

    public abstract Object getView();
}
