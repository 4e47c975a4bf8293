package net.dorroria.map3d.context.layers.skybox;

import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.SceneAttributes;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.CubemapDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Draws a cube map behind the scene, then clears only the depth buffer so every later layer draws
 * over it whatever its distance.
 */
public class SkyboxLayer extends Layer {

	/** Logging */
	public static final Logger LOG = LoggerFactory.getLogger(SkyboxLayer.class);
	
	/** Draw state of the skybox cube map */
	private DrawState skyboxDrawState;
	/** Cube map drawable holding the skybox textures */
	private CubemapDrawable drawable;
	/** Clear state applied after the skybox has been drawn. */
	private ClearState clearState;
	
	/** Constructor for using the "space" skybox. */
	public SkyboxLayer() {
		this("space");
	}
	
	/**
	 * Constructor for using custom skybox.
	 * 
	 * @param skybox -- name of the skybox folder
	 */
	public SkyboxLayer(String skybox) {
		// Log the skybox initialization
		LOG.info("[Skybox] Initializing \"" + skybox + "\" skybox.");
		// Initialize
		drawable = new CubemapDrawable(SkyboxTextureLoader.loadPixmaps(skybox));
		clearState = new ClearState();
		// Depth buffer bit
		clearState.setMask(256);
		// Depth writes must be enabled or the depth clear has no effect.
		clearState.setDepthMask(true);
		// Clearing depth to 1, the far end of the default depth range, lets anything drawn
		// afterwards pass the depth test.
		clearState.setDepth(1f);		
		RenderState renderState = new RenderState();
		skyboxDrawState = new DrawState(renderState, drawable);
	}

	@Override
	public BoundingVolume getBoundingVolume() {
		// The skybox has no bounding volume and no scene attributes; both methods return null.
		return null;
	}

	@Override
	public SceneAttributes prepareScene(SceneState sceneState) {
		return null;
	}
	
	@Override
	public void reinitialize() {
	}
	
	@Override
	public void render(Renderer renderer, SceneState sceneState) {
		// Render the skybox
		renderer.draw(skyboxDrawState, sceneState);
		// Clear the depth buffer so later layers are drawn over the skybox
		renderer.clear(clearState);
	}
	
	/**
	 * Only the drawable is released here; the draw and clear states are not disposed.
	 */
	@Override
	public void dispose() {
		// Dispose elements
		drawable.dispose();
	}
	
}
