/*
 * Task that registers a LocationOverlay for location and azimuth callbacks from the locator when
 * run and unregisters both when suspended; LocationOverlay's enableSensors and disableSensors
 * drive it through TaskBoss.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.tasks.Task;

class SensorObserverTask extends Task {

  private LocationOverlay locationOverlay;
  private Locator locator;

  public SensorObserverTask(String id, LocationOverlay locationOverlay, Locator locator) {
    
    super(id);
    this.locationOverlay = locationOverlay;
    this.locator = locator;

  }
  
  @Override
  public void run() {
    
      locator.requestUpdates(locationOverlay);
      locator.requestAzimuthUpdates(locationOverlay);
  }
  
  @Override
  public void suspend() {
    locator.removeUpdates(locationOverlay);
    locator.removeAzimuthUpdates(locationOverlay);
  }
  
  /**
   * Holds no state of its own to clear.
   */
  @Override
  public void clear() {
    
  }
  
  @Override
  public boolean runInBackground() {
    return false;
  }
}
