/*
 * Groups the GL state a renderer applies for a draw: one each of the depth, stencil, cull, blend,
 * polygon offset and scissor settings. It also holds the front face, the colour and depth write
 * masks, the stencil write mask and the line width. The sub-state objects are created with the
 * instance and have no setters. Their getters return the live objects, so callers change them in
 * place.
 */
package net.dorroria.map3d.renderer.renderstate;

import com.badlogic.gdx.graphics.GL20;

/**
 * Renderer state control
 */
public class RenderState {

    private DepthTest depthTest = new DepthTest();
    private StencilTest stencilTest = new StencilTest();
    private CullState cullState = new CullState();
    private BlendState blendState = new BlendState();
    private PolygonOffset polygonOffset = new PolygonOffset();
    private ScissorTest scissorTest = new ScissorTest();
    private int frontFace = GL20.GL_CCW;
    private boolean[] colorMask = new boolean[]{true, true, true, true};
    private boolean depthMask = true;
    /**
     * 0xFFFFFFFF is -1 as an int, with every bit set, so all stencil bits are writable.
     */
    private int stencilMask = 0xFFFFFFFF;
    private float lineWidth = 1.0f;

    public DepthTest getDepthTest() {
        return depthTest;
    }

    public StencilTest getStencilTest() {
        return stencilTest;
    }

    public CullState getCullState() {
        return cullState;
    }

    public BlendState getBlendState() {
        return blendState;
    }

    public PolygonOffset getPolygonOffset() {
        return polygonOffset;
    }

    public ScissorTest getScissorTest() {
        return scissorTest;
    }

    public int getFrontFace() {
        return frontFace;
    }

    public void setFrontFace(int frontFace) {
        this.frontFace = frontFace;
    }

    public boolean[] getColorMask() {
        return colorMask;
    }

    /**
     * Stores the array itself, and the getter returns that same array, so edits to it change this
     * state.
     */
    public void setColorMask(boolean[] colorMask) {
        this.colorMask = colorMask;
    }

    public boolean isDepthMask() {
        return depthMask;
    }

    public void setDepthMask(boolean depthMask) {
        this.depthMask = depthMask;
    }

    public int getStencilMask() {
        return stencilMask;
    }

    public void setStencilMask(int stencilMask) {
        this.stencilMask = stencilMask;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
