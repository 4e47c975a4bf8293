/*
 * Holds the map's shared state in a single instance created when the class loads: the globe
 * ellipsoid, four layer lists (static, dynamic, terrain, model), the scene, input and UI
 * controllers, render listeners, mesh collectors and image tile providers. Layers added as dynamic
 * are sorted as they arrive: tiled layers draped over terrain go to the terrain list, model layers
 * go to the model list, and the rest go to the dynamic list. Removal takes layers out of the lists
 * at once but queues their dispose calls on the foreground work queue; elevation provider changes
 * are queued the same way. Adding a basemap rebuilds the dynamic list so the basemap comes first
 * and the earlier layers follow it.
 */
package net.dorroria.map3d.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Cslt3DTilesMapLayer;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.ModelLayer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.context.layers.VoidGlobeLayer;
import net.dorroria.map3d.controller.MapController;
import net.dorroria.map3d.controller.operations.SwitchToCCTVCameraOperation;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.input.InputController;
import net.dorroria.map3d.renderer.scene.SceneController;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.terrain.MeshCollector;
import net.dorroria.map3d.ui.UIManager;
import net.dorroria.map3d.ui.components.SpriteRenderer;
import net.dorroria.map3d.util.CopyOnWriteArrayList;
import net.dorroria.map3d.util.threads.ThreadInfo;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class Context {
    private boolean isInitialized = false;
    /**
     * Created eagerly; the private constructor means getInstance always returns this one object.
     */
    private static Context instance =new Context();


    /**
     * Compared against the current thread id in isGraphicsThread; until something assigns it, only
     * a thread whose id is 0 counts as the graphics thread.
     */
    public static long GRAPHICS_THREAD_ID=0;

    private Ellipsoid globe;
    /**
     * Filled only through addStaticMapLayer; getVoidLayer searches it for the void globe layer.
     */
    private CopyOnWriteArrayList<Layer> staticMapLayers = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Layer> dynamicMapLayers = new CopyOnWriteArrayList<>();
    /**
     * setTerrainLayers can replace this object, after which a reference obtained earlier from
     * getTerrainLayers no longer sees changes.
     */
    private CopyOnWriteArrayList<Layer> terrainLayers = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Layer> modelLayers = new CopyOnWriteArrayList<>();
    private SceneController sceneController;
    private InputController inputController;
    private MapController mapController = new MapController();
    private UIManager uiManager;
    private SpriteRenderer spriteRenderer;
    /**
     * The getter hands out this list itself, so add and remove calls change what callers iterate.
     */
    private List<RenderListener> renderListeners = new LinkedList<RenderListener>();
    private List<MeshCollector> meshCollectors = new LinkedList<MeshCollector>();
    /**
     * Only reachable through getImageTileProviders; removeDynamicLayers empties it.
     */
    private Map<String, ImageTileProvider> imageTileProviders = new HashMap<String, ImageTileProvider>();
    private String backgroundColor;


    public static Context getInstance(){
        return instance;
    }

    private Context(){
    }


    public Ellipsoid getGlobe() {
        return globe;
    }

    public void setGlobe(Ellipsoid globe) {
        this.globe = globe;
    }

    public CopyOnWriteArrayList<Layer> getDynamicMapLayers() {
        return dynamicMapLayers;
    }

    public CopyOnWriteArrayList<Layer> getStaticMapLayers() {
        return staticMapLayers;
    }

    /**
     * A layer goes to exactly one list: a draped tiled layer to terrain, a ModelLayer to the model
     * list, anything else to the dynamic list.
     */
    public void addDynamicMapLayer(Layer layer) {
        if(layer instanceof TiledMapLayer && ((TiledMapLayer) layer).isDrapeOverTerrain()){
            addTerranMapLayer(layer);
        }
        else if(layer instanceof ModelLayer){
            addModelsMapLayer(layer);
        }
        else {
            dynamicMapLayers.add(layer);
        }
    }

    public void addStaticMapLayer(Layer layer) {
        staticMapLayers.add(layer);
    }


    /**
     * The routing checks run here and again inside addDynamicMapLayer, so a layer reaching the
     * else branch always ends in dynamicMapLayers; the input order is kept.
     */
    public void addDynamicMapLayers(List<Layer> layers) {
        for(Layer layer : layers) {
            if(layer instanceof TiledMapLayer && ((TiledMapLayer) layer).isDrapeOverTerrain()){
                addTerranMapLayer(layer);
            }
            else if(layer instanceof ModelLayer){
                addModelsMapLayer(layer);
            }
            else{
                addDynamicMapLayer(layer);
            }
        }
    }

    private void addTerranMapLayer(Layer layer) {
        terrainLayers.add(layer);
    }

    public void addModelsMapLayer(Layer layer) {
        addModelsMapLayer(layer,false);
    }

    /**
     * Adds new layer for model rendering
     * @param layer
     * @param addFirst if true, new layer will be added first in the rendering queue
     */
    public void addModelsMapLayer(Layer layer,boolean addFirst) {
        // Rebuilds the list so the new layer comes first; for example, [A, B] with C added first
        // becomes [C, A, B]. Without addFirst, C is appended, giving [A, B, C].
        if(addFirst){
            ArrayList<Layer> oldLayers=new ArrayList<Layer>();
            for (Layer modelLayer : modelLayers) {
                oldLayers.add(modelLayer);
            }
            modelLayers.clear();
            modelLayers.add(layer);
            for(Layer modelLayer:oldLayers){
                modelLayers.add(modelLayer);
            }
        }
        else {
            modelLayers.add(layer);
        }
    }

    /**
     * A null argument is ignored, and only the dynamic list is searched, not the terrain or model
     * lists.
     */
    public void removeDynamicMapLayer(Layer layer) {
        if (layer != null) {
            dynamicMapLayers.remove(layer);
        }
    }

   /**
    * Copies the layers into a plain list and passes it to the List overload; a null argument
    * yields an empty list, and that overload then does nothing.
    */
   public void removeDynamicMapLayers(CopyOnWriteArrayList<Layer> layers){
       List<Layer> layersToRemove = new ArrayList<Layer>();
       if (layers != null) {
           for (Iterator<Layer> iter = layers.iterator(); iter.hasNext(); ) {
               Layer l = iter.next();
               layersToRemove.add(l);
           }
       }
       removeDynamicMapLayers(layersToRemove);
   }

    /**
     * Chooses the list to remove from by type. A draped tiled layer has its tiles disposed at once
     * and leaves the terrain list; a Cslt3DTilesMapLayer leaves the model list; any other layer
     * leaves the dynamic list. A null or empty argument does nothing and queues no work.
     */
    public void removeDynamicMapLayers(List<Layer> layers) {
        if(layers != null && !layers.isEmpty()) {
            for (Layer layer : layers) {
                if (layer instanceof TiledMapLayer && ((TiledMapLayer) layer).isDrapeOverTerrain()) {
                    ((TiledMapLayer) layer).disposeTiles();
                    removeTerrainMapLayer(layer);
                } else if (layer instanceof Cslt3DTilesMapLayer)
                    removeModelsMapLayer(layer);
                else {
                    removeDynamicMapLayer(layer);
                }
            }

            // the removed layers are disposed later on the foreground work queue
            WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    for (Layer layer : layers) {
                        layer.dispose();
                    }
                }
            });
        }
    }
    private void removeTerrainMapLayer(Layer layer) {
        if (layer != null) {
            terrainLayers.remove(layer);
        }
    }

    private void removeModelsMapLayer(Layer layer) {
        if (layer != null) {
            modelLayers.remove(layer);
        }
    }


    public void setSceneController(SceneController sceneController) {
        this.sceneController = sceneController;
    }

    public SceneController getSceneController() {
        return sceneController;
    }

    /**
     * Requires setSceneController to have been called first.
     */
    public Viewport getViewport() {
        return sceneController.getSceneState().getViewport();
    }

    public MapController getMapController() {
        return mapController;
    }

    /**
     * Projects the top-left and bottom-right screen corners onto the globe through the camera,
     * converts both points to geodetic coordinates in radians, and returns the visible region in
     * degrees.
     */
    public Rectangle getView2D() {
        Ellipsoid globe = Context.getInstance().getGlobe();
        int width = Context.getInstance().getSceneController().getSceneState().getViewport().getWidth();
        int height = Context.getInstance().getSceneController().getSceneState().getViewport().getHeight();

        Vector3d topLeft3D = Context.getInstance().getSceneController().getSceneState().getCamera().getPointOnEllipsoid(0, 0, globe);
        Vector3d bottomRight3D = Context.getInstance().getSceneController().getSceneState().getCamera().getPointOnEllipsoid(width, height, globe);

        Geodetic2d topLeft2D = new Geodetic2d(0, 0);
        Geodetic2d bottomRight2D = new Geodetic2d(0, 0);

        // Only the top-left point is checked; when it is null, the method returns null.
        if(topLeft3D == null) {
            return null;
        }
        // The factor used below converts radians to degrees, so 0.5 radians becomes about 28.65
        // degrees. The rectangle receives the top-left longitude, the bottom-right latitude, the
        // bottom-right longitude and the top-left latitude, in that order.
        globe.toGeodetic2d(topLeft3D, topLeft2D);
        globe.toGeodetic2d(bottomRight3D, bottomRight2D);

        // radians to degrees
        Rectangle region = new Rectangle(57.2957763671875 * topLeft2D.longitude, 57.2957763671875 * bottomRight2D.latitude, 57.2957763671875 * bottomRight2D.longitude, 57.2957763671875 * topLeft2D.latitude);

        return region;
    }

    public InputController getInputController() {
        return inputController;
    }

    public void setInputController(InputController inputController) {
        this.inputController = inputController;
    }

    public UIManager getUiManager() {
        return uiManager;
    }

    public void setUiManager(UIManager uiManager) {
        this.uiManager = uiManager;
    }

    public SpriteRenderer getSpriteRenderer() {
        return spriteRenderer;
    }

    public void setSpriteRenderer(SpriteRenderer spriteRenderer) {
        this.spriteRenderer = spriteRenderer;
    }

    public List<RenderListener> getRenderListeners() {
        return renderListeners;
    }

    public void addRenderListener(RenderListener rl) {
        this.renderListeners.add(rl);
    }

    public void removeRenderListener(RenderListener rl) {
        this.renderListeners.remove(rl);
    }

    public void addMeshCollector(MeshCollector meshCollector) {
        meshCollectors.add(meshCollector);
    }

    public void removeMeshCollector(MeshCollector meshCollector) {
        meshCollectors.remove(meshCollector);
    }

    public boolean hasMeshCollectors() {
        return !this.meshCollectors.isEmpty();
    }

    /**
     * Hands the same mesh, transform and ids to every registered collector, in the order they were
     * added.
     */
    public void offerMesh(Mesh mesh, Matrix4d transform, String meshId, String parentMeshId) {
        if( !this.meshCollectors.isEmpty() ) {
            for (MeshCollector meshCollector : this.meshCollectors) {
                meshCollector.offerMesh(mesh, transform, meshId, parentMeshId);
            }
        }
    }


    public static boolean isGraphicsThread(){

        // True only when ThreadInfo reports the same id as the one stored in GRAPHICS_THREAD_ID.
        return ThreadInfo.getInstance().getCurrentThreadId()==Context.GRAPHICS_THREAD_ID;
    }

    /**
     * Adds basemap layer. Before that, all already contained dynamic layers are saved and put again on top of the new basemap layer
     * @param basemapLayer
     */
    public void addBasemapLayer(Layer basemapLayer) {
        // For example, dynamic [X, Y] plus basemap B becomes [B, X, Y]. X and Y pass through the
        // routing in addDynamicMapLayers again, so a layer that now drapes over terrain or is a
        // ModelLayer moves to that list. A null basemap changes nothing.
        if(basemapLayer!=null){
            ArrayList<Layer> oldLayers = new ArrayList<Layer>();
            for (Layer dynamicMapLayer : dynamicMapLayers) {
                    oldLayers.add(dynamicMapLayer);
            }
            dynamicMapLayers.clear();// clearing old layers
            dynamicMapLayers.add(basemapLayer);
            addDynamicMapLayers(oldLayers);
        }
    }

    /**
     * Adds basemap layers. Before that, all already contained dynamic layers are saved and put again on top of the new basemap layers
     * @param basemapLayers
     */
    public void addBasemapLayers(List<Layer> basemapLayers) {
        // The basemaps are added in the given order without routing; only the earlier layers are
        // routed again. A null list changes nothing, while an empty list leaves the earlier layers
        // in place after routing them again.
        if(basemapLayers!=null){
            ArrayList<Layer> oldLayers = new ArrayList<Layer>();
            for (Layer dynamicMapLayer : dynamicMapLayers) {
                oldLayers.add(dynamicMapLayer);
            }
            dynamicMapLayers.clear();// clearing old layers
            for (Layer layer : basemapLayers) {
                dynamicMapLayers.add(layer);
            }
            addDynamicMapLayers(oldLayers);;
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * Only the first VoidGlobeLayer in the static list is updated; if there is none, nothing
     * happens.
     */
    public void updateVoidColor(Vector3d color) {
        VoidGlobeLayer voidLayer = getVoidLayer();
        if (voidLayer != null) {
            voidLayer.setColor(color);
        }
    }

    private VoidGlobeLayer getVoidLayer() {
        for (Layer staticLayer : getStaticMapLayers()) {
            if (staticLayer instanceof VoidGlobeLayer) {
                return (VoidGlobeLayer) staticLayer;
            }
        }
        return null;
    }

    /**
     * For example, dynamic [A, B], terrain [C] and keep {A} remove B and C. A null keep set
     * removes no layers but still clears the image tile providers and queues an empty dispose.
     */
    public void removeDynamicLayers(final Set<Layer> layersToKeep) {
        final List<Layer> toRemove = new ArrayList<Layer>();

        for (Layer layer : dynamicMapLayers) {
            if (layersToKeep != null && !layersToKeep.contains(layer)) {
                toRemove.add(layer);
            }
        }
        for (Layer layer : terrainLayers) {
            if (layersToKeep != null && !layersToKeep.contains(layer)) {
                toRemove.add(layer);
            }
        }
        for (Layer layer : modelLayers) {
            if (layersToKeep != null && !layersToKeep.contains(layer)) {
                toRemove.add(layer);
            }
        }

        // Each collected layer is removed from all three lists, because it was gathered from any
        // one of them.
        for (Layer layer : toRemove) {
            dynamicMapLayers.remove(layer);
            terrainLayers.remove(layer);
            modelLayers.remove(layer);
        }

        // Cleared whatever set is kept.
        imageTileProviders.clear();

        // the removed layers are disposed later on the foreground work queue
        WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                for (Layer layer : toRemove) {
                    layer.dispose();
                }
            }
        });
    }

    public CopyOnWriteArrayList<Layer> getTerrainLayers() {
        return terrainLayers;
    }

    public void setTerrainLayers(CopyOnWriteArrayList<Layer> terrainLayers) {
        this.terrainLayers = terrainLayers;
    }

    /**
     * Searches only the dynamic list and compares with equals.
     */
    public boolean hasMapLayer(Layer mapLayer) {
        for( Layer l : getDynamicMapLayers() ) {
            if( l.equals(mapLayer) ) {
                return true;
            }
        }
        return false;
    }


    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Disposes tiles only for tiled layers in the dynamic list; draped layers in the terrain list
     * are left alone.
     */
    public void disposeTiles() {
        for( Layer layer : getDynamicMapLayers()) {
            if( layer instanceof TiledMapLayer ) {
                ((TiledMapLayer)layer).disposeTiles();
            }
        }
    }

    /**
     * Like disposeTiles, it covers only tiled layers in the dynamic list, but calls clearTiles
     * instead.
     */
    public void clearTiles() {
        for( Layer layer : getDynamicMapLayers()) {
            if( layer instanceof TiledMapLayer ) {
                ((TiledMapLayer)layer).clearTiles();
            }
        }
    }

    public void clearDrapedTiles(){
    }

    public CopyOnWriteArrayList<Layer> getModelLayers() {
        return modelLayers;
    }

    public void setModelLayers(CopyOnWriteArrayList<Layer> modelLayers) {
        this.modelLayers = modelLayers;
    }


    /**
     * The dynamic list is read when the queued work runs, not now, and only layers that report
     * elevation support are updated. A null or empty list queues nothing.
     */
    public void updateElevationProviders(final List<ElevationProvider> elevationProviders) {
        if(elevationProviders != null && !elevationProviders.isEmpty()) {
            WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    for (Layer dynamicMapLayer : getDynamicMapLayers()) {
                        if ( dynamicMapLayer.supportsElevation() ) {
                            dynamicMapLayer.updateElevationProviders(elevationProviders);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors updateElevationProviders, calling removeElevationProviders on each dynamic layer
     * that supports elevation.
     */
    public void removeElevationProviders(final List<ElevationProvider> elevationProviders) {
        if(elevationProviders != null && !elevationProviders.isEmpty()) {
            WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    for (Layer dynamicMapLayer : getDynamicMapLayers()) {
                        if ( dynamicMapLayer.supportsElevation() ) {
                            dynamicMapLayer.removeElevationProviders(elevationProviders);
                        }
                    }
                }
            });
        }
    }

    public Map<String, ImageTileProvider> getImageTileProviders() {
        return imageTileProviders;
    }

    public void setCCTVCameraView(Geodetic3d positionGeo, double fieldOfView, double initalAngle, boolean isCCTVCameraMode) {
        // Wraps the camera position, field of view, starting angle and mode flag in an operation
        // that the map controller carries out.
        SwitchToCCTVCameraOperation cctvCameraOperation = new SwitchToCCTVCameraOperation(positionGeo, fieldOfView, initalAngle, isCCTVCameraMode);

        Context.getInstance().getMapController().performOperation(cctvCameraOperation);


    }

    /**
     * Returns the first dynamic layer whose id equals the given one and skips layers with a null
     * id; a null argument therefore finds nothing and returns null.
     */
    public Layer getDynamicLayer(String id) {
        for ( Layer layer : dynamicMapLayers ) {
            if (layer.getId() != null && layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }


    /**
     * Same search as getDynamicLayer, but over the model list.
     */
    public Layer getModelsMapLayer(String id){
        for ( Layer layer : modelLayers ) {
            if (layer.getId() != null && layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }


}
