/*
 * Mutable holder for a KML Style and its line, polygon, balloon and icon sub-styles, each null
 * until set.
 */
package net.dorroria.ccps.kml.obj;

/**
 * KML Style with its sub-styles; sequenceId numbers it within its document.
 */
public class Style {

    private String id;
    /**
     * Boxed, so a style that was never numbered returns null from getSequenceId rather than 0.
     */
    private Long sequenceId;
    /**
     * Sub-styles are held by reference, so a change to a LineStyle made after setLineStyle shows
     * through this Style.
     */
    private LineStyle lineStyle;
    private PolyStyle polyStyle;
    private BalloonStyle balloonStyle;
    private IconStyle iconStyle;

    public Style() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(Long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolyStyle getPolyStyle() {
        return polyStyle;
    }

    public void setPolyStyle(PolyStyle polyStyle) {
        this.polyStyle = polyStyle;
    }

    public void setBalloonStyle(BalloonStyle balloonStyle) {
        this.balloonStyle = balloonStyle;
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }
}
