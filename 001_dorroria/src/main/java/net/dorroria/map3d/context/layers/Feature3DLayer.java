/*
 * Shows features from a source for the current 2D view. A background worker fetches them into
 * features3dTemp, and each frame prepareScene adopts that result as features3d. When the layer
 * identifier resolves to a generic model, one shared glTF is drawn once per visible feature
 * through instance transforms; otherwise each feature supplies its own draw states. A feature's
 * index in features3d doubles as its batch id and pick id.
 */
package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.Feature3D;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.BinaryGLTF;
import net.dorroria.map3d.models.gltf.BinaryGLTFReader;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.models.i3dm.Instanced3DModel;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.EntityWithPickableSprites;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickRenderer;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class Feature3DLayer extends Layer implements PickRenderer, EntityWithPickableModels, EntityWithPickableSprites, ModelLayer {
    private static final Logger LOG = LoggerFactory.getLogger(Feature3DLayer.class);
    private Feature3DAPI api;
    private SceneAttributes sceneAttributes;
    private Rectangle rectView;
    /**
     * One draw-state array per visible feature, packed from index 0 by the per-feature path of
     * prepareScene and resized there to the feature count.
     */
    private DrawState[][] drawStates;
    private DrawState labelState;
    private List<Feature3D> features3d;
    /**
     * Latest result written by the background fetch worker; prepareScene reads it and adopts it as
     * features3d.
     */
    private List<Feature3D> features3dTemp;
    private boolean geopackageGroup = false;
    private long refreshTime = 0;
    private int pickStart = Integer.MIN_VALUE;
    /**
     * Handles of queued fetches, cancelled together when the view changes.
     */
    private Set<Cancellable> cancellableWork = new HashSet<>();
    /**
     * True from queuing a fetch until the worker finishes or cancelWorkers runs; while it is set,
     * fetchFeatures queues nothing new.
     */
    private boolean fetchingFeatures = false;
    /**
     * Set when instance data must be re-uploaded to the shared model; cleared only after an
     * upload.
     */
    private boolean updateGltf = false;
    /**
     * Holds at most one model, because initializeModelMap adds a single entry keyed by layer name.
     */
    private Map<String, Instanced3DModel> modelMap = new HashMap<>();
    private ArrayList<Matrix4d> instanceTransformations = new ArrayList<>();
    private List<Float> instanceBatchIds = new ArrayList<>();
    private long lastRequest = 0;
    /**
     * Remembers a view change that isIdle held back, so the fetch still happens on a later frame.
     */
    private boolean viewChangedAndNotRefreshed = false;

    public Feature3DLayer() {
    }

    /**
     * Loads the shared model for the identifier. drawStates starts with room for 10000 features
     * until prepareScene resizes it.
     */
    public Feature3DLayer(Feature3DAPI api) {
        this.api = api;
        initializeModelMap();
        this.sceneAttributes = new SceneAttributes();
        this.sceneAttributes.setBoundingSpheres(new LinkedList<>());
        this.drawStates = new DrawState[10000][];
        prepareLabelState();
    }

    /**
     * Does not call initializeModelMap, so modelMap stays empty and features take the per-feature
     * draw path until reinitialize loads a model.
     */
    public Feature3DLayer(Feature3DAPI api, Rectangle lastRect) {
        this.api = api;
        this.rectView = lastRect;
        this.sceneAttributes = new SceneAttributes();
        this.sceneAttributes.setBoundingSpheres(new LinkedList<>());
        this.drawStates = new DrawState[10000][];
        Gdx.gl.glEnable(34370); // GL_VERTEX_PROGRAM_POINT_SIZE
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            Gdx.gl.glEnable(34913); // GL_POINT_SPRITE
        }
        prepareLabelState();
    }

    public void initializeModelMap() {
        try {
            // An identifier that matches no GenericModel but has UUID form is treated as a radar
            // layer; any other unmatched identifier loads no model.
            Feature3DAPI.GenericModel genericModel = Feature3DAPI.GenericModel.getGenericModel(api.getLayerIdentifier());
            if (genericModel == null) {
                try {
                    // UUID.fromString throws IllegalArgumentException for a non-UUID string; it is
                    // swallowed, so genericModel stays null.
                    UUID.fromString(api.getLayerIdentifier());
                    genericModel = Feature3DAPI.GenericModel.RADAR;
                } catch (Exception ignore) {
                }
            }
            if (genericModel != null) {
                // Reads the GLB from the internal models folder and parses it little-endian. It
                // then copies the constant's size and scale limits onto the parsed model, with an
                // identity base transform and Y as the up axis.
                FileHandle modelsFile = Gdx.files.internal("models/" + genericModel.getFileName());
                byte[] glbData = modelsFile.readBytes();
                BinaryDataReader reader = BinaryDataReader.create(new NativeBinaryData(glbData), BinaryDataReader.Endian.LITTLE);
                BinaryGLTF gltf = new BinaryGLTFReader(reader).readModel(null, genericModel.name());
                gltf.setMinimumUnitSize(genericModel.getMinimumUnitSize());
                gltf.setBaseTransform(new Matrix4d());
                gltf.setUpAxis(GLTFUpAxis.Y);
                gltf.setMinimumPixelSize(genericModel.getMinimumPixelSize());
                gltf.setMaximumScale(genericModel.getMaximumScale());
                gltf.setScaleHints(genericModel.getMinScaleHint(), genericModel.getMaxScaleHint());
                Instanced3DModel model = new Instanced3DModel();
                model.setBgltf(gltf);
                modelMap.put(genericModel.getLayerName(), model);
            }
        } catch (ModelParsingException e) {
            LOG.warn("Error while loading model for Feature3DLayer.", e);
        }
    }

    private void prepareLabelState() {
        RenderState renderState = new RenderState();
        // Labels are drawn with blending and face culling turned off.
        renderState.getBlendState().setEnabled(false);
        renderState.getCullState().setEnabled(false);
        labelState = new DrawState(renderState);
    }

    @Override
    public void dispose() {
        for (Instanced3DModel model : modelMap.values()) {
            if (model != null) {
                model.dispose();
            }
        }
        features3dTemp = null;
        features3d = null;
        drawStates = new DrawState[10000][];
    }

    @Override
    public BoundingVolume getBoundingVolume() {
        return null;
    }

    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        // Prepares any model not yet prepared. The OR keeps an update already requested by an
        // earlier frame or by the fetch worker.
        updateGltf = prepareModels() || updateGltf;
        Rectangle view2D = sceneState.getView2DBounds();
        boolean viewChanged = viewChanged(view2D);
        // A new view is stored as rectView, and any fetch still running for the old view is
        // cancelled.
        if (viewChanged) {
            viewChangedAndNotRefreshed = true;
            rectView = view2D;
            cancelWorkers();
        }
        // Fetches when a view change is pending and isIdle passes with a 50 ms gap, or when 30000
        // ms have passed since the last fetch finished. Example: with lastRequest 980, a change at
        // 1000 gives a delta of 20, so nothing is fetched and the flag stays set. At 1040 the
        // delta is 60 and the fetch is queued.
        if (((viewChanged || viewChangedAndNotRefreshed) && isIdle(0, 50)) || requiresRefresh(view2D, 30000)) {
            // Zeroing refreshTime stops requiresRefresh from firing again until the worker records
            // a finish time.
            refreshTime = 0;
            viewChangedAndNotRefreshed = false;
            fetchFeatures(view2D, sceneState);
        }
        // features3dTemp is not reset afterwards, so once any fetch has finished this block runs
        // every frame.
        if (features3dTemp != null) {
            boolean featuresAreSame = false;
            if (features3d != null) {
                // List equality compares elements in order with Feature3D.equals. A different list
                // disposes the old features and requests an instance update.
                if (!features3d.equals(features3dTemp)) {
                    updateGltf = true;
                    for (Feature3D feat : features3d) {
                        feat.dispose();
                    }
                } else {
                    featuresAreSame = true;
                }
            }
            // An equal list keeps the existing features3d object and its prepared features.
            if (!featuresAreSame) {
                features3d = features3dTemp;
            }
            if (drawStates == null || drawStates.length != features3d.size()) {
                drawStates = new DrawState[features3d.size()][];
            }

            if (!modelMap.isEmpty()) {
                // Each feature's batch id is its index in features3d, even when the feature is
                // skipped, so pick ids map straight back through getFeatureWithId. Example: with
                // features A, B, C and B culled, instanceBatchIds becomes [0, 2].
                synchronized (modelMap) {
                    for (Instanced3DModel model : modelMap.values()) {
                        instanceTransformations.clear();
                        instanceBatchIds.clear();
                        int batchId = 0;
                        if (model.getBgltf() != null) {
                            for (Feature3D feat : features3d) {
                                int instanceId = batchId;
                                feat.setBatchId(instanceId);
                                if (model.getBgltf().getNativeBoundingSphere() == null) {
                                    model.getBgltf().computeNativeBoundingSphere();
                                }
                                double modelRadius = model.getBgltf().getNativeBoundingSphere().getRadius();
                                // Enlarges the radius to the minimum pixel size. A scaleInPixels
                                // value of 2.0 with a 50 pixel minimum gives 100, so a radius of
                                // 30 becomes 100.
                                if (model.getBgltf().getMinimumPixelSize() != null) {
                                    double metersPerPixel = model.getBgltf().scaleInPixels(feat.getCentroidCoordinates(), modelRadius);
                                    double minPixelRadius = metersPerPixel * model.getBgltf().getMinimumPixelSize();
                                    if (modelRadius < minPixelRadius) {
                                        modelRadius = minPixelRadius;
                                    }
                                }
                                if (model.getBgltf().getMinimumUnitSize() != null && model.getBgltf().getMinimumUnitSize() > modelRadius) {
                                    modelRadius = model.getBgltf().getMinimumUnitSize();
                                }
                                // The value is recomputed with the enlarged radius, and features
                                // outside the min and max scale hints are not drawn. Example:
                                // FAA's hints are 0.0 and 35.0, so a value of 40 skips the
                                // feature.
                                double metersPerPixel = model.getBgltf().scaleInPixels(feat.getCentroidCoordinates(), modelRadius);
                                if (metersPerPixel > model.getBgltf().getMaxScaleHint() || metersPerPixel < model.getBgltf().getMinScaleHint()) {
                                    batchId++;
                                    continue;
                                }
                                if (!sceneState.getCamera().canSeeObject(new Sphere(feat.getCentroidCoordinates(), modelRadius))) {
                                    batchId++;
                                    continue;
                                }
                                Vector3d position = feat.getCentroidCoordinates();
                                Quaternion rotation = feat.getOrientation();
                                double instanceScale = model.getBgltf().getScale(position);
                                Vector3d scale = new Vector3d(instanceScale, instanceScale, instanceScale);
                                instanceTransformations.add(new Matrix4d(position, rotation, scale));
                                instanceBatchIds.add((float) instanceId); // this is to retain the original batch Id
                                batchId++;
                            }
                            // A change in the number of visible instances also forces an upload.
                            updateGltf |= instanceTransformations.size() != model.getBgltf().getInstanceTransformations().size();
                            model.setInstanceTransformations(instanceTransformations);
                            model.setInstanceBatchIds(instanceBatchIds);

                            // The upload waits until prepareModels has prepared the model. Until
                            // then updateGltf stays set, so the upload happens on a later frame.
                            if (model.getBgltf().getIsPrepared() && updateGltf) {
                                model.updateInstances();
                                updateGltf = false;
                            }
                        }
                    }
                }
            } else {
                // Without a model, each feature is culled by its own bounding sphere and prepares
                // itself. Batch ids still follow list index, while draw states are packed densely
                // by count.
                int count = 0;
                int batchId = 0;
                for (Feature3D feat : features3d) {
                    if (sceneState.getCamera().canSeeObject(feat.getBoundingSphere())) {
                        feat.setBatchId(batchId);
                        feat.prepareForRender();
                        if (feat.getDrawStates() != null) {
                            drawStates[count++] = feat.getDrawStates();
                        }
                    }
                    batchId++;
                }
            }
        }
        // During a picking pass the layer registers itself, so its features can be resolved by id
        // or by pixel.
        if (sceneState.isPicking()) {
            FeaturePickManager.getInstance().addEntity(this);
        }
        return null;
    }


    /**
     * Queues at most one fetch at a time. The worker reads rectView when it runs, so it fetches
     * the newest view. It then publishes the list, releases the guard, requests an instance update
     * and starts the refresh timer through refreshTime.
     */
    private void fetchFeatures(final Rectangle view2D, final SceneState sceneState) {
        if (!fetchingFeatures) {
            fetchingFeatures = true;
            final Cancellable cancellable = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    features3dTemp = api.fetchFeatures(rectView, sceneState.getViewport());
                    fetchingFeatures = false;
                    updateGltf = true;
                    refreshTime = System.currentTimeMillis();
                }
            });
            // The handle goes both to the source and to cancellableWork, so a view change can
            // cancel it.
            api.setCancellable(cancellable);
            cancellableWork.add(cancellable);
        }
    }

    private void cancelWorkers() {
        // Acts only while a fetch is outstanding. Clearing the guard lets the next fetchFeatures
        // call queue a new request.
        if (fetchingFeatures && !cancellableWork.isEmpty()) {
            for (Cancellable c : cancellableWork) {
                c.cancel();
            }
            cancellableWork.clear();
            fetchingFeatures = false;
        }
    }

    /**
     * The requestTime argument is replaced by the current clock. Returns true, and records that
     * time in lastRequest, only when more than deltaLimit ms have passed since the last accepted
     * request.
     */
    private boolean isIdle(long requestTime, long deltaLimit) {
        requestTime = System.currentTimeMillis();
        long delta = requestTime - lastRequest;
        if (delta > deltaLimit) {
            lastRequest = requestTime;
            return true;
        }
        return false;
    }

    /**
     * True once a fetch has finished (refreshTime non-zero), refreshRateMs has elapsed since then,
     * the view is known and the layer is not a geopackage group. Example: refreshTime 10000 and a
     * rate of 30000 fire after 40000.
     */
    private boolean requiresRefresh(Rectangle view2D, long refreshRateMs) {
        return view2D != null && (refreshTime + refreshRateMs) < System.currentTimeMillis() && refreshTime != 0 && !geopackageGroup;
    }

    /**
     * A null view never counts as changed. The first non-null view does, since rectView starts
     * null unless the constructor is given one.
     */
    private boolean viewChanged(Rectangle view2D) {
        return view2D != null && !(compareViews(view2D, rectView));
    }

    @Override
    public void reinitialize() {
        dispose();
        modelMap = new HashMap<>();
        initializeModelMap();
    }

    /**
     * Returns true when at least one model was prepared in this call; prepareScene uses this to
     * request an instance upload.
     */
    private boolean prepareModels() {
        boolean updateGltf = false;
        for (Instanced3DModel model : modelMap.values()) {
            if (model != null && !model.getBgltf().getIsPrepared()) {
                model.getBgltf().setHasUniformBatchId(true);// this is to set whether I create new batch ids or retain the original
                model.prepareForRender(false);
                updateGltf = true;
            }
        }
        return updateGltf;
    }

    /**
     * A geopackage group never refreshes on the 30000 ms timer.
     */
    public void setGeopackageGroup(boolean _geopackageGroup) {
        this.geopackageGroup = _geopackageGroup;
    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        for (Instanced3DModel model : modelMap.values()) {
            if (model != null && model.getDrawStates() != null) {
                for (DrawState drawState : model.getDrawStates()) {
                    if (drawState != null) {
                        renderer.draw(drawState, sceneState);
                    }
                }
            }
        }
        if (drawStates != null) {
            for (DrawState[] drawStates : drawStates) {
                if (drawStates != null && drawStates.length > 0) {
                    for (DrawState drawState : drawStates) {
                        if (drawState != null) {
                            renderer.draw(drawState, sceneState);
                        }
                    }
                }
            }
        }
    }

    public void renderSprites(Renderer renderer, SceneState sceneState) {
        if (features3d != null) {
            renderer.draw(labelState, null);
            for (int i = 0; i < features3d.size(); i++) {
                Feature3D feature = features3d.get(i);
                // Culls with a 0.01 radius around the centroid, so in effect only the centroid's
                // visibility counts.
                if (sceneState.getCamera().canSeeObject(feature.getCentroidCoordinates(), 0.01)) {
                    feature.prepareSprites(modelMap.isEmpty());
                    Context.getInstance().getSpriteRenderer().render(sceneState, feature.getFeatureSprites(), feature.getDensity());
                }
            }
        }
    }


    /**
     * Requires exact equality of all four edges. A null on either side counts as different, so
     * viewChanged reports a change.
     */
    public boolean compareViews(Rectangle view1, Rectangle view2) {
        if (view1 != null && view2 != null) {
            if (view1.north == view2.north && view1.west == view2.west && view1.east == view2.east && view1.south == view2.south) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int getNumberOfPickables() {
        if (features3d != null) {
            return features3d.size();
        }
        return 0;
    }

    @Override
    public int getPickStartValue() {
        return pickStart;
    }

    @Override
    public void setPickStartValue(int pickStart) {
        // With a model loaded, the start value goes to the shared model, whose batch ids carry
        // feature indexes; otherwise it goes to each feature.
        if (!modelMap.isEmpty()) {
            for (Instanced3DModel model : modelMap.values()) {
                model.setPickStartValue(pickStart);
            }
        } else if (features3d != null) {
            for (Feature3D feature : features3d) {
                feature.setPickStartValue(pickStart);
            }
        }
        this.pickStart = pickStart;
    }

    @Override
    public PickedFeature getFeatureWithId(int featureId) {
        // featureId is the feature's index in features3d, which is also its batch id; ids outside
        // that range give null.
        if (featureId > -1 && featureId < features3d.size()) {
            Feature3D feature3d = features3d.get(featureId);
            return getPickedFeature(featureId, feature3d);
        }
        return null;
    }

    private PickedFeature getPickedFeature(int featureId, Feature3D feature3d) {
        PickedFeature feature = null;
        if (feature3d != null) {
            feature = new PickedFeature(featureId);
            // Each featureData entry becomes a string attribute under the same key. A feature
            // without data yields a PickedFeature with no attributes.
            if (feature3d.getFeatureData() != null) {
                for (Map.Entry<String, String> entry : feature3d.getFeatureData().entrySet()) {
                    feature.setAttribute(entry.getKey(), getFeatureAttribute(entry.getValue()));
                }
            }
        }
        return feature;
    }

    private Attribute getFeatureAttribute(String value) {
        return new StringAttribute(value);
    }

    @Override
    public PickedFeature getFeatureWithPixelCoordinates(int pixelX, int pixelY) {
        if (features3d != null) {
            // Returns the first feature in list order that matches the pixel, with its list index
            // as id.
            int featureId = 0;
            for (Feature3D feature3d : features3d) {
                if (feature3d.matchesPixelCoordinates(pixelX, pixelY)) {
                    return getPickedFeature(featureId, feature3d);
                }
                featureId++;
            }
        }
        return null;
    }
}
