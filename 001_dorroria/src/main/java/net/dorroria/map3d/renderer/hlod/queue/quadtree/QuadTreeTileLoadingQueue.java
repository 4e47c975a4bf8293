package net.dorroria.map3d.renderer.hlod.queue.quadtree;

import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.queue.TileLoadingQueue;

/**
 * Implementation of the tile loading queue specific for quad tree tiles.
 */
public class QuadTreeTileLoadingQueue
        extends TileLoadingQueue<QuadTreeTile, QuadTreeTileProcessor> {

    /**
     * Creates a quad tree tile processor for the given tile.
     */
    @Override
    protected QuadTreeTileProcessor createTileProcessor(QuadTreeTile tile) {
        // A new processor is created for every tile taken from the queue.
        return new QuadTreeTileProcessor(tile);
    }
}
