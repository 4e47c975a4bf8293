package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

/**
 * The MapController handles the actual logic of changing the MapViewport and the animation behavior of MapView
 *
 */
public class MapController {
  private MapView mapView;

  public static double DEFAULT_ZOOM_SCALE = 2.0;
  
  /**
   * Holds operations requested before the map is rendered. Iterating this synchronized list
   * requires holding its lock, as runQueuedOpererations does.
   */
  private List <QueuedOperation> operationQueue = Collections.synchronizedList(new LinkedList <QueuedOperation>());

  
  public MapController(MapView mapView) {
    this.mapView = mapView;
  }

  /**Animates the view to the given point based on pixel input.*/
  public void animateTo(Point pixelPoint) {
    animateTo(mapView.getViewport().fromPixels(pixelPoint, null));
  }
  
  /**
   * Starts an animation to center the map to a given lat/long point.
   * @param point The destination LL point.
   */
  public void animateTo (PointD point) {
    mapView.setMapAnimator(new P2PAnimator(mapView, mapView.getViewport().getCenter(), point));
    mapView.invalidate();
  }

  public void scrollBy(Point scrollAmount) {
    scrollBy(scrollAmount, true);
  }

  /**
   * Repositions the viewport such that the map will appear to scroll by the given point amount
   * @param scrollAmount Ammount to scroll by
   * @param invalidate Whether or not to redraw the map with the new position
   */
  private void scrollBy(Point scrollAmount, boolean invalidate) {
    // A zero scroll leaves the viewport alone and skips the redraw. Otherwise the view-center
    // pixel plus the offset becomes the new center: an 800x600 view scrolled by (10, -20) centers
    // on pixel (410, 280).
    if (scrollAmount.getX() != 0 || scrollAmount.getY() != 0) {
      mapView.getViewport().setCenter(
          GraphicsFactory.createPoint(mapView.getWidth() / 2  + scrollAmount.getX(), 
              mapView.getHeight() / 2  + scrollAmount.getY()));

      if (invalidate) {   
        mapView.invalidateMap();
      }
    }
  }

  public void setCenter(PointD point) {
    // Centering needs a rendered view. Before that, the request is queued and replayed through
    // SetCenterOperation.
    if (mapView != null && mapView.isRendered()) {
      mapView.getViewport().setCenter(point);
      mapView.invalidateMap();
    }
    else {
      operationQueue.add(new SetCenterOperation(point));
    }
  }

  /** Zooms in 1 level, keeping the center of the viewport in the same relative position */
  public void zoomIn() {
    zoomInFixing (null);
  }

  /**
   * Zooms 1 level in animated fashion - does not center map!
   * If a zoom animation is already running, its end scale is extended instead.
   * 
   * @param pixelPoint Optional pixel point where this zoom operation should focus, or null if the viewport center should be used.
   */
  public void zoomInFixing (Point pixelPoint) {
    // A new zoom starts unless a ZoomAnimator is still running. In that case the new animator
    // starts from the current scale and halves the previous end scale, so repeated calls
    // accumulate: a running zoom from 4 to 2 becomes current to 1.
    if (mapView.getMapAnimator() == null || mapView.getMapAnimator().isFinished() || !(mapView.getMapAnimator() instanceof ZoomAnimator)) {
      mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(),      
          1.d / DEFAULT_ZOOM_SCALE, pixelPoint));
    }
    else {
      mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(),      
          ((ZoomAnimator) mapView.getMapAnimator()).endScale * (1.d / DEFAULT_ZOOM_SCALE), false, pixelPoint));
    }
    mapView.invalidate();
  }

  /** Zooms out 1 level, keeping the center of the viewport in the same relative position */
  public void zoomOut() {
    zoomOutFixing(null);
  }

  /**
   * If a zoom animation is already running, the last animation isnt "forgotten",
   * rather the new endpoint is bumped up to the extended one.
   * <p>
   * Zoom out animated, 1 level
   * @param pixelPoint Optional pixel point where this zoom operation should focus, or null if the viewport center should be used.
   */
  public void zoomOutFixing (Point pixelPoint) { 
    //We bump up if you are already animating.
    if (mapView.getMapAnimator() == null || mapView.getMapAnimator().isFinished() || !(mapView.getMapAnimator() instanceof ZoomAnimator)) { 
      // Mirror of zoomInFixing with the end scale doubled: a running zoom from 2 to 4 becomes
      // current to 8.
      mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(),
          DEFAULT_ZOOM_SCALE, pixelPoint));
    }
    else {
      mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(),
          ((ZoomAnimator) mapView.getMapAnimator()).endScale * DEFAULT_ZOOM_SCALE, false, pixelPoint));  
    }
    mapView.invalidate();
  }
  
  /** Scales the map. */
  private void zoom(double scale, boolean invalidate) {
    mapView.getViewport().setScale(scale);
    if (invalidate) {
      mapView.invalidateMap();
    }
  }
  
  /**
   * Scales the mapview and moves the view center such that the point specified will remain in the same relative location in the view.
   * @param pixelPoint SCREEN point of stationary pixel
   * @param scale Final scale of view
   */
  private void zoomFixing(Point pixelPoint, double scale, boolean invalidate) {
    // All three viewport updates happen under the viewport's lock, so other code synchronizing on
    // it never sees the temporary pixel-point center.
    synchronized (mapView.getViewport()) {
      
      //Reposition the map to the pixel point we need to keep stationary
      mapView.getViewport().setCenter(pixelPoint);
      
      //Set the scale right away but don't redraw
      zoom(scale, false);
      
      //Half of the view size, i.e. the center of the view
      int centerWidth = mapView.getWidth()/2;
      // The re-centering below mirrors the fixed pixel about the view center. An 800x600 view with
      // fixed pixel (500, 350) ends centered on pixel (300, 250).
      int centerHeight = mapView.getHeight()/2;
      
      //Move in the opposite direction of the distance between the viewport center and our stationary pixel point
      mapView.getViewport().setCenter(
          GraphicsFactory.createPoint(centerWidth + (centerWidth - pixelPoint.getX()), centerHeight + (centerHeight - pixelPoint.getY())));
    }
    
    // Tell the mapView to redraw the current map canvas
    if (invalidate) {
      mapView.invalidateMap();
    }
  }

  /**
   * Warning - Not smooth, instant zoom
   * <p>
   * Zooms in or out, with a given pixel location representing the location in the view that should remain at the same location.
   * Also scrolls by a given amount.
   * @param pixelPoint A pixel point representing the stationary point in viewport coordinates.
   * @param scaleFactor Factor by which the current scale is multiplied.
   * @param scrollAmount (Optional) Amount by which you want to scroll the map.
   */
  public void zoomFixingScrolling(Point pixelPoint, double scaleFactor, Point scrollAmount) {
    
    synchronized (mapView.getViewport()) {
      // zoomFixing takes the same viewport lock again. Java monitors are reentrant, so zoom and
      // scroll form one update followed by a single redraw.
      zoomFixing(pixelPoint, mapView.getViewport().getScale() * scaleFactor, false);
      
      if (scrollAmount != null) {
        scrollBy(scrollAmount, false);
      }
    }
    
    // Tell the mapView to redraw the current map canvas
    mapView.invalidateMap();
  }

  /**
   * Zoom to be able to view a given dimension at the current center location.
   * If the map isn't rendered, this operation will queue to be performed when map is rendered. 
   * @param span Dimensions of span in lat/long
   */
  public void zoomToSpan(PointD span) {
    if (mapView != null && mapView.isRendered()) {
      // Degrees per pixel on each axis; the larger one wins so the span fits both ways. A 10 x 5
      // degree span in a 500x200 view gives max(0.02, 0.025) = 0.025.
      double spanScale = Math.max(
          ((span.x / mapView.getWidth())), 
              (span.y / mapView.getHeight()));
      mapView.getViewport().setScale(mapView.getViewport().adjustScaleFromDegrees(spanScale));

      mapView.invalidateMap();
    }
    else {
      // The view size is needed, so an unrendered map queues the request instead.
      operationQueue.add(new ZoomToSpanOperation(span));
    }
  }
   
  /**
   * Queues the start of a feature edit, to be performed when the queued operations are run.
   */
  public void queueEdit(DrawCanvasView d, DisplayableFeature f) {
    operationQueue.add(new editFeatureOperation(d, f));
  }
  
  /**
   * Queues a zoom to be able to view a given dimension at the current center location.
   * @param span Dimensions of span in lat/long
   */
  public void zoomToSpanQueued(PointD span) {
    operationQueue.add(new ZoomToSpanOperation(span));
  }
  
  
  
  
  /**
   * Repaints the map with the current parameters.
   */
  public void invalidateMap() {
    mapView.invalidateMap();
  }
  
  /**
   * Translates the mapview over time by velocity
   */
  public void fling (float velocityX, float velocityY) {
    mapView.setMapAnimator(new DecelerationAnimator(mapView, velocityX, velocityY));
    mapView.invalidate();
  }
  
  
  
  
  /**
   * Stops the current map animation. If jumpToFinish is true, the animation is ended at its final state, otherwise it is cancelled.
   */
  public void stopAnimation(boolean jumpToFinish) {
    Animator animator = mapView.getMapAnimator(); 
    if (animator != null) {
      if (jumpToFinish) {
        animator.end();
      }
      else {
        animator.cancel();
      }
    }    
  }
  
  
  /** Interface for operations that are queued to be performed */
  interface QueuedOperation {
    public void performOperation();
  }
  
  /** Runs any previously queued operations */
  public void runQueuedOpererations() {
    // Each operation is removed only after it has run. One that throws stays queued, along with
    // those after it.
    if (operationQueue != null && operationQueue.size() > 0) {
      synchronized(operationQueue) {
        Iterator<QueuedOperation> iter = operationQueue.iterator();
        while (iter.hasNext()) {
          iter.next().performOperation();
          iter.remove();
        }
      }
    }
  }
  
  /** Returns whether any operations are queued */
  public boolean queuedActions() {
    if (operationQueue != null && operationQueue.size() > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Zoom animation
   */
  class ZoomAnimator extends Animator {
    private static final long ANIMATION_DURATION = 350;
    private double startScale, endScale, scaleDifferance;
    private Point optionalPixelPoint;
    
    /**
     * scaleFactor multiplies startScale: a start of 4 with factor 0.5 ends at 2.
     */
    public ZoomAnimator(double startScale, double scaleFactor, Point optionalPixelPoint) {
      super(ANIMATION_DURATION);
      this.startScale = startScale;
      this.endScale = startScale * scaleFactor;
      this.scaleDifferance = endScale - startScale;
      this.optionalPixelPoint = optionalPixelPoint;
    }
    
    /**
     * Here endScale is absolute. The boolean only tells this overload apart from the factor
     * constructor.
     */
    public ZoomAnimator(double startScale, double endScale, boolean ignore, Point optionalPixelPoint) {
      super(ANIMATION_DURATION);
      this.startScale = startScale;
      this.endScale = endScale;
      this.scaleDifferance = endScale - startScale;
      this.optionalPixelPoint = optionalPixelPoint;
    }

    @Override
    public void stepAnimation(double progressPercent) {
      // Linear interpolation: start 4, end 2 and progress 0.25 give 3.5. At finish the scale snaps
      // exactly to endScale.
      double curScale = startScale + ((scaleDifferance) * progressPercent);
      if (isFinished()) {
        curScale = endScale;
      }
      if (optionalPixelPoint == null) {
        zoom(curScale, true);
      } else {
        zoomFixing (optionalPixelPoint, curScale, true);
      }
      // Once the zoom finishes, the map animates to the basemap's center point when the basemap
      // provides one.
      if (isFinished() && mapView.getBasemap() != null && mapView.getBasemap().getCenterPoint(mapView) != null) {
        MapController.this.animateTo(mapView.getBasemap().getCenterPoint(mapView));
      }
    }
  }
  
  /** Zoom to the level where the features span will fit on the screen */
  class ZoomToSpanOperation implements QueuedOperation {
    PointD span;
    public ZoomToSpanOperation(PointD span) {
      this.span = span;
    }
    public void performOperation() {
      MapController.this.zoomToSpan(span);
    }
  } 
  
  class editFeatureOperation implements QueuedOperation {
    DrawCanvasView d ;
    DisplayableFeature f ;
    public editFeatureOperation (DrawCanvasView draw, DisplayableFeature feat) {
      d = draw;
      f = feat;
    }
    public void performOperation() {
      d.editFeatureStart(f);
    }
  }
  
  /** Set lat/long center of the map */
  class SetCenterOperation implements QueuedOperation {
    PointD center;
    public SetCenterOperation (PointD center) {
      this.center = center;
    }
    
    public void performOperation () {
      MapController.this.setCenter(center);
    }
  }
}
