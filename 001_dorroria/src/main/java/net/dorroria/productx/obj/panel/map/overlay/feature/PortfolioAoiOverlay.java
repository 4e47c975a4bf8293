/*
 * Area-of-interest overlay that draws the given geometry as its parent does, but reports its own
 * service endpoint name to scripts.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.aoi.AoiOverlay;

public class PortfolioAoiOverlay extends AoiOverlay {
	public PortfolioAoiOverlay(Geometry aoi) {
		super(aoi);
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "portfolio_aoi_overlay";
	}
}
