/*
 * Holds one location as a sensor value and exposes its latitude and longitude for distance
 * comparisons.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.hardware.location.Location;

class GPSSensorValue extends SensorValue {

	private Location location;

	public GPSSensorValue(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public float[] getValuesForDistanceCalculation() {
		// Both doubles are narrowed to float, with latitude first and longitude second.
		return new float[] {(float)location.getLatitude(), (float)location.getLongitude()};
	}

}
