/*
 * Holds the style-wide light of a MapBox document: anchor, colour text, intensity and position.
 * Each is set through a setter after the implicit no-argument constructor, none has a getter, and
 * intensity stays 0 until set.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.light;

import net.dorroria.ccps.geopackage.style.mbstyle.layer.TranslateAnchor;

/**
 * The global light of a MapBox style (used for extrusions).
 */
public class MapBoxLight {

    private TranslateAnchor anchor;
    private String color;
    private double intensity;
    private Position position;

    public void setAnchor(TranslateAnchor anchor) {
        this.anchor = anchor;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
