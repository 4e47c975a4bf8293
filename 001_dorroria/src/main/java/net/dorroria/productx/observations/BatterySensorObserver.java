/*
 * Battery version of the sensor observer: a lazily obtained factory instance reads battery state,
 * and each recorded reading becomes a battery observation.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.observations.Observation;
import net.dorroria.observations.SensorObservationCreator;
import net.dorroria.observations.SensorObserverFactory;

public abstract class BatterySensorObserver extends SynchronousSensorObserver {
	
	private static BatterySensorObserver instance;
	
	@ScriptCallable
	public static BatterySensorObserver getInstance() {
		if (instance == null) {
			// The class is abstract, so the concrete observer comes from SensorObserverFactory.
			instance = SensorObserverFactory.getBatterySensorObserver();
		}
		return instance;
	}
	
	protected BatterySensorObserver() {}

	@Override
	public abstract BatterySensorValue getSensorValue();

	@Override
	public Observation createObservation(long timestamp, SensorValue sensorValue) {
		// The value must be a BatterySensorValue; any other SensorValue fails the cast.
		BatterySensorValue batterySensorValue = (BatterySensorValue) sensorValue;
		return SensorObservationCreator.createBatteryObservation(timestamp, batterySensorValue);
	}

	@Override
	public String getSensorName() {
		return "Battery";
	}

	public static class BatterySensorValue extends SensorValue {
		
		private Double percent;
		private Double temperature;
		private Double voltage;
		private String status;
		
		public BatterySensorValue(Double percent, Double temperature, Double voltage, String status) {
			this.percent = percent;
			this.temperature = temperature;
			this.voltage = voltage;
			this.status = status;
		}

		public Double getPercent() {
			return percent;
		}

		public Double getTemperature() {
			return temperature;
		}

		public Double getVoltage() {
			return voltage;
		}

		public String getStatus() {
			return status;
		}

		@Override
		public float[] getValuesForDistanceCalculation() {
			// Only the percentage counts toward minDistance, so changes in temperature, voltage or
			// status alone never meet the distance test; with no percentage the array is null.
			return percent != null ? new float[] { percent.floatValue() } : null;
		}
		
	}
	
}
