/*
 * Reprojects geometries and single points between spatial reference systems. The geometry
 * overloads fill in defaults and feed a type dispatch that rebuilds each shape from its converted
 * points, so each coordinate of a handled shape ends in the six-argument point convert. That
 * method returns early for equal or equivalent systems and routes screen pixels through a map
 * viewport, by default the displayed map panel's. It can clamp geodetic input to the target's
 * WGS84 bounds, uses closed-form formulas between EPSG:3857 and EPSG:4326, and resolves the
 * generic UTM/UPS target to a concrete zone. Otherwise it hands the coordinates to the Projection
 * objects of the two systems.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.UTM;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.projection.MercatorProjectionGeoPoint;

public class Converter {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Converts each element in iteration order into a new list of the same size; a null collection
     * yields null, and an element of an unhandled type becomes a null entry rather than being
     * dropped.
     */
    public static Collection<Geometry> convert(final Collection<Geometry> geometries, final SRS fromSRS, final SRS toSRS, boolean clampToBounds) {
        if (geometries != null) {
            final Collection<Geometry> newGeometries = new ArrayList<>(geometries.size());
            for (final Geometry curGeometry : geometries) {
                newGeometries.add(convert(curGeometry, fromSRS, toSRS, clampToBounds));
            }
            return newGeometries;
        }
        return null;
    }

    /**
     * Convert geometry
     *
     * @param clampToBounds When reprojecting from a geographic SRS (or pixels) to a non-geographic SRS, should the point be clamped to the suggested
     * usage's bounding box?
     */
    public static Geometry convert(final Geometry geometry, final SRS toSRS, boolean clampToBounds) {
        // Reads the source SRS from the geometry itself, so the geometry must not be null here.
        return convert(geometry, geometry.getSrs(), toSRS, clampToBounds);
    }

    public static Geometry convert(final Geometry geometry, final SRS toSRS) {
        return convert(geometry, geometry.getSrs(), toSRS, false);
    }

    public static Geometry convert(final Geometry geometry, final SRS fromSRS, final SRS toSRS) {
        return convert(geometry, fromSRS, toSRS, false);
    }

    /**
     * Convert geometry
     */
    public static Geometry convert(final Geometry geometry, final SRS fromSRS, final SRS toSRS, boolean clampToBounds) {
        // A null geometry returns null. The first matching instanceof branch wins, so the order of
        // these checks decides how a type matching several of them is converted.
        if (geometry != null) {
            if (geometry instanceof Point) {
                return convertPoint((Point) geometry, fromSRS, toSRS, clampToBounds);
            } else if (geometry instanceof Circle) {
                final Circle circle = (Circle) geometry;
                return new Circle(toSRS,
                        convertPoints(circle.getPoints(), fromSRS, toSRS, clampToBounds));
            } else if (geometry instanceof Envelope) {
                final Envelope envelope = (Envelope) geometry;
                // The envelope's corner points are reprojected and wrapped in a ring, and that
                // ring's envelope is returned, so the result is the envelope LinearRing derives
                // from the converted corners rather than the corners themselves.
                return (new LinearRing(toSRS,
                        convertPoints(envelope.getPoints(), fromSRS, toSRS, clampToBounds))).getEnvelope();
            } else if (geometry instanceof LinearRing) {
                final LinearRing linearRing = (LinearRing) geometry;
                return new LinearRing(toSRS,
                        convertPoints(linearRing.getPoints(), fromSRS, toSRS, clampToBounds));
            } else if (geometry instanceof LineString) {
                final LineString lineString = (LineString) geometry;
                return new LineString(toSRS,
                        convertPoints(lineString.getPoints(), fromSRS, toSRS, clampToBounds));
            } else if (geometry instanceof Polygon) {
                final Polygon polygon = (Polygon) geometry;
                // The shell goes through this same method and is cast back to LinearRing; the
                // holes go through the collection overload, so a null hole list stays null.
                return new Polygon(toSRS, (LinearRing) convert(((Polygon) geometry).getShell(), fromSRS, toSRS, clampToBounds),
                        convert(polygon.getHoles(), fromSRS, toSRS, clampToBounds));
            } else if (geometry instanceof MultiGeometry) {
                final MultiGeometry multiGeometry = (MultiGeometry) geometry;
                // Members are converted recursively, so polygons and nested multi-geometries
                // inside go through the same dispatch.
                final ArrayList<Geometry> geometries = new ArrayList<>(multiGeometry.getGeometries().size());
                for (final Geometry curGeom : multiGeometry.getGeometries()) {
                    geometries.add(convert(curGeom, fromSRS, toSRS, clampToBounds));
                }
                return new MultiGeometry(toSRS, geometries);
            } else {
                // Unhandled types are logged and fall through to the null return below.
                LOG.warn(FeaturesOverlay.class, "No handler for geometry type " + geometry.getClass().getName() + ". Will not convert.");
            }
        }
        return null;
    }

    private static List<Point> convertPoints(final List<Point> points, final SRS fromSRS,
            final SRS toSRS, boolean clampToBounds) {
        // Keeps the input's order and size; the list itself must not be null.
        final List<Point> newPoints = new ArrayList<Point>(points.size());
        for (final Point curPoint : points) {
            newPoints.add(convertPoint(curPoint, fromSRS, toSRS, clampToBounds));
        }
        return newPoints;
    }

    /**
     * @param clampToBounds When reprojecting from a geographic SRS (or pixels) to a non-geographic SRS, should the point be clamped to the suggested
     * usage's bounding box?
     */
    private static Point convertPoint(final Point point, final SRS fromSRS, final SRS toSRS, final boolean clampToBounds) {
        final PointD convertedPoint = convert(fromSRS, toSRS, new PointD(point.getX(), point.getY()), clampToBounds);
        // Only X and Y are reprojected; Z is copied unchanged into a new point tagged with the
        // target SRS.
        return new Point(toSRS, convertedPoint.x, convertedPoint.y, point.getZ());
    }

    public static PointD convert(final SRS fromSRS, final SRS toSRS, final PointD pointIn) {
        return convert(fromSRS, toSRS, pointIn, false);
    }

    public static PointD convert(final SRS fromSRS, final SRS toSRS, final PointD pointIn, boolean clampToBounds) {
        // A null pointOut makes the last step allocate a new PointD, unless an early return hands
        // back pointIn itself.
        return convert(fromSRS, toSRS, pointIn, null, clampToBounds);
    }

    public static PointD convert(final SRS fromSRS, final SRS toSRS, final PointD pointIn, final PointD pointOut) {
        return convert(fromSRS, toSRS, pointIn, pointOut, false);
    }

    /**
     * @param clampToBounds When reprojecting from a geographic SRS (or pixels) to a non-geographic SRS, should the point be clamped to the suggested
     * usage's bounding box?
     */
    public static PointD convert(final SRS fromSRS, final SRS toSRS, final PointD pointIn, final PointD pointOut, boolean clampToBounds) {

        return convert(fromSRS, toSRS, pointIn, pointOut, clampToBounds, null);

    }

    /**
     * Convert point
     *
     * Some projections are special-cased.
     *
     * @param viewport Specify a viewport if you need to convert to/from PIXELS. The projection of the viewport will be used as the basis of that
     * conversion.
     * @param clampToBounds When reprojecting from a geographic SRS (or pixels) to a non-geographic SRS, should the point be clamped to the suggested
     * usage's bounding box?
     */
    public static PointD convert(SRS fromSRS, final SRS toSRS, final PointD pointIn, final PointD pointOut, boolean clampToBounds, MapViewportD viewport) {

        // With no viewport given, the displayed map panel's viewport is used (once it has a view),
        // so pixel conversion depends on the current map view.
        if (viewport == null && MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
            viewport = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport();
        }

        // Equal systems return pointIn itself, not pointOut and not a copy, so a caller passing
        // pointOut must use the return value.
        if (fromSRS.equals(toSRS)) {
            return pointIn;
        }
        //EPSG:4326 and EPSG:32663 are functionally the same
        if ((SRS.EPSG4326.equals(fromSRS) && SRS.EPSG32663.equals(toSRS))
                || (SRS.EPSG4326.equals(toSRS) && SRS.EPSG32663.equals(fromSRS))
                || ((SRS.EPSG4326.equals(toSRS) || SRS.EPSG32663.equals(toSRS)) && fromSRS.getDisplayString().equals("CRS:84"))) {
            // Covers EPSG:4326 and EPSG:32663 in either direction, and CRS:84 into either of them;
            // converting from those two into CRS:84 is not short-circuited here.
            return pointIn;
        }
        if (SRS.SCREEN_PIXELS.equals(fromSRS) && viewport != null) {
            // The pixel position is truncated to ints, e.g. (10.7, 4.2) is read as (10, 4), and
            // the map coordinates are written back into pointIn, changing the caller's point;
            // conversion then continues from the viewport's SRS. Without a viewport, SCREEN_PIXELS
            // goes on to the general path.
            viewport.fromPixels((int) pointIn.x, (int) pointIn.y, pointIn);
            fromSRS = viewport.getSrs();

            if (fromSRS.equals(toSRS)) {
                return pointIn;
            }
        }
        if (SRS.SCREEN_PIXELS.equals(toSRS) && viewport != null) {
            final SRS mapSRS = viewport.getSrs();
            // Converting to pixels first goes into the viewport's map SRS through this same
            // method, passing the same viewport along, and only then through toPixels.
            final PointD mapPoint = convert(fromSRS, mapSRS, pointIn, null, clampToBounds, viewport);
            final net.dorroria.ccps.graphics.Point pixels = viewport.toPixels(mapPoint.x, mapPoint.y, null);
            if (pointOut != null) {
                pointOut.x = pixels.getX();
                pointOut.y = pixels.getY();
                return pointOut;
            } else {
                return new PointD(pixels.getX(), pixels.getY());
            }
        }

        // Clamping applies only from a geodetic source into a non-geodetic target, both with known
        // projection info, and it edits pointIn in place before any projection step.
        if (clampToBounds && toSRS.getProjectionInfo() != null && fromSRS.getProjectionInfo() != null
                && !toSRS.getProjectionInfo().isGeodetic() && fromSRS.getProjectionInfo().isGeodetic()) {
            clampPointInToDestSRSWGS84Bounds(pointIn, toSRS);
        }

        final double x, y;
        // EPSG:3857 and EPSG:4326 are converted with closed-form Mercator formulas in both
        // directions instead of the Projection objects.
        if (SRS.EPSG3857.equals(fromSRS) && SRS.EPSG4326.equals(toSRS)) {
            x = MercatorProjectionGeoPoint.convertMercatorToLon(pointIn.x);
            y = MercatorProjectionGeoPoint.convertMercatorToLat(pointIn.y);
        } else if (SRS.EPSG4326.equals(fromSRS) && SRS.EPSG3857.equals(toSRS)) {
            x = MercatorProjectionGeoPoint.convertLonToMercator(pointIn.x);
            y = MercatorProjectionGeoPoint.convertLatToMercator(pointIn.y);
        } else {
            // The generic UTM/UPS target needs latitude and longitude to pick a zone. Sources
            // other than EPSG:4326 or EPSG:32663 are first converted into EPSG:4326 in a separate
            // PointD, so pointIn is kept for the final step.
            if (SRS.UTM_UPS.equals(toSRS)) {
                PointD geoPoint = pointIn;
                if (!(SRS.EPSG4326.equals(fromSRS) || SRS.EPSG32663.equals(fromSRS))) {
                    geoPoint = new PointD();
                    geoPoint = convert(fromSRS, SRS.EPSG4326, pointIn, geoPoint, false, viewport);
                }
                // The zone SRS is chosen from latitude = y and longitude = x, then the original
                // point is converted again straight into that concrete SRS without clamping.
                final SRS utmSrs = UTM.getSRSForLatLong(geoPoint.y, geoPoint.x);
                return convert(fromSRS, utmSrs, pointIn, pointOut, false, viewport);
            } else if (fromSRS == null || toSRS == null) {
                throw new IllegalArgumentException("Unable to project unknown projections.");
            } else {
                Projection fromPj = fromSRS.getPJ();
                Projection toPj = toSRS.getPJ();
                if (fromPj == null || toPj == null) {
                    //turns out some SRSs don't have a PJ, so we have to check the map of srs's
                    //and see if they have something
                    if (fromPj == null && SRS.srsMap.containsKey(fromSRS.toString()) && SRS.srsMap.get(fromSRS.toString()).getPJ() != null) {
                        fromPj = SRS.srsMap.get(fromSRS.toString()).getPJ();
                    }
                    if (toPj == null && SRS.srsMap.containsKey(toSRS.toString()) && SRS.srsMap.get(toSRS.toString()).getPJ() != null) {
                        toPj = SRS.srsMap.get(toSRS.toString()).getPJ();
                    }
                    // Either Projection still missing after the srsMap fallback, which is keyed by
                    // toString, is an error naming both systems.
                    if (fromPj == null || toPj == null) {
                        throw new IllegalArgumentException("Unable to project from " + fromSRS.toString() + " to " + toSRS.toString());
                    }
                }
                // The Projection call works on a flat array with stride 3 and Z set to 0; only X
                // and Y are read back, and the transform does not modify pointIn.
                final double[] coords = {pointIn.x, pointIn.y, 0.0};
                try {
                    fromPj.transform(toPj, 3, coords);
                } catch (Exception e) {
                    // Any transform failure is rethrown as IllegalArgumentException carrying the
                    // input point and the original cause.
                    throw new IllegalArgumentException("Unable to project from " + fromSRS.toString() + " to " + toSRS.toString() + ". Point in:" + pointIn, e);
                }
                x = coords[0];
                y = coords[1];
            }
        }
        // Results go into pointOut when supplied, so a caller can reuse one PointD; otherwise a
        // fresh PointD is returned.
        if (pointOut != null) {
            pointOut.x = x;
            pointOut.y = y;
            return pointOut;
        } else {
            return new PointD(x, y);
        }
    }

    /**
     * Convert points associating a different viewport. This is used for cases when the incoming geometry is not in the same srs as the desired output
     * and the map needs to support the translation.
     */
    public static Point convertPoint(final Point point, final SRS toSRS, final MapViewportD viewport) {
        // Unlike the private overload, the source SRS comes from the point and the given viewport
        // is used for pixel conversions; clamping is off and Z is kept.
        final PointD convertedPoint = convert(point.getSrs(), toSRS, new PointD(point.getX(), point.getY()), null, false, viewport);
        return new Point(toSRS, convertedPoint.x, convertedPoint.y, point.getZ());
    }

    /**
     * Limits pointIn to the target's WGS84 bounds by editing it in place, one axis limit at a
     * time. For example, with bounds x from -10 to 10, a point with x = 12 becomes x = 10, and y
     * stays as is when already inside. Null arguments leave it unchanged, but the target must have
     * projection info.
     */
    private static void clampPointInToDestSRSWGS84Bounds(PointD pointIn, final SRS toSRS) {
        if (toSRS != null && pointIn != null) {
            final Envelope WGS84Bounds = toSRS.getProjectionInfo().getWGS84Bounds();
            if (pointIn.x < WGS84Bounds.minX) {
                pointIn.x = WGS84Bounds.minX;
            }
            if (pointIn.y < WGS84Bounds.minY) {
                pointIn.y = WGS84Bounds.minY;
            }
            if (pointIn.x > WGS84Bounds.maxX) {
                pointIn.x = WGS84Bounds.maxX;
            }
            if (pointIn.y > WGS84Bounds.maxY) {
                pointIn.y = WGS84Bounds.maxY;
            }
        }
    }
}
