/*
 * Overlay that can build a feature-info request URL for a point.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import net.dorroria.ccps.graphics.Point;

public interface GetFeatureOverlay {
	public boolean isGetFeatureSupported();

	public String generateGetFeatureInfoUrl(Point point);
}
