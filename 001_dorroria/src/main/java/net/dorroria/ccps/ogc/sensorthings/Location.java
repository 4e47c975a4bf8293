/*
 * Describes where a Thing is: a name, a description, an encoding type and a geometry wrapped in a
 * LocationValue. It builds the JSON body posted to the Locations entity set. The encoding type may
 * be set as a ValueCode or from the media-type string the server returns.
 */
package net.dorroria.ccps.ogc.sensorthings;

import org.json.JSONObject;

/**
 * Where a Thing is; the location is a GeoJSON geometry.
 */
public class Location extends AbstractSensorThing {
    private String name;
    private String description;
    private ValueCode encodingType;
    /**
     * Either this wrapper or the geometry inside it may be null.
     */
    private LocationValue location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ValueCode getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(ValueCode encodingType) {
        this.encodingType = encodingType;
    }

    /**
     * Takes the media type as the server gives it, e.g. "application/vnd.geo+json"; unknown types
     * give null.
     */
    public void setEncodingTypeString(String encodingType) {
        this.encodingType = ValueCode.valueCodeOf(encodingType);
    }

    public LocationValue getLocation() {
        return location;
    }

    public void setLocation(LocationValue location) {
        this.location = location;
    }

    @Override
    public String getPath() {
        return "Locations";
    }

    @Override
    public String toJSON() {
        // The geometry is written only when both the LocationValue and its geometry are set.
        // Otherwise, as with the other null fields, JSONObject.put drops the key instead of
        // writing null.
        return new JSONObject().put("name", name).put("description", description)
                .put("encodingType", encodingType != null ? encodingType.getValue() : null)
                .put("location", location != null && location.getGeometry() != null ? location.getGeometry().asJSON() : null)
                .toString();
    }
}
