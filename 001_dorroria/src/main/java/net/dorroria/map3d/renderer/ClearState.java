/*
 * Holds the parameters for one buffer clear passed to Renderer.clear: a GL clear bitmask, a
 * depth-write flag, a clear-depth flag, and the clear colour, depth and stencil values. Every
 * field has a plain getter and setter, and no value is checked.
 */
package net.dorroria.map3d.renderer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

public class ClearState {
    /**
     * Defaults to all three buffers; the bits are OR-ed, so passing GL_COLOR_BUFFER_BIT alone
     * clears only colour.
     */
    private int mask = GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT;
    private boolean depthMask = true;

    private boolean clearDepthBuffer = true;

    /**
     * Null until setColor is called.
     */
    private Color color;
    private float depth = 1.0f;
    private int stencil = 0;

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public boolean isDepthMask() {
        return depthMask;
    }

    public void setDepthMask(boolean depthMask) {
        this.depthMask = depthMask;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public int getStencil() {
        return stencil;
    }

    public void setStencil(int stencil) {
        this.stencil = stencil;
    }

    public boolean isClearDepthBuffer() {
        return clearDepthBuffer;
    }

    public void setClearDepthBuffer(boolean clearDepthBuffer) {
        this.clearDepthBuffer = clearDepthBuffer;
    }

}
