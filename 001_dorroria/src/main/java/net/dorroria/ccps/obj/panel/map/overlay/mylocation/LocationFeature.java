/*
 * Wraps the device's location as a map feature: a point at the reported longitude and latitude,
 * buffered by the reported accuracy and drawn in a blue, translucent style whose image switches
 * between an arrow and a dot depending on whether an azimuth is known. LocationOverlay creates one
 * instance and pushes fresh location, azimuth and the shared displayable feature into it on each
 * fetch. Id, title, description and display are taken from that displayable feature, and the
 * feature counts as displayable only while one is set.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.AnimationFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Feature showing the user's current location
 */
class LocationFeature extends AnimationFeature {

  private Style style;

  private Location location;
  private Float azimuth;
  private BufferedGeometry buffGeom;

  
  private DisplayableFeature myLocationFeature;
  
  /**
   * setLocation must run before setAzimuth, since the bearing calculation reads the stored
   * location.
   */
  public LocationFeature(Location location, Float azimuth,DisplayableFeature myLocationFeature) {

    this.myLocationFeature = myLocationFeature;
    
    setLocation(location);
    setAzimuth(azimuth);
  }

  public void setAzimuth(Float azimuth) {
    // The image changes only when the azimuth is null (dot) or goes from null to a value (arrow);
    // a change between two non-null azimuths keeps the current image and only updates the
    // rotation.
    if (azimuth == null || (azimuth != null && this.azimuth == null)) {
      if (azimuth != null) {
        getStyle().setImage(LocationOverlay.navArrowImage);
      } else {
        getStyle().setImage(LocationOverlay.blueDotImage);
      }
    }
    this.azimuth = azimuth;
    float bearing = location.getBearing(azimuth);
    getStyle().setRotation(""+bearing);
  }
  
  public void setMyLocationFeature(DisplayableFeature myLocationFeature) {
    this.myLocationFeature = myLocationFeature;
  }
  @ScriptCallable
  public void setLocation(Location location) {
    this.location = location;
    
    // The geometry is built once and then changed in place, so a caller holding the result of
    // getBufferedGeometry sees later moves.
    if (buffGeom == null) {
      buffGeom =
          new BufferedGeometry(new Point(SRS.EPSG4326, location.getLongitude(),
              location.getLatitude()), location.getAccuracy());
    } else {
      buffGeom.setBuffer(location.getAccuracy());
      ((Point) buffGeom.getGeometry()).setX(location.getLongitude());
      ((Point) buffGeom.getGeometry()).setY(location.getLatitude());
    }
  }
  
  @Override
  public BufferedGeometry getBufferedGeometry() {
    return buffGeom;
  }

  @Override
  @ScriptCallable
  public Style getStyle() {
    // Created on first use, so the setAzimuth call in the constructor already gets this style.
    if (style == null) {
      style = new Style();
      style.setStrokeColor("#0000FF");
      style.setStrokeWeight(1);
      style.setStrokeOpacity(1);
      style.setFillColor("#0000FF");
      style.setFillOpacity(0.15);
      style.setSupportsCollisionDetection(false);
    }
    return style;
  }
  
  @ScriptCallable
  @Override
  public Style getFallbackStyle() {
    return null;
  }

  @Override
  public boolean isDisplayable() {
    return myLocationFeature != null;
  }

  @Override
  public String getId() {
    if (myLocationFeature != null) {
      return myLocationFeature.getId();
    }
    return null;
  }

  @Override
  @ScriptCallable
  public CharSequence getTitle() {
    return myLocationFeature.getTitle();
  }
  
  @Override
  @ScriptCallable
  public CharSequence getDescription() {
    return myLocationFeature.getDescription();
  }
  
  @Override
  @ScriptCallable
  public void displayFeature() {
   myLocationFeature.displayFeature();   
  }
  
  @Override
  public boolean isCacheable() {
    return false;
  }
  

  
  @ScriptCallable 
  @Override
  public CharSequence getSummary() {
    return getTitle();
  }
  
}
