/*
 * Wraps a binary glTF model drawn many times, keeping per-instance transforms and batch ids and
 * handing them to the glTF before rendering. Batch ids are turned into one uniform map per
 * instance, so the instance lists line up by index. Drawing, pick start and disposal delegate to
 * the glTF, while feature attributes come from the batch table.
 */
package net.dorroria.map3d.models.i3dm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.models.gltf.BinaryGLTF;
import net.dorroria.map3d.models.tiles3d.Tiles3d;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

public class Instanced3DModel extends Tiles3d {

	private BinaryGLTF bgltf;
	private List<Matrix4d> instanceTransformations = new ArrayList<Matrix4d>();
	private List<Float> instanceBatchIds = new ArrayList<Float>();
	/**
	 * One entry per batch id, rebuilt by setInstanceBatchIds; index i belongs to the instance at
	 * index i of the transformation list.
	 */
	private List<Map<String, Object>> instanceUniforms = new ArrayList<Map<String, Object>>();

	public BinaryGLTF getBgltf() {
		return bgltf;
	}

	public void setBgltf(BinaryGLTF bgltf) {
		this.bgltf = bgltf;
	}

	@Override
	public boolean prepareForRender() {
		return prepareForRender(true);
	}

	public boolean prepareForRender(boolean clearBuffers) {
		if (bgltf != null) {
			// Instancing is configured only when transformations exist; uniforms are passed only
			// alongside them, otherwise the glTF is prepared as a single model.
			if ((instanceTransformations != null) && !instanceTransformations.isEmpty()) {
				bgltf.setInstanceTransformations(instanceTransformations);
				if ((instanceUniforms != null) && !instanceUniforms.isEmpty()) {
					bgltf.setInstanceUniforms(instanceUniforms);
				}
				return bgltf.prepareForRender(clearBuffers);
			} else {
				return bgltf.prepareForRender(clearBuffers);
			}
		} else {
			return false;
		}
	}

	/**
	 * Unlike prepareForRender, this pushes both lists even when empty, then calls update on the
	 * glTF.
	 */
	public void updateInstances() {
		if (bgltf != null) {
			bgltf.setInstanceTransformations(instanceTransformations);
			bgltf.setInstanceUniforms(instanceUniforms);
			bgltf.update();
		}
	}

	@Override
	public DrawState[] getDrawStates() {
		if (bgltf != null) {
			return bgltf.getDrawStates();
		} else {
			return null;
		}
	}

	@Override
	public int getNumberOfPickables() {
		if (instanceTransformations != null) {
			// Each instance counts as one pickable; with a null list the previously stored count
			// is returned.
			pickableCount = instanceTransformations.size();
		}
		return pickableCount;
	}

	@Override
	public int getPickStartValue() {
		return (bgltf == null ? 0 : bgltf.getPickStartValue());
	}

	@Override
	public void setPickStartValue(int pickStart) {
		if (bgltf != null) {
			bgltf.setPickStartValue(pickStart);
		}
	}

	@Override
	public PickedFeature getFeatureWithId(int featureId) {
		Map<String, Attribute> attributes = batchTable.getFeatureAttributes(featureId);
		// A feature id with no attributes in the batch table yields null rather than an empty
		// feature.
		if (attributes.isEmpty()) {
			return null;
		} else {
			PickedFeature feature = new PickedFeature(featureId);
			for (Map.Entry<String, Attribute> e : attributes.entrySet()) {
				feature.setAttribute(e.getKey(), e.getValue());
			}
			return feature;
		}
	}

	@Override
	public long getSizeInBytes() {
		return size;
	}

	@Override
	public void dispose() {
		if (bgltf != null) {
			bgltf.dispose();
			// Clearing the reference makes later prepare and draw-state calls return false or
			// null.
			bgltf = null;
		}
	}

	public List<Matrix4d> getInstanceTransformations() {
		return this.instanceTransformations;
	}

	public void setInstanceTransformations(List<Matrix4d> transformations) {
		this.instanceTransformations = transformations;
	}

	public List<Float> getInstanceBatchIds() {
		return instanceBatchIds;
	}

	public void setInstanceBatchIds(List<Float> instanceBatchIds) {
		this.instanceBatchIds = instanceBatchIds;
		// Example: ids [3.0, 7.0] give two maps, {u_batchId=3.0} and {u_batchId=7.0}; a null or
		// empty list leaves no uniforms.
		instanceUniforms.clear();
		if ((instanceBatchIds != null) && !instanceBatchIds.isEmpty()) {
			for (Float batchId : instanceBatchIds) {
				Map<String, Object> uniforms = new HashMap<>();
				uniforms.put("u_batchId", batchId);
				instanceUniforms.add(uniforms);
			}
		}
	}

}
