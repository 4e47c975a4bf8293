/*
 * Base GPS observer that reads the locator's best known location and turns it into GPS
 * observations. The shared instance comes from SensorObserverFactory, so the platform's factory
 * decides which subclass is used. getSensorValue yields null when no location is known.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.observations.Observation;
import net.dorroria.observations.SensorObservationCreator;
import net.dorroria.observations.SensorObserverFactory;

public abstract class GPSSensorObserver extends SynchronousSensorObserver {

	private static GPSSensorObserver instance;

	@ScriptCallable
	public static GPSSensorObserver getInstance() {
		if (instance == null) {
			instance = SensorObserverFactory.getGPSSensorObserver();
		}

		return instance;
	}

	protected GPSSensorObserver() {
	}

	@Override
	public GPSSensorValue getSensorValue() {
		final Location location = LocatorFactory.getLocator().getBestKnownLocation();

		return (location != null) ? new GPSSensorValue(location) : null;
	}

	@Override
	public Observation createObservation(final long timestamp, SensorValue sensorValue) {
		// The cast expects the kind of value that getSensorValue produces, a GPSSensorValue.
		final Location location = ((GPSSensorValue)sensorValue).getLocation();
		
		return SensorObservationCreator.createGPSSensorObservation(timestamp, location);
	}

	@Override
	public String getSensorName() {
		return "GPS";
	}

}
