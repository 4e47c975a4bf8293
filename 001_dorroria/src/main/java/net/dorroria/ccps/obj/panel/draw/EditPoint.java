/*
 * Pairs the point shown on screen for an editable vertex with the point it refers to in the
 * drawing's point list; DrawCanvasState.cloneState relinks originalPoint so it stays the same
 * object as that list entry.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class EditPoint {

    private Point displayPoint;
    private Point originalPoint;

    public EditPoint() {
    }

    public EditPoint(Point displayPoint, Point originalPoint) {
        this();
        this.displayPoint = displayPoint;
        this.originalPoint = originalPoint;
    }

    public Point getDisplayPoint() {
        return displayPoint;
    }

    public void setDisplayPoint(Point displayPoint) {
        this.displayPoint = displayPoint;
    }

    public Point getOriginalPoint() {
        return originalPoint;
    }

    public void setOriginalPoint(Point originalPoint) {
        this.originalPoint = originalPoint;
    }

    /**
     * Copies both points, so the clone shares no Point with this object; cloneState then swaps in
     * the shared clone for originalPoint.
     */
    @Override
    public Object clone() {
        EditPoint result = new EditPoint();
        result.displayPoint = displayPoint == null ? null : (Point) displayPoint.clone();
        result.originalPoint = originalPoint == null ? null : (Point) originalPoint.clone();
        return result;
    }
}
