/*
 * Shows the device's position on a map and can keep the map centred on it. Location and azimuth
 * callbacks from the locator decide whether a change is worth showing and, if so, schedule one
 * delayed repaint, while fetchFeatures reads the best known location and updates a single reused
 * LocationFeature. Each uncacheable draw records a copy of the viewport and then recentres the map
 * when tracking is on and the position has drifted past a pixel threshold from the centre. Pan
 * gestures pause recentring while in progress and end tracking if the user drags the position out
 * of that threshold.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.hardware.location.AzimuthUpdatedListener;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocationUpdatedListener;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.tasks.TaskBoss;

/**
 * Overlay of user's current location
 */
public class LocationOverlay extends FeaturesOverlay<LocationFeature>
    implements LocationUpdatedListener, AzimuthUpdatedListener, FeaturesOverlay.PanListener {
  
  /**
   * Delay before a forced repaint; changes arriving within it share one pending task.
   */
  private static final long FORCE_FETCH_RATE = 250; // ms
  private ScheduledExecutorService forceDrawTimer = null;
  private TimerTask forceDrawTask = null;

  private Locator locator;

  private Location fetchedLocation = null;
  private Location previousLocation = null;
  private Float fetchedAzimuth;

  /**
   * Static, so every overlay instance shares it; fetchFeatures hands it to the location feature on
   * each fetch, so a new value shows on the next fetch.
   */
  private static DisplayableFeature myLocationFeature;
  private List<LocationFeature> locationFeatures;
  private LocationFeature locationFeature;
  static Image navArrowImage = new Image(new Resource("nav_arrow.png"), true, false);
  static Image blueDotImage = new Image(new Resource("bluedot.png"), true, false);

  public LocationOverlay() {
    super(UUID.randomUUID().toString());
    locator = Locator.getInstance();

    addPanListener(this);
    // Holds at most the one reused LocationFeature: fetchFeatures adds it once when first created
    // and clear removes it.
    locationFeatures = Collections.synchronizedList(new ArrayList<LocationFeature>(1));
  }

  public static Feature getMyLocationFeature(){
    return myLocationFeature;
  }

  public static void setMyLocationFeature(DisplayableFeature mLocFeature){
    myLocationFeature=mLocFeature;
  }

  @Override
  public Collection<LocationFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable,
      boolean uncacheable, List<Overlay> overlays) {

    // A fetch is happening now, so any pending forced repaint is dropped and the next location or
    // azimuth change can schedule a new one.
    synchronized (this) {
      if (forceDrawTask != null) {
        forceDrawTask.cancel();
        forceDrawTask = null;
      }
    }

    // When no location is known yet, the list is returned unchanged, possibly empty.
    fetchedLocation = locator.getBestKnownLocation();
    if (fetchedLocation != null) {
      if (locationFeature == null) {
        locationFeature = new LocationFeature(fetchedLocation, fetchedAzimuth, myLocationFeature);
        locationFeatures.add(locationFeature);
      } else {
        locationFeature.setLocation(fetchedLocation);
        locationFeature.setAzimuth(fetchedAzimuth);
        locationFeature.setMyLocationFeature(myLocationFeature);
      }
    }
    return locationFeatures;
  }

  @Override
  public boolean clipFeaturesAtMapBounds() {
    return false;
  }

  /**
   * Converts the latitude and longitude into the viewport's SRS, writing into srsPoint so callers
   * can reuse it, then to pixels through the viewport of the last draw. The point is within the
   * threshold when both its horizontal and vertical offsets from the view centre are at most 10%
   * of that dimension: on a 1000x800 view, pixel (650, 400) is 150 px off horizontally, over the
   * 100 px limit, so this returns false.
   */
  private boolean isWithinThreshold(MapView mapView, double lat, double lon, PointD srsPoint) {

    PointD geoPoint = new PointD(lon,lat);
    if (srsPoint == null) {
      srsPoint = new PointD();
    }
    Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), geoPoint, srsPoint);
    
    Point pixelPoint = GraphicsFactory.createPoint();
    cachedViewportOnscreen.toPixels(srsPoint, pixelPoint);
    
    int width = mapView.getWidth();
    int height = mapView.getHeight();
    
    int distX = Math.abs(width/2 - pixelPoint.getX());
    int distY = Math.abs(height/2 - pixelPoint.getY());
  
    if (distX > width*PERCENT_PAN_TO_STOP_TRACKING ||
        distY > height*PERCENT_PAN_TO_STOP_TRACKING) {
     
      return false;
      
    }
    return true;
    
  }
  public void attemptTrack(MapView mapView) {

    // Recentres only when a location is known, tracking is on and no pan is in progress, and only
    // when latitude or longitude differ exactly from the last location tracked.
    if (fetchedLocation != null && trackUserLocation && panStartX == null && panStartY == null ) {
      
      if ((previousLocation == null) ||
          !(previousLocation.getLatitude() == fetchedLocation.getLatitude() &&
          previousLocation.getLongitude() == fetchedLocation.getLongitude())) {
        
        if (mapView != null) {
          
          PointD srsPoint = new PointD();
          if (!isWithinThreshold(
              mapView,
              fetchedLocation.getLatitude(), 
              fetchedLocation.getLongitude(),
              srsPoint)
              ) {
            // srsPoint was filled by isWithinThreshold with the location in the viewport's SRS, so
            // it serves as the animation target.
            mapView.getMapController().animateTo(srsPoint);
          }
          
          // Recorded even when no animation ran, so the same location is not checked again on the
          // next draw.
          previousLocation = fetchedLocation;
        }
      }
    }
  }
  
  SensorObserverTask sensorObserverTask = null;
  public void enableSensors() {
    
    // The task is created once and reused; each call resubmits it to TaskBoss, and its run
    // registers this overlay with the locator.
    if (sensorObserverTask == null) {
      sensorObserverTask = new SensorObserverTask("LocationOverlay SensorObserverTask", this, locator);
    }
    TaskBoss.getInstance().addTask(sensorObserverTask);
  }
  public void disableSensors() {
    
    if (sensorObserverTask != null) {
      sensorObserverTask.attemptSuspend();
    }
  }
  
  /**
   * we save a copy of the viewport so we can check if the last known position of the feature
   * is in the same area
   */
  private MapViewport cachedViewportOffscreen;
  private MapViewport cachedViewportOnscreen;
  
  @Override
  public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator,
      long when, DeferredFeatureResponse deferred) {
    
 
    // The first two draws clone the viewport; after that the two copies alternate, with the older
    // one overwritten by copy.
    if (cachedViewportOffscreen == null) {
      cachedViewportOffscreen = (MapViewport) ((MapViewportD)canvas.getMapViewport()).clone();
    } else {
      cachedViewportOffscreen.copy(canvas.getMapViewport());
    }
    
    // swap so the onscreen copy holds the viewport being drawn
    MapViewport swapMapViewport = cachedViewportOnscreen;
    cachedViewportOnscreen = cachedViewportOffscreen;
    cachedViewportOffscreen = swapMapViewport;
    
    // Tracking runs after the parent draw and the swap, so isWithinThreshold converts with the
    // viewport just drawn.
    RenderStatus status = super.drawUncacheable(canvas, mapViewInvalidator, when, deferred);
    attemptTrack(canvas.getMapViewport().getMapView());
    
    return status;
  }
  
  @Override
  public void azimuthUpdated(float azimuth) {

    // The new value is stored before the check so the next fetch sees it; the old value is passed
    // only for comparison.
    if (fetchedAzimuth == null || !fetchedAzimuth.equals(azimuth)) {
      Float prevAzimuth = fetchedAzimuth;
      fetchedAzimuth = Float.valueOf(azimuth);
      possiblyForceFetch(null,null,prevAzimuth,fetchedAzimuth);
    }
  }

  public void setManualLocation(Location location) {
    
    locator.setManualLocation(location);
  }
  
  @Override
  public void locationUpdated(Location newLocation) {

    // Compares against the location from the last fetch rather than storing the new one;
    // fetchFeatures reads the locator again, so the new location appears only on the next fetch.
    possiblyForceFetch(fetchedLocation,newLocation,null,null);
  }
  
  private void possiblyForceFetch(
      Location oldLocation, Location newLocation,
      Float prevAzimuth,Float newAzimuth) {
    boolean forceFetch = false;
    
    // While the overlay is disabled, updates are ignored unless setForceProcessLocationUpdates
    // turned processing on.
    if (!isEnabled()) {
      if (!forceProcessLocationUpdates) {
        return;
      }
    }

    // A repaint is wanted when exactly one location is null or when latitude, longitude or
    // accuracy differ; an accuracy change from 20 to 15 at the same coordinates still counts.
    if (!(oldLocation == null && newLocation == null)) {
      
      if (oldLocation != null && newLocation != null) {
        forceFetch = ( (oldLocation.getLatitude() != newLocation.getLatitude()) || 
            (oldLocation.getLongitude() != newLocation.getLongitude()) ||
            oldLocation.getAccuracy() != newLocation.getAccuracy());
      } else {
        forceFetch = true;
      }
    }

    // For azimuth calls the flag comes from the azimuth comparison alone; a null prevAzimuth means
    // the first azimuth, which always counts.
    if (!(prevAzimuth == null && newAzimuth == null)) {
      
      if (prevAzimuth != null) {
        forceFetch = (
            prevAzimuth.floatValue() != newAzimuth.floatValue());
      } else {
        forceFetch = true;
      }
    }

    if (forceFetch) {

      synchronized (this) {
       
        // if we are not tracking and we can get a current location
        // determine if the location intersects the current viewenvelope
        if (!trackUserLocation && cachedViewportOnscreen != null) {
          Envelope viewEnvelope = (Envelope) MapPanel.getAoi(cachedViewportOnscreen);
          if (viewEnvelope != null) {
            Collection<LocationFeature> locFeatures = 
                fetchFeatures(cachedViewportOnscreen, true, true, null);
            
            if (locFeatures != null && locFeatures.size() > 0) {
              LocationFeature currentLocFeature =
                  locFeatures.iterator().next();
              
              Geometry featureBounds = FeatureRenderer.getFeatureBounds(
                    cachedViewportOnscreen, currentLocFeature, true);
              
              // change featureBounds to the same SRS
              featureBounds = Converter.convert(featureBounds, SRS.EPSG4326);
              if (!viewEnvelope.intersects(featureBounds)) {
                return;
              }
            }
          }
        }
        
        // Only one task is pending at a time; the task clears its own reference after repainting
        // so a later change can schedule another.
        if (forceDrawTask == null) {
          forceDrawTask = new TimerTask() {
            @Override
            public void run() {
              
              repaintOverlay();
  
              synchronized (LocationOverlay.this) {
                if (forceDrawTask != null) {
                  forceDrawTask = null;
                }
              }
            }
          };
          // Single-thread scheduler created on first need; cleanup shuts it down and nulls it, so
          // a later change would create a new one.
          if (forceDrawTimer == null) {
            forceDrawTimer = 
                Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Location Force Fetch"));
          }
          forceDrawTimer.schedule(forceDrawTask, FORCE_FETCH_RATE, TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  // lets location updates be processed while the overlay is disabled
  private boolean forceProcessLocationUpdates = false;
  @ScriptCallable
  public void setForceProcessLocationUpdates(boolean forceProcessLocationUpdates){
    this.forceProcessLocationUpdates = forceProcessLocationUpdates;
  }

  @Override
  public void cleanup() {
    
    synchronized (this) {
      if (forceDrawTimer != null) {
        forceDrawTimer.shutdown();
        forceDrawTimer = null;
      }
    }
    
    super.cleanup();
  }

  private boolean trackUserLocation = false;
  private FunctionBasedCallback noLongerTrackingCallback;

  @ScriptCallable
  public void trackUserLocation(boolean track, FunctionBasedCallback noLongerTrackingCallback) {
    
    // Sets the flag and callback, then animates the displayed panel's current view once to the
    // best known location, converted into the SRS of the map view taken from the last drawn
    // viewport or, before any draw, from the displayed panel.
    this.trackUserLocation = track;
    this.noLongerTrackingCallback = noLongerTrackingCallback;
    
    Location location = locator.getBestKnownLocation(); 

    if (location != null) {

      // convert lat/lon from the EPSG4326 we
      // store it in internally to the SRS
      // of the current viewport
      PointD geoPoint = new PointD(location.getLongitude(),location.getLatitude());
      PointD srsPoint = new PointD(); 
      
      MapView mapView = cachedViewportOnscreen == null ? 
          (MapPanel.getDisplayedMapPanel() == null ? null
              : MapPanel.getDisplayedMapPanel().getCurrentMapView()) : cachedViewportOnscreen.getMapView();

      if (mapView != null && MapPanel.getDisplayedMapPanel() != null) {
        Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), geoPoint, srsPoint);
        MapPanel.getDisplayedMapPanel().getCurrentMapView().getMapController().animateTo(srsPoint);
      }
    }
  }
  
  /**
   * Stops tracking the user and notifies the callback.
   */
  public void stopTrackingUserLocation() {
    stopTrackingUserLocation(true);
  }
  
  @ScriptCallable
  public void stopTrackingUserLocation(boolean notifyCallback) {
    // Does nothing when not tracking, so the callback is notified at most once per tracking
    // period.
    if (trackUserLocation) {
      trackUserLocation = false;
      
      if (notifyCallback) {
        noLongerTrackingCallback.finished();
      }
    }
  }
  
  public Boolean isTrackingUserLocation() {
    return Boolean.valueOf(trackUserLocation);
  }
  
  private Float panStartX = null;
  private Float panStartY = null;
  private static final double PERCENT_PAN_TO_STOP_TRACKING = .10;
  
	@Override
	public void panStarted(MotionEvent e) {
	  // A non-null start marks a pan in progress, which attemptTrack uses to skip recentring.
	  panStartX = e.getX();
	  panStartY = e.getY();
	}

	@Override
	public void panFinished(MotionEvent e) {
	  // Tracking ends if, after the pan, the best known location lies beyond the threshold from
	  // the view centre or no location is known; the start coordinates are then cleared.
	  if (panStartX != null && panStartY != null) {
  	  if (trackUserLocation) {
  	  
  	    // user panned map
  	    MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
  	    
  	    if (mapView != null) {
  	      Location bestKnownLocation = locator.getBestKnownLocation();
  	      
  	      if (bestKnownLocation != null) {
  	        
            double lat = bestKnownLocation.getLatitude();
            double lon = bestKnownLocation.getLongitude();
            
  	        if (isWithinThreshold(mapView,lat,lon,null)) {
      	      // if we are within a threshold, do
      	      // nothing
  	        } else {
      	      stopTrackingUserLocation();
  	        }
  	      } else {
		      stopTrackingUserLocation();
  	      }
  	    }
  	  }
      panStartX = null;
      panStartY = null;
	  }
	}

  @Override
  @ScriptCallable
  public Image getIcon() {
    return new Image(new Resource("my_location.png"));
  }
  
  @Override
  public boolean checkViewEnvelopeIntersect() {
    return true;
  }

  /**
   * Forgets the locator's location and drops the reused feature, so the next fetch with a known
   * location builds a new one.
   */
  public void clear() {
    locator.forgetLocation();
    locationFeatures.remove(locationFeature);
    locationFeature = null;
  }

  @ScriptCallable
  @Override
  public String getServiceEndpoint() {
    return "location_overlay";
  }

  @Override
  public List<SRS> getSupportedSrsList() {
    return null;
  }
}
