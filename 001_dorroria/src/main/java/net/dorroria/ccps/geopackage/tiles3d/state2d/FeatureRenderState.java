/*
 * Holds one feature's drawing state: its alpha, whether it is shown, and a dirty flag that
 * LayerFeatureState.markDirty sets for all features of a layer at once.
 */
package net.dorroria.ccps.geopackage.tiles3d.state2d;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;

public class FeatureRenderState {
	private double alpha = 0;
	private boolean enabled = true;
	private GeoPackageFeature feature;
	/**
	 * Starts false and changes only through setDirty, including the bulk calls from
	 * LayerFeatureState.markDirty.
	 */
	private boolean isDirty = false;

	public FeatureRenderState(GeoPackageFeature feature, double alpha, boolean enabled) {
		super();
		this.alpha = alpha;
		this.enabled = enabled;
		setFeature(feature);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public GeoPackageFeature getFeature() {
		return feature;
	}

	public void setFeature(GeoPackageFeature feature) {
		this.feature = feature;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

}
