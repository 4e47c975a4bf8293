package net.dorroria.ccps.kml.obj;

/**
 * Balloon text template of a style.
 */
public class BalloonStyle {

    private String text;

    public BalloonStyle() {
    }

    public void setText(String text) {
        this.text = text;
    }
}
