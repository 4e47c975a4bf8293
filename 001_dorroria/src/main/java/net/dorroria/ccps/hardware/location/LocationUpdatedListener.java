/*
 * Callback that a locator invokes with a new location.
 */
package net.dorroria.ccps.hardware.location;

public interface LocationUpdatedListener {

	public void locationUpdated(final Location newLocation);
}
