/*
 * Depth-first visitor that fills dataset.desiredTiles and requests tile loads. For each visible
 * tile it records the nearest ancestors whose content can stand in for it under replace
 * refinement. It descends into a replace-refined tile's children only once their content is ready
 * or has failed. setSceneState must be called before a traversal, since updating, culling and
 * requests all read sceneState.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import java.util.Collection;

import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.tree.TreeNodeVisitor;
import net.dorroria.map3d.util.tree.TreeTraversal;

class TileSelectionVisitor implements TreeNodeVisitor<Tile> {
    
    protected Cslt3DTilesDataset dataset;
    protected SceneState sceneState;
    
    private CullTileVisitor cullVisitor;
    
    /**
     * Leaves dataset and cullVisitor null; setSceneState skips the missing cull visitor.
     */
    TileSelectionVisitor() { }

    TileSelectionVisitor(Cslt3DTilesDataset dataset) {
        this.dataset = dataset;
        
        this.cullVisitor = new CullTileVisitor(dataset);
    }
    
    @Override
    public void init() {
    }

    @Override
    public boolean shouldVisit(Tile tile) {
        tile.update(sceneState);
        return tile.visibilityPlaneMask != -1;
    }

    /**
     * The parent is visited before its children, so its links are already set and each child
     * either points at the parent or inherits the parent's links.
     */
    @Override
    public void visitStart(Tile tile) {
        tile.selected = false;

        tile.parentWithContent = null;
        tile.parentWithReadyContent = null;

        if (tile.parent != null) {
            boolean replace = tile.parent.refine == Tile.Refinement.REPLACE;

            tile.parentWithContent = replace && tile.parent.isRenderable() ? tile.parent : tile.parent.parentWithContent;
            tile.parentWithReadyContent = replace && tile.parent.isRenderable() && tile.parent.contentReady ? tile.parent : tile.parent.parentWithReadyContent;
        }
    }

    /**
     * Every child is requested even when descent is refused, so loading starts while the parent is
     * still shown.
     */
    @Override
    public Collection<Tile> getChildNodes(Tile tile) {
        if (!inspectChildren(tile)) {
            return null;
        }

        boolean allReady = true;
        if (tile.children != null && !tile.children.isEmpty()) {
            boolean replace = tile.refine == Tile.Refinement.REPLACE && tile.isRenderable();
            for (Tile child : tile.children) {
                dataset.requestTileIfNecessary(child, sceneState);

                if (replace) {
                    if (child.url == null) {
                        // A child without its own url is judged by culling its subtree, because it
                        // has no content of its own to wait for.
                        TreeTraversal.doDepthFirstSearch(cullVisitor, child);
                        allReady &= cullVisitor.allReady;
                    } else {
                        allReady &= child.contentReady || child.contentFailed;
                    }
                }
            }
        }

        // Returning null stops descent here until all children are ready or failed, which avoids a
        // gap while the parent is replaced.
        return allReady ? tile.children : null;
    }

    protected boolean inspectChildren(Tile tile) {
        // Renderable additive tiles are wanted regardless of whether their children are inspected.
        if (hasAdditiveContent(tile)) {
            dataset.desiredTiles.add(tile);
        }

        if (tile.screenSpaceError <= dataset.maxScreenSpaceError && !tile.hasTilesetContent) {
            return false;
        }

        // Descend for additive refinement, a nested tileset, or when no ancestor has content to
        // fall back on. Otherwise a replace tile descends only when its child visibility matches
        // VISIBLE_IN_REQUEST_VOLUME.
        if (tile.refine == Tile.Refinement.ADD || tile.hasTilesetContent || tile.parentWithContent == null) {
            return true;
        }

        int childVisibility = tile.getChildVisibility(sceneState);
        if (tile.refine == Tile.Refinement.REPLACE && Tile.ChildVisibility.VISIBLE_IN_REQUEST_VOLUME.matches(childVisibility)) {
            return true;
        }

        return false;
    }

    @Override
    public void foundLeaf(Tile tile) {
        // Additive renderable tiles were already added in inspectChildren, so only the others are
        // added here.
        if (!hasAdditiveContent(tile)) {
            dataset.desiredTiles.add(tile);
        }
    }

    @Override
    public void visitEnd(Tile tile) {
    }

    void setSceneState(SceneState sceneState) {
        this.sceneState = sceneState;
        if (this.cullVisitor != null) {
            this.cullVisitor.setSceneState(sceneState);
        }
    }

    protected boolean hasAdditiveContent(Tile tile) {
        return tile.refine == Tile.Refinement.ADD && tile.isRenderable();
    }

}
