/*
 * Value holder for a KML IconStyle; colour, colour mode and hotspot units are kept as raw strings.
 */
package net.dorroria.ccps.kml.obj;

/**
 * KML IconStyle; the scale stays null until set.
 */
public class IconStyle {

    private String color;
    private String colorMode;
    /**
     * Boxed so that an unset scale reads as null and can be told apart from a scale of 0.
     */
    private Double scale;
    /**
     * These primitive floats read as 0 when never set, unlike scale.
     */
    private float heading;
    private float hotspotX;
    private float hotspotY;
    private String hotspotXUnits;
    private String hotspotYUnits;
    /**
     * The icon is a separate object and stays null until setIcon.
     */
    private Icon icon;

    public IconStyle() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public Double getScale() {
        return scale;
    }

    /**
     * Takes a float but stores it widened to Double, so 1.1f is stored as 1.100000023841858, not
     * exactly 1.1.
     */
    public void setScale(float scale) {
        this.scale = (double) scale;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setHotspotX(float hotspotX) {
        this.hotspotX = hotspotX;
    }

    public void setHotspotY(float hotspotY) {
        this.hotspotY = hotspotY;
    }

    public void setHotspotXUnits(String hotspotXUnits) {
        this.hotspotXUnits = hotspotXUnits;
    }

    public void setHotspotYUnits(String hotspotYUnits) {
        this.hotspotYUnits = hotspotYUnits;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
