/*
 * Plain holder for a line style's colour string and width; the width is boxed, so null means it
 * was never given.
 */
package net.dorroria.ccps.kml.obj;

/**
 * Line colour (KML aabbggrr) and width.
 */
public class LineStyle {

    private String color;
    private Double width;

    public LineStyle() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }
}
