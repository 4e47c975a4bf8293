/*
 * Lets terrain listeners be registered and unregistered for update notifications.
 */
package net.dorroria.map3d.terrain;

public interface ProvidesTerrainUpdates
{
    public void registerTerrainListener(TerrainListener listener);
    public void unregisterTerrainListener(TerrainListener listener);
}
