/*
 * Renders pickable map layers into an offscreen framebuffer through a narrow frustum around one
 * window pixel, then reads pixels back to get the depth or the feature under it. pickDepth and
 * pickFeature follow the same path: init rebuilds the framebuffer, updatePickFrustum narrows
 * pickFrustum, the SceneState is switched into picking mode, layers render, the state is restored,
 * and glReadPixels fills the shared buffer while the framebuffer is still bound. pickPoint turns
 * that depth into a world point. setRenderer must be called before any pick, since clearing and
 * rendering go through it.
 */
package net.dorroria.map3d.renderer.picking;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.scene.PerspectiveFrustum;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.scene.Viewport;

public class PickOperative {

    /**
     * Pick rectangle size in pixels, used for the frustum extent and for each feature read. The
     * buffer is sized from these values at construction (4 bytes × 3 × 3 = 36), so that field must
     * stay declared after them.
     */
    private int rectWidth = 3;
    private int rectHeight = 3;

    private FrameBuffer frameBuffer;
    private PerspectiveFrustum pickFrustum;
    private Renderer renderer;

    private List<PickRenderer> pickRenderers = new LinkedList<>();

    private ByteBuffer buffer = BufferUtils.newByteBuffer(4 * rectWidth * rectHeight);
    private ClearState clearState;

    // unpacks a depth value encoded across the RGBA bytes of a pixel
    private static final Vector4d depthVec = new Vector4d(1.0, 1.0 / 255.0, 1.0 / (255.0 * 255.0), 1.0 / (255.0 * 255.0 * 255.0));
    /**
     * Static, so one flag stops picking for every instance. pickFeature checks it before rendering
     * and before each probe and returns null; pickDepth does not read it.
     */
    public static boolean cancelPicking = false;

    /**
     * Only enabled layers that implement PickRenderer are drawn, model layers before terrain
     * layers. The result is decoded from a single RGBA pixel.
     */
    public double pickDepth(int winX, int winY, SceneState sceneState) {
        init(sceneState);
        updatePickFrustum(winX, winY, sceneState);
        frameBuffer.begin();
        renderer.clear(clearState);
        sceneState.setCustomFrustum(pickFrustum);
        sceneState.setDepthPicking(true);
        for(Layer layer : Context.getInstance().getModelLayers()) {
            handlePickRenderer(layer, sceneState);
        }
        for(Layer layer : Context.getInstance().getTerrainLayers()) {
            handlePickRenderer(layer, sceneState);
        }
        sceneState.setCustomFrustum(null);
        sceneState.setDepthPicking(false);

        // easy, we just want one pixel out of this and this comes in the form of
        // a cell which it is getting supplied and the width and height of this
        // cell is 1,1
        readPixelsFromFrameBuffer(winX, winY, 1, 1, sceneState);
        // Read before end() because the pixels come from the bound framebuffer. The read origin is
        // shifted by the same half-rectangle offset as the 3×3 reads, so winX 100 reads column 99.
        final double result = readDepthFromBuffer();
        frameBuffer.end();
        return result;
    }

    private void handlePickRenderer(Layer layer, SceneState sceneState) {
        if ((layer instanceof PickRenderer) && layer.isEnabled()) {
            layer.prepareScene(sceneState);
            layer.render(renderer, sceneState);
        }
    }

    public Vector3d pickPoint(int winX, int winY, SceneState sceneState) {

        double depth = pickDepth(winX, winY, sceneState);
        // A depth of zero or of at least one is treated as no geometry under the pixel. The point
        // then comes from the camera ray meeting the globe ellipsoid.
        if (MathUtilsD.isZero(depth, 1e-6) || depth >= 1.0) {
            return sceneState.getCamera().getPointOnEllipsoid(winX, winY, Context.getInstance().getGlobe());
        }

        Viewport vp = sceneState.getViewport();
        // Builds normalized device coordinates, flipping y because window y grows downward. With
        // viewport left 0, top 0, width 800 and height 600, pixel (400, 150) gives x 0 and y 0.5,
        // and depth 0.5 gives z 0. The later divide by w completes the inverse projection.
        Vector4d v = new Vector4d((1.0 * winX - vp.getLeft()) / vp.getWidth() * 2.0 - 1.0,
                (1.0 * (vp.getHeight() - winY) - vp.getTop()) / vp.getHeight() * 2.0 - 1.0,
                depth * 2.0 - 1.0, 1.0);
        v.mul(sceneState.getInverseViewPerspectiveMatrix());
        v.scl(1.0 / v.w);
        return new Vector3d(v.x, v.y, v.z);
    }

    /**
     * Returns null when picking is cancelled or nothing is found in the search. Every exit after
     * begin() calls end() first.
     */
    public PickedFeature pickFeature(int winX, int winY, SceneState sceneState) {
        if(cancelPicking) {
            return null;
        }
        init(sceneState);
        updatePickFrustum(winX, winY, sceneState);
        frameBuffer.begin();
        renderer.clear(clearState);
        sceneState.setCustomFrustum(pickFrustum);
        sceneState.setPicking(true);

        // Layers are prepared while being collected. FeaturePickManager.prepare runs after all of
        // them are prepared and before any of them renders.
        pickRenderers.clear();

        for(Layer layer : Context.getInstance().getModelLayers()) {
            addPickRenderer(layer, sceneState);
        }

        FeaturePickManager.getInstance().prepare();

        for(PickRenderer pickRenderer : pickRenderers) {
            ((Layer)pickRenderer).render(renderer, sceneState);
        }

        sceneState.setCustomFrustum(null);
        sceneState.setPicking(false);

        FeaturePickManager pickManager = FeaturePickManager.getInstance();
        PickedFeature featureIcon;

        featureIcon = pickManager.getFeature(winX, winY);
        if (featureIcon != null) {
            frameBuffer.end();
            return featureIcon;
        }

        // look in narrow spiral, return closest found
        for (int maxCheck = 0; maxCheck <= 12; ++maxCheck) {
            for (int constant=0; constant <= maxCheck; ++constant) {
                for (int negativeVal = -1; negativeVal <= 1; negativeVal += 2)
                for (int negativeOutVal = -1; negativeOutVal <= 1; negativeOutVal += 2) {

                    if(cancelPicking) {
                        frameBuffer.end();
                        return null;
                    }

                    readPixelsFromFrameBuffer(winX + negativeVal*constant, winY + negativeOutVal*maxCheck, rectWidth, rectHeight, sceneState);
                    // get feature here, try short-circuiting
                    PickedFeature f = pickFeatureFromBuffer(winX, winY);
                    if (f != null) {
                        frameBuffer.end();
                        return f;
                    }

                    if (maxCheck != constant) {
                        readPixelsFromFrameBuffer(winX + negativeOutVal*maxCheck, winY + negativeVal*constant, rectWidth, rectHeight, sceneState);
                        f = pickFeatureFromBuffer(winX, winY);
                        if (f != null) {
                            frameBuffer.end();
                            return f;
                        }
                    }
                }
            }
        }

        frameBuffer.end();
        return null;
    }

    private void addPickRenderer(Layer layer, SceneState sceneState) {
        if(layer.isEnabled() && layer instanceof PickRenderer) {
            layer.prepareScene(sceneState);
            pickRenderers.add((PickRenderer)layer);
        }
    }

    /**
     * Converts the window position to GL's bottom-left origin at the lower-left corner of the
     * rectangle. With viewport height 600 and rectWidth 3, pixel (100, 200) reads from (99, 399).
     * Flush and finish ensure rendering is done before the read.
     */
    private void readPixelsFromFrameBuffer(int winX, int winY, int width, int height, SceneState sceneState) {
        int x;
        int y;

        x = (int)(winX - (rectWidth - 1) * 0.5);
        y = (int)(sceneState.getViewport().getHeight() - winY - (rectHeight - 1) * 0.5);

        Gdx.gl20.glFlush();
        Gdx.gl20.glFinish();
        Gdx.gl20.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);

        if(!Application.ApplicationType.WebGL.equals(Gdx.app.getType())) {
            // Unbind any pixel pack buffer so the pixels are read into client memory
            Gdx.gl20.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, 0);
        }

        Gdx.gl20.glReadPixels(x, y, width, height, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buffer);
    }

    private PickedFeature pickFeatureFromBuffer(int winX, int winY) {
        // following does a spiral in coordinate space centred on (0,0) while
        // skipping any cell outside the pick rectangle
        int max = Math.max(rectWidth, rectHeight);
        int len = max * max;
        int halfWidth = (int)Math.floor(rectWidth * 0.5);
        int halfHeight = (int)Math.floor(rectHeight * 0.5);
        int x = 0;
        int y = 0;
        int t;
        int idx;
        int featureId;
        int dx = 0;
        int dy = -1;
        
        PickedFeature feature = null;
        FeaturePickManager pickManager = FeaturePickManager.getInstance();

        // For the 3×3 rectangle the nine steps visit (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0),
        // (-1,-1), (0,-1), (1,-1). The centre pixel is tested first, and the first id the manager
        // knows is returned.
        for(int i = 0; i < len; i++) {
            // within grid limits?
            if ((-halfWidth <= x) && (x <= halfWidth) && (-halfHeight <= y) && (y <= halfHeight)) {

                // index it and get feature id
                idx = 4 * ((halfHeight - y) * rectWidth + x + halfWidth);
                // The centre cell, with both half sizes 1, gives idx 4 × (1 × 3 + 0 + 1) = 16, the
                // fifth pixel. The id packs red, green and blue into 24 bits and ignores alpha, so
                // bytes (0, 1, 2) give 258.
                featureId = ((buffer.get(idx) & 0xFF) << 16) + ((buffer.get(idx + 1) & 0xFF) << 8) + (buffer.get(idx + 2) & 0xFF);

                // skip background
                if(featureId != 0) {
                    feature = pickManager.getFeature(featureId);

                    // defined?
                    if (feature != null) {
                        return feature;
                    }
                }
            }
            
            // At each spiral corner the step (dx, dy) is rotated a quarter turn. Because dy starts
            // at -1, the first turn, at the origin, makes the step (1, 0).
            if ((x == y) || ((x < 0) && (-x == y)) || ((x > 0) && (x == 1 - y))) {
                t = dx;
                dx = -dy;
                dy = t;
            }

            x += dx;
            y += dy;
        }

        return null;
    }

    /**
     * Each of the first pixel's four bytes is scaled to 0..1 and weighted by depthVec. Bytes (128,
     * 0, 0, 0) give about 0.502.
     */
    private double readDepthFromBuffer() {
        final Vector4d v = new Vector4d((buffer.get(0) & 0xFF) / 255.0,
                (buffer.get(1) & 0xFF) / 255.0,
                (buffer.get(2) & 0xFF) / 255.0,
                (buffer.get(3) & 0xFF) / 255.0);
        return v.dot(depthVec);
    }

    /**
     * Recreates the framebuffer on every call so it matches the current viewport size, with a
     * depth attachment and no stencil. The clear state is created once and then reused.
     */
    private void init(SceneState sceneState) {
        Viewport viewport;

        viewport = sceneState.getViewport();

        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
        }

        if(frameBuffer == null){
            frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, viewport.getWidth(),
                        viewport.getHeight(), true, false);
        }

        if(clearState == null) {
            clearState = new ClearState();
        }
    }

    /**
     * Copies the camera's current near and far planes. The pixel is mapped to -1..1 and scaled by
     * near and by the half-angle tangents to find the centre, and the half-extent is 1.5 pixel
     * sizes for a 3-pixel rectangle. With an 800-wide viewport, winX 400 gives x 0, centring the
     * frustum on the view axis.
     */
    private void updatePickFrustum(int winX, int winY, SceneState sceneState) {
        PerspectiveFrustum f;

        if(pickFrustum == null) {
            pickFrustum = new PerspectiveFrustum(sceneState.getCamera());
        }

        f = sceneState.getCamera().getPerspectiveFrustum();
        pickFrustum.setPerspectiveFar(f.getPerspectiveFar());
        pickFrustum.setPerspectiveNear(f.getPerspectiveNear());

        double tanPhi = MathUtilsD.tan(f.getFieldOfViewY() * 0.5);
        double tanTheta = f.getAspectRatio() * tanPhi;
        int width = sceneState.getViewport().getWidth();
        int height = sceneState.getViewport().getHeight();
        double x = (2.0 * winX / width) - 1.0;
        double y =  (2.0 * (height - winY) / height) - 1.0;
        double xDir = (x * f.getPerspectiveNear() * tanTheta);
        double yDir = (y * f.getPerspectiveNear() * tanPhi);
        double invNear = 1.0 / f.getPerspectiveNear();
        double pixelHeight = 2.0 * (f.getTop() * invNear) / height;
        double pixelWidth = 2.0 * (f.getRight() * invNear) / width;

        double pickWidth = pixelWidth * rectWidth * 0.5;
        double pickHeight = pixelHeight * rectHeight * 0.5;

        pickFrustum.update(yDir + pickHeight, yDir - pickHeight, xDir - pickWidth, xDir + pickWidth);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }
}
