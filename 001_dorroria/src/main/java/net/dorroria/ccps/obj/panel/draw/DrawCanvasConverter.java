/*
 * An identity converter: both directions return the given geometry unchanged, and subclasses
 * override them to reproject.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

public class DrawCanvasConverter {

	public Geometry convertToNative(Geometry geometry) {
		return geometry;
	}

	public Geometry convertToScreen(Geometry nativeGeometry) {
		return nativeGeometry;
	}

}
