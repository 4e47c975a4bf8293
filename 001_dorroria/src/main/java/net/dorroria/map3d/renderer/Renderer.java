/*
 * Contract for a backend that clears buffers, draws a DrawState under a SceneState, and resets.
 */
package net.dorroria.map3d.renderer;

import net.dorroria.map3d.renderer.scene.SceneState;

public interface Renderer {

    void clear(ClearState state);

    void draw(DrawState drawState, SceneState sceneState);

    void reset();

}
