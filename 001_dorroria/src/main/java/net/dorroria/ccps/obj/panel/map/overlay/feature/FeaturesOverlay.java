/*
 * Abstract overlay that draws a subclass-supplied collection of features onto a map canvas and
 * finds the features under a tap or inside an envelope. Both the cacheable and the uncacheable
 * draw entry points go through draw. draw fetches the features, renders them in repeated
 * style-level passes through a FeatureRenderer, can shade the area outside the map bounds, and
 * updates the balloon position. Each pass kind has its own renderer and its own scratch corner
 * points. Deferred labels and points are merged into the caller's response, to be rendered later
 * through renderDeferredLabels and renderDeferredPoints. Touch events go to a gesture detector
 * whose listener reports pans to registered PanListeners and moves a drag feature shared by all
 * instances.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.map3d.core.geometry.Rectangle;

/**
 * Draws the set of geographic features on the MapView.
 *
 */
public abstract class FeaturesOverlay<T extends Feature> extends
        ManageableOverlay implements IdentifiableOverlay {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Shared zero offset handed to the renderer for every feature without an animation
     * translation, so no Point is created per feature.
     */
    private static final Point POINT00 = GraphicsFactory.createPoint(0, 0);
    /**
     * Passed to the renderer with every feature. It stays null until setGlobalStyle is called.
     */
    private Style globalStyle;
    private String onLongPressHandlerFunctionId;
    /**
     * Created per instance with the inner listener, which can reach this overlay's panListeners
     * and repaintOverlay. onTouchEvent forwards every map touch to it.
     */
    private GestureDetector gestureDetector = GestureDetectorFactory.createGestureDetector(new MyOnGestureListener());
    /**
     * Static, so one drag target is shared by every FeaturesOverlay instance and subclass. It is
     * cleared when a drag ends with an up or cancel action.
     */
    private static DraggableFeature currentDragFeature = null;
    private List<PanListener> panListeners = new ArrayList<PanListener>();
    /**
     * Passed through to the renderer for every feature. It is false until setDrawGeoImages is
     * called.
     */
    private boolean drawGeoImages;
    /**
     * The cacheable and uncacheable draw paths each use their own renderer. setMultiThreaded
     * configures both.
     */
    private FeatureRenderer cacheableFeatureRenderer = new FeatureRenderer();
    private FeatureRenderer uncacheableFeatureRenderer = new FeatureRenderer();

    // Cached to minimize creations
    private final PointD cacheableUL = new PointD();
    private final PointD cacheableLR = new PointD();
    /**
     * Scratch corners for the uncacheable path. They are kept apart from the cacheable pair, so
     * the two paths never write the same PointD.
     */
    private final PointD uncacheableUL = new PointD();
    private final PointD uncacheableLR = new PointD();

    /**
     * Constructs the overlay with the given identifier.
     */
    public FeaturesOverlay(String identifier) {
        super(identifier);
    }

    @ScriptCallable
    @Override
    public void setAlphaPercent(Integer alphaPercent) {
        super.setAlphaPercent(alphaPercent);
    }

    @ScriptCallable
    public void setDrawGeoImages(boolean drawGeoImages) {
        this.drawGeoImages = drawGeoImages;
    }

    public Style getGlobalStyle() {
        return globalStyle;
    }

    @ScriptCallable
    public void setGlobalStyle(Style globalStyle) {
        this.globalStyle = globalStyle;
    }

    /**
     * Does nothing when no map panel is displayed or the displayed panel has no current map view.
     */
    @ScriptCallable
    public void repaintOverlay() {
        if (MapPanel.getDisplayedMapPanel() != null
                && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
            MapPanel.getDisplayedMapPanel().getCurrentMapView().postInvalidate();
        }
    }

    /**
     * Uses the same null guards as repaintOverlay, but calls invalidateMap on the current view
     * instead of postInvalidate.
     */
    @ScriptCallable
    public void invalidateOverlay() {
        if (MapPanel.getDisplayedMapPanel() != null
                && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
            MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
        }
    }

    /**
     * Draw the features.
     */
    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas,
                                      MapViewInvalidator mapViewInvalidator, long currentDrawTime,
                                      DeferredFeatureResponse dfr, boolean clonedInZoom) {

        // Cacheable pass without an overlay list, so fetchFeatures receives null for its overlays
        // argument.
        return draw(canvas, mapViewInvalidator, currentDrawTime, dfr, true,
                null);

    }

    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas,
                                      MapViewInvalidator mapViewInvalidator, long currentDrawTime,
                                      DeferredFeatureResponse dfr, boolean clonedInZoom,
                                      List<Overlay> allOverlays) {

        return draw(canvas, mapViewInvalidator, currentDrawTime, dfr, true,
                allOverlays);

    }

    @Override
    public RenderStatus drawUncacheable(MapViewCanvas canvas,
                                        MapViewInvalidator mapViewInvalidator, long currentDrawTime,
                                        DeferredFeatureResponse dfr) {
        // Uncacheable pass. draw asks fetchFeatures for queued rather than cacheable features, and
        // only features whose isCacheable is false get rendered.
        return draw(canvas, mapViewInvalidator, currentDrawTime, dfr, false,
                null);
    }

    /**
     * Shared body of all draw entry points. A null or empty fetch returns NOT_DRAWN at once, which
     * also skips the clipping shade and the balloon update. Otherwise the status comes from
     * drawFeatures, and the clipping shade is applied even when nothing was drawn.
     */
    private RenderStatus draw(MapViewCanvas canvas,
                              MapViewInvalidator mapViewInvalidator,
                              long currentDrawTime, DeferredFeatureResponse deferredFeatures,
                              boolean cacheable, List<Overlay> allOverlays) {

        System.currentTimeMillis();

        RenderStatus renderStatus = RenderStatus.NOT_DRAWN;

        Canvas paintCanvas = canvas.getCanvas();
        MapViewport viewport = canvas.getMapViewport();
        MapView mapView = viewport.getMapView();

        // The two flags are always opposite: a cacheable pass requests cacheable=true,
        // queued=false, and an uncacheable pass requests false, true.
        Collection<T> featuresToDraw = fetchFeatures(viewport, cacheable,
                !cacheable, allOverlays);

        if (featuresToDraw == null || featuresToDraw.size() <= 0) {
            return RenderStatus.NOT_DRAWN;
        }

        renderStatus = drawFeatures(featuresToDraw, paintCanvas, viewport,
                mapView, currentDrawTime, deferredFeatures, cacheable);

        // Four translucent rectangles shade the canvas outside the box spanned by the pixel
        // positions of the bounds' min and max corners. They are a full-width band above
        // minPixel's y, left and right strips between minPixel's y and maxPixel's y, and a
        // full-width band below maxPixel's y.
        if (clipFeaturesAtMapBounds()) {
            Envelope envelop = viewport.getBounds();
            Point maxPixel = viewport.toPixels(envelop.getMaxX(),
                    envelop.getMaxY(), null);
            Point minPixel = viewport.toPixels(envelop.getMinX(),
                    envelop.getMinY(), null);

            // Draw overlays over features to make a clipping effect
            Rect above = GraphicsFactory.createRect(0, 0, paintCanvas.getWidth(), minPixel.getY());
            Rect left = GraphicsFactory.createRect(0, minPixel.getY(), minPixel.getX(),
                    maxPixel.getY());
            Rect right = GraphicsFactory.createRect(maxPixel.getX(), minPixel.getY(),
                    paintCanvas.getWidth(), maxPixel.getY());
            Rect bottom = GraphicsFactory.createRect(0, maxPixel.getY(), paintCanvas.getWidth(),
                    paintCanvas.getHeight());

            Paint fillPaint = GraphicsFactory.createPaint();
            // Alpha 125 of 255 gives black at just under half opacity, so the shaded features stay
            // visible underneath.
            fillPaint.setColor(Color.argb(125, 0, 0, 0));
            fillPaint.setStyle(Paint.Style.FILL);

            paintCanvas.drawRect(above, fillPaint);
            paintCanvas.drawRect(left, fillPaint);
            paintCanvas.drawRect(right, fillPaint);
            paintCanvas.drawRect(bottom, fillPaint);

        }

        // The balloon is repositioned against every fetched feature, including those later skipped
        // as off-screen or of the other cacheability.
        if (MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().updateBalloonPosition(
                    featuresToDraw);
        }
        return renderStatus;
    }

    /**
     * Renders in passes over a working copy of the features: pass n hands each remaining feature
     * to the renderer at style level n, and the level rises each time the iterator runs out. A
     * feature is removed when it is null, or once the level exceeds its sub-style count; a feature
     * with no style survives only level 0. Example: one feature with 2 sub-styles and one with
     * none are both rendered at level 0. Only the first is rendered at levels 1 and 2. The second
     * is removed at level 1 and the first at level 3, which ends the loop.
     */
    private RenderStatus drawFeatures(Collection<T> featuresToDraw,
                                      Canvas paintCanvas, MapViewport proj, MapView mapView,
                                      long currentDrawTime,
                                      DeferredFeatureResponse deferredFeatures, boolean cacheImage) {

        FeatureRenderer featureRenderer;
        PointD ul;
        PointD lr;

        if (cacheImage) {
            featureRenderer = this.cacheableFeatureRenderer;
            ul = this.cacheableUL;
            lr = this.cacheableLR;
        } else {
            featureRenderer = this.uncacheableFeatureRenderer;
            ul = this.uncacheableUL;
            lr = this.uncacheableLR;
        }

        boolean featureDrawn = false;
        if (featuresToDraw != null) {

            Envelope viewEnvelope = null;
            int styleLevel = 0;

            // A LinkedList copy, so removing finished features through the iterator is cheap and
            // the caller's collection is left untouched.
            List<T> features = new LinkedList<T>(featuresToDraw);

            Iterator<T> featuresIter = features.iterator();
            int count = 0;
            // Ends only when every feature has been removed. Features skipped for the wrong
            // cacheability, missing bounds or an off-screen position stay in the list until their
            // style level is exceeded.
            while (features.size() > 0) {
                // Periodically check whether the rendering was cancelled
                if (count++ % 50 == 0) {
                    // count is tested before it is incremented, so the check runs on iterations 1,
                    // 51, 101 and so on. A cancel returns NOT_DRAWN even if some features were
                    // already rendered.
                    if (CancelledOp.isCancelled()) {
                        return RenderStatus.NOT_DRAWN;
                    }
                }

                // Find a running styleLevel
                if (!featuresIter.hasNext()) {
                    // The iterator is exhausted, so the next pass starts over the remaining
                    // features at one style level higher.
                    featuresIter = features.iterator();
                    styleLevel++;
                }

                // Find a valid feature, and valid style
                T feature = featuresIter.next();
                boolean isContinue = true;
                if (feature == null) {
                    isContinue = false;
                } else {
                    // The fallback style is used only when the feature has no style of its own.
                    Style style = feature.getStyle() == null ? feature.getFallbackStyle() : feature.getStyle();
                    if (styleLevel > 0 && (style == null || styleLevel > style.getNumSubStyles())) {
                        isContinue = false;
                    }
                }
                if (!isContinue) {
                    featuresIter.remove();
                    continue;
                }

                // Skip if the feature is not what we want right now
                boolean cachable = ((DisplayableFeature) feature).isCacheable();
                // Skips a feature whose cacheability differs from the pass: a cacheable pass draws
                // only cacheable features and an uncacheable pass only the others. The feature is
                // not removed, so later passes visit it again.
                if ((!cacheImage || !cachable) && (cacheImage || cachable)) {
                    continue;
                }


                if (feature != null && feature.getBufferedGeometry() != null &&
                        feature.getBufferedGeometry().getGeometry() != null) {
                    BufferedGeometry bufferedGeometry = feature.getBufferedGeometry();
                    Geometry geomToDraw = bufferedGeometry.getGeometry();
                    Geometry featureBounds = FeatureRenderer.getFeatureBounds(proj,
                            feature, true);
                    // When the bounds are null, drawing is skipped but the feature stays in the
                    // list.
                    if (featureBounds != null) {

                        // Get the SRS and original bounds
                        SRS geomSRS = featureBounds.getSrs();
                        // The view envelope is built once and rebuilt only when a feature's bounds
                        // use a different SRS. The pixel corners (0,0) and (width,height) become
                        // map points and are converted to that SRS. Min and max are taken because
                        // the upper-left corner need not map to the smaller coordinates.
                        if (viewEnvelope == null || !viewEnvelope.getSrs().equals(geomSRS)) {
                            proj.fromPixels(0, 0, ul);
                            proj.fromPixels(mapView.getWidth(), mapView.getHeight(), lr);
                            PointD newUl = Converter.convert(proj.getSrs(), geomSRS, ul);
                            PointD newLr = Converter.convert(proj.getSrs(), geomSRS, lr);
                            double minX = Math.min(newUl.x, newLr.x);
                            double minY = Math.min(newUl.y, newLr.y);
                            double maxX = Math.max(newUl.x, newLr.x);
                            double maxY = Math.max(newUl.y, newLr.y);
                            viewEnvelope = new Envelope(geomSRS, minX, minY, maxX, maxY);
                        }

                        // Skip features not in the viewport
                        if (checkViewEnvelopeIntersect() && !viewEnvelope.intersects(featureBounds)) {
                            continue;
                        }

                        Point translation = null;
                        // Only an AnimationFeature that currently needs animation and has a point
                        // geometry gets a time-based offset. All other features use the zero
                        // offset.
                        if (feature instanceof AnimationFeature) {
                            if (((AnimationFeature) feature)
                                    .isAnimationRequired()
                                    && geomToDraw instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                                translation = ((AnimationFeature) feature)
                                        .getTranslationAmount(
                                                currentDrawTime,
                                                proj,
                                                (net.dorroria.ccps.obj.panel.map.geometry.Point) geomToDraw);
                            }
                        }
                        if (translation == null) {
                            translation = POINT00;
                        }
                        // The renderer receives the current style level, the global style, the
                        // per-feature alpha and the view envelope in the feature's SRS. The labels
                        // and points it returns are deferred work for the caller.
                        DeferredFeatureResponse deferredFeatureResponses = featureRenderer
                                .drawFeature(mapView, proj, paintCanvas,
                                        (DisplayableFeature) feature, styleLevel,
                                        translation, getGlobalStyle(),
                                        getAlpha((DisplayableFeature) feature),
                                        drawGeoImages,
                                        viewEnvelope,
                                        supportsCollisionDetection(), true);
                        // Merges only when the caller supplied a response. Where the response has
                        // no list yet, it adopts the renderer's list itself, and later results are
                        // appended to that list.
                        if (deferredFeatureResponses != null && deferredFeatures != null) {
                            if (deferredFeatureResponses.getLabels() != null) {
                                if (deferredFeatures.getLabels() == null) {
                                    deferredFeatures.setLabels(deferredFeatureResponses.getLabels());
                                } else {
                                    deferredFeatures.getLabels().addAll(deferredFeatureResponses.getLabels());
                                }
                            }
                            if (deferredFeatureResponses.getPoints() != null) {
                                if (deferredFeatures.getPoints() == null) {
                                    deferredFeatures.setPoints(deferredFeatureResponses.getPoints());
                                } else {
                                    deferredFeatures.getPoints().addAll(deferredFeatureResponses.getPoints());
                                }
                            }
                        }
                        // Set for any feature that reached the renderer, whatever the renderer
                        // actually painted.
                        featureDrawn = true;
                    }
                }
            }
        }
        return featureDrawn ? RenderStatus.DRAWN : RenderStatus.NOT_DRAWN;
    }

    /**
     * Deferred labels from both passes are rendered with the cacheable renderer, using the alpha
     * returned for a null feature.
     */
    public void renderDeferredLabels(MapViewport proj, Canvas canvas,
                                     List<? extends DeferredFeature> deferredRenderData) {
        cacheableFeatureRenderer.renderDeferredLabels(proj, canvas,
                getAlpha(null), deferredRenderData);
    }


    /**
     * Same as renderDeferredLabels, for deferred points.
     */
    public void renderDeferredPoints(MapViewport proj, Canvas canvas,
                                     List<? extends DeferredFeature> deferredRenderData) {
        cacheableFeatureRenderer.renderDeferredPoints(proj, canvas,
                getAlpha(null), deferredRenderData);
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent, MapView mapView) {
        // Returns false when the factory gave no detector.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(motionEvent);
        }
        return false;
    }

    /**
     * Fetches the features of this overlay for the given viewport.
     *
     * @return the features, or <code>null</code> if there are none
     */
    public abstract Collection<T> fetchFeatures(MapViewport proj,
                                                boolean cacheableFeatures, boolean queuedFeatures,
                                                List<Overlay> overlays);

    /**
     * When true, draw shades the canvas outside the viewport's bounds after the features are
     * drawn.
     */
    public abstract boolean clipFeaturesAtMapBounds();

    /**
     * When false, drawFeatures skips the view-envelope test and renders features wherever they
     * lie.
     */
    public abstract boolean checkViewEnvelopeIntersect();

    /**
     * Finds all features which intersect with the given pixel position, and
     * returns them as a list.
     *
     * @param x
     * @param y
     * @return
     */

    public List<DisplayableFeature> locateFeatures(float x, float y) {
        // Requires a displayed map panel with a current map view. The float pixel coordinates are
        // truncated to int before conversion to a map point.
        MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
        PointD mapPoint = mapView.getViewport().fromPixels((int) x, (int) y,
                null);
        return locateFeatures(mapPoint, mapView);
    }

    /**
     * Determine if geographic features are within the area being pressed. Used
     * to determine which overlays shouldn't trigger map navigation because
     * geographic features are nearby.
     *
     * @param mapPointD
     * @param mapView
     * @return
     */

    @Override
    public boolean detectHit(PointD mapPointD, MapView mapView) {
        // True as soon as at least one displayable feature's bounds meet the buffered area around
        // the point. A null or empty result gives false.
        List<DisplayableFeature> tappedFeatures = locateFeatures(mapPointD,
                mapView);

        if (tappedFeatures != null && tappedFeatures.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Finds all features which intersect with the clicked point, and returns
     * them as a list.
     *
     * @param mapPointD
     * @param mapView
     * @return
     */

    @Override
    public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {

        // Hit testing asks for both cacheable and queued features without an overlay list, and
        // uses the full rather than the quick bounds.
        Collection<T> wmcFeatures = fetchFeatures(mapView.getViewport(), true,
                true, null);
        return locateFeatures(wmcFeatures, mapPointD, mapView, false);
    }

    @Override
    public List<DisplayableFeature> locateFeatures(Envelope mapEnvelope,
                                                   MapView mapView) {

        Collection<T> wmcFeatures = fetchFeatures(mapView.getViewport(), true,
                true, null);
        return locateFeatures(wmcFeatures, mapEnvelope, mapView, false);
    }

    /**
     * Keeps only DisplayableFeature instances whose isDisplayable is true and whose bounds
     * intersect the envelope. An EPSG:4326 copy of the envelope is made once for features with
     * geographic bounds; it stays null when the envelope is in image pixels. Returns an empty
     * list, never null, when features is null.
     */
    protected List<DisplayableFeature> locateFeatures(
            Collection<T> features, Envelope mapEnvelope,
            MapView mapView, boolean quick) {

        // Create the tapped features list
        List<DisplayableFeature> tappedFeatures = new ArrayList<DisplayableFeature>();

        // And add all tapped features to the list (which are displayed)
        if (features != null) {

            // Create a copy of the features, so changing styles are better
            // respected (i.e. not concurrent modification exceptions)
            Collection<T> featuresToDraw = new ArrayList<T>(features);

            // Get the geometry envelope if required
            Envelope geomEnvelope = mapEnvelope.getSrs().equals(SRS.IMAGE_PIXELS)?null:Converter.convert(mapEnvelope,
                    SRS.EPSG4326).getEnvelope();

            // Now check each feature
            for (Feature feature : featuresToDraw) {
                try {
                    if (feature != null && feature instanceof DisplayableFeature) {

                        DisplayableFeature feat = (DisplayableFeature) feature;

                        if (feat.isDisplayable()) {

                            boolean isTappedFeature = detectHit(mapView, feat, geomEnvelope, mapEnvelope, quick);

                            if (isTappedFeature) {
                                tappedFeatures.add(feat);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Logged per feature, so one failing feature does not end the search for the
                    // rest.
                    LOG.warn(FeaturesOverlay.class,
                            "Failed to test feature to see if it was tapped.", e);
                }
            }
        }

        return tappedFeatures;
    }

    /**
     * Turns a map point into a square pixel box extending POINT_BUFFER_PIXELS (B) on each side of
     * its pixel position, converts the corners back to the viewport's SRS and delegates to the
     * envelope search. Example: a tap at pixel (100, 200) tests the map area of pixels (100−B,
     * 200−B) to (100+B, 200+B). A null features collection gives an empty list.
     */
    protected List<DisplayableFeature> locateFeatures(
            Collection<T> features, PointD mapPointD,
            MapView mapView, boolean quick) {

        // Create the tapped features list
        List<DisplayableFeature> tappedFeatures = new ArrayList<DisplayableFeature>();

        // And add all tapped features to the list (which are displayed)
        if (features != null) {

            // Buffer the point in pixels and prep region of interest in map coordinates
            Point pixPoint = mapView.getViewport().toPixels(mapPointD, null);
            PointD lowerPoint = new PointD(pixPoint.getX()
                    - FeatureRenderer.POINT_BUFFER_PIXELS, pixPoint.getY()
                    - FeatureRenderer.POINT_BUFFER_PIXELS);
            PointD upperPoint = new PointD(pixPoint.getX()
                    + FeatureRenderer.POINT_BUFFER_PIXELS, pixPoint.getY()
                    + FeatureRenderer.POINT_BUFFER_PIXELS);
            mapView.getViewport().fromPixels((int) lowerPoint.x,
                    (int) lowerPoint.y, lowerPoint);
            mapView.getViewport().fromPixels((int) upperPoint.x,
                    (int) upperPoint.y, upperPoint);
            // Including both corners gives the correct min/max box whichever converted corner is
            // larger on each axis.
            Envelope mapEnvelope = new Envelope(mapView.getViewport().getSrs());
            mapEnvelope.include(lowerPoint);
            mapEnvelope.include(upperPoint);

            tappedFeatures = locateFeatures(features, mapEnvelope, mapView, quick);
        }

        return tappedFeatures;
    }

    protected boolean detectHit(MapView mapView, DisplayableFeature feature,
                                Envelope geomEnvelope, Envelope mapEnvelope) {
        return detectHit(mapView, feature, geomEnvelope, mapEnvelope, false);
    }

    /**
     * Tests the feature's bounds against the envelope in the same SRS. EPSG:4326 bounds use the
     * geographic envelope, bounds in the viewport's SRS use the map envelope, and any other bounds
     * are first converted into the viewport's SRS. Null bounds count as a miss.
     */
    protected boolean detectHit(MapView mapView, DisplayableFeature feature,
                                Envelope geomEnvelope, Envelope mapEnvelope, boolean quick) {
        Geometry featureBounds = FeatureRenderer.getFeatureBounds(
                mapView.getViewport(), feature, true, quick);
        if (featureBounds != null) {
            if (SRS.EPSG4326.equals(featureBounds.getSrs())) {
                return geomEnvelope.intersects(featureBounds);
            } else if (mapView.getViewport().getSrs()
                    .equals(featureBounds.getSrs())) {
                return mapEnvelope.intersects(featureBounds);
            } else {

                featureBounds = Converter.convert(featureBounds, mapView
                        .getViewport().getSrs());
                return mapEnvelope.intersects(featureBounds);
            }
        }

        return false;
    }

    @Override
    public boolean locateFeaturesOnDown() {
        return false;
    }

    /**
     * Maps a Rectangle's west, south, east and north onto an EPSG:4326 envelope's minX, minY, maxX
     * and maxY. For example, west −10, south 40, east 5 and north 50 give x from −10 to 5 and y
     * from 40 to 50. A null rectangle gives null.
     */
    protected Envelope getViewEnvelope(Rectangle rectView) {
        if (rectView != null) {
            Envelope fourEnv = new Envelope(SRS.EPSG4326, rectView.west,
                    rectView.south, rectView.east, rectView.north);
            return fourEnv;
        }
        return null;
    }

    /**
     * onTouchEvent does all the work here: it tracks pans for the registered PanListeners and,
     * while a drag is in progress, moves the shared drag feature. The other callbacks return false
     * or do nothing.
     */
    public class MyOnGestureListener extends GestureListener {

        private boolean dragging = false;

        @Override
        public boolean onTouchEvent(MotionEvent e) {

            // Pan tracking runs for every event, whether or not a drag is in progress.
            detectPan(e);

            // While dragging, every event moves the drag feature. An up (1) or cancel (3) also
            // ends the drag and notifies the feature once. Returning dragging consumes the events
            // during the drag but not the one that ends it.
            if (dragging) {
                updateDragLoc(getMotionPixelPoint(e), e);
                // Action 1 is up, action 3 is cancel
                if (e.getAction() == 1
                        || e.getAction() == 3) {
                    if (currentDragFeature != null) {
                        currentDragFeature.dragFinished();
                        currentDragFeature = null;
                    }
                    dragging = false;
                }
                return dragging;
            } else {
                return false;
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }


        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * True while a pan start has been reported but not its finish.
         */
        private boolean panning = false;

        /**
         * A pan starts on a single-pointer move. It finishes on an up, or as soon as two or more
         * pointers are down, so listeners get one panStarted and one panFinished per pan. A move
         * with several pointers never starts a pan.
         */
        private void detectPan(MotionEvent e) {

            if (!panning) {
                // Action 2 is move
                if (e.getPointerCount() == 1
                        && e.getAction() == 2) {
                    if (panListeners != null) {
                        for (PanListener panListener : panListeners) {
                            panListener.panStarted(e);
                        }
                    }
                    panning = true;
                }
            } else {
                // Action 1 is up
                if (e.getPointerCount() >= 2
                        || e.getAction() == 1) {
                    if (panListeners != null) {
                        for (PanListener panListener : panListeners) {
                            panListener.panFinished(e);
                        }
                    }
                    panning = false;
                }
            }
        }

        /**
         * Moves the touch point up by the finger height, converts it to map coordinates and then
         * to EPSG:4326, and hands it to the drag feature. It repaints even when there is no drag
         * feature, and it requires a displayed map panel.
         */
        private void updateDragLoc(Point pixelPoint, MotionEvent e) {

            MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();

            PointD mapPointD = mapView.getViewport().fromPixels(
                    pixelPoint.getX(),
                    pixelPoint.getY() - GraphicsFactory.getFingerHeight(e), null);
            net.dorroria.ccps.obj.panel.map.geometry.Point mapPoint = new net.dorroria.ccps.obj.panel.map.geometry.Point(
                    mapView.getViewport().getSrs(), mapPointD.x, mapPointD.y);
            net.dorroria.ccps.obj.panel.map.geometry.Point geoPoint = (net.dorroria.ccps.obj.panel.map.geometry.Point) Converter
                    .convert(mapPoint, SRS.EPSG4326);

            if (currentDragFeature != null) {
                currentDragFeature.dragLocationUpdated(geoPoint);
            }

            FeaturesOverlay.this.repaintOverlay();
        }

        private Point getMotionPixelPoint(MotionEvent e) {
            // Rounds to the nearest pixel, for example 12.5 to 13 and 12.4 to 12.
            Point pixelPoint = GraphicsFactory.createPoint(Math.round(e.getX()),
                    Math.round(e.getY()));
            return pixelPoint;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    @Override
    public void setMultiThreaded(boolean isMultiThreaded) {
        // Both renderers get the same threading mode as the overlay.
        super.setMultiThreaded(isMultiThreaded);
        cacheableFeatureRenderer.setMultiThreaded(isMultiThreaded);
        uncacheableFeatureRenderer.setMultiThreaded(isMultiThreaded);
    }

    @ScriptCallable
    public void setOnLongPressHandlerFunctionId(
            String onLongPressHandlerFunctionId) {
        this.onLongPressHandlerFunctionId = onLongPressHandlerFunctionId;
    }

    public String getOnLongPressHandlerFunctionId() {
        return onLongPressHandlerFunctionId;
    }

    @Override
    @ScriptCallable
    public boolean isDynamicSupported() {
        return false;
    }

    /**
     * Listeners are called in registration order. One added twice is notified twice.
     */
    protected void addPanListener(PanListener panListener) {
        panListeners.add(panListener);
    }

    /**
     * Receives the event that started or ended a pan, as detected by the gesture listener.
     */
    public interface PanListener {

        public void panStarted(MotionEvent e);

        public void panFinished(MotionEvent e);
    }


    @Override
    public String getFeatureName() {
        return "Feature";
    }
}
