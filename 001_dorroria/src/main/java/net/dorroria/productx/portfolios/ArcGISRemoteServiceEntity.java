package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.arcgis.ArcGISCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.arcgis.ArcGISCapabilitiesFetcher;
import net.dorroria.ccps.obj.panel.map.overlay.arcgis.ArcGISLayer;
import net.dorroria.ccps.obj.panel.map.overlay.arcgis.ArcGISOverlay;

/**
 * A class representing all or part of the data contained in an ArcGIS Server
 * host.
 */
public class ArcGISRemoteServiceEntity extends RemoteServiceEntity {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Stays null when the URL constructor fails to fetch; createLayers then returns an empty list
     * and getSource returns null.
     */
    private ArcGISCapabilities arcgisCapabilities;
    private ManageableOverlay overlay;
    private String identifier;

    /**
     * Creates a new ArcGIS Remote Service Entity, immediately retrieving its
     * capabilities from the provided URL.
     *
     * @param capabilitiesUrl the URL from which to retrieve capabilities
     */
    public ArcGISRemoteServiceEntity(String capabilitiesUrl) {
        // A failed fetch is logged with an alert rather than thrown, so the entity is still built,
        // but with no capabilities.
        try {
            this.arcgisCapabilities = ArcGISCapabilitiesFetcher.fetchCapabilities(capabilitiesUrl);
        } catch (Exception e) {
            LOG.errorShowAlert(ArcGISRemoteServiceEntity.class, "Error occured in ArcGISRemoteServiceEntity():", e);
        }
    }

    /**
     * Creates a new ArcGIS Remote Service Entity, using an already-existing
     * ArcGISCapabilities object.
     *
     * @param arcgisCapabilities the ArcGISCapabilities object to use for this
     * entity.
     */
    public ArcGISRemoteServiceEntity(ArcGISCapabilities arcgisCapabilities) {
        this.arcgisCapabilities = arcgisCapabilities;
    }

    /**
     * Returns this entity's Overlay, reusing an overlay already attached to
     * this entity or creating a new one.
     */
    @Override @ScriptCallable
    public ManageableOverlay getOverlay() {

        // The first overlay found or built is cached here, so later calls return that same object
        // even if the title or enabled layer changes afterwards.
        if (overlay != null) {

            //If the overlay already exists (already been made, or a script-made one found)
            return overlay;

        } else if (super.getOverlay() == null) {

            //This means no overlay currently exists; generate one in createOverlay
            overlay = createOverlay(true, getTitle(), getEnabledLayerName());

        } else {
            //An overlay has already been attached to this entity;
            overlay = super.getOverlay();
        }

        return overlay;
    }

    /**
     * Builds a fresh overlay on every call; only getOverlay caches the result.
     */
    @Override
    public ManageableOverlay createOverlay(boolean overlayEnabled, String title, String enabledLayerName) {
        ArcGISOverlay arcgisOverlay = new ArcGISOverlay(arcgisCapabilities);
        arcgisOverlay.setEnabled(overlayEnabled);
        arcgisOverlay.setOverlayTitle(title);

        // With a null layer name, no layer is enabled explicitly and the overlay keeps the default
        // from its constructor.
        if (enabledLayerName != null) {
            arcgisOverlay.enableLayerWithId(enabledLayerName);
        }

        return arcgisOverlay;
    }

    /**
     * Create a <code>RemoteServiceEntity</code> object for each layer described by
     * the Capabilities File of the URL.
     *
     * @return A list of <code>RemoteServiceEntity</code> objects describing
     * this overlay.
     */
    @Override
    public List<RemoteServiceEntity> createLayers() {
        List<RemoteServiceEntity> createdLayers = new ArrayList<>();

        if (this.arcgisCapabilities != null && this.arcgisCapabilities.getLayers() != null) {

            // Every child shares this entity's capabilities object, so changes made through one
            // child's capabilities are seen by all of them and by the parent.
            REST: for (ArcGISLayer arcgisLayer : arcgisCapabilities.getLayers()) {
                ArcGISRemoteServiceEntity arcgisRemoteServiceEntity = new ArcGISRemoteServiceEntity(arcgisCapabilities);
                arcgisRemoteServiceEntity.setEnabled(false);
                arcgisRemoteServiceEntity.setTitle(arcgisLayer.getTitle());
                arcgisRemoteServiceEntity.setDescription(arcgisLayer.getDescription());
                arcgisRemoteServiceEntity.enableLayerWithId(arcgisLayer.getIdentifier());
                arcgisRemoteServiceEntity.setIdentifier(arcgisLayer.getIdentifier());
                // The child is added before it may be renamed below, so the renamed title still
                // shows in the list, since the list holds the same object.
                createdLayers.add(arcgisRemoteServiceEntity);

                // For Single Fuse Map Cache, only the first layer is used. To make this clearer to the user,
                // set its title to "All Layers".
                if (this.arcgisCapabilities.isSingleFuseMapCache()) {
                    arcgisRemoteServiceEntity.setTitle("All Layers");
                    // For a single fused cache the result always has exactly one entry, the first
                    // layer, titled "All Layers".
                    break REST;
                }
            }
        }
        return createdLayers;
    }

    /**
     * Returns the URL of this service's Capabilities Document.
     */
    @Override @ScriptCallable
    public String getSource() {
        return (this.arcgisCapabilities != null) ? this.arcgisCapabilities.getCapabilitiesUrl() : null;
    }

    /**
     * A unique ID associated with a feature layer of the Remote Service
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the unique ID associated with a feature layer of the Remote Service
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the capabilities of the ArcGIS service this provides entities for.
     */
    public ArcGISCapabilities getArcGISCapabilities() {
        return arcgisCapabilities;
    }

    public void setArcGISCapabilities(ArcGISCapabilities arcgisCapabilities) {
        this.arcgisCapabilities = arcgisCapabilities;
    }

}
