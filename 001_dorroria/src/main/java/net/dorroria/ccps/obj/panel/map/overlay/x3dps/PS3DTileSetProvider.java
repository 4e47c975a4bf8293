/*
 * Supplies the 3D tileset and tile data for a portrayal-service overlay, delegating to the
 * JSON-based parent loader. The constructor hands the parent the overlay's scene request, built
 * with three null arguments, and keeps the overlay for source lookups. isJSONProvider returns true
 * here, so loadTileSet and loadTile take the parent path. The empty Tileset and the direct
 * ResourceRetriever path are reached only when an override of isJSONProvider returns false.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.map3d.context.cslt3dtiles.JSON3DTileSetProvider;
import net.dorroria.map3d.context.cslt3dtiles.Tileset;
import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;

public class PS3DTileSetProvider extends JSON3DTileSetProvider {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger();
    private Tileset tileSet = new Tileset();
    private PS3DOverlay overlay;

    public PS3DTileSetProvider(PS3DOverlay overlay) {
        // super must run first, so the scene request comes from the constructor argument before
        // the overlay field is assigned.
        super(overlay.getSceneRequest(null,null,null));
        this.overlay = overlay;
    }

    @Override
    public void loadTileSet(ResourceCallback<Tileset> callback) {
        if (isJSONProvider()) {
            super.loadTileSet(callback);
        } else {
            callback.retrievedResource(tileSet);
        }
    }

    /*
     * Returns Capabilities URL
     */
    @Override
    public String getSource() {
        // The reported source is the service capabilities URL, not the scene request URL given to
        // the parent.
        return overlay.getCapabilities().getCapabilitiesUrl();
    }


    /*
     * Loads the tile data from the given URL
     */
    @Override
    public Cancellable loadTile(final ResourceCallback<BinaryData> resourceCallback, String fullUrl) {
        if (isJSONProvider()) {
            return super.loadTile(resourceCallback, fullUrl);
        }
        // The anonymous callback forwards success and failure unchanged, and the retriever's
        // Cancellable is returned so the caller can abort the download.
        return ResourceRetriever.Factory.getInstance().load(fullUrl, new ResourceCallback<BinaryData>() {
            @Override
            public void retrievedResource(BinaryData resource) {
                resourceCallback.retrievedResource(resource);
            }

            @Override
            public void resourceFailed() {
                resourceCallback.resourceFailed();
            }
        });
    }

    @Override
    public void dispose() {
    }

    /**
     * @return PS3DOverlay
     */
    public PS3DOverlay getOverlay() {
        return overlay;
    }

    public boolean isJSONProvider() {
        return true;
    }
}
