/*
 * Base for a 3D tile that carries its version, feature table, batch table and byte size, and
 * answers picking queries from those tables. The pickable count comes from the feature table's
 * BATCH_LENGTH, and a picked feature's attributes come from the batch table. Drawing, preparation,
 * disposal and pick numbering are left to subclasses.
 */
package net.dorroria.map3d.models.tiles3d;

import java.util.Map;

import net.dorroria.map3d.models.ModelWithSize;
import net.dorroria.map3d.models.tables.BatchTable;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.picking.EntityWithPickableModels;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

public abstract class Tiles3d implements EntityWithPickableModels, ModelWithSize {

	protected long version;
	protected FeatureTable featureTable;
	protected BatchTable batchTable;
	/**
	 * Null until getNumberOfPickables first runs; after that it holds the cached count.
	 */
	protected Integer pickableCount;
	public long size;
	
	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public FeatureTable getFeatureTable() {
		return featureTable;
	}

	public void setFeatureTable(FeatureTable featureTable) {
		this.featureTable = featureTable;
	}

	public BatchTable getBatchTable() {
		return batchTable;
	}

	public void setBatchTable(BatchTable batchTable) {
		this.batchTable = batchTable;
	}

	@Override
	public abstract DrawState[] getDrawStates();

	@Override
	public abstract boolean prepareForRender();
	
	@Override
	public abstract void dispose();

	@Override
	public int getNumberOfPickables() {
		// Computed only once: a missing feature table or BATCH_LENGTH gives 0, and later table
		// changes don't alter the cached value.
		if(pickableCount == null) {
			pickableCount = 0;
			if(featureTable != null) {
				Integer len = featureTable.getGlobalIntegerProperty("BATCH_LENGTH");
				if(len != null) {
					pickableCount = len;
				}
			}
		}
		return pickableCount;
	}

	@Override
	public abstract int getPickStartValue();

	@Override
	public abstract void setPickStartValue(int pickStartValue);

	@Override
	public PickedFeature getFeatureWithId(int featureId) {
		// Requires batchTable to be set. A feature with no readable attributes yields null rather
		// than an empty feature.
		Map<String, Attribute> attributes = batchTable.getFeatureAttributes(featureId);
		if(attributes.isEmpty()) {
			return null;
		}
		PickedFeature feature = new PickedFeature(featureId);
		for(Map.Entry<String, Attribute> e : attributes.entrySet()) {
			feature.setAttribute(e.getKey(), e.getValue());
		}
		return feature;
	}

	@Override
	public long getSizeInBytes() {
		return this.size;
	}

}
