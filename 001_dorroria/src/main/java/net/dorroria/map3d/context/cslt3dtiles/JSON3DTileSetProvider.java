/*
 * Fetches a tileset JSON document from a url through ResourceRetriever, parses it with the libGDX
 * JsonReader, and builds a Tileset whose root id is "r". Tile content is fetched from each given
 * full url and passed to the caller's callback unchanged. Nothing is stored locally: getResource
 * returns null and cacheResource does nothing.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.io.InputStream;

import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;

public class JSON3DTileSetProvider implements Cslt3DTileSetProvider {

    private String tileUrl;

    public JSON3DTileSetProvider(String tileUrl) {
        this.tileUrl = tileUrl;
    }

    @Override
    public void loadTileSet(final ResourceCallback<Tileset> callback) {
        ResourceRetriever.Factory.getInstance().load(tileUrl, new ResourceCallback<BinaryData>() {
            @Override
            public void retrievedResource(BinaryData resource) {
                // The stream is closed in the finally block whether or not parsing or Tileset
                // construction throws. A close failure is only printed.
                InputStream in = resource.asStream();
                try {
                    JsonValue json = (new JsonReader()).parse(in);

                    // The original tileset url is passed along so relative tile urls inside the
                    // document can be resolved against it.
                    callback.retrievedResource(Tileset.fromJson(json, tileUrl, "r"));
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void resourceFailed() {
                callback.resourceFailed();
            }
        });
    }

    @Override
    public String getSource() {
        return tileUrl;
    }

    @Override
    public Cancellable loadTile(final ResourceCallback<BinaryData> resourceCallback, final String fullUrl) {
        // The retriever's handle is returned so the caller can cancel an in-flight tile fetch.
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
        // Nothing
    }

    @Override
    public BinaryData getResource(String filename) {
        return null;
    }

    @Override
    public void cacheResource(String uri) {
    }
}
