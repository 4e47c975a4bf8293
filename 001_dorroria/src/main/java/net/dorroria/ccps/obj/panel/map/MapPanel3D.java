/*
 * An abstract map panel that draws its overlays on a 3D globe held by the shared Context
 * singleton. getAdapter creates the globe adapter lazily; its onCreate callback adds the basemap
 * and overlay layers, registers the tap and mouse listener, zooms to any pending area, then opens
 * any pending camera feature. Script-callable methods zoom the camera, toggle a first-person view,
 * enter and leave a fixed CCTV camera view, and run a two-tap route mode. Taps feed balloons,
 * route points or ground picks, and last2DGeometry caches the last zoom target for
 * getViewportGeometry until the viewport is marked changed.
 */
package net.dorroria.ccps.obj.panel.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.gdx.layers.Displayable3DFeature;
import net.dorroria.ccps.geopackage.gdx.layers.LineDisplayableFeature;
import net.dorroria.ccps.geopackage.gdx.layers.LineOfSightDisplayableFeature;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageElevationImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.wps.navigation.NavigationWPSClient;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.map3d.GlobeApplicationAdapter;
import net.dorroria.map3d.GlobeApplicationAdapterListener;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.LineLayer;
import net.dorroria.map3d.context.layers.LineOfSightLayer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.GeodeticRegion;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.input.InputListener;
import net.dorroria.map3d.models.Line;
import net.dorroria.map3d.models.LineOfSight;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

/**
 * Subclasses must supply addBalloonOverlay and removeBalloonOverlay; selectFeatures and
 * createMotionEvent are hooks that do nothing or return null here.
 */
public abstract class MapPanel3D extends MapPanel {

    /**
     * Only stored and returned for scripts through its getter and setter; nothing else in this
     * class reads it.
     */
    private Geometry zoomGeometry;
    /**
     * Set by zoomToGeometry and switchToCameraView; getViewportGeometry returns it while the
     * viewport is flagged unchanged, or when the scene has no 2D view rectangle.
     */
    private Geometry last2DGeometry;
    private GlobeApplicationAdapter adapter;
    /**
     * One instance reused on every ground tap, so each tap overwrites it in place.
     */
    private Geodetic2d pickScratch = new Geodetic2d(0, 0);
    /**
     * Copies of the camera made when first-person mode is entered and disposed when it is left, so
     * they hold valid values only while firstPersonMode is true.
     */
    private Vector3d lastCameraPosition, lastCameraTarget, lastCameraUp;
    private boolean firstPersonMode = false;
    /**
     * While true, mouseMoved drags the line-of-sight end point to whatever lies under the cursor.
     */
    private boolean findingEndPoint = false;
    /**
     * While true, taps on features collect route end points instead of opening balloons.
     */
    private boolean isNavigationMode = false;
    /**
     * Must be set through setNavPoints before route mode; while it is null, taps in route mode do
     * nothing.
     */
    private List<Displayable3DFeature> navigationPoints = null;
    /**
     * Read only when onlineStatus is true, because the && in the tap handler stops evaluating at a
     * false onlineStatus.
     */
    private List<String> navServiceUuid = null;

    private boolean onlineStatus = false;


    /**
     * mouseMoved passes index + 1 to LineOfSightLayer.update; nothing here changes it from 0, so
     * that argument is 1.
     */
    private int index = 0;

    private List<String> navServices;

    @Override
    public Object getView() {
        return null;
    }

    @Override
    protected void reloadWidget() {
        super.reloadWidget();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public Geometry getZoomGeometry() {
        return zoomGeometry;
    }

    @ScriptCallable
    public void setZoomGeometry(Geometry zoomGeometry) {
        this.zoomGeometry = zoomGeometry;
    }

    @Override
    @ScriptCallable
    public void zoomToGeometry(Geometry geom) {
        // Script entry point; always lets the zoom modify the viewport.
        zoomToGeometry(geom, true);
    }

    @Override
    @ScriptCallable
    public void zoomToGeometry(Geometry geom, boolean modifiesViewport) {

        // A null geometry, or an active CCTV camera view, leaves the camera untouched.
        if (geom == null)
            return;

        if(getCCTVCameraModeStatus())
            return;

        // Reprojected to EPSG:4326 first, so the envelope's X values are longitudes and Y values
        // latitudes, matching the west/south/east/north order used in getViewportGeometry.
        Envelope bbox = Converter.convert(geom, SRS.EPSG4326).getEnvelope();
        // A point gives an envelope of zero size, so the region built below gets a different final
        // argument for points (100) than for other shapes (1).
        boolean isPoint = geom instanceof Point;
        // degrees to radians
        GeodeticRegion region = new GeodeticRegion(
                0.01745329238474369 * bbox.getMinX(),
                0.01745329238474369 * bbox.getMinY(),
                0.01745329238474369 * bbox.getMaxX(),
                0.01745329238474369 * bbox.getMaxY(),
                0, isPoint ? 100 : 1);

        // Clearing the changed flag before zooming makes getViewportGeometry return last2DGeometry
        // until something marks the viewport changed again; skipped when no scene controller
        // exists yet.
        if(Context.getInstance().getSceneController() != null)
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(false);


        Context.getInstance().getMapController().zoomToBoundingVolume(region, modifiesViewport, true);

        last2DGeometry = geom;


    }


    @ScriptCallable
    public boolean hasIndoorGML(){
        if (displayedMapPanel != null && displayedMapPanel.getGroupOverlays() != null){
            for (List<GroupOverlay> group : displayedMapPanel.getGroupOverlays().values()){
                for (GroupOverlay groupOverlay : group){
                    if (groupOverlay instanceof GeoPackageGroup){
                        GeoPackageGroup gpkgGroup = (GeoPackageGroup) groupOverlay;

                        if (gpkgGroup.hasIndoorGML()){
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public List<GeoPackage3DTileOverlay> getIndoorGMLSources(){
        List<GeoPackage3DTileOverlay> sources = new ArrayList<GeoPackage3DTileOverlay>();

        if (displayedMapPanel != null && displayedMapPanel.getGroupOverlays() != null){
            for (List<GroupOverlay> group : displayedMapPanel.getGroupOverlays().values()){
                for (GroupOverlay groupOverlay : group){
                    if (groupOverlay instanceof GeoPackageGroup){
                        GeoPackageGroup gpkgGroup = (GeoPackageGroup) groupOverlay;

                        if (gpkgGroup.hasIndoorGML()){
                            sources.addAll(gpkgGroup.getIndoorGMLSources());
                        }
                    }
                }
            }
        }

        return sources;
    }


    @ScriptCallable
    public void firstPersonViewSwitch(){
        if(getCCTVCameraModeStatus())
            return;

        SceneState sceneState = Context.getInstance().getSceneController().getSceneState();
        Camera camera = sceneState.getCamera();
        // Leaving first-person mode: restore the saved eye, target and up, flip the flag and tell
        // the camera controller.
        if(firstPersonMode){
            camera.getEye().set(lastCameraPosition);
            camera.getTarget().set(lastCameraTarget);
            camera.getUp().set(lastCameraUp);
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            camera.updatePerspectiveNearAndFar();
            this.firstPersonMode = !this.firstPersonMode;
            Context.getInstance().getInputController().getCameraController().setFirstPersonMode(firstPersonMode);
            // The saved copies are released once restored; the next entry allocates new ones.
            lastCameraPosition.dispose();
            lastCameraTarget.dispose();
            lastCameraUp.dispose();
        }else {
            Ellipsoid globe = Context.getInstance().getGlobe();
            lastCameraPosition = new Vector3d(camera.getEye());
            lastCameraTarget = new Vector3d(camera.getTarget());
            lastCameraUp = new Vector3d(camera.getUp());
            // Select a pick from the center of the screen
            double x = camera.getViewport().getWidth()/2;
            double y = camera.getViewport().getHeight()/2;
            Vector3d personLocation = camera.getPointOnEllipsoid(x, y, globe);
            if (personLocation == null) {
                return; // no intersection w/ globe
            }
            Geodetic3d personLocationGeo3d = globe.toGeodetic3d(personLocation);

            SRS srs = new SRS("EPSG:4326");

            // The lookup point uses longitude as X and latitude as Y in degrees, the order
            // EPSG:4326 points use elsewhere in this class.
            long elevation = GeoPackageManager.getInstance().getElevation(new Point(srs, personLocationGeo3d.getLongitudeDeg(), personLocationGeo3d.getLatitudeDeg()));

            // Latitude comes first and in radians here; the height adds terrain elevation plus 5,
            // e.g. ellipsoid height 0 and elevation 120 give an eye height of 125.
            Geodetic3d eyeLocationGeo3d = new Geodetic3d(personLocationGeo3d.getLatitude(),
                    personLocationGeo3d.getLongitude(),
                    personLocationGeo3d.getHeight() + elevation + 5); // + 5 meters

            Vector3d eyeLocation = globe.toVector3d(eyeLocationGeo3d);
            camera.getEye().set(eyeLocation);
            // direction from the eye toward the globe center
            Vector3d direction = Vector3d.getPooledInstance()
                    .set(0, 0, 0).sub(camera.getEye()).nor();

            // Treats the up vector as a point and takes the unit vector from the eye to it, used
            // only to build a perpendicular axis below.
            Vector3d angleVec = Vector3d.getPooledInstance().set(camera.getUp()).sub(camera.getEye()).nor();
            // some direction at ninety degrees to the origin/eye direction
            Vector3d right = Vector3d.getPooledInstance().set(direction).crs(angleVec).nor();
            // rotate 7*PI/16 radians about 'right'

            direction.rotateRad(right, Math.PI * 7 / 16).nor();

            // get ray w/ origin at eye and direction of rotated vector
            Ray3d perspectiveRay = new Ray3d(camera.getEye(), direction);

            // target is the point along the ray at the eye's distance from the origin
            camera.getTarget().set(perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn());

            // cross product of right & rotated direction gives us camera's new up
            camera.getUp().set(Vector3d.getPooledInstance().set(right).crs(direction).nor());

            // The eye has moved close to the ground, so the near and far planes are recomputed for
            // the new distance.
            camera.updatePerspectiveNearAndFar();

            this.firstPersonMode = !this.firstPersonMode;
            Context.getInstance().getInputController().getCameraController().setFirstPersonMode(firstPersonMode);

            // Pooled vectors go back to the pool after their values have been set on the camera.
            personLocation.dispose();
            eyeLocation.dispose();
            direction.dispose();
            angleVec.dispose();
            right.dispose();
            perspectiveRay.dispose();
            // Marks the viewport changed so getViewportGeometry computes a fresh envelope instead
            // of returning last2DGeometry.
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
        }
    }

    @ScriptCallable
    public void switchToCameraView(GeoPackageFeature feature){

        Geometry geom = feature.getGeometry();
        last2DGeometry = geom;
        setCCTVCameraModeStatus(true);
        if (feature.getGeoPackageFeatureLayer() == null)
            return;
        // Loads the feature's attribute data so the CCTV fields below can be read.
        GeoPackageManager.getInstance().loadGeoPackageFeatureDetails(feature.getGeoPackageFeatureLayer(), feature);
        String angleField = feature.getData("CCTV_ANGLE");
        String fieldOfViewField = feature.getData("CCTV_FIELD_OF_VIEW");
        geom = ProjectionManager.doReproject(geom, SRS.EPSG4326.toString());
        // Every non-digit character is stripped before parsing, e.g. "60°" becomes 60; the angle
        // must already be a plain number, and a missing or non-numeric field makes parsing throw.
        double fieldOfView = Double.parseDouble(fieldOfViewField.replaceAll("[^0-9]", ""));
        double angle = Double.parseDouble(angleField);

        // Only point geometries set a camera view; other shapes keep CCTV mode on without moving
        // the camera.
        if (geom instanceof Point){
            // Latitude then longitude in radians, with the camera placed 80 above the point's Z
            // value.
            Geodetic3d _geom = new Geodetic3d(Math.toRadians(((Point) geom).getY()), Math.toRadians(((Point) geom).getX()), ((Point) geom).getZ() + 80);
            Context.getInstance().setCCTVCameraView(_geom, fieldOfView, angle, true);
        }

        // The exit button is shown only when a script has registered it under that global name.
        if (Global.get("ExitCCTVCameraViewButton") != null) {
            Button button = (Button) Global.get("ExitCCTVCameraViewButton");
            button.setVisible(true);
        }


    }

    @ScriptCallable
    public void exitCameraView(){
        // Does nothing unless CCTV mode is on; passing null with false clears the view in the
        // Context.
        if(getCCTVCameraModeStatus()){
            setCCTVCameraModeStatus(false);
            Context.getInstance().setCCTVCameraView(null, 0, 0, false);
        }
    }


    @ScriptCallable
    public Geometry getViewportGeometry() {
        if (Context.getInstance().getSceneController() != null
                && !Context.getInstance().getSceneController().getSceneState().isViewportChanged() && last2DGeometry != null)
            return last2DGeometry;

        if(Context.getInstance().getSceneController() != null){
            Rectangle viewport2D = Context.getInstance().getSceneController().getSceneState().getView2D();
            if (viewport2D == null) {
                return last2DGeometry;
            }

            return new Envelope(SRS.EPSG4326, viewport2D.west, viewport2D.south, viewport2D.east, viewport2D.north);
        }

        return null;
    }

    @Override
    public synchronized Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {

        if (shouldDisplay()) {
            handleOnLoadAction(renderState);
        }

        if (!shouldDisplay() && displayedMapPanel != null) {
            LinkedHashMap<String, List<GroupOverlay>> groupOverlaysMap = displayedMapPanel.getGroupOverlays();
            try {
                displayedMapPanel.getGroupOverlayWriteLock().lock();
                List<GroupOverlay> groupOverlays = groupOverlaysMap.get("Overlays");
                if (groupOverlays != null) {
                    for (GroupOverlay groupOverlay : groupOverlays) {
                        if (groupOverlay.supports3D()) {
                            groupOverlay.setMultiThreaded(false);
                        }
                    }
                }
            } finally {

                // Unlocking in finally frees the lock even if an overlay call throws.
                displayedMapPanel.getGroupOverlayWriteLock().unlock();
            }
        }

        return null;
    }

    /**
     * Called from the adapter's onCreate. The basemap goes in first, then each 3D-capable
     * overlay's layers, and finally the line-of-sight layer, added in the finally block even when
     * the overlay loop fails.
     */
    public void addMapLayers() {
        if (displayedMapPanel != null) {

            // Collect the elevation providers
            Set<GeoPackageElevationImageTileProvider> elevationProviders = getElevationProviders();

            // Adding the baseMap First
            addBaseMap(elevationProviders);


            LinkedHashMap<String, List<GroupOverlay>> groupOverlaysMap = displayedMapPanel.getGroupOverlays();
            try {
                displayedMapPanel.getGroupOverlayReadLock().lock();
                List<GroupOverlay> groupOverlays = groupOverlaysMap.get("Overlays");
                for (GroupOverlay groupOverlay : groupOverlays) {
                    if (groupOverlay.supports3D()) {
                        List<Layer> mapLayers = groupOverlay.get3DMapLayers();
                        if (mapLayers != null) {

                            // With any elevation source present, tiled overlay layers get an
                            // elevation tessellator; the last argument is the negation of the
                            // layer's drape-over-terrain flag, while the basemap always gets true.
                            if (!elevationProviders.isEmpty()) {
                                for (Layer mapLayer : mapLayers) {
                                    if (mapLayer instanceof TiledMapLayer) {
                                        TiledMapLayer tiledLayer = (TiledMapLayer) mapLayer;
                                        tiledLayer.setTileTessellator(new GeoPackageElevationTessellator(tiledLayer, elevationProviders, !tiledLayer.isDrapeOverTerrain()));
                                    }

                                }
                            }

                            Context.getInstance().addDynamicMapLayers(mapLayers);
                        }
                    }
                }

            } finally {
                Context.getInstance().addDynamicMapLayer(LineOfSightLayer.getInstance());
                displayedMapPanel.getGroupOverlayReadLock().unlock();

            }


        }
    }

    /**
     * Tiled basemap layers are flagged as basemap and given the elevation tessellator; the
     * hasMapLayer check keeps repeat calls from adding the same layer twice. With no basemap, the
     * empty-space colour comes from the panel's background colour, else from the Context's.
     */
    protected void addBaseMap(Set<GeoPackageElevationImageTileProvider> elevationProviders) {
        if (displayedMapPanel.getBasemap() != null) {

            if (displayedMapPanel.getBasemap().supports3D()) {
                List<Layer> mapLayers = displayedMapPanel.getBasemap().get3DMapLayers(null, null, true);
                if (mapLayers != null) {
                    for (Layer mapLayer : mapLayers) {
                        if (mapLayer instanceof TiledMapLayer) {
                            mapLayer.setIsBasemap(true);
                            TiledMapLayer baseMap = (TiledMapLayer) mapLayer;
                            if (elevationProviders != null && !elevationProviders.isEmpty()) {
                                baseMap.setTileTessellator(new GeoPackageElevationTessellator(baseMap, elevationProviders, true));


                            }
                        }
                        if (!Context.getInstance().hasMapLayer(mapLayer))
                            Context.getInstance().addBasemapLayer(mapLayer);

                    }
                }

            }
        } else if (displayedMapPanel.getBackgroundColor() != null) {
            Context.getInstance().updateVoidColor(getBackgroundColor(displayedMapPanel.getBackgroundColor()));
        } else if (Context.getInstance().getBackgroundColor() != null) {
            Context.getInstance().updateVoidColor(getBackgroundColor(Context.getInstance().getBackgroundColor()));
        }

    }

    /**
     * Created once and reused. onCreate order matters: layers exist before the listener can pick
     * them, and zoomToAoi runs before switchToFeature because CCTV mode makes zoomToGeometry
     * return early.
     */
    public GlobeApplicationAdapter getAdapter() {

        if (adapter == null) {
            adapter = new GlobeApplicationAdapter(new GlobeApplicationAdapterListener() {
                @Override
                public void onCreate() {
                    addMapLayers();
                    addListener();
                    zoomToAoi();
                    switchToFeature();
                }
            });
        }
        return adapter;
    }

    protected void zoomToAoi() {
        // One-shot: the pending geometry is cleared after the zoom, which is passed false for
        // modifiesViewport.
        if (getGeometryToZoomTo() != null) {

            zoomToGeometry(getGeometryToZoomTo(), false);
            setGeometryToZoomTo(null);

        }
    }

    @ScriptCallable
    public void switchToFeature() {
        // One-shot like zoomToAoi: the pending camera feature is cleared once switched to.
        if (getCameraFeature() != null) {
            switchToCameraView(getCameraFeature());
            setCameraFeature(null);
        }
    }



    protected void addListener() {
        // Each call registers another listener on the shared input controller; onCreate calls it
        // once per adapter.
        Context.getInstance().getInputController().addInputListener(new InputListener() {
            @Override
            public boolean touchUp(int screenX, int screenY, int button) {
                return false;
            }

            @Override
            public boolean touchDown(int screenX, int screenY, int button) {
                return false;
            }

            @Override
            public boolean tap(int screenX, int screenY, int count, int button) {

                // left button
                if (button == 0) {
                    // Feature taps are handled first; only a tap that hits no feature falls
                    // through to the ground pick below.
                    PickedFeature feature = Context.getInstance().getMapController().pickFeature(screenX, screenY, Context.getInstance().getSceneController().getSceneState());

                    if (feature != null) {
                        final int x = screenX;
                        final int y = screenY;
                        final PickedFeature pickedFeature = feature;
                            if (!isNavigationMode) {
                                // Building the displayable feature runs on the background work
                                // queue; x, y and the picked feature are copied into finals for
                                // the worker.
                                WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
                                    @Override
                                    public void performWork() {
                                        DisplayableFeature displayableFeature;
                                        if (pickedFeature.getFeatureType() instanceof LineOfSight) {
                                            displayableFeature = new LineOfSightDisplayableFeature(pickedFeature);
                                        } else if (pickedFeature.getFeatureType() instanceof Line) {
                                            displayableFeature = new LineDisplayableFeature(pickedFeature);
                                        } else
                                            displayableFeature = new Displayable3DFeature(pickedFeature);

                                        // When the 3D feature is linked to a 2D GeoPackage
                                        // feature, the balloon shows that feature instead.
                                        if (((Displayable3DFeature) displayableFeature).has2DGeoPackageFeature()) {
                                            GeoPackageFeature feature = ((Displayable3DFeature) displayableFeature).getGeoPackageFeature();
                                            if (feature != null) {
                                                displayableFeature = feature;
                                            }
                                        }

                                        addBalloonOverlay(x, y, displayableFeature);

                                    }

                                });

                            } else {
                                // First tap stores the start and shows its balloon; second tap
                                // stores the end and requests the route. A list that already holds
                                // two or more points makes taps do nothing until setNavPoints
                                // replaces it.
                                if(navigationPoints != null) {
                                    final Displayable3DFeature displayableFeature = new Displayable3DFeature(pickedFeature);
                                    if (navigationPoints.size() < 1) {
                                        navigationPoints.add(displayableFeature);
                                        addBalloonOverlay(x, y, displayableFeature);
                                    } else if (navigationPoints.size() == 1) { // now we have the two points to build navigation lines

                                        removeBalloonOverlay();

                                        navigationPoints.add(displayableFeature);

                                        // The online service is used only when online and both
                                        // service lists are non-empty; otherwise routing runs
                                        // locally against the IndoorGML sources.
                                        if (onlineStatus && navServiceUuid.size() != 0 && navServices.size() != 0) {
                                            NavigationWPSClient.performNavigationRequest(navigationPoints, navServices, navServiceUuid);
                                        } else {
                                            List<GeoPackage3DTileOverlay> layers3D = getIndoorGMLSources();
                                            NavigationWPSClient.performNavigationRequestLocal(navigationPoints, layers3D);
                                        }

                                        // After the request, route mode ends: navigation layers
                                        // are disabled, the flag cleared and the route button
                                        // reloaded to reflect it.
                                        disableNavigationLayers();

                                        isNavigationMode = false;

                                        Display.getComponent("NavigationRouteButton").reload();
                                    }
                            }

                            }
                        // A tap on a feature is consumed here, so ground selection does not also
                        // run.
                        return true;
                    }

                    SceneState sceneState = Context.getInstance().getSceneController().getSceneState();
                    // Get the globe
                    Ellipsoid globe = Context.getInstance().getGlobe();

                    Vector3d v = sceneState.getCamera().getPointOnEllipsoid(screenX, screenY, globe);
                    if (v != null) {
                        // Writes the tapped ellipsoid point into the shared pickScratch, scales
                        // both angles in place, frees the pooled vector and hands the same
                        // instance to selectFeatures.
                        globe.toGeodetic2d(v, pickScratch);
                        pickScratch.latitude = 57.29577951308232 * pickScratch.latitude;
                        pickScratch.longitude = 57.29577951308232 * pickScratch.longitude;
                        v.dispose();
                        selectFeatures(pickScratch);
                    }

                }

                // Every tap is reported as handled, including non-left buttons and taps that hit
                // neither a feature nor the globe.
                return true;
            }

            @Override
            public boolean longPress(int screenX, int screenY, int button) {
                return false;
            }

            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                if (findingEndPoint) {
                    // pick the point under the cursor and move the line of sight end point there

                    Vector3d point = Context.getInstance().getMapController().pickPoint(screenX, screenY, Context.getInstance().getSceneController().getSceneState());
                    // Nothing under the cursor leaves the end point where it was and reports the
                    // move as unhandled.
                    if (point == null)
                        return false;
                    Geodetic3d geoPoint = Context.getInstance().getGlobe().toGeodetic3d(point);
                    LineOfSightLayer.getInstance().update(index + 1, geoPoint.latitude, geoPoint.longitude, geoPoint.height, false);
                    return true;
                }
                return false;

            }
        });
    }


    protected abstract void addBalloonOverlay(int screenX, int screenY, DisplayableFeature feature);

    @ScriptCallable
    protected abstract void removeBalloonOverlay();

    /**
     * Hook for subclasses; receives the shared pickScratch instance, which the next tap
     * overwrites.
     */
    protected void selectFeatures(Geodetic2d pickScratch) {

    }

    protected MotionEvent createMotionEvent() {
        return null;
    }

    public void setAdapter(GlobeApplicationAdapter adapter) {
        this.adapter = adapter;
    }





    @Override
    @ScriptCallable
    public void unload() {
        // After the parent unload, asks the Context to remove dynamic layers, passing null.
        super.unload();
        Context.getInstance().removeDynamicLayers(null);
    }

    @ScriptCallable
    public void setNavigationMode(boolean isNavigate){
        this.isNavigationMode = isNavigate;
        enableNavigationLayers();
    }

    @ScriptCallable
    public boolean isNavigationMode(){
        return this.isNavigationMode;
    }

    @ScriptCallable
    public void setNavServiceUuid(List<String> uuid){
        this.navServiceUuid = uuid;
    }

    @ScriptCallable
    public void setNavServices(List<String> services){
        this.navServices = services;
    }

    @ScriptCallable
    public void setOnlineStatus(boolean isOnline){
        this.onlineStatus = isOnline;
    }

    @ScriptCallable
    public void setNavPoints(List<Displayable3DFeature> navPoints){
        this.navigationPoints = navPoints;
    }

    @ScriptCallable
    public void removeRoutes(){
        Layer layer = Context.getInstance().getModelsMapLayer(NavigationWPSClient.layerId);
        if (layer != null && layer instanceof LineLayer){
            LineLayer lineLayer = (LineLayer) layer;
            lineLayer.removeLines();
        }
    }

    /**
     * Unlike hasIndoorGML, this expects a displayed map panel to exist and walks every group list,
     * not just "Overlays".
     */
    private void enableNavigationLayers(){
        for (List<GroupOverlay> groupOverlays : getDisplayedMapPanel().getGroupOverlays().values()){
            for (GroupOverlay overlay : groupOverlays){

                if (overlay instanceof GeoPackageGroup){
                    GeoPackageGroup geoPackageGroup = (GeoPackageGroup) overlay;
                    geoPackageGroup.enableNavigationLayers();
                }
            }
        }
    }

    /**
     * Counterpart of enableNavigationLayers, called when a route request completes in the tap
     * handler.
     */
    private void disableNavigationLayers(){
        for (List<GroupOverlay> groupOverlays : getDisplayedMapPanel().getGroupOverlays().values()){
            for (GroupOverlay overlay : groupOverlays){

                if (overlay instanceof GeoPackageGroup){
                    GeoPackageGroup geoPackageGroup = (GeoPackageGroup) overlay;
                    geoPackageGroup.disableNavigationLayers();
                }
            }
        }
    }
}
