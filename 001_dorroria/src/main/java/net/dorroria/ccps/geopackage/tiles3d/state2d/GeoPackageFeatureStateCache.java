/*
 * Keeps one process-wide map from layer keys to LayerFeatureState, reached through getInstance, so
 * all callers share the computed feature states. getFeatureState looks up the layer first and then
 * the feature key inside it.
 */
package net.dorroria.ccps.geopackage.tiles3d.state2d;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

/**
 * This class serves as a cache for the calculated feature states of feature layers.
 */
public class GeoPackageFeatureStateCache {
	private static GeoPackageFeatureStateCache instance;
	private Map<LayerStateCacheKey, LayerFeatureState> featureStates = 
			new HashMap<LayerStateCacheKey, LayerFeatureState>();
	
	/**
	 * Protected, so outside code not in this package or a subclass gets the shared object through
	 * getInstance.
	 */
	protected GeoPackageFeatureStateCache() {}
	
	@ScriptCallable
	public static GeoPackageFeatureStateCache getInstance() {
		if (instance == null) {
			synchronized (GeoPackageFeatureStateCache.class) {
				// The second null check inside the lock stops two threads that both saw null from
				// each creating an instance.
				if (instance == null) {
					instance = new GeoPackageFeatureStateCache();
				}
			}
		}
		return instance;
	}
	
	public LayerFeatureState getLayerState(LayerStateCacheKey cacheKey) {
		return featureStates.get(cacheKey);
	}
	
	public FeatureRenderState getFeatureState(LayerStateCacheKey cacheKey, FeatureMappingCacheKey id) {
		LayerFeatureState layerState = featureStates.get(cacheKey);
		if (layerState != null) {
			return layerState.getFeatureRenderState(id);
		}
		// Null when the layer key is unknown; a known layer without that feature also yields null.
		return null;
	}
	
	public void putLayerState(LayerStateCacheKey cacheKey, LayerFeatureState layerState) {
		// Replaces any state already stored under an equal key.
		featureStates.put(cacheKey, layerState);
	}
}
