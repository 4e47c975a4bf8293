package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;

/**
 * A {@link Feature} that provides a custom {@link Interpolation} method
 * 
 */
public interface ProvidesCustomInterpolationMethod {
	
	/**
	 * 
	 * @return the custom {@link Interpolation} for points in the feature being displayed
	 */
	Interpolation customInterpolationMethod();
	
}
