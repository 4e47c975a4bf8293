/*
 * Talks HTTP and JSON to a SensorThings-style REST service at a configurable base URL, in two
 * directions. Entities are written through a single POST helper that reads the new id back from
 * the response's Location header. Collections are read with GET, and each element of the JSON
 * "value" array is turned into the matching Thing, Location, DataStream or Observation object.
 * Every public call turns JSON, HTTP and I/O errors into a SensorThingsException that names the
 * URL involved. The only state shared between calls is the server URL and the credentials used in
 * the Basic authorization header on writes.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.vectortiles.GeoJSONObject;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.http.HttpHeader;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.FeatureOfInterest;
import net.dorroria.ccps.ogc.sensorthings.Location;
import net.dorroria.ccps.ogc.sensorthings.LocationValue;
import net.dorroria.ccps.ogc.sensorthings.Observation;
import net.dorroria.ccps.ogc.sensorthings.ObservedProperty;
import net.dorroria.ccps.ogc.sensorthings.Sensor;
import net.dorroria.ccps.ogc.sensorthings.SensorThing;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.ValueCode;
import net.dorroria.ccps.util.Base64Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorThingsClient {
    /**
     * Base URL that every entity path and query string is appended to, so it should not end with a
     * slash. getThings also checks it to choose whether to send a spatial filter.
     */
    private String serverUrl;
    /**
     * Used with password only by getStandardHeaders, which means only the POST requests carry
     * credentials.
     */
    private String username = "admin";
    private String password = "admin";

    public SensorThingsClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Each add method follows the same pattern: delegate to addSensorThing and turn a null id into
     * an exception. Because the catch below takes any Exception, that inner exception reaches the
     * caller wrapped as the cause of a second SensorThingsException.
     */
    public int addObservedProperty(ObservedProperty property) throws SensorThingsException {
        try {
            Integer id = addSensorThing(property);
            if (id == null) {
                throw new SensorThingsException("Unable to add property to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add property to remote service : " + serverUrl, e);
        }
    }

    public int addFeatureOfInterest(FeatureOfInterest foi) throws SensorThingsException {
        try {
            Integer id = addSensorThing(foi);
            if (id == null) {
                throw new SensorThingsException("Unable to add foi to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add foi to remote service : " + serverUrl, e);
        }
    }

    public int addDataStream(DataStream datastream) throws SensorThingsException {
        try {
            Integer id = addSensorThing(datastream);
            if (id == null) {
                throw new SensorThingsException("Unable to add datastream to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add datastream to remote service : " + serverUrl, e);
        }
    }

    public int addObservation(Observation observation) throws SensorThingsException {
        try {
            Integer id = addSensorThing(observation);
            if (id == null) {
                throw new SensorThingsException("Unable to add datastream to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add datastream to remote service : " + serverUrl, e);
        }
    }

    /**
     * Sends the entity's JSON to its collection and returns the id the server assigned, or null if
     * the response, its headers or its Location header are missing.
     */
    private Integer addSensorThing(SensorThing sensorThing) throws UnsupportedEncodingException, HttpClientException, IOException {
        // An entity that already carries a remote id is addressed directly. For example, path
        // "Things" with remote id 7 posts to serverUrl + "/Things(7)", while a new entity posts to
        // serverUrl + "/Things". Both cases use POST.
        boolean isUpdate = sensorThing.getRemoteId() != null;
        HttpContent response = HttpClient.doPost(serverUrl + "/" + sensorThing.getPath() + (isUpdate ? "(" + sensorThing.getRemoteId() + ")" : ""), sensorThing.toJSON(), getStandardHeaders());
        // The status code is never checked. Success is judged only by a parseable id in the
        // Location header.
        if (response != null) {
            if (response.getHeaders() != null) {
                HttpHeader locationHeader = getLocationHeader(response.getHeaders());
                if (locationHeader != null) {
                    Integer id = getIdFromLocationUrl(locationHeader.getValue());
                    if (id != null) {
                        return id;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The match ignores case and looks anywhere in the URL, so any server URL containing
     * "sensorhub" counts.
     */
    private boolean isSensorHubService() {
        return serverUrl.toUpperCase().contains("SENSORHUB");
    }

    public Map<Integer, Thing> getThings(int top, String expand, Geometry filterGeom) throws SensorThingsException {
        Map<Integer, Thing> things = new HashMap<>();
        try {
            String filter = null;
            // The geometry filter is dropped silently for SensorHub URLs, so those calls return
            // unfiltered results.
            if ((filterGeom != null) && !isSensorHubService()) {
                WKTEncoder encoder = new WKTEncoder(filterGeom);
                // Builds a filter that keeps Things whose Locations intersect the given geometry,
                // which is written as WKT inside a geography literal.
                filter = "st_intersects(Locations/location, geography'" + encoder.asWKT() + "')";
            }

            // Both parameters are URL-encoded as UTF-8. For example, top=100 with expand
            // "Locations" and no geometry gives "/Things?$top=100&$expand=Locations".
            HttpContent httpResponse = HttpClient.doGet(serverUrl + "/Things?$top=" + top + (expand == null ? "" : "&$expand=" + URLEncoder.encode(expand, "UTF-8")) + (filter == null ? "" : "&$filter=" + URLEncoder.encode(filter, "UTF-8")));
            if (httpResponse == null) {
                throw new SensorThingsException("Unable to retrieve things for : " + serverUrl);
            }
            int statusCode = httpResponse.getStatusCode();
            // Any status from 200 to 299 is accepted. Anything else, and a null response, is
            // reported with the same message.
            if ((statusCode >= 200) && (statusCode <= 299)) {
                JSONObject response = new JSONObject(httpResponse.getContent().toString());
                response.optInt("@iot.count", -1);
                response.optString("@iot.nextLink", null);
                JSONArray thingsArray = response.optJSONArray("value");
                if (thingsArray != null) {
                    for (int i = 0; i < thingsArray.length(); i++) {
                        JSONObject thing = thingsArray.getJSONObject(i);
                        // getInt throws JSONException when an element has no @iot.id, and that
                        // aborts the whole call.
                        Integer id = thing.getInt("@iot.id");
                        // If two elements share an id, the later one replaces the earlier one in
                        // the map.
                        things.put(id, getThing(id, thing));
                    }
                }

                return things;
            } else {
                throw new SensorThingsException("Unable to retrieve things for : " + serverUrl);
            }

        } catch (JSONException | HttpClientException | IOException e) {
            throw new SensorThingsException("Unable to retrieve things for : " + serverUrl, e);
        }

    }

    /**
     * Follows a Locations navigation link and returns only the first element of its value array.
     */
    public Location getLatestLocation(String locationsLink) throws SensorThingsException {
        try {
            HttpContent httpResponse = HttpClient.doGet(locationsLink);
            if (httpResponse == null) {
                throw new SensorThingsException("Unable to retrieve locations for : " + locationsLink);
            }
            int statusCode = httpResponse.getStatusCode();
            if ((statusCode >= 200) && (statusCode <= 299)) {
                JSONObject response = new JSONObject(httpResponse.getContent().toString());
                response.optInt("@iot.count", -1);
                response.optString("@iot.nextLink", null);
                JSONArray valueArray = response.optJSONArray("value");
                if (valueArray != null) {
                    // An empty array, a missing array or a non-2xx status does not return here and
                    // falls through to the exception after the try block.
                    if (valueArray.length() > 0) {
                        JSONObject location = valueArray.getJSONObject(0);
                        Integer id = location.getInt("@iot.id");
                        return getLocation(id, location);
                    }
                }
            }
        } catch (JSONException | HttpClientException | IOException e) {
            // The SensorThingsException thrown inside the try block is not in this catch list, so
            // it propagates unwrapped.
            throw new SensorThingsException("Unable to retrieve locations for : " + locationsLink, e);
        }

        throw new SensorThingsException("Unable to retrieve locations for : " + locationsLink);
    }

    public Map<Integer, Location> getLocations(int top) throws SensorThingsException {
        Map<Integer, Location> things = new HashMap<>();
        try {
            HttpContent httpResponse = HttpClient.doGet(serverUrl + "/Locations?$top=" + top);
            if (httpResponse == null) {
                throw new SensorThingsException("Unable to retrieve things for : " + serverUrl);
            }
            int statusCode = httpResponse.getStatusCode();
            if ((statusCode >= 200) && (statusCode <= 299)) {
                JSONObject response = new JSONObject(httpResponse.getContent().toString());
                response.optInt("@iot.count", -1);
                response.optString("@iot.nextLink", null);
                JSONArray locationsArray = response.optJSONArray("value");
                if (locationsArray != null) {
                    for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject location = locationsArray.getJSONObject(i);
                        Integer id = location.getInt("@iot.id");
                        things.put(id, getLocation(id, location));
                    }
                }

                return things;
            } else {
                throw new SensorThingsException("Unable to retrieve things for : " + serverUrl);
            }

        } catch (JSONException | HttpClientException | IOException e) {
            throw new SensorThingsException("Unable to retrieve things for : " + serverUrl, e);
        }
    }

    /**
     * Fills a Thing from one JSON element. Missing string fields become empty strings because
     * optString defaults to "".
     */
    private Thing getThing(Integer id, JSONObject obj) {
        Thing thing = new Thing(this);
        thing.setThingId(id);
        thing.setDescription(obj.optString("description"));
        thing.setName(obj.optString("name"));
        thing.setProperties(obj.optJSONObject("properties"));
        thing.setDataStreamLink(obj.optString("Datastreams@iot.navigationLink"));
        thing.setHistoricalLocationsLink(obj.optString("HistoricalLocations@iot.navigationLink"));
        thing.setLocationsLink(obj.optString("Locations@iot.navigationLink"));
        // Locations are present only when the request expanded them.
        if (obj.has("Locations")) {
            List<Location> locations = new ArrayList<>();
            JSONArray locationsArray = obj.getJSONArray("Locations");
            for (int i = 0; i < locationsArray.length(); i++) {
                JSONObject locationObj = locationsArray.getJSONObject(i);
                Location location = getLocation(locationObj.getInt("@iot.id"), locationObj);
                // The first expanded Location is treated as the latest one, which relies on the
                // order the server returns.
                if (i == 0) {
                    thing.setLatestLocation(location);
                }
                locations.add(location);
            }
            thing.setLocations(locations);
        }
        return thing;
    }

    /**
     * Converts one Location element. Its geometry is always read in EPSG:4326.
     */
    private Location getLocation(Integer id, JSONObject obj) {
        Location location = new Location();
        location.setId(id);
        location.setDescription(obj.optString("description"));
        location.setName(obj.optString("name"));
        location.setEncodingTypeString(obj.optString("encodingType"));
        // getJSONObject throws JSONException when "location" is absent, so such a location fails
        // the whole listing.
        JSONObject locationObj = obj.getJSONObject("location");
        // A "location" value with a "geometry" member is read as a GeoJSON feature. Otherwise the
        // object itself is parsed as a bare geometry.
        if (locationObj.has("geometry")) {
            GeoPackageVectorTileFeature feature = GeoJSONObject.getFeature(true, "sensor", null, locationObj, SRS.EPSG4326);
            location.setLocation(new LocationValue(feature.getGeometry()));
        } else {
            location.setLocation(new LocationValue(GeoJSONObject.getJSONGeometry(SRS.EPSG4326, locationObj)));
        }
        return location;
    }

    private DataStream getDataStream(Integer id, JSONObject obj) {
        // The name is required: getString throws when it is missing, unlike the optional fields
        // below.
        DataStream dataStream = new DataStream(obj.getString("name"));
        dataStream.setId(id);
        dataStream.setDescription(obj.optString("description"));
        // An absent observationType reaches valueCodeOf as an empty string.
        dataStream.setObservationType(ValueCode.valueCodeOf(obj.optString("observationType")));
        dataStream.setUnitOfMeasurement(obj.optJSONObject("unitOfMeasurement"));
        dataStream.setObservationsLink(obj.optString("Observations@iot.navigationLink"));
        return dataStream;
    }

    private Observation getObservation(Integer id, JSONObject obj) {
        Observation observation = new Observation();
        observation.setId(id);
        observation.setPhenomenonTimeString(obj.optString("phenomenonTime"));
        observation.setResultTimeString(obj.optString("resultTime"));
        // optString turns a numeric or boolean result into its string form, so results are always
        // compared and stored as text.
        observation.setResult(obj.optString("result"));
        return observation;
    }

    public Map<Integer, DataStream> getDataStreams(String dataStreamLink) throws SensorThingsException {
        try {
            HttpContent response = HttpClient.doGet(dataStreamLink);
            if (response == null) {
                throw new SensorThingsException("Unable to retrieve data-streams for : " + dataStreamLink);
            }
            int statusCode = response.getStatusCode();
            // Unlike getThings, a non-2xx status is rejected before any parsing.
            if ((statusCode < 200) || (statusCode > 299)) {
                throw new SensorThingsException("Unable to retrieve data-streams for : " + dataStreamLink);
            }

            Map<Integer, DataStream> dataStreams = new HashMap<>();
            JSONObject obj = new JSONObject(response.getContent().toString());
            JSONArray value = obj.optJSONArray("value");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    JSONObject dataStream = value.getJSONObject(i);
                    Integer id = dataStream.getInt("@iot.id");
                    dataStreams.put(id, getDataStream(id, dataStream));
                }
            }
            return dataStreams;

        } catch (JSONException | HttpClientException | IOException e) {
            throw new SensorThingsException("Unable to retrieve data-streams for : " + dataStreamLink, e);
        }
    }

    /**
     * Returns one latest observation per data stream of the thing, keyed by stream name, so
     * streams with the same name overwrite each other.
     */
    public Map<String, Observation> getLatestObservations(Thing thing) throws SensorThingsException {
        try {
            Map<String, Observation> latestObservations = new HashMap<>();
            for (Map.Entry<Integer, DataStream> entry : thing.getDataStreams().entrySet()) {
                DataStream stream = entry.getValue();
                if (stream.getObservationsLink() != null) {
                    // Makes one GET request per stream. getLatestObservation throws when any
                    // stream has no observation, which aborts the whole map.
                    latestObservations.put(stream.getName(), getLatestObservation(stream.getObservationsLink()));
                }
            }
            return latestObservations;
        } catch (JSONException e) {
            throw new SensorThingsException("Unable to retrieve latest observations for : " + thing.getDataStreamLink(), e);
        }
    }

    /**
     * Returns the first observation behind the link. Any non-2xx status or empty list ends in the
     * exception after the try block.
     */
    public Observation getLatestObservation(String observationsLink) throws SensorThingsException {
        try {
            // The query is appended with "?", which expects a link without query parameters and
            // limits the response to a single entry.
            HttpContent response = HttpClient.doGet(observationsLink + "?$top=1");
            if (response == null) {
                throw new SensorThingsException("Unable to retrieve latest observation for : " + observationsLink);
            }
            int statusCode = response.getStatusCode();
            if ((statusCode >= 200) && (statusCode <= 299)) {
                JSONObject obj = new JSONObject(response.getContent().toString());
                JSONArray value = obj.optJSONArray("value");
                if (value != null) {
                    if (value.length() > 0) {
                        JSONObject observation = value.getJSONObject(0);
                        Integer id = observation.getInt("@iot.id");
                        return getObservation(id, observation);
                    }
                }
            }
        } catch (JSONException | HttpClientException | IOException e) {
            throw new SensorThingsException("Unable to retrieve latest observation for : " + observationsLink, e);
        }
        throw new SensorThingsException("Unable to retrieve latest observation for : " + observationsLink);
    }


    /**
     * Reads the service root document and maps each entry's name to its url. getString makes both
     * fields required.
     */
    public Map<String, String> getServiceDefinition() throws SensorThingsException {
        try {
            HttpContent response = HttpClient.doGet(serverUrl);
            if (response == null) {
                throw new SensorThingsException("Unable to retrieve service definition for : " + serverUrl);
            }
            int statusCode = response.getStatusCode();
            if ((statusCode < 200) || (statusCode > 299)) {
                throw new SensorThingsException("Unable to retrieve service definition for : " + serverUrl);
            }

            Map<String, String> definitions = new HashMap<>();
            JSONObject obj = new JSONObject(response.getContent().toString());
            JSONArray value = obj.optJSONArray("value");
            if (value != null) {
                for (int i = 0; i < value.length(); i++) {
                    JSONObject definition = value.getJSONObject(i);
                    definitions.put(definition.getString("name"), definition.getString("url"));
                }
            }
            return definitions;
        } catch (JSONException | HttpClientException | IOException e) {
            throw new SensorThingsException("Unable to retrieve service definition for : " + serverUrl, e);
        }

    }

    public int addThing(Thing thing) throws SensorThingsException {
        try {
            Integer id = addSensorThing(thing);
            if (id == null) {
                throw new SensorThingsException("Unable to add thing to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add thing to remote service : " + serverUrl, e);
        }
    }

    public int addLocation(Location location) throws SensorThingsException {
        try {
            Integer id = addSensorThing(location);
            if (id == null) {
                throw new SensorThingsException("Unable to add location to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add location to remote service : " + serverUrl, e);
        }
    }

    public int addSensor(Sensor sensor) throws SensorThingsException {
        try {
            Integer id = addSensorThing(sensor);
            if (id == null) {
                throw new SensorThingsException("Unable to add sensor to remote service : " + serverUrl);
            }
            return id.intValue();
        } catch (Exception e) {
            throw new SensorThingsException("Unable to add sensor to remote service : " + serverUrl, e);
        }
    }


    /**
     * Takes the id from the last path segment of a Location URL. For example,
     * ".../v1.0/Things(42)" splits to "Things(42)", the text between the parentheses is "42", and
     * the result is 42.
     */
    private Integer getIdFromLocationUrl(String value) {
        if (value != null) {
            String[] pieces = value.split("/");
            String idPiece = pieces[pieces.length - 1];
            // If ")" is absent, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. If the text between the parentheses is not an
            // integer, NumberFormatException is thrown instead.
            return Integer.valueOf(idPiece.substring(idPiece.indexOf("(") + 1, idPiece.indexOf(")")));
        }
        return null;
    }

    /**
     * Header names are compared ignoring case. The first match wins, and the array must not be
     * null.
     */
    private HttpHeader getLocationHeader(HttpHeader[] headers) {
        for (HttpHeader header : headers) {
            if (header.getName().equalsIgnoreCase("location")) {
                return header;
            }
        }
        return null;
    }

    /**
     * Builds a fresh header map for each POST: a JSON content type plus HTTP Basic authorization.
     */
    private Map<String, String> getStandardHeaders() throws UnsupportedEncodingException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", MimeType.json.getContentType());
        final String userNamePasswordStr = username + ":" + password;
        // The "username:password" pair is encoded as UTF-8 bytes and then Base64, as Basic
        // authentication requires.
        String encodedCredentials = Base64Utils.encodeToString(userNamePasswordStr.getBytes("UTF-8"));
        headers.put("Authorization", "Basic " + encodedCredentials);
        return headers;
    }
}
