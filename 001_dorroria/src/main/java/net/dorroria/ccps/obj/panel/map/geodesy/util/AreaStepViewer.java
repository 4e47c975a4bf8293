package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Receives the progress of an area computation that is built up triangle by triangle, one call per
 * step.
 */
public interface AreaStepViewer {

	/**
	 * Sets a step in the area finding process
	 * @param complete the completed triangles
	 * @param nextTriangle the next triangle
	 * @param coveredArea the area covered by complete
	 * @param areaOnCircle total covered area
	 */
	void setStep(List<Point> complete, GeodesicTriangle nextTriangle, double coveredArea, double areaOnCircle);

}
