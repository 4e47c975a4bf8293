package net.dorroria.ccps.kml.obj;

/**
 * Polygon colour (KML aabbggrr) and fill flag; KML fills unless told otherwise.
 */
public class PolyStyle {

    private String color;
    private boolean fill = true;

    public PolyStyle() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isFill() {
        return fill;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }
}
