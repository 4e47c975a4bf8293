/*
 * Describes the instrument behind a datastream by name, description, encoding type and metadata,
 * and builds the JSON body posted to the Sensors entity set.
 */
package net.dorroria.ccps.ogc.sensorthings;

import org.json.JSONObject;

/**
 * The instrument behind a Datastream; metadata is described in its encoding type.
 */
public class Sensor extends AbstractSensorThing {
    private String name;
    private String description;
    private ValueCode encodingType;
    /**
     * Starts empty rather than null, so toJSON writes a metadata key even when none was set.
     * Passing null to setMetadata drops the key.
     */
    private String metadata = "";

    public Sensor() {
    }

    public Sensor(int id) {
        setId(id);
    }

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

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getPath() {
        return "Sensors";
    }

    @Override
    public String toJSON() {
        // The encoding type is written as its value string; a null type leaves the key out.
        return new JSONObject().put("name", name).put("description", description)
                .put("encodingType", encodingType != null ? encodingType.getValue() : null)
                .put("metadata", metadata).toString();
    }
}
