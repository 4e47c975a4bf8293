/*
 * Holds one portfolio's attributes, its contents and its map layers, and turns them into map
 * overlays for scripts. populateFromJSON, or populateFromGPKG through PortfolioGpkgDAO, fills the
 * fields: the contents array rebuilds the shared portfolioObjects list, and each map layer entry
 * is matched against, or used to create, a RemoteServiceEntity whose PortfolioOverlayGroup carries
 * the overlay. The query methods filter portfolioObjects by type while holding a lock on that
 * list. getServiceOverlays links overlays to map layers, titles their groups from the portfolio
 * geopackage, and prunes internal or geopackage-backed overlays, deleting their rows from
 * user.service_layers. Permissions decide whether a staged database provider is registered, and
 * scheduleRepeating drives periodic refreshes through PXPortfolioManager.
 */
package net.dorroria.productx.portfolios;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.ResourceImageRetriever;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.CompositeBasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayOrderMatcher;
import net.dorroria.ccps.obj.panel.map.overlay.ServiceOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.arcgis.ArcGISOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.MapOverlayOpenAPI;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DOverlay;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.productx.contacts.Contact;
import net.dorroria.productx.obj.panel.map.overlay.feature.PortfolioAoiOverlay;
import net.dorroria.productx.obj.panel.map.overlay.feature.PortfolioFilesOverlay;
import net.dorroria.productx.portfolios.forms.Form;
import net.dorroria.productx.portfolios.forms.FormInstance;
import net.dorroria.productx.portfolios.staging.PXStagedDatabaseProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both JSON-convertible and JSON-populatable, but asJSON writes only scalar attributes, so
 * contents, map layers and services do not round-trip through JSON.
 */
public class Portfolio implements ConvertibleToJSON, PopulatableFromJSON, PortfolioEntity {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Rights granted on a portfolio. MODIFY and STAGE decide, together with the staging
     * properties, whether a staged database provider is used (see supportsStaging).
     */
    public enum Permission {
        MODIFY,
        STAGE,
        DELETE
    }

    // data attributes:

    protected Integer id;
    private String serverUrl;
    /**
     * When null, getIconUrl builds a servlet URL from the server base and the id instead of
     * returning null.
     */
    private String iconUrl;
    /**
     * When null, getThumbUrl derives a larger image URL from iconUrl.
     */
    private String thumbnailUrl;
    private String title;
    private String description;
    private String security;
    /**
     * Area of interest; it is the geometry handed to the shared AOI overlay.
     */
    private Geometry geometry;
    private Integer parentId;
    private Integer groupId;
    private String status;
    private String priority;
    private String portfolioType;
    /**
     * SRS name read from JSON. It is applied only when several basemap layers are combined into a
     * composite overlay, and unlike the other attributes it keeps its old value when the key is
     * absent.
     */
    private String basemapProjection;
    /**
     * Mixed list of files, bookmarks, search results, HTML forms and registry objects. Every
     * reader and writer in this class synchronizes on this list. populateFromJSON keeps the FilePO
     * entries and rebuilds all the others.
     */
    private List<PortfolioObject> portfolioObjects;
    /**
     * Layer entries parsed from the JSON mapLayers array. The list is created on the first
     * populateFromJSON call; until then it is null.
     */
    private List<PXPortfolioMapLayer> mapLayers;
    /**
     * Remote services whose overlay groups are shown on the map. It is created on the first
     * populate, grows as map layers are parsed, and loses services whose groups end up empty in
     * pruneRemoteServices.
     */
    protected List<RemoteServiceEntity> services;
    private UUID revision;
    private UUID stagedRevision;
    private String fileSize;
    /**
     * Child portfolios added through addInnerPortfolio; getInnerPortfolios hands out this live
     * list, not a copy.
     */
    private List<Portfolio> innerPortfolios = new LinkedList<Portfolio>();

    /**
     * -1 marks a portfolio that has never had a full refresh; timeOfLastUpdate starts from the
     * same value.
     */
    private long timeOfFullRefresh = -1;
    private long timeOfLastUpdate = timeOfFullRefresh;

    /**
     * Null until setPermissions runs; while null, every permission check answers false.
     */
    protected Set<Permission> permissions;
    private List<Contact> systemContacts;
    private List<Contact> personalContacts;
    private List<Contact> portfolioContacts;

    /**
     * Form templates keyed by integer id; getFormTemplates returns their values sorted by name.
     */
    private Map<Integer, Form> forms;
    private List<FormInstance> formInstances;

    /**
     * Static, so a single AOI overlay is shared by every Portfolio instance. The first
     * getAoiOverlay call on a portfolio with a geometry creates it, and later calls on any
     * portfolio return that same object.
     */
    private static PortfolioAoiOverlay portfolioAoiOverlay;
    /**
     * Created lazily by getFileOverlay and filled from getFiles by updatePortfolioFilesOverlay.
     */
    private PortfolioFilesOverlay portfolioFilesOverlay;

    /**
     * JSON keys used by both populateFromJSON and asJSON; note that the icon is stored under
     * symbolUrl.
     */
    private static final String ID_KEY = "id";
    private static final String CONTENTS_KEY = "contents";
    private static final String DESCRIPTION_KEY = "description";
    private static final String GEOM_KEY = "geometry";
    private static final String ICON_KEY = "symbolUrl";
    private static final String TITLE_KEY = "title";
    private static final String SECURITY_KEY = "security";
    private static final String MAP_LAYERS_KEY = "mapLayers";
    private static final String PARENT_ID_KEY = "parentId";
    private static final String GROUP_ID_KEY = "groupId";
    private static final String STATUS_KEY = "status";
    private static final String PRIORITY_KEY = "priority";
    private static final String PORTFOLIO_TYPE_KEY = "portfolioType";
    private static final String BASEMAP_PROJECTION = "basemapProjection";

    /**
     * Only portfolioObjects is created here; mapLayers and services stay null until
     * populateFromJSON runs, so methods that iterate them need a populate call first.
     */
    public Portfolio() {
        portfolioObjects = new ArrayList<>();
    }

    @Override
    @ScriptCallable
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    @ScriptCallable
    public String getIconUrl() {
        // Falls back to the portfolio icon servlet on the current server; for id 42 this gives the
        // server base followed by /wes/PortfolioIconServlet?portfolioID=42. The fallback is
        // computed on each call and never stored in iconUrl.
        return iconUrl != null ? iconUrl : PXServerCommunication.getServerUrl() + "/wes/PortfolioIconServlet?portfolioID=" + id;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    @ScriptCallable
    public String getThumbUrl() {

        // Prefers an explicit thumbnail. Otherwise it rewrites the icon URL's 100-pixel size
        // parameters to 500, so a URL ending in WIDTH=100&HEIGHT=100 ends in WIDTH=500&HEIGHT=500.
        // It reads the raw iconUrl field, not getIconUrl, so with no icon set the result is null
        // rather than a servlet URL.
        return thumbnailUrl != null ? thumbnailUrl : iconUrl == null ? null : iconUrl.replaceAll("WIDTH=100", "WIDTH=500").replaceAll("HEIGHT=100", "HEIGHT=500");
    }

    @ScriptCallable
    public void setThumbUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    @ScriptCallable
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    @ScriptCallable
    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    @ScriptCallable
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @ScriptCallable
    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    @Override
    @ScriptCallable
    public String getPortfolioType() {
        return portfolioType;
    }

    public void setPortfolioType(String portfolioType) {
        this.portfolioType = portfolioType;
    }

    public void setRevision(UUID revision) {
        this.revision = revision;
    }

    public UUID getRevision() {
        return revision;
    }

    public UUID getStagedRevision() {
        return stagedRevision;
    }

    public void setStagedRevision(UUID stagedRevision) {
        this.stagedRevision = stagedRevision;
    }

    public long getTimeOfFullRefresh() {
        return timeOfFullRefresh;
    }

    public void setTimeOfFullRefresh(long timeOfFullRefresh) {
        this.timeOfFullRefresh = timeOfFullRefresh;
    }

    public long getTimeOfLastUpdate() {
        return timeOfLastUpdate;
    }

    public void setTimeOfLastUpdate(long timeOfLastUpdate) {
        this.timeOfLastUpdate = timeOfLastUpdate;
    }

    @ScriptCallable
    public List<RegistryObjectPO> getServiceRegistryObjects() {
        // Only registry objects typed as Service; Dataset entries are excluded.
        List<RegistryObjectPO> services = getRegistryObjects(true, false);
        return services;
    }

    @ScriptCallable
    public List<RemoteServiceEntity> getServiceLayers() {
        // Leaves basemap services out by default.
        return getServiceLayers(true);
    }

    @ScriptCallable
    public List<RemoteServiceEntity> getServiceLayers(boolean excludeBasemap) {

        // Prunes first, so internal and geopackage-backed overlays, and services left with no
        // overlays, never reach the caller. Passing null means no external group list is cleaned
        // alongside.
        pruneRemoteServices(null);
        // With basemaps included, the live services list itself is returned, not a copy, so the
        // caller sees later pruning and additions.
        if (!excludeBasemap)
            return services;

        // Filtered copy that leaves out basemap services.
        List<RemoteServiceEntity> nonBasemapServices = new ArrayList<>();

        for (RemoteServiceEntity service : services)
            if (!service.isBasemap())
                nonBasemapServices.add(service);

        return nonBasemapServices;
    }

    @ScriptCallable
    public List<RegistryObjectPO> getDatasetRegistryObjects() {
        return getRegistryObjects(false, true);
    }

    /**
     * Collects registry objects whose type is Service, Dataset or both, depending on the flags, in
     * portfolioObjects order. Objects without a type are skipped, and each object is added at most
     * once because its type can match only one branch.
     */
    private List<RegistryObjectPO> getRegistryObjects(boolean includeServiceROs, boolean includeDatasetROs) {
        List<RegistryObjectPO> registryObjects = new ArrayList<>();
        // Holding the list's lock keeps a concurrent populateFromJSON, setFiles or setBookmarks
        // from changing it mid-iteration.
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof RegistryObjectPO) {
                    RegistryObjectPO regObj = (RegistryObjectPO) portfolioObject;
                    RegistryObjectPO.RegistryObjectType registryObjectType = regObj.getRegistryObjectType();
                    if (registryObjectType == null) {
                        continue;
                    }
                    if (includeServiceROs && registryObjectType.equals(RegistryObjectPO.RegistryObjectType.Service)) {
                        registryObjects.add(regObj);
                    }
                    if (includeDatasetROs && registryObjectType.equals(RegistryObjectPO.RegistryObjectType.Dataset)) {
                        registryObjects.add(regObj);
                    }
                }
            }
        }
        return registryObjects;
    }

    /**
     * Matches the result type case-insensitively, so a URN passed in different case still matches;
     * entries without a result type are skipped.
     */
    public List<RegistryObjectPO> getRegistryObjects(String resultType) {
        List<RegistryObjectPO> registryObjects = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof RegistryObjectPO) {
                    RegistryObjectPO regObj = (RegistryObjectPO) portfolioObject;
                    if (regObj.getResultType() == null) {
                        continue;
                    }
                    if (regObj.getResultType().equalsIgnoreCase(resultType)) {
                        registryObjects.add(regObj);
                    }
                }
            }
        }
        return registryObjects;
    }

    @ScriptCallable
    public List<String> getRegistryObjectsIds(String resultType) {
        // Same filter as getRegistryObjects(String), but it returns only the registry object ids.
        List<String> registryObjects = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof RegistryObjectPO) {
                    RegistryObjectPO regObj = (RegistryObjectPO) portfolioObject;
                    if (regObj.getResultType() == null) {
                        continue;
                    }
                    if (regObj.getResultType().equalsIgnoreCase(resultType)) {
                        registryObjects.add(regObj.getRegistryObjectId());
                    }
                }
            }
        }
        return registryObjects;
    }

    @ScriptCallable
    public List<String> getRegistryObjectsOriginalUrls(String resultType) {
        // Same filter again, returning original URLs and skipping objects that have none, so the
        // result can be shorter than the number of matching objects.
        List<String> registryObjects = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof RegistryObjectPO) {
                    RegistryObjectPO regObj = (RegistryObjectPO) portfolioObject;
                    if (regObj.getResultType() == null) {
                        continue;
                    }
                    if (regObj.getResultType().equalsIgnoreCase(resultType)) {
                        if (regObj.getOriginalUrl() != null)
                            registryObjects.add(regObj.getOriginalUrl());
                    }
                }
            }
        }
        return registryObjects;
    }


    /**
     * Builds the overlay groups for map display in three passes. First each registry object's
     * overlay is linked to its map layer, or child layers are linked recursively. Then map layers
     * are walked in sort order to copy display order and opacity and to title groups from the
     * geopackage. Groups from both passes go into one list, which is pruned and then sorted.
     */
    private List<PortfolioOverlayGroup> getServiceOverlays() {
        List<PortfolioOverlayGroup> portfolioOverlayGroups = new ArrayList<PortfolioOverlayGroup>();
        // Both service and dataset registry objects can carry a remote service entity, so both
        // kinds are scanned.
        List<RegistryObjectPO> datasetRegistryObjectPOs = getRegistryObjects(true, true);

        for (RegistryObjectPO dataRegistryObjectPO : datasetRegistryObjectPOs) {
            RemoteServiceEntity entity = dataRegistryObjectPO.getRemoteServiceEntity();
            if (entity != null) {
                ManageableOverlay overlay = entity.getOverlay();
                if (overlay != null) {
                    // A map layer is found by the entity's enabled layer name and its source;
                    // basemap layers are left to getDefaultBasemapOverlay.
                    PXPortfolioMapLayer mapLayer = getMapLayerWithName(entity.getEnabledLayerName(), entity.getSource());
                    if (mapLayer != null && !mapLayer.isBasemap()) {
                        // Overlay visibility follows the layer's active flag from the portfolio
                        // definition.
                        overlay.setEnabled(mapLayer.isActive());
                        if (overlay instanceof ServiceOverlay) {
                            overlay.setIsAddedToMap(true);
                        }
                        mapLayer.setAssociatedOverlay(overlay);
                    }
                } else {
                    // No single overlay here, so the entity is treated as a container and its
                    // child layers are linked one by one.
                    if (entity.getLayers() != null && entity.getLayers().size() > 0)
                        populateEnabledOverlays(entity);
                }
                if (entity.getPortfolioOverlayGroup() != null)
                    portfolioOverlayGroups.add(entity.getPortfolioOverlayGroup());
            }
        }

        if (mapLayers != null) {
            // Sorting by sortOrder means display orders are copied in layer order, lowest first.
            Collections.sort(mapLayers);
            for (PXPortfolioMapLayer mapLayer : mapLayers) {
                if (!mapLayer.isBasemap()) {
                    if (mapLayer.getAssociatedOverlay() instanceof ManageableOverlay) {
                        mapLayer.getAssociatedOverlay().setIsAddedToMap(true);
                        mapLayer.getAssociatedOverlay().setDisplayOrder(mapLayer.getSortOrder());
                        if (mapLayer.getAlpha() != null) {
                            // Alpha is a fraction, so 0.75 becomes 75 percent and 0.333 rounds to
                            // 33.
                            mapLayer.getAssociatedOverlay().setAlphaPercent((int) Math.round(mapLayer.getAlpha() * 100.0));
                        }
                    }
                    if (mapLayer.getAssociatedOverlay() != null) {
                        if (mapLayer.getServiceEntity() != null && mapLayer.getServiceEntity().getPortfolioOverlayGroup() != null) {
                            portfolioOverlayGroups.add(mapLayer.getServiceEntity().getPortfolioOverlayGroup());
                        }
                        // Only layers with an overlay get here; the call may retitle the layer's
                        // service group from its portfolio file.
                        checkForGpkgOverlay(mapLayer);
                    }
                }
            }
        }

        // Pruning after collecting means groups emptied here leave both services and the returned
        // list.
        pruneRemoteServices(portfolioOverlayGroups);

        // The final order comes from PortfolioOverlayGroup's natural ordering.
        Collections.sort(portfolioOverlayGroups);
        return portfolioOverlayGroups;
    }

    /**
     * Delegates with the map layer's own overlay and the group of its service entity.
     */
    private void checkForGpkgOverlay(PXPortfolioMapLayer mapLayer) {
        checkForGpkgOverlay(mapLayer.getAssociatedOverlay(), mapLayer.getServiceEntity().getPortfolioOverlayGroup());
    }


    /**
     * Retitles an overlay group from the portfolio file it came from. WMS and WMTS overlays with a
     * layer UUID are matched against file keys, falling back to a geopackage query by service
     * endpoint. Those without a UUID look up title and details in pf_files by endpoint instead.
     * Other overlay types leave both uuid and endpoint null, and nothing changes.
     */
    private void checkForGpkgOverlay(ManageableOverlay overlay, PortfolioOverlayGroup overlayGroup) {
        String uuid = null;
        String endpoint = null;
        if (overlay instanceof WMSOverlay) {
            uuid = ((WMSOverlay) overlay).getLayerUUID();
            if (uuid == null)
                endpoint = overlay.getServiceEndpoint();
        } else if (overlay instanceof WMTSOverlay) {
            uuid = ((WMTSOverlay) overlay).getLayerUUID();
            if (uuid == null)
                endpoint = overlay.getServiceEndpoint();
        }
        // UUID path: match the layer UUID against the keys of the portfolio's files.
        if (uuid != null) {
            FilePO file = null;
            List<FilePO> files = getFiles();
            if (!files.isEmpty()) {
                for (FilePO matchingFile : files) {
                    // The first file whose key equals the layer UUID wins.
                    if (uuid.equals(matchingFile.getKey())) {
                        file = matchingFile;
                        break;
                    }
                }
            }
            // The geopackage is queried only when there are files the returned UUID could be
            // matched against.
            if (file == null && !files.isEmpty()) {
                // No file matches the layer UUID, so look the file up through its service endpoint in the portfolio gpkg
                String serverUrl = PXServerCommunication.getServerUrl();
                // Trailing slashes are stripped so that substituting the server base for the
                // ${site_url} placeholder yields the same text as the overlay endpoint; a base
                // ending in two slashes loses both.
                while (serverUrl.endsWith("/")) {
                    serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
                }
                String serviceEndpoint = overlay.getServiceEndpoint();
                File portfolioGPKG = new File(getGpkgFile());
                SQLiteCursor cursor = null;
                try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
                    // Expands the ${site_url} placeholder in each stored endpoint with the current
                    // server base before comparing it with the overlay's endpoint, and maps the
                    // matching service object to the feature UUID of its pf_files row.
                    cursor = database.rawQuery("select u.feature_uuid from pf_object_srv srv join pf_object o on (o.id = srv.object_id) join pf_files f on (f.id = o.foreign_key) join gpkg_feature_uuids u on \t(u.table_name = 'pf_files' and u.feature_id = f.id) where replace(srv.end_point_url, '${site_url}', ?) = ?",
                            new String[]{serverUrl, serviceEndpoint});
                    if (cursor.moveToNext()) {
                        String fileUuid = cursor.getString(0);
                        for (FilePO matchingFile : files) {
                            // The UUID found in the geopackage is then matched against the file
                            // keys like the direct lookup above.
                            if (matchingFile.getKey().equals(fileUuid)) {
                                file = matchingFile;
                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Database errors are logged and the group keeps its current title.
                    LOG.error(Portfolio.class, e.getMessage(), e);
                } finally {
                    // The cursor is closed separately because only the database is opened in the
                    // try-with-resources.
                    if (cursor != null)
                        cursor.close();
                }
            }
            if (file != null) {
                overlayGroup.setGroupTitle(file.getName());
                overlayGroup.setGroupDescription(file.getDescription());
            }
        } else if (endpoint != null) {
            // Endpoint path: this needs the local portfolio geopackage, so nothing changes when it
            // has not been downloaded.
            File portfolioGPKG = new File(getGpkgFile());
            if (!portfolioGPKG.exists())
                return;

            SQLiteCursor cursor = null;
            try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioGPKG)) {
                // Finds this portfolio's Files object whose service endpoint contains the overlay
                // URL's path (see getLikeEndpoint) and reads that file's title and details. The
                // innermost subquery is compared with =, so when several endpoints match, SQLite
                // uses its first row.
                cursor = database.rawQuery("select title, details from pf_files where id = (select foreign_key from pf_object where object_type = 'Files' and portfolio_id = ? and id = (select object_id from pf_object_srv where end_point_url like ?))", new String[]{getId().toString(), getLikeEndpoint(endpoint)});
                // Only the first row is used; with no row the group keeps its title.
                if (cursor.moveToNext()) {
                    overlayGroup.setGroupTitle(cursor.getString(0));
                    overlayGroup.setGroupDescription(cursor.getString(1));
                }
            } catch (Exception e) {
                // Any exception, not only SQLException, is logged here, and the group keeps its
                // title.
                LOG.error(Portfolio.class, e.getMessage(), e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Builds a LIKE pattern from the URL path only, so host and query differences do not block a
     * match; a URL with path /geoserver/wms yields %/geoserver/wms%. An endpoint that does not
     * parse as a URL is wrapped whole.
     */
    private String getLikeEndpoint(String endpoint) {
        try {
            URL url = new URL(endpoint);
            return "%" + url.getPath() + "%";
        } catch (MalformedURLException e) {
            LOG.error(Portfolio.class, e.getMessage(), e);
            return "%" + endpoint + "%";
        }
    }

    /**
     * Combines the basemap map layers into one overlay. With none the result is null, with one
     * that overlay is returned as it is, and with several they become a CompositeBasemapOverlay in
     * sort order.
     */
    @ScriptCallable
    public BasemapOverlay getDefaultBasemapOverlay() {
        List<BasemapOverlay> overlays = new LinkedList<BasemapOverlay>();
        if (mapLayers != null) {
            // Sorting first makes both the display orders and the composite's layer order follow
            // sortOrder.
            Collections.sort(mapLayers);
            for (PXPortfolioMapLayer mapLayer : mapLayers) {
                if (mapLayer.isBasemap()) {
                    ManageableOverlay overlay = mapLayer.getAssociatedOverlay();
                    // Only overlays that implement BasemapOverlay can be combined; other basemap
                    // layers are skipped.
                    if (overlay != null && overlay instanceof BasemapOverlay) {
                        overlay.setDisplayOrder(mapLayer.getSortOrder());
                        if (mapLayer.getAlpha() != null)
                            overlay.setAlphaPercent((int) Math.round(mapLayer.getAlpha() * 100.0));
                        overlays.add((BasemapOverlay) overlay);
                    }
                }
            }
        }
        if (!overlays.isEmpty()) {
            if (overlays.size() == 1) {
                return overlays.get(0);
            } else {
                CompositeBasemapOverlay basemapOverlay = new CompositeBasemapOverlay(overlays);
                // The projection is applied only to a composite; a single basemap keeps its own.
                if (basemapProjection != null) {
                    SRS srs = SRS.valueOf(basemapProjection);
                    // EPSG:32663 is replaced by EPSG:4326 as the composite's default SRS; any
                    // other projection is used as read.
                    if (srs.equals(SRS.EPSG32663))
                        srs = SRS.EPSG4326;
                    basemapOverlay.setDefaultSrs(srs);
                }
                return basemapOverlay;
            }
        }
        return null;
    }

    /**
     * Removes overlays that are internal, or whose layer UUID names the directory of an available
     * geopackage, then drops services and groups left with no overlays. The set holds the parent
     * directory names of all available geopackage files, so an overlay whose UUID equals such a
     * name counts as already served locally.
     */
    private void pruneRemoteServices(List<PortfolioOverlayGroup> portfolioOverlayGroups) {
        // collect the directory names of the available geopackages:
        HashSet<String> geopackageUUIDSet = new HashSet<>();
        for (GeoPackage geoPackage : PXPortfolioManager.getAllAvailableGeoPackages()) {
            File f = geoPackage.getGeoPackageFile();
            if (f != null) {
                File pf = f.getParentFile();
                if (pf != null) {
                    geopackageUUIDSet.add(pf.getName());
                }
            }
        }

        // Iterator removal lets services be dropped while the list is walked.
        Iterator<RemoteServiceEntity> serviceIt = services.iterator();
        while (serviceIt.hasNext()) {
            RemoteServiceEntity service = serviceIt.next();
            PortfolioOverlayGroup group = service.getPortfolioOverlayGroup();

            // Passing the caller's list lets a pruned service group also be taken out of it.
            pruneGroupOverlays(group, geopackageUUIDSet, portfolioOverlayGroups);

            // A service whose group ends up with no overlays is removed. Every service is expected
            // to have a group, since it is read here without a null check.
            if (group.getOverlays() == null || group.getOverlays().isEmpty()) {
                serviceIt.remove();
            }
        }

        // Second pass over the caller's groups, which can include groups not owned by any service
        // in the list.
        if (portfolioOverlayGroups != null && !portfolioOverlayGroups.isEmpty()) {
            Iterator<PortfolioOverlayGroup> groupIt = portfolioOverlayGroups.iterator();
            while (groupIt.hasNext()) {
                PortfolioOverlayGroup group = groupIt.next();

                // null here because this list is already being iterated and is cleaned through
                // groupIt instead.
                pruneGroupOverlays(group, geopackageUUIDSet, null);

                if (group.getOverlays() == null || group.getOverlays().isEmpty()) {
                    groupIt.remove();
                }
            }
        }
    }

    /**
     * Removes internal overlays and overlays already provided by an available geopackage from a service group.
     *
     * @param group                  the group to prune
     * @param geopackageUUIDSet      directory names of the available geopackages
     * @param portfolioOverlayGroups groups from which a pruned group is also removed, may be null
     */
    private void pruneGroupOverlays(PortfolioOverlayGroup group, HashSet<String> geopackageUUIDSet, List<PortfolioOverlayGroup> portfolioOverlayGroups) {
        // An overlay goes if it is internal, or if its WMS or WMTS layer UUID names an available
        // geopackage directory.
        if (group.getOverlays() != null) {
            Iterator<Overlay> it = group.getOverlays().iterator();
            while (it.hasNext()) {
                Overlay overlay = it.next();
                boolean remove = isInternalOverlay(overlay);
                remove |= overlay instanceof WMTSOverlay && geopackageUUIDSet.contains(((WMTSOverlay) overlay).getLayerUUID());
                remove |= overlay instanceof WMSOverlay && geopackageUUIDSet.contains(((WMSOverlay) overlay).getLayerUUID());
                if (remove) {
                    if (overlay instanceof WMTSOverlay) {
                        // Only WMTS removals delete the stored per-layer state in
                        // user.service_layers, keyed by portfolio, endpoint and unique identifier.
                        SQL.execute("delete from  user.service_layers where portfolio_id = ? and service_endpoint = ? and layer_name = ?",
                                new Object[]{id, ((WMTSOverlay) overlay).getServiceEndpoint(), ((WMTSOverlay) overlay).getUniqueIdentifier()});
                    }
                    if (portfolioOverlayGroups != null) {
                        // remove(Object) takes out one occurrence at a time, so looping on
                        // contains removes every copy of the group.
                        while (portfolioOverlayGroups.contains(group)) {
                            portfolioOverlayGroups.remove(group);
                        }
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Three rules, any of which marks an overlay as internal, and MapOverlayOpenAPI overlays never
     * count. The markers, devices and device_tracks WMS layers on a DBWMS endpoint count only when
     * REMOVE_DBWMS_DEVICES is set; WMS overlays on PortfolioWMS or the listed map server count;
     * WMTS overlays count when their endpoint starts with one of the fixed tile prefixes.
     */
    private boolean isInternalOverlay(Overlay overlay) {
        // The property is read on every call, so a change takes effect at the next pruning.
        boolean removeDevices = PropertyManager.booleanValueForKey("REMOVE_DBWMS_DEVICES");
        boolean remove = overlay instanceof WMSOverlay && !(overlay instanceof MapOverlayOpenAPI) && removeDevices && ((WMSOverlay) overlay).getServiceEndpoint().contains("DBWMS") && (((WMSOverlay) overlay).getLayerName().equals("markers") || ((WMSOverlay) overlay).getLayerName().equals("devices") || ((WMSOverlay) overlay).getLayerName().equals("device_tracks"));
        remove |= overlay instanceof WMSOverlay && !(overlay instanceof MapOverlayOpenAPI) && (((WMSOverlay) overlay).getServiceEndpoint().contains("PortfolioWMS") || ((WMSOverlay) overlay).getServiceEndpoint().contains("http://mapserver.example"));
        remove |= overlay instanceof WMTSOverlay && !(overlay instanceof MapOverlayOpenAPI) && (((WMTSOverlay) overlay).getServiceEndpoint().startsWith("http://tiles-one.example/wmts/1.0.0/") || ((WMTSOverlay) overlay).getServiceEndpoint().startsWith("http://tiles-two.example/1.0.0/") || ((WMTSOverlay) overlay).getServiceEndpoint().startsWith("http://tiles-three.example/1.0.0/") || ((WMTSOverlay) overlay).getServiceEndpoint().startsWith("https://tiles-four.example/1.0.0/osm.xml"));
        return remove;
    }

    /**
     * Recursive form of the linking step. A leaf entity's overlay is linked to its non-basemap map
     * layer and enabled by the layer's active flag. A container recurses into its child layers. It
     * returns the map layers that were linked.
     */
    private Collection<? extends PXPortfolioMapLayer> populateEnabledOverlays(RemoteServiceEntity entity) {
        List<PXPortfolioMapLayer> enabledOverlays = new ArrayList<PXPortfolioMapLayer>();
        ManageableOverlay overlay = entity.getOverlay();
        if (overlay != null) {
            PXPortfolioMapLayer mapLayer = getMapLayerWithName(entity.getEnabledLayerName(), entity.getSource());
            if (mapLayer != null && !mapLayer.isBasemap()) {
                overlay.setEnabled(mapLayer.isActive());
                if (overlay instanceof ServiceOverlay) {
                    overlay.setIsAddedToMap(true);
                }
                mapLayer.setAssociatedOverlay(overlay);
                enabledOverlays.add(mapLayer);
            }
        } else {
            if (entity.getLayers() != null && entity.getLayers().size() > 0) {
                for (RemoteServiceEntity e : entity.getLayers()) {
                    enabledOverlays.addAll(populateEnabledOverlays(e));
                }
            }
        }
        return enabledOverlays;
    }

    /**
     * Both source and name must be equal; the first match in mapLayers order is returned, or null
     * when none matches.
     */
    private PXPortfolioMapLayer getMapLayerWithName(String overlayTitle, String source) {
        for (PXPortfolioMapLayer mapLayer : mapLayers) {
            if (mapLayer.getSource().equals(source) &&
                    mapLayer.getName().equals(overlayTitle)) {
                return mapLayer;
            }
        }
        return null;
    }

    @ScriptCallable
    public List<PortfolioOverlayGroup> getOverlaysForEnabledServiceLayers() {
        // Each call links overlays, prunes and sorts again, so it can change services and delete
        // rows in user.service_layers.
        return getServiceOverlays();
    }

    /**
     * Returns the group of the first non-basemap service whose source equals the endpoint exactly;
     * a null endpoint gives null.
     */
    @ScriptCallable
    public PortfolioOverlayGroup getPortfolioOverlayGroup(String serviceEndpoint) {
        if (serviceEndpoint != null) {
            synchronized (services) {
                for (RemoteServiceEntity service : services) {

                    if (!service.isBasemap()
                            && service.getSource() != null
                            && service.getSource().contentEquals(serviceEndpoint)) {
                        return service.getPortfolioOverlayGroup();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the WMTS or WMS child layer whose layer UUID matches. It detaches that layer, and the
     * parent service once no layers are left, deletes the layer's stored state in
     * user.service_layers, and returns its overlay. The overlay thus leaves the service lists and
     * passes to the caller.
     */
    @ScriptCallable
    public Overlay getPairedServiceOverlay(String UUID) {
        if (UUID == null)
            return null;
        synchronized (services) {
            for (RemoteServiceEntity remoteServiceEntity : services) {
                if (remoteServiceEntity.getLayers() == null)
                    continue;
                for (RemoteServiceEntity layer : remoteServiceEntity.getLayers()) {
                    if (layer.getOverlay() instanceof WMTSOverlay) {
                        if (UUID.equals(((WMTSOverlay) layer.getOverlay()).getLayerUUID())) {
                            // Returning right after this removal means the loop never advances
                            // over the changed list.
                            remoteServiceEntity.getLayers().remove(layer);
                            if (remoteServiceEntity.getLayers().isEmpty())
                                services.remove(remoteServiceEntity);
                            // Deletes the saved enabled state for this layer, keyed by portfolio,
                            // endpoint and layer name.
                            SQL.execute("delete from  user.service_layers where portfolio_id = ? and service_endpoint = ? and layer_name = ?",
                                    new Object[]{id, ((WMTSOverlay) layer.getOverlay()).getServiceEndpoint(), ((WMTSOverlay) layer.getOverlay()).getLayerName()});
                            return layer.getOverlay();
                        }
                    } else if (layer.getOverlay() instanceof WMSOverlay) {
                        if (UUID.equals(((WMSOverlay) layer.getOverlay()).getLayerUUID())) {
                            remoteServiceEntity.getLayers().remove(layer);
                            if (remoteServiceEntity.getLayers().isEmpty())
                                services.remove(remoteServiceEntity);
                            SQL.execute("delete from  user.service_layers where portfolio_id = ? and service_endpoint = ? and layer_name = ?",
                                    new Object[]{id, ((WMSOverlay) layer.getOverlay()).getServiceEndpoint(), ((WMSOverlay) layer.getOverlay()).getLayerName()});
                            return layer.getOverlay();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks first among services, by exact endpoint and then by WMS, WMTS or ArcGIS layer name,
     * and then among map layers. A matching service without child layers returns its own overlay
     * whatever the layer name.
     */
    @ScriptCallable
    public Overlay getServiceOverlay(String serviceEndpoint, String layerName) {
        synchronized (services) {
            for (RemoteServiceEntity remoteServiceEntity : services) {
                if (remoteServiceEntity.getSource() != null &&
                        remoteServiceEntity.getSource().contentEquals(serviceEndpoint)) {
                    if (remoteServiceEntity.getLayers() != null) {
                        for (RemoteServiceEntity layer : remoteServiceEntity.getLayers()) {
                            if (layer.getOverlay() instanceof WMSOverlay &&
                                    ((WMSOverlay) layer.getOverlay()).getLayerName().contentEquals(layerName))
                                return layer.getOverlay();
                            if (layer.getOverlay() instanceof WMTSOverlay &&
                                    ((WMTSOverlay) layer.getOverlay()).getLayerName().contentEquals(layerName))
                                return layer.getOverlay();
                            if (layer.getOverlay() instanceof ArcGISOverlay &&
                                    ((ArcGISOverlay) layer.getOverlay()).getLayerName().contentEquals(layerName))
                                return layer.getOverlay();
                        }
                    } else
                        return remoteServiceEntity.getOverlay();
                }
            }
        }
        // Fallback to map layers by name and source; a hit here also retitles the layer's group
        // from the geopackage before its overlay is returned.
        synchronized (mapLayers) {
            for (PXPortfolioMapLayer layer : mapLayers) {
                if (layer.getName() != null &&
                        layer.getName().contentEquals(layerName) &&
                        layer.getSource().contentEquals(serviceEndpoint)) {
                    if (layer.getAssociatedOverlay() != null)
                        checkForGpkgOverlay(layer);
                    return layer.getAssociatedOverlay();
                }
            }
        }
        return null;
    }

    /**
     * Like getServiceOverlay but only over services and with any ManageableOverlay child;
     * populateFromJSON uses it to find the overlays of layers that disappeared.
     */
    @ScriptCallable
    public ManageableOverlay getLayerOverlay(String serviceEndpoint, String layerName) {

        synchronized (services) {
            Iterator<RemoteServiceEntity> it = services.iterator();
            while (it.hasNext()) {
                RemoteServiceEntity remoteServiceEntity = it.next();
                if (remoteServiceEntity.getSource() != null &&
                        remoteServiceEntity.getSource().contentEquals(serviceEndpoint)) {
                    if (remoteServiceEntity.getLayers() != null) {
                        for (RemoteServiceEntity layer : remoteServiceEntity.getLayers()) {
                            if (layer.getOverlay() instanceof ManageableOverlay &&
                                    layer.getOverlay().getLayerName().contentEquals(layerName))
                                return layer.getOverlay();
                        }
                    } else
                        return remoteServiceEntity.getOverlay();
                }
            }
        }
        return null;
    }

    /**
     * Removes and returns the first service whose source equals the endpoint exactly, or null when
     * none does.
     */
    public RemoteServiceEntity getServiceAndRemove(String serviceEndpoint) {
        synchronized (services) {
            Iterator<RemoteServiceEntity> it = services.iterator();
            while (it.hasNext()) {
                RemoteServiceEntity remoteServiceEntity = it.next();
                if (remoteServiceEntity.getSource() != null &&
                        remoteServiceEntity.getSource().contentEquals(serviceEndpoint)) {
                    it.remove();
                    return remoteServiceEntity;
                }
            }
        }
        return null;

    }


    /**
     * Returns null when the files menu property is off. Otherwise the overlay is built once and
     * filled from the current files.
     */
    @ScriptCallable
    public Overlay getFileOverlay() {
        if (!PropertyManager.booleanValueForKey("ENABLE_FILES_MENU"))
            return null;  // note: scripts should check if the overlay is null
        if (portfolioFilesOverlay == null) {
            portfolioFilesOverlay = new PortfolioFilesOverlay();
            // Filled on creation; later content changes reach it through populateFromJSON.
            updatePortfolioFilesOverlay();
        }
        return portfolioFilesOverlay;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock on portfolioObjects.
     */
    @ScriptCallable
    public List<FilePO> getFiles() {
        List<FilePO> portfolioFiles = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof FilePO) {
                    portfolioFiles.add((FilePO) portfolioObject);
                }
            }
        }
        return portfolioFiles;
    }

    /**
     * Returns the locally available geopackage files in the following order:
     * raster tiles
     * non-tile geopackages
     */
    @ScriptCallable
    public List<FilePO> getLocalOrderedGpkgFiles() {
        LinkedList<FilePO> gpkgFiles = new LinkedList<>();
        for (FilePO file : getFiles()) {
            // Only geopackage files that are present locally are considered.
            if (!"application/vnd.ogc.gpkg".equals(file.getContentType()))
                continue;
            if (!file.isFileLocallyAvailable())
                continue;
            // The download content URL is used as a local file path here.
            File gpkgFile = new File(file.getDownloadContentUrl());
            SQLiteCursor cursor = null;

            SQLiteDatabase db = null;
            try {
                db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile);
                // Any gpkg_contents row whose data_type is tiles marks the package as raster
                // tiles.
                cursor = db.rawQuery("select 1 from gpkg_contents where data_type = 'tiles'", new String[0]);
                boolean isTiled = cursor.moveToNext();
                // Tiled packages are put at the front and the others at the back. addFirst
                // reverses the order among tiled ones, so tiled A then B gives B, A, while
                // non-tiled packages keep their order.
                if (isTiled)
                    gpkgFiles.addFirst(file);
                else
                    gpkgFiles.add(file);
            } catch (SQLException e) {
                // A package that cannot be opened or queried is logged and left out of the result.
                LOG.error(Portfolio.class, e.getMessage(), e);
            } finally {
                // Cursor and database are both closed here because this method opens the database
                // without try-with-resources.
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
        }
        return gpkgFiles;
    }

    /**
     * Replaces only the FilePO entries; the new files are appended after the remaining objects.
     * The files overlay is not refreshed here.
     */
    public void setFiles(List<FilePO> files) {
        synchronized (portfolioObjects) {
            Iterator<PortfolioObject> iter = portfolioObjects.iterator();
            while (iter.hasNext()) {
                PortfolioObject portfolioObject = iter.next();
                if (portfolioObject instanceof FilePO) {
                    iter.remove();
                }
            }
            // The elements are added into portfolioObjects; the caller's list object itself is not
            // stored.
            portfolioObjects.addAll(files);
        }
    }

    @ScriptCallable
    public List<SearchResultPO> getSearchResults() {
        // Copy of the search results in list order.
        List<SearchResultPO> portfolioSearchResults = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof SearchResultPO) {
                    portfolioSearchResults.add((SearchResultPO) portfolioObject);
                }
            }
        }
        return portfolioSearchResults;
    }

    @ScriptCallable
    public List<HTMLFormPO> getHtmlForms() {
        // Copy of the HTML form objects in list order.
        List<HTMLFormPO> portfolioHtmlForms = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof HTMLFormPO) {
                    portfolioHtmlForms.add((HTMLFormPO) portfolioObject);
                }
            }
        }
        return portfolioHtmlForms;
    }

    @ScriptCallable
    public List<BookmarkPO> getBookmarks() {
        // Copy of the bookmarks in list order.
        List<BookmarkPO> bookmarks = new ArrayList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {
                if (portfolioObject instanceof BookmarkPO) {
                    bookmarks.add((BookmarkPO) portfolioObject);
                }
            }
        }
        return bookmarks;
    }

    /**
     * Replaces only the BookmarkPO entries and appends the new bookmarks after the remaining
     * objects.
     */
    public void setBookmarks(List<BookmarkPO> bookmarks) {
        synchronized (portfolioObjects) {
            Iterator<PortfolioObject> iter = portfolioObjects.iterator();
            while (iter.hasNext()) {
                PortfolioObject portfolioObject = iter.next();
                if (portfolioObject instanceof BookmarkPO) {
                    iter.remove();
                }
            }
            portfolioObjects.addAll(bookmarks);
        }
    }

    /**
     * Case-insensitive substring match. A null or blank filter accepts everything; otherwise any
     * non-null string that contains the filter accepts, so filter Road matches the description
     * main roads. A null varargs array rejects.
     */
    private boolean includeWithFilter(String filter, CharSequence... strings) {
        if (filter == null || filter.trim().equals("")) {
            return true;
        } else {
            if (strings != null) {
                for (CharSequence str : strings) {
                    if (str != null && str.toString().toLowerCase().contains(filter.toLowerCase())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Builds the content tree for the UI. Each object becomes a map with type content plus
     * objType, data, name, description and usually imageUrl. Kinds with at least one entry are
     * wrapped in group maps titled through I18N, in the fixed order files, bookmarks, search
     * results, services, HTML forms.
     */
    @ScriptCallable
    public List<Map<String, Object>> getContent(String filterString) {
        List<Map<String, Object>> allContent = new ArrayList<>();

        List<Map<String, Object>> fileContent = new LinkedList<>();
        List<Map<String, Object>> bookmarkContent = new LinkedList<>();
        // This local list shadows the services field.
        List<Map<String, Object>> services = new LinkedList<>();
        List<Map<String, Object>> searchResultContent = new LinkedList<>();
        List<Map<String, Object>> htmlFormContent = new LinkedList<>();
        synchronized (portfolioObjects) {
            for (PortfolioObject portfolioObject : portfolioObjects) {

                if (portfolioObject instanceof FilePO) {
                    FilePO file = (FilePO) portfolioObject;
                    // Files are filtered by title, description and content type, but shown under
                    // their name.
                    if (!includeWithFilter(filterString, file.getTitle(), file.getDescription(), file.getContentType()))
                        continue;
                    HashMap<String, Object> newMap = new HashMap<>();
                    newMap.put("type", "content");
                    newMap.put("objType", PortfolioObjectType.FILE.getType());
                    newMap.put("data", file);
                    newMap.put("name", file.getName());
                    newMap.put("description", file.getDescription());
                    newMap.put("fileType", file.getContentType());
                    newMap.put("imageUrl", file.getPreviewImageUrl());
                    fileContent.add(newMap);
                } else if (portfolioObject instanceof BookmarkPO) {
                    BookmarkPO bm = (BookmarkPO) portfolioObject;
                    if (!includeWithFilter(filterString, bm.getTitle(), bm.getDescription(), bm.getUrl()))
                        continue;
                    HashMap<String, Object> newMap = new HashMap<>();
                    newMap.put("type", "content");
                    newMap.put("objType", PortfolioObjectType.BOOKMARK.getType());
                    newMap.put("data", bm);
                    newMap.put("name", bm.getTitle());
                    String description = bm.getDescription();
                    // The bookmark's URL goes on its own line after the description, or stands
                    // alone when there is no description.
                    if (description == null) {
                        description = bm.getUrl();
                    } else {
                        description = description + "\n" + bm.getUrl();
                    }
                    newMap.put("description", description);
                    newMap.put("url", bm.getUrl());
                    newMap.put("imageUrl", ResourceImageRetriever.constructURI("hyperlink.png"));
                    bookmarkContent.add(newMap);
                } else if (portfolioObject instanceof SearchResultPO) {
                    SearchResultPO srpo = (SearchResultPO) portfolioObject;
                    if (!includeWithFilter(filterString, srpo.getTitle(), srpo.getDescription()))
                        continue;
                    HashMap<String, Object> newMap = new HashMap<>();
                    newMap.put("type", "content");
                    newMap.put("objType", PortfolioObjectType.SEARCH_RESULT.getType());
                    newMap.put("data", srpo);
                    newMap.put("name", srpo.getTitle());
                    newMap.put("description", srpo.getDescription());
                    // Search results without an image get no imageUrl key at all.
                    if (srpo.getImage() != null) {
                        newMap.put("imageUrl", srpo.getImage().getExternalUrl());
                    }
                    searchResultContent.add(newMap);
                } else if (portfolioObject instanceof HTMLFormPO) {
                    HTMLFormPO form = (HTMLFormPO) portfolioObject;
                    if (!includeWithFilter(filterString, form.getTitle(), form.getDescription(), form.getUrl()))
                        continue;
                    HashMap<String, Object> newMap = new HashMap<>();
                    newMap.put("type", "content");
                    // HTML forms use a literal objType rather than a PortfolioObjectType value.
                    newMap.put("objType", "html_form");
                    newMap.put("data", form);
                    newMap.put("name", form.getTitle());
                    newMap.put("description", form.getDescription());
                    newMap.put("url", form.getUrl());
                    newMap.put("imageUrl", ResourceImageRetriever.constructURI("html_form.png"));
                    htmlFormContent.add(newMap);
                }
            }
        }

        // Services come from getServiceLayers(false), which prunes first and includes basemaps;
        // they are read outside the lock on portfolioObjects.
        for (RemoteServiceEntity service : getServiceLayers(false)) {
            if (!includeWithFilter(filterString, service.getTitle(), service.getDescription()))
                continue;
            HashMap<String, Object> newMap = new HashMap<>();
            newMap.put("type", "content");
            newMap.put("objType", PortfolioObjectType.SERVICE.getType());
            newMap.put("data", service);
            newMap.put("name", service.getTitle());
            newMap.put("description", service.getDescription());
            newMap.put("imageUrl", service.getIconURL());
            services.add(newMap);
        }

        // Kinds with no entries produce no group, so the result is empty when nothing passes the
        // filter.
        if (!fileContent.isEmpty()) {
            Map<String, Object> fileGrpObj = new HashMap<>();
            fileGrpObj.put("type", "group");
            fileGrpObj.put("name", I18N.getString("files"));
            fileGrpObj.put("data", fileContent);
            allContent.add(fileGrpObj);
        }
        if (!bookmarkContent.isEmpty()) {
            Map<String, Object> bmGrpObj = new HashMap<>();
            bmGrpObj.put("type", "group");
            bmGrpObj.put("name", I18N.getString("bookmarks"));
            bmGrpObj.put("data", bookmarkContent);
            allContent.add(bmGrpObj);
        }
        if (!searchResultContent.isEmpty()) {
            Map<String, Object> srGrpObj = new HashMap<>();
            srGrpObj.put("type", "group");
            srGrpObj.put("name", I18N.getString("search_results"));
            srGrpObj.put("data", searchResultContent);
            allContent.add(srGrpObj);
        }
        if (!services.isEmpty()) {
            Map<String, Object> srGrpObj = new HashMap<>();
            srGrpObj.put("type", "group");
            srGrpObj.put("name", I18N.getString("services"));
            srGrpObj.put("data", services);
            allContent.add(srGrpObj);
        }
        if (!htmlFormContent.isEmpty()) {
            Map<String, Object> srGrpObj = new HashMap<>();
            srGrpObj.put("type", "group");
            srGrpObj.put("name", I18N.getString("ics_forms"));
            srGrpObj.put("data", htmlFormContent);
            allContent.add(srGrpObj);
        }

        return allContent;
    }

    @ScriptCallable
    public boolean hasItems() {
        // True when any object is held, including registry objects that getContent does not show.
        return !portfolioObjects.isEmpty();
    }

    private void updatePortfolioFilesOverlay() {
        if (portfolioFilesOverlay != null) {
            // Cleared first so that an empty file list leaves the overlay with no files instead of
            // the old ones.
            portfolioFilesOverlay.setPortfolioFiles(null);
            List<FilePO> portfolioFiles = getFiles();
            if (portfolioFiles.size() > 0) {
                portfolioFilesOverlay.setPortfolioFiles(portfolioFiles);
            }
        }
    }

    @ScriptCallable
    public Overlay getAoiOverlay() {
        // Created only when the shared static field is still empty and this portfolio has a
        // geometry; afterwards it is reused and changed only by populateFromJSON with
        // updateAoiOverlay.
        if (portfolioAoiOverlay == null) {
            if (geometry != null) {
                portfolioAoiOverlay = new PortfolioAoiOverlay(geometry);
            }
        }
        return portfolioAoiOverlay;
    }

    /**
     * Cache of remote service entities by registry object key, kept across populate calls so a
     * known key is not fetched from the network again. On each full populate with contents, every
     * cached entity is appended to services.
     */
    private HashMap<String, RemoteServiceEntity> prevRemoteServiceEntitys = new HashMap<>();

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        // Full populate: contents and map layers, without updating the AOI overlay.
        populateFromJSON(obj, false);
    }

    public void populateFromJSON(JSONObject obj, boolean minimal) throws JSONException {
        // minimal skips the contents array; map layers are still read.
        populateFromJSON(obj, minimal, false, false);
    }

    /**
     * Refreshes this portfolio from server JSON. Unless minimal, non-file contents are rebuilt and
     * registry objects get their remote services. Unless excludeMapLayers, map layers are rebuilt
     * and services whose layers disappeared are taken off the map. Scalar attributes are then
     * replaced, and map layers and each service's overlays are sorted by display order. A null
     * object does nothing.
     */
    public void populateFromJSON(JSONObject obj, boolean minimal, boolean excludeMapLayers, boolean updateAoiOverlay) throws JSONException {
        if (obj != null) {
            // id is read first because contents, map layers and the SQL lookups below all use it;
            // a missing id key throws JSONException.
            id = obj.getInt(ID_KEY);
            // Creates the lists the rest of the class reads without null checks.
            if (mapLayers == null)
                mapLayers = new ArrayList<>();
            if (services == null)
                services = new ArrayList<>();
            if (!minimal) {
                synchronized (portfolioObjects) {
                    // Every non-file object is dropped; files survive this rebuild.
                    Iterator<PortfolioObject> it = portfolioObjects.iterator();
                    while (it.hasNext()) {
                        if (!(it.next() instanceof FilePO)) {
                            it.remove();
                        }
                    }
                    if (obj.has(CONTENTS_KEY)) {
                        JSONArray contentsArray = obj.getJSONArray(CONTENTS_KEY);
                        if (contentsArray != null && contentsArray.length() > 0) {
                            for (int i = 0; i < contentsArray.length(); i++) {
                                // Objects are built with this portfolio's id; a null result is
                                // skipped.
                                PortfolioObject portfolioObject = PortfolioObject.fromJSON(contentsArray.getJSONObject(i), id);
                                if (portfolioObject != null) {
                                    if (portfolioObject instanceof RegistryObjectPO) {
                                        RegistryObjectPO registryObjectPO = (RegistryObjectPO) portfolioObject;
                                        // A known key reuses the cached entity instead of building
                                        // a new one.
                                        if (!prevRemoteServiceEntitys.containsKey(registryObjectPO.getKey())) {
                                            // Offline, a registry object with a new key is not
                                            // added at all, so it appears only after an online
                                            // populate.
                                            if (NetworkStatus.getInstance().isOnline()) {
                                                // Builds the service entity; it receives
                                                // portfolioObjects, the list locked here.
                                                registryObjectPO.populateRemoteServiceEntity(id, portfolioObjects);
                                                if (registryObjectPO.getRemoteServiceEntity() != null) {
                                                    // ArcGIS services get a map layer wired to their overlay and are added to the services:
                                                    if (registryObjectPO.getResultType().contains(":ArcGis")) {
                                                        ArcGISRemoteServiceEntity arc = (ArcGISRemoteServiceEntity) registryObjectPO.getRemoteServiceEntity();
                                                        PXPortfolioMapLayer mapLayer = new PXPortfolioMapLayer();
                                                        mapLayer.setBasemap(false);
                                                        mapLayer.setSortOrder(0);
                                                        mapLayer.setAlpha(1.0);
                                                        mapLayer.setName(arc.getEnabledLayerName());
                                                        mapLayer.setActive(true);
                                                        mapLayer.setSource(arc.getSource());
                                                        mapLayer.setDescription(arc.getDescription());
                                                        mapLayer.setType("ArcGIS");
                                                        mapLayer.setAssociatedOverlay(arc.getOverlay());
                                                        mapLayer.setServiceEntity(arc);
                                                        if (mapLayer.getAssociatedOverlay() != null) {
                                                            mapLayer.getAssociatedOverlay().setIsAddedToMap(true);
                                                            mapLayer.getAssociatedOverlay().setEnabled(true);
                                                            mapLayer.getAssociatedOverlay().setDisplayOrder(mapLayer.getSortOrder());
                                                            mapLayer.getAssociatedOverlay().setOverlayDescription(mapLayer.getDescription());
                                                            mapLayer.getAssociatedOverlay().setOverlayTitle(arc.getTitle());
                                                        }
                                                        // The ArcGIS service is added to services right
                                                        // away.
                                                        services.add(arc);
                                                    }
                                                    // Only built entities are cached, so a key whose
                                                    // build gave no entity is tried again on the next
                                                    // populate.
                                                    prevRemoteServiceEntitys.put(registryObjectPO.getKey(), registryObjectPO.getRemoteServiceEntity());
                                                }
                                            } else {
                                                portfolioObject = null;
                                            }
                                        } else {
                                            // Cached entity from an earlier populate.
                                            registryObjectPO.setRemoteServiceEntity(prevRemoteServiceEntitys.get(registryObjectPO.getKey()));
                                        }
                                    }
                                    if (portfolioObject != null) {
                                        portfolioObjects.add(portfolioObject);
                                    }
                                }
                            }
                        }
                        // Appends every cached service to services.
                        for (String regKey : prevRemoteServiceEntitys.keySet()) {
                            services.add(prevRemoteServiceEntitys.get(regKey));
                        }
                        // The files overlay is refreshed only when the JSON carries a contents
                        // key.
                        updatePortfolioFilesOverlay();
                    }
                }
            }
            if (obj.has(MAP_LAYERS_KEY) && !excludeMapLayers) {
                // Source-to-names snapshot taken before clearing, used to find layers removed by
                // this update.
                Map<String, Set<String>> oldLayers = getCurrentMapSources();
                mapLayers.clear();

                Map<String, Set<String>> newLayers = new HashMap<>();

                // This local JSON array shadows the mapLayers field; this.mapLayers below is the
                // field.
                JSONArray mapLayers = obj.getJSONArray(MAP_LAYERS_KEY);
                if (mapLayers != null && mapLayers.length() > 0) {
                    for (int i = 0; i < mapLayers.length(); i++) {
                        PXPortfolioMapLayer mapLayer = new PXPortfolioMapLayer();
                        // Display orders for this portfolio are refreshed before each layer is
                        // parsed.
                        OverlayOrderMatcher.getInstance().refreshPortfolioDisplayOrders("" + id);
                        // Passing services lets the layer join an existing service or add a new
                        // one to the list.
                        mapLayer.populateFromJSON(mapLayers.getJSONObject(i), services);
                        // Layers with missing or excluded sources are dropped; their parsing
                        // already stopped early.
                        if (validMapLayer(mapLayer.getSource())) {
                            this.mapLayers.add(mapLayer);
                            if (!newLayers.containsKey(mapLayer.getSource())) {
                                newLayers.put(mapLayer.getSource(), new HashSet<>());
                            }
                            newLayers.get(mapLayer.getSource()).add(mapLayer.getName());
                        }
                    }
                }

                // compare oldLayers and newLayers:
                for (Map.Entry<String, Set<String>> oldLayerSet : oldLayers.entrySet()) {
                    // A source is marked once any of its old layer names is missing from the new
                    // set; old names a and b with only a in the new set remove the whole service
                    // at that source, not just layer b.
                    boolean remove = false;
                    for (String oldLayer : oldLayerSet.getValue()) {
                        if (newLayers.get(oldLayerSet.getKey()) == null || !newLayers.get(oldLayerSet.getKey()).contains(oldLayer)) {
                            // Deletes the saved enabled state of each vanished layer whose overlay
                            // is still found.
                            ManageableOverlay overlay = getLayerOverlay(oldLayerSet.getKey(), oldLayer);
                            if (overlay != null)
                                SQL.execute("delete from  user.service_layers where portfolio_id = ? and service_endpoint = ? and layer_name = ?",
                                        new Object[]{id, overlay.getServiceEndpoint(), overlay.getUniqueIdentifier()});
                            remove = true;
                        }
                    }
                    if (remove) {
                        // The whole service at that endpoint is removed and its group is taken off
                        // the displayed map panel, if one is shown.
                        RemoteServiceEntity service = getServiceAndRemove(oldLayerSet.getKey());
                        if (service != null && MapPanel.getDisplayedMapPanel() != null)
                            MapPanel.getDisplayedMapPanel().removeGroupOverlay(service.getPortfolioOverlayGroup());
                    }
                }
                // Reapplies the saved enabled state to every service group.
                if (services != null) {
                    for (RemoteServiceEntity service : services) {
                        if (service.getPortfolioOverlayGroup() != null)
                            updateOverlayGroup(service.getPortfolioOverlayGroup());
                    }
                }
            }
            if (obj.has(DESCRIPTION_KEY)) {
                // A missing key clears the field, so the JSON is treated as the full set of
                // attributes.
                description = obj.getString(DESCRIPTION_KEY);
            } else {
                description = null;
            }
            if (obj.has(GEOM_KEY)) {
                setGeometry(Geometry.fromJSON(obj.getJSONObject(GEOM_KEY)));
            } else {
                setGeometry(null);
            }
            // update portfolio aoi if already initialized
            if (portfolioAoiOverlay != null && updateAoiOverlay) {
                // Only an overlay that already exists is updated, and it is the one shared by all
                // portfolios.
                portfolioAoiOverlay.updateAoi(geometry);
            }
            if (obj.has(ICON_KEY)) {
                iconUrl = obj.getString(ICON_KEY);
            } else {
                iconUrl = null;
            }
            if (obj.has(TITLE_KEY)) {
                title = obj.getString(TITLE_KEY);
            } else {
                title = null;
            }
            if (obj.has(SECURITY_KEY)) {
                security = obj.getString(SECURITY_KEY);
            } else {
                security = null;
            }
            if (obj.has(PARENT_ID_KEY)) {
                parentId = obj.getInt(PARENT_ID_KEY);
            } else {
                parentId = null;
            }
            if (obj.has(GROUP_ID_KEY)) {
                groupId = obj.getInt(GROUP_ID_KEY);
            } else {
                groupId = null;
            }
            // Errors while reading status or priority are swallowed, leaving whatever was last
            // assigned.
            try {
                if (obj.has(STATUS_KEY)) {
                    status = obj.getString(STATUS_KEY);
                } else {
                    status = null;
                }
                if (obj.has(PRIORITY_KEY)) {
                    priority = obj.getString(PRIORITY_KEY);
                } else {
                    priority = null;
                }
            } catch (Exception e) {
            }
            if (obj.has(PORTFOLIO_TYPE_KEY)) {
                portfolioType = obj.getString(PORTFOLIO_TYPE_KEY);
            } else {
                portfolioType = null;
            }
            if (obj.has(BASEMAP_PROJECTION)) {
                // Kept when the key is absent, unlike the attributes above.
                basemapProjection = obj.getString(BASEMAP_PROJECTION);
            }
            // Sorts map layers by their overlays' display order. Null layers sort first, and
            // comparing the overlays is left to OverlayOrderMatcher.
            Collections.sort(mapLayers, new Comparator<PXPortfolioMapLayer>() {
                @Override
                public int compare(PXPortfolioMapLayer pm1, PXPortfolioMapLayer pm2) {
                    Integer i = checkNulls(pm1, pm2);
                    if (i != null) {
                        return i;
                    }
                    ManageableOverlay o1 = pm1.getAssociatedOverlay();
                    ManageableOverlay o2 = pm2.getAssociatedOverlay();
                    return OverlayOrderMatcher.compareByDisplayOrder(o1, o2);
                }

                private Integer checkNulls(Object o1, Object o2) {
                    if (o1 == null && o2 == null)
                        return 0;
                    else if (o1 == null)
                        return -1;
                    else if (o2 == null)
                        return 1;
                    return null;
                }
            });

            // Each service's overlays are sorted, and its group takes the largest display order
            // among them; every service needs a group here.
            for (RemoteServiceEntity service : services) {
                OverlayOrderMatcher.getInstance().sortByDisplayOrders(service.getPortfolioOverlayGroup().getOverlays());
                service.getPortfolioOverlayGroup().setDisplayOrder(getLargestDisplayOrder(service.getPortfolioOverlayGroup().getOverlays()));
            }
        }
    }

    /**
     * Largest non-null display order among manageable overlays, with a floor of 0; orders 3, null
     * and 7 give 7, and an empty list gives 0.
     */
    private Integer getLargestDisplayOrder(List<Overlay> overlays) {
        int displayOrder = 0;
        for (Overlay overlay : overlays) {
            if (overlay instanceof ManageableOverlay) {
                ManageableOverlay manageable = (ManageableOverlay) overlay;
                if (manageable.getDisplayOrder() != null && manageable.getDisplayOrder() > displayOrder)
                    displayOrder = manageable.getDisplayOrder();
            }
        }
        return displayOrder;
    }

    /**
     * Applies the saved enabled flag for this group from user.service_layers. With no saved row, a
     * group whose layers are all disabled is shown disabled while all its overlays are enabled, so
     * turning the group on shows them; otherwise the group defaults to enabled.
     */
    private void updateOverlayGroup(PortfolioOverlayGroup portfolioOverlayGroup) {
        HashMap<String, Object> row = SQL.selectRow("SELECT enabled FROM user.service_layers WHERE service_endpoint = ? and layer_name = ? and portfolio_id = ?",
                new String[]{portfolioOverlayGroup.getServiceEndpoint(), portfolioOverlayGroup.getUniqueIdentifier(), getId().toString()});
        boolean isEnabled = true;
        if (row != null && row.containsKey("enabled")) {
            isEnabled = SQL.stringToBool(row.get("enabled").toString());
        } else if (portfolioOverlayGroup.hasAllDisabledLayers()) {
            isEnabled = false;
            portfolioOverlayGroup.enableAllOverlays();
        }
        portfolioOverlayGroup.setEnabled(isEnabled);
    }

    private Map<String, Set<String>> getCurrentMapSources() {
        // Maps each source to the set of layer names now in mapLayers; duplicate names collapse.
        Map<String, Set<String>> layers = new HashMap<>();
        if (mapLayers != null) {
            for (PXPortfolioMapLayer mapLayer : mapLayers) {
                if (!layers.containsKey(mapLayer.getSource())) {
                    layers.put(mapLayer.getSource(), new HashSet<>());
                }
                layers.get(mapLayer.getSource()).add(mapLayer.getName());
            }
        }
        return layers;
    }

    /**
     * Rejects null, empty, the texts Not Available and N/A, and any FeatureWMS or BIWMS endpoint.
     */
    private boolean validMapLayer(String source) {
        return source != null &&
                !source.isEmpty() &&
                !source.contentEquals("Not Available") &&
                !source.contentEquals("N/A") &&
                !source.contains("FeatureWMS") &&
                !source.contains("BIWMS");
    }

    public void populateFromGPKG(File portfolioGpkgFile, boolean minimal) throws JSONException {
        // createProvider defaults to true.
        populateFromGPKG(portfolioGpkgFile, minimal, true);
    }

    public void populateFromGPKG(File portfolioGpkgFile, boolean minimal, boolean createProvider) throws JSONException {
        // excludeMapLayers defaults to false.
        populateFromGPKG(portfolioGpkgFile, minimal, createProvider, false);
    }

    /**
     * This populates Portfolio object from GPKG file.
     */
    public void populateFromGPKG(File portfolioGpkgFile, boolean minimal, boolean createProvider, boolean excludeMapLayers) throws JSONException {
        // All reading is done by PortfolioGpkgDAO, which writes into this object.
        PortfolioGpkgDAO.populate(this, portfolioGpkgFile, minimal, createProvider, excludeMapLayers);
    }

    @ScriptCallable
    public String getBaseDirectory() {
        // Paths come from PXPortfolioManager, keyed by the id as a string.
        return PXPortfolioManager.getPortfolioBaseDirectory("" + id);
    }

    @ScriptCallable
    public String getGpkgFile() {
        return PXPortfolioManager.getPortfolioGpkgFile("" + id).getAbsolutePath();
    }

    @ScriptCallable
    public String getGpkgFilename() {
        return PXPortfolioManager.getPortfolioGpkgFilename("" + id);
    }

    @ScriptCallable
    public boolean localPortfolioGpkgExists() {
        // Checks the disk on every call.
        return PXPortfolioManager.getPortfolioGpkgFile("" + id).exists();
    }

    /**
     * One entry of the mapLayers array. As an inner class it reads the portfolio's id and
     * portfolioObjects and calls its checkForGpkgOverlay. Parsing finds or creates the
     * RemoteServiceEntity for the layer's service type and links the layer to that service's
     * overlay.
     */
    class PXPortfolioMapLayer implements Comparable<PXPortfolioMapLayer> {
        String name;
        String source;
        /**
         * May be null; compareTo orders by it.
         */
        Integer sortOrder;
        String type;
        String description;
        String layerTitle;
        Integer objectId;
        boolean active;
        boolean basemap;
        /**
         * Opacity as a fraction; when null the overlay's opacity is left as it is.
         */
        Double alpha;
        /**
         * Overlay this layer controls; set while parsing or by getServiceOverlays.
         */
        private ManageableOverlay associatedOverlay;
        private RemoteServiceEntity serviceEntity;

        public String getName() {
            return name;
        }

        public ManageableOverlay getAssociatedOverlay() {
            return associatedOverlay;
        }

        public void setAssociatedOverlay(ManageableOverlay associatedOverlay) {
            this.associatedOverlay = associatedOverlay;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public Integer getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(Integer sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLayerTitle() {
            return layerTitle;
        }

        public void setLayerTitle(String layerTitle) {
            this.layerTitle = layerTitle;
        }

        @ScriptCallable
        public String getTitle() {
            // Falls back to the layer name when the title is null or empty.
            return layerTitle != null && !layerTitle.isEmpty() ? layerTitle : name;
        }

        @ScriptCallable
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isBasemap() {
            return basemap;
        }

        public void setBasemap(boolean basemap) {
            this.basemap = basemap;
        }

        public Double getAlpha() {
            return alpha;
        }

        public void setAlpha(Double alpha) {
            this.alpha = alpha;
        }

        @ScriptCallable
        public RemoteServiceEntity getServiceEntity() {
            return serviceEntity;
        }

        public void setServiceEntity(RemoteServiceEntity serviceEntity) {
            this.serviceEntity = serviceEntity;
        }

        /**
         * Reads the layer attributes, then by type (OGC API features, WMS, 3DPS or WMTS) looks in
         * the given list for a service whose layer matches by source or object id and by name.
         * Failing that, it builds a new service entity, which may fetch capabilities. Any
         * exception is logged and parsing stops.
         */
        public void populateFromJSON(JSONObject object, List<RemoteServiceEntity> services) throws JSONException {
            if (object.has("name")) {
                name = object.getString("name");
            }
            if (object.has("source")) {
                source = object.getString("source");
            }
            if (object.has("objectid")) {
                objectId = object.getInt("objectid");
            }
            // An invalid source stops parsing before anything else is read, and the caller then
            // drops the layer.
            if (!validMapLayer(source)) {
                return;
            }
            if (object.has("sortOrder")) {
                sortOrder = object.getInt("sortOrder");
            }
            if (object.has("desc")) {
                description = object.getString("desc");
            }
            if (object.has("type")) {
                type = object.getString("type");
            }
            if (object.has("title")) {
                layerTitle = object.getString("title");
            }
            // Missing flags default to not a basemap and active.
            basemap = object.optBoolean("basemap", false);
            active = object.optBoolean("active", true);
            if (object.has("alpha")) {
                alpha = object.getDouble("alpha");
            }
            try {
                if (type != null && type.contains("OGCRestServiceType")) {
                    // Normalises the source to the service's API description URL before matching.
                    updateFeatureAPISource();
                    boolean foundOverlay = false;
                    RemoteServiceEntity existingService = null;
                    for (RemoteServiceEntity service : services) {
                        if (service instanceof OGCAPIRemoteServiceEntity) {
                            List<RemoteServiceEntity> entities = service.getLayers();
                            if (entities != null && entities.size() > 0) {
                                for (RemoteServiceEntity entity : entities) {
                                    // A layer matches when its source or the service's object id
                                    // agrees and the entity serves the named collection.
                                    if ((entity.isSourceEqual(source) || (objectId != null && objectId.equals(service.getObjectId()))) && ((OGCAPIRemoteServiceEntity) entity).matchesCollection(name)) {
                                        foundOverlay = true;
                                        existingService = service;
                                        associatedOverlay = ((OGCAPIRemoteServiceEntity) entity).getOverlay(name);

                                        if (associatedOverlay != null) {
                                            associatedOverlay.setIdentifier(name);
                                            associatedOverlay.setIsAddedToMap(true);
                                            associatedOverlay.setEnabled(active);
                                            associatedOverlay.setDisplayOrder(sortOrder);
                                            associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                            associatedOverlay.setOverlayTitle(layerTitle);
                                            serviceEntity = service;
                                            // break leaves only the inner loop; the outer loop
                                            // still visits the remaining services, so a later
                                            // match can replace the overlay found here.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!foundOverlay) {
                        // No existing service: a new OGC API entity is built from the source with
                        // JSON format.
                        RemoteServiceEntity service = new OGCAPIRemoteServiceEntity(source, "JSON");
                        service.setType(RegistryObjectPO.RegistryObjectType.Service);
                        service.setObjectId(objectId);

                        List<RemoteServiceEntity> entities = service.getLayers();
                        if (entities != null && entities.size() > 0) {
                            for (RemoteServiceEntity entity : entities) {

                                if ((entity.isSourceEqual(source) || (objectId != null && objectId.equals(service.getObjectId()))) && ((OGCAPIRemoteServiceEntity) entity).matchesCollection(name)) {
                                    associatedOverlay = ((OGCAPIRemoteServiceEntity) entity).getOverlay(name);
                                    if (associatedOverlay != null) {
                                        associatedOverlay.setIdentifier(name);
                                        associatedOverlay.setIsAddedToMap(true);
                                        associatedOverlay.setEnabled(active);
                                        associatedOverlay.setDisplayOrder(sortOrder);
                                        associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                        associatedOverlay.setOverlayTitle(layerTitle);
                                        serviceEntity = service;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (associatedOverlay != null) {
                        // Saved enabled state and display order override the values from JSON.
                        updateOverlayConfiguration();
                        if (serviceEntity != null && existingService == null) {

                            title = layerTitle;
                            List<Overlay> overlays = new ArrayList<Overlay>();
                            overlays.add(associatedOverlay);

                            // A new service gets a group holding just this overlay and joins the
                            // list, so later layers from the same service find it there.
                            PortfolioOverlayGroup portfolioOverlayGroup = new PortfolioOverlayGroup(serviceEntity.getTitle(), serviceEntity.getDescription(), overlays);
                            serviceEntity.setPortfolioOverlayGroup(portfolioOverlayGroup);
                            services.add(serviceEntity);
                            ((OGCAPIRemoteServiceEntity) serviceEntity).setCollectionId(title);
                        } else if (existingService != null) {
                            // Existing service: the overlay joins that service's group.
                            existingService.getPortfolioOverlayGroup().addOverlay(associatedOverlay);
                        }
                    }
                } else if (type != null && ("WMS".equals(type) || type.endsWith("WmsLayer") || type.contains("WMSServiceType"))) {
                    boolean foundOverlay = false;
                    RemoteServiceEntity existingService = null;
                    for (RemoteServiceEntity service : services) {
                        if (service instanceof WMSRemoteServiceEntity) {
                            List<RemoteServiceEntity> entities = service.getLayers();
                            if (entities != null && entities.size() > 0) {
                                for (RemoteServiceEntity entity : entities) {

                                    if ((entity.isSourceEqual(source) || (objectId != null && objectId.equals(service.getObjectId()))) && ((WMSRemoteServiceEntity) entity).getLayerName().contentEquals(name)) {
                                        foundOverlay = true;
                                        existingService = service;
                                        associatedOverlay = (WMSOverlay) ((WMSRemoteServiceEntity) entity).getOverlay();
                                        associatedOverlay.setIsAddedToMap(true);
                                        associatedOverlay.setEnabled(active);
                                        associatedOverlay.setDisplayOrder(sortOrder);
                                        associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                        associatedOverlay.setOverlayTitle(layerTitle);
                                        ((WMSOverlay) associatedOverlay).enableLayerWithId(name);
                                        // The source is replaced with the overlay's own endpoint,
                                        // which can differ from the value read from JSON.
                                        source = ((WMSOverlay) associatedOverlay).getServiceEndpoint();
                                        serviceEntity = service;

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!foundOverlay) {
                        // New WMS service built from the source and given portfolioObjects.
                        RemoteServiceEntity serviceEnt = new WMSRemoteServiceEntity(source, portfolioObjects);
                        serviceEnt.setObjectId(objectId);
                        // Title falls back from the entity's title to the capabilities title, then
                        // to the layer title.
                        String title = serviceEnt.getTitle();
                        if (title == null) {
                            WMSCapabilities cap = ((WMSRemoteServiceEntity) serviceEnt).getWmsCapabilities();
                            if (cap != null)
                                title = cap.getTitle();
                        }
                        if (title == null)
                            title = layerTitle;
                        serviceEnt.setTitle(title);
                        // Description falls back from the layer description to the capabilities
                        // abstract, then to a localised placeholder.
                        String serviceDescription = description;
                        if (serviceDescription == null || serviceDescription.trim().isEmpty()) {
                            WMSCapabilities cap = ((WMSRemoteServiceEntity) serviceEnt).getWmsCapabilities();
                            if (cap != null)
                                serviceDescription = cap.getServerAbstract();
                        }
                        serviceEnt.setDescription(serviceDescription != null && !serviceDescription.trim().isEmpty() ? serviceDescription : I18N.getString("no_description_provided"));
                        serviceEnt.setType(RegistryObjectPO.RegistryObjectType.Service);

                        // Only the layer name is checked here, since every layer belongs to the
                        // new service.
                        for (RemoteServiceEntity entity : serviceEnt.getLayers()) {
                            if (((WMSRemoteServiceEntity) entity).getLayerName().contentEquals(name)) {
                                associatedOverlay = (WMSOverlay) ((WMSRemoteServiceEntity) entity).getOverlay();
                                associatedOverlay.setIsAddedToMap(true);
                                associatedOverlay.setEnabled(active);
                                associatedOverlay.setDisplayOrder(sortOrder);
                                associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                associatedOverlay.setOverlayTitle(layerTitle);
                                ((WMSOverlay) associatedOverlay).enableLayerWithId(name);
                                source = ((WMSOverlay) associatedOverlay).getServiceEndpoint();
                                serviceEntity = serviceEnt;
                                break;
                            }
                        }
                    }
                    // Shared tail: apply saved settings, then group the overlay on the new service
                    // or attach it to the existing one.
                    addAssociatedOverlay(services, existingService);
                } else if (type != null && ("3DPS".equals(type) || type.endsWith("3dpsLayer") || type.contains("3DPSServiceType") || type.contains("Tiles3DServiceType"))) {
                    boolean foundOverlay = false;
                    RemoteServiceEntity existingService = null;
                    for (RemoteServiceEntity service : services) {
                        if (service instanceof PS3DRemoteServiceEntity) {
                            List<RemoteServiceEntity> entities = service.getLayers();
                            if (entities != null && entities.size() > 0) {
                                for (RemoteServiceEntity entity : entities) {

                                    if ((entity.isSourceEqual(source) || (objectId != null && objectId.equals(service.getObjectId()))) && ((PS3DRemoteServiceEntity) entity).getLayerName().contentEquals(name)) {
                                        foundOverlay = true;
                                        existingService = service;
                                        associatedOverlay = (PS3DOverlay) ((PS3DRemoteServiceEntity) entity).getOverlay();
                                        associatedOverlay.setIsAddedToMap(true);
                                        associatedOverlay.setEnabled(active);
                                        associatedOverlay.setDisplayOrder(sortOrder);
                                        associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                        associatedOverlay.setOverlayTitle(layerTitle);
                                        ((PS3DOverlay) associatedOverlay).enableLayerWithId(name);
                                        source = ((PS3DOverlay) associatedOverlay).getServiceEndpoint();
                                        serviceEntity = service;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!foundOverlay) {
                        RemoteServiceEntity serviceEnt = new PS3DRemoteServiceEntity(source, true);
                        serviceEnt.setObjectId(objectId);
                        String title = serviceEnt.getTitle();
                        if (title == null) {
                            PS3DCapabilities cap = ((PS3DRemoteServiceEntity) serviceEnt).get3dpsCapabilities();
                            if (cap != null)
                                title = cap.getTitle();
                        }
                        if (title == null)
                            title = layerTitle;
                        serviceEnt.setTitle(title);
                        String serviceDescription = description;
                        if (serviceDescription == null || serviceDescription.trim().isEmpty()) {
                            PS3DCapabilities cap = ((PS3DRemoteServiceEntity) serviceEnt).get3dpsCapabilities();
                            if (cap != null)
                                serviceDescription = cap.getServerAbstract();
                        }
                        serviceEnt.setDescription(serviceDescription != null && !serviceDescription.trim().isEmpty() ? serviceDescription : I18N.getString("no_description_provided"));
                        serviceEnt.setType(RegistryObjectPO.RegistryObjectType.Service);

                        for (RemoteServiceEntity entity : serviceEnt.getLayers()) {
                            if (((PS3DRemoteServiceEntity) entity).getLayerName().contentEquals(name)) {
                                associatedOverlay = (PS3DOverlay) ((PS3DRemoteServiceEntity) entity).getOverlay();
                                associatedOverlay.setIsAddedToMap(true);
                                associatedOverlay.setEnabled(active);
                                associatedOverlay.setDisplayOrder(sortOrder);
                                associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                associatedOverlay.setOverlayTitle(layerTitle);
                                ((PS3DOverlay) associatedOverlay).enableLayerWithId(name);
                                source = ((PS3DOverlay) associatedOverlay).getServiceEndpoint();
                                serviceEntity = serviceEnt;
                                break;
                            }
                        }
                    }
                    addAssociatedOverlay(services, existingService);
                } else if (type != null && ("WMTS".equals(type) || type.endsWith("WmtsLayer") || type.contains("WMTSServiceType"))) {
                    boolean foundOverlay = false;
                    RemoteServiceEntity existingService = null;
                    for (RemoteServiceEntity service : services) {
                        if (service instanceof WMTSRemoteServiceEntity && service.getLayers() != null) {
                            for (RemoteServiceEntity entity : service.getLayers()) {

                                if ((entity.isSourceEqual(source) || (objectId != null && objectId.equals(service.getObjectId()))) && ((WMTSRemoteServiceEntity) entity).getIdentifier().contentEquals(name)) {
                                    foundOverlay = true;
                                    existingService = service;
                                    associatedOverlay = (WMTSOverlay) ((WMTSRemoteServiceEntity) entity).getOverlay();
                                    associatedOverlay.setIsAddedToMap(true);
                                    associatedOverlay.setEnabled(active);
                                    associatedOverlay.setDisplayOrder(sortOrder);
                                    associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                    associatedOverlay.setOverlayTitle(layerTitle);
                                    ((WMTSOverlay) associatedOverlay).enableLayerWithId(name);
                                    serviceEntity = service;
                                    break;
                                }
                            }
                        }
                    }
                    // The new WMTS service takes this layer's basemap flag, and its description
                    // falls back from the entity's own description rather than from the layer's.
                    if (!foundOverlay) {
                        RemoteServiceEntity serviceEnt = new WMTSRemoteServiceEntity(source);
                        serviceEnt.setBasemap(this.basemap);
                        String title = serviceEnt.getTitle();
                        if (title == null) {
                            WMTSCapabilities cap = ((WMTSRemoteServiceEntity) serviceEnt).getWmtsCapabilities();
                            if (cap != null)
                                title = cap.getTitle();
                        }
                        if (title == null)
                            title = layerTitle;
                        serviceEnt.setTitle(title);
                        String serviceDescription = serviceEnt.getDescription();
                        if (serviceDescription == null || serviceDescription.trim().isEmpty()) {
                            WMTSCapabilities cap = ((WMTSRemoteServiceEntity) serviceEnt).getWmtsCapabilities();
                            if (cap != null)
                                serviceDescription = cap.getServerAbstract();
                        }
                        serviceEnt.setDescription(serviceDescription != null && !serviceDescription.trim().isEmpty() ? serviceDescription : I18N.getString("no_description_provided"));
                        serviceEnt.setType(RegistryObjectPO.RegistryObjectType.Service);

                        for (RemoteServiceEntity entity : serviceEnt.getLayers()) {
                            if (((WMTSRemoteServiceEntity) entity).getIdentifier().contentEquals(name)) {
                                associatedOverlay = (WMTSOverlay) ((WMTSRemoteServiceEntity) entity).getOverlay();
                                associatedOverlay.setIsAddedToMap(true);
                                associatedOverlay.setEnabled(active);
                                associatedOverlay.setDisplayOrder(sortOrder);
                                associatedOverlay.setOverlayDescription(description != null && !description.trim().isEmpty() ? description : I18N.getString("no_description_provided"));
                                associatedOverlay.setOverlayTitle(layerTitle);
                                ((WMTSOverlay) associatedOverlay).enableLayerWithId(name);
                                serviceEntity = serviceEnt;
                                break;
                            }
                        }
                    }
                    addAssociatedOverlay(services, existingService);
                }
            } catch (Exception ex) {
                // Errors during lookup or capability fetches are logged; the layer keeps whatever
                // was set before the failure.
                LOG.error(Portfolio.class, "Unable to publish map layer.", ex);
            }
        }

        /**
         * Finishes a WMS, 3DPS or WMTS layer. After applying saved settings, a new service wraps
         * the overlay in a new group, joins the list and is titled from the geopackage; an
         * existing service has its group retitled and gains the overlay. Nothing happens when no
         * overlay was found.
         */
        public void addAssociatedOverlay(List<RemoteServiceEntity> services, RemoteServiceEntity existingService) {
            if (associatedOverlay != null) {
                updateOverlayConfiguration();
                if (existingService == null && serviceEntity != null) {
                    List<Overlay> overlays = new ArrayList<Overlay>();
                    overlays.add(associatedOverlay);
                    PortfolioOverlayGroup portfolioOverlayGroup = new PortfolioOverlayGroup(serviceEntity.getTitle(), serviceEntity.getDescription(), overlays);
                    serviceEntity.setPortfolioOverlayGroup(portfolioOverlayGroup);
                    services.add(serviceEntity);
                    checkForGpkgOverlay(associatedOverlay, portfolioOverlayGroup);
                } else if (existingService != null) {
                    checkForGpkgOverlay(associatedOverlay, existingService.getPortfolioOverlayGroup());
                    existingService.getPortfolioOverlayGroup().addOverlay(associatedOverlay);
                }
            }
        }

        /**
         * Overrides enabled from user.service_layers, keyed by endpoint and unique identifier, and
         * display order from OverlayOrderMatcher, keyed by endpoint and layer name, whenever
         * stored values exist. Needs associatedOverlay and the portfolio id to be set.
         */
        private void updateOverlayConfiguration() {
            Integer disp = OverlayOrderMatcher.getInstance().getDisplayOrder(id.toString(), associatedOverlay.getServiceEndpoint(), associatedOverlay.getLayerName());
            HashMap<String, Object> row = SQL.selectRow("SELECT enabled FROM user.service_layers WHERE service_endpoint = ? and layer_name = ? and portfolio_id = ?",
                    new String[]{associatedOverlay.getServiceEndpoint(), associatedOverlay.getUniqueIdentifier(), getId().toString()});
            if (row != null && row.containsKey("enabled")) {
                associatedOverlay.setEnabled(SQL.stringToBool(row.get("enabled").toString()));
            }
            if (disp != null) {
                associatedOverlay.setDisplayOrder(disp);
            }
        }

        /**
         * Orders by sortOrder ascending, so 3 against 5 gives -2. An argument that is null or has
         * no sortOrder gives 1, placing it before this layer.
         */
        @Override
        public int compareTo(PXPortfolioMapLayer another) {
            if (another == null || another.sortOrder == null) {
                return 1;
            } else if (sortOrder == null && another.sortOrder == null) {
                return 0;
            } else if (sortOrder.equals(another.sortOrder)) {
                return 0;
            } else {
                return sortOrder - another.sortOrder;
            }
        }

        /**
         * Turns a collections or feature URL into the API description URL. For
         * base/features/collections/roads, removing /collections gives base/features/roads; the
         * URL contains /feature but its last segment roads does not, so that segment is dropped,
         * leaving base/features/api?f=json.
         */
        private void updateFeatureAPISource() {
            if (source.contains("/collections"))
                source = source.replace("/collections", "");

            if (!source.contains("/feature"))
                source = source + "/api?f=json";
            else {
                String[] sourceSegmnts = source.split("/");
                String lastPath = sourceSegmnts[sourceSegmnts.length - 1];
                if (!lastPath.contains("feature"))
                    source = source.substring(0, source.lastIndexOf('/'));

                source = source + "/api?f=json";
            }
        }

    }

    /**
     * Writes only non-null scalar attributes; groupId, contents, map layers and basemapProjection
     * are not written.
     */
    @Override
    @ScriptCallable
    public JSONObject asJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (id != null) {
            jsonObject.put(ID_KEY, id);
        }
        if (title != null) {
            jsonObject.put(TITLE_KEY, title);
        }
        if (description != null) {
            jsonObject.put(DESCRIPTION_KEY, description);
        }
        if (security != null) {
            jsonObject.put(SECURITY_KEY, security);
        }
        if (geometry != null) {
            jsonObject.put(GEOM_KEY, geometry.asJSON());
        }
        if (iconUrl != null) {
            jsonObject.put(ICON_KEY, iconUrl);
        }
        if (parentId != null) {
            jsonObject.put(PARENT_ID_KEY, parentId);
        }
        if (status != null) {
            jsonObject.put(STATUS_KEY, status);
        }
        if (priority != null) {
            jsonObject.put(PRIORITY_KEY, priority);
        }
        if (portfolioType != null) {
            jsonObject.put(PORTFOLIO_TYPE_KEY, portfolioType);
        }
        return jsonObject;
    }

    public void addAssociatedOverlay(List<RemoteServiceEntity> services, RemoteServiceEntity existingService) {

    }

    /**
     * Created by the first scheduleRepeating call and reused afterwards.
     */
    private RepeatingTask repeatingTask = null;

    /**
     * Registers a task that refreshes this portfolio every interval and then updates the sync
     * button through script functions. A call with a different period updates it and re-adds the
     * task; with the same period the task is only added again.
     */
    @ScriptCallable
    public void scheduleRepeating(Integer interval) {
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("PortfolioRetriever: " + id, interval) {
                @Override
                public void executeTask() {
                    try {
                        // Refresh and synced media download go through PXPortfolioManager with a
                        // script callback.
                        PXPortfolioManager.refreshPortfolio(Portfolio.this, FunctionBasedCallback.createCallback("DownloadSyncedMedia"));
                    } catch (HttpClientException e) {
                        // the portfolio is gone from the server
                        if (e.getResponseCode() == 410) {
                            // The task suspends itself and scripts are told through
                            // PortfolioUnavailable; other response codes are ignored and the
                            // schedule continues.
                            suspend();
                            Functions.callFunction("PortfolioUnavailable");
                        }
                    }
                    // Sync button state is reset after every run, whether or not the refresh
                    // failed.
                    DynamicSyncButtonChecker.removeSyncButton();
                    DynamicSyncButtonChecker.blockReloads(false);
                    Functions.callFunction("CheckShouldShowSyncButton", null, true);
                }

                @Override
                public void clear() {
                    super.clear();
                }

                @Override
                public boolean runInBackground() {
                    // Tells the task framework not to run this as a background task.
                    return false;
                }
            };
        } else if (repeatingTask.getPeriod() != interval) {
            // The task is removed here and added back below with the new period.
            repeatingTask.setPeriod(interval);
            TaskBoss.getInstance().removeTask(repeatingTask);
        }
        TaskBoss.getInstance().addTask(repeatingTask);
    }

    @ScriptCallable
    public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
        // Sets a static value in PXPortfolioManager, not per-portfolio state.
        PXPortfolioManager.setProgressTaskManager(progressTaskManager);
    }

    @ScriptCallable
    public void unschedule() {
        // Removes the task but keeps the reference, so a later scheduleRepeating reuses it.
        TaskBoss.getInstance().removeTask(repeatingTask);
    }

    @ScriptCallable
    public void fetchNow() {
        // Does nothing until scheduleRepeating has created the task.
        if (repeatingTask != null) {
            repeatingTask.executeNow();
        }
    }

    @Override
    @ScriptCallable
    public List<Portfolio> getInnerPortfolios() {
        return innerPortfolios;
    }

    public void addInnerPortfolio(Portfolio portfolio) {
        // Appends without a duplicate check.
        innerPortfolios.add(portfolio);
    }

    @Override
    @ScriptCallable
    public boolean hasInnerPortfolios() {
        return !innerPortfolios.isEmpty();
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    /**
     * A set equal to the current one is ignored, so the staged provider is registered only when
     * permissions change. With createProvider, staging is set up for a stage-only user under
     * STAGING_ENABLED or a privileged staging user.
     */
    public void setPermissions(Set<Permission> permissions, boolean createProvider, SQLiteDatabase database) {
        if (PXPortfolioManager.setsEqual(this.permissions, permissions)) {
            return;
        }
        this.permissions = permissions;
        if (createProvider) {
            if ((PropertyManager.booleanValueForKey("STAGING_ENABLED") && !hasPermission(Permission.MODIFY) && hasPermission(Permission.STAGE)) || isNormalStagingUser()) {
                createStagedProvider(database);
            }
        }
    }

    @ScriptCallable
    public boolean supportsStaging() {
        // Stage without modify under STAGING_ENABLED, or modify under PRIVILEGED_STAGING_ENABLED.
        // {STAGE} with STAGING_ENABLED gives true; {MODIFY} gives true only with
        // PRIVILEGED_STAGING_ENABLED.
        if ((PropertyManager.booleanValueForKey("STAGING_ENABLED") && !hasPermission(Permission.MODIFY) && hasPermission(Permission.STAGE)) || isNormalStagingUser()) {
            return true;
        } else {
            return false;
        }
    }

    @ScriptCallable
    public void createStagedProvider() {
        // A null database is passed on to StagedChangesHelper.
        createStagedProvider(null);
    }

    public void createStagedProvider(SQLiteDatabase database) {
        // Registers a new provider bound to this portfolio with StagedChangesHelper.
        StagedChangesHelper.setStagedDatabaseProvider(new PXStagedDatabaseProvider(this), database);
    }

    @ScriptCallable
    public boolean isNormalStagingUser() {
        return (hasPermission(Permission.MODIFY) && PropertyManager.booleanValueForKey("PRIVILEGED_STAGING_ENABLED"));
    }

    @ScriptCallable
    public boolean autoSyncStagedMedia() {
        // Reads a user preference, not portfolio state.
        return SQL.selectBoolean("SELECT value FROM user.preferences WHERE key='auto_sync_staged_content'");
    }

    @ScriptCallable
    public boolean canModifyPortfolio() {
        // Either MODIFY or STAGE counts; null permissions give false.
        return permissions != null ? (permissions.contains(Permission.MODIFY) || permissions.contains(Permission.STAGE)) : false;
    }

    @ScriptCallable
    public boolean hasPermission(String permission) {
        // The name must match a constant exactly, such as MODIFY; any other string makes valueOf
        // throw IllegalArgumentException.
        return hasPermission(Permission.valueOf(permission));
    }

    public boolean hasPermission(Permission permission) {
        return permissions != null ? permissions.contains(permission) : false;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    @ScriptCallable
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @ScriptCallable
    public boolean hasNavigationSource() {
        // True when any registry object has the IndoorGML dataset result type, compared
        // case-insensitively.
        List<RegistryObjectPO> registryObjects = getRegistryObjects("urn:ogc:def:ebRIM-ObjectType:OGC:Dataset:3DData:IndoorGML");
        return registryObjects != null && !registryObjects.isEmpty();
    }

    @ScriptCallable
    public void addDemoLayers() {
    }

    @ScriptCallable
    public List<Contact> getSystemContacts() {
        return systemContacts;
    }


    public void setSystemContacts(List<Contact> systemContacts) {
        // Sorted in place by last name, ignoring case; the caller's list object itself is stored.
        Collections.sort(systemContacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getLastName().compareToIgnoreCase(o2.getLastName());
            }
        });
        this.systemContacts = systemContacts;
    }

    @ScriptCallable
    public List<Contact> getPersonalContacts() {
        return personalContacts;
    }

    public void setPersonalContacts(List<Contact> personalContacts) {
        // Same in-place, case-insensitive last-name sort as for system contacts.
        Collections.sort(personalContacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getLastName().compareToIgnoreCase(o2.getLastName());
            }
        });
        this.personalContacts = personalContacts;
    }

    @ScriptCallable
    public List<Contact> getPortfolioContacts() {
        return portfolioContacts;
    }

    public void setPortfolioContacts(List<Contact> portfolioContacts) {
        // Same in-place, case-insensitive last-name sort as for system contacts.
        Collections.sort(portfolioContacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getLastName().compareToIgnoreCase(o2.getLastName());
            }
        });
        this.portfolioContacts = portfolioContacts;
    }

    @ScriptCallable
    public boolean hasContacts() {
        // Only system contacts count here.
        return systemContacts != null && systemContacts.size() > 0;
    }

    @ScriptCallable
    public Contact getContact(Integer contactId) {
        // Linear search by id among system contacts; null when none matches.
        for (Contact c : systemContacts) {
            if (c.getId() == contactId.intValue()) {
                return c;
            }
        }
        return null;
    }

    public List<FormInstance> getFormInstances() {
        return formInstances;
    }

    public void setFormInstances(List<FormInstance> formInstances) {
        this.formInstances = formInstances;
    }

    public Map<Integer, Form> getForms() {
        return forms;
    }

    public void setForms(Map<Integer, Form> forms) {
        this.forms = forms;
    }

    @ScriptCallable
    public List<PortfolioObjectType> getAddableTypes() {
        // HTML forms are the only type offered for adding.
        return Arrays.asList(new PortfolioObjectType[]{PortfolioObjectType.HTML_FORM});
    }

    @ScriptCallable
    public Collection<Form> getFormTemplates() {
        // Copies the template values and sorts them by name; null forms give an empty list.
        List<Form> filteredForms = new ArrayList<Form>();
        if (forms != null) {
            for (Form form : forms.values()) {
                filteredForms.add(form);
            }
            Collections.sort(filteredForms, new Comparator<Form>() {
                @Override
                public int compare(Form f1, Form f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            });
        }
        return filteredForms;
    }
}
