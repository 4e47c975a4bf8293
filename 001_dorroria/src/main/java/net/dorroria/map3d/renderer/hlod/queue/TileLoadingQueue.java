package net.dorroria.map3d.renderer.hlod.queue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This tile loading queue can be hooked into the HLOD engine to handle
 * asynchronous I/O operations for loading tiles. Used as a standalone class it
 * can be used to iteratively process tiles in the elevation, model, or
 * decoration engines.
 */
public abstract class TileLoadingQueue<T extends Comparable<T>, P extends TileProcessor<T>> {

    /**
     * How many tiles can be processed concurrently.
     */
    public static int CONCURRENT_TILE_PROCESSES = 5000;

    /**
     * The prioritized list of tiles queued for processing.
     */
    private LinkedList<T> tileQueue = new LinkedList<T>();

    /**
     * Set of queued tiles.
     */
    private Set<T> queuedTiles = new HashSet<T>();

    /**
     * Set of live tile processors that are actively creating tiles.
     */
    private Map<T, P> processors = new LinkedHashMap<T, P>();

    /**
     * Add a tile to the processing queue.
     * @param tile
     *            The tile to add.
     */
    public void addTile(T tile) {
        // queuedTiles rejects duplicates, so a tile already queued or in progress is not added
        // again.
        if (queuedTiles.add(tile)) {
            tileQueue.add(tile);
        }
    }

    /**
     * Process the queue of tiles to create.
     * @param tilesToCancel
     *            The set of tiles that are no longer required by the engine.
     */
    public void processQueue(Set<T> tilesToCancel) {
        // Cancel processors that are no longer desired.
        for (T tileToCancel : tilesToCancel) {
            // Only tracked tiles are cancelled. A cancelled tile with no processor yet stays in
            // tileQueue and is dropped when polled.
            if (queuedTiles.remove(tileToCancel)) {
                P processor = processors.get(tileToCancel);

                if (processor != null) {
                    processor.cancel();
                    processors.remove(tileToCancel);
                }
            }
        }

        // Create processors, if needed - sorting to ensure they are processed
        // in the correct order.
        if (!tileQueue.isEmpty()) {
            // The natural ordering of T decides which tiles get processors first.
            Collections.sort(tileQueue);

            // Tiles beyond the processor cap stay queued for a later call.
            while (processors.size() < CONCURRENT_TILE_PROCESSES
                    && !tileQueue.isEmpty()) {
                T tile = tileQueue.poll();
                
                // Have to check that the queue still contains the tile still,
                // as tiles could have been removed from the processor queue.
                if (queuedTiles.contains(tile))
                    processors.put(tile, createTileProcessor(tile));
            }
        }

        // There is now, at most, concurrent processes; remove processors that
        // have finished processing, and make sure to remove its queued tile.
        if (!processors.isEmpty()) {
            // LinkedHashMap keeps creation order. Removing through the iterator avoids a
            // ConcurrentModificationException.
            Iterator<P> iter = processors.values().iterator();

            while (iter.hasNext()) {
                P processor = iter.next();

                // A finished tile leaves both collections, so it can be added again later.
                if (processor.process()) {
                    queuedTiles.remove(processor.getTile());
                    iter.remove();
                }
            }
        }
    }

    /**
     * Create a new tile process for the given position.
     * @param tile
     *            The tile to process.
     * @return The created processor rooted at the given position.
     */
    protected abstract P createTileProcessor(T tile);

}
