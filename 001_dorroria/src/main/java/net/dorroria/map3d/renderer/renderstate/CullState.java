/*
 * Holds whether face culling is on and which face is culled. Until set, these default to false and
 * zero.
 */
package net.dorroria.map3d.renderer.renderstate;

public class CullState {
    private boolean enabled;
    private int cullFace;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCullFace() {
        return cullFace;
    }

    public void setCullFace(int cullFace) {
        this.cullFace = cullFace;
    }
}
