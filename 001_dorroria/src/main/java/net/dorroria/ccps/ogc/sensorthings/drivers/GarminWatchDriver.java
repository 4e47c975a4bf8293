/*
 * Describes the fixed set of data streams a wearable reports, through the SensorDriver contract.
 * getDataStreams calls one private builder per measured quantity. Each builder creates a
 * DataStream, tags it as OM_MEASUREMENT, attaches the caller's Sensor and Thing, and adds an
 * ObservedProperty plus a unit object from getUnitOfMeasure. The class holds no fields, so each
 * call builds new objects and calls may come in any order.
 */
package net.dorroria.ccps.ogc.sensorthings.drivers;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.ObservedProperty;
import net.dorroria.ccps.ogc.sensorthings.Sensor;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.ValueCode;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

public class GarminWatchDriver implements SensorDriver, CCPSLoadable {

    /**
     * Returns a new list on each call, holding five streams in a fixed order: heart rate,
     * respiratory rate, step count, activity, cadence. The same Sensor and Thing references go
     * into every stream, so all five are tied to one device and one thing.
     */
    @Override
    public List<DataStream> getDataStreams(Sensor sensor, Thing thing) {
        List<DataStream> dataStreams = new ArrayList<DataStream>();

        dataStreams.add(getHeartRateStream(sensor, thing));
        dataStreams.add(getRespirtationRateStream(sensor, thing));
        dataStreams.add(getStepCountStream(sensor, thing));
        dataStreams.add(getActivityStream(sensor, thing));
        dataStreams.add(getCadenceStream(sensor, thing));

        return dataStreams;
    }

    /**
     * Cadence is recorded in steps per minute, with unit symbol steps/min and name Cadence.
     */
    private DataStream getCadenceStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Cadence");
        stream.setDescription("Hexoskin Cadence");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Cadence", "https://en.wikipedia.org/wiki/Cadence_(gait)",
                "The Cadence captured on the Hexoskin Device"));

        stream.setUnitOfMeasurement(getUnitOfMeasure("steps/min", "Cadence",
                "http://unitsofmeasure.org/ucum.html#para-30"));

        return stream;
    }

    /**
     * Activity is expressed as energy, with unit symbol Cals and name Calories.
     */
    private DataStream getActivityStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Activity");
        stream.setDescription("Hexoskin Activity");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Activity", "https://en.wikipedia.org/wiki/Activity_tracker",
                "The Activity captured on the Hexoskin Device"));

        stream.setUnitOfMeasurement(getUnitOfMeasure("Cals", "Calories",
                "http://unitsofmeasure.org/ucum.html#para-30"));

        return stream;
    }

    private DataStream getStepCountStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Step Count");
        stream.setDescription("Hexoskin Step Count");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Step Count", "https://en.wikipedia.org/wiki/Pedometer",
                "The Step Count captured on the Hexoskin Device"));

        // A step count is a bare number, so its unit symbol is an empty string while its name
        // still reads Number of Steps.
        stream.setUnitOfMeasurement(getUnitOfMeasure("", "Number of Steps",
                "http://unitsofmeasure.org/ucum.html#para-30"));

        return stream;
    }

    /**
     * Respiratory rate uses the symbol RPM, named Respirations Per Minute.
     */
    private DataStream getRespirtationRateStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Respiratory Rate");
        stream.setDescription("Hexoskin Respiratory Rate");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Respiratory Rate",
                "https://en.wikipedia.org/wiki/Respiratory_rate",
                "The Respiratory Rate captured on the Hexoskin Device"));

        stream.setUnitOfMeasurement(getUnitOfMeasure("RPM", "Respirations Per Minute",
                "http://unitsofmeasure.org/ucum.html#para-30"));

        return stream;
    }

    /**
     * Builds the unitOfMeasurement object with keys symbol, name and definition. Each call returns
     * a fresh JSONObject, so no two streams share one. With org.json, passing null for an argument
     * leaves that key out instead of storing a null.
     */
    private JSONObject getUnitOfMeasure(String symbol, String name, String definition) {
        JSONObject obj = new JSONObject();
        obj.put("symbol", symbol);
        obj.put("name", name);
        obj.put("definition", definition);
        return obj;
    }

    /**
     * Heart rate uses BPM, beats per minute. Like every stream here, its unit definition points to
     * the same UCUM reference.
     */
    private DataStream getHeartRateStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Heart Rate");
        stream.setDescription("Hexoskin Heart Rate");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);
        stream.setObservedProperty(new ObservedProperty("Heart Rate", "https://en.wikipedia.org/wiki/Heart_rate",
                "The Heart Rate captured on the Hexoskin Device"));

        stream.setUnitOfMeasurement(getUnitOfMeasure("BPM", "Beats Per Minute",
                "http://unitsofmeasure.org/ucum.html#para-30"));

        return stream;
    }

    /**
     * Returns constant text that does not depend on any sensor or thing.
     */
    @ScriptCallable
    @Override
    public String getName() {
        return "Garmin Watch Driver";
    }

    @ScriptCallable
    @Override
    public String getDescription() {
        return "Garmin Connect Mobile Driver for Watches";
    }
}
