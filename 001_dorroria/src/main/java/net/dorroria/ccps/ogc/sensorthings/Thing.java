/*
 * Represents a Thing both as a map feature and as a SensorThings entity. Setting the latest
 * location wraps its geometry in a BufferedGeometry, which supplies the feature's geometry and
 * decides whether the Thing is drawn. Datastreams are loaded lazily from dataStreamLink through
 * the client when the latest observations are asked for. toJSON posts the name, description and
 * properties, plus links to those locations that have already been pushed.
 */
package net.dorroria.ccps.ogc.sensorthings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsClient;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A SensorThings Thing. It is a map feature drawn at its latest location, titled by its name.
 * thingId is its id where it was read from: the @iot.id of a service, or the local (SQLite) id.
 */
public class Thing extends GeoPackageFeature implements SensorThing {
    private Integer remoteId;
    private Integer thingId;
    private String name;
    private String thingDescription;
    private JSONObject properties;
    private String dataStreamLink;
    private String historicalLocationsLink;
    private String locationsLink;
    private Location latestLocation;
    private BufferedGeometry latestGeometry;
    private List<Location> locations;
    private Map<Integer, DataStream> dataStreams;
    /**
     * Set only by the client constructor, and needed by getLatestObservations.
     */
    private SensorThingsClient client;

    public Thing() {
        // The base gets null for its first argument and an empty map. The geometry comes instead
        // from latestGeometry, through the overrides below.
        super(null, new LinkedHashMap<String, GeoPackageFeatureData>());
    }

    public Thing(int id) {
        this();
        thingId = id;
    }

    public Thing(SensorThingsClient client) {
        this();
        this.client = client;
    }

    @Override
    public String getId() {
        // Null until thingId is set, for example by the int constructor; Thing(5) gives "5".
        return thingId != null ? thingId.toString() : null;
    }

    @Override
    public Integer getRemoteId() {
        return remoteId;
    }

    @Override
    public void setRemoteId(Integer remoteId) {
        this.remoteId = remoteId;
    }

    @ScriptCallable
    public Integer getThingId() {
        return thingId;
    }

    public void setThingId(Integer thingId) {
        this.thingId = thingId;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @ScriptCallable
    public String getDescription() {
        // Backed by thingDescription, which toJSON writes under "description".
        return thingDescription;
    }

    @Override
    public void setDescription(String description) {
        this.thingDescription = description;
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        // The map title is the name, so an unnamed Thing has a null title.
        return name;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public void setProperties(String properties) {
        // Parses the text at once, so malformed JSON throws here rather than in toJSON.
        this.properties = properties != null ? new JSONObject(properties) : null;
    }

    @ScriptCallable
    public String getPropertiesString() {
        // Serializes the stored object on each call; gives null when none is set.
        return properties != null ? properties.toString() : null;
    }

    public String getDataStreamLink() {
        return dataStreamLink;
    }

    public void setDataStreamLink(String dataStreamLink) {
        this.dataStreamLink = dataStreamLink;
    }

    public void setHistoricalLocationsLink(String historicalLocationsLink) {
        this.historicalLocationsLink = historicalLocationsLink;
    }

    public String getLocationsLink() {
        return locationsLink;
    }

    public void setLocationsLink(String locationsLink) {
        this.locationsLink = locationsLink;
    }

    public Location getLatestLocation() {
        return latestLocation;
    }

    public void setLatestLocation(Location latestLocation) {
        this.latestLocation = latestLocation;
        // Either the Location or its LocationValue may be null, and both cases lead to no
        // geometry.
        Geometry geometry = latestLocation != null && latestLocation.getLocation() != null
                ? latestLocation.getLocation().getGeometry() : null;
        // The geometry is buffered once here. Replacing the Location's value later is not seen
        // until this setter runs again. A null here makes isDisplayable false and getGeometry
        // null.
        latestGeometry = geometry != null ? new BufferedGeometry(geometry) : null;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public Map<Integer, DataStream> getDataStreams() {
        return dataStreams;
    }

    public void setDataStreams(Map<Integer, DataStream> dataStreams) {
        this.dataStreams = dataStreams;
    }

    /**
     * The latest observation of each datastream, keyed by datastream name, from the service this
     * Thing was listed by.
     */
    @ScriptCallable
    public Map<String, Observation> getLatestObservations() throws SensorThingsException {
        // Datastreams are fetched on first use, and only when a link was read and no map was set;
        // a map set explicitly, even an empty one, is kept. Both calls go through client, which
        // only the client constructor sets.
        if (dataStreams == null && dataStreamLink != null) {
            dataStreams = client.getDataStreams(dataStreamLink);
        }
        // The fetch above runs before this call, so the map is already filled when this Thing is
        // passed to the client.
        return client.getLatestObservations(this);
    }

    public void setStyle(Style style) {
        // Writes the inherited style field, which getStyle returns directly; getFallbackStyle
        // gives null.
        this.style = style;
    }

    @Override
    @ScriptCallable
    public Style getStyle() {
        return style;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return latestGeometry;
    }

    @Override
    @ScriptCallable
    public Geometry getGeometry() {
        return latestGeometry != null ? latestGeometry.getGeometry() : null;
    }

    @Override
    public boolean isDisplayable() {
        // Only a Thing whose latest location carried a geometry is displayable.
        return latestGeometry != null;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean showGlows() {
        return false;
    }

    @Override
    @ScriptCallable
    public boolean has3DRepresentation() {
        return false;
    }

    @Override
    public String getPath() {
        return "Things";
    }

    @Override
    public String toJSON() {
        // Only locations that have a remote id are linked; unpushed ones are skipped, and if none
        // remain the Locations key is left out.
        JSONArray locationLinks = new JSONArray();
        if (locations != null) {
            for (Location location : locations) {
                JSONObject link = SensorThing.link(location);
                if (link != null) {
                    locationLinks.put(link);
                }
            }
        }
        // Properties go in as the stored JSONObject, and null drops the key as with the other
        // fields.
        return new JSONObject().put("name", name).put("description", thingDescription).put("properties", properties)
                .put("Locations", locationLinks.isEmpty() ? null : locationLinks).toString();
    }
}
