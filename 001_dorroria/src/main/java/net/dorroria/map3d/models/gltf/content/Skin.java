/*
 * Holds a skin's bind-shape matrix array, the accessor for its inverse bind matrices and its joint
 * names in insertion order.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.LinkedList;
import java.util.List;

public class Skin extends AbstractContentWithId {

    private double[] bindShapeMatrix;
    private Accessor inverseBindMatrices;
    /**
     * Null until addJointName runs.
     */
    private List<String> jointNames;

    Skin(String id) {
        super(id);
    }

    public double[] getBindShapeMatrix() {
        return bindShapeMatrix;
    }

    void setBindShapeMatrix(double[] bindShapeMatrix) {
        this.bindShapeMatrix = bindShapeMatrix;
    }

    public Accessor getInverseBindMatrices() {
        return inverseBindMatrices;
    }

    void setInverseBindMatrices(Accessor inverseBindMatrices) {
        this.inverseBindMatrices = inverseBindMatrices;
    }

    public List<String> getJointNames() {
        return jointNames;
    }

    /**
     * Appends in call order and keeps duplicates, so positions in the list follow the order of the
     * adds.
     */
    void addJointName(String jointName) {
        if (jointNames == null) {
            jointNames = new LinkedList<String>();
        }
        jointNames.add(jointName);
    }
}
