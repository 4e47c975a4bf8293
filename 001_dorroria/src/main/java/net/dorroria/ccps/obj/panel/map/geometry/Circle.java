/*
 * A closed ring that approximates a circle. The center-and-radius constructor samples 100 evenly
 * spaced points around it, and cloning copies each point into a new Circle.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public class Circle extends LinearRing {
    private static final long serialVersionUID = 3253698817078529837L;
    static final String TYPE = "Circle"; //$NON-NLS-1$


    public Circle(SRS srs, Point point, double radius) {
        super(srs);
        setSrs(srs);
        setPoints(getCirclePoints(point, radius));
    }
    
    public Circle(SRS srs, List<Point> points) {
        super(srs, points);
    }

    /**
     * Point i sits at i/100 of a full turn, so i = 25 gives (cx, cy + radius). The first point is
     * not repeated at the end, and the radius is added directly to the SRS coordinates, so it uses
     * their units.
     */
    private List<Point> getCirclePoints(Point point, double radius) {
        int steps = 100;

        double pi2 = 2.0 * Math.PI;

        List<Point> points = new ArrayList<Point>(steps);
        double x, y;
        for (int i = 0; i < steps; i++) {
            x = point.x + radius * Math.cos((double) i / steps * pi2);
            y = point.y + radius * Math.sin((double) i / steps * pi2);
            points.add(new Point(this.getSrs(), x, y));
        }


        return points;
    }

    @Override
    public Object clone() {
        // A null point list stays null in the copy rather than becoming an empty list.
        ArrayList<Point> clonedPoints = null;

        if (points != null) {
            clonedPoints = new ArrayList<Point>();

            for (Point point : points) {
                clonedPoints.add((Point) point.clone());
            }
        }

        return new Circle(this.srs, clonedPoints);
    }

    @Override
    @ScriptCallable
    public String getType() {
        return TYPE;
    }
}
