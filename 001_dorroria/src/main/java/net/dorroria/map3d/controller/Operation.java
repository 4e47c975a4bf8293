package net.dorroria.map3d.controller;

import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * The {@code Operation} interface is for changing the elements in the Scene controlled by the {@code
 * MapController}.
 *
 */
public interface Operation {

    /**
     * Executes the operation to be performed on the current Scene.
     *
     * @param sceneState
     */
    void execute(SceneState sceneState);

    /**
     * Checks if the current operation modifies the viewport of the map.
     *
     * @return modifiesViewport -- true if the {@code Operation} is expected to change the viewport; false if it is not
     */
    boolean modifiesViewport();
}
