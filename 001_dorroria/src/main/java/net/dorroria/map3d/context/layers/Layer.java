package net.dorroria.map3d.context.layers;

import java.util.List;

import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * A layer of the globe: prepared and rendered each frame while enabled.
 */
public abstract class Layer {
    private String id;
    private boolean enabled = true;
    private boolean basemap;

    public abstract SceneAttributes prepareScene(SceneState sceneState);

    public abstract void render(Renderer renderer, SceneState sceneState);

    public abstract BoundingVolume getBoundingVolume();

    public abstract void reinitialize();

    public abstract void dispose();

    /** Fully opaque unless a layer keeps its own alpha. */
    public double getAlpha() {
        return 1.0;
    }

    /** Ignored unless a layer keeps its own alpha. */
    public void setAlpha(double alpha) {
    }

    public boolean supportsElevation() {
        return false;
    }

    public void updateElevationProviders(List<ElevationProvider> elevationProviders) {
    }

    public void removeElevationProviders(List<ElevationProvider> elevationProviders) {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isBasemap() {
        return basemap;
    }

    public void setIsBasemap(boolean basemap) {
        this.basemap = basemap;
    }
}
