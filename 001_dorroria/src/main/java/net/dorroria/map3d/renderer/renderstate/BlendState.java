/*
 * Holds blending settings: an enabled flag, a constant blend colour, and the GL equation and
 * source and destination factors, each kept separately for RGB and alpha. Each of the three
 * presets enables blending and sets all six values at once, leaving the colour untouched. The
 * constructor is package-private, so instances are created inside this package, as RenderState
 * does.
 */
package net.dorroria.map3d.renderer.renderstate;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

public class BlendState {

    private boolean enabled = false;
    private Color blendColor = new Color(0, 0, 0, 0);
    private int equationRgb;
    private int equationAlpha;
    private int funcSourceRgb;
    private int funcSourceAlpha;
    private int funcDestRgb;
    private int funcDestAlpha;

    BlendState() {

    }

    /**
     * Standard alpha blending, where the result is source × source alpha + destination × (1 −
     * source alpha). A source alpha of 0.25 keeps 25% of the new colour and 75% of the old.
     */
    public void setToAlphaBlend() {
        enabled = true;
        equationRgb = GL20.GL_FUNC_ADD;
        equationAlpha = GL20.GL_FUNC_ADD;
        funcSourceRgb = GL20.GL_SRC_ALPHA;
        funcSourceAlpha = GL20.GL_SRC_ALPHA;
        funcDestRgb = GL20.GL_ONE_MINUS_SRC_ALPHA;
        funcDestAlpha = GL20.GL_ONE_MINUS_SRC_ALPHA;
    }

    /**
     * For colours already multiplied by their alpha, so the source factor is one.
     */
    public void setToPreMultipliedAlphaBlend() {
        enabled = true;
        equationRgb = GL20.GL_FUNC_ADD;
        equationAlpha = GL20.GL_FUNC_ADD;
        funcSourceRgb = GL20.GL_ONE;
        funcSourceAlpha = GL20.GL_ONE;
        funcDestRgb = GL20.GL_ONE_MINUS_SRC_ALPHA;
        funcDestAlpha = GL20.GL_ONE_MINUS_SRC_ALPHA;
    }

    /**
     * A destination factor of one adds the weighted source on top of what is already there, so
     * overlapping draws only get brighter.
     */
    public void setToAdditiveBlend() {
        enabled = true;
        equationRgb = GL20.GL_FUNC_ADD;
        equationAlpha = GL20.GL_FUNC_ADD;
        funcSourceRgb = GL20.GL_SRC_ALPHA;
        funcSourceAlpha = GL20.GL_SRC_ALPHA;
        funcDestRgb = GL20.GL_ONE;
        funcDestAlpha = GL20.GL_ONE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Color getBlendColor() {
        return blendColor;
    }

    /**
     * Stores the given Color object itself, so later changes to that object change this state.
     */
    public void setBlendColor(Color blendColor) {
        this.blendColor = blendColor;
    }

    public int getEquationRgb() {
        return equationRgb;
    }

    public void setEquationRgb(int equationRgb) {
        this.equationRgb = equationRgb;
    }

    public int getEquationAlpha() {
        return equationAlpha;
    }

    public void setEquationAlpha(int equationAlpha) {
        this.equationAlpha = equationAlpha;
    }

    public int getFuncSourceRgb() {
        return funcSourceRgb;
    }

    public void setFuncSourceRgb(int funcSourceRgb) {
        this.funcSourceRgb = funcSourceRgb;
    }

    public int getFuncSourceAlpha() {
        return funcSourceAlpha;
    }

    public void setFuncSourceAlpha(int funcSourceAlpha) {
        this.funcSourceAlpha = funcSourceAlpha;
    }

    public int getFuncDestRgb() {
        return funcDestRgb;
    }

    public void setFuncDestRgb(int funcDestRgb) {
        this.funcDestRgb = funcDestRgb;
    }

    public int getFuncDestAlpha() {
        return funcDestAlpha;
    }

    public void setFuncDestAlpha(int funcDestAlpha) {
        this.funcDestAlpha = funcDestAlpha;
    }
}
