/*
 * Holds the descriptive record of one collection, read from a JSON object or built from just an id
 * and links. The JSON constructor hands the object to the overridable parse method. parse fills
 * the scalar fields directly, delegates nested parts to Extent, Link and StyleSet, and uses two
 * private array helpers for links and CRS lists. A subclass that overrides parse runs during this
 * class's constructor, so it must call super.parse to keep these fields filled. Every field also
 * has a public setter, so any parsed value can later be replaced.
 */
package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.openapi.ogc.style.StyleSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a common set of capabilities available for collections.
 */
public class CollectionInfo {

    /**
     * Filled from "id", falling back to "name"; see parse for what an absent name leaves here.
     */
    private String id;
    private String title;
    private String description;
    private List<Link> links;
    private Extent extent;
    private List<String> crs;
    private String attribution;
    /**
     * Read with optDouble, so a missing key leaves NaN here rather than null, unlike the min and
     * max denominators below.
     */
    private Double scaleDenominator;
    private Double minScaleDenominator;
    private Double maxScaleDenominator;
    private String itemType;
    /**
     * Either a one-element list built from "styleSet" or one entry per element of "styles"; null
     * when neither key is present.
     */
    private List<StyleSet> styleSets;
    private String defaultStyle;



    /**
     * Builds a minimal record: every field other than id and links stays null, because parse is
     * not called.
     */
    public CollectionInfo(String id, List<Link> links) {
        this.id = id;
        this.links = links;
    }

    /**
     * Parse the provided JSON as information about this collection.
     */
    public CollectionInfo(JSONObject collectionInfo) {
        parse(collectionInfo);
    }

    /**
     * Parse for information about a specific collection. It is useful to have this
     * in this separate method so it can be overridden by sub-classes.
     */
    protected void parse(JSONObject collectionInfo) {
        // A null object leaves every field untouched, so an instance built from null JSON has all
        // fields null.
        if (collectionInfo != null) {
            id = collectionInfo.optString("id", null);
            title = collectionInfo.optString("title", null);
            description = collectionInfo.optString("description", null);
            attribution = collectionInfo.optString("attribution", null);
            scaleDenominator = collectionInfo.optDouble("scaleDenominator");
            // The has() guards keep absent min and max denominators as null. A present value that
            // is not a number becomes NaN through optDouble.
            minScaleDenominator = collectionInfo.has("minScaleDenominator") ? collectionInfo.optDouble("minScaleDenominator") : null;
            maxScaleDenominator = collectionInfo.has("maxScaleDenominator") ? collectionInfo.optDouble("maxScaleDenominator") : null;
            // The fallback runs only when "id" is absent or JSON null. optString without a default
            // returns an empty string, so with neither key present the id becomes empty, not null.
            if(id == null) {
                id = collectionInfo.optString("name");
            }
            // Extent is only built when the key exists, and it reads the object directly, so
            // "extent" must be a JSON object.
            if (collectionInfo.has("extent")) {
                extent = new Extent(collectionInfo.optJSONObject("extent"));
            }

            // The private JSONArray overloads below replace the lists only when the arrays exist,
            // so absent "links" or "crs" leave those fields null.
            setLinks(collectionInfo.optJSONArray("links"));
            setCrss(collectionInfo.optJSONArray("crs"));
            setItemType(JSONConverter.getStringOrNull(collectionInfo, "itemType"));
            // Unlike the other strings, an absent defaultStyle becomes an empty string, since
            // optString is called without a default.
            defaultStyle = collectionInfo.optString("defaultStyle");
            if (collectionInfo.has("styleSet")) {
                styleSets = new ArrayList<>();
                StyleSet styleSet = new StyleSet(collectionInfo.optJSONObject("styleSet"));
                styleSets.add(styleSet);
            }
            // Checked after "styleSet" and assigned a fresh list, so when both keys are present
            // the "styles" array wins and the single style set is discarded. getJSONArray throws
            // if "styles" is not an array.
            if (collectionInfo.has("styles")) {
                styleSets = new ArrayList<>();
                JSONArray styles = collectionInfo.getJSONArray("styles");
                for(int i=0; i<styles.length(); i++) {
                    styleSets.add(new StyleSet(styles.getJSONObject(i)));
                }

            }


        }
    }

    /**
     * Keeps array order. Every element must be a JSON object, because the Link constructor reads
     * it directly.
     */
    private void setLinks(JSONArray linksArray) {
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.optJSONObject(i)));
            }
        }
    }

    /**
     * Each element must be a string: getString throws a JSONException otherwise, which aborts the
     * whole parse.
     */
    private void setCrss(JSONArray crsArray) {
        if (crsArray != null) {
            crs = new ArrayList<>();
            for (int i = 0; i < crsArray.length(); i++) {
                crs.add(crsArray.getString(i));
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public List<String> getCrs() {
        return crs;
    }

    public void setCrs(List<String> crs) {
        this.crs = crs;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public Double getScaleDenominator() {
        return scaleDenominator;
    }

    public void setScaleDenominator(Double scaleDenominator) {
        this.scaleDenominator = scaleDenominator;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Double getMinScaleDenominator() {
        return minScaleDenominator;
    }

    public void setMinScaleDenominator(Double minScaleDenominator) {
        this.minScaleDenominator = minScaleDenominator;
    }

    public Double getMaxScaleDenominator() {
        return maxScaleDenominator;
    }

    public void setMaxScaleDenominator(Double maxScaleDenominator) {
        this.maxScaleDenominator = maxScaleDenominator;
    }

    public List<StyleSet> getStyleSets() {
        return styleSets;
    }

    public void setStyleSes(List<StyleSet> styleSets) {
        this.styleSets = styleSets;
    }

    public String getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(String defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

}
