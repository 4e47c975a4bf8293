/*
 * Loads the content of a single tile. The first process() call starts a fetch through the
 * dataset's provider. The fetched bytes are parsed on the background work queue, and the result is
 * applied to the tile on the foreground work queue. Bytes become either a renderable model or,
 * when no model parser accepts them, a nested tileset whose root is attached as the tile's only
 * child. process() is polled over and over and reports completion once the content is ready or has
 * failed, and cancel() stops parsing that has not yet begun and cancels the fetch.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import java.util.LinkedList;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.ModelFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.b3dm.Batched3DModel;
import net.dorroria.map3d.models.cmpt.CompositeTile;
import net.dorroria.map3d.models.gltf.GLTF;
import net.dorroria.map3d.models.i3dm.Instanced3DModel;
import net.dorroria.map3d.models.pnts.PointCloud;
import net.dorroria.map3d.models.pnts.content.Pnts;
import net.dorroria.map3d.renderer.hlod.queue.TileProcessor;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class Cslt3DTileProcessor implements TileProcessor<Tile> {

    private static final Logger LOG = LoggerFactory.getLogger(Cslt3DTileProcessor.class);

    private Cslt3DTilesDataset dataset;

    private Tile tile;

    private Cancellable tileHandle;

    /**
     * Ensures requestTile runs once per processor. It is set before the fetch starts, so later
     * polls that arrive while the fetch is pending do not issue a second request.
     */
    private boolean requested = false;

    /**
     * Written by cancel() and read by the background worker before parsing begins. A parse already
     * underway is not interrupted and still posts its result.
     */
    private boolean cancelled = false;

    Cslt3DTileProcessor(Cslt3DTilesDataset dataset, Tile tile) {
        this.dataset = dataset;
        this.tile = tile;
    }

    @Override
    public boolean process() {
        if (!requested) {
            requestTile();
        }

        if (!tile.contentFailed && !tile.contentReady) {
            if (tile.model != null) {
                tile.contentReady = tile.model.prepareForRender();
            } else if (tile.tilesetContent != null) {
                tile.contentReady = true;
            }
        }

        return tile.contentReady || tile.contentFailed;
    }

    private void requestTile() {
        requested = true;

        // Parsing is moved onto the background queue and all tile mutation onto the foreground
        // queue, so the callback thread only hands work off.
        tileHandle = dataset.getProvider().loadTile(new ResourceCallback<BinaryData>() {
            @Override
            public void retrievedResource(final BinaryData resource) {
                // Do model parsing on a background thread
                WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {

                    @Override
                    public void performWork() {
                        // was cancelled
                        if (cancelled) {
                            return;
                        }
                        try {
                            final Model model = ModelFactory.parseModel(resource, dataset.getProvider());
                            Tileset parsedTileset = null;
                            // A null from ModelFactory means the bytes matched no model format, so
                            // they are tried as a tileset description. The nested root's id is
                            // this tile's id plus "_root", for example "r_3" becomes "r_3_root".
                            if (model == null) {
                                parsedTileset = Tileset.fromBinaryData(resource, tile.fullUrl, tile.getTileId() + "_root");
                            }
                            // This effectively final copy is needed so the foreground worker below
                            // can capture the value.
                            final Tileset tileset = parsedTileset;

                            // Send back to foreground queue to avoid concurrency issues
                            WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                                @Override
                                public void performWork() {
                                    // If the disposed flag is still set, this processor is no longer valid
                                    if (tile.disposed || tile.model != null) {
                                        // Error if tile.model is not null, somehow this task got called twice
                                        if (model != null) {
                                            // The freshly parsed model is not attached to the
                                            // tile, so it is disposed here to release its
                                            // resources.
                                            model.dispose();
                                        }
                                        return;
                                    }

                                    // Flags the dataset so the LOD renderer knows the tiles
                                    // changed.
                                    dataset.dirty = true;

                                    if (model == null) {
                                        if (tileset != null) {
                                            tile.tilesetContent = tileset;
                                            tile.hasTilesetContent = true;
                                            // The nested root replaces any existing children
                                            // rather than being appended, and its parent link
                                            // points back to this tile.
                                            if (tile.children == null) {
                                                tile.children = new LinkedList<>();
                                            } else {
                                                tile.children.clear();
                                            }
                                            tile.children.add(tileset.rootTile);
                                            tileset.rootTile.parent = tile;
                                        } else {
                                            // Neither a model nor a tileset came out of the bytes.
                                            // Marking the tile failed makes process() report
                                            // completion instead of polling forever.
                                            LOG.error("Unable to parse tile retrieved from " + tile.fullUrl);
                                            tile.contentFailed = true;
                                            tile.contentFailedMsg = "Unable to parse tile retrieved from: " + tile.fullUrl;
                                        }
                                        return;
                                    }

                                    // The model is configured before it is published on the tile,
                                    // where process() will call prepareForRender on it.
                                    prepareModel(model);

                                    tile.model = model;
                                    // Resetting readiness makes the next process() call run
                                    // prepareForRender on the new model.
                                    tile.contentReady = false;
                                }
                            });
                        } catch (ModelParsingException e) {
                            LOG.error("Error parsing model retrieved from " + tile.url + ": " + e.getMessage(), e);
                        }
                    }
                });
            }

            @Override
            public void resourceFailed() {
                // After a failed fetch, process() returns true and the failure message is kept on
                // the tile.
                tile.contentFailed = true;
                tile.contentFailedMsg = "Failed to retrieve content from url: " + tile.fullUrl;
            }

            /**
             * Pass on some common things to the model parsers.
             */
            private void prepareModel(Model model) {
                if (model instanceof CompositeTile) {
                    for (Model inner: ((CompositeTile) model).getInnerTiles()) {
                        prepareModel(inner);
                    }
                } else if (model instanceof Batched3DModel) {
                    GLTF gltf = ((Batched3DModel) model).getBgltf();
                    if (gltf != null) {
                        gltf.setUpAxis(tile.upAxis);
                        gltf.setBaseTransform(tile.transform);
                        BoundingVolume bv = tile.contentBoundingVolume;
                        if (bv == null) {
                            bv = tile.boundingVolume;
                        }
                        if (bv != null && bv instanceof GeodeticRectangle) {
                            gltf.setBounds((GeodeticRectangle)bv);
                        }
                        gltf.setIsTerrain(dataset.isTerrainDataset());
                        gltf.setAlphaProvider(dataset);
                    }
                } else if (model instanceof Instanced3DModel) {
                    GLTF gltf = ((Instanced3DModel) model).getBgltf();
                    if (gltf != null) {
                        gltf.setUpAxis(tile.upAxis);
                        gltf.setBaseTransform(tile.transform);
                        BoundingVolume bv = tile.contentBoundingVolume;
                        if (bv == null) {
                            bv = tile.boundingVolume;
                        }
                        if (bv != null && bv instanceof GeodeticRectangle) {
                            gltf.setBounds((GeodeticRectangle)bv);
                        }
                        gltf.setIsTerrain(dataset.isTerrainDataset());
                        gltf.setAlphaProvider(dataset);
                    }
                } else if (model instanceof PointCloud) {
                    Pnts pnts = ((PointCloud)model).getPnts();
                    if (pnts != null) {
                        pnts.setUpAxis(tile.upAxis);
                        pnts.setBaseTransform(tile.transform);
                        BoundingVolume bv = tile.contentBoundingVolume;
                        if (bv == null) {
                            bv = tile.boundingVolume;
                        }
                        if (bv != null && bv instanceof GeodeticRectangle) {
                            pnts.setBounds((GeodeticRectangle)bv);
                        }
                    }
                }
            }

        }, tile.fullUrl);
    }

    @Override
    public void cancel() {
        // The flag is set first so the background worker sees it even when the fetch handle is
        // still null because requestTile never ran.
        this.cancelled = true;
        if (tileHandle != null) {
            tileHandle.cancel();
        }
    }

    @Override
    public Tile getTile() {
        return tile;
    }

}
