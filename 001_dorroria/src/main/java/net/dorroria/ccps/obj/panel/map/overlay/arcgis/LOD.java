/*
 * Immutable value for one tile level: its level number with its resolution and scale, set once in
 * the constructor and read through getters.
 */
package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

/**
 * An ArcGIS tile level of detail.
 */
public class LOD {

    private final int level;
    private final double resolution;
    private final double scale;

    public LOD(int level, double resolution, double scale) {
        this.level = level;
        this.resolution = resolution;
        this.scale = scale;
    }

    public int getLevel() {
        return level;
    }

    public double getResolution() {
        return resolution;
    }

    public double getScale() {
        return scale;
    }
}
