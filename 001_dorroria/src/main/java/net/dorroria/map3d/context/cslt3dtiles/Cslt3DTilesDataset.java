package net.dorroria.map3d.context.cslt3dtiles;

import com.badlogic.gdx.utils.TimeUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.BoundingVolumeIntersection;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.AlphaProvider;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.util.tree.TreeTraversal;

/**
 * Cesium 3D tiles dataset, interprets, loads and selects data from
 * a 3D tiles "tileset.json" description.
 *
 *
 * Selection:
 *
 * Each frame, we check the touchedTiles to determine what to dispose, then
 * remove them all from that set so only tiles that have been touched living
 * for the next frame.
 *
 * The sequence for selection should be
 * 1. heuristics calculate
 * 2. select desired tiles
 * 2b. mark for selection
 * 3. select tiles
 * 4. request tiles that we need
 *      - Do this from within the tiles visitors
 *
 */
public class Cslt3DTilesDataset implements AlphaProvider {

    private static final Logger LOG = LoggerFactory.getLogger(Cslt3DTilesDataset.class);

    private String uniqueId;
    private String name;

    Tileset tileset;

    double maxScreenSpaceError;

    private TileSelectionHeuristics heuristics = new TileSelectionHeuristics(this);
    /**
     * Tiles reached by selection this frame. A tile touched last frame but not this one is
     * disposed at the end of selectRenderableTiles.
     */
    Set<Tile> touchedTiles = new LinkedHashSet<>();
    Set<Tile> desiredTiles = new LinkedHashSet<>();

    Set<Tile> renderableTiles = new LinkedHashSet<>();
    List<Tile> scratchList = new LinkedList<>();

    /**
     * Set true if something in the tiles changes.  Used by LOD renderer.
     */
    boolean dirty = false;

    /**
     * Last user-initiated scene-update value seen. New tile requests are held off until half a
     * second after it.
     */
    private long tileDelaySceneUpdated = -1;

    /** Tile stacks */
    private Stack<Tile> tmpStack1 = new Stack<>();
    /**
     * tmpStack1 is shared by markTilesForSelection and traverseTilesAndSelect, and each clears it
     * before use.
     */
    private Stack<Tile> tmpStack2 = new Stack<>();

    private TileSelectionVisitor tileVisitor = new TileSelectionVisitor(this);

    private Cslt3DTilesLoadingQueue tileQueue = new Cslt3DTilesLoadingQueue(this);

    private Cslt3DTileSetProvider tilesetProvider;

    private double alpha = 1.0;

    /**
     * Construct a tileset instance at a given entry point
     */
    public Cslt3DTilesDataset(String uniqueId, String name, String tilesetUrl) {
        this(uniqueId, name, new JSON3DTileSetProvider(tilesetUrl));
    }

    public Cslt3DTilesDataset(String uniqueId, String name, Cslt3DTileSetProvider tilesetProvider) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.tilesetProvider = tilesetProvider;

        // Loading starts in the constructor. tileset stays null and isReady() stays false until
        // the provider's callback delivers the root.
        loadDataset();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public String getTilesetUrl() {
        return tilesetProvider.getSource();
    }

    /**
     * Null until the tileset has loaded.
     */
    public BoundingVolume getBoundingVolume() {
        return tileset == null ? null : tileset.rootTile.boundingVolume;
    }

    private void loadDataset() {
        tilesetProvider.loadTileSet(new ResourceCallback<Tileset>() {
            @Override
            public void retrievedResource(Tileset tileSet) {
                Cslt3DTilesDataset.this.tileset = tileSet;
            }

            @Override
            public void resourceFailed() {
                LOG.error("Loading tileset failed: " + tilesetProvider.getSource());
            }
        });
    }

    public void reloadDataset() {
        // Cleared first so isReady() is false while the reload is pending. A failed reload leaves
        // it null.
        tileset = null;

        loadDataset();
    }

    public boolean isReady() {
        return tileset != null;
    }

    /**
     * One selection pass per frame: heuristics, desired tiles, marking, traversal, capping the
     * count, disposing untouched tiles, then feeding the load queue. The tileset must already be
     * loaded. Picking reuses the previous result and changes no state.
     */
    public Set<Tile> selectRenderableTiles(SceneState sceneState) {

        // Just return previous selection - cache is assumed still valid
        if (sceneState.isPicking()) {
            return renderableTiles;
        }

        // Snapshot of last frame's touched tiles, compared with this frame's after traversal.
        Set<Tile> oldTiles = new LinkedHashSet<>(touchedTiles);
        renderableTiles.clear();
        touchedTiles.clear();

        boolean sceneValid = heuristics.calculate(sceneState, dirty);

        /** Local cache, not stored in Tileset instance */
        populateDesiredTiles(sceneState);

        markTilesForSelection(sceneState);

        // Actually traverses
        traverseTilesAndSelect(sceneState);

        // When the heuristics report the scene as not valid, the set is cut to the maximum,
        // keeping the first tiles in Tile's natural order. With a maximum of 100 and 130 selected,
        // the last 30 in sort order are dropped.
        if (!sceneValid && renderableTiles.size() > heuristics.getMaxRenderableTiles()) {
            scratchList.addAll(renderableTiles);
            Collections.sort(scratchList);
            renderableTiles.clear();
            for (Tile tile : scratchList) {
                renderableTiles.add(tile);
                if (renderableTiles.size() == heuristics.getMaxRenderableTiles()) {
                    break;
                }
            }
            scratchList.clear();
        }

        // Tiles touched last frame but not this one are disposed, and the same set is handed to
        // the loading queue.
        oldTiles.removeAll(touchedTiles);
        for (Tile oldTile: oldTiles) {
            oldTile.dispose();
        }

        tileQueue.processQueue(oldTiles);

        return renderableTiles;
    }

    private void populateDesiredTiles(SceneState sceneState) {
        desiredTiles.clear();

        // Selection stops at the root if the camera is outside its request volume, if its error is
        // already within maxScreenSpaceError, or if its plane mask is -1.
        if (!tileset.rootTile.isInsideViewerRequestVolume(sceneState)) {
            return;
        }

        tileset.rootTile.update(sceneState);

        double rootScreenSpaceError = Tile.computeScreenSpaceError(tileset.rootTile.distanceToCamera, tileset.geometricError, sceneState);
        if (rootScreenSpaceError <= maxScreenSpaceError) {
            return;
        }

        if (tileset.rootTile.visibilityPlaneMask == -1) {
            return;
        }

        requestTileIfNecessary(tileset.rootTile, sceneState);

        tileVisitor.setSceneState(sceneState);
        TreeTraversal.doDepthFirstSearch(tileVisitor, tileset.rootTile);
    }

    /**
     * Process tiles in desiredTile set, marking them for selection
     * @param sceneState
     */
    private void markTilesForSelection(SceneState sceneState) {
        /** Desired tiles */
        for (Tile tile: desiredTiles) {
            if (tile.refine == Tile.Refinement.ADD && tile.isRenderable()) {
                // Stamping the frame number is what makes a selection current. Traversal ignores
                // selected flags left over from earlier frames.
                tile.selected = true;
                tile.selectedFrameNum = sceneState.getFrameNumber();
            } else {
                // At this point, we have to select a tile.
                Tile readyTile = null;
                if (tile.contentReady && tile.isRenderable()) {
                    readyTile = tile;
                } else {
                    readyTile = tile.parentWithReadyContent;
                }

                // Trivial case - found a parent with ready content
                if (readyTile != null) {
                    readyTile.selected = true;
                    readyTile.selectedFrameNum = sceneState.getFrameNumber();
                } else {
                    // No parent found, need to dig through children finding READY tiles
                    Stack<Tile> childStack = tmpStack1;
                    childStack.clear();
                    childStack.push(tile);
                    while (!childStack.isEmpty()) {
                        Tile current = childStack.pop();
                        if (current.children != null && !current.children.isEmpty()) {
                            for (Tile child : current.children) {
                                if (child.contentReady) {
                                    child.selected = true;
                                    child.selectedFrameNum = sceneState.getFrameNumber();
                                }
                                // Skip depths greater than 1
                                if (child.depth - tile.depth < 2 && (!child.contentReady || child.refine == Tile.Refinement.ADD)) {
                                    childStack.push(child);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raw tree traversal - has to look through all tiles.  Need to look for tiles that
     * were previously either refined and children are no longer visible, or mixed selection.
     */
    private void traverseTilesAndSelect(SceneState sceneState) {
        // Depth-first walk with an explicit stack. A selected replacement tile with children goes
        // on parentStack with the current tileStack size. Once tileStack shrinks back to that
        // size, all its descendants are done and the parent itself is added, so descendants enter
        // renderableTiles before it.
        Stack<Tile> tileStack = tmpStack1;
        tileStack.clear();
        Stack<Tile> parentStack = tmpStack2;
        parentStack.clear();

        tileStack.push(tileset.rootTile);

        while (!tileStack.isEmpty() || !parentStack.isEmpty()) {
            if (!parentStack.isEmpty()) {
                Tile parentTile = parentStack.peek();
                if (parentTile.stackLength == tileStack.size()) {
                    parentStack.pop();
                    addRenderableTile(parentTile);
                    continue;
                }
            }

            Tile tile = tileStack.pop();

            // Tile has not been updated, no need to traverse it
            if (tile.updateFrameNum != sceneState.getFrameNumber()) {
                continue;
            }

            if (tile.children != null && !tile.children.isEmpty()) {
                // Sorted in place so the push order, and therefore the reversed pop order, follows
                // Tile's natural ordering.
                Collections.sort(tile.children);
            }

            if (tile.selected && tile.selectedFrameNum == sceneState.getFrameNumber() && tile.isRenderable()) {
                if (tile.refine == Tile.Refinement.ADD) {
                    addRenderableTile(tile);
                } else {
                    // Counts the selected replacement tiles enclosing this one. Any non-zero count
                    // means a selected tile lies under another, which is recorded as mixed
                    // content.
                    tile.selectionDepth = parentStack.size();

                    if (tile.selectionDepth > 0) {
                        tileset.hasMixedContent = true;
                    }

                    if (tile.children == null || tile.children.isEmpty()) {
                        addRenderableTile(tile);
                        continue;
                    } else {
                        parentStack.push(tile);
                        tile.stackLength = tileStack.size();
                    }
                }
            }

            if (tile.children != null && !tile.children.isEmpty()) {
                for (Tile child : tile.children) {
                    tileStack.push(child);
                }
            }
        }
    }

    private void addRenderableTile(Tile tile) {
        // Only ready content is added. A tile with a non-zero plane mask also needs its content
        // not to be fully outside.
        if (tile.contentReady && (tile.visibilityPlaneMask == 0 || tile.contentVisibility != BoundingVolumeIntersection.OUTSIDE)) {
            renderableTiles.add(tile);
        }
    }

    /**
     * Check content state and if necessary, add it to tile queue for processing.  Checked up front
     * so items can be proprocessed or precached.
     *
     * This may not belong here but it is convenient to be able to do it from here.
     */
    void requestTileIfNecessary(Tile tile, SceneState sceneState) {
        // Track all touched tiles
        touchedTiles.add(tile);
        // A touched tile is no longer disposed, so a processor's result arriving for it is
        // accepted again.
        tile.disposed = false;

        // Nothing is requested for tiles with no content URL, with finished content, or with a
        // request already in flight.
        if (tile.fullUrl == null || tile.contentReady || tile.contentFailed || tile.requested) {
            return;
        }

        long curTime = TimeUtils.nanoTime();

        long sceneUpdated = sceneState.getUserInitiatedSceneUpdated();
        if (sceneUpdated != tileDelaySceneUpdated) {
            tileDelaySceneUpdated = sceneUpdated;
        }

        // Wait longer time for moving cameras, might be too short.  On the other
        // hand it's nice for when a tileset is loading that we don't have to wait.
        if (curTime - tileDelaySceneUpdated < 500000000l) {
            return;
        }

        tileQueue.addTile(tile);
        // Set only once the tile is queued, so a tile held back by the delay is tried again on a
        // later frame.
        tile.requested = true;
    }


    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isTerrainDataset() {
        // A dataset counts as terrain if its source contains "terrain" or "elevation", ignoring
        // case. A null source is never terrain.
        return tilesetProvider.getSource() != null && (tilesetProvider.getSource().toLowerCase().contains("terrain") || tilesetProvider.getSource().toLowerCase().contains("elevation"));
    }

    public Cslt3DTileSetProvider getProvider() {
        return tilesetProvider;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public Tileset getTileset() {
        return tileset;
    }

    @Override
    public double getAlpha() {
        return alpha;
    }

    public void dispose() {
        if (tilesetProvider != null) {
            tilesetProvider.dispose();
        }
    }
}
