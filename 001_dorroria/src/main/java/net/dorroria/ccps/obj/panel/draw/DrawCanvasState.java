/*
 * Holds one snapshot of a drawing on the canvas: the reticle, the list of vertex points, the
 * feature being drawn, the point being edited, the selected index, the draw mode and a scroll
 * flag. The undo stack stores these snapshots and works on copies made by cloneState. cloneState
 * copies the points in a way that keeps the active feature, the state's point list and the edit
 * point's original point referring to the same Point objects in the copy. populatePoints turns a
 * Geometry into the control points that a feature of a given draw mode is edited with, and sets
 * the feature's rotation for quadrilaterals drawn as boxes or text.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public class DrawCanvasState {

    private DrawCanvasView.Reticle reticle;
    /**
     * Vertex list that the active feature shares by reference after cloneState; setPoints stores
     * the given list without copying it.
     */
    private List<Point> points;
    private DrawCanvasFeature activeFeature = null;
    private EditPointFeature editPointFeature;
    /**
     * Index of the selected vertex in points, or -1 when no vertex is selected.
     */
    private int selectedIndex = -1;
    private boolean scrollPointAdded = false;
    private DrawCanvasPanel.DrawMode drawMode = DrawCanvasPanel.DrawMode.None;

    /**
     * Starts with an empty point list, so points is never null unless setPoints stores null.
     */
    @SuppressWarnings("Convert2Diamond")
    DrawCanvasState() {
        points = new ArrayList<Point>();
    }

    DrawCanvasView.Reticle getReticle() {
        return reticle;
    }

    void setReticle(DrawCanvasView.Reticle reticle) {
        this.reticle = reticle;
    }

    List<Point> getPoints() {
        return points;
    }

    void setPoints(List<Point> points) {
        this.points = points;
    }

    DrawCanvasFeature getActiveFeature() {
        return activeFeature;
    }

    void setActiveFeature(DrawCanvasFeature activeFeature) {
        this.activeFeature = activeFeature;
    }

    EditPointFeature getEditPointFeature() {
        return editPointFeature;
    }

    void setEditPointFeature(EditPointFeature editPointFeature) {
        this.editPointFeature = editPointFeature;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    DrawCanvasPanel.DrawMode getDrawMode() {
        return drawMode;
    }

    void setDrawMode(DrawCanvasPanel.DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    boolean isScrollPointAdded() {
        return scrollPointAdded;
    }

    void setScrollPointAdded(boolean scrollPointAdded) {
        this.scrollPointAdded = scrollPointAdded;
    }

    /**
     * Returns a deep copy that keeps identity links. An IdentityHashMap from each original Point
     * to its clone makes a point that appears more than once, or that is also the edit point's
     * original point, map to a single clone. Example: if points holds A, B, A, the copy holds A',
     * B', A', and both A' entries are the same object.
     */
    DrawCanvasState cloneState() {
        DrawCanvasState clonedState = new DrawCanvasState();
        // We need to clone the points once so that the feature and the EditPointFeature lookup the same points,
        // otherwise, it will not refresh when the EditPointFeature is modified, because the references will be different
        if (reticle != null) {
            clonedState.reticle = reticle.clone();
        }
        // Find unique points and original points that are connected in some fashion ahead of time
        Map<Point, Point> pointMap = new IdentityHashMap<Point, Point>();
        if (editPointFeature != null) {
            clonedState.editPointFeature = editPointFeature.clone();
            if (editPointFeature.getPoint() != null && editPointFeature.getPoint().getOriginalPoint() != null) {
                Point clonedPoint = pointMap.get(editPointFeature.getPoint().getOriginalPoint());
                if (clonedPoint != null) {
                    clonedState.editPointFeature.getPoint().setOriginalPoint(clonedPoint);
                } else {
                    // Records the edit point's original point against the clone that
                    // EditPointFeature.clone already made, so the loop below reuses that object
                    // when the same point appears in the list.
                    pointMap.put(editPointFeature.getPoint().getOriginalPoint(), clonedState.editPointFeature.getPoint().getOriginalPoint());
                }
            }
        }
        if (points != null) {
            clonedState.points = new ArrayList<Point>();
            for (Point point : points) {
                Point clonedPoint = pointMap.get(point);
                if (clonedPoint == null) {
                    clonedPoint = (Point) point.clone();
                    pointMap.put(point, clonedPoint);
                }
                clonedState.points.add(clonedPoint);
                // When a list entry is the very object the edit point refers to, the cloned edit
                // point is pointed at the list's clone, so edits made through it show up in the
                // copied list.
                if (editPointFeature != null && editPointFeature.getPoint() != null && editPointFeature.getPoint().getOriginalPoint() == point) {
                    clonedState.editPointFeature.getPoint().setOriginalPoint(clonedPoint);
                }
            }
        }
        if (activeFeature != null) {
            clonedState.activeFeature = activeFeature.clone();
            // The cloned feature gets the cloned list rather than its own copy, so it draws the
            // points the state holds; this depends on the points loop above running first.
            clonedState.activeFeature.setPoints(clonedState.points);
        }
        clonedState.selectedIndex = selectedIndex;
        clonedState.drawMode = drawMode;
        clonedState.scrollPointAdded = scrollPointAdded;
        return clonedState;
    }

    /**
     * Populates a list of points given a Geometry and a DrawCanvasFeature.
     */
    public static void populatePoints(List<Point> points, Geometry geom, DrawCanvasFeature feature) {

        // Only the draw mode is read from the feature. The order of the branches below matters:
        // Point and Envelope are checked before the mode, and the Box/Text branch takes any other
        // geometry before the Circle, LineString, Polygon and MultiGeometry checks are reached.
        DrawCanvasPanel.DrawMode drawMode = feature.getDrawMode();

        if (geom instanceof Point) {
            // The Point instance itself is added, not a copy.
            points.add((Point) geom);
        } else if (geom instanceof Envelope) {
            // An envelope becomes two points: its min corner, then its max corner.
            Envelope env = (Envelope) geom;
            points.add(new Point(env.getSrs(), env.getMinX(), env.getMinY()));
            points.add(new Point(env.getSrs(), env.getMaxX(), env.getMaxY()));
        } else if (drawMode == DrawCanvasPanel.DrawMode.Box || drawMode == DrawCanvasPanel.DrawMode.Text) {
            // Box and Text keep two opposite corners, index 0 and index 2 of the quadrilateral's
            // points, plus a rotation taken from the edge between its first and last point.
            // Example: a first point (0,0) and a last point (0,10) give atan2(10, 0) = π/2, and in
            // screen or image pixels the sign is flipped to -π/2.
            Quadrilateral quad = Quadrilateral.asQuad(geom);
            if (quad == null) {
                // Not a quadrilateral: use the corners of its envelope
                Envelope env = geom.getEnvelope();
                points.add(new Point(env.getSrs(), env.getMinX(), env.getMinY()));
                points.add(new Point(env.getSrs(), env.getMaxX(), env.getMaxY()));
            } else {
                List<Point> quadPoints = quad.getPoints();
                points.add(quad.getPoints().get(0));
                points.add(quad.getPoints().get(2));
                Point p1 = quadPoints.get(0);
                Point p2 = quadPoints.get(quadPoints.size() - 1);
                double rotation = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
                if (p1.getSrs().equals(SRS.SCREEN_PIXELS) || p1.getSrs().equals(SRS.IMAGE_PIXELS)) {
                    rotation *= -1;
                }
                feature.setRotation(rotation);
            }
        } else if (geom instanceof Circle) {
            // A circle is stored as its center and a point on its rim level with the center, at
            // the envelope's max X, so the distance between the two points is the radius.
            Circle circle = (Circle) geom;
            Point center = circle.getCentroid();
            points.add(new Point(circle.getSrs(), center.getX(), center.getY()));
            points.add(new Point(circle.getSrs(), circle.getEnvelope().getMaxX(), center.getY()));
        } else if (geom instanceof LineString) {
            // Line, polygon and multi-geometry points are added as the same instances their
            // geometry returns; any other geometry adds nothing.
            points.addAll(((LineString) geom).getPoints());
        } else if (geom instanceof Polygon) {
            points.addAll(((Polygon) geom).getPoints());
        } else if (geom instanceof MultiGeometry) {
            points.addAll(((MultiGeometry) geom).getPointList());
        }
    }
}
