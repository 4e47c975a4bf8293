package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.math.MatrixD;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * Affine pixel/map transform whose matrices are rebuilt lazily when the dirty flags are set.
 */
public class MapViewportD extends MapViewport implements Cloneable {
	private MatrixD fromPixelMatrix;
	private MatrixD toPixelMatrix;
	private double[] fromPixelPoint;
	private double[] toPixelPoint;

	public MapViewportD(MapView mapView) {
		super(mapView);

		this.mapView = mapView;
		fromPixelMatrix = new MatrixD();
		toPixelMatrix = new MatrixD();
		// These are shared scratch buffers, so conversions on one instance must not run
		// concurrently.
		fromPixelPoint = new double[2];
		toPixelPoint = new double[2];
	}

	/**
	 * Calculate a CRS coordinate for the specified screen coordinate.
	 *
	 * @param pixelX
	 *            the X screen coordinate to be converted.
	 * @param pixelY
	 *            the Y screen coordinate to be converted.
	 * @param crsPoint
	 *            the object in which responses values are to be returned. If
	 *            no value is specified, a new object will be allocated.
	 * @return the calculated coordinate (this will be the same object as
	 *         {@code crsPoint} if a value for that parameter was supplied).
	 */
	@Override
	public PointD fromPixels(int pixelX, int pixelY, PointD crsPoint) {
		refreshFromPixelMatrix();

		fromPixelPoint[0] = pixelX;
		fromPixelPoint[1] = pixelY;
		fromPixelMatrix.mapPoints(fromPixelPoint);

		// Map y is negated for every SRS except image pixels, because screen y grows downward.
		if (crsPoint == null) {
			if (srs.equals(SRS.IMAGE_PIXELS))
				crsPoint = new PointD(fromPixelPoint[0], fromPixelPoint[1]);
			else
				crsPoint = new PointD(fromPixelPoint[0], -fromPixelPoint[1]);
		} else {
			crsPoint.x = fromPixelPoint[0];
			if (srs.equals(SRS.IMAGE_PIXELS))
				crsPoint.y = fromPixelPoint[1];
			else
				crsPoint.y = -fromPixelPoint[1];
		}
		return crsPoint;
	}

	@Override
	public Point toPixels(double x, double y, Point destPoint) {
		refreshToPixelMatrix();

		toPixelPoint[0] = x;
		if ((srs != null) && srs.equals(SRS.IMAGE_PIXELS))
			toPixelPoint[1] = y;
		else
			toPixelPoint[1] = -y;
		toPixelMatrix.mapPoints(toPixelPoint);

		if (destPoint == null)
			destPoint = GraphicsFactory.createPoint((int) toPixelPoint[0], (int) toPixelPoint[1]);
		else
			destPoint.set((int) toPixelPoint[0], (int) toPixelPoint[1]);
		return destPoint;
	}

	private void refreshFromPixelMatrix() {
		if (dirtyFromPixelMatrix) {
			double _scale = adjustScaleFromMeters(scale);
			double px = -center.x / _scale + mapView.getWidth() / 2;
			double py;
			if (srs.equals(SRS.IMAGE_PIXELS))
				py = -center.y / _scale + mapView.getHeight() / 2;
			else
				py = center.y / _scale + mapView.getHeight() / 2;

			fromPixelMatrix.setScale(_scale, _scale);
			fromPixelMatrix.preTranslate(-px, -py);

			dirtyFromPixelMatrix = false;
		}
	}

	/**
	 * Maps x to x / scale + width / 2 - center.x / scale. For example, center x 0, scale 10 and
	 * width 800 put x = 100 at pixel 410. The from-pixel matrix is the inverse.
	 */
	private void refreshToPixelMatrix() {
		if (dirtyToPixelMatrix) {
			double _scale = adjustScaleFromMeters(scale);
			double px = -center.x / _scale + mapView.getWidth() / 2;
			double py;
			if (srs.equals(SRS.IMAGE_PIXELS))
				py = -center.y / _scale + mapView.getHeight() / 2;
			else
				py = center.y / _scale + mapView.getHeight() / 2;
			toPixelMatrix.setTranslate(px, py);
			toPixelMatrix.preScale(1 / _scale, 1 / _scale);

			dirtyToPixelMatrix = false;
		}
	}

	@Override
	public Object clone() {
		MapViewportD clone = new MapViewportD(mapView);
		clone.copy(this);
		return clone;
	}
}
