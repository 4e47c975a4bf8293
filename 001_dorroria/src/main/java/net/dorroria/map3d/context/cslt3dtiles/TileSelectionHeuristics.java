/*
 * Chooses which tiles of a 3D tiles dataset to render in a frame. It walks the tile tree
 * depth-first and, if too many leaves are found, loosens the selection and walks it again until
 * the count fits a budget. The inner visitor updates each tile from the scene state, records the
 * nearest and farthest camera distance, and gathers leaves into visitedTiles. Each extra pass
 * either inflates the screen-space error of far tiles or doubles dataset.maxScreenSpaceError. One
 * result is cached per scene update frame.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.tree.TreeNodeVisitor;
import net.dorroria.map3d.util.tree.TreeTraversal;

public class TileSelectionHeuristics {

    public static int DEFAULT_MAX_TILES                      = 150;
    public static int DEFAULT_MAX_BYTES_SIZE                 = 1024 * 1024 * 100; // 100 mb

    /**
     * The error limit starts at 4 and doubles each pass while below 256 (4, 8, 16, 32, 64, 128,
     * 256), so there are at most six doublings.
     */
    public static double SCREEN_SPACE_ERROR_START            = 4d;
    public static double SCREEN_SPACE_ERROR_MAX              = 256d;
    public static double SCREEN_SPACE_ERROR_MULTIPLIER       = 2.0d;

    /**
     * The multiplier runs 2, 3, 4, 5 and only applies while it is at most 5, so there are at most
     * four distance-adjustment passes.
     */
    public static double DISTANCE_MULTIPLIER_START           = 2.0d;
    public static double DISTANCE_MULTIPLIER_MAX             = 5.0d;
    public static double DISTANCE_MULTIPLIER_INCREMENT       = 1.0d;

    private Cslt3DTilesDataset dataset;
    private HeuristicsTileVisitor visitor = new HeuristicsTileVisitor();
    private SceneState sceneState;
    /**
     * Cleared before every search, so after calculate it holds only the final pass's leaves.
     */
    private List<Tile> visitedTiles = new LinkedList<>();
    /**
     * Frame and result of the last calculation, reused when the same scene update frame is asked
     * for again without force.
     */
    private long lastFrame = -1;
    private boolean lastRet;
    /**
     * Reset only at the start of calculate and widened by every visited tile, not just leaves,
     * across all passes.
     */
    private double tileDistanceMin;
    private double tileDistanceMax;

    private int maxRenderableTiles = DEFAULT_MAX_TILES;

    TileSelectionHeuristics(Cslt3DTilesDataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Returns true when the final leaf count is within maxRenderableTiles. The loop stops once the
     * count fits or no further loosening is possible.
     */
    boolean calculate(SceneState sceneState, boolean force) {

        if (!force && lastFrame == sceneState.getSceneUpdateFrame()) {
            return lastRet;
        }

        this.sceneState = sceneState;

        tileDistanceMin = Double.MAX_VALUE;
        tileDistanceMax = -1;

        // Restarting from the strict limit each call lets the limit fall again when the view gets
        // simpler. The dataset keeps the value of the last pass.
        dataset.maxScreenSpaceError = SCREEN_SPACE_ERROR_START;
        double maxScreenSpaceError = SCREEN_SPACE_ERROR_MAX;
        double screenSpaceErrorMultiplier = SCREEN_SPACE_ERROR_MULTIPLIER;
        double distanceMultiplier = DISTANCE_MULTIPLIER_START;
        double maxDistanceMultiplier = DISTANCE_MULTIPLIER_MAX;
        double distanceMultiplierIncrement = DISTANCE_MULTIPLIER_INCREMENT;

        Double angle = null;

        Double initialDistanceMin = null;
        Double initialDistanceMax = null;

        boolean first = true;

        while (true) {
            visitedTiles.clear();
            TreeTraversal.doDepthFirstSearch(visitor, dataset.tileset.rootTile);

            // Distances from the first pass are kept as the fixed reference for all later distance
            // scaling.
            if (initialDistanceMin == null) {
                initialDistanceMin = tileDistanceMin;
                initialDistanceMax = tileDistanceMax;
            }

            if (first) {
                maxRenderableTiles = DEFAULT_MAX_TILES;
                first = false;
            }

            if (visitedTiles.size() > maxRenderableTiles) {
                // Far tiles are only rescaled when the overflow is under 1000 leaves and the
                // multiplier has steps left. Otherwise the loop falls back to raising the error
                // limit.
                boolean adjustDistances = visitedTiles.size() < 1000 && distanceMultiplier <= maxDistanceMultiplier;
                if (adjustDistances) {

                    // The angle between the camera's forward vector and the direction from eye to
                    // origin is computed once per call. A target at the origin gives 0, which
                    // disables distance scaling, as does any angle up to 1 radian.
                    if (angle == null) {
                        if (sceneState.getCamera().getTarget().epsilonEquals(0, 0, 0, 1e-6)) {
                            angle = 0.0;
                        } else {
                            Vector3d v = Vector3d.getPooledInstance().set(0, 0, 0)
                                    .sub(sceneState.getCamera().getEye())
                                    .nor();
                            angle = Math.acos(v.dot(sceneState.getCamera().getForward()));
                            v.dispose();
                        }
                    }

                    adjustDistances = angle > 1.0;
                }
                if (adjustDistances) {

                    // This gives 0.5 at 1 radian and 0 at π/2. With reference distances 100 and
                    // 1100, the threshold is 600 at 1 radian and 100 at π/2, so looking further
                    // away from the origin rescales more tiles.
                    double adjustmentPercentage = 0.5 - ((angle - 1.0) / (Math.PI / 2.0 - 1.0)) * 0.5;
                    double changeThreshold = initialDistanceMin + (initialDistanceMax - initialDistanceMin) * adjustmentPercentage;

                    for (Tile tile : visitedTiles) {

                        if (tile.distanceToCamera > changeThreshold) {
                            // Example: reference 100 to 1100, a tile at 600, multiplier 2. The
                            // factor is 2 × 0.5 = 1, so the error is computed as if the tile were
                            // at 1200.
                            double distanceMultiplier2 = distanceMultiplier * ((tile.distanceToCamera - initialDistanceMin) / (initialDistanceMax - initialDistanceMin));
                            double distanceToCamera = tile.distanceToCamera + tile.distanceToCamera * distanceMultiplier2;
                            tile.screenSpaceError = Tile.computeScreenSpaceError(distanceToCamera, tile.geometricError,
                                    sceneState);
                        }
                    }

                    distanceMultiplier += distanceMultiplierIncrement;

                    // After the last step the error is recomputed from the true distance, so the
                    // next pass falls through to raising the limit.
                    if (distanceMultiplier > maxDistanceMultiplier) {
                        for (Tile tile : visitedTiles) {
                            tile.screenSpaceError = Tile.computeScreenSpaceError(tile.distanceToCamera,
                                    tile.geometricError, sceneState);
                        }
                    }

                } else if (dataset.maxScreenSpaceError < maxScreenSpaceError) {
                    dataset.maxScreenSpaceError *= screenSpaceErrorMultiplier;
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        lastFrame = sceneState.getSceneUpdateFrame();
        // This can be false when the limit has reached its maximum and the leaves still exceed the
        // budget.
        lastRet = visitedTiles.size() <= maxRenderableTiles;
        return lastRet;
    }

    public int getMaxRenderableTiles() {
        return maxRenderableTiles;
    }

    /**
     * Tracks distances and collects leaves for calculate. It skips tiles whose visibilityPlaneMask
     * is -1 after updating them.
     */
    private class HeuristicsTileVisitor implements TreeNodeVisitor<Tile> {

        @Override
        public void init() {
        }

        @Override
        public boolean shouldVisit(Tile tile) {
            tile.update(sceneState);
            return tile.visibilityPlaneMask != -1;
        }

        @Override
        public void visitStart(Tile tile) {
            if (tile.distanceToCamera > tileDistanceMax) {
                tileDistanceMax = tile.distanceToCamera;
            }
            if (tile.distanceToCamera < tileDistanceMin) {
                tileDistanceMin = tile.distanceToCamera;
            }
        }

        @Override
        public Collection<Tile> getChildNodes(Tile tile) {
            // Descent stops at a tile already within the error limit unless it holds a nested
            // tileset, so a higher limit yields fewer, coarser leaves.
            if (tile.screenSpaceError <= dataset.maxScreenSpaceError && !tile.hasTilesetContent) {
                return null;
            }
            return tile.children;
        }

        @Override
        public void foundLeaf(Tile tile) {
            visitedTiles.add(tile);
        }

        @Override
        public void visitEnd(Tile tile) {
        }
    }

}
