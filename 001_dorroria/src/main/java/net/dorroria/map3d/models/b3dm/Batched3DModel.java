package net.dorroria.map3d.models.b3dm;

import java.util.Map;

import net.dorroria.map3d.models.gltf.BinaryGLTF;
import net.dorroria.map3d.models.tiles3d.Tiles3d;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

/**
 * Model: 3D Tiles Batched Model (b3dm)
 * <p>
 * From the 3D Tiles specification:
 *
 * "A batched 3D model is a binary blob containing multiple models batched together. This improves rendering and
 * memory performance compared to streaming individual models."
 */
public class Batched3DModel extends Tiles3d {
    private BinaryGLTF bgltf;
    long size;
    /**
     * Cached result of getNumberOfPickables. Null means it has not been computed yet; after the
     * first call it is never recomputed.
     */
    private Integer pickableCount;

    Batched3DModel() {
    }

    public BinaryGLTF getBgltf() {
        return bgltf;
    }

    void setBgltf(BinaryGLTF bgltf) {
        this.bgltf = bgltf;
    }

    @Override
    public boolean prepareForRender() {
        if (bgltf != null)
            return bgltf.prepareForRender();
        return false;
    }

    @Override
    public DrawState[] getDrawStates() {
        if (bgltf != null) {
            return bgltf.getDrawStates();
        }
        return null;
    }

    @Override
    public int getNumberOfPickables() {
		/*
		The number of objects is dictated by the length of the property "BATCH_LENGTH".
		 */
        if (pickableCount == null) {
            // Zero is used when there is no feature table or no BATCH_LENGTH. That zero is cached
            // too, so a feature table set afterwards is not seen.
            pickableCount = 0;
            if (featureTable != null) {
                Integer len = featureTable.getGlobalIntegerProperty("BATCH_LENGTH");
                if (len != null) {
                    pickableCount = len;
                }
            }
        }
        return pickableCount;
    }

    @Override
    public int getPickStartValue() {
        // Pick values are held by the glTF. Without one, this reads 0 and setPickStartValue does
        // nothing.
        return bgltf == null ? 0 : bgltf.getPickStartValue();
    }

    @Override
    public void setPickStartValue(int pickStart) {
        if (bgltf != null) {
            bgltf.setPickStartValue(pickStart);
        }
    }

    @Override
    public PickedFeature getFeatureWithId(int featureId) {
        // Requires batchTable to be set. An empty attribute map is reported as null, so callers
        // can tell that no feature has this id.
        Map<String, Attribute> attributes = batchTable.getFeatureAttributes(featureId);
        if (attributes.isEmpty()) {
            return null;
        }

        PickedFeature feature = new PickedFeature(featureId);
        for (Map.Entry<String, Attribute> e : attributes.entrySet()) {
            feature.setAttribute(e.getKey(), e.getValue());
        }
        return feature;
    }

    @Override
    public long getSizeInBytes() {
        return size;
    }

    @Override
    public void dispose() {
        if (bgltf != null) {
            bgltf.dispose();
            // Clearing the reference makes a second dispose a no-op, and later prepareForRender
            // calls return false.
            bgltf = null;
        }
    }
}
