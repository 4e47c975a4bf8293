/*
 * Maps catalogue service and object types to a display label and a URN, and resolves either form
 * back to a constant. fromValue scans the constants in declaration order and returns the first
 * whose URN or label matches without regard to case, so declaration order decides ties.
 */
package net.dorroria.productx.portfolios;

public enum CSWUrnType {

    ARCGIS("ArcGis", "urn:ogc:serviceType:ArcGis"),
    ARCGIS_MS("ArcGis MS", "urn:ogc:serviceType:ArcGisMapServer"),
    ARCGIS_FeatureServer("ArcGIS FeatureServer", "urn:ogc:serviceType:ArcGisFeatureServer"),
    ARCGIS_GPServer("ArcGIS GPServer", "urn:ogc:serviceType:ArcGisGPServer"),
    ARCGIS_ImageServer("ArcGIS ImageServer", "urn:ogc:serviceType:ArcGisImageServer"),
    ARCGIS_MapServer("ArcGIS MapServer", "urn:ogc:serviceType:ArcGisMapServer"),
    Z3950("Z3950", "urn:ogc:serviceType:Z3950"),
    GeoRSS("GeoRss", "urn:ogc:serviceType:GeoRSS"),
    WFS("WFS", "urn:ogc:serviceType:WebFeatureService"),
    WPS("WPS", "urn:ogc:serviceType:WebProcessingService"),
    WMS("WMS", "urn:ogc:serviceType:WebMapService"),
    LiveWMS("Live WMS", "urn:ogc:serviceType:LiveWebMapService"),
    WMTS("WMTS", "urn:ogc:serviceType:WebMapTileService"),
    WCS("WCS", "urn:ogc:serviceType:WebCoverageService"),
    CSW("CSW", "urn:ogc:serviceType:CatalogueService"),
    SOS("SOS", "urn:ogc:serviceType:SensorObservationService"),
    Geopackage("Geopackage", "urn:ogc:def:ObjectType:OGC:GeoPackage"),
    SensorThings("Sensor Things", "urn:ogc:serviceType:SensorThing"),
    SensorAlert("Sensor Alert", "urn:ogc:serviceType:SensorAlertService"),
    Tiles3D("3D Tiles", "urn:ogc:serviceType:3DTiles"),
    PS3D("3DPS", "urn:ogc:serviceType:3DPortrayalService"),
    DATASET("Dataset", "urn:ogc:def:ebRIM-ObjectType:OGC:Dataset"),
    ANNOTATION("Annotation", "urn:ogc:def:ebRIM-ObjectType:OGC:Dataset:Annotation"),
    WorkFlow("Work Flow", "urn:ogc:def:ebRIM-ObjectType:OGC:WorkFlow"),
    CONTEXT("Context", "urn:ogc:def:ebRIM-ObjectType:OGC:Dataset:ContextDocument"),
    Z3950RESULT("Z3950", "N/A:z3950SearchResult"),
    SensorHub("SensorHub", "urn:services:serviceType:SensorHub");

    /**
     * Both fields can be changed through the setters. Each constant is a single shared instance,
     * so a change is seen by every caller and also changes what fromValue matches.
     */
    private String label;
    private String urn;

    private CSWUrnType(String label, String urn) {
        this.label = label;
        this.urn = urn;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    /**
     * Returns null when nothing matches, including for null input, since equalsIgnoreCase(null) is
     * false. ARCGIS_MS and ARCGIS_MapServer share a URN, so that URN yields ARCGIS_MS; Z3950 and
     * Z3950RESULT share a label, so "z3950" yields Z3950.
     */
    public static CSWUrnType fromValue(String value) {
        for (CSWUrnType type : CSWUrnType.values()) {
            if (type.getUrn().equalsIgnoreCase(value) || type.getLabel().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
