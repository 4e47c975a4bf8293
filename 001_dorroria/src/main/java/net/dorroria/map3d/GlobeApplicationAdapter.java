/*
 * Drives a libGDX globe viewer: the constructor puts the WGS84 ellipsoid into the shared Context,
 * and create() builds the scene controller, camera, input controller, UI manager, key bindings and
 * three static layers, registering each in the Context. Each render() advances the frame counter,
 * processes input and updates the map controller. It then asks every enabled layer for scene
 * attributes so the camera's near and far planes fit before anything draws, then draws the layers
 * and the UI between the render-listener callbacks. Most collaborators are read back from
 * Context.getInstance(), so create() must run before resize(), render() or dispose().
 */
package net.dorroria.map3d;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.RenderListener;
import net.dorroria.map3d.context.layers.AtmosphereLayer;
import net.dorroria.map3d.context.layers.Feature3DLayer;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.SceneAttributes;
import net.dorroria.map3d.context.layers.VoidGlobeLayer;
import net.dorroria.map3d.context.layers.skybox.SkyboxLayer;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.controller.operations.StaticOperations;
import net.dorroria.map3d.core.Metrics;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.input.InputController;
import net.dorroria.map3d.input.KeyBinding;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.gl.LibGdxGLRenderer;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneController;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.ui.components.SpriteRenderer;
import net.dorroria.map3d.ui.gdx.LibGdxUIManager;
import net.dorroria.map3d.ui.widgets.AvailableWidgets;
import net.dorroria.map3d.util.threads.ThreadInfo;

public class GlobeApplicationAdapter extends ApplicationAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(GlobeApplicationAdapter.class);

    private Renderer renderer = new LibGdxGLRenderer();

    private InputController inputController;

    private ClearState clearState;

    // Scene attributes collected from the enabled layers, rebuilt every frame
    private List<SceneAttributes> sceneAttributes = new LinkedList<>();

    /**
     * Updated once at the end of every frame in render().
     */
    private Metrics metrics = new Metrics(2000);

    private GlobeApplicationAdapterListener adapterListener;

    /**
     * Only created when DEBUG is set, and every use is guarded by the same flag, so it stays null
     * otherwise.
     */
    private FrameRate fps;

    /**
     * Fixed to false here, so no frame-rate overlay is created, resized, drawn or disposed.
     */
    private boolean DEBUG = false;

    public GlobeApplicationAdapter() {
        // With no listener, create() skips the onCreate callback.
        this(null);
    }

    public GlobeApplicationAdapter(GlobeApplicationAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
        // Set at construction so the globe is already in the Context when create() reads it as its
        // first step.
        Context.getInstance().setGlobe(Ellipsoid.WGS84);
    }

    @Override
    public void create() {
        // Fetch the globe from the context
        Ellipsoid globe = Context.getInstance().getGlobe();

        // Create the scene controller
        SceneController sceneController = new SceneController();
        // Registered in the Context before the input controller is built, because resize() and
        // render() fetch it from there.
        Context.getInstance().setSceneController(sceneController);

        // Set up the initial camera
        SceneState sceneState = sceneController.getSceneState();
        Camera camera = sceneState.getCamera();
        // The viewport is refreshed before zooming so the camera works from the current window
        // size; near/far are then recomputed for the new distance before the scene state updates
        // the camera.
        sceneController.refreshViewport();
        // The zoom distance is 1.1 times the ellipsoid's largest radius.
        camera.zoomToTarget(globe.getMaxRadius() * 1.1);
        camera.updatePerspectiveNearAndFar();
        sceneState.updateCamera();

        // Initialize the input controller and listen for input events
        inputController = new InputController(sceneState, globe);
        inputController.startListeningForInput();
        // Must happen before initKeyBindings(), which fetches the input controller from the
        // Context rather than from the field.
        Context.getInstance().setInputController(inputController);

        // Assign the renderer
        Context.getInstance().getMapController().getPickOperative().setRenderer(renderer);
        // Create the UIManager
        LibGdxUIManager uiManager = new LibGdxUIManager();
        // resize() and render() reach the UI manager only through the Context.
        Context.getInstance().setUiManager(uiManager);
        Context.getInstance().setSpriteRenderer(new SpriteRenderer());

        fps = null;
        if (DEBUG) {
            fps = new FrameRate();
        }

        // Depends on the input controller already being registered in the Context above.
        initKeyBindings();

        clearState = new ClearState();
        // The framebuffer is cleared to black at the start of each frame's drawing.
        clearState.setColor(Color.BLACK);

        Context.getInstance().addStaticMapLayer(new SkyboxLayer());
        Context.getInstance().addStaticMapLayer(new AtmosphereLayer());
        Context.getInstance().addStaticMapLayer(new VoidGlobeLayer());

        AvailableWidgets.getCoordinateDisplayWidget().setEnabled(true);

        // The listener runs after all built-in setup, and the initialized flag is set only after
        // it returns, so anything it adds is in place before the Context reports initialized.
        if (adapterListener != null) {
            adapterListener.onCreate();
        }
        Context.getInstance().setInitialized(true);
    }

    /**
     * Does nothing when there is no renderer.
     */
    public void resetRenderer() {
        if (renderer != null) {
            renderer.reset();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Both viewports are refreshed from current state; width and height are used only by the
        // debug overlay.
        Context.getInstance().getSceneController().refreshViewport();

        Context.getInstance().getUiManager().refreshViewport();

        if (DEBUG) {
            fps.resize(width, height);
        }
    }

    @Override
    public void render() {
        if (DEBUG) {
            fps.update();
        }

        // Recorded on every frame from whichever thread calls render(), so the Context always
        // holds the drawing thread's id.
        Context.GRAPHICS_THREAD_ID = ThreadInfo.getInstance().getCurrentThreadId();

        SceneState sceneState = Context.getInstance().getSceneController().getSceneState();

        // Increment the frame number/counter
        sceneState.incrementFrameNumber();

        // Process any input events
        Context.getInstance().getInputController().processInput();

        // Update the map controller
        Context.getInstance().getMapController().update(sceneState);

        // Notify listeners that rendering is about to start
        for (RenderListener rl : Context.getInstance().getRenderListeners()) {
            // Listeners run after input and the map controller have updated, but before the clear,
            // so changes they make to the scene state apply to this frame.
            rl.beforeRender(sceneState);
        }


        // Clear the framebuffer
        renderer.clear(clearState);

        // Collect all of the scene attributes from every layer
        sceneAttributes.clear();

        // static,  model,  dynamic,  terrain
        for (Layer model : Context.getInstance().getStaticMapLayers()) {
            // prepareScene runs for every layer group before any layer draws, because the near/far
            // planes must be known first.
            addSceneAttributes(model, sceneState);
        }

        for (Layer model : Context.getInstance().getModelLayers()) {
            addSceneAttributes(model, sceneState);
        }
    
        for (Layer model : Context.getInstance().getDynamicMapLayers()) {
            addSceneAttributes(model, sceneState);
        }

        for (Layer model : Context.getInstance().getTerrainLayers()) {
            addSceneAttributes(model, sceneState);
        }


        // Update the perspective far plane now that we know where the bounding spheres are in world coordinates
        // and potentially update the state on the render thread
        if (!sceneAttributes.isEmpty()) {
            // When no layer returned attributes, the near and far planes keep their previous
            // values.
            updatePerspectiveNearAndFar(sceneAttributes, sceneState);
        }

        for (Layer layer : Context.getInstance().getStaticMapLayers()) {
            if (layer.isEnabled()) {
                layer.render(renderer, sceneState);
            }
        }

        // A snapshot of the enabled dynamic layers; the LinkedHashSet keeps list order and drops
        // repeated entries, so a layer listed twice draws once.
        Set<Layer> enabledDynamicLayers = new LinkedHashSet<>();
        for (Layer layer : Context.getInstance().getDynamicMapLayers()) {
            if (layer.isEnabled())
                enabledDynamicLayers.add(layer);
        }

        for (Iterator<Layer> it = enabledDynamicLayers.iterator(); it.hasNext(); ) {
            Layer layer = it.next();
            // Checked again, so a layer disabled after the snapshot was taken is skipped.
            if (layer.isEnabled()) {
                // The depth-buffer clear flag is false only while a dynamic layer draws and is set
                // back to true after each one, so layers drawn later find it true.
                sceneState.setClearDepthBuffer(false);
                layer.render(renderer, sceneState);
                sceneState.setClearDepthBuffer(true);
            }
        }

        for (Layer layer : Context.getInstance().getModelLayers()) {
            if (layer.isEnabled()) {
                layer.render(renderer, sceneState);
            }
        }

        // Render any 2D features (e.g., icons, text, lines)
        if (!sceneState.isDepthPicking() && !sceneState.isPicking()) {
            // Sprites are skipped in both picking modes and are drawn only after every model layer
            // has rendered, before terrain.
            for (Layer layer : Context.getInstance().getModelLayers()) {
                if (layer.isEnabled() && layer instanceof Feature3DLayer) {
                    ((Feature3DLayer) layer).renderSprites(renderer, sceneState);
                }
            }
        }
        for (Layer layer : Context.getInstance().getTerrainLayers()) {
            if (layer.isEnabled()) {
                layer.render(renderer, sceneState);
            }
        }

        // The UI is drawn after every layer and before the afterRender callbacks.
        Context.getInstance().getUiManager().render(renderer, sceneState);

        // Notify listeners that rendering has finished
        for (RenderListener rl : Context.getInstance().getRenderListeners()) {
            rl.afterRender(sceneState);
        }

        metrics.update();


        if (DEBUG) {
            fps.render();
        }
    }


    /**
     * Null layers, disabled layers and layers whose prepareScene returns null contribute nothing
     * to the list.
     */
    private void addSceneAttributes(Layer model, SceneState sceneState) {
        if (model == null) {
            return;
        }
        if (!model.isEnabled()) {
            return;
        }

        SceneAttributes attributes = model.prepareScene(sceneState);
        if (attributes != null)
            sceneAttributes.add(attributes);
    }


    private void updatePerspectiveNearAndFar(List<SceneAttributes> sceneAttributes, SceneState sceneState) {
        // The camera is updated only when the computation returns true.
        if (sceneState.getCamera().computePerspectiveNearAndFar(sceneAttributes)) {
            sceneState.updateCamera(false);
        }
    }


    /**
     * W, S, A, D and EQUALS each get a second binding that passes the extra argument 1: W/S and
     * A/D add tilt and twist to the plain pan bindings, and EQUALS adds a second zoom-in key
     * alongside PLUS.
     */
    private void initKeyBindings() {
        // Jump to a preset camera view
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.DEL, false, new Operation() {
            public void execute(SceneState s) {
                Camera c = s.getCamera();

                // Eye, target and up are all set to fixed values before updateCamera() is called
                // once.
                c.getEye().set(-2454406.2659036913, -4719990.494745032, 3512820.4045867138);
                c.getTarget().set(280940.38711550337, -7406819.317234653, -1580425.8244872498);
                c.getUp().set(-0.27023860562382246, -0.9038588392603396, 0.33167799854896146);

                s.updateCamera();
            }


            @Override
            public boolean modifiesViewport() {
                // None of the three custom operations here reports that it modifies the viewport.
                return false;
            }
        }));

        // Log the camera position
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.SPACE, false, new Operation() {
            public void execute(SceneState s) {
                // Logs the current eye, target and up vectors at debug level.
                LOG.debug("Eye: " + s.getCamera().getEye());
                LOG.debug("Target: " + s.getCamera().getTarget());
                LOG.debug("Up: " + s.getCamera().getUp());
            }


            @Override
            public boolean modifiesViewport() {
                return false;
            }
        }));

        // Zoom in
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.PLUS, true, StaticOperations.getZoomInOperation()));
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.EQUALS, 1, true, StaticOperations.getZoomInOperation()));

        // Zoom out
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.MINUS, true, StaticOperations.getZoomOutOperation()));

        // Pan left/right
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.A, true, StaticOperations.getPanLeftOperation()));
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.D, true, StaticOperations.getPanRightOperation()));

        // Pan up/down
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.W, true, StaticOperations.getPanUpOperation()));
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.S, true, StaticOperations.getPanDownOperation()));

        // Tilt
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.W, 1, true, StaticOperations.getTiltUpOperation()));
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.S, 1, true, StaticOperations.getTiltDownOperation()));

        // Twist
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.A, 1, true, StaticOperations.getTwistLeftOperation()));
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.D, 1, true, StaticOperations.getTwistRightOperation()));

        // Toggle the coordinate display
        Context.getInstance().getInputController().addKeyBinding(new KeyBinding(Keys.C, false, new Operation() {
            public void execute(SceneState s) {
                // Toggles the same widget that create() enabled.
                AvailableWidgets.getCoordinateDisplayWidget().setEnabled(!AvailableWidgets.getCoordinateDisplayWidget().isEnabled());
            }

            @Override
            public boolean modifiesViewport() {
                return false;
            }
        }));
    }

    @Override
    public void dispose() {
        super.dispose();
        if (DEBUG) {
            fps.dispose();
        }

        // Stops the listening that create() started, so create() must have run first.
        inputController.stopListeningForInput();
    }

}
