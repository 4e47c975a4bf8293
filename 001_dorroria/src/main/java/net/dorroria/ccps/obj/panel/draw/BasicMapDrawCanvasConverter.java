/*
 * Converts drawn geometry between screen pixels and the SRS of the displayed map panel's current
 * viewport, so that shapes are stored in the map's own coordinates and are turned back into pixels
 * for display.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class BasicMapDrawCanvasConverter extends DrawCanvasConverter implements CCPSLoadable {

	@Override
	public Geometry convertToNative(Geometry geometry) {
		return Converter.convert(geometry, MapPanel.getDisplayedMapPanel().getCurrentMapView()
				.getViewport().getSrs());
	}

	@Override
	public Geometry convertToScreen(Geometry nativeGeometry) {
		return Converter.convert(nativeGeometry, SRS.SCREEN_PIXELS);
	}

}
