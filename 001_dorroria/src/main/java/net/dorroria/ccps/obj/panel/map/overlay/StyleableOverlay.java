package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Collection;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * An interface for interacting with an overlay that supports styles.
 */
public interface StyleableOverlay extends CCPSLoadable {
	/**
	 * Gets the current style.
	 */
	public String getCurrentStyle();

	/**
	 * Gets all known style names.
	 */
	public Collection<String> getStyles();
	
	/**
	 * Sets the current style.
	 */
	public void setCurrentStyle(String style);
	
	/**
	 * Gets whether or not the overlay supports deleting styles.
	 */
	public boolean supportsDeleteStyle();
	
	/**
	 * Gets whether or not the overlay supports creating/updating styles.
	 */
	public boolean supportsPutStyle();

	/**
	 * Gets whether the overlay has styles.
	 */
	public boolean hasStyles();
}
