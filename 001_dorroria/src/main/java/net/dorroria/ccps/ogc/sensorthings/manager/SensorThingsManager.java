/*
 * Coordinates the local SensorThings setup through a process-wide singleton. Creating the instance
 * builds a client for the server URL and asks SensorThingsDao to initialize the local database and
 * return the SensorThingsInfo holder. Incoming observations are matched to a data stream by name,
 * cached as the latest value per stream in a static map, and handed to the DAO with the client and
 * location. The cache also drives UI refreshes, and sync hands the stored database and the client
 * to the DAO.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.Observation;
import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class SensorThingsManager implements CCPSLoadable {

    private SensorThingsInfo info;
    private SensorThingsClient client;

    /**
     * Set once by the three-argument getInstance. The no-argument getInstance only works after
     * that call.
     */
    public static SensorThingsManager instance;

    /**
     * Static cache of the last observation per data stream name, shared by every instance and read
     * by getLatestObservations.
     */
    public static Map<String, Observation> latestObservations = new HashMap<>();

    public static SensorThingsManager getInstance() throws SensorThingsException {
        if (instance != null) {
            return instance;
        }
        throw new SensorThingsException("The SensorThings database has not been initialized.");
    }

    /**
     * Later calls return the existing instance and ignore their arguments, even a different server
     * URL or driver.
     */
    public static SensorThingsManager getInstance(String serverUrl, String rootDir, SensorDriver driver) throws SensorThingsException {
        if (instance == null) {
            instance = new SensorThingsManager(serverUrl, rootDir, driver);
        }
        return instance;
    }

    public SensorThingsManager(String serverUrl, String rootDir, SensorDriver driver) throws SensorThingsException {
        client = new SensorThingsClient(serverUrl);
        info = SensorThingsDao.initializeDB(rootDir, driver, client);
    }

    public SensorThingsClient getClient() {
        return client;
    }

    public void setClient(SensorThingsClient client) {
        this.client = client;
    }

    /**
     * Observations for a stream name missing from info are dropped without error, and nothing is
     * cached or stored for them.
     */
    public void addObservation(String dataStreamName, Observation observation, Point location) throws SensorThingsException {
        System.out.println("Recording " + dataStreamName + " Value : " + observation.getResult());
        DataStream ds = getDataStream(dataStreamName);
        if (ds != null) {
            observation.setDataStream(ds);
            // The panel reloads only when a stream already has a cached value and the new result
            // is null or different, so the first observation of a stream never triggers a reload.
            if (latestObservations.containsKey(dataStreamName)) {
                String result = latestObservations.get(dataStreamName).getResult();
                String newResult = observation.getResult();
                if ((newResult == null) || !newResult.equals(result)) {
                    Display.getComponent("SensorDataPanel").reload();
                }
            }
            // The cache is updated before the DAO insert, so it still holds the new value when the
            // insert throws.
            latestObservations.put(dataStreamName, observation);
            SensorThingsDao.insertObservation(info, client, observation, location);
        }
    }

    private DataStream getDataStream(String dataStreamName) {
        if (info != null) {
            return info.getDataStream(dataStreamName);
        }
        return null;
    }

    /**
     * Returns a copy of the cached values in no particular order, so callers can change the list
     * without affecting the cache.
     */
    @ScriptCallable
    public static List<Observation> getLatestObservations() {
        return new ArrayList<Observation>(latestObservations.values());
    }

    @ScriptCallable
    public void sync() throws SensorThingsException {
        SensorThingsDao.sync(client, info.getDb());
    }
}
