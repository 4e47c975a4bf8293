/*
 * Groups everything one local sensor setup needs: the sensor, its thing, location, feature of
 * interest, driver, SQLite database, and its data streams keyed by name. The class only stores
 * references and does no checking, so every field stays null until a caller sets it. getDataStream
 * is the one lookup; it returns null both when no stream map has been set and when the name is not
 * in the map. The manager reads this holder to find the data stream for an incoming observation
 * and the database used for synchronization.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

import java.util.Map;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.FeatureOfInterest;
import net.dorroria.ccps.ogc.sensorthings.Location;
import net.dorroria.ccps.ogc.sensorthings.Sensor;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;

public class SensorThingsInfo {

    private Sensor sensor;
    private Thing thing;
    private Location location;
    private FeatureOfInterest foi;
    private SensorDriver driver;
    private SQLiteDatabase db;
    /**
     * Keys are data stream names, which is how incoming observations find their stream.
     */
    private Map<String, DataStream> dataStreams;

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public Thing getThing() {
        return thing;
    }

    public void setThing(Thing thing) {
        this.thing = thing;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public FeatureOfInterest getFoi() {
        return foi;
    }

    public void setFoi(FeatureOfInterest foi) {
        this.foi = foi;
    }

    public SensorDriver getDriver() {
        return driver;
    }

    public void setDriver(SensorDriver driver) {
        this.driver = driver;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    public Map<String, DataStream> getDataStreams() {
        return dataStreams;
    }

    public void setDataStreams(Map<String, DataStream> dataStreams) {
        this.dataStreams = dataStreams;
    }

    /**
     * Returns null, without throwing, when no map has been set or the name is unknown, so callers
     * must check for null.
     */
    public DataStream getDataStream(String dataStreamName) {
        if (dataStreams != null) {
            return dataStreams.get(dataStreamName);
        }
        return null;
    }
}
