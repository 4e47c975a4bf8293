package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.Arrays;

import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;

public abstract class MapViewport {
	/**
	 * Divisor applied to the smallest preferred scale when "AllowOverzooming" is set, so the view
	 * can zoom past the projection's finest preferred scale.
	 */
	public static final double OVERZOOM_DENOMINATOR = GraphicsFactory.convertDipsToPixels(128.0);

	protected MapView mapView;
	protected SRS srs;
	protected double[] preferredMapScales;
	protected PointD center;
	protected double scale;
	protected boolean dirtyFromPixelMatrix;
	protected boolean dirtyToPixelMatrix;

	private FunctionBasedCallback scaleListener;
	private Envelope bounds;
	private String mapRegionChangedFunction;

	/**
	 * Starts with SRS.NONE and no preferred scales, so the first setScale call switches to
	 * EPSG:3857 to get a scale range.
	 */
	public MapViewport(MapView mapView) {
		this.mapView = mapView;
		this.srs = SRS.NONE;
		this.center = new PointD(0, 0);
		this.scale = 100000; // default scale until an SRS provides preferred scales
		dirtyFromPixelMatrix = true;
		dirtyToPixelMatrix = true;
	}
	
	/**
	 * Copies state into this instance without calling markMatricesDirty, so the region-changed
	 * function is not run. Preferred scales and bounds are cloned so the two viewports never share
	 * those objects.
	 */
	public void copy(MapViewport viewport) {
		this.srs = viewport.srs;
		this.preferredMapScales = viewport.preferredMapScales.clone();
		this.center.x = viewport.center.x;
		this.center.y = viewport.center.y;
		this.scale = viewport.scale;
		dirtyFromPixelMatrix = true;
		dirtyToPixelMatrix = true;
		this.bounds = (Envelope)viewport.bounds.clone();
	}

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Maps the view corners back to map units. Min and max are taken per axis because the y axis
	 * is flipped between pixels and map units. The result is clipped to the projection's bounds.
	 */
	public Envelope getNativeEnvelope() {
		MapView mv = getMapView();
		PointD ul = new PointD(), lr = new PointD();
		fromPixels(0, 0, ul);
		fromPixels(mv.getWidth(), mv.getHeight(), lr);

		Envelope mapSrsBounds = getSrs().getProjectionInfo().getBounds();

		double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
		double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
		double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
		double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);
		return new Envelope(getSrs(), minX, minY, maxX, maxY);
	}

	public SRS getSrs() {
		return srs;
	}

	/**
	 * Changing to a different real SRS converts the center into the new SRS and forces a rescale.
	 * Preferred scales come from the projection info and are sorted and then capped to what fits
	 * the view.
	 */
	public void setSrs(SRS srs) {
		SRS oldSrs = this.srs;
		this.srs = srs;
		if ((srs != null) && (!srs.equals(SRS.IMAGE_PIXELS))) {
			SRS.ProjectionInfo info = srs.getProjectionInfo();
			if (info != null) {
				bounds = info.getBounds();

				double[] scales = info.getPreferredScales();
				if (scales != null) {
					if (PropertyManager.booleanValueForKey("AllowOverzooming", false)) {
						// Divides a copy so the change does not reach the array returned by
						// getPreferredScales. The first entry is divided here and the array is
						// sorted later.
						scales = Arrays.copyOf(scales, scales.length);
						scales[0] /= OVERZOOM_DENOMINATOR;
					}
					setPreferredMapScales(scales);
					adjustMapScales();
				}
			}
			if ((oldSrs != null) && (!oldSrs.equals(SRS.NONE)) && (!oldSrs.equals(srs))) {
				// need to convert from the old projection
				center = Converter.convert(oldSrs, srs, center);
				// If the converted center is outside the new bounds, the view moves to the
				// centroid. MAX_VALUE is then clamped to the largest preferred scale, which shows
				// the whole extent.
				if (!bounds.contains(new net.dorroria.ccps.obj.panel.map.geometry.Point(srs, center.x, center.y))) {
					// converted point lies outside the bounds, fall back to the centroid
					net.dorroria.ccps.obj.panel.map.geometry.Point centroid = bounds.getCentroid();
					center = new PointD(centroid.getX(), centroid.getY());
					scale = Double.MAX_VALUE;
				}
				// Setting the scale to 0 first makes setScale see a change, so it clamps, marks
				// the matrices dirty and fires the callbacks.
				double _scale = scale;
				scale = 0;
				setScale(_scale); // Force rescale
			}
		}
	}

	/**
	 * Re-caps the preferred scales against the current view size, then reapplies the current scale
	 * through the same forced rescale as setSrs.
	 */
	public void resetMapScales() {
		adjustMapScales();
		double _scale = scale;
		scale = 0;
		setScale(_scale);
	}

	public double[] getPreferredMapScales() {
		return preferredMapScales;
	}

	/**
	 * The given array is stored and sorted in place rather than copied. setScale and the getScale
	 * lookups rely on ascending order.
	 */
	public void setPreferredMapScales(double[] preferredMapScales) {
		this.preferredMapScales = preferredMapScales;
		Arrays.sort(this.preferredMapScales);
	}

	/**
	 * Caps each preferred scale at the units-per-pixel needed to fit the whole bounds in the view.
	 * For example, 40,000,000 m of width over 1000 px gives a cap of 40,000. Pixel SRSs, a
	 * zero-sized view or missing scales skip the cap.
	 */
	public void adjustMapScales() {
		if ((srs != null)
				&& (!srs.equals(SRS.IMAGE_PIXELS)) && (!srs.equals(SRS.SCREEN_PIXELS))
				&& (!srs.equals(SRS.NONE))
				&&
				(preferredMapScales != null)
				&& (mapView.getWidth() > 0) && (mapView.getHeight() > 0)) {
			if (!bounds.getSrs().equals(srs))
				bounds = srs.getProjectionInfo().getBounds();

			double maxZoom = Math.max(
					(bounds.getMaxX() - bounds.getMinX()) / mapView.getWidth(),
					(bounds.getMaxY() - bounds.getMinY()) / mapView.getHeight());

			maxZoom = adjustScaleFromDegrees(maxZoom);
			for(int i = 0; i < preferredMapScales.length; i++) {
				if(preferredMapScales[i] > maxZoom) {
					preferredMapScales[i] = maxZoom;
				}
			}
		}
	}

	public PointD getCenter() {
		return new PointD(center.x, center.y);
	}

	/**
	 * The given object is kept, not copied. Changing it later moves the view without marking the
	 * matrices dirty. setScale re-clamps the scale and notifies the listener.
	 */
	public void setCenter(PointD center) {
		this.center = center;
		markMatricesDirty();
		setScale(scale);
	}

	public void setCenter(Point center) {
		// Converts with the current matrices and writes into this.center before the matrices are
		// marked dirty.
		fromPixels(center, this.center);
		setCenter(this.center);
	}

	/**
	 * Sends the current values immediately, so the listener does not wait for the next change.
	 */
	public void setScaleListener(FunctionBasedCallback scaleListener) {
		this.scaleListener = scaleListener;
		this.scaleListener.setArgs(new Object[] { scale, adjustedScale() });
		this.scaleListener.finished();
	}

	public double getScale() {
		return scale;
	}

	public double getDensityAdjustedScale() {
		return GraphicsFactory.convertDipsToPixels(scale);
	}

	/**
	 * Clamps to the range of preferredMapScales, which must be non-empty. The scale listener is
	 * notified on every call, even when nothing changed.
	 */
	public void setScale(double scale) {
		if (preferredMapScales == null) {
			setSrs(SRS.EPSG3857);
		}
		double minScale = preferredMapScales[0];
		double maxScale = preferredMapScales[preferredMapScales.length - 1];

		if ((this.scale != scale) || (this.scale < minScale) || (this.scale > maxScale)) {
			this.scale = scale;
			if (this.scale < minScale)
				this.scale = minScale;
			if (this.scale > maxScale)
				this.scale = maxScale;
			markMatricesDirty();


		}
		if(scaleListener != null) {
			double adjustedScale = adjustedScale();
			scaleListener.setArgs(new Object[] { scale, adjustedScale });
			scaleListener.finished();
		}
	}

	/**
	 * Averages the vertical and horizontal map scale measured across 2 cm of screen around the
	 * center. For example, 160 dpi gives about 63 px per cm, so the sample points are about 126 px
	 * apart.
	 */
	public double adjustedScale() {
		DisplayMetrics x = GraphicsFactory.getDisplayMetrics();
		float dpcm = x.densityDpi / 2.54f;

		Point centerPixel = GraphicsFactory.createPoint();
		toPixels(center, centerPixel);

		Point top = GraphicsFactory.createPoint(centerPixel.getX(), (int) (centerPixel.getY() - dpcm + 0.5f));
		Point bot = GraphicsFactory.createPoint(centerPixel.getX(), (int) (centerPixel.getY() + dpcm + 0.5f));
		double vertScale = crosshairScale(top, bot);

		Point left = GraphicsFactory.createPoint((int) (centerPixel.getX() - dpcm + 0.5f), centerPixel.getY());
		Point rght = GraphicsFactory.createPoint((int) (centerPixel.getX() + dpcm + 0.5f), centerPixel.getY());
		double horzScale = crosshairScale(left, rght);

		return ((vertScale  + horzScale) / 2);
	}

	// map scale from the ground distance between two screen points 2 cm apart
	private double crosshairScale(Point p1, Point p2) {
		PointD p1D = new PointD();
		fromPixels(p1, p1D);
		PointD p2D = new PointD();
		fromPixels(p2, p2D);
		PointD p1Geo = Converter.convert(getSrs(), SRS.EPSG4326, p1D);
		PointD p2Geo = Converter.convert(getSrs(), SRS.EPSG4326, p2D);
		double length = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, p1Geo.y, p1Geo.x, p2Geo.y, p2Geo.x);
		// The distance in meters covers 2 cm, so the denominator is length / 0.02. For example,
		// 500 m gives 1:25,000.
		return (length * 50);
	}

	/**
	 * Returns the first preferred scale above the given one, or the largest if none is above.
	 * Requires the ascending sort.
	 */
	double getScaleIn(double scale) {
		for(int i = 0; i < preferredMapScales.length; i++) {
			if(preferredMapScales[i] > scale) {
				return preferredMapScales[i];
			}
		}
		return preferredMapScales[preferredMapScales.length -1];
	}

	/**
	 * Returns the last preferred scale below the given one, or the smallest if none is below.
	 */
	double getScaleOut(double scale) {
		for(int i = preferredMapScales.length -1; i >= 0; i--) {
			if(preferredMapScales[i] <scale) {
				return preferredMapScales[i];
			}
		}
		return preferredMapScales[0];
	}

	/**
	 * Deprecated in favour of using the {@link #fromPixels(Point, PointD)}
	 * method allowing the caller to reuse a PointD object.
	 *
	 * @param pixelPoint
	 * @return
	 */
	@Deprecated
	public PointD fromPixels(Point pixelPoint) {
		return fromPixels(pixelPoint.getX(), pixelPoint.getY(), null);
	}

	/**
	 * Deprecated in favour of using the {@link #fromPixels(int, int, PointD)}
	 * method allowing the caller to reuse a PointD object.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	@Deprecated
	public PointD fromPixels(int x, int y) {
		return fromPixels(x, y, null);
	}

	public PointD fromPixels(Point pixelPoint, PointD crsPoint) {
		return fromPixels(pixelPoint.getX(), pixelPoint.getY(), crsPoint);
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
	public abstract PointD fromPixels(int pixelX, int pixelY, PointD crsPoint);

	/**
	 * @deprecated in favour of using the
	 *             {@link #toPixels(PointD, Point)}
	 *             method allowing the caller to reuse a {@link Point} object.
	 * @param crsPoint
	 * @return
	 */
	@Deprecated
	public Point toPixels(PointD crsPoint) {
		return toPixels(crsPoint.x, crsPoint.y, null);
	}

	/**
	 * @deprecated in favour of using the
	 *             {@link #toPixels(PointD, Point)}
	 *             method allowing the caller to reuse a {@link Point} object.
	 * @param x
	 * @param y
	 * @return
	 */
	@Deprecated
	public Point toPixels(double x, double y) {
		return toPixels(x, y, null);
	}

	public Point toPixels(PointD crsPoint, Point pixelPoint) {
		return toPixels(crsPoint.x, crsPoint.y, pixelPoint);
	}

	/**
	 * Convenience method to allow caller to pass in a CRS point object
	 * directly.
	 *
	 * @param point
	 *            the point to be converted
	 * @param pixelPoint
	 *            an optional object to be reused as the return value.
	 * @return
	 */
	public Point toPixels(net.dorroria.ccps.obj.panel.map.geometry.Point point, Point pixelPoint) {
		point = (net.dorroria.ccps.obj.panel.map.geometry.Point) Converter.convert(point, getSrs());
		return toPixels(point.getX(), point.getY(), pixelPoint);
	}

	/**
	 * Convert a CRS coordinate to screen coordinates.
	 *
	 * @param x
	 *            the x coordinate of interest.
	 * @param y
	 *            the y coordinate of interest.
	 * @param pixelPoint
	 *            the {@link Point} object to contain the result or, if null,
	 *            a new object is allocated.
	 * @return
	 */
	public abstract Point toPixels(double x, double y, Point pixelPoint);

	/**
	 * Runs the script's region-changed function on every center or scale change.
	 */
	protected void markMatricesDirty() {
		dirtyFromPixelMatrix = true;
		dirtyToPixelMatrix = true;

		if (mapRegionChangedFunction != null) {
			Functions.callFunction(mapRegionChangedFunction);
		}
	}


	public Envelope getBounds() {
		return bounds;
	}

	// Bounds must be in native projection
	public void setBounds(Envelope bounds) {
		// With no bounds, the projection's bounds are used. An SRS shown as "CRS:84" with no
		// projection info is replaced by EPSG:4326.
		if (bounds != null)
			this.bounds = bounds;
		else
			// No bounds given, fall back to the projection's bounds
			if ((srs != null) && (srs.getProjectionInfo() != null)) {
				this.bounds = srs.getProjectionInfo().getBounds();
			} else {
				if ((srs != null) && (srs.getProjectionInfo() == null)) {
					if (srs.getDisplayString().equals("CRS:84")) {
						srs = SRS.EPSG4326;
						setSrs(SRS.EPSG4326);
					}
				}
			}
	}

	public void setMapRegionChangedFunction(String mapRegionChangedFunction) {
		this.mapRegionChangedFunction = mapRegionChangedFunction;
	}

	public double adjustScaleFromDegrees(double scale) {
		return adjustScaleFromDegrees(scale, getSrs());
	}

	/**
	 * Scales only EPSG:4326 and EPSG:4269 by a fixed factor. adjustScaleFromMeters divides by the
	 * same factor, so the two are inverses up to rounding.
	 */
	public static double adjustScaleFromDegrees(double scale, SRS srs) {
		if (srs.equals(SRS.EPSG4326)
				|| srs.equals(SRS.EPSG4269))
			return scale * 111319.49079327355;
		return scale;
	}

	public double adjustScaleFromMeters(double scale) {
		return adjustScaleFromMeters(scale, getSrs());
	}

	public static double adjustScaleFromMeters(double scale, SRS srs) {
		if (srs.equals(SRS.EPSG4326)
				|| srs.equals(SRS.EPSG4269))
			return scale / 111319.49079327355;
		return scale;
	}

	@Override
	public String toString() {
		return "MapViewport [center=" + center + ", scale=" + scale
				+ ", bounds=" + bounds + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapViewport other = (MapViewport) obj;
		if (bounds == null) {
			if (other.bounds != null)
				return false;
		} else if (!bounds.equals(other.bounds))
			return false;
		if (center == null) {
			if (other.center != null)
				return false;
		} else if (!center.equals(other.center))
			return false;
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		if (srs == null) {
			if (other.srs != null)
				return false;
		} else if (!srs.equals(other.srs))
			return false;
		return true;
	}
}
