package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * Indicates a {@link Feature} that should be drawn in a geometrically correct
 * manner (as opposed to an animation overlay that is always drawn right-side up
 * on the map).
 * 
 */
public interface GeoImageFeature {

	/**
	 * True if this feature should be drawn in a geometrically correct manner;
	 * false if this feature should be drawn upright (conforming with
	 * {@link AnimationFeature}).
	 * 
	 * @return true if this feature is a geoimage; false otherwise
	 */
	public boolean shouldDrawGeoImage();
	
}
