/*
 * Keeps a provider's set of terrain listeners and lets subclasses notify all of them when the
 * terrain in a region changes. Registering or unregistering from another thread than the graphics
 * thread is logged as an error but still applied.
 */
package net.dorroria.map3d.terrain;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

public abstract class AbstractTerrainUpdateProvider implements ProvidesTerrainUpdates {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTerrainUpdateProvider.class);

    private Set<TerrainListener> listeners = new HashSet<>();

    @Override
    public void registerTerrainListener(TerrainListener listener) {
        if (!Context.isGraphicsThread()) {
            LOG.error("registerTerrainListener must be called from the graphics thread.");
        }
        listeners.add(listener);
    }

    @Override
    public void unregisterTerrainListener(TerrainListener listener) {
        if (!Context.isGraphicsThread()) {
            LOG.error("unregisterTerrainListener must be called from the graphics thread.");
        }
        listeners.remove(listener);
    }

    protected void notifyListeners(GeodeticRectangle bounds) {
        // Listeners are held in a HashSet, so notification order is unspecified and a listener
        // registered twice is notified once.
        for (TerrainListener listener : listeners) {
            listener.terrainUpdated(bounds);
        }
    }
}
