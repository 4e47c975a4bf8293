package net.dorroria.map3d.terrain;

import net.dorroria.map3d.core.geometry.GeodeticRectangle;

/**
 * TerrainListener is a listener that calls its terrainUpdated function when terrain
 * is updated in a specified area.
 */
public interface TerrainListener
{
    /**
     * area is the geodetic rectangle whose terrain changed.
     */
    void terrainUpdated(GeodeticRectangle area);
}
