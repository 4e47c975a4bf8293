package net.dorroria.map3d.models.cmpt;

import java.util.ArrayList;
import java.util.Collections;

import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.tiles3d.Tiles3d;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.PickedFeature;

/**
 * Model: 3D Tiles Composite Tile (cmpt)
 * <p>
 * From the 3D Tiles specification:
 *
 * "A Composite Tile is a binary blob containing tiles of arbitrary types e.g., batched 3d models and point clouds.
 * Composites provide a mechanism to consolidate different tile formats, and they can include other Composites."
 */
public class CompositeTile extends Tiles3d {
    private Model[] innerTiles;
    /**
     * Parallel to innerTiles. A true entry means that tile has already reported it is ready, so it
     * is not prepared again.
     */
    private boolean[] preparedTiles;
    boolean isPrepared = false;

    CompositeTile() {
    }

    /**
     * Must be called before any inner tile is set or read. It replaces any previous tiles and
     * clears every prepared flag.
     */
    public void createInnerTileArray(int numInnerTiles) {
        this.innerTiles = new Model[numInnerTiles];
        this.preparedTiles = new boolean[numInnerTiles];
        for (int i = 0; i < numInnerTiles; i++) {
            this.preparedTiles[i] = false;
        }
    }

    public Model[] getInnerTiles() {
        return innerTiles;
    }

    public Model getInnerTile(int index) {
        return innerTiles[index];
    }

    public void setInnerTile(int index, Model innerTile) {
        this.innerTiles[index] = innerTile;
    }

    public int getNumberOfInnerTiles() {
        return innerTiles.length;
    }

    // Currently, we assume that all inner tiles have the same structure, i.e.,
    // the same batch table fields, and that they contained data relating to the
    // same feature. This is not always necessarily the case; however, to cover
    // that case, we would have to create a special feature table and batch
    // table and combine all the features and batches from each inner tile.
    // Then we would have to iterate through the draw states of all inner tiles
    // and set the corresponding bits of the pickIds accordingly and iterate
    // through the feature ids, from all inner tiles, when the object is picked.
    @Override
    public int getNumberOfPickables() {
        // Picking is delegated to the first inner tile only. This requires at least one inner
        // tile, and it must implement EntityWithPickableModels.
        return ((EntityWithPickableModels) innerTiles[0]).getNumberOfPickables(); // assuming that this is the same among all inner tiles.
    }

    @Override
    public PickedFeature getFeatureWithId(final int featureId) {
        PickedFeature feature;
        for (Model model : innerTiles) {
            // The first inner tile that returns a feature wins. Later tiles are not asked about
            // the same id.
            feature = ((EntityWithPickableModels) model).getFeatureWithId(featureId);
            if (feature != null) {
                return feature;
            }
        }
        return null;
    }

    @Override
    public boolean prepareForRender() {
        // Once every tile has been prepared, later calls return true without touching the inner
        // tiles.
        if (this.isPrepared) {
            return this.isPrepared;
        }
        boolean prepared = true;
        // Every unprepared tile is tried on each call, even after another one fails, so all tiles
        // make progress together.
        for (int i = 0; i < this.innerTiles.length; i++) {
            Model tile = this.innerTiles[i];
            boolean isPrepared = this.preparedTiles[i];
            if (!isPrepared) {
                this.preparedTiles[i] = tile.prepareForRender();
                if (!this.preparedTiles[i]) {
                    prepared = false;
                }
            }
        }
        if (prepared) {
            this.isPrepared = true;
        }
        return prepared;
    }

    @Override
    public DrawState[] getDrawStates() {
        ArrayList<DrawState> states = new ArrayList<>();
        for (Model tile : innerTiles) {
            // Draw states are concatenated in inner tile order. Each inner tile must return a
            // non-null array here.
            Collections.addAll(states, tile.getDrawStates());
        }
        DrawState[] s = new DrawState[states.size()];
        states.toArray(s);
        return s;
    }

    @Override
    public int getPickStartValue() {
        return ((EntityWithPickableModels) innerTiles[0]).getPickStartValue();
    }

    @Override
    public void setPickStartValue(int pickStart) {
        ((EntityWithPickableModels) innerTiles[0]).setPickStartValue(pickStart);
    }

    @Override
    public long getSizeInBytes() {
        return size;
    }

    @Override
    public void dispose() {
        // Every entry in innerTiles must be non-null here. The array is kept after disposal.
        for (Model tile : innerTiles) {
            tile.dispose();
        }
    }
}
