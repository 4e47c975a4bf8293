package net.dorroria.map3d.context.cslt3dtiles;

import java.util.Collection;

/**
 * Tile visitor that skips renderable tiles, requests the children of the
 * tiles it inspects and tracks whether they are all ready.
 */
public class CullTileVisitor extends TileSelectionVisitor {

    boolean allReady;

    CullTileVisitor(Cslt3DTilesDataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public void init() {
        super.init();
        allReady = true;
    }

    @Override
    public boolean shouldVisit(Tile tile) {
        if (tile.isRenderable()) {
            return false;
        }

        // Run the normal checks too
        return super.shouldVisit(tile);
    }

    @Override
    public Collection<Tile> getChildNodes(Tile tile) {
        // Children are requested and returned only when inspectChildren allows it; null stops the
        // descent. allReady becomes false if any child is neither ready nor failed, so a failed
        // child does not block it.
        if (!inspectChildren(tile)) {
            return null;
        }

        // Loop over children, make sure they are requested
        if (tile.children != null && !tile.children.isEmpty()) {
            for (Tile child : tile.children) {
                dataset.requestTileIfNecessary(child, sceneState);
                if (!child.contentReady && !child.contentFailed) {
                    allReady = false;
                }
            }
        }

        return tile.children;
    }
}
