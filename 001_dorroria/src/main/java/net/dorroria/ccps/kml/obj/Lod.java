/*
 * Stores the minimum and maximum pixel sizes of a level-of-detail range; both are 0 until their
 * setters are called.
 */
package net.dorroria.ccps.kml.obj;

public class Lod {

    private int minLodPixels;
    private int maxLodPixels;

    public Lod() {
    }

    public int getMinLodPixels() {
        return minLodPixels;
    }

    public void setMinLodPixels(int minLodPixels) {
        this.minLodPixels = minLodPixels;
    }

    public int getMaxLodPixels() {
        return maxLodPixels;
    }

    public void setMaxLodPixels(int maxLodPixels) {
        this.maxLodPixels = maxLodPixels;
    }
}
