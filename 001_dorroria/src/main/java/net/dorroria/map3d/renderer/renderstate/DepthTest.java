/*
 * Holds depth test settings: enabled by default, comparing with GL_LESS, over a depth range of 0
 * to 1.
 */
package net.dorroria.map3d.renderer.renderstate;

import com.badlogic.gdx.graphics.GL20;

import net.dorroria.map3d.renderer.scene.SceneState;

public class DepthTest {
    private boolean enabled = true;
    private int depthFunc = GL20.GL_LESS;
    private float near = 0.0f;
    private float far =1.0f;

    DepthTest() {

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDepthFunc() {
        return depthFunc;
    }

    public void setDepthFunc(int depthFunc) {
        this.depthFunc = depthFunc;
    }

    /**
     * The SceneState argument is not read; the stored value is returned.
     */
    public float getNear(SceneState frameState) {
        return near;
    }

    /**
     * Takes a boxed Float, so passing null throws a NullPointerException on unboxing.
     */
    public void setNear(Float near) {
        this.near = near;
    }

    public float getFar(SceneState frameState) {
        return far;
    }

    public void setFar(Float far) {
        this.far = far;
    }
}
