/*
 * Holds a registry entry read from JSON and turns it into a concrete RemoteServiceEntity plus the
 * overlay group the map shows for it. populateFromJSON fills the fields first.
 * populateRemoteServiceEntity then picks an entity subclass from the associated service type
 * (datasets) or the result type (services), copies title, description and object id onto it, and
 * records an icon. For services it orders the layer overlays by the display order saved in
 * user.service_layers for the portfolio. For datasets it wraps the single overlay in a group.
 * populateFromJSON must run first so the type and URL fields are set.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.ResourceImageRetriever;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.script.SQL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistryObjectPO extends PortfolioObject {
    /**
     * Matched by suffix against the regObjType JSON value. It also tells RemoteServiceEntity
     * whether to build one overlay (Dataset) or a list of child layers (Service).
     */
    enum RegistryObjectType {
	Service, Dataset
    }

    private String associatedServiceId;
    private String associatedServiceType;
    private String capabilitiesUrl;
    private String description;
    private String layerName;
    private String registryObjectId;
    private RegistryObjectType registryObjectType;
    private String resultType;
    private String title;
    private String icon;
    /**
     * Read with getInt, so a non-integer objectid value makes populateFromJSON throw
     * JSONException. It is passed unchanged to the created entity.
     */
    private Integer objectId;
    private String originalUrl;
    
    /**
     * Null until populateRemoteServiceEntity finds a matching type or setRemoteServiceEntity is
     * called. Script code reads it through getRemoteServiceEntity.
     */
    private RemoteServiceEntity createdServiceEntity = null;

    /**
     * JSON keys read by populateFromJSON. Every one is optional there.
     */
    private static final String ASSOC_SERVICE_ID_KEY = "assocServiceId";
    private static final String ASSOC_SERVICE_TYPE_KEY = "assocServiceType";
    private static final String CAP_URL_KEY = "capabilitiesUrl";
    private static final String ORIGINAL_URL_KEY = "originalUrl";
    private static final String DESCRIPTION_KEY = "description";
    private static final String LAYER_NAME_KEY = "layerName";
    private static final String REG_OBJ_ID = "regObjId";
    private static final String REG_OBJ_TYPE = "regObjType";
    private static final String RESULT_TYPE = "resultType";
    private static final String OBJECT_ID = "objectid";
    private static final String TITLE_KEY = "title";

    public String getAssociatedServiceId() {
        return associatedServiceId;
    }

    public String getAssociatedServiceType() {
        return associatedServiceType;
    }

    public String getCapabilitiesUrl() {
        return capabilitiesUrl;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getRegistryObjectId() {
        return registryObjectId;
    }

    public RegistryObjectType getRegistryObjectType() {
        return registryObjectType;
    }

    public String getResultType() {
        return resultType;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public RemoteServiceEntity getRemoteServiceEntity() {
        return createdServiceEntity;
    }

    public void setRemoteServiceEntity(RemoteServiceEntity remoteServiceEntity) {
        this.createdServiceEntity = remoteServiceEntity;
    }

    /**
     * Builds createdServiceEntity and its PortfolioOverlayGroup from the parsed fields.
     * portfolioId selects the saved layer order, and objects is handed only to WMS entities.
     * Nothing happens when registryObjectType is null. When no type matches, createdServiceEntity
     * keeps any earlier value, so a repeated call with an unmatched type reworks the old entity's
     * group.
     */
    public void populateRemoteServiceEntity(int portfolioId, List<PortfolioObject> objects) {

        if (registryObjectType != null) {
            if (registryObjectType.equals(RegistryObjectType.Dataset)) {

                // Datasets need both an associated service type and a layer name. Without either,
                // no entity is created and icon keeps its previous value.
                if ((associatedServiceType != null) && (layerName != null)) {
                    if (associatedServiceType.equals(CSWUrnType.WMTS.getUrn())) {
                        createdServiceEntity = new WMTSRemoteServiceEntity(capabilitiesUrl);
                        icon = ResourceImageRetriever.constructURI("wmts.png");
                    } else if (associatedServiceType.equals(CSWUrnType.WMS.getUrn())
                            || associatedServiceType.equals(CSWUrnType.LiveWMS.getUrn())) {
                        createdServiceEntity = new WMSRemoteServiceEntity(capabilitiesUrl, objects);
                        icon = ResourceImageRetriever.constructURI("wms.png");
                    } else if (associatedServiceType.equals(CSWUrnType.PS3D.getUrn())) {
                        createdServiceEntity = new PS3DRemoteServiceEntity(capabilitiesUrl, true);
                        icon = ResourceImageRetriever.constructURI("ps3d.png");
                    } else if (associatedServiceType.equals(CSWUrnType.Tiles3D.getUrn())) {
                        createdServiceEntity = new PS3DRemoteServiceEntity(capabilitiesUrl, false);
                        icon = ResourceImageRetriever.constructURI("ps3d.png");
                    }
                    else if (resultType.equals(CSWUrnType.ARCGIS.getUrn()) ||
                            resultType.equals(CSWUrnType.ARCGIS_FeatureServer.getUrn())) {
                        createdServiceEntity = new ArcGISRemoteServiceEntity(capabilitiesUrl);
                        icon = ResourceImageRetriever.constructURI("arcgis.png");
                    }

                    // Only datasets get enableLayerWithId, so createOverlay later receives
                    // layerName. The overlay is built lazily, so these setters must run before the
                    // first getOverlay call on the entity.
                    if (createdServiceEntity != null) {
                        createdServiceEntity.setType(RegistryObjectType.Dataset);
                        createdServiceEntity.setTitle(title);
                        createdServiceEntity.setDescription(description);
                        createdServiceEntity.enableLayerWithId(layerName);
                        createdServiceEntity.setObjectId(objectId);
                    }
                }
            } else if (registryObjectType.equals(RegistryObjectType.Service)) {
                // Services are chosen by resultType alone. associatedServiceType and layerName are
                // not needed here.
                if (resultType != null) {
                    if (resultType.equals(CSWUrnType.WMTS.getUrn())) {
                        createdServiceEntity = new WMTSRemoteServiceEntity(capabilitiesUrl);
                        icon = ResourceImageRetriever.constructURI("wmts.png");
                    } else if (resultType.equals(CSWUrnType.WMS.getUrn())
                            || resultType.equals(CSWUrnType.LiveWMS.getUrn())) {
                        createdServiceEntity = new WMSRemoteServiceEntity(capabilitiesUrl, objects);
                        icon = ResourceImageRetriever.constructURI("wms.png");
                    } else if (resultType.equals(CSWUrnType.PS3D.getUrn())) {
                        createdServiceEntity = new PS3DRemoteServiceEntity(capabilitiesUrl, true);
                        icon = ResourceImageRetriever.constructURI("ps3d.png");
                    } else if (resultType.equals(CSWUrnType.Tiles3D.getUrn())) {
                        createdServiceEntity = new PS3DRemoteServiceEntity(
                                "http://tiles.example:8080/Cesium-1.83/Apps/sample_cesium/tileset.json", false);
                        icon = ResourceImageRetriever.constructURI("ps3d.png");
                    } else if (resultType.equals(CSWUrnType.ARCGIS.getUrn()) ||
                            resultType.equals(CSWUrnType.ARCGIS_FeatureServer.getUrn())) {
                        // capabilitiesUrl is used when present, and originalUrl is the fallback.
                        // originalUrl may also be null if neither key was in the JSON and
                        // setOriginalUrl was not called.
                        createdServiceEntity = new ArcGISRemoteServiceEntity(capabilitiesUrl != null ? capabilitiesUrl : originalUrl);
                        icon = ResourceImageRetriever.constructURI("arcgis.png");
                    }
                    // No enableLayerWithId here, because service entities expose their content
                    // through getLayers rather than one enabled layer.
                    if (createdServiceEntity != null) {
                        createdServiceEntity.setType(RegistryObjectType.Service);
                        createdServiceEntity.setTitle(title);
                        createdServiceEntity.setDescription(description);
                        createdServiceEntity.setObjectId(objectId);
                    }

                }
            }

            // getLayers only builds layers for Service-typed entities, so a dataset entity always
            // reaches the single-overlay branch below. A service entity takes the layer branch
            // unless its createLayers returns null.
            if (createdServiceEntity != null) {
                List<RemoteServiceEntity> layers = createdServiceEntity.getLayers();

                if (layers != null) {
                    // Looks up the saved layer order for this portfolio and the entity's
                    // getSource(), ascending by display_order. Each row is a map keyed by column
                    // name.
                    List<HashMap<String, Object>> l = SQL.selectObjects(
                            "select layer_name, display_order from user.service_layers where portfolio_id = ? and service_endpoint = ? order by display_order asc", new Object[]{ portfolioId, createdServiceEntity.getSource() } );
                    List<Overlay> overlays = new ArrayList<>();

                    // With saved rows, overlays are indexed by their unique identifier, taken out
                    // in saved order, and the rest are appended. Example: layers A, B and C with
                    // saved rows C then A give C, A, B. A layer_name with no matching overlay, or
                    // a repeated one, adds nothing because remove returns null. Two layers sharing
                    // an identifier keep only the later one.
                    if ((l != null) && (!l.isEmpty())) {
                        HashMap<String, Overlay> o = new HashMap<>();

                        for (RemoteServiceEntity layer : layers) {
                            Overlay overlay = layer.getOverlay();

                            if (overlay != null) {
                                // The cast holds because getOverlay is declared to return
                                // ManageableOverlay.
                                o.put(((ManageableOverlay)overlay).getUniqueIdentifier(), overlay);
                            }
                        }

                        for (HashMap<String, Object> h : l) {
                            Overlay overlay = o.remove(h.get("layer_name"));

                            if (overlay != null) {
                                overlays.add(overlay);
                            }                            
                        }

                        // Layers absent from the saved order follow in HashMap iteration order,
                        // not in their createLayers order.
                        for (String s : o.keySet()) {
                            overlays.add(o.get(s));
                        }
                    }
                    else {
                       // Without saved rows, overlays keep the order createLayers produced. Layers
                       // whose overlay is null are skipped.
                       for (RemoteServiceEntity layer : layers) {
                            Overlay overlay = layer.getOverlay();

                            if (overlay != null) {
                                overlays.add(overlay);
                            }
                        }
                    }
                    
                    // Service groups take the registry entry's title and description, not those
                    // from the service capabilities.
                    createdServiceEntity.setPortfolioOverlayGroup(new PortfolioOverlayGroup(title, description, overlays));
                } else {
                    // A dataset's single overlay is created lazily here by getOverlay. Only WMTS
                    // and WMS entities get a group, named from their capabilities document.
                    ManageableOverlay overlay = createdServiceEntity.getOverlay();

                    if ((overlay != null) && ( (createdServiceEntity instanceof WMTSRemoteServiceEntity) || (createdServiceEntity instanceof WMSRemoteServiceEntity) )) {
                        String serviceName = null;
                        String serviceDescription = null;

                        if (createdServiceEntity instanceof WMTSRemoteServiceEntity) {
                            serviceName = ((WMTSRemoteServiceEntity) createdServiceEntity).getWmtsCapabilities().getTitle();
                            serviceDescription = ((WMTSRemoteServiceEntity) createdServiceEntity).getWmtsCapabilities().getServerAbstract();
                        }
                        else if (createdServiceEntity instanceof WMSRemoteServiceEntity) {
                            serviceName = ((WMSRemoteServiceEntity) createdServiceEntity).getWmsCapabilities().getTitle();
                            serviceDescription = ((WMSRemoteServiceEntity) createdServiceEntity).getWmsCapabilities().getServerAbstract();
                        }
                        else if (createdServiceEntity instanceof PS3DRemoteServiceEntity) {
                            serviceName = ((PS3DRemoteServiceEntity) createdServiceEntity).get3dpsCapabilities().getTitle();
                            serviceDescription = ((PS3DRemoteServiceEntity) createdServiceEntity).get3dpsCapabilities().getServerAbstract();
                        }
                        
                        // A missing abstract becomes an empty string, while a missing capabilities
                        // title stays null.
                        if (serviceDescription == null) {
                            serviceDescription = "";
                        }
                            
                        List<Overlay> overlays = new ArrayList<>();
                        overlays.add(overlay);
                        createdServiceEntity.setPortfolioOverlayGroup(new PortfolioOverlayGroup(serviceName, serviceDescription, overlays));
                    }
                }
            }
        }
    }

    /**
     * Only keys present in obj overwrite a field. Absent keys leave the previous value, so
     * repeated calls merge rather than reset.
     */
    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj.has(ASSOC_SERVICE_ID_KEY)) {
            associatedServiceId = obj.getString(ASSOC_SERVICE_ID_KEY);
        }

        if (obj.has(ASSOC_SERVICE_TYPE_KEY)) {
            associatedServiceType = obj.getString(ASSOC_SERVICE_TYPE_KEY);
        }

        if (obj.has(CAP_URL_KEY)) {
            capabilitiesUrl = obj.getString(CAP_URL_KEY);

        }

        if (obj.has(ORIGINAL_URL_KEY)) {
            originalUrl = obj.getString(ORIGINAL_URL_KEY);
        }

        if (obj.has(DESCRIPTION_KEY)) {
            description = obj.getString(DESCRIPTION_KEY);
        }

        if (obj.has(LAYER_NAME_KEY)) {
            layerName = obj.getString(LAYER_NAME_KEY);
        }

        if (obj.has(REG_OBJ_ID)) {
            registryObjectId = obj.getString(REG_OBJ_ID);
        }

        if (obj.has(OBJECT_ID)) {
            objectId = obj.getInt(OBJECT_ID);
        }

        if (obj.has(RESULT_TYPE)) {
            resultType = obj.getString(RESULT_TYPE);
        }

        if (obj.has(TITLE_KEY)) {
            title = obj.getString(TITLE_KEY);
        }

        if (obj.has(REG_OBJ_TYPE)) {
            String regObjTypeStrValue = obj.getString(REG_OBJ_TYPE);

            // Because matching is by suffix, any value ending in Dataset or Service works; for
            // example, xyzDataset gives Dataset, and Dataset is tested first. A value ending in
            // neither leaves registryObjectType unchanged. If that leaves it null,
            // populateRemoteServiceEntity does nothing.
            if (regObjTypeStrValue.endsWith(RegistryObjectType.Dataset.toString())) {
                registryObjectType = RegistryObjectType.Dataset;
            }
            else if (regObjTypeStrValue.endsWith(RegistryObjectType.Service.toString())) {
             registryObjectType = RegistryObjectType.Service;
            }
        }
    }


    /**
     * Assigned only inside populateRemoteServiceEntity when a type matches, so it is null until
     * then.
     */
    public String getIcon() 
    {
        return icon;
    }

    public String getOriginalUrl() 
    {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) 
    {
        this.originalUrl = originalUrl;
    }
}
