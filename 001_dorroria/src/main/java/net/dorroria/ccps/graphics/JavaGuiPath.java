package net.dorroria.ccps.graphics;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Wraps a Path2D.Float and also records the points of the latest subpath, which are used to tell
 * whether the shape is closed.
 */
public class JavaGuiPath implements Path {

	Path2D.Float path;

	/**
	 * Only calculate path length if we actually need it since it is a very time-consuming operation.
	 */
	private PathLength pathLength;

	private LinkedList<Float[]> pathCoords = new LinkedList<Float[]>();
	/**
	 * Null until the first lineTo, then true. A moveTo after any lineTo makes it false, and it
	 * stays false until reset().
	 */
	private Boolean singleShape = null;

	JavaGuiPath() {
		path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
	}

	public void reset() {
		path.reset();
		pathLength = null;
		pathCoords.clear();
		singleShape = null;
	}

	@Override
	public void close() {
		path.closePath();
		pathLength = null;

		// Appends the first point so the coordinates end where they start, e.g. A,B,C becomes
		// A,B,C,A. Skipped with fewer than two points or when already closed.
		if (pathCoords.size() >= 2 && !isClosed()) {
			Float[] coord = pathCoords.getFirst();
			pathCoords.add(new Float[] { coord[0], coord[1] });
		}
	}

	@Override
	public void computeBounds(RectF bounds, boolean exact) {
		Rectangle2D rect = path.getBounds2D();
		bounds.set((float) rect.getMinX(), (float) rect.getMinY(), (float) rect.getMaxX(),
				(float) rect.getMaxY());
	}

	@Override
	public float getLength() {
		return getPathLength().lengthOfPath();
	}

	@Override
	public boolean getPos(float distance, float[] pos) {
		// Path2D doesn't have a getPos method similar to Android so I implemented a drop-in
		// replacement.
		Point2D point = getPathLength().pointAtLength(distance);

		if (point == null) {
			return false;
		} else {
			pos[0] = (float) point.getX();
			pos[1] = (float) point.getY();
			return true;
		}
	}

	@Override
	public boolean getSegment(float startD, float stopD, Path destPath, boolean startWithMoveTo) {
		// Path2D doesn't have a getSegment method similar to Android so I implemented a drop-in
		// replacement.
		PathLength pathLength = getPathLength();
		float len = pathLength.lengthOfPath();
		// Distances are clamped to [0, length]: with length 10, -3..15 becomes 0..10.
		startD = Math.min(Math.max(startD, 0), len);
		stopD = Math.min(Math.max(stopD, 0), len);

		// An empty range returns false and leaves destPath untouched. destPath must be a
		// JavaGuiPath and is cleared only when something will be written.
		if (stopD <= startD) {
			return false;
		} else {
			((JavaGuiPath) destPath).reset();
		}

		int startSeg = pathLength.segmentAtLength(startD);
		int endSeg = pathLength.segmentAtLength(stopD);

		Point2D startPoint = pathLength.pointAtLength(startD);

		if (startWithMoveTo) {
			// Use moveTo on our start point
			destPath.moveTo((float) startPoint.getX(), (float) startPoint.getY());
		} else {
			// If startWithMoveTo is false then lineTo is used instead
			destPath.lineTo((float) startPoint.getX(), (float) startPoint.getY());
		}

		// Loop through the intermediary segments and draw the lines to the end point depending on the
		// Path segment type
		for (int i = startSeg + 1; i <= endSeg; i++) {
			PathLength.PathSegment seg = pathLength.segments.get(i + 1);

			// Type codes are those of PathIterator: 0 move, 1 line, 4 close.
			if (seg.getSegType() == 1) {
				destPath.lineTo(seg.getX(), seg.getY());
			} else if (seg.getSegType() == 0) {
				destPath.moveTo(seg.getX(), seg.getY());
			} else if (seg.getSegType() == 4) {
				// A closing segment goes back to the initial path segment x,y
				PathLength.PathSegment firstSeg = pathLength.segments.get(0);
				destPath.lineTo(firstSeg.getX(), firstSeg.getY());
			}
		}

		// Use lineTo for our end point
		Point2D endPoint = pathLength.pointAtLength(stopD);
		destPath.lineTo((float) endPoint.getX(), (float) endPoint.getY());
		return true;
	}

	/**
	 * Path2D grows its storage by itself.
	 */
	@Override
	public void incReserve(int extraPtCount) {
		// nothing to do
	}

	@Override
	public void lineTo(float x, float y) {
		path.lineTo(x, y);
		pathLength = null;
		pathCoords.add(new Float[] { x, y });
		if (singleShape == null) {
			singleShape = true;
		}
	}

	@Override
	public void moveTo(float x, float y) {
		path.moveTo(x, y);
		pathLength = null;
		// A moveTo starts a new subpath, so only that subpath's points are kept.
		pathCoords.clear();
		pathCoords.add(new Float[] { x, y });
		if (singleShape != null) {
			singleShape = false;
		}
	}

	@Override
	public void setFillType(FillType fillType) {
		if (fillType == FillType.EVEN_ODD) {
			path.setWindingRule(Path2D.WIND_EVEN_ODD);
		} else if (fillType == FillType.WINDING) {
			path.setWindingRule(Path2D.WIND_NON_ZERO);
		} else {
			// Any other FillType throws IllegalArgumentException.
			throw new IllegalArgumentException("FillType " + fillType + " not supported.");
		}
	}

	/**
	 * Built on first use and cached. Every method that changes the geometry clears it.
	 */
	private PathLength getPathLength() {
		if (pathLength == null) {
			pathLength = new PathLength(path);
		}
		return pathLength;
	}

	@Override
	public boolean isSingleClosedShape() {
		return Boolean.TRUE.equals(singleShape) && isClosed();
	}

	@Override
	public LinkedList<Float[]> getPathCoordinates() {
		// Returns the live list, so changes made by the caller affect isSingleClosedShape().
		return pathCoords;
	}

	private boolean isClosed() {
		// Check if the path coordinates represent a valid closed shape
		if (pathCoords.size() <= 2) {
			return false;
		}
		Float[] coord1 = pathCoords.getFirst();
		Float[] coord2 = pathCoords.getLast();
		return coord1[0].equals(coord2[0]) && coord1[1].equals(coord2[1]);
	}
}
