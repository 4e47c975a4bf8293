package net.dorroria.map3d.renderer.hlod.culling;

import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Interface for culling operations to instantiate.
 */
public interface CullOp {

    /**
     * Update the cull operation with the most recent scene state.
     * @param sceneState
     *            The current scene state.
     */
    public void update(final SceneState sceneState);

    /**
     * Check if the given tile is culled based on the culling algorithm.
     * @param tile
     *            The tile to check.
     * @return True if the tile is visible and the algorithm does not suggest
     *         culling it.
     */
    public boolean isTileVisible(QuadTreeTile tile);

}
