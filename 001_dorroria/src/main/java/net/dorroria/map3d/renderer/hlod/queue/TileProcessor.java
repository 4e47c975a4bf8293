package net.dorroria.map3d.renderer.hlod.queue;

/**
 * This tile processor will run over a series of updates with the goal of
 * incrementally completing a task.
 */
public interface TileProcessor<T> {

    /**
     * Process the task for the given tile position.
     * @return True when the tile has been successfully been processed.
     */
    public boolean process();

    /**
     * Cancel further processing of this tile.
     */
    public void cancel();

    /**
     * Get the tile that this processor handles.
     * @return The tile to process.
     */
    public T getTile();

}
