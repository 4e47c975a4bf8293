/*
 * Holds the name, description, encoding type and geometry of the feature an observation is about,
 * and turns them into the JSON body posted to the FeaturesOfInterest entity set. The id
 * constructor sets only the id, through the inherited setter.
 */
package net.dorroria.ccps.ogc.sensorthings;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

import org.json.JSONObject;

/**
 * The feature an Observation is about; its geometry is posted as GeoJSON.
 */
public class FeatureOfInterest extends AbstractSensorThing {
    private String name;
    private String description;
    private ValueCode encodingType;
    private Geometry geometry;

    public FeatureOfInterest() {
    }

    public FeatureOfInterest(int id) {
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

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public String getPath() {
        return "FeaturesOfInterest";
    }

    @Override
    public String toJSON() {
        // Unset fields are left out of the body, because JSONObject.put removes a key when given
        // null. The geometry goes under "feature" as the GeoJSON object from asJSON, and the
        // encoding type as its value string.
        return new JSONObject().put("name", name).put("description", description)
                .put("encodingType", encodingType != null ? encodingType.getValue() : null)
                .put("feature", geometry != null ? geometry.asJSON() : null).toString();
    }
}
