package net.dorroria.map3d.terrain;

public interface TerrainHeightProvider
{
    /**
     * @return The height of the terrain at the given position. Interpolate
     * indicates whether or not to interpolate between nearby heights.
     */
    double getHeight(double latitude, double longitude, boolean interpolate);
}
