/*
 * Keeps a map panel's overlays grouped under string names and turns them into the overlay set of a
 * MapView that a subclass creates on render. The script-callable add and remove methods edit
 * mapGroupOverlaysMap under a read/write lock and then call refreshOverlays. That call clears the
 * view's overlay set and refills it with the enabled overlays in group order, while the shared 3D
 * Context's dynamic layers are kept in step. Calls made before a view exists are stored (basemap,
 * SRS, scale listener, pending zoom geometry) and applied by render. destroy saves the center and
 * scale so the next render restores them. A nested gesture listener turns taps into feature
 * lookups across identifiable overlays, highlights GeoPackage features and shows a balloon whose
 * state lives in balloonOverlayView, featureForBalloon and lastTappedFeaturesMap.
 */
package net.dorroria.ccps.obj.panel.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.gdx.TileMeshCache;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageElevationImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureHighlightStyles;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceArea;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapController;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.mapview.overlay.StaticBasemaps;
import net.dorroria.ccps.obj.panel.map.overlay.GetFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableGroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayOrderMatcher;
import net.dorroria.ccps.obj.panel.map.overlay.UnmanageableGroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureWithClass;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.MapUtils;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.GeometryUtils;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * Subclasses supply the platform view through createMapView, and the rest of the panel works on
 * that MapView. The view is null before the first render and after destroy, so most methods check
 * it first.
 */
public abstract class MapPanel extends Panel  {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Created in render and cleared in destroy; methods that dereference it without a null check
     * need a rendered panel.
     */
    protected MapView mapView = null;

    /**
     * Flat overlay lists per name, read by the ADVANCED refresh path and pruned by setBasicMode;
     * the LinkedHashMap's insertion order sets the order in which lists enter the view.
     */
    private final LinkedHashMap<String, List<Overlay>> mapOverlaysMap = new LinkedHashMap<>();
    // group overlays keyed by the name of their overlay group
    private final LinkedHashMap<String, List<GroupOverlay>> mapGroupOverlaysMap = new LinkedHashMap<>();
    /**
     * Set once the load action has run, so a later render that creates a new view skips it; unload
     * and a render with RenderState.NEW clear it again.
     */
    protected boolean alreadyBeenLoaded = false;

    /**
     * The last enabled LocationOverlay met while refreshing; clearLocation and setUserLocation
     * dereference it without a check, so they need one to exist.
     */
    protected LocationOverlay locationOverlay;

    /**
     * Lifecycle listener that switches the location overlay's sensors on start and stop; each
     * refresh that meets a location overlay unregisters the old one before possibly registering a
     * new one, so at most one is registered from here.
     */
    private ActivityStateListener activityStateListener;
    private boolean isShowingUserLocation = false;
    /**
     * When true and a delegate function is set, single taps go to that delegate and skip feature
     * identification.
     */
    private boolean isGetFeatureInfoMode = false;
    private String getFeatureInfoDelegateFunction;
    /**
     * Guards mapGroupOverlaysMap and mapOverlaysMap; the getters hand out the same two locks so
     * other code, such as getElevationProviders reading another panel, can take them.
     */
    private ReentrantReadWriteLock groupOverlayLock = new ReentrantReadWriteLock();
    private final Lock groupOverlayReadLock = groupOverlayLock.readLock();
    private final Lock groupOverlayWriteLock = groupOverlayLock.writeLock();
    /**
     * Script function called with the tapped point in the viewport SRS; it has package access, so
     * classes in this package can set it directly.
     */
    String tapFunction;
    /**
     * Kept so render can pass it to each newly created view, as well as to the current one when
     * set.
     */
    private String mapRegionChangedFunction;
    /**
     * Center and scale saved by destroy and restored by the next render, so recreating the view
     * keeps the user's place.
     */
    private PointD prevCenter = null;
    protected Double prevScale = null;
    /**
     * Geometry to zoom to once a view exists: zoomToGeometry stores it when called without a view,
     * and render consumes and then clears it.
     */
    private Geometry geomToZoomTo;

    /**
     * Kept so render can attach it to a view created after the listener was set.
     */
    private FunctionBasedCallback scaleListener;

    /**
     * Basemap chosen through setBasemap. When it is null and nullBasemap is false, no basemap was
     * ever chosen, and render falls back to OpenStreetMap in EPSG:3857.
     */
    private BasemapOverlay setBasemap;

    /**
     * True only after setBasemap(null), which tells render to leave the view without the default
     * basemap.
     */
    private boolean nullBasemap = false;

    /**
     * SRS chosen through setSrs; at render it wins over the basemap's first supported SRS.
     */
    private SRS setSrs;

    /**
     * Static, so the BASIC or ADVANCED choice is shared by every MapPanel; refreshOverlays
     * branches on it.
     */
    private static OverlayManagerMode overlayManagerMode = OverlayManagerMode.BASIC;

    // when set, tapped features are not identified on this map panel
    private boolean disableFeatureIdentifiability;

    /**
     * Reused result of getBackgroundColor; each call overwrites it, so a caller must use the
     * vector before the next call.
     */
    private Vector3d colorScratch = new Vector3d(0, 0, 0);

    /**
     * Only stored and returned by the CCTV camera mode accessors.
     */
    private boolean isCCTVCameraMode = false;

    /**
     * BASIC rebuilds the view from group overlays, and ADVANCED rebuilds it from the flat lists in
     * mapOverlaysMap.
     */
    private enum OverlayManagerMode {
        BASIC,
        ADVANCED
    }

    /*
        @Description:
            This method is used to add the overlays to the map for the specified group
        @param:
            overlays for the group
            group name for the group
        @Returns:
            nothing
    */
    @ScriptCallable
    public void addOverlays(List<Overlay> overlays, String overlayGroup) {
        // Wraps the list in a new unmanageable group with placeholder texts, so each call adds one
        // group; a null list is ignored and triggers no refresh.
        if(overlays != null) {
            UnmanageableGroupOverlay groupOverlay = new UnmanageableGroupOverlay("Unknown", "Unknown", "Unknown", true, overlays);
            addGroupOverlay(groupOverlay, overlayGroup);
        }
    }

    /*
        @Description:
            This method is used to get the overlays of all group overlays
        @param:
        @Returns:
            all overlays
    */
    @ScriptCallable
    public List<Overlay> getOverlays() {
        // Flattens every group under every name, in name insertion order and then group order;
        // disabled groups are included, unlike in the view's overlay set.
        List<Overlay> overlays = new ArrayList<>();
        try {
            getGroupOverlayReadLock().lock();
            Collection<List<GroupOverlay>> groupOverlaysColl = mapGroupOverlaysMap.values();
            for(List<GroupOverlay> groupOverlays : groupOverlaysColl) {
                for (GroupOverlay groupOverlay : groupOverlays) {
                    overlays.addAll(groupOverlay.getOverlays());
                }
            }
        } finally {
            getGroupOverlayReadLock().unlock();
        }
        return overlays;
    }

    /*
        @Description:
            This method is used to add a single overlay to the map
        @param:
            one overlay
        @Returns:
            nothing
    */
    @ScriptCallable
    public void addOverlay(Overlay overlay) {
        // The empty string serves as the group name here and becomes a key of its own in
        // mapGroupOverlaysMap.
        addOverlay(overlay, "");
    }

    /*
        @Description:
            This method is used to add a single overlay to the map
        @param:
            one overlay
            group name for one overlay
        @Returns:
            nothing
    */
    @ScriptCallable
    public void addOverlay(Overlay overlay, String overlayGroup) {
        // A null overlay is ignored; otherwise this is addOverlays with a one-element list.
        if(overlay != null){
            ArrayList<Overlay> overlays = new ArrayList<Overlay>();
            overlays.add(overlay);
            addOverlays(overlays, overlayGroup);
        }
    }

    /*
        @Description:
            This method is used to add a single manageable overlay to the map
        @param:
            one manageable overlay
            group name for one overlay
            title for one overlay
            description for one overlay
            overlay's type
        @Returns:
            nothing
    */
    @ScriptCallable
    public void addManageableOverlay(Overlay overlay, String overlayGroup, String title, String description, String type) {
        // A null overlay is ignored; otherwise this is addManageableOverlays with a one-element
        // list.
        if(overlay != null){
            ArrayList<Overlay> overlays = new ArrayList<Overlay>();
            overlays.add(overlay);
            addManageableOverlays(overlays, overlayGroup, title, description, type);
        }
    }

    /*
        @Description:
            This method is used to add the overlays to the map with the specified title, description and type
        @param:
            overlays for the group
            group name for the group
            title for the group
            description for the group
            overlay's type
        @Returns:
            nothing
    */
    @ScriptCallable
    public void addManageableOverlays(List<Overlay> overlays, String overlayGroup, String title, String description, String type) {
        if(overlays != null) {
            // Unlike addOverlays, the group is a ManageableGroupOverlay and carries the given
            // title, description and type, so it can show up in getManageableGroups.
            ManageableGroupOverlay groupOverlay = new ManageableGroupOverlay(title, description, type, true, overlays);
            addGroupOverlay(groupOverlay, overlayGroup);
        }
    }

    /*
        @Description:
            This method is used to get manageable overlays from the map for the specified group name
        @param:
            group name for the group
        @Returns:
            all manageable overlays for the name of group
    */
    @ScriptCallable
    public List<ManageableOverlay> getManageableOverlays(String overlayGroup) {
        // Collects overlays whose isManageable is true from every group under one name; an unknown
        // name gives an empty list.
        List<ManageableOverlay> manageableOverlays = new ArrayList<>();
        try {
            getGroupOverlayReadLock().lock();
            List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(overlayGroup);
            if(groupOverlays != null){
                for (GroupOverlay group : groupOverlays) {
                    for (Overlay overlay : group.getOverlays()) {
                        if(overlay instanceof ManageableOverlay){
                            if(((ManageableOverlay)overlay).isManageable()) {
                                manageableOverlays.add((ManageableOverlay) overlay);
                            }
                        }
                    }
                }
            }
        } finally {
            getGroupOverlayReadLock().unlock();
        }
        return manageableOverlays;
    }

    /*
        @Description:
            This method is used to update the position of group overlay
        @param:
            group overlay
            the position of group overlay
        @Returns:
            nothing
    */
    @ScriptCallable
    public void updateGroupOverlayPosition(GroupOverlay groupOverlay, int newPosition) {
        // Moves the group inside the first name list that holds it. newPosition is an index into
        // the list after removal: with three groups it ranges 0 to 2, and List.add throws outside
        // that range. The return inside try still runs finally, so the lock is released.
        try {
            getGroupOverlayWriteLock().lock();
            Set<String> keys = mapGroupOverlaysMap.keySet();
            for(String key : keys) {
                List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
                boolean removed = groupOverlays.remove(groupOverlay);
                if(removed) {
                    groupOverlays.add(newPosition, groupOverlay);
                    return;
                }
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    @ScriptCallable
    public void updateGroupOverlayItemPosition(GroupOverlay groupOverlay, Overlay overlay, int newOverlayPosition, boolean source) {
        try {
            getGroupOverlayWriteLock().lock();
            Set<String> keys = mapGroupOverlaysMap.keySet();
            for (String key : keys) {
                List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
                int indexOfGroupOverlay = groupOverlays.indexOf(groupOverlay);
                if(indexOfGroupOverlay > -1){
                    GroupOverlay currentGroupOverlay = groupOverlays.get(indexOfGroupOverlay);
                    List<Overlay> overlays = currentGroupOverlay.getOverlays();
                    if (currentGroupOverlay instanceof GeoPackageGroup && source) {
                        GeoPackageGroup gpkgGroup = (GeoPackageGroup) currentGroupOverlay;
                        overlays = gpkgGroup.getSources();
                    }
                    boolean removed = overlays.remove(overlay);
                    if (removed) {
                        overlays.add(newOverlayPosition, overlay);
                        return;
                    }
                }
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    /*
        @Description:
            This method is used to get the manageable 2D group overlays for the specified group name
        @param:
            group name for the group overlays
        @Returns:
            all manageable group overlay instances for given group name
    */
    @ScriptCallable
    public List<GroupOverlay> getManageableGroups(String overlayGroup) {
        // Asks for 2D groups only.
        return getManageableGroups(overlayGroup, false);
    }

    /**
     * This method is used to get the manageable group overlays for the specified group name
     *
     * @param overlayGroup group name for the group overlays
     * @param supports3D whether 3D (true) or 2D (false or null) groups are returned
     * @return manageable group overlays
     */
    @ScriptCallable
    public List<GroupOverlay> getManageableGroups(String overlayGroup, Boolean supports3D) {
        List<GroupOverlay> manageableGroups = new ArrayList<>();
        // A null flag from a script counts as false, so 2D groups are returned.
        supports3D = supports3D == null ? false : supports3D;
        try {
            getGroupOverlayReadLock().lock();
            List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(overlayGroup);
            if(groupOverlays != null){
                for (GroupOverlay group : groupOverlays) {
                    // A group is kept only if it is manageable and supports the requested
                    // dimension; a group supporting both 2D and 3D appears in either result.
                    if(group.isManageable() && ((supports3D && group.supports3D()) || (!supports3D && group.supports2D()))) {
                        manageableGroups.add(group);
                    }
                }
            }
        } finally {
            getGroupOverlayReadLock().unlock();
        }

        return manageableGroups;
    }

    /** This method is used to get group overlays of the provided type
     *
     * @param type the group overlay type to be returned
     * @param <T> Specific GroupOverlay class
     * @return list of GroupOverlays
     */
    public <T> List<T> getAllGroupOverlaysOfType(Class<T> type) {
        // isAssignableFrom makes the unchecked cast hold for subclasses too; groups under all
        // names are searched.
        List<T> groups = new ArrayList<>();
        try {
            getGroupOverlayReadLock().lock();
            for(List<GroupOverlay> _groups : mapGroupOverlaysMap.values()){
                for(GroupOverlay group: _groups){
                    if(type.isAssignableFrom(group.getClass())) {
                        T groupT = (T)group;
                        groups.add(groupT);
                    }
                }
            }
        } finally {
            getGroupOverlayReadLock().unlock();
        }

        return groups;
    }

    /*
        @Description:
            This method is used to add a group overlay with the specified group name
        @param:
            group name for the group
        @Returns:
            nothing
     */
    @ScriptCallable
    public void addOverlayGroup(String overlayGroup) {
        try {
            getGroupOverlayWriteLock().lock();
            // Creates an empty list once per name; an existing list keeps its contents.
            if(!mapGroupOverlaysMap.containsKey(overlayGroup)){
                mapGroupOverlaysMap.put(overlayGroup, new ArrayList<GroupOverlay>());
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    @SuppressWarnings("all")
    @ScriptCallable
    public void saveLayerOrdering(String overlayName, String portfolioId) {
        // Only manageable groups that support 2D under this name are saved, in their current list
        // order.
        List<GroupOverlay> groupOverlays = getManageableGroups(overlayName);
        int displayOrder = 0;
        Database db = DataModel.getInstance().getWritableDatabase();
        try {
            // All updates commit together: setTransactionSuccessful is reached only if no
            // statement throws, and endTransaction in finally then commits or rolls back.
            db.beginTransaction();
            for(GroupOverlay go : groupOverlays) {
                for (Overlay o : go.getOverlays()) {
                    if (o instanceof ManageableOverlay) {
                        ManageableOverlay mo = (ManageableOverlay) o;
                        // The overlay gets the counter before the increment while the row gets the
                        // value after it, so the first overlay holds 0 in memory and 1 in the
                        // table, the second holds 1 and 2, and so on.
                        mo.setDisplayOrder(displayOrder);
                        db.execSQL("UPDATE user.service_layers set display_order = ? where portfolio_id =? and service_endpoint = ? and layer_name = ?", new Object[]{++displayOrder, portfolioId, mo.getServiceEndpoint(), mo.getUniqueIdentifier()});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /*
        @Description:
            This method is used to add the group overlays for the specifed name
        @param:
            group overlays
            the name of ground overlays
        @Returns:
            nothing
     */
    @ScriptCallable
    public void addGroupOverlays(List<GroupOverlay> groups, String overlayGroup) {
        if(groups != null) {
            // Creating the name takes and releases the write lock on its own; the lock is then
            // taken again below.
            addOverlayGroup(overlayGroup);
            try {
                getGroupOverlayWriteLock().lock();
                List<GroupOverlay> groupOverlayList = mapGroupOverlaysMap.get(overlayGroup);
                for(GroupOverlay group : groups){
                    // contains uses equals, so a group already listed under this name is neither
                    // added again nor given its 3D layers twice; the same group can still be
                    // listed under other names.
                    if(!groupOverlayList.contains(group)) {
                        // 3D layers are pushed only while the Context is initialized; groups added
                        // before that get no dynamic layers from this path.
                        if (Context.getInstance().isInitialized() && group.supports3D()) {
                            List<Layer> mapLayers = group.get3DMapLayers();
                            if (mapLayers != null) {
                                Context.getInstance().addDynamicMapLayers(mapLayers);
                            }
                        }
                        groupOverlayList.add(group);
                    }
                }
            } finally {
                getGroupOverlayWriteLock().unlock();
            }
        }
        // Runs even when groups is null. It is called outside the lock because
        // refreshGroupOverlays takes the view's lock before the group lock.
        refreshOverlays();
    }

    /*
        @Description:
            This method is used for adding the specified group overlay
        @param:
            one group overlay
            the name of group overlays
        @Returns:
            nothing
     */
    @ScriptCallable
    public void addGroupOverlay(GroupOverlay group, String overlayGroup) {
        if(group != null) {
            List<GroupOverlay> groups = new ArrayList<GroupOverlay>();
            groups.add(group);
            addGroupOverlays(groups, overlayGroup);
        }
    }

    @ScriptCallable
    public void removeGroupOverlay(GroupOverlay group) {
        // Removes the group from the first name that lists it, drops its 3D layers, and cleans up
        // and disables its manageable overlays. No refresh follows, so the view's overlay set
        // changes only on the next refreshOverlays.
        try {
            getGroupOverlayWriteLock().lock();
            Set<String> keys = mapGroupOverlaysMap.keySet();
            for (String key : keys) {
                List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
                if (groupOverlays != null) {
                    boolean removed = groupOverlays.remove(group);
                    if (removed) {
                        if (Context.getInstance().isInitialized() && group.supports3D()) {
                            // Remove from dynamic map
                            Context.getInstance().removeDynamicMapLayers(group.get3DMapLayers());
                        }
                        List<Overlay> overlays = group.getOverlays();
                        for (Overlay overlay : overlays) {
                            if (overlay instanceof ManageableOverlay) {
                                ((ManageableOverlay) overlay).cleanup();
                                ((ManageableOverlay) overlay).setEnabled(false);
                            }
                        }
                        return;
                    }

                }
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    public void replaceGroupOverlay(GeoPackageGroup oldGroup, GeoPackageGroup newGroup) {
        // Matching is by unique identifier, not equals. Under each name the first match is
        // replaced in place and keeps its position; a name with no match gets newGroup appended,
        // so newGroup ends up under every name.
        try {
            getGroupOverlayWriteLock().lock();
            Set<String> keys = mapGroupOverlaysMap.keySet();
            for (String key : keys) {
                List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
                if (groupOverlays != null) {
                    int index = -1;

                    for(int i=0; i<groupOverlays.size(); i++) {
                        GroupOverlay group = groupOverlays.get(i);
                        if(group.getUniqueIdentifier().equals(oldGroup.getUniqueIdentifier())) {
                            index = i;
                            break;
                        }
                    }

                    if (index > -1) {
                        groupOverlays.set(index, newGroup);
                    } else {
                        groupOverlays.add(newGroup);
                    }
                }
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    @ScriptCallable
    public void removeAllGroupOverlays() {
        try {
            getGroupOverlayWriteLock().lock();
            Set<String> keys = mapGroupOverlaysMap.keySet();
            for (String key : keys) {
                List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
                for(GroupOverlay group : groupOverlays){
                    // Manageable overlays are cleaned up but, unlike in removeGroupOverlay, not
                    // disabled before the whole map is cleared.
                    List<Overlay> overlays = group.getOverlays();
                    for(Overlay overlay : overlays){
                        if(overlay instanceof ManageableOverlay){
                            ((ManageableOverlay)overlay).cleanup();
                        }
                    }
                }
            }

            // Every dynamic 3D layer goes except the current basemap's, which are gathered into
            // toKeep first.
            if (Context.getInstance().isInitialized()) {
                Set<Layer> toKeep = new HashSet<>();
                if (setBasemap != null) {
                    toKeep.addAll(setBasemap.get3DMapLayers(null, null, true));
                }
                Context.getInstance().removeDynamicLayers(toKeep);
            }

            mapGroupOverlaysMap.clear();
        } finally {
            getGroupOverlayWriteLock().unlock();
        }
    }

    @ScriptCallable
    public void removeOverlay(Overlay overlay) {
        // The overlay is taken out of every group that holds it, not only the first. A group
        // emptied by that removal is dropped, and then any name whose list is empty is dropped,
        // including names that addOverlayGroup created empty.
        Set<String> toRemove = new HashSet<>();
        try {
            getGroupOverlayWriteLock().lock();

            for (Map.Entry<String, List<GroupOverlay>> e : mapGroupOverlaysMap.entrySet()) {
                Iterator<GroupOverlay> it = e.getValue().iterator();
                while (it.hasNext()) {
                    GroupOverlay groupOverlay = it.next();
                    if (groupOverlay.getOverlays().remove(overlay) && groupOverlay.getOverlays().isEmpty()) {
                        it.remove();
                    }
                }
                if (e.getValue().isEmpty()) {
                    toRemove.add(e.getKey());
                }
            }

            if (!toRemove.isEmpty()) {
                // Names are removed after the loop because removing keys while iterating entrySet
                // would break the iteration.
                mapGroupOverlaysMap.keySet().removeAll(toRemove);
            }
        } finally {
            getGroupOverlayWriteLock().unlock();
        }

        refreshOverlays();
    }

    @ScriptCallable
    public void refreshOverlays() {
        // The mode is static, so this branch follows the last setBasicMode or setAdvancedMode call
        // on any panel. The GeoPackage canvas is refreshed in either mode.
        if (overlayManagerMode.equals(OverlayManagerMode.BASIC)) {
            refreshGroupOverlays();
        } else if (overlayManagerMode.equals(OverlayManagerMode.ADVANCED)) {
            refreshLayerOverlays();
        }

        // refresh the GeoPackage layers drawn on the map
        GeoPackageDrawCanvasHost.getInstance().refreshOverlays();
    }

    private void refreshGroupOverlays() {
        if (mapView != null) {
            // Lock order is the view's overlay write lock, then the group write lock. The write
            // lock is needed because sortGroupsByDisplayOrders reorders each name's list in place.
            LinkedHashSet<Overlay> curMapOverlays = mapView.getOverlays();
            Lock overlayWriteLock = mapView.getOverlayWriteLock();
            try {
                overlayWriteLock.lock();
                // The view's set is cleared and rebuilt each time, so overlays gone from the
                // groups disappear and the set follows the group order.
                curMapOverlays.clear();
                try {
                    getGroupOverlayWriteLock().lock();
                    Set<String> keys = mapGroupOverlaysMap.keySet();
                    for(String key : keys) {
                        List<GroupOverlay> mapOverlays = mapGroupOverlaysMap.get(key);
                        OverlayOrderMatcher.getInstance().sortGroupsByDisplayOrders(mapOverlays);
                        if(mapOverlays != null) {
                            for(GroupOverlay groupOverlay : mapOverlays ){
                                // A disabled group is skipped whole; inside an enabled group,
                                // manageable overlays are filtered again by their own enabled
                                // flag.
                                if(groupOverlay.isEnabled()) {
                                    List<Overlay> overlays = groupOverlay.getOverlays();
                                    refreshOverlays(curMapOverlays, overlays);
                                }
                            }
                        }
                    }
                } finally {
                    getGroupOverlayWriteLock().unlock();
                }
            } finally {
                overlayWriteLock.unlock();
            }
            // Invalidation runs after both locks are released.
            mapView.invalidateMap();
        }
    }

    /**
     * ADVANCED path: the same clear-and-rebuild as the group path, but from the flat per-name
     * lists and under the group read lock, since nothing is reordered.
     */
    private void refreshLayerOverlays() {
        if (mapView != null) {
            LinkedHashSet<Overlay> curMapOverlays = mapView.getOverlays();
            Lock overlayWriteLock = mapView.getOverlayWriteLock();
            try {
                overlayWriteLock.lock();
                curMapOverlays.clear();

                refreshLayerOverlays(curMapOverlays);
            } finally {
                overlayWriteLock.unlock();
            }
            mapView.invalidateMap();
        }
    }

    private void refreshLayerOverlays(LinkedHashSet<Overlay> curMapOverlays) {
        try {
            getGroupOverlayReadLock().lock();
            Set<String> keys = mapOverlaysMap.keySet();
            for (String key : keys) {
                List<Overlay> mapOverlays = mapOverlaysMap.get(key);
                if (mapOverlays != null) {
                    refreshOverlays(curMapOverlays, mapOverlays);
                }
            }
        } finally {
            getGroupOverlayReadLock().unlock();
        }
    }

    private void refreshOverlays(LinkedHashSet<Overlay> curMapOverlays, List<Overlay> mapOverlays) {
        // Non-manageable overlays are always shown, manageable ones only when enabled.
        // A location overlay also takes over the location sensors when it is enabled.
        for(Overlay overlay : mapOverlays){
            // Each location overlay met replaces the lifecycle listener and turns the previous
            // locationOverlay's sensors off. If it is enabled it becomes locationOverlay with
            // sensors on; otherwise tracking stops on whatever locationOverlay still holds. With
            // several location overlays, the last one decides isShowingUserLocation.
            if(overlay instanceof ManageableOverlay) {
                if(((ManageableOverlay) overlay).isEnabled()) {
                    curMapOverlays.add(overlay);
                }

                if(overlay instanceof LocationOverlay){
                    LocationOverlay curLocationOverlay = (LocationOverlay) overlay;
                    if(activityStateListener != null){
                        EnvironmentFactory.removeActivityStateListener(activityStateListener);
                        activityStateListener = null;
                    }
                    if(locationOverlay != null) {
                        locationOverlay.disableSensors();
                    }
                    if(curLocationOverlay.isEnabled()){
                        locationOverlay = curLocationOverlay;
                        locationOverlay.enableSensors();
                        // Ties the sensors to the app lifecycle, off on stop and on again on
                        // start. The listener reads the field, so it acts on whatever
                        // locationOverlay holds at that moment.
                        activityStateListener = new ActivityStateListener(){
                            @Override
                            public void onStart() {
                                locationOverlay.enableSensors();
                            }
                            @Override
                            public void onStop() {
                                locationOverlay.disableSensors();
                            }
                            @Override
                            public void onDestroy() {
                            }
                        };
                        EnvironmentFactory.addActivityStateListener(activityStateListener);
                    } else {
                        stopTrackingUserLocation();
                    }
                    isShowingUserLocation = curLocationOverlay.isEnabled();
                }
            } else {
                curMapOverlays.add(overlay);
            }
        }
    }

    @ScriptCallable
    public void invalidateMap() {
        if(mapView != null) {
            mapView.invalidateMap();
        }
    }

    @ScriptCallable
    public void centerOnUserLocation() {
        centerOnUserLocation(true);
    }

    private void centerOnUserLocation(Boolean animate) {
        // Uses the locator's best known fix; with none, nothing happens. setCenterCoordinate also
        // stops user tracking.
        Location bestKnownLocation = LocatorFactory.getLocator().getBestKnownLocation();
        if(bestKnownLocation != null) {
            setCenterCoordinate((bestKnownLocation.getLatitude()), (bestKnownLocation.getLongitude()), animate);
        }

    }

    public void zoomToUserLocation() {
        // A point has no extent, so zoomToGeometry takes its near-zero span path; without a fix
        // nothing happens.
        Point userLocation = Locator.getUserLocation();
        if (userLocation != null) {
            zoomToGeometry(userLocation);
        }
    }

    @ScriptCallable
    public void initializeMapAtUserLocation() {
        Point userLocation = Locator.getUserLocation();
        if (userLocation != null) {
            // Stores a Circle built with 0.002 around the user's centroid. render zooms to it the
            // next time it creates a view; an existing view does not move.
            geomToZoomTo = new Circle(userLocation.getSrs(), userLocation.getCentroid(), 0.002);
        }
    }

    @ScriptCallable
    public void zoomToEditingGeom(Geometry geom) {
        // Like initializeMapAtUserLocation, but around the geometry's centroid; it also waits for
        // the next view creation in render.
        geomToZoomTo = new Circle(geom.getSrs(), geom.getCentroid(), 0.002);
    }

    @ScriptCallable
    public void clearLocation() {
        // Needs both a location overlay and a view; both are dereferenced directly.
        locationOverlay.clear();
        mapView.invalidate();
    }

    /*
        @Description:
            This method is used to set the user location
        @param:
            certain location of user
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setUserLocation(Location location) {
        // Needs a location overlay; it is dereferenced directly.
        locationOverlay.setManualLocation(location);
    }

    @ScriptCallable
    public void trackUserLocation(Boolean animate, FunctionBasedCallback noLongerTrackingCallback) {
        // Zooms to the user first. Tracking starts only if a location overlay exists, and the
        // callback is handed to that overlay.
        zoomToUserLocation();
        if(locationOverlay != null){
            locationOverlay.trackUserLocation(true, noLongerTrackingCallback);
        }
    }

    /*
        @Description:
            This method is used to stop tracking the user location
        @param:
        @Returns:
            nothing
    */
    @ScriptCallable
    public void stopTrackingUserLocation(){
        if(locationOverlay != null){
            locationOverlay.stopTrackingUserLocation();
        }
    }

    @ScriptCallable
    public void setScaleChangeListener(FunctionBasedCallback callback) {
        // Stored so render can attach it to a view created later, and applied at once to an
        // existing view.
        this.scaleListener = callback;
        if (mapView != null) {
            mapView.getViewport().setScaleListener(scaleListener);
        }
    }

    @ScriptCallable
    public boolean isWMTS() {
        // Only a WMTS basemap chosen through setBasemap counts; the view's own basemap is not
        // consulted.
        return (setBasemap != null && setBasemap instanceof WMTSOverlay);
    }

    @ScriptCallable
    public int getZoomLevel() {
        // Returns 0 when the chosen basemap is not WMTS.
        if (setBasemap != null && setBasemap instanceof WMTSOverlay) {
            return ((WMTSOverlay) setBasemap).getCurrentZoomLevel();
        }
        return 0;
    }

    /*
        @Description:
            This method is used to get TMS identifier
        @param:
        @Returns:
            TMS identifier
    */
    @ScriptCallable
    public String getTMSIdentifier() {
        if (setBasemap != null && setBasemap instanceof WMTSOverlay) {
            return ((WMTSOverlay) setBasemap).getTileMatrixSetIdentifier();
        }
        return "";
    }

    /*
        @Description:
            This method is used to get the number of matrices
        @param:
        @Returns:
            number of matrices
    */
    @ScriptCallable
    public int getNumberOfMatrices() {
        if (setBasemap != null && setBasemap instanceof WMTSOverlay) {
            return ((WMTSOverlay) setBasemap).getNumberOfMatrices();
        }
        return 0;
    }

    /*
        @Description:
            This method is used to get the spatial reference system
        @param:
        @Returns:
           spatial reference system
    */
    @ScriptCallable
    public SRS getSrs() {
        if(mapView!=null) {
            return mapView.getViewport().getSrs();
        }
        return null;
    }

    /*
        @Description:
            This method is used to get the coordinate envelope
        @param:
        @Returns:
            envelope for specific coordinate
    */
    private Envelope getBounds() {
        if(mapView != null) {
            return mapView.getViewport().getBounds();
        }
        return null;
    }

    /*
        @Description:
            This method is used to get the corner point
        @param:
            corner
        @Returns:
            corner point
    */
    @ScriptCallable
    public Point getCorner(boolean maxX, boolean maxY) {
        // Corners come from the viewport bounds in the viewport SRS. maxX and maxY pick the high
        // side of each axis, so (false, true) gives (minX, maxY).
        Envelope bounds = getBounds();
        if (bounds == null) {
            return new Point(mapView.getViewport().getSrs(), 0, 0);
        }

        double x = maxX ? bounds.getMaxX() : bounds.getMinX();
        double y = maxY ? bounds.getMaxY() : bounds.getMinY();

        return new Point(mapView.getViewport().getSrs(), x, y);
    }

    @ScriptCallable
    public Point getViewCorner(boolean maxX, boolean maxY) {
        // Unlike getCorner, the corner is in EPSG:4326 and taken from getAoi, so it is clamped to
        // -180..180 and -85..85. No view gives null, and no viewport gives the origin.
        if (mapView == null) {
            return null;
        }
        MapViewportD viewport = mapView.getViewport();
        if (viewport == null) {
            return new Point(SRS.EPSG4326, 0, 0);
        }

        Envelope bounds = (Envelope) getAoi();
        double x = maxX ? bounds.getMaxX() : bounds.getMinX();
        double y = maxY ? bounds.getMaxY() : bounds.getMinY();

        return new Point(SRS.EPSG4326, x, y);
    }

    @ScriptCallable
    public double getLongitudeSpan() {
        // Scale times pixel width gives the view's width in map units. When the SRS is not
        // EPSG:4326, the point (span, center y) is converted and its x taken as the span in
        // degrees.
        double nativeSpan = mapView.getViewport().getScale() * mapView.getWidth();
        if (mapView.getViewport().getSrs().equals(SRS.EPSG4326)) {
            return nativeSpan;
        } else {
            PointD pt = new PointD(nativeSpan, mapView.getViewport().getCenter().y);
            return Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, pt).x;
        }
    }

    /*
        @Description:
            This method is used to reset all default settings and stop tracking user location
        @param:
        @Returns:
            nothing
    */
    public void resetToDefaults(){
        // Stops tracking and leaves GetFeatureInfo mode; other settings are left as they are.
        stopTrackingUserLocation();
        this.isGetFeatureInfoMode = false;
    }

    /*
        @Description:
            This method returns true/false if user's location is being tracked
        @param:
        @Returns:
            corresponding result
    */
    public Boolean isTrackingUserLocation(){
        if(locationOverlay != null){
            return locationOverlay.isTrackingUserLocation();
        }
        return false;
    }


    /*
        @Description:
            This method is used to check if street view is supported at the given location
        @param:
            location
        @Returns:
            Boolean result
    */
    @ScriptCallable
    public Boolean isStreetViewSupported(PointD location){
        // The PointD is wrapped in a Point with a null SRS, so its x and y are passed on
        // unconverted.
        return ExternalActivitiesFactory.getExternalActivities().isStreetViewSupported(new Point(null, location.x, location.y));
    }

    @ScriptCallable
    public Boolean isStreetViewSupported(Point location){
        return ExternalActivitiesFactory.getExternalActivities().isStreetViewSupported(location);
    }

    @ScriptCallable
    public void enterStreetView(PointD location) {
        ExternalActivitiesFactory.getExternalActivities().enterStreetView(new Point(null, location.x, location.y));
    }

    @ScriptCallable
    public void enterStreetView(Point location) {
        ExternalActivitiesFactory.getExternalActivities().enterStreetView(location);
    }

    /*
        @Description:
            This method is used to set the center coordinate
        @param:
            latitude
            longitude
            whether to animate to the coordinate
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setCenterCoordinate(double lat, double lon, boolean animiate) {
        if(mapView != null) {
            // Input is latitude then longitude; PointD takes x = lon and y = lat before conversion
            // to the viewport SRS. Any explicit centering ends user tracking.
            PointD centerCoordinate = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), new PointD(lon, lat));
            MapController mapController = mapView.getMapController();
            if(animiate){
                mapController.animateTo(centerCoordinate);
            } else {
                mapController.setCenter(centerCoordinate);
            }
            stopTrackingUserLocation();
        }
    }

    /*
        @Description:
            This method is used to set the coordinate span
        @param:
            latitude
            longitude
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setCoordinateSpan(Double latSpan, Double lonSpan) {
        if(mapView != null) {
            // Spans are in degrees with a floor of 0.001, and null arguments throw on unboxing.
            // Example: center (10, 50) with latSpan 2 and lonSpan 4 gives upper-left (8, 51) and
            // lower-right (12, 49) before they are converted to the map SRS.
            double lat = Math.max(0.001, latSpan);
            double lon = Math.max(0.001, lonSpan);
            PointD centerPoint = mapView.getViewport().getCenter();
            PointD geoCenter = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, centerPoint);
            PointD ul = new PointD(geoCenter.x - lon / 2, geoCenter.y + lat / 2);
            PointD lr = new PointD(geoCenter.x + lon / 2, geoCenter.y - lat / 2);

            ul = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), ul);
            lr = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), lr);
            MapController mapController = mapView.getMapController();
            // Width is lr.x - ul.x and height is ul.y - lr.y, taken after conversion, so the span
            // is in map units.
            mapController.zoomToSpan(new PointD(lr.x - ul.x, ul.y - lr.y));
        }
    }

    /*
        @Description:
            This method is used to zoom to wanted geometry
        @param:
            certain geometry
        @Returns:
            nothing
    */
    @ScriptCallable
    public synchronized void zoomToGeometry(Geometry geometry) {
        // The zoom overloads are synchronized on the panel, the same monitor as render.
        zoomToGeometry(geometry, false);
    }

    @ScriptCallable
    public synchronized void zoomToGeometry(Geometry geometry, boolean forceQueued)  {
        zoomToGeometry(geometry, forceQueued, false, false);
    }

    @ScriptCallable
    public synchronized void zoomToGeometry(Geometry geometry, boolean forceQueued, boolean allowOverzooming, boolean buffered) {
        // With no view, or with a null geometry, the geometry is stored for render instead; a null
        // geometry therefore also clears any pending zoom.
        if (geometry != null && mapView != null) {
            // The envelope is converted to the viewport SRS and then clamped edge by edge to the
            // projection's bounds.
            Envelope envelope = Converter.convert(geometry, mapView.getViewport().getSrs(), true).getEnvelope();
            Envelope bounds = mapView.getViewport().getSrs().getProjectionInfo().getBounds();
            if (envelope.getMinX() < bounds.getMinX()) {
                envelope.setMinX(bounds.getMinX());
            }
            if (envelope.getMaxX() > bounds.getMaxX()) {
                envelope.setMaxX(bounds.getMaxX());
            }
            if (envelope.getMinY() < bounds.getMinY()) {
                envelope.setMinY(bounds.getMinY());
            }
            if (envelope.getMaxY() > bounds.getMaxY()) {
                envelope.setMaxY(bounds.getMaxY());
            }

            PointD center = new PointD((envelope.getMaxX() + envelope.getMinX()) / 2.0, (envelope.getMaxY() + envelope.getMinY()) / 2.0);
            // it is possible to get a geometry that lies entirely outside the bounds of the projection,
            // in which case just set a sensible default view
            if (!bounds.contains(new Point(mapView.getViewport().getSrs(), center.x, center.y))) {
                zoomToGeometry(bounds);
            } else {
                mapView.getMapController().setCenter(center);
                double spanX = envelope.getMaxX() - envelope.getMinX();
                double spanY = envelope.getMaxY() - envelope.getMinY();
                // Applies only when the AllowOverzooming property is on and the geometry is a
                // point or nearly one, with both spans under 1e-6.
                if (PropertyManager.booleanValueForKey("AllowOverzooming", false) && Math.abs(spanX) < 1.0e-6 && Math.abs(spanY) < 1.0e-6) {
                    //when the zoom to value is zero, probably want to zoom in quite far
                    double overzoomDenom = allowOverzooming ? (buffered ? MapViewport.OVERZOOM_DENOMINATOR / 16.0 : 1.0) : MapViewport.OVERZOOM_DENOMINATOR;
                    double desiredScale = mapView.getViewport().getPreferredMapScales()[0] * overzoomDenom;
                    double adjustedScale = mapView.getViewport().adjustScaleFromMeters(desiredScale);
                    spanX = adjustedScale * mapView.getWidth();
                    spanY = adjustedScale * mapView.getHeight();
                } else {
                    // Without overzooming, a span finer than the first preferred scale times
                    // OVERZOOM_DENOMINATOR is widened to that scale, in view pixels.
                    boolean needsBuffering = buffered;
                    if (!allowOverzooming) {
                        double spanScale = Math.max(spanX / mapView.getWidth(), spanY / mapView.getHeight()); // in degrees
                        spanScale = mapView.getViewport().adjustScaleFromDegrees(spanScale); //to meters
                        double desiredScale = mapView.getViewport().getPreferredMapScales()[0] * (allowOverzooming ? 1.0 : MapViewport.OVERZOOM_DENOMINATOR);
                        if (spanScale < desiredScale) {
                            spanScale = desiredScale;
                            double adjustedScale = mapView.getViewport().adjustScaleFromMeters(spanScale);
                            spanX = adjustedScale * mapView.getWidth();
                            spanY = adjustedScale * mapView.getHeight();
                            needsBuffering = false; //no need to buffer now (making the scale smaller will include more than requested)
                        }
                    }
                    if (needsBuffering) {
                        double spanScale = Math.max(spanX / mapView.getWidth(), spanY / mapView.getHeight());
                        // Buffering widens the fitted scale by 25%. A 1000-unit span in a
                        // 500-pixel-wide view gives 2 units per pixel, 2.5 after buffering, so
                        // 1250 units across.
                        spanScale *= 1.25;
                        spanX = spanScale * mapView.getWidth();
                        spanY = spanScale * mapView.getHeight();
                    }
                }
                // The queued variant goes through zoomToSpanQueued; otherwise zoomToSpan applies
                // the span directly.
                if (forceQueued) {
                    mapView.getMapController().zoomToSpanQueued(new PointD(spanX, spanY));
                } else {
                    mapView.getMapController().zoomToSpan(new PointD(spanX, spanY));
                }
            }
        } else {
            //map isn't initialized yet, try again later
            this.geomToZoomTo = geometry;
        }
    }

    /*
        @Description:
            This method is used to show directions to wanted point
        @param:
            point
        @Returns:
            nothing
    */
    @ScriptCallable
    public void showDirectionsToPoint(PointD position) {
        // showDirections takes y before x, that is latitude then longitude.
        MapUtils.showDirections(position.y, position.x);
    }

    @ScriptCallable
    public void showDirectionsToPoint(net.dorroria.ccps.obj.panel.map.geometry.Point position) {
        MapUtils.showDirections(position.getY(), position.getX());
    }

    public Set<GeoPackageElevationImageTileProvider> getElevationProviders() {
        // Reads the panel last rendered rather than this one, and only its "Overlays" name, so
        // displayedMapPanel must be set. 3D GeoPackage groups add their elevation providers, and
        // the set drops duplicates.
        Set<GeoPackageElevationImageTileProvider> elevationProviders = new HashSet<>();

        LinkedHashMap<String, List<GroupOverlay>> groupOverlaysMap = displayedMapPanel.getGroupOverlays();
        try {
            displayedMapPanel.getGroupOverlayReadLock().lock();

            List<GroupOverlay> groupOverlays = groupOverlaysMap.get("Overlays");
            if (groupOverlays != null) {
                for (GroupOverlay groupOverlay : groupOverlays) {
                    if (groupOverlay.supports3D() && (groupOverlay instanceof GeoPackageGroup)) {
                        GeoPackageGroup group = (GeoPackageGroup) groupOverlay;
                        elevationProviders.addAll(group.getElevationProviders());
                    }
                }
            }
        } finally {
            displayedMapPanel.getGroupOverlayReadLock().unlock();
        }

        return elevationProviders;
    }

    /*
        @Description:
            This method is used to set the basemap
        @param:
            base map
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setBasemap(BasemapOverlay basemap) {
        // See if we need to remove older basemap layers
        if (Context.getInstance().isInitialized()) {
            // Remove older layers
            if (setBasemap != null) {
                // Old basemap 3D layers are removed before the new ones are added, so the 3D scene
                // never holds two basemaps from this path.
                Context.getInstance().removeDynamicMapLayers(setBasemap.get3DMapLayers(null, null, true));
            }

            if (basemap != null) {
                // Clears the shared tile mesh cache before new basemap layers are built.
                TileMeshCache.getInstance().clearCache();
                List<Layer> layers = basemap.get3DMapLayers(null, null, true);
                for (Layer layer : layers) {
                    // Each tiled layer gets an elevation tessellator fed by the displayed panel's
                    // 3D GeoPackage elevation providers; other layer types are added unchanged.
                    if (layer instanceof TiledMapLayer) {
                        ((TiledMapLayer)layer).setTileTessellator((new GeoPackageElevationTessellator((TiledMapLayer)layer, getElevationProviders(), true)));
                    }
                }
                Context.getInstance().addBasemapLayers(layers);
            }
        }

        this.setBasemap = basemap;
        // Records whether null was chosen on purpose, so render will not put in the default
        // basemap.
        this.nullBasemap = basemap == null;
        if (mapView != null) {
            mapView.setBasemap(basemap);
        }

        refreshOverlays();
    }

    /*
        @Description:
            This method is used to get the basemap
        @param:
        @Returns:
            set base map
    */
    @ScriptCallable
    public BasemapOverlay getBasemap() {
        // Prefers the view's basemap and falls back to the stored choice when there is no view or
        // the view has none.
        if (mapView != null && mapView.getBasemap() != null) {
            return mapView.getBasemap();
        }
        return setBasemap;
    }

    /*
        @Description:
            This method is used to check if wanted overlay is set as basemap
        @param:
           certain overlay
        @Returns:
           boolean result
    */
    @ScriptCallable
    public boolean isOverlaySetAsBasemap(Overlay overlay) {
        // Compares by reference, so only the very object passed to setBasemap matches.
        return setBasemap == overlay;
    }

    /*
        @Description:
            This method is used to get the geometry of world extends
        @param:
        @Returns:
            world extends
    */
    @ScriptCallable
    public Geometry getWorldExtents() {
        return mapView != null ? mapView.getViewport().getSrs().getProjectionInfo().getBounds() : null;
    }

    /*
        @Description:
            This method is used to get the geometry of the area of interest
        @param:
        @Returns:
            certain area
    */
    @ScriptCallable
    public Geometry getAoi() {
        // Computes the visible area in EPSG:4326 from the view's corner pixels. The span is capped
        // at 360 degrees of longitude and 170 of latitude, and the box is kept inside -180..180
        // and -85..85.
        Geometry aoi = null;
        if (mapView != null) {
            PointD mapUL = mapView.getViewport().fromPixels(GraphicsFactory.createPoint(0, 0), null);
            PointD mapLR = mapView.getViewport().fromPixels(GraphicsFactory.createPoint(mapView.getWidth(), mapView.getHeight()), null);
            PointD geoUL = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapUL);
            PointD geoLR = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapLR);
            double halfLongSpan = Math.min(geoLR.x - geoUL.x, 360.0) / 2.0;
            double halfLatSpan = Math.min(geoUL.y - geoLR.y, 170.0) / 2.0;
            PointD mapCenter = mapView.getViewport().getCenter();
            PointD geoMapCenter = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapCenter);

            double minX = -180;
            double maxX = 180;
            // When the half span reaches 180, the full -180..180 range is used unchanged.
            if (halfLongSpan < 180.0) {
                double _minX = geoMapCenter.x - halfLongSpan;
                double _maxX = geoMapCenter.x + halfLongSpan;
                minX = bound(_minX, -180, 180);
                maxX = bound(_maxX, -180, 180);
                // Example: center x 170 with half span 20 gives 150..190. maxX clamps to 180, minX
                // was not clamped, so minX becomes 150 - 10 = 140 and the box is 140..180. When
                // neither edge is clamped, the else branch subtracts 0.
                if (minX != _minX) {
                    maxX -= Math.abs(minX - _minX);
                } else {
                    minX -= Math.abs(maxX - _maxX);
                }
            }
            double minY = -85;
            double maxY = 85;
            // Latitude follows the same rule with the -85..85 limits.
            if (halfLatSpan < 85.0) {
                double _minY = geoMapCenter.y - halfLatSpan;
                double _maxY = geoMapCenter.y + halfLatSpan;
                minY = bound(_minY, -85, 85);
                maxY = bound(_maxY, -85, 85);
                if (minY != _minY) {
                    maxY -= Math.abs(minY - _minY);
                } else {
                    minY -= Math.abs(maxY - _maxY);
                }
            }
            aoi = new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY);
        }
        return aoi;
    }

    /**
     * Same computation as the instance getAoi, but from a viewport and its map view's pixel size,
     * so it works without a panel.
     */
    public static Geometry getAoi(MapViewport viewport) {
        Geometry aoi = null;
        if (viewport != null) {
            PointD mapUL = viewport.fromPixels(GraphicsFactory.createPoint(0, 0), null);
            PointD mapLR = viewport.fromPixels(GraphicsFactory.createPoint(viewport.getMapView().getWidth(), viewport.getMapView().getHeight()), null);
            PointD geoUL = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapUL);
            PointD geoLR = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapLR);
            double halfLongSpan = Math.min(geoLR.x - geoUL.x, 360.0) / 2.0;
            double halfLatSpan = Math.min(geoUL.y - geoLR.y, 170.0) / 2.0;
            PointD mapCenter = viewport.getCenter();
            PointD geoMapCenter = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapCenter);

            double minX = -180;
            double maxX = 180;
            if (halfLongSpan < 180.0) {
                double _minX = geoMapCenter.x - halfLongSpan;
                double _maxX = geoMapCenter.x + halfLongSpan;
                minX = bound(_minX, -180, 180);
                maxX = bound(_maxX, -180, 180);
                // Example: center x -170 with half span 20 gives -190..-150. minX clamps to -180,
                // which differs from -190, so maxX becomes -150 - 10 = -160.
                if (minX != _minX) {
                    maxX -= Math.abs(minX - _minX);
                } else {
                    minX -= Math.abs(maxX - _maxX);
                }
            }
            double minY = -85;
            double maxY = 85;
            if (halfLatSpan < 85.0) {
                double _minY = geoMapCenter.y - halfLatSpan;
                double _maxY = geoMapCenter.y + halfLatSpan;
                minY = bound(_minY, -85, 85);
                maxY = bound(_maxY, -85, 85);
                if (minY != _minY) {
                    maxY -= Math.abs(minY - _minY);
                } else {
                    minY -= Math.abs(maxY - _maxY);
                }
            }
            aoi = new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY);
        }
        return aoi;
    }

    /**
     * Clamps into min..max; for example, bound(190, -180, 180) is 180 and bound(-200, -180, 180)
     * is -180.
     */
    private static double bound(double val, double min, double max) {
        return Math.max(Math.min(val, max), min);
    }

    /*
        @Description:
            This method is used to check if showing user location is enabled
        @param:
        @Returns:
          boolean indicating if isShowingUserLocation is enabled
    */
    public boolean isShowingUserLocation() {
        return isShowingUserLocation;
    }

    @ScriptCallable
    public boolean isGetFeatureInfoMode() {
        return isGetFeatureInfoMode;
    }

    @ScriptCallable
    public Boolean containsIdentifiableOverlays() {
        // Reflects the view's overlay set as of the last refresh.
        List<GetFeatureOverlay> getFeatureOverlays = getOverlaysForGetFeatureInfo();
        return getFeatureOverlays != null && getFeatureOverlays.size() > 0;
    }

    @ScriptCallable
    public void setGetFeatureInfoMode(boolean isGetFeatureInfoMode) {
        this.isGetFeatureInfoMode = isGetFeatureInfoMode;
    }

    /*
        @Description:
            This method is used to setup getFeatureInfoDelegataFunction
        @param:
            name of delegates function
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setGetFeatureInfoDelegateFunction(String getFeatureInfoDelegateFunction) {
        this.getFeatureInfoDelegateFunction = getFeatureInfoDelegateFunction;
    }

    /*
        @Description:
            This method is used to setup the tap function
        @param:
            certain tap function
        @Returns:
           nothing
    */
    @ScriptCallable
    public void setTapFunction(String tapFunction) {
        this.tapFunction = tapFunction;
    }

    /*
        @Description:
            This method is used to setup map region change function
        @param:
            name of the map region changed function
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setMapRegionChangedFunction(String mapRegionChangedFunction){
        this.mapRegionChangedFunction = mapRegionChangedFunction;
        // Also applied to the current view; render passes it to any view created later.
        if(mapView!=null){
            mapView.setMapRegionChangedFunction(mapRegionChangedFunction);
        }
    }

    @ScriptCallable
    public List<GetFeatureOverlay> getOverlaysForGetFeatureInfo(){
        // Reads the view's overlay set under the view's read lock; manageable overlays that were
        // disabled at the last refresh are not in that set, so they are not returned.
        List<GetFeatureOverlay> getFeatureOverlays = new ArrayList<GetFeatureOverlay>();
        if (mapView != null) {
            LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
            Lock overlayReadlock = mapView.getOverlayReadLock();
            try {
                overlayReadlock.lock();
                if(mapOverlays != null) {
                    for (Overlay overlay : mapOverlays) {
                        if (overlay instanceof GetFeatureOverlay) {
                            GetFeatureOverlay getFeatureOverlay = (GetFeatureOverlay) overlay;
                            if (getFeatureOverlay.isGetFeatureSupported()) {
                                getFeatureOverlays.add((GetFeatureOverlay) overlay);
                            }
                        }
                    }
                }
            } finally {
                overlayReadlock.unlock();
            }
        }

        return getFeatureOverlays;
    }

    @Override
    protected void reloadWidget(){
    }

    /**
     * The float pixel coordinates are truncated by intValue, so 10.9 becomes 10, and null
     * arguments throw. The pixel is passed to zoomInFixing.
     */
    public void zoomIn(Float x, Float y) {
        if (mapView != null) {
            mapView.getMapController().zoomInFixing(GraphicsFactory.createPoint(x.intValue(), y.intValue()));
        }
    }

    public void zoomIn() {
        if (mapView != null) {
            mapView.getMapController().zoomIn();
        }
    }

    public void zoomOut() {
        if (mapView != null) {
            mapView.getMapController().zoomOut();
        }
    }

    @ScriptCallable
    public double measureDistanceBetweenPointsInMeters(List<net.dorroria.ccps.obj.panel.map.geometry.Point> points) {
        return GeometryUtils.measureDistanceBetweenPointsInMeters(points);
    }

    @ScriptCallable
    public double measureAreaOfGeometryInKm2(Geometry geom) {
        // The geometry goes to the map SRS and then each vertex back to EPSG:4326 before the area
        // is computed on the WGS84 ellipsoid. Only a LinearRing with at least 3 points gives a
        // non-zero result, and a GeoException is logged and returns 0. A view is required.
        Geometry mapGeom = Converter.convert(geom, mapView.getViewport().getSrs());
        if (mapGeom instanceof LinearRing) {
            LinearRing linearRing = (LinearRing)mapGeom;
            List<Point> points = linearRing.getPoints();
            if(points.size() >= 3) {
                LinearRing linearRing2 = new LinearRing(SRS.EPSG4326);
                for(Point curPoint : points){
                    PointD geoP = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, new PointD(curPoint.getX(), curPoint.getY()));
                    linearRing2.addPoint(new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.EPSG4326, geoP.x, geoP.y));
                }

                try {
                    return SurfaceArea.calculateArea(linearRing2, CommonEllipsoids.WGS84);
                } catch (GeoException e) {
                    LOG.error(MapPanel.class, "Failed to calculate area; returning 0");
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Gesture handling for the created view, added in render as an extra detector. It shares the
     * panel's balloon and highlight state.
     */
    class MyOnGestureListener extends GestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Offers the press, in the view's overlay order, to each enabled identifiable overlay
            // that asks to locate features on down; the first hit consumes the event.
            if (mapView != null) {
                LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
                Lock overlayReadlock = mapView.getOverlayReadLock();
                try {
                    overlayReadlock.lock();
                    if(mapOverlays != null) {
                        net.dorroria.ccps.graphics.Point pixelPoint = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));
                        // Pixel coordinates are rounded and then converted to map coordinates in
                        // the viewport SRS.
                        PointD mapPointD = mapView.getViewport().fromPixels(pixelPoint.getX(), pixelPoint.getY(), null);

                        for (Overlay overlay : mapOverlays) {
                            if (overlay.isEnabled() && overlay instanceof IdentifiableOverlay) {
                                IdentifiableOverlay identifiableOverlay = (IdentifiableOverlay) overlay;
                                if (identifiableOverlay.locateFeaturesOnDown()) {
                                    boolean hit = identifiableOverlay.detectHit(mapPointD, mapView);
                                    if (hit) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    overlayReadlock.unlock();
                }
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In GetFeatureInfo mode with a delegate, the delegate gets the pixel point, not a map
            // point, and the tap ends there.
            if (isGetFeatureInfoMode && getFeatureInfoDelegateFunction != null) {
                net.dorroria.ccps.graphics.Point point = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));
                Functions.callFunction(getFeatureInfoDelegateFunction, point);
                return true;
            } else if (tapFunction != null && mapView != null) {
                PointD point = new PointD();
                mapView.getViewport().fromPixels(Math.round(e.getX()), Math.round(e.getY()), point);
                Functions.callFunction(tapFunction, new Point(mapView.getViewport().getSrs(), point.x, point.y));
            }

            if (mapView != null && !disableFeatureIdentifiability){
                net.dorroria.ccps.graphics.Point pixelPoint = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));
                PointD mapPointD = mapView.getViewport().fromPixels(pixelPoint.getX(), pixelPoint.getY(), null);

                // The LinkedHashMap keeps feature classes in the order they are first found, top
                // overlay first.
                HashMap<String, List<DisplayableFeature>> tappedFeaturesMap = new LinkedHashMap<>();

                LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
                Lock overlayReadlock = mapView.getOverlayReadLock();
                try {
                    overlayReadlock.lock();
                    if (mapOverlays != null) {

                        // The view's set is in drawing order, so walking it backwards asks the
                        // topmost overlay first.
                        LinkedList<Overlay> mapOverlaysList = new LinkedList<>(mapOverlays);
                        for (Iterator<Overlay> revIter = mapOverlaysList.descendingIterator(); revIter.hasNext(); ) {
                            Overlay overlay = revIter.next();
                            if (overlay instanceof IdentifiableOverlay) {
                                IdentifiableOverlay identifiableOverlay = (IdentifiableOverlay) overlay;
                                List<DisplayableFeature> tappedFeatures = identifiableOverlay.locateFeatures(mapPointD, mapView);
                                if (tappedFeatures != null && tappedFeatures.size() > 0) {
                                    DisplayableFeature sampleFeature = tappedFeatures.get(0);
                                    // The first feature decides the grouping. If it has a class,
                                    // every feature of that overlay is cast and filed under its
                                    // own class; otherwise all are filed under the overlay's
                                    // feature name.
                                    if (sampleFeature instanceof FeatureWithClass) {
                                        for (DisplayableFeature f : tappedFeatures) {
                                            String featureClass = ((FeatureWithClass) f).getFeatureClass();
                                            List<DisplayableFeature> featureList = tappedFeaturesMap.get(featureClass);
                                            if (featureList == null) {
                                                featureList = new LinkedList<>();
                                                tappedFeaturesMap.put(featureClass, featureList);
                                            }
                                            featureList.add(f);
                                        }
                                    } else {
                                        String featureClass = identifiableOverlay.getFeatureName();
                                        List<DisplayableFeature> featureList = tappedFeaturesMap.get(featureClass);
                                        if (featureList == null) {
                                            featureList = new LinkedList<>();
                                            tappedFeaturesMap.put(featureClass, featureList);
                                        }

                                        tappedFeaturesMap.get(featureClass).addAll(tappedFeatures);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    overlayReadlock.unlock();
                }

                if (!tappedFeaturesMap.isEmpty()) {
                    // In IMAGE_PIXELS there is no geographic point, so geoPointD is null and the
                    // balloon has to take its position from the features.
                    PointD geoPointD = mapView.getViewport().getSrs().equals(SRS.IMAGE_PIXELS) ? null : Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapPointD);
                    // Clears the previous tap's highlights before the new GeoPackage features are
                    // highlighted, with one redraw if any were.
                    unHighlightLastFeatures();
                    boolean redrawFeatures = false;
                    for (Map.Entry<String, List<DisplayableFeature>> entry : tappedFeaturesMap.entrySet()) {
                        for (DisplayableFeature tappedFeature : entry.getValue()) {
                            if (tappedFeature instanceof GeoPackageFeature) {
                                ((GeoPackageFeature) tappedFeature).setUseHighlightStyle(true);
                                redrawFeatures = true;
                            }
                        }
                    }
                    if (redrawFeatures) {
                        invalidateMap();
                    }

                    // One class with one feature shows that feature's title and description. One
                    // class with several features shows a count with a plural name made by
                    // appending s unless the name already ends in s, so "Valve" becomes "Valves"
                    // and "Gas" stays "Gas". Several classes show the total count.
                    if (tappedFeaturesMap.size() == 1) {
                        String featureName = tappedFeaturesMap.keySet().iterator().next();
                        List<DisplayableFeature> tappedFeatures = tappedFeaturesMap.get(featureName);
                        if (tappedFeatures.size() == 1) {
                            DisplayableFeature tappedFeature = tappedFeatures.get(0);
                            showBalloon(geoPointD, mapView, tappedFeature.getTitle(), tappedFeature.getDescription(), tappedFeaturesMap);
                        } else {
                            String featureNamePlural = featureName;
                            if (featureName != null && !featureName.endsWith("s")) {
                                featureNamePlural += "s";
                            }
                            showBalloon(geoPointD, mapView, I18N.getMessage("number_features_available", tappedFeatures.size(), featureNamePlural), I18N.getMessage("click_to_see", featureNamePlural), tappedFeaturesMap);
                        }
                    } else {
                        int totalSize = 0;
                        for (String featureName : tappedFeaturesMap.keySet()) {
                            totalSize += tappedFeaturesMap.get(featureName).size();
                        }
                        showBalloon(geoPointD, mapView, I18N.getMessage("number_features_available", totalSize), I18N.getString("click_to_see_features"), tappedFeaturesMap);
                    }
                    // Returns true only when something was found; an empty map returns false.
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Given features that may have changed, a match against the balloon's feature refreshes its
     * text and position; the map is redrawn once if any feature matched.
     */
    public void updateBalloonPosition(Collection<? extends Feature> featuresToCheck) {
        if (featureForBalloon != null && balloonOverlayView != null && balloonOverlayView.isVisible()) {
            boolean found = false;
            for (Feature feature : featuresToCheck) {
                if (checkBalloonPosition(feature, mapView)) {
                    found = true;
                }
            }

            if (found) {
                mapView.postInvalidate();
            }
        }
    }

    private boolean checkBalloonPosition(Feature curFeature, MapView mapView) {
        if (curFeature != null && featureForBalloon != null && balloonOverlayView != null && balloonOverlayView.isVisible() && (curFeature instanceof DisplayableFeature)) {
            DisplayableFeature displayableCurFeature = (DisplayableFeature) curFeature;
            // Matches on the class recorded in featureForBalloon and an equal non-null id. A match
            // returns true even when nothing changed.
            if (featureForBalloon.getFeatureClass().equals(curFeature.getClass()) && displayableCurFeature.getId() != null && displayableCurFeature.getId().equals(featureForBalloon.getId())) {
                boolean changed = false;
                if (hasStringChanged(displayableCurFeature.getTitle(), featureForBalloon.getTitle()) || hasStringChanged(displayableCurFeature.getDescription(), featureForBalloon.getDescription())) {
                    balloonOverlayView.setText(displayableCurFeature.getTitle(), displayableCurFeature.getDescription());
                    changed = true;
                }
                // A changed geometry moves the balloon to the new centroid, converted to the map
                // SRS.
                if (!displayableCurFeature.getBufferedGeometry().getGeometry().equals(featureForBalloon.getGeometry())) {
                    net.dorroria.ccps.obj.panel.map.geometry.Point point = displayableCurFeature.getBufferedGeometry().getGeometry().getCentroid();
                    point = (net.dorroria.ccps.obj.panel.map.geometry.Point) Converter.convert(point, mapView.getViewport().getSrs());
                    PointD p = new PointD(point.getX(), point.getY());
                    balloonOverlayView.setPoint(p);
                    changed = true;
                }
                if (changed) {
                    // The snapshot is renewed so later calls compare against the latest values.
                    featureForBalloon = new FeatureValues(displayableCurFeature.getClass(), displayableCurFeature.getId(), displayableCurFeature.getTitle(), displayableCurFeature.getDescription(), displayableCurFeature.getBufferedGeometry().getGeometry());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe comparison: two nulls count as unchanged, and exactly one null counts as changed.
     */
    private boolean hasStringChanged(final CharSequence str1, final CharSequence str2) {
        if (str1 == null && str2 == null) {
            return false;
        } else if (str1 == null || str2 == null) {
            return true;
        }
        return !str1.equals(str2);
    }

    @ScriptCallable
    public void showBalloonForFeature(final DisplayableFeature feature) {
        // Runs on the UI thread. A GeoPackage feature is queued for highlighting, and the centroid
        // is converted to EPSG:4326 because showBalloon takes its fallback point in that SRS.
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (feature instanceof GeoPackageFeature) {
                    GeoPackageFeatureHighlightStyles.addToBeHighlightedFeature((GeoPackageFeature)feature);
                }
                net.dorroria.ccps.obj.panel.map.geometry.Point point = feature.getBufferedGeometry().getGeometry().getCentroid();
                List<DisplayableFeature> displayableFeatures = new ArrayList<>();
                displayableFeatures.add(feature);
                HashMap<String, List<DisplayableFeature>> displayableFeaturesMap = new HashMap<>();
                displayableFeaturesMap.put("", displayableFeatures);
                point = (net.dorroria.ccps.obj.panel.map.geometry.Point)Converter.convert(point, SRS.EPSG4326);
                showBalloon(new PointD(point.getX(), point.getY()), mapView, feature.getTitle(), feature.getDescription(), displayableFeaturesMap);
            }
        });
    }

    /**
     * Clears both the last tap's highlights and the balloon.
     */
    public void resetSelections() {
        unHighlightLastFeatures();
        removeBalloon();
    }

    /**
     * Acts only when both the balloon and the view exist. featureForBalloon is cleared, so
     * updateBalloonPosition stops following, while the balloonOverlayView reference is kept.
     */
    public void removeBalloon() {
        if (balloonOverlayView != null && mapView != null) {
            mapView.removeBalloonOverlayView(balloonOverlayView);
            featureForBalloon = null;
        }
    }

    /**
     * Turns the highlight off for GeoPackage features of the previous tap and redraws only if any
     * changed; the map is then forgotten, so a second call does nothing.
     */
    private void unHighlightLastFeatures() {
        if (lastTappedFeaturesMap != null) {
            boolean redrawFeatures = false;
            for (Map.Entry<String, List<DisplayableFeature>> entry : lastTappedFeaturesMap.entrySet()) {
                for (DisplayableFeature tappedFeature : entry.getValue()) {
                    if (tappedFeature instanceof GeoPackageFeature) {
                        ((GeoPackageFeature) tappedFeature).setUseHighlightStyle(false);
                        redrawFeatures = true;
                    }
                }
            }
            if (redrawFeatures) {
                invalidateMap();
            }
        }
        this.lastTappedFeaturesMap = null;
    }

    /**
     * Replaces any current balloon: the old one is removed and old highlights cleared before the
     * new feature map becomes the last tapped one.
     */
    private void showBalloon(PointD geoPoint, MapView mapView, CharSequence title, CharSequence description, HashMap<String, List<DisplayableFeature>> tappedFeaturesMap) {
        removeBalloon();
        unHighlightLastFeatures();
        this.lastTappedFeaturesMap = tappedFeaturesMap;

        if (tappedFeaturesMap != null && !tappedFeaturesMap.isEmpty()) {
            PointD p = null;
            SRS srs = null;
            boolean alreadyMapProjection = false;
            // A single feature that is a graphics Point gives its own position and SRS. Only in
            // this case is a FeatureValues snapshot taken, so only such balloons follow feature
            // updates.
            if (tappedFeaturesMap.size() == 1 && tappedFeaturesMap.values().iterator().next().size() == 1) {
                DisplayableFeature df = tappedFeaturesMap.values().iterator().next().get(0);
                if (df instanceof net.dorroria.ccps.graphics.Point) {
                    Point point = (Point) df.getBufferedGeometry().getGeometry();
                    p = new PointD(point.getX(), point.getY());
                    srs = point.getSrs();
                    if (mapView.getViewport().getSrs().equals(point.getSrs())) {
                        alreadyMapProjection = true;
                    }
                    this.featureForBalloon = new FeatureValues(df.getClass(), df.getId(), df.getTitle(), df.getDescription(), df.getBufferedGeometry().getGeometry());
                }
            } else {
                // With several features, the position is the centroid of their envelope if every
                // geometry is a graphics Point, and the envelope takes the SRS of the last
                // geometry included. A non-point ends only the inner loop, but onlyPoints stays
                // false.
                boolean onlyPoints = true;
                Envelope envelope = new Envelope(SRS.NONE);
                for (String featureName : tappedFeaturesMap.keySet()) {
                    List<DisplayableFeature> tappedFeatures = tappedFeaturesMap.get(featureName);
                    for (DisplayableFeature displayableFeature : tappedFeatures) {
                        if (!(displayableFeature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.graphics.Point)) {
                            onlyPoints = false;
                            break;
                        }
                        envelope.include(displayableFeature.getBufferedGeometry().getGeometry());
                        envelope.setSrs(displayableFeature.getBufferedGeometry().getGeometry().getSrs());
                    }
                }
                if (onlyPoints) {
                    Point point = envelope.getCentroid();
                    p = new PointD(point.getX(), point.getY());
                    srs = envelope.getSrs();
                }
            }

            // Falls back to the tap point in EPSG:4326. With neither a point nor a tap point, no
            // balloon is shown, though lastTappedFeaturesMap has already been replaced.
            if (p != null || geoPoint != null) {
                if (p == null) {
                    p = geoPoint;
                    srs = SRS.EPSG4326;
                }
                this.balloonOverlayView = mapView.createBalloonOverlayView(new BalloonTapHandler() {

                    @Override
                    public void onBalloonTap(Object tappedObject) {
                        // A single feature opens its own display. Several features are sorted by
                        // title, ignoring case, placed in Global under "SelectedFeatures", and
                        // shown on the "MultipleFeatureDisplay" screen.
                        unHighlightLastFeatures();
                        HashMap<String, List<DisplayableFeature>> tappedFeaturesMap = (HashMap<String, List<DisplayableFeature>>) tappedObject;
                        if (tappedFeaturesMap != null && tappedFeaturesMap.size() > 0) {
                            if (tappedFeaturesMap.size() == 1 && tappedFeaturesMap.values().iterator().next().size() == 1) {
                                DisplayableFeature df = tappedFeaturesMap.values().iterator().next().get(0);
                                df.displayFeature();
                            } else {
                                for (String featureName : tappedFeaturesMap.keySet()) {
                                    // The lists are sorted in place, so the map handed over
                                    // through Global carries the sorted order.
                                    Collections.sort(tappedFeaturesMap.get(featureName), new Comparator<DisplayableFeature>() {
                                        @Override
                                        public int compare(DisplayableFeature lhs, DisplayableFeature rhs) {
                                            return lhs.getTitle().toString().compareToIgnoreCase(rhs.getTitle().toString());
                                        }
                                    });
                                }
                                Global.put("SelectedFeatures", tappedFeaturesMap);
                                Display.popupScreen("MultipleFeatureDisplay");
                            }
                            removeBalloon();
                        }
                    }

                    @Override
                    public void onBalloonClose() {
                        featureForBalloon = null;
                        unHighlightLastFeatures();
                    }
                });
                if (balloonOverlayView != null) {
                    balloonOverlayView.setText(title, description);
                    balloonOverlayView.setData(tappedFeaturesMap);
                    // Converts to the map SRS unless the feature was already in it.
                    if (!alreadyMapProjection) {
                        p = Converter.convert(srs, mapView.getViewport().getSrs(), p);
                    }
                    balloonOverlayView.setPoint(p);
                    balloonOverlayView.setVisible(true);
                    mapView.addBalloonOverlayView(balloonOverlayView);
                }
            }
        }
    }

    /**
     * Snapshot of the balloon's feature taken when it was shown or last updated.
     * checkBalloonPosition compares fresh feature objects against it.
     */
    private class FeatureValues {

        private Class<?> featureClass;
        private String id;
        private CharSequence title;
        private CharSequence description;
        private Geometry geometry;

        FeatureValues(Class<?> featureClass, String id, CharSequence title, CharSequence description, Geometry geometry) {
            this.featureClass = featureClass;
            this.id = id;
            this.title = title;
            this.description = description;
            this.geometry = geometry;
        }

        Class<?> getFeatureClass() {
            return featureClass;
        }

        public String getId() {
            return id;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getDescription() {
            return description;
        }

        public Geometry getGeometry() {
            return geometry;
        }
    }

    /**
     * Static: the panel most recently rendered while displayable. getElevationProviders reads
     * overlays from it, and destroy does not clear it.
     */
    protected static MapPanel displayedMapPanel = null;

    @ScriptCallable
    public static MapPanel getDisplayedMapPanel() {
        return displayedMapPanel;
    }

    public MapView getCurrentMapView(){
        return mapView;
    }

    /*
        @Description:
            This method is used to hide map controls
        @param:
        @Returns:
            nothing
    */
    @ScriptCallable
    public void hideMapControls(){
        // Needs a view; it is dereferenced directly.
        mapView.hideMapControls();
    }

    /*
        @Description:
           This method is used to unload
        @param:
        @Returns:
            nothing
    */
    @ScriptCallable
    public void unload(){
        // Only clears the flag, so the load action runs again the next time render creates a view.
        alreadyBeenLoaded = false;
    }

    @Override
    public synchronized Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // A panel that should not be displayed creates nothing and returns null.
        if(shouldDisplay()){
            displayedMapPanel = this;
            if(mapView == null){
                // The load action runs before the view is created, once per loaded cycle.
                if(!alreadyBeenLoaded){
                    handleOnLoadAction(renderState);
                    alreadyBeenLoaded = true;
                }
                mapView = createMapView(styles, parentView);
                mapView.setEnabledControls(mapControlsEnabled);

                gestureListener = new MyOnGestureListener();
                mapView.addAdditionalGestureDetector(GestureDetectorFactory.createGestureDetector(gestureListener));

                // A basemap never chosen gives OpenStreetMap in EPSG:3857. Otherwise the SRS comes
                // from setSrs, else from the chosen basemap's first supported SRS, else EPSG:3857
                // for an explicit null basemap.
                if (this.setBasemap == null && !nullBasemap) {
                    mapView.getViewport().setSrs(SRS.EPSG3857);
                    mapView.setBasemap(StaticBasemaps.getOpenStreetMap());
                } else {
                    if (this.setSrs != null) {
                        mapView.getViewport().setSrs(this.setSrs);
                    } else if (this.setBasemap != null) {
                        mapView.getViewport().setSrs(this.setBasemap.getSupportedSrsList().get(0));
                    } else {
                        mapView.getViewport().setSrs(SRS.EPSG3857);
                    }
                    mapView.setBasemap(this.setBasemap);
                }

                if (scaleListener != null) {
                    mapView.getViewport().setScaleListener(scaleListener);
                }

                mapView.setMapRegionChangedFunction(this.mapRegionChangedFunction);

                // A NEW render resets the flag so the load action runs again on the next view
                // creation.
                if(renderState.equals(RenderState.NEW)) {
                    alreadyBeenLoaded = false;
                }

                // Restores the place saved by destroy; both the viewport and the controller are
                // centered.
                if(prevCenter != null && prevScale != null){
                    mapView.getViewport().setScale(prevScale);
                    mapView.getViewport().setCenter(prevCenter);
                    mapView.getMapController().setCenter(prevCenter);
                }

                if(geomToZoomTo != null){
                    try {
                        // Points get buffered zoom. Errors are logged so the render finishes, and
                        // the pending geometry is cleared either way.
                        zoomToGeometry(geomToZoomTo, false, false, geomToZoomTo instanceof Point);
                    } catch (Throwable e) {
                        LOG.error(MapPanel.class, e.getMessage(), e);
                    }
                    geomToZoomTo = null;
                }
                // Fills the new view's overlay set, which starts empty.
                refreshOverlays();
                mapView.setRendered();
            }

            // Later renders return the existing view unchanged.
            return mapView.getView();
        }
        return null;
    }

    protected abstract MapView createMapView(StylesWrapper styles, Object parentView);

    /*
        @Description:
            This method is used to set spatial reference system
        @param:
            spatial reference system
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setSrs(SRS srs) {
        // Stored for views created later by render, applied at once to an existing viewport, and
        // followed by a refresh.
        this.setSrs = srs;
        if (mapView != null && mapView.getViewport() != null) {
            mapView.getViewport().setSrs(srs);
        }
        refreshOverlays();
    }

    @ScriptCallable
    public List<SRS> getSupportedSrsList() {
        // EPSG:4326 and EPSG:3857 always come first. The LinkedHashSet keeps first-seen order and
        // drops repeats from overlays and the basemap. A view is required.
        LinkedHashSet<SRS> applicable = new LinkedHashSet<>();
        applicable.add(SRS.EPSG4326);
        applicable.add(SRS.EPSG3857);
        LinkedHashSet<Overlay> curMapOverlays = mapView.getOverlays();
        for (Overlay overlay : curMapOverlays) {
            Collection<SRS> overlaySrss = overlay.getSupportedSrsList();
            if (overlaySrss != null) {
                applicable.addAll(overlaySrss);
            }
        }

        if (mapView.getBasemap() != null && mapView.getBasemap().getSupportedSrsList() != null) {
            applicable.addAll(mapView.getBasemap().getSupportedSrsList());
        }

        return new ArrayList<>(applicable);
    }

    /*
        @Description:
            This method is used to refresh the map
        @param:
        @Returns:
            nothing
    */
    @ScriptCallable
    public void refreshMapScales(){
        // Setting the same SRS again makes the viewport recompute its scales; the scale is then
        // raised to at least the first preferred scale, and overlays are refreshed.
        MapViewport viewport = mapView.getViewport();
        // cause the scale to refresh..
        viewport.setSrs(viewport.getSrs());
        if (viewport.getScale() < viewport.getPreferredMapScales()[0]) {
            viewport.setScale(viewport.getPreferredMapScales()[0]);
        }
        refreshOverlays();
    }

    /*
        @Description:
            This method is used to destroy the map
        @param:
        @Returns:
            nothing
    */
    @Override
    public void destroy() {
        // Saves center and scale before the view is destroyed, for the next render to restore.
        if(mapView != null){
            mapView.destroyControls();
            prevCenter = mapView.getViewport().getCenter();
            prevScale = mapView.getViewport().getScale();
            mapView.destroy();
        }
        mapView = null;
    }

    protected void addLayoutListener(LayoutListener listener){
        if(mapView != null){
            mapView.addLayoutListener(listener);
        }
    }

    /*
        @Description:
            This method is used to reproject geometry to latitude and longitude
        @param:
            certain geometry
        @Returns:
            reprojected geometry
    */
    @ScriptCallable
    public Geometry reprojectGeomToLatLon(Geometry geometry) {
        return geometry == null ? null : Converter.convert(geometry, SRS.EPSG4326);
    }

    @ScriptCallable
    public Geometry reprojectGeomToMapSrs(Geometry geometry) {
        // A map in EPSG:4326 converts to EPSG:32663 instead of to its own SRS; any other SRS is
        // used as is. A view is required.
        if (mapView.getViewport().getSrs().equals(SRS.EPSG4326)) {
            return Converter.convert(geometry, SRS.EPSG32663);
        } else {
            return Converter.convert(geometry, mapView.getViewport().getSrs());
        }
    }

    /*
        @Description:
            This method is used to check if map should zoom to world extends
        @param:
        @Returns:
            boolean result
    */
    public boolean isShowZoomToWorldExtends(){
        // Always true for this class.
        return true;
    }

    @ScriptCallable
    public void setAdvancedMode(){
        // Only with a view: each group's overlays are added again under the group's name through
        // addOverlays, then the shared mode becomes ADVANCED and the view is rebuilt.
        if (mapView != null) {
            Lock overlayWriteLock = mapView.getOverlayWriteLock();
            try {
                overlayWriteLock.lock();
                try {
                    getGroupOverlayReadLock().lock();
                    Set<String> keys = mapGroupOverlaysMap.keySet();
                    for(String key : keys) {
                        List<GroupOverlay> mapOverlays = mapGroupOverlaysMap.get(key);
                        if(mapOverlays != null) {
                            for(GroupOverlay groupOverlay : mapOverlays ){
                                addOverlays(groupOverlay.getOverlays(), key);
                            }
                        }
                    }
                } finally {
                    getGroupOverlayReadLock().unlock();
                }
            } finally {
                overlayWriteLock.unlock();
            }
            overlayManagerMode = OverlayManagerMode.ADVANCED;
            refreshOverlays();
        }
    }

    @ScriptCallable
    public void setBasicMode(){
        if(mapView != null) {
            Lock overlayWriteLock = mapView.getOverlayWriteLock();
            try {
                overlayWriteLock.lock();
                // Manageable overlays belong to group overlays, so remove them from the
                // per-layer overlays when switching back to the basic view.
                Set<String> keys = mapOverlaysMap.keySet();
                for (String key : keys) {
                    List<Overlay> overlays = mapOverlaysMap.get(key);
                    if (overlays != null) {
                        // A copy is iterated so that removing from the original list does not
                        // break the iteration.
                        List<Overlay> copyOfOverlays = new ArrayList<>();
                        copyOfOverlays.addAll(overlays);
                        for (Overlay overlay : copyOfOverlays) {
                            if (overlay instanceof ManageableOverlay) {
                                overlays.remove(overlay);
                            }
                        }
                    }
                }
            } finally {
                overlayWriteLock.unlock();
            }
        }
        // The mode changes and a refresh runs even without a view.
        overlayManagerMode = OverlayManagerMode.BASIC;
        refreshOverlays();
    }

    @ScriptCallable
    public boolean isOverlayManagerInAdvancedMode(){
        return overlayManagerMode.equals(OverlayManagerMode.ADVANCED);
    }

    @ScriptCallable
    public boolean isOverlayManagerInBasicMode(){
        return overlayManagerMode.equals(OverlayManagerMode.BASIC);
    }

    /**
     * Remembered so render applies it to views created later.
     */
    private boolean mapControlsEnabled = true;

    @ScriptCallable
    public void setMapZoomControlsEnabled(boolean enabled) {
        // Changes apply only when the view has a control view; the flag is stored either way.
        if(mapView!=null && mapView.getControlView()!=null) {
            mapView.getControlView().setShowZoomControls(enabled);
            mapView.setEnabledControls(enabled);
            if(!enabled) {
                mapView.hideMapControls();
            }
        }
        mapControlsEnabled = enabled;
    }

    public boolean isDisableFeatureIdentifiability() {
        return disableFeatureIdentifiability;
    }

    @ScriptCallable
    public void setDisableFeatureIdentifiability(boolean disableFeatureIdentifiability) {
        this.disableFeatureIdentifiability = disableFeatureIdentifiability;
    }

    @ScriptCallable
    public void setBackgroundColor(final String color) {
        if (mapView != null) {
            mapView.setBackgroundColor(color);
        }

        // Also updates the 3D scene's void color while the Context is initialized.
        if (Context.getInstance().isInitialized() && color != null) {
            Context.getInstance().updateVoidColor(getBackgroundColor(color));
        }
    }

    protected Vector3d getBackgroundColor(String colorString) {
        int colorInt = Color.parseColor(colorString);
        int r = Color.red(colorInt);
        int g = Color.green(colorInt);
        int b = Color.blue(colorInt);

        // Each channel is scaled from 0..255 to 0..1, so components 255, 128 and 0 give (1.0,
        // about 0.502, 0.0).
        colorScratch.set(Integer.valueOf(r).doubleValue() / 255.0, Integer.valueOf(g).doubleValue() / 255.0, Integer.valueOf(b).doubleValue() / 255.0);
        return colorScratch;
    }

    public String getBackgroundColor() {
        return mapView == null ? null : mapView.getBackgroundColor();
    }

    /**
     * Exposed so other code can hold the lock while it reads the map returned by getGroupOverlays.
     */
    public Lock getGroupOverlayReadLock() {
        return groupOverlayReadLock;
    }

    public Lock getGroupOverlayWriteLock() {
        return groupOverlayWriteLock;
    }

    @ScriptCallable
    public void setGeometryToZoomTo(Geometry toZoomTo){
        this.geomToZoomTo = toZoomTo;
    }

    protected Geometry getGeometryToZoomTo() {
        return geomToZoomTo;
    }

    private GeoPackageFeature camerFeature;

    @ScriptCallable
    public void setCameraFeature(GeoPackageFeature feature) {
        this.camerFeature = feature;
    }

    protected GeoPackageFeature getCameraFeature() {
        return camerFeature;
    }

    /**
     * Returns the live map, not a copy, so callers should hold the group overlay locks while using
     * it.
     */
    public LinkedHashMap<String, List<GroupOverlay>> getGroupOverlays() {
        return mapGroupOverlaysMap;
    }

    /*
        @Description:
            This method is used to set the status of isCCTVCameraMode
        @param:
            isCCTVCameraMode
        @Returns:
            nothing
    */
    @ScriptCallable
    public void setCCTVCameraModeStatus(boolean isCCTVCameraMode){
        this.isCCTVCameraMode = isCCTVCameraMode;
    }

    /*
        @Description:
            This method is used to get status of isCCTVCameraMode
        @param:
        @Returns:
            boolean isCCTVCameraMode
    */
    @ScriptCallable
    public boolean getCCTVCameraModeStatus(){
        return isCCTVCameraMode;
    }

    /**
     * Created in render each time a view is built.
     */
    protected MyOnGestureListener gestureListener;

    /**
     * Callback with the view's new left, top, right and bottom edges, registered on the view
     * through addLayoutListener.
     */
    public interface LayoutListener {
        void layoutChanged(int left, int top, int right, int bottom);
    }

    /**
     * Balloon view created by showBalloon; the reference is kept after removeBalloon.
     */
    protected BalloonOverlayView balloonOverlayView;
    /**
     * Snapshot of the balloon's feature; null when the balloon follows no feature.
     */
    private FeatureValues featureForBalloon;
    /**
     * Features of the last tap, kept so their highlights can be turned off later.
     */
    private HashMap<String, List<DisplayableFeature>> lastTappedFeaturesMap;
}
