/*
 * Holds the render states of one layer's features keyed by FeatureMappingCacheKey, lets them be
 * read or added one at a time or in bulk, and can flag all of them dirty at once.
 */
package net.dorroria.ccps.geopackage.tiles3d.state2d;

import java.util.HashMap;
import java.util.Map;

public class LayerFeatureState {
	private Map<FeatureMappingCacheKey, FeatureRenderState> featureRenderStates 
			= new HashMap<FeatureMappingCacheKey, FeatureRenderState>();

	public FeatureRenderState getFeatureRenderState(FeatureMappingCacheKey id) {
		return featureRenderStates.get(id);
	}
	
	public void addFeatureRenderState(FeatureMappingCacheKey id, FeatureRenderState renderState) {
		featureRenderStates.put(id, renderState);
	}

	public boolean hasTileId(Long tileId) {
		// Linear scan over every key; returns true at the first key whose tile id equals the given
		// one.
		for (FeatureMappingCacheKey key : featureRenderStates.keySet()) {
			if (key.getTileId().equals(tileId)) {
				return true;
			}
		}
		return false;
	}

	public void addAllRenderStates(Map<FeatureMappingCacheKey, FeatureRenderState> featureRenderStates) {
		// A null map is ignored; entries whose keys already exist replace the stored states.
		if (featureRenderStates != null) {
			this.featureRenderStates.putAll(featureRenderStates);
		}
	}

	public void markDirty() {
		for (FeatureRenderState renderState : featureRenderStates.values()) {
			renderState.setDirty(true);
		}
	}
}
