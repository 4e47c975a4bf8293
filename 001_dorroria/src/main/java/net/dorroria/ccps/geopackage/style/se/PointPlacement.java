/*
 * Holds a label's anchor point, displacement and rotation. All three start null and are set one at
 * a time.
 */
package net.dorroria.ccps.geopackage.style.se;

import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.AnchorPoint;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.DisplacementPoint;

/**
 * An SE PointPlacement: anchor point, displacement and rotation of a label.
 */
public class PointPlacement {

    private AnchorPoint anchorPoint;
    private DisplacementPoint displacementPoint;
    /**
     * A ParameterValue, so the rotation may be literal text or a feature property. It is resolved
     * per feature through getValue, which returns null when a lone property is missing.
     */
    private ParameterValue rotation;

    public void setAnchorPoint(AnchorPoint anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    public DisplacementPoint getDisplacementPoint() {
        return displacementPoint;
    }

    public void setDisplacementPoint(DisplacementPoint displacementPoint) {
        this.displacementPoint = displacementPoint;
    }

    public ParameterValue getRotation() {
        return rotation;
    }

    public void setRotation(ParameterValue rotation) {
        this.rotation = rotation;
    }
}
