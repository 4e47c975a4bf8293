/*
 * Pans the map by moving the viewport center in a straight line from a start point to an end point
 * over 200 ms, invalidating the map after every step.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

class P2PAnimator extends Animator {
	private static final long ANIMATION_DURATION = 200;

	private MapView mapView;
	private PointD startPoint;
	private PointD endPoint;

	public P2PAnimator(MapView mapView, PointD startPoint, PointD endPoint) {
		super(ANIMATION_DURATION);
		this.mapView = mapView;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	@Override
	public void stepAnimation(double progressPercent) {
		if(isFinished()) {
			mapView.getViewport().setCenter(new PointD(endPoint.x, endPoint.y));
		} else {
			// Offset scales linearly: start x 0, end x 100, progress 0.25 gives x 25.
			double xChange = (endPoint.x - startPoint.x) * progressPercent;
			double yChange = (endPoint.y - startPoint.y) * progressPercent;
			mapView.getViewport().setCenter(new PointD(startPoint.x + xChange, startPoint.y + yChange));
		}
		mapView.invalidateMap();
	}
}
