package net.dorroria.map3d.renderer.hlod.queue.quadtree;

import com.badlogic.gdx.graphics.Texture;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.queue.TileProcessor;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.resources.TextureFactory;

class QuadTreeTileProcessor implements TileProcessor<QuadTreeTile> {

    /**
     * The tile to process.
     */
    QuadTreeTile tile;

    /**
     * True if the image tiles have been loaded, else false.
     */
    private boolean hasLoadedImageTiles = false;

    /**
     * True if the image tiles are loading, else false.
     */
    private boolean isLoadingImageTiles = false;

    /**
     * Asynchronous tile loading handles.
     */
    private List<Cancellable> imageryHandles = new LinkedList<Cancellable>();

    /**
     * Construct a tile processor for the given tile.
     * @param tile
     *            The tile data to process.
     */
    QuadTreeTileProcessor(QuadTreeTile tile) {
        this.tile = tile;
    }

    /**
     * Process the queued set of tiles.
     * @return True if the mesh should be re-tessellated (active loading has
     *         finished).
     */
    @Override
    public boolean process() {
        // If image tiles still need to be loaded and they are not loading,
        // asynchronously load them.
        if (!hasLoadedImageTiles && !isLoadingImageTiles) {
            // If getImageTiles returns null, neither flag changes, so loading is attempted again
            // on the next call.
            loadImageTiles();
        }

        // The queue keeps calling process until this returns true.
        if (!checkImageTiles()) {
            return false;
        }

        // Since we made a change to this tile after we constructed it
        // (as a sort of lazy-loading of cheap data), we must invalidate
        // the meshes cache, if any tessellator stored it based on the
        // previous state of the data
        tile.invalidateMesh();
        
        // Set tile to not needing processing because we've completed the
        // asynchronous tasks associated with it
        tile.setNeedsProcessing(false);

        // Since image tiles need to be asynchronously loaded, now is the time
        // when we should re-tessellate the mesh.
        return true;
    }

    /**
     * Check the status of the loaded image tiles. If they are completed,
     * properly set the tile's loading state.
     * @return True if the image tiles are loaded, else false.
     */
    private boolean checkImageTiles() {
        // A tile with no imagery is done at once.
        if (!tile.hasImageTiles()) {
            return true;
        }

        boolean isDone = true;
        List<ImageTile> imageTiles = tile.getImageTiles();

        // A null or empty image tile list is treated as still loading.
        if (imageTiles == null || imageTiles.isEmpty()) {
            isDone = false;
        } else {
            for (ImageTile imageTile : imageTiles) {
                // Before all callbacks have arrived, a tile counts as settled once it has a
                // texture or has failed. Afterwards every tile is marked ready, texture or not.
                // Tiles ahead of the first unsettled one may be marked ready on several passes.
                if (!hasLoadedImageTiles && imageTile.getTexture() == null
                        && !imageTile.isTextureFailed()) {
                    isDone = false;
                    break;
                }

                imageTile.setReady(true);
            }
        }

        return isDone;
    }

    /**
     * Cancel further processing of this tile.
     */
    @Override
    public void cancel() {
        // Tiles resolved from the texture cache added no handle, so they are not cancelled here.
        for (Cancellable handle : imageryHandles) {
            handle.cancel();
        }
    }

    @Override
    public QuadTreeTile getTile() {
        return this.tile;
    }

    /**
     * Asynchronously load the image tiles for this tile.
     */
    private void loadImageTiles() {
        if (!tile.hasImageTiles()) {
            this.isLoadingImageTiles = false;
            this.hasLoadedImageTiles = true;
            return;
        }

        List<ImageTile> imageTiles = tile.getImageTiles();

        if (imageTiles != null) {
            isLoadingImageTiles = true;

            // The count lives in a one-element array so the anonymous callbacks can increment it.
            // Successes and failures both count. Loading ends when the count equals the list size.
            final int[] count = new int[] { 0 };

            for (final ImageTile imageTile : imageTiles) {
                // First, if there is a cache and we are pulling from it
                // instead of loading textures...
                if (imageTile.getTextureProvider() != null) {
                    Cancellable handle = imageTile.getTextureProvider()
                            .getTexture(imageTile, new ResourceCallback<Texture>() {
                                private void checkCount() {
                                    if (++count[0] == imageTiles.size()) {
                                        hasLoadedImageTiles = true;
                                        isLoadingImageTiles = false;
                                    }
                                }

                                @Override
                                public void retrievedResource(Texture result) {
                                    imageTile.setTexture(result);
                                    checkCount();
                                }

                                @Override
                                public void resourceFailed() {
                                    imageTile.setTextureFailed(true);
                                    checkCount();
                                }
                            });

                    // A provider may return no handle; only real handles are kept for cancel.
                    if (handle != null) {
                        imageryHandles.add(handle);
                    }
                } else {

                    // Try to get the texture (if it was previously downloaded)
                    // if it's not available, asynchronously load it.
                    if (imageTile.getTileUrl() != null) {
                        String url = imageTile.getTileUrl();
                        Texture texture = TextureFactory
                                .loadTextureFromUrlIfCached(url);

                        // A cache hit counts at once. If it is the last tile, loading finishes
                        // before the loop ends.
                        if (texture != null) {
                            imageTile.setTexture(texture);

                            if (++count[0] == imageTiles.size()) {
                                hasLoadedImageTiles = true;
                                isLoadingImageTiles = false;
                            }
                        } else {
                            Cancellable handle = TextureFactory.loadTextureFromUrl(url,
                                    new ResourceCallback<Texture>() {
                                private void checkCount() {
                                    if (++count[0] == imageTiles.size()) {
                                        hasLoadedImageTiles = true;
                                        isLoadingImageTiles = false;
                                    }
                                }

                                @Override
                                public void retrievedResource(Texture result) {
                                    imageTile.setTexture(result);
                                    checkCount();
                                }

                                @Override
                                public void resourceFailed() {
                                    imageTile.setTextureFailed(true);
                                    checkCount();
                                }
                            });

                            imageryHandles.add(handle);
                        }
                    }
                }
            }
        }
    }
}
