/*
 * Plain mutable holder for polygon offset: an enabled flag, a factor and units, each with a getter
 * and a setter and no validation.
 */
package net.dorroria.map3d.renderer.renderstate;

/**
 * Polygon-offset settings; disabled, factor and units 0 by default.
 */
public class PolygonOffset {
    private boolean enabled;
    /**
     * factor and units start at 0 and enabled at false until set.
     */
    private float factor;
    private float units;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getFactor() {
        return factor;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public float getUnits() {
        return units;
    }

    public void setUnits(float units) {
        this.units = units;
    }
}
