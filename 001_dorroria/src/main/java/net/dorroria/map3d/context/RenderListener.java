/*
 * Receives the scene state through two callbacks, named for either side of rendering.
 */
package net.dorroria.map3d.context;

import net.dorroria.map3d.renderer.scene.SceneState;

public interface RenderListener {
    void beforeRender(SceneState sceneState);
    void afterRender(SceneState sceneState);
}
