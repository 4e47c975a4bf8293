/*
 * A loading queue that creates one Cslt3DTileProcessor per queued tile and binds each to the
 * owning dataset, so processors can reach its provider.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import net.dorroria.map3d.renderer.hlod.queue.TileLoadingQueue;

public class Cslt3DTilesLoadingQueue extends TileLoadingQueue<Tile, Cslt3DTileProcessor> {

    private Cslt3DTilesDataset dataset;

    Cslt3DTilesLoadingQueue(Cslt3DTilesDataset dataset) {
        this.dataset = dataset;
    }

    @Override
    protected Cslt3DTileProcessor createTileProcessor(Tile tile) {
        return new Cslt3DTileProcessor(dataset, tile);
    }
}
