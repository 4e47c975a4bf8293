/*
 * Models one layer entry of style metadata: an id, a description, a type, an optional attribute
 * list and an optional sample-data link. It is filled either from an id alone or by parse from a
 * JSON object. toJSON writes the same keys back, converting the nested Queryable and Link objects
 * through their own toJSON.
 */
package net.dorroria.ccps.openapi.ogc.style;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.common.Queryable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StyleLayer {

    private String id;
    private String description;
    private String type;
    private List<Queryable> attributes;
    private Link sampleData;

    public StyleLayer(String id) {
        this.id = id;
    }

    public StyleLayer(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * A null object leaves every field null. optString turns a missing key into an empty string,
     * so the parsed id, description and type are never null. attributes and sampleData stay null
     * when their keys are absent. An attribute entry that is not an object makes getJSONObject
     * throw a JSONException.
     */
    private void parse(JSONObject styleJSON) {
        if (styleJSON != null) {
            this.id = styleJSON.optString("id");
            this.description = styleJSON.optString("description");
            this.type = styleJSON.optString("type");
            JSONArray attributesArray = styleJSON.optJSONArray("attributes");
            if (attributesArray != null) {
                // The list is created only when the array exists, so null means there was no
                // attributes key and an empty list means an empty array.
                attributes = new ArrayList<>();
                for (int i = 0; i < attributesArray.length(); i++) {
                    attributes.add(new Queryable(attributesArray.getJSONObject(i)));
                }
            }
            JSONObject linkJSON = styleJSON.optJSONObject("sampleData");
            if (linkJSON != null) {
                sampleData = new Link(linkJSON);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this layer.
     */
    public List<Queryable> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Queryable> attributes) {
        this.attributes = attributes;
    }

    public Link getSampleData() {
        return sampleData;
    }

    public void setSampleData(Link sampleData) {
        this.sampleData = sampleData;
    }

    /**
     * With org.json, put with a null value removes the key, so a layer made from an id alone
     * serializes with only an id; attributes and sampleData are left out when null.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("description", description);
        json.put("type", type);
        if (attributes != null) {
            JSONArray attributesArray = new JSONArray();
            for (Queryable attribute : attributes) {
                attributesArray.put(attribute.toJSON());
            }
            json.put("attributes", attributesArray);
        }
        if (sampleData != null) {
            json.put("sampleData", sampleData.toJSON());
        }
        return json;
    }
}
