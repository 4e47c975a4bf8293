/*
 * Models one glTF scene-graph node: its camera, skin, meshes, children and local transform, given
 * either as a matrix array or as separate translation, rotation and scale arrays. The
 * package-private adders and setters fill it in, and each list stays null until its first add.
 * calculateModelMatrix turns the local transform into a world matrix and appends it to
 * modelMatrices. It must run on a parent before its children, because each child reads the
 * parent's modelMatrixNative. getLocalTransform gives the node's own transform alone, and
 * transformToRoot is only stored.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;

public class Node extends AbstractContentWithId {

    private Camera camera;
    /**
     * Null until addChild runs, so getChildren returns null rather than an empty list for a leaf.
     */
    private List<Node> children;
    private List<String> skeletons;
    private Skin skin;
    private String jointName;
    /**
     * When non-null, this array wins over translation, rotation and scale in both
     * calculateModelMatrix and getLocalTransform.
     */
    private double[] matrix;
    private List<Mesh> meshes;
    /**
     * Read as four values, indexes 0 to 3, passed in that order to the Quaternion constructor.
     */
    private double[] rotation;
    private double[] scale;
    private double[] translation;
    private Double minimumUnitSize;
    /**
     * Gains one entry per calculateModelMatrix call and is never cleared here; setModelMatrices
     * replaces the whole list.
     */
    private List<Matrix4d> modelMatrices;
    /**
     * The local transform with the parent chain folded in, before the up-axis and base transforms;
     * children read it directly from their parent.
     */
    private Matrix4d modelMatrixNative;
    /**
     * Only stored and returned; nothing in this class computes it.
     */
    private Matrix4d transformToRoot;

    Node(String id) {
        super(id);
    }

    public Camera getCamera() {
        return camera;
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    public List<Node> getChildren() {
        return children;
    }

    void addChild(Node child) {
        if (children == null) {
            children = new LinkedList<>();
        }
        children.add(child);
    }

    public List<String> getSkeletons() {
        return skeletons;
    }

    void addSkeleton(String skeleton) {
        if (skeletons == null) {
            skeletons = new LinkedList<>();
        }
        skeletons.add(skeleton);
    }

    public Skin getSkin() {
        return skin;
    }

    void setSkin(Skin skin) {
        this.skin = skin;
    }

    public String getJointName() {
        return jointName;
    }

    void setJointName(String jointName) {
        this.jointName = jointName;
    }

    public double[] getMatrix() {
        return matrix;
    }

    void setMatrix(double[] matrix) {
        this.matrix = matrix;
    }

    public List<Mesh> getMeshes() {
        return meshes;
    }

    void addMesh(Mesh mesh) {
        if (meshes == null) {
            meshes = new LinkedList<Mesh>();
        }
        meshes.add(mesh);
    }

    public double[] getRotation() {
        return rotation;
    }

    void setRotation(double[] rotation) {
        this.rotation = rotation;
    }

    public double[] getScale() {
        return scale;
    }

    void setScale(double[] scale) {
        this.scale = scale;
    }

    /**
     * Replaces any earlier scale array with a new one; for example, 2.0 gives {2.0, 2.0, 2.0}.
     */
    public void setUniformScale(double scale) {
        double[] uniformScale = {scale, scale, scale};
        this.scale = uniformScale;
    }

    public double[] getTranslation() {
        return translation;
    }

    void setTranslation(double[] translation) {
        this.translation = translation;
    }

    public List<Matrix4d> getModelMatrices() {
        return modelMatrices;
    }

    /**
     * Pass null as parent for a root; otherwise the parent must already have been through this
     * method, since its modelMatrixNative is read. The appended matrix combines baseTransform
     * (when given) via mulLeft, the up-axis matrix via mul, and the native matrix.
     */
    public void calculateModelMatrix(Node parent, Matrix4d baseTransform, GLTFUpAxis upAxis) {
        Matrix4d baseMatrix;
        // Y-up and X-up sources get a conversion to Z-up; Z, null or any other value gets the
        // no-argument matrix.
        if (upAxis == GLTFUpAxis.Y) {
            baseMatrix = new Matrix4d(Transforms.getYUpToZUp());
        } else if (upAxis == GLTFUpAxis.X) {
            baseMatrix = new Matrix4d(Transforms.getXUpToZUp());
        } else {
            baseMatrix = new Matrix4d();
        }
        // An explicit matrix array wins; otherwise all three TRS arrays are needed, and if any one
        // is null the no-argument matrix is used even when the others are set.
        if (matrix != null) {
            modelMatrixNative = new Matrix4d(matrix);
        } else {
            if (translation != null && rotation != null && scale != null) {
                modelMatrixNative = new Matrix4d(
                        new Vector3d(translation),
                        new Quaternion(rotation[0], rotation[1], rotation[2], rotation[3]),
                        new Vector3d(scale));
            } else {
                modelMatrixNative = new Matrix4d();
            }
        }
        // modelMatrixNative is rebuilt on every call, so re-running this on a parent without
        // re-running its children leaves the children's stored entries built from the old value.
        if (parent != null) {
            modelMatrixNative.mulLeft(parent.modelMatrixNative);
        }

        Matrix4d modelMatrix = baseMatrix.mul(modelMatrixNative);
        if (baseTransform != null) {
            modelMatrix.mulLeft(baseTransform);
        }
        // Appending rather than replacing keeps one matrix per call, so a node reached along
        // several paths holds one entry per path, and a repeated call adds another entry.
        if (modelMatrices == null) {
            modelMatrices = new ArrayList<Matrix4d>();
        }
        modelMatrices.add(modelMatrix);
    }

    private List<Vector3d> getSpherePoints(double[] min, double[] max) {
        List<Vector3d> points = new ArrayList<>();
        points.add(new Vector3d(min));
        points.add(new Vector3d(max));
        return points;
    }

    public void setModelMatrices(List<Matrix4d> modelMatrices) {
        this.modelMatrices = modelMatrices;
    }

    public Double getMinimumUnitSize() {
        return minimumUnitSize;
    }

    public void setMinimumUnitSize(Double minimumUnitSize) {
        this.minimumUnitSize = minimumUnitSize;
    }

    /**
     * Returns a new matrix from the node's own data only, with no parent, up-axis or base
     * transform applied.
     */
    public Matrix4d getLocalTransform() {
        if (matrix != null) {
            return new Matrix4d(matrix);
        } else {
            return new Matrix4d(
                    new Vector3d(translation),
                    new Quaternion(rotation[0], rotation[1], rotation[2], rotation[3]),
                    new Vector3d(scale));
        }
    }

    public void setTransformToRoot(Matrix4d transform) {
        transformToRoot = transform;
    }

    public Matrix4d getTransformToRoot() {
        return transformToRoot;
    }
}
