package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * Used to be able to keep track of temporary overrides on GeoPackageFeatures
 */
public class GeoPackageFeatureOverrides {
	/**
	 * Keyed first by layer key (GeoPackage file absolute path, "|", table name), then by raw
	 * feature id. Entries stay until they are cleared for one layer or for all layers.
	 */
	private static final Map<String, Map<Long, GeoPackageFeatureOverrides>> overrides = new HashMap<String, Map<Long, GeoPackageFeatureOverrides>>();

	/**
	 * Gets the overrides for the requested GeoPackageFeature
	 * @param feature The feature to retrieve overrides for
	 * @return The overrides for this feature, or null if none exist
	 */
	public static GeoPackageFeatureOverrides getOverrides(GeoPackageFeature feature) {
		// Read-only lookup: returns null when either the layer or the feature has no entry, and
		// never adds one.
		return getOverrides(feature.getGeoPackageFeatureLayer(), feature.getRawId(), false);

	}

	/**
	 * Sets a flag so we know to no longer show this feature
	 * @param feature The feature to hide
	 */
	public static void hideFeature(GeoPackageFeature feature) {
		GeoPackageFeatureOverrides featureOverrides = getOrCreateOverrides(feature);
		featureOverrides.shouldDisplay = false;
	}

	/**
	 * Sets a new geometry as an override for the requested feature
	 * @param layer The layer of the feature that should have an override
	 * @param id The ID of the feature that should have an override
	 * @param geometry The new geometry to display instead
	 * @param cacheable Indicates whether geometries should be cacheable
	 */
	public static void overrideGeometry(GeoPackageFeatureLayer layer, long id, Geometry geometry, Boolean cacheable) {
		GeoPackageFeatureOverrides featureOverrides = getOrCreateOverrides(layer, id);
		featureOverrides.geometry = geometry;
		featureOverrides.cacheable = cacheable;
	}

	private static GeoPackageFeatureOverrides getOrCreateOverrides(GeoPackageFeature feature) {
		return getOverrides(feature.getGeoPackageFeatureLayer(), feature.getRawId(), true);
	}

	private static GeoPackageFeatureOverrides getOrCreateOverrides(GeoPackageFeatureLayer layer, long id) {
		return getOverrides(layer, id, true);
	}

	/**
	 * With create false, returns null as soon as either level is missing and changes nothing. With
	 * create true, each missing level is built under a lock on the map it goes into, and looked up
	 * again inside the lock.
	 */
	private static GeoPackageFeatureOverrides getOverrides(GeoPackageFeatureLayer layer, long id, boolean create) {
		String key = getKeyForLayer(layer);
		Map<Long, GeoPackageFeatureOverrides> featureOverridesMap = overrides.get(key);
		if (featureOverridesMap == null) {
			if (!create) return null;

			synchronized(overrides) {
				// Check again, another thread may have beaten us here
				featureOverridesMap = overrides.get(key);
				if (featureOverridesMap == null) {
					featureOverridesMap = new HashMap<Long, GeoPackageFeatureOverrides>();
					overrides.put(key, featureOverridesMap);
				}
			}
		}

		GeoPackageFeatureOverrides featureOverrides = featureOverridesMap.get(id);
		if (featureOverrides == null) {
			if (!create) return null;

			synchronized(featureOverridesMap) {
				// Check again, another thread may have beaten us here
				featureOverrides = featureOverridesMap.get(id);
				if (featureOverrides == null) {
					featureOverrides = new GeoPackageFeatureOverrides();
					featureOverridesMap.put(id, featureOverrides);
				}
			}
		}

		return featureOverrides;
	}

	private static String getKeyForLayer(GeoPackageFeatureLayer layer) {
		// A table "roads" in /data/a.gpkg gives "/data/a.gpkg|roads", so the same table name in
		// two files gets two separate keys.
		return layer.getGeoPackageFile().getAbsolutePath() + "|" + layer.getTableName();
	}

	/**
	 * True once any feature of the layer has had an override created, until that layer is cleared.
	 */
	public static boolean hasOverrides(GeoPackageFeatureLayer layer) {
		return overrides.containsKey(getKeyForLayer(layer));
	}

	public static void clearAllOverrides(GeoPackageFeatureLayer layer) {
		overrides.remove(getKeyForLayer(layer));
	}

	public static void clearAllOverrides() {
		overrides.clear();
	}

	private Geometry geometry;
	/**
	 * Stays null unless hideFeature sets it, and that only ever sets false, so null means no
	 * display override.
	 */
	private Boolean shouldDisplay;
	private Boolean cacheable;

	public Geometry getGeometry() {
		return geometry;
	}

	public Boolean getShouldDisplay() {
		return shouldDisplay;
	}

	public Boolean getCacheable() {
		return cacheable;
	}
}
