/*
 * A remote service entity backed by a SensorThings endpoint. As a dataset it builds a
 * SensorThingsOverlay wired to a client for the source. As a service it offers one child entity on
 * the same source. Both factories yield nothing when the source is null.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsClient;
import net.dorroria.ccps.ogc.sensorthings.overlay.SensorThingsOverlay;

public class SensorThingsRemoteServiceEntity extends RemoteServiceEntity {

    private String source;

    public SensorThingsRemoteServiceEntity(String source) {
        this.source = source;
    }

    @Override
    public ManageableOverlay createOverlay(final boolean overlayEnabled, final String title, String enabledLayerName) {
        if (source != null) {
            SensorThingsOverlay overlay = new SensorThingsOverlay(enabledLayerName);
            overlay.setEnabled(overlayEnabled);
            overlay.setOverlayTitle(title);
            SensorThingsClient client = new SensorThingsClient(source);
            overlay.setClient(client);
            return overlay;
        }

        return null;
    }

    @Override
    public List<RemoteServiceEntity> createLayers() {
        // Always returns a list, empty when source is null, so getLayers caches it after the first
        // call. The child keeps the default Dataset type, so its own getOverlay builds a disabled
        // overlay.
        List<RemoteServiceEntity> createdLayers = new ArrayList<>();

        if (source != null) {
            SensorThingsRemoteServiceEntity layerEntity = new SensorThingsRemoteServiceEntity(source);
            layerEntity.setEnabled(false);
            // When this entity has no title, the child falls back to a fixed default title.
            layerEntity.setTitle(getTitle() == null ? "Toronto Bikes" : getTitle());

            createdLayers.add(layerEntity);
        }

        return createdLayers;
    }

    @Override
    @ScriptCallable
    public String getSource() {
        return source;
    }
}
