package net.dorroria.map3d.renderer.hlod.tessellation;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.List;

import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;

/**
 * Builds a mesh for each quad tree tile and answers height queries. An implementation that is not
 * altitude aware returns 0 from getMaxHeight and getElevation. removeElevationProviders may be
 * given providers this tessellator never used.
 */
public interface TileTessellator {

    /**
     * Compute a tessellated mesh with the preferred set of attributes for the
     * given quad tree tile.
     * @param tile
     *            The tile.
     * @param attributes
     *            The preferred vertex attributes.
     * @return The tessellated mesh.
     */
    TessellatedMesh compute(QuadTreeTile tile,
            final VertexAttribute... attributes);

    /**
     * Tessellators can override this method if they are altitude aware and
     * return a non-zero max height.
     * 
     * @param tile
     *            The tile to get the max height of.
     * @return The maximum height above the ellipsoid surface (in meters).
     */
    double getMaxHeight(QuadTreeTile tile);

    /**
     * If elevation providers have been added to the HLOD engine, the engine will
     * either call or use the provided elevation providers based on this update
     * method.
     * 
     * @param elevationProviders
     *            The elevation providers that were added to the engine.
     */
    void updateElevationProviders(List<ElevationProvider> elevationProviders);

    /**
     * If elevation providers have been removed from the HLOD engine, the engine
     * can release the given elevation providers that are no longer used by this
     * tessellator.
     * 
     * @param removed
     *            The elevation providers that were removed from the engine. Do
     *            not assume that all of these providers were previously active
     *            in this tessellator.
     */
    void removeElevationProviders(List<ElevationProvider> removed);

    /**
     * Get the elevation at the given position. If none of the active overlay
     * providers support elevation, 0 will be returned.
     * 
     * The elevation sample will be scaled based on the renderer's or
     * tessellator's scaled elevation settings.
     * 
     * @param vector
     *            The vector to get the elevation at.
     * @param imageProvider
     *            The image provider assigned to the handler. Note that in most
     *            cases, this is the reference imagery, unless the implementation
     *            supports more than one image source.
     * @return The elevation at the given position, or 0.
     */
    double getElevation(Geodetic2d vector, ImageTileProvider imageProvider);
}
