/*
 * Turns a line geometry into an evenly spaced elevation profile for a chart. getValues converts
 * the line to EPSG:4326 and measures its length with Vincenty distances on WGS84. It then places
 * samples at equal ground spacing along the line and averages the heights that the
 * GeoPackageManager's elevation coverages give for each sample. The measured length is kept so
 * getXAxisMax, called after getValues, can scale the chart's distance axis.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.obj.panel.chart.ChartValueCallback;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

//This code currently assumes only EPSG:4326 projected geopackages.
public class ElevationChartValueCallback implements ChartValueCallback, CCPSLoadable {
	/**
	 * Must be a LineString: getValues casts it, so any other geometry type fails there.
	 */
	private Geometry geometry;
	/**
	 * Written by getValues and read by getXAxisMax; it stays 0 until getValues has run.
	 */
	private double lineLengthMeters;

	@ScriptCallable
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	@Override
	public long[] getValues(int maxValues) {
		LineString convertedLS = (LineString) Converter.convert((LineString) geometry, SRS.EPSG4326);
		lineLengthMeters = measureDistanceBetweenPointsInMeters(convertedLS);
		// maxValues samples span maxValues - 1 gaps, e.g. a 1000 m line with maxValues 11 gives
		// one sample every 100 m.
		double distancePerValue = lineLengthMeters / (maxValues - 1);
		List<Point> allPoints = new LinkedList<Point>();
		List<Point> points = convertedLS.getPoints();

		//Go through all of the points on the line string using distance from last pnt
		//to find the correct lat/long to add to chart points
		if (points != null && points.size() > 0) {
			Point curPoint;
			double distanceBetweenPoints;
			double distanceInLine;
			double distanceToNextPoint = distancePerValue;
			double pecentOfLine;
			double computedDistanceToNextPoint;
			Point newPoint;
			Point lastPoint = null;
			for (Iterator<Point> iter = points.iterator(); iter.hasNext(); ) {
				curPoint = iter.next();
				if (lastPoint != null) {
					distanceBetweenPoints = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lastPoint.getY(),
						lastPoint.getX(), curPoint.getY(), curPoint.getX());
					distanceInLine = 0;

					// Emits a sample each time another spacing step fits in what is left of this
					// segment; only the first step in a segment can be shorter than the full
					// spacing.
					while (distanceBetweenPoints - distanceInLine >= distanceToNextPoint) {
						//new point at this pcnt +distancePerValue
						distanceInLine += distanceToNextPoint;
						pecentOfLine = distanceInLine / distanceBetweenPoints;
						newPoint = pointAtPercent(lastPoint, curPoint, pecentOfLine);
						allPoints.add(newPoint);
						distanceToNextPoint = distancePerValue;
					}
					computedDistanceToNextPoint = distanceBetweenPoints - distanceInLine;
					// Carries the shortfall into the next segment: with 100 m spacing, a 250 m
					// segment yields samples at 100 and 200 m, leaving 50 m, so the next segment's
					// first sample falls 50 m into it, 300 m along the line.
					distanceToNextPoint = distanceToNextPoint - computedDistanceToNextPoint;
					lastPoint = curPoint;
				} else {
					lastPoint = curPoint;
					allPoints.add(curPoint);

				}
			}
			// Floating-point sums can leave the last sample short of the line's end; appending the
			// final vertex makes the profile finish at the end point.
			if (allPoints.size() < maxValues) {
				allPoints.add(lastPoint); //make sure last point is on the end
			}

		}

		// Ground distance per sample, divided by 0.00028 (the 0.28 mm standard pixel size of WMTS)
		// to give the scale used to pick each coverage's tile matrix.
		double metersPerValue = lineLengthMeters / (double) allPoints.size();

		ArrayList<GeoPackageElevationLayer> geoPackageElevationLayers = GeoPackageManager.getInstance()
			.getElevationCoverages(geometry);
		ArrayList<GeoPackageElevationOverlay> geoPackageElevationOverlays = new ArrayList<>();

		ArrayList<TileMatrixSet.TileMatrix> tileMatrices = new ArrayList<TileMatrixSet.TileMatrix>();

		// Coverages with no tile matrix for that scale are dropped; the two lists stay
		// index-aligned, so j below pairs each matrix with its overlay.
		for (GeoPackageElevationLayer layer : geoPackageElevationLayers) {
			GeoPackageElevationOverlay geoPackageElevationOverlay = (GeoPackageElevationOverlay) layer.getOverlay();
			TileMatrixSet.TileMatrix tileMatrix = geoPackageElevationOverlay.getTileMatrix(
				metersPerValue / 0.00028);
			if (tileMatrix != null) {
				tileMatrices.add(tileMatrix);
				geoPackageElevationOverlays.add(geoPackageElevationOverlay);
			}
		}

		// One value per sample, so the length can differ from maxValues; a line with no points
		// gives an empty array.
		long[] elevs = new long[allPoints.size()];

		// No elevation coverage for this line: all values stay zero
		if (tileMatrices.size() == 0) {
			return elevs;
		}

		PointD elvPoint = new PointD();
		double sum;
		double count;
		int j;
		double elev;

		int i = 0;
		for (Point point : allPoints) {
			sum = Double.NaN;
			count = 0;
			j = 0;
			for (TileMatrixSet.TileMatrix tileM : tileMatrices) {
				GeoPackageElevationOverlay geoPackageElevationOverlay = geoPackageElevationOverlays.get(j);

				j++;
				// Tile matrix identifiers must be integer strings, otherwise parseInt throws
				// NumberFormatException.
				int zoomLevel = Integer.parseInt(tileM.getIdentifier());

				elev = geoPackageElevationOverlay.getElevation(elvPoint, tileM, zoomLevel, SRS.EPSG4326,
					new PointD(point.getX(), point.getY()));

				if (!Double.isNaN(elev)) {
					if (!Double.isNaN(sum)) {
						sum += elev;
					} else {
						sum = elev;
					}
					count++;
				}
			}

			if (!Double.isNaN(sum)) {
				// Mean of the coverages that answered, truncated toward zero: 10.6 and 11.0 give
				// 10.
				elevs[i] = (long) (sum / count);
			} else {
				// When no coverage answers, the previous sample's height is reused, and the first
				// sample falls back to 0.
				elevs[i] = i > 0 ? elevs[i - 1] : 0;
			}
			i++;
		}

		return elevs;
	}

	@Override
	public long getXAxisMax() {
		return (long) lineLengthMeters;
	}

	/**
	 * Interpolates linearly in the points' own coordinates, e.g. percent 0.25 from x 10 to x 14
	 * gives 11; equal coordinates are copied so the result keeps the exact value.
	 */
	private Point pointAtPercent(Point start, Point end, double percent) {
		double x;
		if (start.getX() != end.getX()) {
			x = start.getX() + (percent * (end.getX() - start.getX()));
		} else {
			x = start.getX();
		}
		double y;
		if (start.getY() != end.getY()) {
			y = start.getY() + (percent * (end.getY() - start.getY()));
		} else {
			y = start.getY();
		}
		return new Point(start.getSrs(), x, y);
	}

	/**
	 * Sums Vincenty distances between consecutive vertices, reading Y as latitude and X as
	 * longitude; a null, empty or single-point list gives 0.
	 */
	private double measureDistanceBetweenPointsInMeters(LineString lineString) {
		List<Point> points = lineString.getPoints();
		if (points != null && points.size() > 0) {
			double totalMeters = 0;
			Point curPoint;
			Iterator<Point> iter;
			Point lastPoint = null;
			for (iter = points.iterator(); iter.hasNext(); ) {
				curPoint = iter.next();
				if (lastPoint != null) {
					totalMeters += SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lastPoint.getY(),
						lastPoint.getX(), curPoint.getY(), curPoint.getX());
					lastPoint = curPoint;
				} else {
					lastPoint = curPoint;
				}
			}
			return totalMeters;
		}
		return 0;
	}

}
