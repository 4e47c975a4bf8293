/*
 * Models one datastream with its descriptive fields and links to its thing, sensor and observed
 * property, and serialises them for posting through toJSON. The observation type is held as a
 * ValueCode. Its code is what getObservationCode gives to local storage, and its value is what
 * goes into the posted JSON. The unit of measurement is held as an org.json object and can be set
 * from a JSON string and read back as one. The inherited local and server ids, the two times and
 * the observations link are not part of the posted JSON.
 */
package net.dorroria.ccps.ogc.sensorthings;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A SensorThings Datastream: observations of one property by one sensor of one thing. The
 * linked entities are posted by their server id.
 */
public class DataStream extends AbstractSensorThing implements CCPSLoadable {
    private String name;
    private String description;
    private ValueCode observationType;
    private JSONObject unitOfMeasurement;
    private Geometry observedArea;
    private Integer phenomenonTime;
    private Integer resultTime;
    private Thing thing;
    private Sensor sensor;
    private ObservedProperty observedProperty;
    private String observationsLink;

    public DataStream(String name) {
        this.name = name;
    }

    /**
     * Creates a stream known only by its local id; the name stays null until set.
     */
    public DataStream(int id) {
        setId(id);
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ValueCode getObservationType() {
        return observationType;
    }

    public void setObservationType(ValueCode observationType) {
        this.observationType = observationType;
    }

    /**
     * @return the code of the observation type as the local store keeps it, or null
     */
    public Integer getObservationCode() {
        // Returns null when no observation type is set, rather than failing.
        return observationType != null ? observationType.getCode() : null;
    }

    public void setUnitOfMeasurement(JSONObject unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public void setUnitOfMeasurement(String unitOfMeasurement) {
        // The string is parsed at once, so malformed JSON throws a JSONException here rather than
        // later. A null string clears the unit.
        this.unitOfMeasurement = unitOfMeasurement != null ? new JSONObject(unitOfMeasurement) : null;
    }

    @ScriptCallable
    public String getUnitOfMeasurementString() {
        // The unit is written back as compact JSON text, not as the string originally given.
        return unitOfMeasurement != null ? unitOfMeasurement.toString() : null;
    }

    public Geometry getObservedArea() {
        return observedArea;
    }

    public void setObservedArea(Geometry observedArea) {
        this.observedArea = observedArea;
    }

    public Integer getPhenomenonTime() {
        return phenomenonTime;
    }

    /**
     * The times are boxed and stay null until set, but the setters take int, so once set they
     * cannot be cleared.
     */
    public void setPhenomenonTime(int phenomenonTime) {
        this.phenomenonTime = phenomenonTime;
    }

    public Integer getResultTime() {
        return resultTime;
    }

    public void setResultTime(int resultTime) {
        this.resultTime = resultTime;
    }

    public Thing getThing() {
        return thing;
    }

    public void setThing(Thing thing) {
        this.thing = thing;
    }

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public ObservedProperty getObservedProperty() {
        return observedProperty;
    }

    public void setObservedProperty(ObservedProperty observedProperty) {
        this.observedProperty = observedProperty;
    }

    public String getObservationsLink() {
        return observationsLink;
    }

    public void setObservationsLink(String observationsLink) {
        this.observationsLink = observationsLink;
    }

    @Override
    public String getPath() {
        return "Datastreams";
    }

    @Override
    public String toJSON() {
        // In org.json, putting a null value removes the key, so any unset field, such as a missing
        // description or observed area, is left out of the output rather than written as null. For
        // example, a stream with only the name "Temp" yields JSON holding the name plus whatever
        // the three link calls return.
        return new JSONObject().put("name", name).put("description", description)
                .put("observationType", observationType != null ? observationType.getValue() : null)
                .put("unitOfMeasurement", unitOfMeasurement)
                .put("observedArea", observedArea != null ? observedArea.asJSON() : null)
                .put("Thing", SensorThing.link(thing))
                .put("Sensor", SensorThing.link(sensor))
                .put("ObservedProperty", SensorThing.link(observedProperty)).toString();
    }
}
