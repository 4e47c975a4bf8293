/*
 * Defines where a tileset comes from. The root Tileset is delivered through a callback, and tile
 * bytes are fetched by full url through a handle that can be cancelled.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;

public interface Cslt3DTileSetProvider {

    void loadTileSet(ResourceCallback<Tileset> tileSetResourceCallback);

    String getSource();

    Cancellable loadTile(ResourceCallback<BinaryData> resourceCallback, String fullUrl);

    void dispose();

    BinaryData getResource(String filename);

    void cacheResource(String uri);
}
