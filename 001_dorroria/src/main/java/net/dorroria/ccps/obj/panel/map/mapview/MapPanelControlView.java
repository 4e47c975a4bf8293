package net.dorroria.ccps.obj.panel.map.mapview;

public interface MapPanelControlView {
  
  
  /** Shows this panel */
  public void show();

  /** Schedules this panel to hide after a delay */
  public void scheduleHide();

  /** Cancels a scheduled hide */
  public void cancelHide();
  
  
  /** Notifies this panel that the map panel has changed size */
  public void mapPanelBoundsUpdated(); 

  /** Toggles zoom controls on this panel */
  void setShowZoomControls(boolean show);
  
  
  /** Removes this panel */
  void remove();

  /** Destroys this panel */
  void destroy();

    
}
