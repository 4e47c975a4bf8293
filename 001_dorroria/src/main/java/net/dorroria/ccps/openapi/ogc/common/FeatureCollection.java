/*
 * Parses the text of a GeoJSON feature collection, turning each entry of features into a Feature
 * and each entry of links into a Link.
 */
package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GeoJSON feature collection as returned by GET /collections/{collectionId}/items.
 */
public class FeatureCollection {

    /**
     * Starts empty, so a collection without features gives an empty list rather than null.
     */
    private List<Feature> features = new ArrayList<>();
    /**
     * Null when the JSON has no links array.
     */
    private List<Link> links;

    public FeatureCollection(String featureCollectionJSON) {
        parse(new JSONObject(featureCollectionJSON));
    }

    private void parse(JSONObject featureCollectionJSON) {
        JSONArray featuresArray = featureCollectionJSON.optJSONArray("features");
        if (featuresArray != null) {
            for (int i = 0; i < featuresArray.length(); i++) {
                // getJSONObject throws if an entry is not an object, so one bad entry fails the
                // whole parse.
                features.add(new Feature(featuresArray.getJSONObject(i)));
            }
        }
        JSONArray linksArray = featureCollectionJSON.optJSONArray("links");
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.getJSONObject(i)));
            }
        }
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Link> getLinks() {
        return links;
    }
}
