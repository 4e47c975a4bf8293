/*
 * Base for a remote map service. It stores display settings and lazily builds either one overlay
 * (Dataset) or a list of child entities (Service) through the subclass factories, caching the
 * result. The enabled flag, title and enabled layer are handed to createOverlay on the first
 * getOverlay call, so they must be set before it; later changes do not reach an overlay already
 * built. setType decides which of getOverlay and getLayers produces anything.
 */
package net.dorroria.productx.portfolios;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.ResourceImageRetriever;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public abstract class RemoteServiceEntity {

    private boolean overlayEnabled;
    private boolean isBasemap = false;
    private String enabledLayerName;
    private String title;
    private String description;
    private Integer objectId;

    protected ManageableOverlay createdOverlay;
    private List<RemoteServiceEntity> createdLayers;
    /**
     * Defaults to Dataset, so an entity whose type is never set yields an overlay and no layers.
     */
    private RegistryObjectPO.RegistryObjectType ROType = RegistryObjectPO.RegistryObjectType.Dataset;
    private PortfolioOverlayGroup portfolioOverlayGroup;

    @ScriptCallable
    public ManageableOverlay getOverlay() {
        // Caching depends on a non-null result: if createOverlay returns null, it is called again
        // on the next getOverlay. Service entities get null here unless a subclass assigned
        // createdOverlay itself.
        if ((createdOverlay == null) && (ROType.equals(RegistryObjectPO.RegistryObjectType.Dataset))) {
            createdOverlay = createOverlay(overlayEnabled, title, enabledLayerName);
        }

        return createdOverlay;
    }

    @ScriptCallable
    public List<RemoteServiceEntity> getLayers() {
        // Uses the same caching rule as getOverlay: a null from createLayers is retried on the
        // next call, and Dataset entities always get null.
        if ((createdLayers == null) && (ROType.equals(RegistryObjectPO.RegistryObjectType.Service))) {
            createdLayers = createLayers();
        }

        return createdLayers;
    }

    public void setType(RegistryObjectPO.RegistryObjectType ROType) {
        this.ROType = ROType;
    }

    public RegistryObjectPO.RegistryObjectType getROType() {
        return ROType;
    }

    public void setEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void enableLayerWithId(String layerName) {
        this.enabledLayerName = layerName;
    }

    public String getEnabledLayerName() {
        return enabledLayerName;
    }

    @ScriptCallable
    public PortfolioOverlayGroup getPortfolioOverlayGroup() {
        return portfolioOverlayGroup;
    }

    public void setPortfolioOverlayGroup(PortfolioOverlayGroup portfolioOverlayGroup) {
        this.portfolioOverlayGroup = portfolioOverlayGroup;
    }

    public abstract ManageableOverlay createOverlay(
            boolean overlayEnabled, String title, String enabledLayerName);

    public abstract List<RemoteServiceEntity> createLayers();

    @ScriptCallable
    public abstract String getSource();

    @ScriptCallable
    public boolean isService() {
        return ROType.equals(RegistryObjectPO.RegistryObjectType.Service);
    }

    /**
     * Two null sources count as equal. Otherwise this is plain string equality.
     */
    public boolean isSourceEqual(String source) {
        String mySource = getSource();
        if (mySource == null) {
            return source == null;
        }
    	if (source == null) return false;
        if (mySource.equals(source))
            return true;
        if (mySource.equals(source))
            return true;

        return false;
    }

    /**
     * Prefers the icon of the entity's own overlay, and calling getOverlay may build that overlay.
     * When getOverlay is null, as for service entities, it falls back to the icon of the group's
     * first overlay. It returns null when neither is available.
     */
    public String getIconURL(){
        if(getOverlay() != null){
            return ResourceImageRetriever.constructURI(getOverlay().getIcon().getResource().getValue(null));
        } else if(getPortfolioOverlayGroup() != null && getPortfolioOverlayGroup().getOverlays() != null && !getPortfolioOverlayGroup().getOverlays().isEmpty()){
            Overlay gen = getPortfolioOverlayGroup().getOverlays().iterator().next();

            if(gen.getIcon() != null && gen.getIcon().getResource() != null){
                return ResourceImageRetriever.constructURI(gen.getIcon().getResource().getValue(null));
            }
        }

        return null;
    }

    public Integer getObjectId() 
    {
        return objectId;
    }

    public void setObjectId(Integer objectId) 
    {
        this.objectId = objectId;
    }

    public boolean isBasemap() {
        return isBasemap;
    }

    public void setBasemap(boolean basemap) {
        isBasemap = basemap;
    }
}
