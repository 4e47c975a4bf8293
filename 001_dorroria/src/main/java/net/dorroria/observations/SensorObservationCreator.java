/*
 * Turns raw sensor readings into Observation objects, with one static builder per kind of sensor.
 * Each builder sets a meaning string, units and a Date built from the millisecond timestamp, and
 * most of them reuse the meaning as the sensor procedure. Three-axis readings become an ObsBag
 * keyed x, y and z, and single readings become an ObsNumeric. Composite readings (GPS, compass,
 * battery) become an ObsRelated parent whose related list holds one ObsNumeric or ObsText child
 * per quantity. The overloads that take SensorData only unpack its timestamp and values and
 * delegate.
 */
package net.dorroria.observations;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.hardware.SensorData;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.productx.observations.BatterySensorObserver;

public class SensorObservationCreator {

    /**
     * Returns null when location is null, so callers must check the result. Only the parent gets
     * the timestamp; the child readings carry none of their own.
     */
    public static Observation createGPSSensorObservation(long timestamp, Location location) {
        ObsRelated gps = null;

        if (location != null) {
            gps = new ObsRelated();
            gps.setSensorProc("GPS");
            gps.setMeaning("GPS");
            gps.setTimestamp(new Date(timestamp));

            ObsNumeric bearing = new ObsNumeric();
            bearing.setMeaning("BEARING");
            bearing.setSensorProc(bearing.getMeaning());
            bearing.setValue(location.getBearing());
            // °T is degrees relative to true north, the same unit the compass heading uses.
            bearing.setUnits("°T");

            ObsNumeric accuracy = new ObsNumeric();
            accuracy.setMeaning("ACCURACY");
            accuracy.setSensorProc(accuracy.getMeaning());
            accuracy.setValue(location.getAccuracy());
            accuracy.setUnits("m");

            ObsNumeric altitude = new ObsNumeric();
            altitude.setMeaning("ALTITUDE");
            altitude.setSensorProc(altitude.getMeaning());
            altitude.setValue(location.getAltitude());
            altitude.setUnits("m");

            ObsNumeric speed = new ObsNumeric();
            speed.setMeaning("SPEED");
            speed.setSensorProc(speed.getMeaning());
            speed.setValue(location.getSpeed());
            speed.setUnits("m/s");

            // A fix from the "network" provider keeps only the accuracy child. Any other provider
            // gets all four children in the order bearing, accuracy, altitude, speed.
            if (location.getProvider().equals("network")) {
                gps.setRelated(Arrays.asList(new Observation[]{accuracy}));
            }
            else {
                gps.setRelated(Arrays.asList(new Observation[]{bearing, accuracy, altitude, speed}));
            }

        }
        return gps;
    }

    public static Observation createAccelerometerSensorObservation(SensorData data) {
        // Delegates with the SensorData fields, so data must be non-null.
        return createAccelerometerSensorObservation(data.timestamp, data.values);
    }

    /**
     * values must hold at least three entries, because a shorter array throws
     * ArrayIndexOutOfBoundsException. Each float is stored boxed under its axis key; for example
     * {0.1, 9.8, 0.2} gives x=0.1, y=9.8, z=0.2 in m/s^2.
     */
    public static Observation createAccelerometerSensorObservation(long timestamp, float[] values) {
        ObsBag observation = new ObsBag();
        observation.putObject("x", values[0]);
        observation.putObject("y", values[1]);
        observation.putObject("z", values[2]);
        observation.setUnits("m/s^2");
        observation.setMeaning("ACCELEROMETER");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        return observation;
    }
    
    public static Observation createMagneticFieldSensorObservation(SensorData data) {
        return createMagneticFieldSensorObservation(data.timestamp, data.values);
    }

    /**
     * Same x, y, z layout as the accelerometer builder, with the values in microtesla.
     */
    public static Observation createMagneticFieldSensorObservation(long timestamp, float[] values) {
        ObsBag observation = new ObsBag();
        observation.putObject("x", values[0]);
        observation.putObject("y", values[1]);
        observation.putObject("z", values[2]);
        observation.setUnits("uT");
        observation.setMeaning("MAGNETIC_FIELD");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        return observation;
    }
    
    public static Observation createGyroscopeSensorObservation(SensorData data) {
        return createGyroscopeSensorObservation(data.timestamp, data.values);
    }

    /**
     * Same x, y, z layout, with angular rates in radians per second.
     */
    public static Observation createGyroscopeSensorObservation(long timestamp, float[] values) {
        ObsBag observation = new ObsBag();
        observation.putObject("x", values[0]);
        observation.putObject("y", values[1]);
        observation.putObject("z", values[2]);
        observation.setUnits("rad/s");
        observation.setMeaning("GYROSCOPE");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        return observation;
    }
    
    public static Observation createLightSensorObservation(SensorData data) {
        return createLightSensorObservation(data.timestamp, data.values);
    }

    /**
     * Only values[0] is read and any further entries are ignored.
     */
    public static Observation createLightSensorObservation(long timestamp, float[] values) {
        ObsNumeric observation = new ObsNumeric();
        observation.setMeaning("LIGHT");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        observation.setUnits("lux");
        observation.setValue(values[0]);
        return observation;
    }
    
    public static Observation createCompassSensorObservation(SensorData data) {
        return createCompassSensorObservation(data.timestamp, data.values);
    }

    /**
     * values[0], values[1] and values[2] become heading, pitch and roll in that order, each
     * widened to double. At least three entries are required.
     */
    public static Observation createCompassSensorObservation(long timestamp, float[] values) {
        ObsRelated compass = new ObsRelated();
        compass.setMeaning("COMPASS");
        compass.setTimestamp(new Date(timestamp));
        
        ObsNumeric heading = new ObsNumeric();
        heading.setMeaning("TRUE_HEADING");
        heading.setSensorProc(heading.getMeaning());
        heading.setValue((double) values[0]);
        heading.setUnits("°T");
        
        ObsNumeric pitch = new ObsNumeric();
        pitch.setMeaning("PITCH");
        pitch.setSensorProc(pitch.getMeaning());
        pitch.setValue((double) values[1]);
        pitch.setUnits("°");
        
        ObsNumeric roll = new ObsNumeric();
        roll.setMeaning("ROLL");
        roll.setSensorProc(roll.getMeaning());
        roll.setValue((double) values[2]);
        roll.setUnits("°");
        
        // The children keep the order heading, pitch, roll in the fixed-size list that
        // Arrays.asList returns.
        compass.setRelated(Arrays.asList(new Observation[]{heading, pitch, roll}));

        return compass;
    }
    
    public static Observation createPressureSensorObservation(SensorData data) {
        return createPressureSensorObservation(data.timestamp, data.values);
    }

    /**
     * Reads only values[0], as hectopascals.
     */
    public static Observation createPressureSensorObservation(long timestamp, float[] values) {
        ObsNumeric observation = new ObsNumeric();
        observation.setMeaning("PRESSURE");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        observation.setUnits("hPa");
        observation.setValue(values[0]);
        return observation;
    }
    
    /**
     * Records values[0] as the level in decibels.
     */
    public static Observation createSoundLevelSensorObservation(long timestamp, float[] values, int accuracy) {
        ObsNumeric observation = new ObsNumeric();
        observation.setMeaning("SOUND");
        observation.setSensorProc(observation.getMeaning());
        observation.setTimestamp(new Date(timestamp));
        observation.setUnits("dB");
        observation.setValue(values[0]);
        return observation;
    }

    /**
     * Create a battery observation.
     * <p>
     * Depending on what information is available in the passed in battery
     * sensor value, this method can return any of the following:
     * <ul>
     * <li> a null observation if the battery sensor value is null
     * <li> a related observation with separate individual child observations
     * 		for each of the available values
     * </ul>
     * 
     * @param timestamp the time the battery status was detected
     * @param batterySensorValue the broadcast battery data received
     * @return the constructed observation or null if the battery sensor value
     * is null
     */
    public static Observation createBatteryObservation(
    		final long timestamp,
    		final BatterySensorObserver.BatterySensorValue batterySensorValue) {
    	
        if (batterySensorValue!=null) {
        	ObsRelated battery = new ObsRelated();
            battery.setMeaning("BATTERY");
            battery.setSensorProc(battery.getMeaning());
            battery.setTimestamp(new Date(timestamp));

            // A child is appended only for each field that is present, in the order percent,
            // temperature, voltage, state. If every field is null the list stays empty, but the
            // parent is still returned.
            List<Observation> relatedObs = new LinkedList<Observation>();
            
            if (batterySensorValue.getPercent()!=null) {
            	ObsNumeric level = new ObsNumeric();
            	level.setMeaning("PERCENT");
            	level.setSensorProc(level.getMeaning());
            	level.setValue(batterySensorValue.getPercent());
            	level.setUnits("%");
            	relatedObs.add(level);
            }
            
            if (batterySensorValue.getTemperature()!=null) {
            	ObsNumeric temp = new ObsNumeric();
            	temp.setMeaning("TEMPERATURE");
            	temp.setSensorProc(temp.getMeaning());
            	temp.setValue(batterySensorValue.getTemperature());
            	temp.setUnits("C");
            	relatedObs.add(temp);
            }
            
            if (batterySensorValue.getVoltage()!=null) {
            	ObsNumeric volt = new ObsNumeric();
            	volt.setMeaning("VOLTAGE");
            	volt.setSensorProc(volt.getMeaning());
            	volt.setValue(batterySensorValue.getVoltage());
            	volt.setUnits("V");
            	relatedObs.add(volt);
            }

            if (batterySensorValue.getStatus()!=null) {
            	// Status is text, so it goes into an ObsText, which gets no units.
            	ObsText status = new ObsText();
            	status.setMeaning("STATE");
            	status.setSensorProc(status.getMeaning());
            	status.setValueString(batterySensorValue.getStatus());
            	relatedObs.add(status);
            }

            battery.setRelated(relatedObs);

            return battery;
        }

        return null;
    }

}
