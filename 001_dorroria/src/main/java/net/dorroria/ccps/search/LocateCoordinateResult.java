/*
 * Search result wrapping a single point, as built by Searcher.locateCoordinate. The point is both
 * the row geometry and the pin position, and the fixed name "Located Coordinate" serves as both
 * title and summary.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class LocateCoordinateResult extends DisplayableFeatureSearchResult {
    private Point point;

    public LocateCoordinateResult(Point point) {
        super();
        this.point = point;
        setName("Located Coordinate");
        setGeometry(point);
    }

    @ScriptCallable
    @Override
    public Point getPointGeometry() {
        return point;
    }

    @ScriptCallable
    @Override
    public CharSequence getSummary() {
        return getTitle();
    }
}
