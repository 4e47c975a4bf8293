package net.dorroria.ccps.obj.panel.map.overlay;

/**
 * Represents an external service <-> map overlay used to draw content on the
 * map's drawing canvas
 */
public interface ServiceOverlay {
	/**
	 * Gets the URL of this overlay's data service.
	 */
	public String getServiceEndpoint();
	
	/**
	 * Gets a unique identifier representing this overlay and its encapsulating
	 * service
	 */
	public String getUniqueIdentifier();
	
	/**
	 * Gets the layer name associated with this service overlay.
	 */
	public String getLayerName();

	/**
	 * Sets whether or not this ServiceOverlay has been added to the map.
	 */

	public void setIsAddedToMap(boolean isAddedToMap);

	/**
	 * Gets whether or not this service overlay has been added to the map.
	 */
	public boolean isAddedToMap();

}
