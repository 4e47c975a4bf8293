/*
 * Drawable path on the draw canvas that is tied to a GeoPackage route. The constructor builds a
 * route keeper from the route and its point features. Each time points are set, the keeper
 * receives the new line, and the route's point features get their geometry overridden, in order,
 * with the keeper's matching points. persistRoutePoints hands the keeper's changes over for
 * writing, and clones share the same keeper and route instead of copying them.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.routes.InvalidRouteException;
import net.dorroria.ccps.geopackage.routes.RoutePoint;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class DrawCanvasRouteFeature extends DrawCanvasFeature {

    private static final Logger LOG = LoggerFactory.getLogger();

    private GeoPackageRouteKeeper routeKeeper;
    private GeoPackageRouteFeature routeFeature;

    protected DrawCanvasRouteFeature() {
        //this is so we can clone these features
    }

    public DrawCanvasRouteFeature(GeoPackageRouteFeature routeFeature, String id) {
        super(DrawCanvasPanel.DrawMode.Path, null, id);
        this.routeFeature = routeFeature;
        try {
            if (!routeFeature.getPointFeatures().isEmpty()) {
                // Gives the keeper its own LinkedList copy of the point features; if
                // InvalidRouteException is thrown it is logged and routeKeeper stays null.
                routeKeeper = new GeoPackageRouteKeeper(routeFeature, new LinkedList<>(routeFeature.getPointFeatures()));
            } else {
                routeKeeper = new GeoPackageRouteKeeper(routeFeature);
            }
        } catch (InvalidRouteException e) {
            LOG.error(DrawCanvasRouteFeature.class, e.getMessage(), e);
        }
    }

    @Override
    public void setPoints(List<Point> points) {
        super.setPoints(points);
        // Depends on the buffered geometry being a LineString once super.setPoints has run.
        routeKeeper.routeLineUpdated((LineString) getBufferedGeometry().getGeometry());
        if (!routeFeature.getPointFeatures().isEmpty()) {
            Iterator<GeoPackageRoutePointFeature> featuresIt = routeFeature.getPointFeatures().iterator();
            Iterator<RoutePoint> pointsIt = routeKeeper.getRoutePointsIterator();
            // Pairs features and points in order and stops at the shorter sequence: with three
            // point features and two route points, only the first two features are overridden.
            while (featuresIt.hasNext() && pointsIt.hasNext()) {
                GeoPackageFeature feature = featuresIt.next();
                RoutePoint routePoint = pointsIt.next();
                GeoPackageFeatureOverrides.overrideGeometry(feature.getGeoPackageFeatureLayer(), feature.getRawId(), routePoint.getPoint(), false);
            }
        }
    }

    public void persistRoutePoints() {
        routeKeeper.persistChanges();
    }

    @Override
    public DrawCanvasFeature clone() {
        DrawCanvasRouteFeature newFeature = (DrawCanvasRouteFeature) super.clone();
        // The clone shares the keeper and route, so changes made through either copy reach the
        // same keeper.
        newFeature.routeKeeper = routeKeeper;
        newFeature.routeFeature = routeFeature;
        return newFeature;
    }

    @Override
    protected DrawCanvasFeature createNewFeature() {
        // Uses the no-argument constructor, leaving both fields null until clone assigns them.
        return new DrawCanvasRouteFeature();
    }
}
