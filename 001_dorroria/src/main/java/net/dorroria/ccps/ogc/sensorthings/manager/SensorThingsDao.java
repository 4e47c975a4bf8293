/*
 * Stores a sensor-observation data model (things, locations, sensors, observed properties,
 * features of interest, datastreams and observations) in a local SQLite file, and copies new
 * records to a remote client when one is given and the network is online. initializeDB opens or
 * creates the file and builds the schema the first time. It then hands off to initializeSensor,
 * which reuses or registers the sensor, location, thing, feature of interest and the driver's
 * datastreams, and returns them with the still-open database in a SensorThingsInfo. Each insert
 * method calls the client first, so the remote id it returns can be written into the same local
 * row. Rows whose remote_id is still null are later replayed by sync through the same insert
 * methods, parents before children. After each insert the new local id is read back as MAX(id) of
 * the table, so inserts on one database must not interleave.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.FeatureOfInterest;
import net.dorroria.ccps.ogc.sensorthings.HistoricalLocation;
import net.dorroria.ccps.ogc.sensorthings.Location;
import net.dorroria.ccps.ogc.sensorthings.LocationValue;
import net.dorroria.ccps.ogc.sensorthings.Observation;
import net.dorroria.ccps.ogc.sensorthings.ObservedProperty;
import net.dorroria.ccps.ogc.sensorthings.Sensor;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.ValueCode;
import net.dorroria.ccps.ogc.sensorthings.drivers.SensorDriver;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * Every member is static; the only state is the database handle passed to each method, which
 * initializeDB leaves open inside the returned SensorThingsInfo.
 */
public class SensorThingsDao {

    /**
     * Every entity table has a nullable remote_id column. A null value marks a row the client has
     * not yet accepted, and that is exactly what the *_FOR_SYNC queries select.
     */
    private static final String CREATE_THINGS = "CREATE TABLE 'things' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'name' TEXT NOT NULL, " +
            "'description' TEXT NOT NULL, " +
            "'properties' TEXT, " +
            "'remote_id' INTEGER)";

    /**
     * Lookup table referenced by the encodingType and observationType columns. initValueCodes
     * fills it in the enum's declaration order, so in a fresh table AUTOINCREMENT gives the first
     * constant code 1, the second code 2, and so on.
     */
    private static final String CREATE_VALUECODE = "CREATE TABLE 'valuecode' " +
            "( 'code' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'value' TEXT NOT NULL)";

    /**
     * x and y hold a single point: insertLocation writes the geometry's centroid, and
     * getLocation(SQLiteCursor) rebuilds it as an EPSG:4326 point.
     */
    private static final String CREATE_LOCATIONS = "CREATE TABLE 'locations' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'name' TEXT NOT NULL, " +
            "'description' TEXT NOT NULL, " +
            "'encodingType' INTEGER NOT NULL, " +
            "'x' REAL NOT NULL, " +
            "'y' REAL NOT NULL," +
            "'remote_id' INTEGER," +
            " CONSTRAINT FK_locations" +
            " FOREIGN KEY ('encodingType')" +
            " REFERENCES valuecode" +
            " ('code'))";

    /**
     * The composite primary key allows each thing/location pair only once, so a second insert of
     * the same pair fails and reaches the caller as a SensorThingsException. The cascade clauses
     * take effect only when SQLite foreign-key enforcement is switched on for the connection.
     */
    private static final String CREATE_THINGS_LOCATIONS = "CREATE TABLE 'things_locations' " +
            "('thing_id' INTEGER NOT NULL," +
            "'location_id' INTEGER NOT NULL," +
            " CONSTRAINT PK_thingslocations PRIMARY KEY" +
            " ('thing_id','location_id'), " +
            "CONSTRAINT FK_thingslocations FOREIGN KEY ('thing_id') REFERENCES things" +
            " ('id') ON DELETE CASCADE," +
            " CONSTRAINT FK_thingslocations FOREIGN KEY ('location_id') REFERENCES locations" +
            " ('id') ON DELETE CASCADE)";

    /**
     * One row per recorded position change of a thing; insertThingLocationWithMapping writes it
     * together with its link rows.
     */
    private static final String CREATE_HISTORICAL_LOCATIONS = "CREATE TABLE 'historical_locations'" +
            " ('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'time' INTEGER NOT NULL," +
            "'thing_id' INTEGER NOT NULL," +
                    " CONSTRAINT FK_historical_locations" +
                    " FOREIGN KEY ('thing_id') REFERENCES things" +
                    " ('id') ON DELETE CASCADE)";

    /**
     * Links a location to the historical-location rows that recorded it; the pair is unique
     * through the composite key.
     */
    private static final String CREATE_LOCATION_HISTORICAL_LOCATIONS = "CREATE TABLE 'locations_historical_locations' " +
            "('location_id' INTEGER NOT NULL, " +
            "'historical_location_id' INTEGER NOT NULL," +
            " CONSTRAINT PK_locations_historical_locations PRIMARY KEY" +
            " ('location_id','historical_location_id'), " +
            "CONSTRAINT FK_locations_historical_locations FOREIGN KEY ('location_id') REFERENCES locations" +
            " ('id') ON DELETE CASCADE," +
            " CONSTRAINT FK_locations_historical_locations " +
            "FOREIGN KEY ('historical_location_id') REFERENCES historical_locations" +
            " ('id') ON DELETE CASCADE)";

    /**
     * encodingType points into valuecode. insertSensor fills it from the sensor's ValueCode, and
     * getSensor(SQLiteCursor) maps it back through ValueCode.valueOf.
     */
    private static final String CREATE_SENSORS = "CREATE TABLE 'sensors' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'name' TEXT NOT NULL, " +
            "'description' TEXT NOT NULL, " +
            "'encodingType' INTEGER NOT NULL," +
            "'metadata' TEXT NOT NULL, " +
            "'remote_id' INTEGER, " +
            "CONSTRAINT FK_sensors FOREIGN KEY ('encodingType') REFERENCES valuecode ('code'))";

    private static final String CREATE_OBSERVED_PROPERTIES = "CREATE TABLE 'observed_properties'" +
            " ('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "'name' TEXT NOT NULL," +
            "'definition' TEXT NOT NULL, " +
            "'description' TEXT NOT NULL, " +
            "'remote_id' INTEGER)";

    /**
     * Has the same shape as locations: the geometry is stored as the centroid's x and y and read
     * back as a plain point.
     */
    private static final String CREATE_FEATURES_OF_INTEREST = "CREATE TABLE 'features_of_interest' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'name' TEXT NOT NULL," +
            "'description' TEXT NOT NULL, " +
            "'encodingType' INTEGER NOT NULL, " +
            "'x' REAL NOT NULL," +
            "'y' REAL NOT NULL, " +
            "'remote_id' INTEGER, " +
            "CONSTRAINT FK_features_of_interest FOREIGN KEY ('encodingType') REFERENCES valuecode ('code'))";

    /**
     * A datastream ties one thing, one sensor and one observed property together by local id.
     * getDataStreams reads its rows back by sensor_id and thing_id, and insertDataStream always
     * binds null for observedArea.
     */
    private static final String CREATE_DATASTREAMS = "CREATE TABLE 'datastreams' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "'name' TEXT NOT NULL," +
            "'description' TEXT NOT NULL, " +
            "'unitOfMeasurement' TEXT NOT NULL, " +
            "'observationType' INTEGER NOT NULL, " +
            "'observedArea' TEXT, " +
            "'phenomenonTime' INTEGER, " +
            "'resultTime' INTEGER, " +
            "'thing_id' INTEGER NOT NULL, " +
            "'sensor_id' INTEGER NOT NULL, " +
            "'observed_property_id' INTEGER NOT NULL, " +
            "'remote_id' INTEGER, " +
            "CONSTRAINT FK_datastreams FOREIGN KEY ('observationType') REFERENCES valuecode ('code'), " +
            "CONSTRAINT FK_datastreams FOREIGN KEY ('thing_id') REFERENCES things ('id') ON DELETE CASCADE, " +
            "CONSTRAINT FK_datastreams FOREIGN KEY ('sensor_id') REFERENCES sensors ('id') ON DELETE CASCADE, " +
            "CONSTRAINT FK_datastreams FOREIGN KEY ('observed_property_id') REFERENCES observed_properties ('id') ON DELETE CASCADE)";

    /**
     * Each observation belongs to one datastream and one feature of interest through their local
     * ids; phenomenonTime and result are the only required values.
     */
    private static final String CREATE_OBSERVATIONS = "CREATE TABLE 'observations' " +
            "('id' INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "'phenomenonTime' INTEGER NOT NULL, " +
            "'result' TEXT NOT NULL," +
            "'resultTime' INTEGER," +
            "'resultQuality' TEXT," +
            "'validTime' INTEGER," +
            "'parameters' TEXT," +
            "'datastream_id' INTEGER NOT NULL, " +
            "'feature_of_interest_id' INTEGER NOT NULL, " +
            "'remote_id' INTEGER, " +
            "CONSTRAINT FK_observations FOREIGN KEY ('datastream_id') REFERENCES datastreams ('id') ON DELETE CASCADE, " +
            "CONSTRAINT FK_observations FOREIGN KEY ('feature_of_interest_id') REFERENCES features_of_interest ('id') ON DELETE CASCADE)";

    /**
     * Secondary indexes on observations, one by phenomenon time and one by owning datastream,
     * created right after the table in createSensorThingsModel.
     */
    private static final String CREATE_PHENOM_TIME_IDX = "CREATE INDEX obs_phenomTime ON observations(phenomenonTime)";

    private static final String CREATE_DATASTREAM_ID_IDX = "CREATE INDEX obs_ds_id ON observations(datastream_id)";

    // Inserts

    private static final String INSERT_VALUECODE = "INSERT INTO valuecode (value) values (?)";

    private static final String INSERT_HISTORICAL_LOCATION = "INSERT INTO historical_locations (time, thing_id) values (?,?)";

    private static final String INSERT_HISTORICAL_LOCATION_MAPPING = "INSERT INTO locations_historical_locations (location_id, historical_location_id) values (?,?)";

    private static final String INSERT_THING_LOCATION ="INSERT INTO things_locations (thing_id, location_id) values (?,?)";

    /**
     * The six placeholders follow the order of the object array built in insertLocation: name,
     * description, encoding code, centroid x, centroid y, remote id.
     */
    private static final String INSERT_LOCATION ="INSERT INTO locations (name, description, encodingType, x, y, remote_id) values (?,?,?,?,?,?)";

    private static final String INSERT_THING = "INSERT INTO things (name, description, properties, remote_id) values (?,?,?,?)";

    private static final String INSERT_SENSOR = "INSERT INTO sensors (name, description, encodingType, metadata, remote_id) values (?,?,?,?,?)";

    private static final String INSERT_OBSERVED_PROPERTY = "INSERT INTO observed_properties (name, description, definition, remote_id) values (?,?,?,?)";

    private static final String INSERT_FEATURE_OF_INTEREST = "INSERT INTO features_of_interest (name, description, encodingType, x, y, remote_id) values (?,?,?,?,?,?)";

    /**
     * Eleven placeholders; insertDataStream binds null for observedArea and takes thing_id,
     * sensor_id and observed_property_id from the linked objects' local ids.
     */
    private static final String INSERT_DATASTREAM = "INSERT INTO datastreams (name, description, unitOfMeasurement, observationType,  observedArea, phenomenonTime, resultTime, thing_id, sensor_id, observed_property_id, remote_id) values (?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Nine placeholders, bound by insertObservation in the same order. datastream_id and
     * feature_of_interest_id come from the linked objects' ids.
     */
    private static final String INSERT_OBSERVATION = "INSERT INTO observations (phenomenonTime, result, resultTime, resultQuality, validTime, parameters, datastream_id, feature_of_interest_id, remote_id) values (?,?,?,?,?,?,?,?,?)";

    // Updates
    private static final String UPDATE_LOCATION_REMOTE_ID = "UPDATE locations SET remote_id = ?";

    private static final String UPDATE_THING_REMOTE_ID = "UPDATE things SET remote_id = ?";

    private static final String UPDATE_SENSOR_REMOTE_ID = "UPDATE sensors SET remote_id = ?";

    private static final String UPDATE_OBSERVED_PROPERTY_REMOTE_ID = "UPDATE observed_properties SET remote_id = ?";

    private static final String UPDATE_FEATURE_OF_INTEREST_REMOTE_ID = "UPDATE features_of_interest SET remote_id = ?";

    private static final String UPDATE_DATASTREAM_REMOTE_ID = "UPDATE datastreams SET remote_id = ?";

    private static final String UPDATE_OBSERVATION_REMOTE_ID = "UPDATE observations SET remote_id = ?";

    // Queries
    private static final String GET_LOCATION = "SELECT id, name, description, encodingType, x, y, remote_id FROM locations WHERE id = ?";

    /**
     * Each *_FOR_SYNC query returns the rows not yet sent, in ascending id order, so older rows
     * are replayed to the client first.
     */
    private static final String GET_LOCATIONS_FOR_SYNC = "SELECT id, name, description, encodingType, x, y, remote_id FROM locations WHERE remote_id is null ORDER BY id";

    /**
     * The subquery picks the highest id, which with AUTOINCREMENT is the most recently inserted
     * row. On an empty table the outer query returns no row, and getLatestLocation returns null.
     */
    private static final String GET_LATEST_LOCATION = "SELECT id, name, description, encodingType, x, y, remote_id FROM locations WHERE id = (SELECT MAX(id) FROM locations)";

    private static final String GET_THING = "SELECT id, name, description, properties, remote_id FROM things WHERE id = ?";

    private static final String GET_THINGS_FOR_SYNC = "SELECT id, name, description, properties, remote_id FROM things WHERE remote_id is null ORDER BY id";

    /**
     * Returns the first row in rowid order, so on later starts initializeSensor keeps reusing the
     * oldest stored thing rather than the newest.
     */
    private static final String GET_AVAILABLE_THING = "SELECT id, name, description, properties, remote_id FROM things ORDER BY ROWID ASC LIMIT 1";

    private static final String GET_SENSOR = "SELECT id, name, description, encodingType, metadata, remote_id FROM sensors WHERE id = ?";

    private static final String GET_SENSORS_FOR_SYNC = "SELECT id, name, description, encodingType, metadata, remote_id FROM sensors WHERE remote_id is null ORDER BY id";

    /**
     * Like GET_AVAILABLE_THING, this takes the oldest sensor row, which initializeSensor reuses
     * instead of registering another.
     */
    private static final String GET_AVAILABLE_SENSOR = "SELECT id, name, description, encodingType, metadata, remote_id  FROM sensors ORDER BY ROWID ASC LIMIT 1";

    private static final String GET_OBSERVED_PROPERTY ="SELECT id, name, description, definition, remote_id FROM observed_properties WHERE id = ?";

    private static final String GET_OBSERVED_PROPERTIES_FOR_SYNC ="SELECT id, name, description, definition, remote_id FROM observed_properties WHERE remote_id is null ORDER BY id";

    private static final String GET_FEATURE_OF_INTEREST ="SELECT id, name, description, encodingType, x, y, remote_id FROM features_of_interest WHERE id = ?";

    private static final String GET_FEATURE_OF_INTERESTS_FOR_SYNC ="SELECT id, name, description, encodingType, x, y, remote_id FROM features_of_interest WHERE remote_id is null ORDER BY id";

    /**
     * Same MAX(id) pattern as GET_LATEST_LOCATION; insertObservation(SensorThingsInfo, ...) uses
     * it to pick the feature an observation is attached to.
     */
    private static final String GET_LATEST_FEATURE_OF_INTEREST = "SELECT id, name, description, encodingType, x, y, remote_id FROM features_of_interest WHERE id = (SELECT MAX(id) FROM features_of_interest)";

    /**
     * Full column list. getDataStream(SQLiteDatabase, Integer) maps only columns 1 to 3 from it,
     * through the two-argument cursor mapper.
     */
    private static final String GET_DATASTREAM ="SELECT id, name, description, unitOfMeasurement, observationType,  observedArea, phenomenonTime, resultTime, thing_id, sensor_id, observed_property_id, remote_id FROM datastreams WHERE id = ?";

    private static final String GET_DATASTREAMS_FOR_SYNC ="SELECT id, name, description, unitOfMeasurement, observationType,  observedArea, phenomenonTime, resultTime, thing_id, sensor_id, observed_property_id, remote_id FROM datastreams WHERE remote_id is null ORDER BY id";

    /**
     * The first argument is the sensor id and the second the thing id, matching the String array
     * built in getDataStreams.
     */
    private static final String GET_DATASTREAMS_BY_KEY = "SELECT id, name, description, unitOfMeasurement, observationType,  observedArea, phenomenonTime, resultTime, thing_id, sensor_id, observed_property_id, remote_id FROM datastreams WHERE sensor_id = ? and thing_id = ?";

    private static final String GET_OBSERVATION ="SELECT id, phenomenonTime, result, resultTime, resultQuality, validTime, parameters, datastream_id, feature_of_interest_id, remote_id FROM observations WHERE id = ?";

    private static final String GET_OBSERVATIONS_FOR_SYNC ="SELECT id, phenomenonTime, result, resultTime, resultQuality, validTime, parameters, datastream_id, feature_of_interest_id, remote_id FROM observations WHERE remote_id is null ORDER BY id";

    /**
     * Opens (or creates) sensorThings/sensorThings.sqlite under rootDir. It builds the schema when
     * the 'things' table is missing, then delegates to initializeSensor. mkdir's return value is
     * ignored, so an existing folder is fine. The database is not closed here; the caller receives
     * it in the SensorThingsInfo.
     */
    public static SensorThingsInfo initializeDB(String rootDir, SensorDriver driver, SensorThingsClient client) throws SensorThingsException {
        File sensorThingsFolder = new File(rootDir,"sensorThings");
        sensorThingsFolder.mkdir();

        File sensorThingsDB = new File(sensorThingsFolder,"sensorThings.sqlite");
        // This must be checked before openOrCreateDatabase, which creates the file. True means no
        // stored entities can exist, and initializeSensor then skips every lookup.
        boolean initialCreation = !sensorThingsDB.exists();

        try {
            // The database stays open; it is handed over in the returned info
            SQLiteDatabase db = SQLiteDatabaseFactory.openOrCreateDatabase(sensorThingsDB.getAbsolutePath(), false);
            // Keys on the table rather than on initialCreation, so a file that exists but lacks
            // the schema still gets it built.
            if (!GeoPackageManager.hasTable(db, "things")) {
                // Spatialite is enabled only on this schema-creation path; a database that already
                // has the 'things' table is opened without this call here.
                GeoPackageManager.enableSpatialite(db);
                createSensorThingsModel(db);
            }
            return initializeSensor(db,driver,client,initialCreation);
        } catch (SQLException e) {
            // Failures while opening the file or creating tables are wrapped with the file's
            // absolute path. Errors from initializeSensor are already SensorThingsException and
            // pass through unchanged.
            throw new SensorThingsException("Unable to initialize DB located at  : " + sensorThingsDB.getAbsolutePath(), e);
        }
    }

    /**
     * The steps run in dependency order. The sensor comes first because its name labels the
     * location. The location precedes the thing because the thing's history rows need the location
     * id. Thing and sensor must exist before the driver's datastreams, which reference both. Each
     * lookup is skipped on a freshly created file.
     */
    private static SensorThingsInfo initializeSensor(SQLiteDatabase db, SensorDriver driver, SensorThingsClient client, boolean initialCreation) throws SensorThingsException {
        DeviceInfo device = EnvironmentFactory.getDeviceInfo();
        String appName = EnvironmentFactory.getApplicationName();

        // For example, an application named "App" on device "DeviceA" gives "App (DeviceA)". This
        // is used as the name of the sensor, thing and feature of interest.
        String sensorName = appName + " (" + device.getDevice() + ")";

        // On a fresh file this goes straight to registration; otherwise the oldest stored sensor
        // is reused and registration happens only when the table is empty.
        Sensor sensor = initialCreation?null:getAvailableSensor(db);
        if(sensor == null){
            sensor = registerSensor(db,sensorName,client);
        }

        Location latestLocation = initialCreation?null:getLatestLocation(db);
        Point userLocation = Locator.getUserLocation();

        boolean newLocation = false;
        // A new location is registered when none is stored, or when the current user position is
        // known and differs from the stored location's centroid. When the position is unknown
        // (null) and a location exists, the stored one is kept.
        if( latestLocation == null ||
                (userLocation != null && !userLocation.equals(latestLocation.getLocation().getGeometry().getCentroid()))){
            // Labels the location with the sensor's own name, which for a reused sensor is
            // whatever was stored, not necessarily the freshly built sensorName.
            latestLocation = registerNewLocation(db,sensor.getName(),userLocation,client);
            newLocation = true;
        }

        Thing thing = initialCreation?null:getAvailableThing(db);
        List<Location> locations = new ArrayList<>();
        // A newly registered thing always gets a history entry and link to the current location. A
        // reused thing gets them only when the location changed above; otherwise no rows are
        // written.
        if( thing == null){
            thing = registerThing(db,sensorName,client,locations);
            insertThingLocationWithMapping(db,thing,latestLocation);
        } else if( newLocation){
            // The reused thing's in-memory location list is replaced by the new empty list before
            // its history rows are written; the database links are not touched by this.
            thing.setLocations(locations);

            insertThingLocationWithMapping(db,thing,latestLocation);
        }

        FeatureOfInterest foi = initialCreation?null:getLatestFeatureOfInterest(db);
        // The same rule as for the location: the check compares against the user position, but a
        // new feature takes its geometry from latestLocation, which may be a stored location when
        // the position is unknown.
        if( foi == null || (userLocation != null && !userLocation.equals(foi.getGeometry().getCentroid()))){
            foi = registerNewFeatureOfInterest(db, latestLocation, sensorName,client);
        }

        // Null when the driver reports no datastreams; otherwise a map from stream name to stored
        // datastream.
        Map<String, DataStream> streams = initializeDriverDataModel(db, thing, sensor, driver, client);

        SensorThingsInfo sensorInfo = new SensorThingsInfo();
        sensorInfo.setFoi(foi);
        sensorInfo.setLocation(latestLocation);
        sensorInfo.setSensor(sensor);
        sensorInfo.setThing(thing);
        sensorInfo.setDriver(driver);
        // The returned info carries the open database, so later calls such as
        // insertObservation(SensorThingsInfo, ...) use the same connection.
        sensorInfo.setDb(db);
        sensorInfo.setDataStreams(streams);
        return sensorInfo;
    }

    /**
     * Builds a GeoJSON feature that shares the location's geometry object, stores it (remotely too
     * when possible), then reads its local id back as the table's MAX(id).
     */
    private static FeatureOfInterest registerNewFeatureOfInterest(SQLiteDatabase db, Location latestLocation, String sensorName, SensorThingsClient client) throws SensorThingsException {
        FeatureOfInterest foi = new FeatureOfInterest();
        foi.setName(sensorName + " Feature");
        foi.setDescription("Mobile device with bluetooth");
        foi.setEncodingType(ValueCode.GEO_JSON);
        foi.setGeometry(latestLocation.getLocation().getGeometry());

        insertFeatureOfInterest(db, client, foi);

        // Reading MAX(id) right after the insert yields this row's id only if no other insert into
        // features_of_interest happened in between on this database.
        Integer latestId = getLatestId(db, "features_of_interest");
        foi.setId(latestId);
        return foi;
    }

    /**
     * Loads the streams already stored for this sensor and thing, keyed by name. It then stores
     * each driver stream whose name is missing, together with its observed property. The driver's
     * list is requested twice, once for the null test and once for the loop. Returns the merged
     * map, or null when the driver returns null.
     */
    private static Map<String, DataStream> initializeDriverDataModel(SQLiteDatabase db, Thing thing, Sensor sensor, SensorDriver driver, SensorThingsClient client) throws SensorThingsException {
        if(driver.getDataStreams(sensor, thing) != null) {
            Map<String, DataStream> streams = getDataStreams(db,thing,sensor);
            for (DataStream datastream : driver.getDataStreams(sensor, thing)) {
                if( streams != null && !streams.containsKey(datastream.getName())) {
                    ObservedProperty observedProperty = datastream.getObservedProperty();
                    if (observedProperty != null) {
                        // Each missing stream that carries a property gets a new
                        // observed_properties row; no existing property is looked up. The id is
                        // set before insertDataStream, which binds the property's id as
                        // observed_property_id.
                        insertObservedProperty(db, client, observedProperty);
                        Integer observedPropertyLatestId = getLatestId(db, "observed_properties");
                        observedProperty.setId(observedPropertyLatestId);
                    }

                    // insertDataStream reads getThing().getId(), getSensor().getId() and
                    // getObservedProperty().getId(), so the driver must supply the stream with
                    // those objects already holding local ids.
                    insertDataStream(db, client, datastream);

                    Integer datastreamLatestId = getLatestId(db, "datastreams");
                    datastream.setId(datastreamLatestId);
                    // Adding the new stream keeps the map keyed by name, so a second driver stream
                    // with the same name in this loop is not inserted again.
                    streams.put(datastream.getName(),datastream);
                }
            }
            return streams;

        }
        return null;
    }

    private static Map<String, DataStream> getDataStreams(SQLiteDatabase db, Thing thing, Sensor sensor) throws SensorThingsException {
        // Both ids are bound as text through id + "". A null id becomes the string "null" and
        // matches no row.
        try (SQLiteCursor cursor = db.rawQuery(GET_DATASTREAMS_BY_KEY,new String[] {sensor.getId() + "", thing.getId() + ""})) {
            return getDataStreamsMap(cursor);
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get data streams.", e);
        }
    }

    /**
     * An empty cursor gives an empty map. When two rows share a name, the later row replaces the
     * earlier one in the map.
     */
    private static Map<String, DataStream> getDataStreamsMap(SQLiteCursor cursor){
        Map<String,DataStream> streams = new HashMap<>();
        while(cursor.moveToNext()){
            DataStream stream = getDataStream(cursor);
            streams.put(stream.getName(),stream);
        }
        return streams;
    }

    /**
     * Returns the feature with the highest id, or null when the table has no rows.
     */
    private static FeatureOfInterest getLatestFeatureOfInterest(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_LATEST_FEATURE_OF_INTEREST,null)) {
            if (cursor.moveToNext()) {
                return getFeatureOfInterest(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get location.", e);
        }
    }

    /**
     * Writes three rows in order: the historical-location row, the link from the location to that
     * row (which needs the id read back from historical_locations), and the thing-to-location
     * link. A thing/location pair that is already linked makes the last insert fail on the primary
     * key.
     */
    private static void insertThingLocationWithMapping(SQLiteDatabase db, Thing thing, Location location) throws SensorThingsException {
        HistoricalLocation historicalLocation = new HistoricalLocation();
        historicalLocation.setTime(Long.valueOf(System.currentTimeMillis()).intValue());
        historicalLocation.setThingId(thing.getThingId());
        insertHistoricalLocation(db,historicalLocation);
        // The history row's id is only known through this MAX(id) read, which must happen before
        // any other insert into historical_locations.
        Integer historicalLocationId = getLatestId(db, "historical_locations");
        historicalLocation.setId(historicalLocationId);
        insertHistoricalLocationMapping(db,location.getId(),historicalLocation.getId());

        insertThingLocation(db,thing.getThingId(),location.getId());
    }

    /**
     * Wraps the given point in a GeoJSON location, stores it (remotely as well when the client is
     * reachable) and reads its local id back as MAX(id) from locations.
     */
    private static Location registerNewLocation(SQLiteDatabase db, String sensorName, Point userLocation, SensorThingsClient client) throws SensorThingsException {
        Location location = new Location();
        location.setName(sensorName + " Location");
        location.setDescription("The location of the mobile GPS.");
        location.setLocation(new LocationValue(userLocation));
        location.setEncodingType(ValueCode.GEO_JSON);
        insertLocation(db, client, location);

        Integer latestId = getLatestId(db, "locations");
        location.setId(latestId);
        return location;
    }

    /**
     * An aggregate without GROUP BY returns exactly one row even for an empty table, where MAX(id)
     * is NULL. The null return is therefore reached only if the cursor yields no row. The table
     * name is concatenated into the SQL, and every caller here passes a fixed literal.
     */
    private static Integer getLatestId(SQLiteDatabase db, String table) throws SensorThingsException{
        try (SQLiteCursor cursor = db.rawQuery( "select max(id) from " + table,null)) {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get max id for table " + table, e);
        }
    }

    /**
     * Creates the device's thing with the given name and a fixed description, and stores it
     * through insertThing, which also registers it with the client when one is given and the
     * network is online.
     */
    private static Thing registerThing(SQLiteDatabase db, String sensorName, SensorThingsClient client, List<Location> locations) throws SensorThingsException{
        Thing thing = new Thing();
        thing.setName(sensorName);
        thing.setDescription("A mobile bluetooth based sensor.");
        insertThing(db,client,thing);
        thing.setThingId(1);
        return thing;
    }

    /**
     * Maps the oldest thing row, or returns null when the table is empty.
     */
    private static Thing getAvailableThing(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_AVAILABLE_THING,null)) {
            if (cursor.moveToNext()) {
                return getThing(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get thing.", e);
        }
    }

    /**
     * Creates the device's sensor with SensorML encoding and stores it through insertSensor. The
     * metadata field is not set here before the insert.
     */
    private static Sensor registerSensor(SQLiteDatabase db, String sensorName, SensorThingsClient client) throws SensorThingsException {
        Sensor sensor = new Sensor();
        sensor.setName(sensorName);
        sensor.setDescription("A mobile bluetooth based sensor.");
        sensor.setEncodingType(ValueCode.SENSOR_ML);
        insertSensor(db,client,sensor);
        sensor.setId(1);
        return sensor;
    }

    /**
     * Maps the location row with the highest id, or returns null when the table is empty.
     */
    private static Location getLatestLocation(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_LATEST_LOCATION,null)) {
            if (cursor.moveToNext()) {
                return getLocation(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get location.", e);
        }
    }

    /**
     * Maps the oldest sensor row, or returns null when there is none, which makes initializeSensor
     * register a new one.
     */
    private static Sensor getAvailableSensor(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_AVAILABLE_SENSOR,null)) {
            if (cursor.moveToNext()) {
                return getSensor(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get available sensor.", e);
        }
    }


    /**
     * Each table is created after the tables its foreign keys name: valuecode before the tables
     * that reference codes, and things, sensors and observed properties before datastreams. The
     * value codes are filled last, once the valuecode table exists.
     */
    private static void createSensorThingsModel(SQLiteDatabase db) throws SQLException, SensorThingsException {
        db.execSQL(CREATE_THINGS);
        db.execSQL(CREATE_VALUECODE);
        db.execSQL(CREATE_LOCATIONS);
        db.execSQL(CREATE_THINGS_LOCATIONS);
        db.execSQL(CREATE_HISTORICAL_LOCATIONS);
        db.execSQL(CREATE_LOCATION_HISTORICAL_LOCATIONS);
        db.execSQL(CREATE_SENSORS);
        db.execSQL(CREATE_OBSERVED_PROPERTIES);
        db.execSQL(CREATE_FEATURES_OF_INTEREST);
        db.execSQL(CREATE_DATASTREAMS);
        db.execSQL(CREATE_OBSERVATIONS);
        db.execSQL(CREATE_PHENOM_TIME_IDX);
        db.execSQL(CREATE_DATASTREAM_ID_IDX);

        initValueCodes(db);
    }

    /**
     * One valuecode row per enum constant, inserted in declaration order.
     */
    private static void initValueCodes(SQLiteDatabase db) throws SensorThingsException {
        for(ValueCode vc: ValueCode.values()){
            insertValueCode(db,vc.getValue());
        }
    }

    /**
     * Inserts one row per call. The value column has no unique constraint, so calling this again
     * with the same string adds a duplicate under a new code.
     */
    public static void insertValueCode(SQLiteDatabase db, String code) throws SensorThingsException {
        try {
            db.execSQL(INSERT_VALUECODE, new Object[]{code});
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * The client is called first, so the remote id it returns can be stored in the same local
     * write. With no client or while offline, remoteId stays as it was (null for a new location),
     * which leaves the row for a later sync. Any failure from the client call is not caught here.
     */
    public static void insertLocation(SQLiteDatabase db, SensorThingsClient client, Location location) throws SensorThingsException {
        try {

            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addLocation(location);
                location.setRemoteId(remoteId);
            }

            // A null id means the location was never stored locally. Rows that sync passes in come
            // from the database and carry ids, so they take the other branch.
            if (location.getId() == null) {
                // Only the centroid of the geometry is stored, as x and y; for a point this is the
                // point itself.
                db.execSQL(INSERT_LOCATION, new Object[]{location.getName(), location.getDescription(), location.getEncodingType().getCode(),
                        location.getLocation().getGeometry().getCentroid().getX(), location.getLocation().getGeometry().getCentroid().getY(), location.getRemoteId()});
            } else  {
                db.execSQL(UPDATE_LOCATION_REMOTE_ID, new Object[]{location.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Historical locations and the two link tables are written only locally; no client call is
     * made, and sync does not replay them.
     */
    public static void insertHistoricalLocation(SQLiteDatabase db, HistoricalLocation location) throws SensorThingsException {
        try {
            db.execSQL(INSERT_HISTORICAL_LOCATION, new Object[]{location.getTime(), location.getThingId()});
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Both ids must already exist in locations and historical_locations, and the pair must be new
     * or the primary key rejects it.
     */
    public static void insertHistoricalLocationMapping(SQLiteDatabase db, int locationId, int historicalLocationId) throws SensorThingsException {
        try {
            db.execSQL(INSERT_HISTORICAL_LOCATION_MAPPING, new Object[]{locationId, historicalLocationId});
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Follows the same pattern as insertLocation: remote registration first when possible, then a
     * local insert for a thing without an id. Properties are stored as the string from
     * getPropertiesString.
     */
    public static void insertThing(SQLiteDatabase db, SensorThingsClient client, Thing thing) throws SensorThingsException {
        try {

            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addThing(thing);
                thing.setRemoteId(remoteId);
            }

            if (thing.getId() == null) {
                db.execSQL(INSERT_THING, new Object[]{thing.getName(), thing.getDescription(),
                        thing.getPropertiesString(), thing.getRemoteId()});
            } else  {
                db.execSQL(UPDATE_THING_REMOTE_ID, new Object[]{thing.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    public static void insertThingLocation(SQLiteDatabase db, int thingId, int locationId) throws SensorThingsException {
        try {
            db.execSQL(INSERT_THING_LOCATION, new Object[]{thingId, locationId});
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Follows the same remote-then-local pattern as insertLocation. The encoding type is stored as
     * its valuecode code.
     */
    public static void insertSensor(SQLiteDatabase db, SensorThingsClient client, Sensor sensor) throws SensorThingsException {
        try {

            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addSensor(sensor);
                sensor.setRemoteId(remoteId);
            }


            if (sensor.getId() == null) {
                db.execSQL(INSERT_SENSOR, new Object[]{sensor.getName(), sensor.getDescription(),
                        sensor.getEncodingType().getCode(), sensor.getMetadata(), sensor.getRemoteId()});
            } else  {
                db.execSQL(UPDATE_SENSOR_REMOTE_ID, new Object[]{sensor.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Follows the same remote-then-local pattern as insertLocation. The array binds definition
     * before description, and getObservedProperty(SQLiteCursor) reads the two columns back in that
     * same order.
     */
    public static void insertObservedProperty(SQLiteDatabase db, SensorThingsClient client, ObservedProperty property) throws SensorThingsException {
        try {

            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addObservedProperty(property);
                property.setRemoteId(remoteId);
            }

            if (property.getId() == null) {
                db.execSQL(INSERT_OBSERVED_PROPERTY, new Object[]{property.getName(), property.getDefinition(), property.getDescription(), property.getRemoteId()});
            } else  {
                db.execSQL(UPDATE_OBSERVED_PROPERTY_REMOTE_ID, new Object[]{property.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Follows the same remote-then-local pattern as insertLocation. The geometry is reduced to its
     * centroid's x and y.
     */
    public static void insertFeatureOfInterest(SQLiteDatabase db, SensorThingsClient client, FeatureOfInterest foi) throws SensorThingsException {
        try {
            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addFeatureOfInterest(foi);
                foi.setRemoteId(remoteId);
            }

            if (foi.getId() == null) {
                db.execSQL(INSERT_FEATURE_OF_INTEREST, new Object[]{foi.getName(), foi.getDescription(), foi.getEncodingType().getCode(), foi.getGeometry().getCentroid().getX(),
                        foi.getGeometry().getCentroid().getY(), foi.getRemoteId()});
            } else {
                db.execSQL(UPDATE_FEATURE_OF_INTEREST_REMOTE_ID, new Object[]{foi.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Follows the same remote-then-local pattern as insertLocation. The stream's thing, sensor and
     * observed property must already hold local ids, since those become the row's foreign keys.
     */
    public static void insertDataStream(SQLiteDatabase db, SensorThingsClient client, DataStream datastream) throws SensorThingsException {
        try {
            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addDataStream(datastream);
                datastream.setRemoteId(remoteId);
            }

            if (datastream.getId() == null) {
                db.execSQL(INSERT_DATASTREAM, new Object[]{datastream.getName(), datastream.getDescription(), datastream.getUnitOfMeasurementString(), datastream.getObservationCode(), null,
                        datastream.getPhenomenonTime(), datastream.getResultTime(), datastream.getThing().getId(), datastream.getSensor().getId(), datastream.getObservedProperty().getId(), datastream.getRemoteId()});
            } else {
                db.execSQL(UPDATE_DATASTREAM_REMOTE_ID, new Object[]{datastream.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Links the observation to the most recently stored feature of interest before storing it, so
     * observations follow whatever feature initializeSensor last registered or reused.
     */
    public static void insertObservation(SensorThingsInfo info, SensorThingsClient client, Observation observation, Point location) throws SensorThingsException {
        SQLiteDatabase db = info.getDb();
        FeatureOfInterest foi = getLatestFeatureOfInterest(db);
        getLatestLocation(db);
        observation.setFeatureOfInterest(foi);
        insertObservation(db,client,observation);
    }

    /**
     * Follows the same remote-then-local pattern as insertLocation. The observation's datastream
     * and feature of interest must carry local ids, which become datastream_id and
     * feature_of_interest_id.
     */
    public static void insertObservation(SQLiteDatabase db, SensorThingsClient client, Observation observation) throws SensorThingsException {
        try {

            if (client != null && NetworkStatus.getInstance().isOnline()) {
                int remoteId = client.addObservation(observation);
                observation.setRemoteId(remoteId);
            }

            if (observation.getId() == null) {
                db.execSQL(INSERT_OBSERVATION, new Object[]{observation.getPhenomenonTime(), observation.getResult(), observation.getResultTime(), observation.getResultQuality(),
                        observation.getValidTime(), observation.getParametersString(), observation.getDataStream().getId(), observation.getFeatureOfInterest().getId(), observation.getRemoteId()});
            } else {
                db.execSQL(UPDATE_OBSERVATION_REMOTE_ID, new Object[]{observation.getRemoteId()});
            }
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to insert location.", e);
        }
    }

    /**
     * Returns null when no location has this id.
     */
    public static Location getLocation(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_LOCATION,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getLocation(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get location.", e);
        }
    }

    /**
     * Returns every location not yet accepted by the client, oldest first, or an empty list when
     * all have remote ids.
     */
    public static List<Location> getLocationsForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_LOCATIONS_FOR_SYNC,null)) {
            List<Location> locations = new ArrayList<>();
            while (cursor.moveToNext()) {
                locations.add(getLocation(cursor));
            }
            return locations;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get locations for sync.", e);
        }
    }

    /**
     * Reads by position, so it depends on the column order of the location SELECTs: id, name,
     * description, encoding code, x, y, remote id. A NULL remote_id is kept as null rather than
     * read as a number.
     */
    private static Location getLocation(SQLiteCursor cursor){
        Location location = new Location();
        location.setId(cursor.getInt(0));
        location.setName(cursor.getString(1));
        location.setDescription(cursor.getString(2));
        location.setEncodingType(ValueCode.valueOf(cursor.getInt(3)));
        location.setLocation(new LocationValue(new Point(SRS.EPSG4326,cursor.getDouble(4),cursor.getDouble(5))));
        location.setRemoteId(!cursor.isNull(6)?cursor.getInt(6):null);
        return location;
    }

    /**
     * Returns null when no thing has this id.
     */
    public static Thing getThing(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_THING,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getThing(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get thing.", e);
        }
    }

    public static List<Thing> getThingsForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_THINGS_FOR_SYNC,null)) {
            List<Thing> things = new ArrayList<>();
            while (cursor.moveToNext()) {
                things.add(getThing(cursor));
            }
            return things;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get things for sync.", e);
        }
    }

    /**
     * Column positions follow GET_THING and GET_THINGS_FOR_SYNC. The id goes through the Thing
     * constructor, and properties are passed on as the stored string.
     */
    private static Thing getThing(SQLiteCursor cursor){
        Thing thing = new Thing(cursor.getInt(0));
        thing.setName(cursor.getString(1));
        thing.setDescription(cursor.getString(2));
        thing.setProperties(cursor.getString(3));
        thing.setRemoteId(!cursor.isNull(4)?cursor.getInt(4):null);
        return thing;
    }

    /**
     * Returns null when no sensor has this id.
     */
    public static Sensor getSensor(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_SENSOR,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getSensor(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get sensor.", e);
        }
    }

    public static List<Sensor> getSensorsForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_SENSORS_FOR_SYNC,null)) {
            List<Sensor> sensors = new ArrayList<>();
            while (cursor.moveToNext()) {
                sensors.add(getSensor(cursor));
            }
            return sensors;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get sensors for sync.", e);
        }
    }

    /**
     * Column positions follow the sensor SELECTs. The stored code is turned back into a ValueCode,
     * and a NULL remote_id stays null.
     */
    private static Sensor getSensor(SQLiteCursor cursor){
        Sensor sensor = new Sensor(cursor.getInt(0));
        sensor.setName(cursor.getString(1));
        sensor.setDescription(cursor.getString(2));
        sensor.setEncodingType(ValueCode.valueOf(cursor.getInt(3)));
        sensor.setMetadata(cursor.getString(4));
        sensor.setRemoteId(!cursor.isNull(5)?cursor.getInt(5):null);
        return sensor;
    }

    /**
     * Returns null when no observed property has this id.
     */
    public static ObservedProperty getObservedProperty(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_OBSERVED_PROPERTY,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getObservedProperty(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get observed property.", e);
        }
    }

    public static List<ObservedProperty> getObservedPropertiesForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_OBSERVED_PROPERTIES_FOR_SYNC,null)) {
            List<ObservedProperty> properties = new ArrayList<>();
            while (cursor.moveToNext()) {
                properties.add(getObservedProperty(cursor));
            }
            return properties;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get observed properties for sync.", e);
        }
    }

    /**
     * Column 2 is the description column and column 3 the definition column.
     * insertObservedProperty binds definition into description and description into definition, so
     * these reads give each field back its original value.
     */
    private static ObservedProperty getObservedProperty(SQLiteCursor cursor){
        ObservedProperty property = new ObservedProperty(cursor.getInt(0));
        property.setName(cursor.getString(1));
        property.setDefinition(cursor.getString(2));
        property.setDescription(cursor.getString(3));
        property.setRemoteId(!cursor.isNull(4)?cursor.getInt(4):null);
        return property;
    }

    /**
     * Returns null when no feature of interest has this id.
     */
    public static FeatureOfInterest getFeatureOfInterest(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_FEATURE_OF_INTEREST,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getFeatureOfInterest(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get feature of interest.", e);
        }
    }

    public static List<FeatureOfInterest> getFeaturesOfInterestForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_FEATURE_OF_INTERESTS_FOR_SYNC,null)) {
            List<FeatureOfInterest> fois = new ArrayList<>();
            while (cursor.moveToNext()) {
                fois.add(getFeatureOfInterest(cursor));
            }
            return fois;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get features of interest for sync.", e);
        }
    }

    /**
     * Rebuilds the geometry as a single EPSG:4326 point from the stored centroid, so any non-point
     * shape comes back as its centroid.
     */
    private static FeatureOfInterest getFeatureOfInterest(SQLiteCursor cursor){
        FeatureOfInterest foi = new FeatureOfInterest();
        foi.setId(cursor.getInt(0));
        foi.setName(cursor.getString(1));
        foi.setDescription(cursor.getString(2));
        foi.setEncodingType(ValueCode.valueOf(cursor.getInt(3)));
        foi.setGeometry(new Point(SRS.EPSG4326,cursor.getDouble(4),cursor.getDouble(5)));
        foi.setRemoteId(!cursor.isNull(6)?cursor.getInt(6):null);
        return foi;
    }

    /**
     * Returns null when no observation has this id.
     */
    public static Observation getObservation(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_OBSERVATION,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getObservation(cursor);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get observation.", e);
        }
    }

    public static List<Observation> getObservationsForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_OBSERVATIONS_FOR_SYNC,null)) {
            List<Observation> obs = new ArrayList<>();
            while (cursor.moveToNext()) {
                obs.add(getObservation(cursor));
            }
            return obs;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get observations for sync.", e);
        }
    }

    /**
     * The linked datastream and feature of interest come back as objects that hold only an id.
     * This is enough for insertObservation, which reads only their ids.
     */
    private static Observation getObservation(SQLiteCursor cursor){
        Observation obs = new Observation(cursor.getInt(0));
        obs.setPhenomenonTime(cursor.getLong(1));
        obs.setResult(cursor.getString(2));
        obs.setResultTime(cursor.getLong(3));
        obs.setResultQuality(cursor.getString(4));
        obs.setValidTime(cursor.getInt(5));
        obs.setParameters(cursor.getString(6));
        obs.setDataStream(new DataStream(cursor.getInt(7)));
        obs.setFeatureOfInterest(new FeatureOfInterest(cursor.getInt(8)));
        return obs;
    }

    /**
     * Uses the short mapper, so the result carries only id, name, description and unit of
     * measurement; the linked thing, sensor and property are left unset.
     */
    public static DataStream getDataStream(SQLiteDatabase db, Integer id) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_DATASTREAM,new String[] {id + ""})) {
            if (cursor.moveToNext()) {
                return getDataStream(cursor,id);
            }
            return null;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get datastream.", e);
        }
    }

    public static List<DataStream> getDataStreamsForSync(SQLiteDatabase db) throws SensorThingsException {
        try (SQLiteCursor cursor = db.rawQuery(GET_DATASTREAMS_FOR_SYNC,null)) {
            List<DataStream> datastreams = new ArrayList<>();
            while (cursor.moveToNext()) {
                datastreams.add(getDataStream(cursor));
            }
            return datastreams;
        } catch (SQLException e) {
            throw new SensorThingsException("Unable to get datastreams for sync.", e);
        }
    }

    /**
     * Full mapper for the datastream SELECTs. The thing, sensor and observed property are id-only
     * objects, which is all insertDataStream needs during sync, and observedArea is set to null to
     * match what is stored.
     */
    private static DataStream getDataStream(SQLiteCursor cursor){
        DataStream stream = new DataStream(cursor.getInt(0));
        stream.setName(cursor.getString(1));
        stream.setDescription(cursor.getString(2));
        stream.setUnitOfMeasurement(cursor.getString(3));
        stream.setObservationType(ValueCode.valueOf(cursor.getInt(4)));
        stream.setObservedArea(null);
        stream.setPhenomenonTime(cursor.getInt(6));
        stream.setResultTime(cursor.getInt(7));
        stream.setThing(new Thing(cursor.getInt(8)));
        stream.setSensor(new Sensor(cursor.getInt(9)));
        stream.setObservedProperty(new ObservedProperty(cursor.getInt(10)));
        stream.setRemoteId(cursor.getInt(11));
        return stream;
    }

    /**
     * Partial mapper: takes the id from the caller and reads only name, description and unit, so
     * the other fields of the returned stream stay at their defaults.
     */
    private static DataStream getDataStream(SQLiteCursor cursor, Integer id){
        DataStream datastream = new DataStream(id);
        datastream.setName(cursor.getString(1));
        datastream.setDescription(cursor.getString(2));
        datastream.setUnitOfMeasurement(cursor.getString(3));
        return datastream;
    }

    /**
     * Pushes unsent rows to the client, parents before children: sensors, locations, things and
     * observed properties first, then datastreams, features of interest and finally observations,
     * which reference both. With a null client or while offline, nothing is sent.
     */
    public static void sync(SensorThingsClient client, SQLiteDatabase db) throws SensorThingsException {
        syncSensors(db, client);
        syncLocations(db, client);
        syncThings(db, client);
        syncObservedProperties(db, client);
        syncDataStreams(db, client);
        syncFeaturesOfInterest(db, client);
        syncObservations(db, client);
    }

    /**
     * Each sync helper loads the rows with a null remote_id and passes each to its insert method.
     * An exception stops the loop, and the remaining rows keep their null remote_id for the next
     * sync.
     */
    private static void syncObservations(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<Observation> observations = getObservationsForSync(db);
        for(Observation observation: observations){
            insertObservation(db, client, observation);
        }
    }

    /**
     * Replays unsent features of interest; they run before observations in sync, and observations
     * reference them.
     */
    private static void syncFeaturesOfInterest(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<FeatureOfInterest> fois = getFeaturesOfInterestForSync(db);
        for(FeatureOfInterest foi: fois){
            insertFeatureOfInterest(db, client, foi);
        }
    }

    /**
     * Replays unsent datastreams after their sensors, things and observed properties have been
     * sent.
     */
    private static void syncDataStreams(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<DataStream> dataStreams = getDataStreamsForSync(db);
        for(DataStream datastream: dataStreams){
            insertDataStream(db, client, datastream);
        }
    }

    /**
     * Replays unsent observed properties before the datastreams that reference them.
     */
    private static void syncObservedProperties(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<ObservedProperty> properties = getObservedPropertiesForSync(db);
        for(ObservedProperty property: properties){
            insertObservedProperty(db, client, property);
        }
    }

    /**
     * Replays unsent things after sensors and locations.
     */
    private static void syncThings(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<Thing> things = getThingsForSync(db);
        for(Thing thing: things){
            insertThing(db, client, thing);
        }
    }

    /**
     * Replays unsent locations, oldest id first.
     */
    private static void syncLocations(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<Location> locations = getLocationsForSync(db);
        for(Location location: locations){
            insertLocation(db, client, location);
        }
    }

    /**
     * Replays unsent sensors; sync runs this step first.
     */
    private static void syncSensors(SQLiteDatabase db, SensorThingsClient client) throws SensorThingsException {
        List<Sensor> sensors = getSensorsForSync(db);
        for(Sensor sensor: sensors){
            insertSensor(db, client, sensor);
        }
    }
}
