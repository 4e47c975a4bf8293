/*
 * Extends the common collection record with coverage-specific fields and adds a constructor that
 * parses raw JSON text. Its parse override first runs the inherited parse, then reads cell sizes,
 * data type, dimension, and the nested domain set and range type. Because the superclass
 * constructor invokes parse, these fields are assigned before this class's own constructor body
 * runs.
 */
package net.dorroria.ccps.openapi.ogc.coverage;

import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.coverage.cis.DomainSet;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeType;

import org.json.JSONObject;

/**
 * Represents a common set of capabilities available for collections.
 */
public class CollectionInfo extends net.dorroria.ccps.openapi.ogc.common.CollectionInfo {

    /**
     * None of these fields has an initializer. parse assigns them during the superclass
     * constructor, and an initializer would run afterwards and overwrite the parsed value.
     */
    private String dataType;
    /**
     * optInt stores 0 when "geometryDimension" is absent, so null appears only for instances built
     * from an id and links, or set explicitly.
     */
    private Integer geometryDimension;

    private Double minCellSize;
    private Double maxCellSize;

    private List<String> orderedAxes;

    private RangeType rangeType;
    private DomainSet domainSet;


    public CollectionInfo(String id, List<Link> links) {
        super(id, links);
    }

    /**
     * new JSONObject throws a JSONException if the text is not a JSON object.
     */
    public CollectionInfo(String collectionJSON) {
        super(new JSONObject(collectionJSON));
    }

    /**
     * Parse the provided JSON as information about this collection.
     */
    public CollectionInfo(JSONObject collectionJSON) {
        super(collectionJSON);
    }

    /**
     * Parse for information about a specific collection. It is useful to have this
     * in this separate method so it can be overridden by sub-classes.
     */
    @Override
    protected void parse(JSONObject collectionInfo) {
        // Unlike the inherited parse, the code after this call dereferences collectionInfo without
        // a null check, so the argument must be non-null.
        super.parse(collectionInfo);

        geometryDimension = collectionInfo.optInt("geometryDimension");
        minCellSize = collectionInfo.has("minCellSize") ? collectionInfo.optDouble("minCellSize") : null;
        maxCellSize = collectionInfo.has("maxCellSize") ? collectionInfo.optDouble("maxCellSize") : null;
        dataType = collectionInfo.optString("dataType", null);

        // The keys are matched in lower case, and getJSONObject throws if the value is not an
        // object.
        if (collectionInfo.has("domainset")) {
            domainSet = new DomainSet(collectionInfo.getJSONObject("domainset"));
        }

        if (collectionInfo.has("rangetype")) {
            rangeType = new RangeType(collectionInfo.getJSONObject("rangetype"));
        }
    }

    public Double getMinCellSize() {
        return minCellSize;
    }

    public void setMinCellSize(Double minCellSize) {
        this.minCellSize = minCellSize;
    }

    public Double getMaxCellSize() {
        return maxCellSize;
    }

    public void setMaxCellSize(Double maxCellSize) {
        this.maxCellSize = maxCellSize;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getGeometryDimension() {
        return geometryDimension;
    }

    public void setGeometryDimension(Integer geometryDimension) {
        this.geometryDimension = geometryDimension;
    }

    public List<String> getOrderedAxes() {
        return orderedAxes;
    }

    public void setOrderedAxes(List<String> orderedAxes) {
        this.orderedAxes = orderedAxes;
    }

    public RangeType getRangeType() {
        return rangeType;
    }

    public void setRangeType(RangeType rangeType) {
        this.rangeType = rangeType;
    }

    public DomainSet getDomainSet() {
        return domainSet;
    }

    public void setDomainSet(DomainSet domainSet) {
        this.domainSet = domainSet;
    }
}
