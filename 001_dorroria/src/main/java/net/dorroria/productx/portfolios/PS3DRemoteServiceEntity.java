/*
 * Represents either a 3DPS service described by fetched capabilities or a single 3D Tiles tileset
 * URL. With the flag true, the URL constructor fetches capabilities and the tileset field keeps
 * its default; with the flag false, it stores the URL. createLayers yields one child per
 * capabilities layer, all sharing the capabilities, or a single "3D Tiles" child for a plain
 * tileset. createOverlay builds a PS3DOverlay from whichever source is present, trying
 * capabilities first.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DCapabilitiesFetcher;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DLayer;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DOverlay;

/**
 * A collection of layers from 3DPS servers.
 *
 */
public class PS3DRemoteServiceEntity extends RemoteServiceEntity {
    private static final Logger LOG = LoggerFactory.getLogger();

    private PS3DCapabilities ps3dCapabilities;
    private String layerName;

    /**
     * Default tileset used when no other URL is given. It stays set in 3DPS mode as well, because
     * only the false branch overwrites it.
     */
    private String tilesetUrl = "http://tiles.example:8080/Cesium-1.83/Apps/sample_cesium/tileset.json";

    public PS3DRemoteServiceEntity(String tilesetUrl, boolean is3DPSService) {
        if (is3DPSService) {
            try {
                // A failed fetch shows an alert and leaves the capabilities null, so later calls
                // fall back to the tileset URL.
                this.ps3dCapabilities = PS3DCapabilitiesFetcher.fetchWMSCapabilities(tilesetUrl);
            } catch (Exception e) {
                LOG.errorShowAlert(PS3DRemoteServiceEntity.class,
                        "Error occured fetching 3DPSCapabilities:", e);
            }
        } else {
            this.tilesetUrl = tilesetUrl;
        }
    }

    /**
     * Used by createLayers for each child. The tileset field keeps its default value here.
     */
    public PS3DRemoteServiceEntity(PS3DCapabilities ps3dCapabilities) {
        this.ps3dCapabilities = ps3dCapabilities;
    }

    @Override
    public ManageableOverlay createOverlay(boolean overlayEnabled, String title,
                                           String enabledLayerName) {
        // Capabilities win over the tileset URL when both are present.
        if (ps3dCapabilities != null) {
            PS3DOverlay overlay = new PS3DOverlay(ps3dCapabilities);

            overlay.setEnabled(overlayEnabled);
            overlay.setOverlayTitle(title);

            // A null layer name leaves the overlay's layer selection as the overlay sets it up.
            if (enabledLayerName != null) {
                overlay.enableLayerWithId(enabledLayerName);
            }

            return overlay;
        } else if (tilesetUrl != null) {
            PS3DOverlay overlay = new PS3DOverlay(tilesetUrl, false);

            overlay.setEnabled(overlayEnabled);
            overlay.setOverlayTitle(title);

            if (enabledLayerName != null) {
                overlay.enableLayerWithId(enabledLayerName);
            }

            return overlay;
        }
        return null;
    }

    @Override
    public List<RemoteServiceEntity> createLayers() {
        List<RemoteServiceEntity> createdLayers = new ArrayList<>();

        // With no capabilities or no layer list, the plain-tileset branch builds exactly one
        // child.
        if (ps3dCapabilities != null && ps3dCapabilities.getLayers() != null) {
            for (PS3DLayer ps3dLayer : ps3dCapabilities.getLayers()) {
                PS3DRemoteServiceEntity ps3dRemoteServiceEntity =
                        new PS3DRemoteServiceEntity(ps3dCapabilities);
                ps3dRemoteServiceEntity.setEnabled(false);
                ps3dRemoteServiceEntity.setTitle(ps3dLayer.getTitle());
                ps3dRemoteServiceEntity.setDescription(ps3dLayer.getDescription());

                ps3dRemoteServiceEntity.enableLayerWithId(ps3dLayer.getName());
                ps3dRemoteServiceEntity.setLayerName(ps3dLayer.getName());

                createdLayers.add(ps3dRemoteServiceEntity);
            }
        } else if (tilesetUrl != null) {
            PS3DRemoteServiceEntity ps3dRemoteServiceEntity =
                    new PS3DRemoteServiceEntity(tilesetUrl, false);
            ps3dRemoteServiceEntity.setEnabled(false);
            // The fixed label "3D Tiles" serves as the title, description, enabled layer id and
            // layer name.
            ps3dRemoteServiceEntity.setTitle("3D Tiles");
            ps3dRemoteServiceEntity.setDescription("3D Tiles");
            ps3dRemoteServiceEntity.enableLayerWithId("3D Tiles");
            ps3dRemoteServiceEntity.setLayerName("3D Tiles");

            createdLayers.add(ps3dRemoteServiceEntity);
        }

        return createdLayers;
    }

    @ScriptCallable
    @Override
    public String getSource() {
        // Returns the tileset URL whenever it is non-null, including the default value. Otherwise
        // it returns the capabilities GetCapabilities URL.
        return tilesetUrl != null ? tilesetUrl : ps3dCapabilities.getGetCapabilitiesUrl();
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public PS3DCapabilities get3dpsCapabilities() {
        return ps3dCapabilities;
    }

    public void set3dpsCapabilities(PS3DCapabilities ps3dCapabilities) {
        this.ps3dCapabilities = ps3dCapabilities;
    }

}
