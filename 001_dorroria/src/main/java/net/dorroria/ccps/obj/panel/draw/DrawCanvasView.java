/*
 * Turns touch gestures into an editable shape on a screen-sized overlay, draws that shape, and
 * hands the result to the panel's DrawCanvasHost when drawing ends. Touch events go through
 * onTouchEvent to a GestureDetector that drives the inner DrawGestureListener, which hit-tests the
 * Reticle, edit points and rotation handle, moves or adds points, and records undo states. draw()
 * asks the host whether drawing is allowed, then paints either the refusal reason or the snap
 * highlight, the active feature with its edit points, and the reticle. The DrawCanvasUndoStack
 * holds the shared state (active feature, points, reticle, selected index, history) and is also
 * the lock around point changes made from both the gesture and render paths. finishDrawing and
 * cancelEditing end a session through finalizeFeature, which adds, edits or cancels the feature at
 * the host and resets the view only when the geometry is valid.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.dialog.AlertDialogCallback;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel.DrawMode;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.PathDeferredLabel;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.I18N;

/**
 * This class, along with DrawCanvasHost, is a screen-size mechanism for editing or defining of shapes and paths on the screen.
 */
public abstract class DrawCanvasView {
    
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Global switch read only in Reticle.render; when true and the reticle is selected past its
     * edge margins, the map is panned under it instead of letting it leave the screen.
     */
    public static boolean PAN_MAP_ON_RETICLE_DRAG = false;
    /**
     * Global switch read only in Reticle.render; when true, a reticle past its margins after undo
     * or redo makes the map zoom to it, and otherwise the reticle is clamped back inside the
     * margins.
     */
    public static boolean KEEP_RETICLE_ON_SCREEN = false;
    
    // TODO: We pass the gesture listener to the Reticle which we shouldn't do.
    // We should clean up the Reticle to remove this need.
    
    private DrawGestureListener drawGestureListener;
    /**
     * Built from drawGestureListener in the constructor; every event passed to onTouchEvent goes
     * through it first.
     */
    private GestureDetector drawCanvasGestureDetector;
    protected DrawCanvasPanel panel;
    /**
     * The feature the reticle snaps to when the host requires snapping. It is drawn with
     * snapFeatureStyle, decides canFinish in Point and None modes, and is cleared by
     * clearSelectedFeature.
     */
    private DisplayableFeature currentSnapFeature= null;
    private Style snapFeatureStyle = null;
    
    /**
     * Offscreen bitmap matching the canvas size, into which the active feature is rendered before
     * being copied to the screen; draw rebuilds it whenever it is null or the size changes.
     */
    private Bitmap buffer;
    
    /**
     * Holds the active feature, its point list, the reticle, the selected edit point and the undo
     * history; it is also the monitor for the synchronized blocks in this class.
     */
    protected DrawCanvasUndoStack undoStack;
    
    /**
     * When set, finished and point-mode geometry is checked with srs.isValidGeometry; when null,
     * that check is skipped and the geometry counts as valid.
     */
    private SRS srs;
    /**
     * Last permission result from the host check in draw. canUndo, canRedo, canDeleteNode and
     * canFinish all return false while it is false, and each change fires UndoStackChanged.
     */
    private boolean wasPermittedToDraw = true;
    /**
     * Set when the current touch has just selected an edit point or a point-mode reticle. It keeps
     * that same gesture from recording an undo state or deselecting the point, and is cleared on
     * the next onDown or once manageReticle moves the edit point.
     */
    boolean justSelectedEditPoint = false; 
    /**
     * Set by onScroll while a selected reticle is dragged and reset in onDown.
     * shouldPushState(true) and handleSingleTap read it to tell a drag from a plain tap.
     */
    boolean isDragging = false; 
    boolean ignoreInitial = false;

    /**
     * True when the last onDown fell inside the rotation handle's touch bounds. Scrolls then
     * rotate the feature instead of moving the reticle, and the up or cancel event records an undo
     * state.
     */
    private boolean touchedRotationFeature = false;
    
    /**
     * Wires the listener to a new gesture detector, builds the fixed snap highlight style
     * (3-weight opaque stroke, fill at 0.2 opacity) and starts an empty undo stack bound to the
     * panel.
     */
    public DrawCanvasView(final DrawCanvasPanel panel) {
        this.panel = panel;
        
        drawGestureListener = new DrawGestureListener();
        drawCanvasGestureDetector = GestureDetectorFactory.createGestureDetector(drawGestureListener);
        
        snapFeatureStyle= new Style();
        snapFeatureStyle.setStrokeWeight(3.0);
        snapFeatureStyle.setStrokeColor("#FFFF00");
        snapFeatureStyle.setStrokeOpacity(1.0);
        snapFeatureStyle.setFillColor("#FFFF00");
        snapFeatureStyle.setFillOpacity(0.2);
        
        undoStack = new DrawCanvasUndoStack(panel);
    }
    
    /**
     * Platform widget that hosts this overlay; subclasses supply it.
     */
    public abstract Object getView();
    
    /**
     * True while a draw mode other than None is set (compared by name against panel.getDrawMode())
     * or while a feature is being edited.
     */
    public boolean needsDraw() {
		return !DrawMode.None.toString().equals(this.panel.getDrawMode()) || this.undoStack.getActiveFeature() != null;
	}
    
    public void setIgnoreInitial(boolean ignore) {
        ignoreInitial = ignore;
    }
    
    public void draw(final Canvas canvas) {        
        // The bitmap is rebuilt whenever it is missing or the canvas size differs, for example
        // after the canvas changes from 800x480 to 480x800. The old bitmap is recycled first so
        // two full-screen bitmaps are not kept.
        if (buffer == null || buffer.getWidth() != canvas.getWidth() || buffer.getHeight() != canvas.getHeight()) {
            if (buffer != null) {
                buffer.recycle();
            }
            buffer = GraphicsFactory.createBitmap(canvas.getWidth(), canvas.getHeight());
        }
        
        DrawCanvasHost.PermittedToDrawResponse response = null;
        if (panel.drawCanvasHost != null) {
            // While a feature is active, the host judges permission by that feature's mode rather
            // than the panel's current mode, which selectFeature and addPoint may already have
            // switched to None.
            DrawMode gestureDrawMode = undoStack.getActiveFeature() != null ? undoStack.getActiveFeature().getDrawMode() : panel.drawMode;
            response = panel.drawCanvasHost.isPermittedToDraw(gestureDrawMode);
        }
        // With no host, or no response, drawing is always permitted.
        boolean permittedToDraw = response == null || response.isPermittedToDraw;
        
        // The event fires only on a change, so panel buttons refresh once per transition instead
        // of on every frame.
        if (permittedToDraw != wasPermittedToDraw) {
            wasPermittedToDraw = permittedToDraw;
            // TODO: Fire event just to update panel buttons? Seems heavy-handed.
            // There must be another more direct mechanism that won't cause any kind of loop...
            EventManager.getInstance().fireEvent(new UndoStackChanged());
        }
        
        // Refusal branch: response cannot be null here, because permittedToDraw is false only when
        // the host returned a response that said so.
        if (!wasPermittedToDraw) {
            Paint paint = GraphicsFactory.createPaint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(-65536); // red
            paint.setStyle(Paint.Style.STROKE);
            float initalTextSize = 20.0f;
            paint.setTextSize(initalTextSize);
            
            Paint textPaint = GraphicsFactory.createPaint();
            textPaint.setColor(-16777216); // black
            textPaint.setStyle(Paint.Style.FILL);
            
            int midW = canvas.getWidth() / 2;
            int midH = canvas.getHeight() / 2;
            int padding = GraphicsFactory.convertDipsToPixels(5);
            Rect rect = GraphicsFactory.createRect();
            canvas.getTextBounds(response.getReason(), rect, paint);
            // Oversized text is scaled down by the tighter ratio. A reason 1000 px wide on a 500
            // px canvas that fits vertically gives w = 0.5 and h > 1, so s = 0.5 and the size
            // becomes floor(20 * 0.5) = 10 before the text is measured again.
            if (rect.width() > canvas.getWidth() || rect.height() > canvas.getHeight()) {
                double w = canvas.getWidth() / (rect.width() + 0.0);
                double h = canvas.getHeight() / (rect.height() + 0.0);
                double s = Math.min(w, h);
                
                paint.setTextSize((float) Math.floor(initalTextSize * s));
                canvas.getTextBounds(response.getReason(), rect, paint);
            }
            // Centers the measured text box on the canvas midpoint and grows it by 5 dips of
            // padding on every side.
            rect.set(midW - rect.width() / 2 - padding, midH - rect.height() / 2 - padding, 
                     midW + rect.width() / 2 + padding, midH + rect.height() / 2 + padding);
            canvas.drawText(response.getReason(), GraphicsFactory.createRectF(rect.left(), rect.top(), rect.right(), rect.bottom()), 
                            Paint.Align.CENTER, Paint.Align.CENTER,
                            paint, textPaint, 0.0);
        }
        else {
            // Comes from whichever map panel is displayed; it is used for the snap render and to
            // place a new reticle.
            MapViewportD viewport = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport();

            if(currentSnapFeature != null) {
                Rect canvasBounds = GraphicsFactory.createRect();
                Envelope envelope = null;
                // The envelope limits rendering to the clip region; if getClipBounds returns false
                // it stays null and is passed as null.
                if (canvas.getClipBounds(canvasBounds)) {
                    envelope = new Envelope(SRS.SCREEN_PIXELS,canvasBounds.left(), canvasBounds.top(), canvasBounds.right(), canvasBounds.bottom());
                }

                // Render snap feature if present
                panel.featureRenderer.drawFeature(MapPanel.getDisplayedMapPanel().getCurrentMapView(), 
                        viewport, canvas,
                        currentSnapFeature, 
                        -1, GraphicsFactory.createPoint(0, 0), snapFeatureStyle, 255, false, envelope,false, true);
            }
            
            Reticle reticle = undoStack.getReticle();
            
            // On the first frame of a draw mode the reticle is created at the screen center, then
            // moved onto the viewport's center coordinates.
            if (!panel.drawMode.equals(DrawMode.None) && reticle == null) {
                reticle = new Reticle(canvas.getWidth() / 2, canvas.getHeight() / 2);
                undoStack.setReticle(reticle);
                reticle.setGeoPosition(viewport.getCenter().x , viewport.getCenter().y);
            }
            // Locks the stack so gesture handling cannot change the point list while it is copied
            // into the active feature and rendered.
            synchronized (undoStack) {
                List<Point> points = undoStack.getPoints();
                // Nothing is rendered for a feature until it has at least one point.
                if (undoStack.getActiveFeature() != null && !points.isEmpty()) {
                    undoStack.getActiveFeature().setPoints(points);
                    renderEverything(canvas);
                }
            }
            
            // Drawn after the feature so the crosshair sits on top of it.
            if (reticle != null) {
                reticle.render(canvas);
            }
        }
    }
    
    /**
     * Renders only the active feature into the buffer, then copies the whole buffer onto the
     * screen canvas at the origin.
     */
    private void renderEverything(Canvas canvas) {
        renderToBuffer(Arrays.asList(undoStack.getActiveFeature()));
        canvas.drawBitmap(buffer, 0, 0, null);
    }
    
    private void renderToBuffer(List<DrawCanvasFeature> features) {
        renderToBuffer(features, true);
    }
    
    /**
     * Clears the buffer to color 0 and draws onto a fresh canvas backed by it. Each feature is
     * drawn with its deferred points and labels, followed by its edit points and rotation handle.
     */
    private void renderToBuffer(List<DrawCanvasFeature> features, boolean renderPoints) {
        buffer.eraseColor(0);
        Canvas canvas = GraphicsFactory.createCanvas();
        canvas.setBitmap(buffer);
        
        if (features.size() > 0) {
            Rect canvasBounds = GraphicsFactory.createRect();
            Envelope envelope = null;
            if (canvas.getClipBounds(canvasBounds)) {
                envelope = new Envelope(SRS.SCREEN_PIXELS,canvasBounds.left(), canvasBounds.top(), canvasBounds.right(), canvasBounds.bottom());
            }
            
            for (DrawCanvasFeature feature : features) {
                // With renderPoints false, point features and lines with fewer than two points are
                // skipped; the single-argument overload always passes true.
                if (!renderPoints) {
                    if (feature.getGeometry() instanceof Point) {
                        continue;
                    }
                    // Don't render lines with less than 2 points in the mean time...
                    else if (feature.getGeometry() instanceof LineString &&
                             ((LineString) feature.getGeometry()).getPoints().size() <= 1) {
                        continue;
                    }
                }
                
                Style style = null;
                // Point features take a copy of the selected feature's style, with that feature's
                // values merged in, so a point being edited keeps its look; other features pass a
                // null style.
                if (feature.getGeometry() instanceof Point && 
                    this.panel.currentlySelectedFeature != null) {
                    style = new Style(this.panel.currentlySelectedFeature.getStyle());
                    style.copyFeatureValues(this.panel.currentlySelectedFeature);
                }
                
                
                DeferredFeatureResponse deferredResponse = panel.featureRenderer.drawFeature(MapPanel.getDisplayedMapPanel().getCurrentMapView(), 
                        MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(), canvas,
                        feature, 
                        GraphicsFactory.createPoint(0, 0), style, 255, false, envelope, false);
    
                // The renderer returns points and labels it deferred, and they are rendered right
                // away because this buffer has no later pass. Path labels may be drawn upside down
                // so they follow the line in either direction.
                if (deferredResponse != null) {
                    
                    List<DeferredFeature> points = deferredResponse.getPoints();
                    if (points != null) {
                        for (DeferredFeature point : points) {    
                            point.render(canvas);
                        }
                    }
                    
                    List<DeferredFeature> labels = deferredResponse.getLabels();
                    if (labels != null) {
                        for (DeferredFeature label : labels) {
                            if (label instanceof PathDeferredLabel) {
                                ((PathDeferredLabel) label).setAllowUpsideDownText(true);
                            }
                            label.render(canvas);
                        }
                    }
                }
            }
            
            // Skip the edit points in free draw mode. We don't render it in ui
            if (!panel.drawMode.equals(DrawMode.Free)) {
                for (DrawCanvasFeature feature : features) {
                    // Edit points depend on the selected index, so the selected node can be drawn
                    // apart from the others.
                    List<EditPointFeature> editFeatures = feature.getEditPointFeatures(undoStack.getSelectedIndex());
                    for (Feature editFeature : editFeatures) {   
                        // Point features get no edit-point markers; only lines, rings and polygons
                        // draw them. The map view and viewport are null because these markers are
                        // given in screen pixels.
                        if (!(feature.getGeometry() instanceof Point)) {
                            // TODO: Add sizings for edit clicks for mobile vs desktop
                            panel.featureRenderer.drawFeature(null, 
                                                              null, 
                                                              canvas,
                                                              editFeature, 
                                                              GraphicsFactory.createPoint(0, 0),
                                                              null, 
                                                              255, 
                                                              false,
                                                              envelope,
                                                              false);
                        }
                    }
                    
                    // TODO: Figure out hack to render rotation feature
                    RotationFeature rotationFeature = feature.getRotationFeature();
                    // The rotation handle is drawn only for features that return one; each part of
                    // it is drawn like an edit point.
                    if (rotationFeature != null) {
                        for (Feature renderFeature : rotationFeature.getRenderFeatures()) {
                            panel.featureRenderer.drawFeature(null, 
                                                              null, 
                                                              canvas,
                                                              renderFeature, 
                                                              GraphicsFactory.createPoint(0, 0),
                                                              null, 
                                                              255, 
                                                              false,
                                                              envelope,
                                                              false);
                        }
                    }
                }
            }
        }
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector always sees the event first, so onDown, onScroll and taps update state
        // before the release handling below runs.
        boolean handled = drawCanvasGestureDetector.onTouchEvent(event);
        
        // Actions: 1 = up, 2 = move, 3 = cancel
        if (event.getAction() == 1 || event.getAction() == 3) {
            // A rotation records a state on release if points exist or an edit point is selected;
            // dragging is not required.
            if (touchedRotationFeature) {
                if (shouldPushState(false)) {
                    undoStack.pushState();
                }
            }
            else if (undoStack.getReticle() != null && undoStack.getReticle().isSelected()) {
                // For a selected reticle, the true flag means a state is recorded only if the
                // finger actually dragged or an edit point is selected. A plain tap is recorded by
                // handleSingleTap instead.
                if (shouldPushState(true)) {
                    undoStack.pushState();
                }
            }
        }
  
        // Don't pass to gesture detector TODO: can probably clean this up a bit...
        if (undoStack.getReticle() != null && undoStack.getReticle().isSelected() &&
            (event.getAction() == 1 ||
             event.getAction() == 3 ||
             event.getAction() == 2)) {
                                        
            // On free draw, simplify the drawn line once the touch is released
            if (panel.drawMode.equals(DrawMode.Free) && event.getAction() == 1) {
                // On release in free draw, the traced line is simplified with Douglas-Peucker at
                // tolerance 5.0, and the simplified list replaces the points in both the stack and
                // the active feature. A null result leaves the line as it was.
                List<Point> newPoints = LineString.douglasPeucker(undoStack.getPoints(), 5.0);
                if (newPoints != null) {
                    LOG.verbose(DrawCanvasView.class,"Line size reduced from " + undoStack.getPoints().size() + " to " + newPoints.size());
                    undoStack.setPoints(newPoints);
                    if (undoStack.getActiveFeature() != null) {
                        undoStack.getActiveFeature().setPoints(newPoints);
                    }
                }
                
                invalidate();
            }
            
            // Don't pass to gesture detector
            handled = true;
        }
        
        // Move, up and cancel events of a rotation gesture are also reported as handled.
        handled |= touchedRotationFeature && 
                   (event.getAction() == 1 ||
                    event.getAction() == 3 ||
                    event.getAction() == 2);
                    
        return handled;
    }
    
    /**
     * Ends drawing as a normal, not cancelled, finish.
     */
    void finishDrawing() {
        finishDrawing(false);
    }
    
    /**
     * Finishes the current drawing. A route point dropped onto another route point offers to merge the two.
     * @param cancelled 
     */
    void finishDrawing(boolean cancelled) {
        try {
            
            if (panel.drawMode == DrawCanvasPanel.DrawMode.Point && undoStack.getActiveFeature() == null) {
                Reticle reticle = undoStack.getReticle();
                if (reticle != null) {
                    reticle.setSelected(true);
                    drawGestureListener.handleSingleTap(null);
                }
            }
            
            // When a route point being edited lands on a different route point, the user is asked
            // whether to merge them. The prompt is answered later, so this method returns at once
            // and the callback finalizes. The finally block still clears currentlySelectedFeature,
            // which is why the callback uses the captured routePoint.
            if (undoStack.getActiveFeature() != null) {
            
                //Bring up a prompt to ask them if they want to merge the route point with another one if they choose one when editing or creating
                if (!cancelled && panel.currentlySelectedFeature instanceof GeoPackageRoutePointFeature) {
                    // Feature identification is switched on only for the lookup under the reticle,
                    // then switched back off.
                    MapPanel.getDisplayedMapPanel().setDisableFeatureIdentifiability(false);
                    final GeoPackageRoutePointFeature routePoint = (GeoPackageRoutePointFeature) panel.currentlySelectedFeature;
                    final List<DisplayableFeature> features = panel.drawCanvasHost.getDrawCanvasFeatureAt(
                                (Double.valueOf(undoStack.getReticle().getScreenPoint().getX())).floatValue(), 
                                (Double.valueOf(undoStack.getReticle().getScreenPoint().getY())).floatValue());
                    MapPanel.getDisplayedMapPanel().setDisableFeatureIdentifiability(true);
                    if (features != null) {
                        for (final DisplayableFeature feature : features) {
                            if (feature instanceof GeoPackageRoutePointFeature) {
                                final GeoPackageRoutePointFeature mergePoint = (GeoPackageRoutePointFeature) feature;
                                // Only the first route point in the list with a different id
                                // triggers the prompt, because of the return below.
                                if (!mergePoint.getRawId().equals(routePoint.getRawId())) {
                                    Display.showCallbackYesNoPrompt(I18N.getString("merge_route_points"), 
                                            I18N.getString("merge_route_points_desc"), I18N.getString("yes"), I18N.getString("no"), new AlertDialogCallback() {
                                        @Override
                                        public void onPrompt(boolean prompt) {
                                            if (prompt) {
                                                GeoPackageRouteKeeper.mergeRoutePoint(routePoint, mergePoint);
                                                // After a merge, the feature is finalized as
                                                // cancelled with valid geometry. When editing, the
                                                // host therefore gets cancelEditDrawCanvasFeature,
                                                // and the view is then reset.
                                                finalizeFeature(true, false);
                                            }
                                            else {
                                                finalizeFeature(cancelled, srs != null && !srs.isValidGeometry(undoStack.getActiveFeature().getGeometry()));
                                            }
                                        }
                                    } );
                                    return;
                               } 
                            }
                        }
                    }

                }
                // Geometry counts as invalid only when srs is set and rejects it. An invalid
                // feature is still handed to the host, but the view stays in its drawing state.
                finalizeFeature(cancelled, srs != null && !srs.isValidGeometry(undoStack.getActiveFeature().getGeometry()) );
            }
        }
        finally {
            // Runs on every exit, including the early return after showing the merge prompt.
            this.panel.currentlySelectedFeature = null;
        }
    }
    
    /**
     * The stack is reverted before finishing so that a cancelled edit hands the host the feature's
     * original geometry.
     */
    void cancelEditing() {
        undoStack.revertStack();
        finishDrawing(true);
    }
    
    /**
     * Entry point for subclasses; it always finalizes as not cancelled.
     */
    protected void finalizeFeature(boolean invalidGeometry) {
        finalizeFeature(false, invalidGeometry);
    }

    /**
     * Does nothing when the stack has no points. Otherwise a new feature is added to the host, or
     * an edited one is committed or cancelled there. The selection, draw mode and panel are reset
     * only when the geometry is valid, so an invalid shape stays open for correction.
     */
    private void finalizeFeature(boolean cancelled, boolean invalidGeometry) { 
        synchronized (undoStack) {
            if (undoStack.getPoints().size() > 0) {
                if (panel.drawCanvasHost != null) {
                    if (!panel.currentlyEditing) {
                        panel.drawCanvasHost.addDrawCanvasFeature(undoStack.getActiveFeature());
                        this.panel.handleOnAdd();
                    }
                    else {
                        if (cancelled) {
                            panel.drawCanvasHost.cancelEditDrawCanvasFeature(undoStack.getActiveFeature());
                        }
                        else {
                            panel.drawCanvasHost.editDrawCanvasFeature(undoStack.getActiveFeature());
                        }
                    }
                }
                
                if (!invalidGeometry) {
                    clearSelectedFeature();
                    panel.setNoDrawMode();
                    panel.handleOnDeselect();
                    invalidate();
                }
            }
        }
    }
    
    /**
     * Drops the stack contents, the editing flag and the snap target; the undo stack itself keeps
     * being used.
     */
    public void clearSelectedFeature() {
        undoStack.clearStack();
        panel.currentlyEditing = false;
        currentSnapFeature = null;
    }
    
    public void reset() {
        clearSelectedFeature();
    }
    
    public void clearBuffer() {
        // Nulling the buffer forces draw to create a new one at the current canvas size.
        buffer = null;
    }
    
    public abstract void destroy();
    
    public DrawCanvasFeature getActiveFeature() {
       return undoStack.getActiveFeature();
    }
    
    public void setActiveFeature(DrawCanvasFeature feature) {
        undoStack.setActiveFeature(feature);
    }

    public List<Point> getPoints() {
        return undoStack.getPoints();
    }
    
    /**
     * Requests an immediate redraw and tells the panel an edit happened. Undo, redo and deleteNode
     * use postInvalidate instead and skip that notification.
     */
    public void invalidate() {
        _invalidate();
        this.panel.handleOnEdit();
    }
    
    boolean canUndo() {
        // Undo is offered only while the host permits drawing, so the buttons grey out together
        // with the refusal message.
        return undoStack.canUndo() && wasPermittedToDraw;
    }
    
    void undo() {
        undoStack.undo();
        if (undoStack.getReticle() != null) {
        	// Flags the reticle so its next render can zoom the map to it when
        	// KEEP_RETICLE_ON_SCREEN is set and the restored position is off-screen.
        	undoStack.getReticle().setUndoRedo(true);
        }
        postInvalidate();
    }

    boolean canRedo() {
        return undoStack.canRedo() && wasPermittedToDraw;
    }

    void redo() {
        undoStack.redo();
        if (undoStack.getReticle() != null) {
        	undoStack.getReticle().setUndoRedo(true);
        }
        postInvalidate();
    }
    
    void clearRedo() {
    	undoStack.clearRedoStack();
    }
    
    /**
     * Keeps shapes above their minimum size. Type checks run in order and the first match decides:
     * a polygon needs more than 3 shell points when the selected point is on the shell, and any
     * point not on the shell may be removed. A ring needs more than 3 points and a line more than
     * 2, so a 3-point triangle shell or a 2-point line returns false.
     */
    boolean canDeleteNode() {
        if (!wasPermittedToDraw) return false;
        if (undoStack.getActiveFeature() != null && undoStack.getEditPointFeature() != null && undoStack.getPoints() != null) {
            Geometry geom = undoStack.getActiveFeature().getGeometry();
            if (geom instanceof Polygon) {
                if (((Polygon) geom).getShell().contains(undoStack.getEditPointFeature().getPoint().getDisplayPoint())) {
                    return ((Polygon) geom).getShell().getPoints().size() > 3;
                }
                else {
                    return true;
                }
            }
            else if (geom instanceof LinearRing) {
                return undoStack.getPoints().size() > 3;
            }
            else if (geom instanceof LineString) {
                return undoStack.getPoints().size() > 2;
            }
        }
        
        return false;
    }
    
    void deleteNode() {
        synchronized (undoStack) {
            // Polygon nodes are removed by equality, from the shell first and otherwise from the
            // first hole that holds the point. Other geometries are removed by the edit point's
            // index in the stack's point list. This relies on canDeleteNode having confirmed an
            // edit point is selected.
            if (undoStack.getActiveFeature().getBufferedGeometry().getGeometry() instanceof Polygon) {
                Point pointToDelete = undoStack.getEditPointFeature().getPoint().getDisplayPoint();
                Polygon geom =  (Polygon) undoStack.getActiveFeature().getBufferedGeometry().getGeometry();
                if (geom.getShell().getPoints().contains(pointToDelete)) {
                    geom.getShell().getPoints().remove(pointToDelete);
                }
                else {
                    for (Geometry hole : geom.getHoles()) {
                        if (((LinearRing) hole).getPoints().contains(pointToDelete)) {
                            ((LinearRing) hole).getPoints().remove(pointToDelete);
                            break;
                        }
                    }
                }
                
            }
            else {
                undoStack.getPoints().remove(undoStack.getEditPointFeature().getIndex());
            }
            
            // Clears the selection and records the deletion as one undo step.
            undoStack.setEditPointFeature(null);
            undoStack.setSelectedIndex(-1);
            undoStack.pushState();
        }
        
        postInvalidate();
    }
    
    boolean canFinish() {
        if (!wasPermittedToDraw) return false;
        // Point and None modes may finish at once, unless the host requires snapping and no snap
        // target is under the reticle.
        if (panel.drawMode == DrawMode.Point || panel.drawMode == DrawMode.None) {
            if (snapRequired()) {
                return currentSnapFeature != null;
            }
            return true;
        }
        
        if (undoStack.getActiveFeature() != null && undoStack.getPoints() != null && !undoStack.getPoints().isEmpty()) {
            Geometry geom = undoStack.getActiveFeature().getGeometry();
            // Circles, buffered points, boxes and text need at least 2 points, regions at least 3
            // and paths at least 2, so a region with two dropped points cannot finish yet. Any
            // other geometry with points may finish.
            if (geom instanceof Circle  || panel.drawMode == DrawMode.Circle || panel.drawMode ==  DrawMode.BufferedPoint || geom instanceof Envelope  || panel.drawMode == DrawMode.Box  || panel.drawMode == DrawMode.Text) {
                return undoStack.getPoints().size() > 1;
            }
            else {
                if (geom instanceof LinearRing || panel.drawMode == DrawMode.Region) {
                    return undoStack.getPoints().size() > 2;
                }
                else if (geom instanceof LineString || panel.drawMode == DrawMode.Path) {
                    return undoStack.getPoints().size() > 1;
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Snapping applies only when the host implements SnappingDrawCanvasHost and reports that
     * snapping is required.
     */
    private boolean snapRequired() {
        return panel.drawCanvasHost instanceof SnappingDrawCanvasHost && ((SnappingDrawCanvasHost) panel.drawCanvasHost).isSnappingRequired();
    }
    
    @ScriptCallable
    public void editFeature(DisplayableFeature f) {
    	// While the map controller has actions queued, the edit is handed to it to run later;
    	// otherwise editing starts now.
    	if (MapPanel.getDisplayedMapPanel().getCurrentMapView().getMapController().queuedActions()) {
    		MapPanel.getDisplayedMapPanel().getCurrentMapView().getMapController().queueEdit(this, f);
    	}
    	else {
    		drawGestureListener.startEdit(f);
    	}
    }
    
    /**
     * Starts the edit immediately and reloads the last rendered screen component so its controls
     * reflect the editing state.
     */
    public void editFeatureStart(DisplayableFeature f) {
        drawGestureListener.startEdit(f);
        Display.getComponent(AppContext.getLayout().getLastRenderedScreenId()).reload();
    }
    
    private DrawGestureListener getDrawGestureListener() {
        return drawGestureListener;
    }
    
    /**
     * Platform hook for an immediate redraw, wrapped by invalidate.
     */
    public abstract void _invalidate();
    
    public abstract void postInvalidate();

    public SRS getSrs() {
        return srs;
    }
    
    @ScriptCallable
    public void setSrs(SRS srs) {
        this.srs = srs;
    }
    
    /**
     * Separate push state call between touch down and touch up
     * @param checkIsDragging 
     */
    private boolean shouldPushState(boolean checkIsDragging) {
        return 
            !justSelectedEditPoint && 
            // If an edit point is selected
            (undoStack.getEditPointFeature() != null ||
             // Or we aren't checking for dragging or check state changed with dragging
             ((!checkIsDragging || isDragging) &&
              // And there are points to consider
              (undoStack.getPoints() != null && !undoStack.getPoints().isEmpty())));
    }
    
    /**
     * Moves the snap target, snap style and srs over from another view; the snap style object is
     * shared, not copied. The undo stack is rebuilt from the other view with this view as its
     * owner.
     */
    protected void copyFrom(DrawCanvasView otherView) {
        this.currentSnapFeature = otherView.currentSnapFeature;
        this.snapFeatureStyle = otherView.snapFeatureStyle;
        this.undoStack = new DrawCanvasUndoStack(otherView, this);
        this.srs = otherView.srs;
    }
    
    /**
     * Converts detector callbacks into reticle moves, point additions, edit-point selection,
     * rotation and edit start, working on the enclosing view's undo stack.
     */
    class DrawGestureListener extends GestureListener {
        
        /**
         * Screen-pixel position of the last onDown, used for hit tests.
         */
        Point startPoint;
        /**
         * Set by Reticle.render when it pans the map under a selected reticle; the next release
         * deselects the reticle and may record a state.
         */
        boolean panning = false;
        /**
         * Set by Reticle.render when KEEP_RETICLE_ON_SCREEN clamps the reticle; the next release
         * may record a state.
         */
        boolean draggingReticle = false;
        
        public void setPanning(boolean panning) {
        	this.panning = panning;
        }
        
        public void setDraggingReticle(boolean isDraggingReticle) {
            this.draggingReticle = isDraggingReticle;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent e) {
        	// For action 1 or 7, pan or clamp moves made by Reticle.render are turned into undo
        	// states before the detector handles the event.
        	if (e.getAction() == 1 || e.getAction() == 7) {
        		Reticle reticle = undoStack.getReticle();

        		if (reticle != null && reticle.isSelected() && panning) {
        			reticle.setSelected(false);
        			panning = false;

        			if (shouldPushState(true)) {
        				undoStack.pushState();
        			}
        		}
        		
                if (reticle != null && draggingReticle) {
                    draggingReticle = false;

                    if (shouldPushState(false)) {
                        undoStack.pushState();
                    }
                }
        	}
        	return super.onTouchEvent(e);
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Starts a new gesture by resetting the per-gesture flags. Hit tests then run in
            // priority order: the reticle, then the nearest edit point, then the rotation handle.
            // Returning true claims the gesture.
            startPoint = new Point(SRS.SCREEN_PIXELS,e.getX(), e.getY());
            justSelectedEditPoint = false;
            isDragging = false;
            touchedRotationFeature = false;
            
            // If touch is within selection range of selected reticle point, return true
            Reticle reticle = undoStack.getReticle();
            // attemptSelect also stores the finger's offset from the reticle center, so later
            // drags keep that offset.
            if (reticle != null && reticle.attemptSelect((int) startPoint.getX(), (int) startPoint.getY())) {
                // A point feature's reticle stands in for its single edit point, so it is marked
                // as just selected to keep this touch from recording a state.
                if (undoStack.getActiveFeature() != null && 
                        undoStack.getActiveFeature().getDrawMode().equals(DrawMode.Point)) {
                        justSelectedEditPoint = true;
                }
                return true;
            }
            
            // If touch is within selection range of a node, select it and return true
            List<EditPointFeature> editFeatures = null;
                                    
            if (undoStack.getActiveFeature() != null) {
                editFeatures = undoStack.getActiveFeature().getEditPointFeatures(undoStack.getSelectedIndex());
                if (editFeatures != null) {
                    // Among edit points whose touch bounds contain the finger, the one whose
                    // bounds center is nearest wins. Bounds centers 4 px and 9 px away pick the 4
                    // px one, and on an exact tie the earlier point stays.
                    double closestDistance = Double.MAX_VALUE;
                    EditPointFeature closestFeature = null; 
                    for (EditPointFeature editFeature : editFeatures) {
                        Envelope touchBounds = editFeature.getTouchBounds(e);
                        
                        if (touchBounds.contains(startPoint)) {
                            double curDistance = LinearInterpolation.distance(startPoint, touchBounds.getCentroid());
                            if (closestFeature == null || curDistance < closestDistance) {
                                closestDistance = curDistance;
                                closestFeature = editFeature;
                            }
                        }
                    }
                    
                    if (closestFeature != null) {                    
                        // Passes the existing reticle so it is moved onto the node rather than
                        // replaced.
                        return selectFeature(closestFeature, reticle);
                    }
                }
                
                // If touch is within selection range of rotation point, declare starting rotation and return true
                RotationFeature rotationFeature = undoStack.getActiveFeature().getRotationFeature();
                if (rotationFeature != null) {
                    Envelope touchBounds = rotationFeature.getTouchBounds(e);
                    if (touchBounds.contains(startPoint)) {
                        touchedRotationFeature = true;
                    }
                }
            }
            
            return touchedRotationFeature;
        }
        
        /**
         * With no reticle given, selectFeature creates a new one.
         */
        private boolean selectFeature(EditPointFeature feature) {
            return selectFeature(feature, null);
        }
        
        /**
         * Selects an edit point and moves a selected reticle onto it. An artificial edit point is
         * first inserted into the geometry at its index.
         */
        private boolean selectFeature(EditPointFeature feature, Reticle reticle) {
            if (feature != null) {
                undoStack.setEditPointFeature(feature);
                if (feature.isArtificial()) {
                    if (undoStack.getActiveFeature().getBufferedGeometry().getGeometry() instanceof Polygon) {
                        Polygon geom =  (Polygon) undoStack.getActiveFeature().getBufferedGeometry().getGeometry();
                        Point pointToAdd = feature.getPoint().getDisplayPoint();
                        // Polygon indexes count across the shell and then each hole. With a shell
                        // of 5 and holes of 4 and 3, index 7 goes to position 2 of the first hole,
                        // and index 10 goes past 9 to position 1 of the second hole. Index 5 or
                        // less is inserted into the shell.
                        int polygonPointCount = geom.getShell().getPoints().size();
                        if (feature.getIndex() > polygonPointCount) {
                            for (Geometry h : geom.getHoles()) {
                                LinearRing hole =  (LinearRing) h;
                                if (feature.getIndex() <= polygonPointCount + hole.getPoints().size()) {
                                    hole.getPoints().add(feature.getIndex() - polygonPointCount, pointToAdd);
                                    break;
                                }
                                polygonPointCount+=hole.getPoints().size();
                            }
                            
                        }
                        else {
                            // Add point to polygon's shell
                            geom.getShell().getPoints().add(feature.getIndex(), pointToAdd);
                        }
                    }
                    else {
                        // Add point to geometry
                        undoStack.getPoints().add(feature.getIndex(), feature.getPoint().getDisplayPoint());
                    }
                }
                undoStack.setSelectedIndex(feature.getIndex());

                // Create reticle
                if (reticle == null) {
                    reticle = new Reticle(0, 0);
                    undoStack.setReticle(reticle);
                }
                // Select the reticle so we can move it once it is created
                reticle.setGeoPosition(feature.getPoint().getDisplayPoint().getX(), feature.getPoint().getDisplayPoint().getY());
                Point screenPoint = (Point) panel.drawCanvasConverter.convertToScreen(feature.getPoint().getDisplayPoint());                            
                reticle.attemptSelect((int) screenPoint.getX(), (int) screenPoint.getY());
                // Switching to None makes later drags move this node rather than add new points.
                panel.drawMode = DrawMode.None;

                justSelectedEditPoint = true;
                invalidate();
                
                return true;
            }
            
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
            // Scrolls count only while drawing or editing. A rotation scroll rotates the feature
            // and drops the node and reticle selection; otherwise a selected reticle follows the
            // finger and the geometry is updated to match.
            Point newPoint = new Point(SRS.SCREEN_PIXELS,e2.getX(), e2.getY());

            if (!DrawMode.None.toString().equals(panel.getDrawMode()) || undoStack.getActiveFeature() != null) {
                Reticle reticle = undoStack.getReticle();
                if (touchedRotationFeature) {
                    undoStack.getActiveFeature().handleRotation(newPoint);
                    if (reticle != null) {
                        undoStack.setEditPointFeature(null);
                        undoStack.setSelectedIndex(-1);
                        reticle.setSelected(false);
                        panel.drawMode = DrawMode.None;
                    }

                    invalidate();
                    return true;
                }
                else if (reticle != null && reticle.isSelected()) {
                    isDragging = true;
                    // The stored offset is subtracted, so the reticle keeps its distance from
                    // where the finger first grabbed it.
                    reticle.adjustPosition((int) newPoint.getX(), (int) newPoint.getY());
                    
                    manageReticle(reticle);
                    
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Applies the reticle's current position: it snaps to a host feature if required, then
         * writes the position into the selected node, or into the last point of a shape being
         * created, and redraws.
         */
        public void manageReticle(Reticle reticle) {
            if (snapRequired()) {
                Point screenPoint = reticle.getScreenPoint();
                DisplayableFeature _currentSnapFeature = ((SnappingDrawCanvasHost) panel.drawCanvasHost).getSnapFeatureAt((float) screenPoint.getX(), (float) screenPoint.getY());
                
                // The event fires only when a snap target appears or disappears, so the enabled
                // state of the finish button refreshes.
                boolean fireEvent = (currentSnapFeature == null && _currentSnapFeature != null) || 
                                    (currentSnapFeature != null && _currentSnapFeature == null);
                
                currentSnapFeature = _currentSnapFeature;
                
                if (currentSnapFeature != null) {
                    // The reticle jumps onto the host's snap point, converted to the displayed
                    // map's reference system when the two differ.
                    Point snapPoint = ((SnappingDrawCanvasHost) panel.drawCanvasHost).getSnapPoint(currentSnapFeature, reticle.getGeoPoint());
                    
                    if (snapPoint != null) {
                        if (MapPanel.getDisplayedMapPanel() != null) {
                            SRS targetSrs = MapPanel.getDisplayedMapPanel().getSrs();
                            if (!targetSrs.equals(snapPoint.getSrs())) {
                                snapPoint = (Point) Converter.convert(snapPoint, targetSrs);
                            }
                        }
                        
                        reticle.setGeoPosition(snapPoint.getX(), snapPoint.getY());
                    }
                }
                
                if (fireEvent) {
                    EventManager.getInstance().fireEvent(new UndoStackChanged());
                }
            }
            
            EditPointFeature editPointFeature = undoStack.getEditPointFeature();
            if (editPointFeature != null) {
                // If an edit point was selected
                synchronized (undoStack) {
                    if (undoStack.getActiveFeature().getBufferedGeometry().getGeometry() instanceof Polygon) {
                        Polygon geom =  (Polygon) undoStack.getActiveFeature().getBufferedGeometry().getGeometry();
                        
                        // polygonPointCount is cumulative to ease indexing into the holes
                        int polygonPointCount = geom.getShell().getPoints().size();
                        if (undoStack.getSelectedIndex() >= polygonPointCount) {
                            for (Geometry h : geom.getHoles()) {
                                LinearRing hole =  (LinearRing) h;
                                if (undoStack.getSelectedIndex() < polygonPointCount + hole.getPoints().size()) {
                                    Point selectedPoint = hole.getPoints().get(undoStack.getSelectedIndex() - polygonPointCount);
                                    selectedPoint.setX(reticle.getGeoPoint().getX());
                                    selectedPoint.setY(reticle.getGeoPoint().getY());
                                    break;
                                }
                                polygonPointCount+=hole.getPoints().size();
                            }
                        }
                        else {
                            Point selectedPoint = geom.getShell().getPoints().get(undoStack.getSelectedIndex());
                            selectedPoint.setX(reticle.getGeoPoint().getX());
                            selectedPoint.setY(reticle.getGeoPoint().getY());
                        }
                    }
                    else {
                        // Non-polygon nodes are moved by changing the edit point's original point
                        // in place.
                        editPointFeature.getPoint().getOriginalPoint().setX(reticle.getGeoPoint().getX());
                        editPointFeature.getPoint().getOriginalPoint().setY(reticle.getGeoPoint().getY());                
                    }
                }
                // Once the node has moved, a later release may record an undo state.
                justSelectedEditPoint = false;
            }
            else {
                // If a shape or line is being created from scratch
                synchronized (undoStack) {
                    List<Point> points = undoStack.getPoints();
                    // When creating a shape, the first drag after a drop appends a point and marks
                    // it as the scroll point, and later drags only move that last point. In free
                    // draw every scroll appends, which traces the finger. Polygons never get
                    // points appended here.
                    if (points.size() > 0) {
                        // Add point
                        if (!undoStack.isScrollPointAdded() || panel.drawMode.equals(DrawMode.Free)) {
                            //TODO: I'm not sure when we would get here double clicking a polygon!  It seems to add extra points
                            //A geometry thing maybe!
                            if (!(undoStack.getActiveFeature().getBufferedGeometry().getGeometry() instanceof Polygon)) { 
                                addPoint(reticle.getGeoPoint());
                                undoStack.setSelectedIndex(points.size() - 1);
                                undoStack.setScrollPointAdded(true);
                            }
                        }
                        
                        // Adjust the last line point to match current reticle position (add corresponding edit point)
                        Point scrollPoint = points.get(points.size() - 1);
                        scrollPoint.setX(reticle.getGeoPoint().getX());
                        scrollPoint.setY(reticle.getGeoPoint().getY());
                    }
                }
            }
            // When editing a route feature in None mode, only the map is repainted. That avoids
            // the full invalidate and the panel's edit notification.
            if (panel.drawMode.equals(DrawMode.None) && panel.currentlySelectedFeature instanceof GeoPackageRouteFeature) {
                MapPanel.getDisplayedMapPanel().invalidateMap(); //just a little optimization to fix box selection slowness on route points in the drawCanvas
            }
            else {
                invalidate();
            }
        }
        
        private void addPoint(Point pt) {
            // Points are added only in these shape modes and are cloned, so later moves of the
            // reticle do not drag the stored point along.
            if (panel.drawMode.equals(DrawMode.Path) || 
                panel.drawMode.equals(DrawMode.Region) || 
                panel.drawMode.equals(DrawMode.Box) || 
                panel.drawMode.equals(DrawMode.Free) || 
                panel.drawMode.equals(DrawMode.Text) || 
                panel.drawMode.equals(DrawMode.Circle) || 
                panel.drawMode.equals(DrawMode.BufferedPoint)) {
                synchronized (undoStack) {
                    undoStack.getPoints().add((Point) pt.clone());
                    undoStack.setSelectedIndex(-1);
                
                    // Text, and boxes that carry text, get a second corner at once, offset 300 by
                    // 75 dips in screen space and converted back to the point's reference system.
                    // Draw mode then ends, leaving the box complete.
                    if (panel.drawMode.equals(DrawMode.Text) || 
                       (panel.drawMode.equals(DrawMode.Box) && panel.getFeatureText() != null)) {
                        Point screenPt = (Point) Converter.convert(pt, SRS.SCREEN_PIXELS);
                        screenPt.setX(screenPt.getX() + GraphicsFactory.convertDipsToPixels(300.0));
                        screenPt.setY(screenPt.getY() + GraphicsFactory.convertDipsToPixels(75.0));
                        Point nativePt = (Point) Converter.convert(screenPt, pt.getSrs());
                        undoStack.getPoints().add(nativePt);
                        
                        if (undoStack.getReticle() != null) {
                            undoStack.getReticle().setSelected(false);
                            panel.drawMode = DrawMode.None;
                        }
                    }
                }
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleSingleTap(e);
        }
        
        /**
         * Handles a confirmed tap, or the synthetic null tap from finishDrawing. Any exception is
         * logged and reported as unhandled.
         */
        public boolean handleSingleTap(MotionEvent e) {
            try {
                
                // Taps during a rotation gesture are swallowed without changing anything.
                if (touchedRotationFeature) {
                    return true;
                }
                
                // Get the current reticle if one exists...
                Reticle reticle = undoStack.getReticle();
                
                if (reticle != null && reticle.isSelected()) {
                    // add point if under reticle
                    synchronized (undoStack) {
                        reticle =  undoStack.getReticle();
                        // The drawing feature is created lazily on the first tap, using the
                        // panel's current mode and default style.
                        if (undoStack.getActiveFeature() == null) {
                                undoStack.setActiveFeature(new DrawCanvasFeature(panel.drawMode, panel.getDefaultStyle()));
                        }
                    }
                    
                    boolean allowPushState = true;
                    
                    // If just edit point is selected, unselect (but don't end drawing)
                    if (undoStack.getEditPointFeature() != null) {
                        // A selected node is deselected unless it was selected by this same tap;
                        // drawing continues either way.
                        if (!justSelectedEditPoint) {
                            undoStack.setEditPointFeature(null);
                            undoStack.setSelectedIndex(-1);
                        }
                    }
                    // If just point then add to feature and clear stack
                    else if (panel.drawMode.equals(DrawMode.Point)) {
                        
                        // When snapping is required but nothing is under the reticle, the tap
                        // places nothing and records no state.
                        if (snapRequired() && currentSnapFeature == null) {
                            allowPushState = false;
                        }
                        else {
                            List<Point> points = undoStack.getPoints();
                            synchronized (undoStack) {
                                // A point feature holds exactly one point, replaced by the
                                // reticle's position converted to native coordinates.
                                points.clear();
                                points.add((Point) panel.drawCanvasConverter.convertToNative(reticle.getGeoPoint()));
                            }
                            undoStack.getActiveFeature().setPoints(points);
                            
                            // An invalid point shows an alert and keeps the draw mode so the user
                            // can place it again.
                            if (srs != null && !srs.isValidGeometry(undoStack.getActiveFeature().getGeometry())) {
                                Display.showAlert("InvalidGeometryAlert");
                                return false;
                            }
                            
                            panel.setNoDrawMode();
                        }
                    }
                    // otherwise "drop" point so line can be drawn
                    else {
                        reticle.setSelected(false);
                        if (!undoStack.isScrollPointAdded()) {
                            // Tapping again at the position of the last point adds nothing and
                            // records no state.
                            if (!undoStack.getPoints().isEmpty() && undoStack.getPoints().get(undoStack.getPoints().size() - 1).equals(reticle.getGeoPoint())) {
                                allowPushState = false;
                            }
                            else if ((panel.drawMode ==  DrawMode.Box || panel.drawMode ==  DrawMode.Text) 
                                    && Global.get("FeatureCreationLabelShape") != null && (Global.get("FeatureCreationLabelShape") instanceof Geometry)) {
                                
                                // A box or text tap with a label shape in the global
                                // FeatureCreationLabelShape uses that shape instead: a polygon's
                                // shell, or the ring itself.
                                LinearRing labelShape;
                                
                                if (Global.get("FeatureCreationLabelShape") instanceof Polygon) {
                                    labelShape = ((Polygon) Global.get("FeatureCreationLabelShape")).getShell();
                                }
                                else {
                                    labelShape = (LinearRing) Global.get("FeatureCreationLabelShape");
                                }
                                
                                Point g = reticle.getGeoPoint();
                                
                                //todo: Need to ensure that there are more points after converting labelgeom into a polygon!
                                LinearRing convGeom = (LinearRing) Converter.convert(labelShape, g.getSrs());
                                
                                // Move the shape so its first point sits on the reticle
                                double xDif = convGeom.getPoints().get(0).getX() - g.getX();
                                // The shape is translated so its first vertex lands on the
                                // reticle. A first vertex at (10, 20) with the reticle at (3, 5)
                                // gives a difference of (7, 15), and every vertex moves by (-7,
                                // -15).
                                double yDif = convGeom.getPoints().get(0).getY() - g.getY();
                                
                                for (Point lp : convGeom.getPoints()) {
                                    lp.setX(lp.getX() - xDif);
                                    lp.setY(lp.getY() - yDif);
                                }
                                
                                // The translated shape becomes the stack's points in native
                                // coordinates, and draw mode ends because the shape is complete.
                                DrawCanvasState.populatePoints(undoStack.getPoints(), (Geometry) panel.drawCanvasConverter.convertToNative(convGeom), undoStack.getActiveFeature());
                                
                                panel.drawMode = DrawMode.None;
                            }
                            else {
                                addPoint(reticle.getGeoPoint());
                            }
                        }
                        else {
                            // A tap after a drag has already placed the scroll point clears that
                            // marker instead of adding another point. Box, text, circle and
                            // buffered-point shapes end draw mode here.
                            undoStack.setScrollPointAdded(false);
                            undoStack.setSelectedIndex(-1);
                            if (panel.drawMode.equals(DrawMode.Box) || panel.drawMode.equals(DrawMode.Text) || 
                                panel.drawMode.equals(DrawMode.Circle) || panel.drawMode.equals(DrawMode.BufferedPoint)) { 
                                
                                //Need to set back to none, i feel backwards logic! Here we're ending a drawing entirely (i think, since we just want to move screen now?
                                //may need other conditions.
                                panel.drawMode = DrawMode.None;
                            }
                        }
                        
                    }
                    
                    
                    // States are recorded only for taps that changed something: not right after a
                    // node selection, and not after a drag that the release handling already
                    // recorded.
                    if (allowPushState && !justSelectedEditPoint && !isDragging) {
                        undoStack.pushState();
                    }
                    invalidate();
                    return true;
                }
                else if (reticle != null && e != null) {
                    // With an unselected reticle and a real tap, the reticle jumps to the tap and
                    // the position is applied like a drag.
                    reticle.adjustPosition((int) e.getX(), (int) e.getY());

                    manageReticle(reticle);
                    
                    // If we target a node, the point is not pushed to the 
                    // shape, so there is no change to the shape on the screen.
                    // In this instance, we should push so it can be undone
                    if (undoStack.getActiveFeature() != null  && undoStack.getActiveFeature().getBufferedGeometry().getGeometry()  instanceof Polygon) {
                        // On a polygon with a selected node the move changes no point count, so a
                        // state is recorded whenever a node is selected.
                        if (undoStack.getSelectedIndex() != -1 ) {
                            undoStack.pushState();
                        }
                    // TODO: This can probably clean this up so there is only one or
                    // two places we call this method...
                    } else if (shouldPushState(false)) {
                        undoStack.pushState();
                    }
                    
                    invalidate();
                    return true;
                }
                    
                return false;
            }
            catch (Exception ex) {
                LOG.error(DrawCanvasView.class, "Unable to handle single tap.", ex);
                return false;
            }
        }
        
        /**
         * Finds features under a long press, skipping route start and end points. Point features
         * are listed first, and the choice cycles through the list on repeated presses. With [A,
         * B, C] and A selected, B is chosen; with C selected, the search falls off the end and
         * wraps to A. If nothing is found, the selection is cleared.
         */
        private boolean startEdit(MotionEvent e) {            
            // Ensure not in draw mode
            if ((panel.drawMode.equals(DrawMode.None) || panel.currentlyEditing) &&
                   panel.drawCanvasHost != null) {
                
                List<DisplayableFeature> selectedFeatures = panel.drawCanvasHost.getDrawCanvasFeatureAt(e.getX(), e.getY());
                
                //Exclude route start/end points in this case!
                if (selectedFeatures != null) {
                    ListIterator<DisplayableFeature> featureItr = selectedFeatures.listIterator();
                    while (featureItr.hasNext()) {
                        DisplayableFeature df = featureItr.next();
                        if (df instanceof GeoPackageRoutePointFeature && ((GeoPackageRoutePointFeature)df).isStartOrEnd()) { //need to find a nicer way to abstract!!
                            featureItr.remove();
                        }
                    }
                }
                
                if (selectedFeatures != null && selectedFeatures.size() > 0) {
                    boolean featureFound = false;
                    List<DisplayableFeature> l1 = new ArrayList<DisplayableFeature>();
                    List<DisplayableFeature> l2 = new ArrayList<DisplayableFeature>();
                    
                    for (DisplayableFeature feature : selectedFeatures) {
                        if (feature.getBufferedGeometry() != null && feature.getBufferedGeometry().getGeometry() instanceof Point) {
                            l1.add(feature); //prioritize point features
                        }
                        else {
                            l2.add(feature);
                        }
                    }
                    
                    l1.addAll(l2);
                    selectedFeatures = l1;
                                
                    int curIndex = 0;
                    for (DisplayableFeature feature : selectedFeatures) {
                        if (panel.currentlySelectedFeature == null) {
                            panel.currentlySelectedFeature = feature;
                            featureFound = true;
                        }
                        else if (panel.currentlySelectedFeature.equals(feature) && selectedFeatures.size() > curIndex + 1) {
                            panel.currentlySelectedFeature = selectedFeatures.get(curIndex + 1);
                            featureFound = true;
                        }
                        
                        if (featureFound) break;
                        
                        curIndex++;
                    }
                    
                    if (!featureFound) {
                        panel.currentlySelectedFeature = selectedFeatures.get(0);
                    }
                }
                else {
                    panel.currentlySelectedFeature = null;
                }
                
                return startEdit(panel.currentlySelectedFeature);
            }
            
            return false;
        }
        
        private boolean startEdit(DisplayableFeature f) {
            // Ensure not in draw mode
            if ((panel.drawMode.equals(DrawMode.None) || panel.currentlyEditing) &&
                   panel.drawCanvasHost != null) {
                panel.currentlySelectedFeature = f;
                // The feature is taken out of the host so only the editable copy is drawn while
                // editing; a null selection or a null result from the host means no edit starts.
                DrawCanvasFeature selectedFeature =  panel.currentlySelectedFeature == null ? null : panel.drawCanvasHost.removeDrawCanvasFeature(panel.currentlySelectedFeature);
                if (selectedFeature != null) {
                    // Set the feature in the panel to the feature that the user touched, convert to native geometry 

                    BufferedGeometry bGeom = selectedFeature.getBufferedGeometry();
                    bGeom.setGeometry(panel.drawCanvasConverter.convertToNative(bGeom.getGeometry()));
                    
                    synchronized (undoStack) {
                        panel.currentlyEditing = true;
                        MapPanel.getDisplayedMapPanel().hideMapControls();
                                                
                        // Init the panel with geometry
                        Geometry geom = panel.drawCanvasConverter.convertToNative(bGeom.getGeometry());
                        
                        // The stack is seeded with the feature's native geometry, and the panel is
                        // told a selection began.
                        undoStack.initWithFeature(selectedFeature, geom);
                        panel.handleOnSelect();

                        if (geom instanceof Point) {                      
                            // A point feature selects its only node at once, and the resulting
                            // state becomes the initial one.
                            selectFeature((EditPointFeature) undoStack.getActiveFeature().getEditPointFeatures(undoStack.getSelectedIndex()).get(0));
                            // Clear the first state since we don't want to be able to move the node from that position.
                            
                            //Todo: Not sure we really need to do this anymore?
                            undoStack.useCurrentStateAsInitital();
                        }
                    }
                    
                    // For GP layer editing we want to be able to snap to vertices and parts of the same feature, so handling it at finish editing seems late. We may want to muddle with some optimization later.
                    if (panel.currentlySelectedFeature != null && panel.currentlySelectedFeature instanceof GeoPackageFeature) {
                        // For GeoPackage features, the feature's layer becomes the host's selected
                        // layer. On a route_points layer, snapping targets the routes layer's type
                        // and the route name found in the data field matching its title column,
                        // compared ignoring case, with the last match winning. Other layers clear
                        // the snap type.
                        GeoPackageFeatureLayer l = ((GeoPackageFeature) panel.currentlySelectedFeature).getGeoPackageFeatureLayer();
                        ((GeoPackageDrawCanvasHost) GeoPackageDrawCanvasHost.getInstance()).setSelectedFeatureLayer(l); //we need to allow the selected feature layer to cause exclusions
                    	if ("route_points".equals(l.getMeaning())) {
	                    	String title = GeoPackageRouteKeeper.getRoutesLayer(l).getTitleColumn();
	                    	String routeName = null;
	                    	for (GeoPackageFeatureData gpfd : ((GeoPackageFeature)panel.currentlySelectedFeature).getData()) {  //Todo: Seems risky to abstract unique name as Title!
								if (gpfd.getDataName().equalsIgnoreCase(title)) {
									routeName = gpfd.getDataValue();
								}
							}
	                    	String s = GeoPackageRouteKeeper.getRoutesLayer(l).getNativeIdentifier();
	                    	((GeoPackageDrawCanvasHost) GeoPackageDrawCanvasHost.getInstance()).setSnapToFeatureType(s);
	                    	((GeoPackageDrawCanvasHost) GeoPackageDrawCanvasHost.getInstance()).setSnapToFeatureTitle(routeName);
                    	}
                    	else {
                    		((GeoPackageDrawCanvasHost) GeoPackageDrawCanvasHost.getInstance()).setSnapToFeatureType(null);
                    	}
                    }
                    
                    invalidate();
                    return true;
                }
            }
            
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) { 
            // A long press starts an edit only when no edit is in progress.
            if (!panel.currentlyEditing) {
                startEdit(e);
            }
        }
    }
    
    // TODO: We want to keep this package character but need it on client...
    Reticle createClonedReticle(Reticle otherReticle) {
        // Builds a reticle that shares its position point and paints with the given one, unlike
        // clone(), which copies the point.
        return new Reticle(otherReticle);
    }
    
    /**
     * Crosshair whose position is stored as a native coordinate, so it follows the map as it pans
     * and zooms. The offsets hold where the finger grabbed it relative to its center.
     */
    class Reticle {
        private Point geoPoint; // This will be the starting point for any edits
        private int xOffset;
        private int yOffset;
        /**
         * Half-width, in pixels, of the square hit area around the center; rendering derives its
         * circle and tick sizes from it.
         */
        private final int RADIUS = GraphicsFactory.convertDipsToPixels(40);
        /**
         * Edge margins, as multiples of the outer circle radius: 4 at the top and sides and 5.5 at
         * the bottom while selected, and 1.5 on every side otherwise.
         */
        private final double SELECT_BUFFER_TOP_SIDES = 4.0, SELECT_BUFFER_BOTTOM = 5.5, PULL_BUFFER = 1.5;
        /**
         * Divides the pan distance per frame, so the map moves at a fraction of how far the
         * reticle is past the margin.
         */
        private final double DRAG_SPEED_RATIO = 3.5;
        private Paint redPaint;
        private Paint blackPaint;
        private boolean selected = false;
        private boolean undoRedo = false;
        
        /**
         * Used only by clone(), which fills in every field except undoRedo, leaving it false.
         */
        private Reticle() {
            
        }
        
        public Reticle(int x, int y) {
            setPosition(x, y);

            redPaint = GraphicsFactory.createPaint();
            redPaint.setAntiAlias(true);
            redPaint.setDither(true);
            redPaint.setStrokeWidth(GraphicsFactory.convertDipsToPixels(3));
            redPaint.setColor(-65536); // red
            redPaint.setStyle(Paint.Style.STROKE);
            
            blackPaint = GraphicsFactory.createPaint();
            blackPaint.setAntiAlias(true);
            blackPaint.setDither(true);
            blackPaint.setStrokeWidth(GraphicsFactory.convertDipsToPixels(2));
            blackPaint.setColor(-16777216); // black
            blackPaint.setStyle(Paint.Style.STROKE);
        }
        
        // Cloning
        public Reticle(Reticle otherReticle) {
            // The position point and paints are shared by reference, so moving either reticle with
            // setGeoPosition moves both.
            geoPoint = otherReticle.geoPoint;
            xOffset = otherReticle.xOffset;
            yOffset = otherReticle.yOffset;
            redPaint = otherReticle.redPaint;
            blackPaint = otherReticle.blackPaint;
            selected = otherReticle.selected;
            undoRedo = otherReticle.undoRedo;
        }
        
        // This sets the geo location of the reticle (we set it in the known 
        // geo projection when the reticle is first drawn, and moves in relation
        // from there on when we scroll or edit)
        public void setGeoPosition(double geoX, double geoY) {
            geoPoint.setX(geoX);
            geoPoint.setY(geoY);
        }
        
        /**
         * Clears the finger offset so the given screen position becomes the exact center.
         */
        private void setPosition(int screenX, int screenY) {
            xOffset = 0;
            yOffset = 0;
            adjustPosition(screenX, screenY);
        }
        
        /**
         * Subtracts the grab offset before converting to native coordinates. If the finger grabbed
         * 10 px right of center, a finger at x = 210 puts the center at x = 200.
         */
        public void adjustPosition(int screenX, int screenY) {
            int newScreenX = screenX - xOffset;
            int newScreenY = screenY - yOffset;
            
            geoPoint = (Point) panel.drawCanvasConverter.convertToNative(new Point(SRS.SCREEN_PIXELS, newScreenX, newScreenY));
        }
        
        public Point getGeoPoint() {
            return geoPoint;
        }
        
        /**
         * Square hit test of plus or minus RADIUS around the center, on screen. With RADIUS 40 and
         * the center at (100, 100), a touch at (130, 90) selects and stores offsets (30, -10). A
         * hidden reticle always ends up deselected.
         */
        public boolean attemptSelect(int x, int y) {
            if (isDisplayed()) {
                Point screenPoint = (Point) panel.drawCanvasConverter.convertToScreen(geoPoint);

                if (x <= screenPoint.getX() + RADIUS && x >= screenPoint.getX() - RADIUS &&
                    y <= screenPoint.getY() + RADIUS && y >= screenPoint.getY() - RADIUS) {
                    setSelected(true);
                    xOffset = (int) (x - screenPoint.getX());                    
                    yOffset = (int) (y - screenPoint.getY()); 
                }
                else {
                    setSelected(false);
                }
            }
            else {
                setSelected(false);
            }
            
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
        
        public Point getScreenPoint() {
            return (Point) panel.drawCanvasConverter.convertToScreen(geoPoint);
        }
        
        public void setUndoRedo(boolean undoRedo) {
        	this.undoRedo = undoRedo;
        }
        
        /**
         * Size example: RADIUS 60 gives an inner radius of 20, a red circle of radius 40, black
         * ticks from 20 to 60 px out on each axis, and a small red cross of plus or minus 10 px.
         */
        public void render(Canvas canvas) {
            if (isDisplayed()) {
                Point screenPoint = getScreenPoint();
                float midX = (float) screenPoint.getX();
                float midY = (float) screenPoint.getY();
                float innerRadius = RADIUS / 3.0f;
                float halfInnerRadius = innerRadius / 2.0f;
                float outerRadius = innerRadius * 2;
                float lineLength = outerRadius * 3;
                float halfLineLength = lineLength / 2.0f;

                canvas.drawCircle(midX, midY, outerRadius, redPaint);
                canvas.drawLine(midX, midY - halfLineLength, midX, midY - innerRadius, blackPaint);
                canvas.drawLine(midX, midY + halfLineLength, midX, midY + innerRadius, blackPaint);
                canvas.drawLine(midX - halfLineLength, midY, midX - innerRadius, midY, blackPaint);
                canvas.drawLine(midX + halfLineLength, midY, midX + innerRadius, midY, blackPaint);
                canvas.drawLine(midX, midY - halfInnerRadius, midX, midY + halfInnerRadius, redPaint);
                canvas.drawLine(midX - halfInnerRadius, midY, midX + halfInnerRadius, midY, redPaint);
                
                // If Pull On Drag is enabled, starts dragging map
                // TODO We should provide a visual queue, maybe there is already an implementation in the code that shows a different reticle?
                if (PAN_MAP_ON_RETICLE_DRAG || KEEP_RETICLE_ON_SCREEN) {
                	
                	int minX, maxX, minY, maxY;
                	// Margin example: outer radius 40 on a 1000x800 canvas gives x limits 160 to
                	// 840 and y limits 160 to 580 while selected, and 60 to 940 and 60 to 740
                	// otherwise.
                	if (isSelected()) {
                		minX = (int) (outerRadius * SELECT_BUFFER_TOP_SIDES);
                		maxX = (int) (canvas.getWidth() - (outerRadius * SELECT_BUFFER_TOP_SIDES));
                		minY = (int) (outerRadius * SELECT_BUFFER_TOP_SIDES);
                		maxY = (int) (canvas.getHeight() - (outerRadius * SELECT_BUFFER_BOTTOM));
                	}
                	else {
                		minX = (int) (outerRadius * PULL_BUFFER);
                		maxX = (int) (canvas.getWidth() - (outerRadius * PULL_BUFFER));
                		minY = (int) (outerRadius * PULL_BUFFER);
                		maxY = (int) (canvas.getHeight() - (outerRadius * PULL_BUFFER));
                	}
                	
                	double xPos = screenPoint.getX();
                	double yPos = screenPoint.getY();
                	
                	boolean lx, hx, ly, hy;
                	// Each flag records which margin the reticle is past, tested on the original
                	// screen point, while the position is clamped to the limits.
                	xPos = ((lx = screenPoint.getX() < minX) ? minX : xPos);
                	xPos = ((hx = screenPoint.getX() > maxX) ? maxX : xPos);
                	yPos = ((ly = screenPoint.getY() < minY) ? minY : yPos);
                	yPos = ((hy = screenPoint.getY() > maxY) ? maxY : yPos);

                	if (lx || hx || ly || hy) {
                		// After undo or redo, a reticle past the margins makes the map zoom to it;
                		// the flag is then cleared so this happens once.
                		if (KEEP_RETICLE_ON_SCREEN && undoRedo) {
                			MapPanel.getDisplayedMapPanel().zoomToGeometry(getGeoPoint());
                			undoRedo = false;
                		}
                		else if (PAN_MAP_ON_RETICLE_DRAG && isSelected()) {                		
                			// If the reticle has left the canvas, drop the selection and put it back inside
                			boolean oslx, oshx, osly, oshy;
                			// A reticle fully off the canvas is deselected and placed back just
                			// inside the nearest edge.
                			xPos = ((oslx = screenPoint.getX() < 0) ? outerRadius * PULL_BUFFER : xPos);
                			xPos = ((oshx = screenPoint.getX() > canvas.getWidth()) ? canvas.getWidth() - (outerRadius * PULL_BUFFER) : xPos);
                			yPos = ((osly = screenPoint.getY() < 0) ? outerRadius * PULL_BUFFER : yPos);
                			yPos = ((oshy = screenPoint.getY() > canvas.getHeight()) ? canvas.getHeight() - (outerRadius * PULL_BUFFER) : yPos);

                			if (oslx || oshx || osly || oshy) {
                				setSelected(false);
                				setPosition((int) xPos, (int) yPos);
                			}
                			else { // Move the map in the opposite direction and set reticle to the opposite position
                				if (MapPanel.getDisplayedMapPanel() != null) {
                					SRS targetSRS = geoPoint.getSrs();
                					Envelope mapGeo = (Envelope) MapPanel.getDisplayedMapPanel().getAoi();
                					mapGeo = (Envelope) Converter.convert(mapGeo, targetSRS);

                					xPos = geoPoint.getX();
                					yPos = geoPoint.getY();

                					// Pan example: a map envelope 2000 units wide on a 1000 px
                					// canvas, minX 160 and the reticle at x = 60 give dist = 2000
                					// * 100 / 1000 = 200, divided by 3.5 to about 57.1. The
                					// envelope and the reticle both shift by that amount. In the y
                					// cases the sign is added near the top and subtracted near the
                					// bottom.
                					if (lx) {
                						double dist = (mapGeo.getWidth() * ((double) (minX - screenPoint.getX()) / canvas.getWidth()));
                						dist /= DRAG_SPEED_RATIO;
                						mapGeo.setMaxX(mapGeo.getMaxX() - dist);
                						mapGeo.setMinX(mapGeo.getMinX() - dist);
                						xPos -= dist;
                					}
                					if (hx) {
                						double dist = (mapGeo.getWidth() * ((double) (screenPoint.getX() - maxX) / canvas.getWidth()));
                						dist /= DRAG_SPEED_RATIO;
                						mapGeo.setMaxX(mapGeo.getMaxX() + dist);
                						mapGeo.setMinX(mapGeo.getMinX() + dist);
                						xPos += dist;
                					}
                					if (ly) {
                						double dist = (mapGeo.getHeight() * ((double) (minY - screenPoint.getY()) / canvas.getHeight()));
                						dist /= DRAG_SPEED_RATIO;
                						mapGeo.setMaxY(mapGeo.getMaxY() + dist);
                						mapGeo.setMinY(mapGeo.getMinY() + dist);
                						yPos += dist;
                					}
                					if (hy) {
                						double dist = (mapGeo.getHeight() * ((double) (screenPoint.getY() - maxY) / canvas.getHeight()));
                						dist /= DRAG_SPEED_RATIO;
                						mapGeo.setMaxY(mapGeo.getMaxY() - dist);
                						mapGeo.setMinY(mapGeo.getMinY() - dist);
                						yPos -= dist;
                					}

                					// The reticle's new position is clamped to the map's world
                					// extents, converted to the reticle's reference system.
                					Envelope worldExt = (Envelope) MapPanel.getDisplayedMapPanel().getWorldExtents();
                					worldExt = (Envelope) Converter.convert(worldExt, targetSRS);

                					// Keep the reticle within the world extents
                					if (xPos < worldExt.getMinX()) {
                						xPos = worldExt.getMinX();
                					}
                					if (xPos > worldExt.getMaxX()) {
                						xPos = worldExt.getMaxX();
                					}
                					if (yPos < worldExt.getMinY()) {
                						yPos = worldExt.getMinY();
                					}
                					if (yPos > worldExt.getMaxY()) {
                						yPos = worldExt.getMaxY();
                					}

                					MapPanel.getDisplayedMapPanel().zoomToGeometry(mapGeo);
                					
                					setGeoPosition(xPos, yPos);

                					// Marks the pan so the next release deselects the reticle and
                					// may record a state.
                					getDrawGestureListener().setPanning(true);
                				}   
                			}
                		}
                		else if (KEEP_RETICLE_ON_SCREEN) {
                			// Puts the reticle at the clamped screen position with a zero offset,
                			// and marks it so the release records a state.
                			setPosition((int) xPos, (int) yPos);
                			getDrawGestureListener().setDraggingReticle(true);
                		}
                		
                		// Reapplies the changed position to snapping and to the geometry being
                		// edited.
                		getDrawGestureListener().manageReticle(this);
                	}
                	else {
                		// Inside the margins the undo/redo flag is dropped, so a later drag to an
                		// edge does not trigger the zoom.
                		undoRedo = false;
                	}
                }
            }
        }
        
        public boolean isDisplayed() {
            // Shown while a draw mode is active, or while a node of the active feature is
            // selected.
            return !panel.drawMode.equals(DrawMode.None) || (undoStack.getActiveFeature() != null && undoStack.getSelectedIndex() >= 0);
        }

        /**
         * Unlike the copy constructor, copies the position point so the clone moves on its own;
         * undoRedo is left false.
         */
        @Override
        public Reticle clone() {
            Reticle reticle = new Reticle();
            
            reticle.geoPoint = (Point) geoPoint.clone();
            reticle.xOffset = (int) xOffset;
            reticle.yOffset = (int) yOffset;
            reticle.redPaint = redPaint;
            reticle.blackPaint = blackPaint;
            reticle.selected = selected;
            
            return reticle;
        }
    }
}
