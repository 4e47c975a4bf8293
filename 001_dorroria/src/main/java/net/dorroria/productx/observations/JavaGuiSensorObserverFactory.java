/*
 * Supplies the desktop GPS and battery observers to the shared SensorObserverFactory, creating a
 * new instance on each call.
 */
package net.dorroria.productx.observations;

import net.dorroria.observations.SensorObserverFactory;

public class JavaGuiSensorObserverFactory extends SensorObserverFactory {

	@Override
	protected GPSSensorObserver _getGPSSensorObserver() {
		return new JavaGuiGPSSensorObserver();
	}

	@Override
	protected BatterySensorObserver _getBatterySensorObserver() {
		return new JavaGuiBatterySensorObserver();
	}

}
