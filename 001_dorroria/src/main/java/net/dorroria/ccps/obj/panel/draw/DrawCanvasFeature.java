/*
 * Holds one user-drawn shape with its style, text and draw mode, and turns the raw points the user
 * places into a concrete geometry. Callers feed points through setPoints, which picks a geometry
 * type from the draw mode and stores it in a BufferedGeometry that is reused across calls; the
 * same points list is kept for later editing and rotation. getEditPointFeatures walks that
 * geometry to produce draggable handles, with midpoint handles where edges can be split. Box and
 * Text shapes can be rotated: getRotationFeature places the handle, and handleRotation turns a
 * mouse position into a new angle and rebuilds the geometry through setPoints.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel.DrawMode;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CenteredUTM;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SupportsDeferredLabels;
import net.dorroria.ccps.obj.panel.map.overlay.feature.TextFeature;
import net.dorroria.ccps.util.GeometryUtils;

public class DrawCanvasFeature implements DisplayableFeature,
		TextFeature, SupportsDeferredLabels {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * Style used to render the shape. Edit handles use editStyle, or editSelectedStyle for the
	 * handle whose index matches the selected index.
	 */
	private Style activeStyle;
	private Style editStyle;
	private Style editSelectedStyle;

	private String id;
	private String text;
	private DrawMode drawMode;
	private BufferedGeometry bufferedGeometry = null;
	/**
	 * The last list given to setPoints, kept by reference. Circles and boxes build their edit
	 * handles from it, and handleRotation rotates its points in place.
	 */
	private List<Point> origPoints;
	private boolean allowRotation = true;
	/**
	 * Box angle in radians, applied in generateBoxPoints and updated by handleRotation.
	 */
	private double rotation = 0;

	/**
	 * Leaves every field unset; createNewFeature uses it so that clone can fill the fields itself.
	 */
	protected DrawCanvasFeature() {}

	public DrawCanvasFeature(DrawMode drawMode, Style style) {
		this(drawMode, style, null);
	}

	public DrawCanvasFeature(DrawMode drawMode, Style style, String id) {
		// A null id gets a random UUID string, so every feature built here has an identifier.
		this.id = (id != null) ? id : UUID.randomUUID().toString();
		this.drawMode = drawMode;
		activeStyle = style;

		// Without a style, the shape falls back to a yellow stroke of weight 3, a fill at 20%
		// opacity, and red 20-size text aligned left and top.
		if (style == null) {
			activeStyle = new Style();
			activeStyle.setStrokeWeight(3);
			activeStyle.setStrokeColor("#FFFF00");
			activeStyle.setStrokeOpacity(1);
			activeStyle.setFillColor("#FFFF00");
			activeStyle.setFillOpacity(.2);
			activeStyle.setTextColor("#FF0000");
			activeStyle.setTextOpacity(1);
			activeStyle.setHorizontalAlignment("Left");
			activeStyle.setVerticalAlignment("Top");
			activeStyle.setFontFamily("Default");
			activeStyle.setFontSize("20");
		}
		editStyle = new Style();
		editStyle.setStrokeColor("#FF0000");
		editStyle.setStrokeWeight(3);

		editSelectedStyle = new Style();
		editSelectedStyle.setStrokeColor("#0000FF");
		editSelectedStyle.setStrokeWeight(3);
	}
	
	public void setAllowRotation(boolean allowRotation) {
		this.allowRotation = allowRotation;
	}

	public void setStyle(Style style) {
		this.activeStyle = style;
	}

	/**
	 * Rebuilds the geometry from the given points. One point becomes that Point, and two or more
	 * are shaped by the draw mode. The result replaces the geometry inside the existing
	 * BufferedGeometry, so any holder of that object sees the change.
	 */
	public void setPoints(List<Point> points) {
		// Stored before the empty check, so a null or empty list still replaces origPoints while
		// leaving the current geometry untouched.
		origPoints = points;
		
        if (points == null || points.isEmpty()) {
            return;
        }

		Geometry geom = null;
		if (points.size() == 1) {
			geom = points.get(0);
		} else {
			// The first point's SRS is used for the whole geometry.
			SRS srs = points.get(0).getSrs();

			// An existing multi-geometry keeps its sub-geometries and only has its points updated,
			// whatever the draw mode.
			if (bufferedGeometry != null && bufferedGeometry.getGeometry() instanceof MultiGeometry) {
				// Don't re-create all the sub-geometry objects; just set the points
				MultiGeometry mGeom = (MultiGeometry) bufferedGeometry.getGeometry();
				mGeom.setPoints(points);
				geom = new MultiGeometry(srs, mGeom.getGeometries());
			} else if (drawMode.equals(DrawMode.Box) || drawMode.equals(DrawMode.Text)) {
				// Box, Text, Circle and BufferedPoint need exactly two points. Any other count
				// leaves geom null, and that null is then written into the BufferedGeometry.
				if (points.size() == 2) {
					geom = new LinearRing(srs, generateBoxPoints(points.get(0), points.get(1)));
				}
			} else if (drawMode.equals(DrawMode.Circle)) {
				if (points.size() == 2) {
					// The radius is the planar distance from the centre to the second point, in
					// the points' own units.
					geom = new Circle(srs, points.get(0), (float)LinearInterpolation.distance(points.get(0), points.get(1)));
				}
			} else if (drawMode.equals(DrawMode.BufferedPoint)) {
				if (points.size() == 2) {
					
					// Build the circle in UTM meters around the centre point, with the distance
					// to the radius point as radius, then convert its points back to the
					// original SRS.
					try {
						Point latLonPoint = (Point) Converter.convert(points.get(0), SRS.EPSG4326);
						// The UTM zone is centred on the centre point's latitude (Y) and longitude
						// (X).
						UTM utm = new CenteredUTM(latLonPoint.getY(), latLonPoint.getX());
						Point utmPoint = utm.getProjection().project(utm, latLonPoint);
						Circle utmCircle = new Circle(utmPoint.getSrs(), utmPoint, 
								GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(0), points.get(1)));
						List<Point> circlePoint = utmCircle.getPointList();
						List<Point> newPoints = new ArrayList<Point>(circlePoint.size());
						// Walks the circle's points from last to first, so the result runs in the
						// reverse order of utmCircle. Each point is deprojected to
						// latitude/longitude and then converted to the SRS of the first input
						// point.
						for (ListIterator<Point> it = circlePoint.listIterator(circlePoint.size()); it.hasPrevious();) {
							newPoints.add((Point) Converter.convert(utm.getProjection()
									.deproject(utm, it.previous()), SRS.EPSG4326, points.get(0).getSrs()));
						}
						geom = new Circle(srs, newPoints);
					} catch (GeoException e) {
						LOG.error(DrawCanvasFeature.class, "Failed to create BufferedPoint.", e);
					}
				}
			} else if (drawMode.equals(DrawMode.Free) || drawMode.equals(DrawMode.Path)) {
				// Free and Path keep every point, in order, as an open line.
				geom = new LineString(srs, points);
			} else if (drawMode.equals(DrawMode.Region)) {
				// A Region already stored as a Polygon keeps its shell and hole objects, so the
				// new points are not applied to it here; otherwise the points form a closed ring.
				if (bufferedGeometry != null
						&& bufferedGeometry.getGeometry().getClass().equals(net.dorroria.ccps.obj.panel.map.geometry.Polygon.class)) {
					// Don't alter the shell or holes here, as that would sever the existing references
					geom = new net.dorroria.ccps.obj.panel.map.geometry.Polygon(srs,
							((net.dorroria.ccps.obj.panel.map.geometry.Polygon) bufferedGeometry.getGeometry()).getShell(),
							((net.dorroria.ccps.obj.panel.map.geometry.Polygon) bufferedGeometry.getGeometry()).getHoles());
				} else {
					geom = new LinearRing(srs, points);
				}
			}
		}

		// Reusing the holder keeps the same object visible to anyone who already got it from
		// getBufferedGeometry.
		if (bufferedGeometry != null) {
			bufferedGeometry.setGeometry(geom);
		} else {
			bufferedGeometry = new BufferedGeometry(geom);
		}

	}

	/**
	 * Builds four box corners. Both input corners are rotated about their midpoint by rotation,
	 * the axis-aligned envelope of the results is taken, and its corners are rotated back by the
	 * negative angle. With rotation 0 and corners (0,0) and (4,2), the centre is (2,1), nothing
	 * turns, and the result is the corners of that plain rectangle.
	 */
	private List<Point> generateBoxPoints(Point p1, Point p2) {
		List<Point> points = new ArrayList<Point>(4);
		
		double theta = rotation;
		
		// Calculate center point
		double cx = (p1.getX() + p2.getX()) / 2;
		double cy = (p1.getY() + p2.getY()) / 2;

		// Rotate points
		p1 = (Point)p1.clone();
		p2 = (Point)p2.clone();
		GeometryUtils.rotate(p1, cx, cy, theta);
		GeometryUtils.rotate(p2, cx, cy, theta);

		// Since these are rotated boxes points p1 and p2 are not necessarily the
		// smallest and largest, therefore generate the bounding box
		Envelope env = new Envelope(p1.getSrs());
		env.include(p1);
		env.include(p2);
		List<Point> envPoints = env.getPoints();

		// For pixel SRSs, reorder the envelope points
		if (p1.getSrs().equals(SRS.IMAGE_PIXELS) || p2.getSrs().equals(SRS.SCREEN_PIXELS)) {
			Point pt0 = envPoints.get(0);
			Point pt1 = envPoints.get(1);
			Point pt2 = envPoints.get(2);
			Point pt3 = envPoints.get(3);
			envPoints.clear();
			envPoints.add(pt1);
			envPoints.add(pt0);
			envPoints.add(pt3);
			envPoints.add(pt2);
		}

		// Rotate each corner as it was during construction, back to the angle of the rotation variable
		for (Point p : envPoints) {
			// Rotates the envelope's own point objects in place before collecting them.
			GeometryUtils.rotate(p, cx, cy, -theta);
			points.add(p);
		}
		
		return points;
	}

	/**
	 * Produces the handles for the whole geometry, numbered from 0, with midpoints allowed at the
	 * top level. Returns an empty list when no geometry is set.
	 */
	public List<EditPointFeature> getEditPointFeatures(int selectedIndex) {
		List<EditPointFeature> features = new LinkedList<EditPointFeature>();
		int index = 0;

		if (bufferedGeometry != null) {
			Geometry geom = bufferedGeometry.getGeometry();
			addEditPointFeatures(selectedIndex, index, geom, features, true);
		}
		return features;
	}

	/**
	 * Appends the handles for geom to features and returns the next free index, so nested calls
	 * keep their numbering consecutive. Each real vertex takes a new index, while an artificial
	 * midpoint shares the index of the vertex after it and is flagged true.
	 */
	public int addEditPointFeatures(int selectedIndex, int startIndex, Geometry geom, List<EditPointFeature> features, boolean allowArtificialPoints) {
		int index = startIndex;

		if (geom == null) {
			return index;
		}

		if (geom instanceof MultiGeometry) {
			MultiGeometry multiGeom = (MultiGeometry) geom;
			if (multiGeom.getGeometries() != null) {
				for (Geometry g : multiGeom.getGeometries()) {
					// Sub-geometries never get artificial points, because the recursive call
					// passes false.
					index = addEditPointFeatures(selectedIndex, index, g, features, false);
				}
			}
			return index;
		}

		List<EditPoint> points = null;
		boolean generateArtificialPoints = allowArtificialPoints;
		// Circles and envelopes show only the points the user placed, not their computed outline,
		// and no midpoints.
		if (geom instanceof Circle || geom instanceof Envelope) {
			points = new LinkedList<EditPoint>();
			for (Point point : origPoints) {
				points.add(new EditPoint(point, point));
			}
			generateArtificialPoints = false;
		} else if (drawMode == DrawMode.Box || drawMode == DrawMode.Text) {
			points = new LinkedList<EditPoint>();
			for (Point point : origPoints) {
				points.add(new EditPoint(point, point));
			}
			generateArtificialPoints = false;
		} else if (geom instanceof LineString) {
			points = convertToEditPoints(((LineString) geom).getPoints());
		} else if (geom instanceof Point) {
			points = new LinkedList<EditPoint>();
			points.add(new EditPoint((Point) geom, (Point) geom));
			generateArtificialPoints = false;
		} else if (geom instanceof Polygon) {
			// Polygon handles are numbered shell first, then each hole in turn, all from one
			// running index.
			List<EditPoint> shellPoints = convertToEditPoints(((Polygon) geom).getShell().getPoints());
			
			EditPoint prevShellPoint = null;
			for (EditPoint point : shellPoints) {
				if (generateArtificialPoints) {
					// The midpoint before each vertex is added to the list ahead of that vertex.
					addArtificialPoint((prevShellPoint != null) ? prevShellPoint.getDisplayPoint() : null, point.getDisplayPoint(), features, index);
					prevShellPoint = point;
				}
				features.add(new EditPointFeature(point, (index == selectedIndex) ? editSelectedStyle : editStyle,
						false, index++));
			}
			
			// Complete Shell loop to first point when using artificial points
			if (generateArtificialPoints && prevShellPoint != null) {
				addArtificialPoint(prevShellPoint.getDisplayPoint(), shellPoints.get(0).getDisplayPoint(), features, index);
			}

			for (Geometry hole : ((Polygon) geom).getHoles()) {
				List<EditPoint> holePoints = convertToEditPoints(((LinearRing) hole).getPoints());
				if (holePoints == null) {
					continue;
				}
				
				EditPoint prevHolePoint = null;
				for (EditPoint point : holePoints) {
					if (generateArtificialPoints) {
						addArtificialPoint((prevHolePoint != null) ? prevHolePoint.getDisplayPoint() : null, point.getDisplayPoint(), features, index);
						prevHolePoint = point;
					}
					features.add(new EditPointFeature(point, (index == selectedIndex) ? editSelectedStyle : editStyle,
							false, index++));
				}
				
				// Complete Hole loop to first point when using artificial points
				if (generateArtificialPoints && prevHolePoint != null) {
					addArtificialPoint(prevHolePoint.getDisplayPoint(), holePoints.get(0).getDisplayPoint(), features, index);
				}
			}

		}

		// Allow generating artificial points for the LineString and LinearRing geometries
		if (!(geom instanceof Polygon) && points != null) {

			EditPoint prevPoint = null;
			for (EditPoint point : points) {
				if (generateArtificialPoints) {
					addArtificialPoint((prevPoint != null) ? prevPoint.getDisplayPoint() : null, point.getDisplayPoint(), features, index);
					prevPoint = point;
				}
				features.add(new EditPointFeature(point, (index == selectedIndex) ? editSelectedStyle : editStyle,
						false, index++));
			}
			// Complete the loop to first point when using artificial points
			if (generateArtificialPoints && prevPoint != null && geom instanceof LinearRing) {
				addArtificialPoint(prevPoint.getDisplayPoint(), points.get(0).getDisplayPoint(), features, index);
			}
		}
		
		return index;
	}

	private List<EditPoint> convertToEditPoints(List<Point> points) {
		List<EditPoint> editPoints = new LinkedList<EditPoint>();
		for (Point point : points) {
			editPoints.add(new EditPoint(point, point));
		}
		return editPoints;
	}

	/**
	 * Adds a handle at the midpoint of the segment from prevPoint to point, in point's SRS, using
	 * the given index. With a null prevPoint nothing is added, so the first vertex of a run gets
	 * no midpoint before it. The segment from (0,0) to (4,2) gets a handle at (2,1).
	 */
	private void addArtificialPoint(Point prevPoint, Point point, List<EditPointFeature> features, int index) {
		if (prevPoint != null) {
			double x = (prevPoint.getX() + point.getX()) / 2;
			double y = (prevPoint.getY() + point.getY()) / 2;
			Point newPoint = new Point(point.getSrs(), x, y);
			EditPoint artificialPoint = new EditPoint(newPoint, newPoint);
			features.add(new EditPointFeature(artificialPoint, editStyle, true, index));
		}
	}

	/**
	 * Returns null when rotation is disabled, for any mode other than Box or Text, or when the
	 * geometry is not a LinearRing. Otherwise the handle sits halfway between the ring's first and
	 * last points.
	 */
	public RotationFeature getRotationFeature() {
		if (!allowRotation) {
			return null;
		}
		
		if (drawMode == DrawMode.Box || drawMode == DrawMode.Text) {
			Geometry geom = getGeometry();
			if (geom instanceof LinearRing) {
				List<Point> points = ((LinearRing) geom).getPoints();
				Point p1 = (Point) points.get(0);
				Point p2 = (Point) points.get(points.size() - 1);
				double midX = (p1.getX() + p2.getX()) / 2;
				double midY = (p1.getY() + p2.getY()) / 2;
				return new RotationFeature(midX, midY, geom.getSrs(), rotation);
			}
		}
		return null;
	}

	/**
	 * Sets rotation from where the mouse is relative to the box centre, then turns the stored
	 * points by the change in angle and rebuilds the geometry. It needs a LinearRing with at least
	 * three points and at least two stored original points.
	 */
	public void handleRotation(Point mousePoint) {
		Geometry geom = getGeometry();

		if (!(geom instanceof LinearRing)) {
			return;
		}

		List<Point> points = ((LinearRing) geom).getPoints();

		// Points 0 and 2 are taken as opposite corners, so their screen midpoint is the box
		// centre.
		Point originPoint1 = (Point) Converter.convert(points.get(0), SRS.SCREEN_PIXELS);
		Point originPoint2 = (Point) Converter.convert(points.get(2), SRS.SCREEN_PIXELS);
		
		// Center of the box in screen coordinates
		double cx = (originPoint1.getX() + originPoint2.getX()) / 2;
		double cy = (originPoint1.getY() + originPoint2.getY()) / 2;

		// Perpendicular bisector from mouse location to origin and to y-axis
		double perpSlope = (mousePoint.getX() - cx) / (cy - mousePoint.getY());
		double angle = Math.atan(perpSlope);

		// Determine theta based on which quadrant of the circle the angle
		// of the bisector is in
		// Note theta in SRS.SCREEN_PIXELS coordinates
		double originalRotation = rotation;
		// The comparisons are strict, so a mouse exactly level with or directly above or below the
		// centre matches no branch. Rotation then keeps its previous value, and the later turn is
		// zero.
		if (mousePoint.getX() < cx && mousePoint.getY() < cy) {
			rotation = -angle;
		} else if (mousePoint.getX() < cx && mousePoint.getY() > cy) {
			rotation = Math.PI - angle;
		} else if (mousePoint.getX() > cx && mousePoint.getY() > cy) {
			rotation = -Math.PI - angle;
		} else if (mousePoint.getX() > cx && mousePoint.getY() < cy) {
			rotation = 2.0*Math.PI - angle;
		}

		// Brings the angle back within -2π to 2π.
		while (rotation > 2*Math.PI) {
			rotation = rotation - 2*Math.PI;
		}
		while (rotation < -2*Math.PI) {
			rotation = rotation + 2*Math.PI;
		}

		// The centre for this turn comes from the first two stored points in their own SRS, not
		// from the screen coordinates used above.
		Point p1 = origPoints.get(0);
		Point p2 = origPoints.get(1);
		
		// Calculate center point
		cx = (p1.getX() + p2.getX()) / 2;
		cy = (p1.getY() + p2.getY()) / 2;

		// The points are turned in place, so the Point objects the caller passed to setPoints move
		// as well.
		for (Point p : origPoints) {
			// Rotate by difference between the current and previous rotation values
			GeometryUtils.rotate(p, cx, cy, originalRotation - rotation);
		}
		
		// We have rotated the original points, create new geometry with the new rotated points
		setPoints(origPoints);
	}

	public DrawMode getDrawMode() {
		return drawMode;
	}

	@Override
	@ScriptCallable
	public Style getStyle() {
		return activeStyle;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@ScriptCallable
	public Geometry getGeometry() {
		return (bufferedGeometry != null) ? bufferedGeometry.getGeometry() : null;
	}

	@Override
	@ScriptCallable
	public BufferedGeometry getBufferedGeometry() {
		return bufferedGeometry;
	}

	/**
	 * Replaces the holder outright; later setPoints calls write into this new holder.
	 */
	public void setBufferedGeometry(BufferedGeometry bufferedGeometry) {
		this.bufferedGeometry = bufferedGeometry;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

    @ScriptCallable
    @Override
	public void displayFeature() { }

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	@ScriptCallable
	public String getText() {
		return text;
	}

	@ScriptCallable
	public void setText(String text) {
		this.text = text;
	}

	@ScriptCallable
	public boolean hasText() {
		// Only null counts as having no text; an empty string still reports true.
		return text != null;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}
	
	/**
	 * Copies every field except origPoints. Styles are shared by reference, the BufferedGeometry
	 * is cloned, and the id is kept, so the copy reports the same id as the source.
	 */
	@Override
	public DrawCanvasFeature clone() {
		DrawCanvasFeature newFeature = createNewFeature();
		
		newFeature.activeStyle = activeStyle;
		newFeature.editStyle = editStyle;
		newFeature.editSelectedStyle = editSelectedStyle;
		
		newFeature.id = id;
		newFeature.text = text;
		newFeature.drawMode = drawMode;
		newFeature.bufferedGeometry = (bufferedGeometry == null) ? null : bufferedGeometry.clone();
		newFeature.rotation = rotation;
		newFeature.allowRotation = allowRotation;
		
		return newFeature;
	}
	
	/**
	 * clone builds on whatever this returns, so overriding it sets the runtime type of the copy.
	 */
	protected DrawCanvasFeature createNewFeature() {
		return new DrawCanvasFeature();
	}

	@Override
	public String getData(String dataName) {
		return null;
	}

	@ScriptCallable
	@Override
	public CharSequence getSummary() {
		
		// Delegates to getTitle, which returns null here.
		return this.getTitle();
	}
	
}
