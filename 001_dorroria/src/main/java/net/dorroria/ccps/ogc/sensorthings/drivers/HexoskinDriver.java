/*
 * Describes the fixed set of data streams a wearable health garment reports, through the
 * SensorDriver contract. getDataStreams calls one private builder per measured quantity. Each
 * builder creates a named DataStream, sets its observation type, attaches the caller's Sensor and
 * Thing, and adds an ObservedProperty and a unit object from getUnitOfMeasure. The class keeps no
 * state, so every call builds new objects and repeated calls are independent.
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

public class HexoskinDriver implements SensorDriver, CCPSLoadable {

    /**
     * Returns a new list holding five streams, always in this order: heart rate, respiratory rate,
     * step count, activity, cadence. Every stream receives the same Sensor and Thing references,
     * so they all describe one device on one thing.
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
     * Unlike the other builders, this one types the stream as a generic OM_OBSERVATION rather than
     * OM_MEASUREMENT. Its observed property is named Text with an empty definition. Symbol, name
     * and definition of its unit are all empty strings, so the stream carries no real unit.
     */
    private DataStream getLocationStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Location");
        stream.setDescription("Hexoskin Location");
        stream.setObservationType(ValueCode.OM_OBSERVATION);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Text", "",
                "The Geospatial location of the Hexoskin Device"));

        stream.setUnitOfMeasurement(getUnitOfMeasure("", "",
                ""));

        return stream;
    }

    /**
     * Cadence is recorded in steps per minute, using the symbol steps/min.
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
     * Activity is measured as energy, with symbol Cals and name Calories.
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

    /**
     * A count of steps has no unit symbol here: symbol is an empty string, and the name Number of
     * Steps carries the meaning.
     */
    private DataStream getStepCountStream(Sensor sensor, Thing thing) {
        DataStream stream = new DataStream("Step Count");
        stream.setDescription("Hexoskin Step Count");
        stream.setObservationType(ValueCode.OM_MEASUREMENT);
        stream.setSensor(sensor);
        stream.setThing(thing);

        stream.setObservedProperty(new ObservedProperty("Step Count", "https://en.wikipedia.org/wiki/Pedometer",
                "The Step Count captured on the Hexoskin Device"));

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
     * Creates the unitOfMeasurement JSON with keys symbol, name and definition. A new object per
     * call keeps streams from sharing or mutating one another's units. Under org.json, a null
     * argument drops that key rather than storing null.
     */
    private JSONObject getUnitOfMeasure(String symbol, String name, String definition) {
        JSONObject obj = new JSONObject();
        obj.put("symbol", symbol);
        obj.put("name", name);
        obj.put("definition", definition);
        return obj;
    }

    /**
     * Heart rate is in BPM, beats per minute. All measurement streams in this class point their
     * unit definition at the same UCUM reference.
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
     * Returns fixed text, the same for every instance, independent of any sensor or thing.
     */
    @ScriptCallable
    @Override
    public String getName() {
        return "Hexoskin Driver";
    }

    @ScriptCallable
    @Override
    public String getDescription() {
        return "Hexoskin Health Sensors & AI";
    }
}
