package net.dorroria.ccps.obj.panel.map.geometry;

import net.dorroria.ccps.ScriptCallable;

/**
 * A geometry together with the buffer distance around it, given either
 * in pixels or in geographical units.
 */
public class BufferedGeometry {
    private Geometry geometry;
    /**
     * By default there is no buffer, measured in geographical units.
     */
    private double buffer = 0.0;
    private boolean bufferInPixels = false;

    public BufferedGeometry(Geometry geometry){
        this.geometry = geometry;
    }

    /**
     * A buffer given without a unit flag is in geographical units.
     */
    public BufferedGeometry(Geometry geometry, double buffer) {
        this(geometry, buffer, false);
    }

    public BufferedGeometry(Geometry geometry, double buffer, boolean bufferInPixels) {
        this.geometry = geometry;
        this.buffer = buffer;
        this.bufferInPixels = bufferInPixels;
    }

    @ScriptCallable
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setBuffer(double buffer) {
        this.buffer = buffer;
    }

    public double getBuffer() {
        return buffer;
    }

    @Override
    public BufferedGeometry clone() {
        // The geometry is deep-copied when present and stays null otherwise. The buffer and its
        // unit flag are copied as they are.
        BufferedGeometry newGeom = new BufferedGeometry(geometry == null ? null : (Geometry) geometry.clone(), buffer, bufferInPixels);
        return newGeom;
    }

    /**
     * Is the buffer in pixels or geographical units?
     * @return true if the buffer is in pixels.
     */
    public boolean isBufferInPixels() {
        return bufferInPixels;
    }

    public void setBufferInPixels(boolean bufferInPixels) {
        this.bufferInPixels = bufferInPixels;
    }
}
