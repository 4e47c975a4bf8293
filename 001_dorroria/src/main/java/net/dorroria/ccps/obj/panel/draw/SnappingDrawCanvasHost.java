/*
 * Extends the draw canvas host with snapping: whether snapping is required, which feature lies at
 * a screen position, and the snap point on it.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface SnappingDrawCanvasHost extends DrawCanvasHost {
	boolean isSnappingRequired();

	DisplayableFeature getSnapFeatureAt(float x, float y);

	Point getSnapPoint(DisplayableFeature feature, Point p);
}
