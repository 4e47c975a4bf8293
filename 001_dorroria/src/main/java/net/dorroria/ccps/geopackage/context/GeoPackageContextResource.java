package net.dorroria.ccps.geopackage.context;

import java.util.Date;
import java.util.List;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * An OWS Context resource: its metadata, extent, links and offerings.
 */
public class GeoPackageContextResource implements CCPSLoadable {

    private String id;
    private int contextId;
    private String title;
    private String description;
    private String author;
    private List<OWSAuthor> authors;
    private String publisher;
    private String rights;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private int srsId;
    private String minTime;
    private String maxTime;
    private boolean active;
    private String keywords;
    private List<OWSKeyword> keywordArray;
    private double minScaleDenominator;
    private double maxScaleDenominator;
    private double order;
    private String folder;
    private Geometry extent;
    private Date updateDate;
    private String updateDateString;
    private List<Link> data;
    private List<Link> descriptionAlternates;
    private List<Link> metadata;
    private List<Link> previews;
    private List<GeoPackageContextOffering> resourceOfferings;

    public GeoPackageContextResource(String id) {
        this.id = id;
    }

    @ScriptCallable
    public String getId() {
        return id;
    }

    @ScriptCallable
    public int getContextId() {
        return contextId;
    }

    public void setContextId(int contextId) {
        this.contextId = contextId;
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
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @ScriptCallable
    public List<OWSAuthor> getAuthors() {
        return authors;
    }

    public void setAuthors(List<OWSAuthor> authors) {
        this.authors = authors;
    }

    @ScriptCallable
    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    @ScriptCallable
    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    @ScriptCallable
    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    @ScriptCallable
    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    @ScriptCallable
    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    @ScriptCallable
    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    @ScriptCallable
    public int getSrsId() {
        return srsId;
    }

    public void setSrsId(int srsId) {
        this.srsId = srsId;
    }

    @ScriptCallable
    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    @ScriptCallable
    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    @ScriptCallable
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @ScriptCallable
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    @ScriptCallable
    public List<OWSKeyword> getKeywordArray() {
        return keywordArray;
    }

    public void setKeywordArray(List<OWSKeyword> keywordArray) {
        this.keywordArray = keywordArray;
    }

    @ScriptCallable
    public double getMinScaleDenominator() {
        return minScaleDenominator;
    }

    public void setMinScaleDenominator(double minScaleDenominator) {
        this.minScaleDenominator = minScaleDenominator;
    }

    @ScriptCallable
    public double getMaxScaleDenominator() {
        return maxScaleDenominator;
    }

    public void setMaxScaleDenominator(double maxScaleDenominator) {
        this.maxScaleDenominator = maxScaleDenominator;
    }

    @ScriptCallable
    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }

    @ScriptCallable
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @ScriptCallable
    public Geometry getExtent() {
        return extent;
    }

    public void setExtent(Geometry extent) {
        this.extent = extent;
    }

    @ScriptCallable
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @ScriptCallable
    public String getUpdateDateString() {
        return updateDateString;
    }

    public void setUpdateDateString(String updateDateString) {
        this.updateDateString = updateDateString;
    }

    @ScriptCallable
    public List<Link> getData() {
        return data;
    }

    public void setData(List<Link> data) {
        this.data = data;
    }

    @ScriptCallable
    public List<Link> getDescriptionAlternates() {
        return descriptionAlternates;
    }

    public void setDescriptionAlternates(List<Link> descriptionAlternates) {
        this.descriptionAlternates = descriptionAlternates;
    }

    @ScriptCallable
    public List<Link> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<Link> metadata) {
        this.metadata = metadata;
    }

    @ScriptCallable
    public List<Link> getPreviews() {
        return previews;
    }

    public void setPreviews(List<Link> previews) {
        this.previews = previews;
    }

    @ScriptCallable
    public List<GeoPackageContextOffering> getResourceOfferings() {
        return resourceOfferings;
    }

    public void setResourceOfferings(List<GeoPackageContextOffering> resourceOfferings) {
        this.resourceOfferings = resourceOfferings;
    }

}
