/*
 * Holds the metadata of one context document along with its resources, authors, metadata links and
 * keywords. The fields are filled through setters, for example by
 * OWSContextGeoJSONParser.parseContext, and scripts read them back through the @ScriptCallable
 * getters. Several getters derive a value instead of returning a field: getAuthor falls back to
 * the first entry of the authors list, getContextResourcesByDrawingOrder returns a reversed copy
 * of the resource list, and getSingleResource returns the first resource. The single-resource flag
 * records that the document was one feature rather than a FeatureCollection; in that case the
 * parser adds that feature as the only resource.
 */
package net.dorroria.ccps.geopackage.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Class to hold an OWS Context
 */
public class GeoPackageContext implements CCPSLoadable {

    private String id;
    private String title;
    private String description;
    /**
     * Raw text of the update time as found in the document. It is kept even when it could not be
     * parsed into updateDate, which then stays null.
     */
    private String updateDateString;
    /**
     * The parser sets this to an envelope built from a four-value bbox, or failing that to the
     * document's geometry.
     */
    private Geometry bounds;
    private int srsId;
    private String author;
    private String publisher;
    private String creator;
    private String rights;
    private String keywords;
    private String language;
    private int metadataId;
    private String minTime;
    private String maxTime;
    private Date updateDate;

    /**
     * Resources in document order. The list is null when the document had no features array.
     */
    private List<GeoPackageContextResource> contextResources;
    private List<OWSAuthor> authors;
    private List<Link> metadata;
    private List<OWSKeyword> keywordArray;

    // if the GeoJSON is not a FeatureCollection and it has a single feature, use this flag
    private boolean isResourceDocument = false;

    public GeoPackageContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ScriptCallable
    public String getUpdateDateString() {
        return updateDateString;
    }

    public void setUpdateDateString(String updateDateString) {
        this.updateDateString = updateDateString;
    }

    public int getSrsId() {
        return srsId;
    }

    public void setSrsId(int srsId) {
        this.srsId = srsId;
    }

    @ScriptCallable
    public String getAuthor() {
        // A non-null author field wins. Otherwise the name of the first OWSAuthor is used, and a
        // null or empty authors list gives null.
        if (null == author && null != authors) {
            if (!authors.isEmpty()) {
                return authors.get(0).getName();
            }
        }
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    @ScriptCallable
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    @ScriptCallable
    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public int getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(int metadataId) {
        this.metadataId = metadataId;
    }

    @ScriptCallable
    public List<GeoPackageContextResource> getContextResources() {
        return contextResources;
    }

    public List<GeoPackageContextResource> getContextResourcesByDrawingOrder() {

        // The list is copied before reversing so the stored list keeps document order: stored [A,
        // B, C] yields [C, B, A]. contextResources must be non-null here, or the ArrayList copy
        // constructor throws NullPointerException.
        List<GeoPackageContextResource> resources = new ArrayList<>(contextResources);
        Collections.reverse(resources);
        return resources;
    }

    public void setContextResources(List<GeoPackageContextResource> contextResources) {
        this.contextResources = contextResources;
    }

    @ScriptCallable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public List<OWSAuthor> getAuthors() {
        return authors;
    }

    public void setAuthors(List<OWSAuthor> authors) {
        this.authors = authors;
    }

    public List<Link> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<Link> metadata) {
        this.metadata = metadata;
    }

    public List<OWSKeyword> getKeywordArray() {
        return keywordArray;
    }

    public void setKeywordArray(List<OWSKeyword> keywordArray) {
        this.keywordArray = keywordArray;
    }

    public Geometry getBounds() {
        return bounds;
    }

    public void setBounds(Geometry bounds) {
        this.bounds = bounds;
    }

    @ScriptCallable
    public boolean isSingleResourceDocument() {
        // True only when the parsed document was a single feature rather than a FeatureCollection;
        // the field defaults to false.
        return isResourceDocument;
    }

    public void setIsSingleResourceDocument(boolean isResourceDocument) {
        this.isResourceDocument = isResourceDocument;
    }

    @ScriptCallable
    public GeoPackageContextResource getSingleResource() {
        // Returns the first resource, which for a single-resource document is its only one. A null
        // or empty list gives null.
        if (null != contextResources) {
            if (contextResources.isEmpty()) {
                return null;
            }
            return contextResources.iterator().next();
        } else {
            return null;

        }
    }
}
