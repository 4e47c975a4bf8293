/*
 * Renders a map view's overlays in set order while holding the shared read lock. Runs of mergeable
 * overlays are grouped, and each group is scheduled with one scheduleDrawCacheable call; all other
 * overlays are drawn one at a time. Before drawing, draw scans for the last overlay that supports
 * collision detection and the last one with deferred labels. A single DeferredFeatureResponse
 * gathers points and labels across the pass, and drawNext renders them when it reaches those
 * marked overlays. drawList and drawNext each report whether scheduling returned DRAWN, and draw
 * ORs these results into its own status.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.MergeableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

/**
 * A special CachingRunnable that is actually a process of drawing all the MapView's Overlays
 *
 */
class LayersCachingRunnable extends CachingRunnable {
  private static final Logger LOG = LoggerFactory.getLogger();
  private static final String DK_RENDER_CACHED_OVERLAYS = "Render Cached Overlays";

  /**
   * Iterated in insertion order, which sets the drawing order; it is read only while
   * overlayReadLock is held.
   */
  private final LinkedHashSet<Overlay> overlays;
  private final Lock overlayReadLock;


  public LayersCachingRunnable(final MapView mapView, final LinkedHashSet<Overlay> overlays,
      final Lock overlayReadLock) {
    super(mapView);
    this.overlays = overlays;
    this.overlayReadLock = overlayReadLock;
  }

  @Override
  public String getDebugName() {
    return DK_RENDER_CACHED_OVERLAYS;
  }

 
  @Override
  public RenderStatus draw(MapViewCanvas mapViewCanvas, MapView mapView, long renderStartTime) {
    try {
      // Held for the whole pass so the overlay set cannot change between the scan for the last
      // overlays and the drawing loop; it is released in finally even when drawing throws.
      overlayReadLock.lock();

      Overlay lastWithLabels = null;
      Overlay lastWithPoints = null;

      // find the last overlays that have deferred points and labels
      for (Overlay overlay : overlays) {
        if (overlay.supportsCollisionDetection()) {
          lastWithPoints = overlay;
        }
        if (overlay.hasDeferredLabels()) {
          lastWithLabels = overlay;
        }
      }
      // Shared by every overlay in this pass, so points and labels deferred by earlier overlays
      // are still pending when the last overlay that has them is drawn.
      DeferredFeatureResponse deferred = new DeferredFeatureResponse(new ArrayList<>(), new ArrayList<>());
      boolean rendered = false;

      boolean attemptToMergeLayers = true;

      if (attemptToMergeLayers) {
        ArrayList<Overlay> mergeableOverlays = new ArrayList<Overlay>();
        String lastServiceEndpoint = null;
        // Caps a group at 100 overlays; once a group is full, the next overlay can only start a
        // new group through the second branch.
        int maxgroupsize = 100;
        // merge mergable layers...
        for (Overlay overlay : overlays) {
          // canBeMerged checks only the type, while isMergeable asks whether the overlay fits the
          // current group given its last member's endpoint; a null endpoint is the test for
          // starting a group. Example: A and B share an endpoint and C is not mergeable. A joins
          // the empty group, B joins because A's endpoint matches, then C flushes [A, B] through
          // drawList and is drawn alone by drawNext.
          boolean canBeMerged = overlay instanceof MergeableOverlay;
          boolean isMergeable = overlay instanceof MergeableOverlay && ((MergeableOverlay) overlay).isMergeable(lastServiceEndpoint);

          if (isMergeable && mergeableOverlays.size() < maxgroupsize) {
            mergeableOverlays.add(overlay);
            lastServiceEndpoint = ((MergeableOverlay) overlay).getServiceEndpoint();
          } else if (canBeMerged && ((MergeableOverlay) overlay).isMergeable(null)) {

            // draw the previous group
            if (!mergeableOverlays.isEmpty()) {
              rendered |= drawList(mapViewCanvas, mapView, renderStartTime, deferred, mergeableOverlays, lastWithLabels, lastWithPoints);
            }

            mergeableOverlays.add(overlay);
            // Cleared so the next overlay is tested with a null endpoint, the same test this
            // overlay just passed to start the group.
            lastServiceEndpoint = null;
          } else {

            //need to first draw the previous group
            if (!mergeableOverlays.isEmpty()) {
              rendered |= drawList(mapViewCanvas, mapView, renderStartTime, deferred, mergeableOverlays, lastWithLabels, lastWithPoints);
            }
            long startTimeLayer = System.currentTimeMillis();
            rendered |= drawNext(mapViewCanvas, mapView, renderStartTime, deferred, overlay, lastWithLabels, lastWithPoints);
            long renderTime = System.currentTimeMillis() - startTimeLayer;


            //Now reset this, since we have drawn a single overlay, and we need to be sure that only subequent overlays can be merged into a group.
            lastServiceEndpoint = null;
          }
        }

        // Flushes the group still open after the last overlay.
        if (!mergeableOverlays.isEmpty()) {
          rendered |= drawList(mapViewCanvas, mapView, renderStartTime, deferred, mergeableOverlays, lastWithLabels, lastWithPoints);
        }
      } else {
        for (Overlay overlay : overlays) {
          rendered |= drawNext(mapViewCanvas, mapView, renderStartTime, deferred, overlay, lastWithLabels, lastWithPoints);
        }
      }
      return (rendered ? RenderStatus.DRAWN : RenderStatus.NOT_DRAWN);
    } finally {
      overlayReadLock.unlock();
    }
  }

  private boolean drawList(MapViewCanvas mapViewCanvas, MapView mapView, long renderStartTime, DeferredFeatureResponse deferred, ArrayList<Overlay> mergeableOverlays,
      Overlay lastWithLabels, Overlay lastWithPoints) {
    // The group is scheduled under its first overlay with the whole list passed along; the list is
    // then cleared so the caller can reuse it as the next empty group.
    RenderStatus renderStatus = scheduleDrawCacheable(mergeableOverlays.get(0), mapViewCanvas, mapView, renderStartTime, deferred, mergeableOverlays);
    mergeableOverlays.clear();
    if (renderStatus.equals(RenderStatus.DRAWN)) {
      return true;
    }
    return false;
  }

  /**
   * Draws a single overlay, then renders the collected deferred points and labels when this overlay is
   * the last one with them or when it clears the placement cache.
   */
  private boolean drawNext(MapViewCanvas mapViewCanvas, MapView mapView, long renderStartTime, DeferredFeatureResponse deferred, Overlay overlay, Overlay lastWithLabels,
      Overlay lastWithPoints) {
    RenderStatus renderStatus = scheduleDrawCacheable(overlay, mapViewCanvas, mapView, renderStartTime, deferred);
    // clearPlacementCache forces the deferred points out at this overlay even when it is not the
    // last one with points; a FeaturesOverlay renders them itself, and any other overlay uses a
    // new FeatureRenderer.
    if ((overlay == lastWithPoints && !deferred.getPoints().isEmpty()) || overlay.clearPlacementCache()) {
      if (overlay instanceof FeaturesOverlay) {
        ((FeaturesOverlay) overlay).renderDeferredPoints(mapViewCanvas.getMapViewport(), mapViewCanvas.getCanvas(), deferred.getPoints());
      } else {
        new FeatureRenderer().renderDeferredPoints(mapViewCanvas.getMapViewport(), mapViewCanvas.getCanvas(), 0, deferred.getPoints());
      }
    }

    // Labels follow the same rule as points, checked against lastWithLabels, so points are
    // rendered before labels at the same overlay.
    if ((overlay == lastWithLabels && !deferred.getLabels().isEmpty()) || overlay.clearPlacementCache()) {
      if (overlay instanceof FeaturesOverlay) {
        ((FeaturesOverlay) overlay).renderDeferredLabels(mapViewCanvas.getMapViewport(), mapViewCanvas.getCanvas(), deferred.getLabels());
      } else {
        new FeatureRenderer().renderDeferredLabels(mapViewCanvas.getMapViewport(), mapViewCanvas.getCanvas(), 0, deferred.getLabels());
      }
    }
    if (renderStatus.equals(RenderStatus.DRAWN)) {
      return true;
    }
    return false;
  }
}
