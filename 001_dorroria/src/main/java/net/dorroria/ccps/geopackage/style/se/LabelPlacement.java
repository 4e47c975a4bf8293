/*
 * Holds a label's point placement and line placement. The two are set independently, so either,
 * both or neither may be present, and each is null until set.
 */
package net.dorroria.ccps.geopackage.style.se;

/**
 * An SE LabelPlacement: a point placement or a line placement.
 */
public class LabelPlacement {

    private PointPlacement pointPlacement;
    private LinePlacement linePlacement;

    public PointPlacement getPointPlacement() {
        return pointPlacement;
    }

    public void setPointPlacement(PointPlacement pointPlacement) {
        this.pointPlacement = pointPlacement;
    }

    public LinePlacement getLinePlacement() {
        return linePlacement;
    }

    public void setLinePlacement(LinePlacement linePlacement) {
        this.linePlacement = linePlacement;
    }
}
