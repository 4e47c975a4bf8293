/*
 * Callback through which a locator reports a new azimuth as a float.
 */
package net.dorroria.ccps.hardware.location;

public interface AzimuthUpdatedListener {

    public void azimuthUpdated(float azimuth);
}
