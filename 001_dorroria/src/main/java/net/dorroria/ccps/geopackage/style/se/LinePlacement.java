package net.dorroria.ccps.geopackage.style.se;

/**
 * An SE LinePlacement: a label along a line, offset perpendicular to it.
 */
public class LinePlacement {

    private ParameterValue perpendicularOffset;

    public ParameterValue getPerpendicularOffset() {
        return perpendicularOffset;
    }

    public void setPerpendicularOffset(ParameterValue perpendicularOffset) {
        this.perpendicularOffset = perpendicularOffset;
    }
}
