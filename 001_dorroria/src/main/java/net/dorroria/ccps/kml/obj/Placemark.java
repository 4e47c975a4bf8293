/*
 * Mutable holder for one KML Placemark: a parser sets each value through its setter and readers
 * get it back through the matching getter.
 */
package net.dorroria.ccps.kml.obj;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * KML Placemark: name, description, style reference or inline style, geometry and extended data.
 */
public class Placemark {

    private String name;
    private String description;
    /**
     * A placemark may name a shared style by styleUrl, carry its own Style, or both; the two
     * fields are stored separately and neither overrides the other here.
     */
    private String styleUrl;
    private Style style;
    /**
     * Geometry is the type from the map panel's geometry package rather than a KML-specific class.
     */
    private Geometry geometry;
    /**
     * Stays null until setExtendedData; no default is created.
     */
    private ExtendedData extendedData;

    public Placemark() {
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

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(ExtendedData extendedData) {
        this.extendedData = extendedData;
    }
}
