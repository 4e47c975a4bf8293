package net.dorroria.map3d.renderer.hlod;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.DelayingImageTileProvider;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.renderer.hlod.tessellation.SimpleTileTessellator;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.terrain.ProvidesTerrainUpdates;
import net.dorroria.map3d.terrain.TerrainListener;
import net.dorroria.map3d.workqueue.SequentialWorker;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * Represents a single tile in a QuadTree. Also responsible for lazy loading of its ImageTiles
 * and meshes through the {@link Worker} system.
 *
 */
public class QuadTreeTile implements TerrainListener, Comparable<QuadTreeTile>, Disposable {
    /**
     * A coarse 2x2 tessellator used to compute the approximate bounding positions of a tile.
     */
    private static final TileTessellator boundingPositionTessellator = new SimpleTileTessellator(2, 2);

    /**
     * The parent QuadTree this tile belongs to.
     */
    private QuadTree owner;

    /**
     * The X index of this tile within its parent at the current level.
     */
    int x;
    /**
     * The Y index of this tile within its parent at the current level.
     */
    int y;
    /**
     * The level of this tile within the QuadTree
     */
    int level;
    /**
     * The parent tile of this tile in the QuadTree
     */
    QuadTreeTile parent;

    /**
     * The four children of this tile in the QuadTree
     */
    QuadTreeTile southwestChild, southeastChild, northwestChild, northeastChild;
    /**
     * The geodetic bounds of this tile
     */
    GeodeticRectangle rectangle;

    /**
     * The bounds of the tile represented by this object, relative to the native coordinate system
     * of the underlying imagery.
     */
    GeodeticRectangle nativeRectangle;

    private Vector3d southwestCartesian;
    private Vector3d southNormal;
    private Vector3d northeastCartesian;
    private Vector3d northNormal;

    private Vector3d westMidpointCartesian;
    private Vector3d westNormal;
    private Vector3d eastMidpointCartesian;
    private Vector3d eastNormal;

    /**
     * Bounding sphere around this entire Tile
     */
    private Sphere boundingSphere;

    /**
     * Bounding positions representing a 3D bounding box around this Tile
     */
    private List<Vector3d> boundingPositions;

    /**
     * The set of ImageTiles associated with this QuadTreeTile. Populated lazily on a background thread
     */
    private List<ImageTile> imageTiles;

    /**
     * Whether or not the tile image set is currently being generated
     */
    private boolean isGeneratingImageTiles;

    /**
     *  Whether or not the tile images have been generated for this tile
     */
    private boolean hasGeneratedImageTiles;

    /**
     * The tessellated mesh representing a highly-tessellated grid mesh for this tile. Used primarily
     * to construct the Tile/Mesh used by the Scene
     */
    private TessellatedMesh tMesh;

    /**
     * A scratch space for recycling meshes across individual tile tessellations
     */
    private TessellatedMesh scratchMesh;

    /**
     * The actual Mesh representation of this Tile, as used by the Scene.
     */
    private Mesh mesh;

    /**
     * Whether or not this Tile's mesh needs to be regenerated at the next opportunity
     */
    private boolean meshNeedsRegeneration;

    /**
     * Whether or not the generated TessellatedMesh has been queued up to be generated into a Mesh
     */
    private boolean isMeshQueued;

    /**
     * Whether or not the Tessellator task has been queued
     */
    private boolean isTessellatedMeshQueued;

    /**
     * If pacing tile updates is enabled, this indicates when the underlying scene was updated last. This is used to update
     * the current delay depending on user interaction.
     */
    private long tileDelaySceneUpdated = -1;

    /**
     * Whether or not this Tile is enqueued in the various associated Work queues (prevents redundant queuing of these same
     * Tiles over and over)
     */
    boolean needsProcessing = true;

    /**
     * Whether or not this Tile is currently a TerrainListener
     */
    private boolean terrainListenerRegistered = false;

    /**
     * Whether or not this Tile is currently considered in the running algorithm to determine
     * which tiles need to be rendered
     */
    private boolean isCurrent = true;

    /**
     * The distance of this Tile from the camera
     */
    private double distanceToCamera;

    /**
     * The frame number when the distance to the camera was correctly computed. Used to prevent multiple computations
     * of the same value (due to multiple callers)
     */
    private long distanceToCameraFrame = -1;

    /**
     * A storage location for custom data on the Tile.
     */
    private Map<String, Object> cachedData = new HashMap<>();

    /**
     * The set of Cancellable work currently progressing and bound to this Tile
     */
    private Set<Cancellable> cancellableWork = new HashSet<>();

    /**
     * Constructs a new QuadTreeTile(). Overloaded for convenience if a parent is not known.
     *
     * @param owner The parent QuadTree this tile belongs to.
     * @param x     The X index of this tile within its parent at the current level
     * @param y     The Y index of this tile within its parent at the current level
     * @param level The level of this tile within the QuadTree
     */
    QuadTreeTile(QuadTree owner, int x, int y, int level) {
        this(owner, null, x, y, level);
    }

    /**
     * Constructs a new QuadTreeTile() with the given parent.
     *
     * @param owner  The parent QuadTree this tile belongs to.
     * @param parent The parent QuadTreeTile. May be null for top-level QuadTree tiles.
     * @param x      The X index of this tile within its parent at the current level
     * @param y      The Y index of this tile within its parent at the current level
     * @param level  The level of this tile within the QuadTree
     */
    QuadTreeTile(QuadTree owner, QuadTreeTile parent, int x, int y, int level) {
        this.owner = owner;
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.level = level;
        // Both rectangles must be set before computeBoundsAndMesh runs, because it passes this
        // tile to the tessellator while the constructor is still running.
        rectangle = owner.tilingSystem.tileXYToRect(x, y, level);
        nativeRectangle = owner.tilingSystem.tileXYToNativeRect(x, y, level);

        computeBoundsAndMesh();
    }

    /**
     * Computes an approximate set of bounding positions and a mesh based on the UV coordinates
     * of this Tile.
     */
    private void computeBoundsAndMesh() {
        Ellipsoid ellipsoid = owner.tilingSystem.getProjection().getEllipsoid();

        southwestCartesian = ellipsoid.toVector3d(rectangle.getSouthwest());
        northeastCartesian = ellipsoid.toVector3d(rectangle.getNortheast());

        // Setup (very, very) approximate bounds
        Geodetic3d g3d = new Geodetic3d((rectangle.south + rectangle.north) * 0.5, rectangle.west);
        westMidpointCartesian = ellipsoid.toVector3d(g3d);
        // The cross products are ordered so that both side normals point away from the tile: west
        // midpoint x Z for the west plane and Z x east midpoint for the east plane. A positive dot
        // product in getDistanceToTile means the eye is outside that side.
        westNormal = new Vector3d(westMidpointCartesian).crs(Vector3d.Z).nor();
        g3d.setLongitude(rectangle.east);
        eastMidpointCartesian = ellipsoid.toVector3d(g3d);
        eastNormal = new Vector3d(Vector3d.Z).crs(eastMidpointCartesian).nor();

        Vector3d westVector = new Vector3d(westMidpointCartesian).sub(eastMidpointCartesian);
        Vector3d eastWestNormal = new Vector3d(westVector).nor();

        Vector3d southSurfaceNormal;
        // For a tile entirely north of the equator, the southwest reference point is moved onto
        // the west plane along the east-west chord through the centre of the south edge. The south
        // normal is then based on the surface normal at that south centre rather than at a corner.
        if (rectangle.south > 0) {
            g3d.setLongitude(0.5 * (rectangle.west + rectangle.east));
            g3d.setLatitude(rectangle.south);
            Vector3d southCenterCartesian = ellipsoid.toVector3d(g3d);
            Plane westPlane = new Plane(westNormal, southwestCartesian);
            Ray3d ray = new Ray3d(southCenterCartesian, eastWestNormal);
            southwestCartesian = westPlane.getIntersection(ray);
            ray.dispose();
            southSurfaceNormal = ellipsoid.getGeodeticSurfaceNormal(southCenterCartesian);
        } else {
            southSurfaceNormal = ellipsoid.getGeodeticSurfaceNormal(rectangle.getSoutheast());
        }
        southNormal = new Vector3d(southSurfaceNormal).crs(westVector).nor();

        Vector3d northSurfaceNormal;
        // This mirrors the south-edge case for a tile entirely south of the equator. The northeast
        // reference point is moved onto the east plane along the reversed chord through the centre
        // of the north edge.
        if (rectangle.north < 0) {
            g3d.setLongitude(0.5 * (rectangle.west + rectangle.east));
            g3d.setLatitude(rectangle.north);
            Vector3d northCenterCartesian = ellipsoid.toVector3d(g3d);
            Plane eastPlane = new Plane(eastNormal, northeastCartesian);
            Ray3d ray = new Ray3d(northCenterCartesian, new Vector3d(eastWestNormal).scl(-1.0));
            northeastCartesian = eastPlane.getIntersection(ray);
            ray.dispose();
            northSurfaceNormal = ellipsoid.getGeodeticSurfaceNormal(northCenterCartesian);
        } else {
            northSurfaceNormal = ellipsoid.getGeodeticSurfaceNormal(rectangle.getNorthwest());
        }
        northNormal = new Vector3d(westVector).crs(northSurfaceNormal).nor();

        // The coarse 2x2 tessellator is given this tile before construction has finished. Only the
        // fields set above are usable at this point. The bounding sphere is built from these
        // positions and is not updated when a finer mesh arrives.
        boundingPositions = boundingPositionTessellator.compute(this, new VertexAttribute(VertexAttributes.Usage.Position, 3, "position")).getPositions();
        boundingSphere = Sphere.createSphereFromPoints(boundingPositions);
    }

    /**
     * Computes and caches the distance from this tile to the camera per the given scene state. This value is used
     * regularly when performing culling and LOD picking algorithms to determine which tiles are to be rendered.
     *
     * @param sceneState The SceneState containing the system-wide camera and scene state
     * @return The distance between the Tile and camera
     */
    double getDistanceToTile(SceneState sceneState) {
        // The distance is cached per frame number, so repeated calls within a frame cost nothing.
        // compareTo reads this cache, so it may compare values from different frames.
        if (distanceToCameraFrame == sceneState.getFrameNumber()) {
            return distanceToCamera;
        }

        Vector3d eyePosition = sceneState.getCamera().getEye();
        Geodetic3d eyeGeodetic = sceneState.getCameraGeodetic3d();

        distanceToCamera = 0;

        if (!rectangle.contains(eyeGeodetic)) {
                        /*
                         * Approximate the distance using the planes through the tile's four edges:
                         * if the eye lies outside a west/east or south/north plane, the squared
                         * distance to that plane is accumulated.
                         */
            Vector3d vectorFromSouthwest = Vector3d.getPooledInstance().set(eyePosition).sub(southwestCartesian);
            double distToWestPlane = vectorFromSouthwest.dot(westNormal);
            double distToSouthPlane = vectorFromSouthwest.dot(southNormal);
            Vector3d vectorFromNortheast = Vector3d.getPooledInstance().set(eyePosition).sub(northeastCartesian);
            double distToEastPlane = vectorFromNortheast.dot(eastNormal);
            double distToNorthPlane = vectorFromNortheast.dot(northNormal);

            // West and east are exclusive, as are south and north. At most two squared plane
            // distances are added, one from each pair.
            if (distToWestPlane > 0) {
                distanceToCamera += distToWestPlane * distToWestPlane;
            } else if (distToEastPlane > 0) {
                distanceToCamera += distToEastPlane * distToEastPlane;
            }
            if (distToSouthPlane > 0) {
                distanceToCamera += distToSouthPlane * distToSouthPlane;
            } else if (distToNorthPlane > 0) {
                distanceToCamera += distToNorthPlane * distToNorthPlane;
            }

            // Both pooled vectors are returned to the pool after every calculation outside the
            // rectangle. Returning only one would leak pool entries.
            vectorFromSouthwest.dispose();
            vectorFromNortheast.dispose();
        }

        /*
                 * cameraHeight #meters above the globe
                 */
        distanceToCamera += (eyeGeodetic.getHeight() * eyeGeodetic.getHeight());

        // The result is an approximation, not a true Euclidean distance. With the eye 3 m outside
        // the west plane, 4 m outside the south plane and at height 0, it is sqrt(9 + 16) = 5.
        // When the eye is inside the rectangle, only the height counts.
        distanceToCamera = Math.sqrt(distanceToCamera);

        distanceToCameraFrame = sceneState.getFrameNumber();

        return distanceToCamera;
    }

    /**
     * Returns the southwest child of this QuadTreeTile. Will create the child QuadTree tile if it does not currently exist.
     *
     * @return The southwest QuadTree child
     */
    public QuadTreeTile getSouthwestChild() {
        if (southwestChild == null) {
            // Children sit one level down with doubled indices, and south children use the odd y.
            // For example, tile (3, 5) at level 4 has a southwest child at (6, 11) on level 5 and
            // a northwest child at (6, 10).
            southwestChild = new QuadTreeTile(owner, this, x * 2, y * 2 + 1, level + 1);
        }
        return southwestChild;
    }

    /**
     * Returns the southeast child of this QuadTreeTile. Will create the child QuadTree tile if it does not currently exist.
     *
     * @return The southeast QuadTree child
     */
    public QuadTreeTile getSoutheastChild() {
        if (southeastChild == null) {
            southeastChild = new QuadTreeTile(owner, this, x * 2 + 1, y * 2 + 1, level + 1);
        }
        return southeastChild;
    }

    /**
     * Returns the northwest child of this QuadTreeTile. Will create the child QuadTree tile if it does not currently exist.
     *
     * @return The northwest QuadTree child
     */
    public QuadTreeTile getNorthwestChild() {
        if (northwestChild == null) {
            northwestChild = new QuadTreeTile(owner, this, x * 2, y * 2, level + 1);
        }
        return northwestChild;
    }

    /**
     * Returns the northeast child of this QuadTreeTile. Will create the child QuadTree tile if it does not currently exist.
     *
     * @return The northeast QuadTree child
     */
    public QuadTreeTile getNortheastChild() {
        if (northeastChild == null) {
            northeastChild = new QuadTreeTile(owner, this, x * 2 + 1, y * 2, level + 1);
        }
        return northeastChild;
    }

    /**
     * Returns the parent QuadTree tile.
     *
     * @return The parent QuadTree tile.
     */
    public QuadTreeTile getParent() {
        return parent;
    }

    /**
     * Returns the geodetic rectangle associated with this QuadTree tile.
     *
     * @return The geodetic rectangle associated with this QuadTree tile.
     */
    public GeodeticRectangle getRectangle() {
        return rectangle;
    }

    /**
     * Returns the native geodetic rectangle associated with this Quadtree tile.
     *
     * @return The native geodetic rectangle in the same Projection as the underlying TileProvider data
     */
    public GeodeticRectangle getNativeRectangle() {
        return nativeRectangle;
    }

    /**
     * Returns the Ellipsoid associated with this tile.
     *
     * @return The Ellipsoid associated with this tile.
     */
    public Ellipsoid getEllipsoid() {
        return owner.tilingSystem.getProjection().getEllipsoid();
    }

    /**
     * Returns the TilingSystem associated with this tile.
     *
     * @return The TilingSystem associated with this tile.
     */
    public TilingSystem getTilingSystem() {
        return owner.tilingSystem;
    }

    /**
     * Returns the TilingSystem associated with the underlying image tile provider. If there is no
     * image provider enabled for this QuadTree, the underlying coordinate system of the Tile
     * will be returned instead (same as calling getTilingSystem()).
     * <p>
     * The primary use case for this method is to retrieve the current underlying coordinates of
     * the image tiles.
     *
     * @return The TilingSystem associated with the underlying image tile provider
     */
    public TilingSystem getImageProviderTilingSystem() {
        return owner.imageTileProvider == null ? getTilingSystem() : owner.imageTileProvider.getTilingSystem();
    }


    /**
     * Returns the bounding positions of this Tile.
     *
     * @return The bounding positions of this Tile.
     */
    public List<Vector3d> getBoundingPositions() {
        // Once a tessellated mesh exists, its finer positions are returned. When getTileMesh turns
        // that mesh into a Mesh and clears tMesh, the coarse bounding positions are returned
        // again.
        return tMesh != null ? tMesh.getPositions() : boundingPositions;
    }

    /**
     * Returns true if this QuadTreeTile contains any ImageTiles.
     *
     * @return true if this QuadTreeTile contains any ImageTiles.
     */
    public boolean hasImageTiles() {
        if (imageTiles != null) {
            return !imageTiles.isEmpty();
        }
        // Before generation has finished, a tile with a provider reports true. This lets callers
        // treat it as having images still to come. Without a provider, or after generation
        // produced an empty list, it reports false.
        return !(owner.imageTileProvider == null || hasGeneratedImageTiles);
    }

    /**
     * Returns true if all the image tiles for this QuadTree are ready.
     *
     * @return true if all the image tiles for this QuadTree are ready.
     */
    public boolean isAllImageTilesReady() {
        if (imageTiles == null) {
            return false;
        }
        for (ImageTile imageTile : imageTiles) {
            if (!imageTile.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the current ImageTiles associated with this QuadTreeTile. If none have been set/generated,
     * a work task to generate the ImageTiles is queued up and this method will return null.
     *
     * @return The current ImageTiles associated with this QuadTreeTile.
     */
    public List<ImageTile> getImageTiles() {
        if (imageTiles != null || isGeneratingImageTiles || !owner.imageTileProvider.isReady()) {
            return imageTiles;
        }

        // With a delaying provider, image generation waits while the user is still moving the
        // scene. The update time is compared against TimeUtils.nanoTime, so it is treated as a
        // nanosecond timestamp.
        if (owner.imageTileProvider instanceof DelayingImageTileProvider) {
            long curTime = TimeUtils.nanoTime();
            long sceneUpdated = Context.getInstance().getSceneController().getSceneState().getUserInitiatedSceneUpdated();
            if (sceneUpdated != tileDelaySceneUpdated) {
                tileDelaySceneUpdated = sceneUpdated;
            }
            int delayMillis = ((DelayingImageTileProvider) owner.imageTileProvider).getDelayMillis();
            // The delay is in milliseconds and the timestamps are in nanoseconds, so it is scaled
            // by 1,000,000; a 250 ms delay becomes 250,000,000 ns. Until that much time has passed
            // since the last user-initiated scene update, null is returned and nothing is queued,
            // so the next call checks again.
            if (curTime - tileDelaySceneUpdated < delayMillis * 1_000_000L) {
                return null;
            }
        }

        isGeneratingImageTiles = true;
        // A one-element array holds the Cancellable because the worker must capture an effectively
        // final reference, but the value exists only after addWorkToQueue returns.
        Cancellable[] c = new Cancellable[1];

        c[0] = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                List<ImageTile> imageTiles = new ArrayList<>();

                if (owner.imageTileProvider != null) {
                    List<ImageTile> tiles = owner.imageTileProvider.getImageTiles(QuadTreeTile.this);
                    if (tiles != null) {
                        imageTiles.addAll(tiles);
                    }
                }

                // These fields are written on the background thread. hasGeneratedImageTiles is set
                // before isGeneratingImageTiles is cleared, so a new request is never started
                // between the two writes.
                QuadTreeTile.this.imageTiles = imageTiles;
                hasGeneratedImageTiles = true;
                isGeneratingImageTiles = false;

                WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                    @Override
                    public void performWork() {
                        // Remove the work that was queued up, as it's now completed
                        synchronized (cancellableWork) {
                            cancellableWork.remove(c[0]);
                        }
                    }
                });
            }
        });

        synchronized (cancellableWork) {
            cancellableWork.add(c[0]);
        }


        return imageTiles;
    }

    private void registerTerrainListener() {
        // The flag keeps the tile from registering with the same provider more than once. Only
        // dispose clears it.
        if (!terrainListenerRegistered) {
            if (owner.terrainHeightProvider instanceof ProvidesTerrainUpdates) {
                ((ProvidesTerrainUpdates) owner.terrainHeightProvider).registerTerrainListener(this);
            }
            if (owner.tileTessellator instanceof ProvidesTerrainUpdates) {
                ((ProvidesTerrainUpdates) owner.tileTessellator).registerTerrainListener(this);
            }
            terrainListenerRegistered = true;
        }
    }

    /**
     * Returns the TessellatedMesh associated with this QuadTreeTile. The mesh is generated on a background thread,
     * and thus this method can not guarantee a non-null return value.
     *
     * @return The TessellatedMesh associated with this QuadTreeTile.
     */
    public TessellatedMesh getTessellatedMesh() {
        if (tMesh != null || isTessellatedMeshQueued || !owner.imageTileProvider.isReady()) {
            return tMesh;
        }

        isTessellatedMeshQueued = true;
        // Levels 0 to 3 use the low-level tessellator and never obtain a scratch mesh. Deeper
        // levels reuse one pooled scratch mesh per tile, which dispose returns.
        boolean isLowLevel = level <= 3;
        final TileTessellator tessellator = isLowLevel ? owner.lowLevelTileTessellator : owner.tileTessellator;

        // For high-level meshes, use a scratch mesh to help recycle allocated memory
        if (!isLowLevel && scratchMesh == null) {
            scratchMesh = owner.meshPool.get().obtain();
        }
        // The listener is registered before the work is queued, so a terrain change that arrives
        // during tessellation still invalidates the result.
        registerTerrainListener();
        Cancellable[] c = new Cancellable[1];

        c[0] = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new SequentialWorker() {
            @Override
            public void performWork() {
                // tMesh may already have been set by the time the queued work runs. In that case
                // it is kept, and only the queued flag is cleared.
                if (tMesh == null) {
                    if (tessellator instanceof SimpleTileTessellator) {
                        if (!isLowLevel && scratchMesh != null) {
                            scratchMesh.init(owner.vertexAttributes);
                        }
                        tMesh = ((SimpleTileTessellator) tessellator).compute(QuadTreeTile.this, isLowLevel ? null : scratchMesh, owner.vertexAttributes);
                    } else {
                        tMesh = tessellator.compute(QuadTreeTile.this, owner.vertexAttributes);
                    }
                }

                isTessellatedMeshQueued = false;

                // Remove the work that has been completed from the queue
                WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                    @Override
                    public void performWork() {
                        synchronized (cancellableWork) {
                            cancellableWork.remove(c[0]);
                        }
                    }

                });
            }

            @Override
            public String getGroup() {
                return "TileTessellation";
            }
        });

        synchronized (cancellableWork) {
            cancellableWork.add(c[0]);
        }

        return tMesh;
    }

    /**
     * Returns the Mesh associated with this QuadTreeTile. If no mesh exists, the TessellatedMesh will be created and
     * queued for generation into a full-Mesh.
     * <p>
     * Note: The generation of the TessellatedMesh is done on a background thread, however the final conversion to a Mesh
     * is done on the foreground rendering thread. This method may return null if these tasks have not yet completed.
     *
     * @return The Mesh associated with this QuadTreeTile.
     */
    public Mesh getTileMesh() {
        return getTileMesh(null);
    }

    /**
     * Returns the Mesh associated with this QuadTreeTile. If no mesh exists, the TessellatedMesh will be created and
     * queued for generation into a full-Mesh.
     * <p>
     * Note: The generation of the TessellatedMesh is done on a background thread, however the final conversion to a Mesh
     * is done on the foreground rendering thread. This method may return null if these tasks have not yet completed.
     * <p>
     * If a null TessellatedMesh is provided, getTessellatedMesh() will be called to generate it.
     *
     * @param cachedMesh An optional TessellatedMesh to use to create the final Mesh.
     * @return The Mesh associated with this QuadTreeTile.
     */
    public Mesh getTileMesh(TessellatedMesh cachedMesh) {
        if ((mesh == null || meshNeedsRegeneration) && !isMeshQueued) {
            final TessellatedMesh tMesh = cachedMesh != null ? cachedMesh : getTessellatedMesh();
            if (tMesh != null) {
                // prepareVertices runs on the calling thread. Only if it succeeds is the GPU-side
                // generateMesh queued on the foreground queue, which is the rendering thread.
                if (tMesh.prepareVertices()) {
                    isMeshQueued = true;
                    Cancellable[] c = new Cancellable[1];
                    // Must be executed on the rendering thread
                    c[0] = WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                        @Override
                        public void performWork() {
                            // The vertices can be reset by invalidateMesh between queuing and
                            // execution. In that case no mesh is built, but both flags are still
                            // cleared, so the next getTileMesh call queues the work again.
                            if (tMesh.verticesPrepared()) {
                                // The previous mesh stays in place until its replacement is ready.
                                // The tile therefore keeps rendering the old geometry while
                                // regeneration is pending.
                                if (mesh != null) {
                                    mesh.dispose();
                                }
                                mesh = tMesh.generateMesh();
                                // Clearing tMesh here releases the tessellated data once it has
                                // been turned into a Mesh. It also makes getBoundingPositions fall
                                // back to the coarse positions.
                                QuadTreeTile.this.tMesh = null;
                            }
                            isMeshQueued = false;
                            meshNeedsRegeneration = false;

                            synchronized (cancellableWork) {
                                cancellableWork.remove(c[0]);
                            }
                        }
                    });

                    synchronized (cancellableWork) {
                        cancellableWork.add(c[0]);
                    }

                }
            }
        }
        return mesh;
    }

    /**
     * Returns the bounding sphere for this QuadTree tile.
     *
     * @return The bounding sphere for this QuadTree tile.
     */
    public Sphere getBoundingSphere() {
        return boundingSphere;
    }

    /**
     * Returns the maximum geometric error at this tile level.
     *
     * @return The maximum geometric error at this tile level.
     */
    public double getMaxGeometricError() {
        // The level-zero error is halved at each level; at level 3 it is divided by 8. The shift
        // only yields a positive power of two while level is below 31.
        return owner.maxGeometricErrorAtLevelZero / (1 << level);
    }

    /**
     * Returns cached data for the given key.
     *
     * @param key The unique key to use to retrieve the cached data
     * @return The cached data
     */
    public Object getCachedData(String key) {
        return cachedData.get(key);
    }

    /**
     * Sets the cached data for the given key.
     *
     * @param key The unique key to use to store the cached data
     * @param obj The cached data object
     */
    public void putCachedData(String key, Object obj) {
        cachedData.put(key, obj);
    }

    /**
     * Sets whether or not this QuadTree tile needs to be processed. Used primarily to prevent recursive
     * work queuing for the same QuadTreeTile.
     *
     * @param needsProcessing Whether or not this QuadTree tile needs to be processed.
     */
    public void setNeedsProcessing(boolean needsProcessing) {
        this.needsProcessing = needsProcessing;
    }

    /**
     * Returns the X index of this tile within its parent at the current level
     *
     * @return The X index of this tile
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the Y index of this tile within its parent at the current level
     *
     * @return The Y index of this tile
     */
    public int getY() {
        return y;
    }

    /**
     * Returns the level of this tile within the QuadTree
     *
     * @return The level of this tile
     */
    public int getLevel() {
        return level;
    }

    /**
     * Returns the full pixel width for this tile
     *
     * @return The full pixel width for this tile
     */
    public int getPixelWidth() { return owner.pixelWidth; }

    /**
     * Returns the full pixel height for this tile
     *
     * @return The full pixel height for this tile
     */
    public int getPixelHeight() { return owner.pixelHeight; }

    /**
     * Returns true if this tile is 'current' (i.e. being considered within the tile traversal algorithm).
     *
     * @return True if this tile is current, False if not
     */
    public boolean isCurrent() {
        return isCurrent;
    }

    /**
     * Sets whether or not this Tile is currently considered within the tile traversal algorithm
     *
     * @param isCurrent Whether or not this tile is currently being considered for rendering
     */
    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * Invalidates a tile whenever its underlying terrain height data changes. An invalidated tile will be regenerated
     * at the latest opportunity.
     */
    public void invalidateMesh() {
        meshNeedsRegeneration = true;
        // The vertices are reset before the reference is dropped, so a generateMesh call that is
        // already queued on the same object finds them unprepared and skips building.
        if (tMesh != null) {
            tMesh.resetVertices();
            tMesh = null;
        }

    }

    public void terrainUpdated(GeodeticRectangle bounds) {
        if (bounds.intersects(rectangle)) {
            // Drop the TessellatedMesh so it is regenerated with the new height values
            tMesh = null;
            // and flag the full mesh for regeneration as well
            invalidateMesh();
        }
    }

    /**
     * Cancels all the outstanding work either generating or working with the underlying data for this Tile.
     */
    public void cancelOutstandingWork() {
        synchronized (cancellableWork) {
            // Cancellation and the flag reset happen under the same lock that workers use to
            // remove their entries. After this call, every getter queues its work again from the
            // start.
            for (Cancellable c : cancellableWork) {
                c.cancel();
            }
            // Ensure we have no outstanding work flags set since the work has been killed off
            isGeneratingImageTiles = false;
            isTessellatedMeshQueued = false;
            isMeshQueued = false;
            hasGeneratedImageTiles = false;
            cancellableWork.clear();
        }
    }


    @Override
    /**
     * Deallocates any cached mesh and image data, but leaves all the other meta-data intact
     */
    public void dispose() {
        dispose(false);
    }

    /**
     * Deallocates any cached mesh and image data. If deep flag is true, also disposes any children
     * If a deep dispose has been requested, also disposes any of the child tiles.
     */
    public void dispose(boolean deep) {
        if (mesh != null) {
            mesh.dispose();
            mesh = null;
        }
        if (scratchMesh != null) {
            scratchMesh.dispose();
        }
        // The scratch mesh is released on every dispose. A later getTessellatedMesh call obtains a
        // fresh one from the pool.
        scratchMesh = null;
        tMesh = null;
        if (imageTiles != null && !imageTiles.isEmpty()) {
            for (ImageTile imageTile : imageTiles) {
                imageTile.dispose();
            }
        }
        imageTiles = null;

        if (deep) {
            if (southeastChild != null) {
                southeastChild.dispose(true);
                southeastChild = null;
            }
            if (southwestChild != null) {
                southwestChild.dispose(true);
                southwestChild = null;
            }
            if (northeastChild != null) {
                northeastChild.dispose(true);
                northeastChild = null;
            }
            if (northwestChild != null) {
                northwestChild.dispose(true);
                northwestChild = null;
            }
        }

        // Resetting needsProcessing lets a disposed tile be queued again if it is revisited.
        // Children cleared by a deep dispose are recreated on demand by the child getters.
        needsProcessing = true;
        if (owner.terrainHeightProvider instanceof ProvidesTerrainUpdates) {
            ((ProvidesTerrainUpdates) owner.terrainHeightProvider).unregisterTerrainListener(this);
        }
        if (owner.tileTessellator instanceof ProvidesTerrainUpdates) {
            ((ProvidesTerrainUpdates) owner.tileTessellator).unregisterTerrainListener(this);
        }
        // Clearing the flag lets registerTerrainListener register again when this tile is
        // tessellated after being disposed.
        terrainListenerRegistered = false;

        // Lastly, cancel the outstanding work since any uncompleted work is not relevant to what we're currently processing now
        cancelOutstandingWork();
    }

    public int compareTo(QuadTreeTile t) {
        // Tiles are ordered by cached camera distance alone. Two different tiles at the same
        // distance compare as 0 even though equals is false.
        return Double.compare(distanceToCamera, t.distanceToCamera);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is only level, x and y, which matches equals. The owner, parent and cached
        // state do not take part.
        result = prime * result + level;
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QuadTreeTile other = (QuadTreeTile) obj;
        if (level != other.level)
            return false;
        if (x != other.x)
            return false;
        if (y != other.y)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Level: " + level + " (" + x + ", " + y + ")";
    }

}
