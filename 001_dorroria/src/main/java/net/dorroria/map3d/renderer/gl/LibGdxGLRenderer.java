/*
 * Sends clear values, render state and draw calls for the map renderer to the libGDX GL20 context.
 * clear and applyRenderState compare each requested value against a cached copy (_clearState,
 * _renderState). They issue a GL call only when a value differs or the matching first flag is set,
 * then record what was sent. draw applies the render state first, then either draws the drawables
 * in one pass or runs three passes around a list of first-pass drawables. reset raises both first
 * flags so the next clear and draw resend every value.
 */
package net.dorroria.map3d.renderer.gl;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

import java.util.List;

import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.renderstate.BlendState;
import net.dorroria.map3d.renderer.renderstate.CullState;
import net.dorroria.map3d.renderer.renderstate.DepthTest;
import net.dorroria.map3d.renderer.renderstate.PolygonOffset;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.renderstate.ScissorTest;
import net.dorroria.map3d.renderer.renderstate.StencilTest;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Every GL call goes through Gdx.gl; the only state this class keeps is the two caches and the two
 * first flags.
 */
public class LibGdxGLRenderer implements Renderer {

    /**
     * Holds the last clear values sent to GL; clear compares the request against it field by
     * field.
     */
    private ClearState _clearState = new ClearState();
    /**
     * Its nested depth, stencil, cull, blend, polygon-offset and scissor objects are updated in
     * place by the apply helpers below.
     */
    private RenderState _renderState = new RenderState(); // track state so we're only changing it when different
    /**
     * While true, clear sends its values without comparing them; clear sets it false at its end
     * and reset sets it true.
     */
    private boolean firstClear = true;
    /**
     * While true, applyRenderState and each apply helper send their values unconditionally; it is
     * cleared only after all helpers have run, so they all see it true on the first pass.
     */
    private boolean firstRenderState = true;

	@Override
	public void clear(ClearState clearState) {
		GL20 gl = Gdx.gl;

        // force every clear value to be applied, ignoring the cached values
        firstClear = true;

        // set color clear value if it has changed
        Color clearColor = clearState.getColor();
        // A null colour leaves the GL clear colour as it is; a copy is cached so later edits to
        // the caller's Color object cannot change the cached value and mask a difference.
        if (clearColor != null && (firstClear || !clearColor.equals(_clearState.getColor()))) {
            gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
            _clearState.setColor(new Color(clearColor));
        }

        // set depth mask and clear value if necessary
        boolean depthMask = clearState.isDepthMask();
        // The depth mask and clear depth are only handled when the depth buffer is to be cleared;
        // otherwise both cached values stay as they were.
        if (clearState.isClearDepthBuffer()) {
            if (firstClear || depthMask != _clearState.isDepthMask()) {
                gl.glDepthMask(depthMask);
                _clearState.setDepthMask(depthMask);
            }

            float depth = clearState.getDepth();
            // Exact float comparison, so 1.0 and 0.9999999 count as different and cause a resend.
            if (firstClear || depth != _clearState.getDepth()) {
                gl.glClearDepthf(depth);
                _clearState.setDepth(depth);
            }
        }

        // set stencil clear value if it's changed
        int stencil = clearState.getStencil();
        // Unlike depth, the stencil clear value is handled whichever buffers the clear mask
        // selects.
        if (firstClear || stencil != _clearState.getStencil()) {
            gl.glClearStencil(stencil);
            _clearState.setStencil(stencil);
        }

        // do the clear
        if (clearState.isClearDepthBuffer()) {
            // The mask from the clear state chooses which buffers glClear wipes, but the call is
            // only made when the depth-buffer flag is set.
            gl.glClear(clearState.getMask());
        }

        // first clear done
        firstClear = false;

	}

	/**
	 * Render state is applied before any drawing, so every drawable in either branch sees the same
	 * depth, blend and other settings.
	 */
	@Override
	public void draw(DrawState drawState, SceneState sceneState) {
		// apply global render state
        applyRenderState(drawState.getRenderState(), sceneState);

        List<Drawable> firstPassDrawables = drawState.getFirstPassDrawables();
        // A null or empty first-pass list selects the single-pass path; null entries in either
        // list are skipped.
        if (firstPassDrawables == null || firstPassDrawables.isEmpty()) {
            // normal rendering
            for (Drawable drawable : drawState.getDrawables()) {
                if (drawable != null) {
                    drawable.draw(sceneState);
                }
            }
        } else {
            // The first-pass drawables are coloured without writing depth, so they hide nothing
            // drawn after them. The ordinary drawables then draw with depth writes on. Finally the
            // first-pass drawables are drawn again with colour writes off, which writes only their
            // depth, so later drawing is depth-tested against them.
            final GL20 gl = Gdx.gl;
            // draw all the mesh polys first without writing to the depth buffer
            gl.glDepthMask(false);
            for (Drawable drawable : firstPassDrawables) {
                if (drawable != null) {
                    drawable.draw(sceneState);
                }
            }

            // draw the remaining drawables with depth writes enabled
            gl.glDepthMask(true);
            for (Drawable drawable : drawState.getDrawables()) {
                if (drawable != null) {
                    drawable.draw(sceneState);
                }
            }

            // overdraw the mesh polys with colour writes disabled, so only the depth buffer is updated
            gl.glColorMask(false, false, false, false);
            for (Drawable drawable : firstPassDrawables) {
                if (drawable != null) {
                    drawable.draw(sceneState);
                }
            }
            // restore default colour mask
            gl.glColorMask(true, true, true, true);
        }
	}

    /**
     * Sets render state.
     */
    private void applyRenderState(RenderState renderState, SceneState sceneState) {
        // Each setting follows one pattern: read the requested value, compare it with
        // _renderState, and call GL and update the cache only on a difference or when
        // firstRenderState is set. Example: two draws with line width 2.0 issue glLineWidth once,
        // and a third draw with 3.0 issues it again.
        GL20 gl = Gdx.gl;

        // set line width if necessary
        float lineWidth = renderState.getLineWidth();
        if (firstRenderState || lineWidth != _renderState.getLineWidth()) {
            gl.glLineWidth(lineWidth);
            _renderState.setLineWidth(lineWidth);
        }

        // set depth mask if necessary
        boolean depthMask = renderState.isDepthMask();
        if (firstRenderState || depthMask != _renderState.isDepthMask()) {
            gl.glDepthMask(depthMask);
            _renderState.setDepthMask(depthMask);
        }

        // set stencil mask if necessary
        int stencilMask = renderState.getStencilMask();
        if (firstRenderState || stencilMask != _renderState.getStencilMask()) {
            gl.glStencilMask(stencilMask);
            _renderState.setStencilMask(stencilMask);
        }


        // set color mask
        boolean[] colorMask = renderState.getColorMask();
        // All four channels are compared, and the cached array's elements are overwritten one by
        // one rather than the array being replaced.
        if (firstRenderState ||
                colorMask[0] != _renderState.getColorMask()[0] ||
                colorMask[1] != _renderState.getColorMask()[1] ||
                colorMask[2] != _renderState.getColorMask()[2] ||
                colorMask[3] != _renderState.getColorMask()[3]) {
            gl.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            _renderState.getColorMask()[0] = colorMask[0];
            _renderState.getColorMask()[1] = colorMask[1];
            _renderState.getColorMask()[2] = colorMask[2];
            _renderState.getColorMask()[3] = colorMask[3];
        }

        // set front face
        int frontFace = renderState.getFrontFace();
        if (firstRenderState || frontFace != _renderState.getFrontFace()) {
            gl.glFrontFace(frontFace);
            _renderState.setFrontFace(frontFace);
        }

        // set individual component states
        applyDepthTest(gl, renderState.getDepthTest(), sceneState);
        applyStencilTest(gl, renderState.getStencilTest());
        applyCullState(gl, renderState.getCullState());
        applyBlendState(gl, renderState.getBlendState());
        applyPolygonOffset(gl, renderState.getPolygonOffset());
        applyScissorTest(gl, renderState.getScissorTest());

        // from now on only apply changed state
        firstRenderState = false;
    }

    /**
     * The enable flag, compare function and depth range are each compared and cached separately in
     * the cached DepthTest.
     */
    private void applyDepthTest(GL20 gl, DepthTest depthTest, SceneState sceneState) {
        // enabled flag
        DepthTest _depthTest = _renderState.getDepthTest();
        boolean depthTestEnabled = depthTest.isEnabled();
        if (firstRenderState || depthTestEnabled != _depthTest.isEnabled()) {
            if (depthTestEnabled) {
                gl.glEnable(GL20.GL_DEPTH_TEST);
            } else {
                gl.glDisable(GL20.GL_DEPTH_TEST);
            }
            _depthTest.setEnabled(depthTestEnabled);
        }

        // depth function
        if (firstRenderState || depthTestEnabled) {
            // The function is only considered while the test is enabled, so the cache keeps the
            // last function sent; re-enabling resends it only if it differs from that.
            int func = depthTest.getDepthFunc();
            if (firstRenderState || func != _depthTest.getDepthFunc()) {
                gl.glDepthFunc(func);
                _depthTest.setDepthFunc(func);
            }
        }

        // depth range
        float near = depthTest.getNear(sceneState);
        // Near and far come from the incoming test evaluated against the scene, while the cached
        // values are read with a null scene; the range is sent whenever either differs, even with
        // the depth test disabled.
        float far = depthTest.getFar(sceneState);
        float _near = _depthTest.getNear(null);
        float _far = _depthTest.getFar(null);
        if (firstRenderState || near != _near || far != _far) {
            gl.glDepthRangef(near, far);
            _depthTest.setNear(near);
            _depthTest.setFar(far);
        }
    }

    /**
     * The enable flag is always compared; functions and operations are only compared and sent
     * while the test is enabled or on the first pass.
     */
    private void applyStencilTest(GL20 gl, StencilTest stencilTest) {
        // enabled flag
        StencilTest _stencilTest = _renderState.getStencilTest();
        boolean stencilTestEnabled = stencilTest.isEnabled();
        if (firstRenderState || stencilTestEnabled != _stencilTest.isEnabled()) {
            if (stencilTestEnabled) {
                gl.glEnable(GL20.GL_STENCIL_TEST);
            } else {
                gl.glDisable(GL20.GL_STENCIL_TEST);
            }
            _stencilTest.setEnabled(stencilTestEnabled);
        }

        // stencil func
        if (firstRenderState || stencilTestEnabled) {
            // Reference, mask and both functions are resent together when any one changes; the
            // back face gets backFunc and the front face frontFunc, sharing one reference and
            // mask.
            int ref = stencilTest.getReference();
            int mask = stencilTest.getMask();
            int frontFunc = stencilTest.getFrontFunction();
            int backFunc = stencilTest.getBackFunction();
            if (firstRenderState ||
                    ref != _stencilTest.getReference() ||
                    mask != _stencilTest.getMask() ||
                    frontFunc != _stencilTest.getFrontFunction() ||
                    backFunc != _stencilTest.getBackFunction()) {
                gl.glStencilFunc(frontFunc, ref, mask);
                gl.glStencilFuncSeparate(GL20.GL_BACK, backFunc, ref, mask);
                gl.glStencilFuncSeparate(GL20.GL_FRONT, frontFunc, ref, mask);
                _stencilTest.setReference(ref);
                _stencilTest.setMask(mask);
                _stencilTest.setFrontFunction(frontFunc);
                _stencilTest.setBackFunction(backFunc);
            }
            // stencil front ops
            int fail = stencilTest.getFrontOpFail();
            // fail, zfail and zpass are the actions for stencil failure, depth failure and both
            // passing, in the argument order glStencilOpSeparate takes.
            int zfail = stencilTest.getFrontOpZFail();
            int zpass = stencilTest.getFrontOpZPass();
            if (firstRenderState ||
                    fail != _stencilTest.getFrontOpFail() ||
                    zfail != _stencilTest.getFrontOpZFail() ||
                    zpass != _stencilTest.getFrontOpZPass()) {
                gl.glStencilOpSeparate(GL20.GL_FRONT, fail, zfail, zpass);
                _stencilTest.setFrontOpFail(fail);
                _stencilTest.setFrontOpZFail(zfail);
                _stencilTest.setFrontOpZPass(zpass);
            }
            // stencil back ops
            fail = stencilTest.getBackOpFail();
            // The same three variables are reused for the back face, whose operations are cached
            // separately from the front's.
            zfail = stencilTest.getBackOpZFail();
            zpass = stencilTest.getBackOpZPass();
            if (firstRenderState ||
                    fail != _stencilTest.getBackOpFail() ||
                    zfail != _stencilTest.getBackOpZFail() ||
                    zpass != _stencilTest.getBackOpZPass()) {
                gl.glStencilOpSeparate(GL20.GL_BACK, fail, zfail, zpass);
                _stencilTest.setBackOpFail(fail);
                _stencilTest.setBackOpZFail(zfail);
                _stencilTest.setBackOpZPass(zpass);
            }
        }
    }

    /**
     * The cull face is only sent while culling is enabled or on the first pass; while culling is
     * disabled the cached face keeps the last value sent.
     */
    private void applyCullState(GL20 gl, CullState cullState) {
        // enabled flag
        CullState _cullState = _renderState.getCullState();
        boolean cullEnabled = cullState.isEnabled();
        if (firstRenderState || cullEnabled != _cullState.isEnabled()) {
            if (cullEnabled) {
                gl.glEnable(GL20.GL_CULL_FACE);
            } else {
                gl.glDisable(GL20.GL_CULL_FACE);
            }
            _cullState.setEnabled(cullEnabled);
        }

        // cull face
        if (firstRenderState || cullEnabled) {
            int cullFace = cullState.getCullFace();
            if (firstRenderState || cullFace != _cullState.getCullFace()) {
                gl.glCullFace(cullFace);
                _cullState.setCullFace(cullFace);
            }
        }
    }

    private void applyBlendState(GL20 gl, BlendState blendState) {
        // enabled flag
        BlendState _blendState = _renderState.getBlendState();
        boolean blendEnabled = blendState.isEnabled();
        if (firstRenderState || blendEnabled != _blendState.isEnabled()) {
            if (blendEnabled) {
                gl.glEnable(GL20.GL_BLEND);
            } else {
                gl.glDisable(GL20.GL_BLEND);
            }
            _blendState.setEnabled(blendEnabled);
        }

        // While blending is off only the enable flag is tracked; colour, equations and functions
        // are neither compared nor sent.
        if (blendEnabled) {
            // blend color
            Color blendColor = blendState.getBlendColor();
            if (firstRenderState || blendColor != _blendState.getBlendColor()) {
                gl.glBlendColor(blendColor.r, blendColor.g, blendColor.b, blendColor.a);
                _blendState.setBlendColor(blendColor);
            }


            // blend equation
            int equationRgb = blendState.getEquationRgb();
            int equationAlpha = blendState.getEquationAlpha();
            if (firstRenderState ||
                    equationRgb != _blendState.getEquationRgb() ||
                    equationAlpha != _blendState.getEquationAlpha()) {
                gl.glBlendEquationSeparate(equationRgb, equationAlpha);
                _blendState.setEquationRgb(equationRgb);
                _blendState.setEquationAlpha(equationAlpha);
            }

            // blend func
            int funcSourceRgb = blendState.getFuncSourceRgb();
            int funcSourceAlpha = blendState.getFuncSourceAlpha();
            int funcDestRgb = blendState.getFuncDestRgb();
            int funcDestAlpha = blendState.getFuncDestAlpha();
            if (firstRenderState ||
                    funcSourceRgb != _blendState.getFuncSourceRgb() ||
                    funcSourceAlpha != _blendState.getFuncSourceAlpha() ||
                    funcDestRgb != _blendState.getFuncDestRgb() ||
                    funcDestAlpha != _blendState.getFuncDestAlpha()) {
                // GL takes source RGB, destination RGB, source alpha, destination alpha, which is
                // why the arguments are not in the order the values were read.
                gl.glBlendFuncSeparate(funcSourceRgb, funcDestRgb, funcSourceAlpha, funcDestAlpha);
                _blendState.setFuncSourceRgb(funcSourceRgb);
                _blendState.setFuncSourceAlpha(funcSourceAlpha);
                _blendState.setFuncDestRgb(funcDestRgb);
                _blendState.setFuncDestAlpha(funcDestAlpha);
            }
        }
    }

    /**
     * Only fill-mode polygon offset is toggled; lines and points are not offset.
     */
    private void applyPolygonOffset(GL20 gl, PolygonOffset polygonOffset) {
        // enabled flag
        PolygonOffset _polygonOffset = _renderState.getPolygonOffset();
        boolean enabled = polygonOffset.isEnabled();
        if (firstRenderState || enabled != _polygonOffset.isEnabled()) {
            if (enabled) {
                gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
            } else {
                gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
            }
            _polygonOffset.setEnabled(enabled);
        }

        // Factor and units are sent only while the offset is enabled, as a pair whenever either
        // differs; for example factor 1.0 and units 1.0 shift the depth of filled polygons
        // slightly away from the viewer.
        if (enabled) {
            // factors
            float factor = polygonOffset.getFactor();
            float units = polygonOffset.getUnits();
            if (firstRenderState || factor != _polygonOffset.getFactor() || units != _polygonOffset.getUnits()) {
                gl.glPolygonOffset(factor, units);
                _polygonOffset.setFactor(factor);
                _polygonOffset.setUnits(units);
            }
        }
    }

    private void applyScissorTest(GL20 gl, ScissorTest scissorTest) {
        // enabled flag
        ScissorTest _scissorTest = _renderState.getScissorTest();
        boolean enabled = scissorTest.isEnabled();
        if (firstRenderState || enabled != _scissorTest.isEnabled()) {
            if (enabled) {
                gl.glEnable(GL20.GL_SCISSOR_TEST);
            } else {
                gl.glDisable(GL20.GL_SCISSOR_TEST);
            }
            _scissorTest.setEnabled(enabled);
        }

        // The region, given as the lower-left corner in window coordinates plus width and height,
        // is only compared and sent while scissoring is enabled.
        if (enabled) {
            // scissor region
            int x = scissorTest.getX();
            int y = scissorTest.getY();
            int width = scissorTest.getWidth();
            int height = scissorTest.getHeight();
            if (firstRenderState ||
                    x != _scissorTest.getX() ||
                    y != _scissorTest.getY() ||
                    width != _scissorTest.getWidth() ||
                    height != _scissorTest.getHeight()) {
                gl.glScissor(x, y, width, height);
                _scissorTest.setX(x);
                _scissorTest.setY(y);
                _scissorTest.setWidth(width);
                _scissorTest.setHeight(height);
            }
        }
    }

	@Override
	public void reset() {
		// The cached values are left as they are; raising both flags makes the next clear and
		// applyRenderState send every value regardless of the cache.
		firstRenderState = true;
		firstClear = true;
	}

}
