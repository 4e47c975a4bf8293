/*
 * Wraps one area-of-interest geometry as a map feature that is drawn with a fixed stroke style but
 * has no id, data or description. It cannot be opened for display, and its title and summary come
 * from the same localized string.
 */
package net.dorroria.ccps.obj.panel.map.overlay.aoi;

import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.I18N;

class AoiFeature implements DisplayableFeature {
	private BufferedGeometry aoi;
	
	/**
	 * A single style object shared by every instance, set once in the static block, so changing it
	 * affects all AOI features.
	 */
	private static final Style AOI_STYLE = new Style();
	
	static {
		AOI_STYLE.setStrokeColor("#FF00FF");
		AOI_STYLE.setStrokeWeight(3.0);
		AOI_STYLE.setStrokeOpacity(0.5);
	}
	
	public AoiFeature(Geometry aoi) {
		// The geometry is wrapped in a BufferedGeometry once, at construction.
		this.aoi = new BufferedGeometry(aoi);
	}
	
	@Override
	public BufferedGeometry getBufferedGeometry() {
		return this.aoi;
	}

	@Override
	public Style getStyle() {
		return AOI_STYLE;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public String getData(String dataName) {
		return null;
	}

	@Override
	public boolean isDisplayable() {
		// Returns false and displayFeature does nothing, so the feature is only drawn and never
		// opened.
		return false;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return I18N.getString("area_of_interest");
	}

	@Override
	public CharSequence getDescription() {
		return null;
	}

	@Override
	public void displayFeature() {
		// do nothing
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public CharSequence getSummary() {
		return I18N.getString("area_of_interest");
	}
}
