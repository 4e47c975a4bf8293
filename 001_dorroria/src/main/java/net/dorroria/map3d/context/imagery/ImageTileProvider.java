package net.dorroria.map3d.context.imagery;

import java.util.List;

import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;

public interface ImageTileProvider {
    /**
     * Returns true if this provider is ready to give image tiles. In some cases an
     * ImageTileProvider will take some time to initialize, returning false from
     * this method in the meantime.
     *
     * @return true if this provider is ready to supply image tiles
     */
    boolean isReady();

    TilingSystem getTilingSystem();

    /**
     * The implementation shown returns null, not an empty list, when the tile misses the coverage,
     * so callers must check before iterating.
     */
    List<ImageTile> getImageTiles(final QuadTreeTile tile);
}
