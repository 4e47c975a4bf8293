/*
 * Desktop GPS observer that reads the best known location and then notifies the desktop locator.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.hardware.location.JavaGuiLocator;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;

public class JavaGuiGPSSensorObserver extends GPSSensorObserver {

	@Override
	public GPSSensorValue getSensorValue() {
		final Location location = LocatorFactory.getLocator().getBestKnownLocation();
		((JavaGuiLocator)LocatorFactory.getLocator()).onSensorChanged();		
		return (location != null) ? new GPSSensorValue(location) : null;
	}
	
}
