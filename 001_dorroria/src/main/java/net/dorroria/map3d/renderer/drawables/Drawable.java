/*
 * Anything that can render itself for a given SceneState.
 */
package net.dorroria.map3d.renderer.drawables;

import net.dorroria.map3d.renderer.scene.SceneState;

public interface Drawable {
    public void draw(SceneState sceneState);
}
