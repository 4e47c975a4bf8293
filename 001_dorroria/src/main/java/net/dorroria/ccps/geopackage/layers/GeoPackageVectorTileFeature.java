/*
 * Holds one feature from a vector tile: its id, layer name, style, geometry and attribute data,
 * passed to the superclass with a null feature layer. When a `FeatureAPI` is set, displaying the
 * feature looks up a fuller copy by layer name and id on a background thread and runs its
 * selection function on that copy. Without one, the superclass display is used. Two features are
 * equal when their class, feature layer and id match.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.LinkedHashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.openapi.ogc.feature.FeatureAPI;
import net.dorroria.ccps.script.function.Functions;

public class GeoPackageVectorTileFeature extends GeoPackageFeature {

	private static final Logger LOG = LoggerFactory.getLogger();
	private String id;
	private BufferedGeometry geometry;
	private Style fallbackStyle;
	private String featureClass;
	private GeoPackage geoPackage;
	private FeatureAPI featureAPI;


	/**
	 * The feature layer given to the superclass is null; only the layer name is kept, through
	 * `setLayerName`.
	 */
	public GeoPackageVectorTileFeature(String id, String layerName, Style style, BufferedGeometry geometry, LinkedHashMap<String, GeoPackageFeatureData> data){
		super(null, data);
		this.id = id;
		this.style = style;
		this.geometry = geometry;
		this.setLayerName(layerName);
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	public void setGeoPackage(GeoPackage geoPackage){
		this.geoPackage = geoPackage;
	}

	@Override
	public GeoPackage getGeoPackage() {
		return geoPackage;
	}

	@Override
	public String getFeatureClass() {
		return featureClass;
	}

	@Override
	@ScriptCallable
	public boolean has3DRepresentation() {
		return false;
	}

	@Override
	public boolean showGlows() {
		return true;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	@ScriptCallable
	public BufferedGeometry getBufferedGeometry() {
		return this.geometry;
	}

	@Override
	@ScriptCallable
	public Style getStyle() {
		return this.style;
	}

	@Override
	public Style getFallbackStyle() {
		return fallbackStyle;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setBufferedGeometry(BufferedGeometry geometry){
		this.geometry = geometry;
	}

	public void setStyle(Style style){
		this.style = style;
	}

	public void setFallbackStyle(Style style){
		this.fallbackStyle = style;
	}

	public void setFeatureClass(String featureClassId){
		this.featureClass = featureClassId;
	}

	public void setTitleData(GeoPackageFeatureData data) {
		this.titleData = data;
	}

	public void setDescriptionData(GeoPackageFeatureData descData) {
		this.descriptionData= descData;
	}

	/**
	 * With an API set, this returns at once and the lookup and display happen on the "FeatureAPI
	 * Thread".
	 */
	@Override
	@ScriptCallable
	public void displayFeature(){
		if (featureAPI != null){
			final GeoPackageVectorTileFeature feature = this;
			Thread featureAPIThread = new Thread(new Runnable(){

				@Override
				public void run() {
					_displayFeature(feature);

				}

			},"FeatureAPI Thread");
			featureAPIThread.start();
		} else {
			super.displayFeature();
		}
	}

	public FeatureAPI getFeatureAPI(){
		return featureAPI;
	}

	public void setFeatureAPI(FeatureAPI featureAPI){
		this.featureAPI = featureAPI;
	}

	/**
	 * Runs the selection function with this feature as argument, but only when a function id is
	 * set.
	 */
	public void callFeatureFunction() {
		if (featuredSelectedFunctionId != null){
			Functions.callFunction(this.featuredSelectedFunctionId, this);
		}
	}

	/**
	 * Clears data before the lookup. A found feature loses its "recent observation" entry and runs
	 * its own function. A null result falls back to the superclass display, on the background
	 * thread. Errors are logged and not rethrown.
	 */
	private void _displayFeature(GeoPackageVectorTileFeature f) {
		try {
			clearData();

			GeoPackageVectorTileFeature feature = featureAPI.getFeature(f.getLayerName(), f.getId(), null);
			if (feature !=  null){
				feature.data.remove("recent observation");
				feature.callFeatureFunction();
			} else {
				super.displayFeature();
			}
		} catch (Exception e) {
			LOG.error(GeoPackageVectorTileFeature.class, "Unable to retrieve feature information.", e);
		}
	}

	/**
	 * Looks up the feature again on every call; `featureAPI` must be set, or this throws
	 * `NullPointerException`.
	 */
	public GeoPackageVectorTileFeature getFeature() {
		GeoPackageVectorTileFeature feature = featureAPI.getFeature(this.getLayerName(), id, null);
		return feature;
	}

	/**
	 * Style, geometry and data play no part in equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPackageFeature other = (GeoPackageFeature) obj;
		if (this.getGeoPackageFeatureLayer() == null) {
			if (other.getGeoPackageFeatureLayer() != null)
				return false;
		} else if (!this.getGeoPackageFeatureLayer().equals(other.getGeoPackageFeatureLayer()))
			return false;
		if (this.getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * The data map must be a `LinkedHashMap`, or the cast throws `ClassCastException`. Title data
	 * is rebuilt from the feature class and id. Description data, fallback style, GeoPackage and
	 * `FeatureAPI` are not set on the clone.
	 */
	@Override
	public GeoPackageVectorTileFeature clone() {
		GeoPackageVectorTileFeature clone = new GeoPackageVectorTileFeature(this.getId(), this.getLayerName(), this.getStyle(), this.getBufferedGeometry(), (LinkedHashMap<String, GeoPackageFeatureData>) this.data);
		clone.setFeatureClass(this.getFeatureClass());
		clone.setTitleData(new GeoPackageFeatureData(this.getFeatureClass(), this.getId()));
		return clone;
	}



}
