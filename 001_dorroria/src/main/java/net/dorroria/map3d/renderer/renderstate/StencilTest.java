/*
 * Holds stencil test settings separately for front and back faces. Each face has a compare
 * function and the operations for stencil failure, depth failure and pass. The reference value and
 * compare mask are shared by both faces.
 */
package net.dorroria.map3d.renderer.renderstate;

import com.badlogic.gdx.graphics.GL20;

public class StencilTest {

    private boolean enabled = false;
    private int frontFunction;
    private int frontOpFail;
    private int frontOpZFail;
    private int frontOpZPass;
    private int backFunction;
    private int backOpFail;
    private int backOpZFail;
    private int backOpZPass;
    /**
     * GL compares reference & mask with stored stencil & mask using the face's function. With
     * GL_EQUAL, reference 1 and mask 0xFF, only pixels whose stencil value is 1 pass.
     */
    private int reference;
    private int mask;

    /**
     * With GL_ALWAYS and GL_KEEP, the defaults make the test always pass and leave the stencil
     * buffer unchanged. Enabling the test alone therefore changes nothing until a function or
     * operation is set. The constructor is package-private, so only code in this package creates
     * instances.
     */
    StencilTest() {
        enabled = false;
        frontFunction = GL20.GL_ALWAYS;
        backFunction = GL20.GL_ALWAYS;
        frontOpFail = GL20.GL_KEEP;
        frontOpZFail = GL20.GL_KEEP;
        frontOpZPass = GL20.GL_KEEP;
        backOpFail = GL20.GL_KEEP;
        backOpZFail = GL20.GL_KEEP;
        backOpZPass = GL20.GL_KEEP;
        reference = 0;
        mask = 0xFFFFFFFF;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getFrontFunction() {
        return frontFunction;
    }

    public void setFrontFunction(int frontFunction) {
        this.frontFunction = frontFunction;
    }

    public int getFrontOpFail() {
        return frontOpFail;
    }

    public void setFrontOpFail(int frontOpFail) {
        this.frontOpFail = frontOpFail;
    }

    public int getFrontOpZFail() {
        return frontOpZFail;
    }

    public void setFrontOpZFail(int frontOpZFail) {
        this.frontOpZFail = frontOpZFail;
    }

    public int getFrontOpZPass() {
        return frontOpZPass;
    }

    public void setFrontOpZPass(int frontOpZPass) {
        this.frontOpZPass = frontOpZPass;
    }

    public int getBackFunction() {
        return backFunction;
    }

    public void setBackFunction(int backFunction) {
        this.backFunction = backFunction;
    }

    public int getBackOpFail() {
        return backOpFail;
    }

    public void setBackOpFail(int backOpFail) {
        this.backOpFail = backOpFail;
    }

    public int getBackOpZFail() {
        return backOpZFail;
    }

    public void setBackOpZFail(int backOpZFail) {
        this.backOpZFail = backOpZFail;
    }

    public int getBackOpZPass() {
        return backOpZPass;
    }

    public void setBackOpZPass(int backOpZPass) {
        this.backOpZPass = backOpZPass;
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }
}
