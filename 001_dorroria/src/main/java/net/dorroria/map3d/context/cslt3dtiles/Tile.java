/*
 * Represents one node of a hierarchical tile tree and the per-frame decisions made about it.
 * fromJson builds the whole subtree from parsed JSON, composing transforms downward and turning
 * box, region or sphere entries into world-space bounding volumes. During rendering, update
 * computes distance, frustum plane mask, content visibility and screen-space error, caching them
 * by frame number, and getChildVisibility folds the children's results into a bit set. Loaded
 * content is held in model or tilesetContent, which also serves feature picking; dispose releases
 * it and can tear down nested subtrees.
 */
package net.dorroria.map3d.context.cslt3dtiles;

import com.badlogic.gdx.utils.JsonValue;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.BoundingVolumeIntersection;
import net.dorroria.map3d.core.geometry.GeodeticRegion;
import net.dorroria.map3d.core.geometry.OrientedBoundingBox;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.scene.PerspectiveFrustum;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.url.URLUtils;

public class Tile implements EntityWithPickableModels, Comparable<Tile>, Disposable {

    /**
     * Builds this tile and its descendants recursively. The transform is settled first because
     * boundingVolumeFromJson reads tile.transform, so every volume comes out already transformed.
     * A tile with no "transform" entry keeps the parent's Matrix4d reference itself, so several
     * tiles may share one matrix object. Child ids append an index: children of "0" become "0_0",
     * "0_1", and a child of "0_1" becomes "0_1_0". Each child's parent link is set only after its
     * own fromJson returns, so parent is still null while the child is being built.
     */
    static Tile fromJson(JsonValue json, int depth, String tileId, String baseUrl, Refinement parentRefine, GLTFUpAxis upAxis, Matrix4d parentTransform) {
        Tile tile = new Tile();
        tile.depth = depth;
        tile.tileId = tileId;
        tile.baseUrl = baseUrl;
        tile.upAxis = upAxis;
        JsonValue value = json.get("transform");
        if (value != null) {
            double[] t = value.asDoubleArray();
            if (t.length != 16) {
                throw new IllegalArgumentException("Transform must have 16 doubles, found " + t.length);
            }
            tile.transform = new Matrix4d(t);
            // Composes the parent's accumulated transform onto this tile's local one, so children
            // always receive the full chain from the root.
            if (parentTransform != null) {
                tile.transform.mulLeft(parentTransform);
            }
        }
        if (tile.transform == null) {
            tile.transform = parentTransform;
        }
        // Only the first entry under "boundingVolume" is read, via child; its key name (box,
        // region or sphere) picks the shape.
        tile.boundingVolume = boundingVolumeFromJson(json.get("boundingVolume").child, tile);
        value = json.get("viewerRequestVolume");
        if (value != null) {
            tile.viewerRequestVolume = boundingVolumeFromJson(value.child, tile);
        }
        // The tile's geometricError is read by name with no default. It later feeds
        // computeScreenSpaceError.
        tile.geometricError = json.getDouble("geometricError");
        // An explicit refine value is upper-cased before valueOf, so "add" and "replace" map to
        // the enum constants, while any other text throws IllegalArgumentException. Without a
        // value, the parent's refinement is inherited, and the root gets whatever the caller
        // passes.
        String refineStr = json.getString("refine", null);
        if (refineStr != null) {
            tile.refine = Tile.Refinement.valueOf(refineStr.toUpperCase());
        } else {
            tile.refine = parentRefine;
        }
        JsonValue content = json.get("content");
        if (content != null) {
            value = content.get("boundingVolume");
            if (value != null) {
                tile.contentBoundingVolume = boundingVolumeFromJson(value.child, tile);
            }
            // The content "url" is read without a default, and fullUrl is resolved right away
            // against baseUrl.
            tile.url = content.getString("url");
            tile.generateFullUrl();
        }
        value = json.get("children");
        if (value != null) {
            tile.children = new LinkedList<>();
            int cid = 0;
            for (JsonValue child : value) {
                Tile c = Tile.fromJson(child, depth + 1, tileId + "_" + (cid++), baseUrl, tile.refine, upAxis, tile.transform);
                c.parent = tile;
                tile.children.add(c);
            }
        }
        return tile;
    }

    /**
     * Converts one named JSON array into a BoundingVolume in the tile's transformed space. An
     * unknown name or a wrong element count throws IllegalArgumentException.
     */
    static BoundingVolume boundingVolumeFromJson(JsonValue json, Tile tile) {
        if ("box".equals(json.name)) {
            double[] box = json.asDoubleArray();
            if (box.length != 12) {
                throw new IllegalArgumentException("Box must have 12 doubles, found " + box.length);
            }
            // The box layout is the center in elements 0–2, followed by three half-axis vectors of
            // three values each. These fill val[0..8] in order and are read back in the same order
            // below, so each vector stays intact.
            Vector3d center = new Vector3d().set(box[0], box[1], box[2]);
            Matrix3d halfAxis = new Matrix3d();
            halfAxis.val[0] = box[3];
            halfAxis.val[1] = box[4];
            halfAxis.val[2] = box[5];
            halfAxis.val[3] = box[6];
            halfAxis.val[4] = box[7];
            halfAxis.val[5] = box[8];
            halfAxis.val[6] = box[9];
            halfAxis.val[7] = box[10];
            halfAxis.val[8] = box[11];
            // The center takes the full transform including translation. The half-axes, being
            // directions, only get the 3x3 part that getRotation extracts.
            if (tile.transform != null) {
                center.mul(tile.transform);
                Matrix3d rot = new Matrix3d();
                tile.transform.getRotation(rot);
                halfAxis.mulLeft(rot);
            }
            return new OrientedBoundingBox(
                    center,
                    new Vector3d().set(halfAxis.val[0], halfAxis.val[1], halfAxis.val[2]),
                    new Vector3d().set(halfAxis.val[3], halfAxis.val[4], halfAxis.val[5]),
                    new Vector3d().set(halfAxis.val[6], halfAxis.val[7], halfAxis.val[8]));
        } else if ("region".equals(json.name)) {
            // Region values are passed straight through, and no tile transform is applied to them.
            double[] region = json.asDoubleArray();
            if (region.length != 6) {
                throw new IllegalArgumentException("Region must have 6 doubles, found " + region.length);
            }
            return new GeodeticRegion(region[0], region[1], region[2], region[3], region[4], region[5]);
        } else if ("sphere".equals(json.name)) {
            double[] sphere = json.asDoubleArray();
            if (sphere.length != 4) {
                throw new IllegalArgumentException("Sphere must have 4 doubles, found " + sphere.length);
            }
            Vector3d center = new Vector3d().set(sphere[0], sphere[1], sphere[2]);
            double radius = sphere[3];
            // The center is transformed fully, and the radius grows by the largest axis scale so
            // the sphere still encloses the scaled content. For example, scale (2, 3, 1) turns
            // radius 10 into 30. The pooled vector goes back through dispose.
            if (tile.transform != null) {
                center.mul(tile.transform);
                Vector3d scale = Vector3d.getPooledInstance();
                tile.transform.getScale(scale);
                radius *= MathUtilsD.max(scale.x, scale.y, scale.z);
                scale.dispose();
            }
            return new Sphere(center, radius);
        } else {
            throw new IllegalArgumentException("Invalid bounding volume type: " + json.name);
        }
    }

    public enum Refinement {
        ADD, REPLACE
    }

    /**
     * Each flag sits in its own hex digit, so OR-ing flags never mixes them and matches tests a
     * single one. NONE is 0, so matches on it is always false and addTo leaves the value
     * unchanged.
     */
    enum ChildVisibility {
        NONE(0x0000),
        VISIBLE(0x0001),
        IN_REQUEST_VOLUME(0x0010),
        VISIBLE_IN_REQUEST_VOLUME(0x0100),
        VISIBLE_NOT_IN_REQUEST_VOLUME(0x1000);

        int flag;

        ChildVisibility(int flag) {
            this.flag = flag;
        }

        int getFlag() {
            return flag;
        }

        boolean matches(int value) {
            return (value & flag) != 0;
        }

        int addTo(int value) {
            return value | flag;
        }
    }

    /**
     * Structural data is set once by fromJson. Setting transform later does not recompute bounding
     * volumes that were already derived from it.
     */
    String tileId;
    BoundingVolume boundingVolume;
    BoundingVolume viewerRequestVolume;
    double geometricError;
    Refinement refine;
    Matrix4d transform;
    BoundingVolume contentBoundingVolume;
    String url;
    String baseUrl;
    String fullUrl;
    List<Tile> children;
    Tile parent;
    int depth;
    /**
     * Neither selectionDepth nor stackLength is assigned here; both are only read and written
     * through their accessors.
     */
    int selectionDepth;

    boolean disposed = false;

    // .......... per-frame state (call update()) ..........
    Tile parentWithContent;
    Tile parentWithReadyContent;
    double distanceToCamera;
    /**
     * Integer.MAX_VALUE is the starting mask and the value handed to the root as its parent mask.
     * A mask of 0xFFFFFFFF (-1) is the value getChildVisibility treats as culled.
     */
    int visibilityPlaneMask = Integer.MAX_VALUE;
    BoundingVolumeIntersection contentVisibility = BoundingVolumeIntersection.INSIDE;
    int childVisibility;
    double screenSpaceError;
    boolean selected = false;
    boolean requested = false;
    boolean contentReady = false;
    boolean hasTilesetContent = false;
    boolean contentFailed = false;
    String contentFailedMsg;
    long updateFrameNum = -1;       // the frame num when update() was called
    long sceneUpdateFrameNum = -1;  // the frame num when the scene was updated (i.e. when distanceToCamera and
                                    // contentVisibility were last calculated)
    long childVisibilityFrameNum = -1;
    long selectedFrameNum = -1;

    int stackLength;

    GLTFUpAxis upAxis;

    /**
     * Leaves fullUrl unchanged if baseUrl or url is null. An absolute url is used as-is, and a
     * relative one is joined onto baseUrl. This is not re-run by setUrl or setBaseUrl.
     */
    public void generateFullUrl() {
        if (baseUrl == null || url == null) {
            return;
        }
        if (!URLUtils.isRelativeUrl(url)) {
            fullUrl = url;
        } else {
            fullUrl = URLUtils.joinUrls(baseUrl, url);
        }
    }

    /**
     * A tile with no request volume counts as inside. Otherwise it is inside only when the volume
     * reports a distance to the camera of exactly zero.
     */
    boolean isInsideViewerRequestVolume(SceneState sceneState) {
        if (viewerRequestVolume == null) {
            return true;
        }
        return viewerRequestVolume.computeDistanceToCamera(sceneState) == 0;
    }

    /**
     * Two levels of caching apply. A second call in the same frame does nothing, and the geometric
     * values are only recomputed when the scene-update frame changes, so a still camera reuses
     * them across frames. The plane mask starts from the parent's current mask, so the parent must
     * be updated first; getChildVisibility keeps that order.
     */
    void update(SceneState sceneState) {
        if (updateFrameNum == sceneState.getFrameNumber()) {
            return;
        }
        if (sceneUpdateFrameNum != sceneState.getSceneUpdateFrame()) {
            distanceToCamera = boundingVolume.computeDistanceToCamera(sceneState);
            int parentVisiblityPlaneMask = (parent != null) ? parent.visibilityPlaneMask : Integer.MAX_VALUE;
            visibilityPlaneMask = sceneState.getCullingVolume().computeIntersectionPlaneMask(boundingVolume, parentVisiblityPlaneMask);
            contentVisibility = (contentBoundingVolume == null) ? BoundingVolumeIntersection.INSIDE : sceneState.getCullingVolume().computeIntersection(contentBoundingVolume);
            // The distance must be computed before this call, because the error is derived from
            // it.
            screenSpaceError = computeScreenSpaceError(distanceToCamera, geometricError, sceneState);
            sceneUpdateFrameNum = sceneState.getSceneUpdateFrame();
        }
        updateFrameNum = sceneState.getFrameNumber();
    }

    /**
     * Computes this frame's combined visibility flags for the children, once per frame. Later
     * calls in the same frame return the cached value. For example, one child visible and inside
     * its request volume plus another visible but outside gives 0x1 | 0x10 | 0x100 | 0x1000 =
     * 0x1111.
     */
    int getChildVisibility(SceneState sceneState) {
        if (childVisibilityFrameNum == sceneState.getFrameNumber()) {
            return childVisibility;
        }
        update(sceneState);
        int combined = ChildVisibility.NONE.flag;
        if (children != null && !children.isEmpty()) {
            for (Tile child : children) {
                child.update(sceneState);
                int visibility = child.visibilityPlaneMask;
                boolean childVisibility = visibility != 0xFFFFFFFF;
                if (childVisibility) {
                    combined = ChildVisibility.VISIBLE.addTo(combined);
                }
                if (child.isInsideViewerRequestVolume(sceneState)) {
                    combined = ChildVisibility.IN_REQUEST_VOLUME.addTo(combined);
                    if (childVisibility) {
                        combined = ChildVisibility.VISIBLE_IN_REQUEST_VOLUME.addTo(combined);
                    }
                } else {
                    if (childVisibility) {
                        combined = ChildVisibility.VISIBLE_NOT_IN_REQUEST_VOLUME.addTo(combined);
                    }
                    // The child is forced to culled after its flags are recorded. Because update
                    // only recomputes on a new scene-update frame, the -1 stays until then.
                    child.visibilityPlaneMask = 0xFFFFFFFF; // Tile's children outside the request volume should not be visible.
                }
            }
        }
        childVisibility = combined;
        childVisibilityFrameNum = sceneState.getFrameNumber();
        return childVisibility;
    }

    /**
     * True only when content has loaded and that content is not a nested tileset, that is, when
     * there is geometry to draw.
     */
    boolean isRenderable() {
        return contentReady && !hasTilesetContent;
    }

    /**
     * Prefers the content volume, which is usually tighter than the tile volume, and falls back to
     * the tile volume when the content volume is absent.
     */
    public BoundingVolume getTightestBoundingVolume() {
        return contentBoundingVolume != null ? contentBoundingVolume : boundingVolume;
    }

    public Model getModel() {
        return model;
    }

    public String getTileId() {
        return tileId;
    }

    /**
     * Returns null when no ancestor with content has been recorded for the current frame.
     */
    public String getParentTileId() {
        return parentWithContent == null ? null : parentWithContent.tileId;
    }

    /**
     * Picking calls delegate to the model only when it implements EntityWithPickableModels.
     * Otherwise the tile reports 0 pickables and start value 0, and ignores setPickStartValue.
     */
    @Override
    public int getNumberOfPickables() {
        return (model instanceof EntityWithPickableModels) ? ((EntityWithPickableModels) model).getNumberOfPickables() : 0;
    }

    @Override
    public int getPickStartValue() {
        return (model instanceof EntityWithPickableModels) ? ((EntityWithPickableModels) model).getPickStartValue() : 0;
    }

    @Override
    public void setPickStartValue(int pickStartValue) {
        if (model instanceof EntityWithPickableModels) {
            ((EntityWithPickableModels) model).setPickStartValue(pickStartValue);
        }
    }

    /**
     * Attaches the same volume getTightestBoundingVolume would return, so callers get a bounds for
     * the picked feature. Returns null when the model has no such feature or cannot be picked.
     */
    @Override
    public PickedFeature getFeatureWithId(int id) {
        if (model instanceof EntityWithPickableModels) {
            PickedFeature pf = ((EntityWithPickableModels) model).getFeatureWithId(id);
            if (pf != null) {
                pf.setBoundingVolume(contentBoundingVolume != null ? contentBoundingVolume : boundingVolume);
            }
            return pf;
        }
        return null;
    }

    /**
     * Error grows with geometric error and viewport height and shrinks with distance. The distance
     * is clamped to 1e-7 so a camera inside the volume (distance 0) gives a large finite value
     * instead of dividing by zero. For example, error 16, height 1000, distance 100 and
     * denominator 2 give 16*1000/(100*2) = 80.
     */
    static double computeScreenSpaceError(double distanceToCamera, double geometricError, SceneState sceneState) {
        PerspectiveFrustum frustum = sceneState.getCamera().getPerspectiveFrustum();
        distanceToCamera = Math.max(distanceToCamera, 1.0e-7);
        return (geometricError * sceneState.getViewport().getHeight()) / (distanceToCamera * frustum.getScreenSpaceErrorDenom());
    }

    /**
     * Sorting with this puts the nearest tiles first. It uses the distance from the last update,
     * so tiles should be updated before they are sorted.
     */
    @Override
    public int compareTo(Tile other) {
        return Double.compare(distanceToCamera, other.distanceToCamera);
    }

    /**
     * Always releases the model and resets the request, selection and failure flags. For a tile
     * holding a nested tileset, every descendant is disposed first. The child list and
     * tilesetContent are dropped only when the tile is currently culled (mask -1); otherwise the
     * tile keeps its ready state. The tile is removed from the pick manager last.
     */
    @Override
    public void dispose() {
        if (model != null) {
            model.dispose();
            model = null;
        }
        if (tilesetContent != null) {
            if (children != null) {
                disposeDeep();
            }
            if (visibilityPlaneMask == -1) {
                if (children != null) {
                    children.clear();
                }
                tilesetContent = null;
                contentReady = false;
                hasTilesetContent = false;
            }
        } else {
            contentReady = false;
            hasTilesetContent = false;
        }
        selected = false;
        requested = false;
        contentFailed = false;
        contentFailedMsg = null;
        disposed = true;

        FeaturePickManager.getInstance().removeEntity(this);
    }

    /**
     * Walks every descendant depth-first, disposing each child before going into that child's own
     * children.
     */
    private void disposeDeep() {
        if (children != null) {
            for (Tile child : children) {
                child.dispose();
                child.disposeDeep();
            }
        }
    }

    public BoundingVolume getBoundingVolume() {
        return boundingVolume;
    }

    public void setBoundingVolume(BoundingVolume boundingVolume) {
        this.boundingVolume = boundingVolume;
    }

    public BoundingVolume getViewerRequestVolume() {
        return viewerRequestVolume;
    }

    public void setViewerRequestVolume(BoundingVolume viewerRequestVolume) {
        this.viewerRequestVolume = viewerRequestVolume;
    }

    public double getGeometricError() {
        return geometricError;
    }

    public void setGeometricError(double geometricError) {
        this.geometricError = geometricError;
    }

    public Refinement getRefine() {
        return refine;
    }

    public void setRefine(Refinement refine) {
        this.refine = refine;
    }

    public Matrix4d getTransform() {
        return transform;
    }

    public void setTransform(Matrix4d transform) {
        this.transform = transform;
    }

    public BoundingVolume getContentBoundingVolume() {
        return contentBoundingVolume;
    }

    public void setContentBoundingVolume(BoundingVolume contentBoundingVolume) {
        this.contentBoundingVolume = contentBoundingVolume;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Returns the live list, so changes made through it alter the tree directly. Setting a parent
     * does not add the tile to that parent's list.
     */
    public List<Tile> getChildren() {
        return children;
    }

    public void setChildren(List<Tile> children) {
        this.children = children;
    }

    public Tile getParent() {
        return parent;
    }

    public void setParent(Tile parent) {
        this.parent = parent;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getSelectionDepth() {
        return selectionDepth;
    }

    public void setSelectionDepth(int selectionDepth) {
        this.selectionDepth = selectionDepth;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    public Tile getParentWithContent() {
        return parentWithContent;
    }

    public void setParentWithContent(Tile parentWithContent) {
        this.parentWithContent = parentWithContent;
    }

    public Tile getParentWithReadyContent() {
        return parentWithReadyContent;
    }

    public void setParentWithReadyContent(Tile parentWithReadyContent) {
        this.parentWithReadyContent = parentWithReadyContent;
    }

    public double getDistanceToCamera() {
        return distanceToCamera;
    }

    public void setDistanceToCamera(double distanceToCamera) {
        this.distanceToCamera = distanceToCamera;
    }

    public int getVisibilityPlaneMask() {
        return visibilityPlaneMask;
    }

    public void setVisibilityPlaneMask(int visibilityPlaneMask) {
        this.visibilityPlaneMask = visibilityPlaneMask;
    }

    public BoundingVolumeIntersection getContentVisibility() {
        return contentVisibility;
    }

    public void setContentVisibility(BoundingVolumeIntersection contentVisibility) {
        this.contentVisibility = contentVisibility;
    }

    /**
     * Returns the cached flags without recomputing them. Call getChildVisibility(SceneState) for a
     * current value.
     */
    public int getChildVisibility() {
        return childVisibility;
    }

    public void setChildVisibility(int childVisibility) {
        this.childVisibility = childVisibility;
    }

    public double getScreenSpaceError() {
        return screenSpaceError;
    }

    public void setScreenSpaceError(double screenSpaceError) {
        this.screenSpaceError = screenSpaceError;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void setContentReady(boolean contentReady) {
        this.contentReady = contentReady;
    }

    public boolean isHasTilesetContent() {
        return hasTilesetContent;
    }

    public void setHasTilesetContent(boolean hasTilesetContent) {
        this.hasTilesetContent = hasTilesetContent;
    }

    public boolean isContentFailed() {
        return contentFailed;
    }

    public void setContentFailed(boolean contentFailed) {
        this.contentFailed = contentFailed;
    }

    public String getContentFailedMsg() {
        return contentFailedMsg;
    }

    public void setContentFailedMsg(String contentFailedMsg) {
        this.contentFailedMsg = contentFailedMsg;
    }

    public long getUpdateFrameNum() {
        return updateFrameNum;
    }

    public void setUpdateFrameNum(long updateFrameNum) {
        this.updateFrameNum = updateFrameNum;
    }

    public long getSceneUpdateFrameNum() {
        return sceneUpdateFrameNum;
    }

    public void setSceneUpdateFrameNum(long sceneUpdateFrameNum) {
        this.sceneUpdateFrameNum = sceneUpdateFrameNum;
    }

    public long getChildVisibilityFrameNum() {
        return childVisibilityFrameNum;
    }

    public void setChildVisibilityFrameNum(long childVisibilityFrameNum) {
        this.childVisibilityFrameNum = childVisibilityFrameNum;
    }

    public long getSelectedFrameNum() {
        return selectedFrameNum;
    }

    public void setSelectedFrameNum(long selectedFrameNum) {
        this.selectedFrameNum = selectedFrameNum;
    }

    public int getStackLength() {
        return stackLength;
    }

    public void setStackLength(int stackLength) {
        this.stackLength = stackLength;
    }

    public GLTFUpAxis getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(GLTFUpAxis upAxis) {
        this.upAxis = upAxis;
    }

    public Tileset getTilesetContent() {
        return tilesetContent;
    }

    public void setTilesetContent(Tileset tilesetContent) {
        this.tilesetContent = tilesetContent;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * dispose releases the model. A non-null tilesetContent routes dispose into the subtree
     * teardown branch.
     */
    Model model;
    Tileset tilesetContent;

}
