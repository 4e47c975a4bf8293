/*
 * Keeps one route in memory, a line string plus a list of route points, and syncs it with two
 * GeoPackage feature layers found by their meaning, "route" and "route_points". The constructors
 * load an existing route feature and its point features into a Route. Location fixes or points
 * then extend the line, and slow fixes are averaged into the last vertex. Route points are added,
 * grouped, merged and renamed, and persistChanges writes new and updated points and their media
 * back. Static helpers compute derived attributes (MGRS, distance along the line, turn actions,
 * length) and link route and point features by route name across staged and unstaged tables. Edits
 * to the route run inside synchronized(route), and several of them notify the registered callbacks
 * once the lock is released.
 */
package net.dorroria.ccps.geopackage.routes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGeometryReader;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.GeometryColumn;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedDataNamer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.CornerFinder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.Simplifier;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.script.UnitUtils;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.DBHelper;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Each instance wraps the Route built in init together with the route and route points layers. The
 * static tuning fields below are shared by every instance and can be changed through the static
 * setters at the end of the class.
 */
public class GeoPackageRouteKeeper implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Distance along the line within which a groupable point joins the open group of the last
     * route point in addRoutePointAtPoint.
     */
    static double CNP_BUFFER_METERS = 25;
	/**
	 * Used twice. In addRoutePointAtPoint it is the along-line distance within which a new point
	 * returns the start point. In manageEndRoutePoint it is the straight-line distance from the
	 * end point within which other points are absorbed.
	 */
	static double START_END_CNP_BUFFER_METERS = 25;
	/**
	 * Read only in simplifyRouteLine. There, when corner cleanup is also on, the line is first cut
	 * to its corners and route points are locked to those corners.
	 */
	static boolean SNAP_POINTS_TO_VERTEX = true;
	/**
	 * When true, addSpatialRoutePointAttributes fills the action column with a turn direction for
	 * points that sit on a vertex.
	 */
	static boolean AUTO_GENERATE_POINT_ACTIONS = true;
	/**
	 * Turns on the CornerFinder passes in simplifyRouteLine before the line is simplified.
	 */
	static boolean ATTEMPT_ROUTE_CORNER_CLEANUP = true;
	/**
	 * Buffer handed to both CornerFinder calls, next to the fixed value 15.
	 */
	static double CORNER_CLEANUP_BUFFER = 20;
	/**
	 * In mergeCloseRoutePoints, points whose distances along the line are within plus or minus
	 * this value of each other are merged. With 5 the window is 10 m wide, for example 95 to 105
	 * around a point at 100.
	 */
	static double CNP_MERGE_BUFFER_METERS = 5;
	/**
	 * Number of consecutive groupable hits folded into one route point. With 3, the second hit
	 * (ceil(3/2) = 2) moves the point, the third is only absorbed, and the fourth starts a new
	 * point.
	 */
	static int CNP_GROUP_SIZE = 3;
	
    //speed in metres per second
    static int VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND = 1;

    //distance in metres
    static int VERTEX_SMOOTHING_DISTANCE_THRESHOLD_METERS = 25;
    
    /**
     * Layers are recognised by comparing these values with GeoPackageFeatureLayer.getMeaning().
     */
    public static final String ROUTE_MEANING = "route";
    public static final String ROUTE_POINTS_MEANING = "route_points";

    /**
     * Column meanings resolved to real column names through
     * GeoPackageDataColumns.getColumnWithMeaning. A layer without a matching column just skips
     * that attribute.
     */
    public static final String ROUTE_NAME_MEANING = "route_name";
    public static final String ROUTE_LENGTH_MEANING = "route_length";
    public static final String POINT_NAME_MEANING = "point_name";
    public static final String POINT_ACTION_MEANING = "point_action";
    public static final String POINT_MGRS_MEANING = "mgrs";
    public static final String POINT_KM_MEANING = "km";
    public static final String POINT_MILES_MEANING = "miles";
    
    /**
     * Built in init. This object is also the lock for all line and route point edits.
     * simplifyRouteLine swaps only its line, so the lock object stays the same.
     */
    private Route route;
    /**
     * Null for a route that has not been saved yet. persistChanges creates it on the first save.
     */
    private GeoPackageFeature routeFeature;
    /**
     * Never null after init. persistChanges appends the features it creates and searches this list
     * when it updates existing points.
     */
    private List<GeoPackageRoutePointFeature> routePointFeatures;
    private GeoPackageFeatureLayer routeLayer;//the layer used to find route info
    private GeoPackageFeatureLayer routePointsLayer;//the layer used to find route point info

    /**
     * Fixes gathered while the device moves slowly. An empty list means the next fix adds a new
     * vertex. A fast or far fix clears it.
     */
    private List<Location> lastVertexLocations = new LinkedList<>();

    /**
     * Guarded by synchronizing on the list itself in the register, unregister and notify methods.
     */
    private List<RouteChangedCallback> callbacks = new LinkedList<>();

    /**
     * Static, so it reads true while any keeper is inside persistChanges, not just this one.
     */
    private static boolean isPersisting = false;
   
    /**
     * Number of hits merged into lastRoutePoint. 0 means no group is open. Together with the two
     * fields below, it holds the state of the group that addRoutePointAtPoint is building.
     */
    private int cnpGroup = 0;
    private RoutePoint lastRoutePoint = null;
    private double lastRoutePointDistanceAlongRoute = 0.0;
    
	/**
	 * Maps route point names to their distance along the line in metres. Filled by
	 * addRoutePointAtPoint and passed to the validator on every validateRoute.
	 */
	HashMap<String, Double> routePointDistances = null;

    @ScriptCallable
    public static GeoPackageRouteKeeper createNewRouteKeeper(GeoPackageFeatureLayer routeLayer) throws InvalidRouteException {
        // A new keeper on a layer has no route feature, so init starts from an empty line in the
        // layer's SRS.
        GeoPackageRouteKeeper keeper = new GeoPackageRouteKeeper(routeLayer);
        // Marks the route as being captured live, which sets it apart from keepers built around an
        // existing feature.
        keeper.route.setBeingCaptured(true);
        return keeper;
    }

    /**
     * Constructor for a new route. routeFeature stays null until persistChanges creates it.
     */
    public GeoPackageRouteKeeper(GeoPackageFeatureLayer routeLayer) throws InvalidRouteException {
        this.routeLayer = routeLayer;
        init();
    }

    public GeoPackageRouteKeeper(GeoPackageFeature routeFeature) throws InvalidRouteException {
        // No point features given; init replaces the null with an empty list.
        this(routeFeature, null);
    }

    public GeoPackageRouteKeeper(GeoPackageFeature routeFeature, List<GeoPackageRoutePointFeature> routePointFeatures) throws InvalidRouteException {
        this.routeFeature = routeFeature;
        this.routePointFeatures = routePointFeatures;
        // The route layer is taken from the feature itself, so both layers come from the feature's
        // GeoPackage.
        this.routeLayer = routeFeature.getGeoPackageFeatureLayer();
        init();
    }

    /**
     * Sets up the points layer and the Route from the fields set by the constructor. An existing
     * feature must carry a LineString, or InvalidRouteException is thrown before any state is
     * built.
     */
    private void init() throws InvalidRouteException {
        // May be null when the GeoPackage has no route points layer. validateRoute and
        // attemptCornerLock then do nothing.
        routePointsLayer = getRoutePointsLayer(routeLayer);
        
        LineString routeLine = null;
        String routeName = null;
        if (routeFeature != null) {
            Geometry geom = routeFeature.getGeometry();
            if (geom == null) {
                throw new InvalidRouteException("Route feature geometry was null");
            } else if (!(geom instanceof LineString)) {
                throw new InvalidRouteException("Expected route feature geometry to be a LineString, got" + geom.getClass());
            }
            routeLine = (LineString) geom;
            // The route name comes from the feature title. A null title leaves the name null, and
            // persistChanges may fill it later.
            CharSequence titleText = routeFeature.getTitle();
            if (titleText != null) {
                routeName = titleText.toString();
            }
        } else {
            // A new line uses the layer SRS so that points added later are converted to it.
            routeLine = new LineString(routeLayer.getSRS());
        }

        if (routePointFeatures == null) {
        	routePointFeatures = new LinkedList<>();
        }
        
        
        List<RoutePoint> routePoints = null;
        // After the step above the list is never null, so this branch runs only when point
        // features were supplied.
        if (routePointFeatures != null && !routePointFeatures.isEmpty()) {
            routePoints = new LinkedList<>();
            for (GeoPackageFeature pointFeature : routePointFeatures) {
                // Each point feature geometry is cast to Point. Loaded points are marked neither
                // new nor updated, so persistChanges does not write them again.
                RoutePoint routePoint = new RoutePoint(pointFeature.getId(), (Point) pointFeature.getGeometry());
                populateRoutePointFromFeature(routePoint, pointFeature);
                routePoint.setNew(false);
                routePoint.setUpdated(false);
                routePoints.add(routePoint);
            }
        }

        // Without loaded points the Route gets only the line.
        if (routePoints == null) {
            this.route = new Route(routeLine);
        } else {
            this.route = new Route(routeLine, routePoints);
        }
        route.setRouteName(routeName);

        // Starts empty even for a loaded route. Distances are recorded only for points added
        // through addRoutePointAtPoint.
        routePointDistances = new HashMap<>();
    }
    
    public GeoPackageFeatureLayer getRoutesLayer() {
        return routeLayer;
    }

    public GeoPackageFeatureLayer getRoutePointsLayer() {
        return routePointsLayer;
    }
    
    @ScriptCallable
    public static GeoPackageFeatureLayer getRoutesLayer(GeoPackageFeatureLayer routePointsLayer) {
        // Scans every layer of the same GeoPackage and returns the first feature layer whose
        // meaning is "route", or null if none has it.
        for (GeoPackageLayer layer : routePointsLayer.getGeoPackage().getLayers()) {
            if (layer instanceof GeoPackageFeatureLayer) {
                if (ROUTE_MEANING.equals(((GeoPackageFeatureLayer) layer).getMeaning())) {
                    return (GeoPackageFeatureLayer) layer;
                }
            }
        }
        return null;
    }
    
    @ScriptCallable
    public static GeoPackageFeatureLayer getRoutePointsLayer(GeoPackageFeatureLayer routeLayer) {
        // Same scan as getRoutesLayer, but for the "route_points" meaning.
        for (GeoPackageLayer layer : routeLayer.getGeoPackage().getLayers()) {
            if (layer instanceof GeoPackageFeatureLayer) {
                if (ROUTE_POINTS_MEANING.equals(((GeoPackageFeatureLayer) layer).getMeaning())) {
                    return (GeoPackageFeatureLayer) layer;
                }
            }
        }
        return null;
    }
    
    @ScriptCallable
    public List<GeoPackageFeatureWriter.InsertMediaResponse> persistChanges() {
        List<GeoPackageFeatureWriter.InsertMediaResponse> response = new ArrayList<>();
        isPersisting = true;
        GeoPackageFeatureWriter.NO_MAP_REFRESH = true;
        try {
            validateRoute();
        	
            if (routeFeature == null) {
                // A new route takes the first supported marker type, or null if the layer lists
                // none, and no attributes.
                MarkerType markerType = null;
                Collection<MarkerType> markerTypes = routeLayer.getSupportedMarkerTypes();
                if (markerTypes != null && !markerTypes.isEmpty()) {
                    markerType = markerTypes.iterator().next();
                }
                routeFeature = GeoPackageFeatureWriter.createNewFeature((Map<String, String>) null, routeLayer, route.getRouteLine(), markerType);
                // When no name is set, the title of the created feature becomes the route name, so
                // later point attributes carry it.
                if (route.getRouteName() == null && routeFeature != null && routeFeature.getTitle() != null) {
                    route.setRouteName("" + routeFeature.getTitle());
                }
            } else if (StagedChangesHelper.isStagingEnabled()) {
            	//make sure changed features are properly staged
            	augmentRouteFeature((GeoPackageRouteFeature)routeFeature);
            	//copy into a list that can be edited
            	routePointFeatures = new LinkedList<>(((GeoPackageRouteFeature)routeFeature).getPointFeatures());
            }

            // Points that are neither new nor updated are skipped and keep their stored state.
            for (RoutePoint routePoint : route.getRoutePoints()) {
                if (routePoint.isNew() || routePoint.isUpdated()) {
                    Map<String, String> attributes = getRoutePointAttributes(routePoint);

                    GeoPackageFeature pointFeature = null;
                    // A new point is created with its attributes and takes the id of the created
                    // feature. Both flags are cleared so a second persistChanges does not create
                    // it again.
                    if (routePoint.isNew()) {
                        MarkerType markerType = null;
                        Collection<MarkerType> markerTypes = routePointsLayer.getSupportedMarkerTypes();
                        if (markerTypes != null && !markerTypes.isEmpty()) {
                            markerType = markerTypes.iterator().next();
                        }
                        pointFeature = GeoPackageFeatureWriter.createNewFeature(attributes, routePointsLayer, routePoint.getPoint(), markerType);
                        routePoint.setId(pointFeature.getId());
                        routePoint.setNew(false);
                        routePoint.setUpdated(false);

                        // Only features of the route point type join routePointFeatures. Others
                        // are still written but will not be found on a later update.
                        if (pointFeature instanceof GeoPackageRoutePointFeature) {
                            routePointFeatures.add((GeoPackageRoutePointFeature) pointFeature);
                        }
					} else if (routePoint.isUpdated()) {
						// An updated point is first matched by id against the known point
						// features.
						for (GeoPackageFeature existingFeature : routePointFeatures) {
							if (existingFeature.getId().equals(routePoint.getId())) {
								pointFeature = existingFeature;
								break;
							}
						}
						// Under staging, the point id can still be the unstaged row id while the
						// list holds the staged copy. The query maps that id to the staged
						// feature_id through the shared feature_uuid, comparing table names
						// case-insensitively, and only its first row is used.
						if (pointFeature == null && StagedChangesHelper.isStagingEnabled()) {
							//look up the staged copy of the point through its feature uuid
			                SQLiteCursor cursor = null;
			                SQLiteDatabase db = null;
			                try {
								db = GeoPackageManager.getInstance().getSQLiteDatabase(routeLayer.getGeoPackage().getGeoPackageFile());
								StagedChangesHelper.setupChangeStaging(db);
			                	cursor = db.rawQuery("select u1.feature_id from staged.gpkg_feature_uuids u1 join gpkg_feature_uuids u2 on (u2.feature_uuid = u1.feature_uuid) where upper(u2.table_name) = ? and u2.feature_id = ?", new String[]{getRoutePointsLayer().getTableName().toUpperCase(), routePoint.getId()});
			                    if (cursor.moveToNext()) {
			                    	String featureId = cursor.getString(0);
			        				for (GeoPackageFeature existingFeature : routePointFeatures) {
			        					if (existingFeature.getId().equals(featureId)) {
			        						pointFeature = existingFeature;
			        						break;
			        					}
			        				}
			                    }
							} catch (SQLException e) {
								LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
							} finally {
			                    if (cursor != null) {
			                        cursor.close();
			                    }
			                    if (db != null) {
			                    	db.close();
			                    }
			                }
						}
						// With no matching feature the update is logged and skipped. pointFeature
						// stays null, so the media step below is skipped as well.
						if (pointFeature == null) {
							LOG.warn(GeoPackageRouteKeeper.class, "Unable to update route point feature, couldn't find it in the list");
						} else {
							// Attributes and geometry are written in two calls, so a moved point
							// also gets its new position.
							GeoPackageFeatureWriter.updateFeature(routePointsLayer, pointFeature, attributes);
							//write the point geometry as well
							GeoPackageFeatureWriter.updateFeatureGeometry(routePointsLayer, "" + pointFeature.getRawId(), routePoint.getPoint(), pointFeature.getMetadataMap(), false);
						}
                    }

                    // Media go to the first editable related table of the point. A point without
                    // related tables has its media left unwritten.
                    if (pointFeature != null && !routePoint.getMediaItems().isEmpty()) {
                        List<GeoPackageRelatedTable> relatedTables = pointFeature.getEditableRelatedTables();
                        if (relatedTables != null && !relatedTables.isEmpty()) {
                            GeoPackageRelatedTable relatedTable = relatedTables.get(0);
                            for (CapturedMedia capturedMedia : routePoint.getMediaItems()) {
                                response.add(GeoPackageFeatureWriter.insertAttachedMediaFile(pointFeature, relatedTable, capturedMedia.getMediaFile().getAbsolutePath(), capturedMedia.getMimeType()));
                            }
                        }
                    }
                }
            }
        } finally {
            isPersisting = false;
            GeoPackageFeatureWriter.NO_MAP_REFRESH = false;
            GeoPackageFeatureWriter.refreshMap(routeLayer, routeFeature, false);
            GeoPackageFeatureWriter.refreshMap(routePointsLayer, null, false, true);
        }
        return response;
    }

    public void routeLineUpdated(LineString newRouteLine) {
        // The new line is converted to the SRS of the current route line so that all vertices
        // share one SRS.
        if (!newRouteLine.getSrs().equals(route.getRouteLine().getSrs())) {
            newRouteLine = (LineString) Converter.convert(newRouteLine, route.getRouteLine().getSrs());
        }
        // Only the points of the existing line object are replaced, so anything holding that
        // object sees the new points.
        this.route.getRouteLine().setPoints(newRouteLine.getPoints());
        validateRoute();
    }
    
    public void validateRoute() {
    	// Validation needs the points layer. Locking on route is reentrant, so callers already
    	// inside synchronized(route) can call this too.
    	if (routePointsLayer != null) {
	    	synchronized(route) {
	    		GeoPackageRouteValidator.validateRoute(route, routePointDistances);
	    	}
    	}
    }
    
    private Map<String, String> getRoutePointAttributes(RoutePoint routePoint) {
        // Builds the column-to-value map written for one route point. Name columns are lowercased.
        // Spatial columns are added through addSpatialRoutePointAttributes using the point's
        // stored distance when it has one, so that distance is not measured again.
        Map<String, String> attributes = new HashMap<>();

        GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();
        
        String routeNameColumn = dataColumns.getColumnWithMeaning(ROUTE_NAME_MEANING);
        if (routeNameColumn != null) {
            attributes.put(routeNameColumn.toLowerCase(), route.getRouteName());
        }

        String pointNameColumn = dataColumns.getColumnWithMeaning(POINT_NAME_MEANING);
        if (pointNameColumn != null) {
            attributes.put(pointNameColumn.toLowerCase(), routePoint.getName());
        }

        String pointActionColumn = dataColumns.getColumnWithMeaning(POINT_ACTION_MEANING);
        if (pointActionColumn != null) {
            attributes.put(pointActionColumn.toLowerCase(), routePoint.getAction());
        }
        
        addSpatialRoutePointAttributes(routePointsLayer, route.getRouteLine(), routePoint.getPoint(), attributes, routePoint.hasDistance(), routePoint.getDistance());
        
        return attributes;
    }

    /**
     * Fills attributes for a point on an existing route feature. Keys already in the map are kept.
     * The route name is read from the route layer's own route-name column.
     */
    public static void addRoutePointAttributes(GeoPackageFeature routeFeature, GeoPackageFeatureLayer routePointsLayer, Point routePoint, Map<String, String> attributes) {
        GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();
        GeoPackageDataColumns routeDataColumns = routeFeature.getGeoPackageFeatureLayer().getDataColumns();

        String routeNameColumn = dataColumns.getColumnWithMeaning(ROUTE_NAME_MEANING);
        if (routeNameColumn != null) {
            String routeNameSourceColumn = routeDataColumns.getColumnWithMeaning(ROUTE_NAME_MEANING);
            if (routeNameSourceColumn != null) {
                String routeName = routeFeature.getData(routeNameSourceColumn);
                if (routeName != null) {
                    if (!attributes.containsKey(routeNameColumn)) {
                        attributes.put(routeNameColumn, routeName);
                    }

                    //check if the point_name attribute is already used, and if not, auto-increment for new points on that route
                    String pointNameCol = dataColumns.getColumnWithMeaning(POINT_NAME_MEANING);
                    if (pointNameCol != null && !attributes.containsKey(pointNameCol)) {
                        GeoPackage geoPackage = routePointsLayer.getGeoPackage();
                        SQLiteDatabase gpDatabase = null;
                        SQLiteCursor cursor = null;
                        try {
                            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
                            // Counts the rows of the points layer that already carry this route
                            // name; the name is passed as a bind parameter.
                            cursor = gpDatabase.rawQuery("select count(*) from " + routePointsLayer.getTableName() + " where " + routeNameColumn + " = ?", new String[]{routeName});
                            if (cursor.moveToNext()) {
                                int count = cursor.getInt(0);
                                //subtract 2 (not below 0) and add 1
                                count = Math.max(count - 2, 0) + 1;
                                attributes.put(pointNameCol, routePointsLayer.getNativeIdentifier() + " " + count);
                            }
                        } catch (SQLException e) {
                            LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            if (gpDatabase != null) {
                            	gpDatabase.close();
                            }
                        }
                    }
                }
            }
        }

        // Spatial attributes need a LineString route geometry; any other geometry leaves them out.
        if (routeFeature.getGeometry() != null && routeFeature.getGeometry() instanceof LineString) {
            addSpatialRoutePointAttributes(routePointsLayer, (LineString) routeFeature.getGeometry(), routePoint, attributes);
        }
    }

    public static void addSpatialRoutePointAttributes(GeoPackageFeatureLayer routePointsLayer, LineString routeLine, Point routePoint, Map<String, String> attributes) {
    	// Without a known distance, the distance along the line is measured from the route line.
    	addSpatialRoutePointAttributes(routePointsLayer, routeLine, routePoint, attributes, false, 0.0);
    }
    
    /**
     * Adds MGRS, km, miles and action values for one point. Each is set only when its column
     * exists and the map has no value for it yet. When hasDistance is true, lineDist in metres is
     * used instead of measuring along routeLine.
     */
    public static void addSpatialRoutePointAttributes(GeoPackageFeatureLayer routePointsLayer, LineString routeLine, Point routePoint, Map<String, String> attributes, boolean hasDistance, double lineDist) {
        GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();
                    
        String mgrsCol = dataColumns.getColumnWithMeaning(POINT_MGRS_MEANING);
        if (mgrsCol != null) {
            if (!attributes.containsKey(mgrsCol)) {
                attributes.put(mgrsCol, MGRSUtils.mgrsStringFromPoint(routePoint));
            }
        }
        
        String kmCol = dataColumns.getColumnWithMeaning(POINT_KM_MEANING);
        String milesCol = dataColumns.getColumnWithMeaning(POINT_MILES_MEANING);
        if (kmCol != null || milesCol != null) {
            // Both unit columns share the one metre value, which is measured at most once.
            double meters = hasDistance ? lineDist : GeometryUtils.measureDistanceAlongLineToPointInMeters(routeLine, routePoint);
            try {
                if (kmCol != null) {
                    if (!attributes.containsKey(kmCol)) {
                        double convertedValue = UnitUtils.convertUnit("meters", "kilometers", meters);
                        // The pattern keeps up to six fraction digits and drops trailing zeros. A
                        // converted value of 1.2345678 is stored as "1.234568", and 1.5 as "1.5".
                        attributes.put(kmCol, (new DecimalFormat("#.######")).format(convertedValue));
                    }
                }
                if (milesCol != null) {
                    if (!attributes.containsKey(milesCol)) {
                        double convertedValue = UnitUtils.convertUnit("meters", "miles", meters);
                        attributes.put(milesCol, (new DecimalFormat("#.######")).format(convertedValue));
                    }
                }
            } catch (Exception e) {
           		LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
            }
        }
        
        if (AUTO_GENERATE_POINT_ACTIONS) {
            String actionCol = dataColumns.getColumnWithMeaning(POINT_ACTION_MEANING);
            if (actionCol != null) {
                String action = null;
                // Looks for the route vertex closest to the point, passing 0.5 as the search
                // argument.
                GeometryUtils.PointWithAngle pointWithAngle = GeometryUtils.getClosestVertex(routeLine, routePoint, 0.5);
                if (pointWithAngle != null) {
                    double distance = GeometryUtils.measureDistanceBetweenPointsInMeters(pointWithAngle, routePoint);
                    // The point counts as on the vertex only when it is within 1e-12 m of it.
                    // Points between vertices get no action.
                    if (distance < 0.000000000001) {
                        //point is on a vertex
                        double angle = pointWithAngle.getAngle();
                        // The sign of the vertex angle picks the turn: negative gives TURN RIGHT,
                        // and zero or positive gives TURN LEFT.
                        if (angle < 0) {
                            action = "TURN RIGHT";
                        } else {
                            action = "TURN LEFT";
                        }
                    }
                }
                if (action != null) {
                    //only set the action if none is given yet
                    if (attributes.get(actionCol) == null) {
                        attributes.put(actionCol, action);
                    }
                }
            }
        }
    }
    
    /**
     * Writes the route length in metres with up to six fraction digits. Unlike the point helpers,
     * it overwrites any value already in the map.
     */
    public static void addRouteLineAttributes(GeoPackageFeatureLayer routeLayer, LineString routeLine, Map<String, String> attributes) {
        GeoPackageDataColumns dataColumns = routeLayer.getDataColumns();
                    
        String routeLengthCol = dataColumns.getColumnWithMeaning(ROUTE_LENGTH_MEANING);
        if (routeLengthCol != null) {
            double length = GeometryUtils.measureDistanceBetweenPointsInMeters(routeLine.getPoints());
            attributes.put(routeLengthCol, (new DecimalFormat("#.######")).format(length));
        }
    }
    
    /**
     * Copies the raw name and action values into the RoutePoint. Missing columns or null values
     * leave the RoutePoint's own values unchanged.
     */
    private void populateRoutePointFromFeature(RoutePoint routePoint, GeoPackageFeature feature) {
        GeoPackageDataColumns dataColumns = feature.getGeoPackageFeatureLayer().getDataColumns();
        String pointNameCol = dataColumns.getColumnWithMeaning(POINT_NAME_MEANING);
        if (pointNameCol != null) {
            String pointName = feature.getRawData(pointNameCol);
            if (pointName != null) {
                routePoint.setName(pointName);
            }
        }

        String pointActionCol = dataColumns.getColumnWithMeaning(POINT_ACTION_MEANING);
        if (pointActionCol != null) {
            String pointAction = feature.getRawData(pointActionCol);
            if (pointAction != null) {
                routePoint.setAction(pointAction);
            }
        }
    }

    public Iterator<RoutePoint> getRoutePointsIterator() {
        // The iterator runs over the route's own list, so its remove() changes the route.
        // manageEndRoutePoint and mergeCloseRoutePoints use it inside synchronized(route).
        return route.getRoutePoints().iterator();
    }
    
    /*
     * Loads the route point features (staged and unstaged) of a single route feature.
     */
    public static void augmentRouteFeature(GeoPackageRouteFeature routeFeature) {
        SQLiteDatabase gpDatabase = null;
        GeoPackage geoPackage = routeFeature.getGeoPackageFeatureLayer().getGeoPackage();
        // Opens its own database with staging set up for the batch method, logs SQL errors, and
        // closes the database in every case.
        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            augmentRouteFeatures(Arrays.asList(routeFeature), gpDatabase);
        } catch (SQLException e) {
            LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
        } finally {
            if (gpDatabase != null) {
            	gpDatabase.close();
            }
        }
    }
    
    /*
     * Loads the route point features (staged and unstaged) of the given route features.
     */
    public static void augmentRouteFeatures(Collection<GeoPackageRouteFeature> routeFeatures, SQLiteDatabase gpDatabase) {
    	// Links point features to route features by route name. The points layer and the
    	// route-name column come from the first feature, and all features are treated as sharing
    	// that layer. The method returns without loading anything when the layer or a column is
    	// missing.
    	if ((routeFeatures == null) || (routeFeatures.isEmpty())) {
			return;
		}
		//build a map of route names to routes
		Map<String, GeoPackageRouteFeature> routeMap = new HashMap<>();
		GeoPackageFeatureLayer routePointsLayer = null;
		String routeNameAttribute = null;
		Set<String> stagedRouteNames = new HashSet<>();
		Set<String> unstagedRouteNames = new HashSet<>();
		for (GeoPackageRouteFeature routeFeature : routeFeatures) {
			if (routePointsLayer == null) {
				routePointsLayer = getRoutePointsLayer(routeFeature.getGeoPackageFeatureLayer());
				if (routePointsLayer == null) {
					return;
				}
			}
			if (routeNameAttribute == null) {
				routeNameAttribute = routeFeature.getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning(ROUTE_NAME_MEANING);
				if (routeNameAttribute == null) {
					return;
				}
			}
			// Routes without a name are left out of the query. If two routes share a name, the
			// later one replaces the earlier in routeMap and receives the points.
			String routeName = routeFeature.getData(routeNameAttribute);
			if (routeName != null) {
				if (routeFeature.isStaged()) {
					stagedRouteNames.add(routeName);
				} else {
					unstagedRouteNames.add(routeName);
				}
				routeMap.put(routeName, routeFeature);
			}
			//while we're at it, empty the point features if there are any, so they don't duplicate
			routeFeature.getPointFeatures().clear();
		}
		if ((stagedRouteNames.isEmpty() && unstagedRouteNames.isEmpty()) ||(routePointsLayer == null)) {
			return;
		}

		// The route-name column is resolved on the points layer, which may name it differently
		// from the route layer.
		String columnToQuery = routePointsLayer.getDataColumns().getColumnWithMeaning(ROUTE_NAME_MEANING);
		if (columnToQuery == null) {
			return;
		}
		
		GeometryColumn geometryColumn = null;
        SQLiteCursor cursor = null;
        //Iterate over both the staged and the unstaged queries; an empty name set skips its query
        for (int i = 0; i <= 1; i++) {
        	boolean staged = (i == 1);
        	Set<String> featureSet = staged ? stagedRouteNames : unstagedRouteNames;
			if (!featureSet.isEmpty()) {
        		try {
					String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, routePointsLayer.getTableName());  
					// Uses the primary key and the first geometry column of the points table.
					geometryColumn = (GeometryColumn) GeoPackageManager.getInstance().getGeometryColumns(gpDatabase, routePointsLayer.getTableName()).get(0);
					String sql = "select " + pk + ", " + columnToQuery + ", " + geometryColumn.getColumnName();
					String pointNameColumn = routePointsLayer.getDataColumns().getColumnWithMeaning(POINT_NAME_MEANING);
					if (pointNameColumn != null) {
						sql += ", " + pointNameColumn;
					}
					String pointActionColumn = routePointsLayer.getDataColumns().getColumnWithMeaning(POINT_ACTION_MEANING);
					if (pointActionColumn != null) {
						sql += ", " + pointActionColumn;
					}
					// The IN clause is built from the route names of this pass, and the table name
					// comes from the staging helper for this pass.
					sql += " from " + StagedChangesHelper.getTableName(gpDatabase, routePointsLayer.getTableName(), staged) + " where " + DBHelper.generateInClause(featureSet.toArray(new String[0]), columnToQuery);
					
					cursor = gpDatabase.rawQuery(sql, new String[0]);
			        while (cursor.moveToNext()) {
			            long id = cursor.getLong(0);
			            String routeName = cursor.getString(1);
			            GeoPackageFeature pointFeature = routePointsLayer.createGeoPackageFeature(id, -1L, 1, null);
			            pointFeature.setStaged(staged);
			            Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(cursor.getBlob(2))).readGeoPackageGeometry();
			            if (geom != null) {
			            	pointFeature.addGeometry(geom);
			            }
						// The columns come back in a fixed order: key, route name, geometry, then
						// name and action only if they exist. If only the action column exists, it
						// is read at index 3.
						int columnIdx = 3;
			            if (pointNameColumn != null) {
			            	pointFeature.addData(pointNameColumn, cursor.getString(columnIdx++));
			            }
			            if (pointActionColumn != null) {
			            	pointFeature.addData(pointActionColumn, cursor.getString(columnIdx++));
			            }
			            // The route name of each row was taken from routeMap's keys, so a matching
			            // route is there. The point is added to that route, and the route is set
			            // back on the point.
			            if (pointFeature instanceof GeoPackageRoutePointFeature) {
		            		((GeoPackageRouteFeature)routeMap.get(routeName)).getPointFeatures().add((GeoPackageRoutePointFeature)pointFeature);
			            }  
			            if (pointFeature instanceof GeoPackageRoutePointFeature) {
			            	((GeoPackageRoutePointFeature)pointFeature).setRouteFeature(((GeoPackageRouteFeature)routeMap.get(routeName)));
			            }    
			        }
				} catch (SQLException | IOException e) {
           			LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
				} finally {
			        if (cursor != null) {
			            cursor.close();
			        }
				}
        	}
        }
    }

    /*
     * Loads the route feature (staged or unstaged) of a single route point feature.
     */
    public static void augmentRoutePointFeature(GeoPackageRoutePointFeature routePointFeature) {
        // Same database handling as augmentRouteFeature, for a single route point feature.
        SQLiteDatabase gpDatabase = null;
        GeoPackage geoPackage = routePointFeature.getGeoPackageFeatureLayer().getGeoPackage();
        try {
            gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            augmentRoutePointFeatures(Arrays.asList(routePointFeature), gpDatabase);
        } catch (SQLException e) {
            LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
        } finally {
            if (gpDatabase != null) {
            	gpDatabase.close();
            }
        }
    }
    
    /*
     * Loads the route features (staged or unstaged) of the given route point features.
     */
    public static void augmentRoutePointFeatures(Collection<GeoPackageRoutePointFeature> routePointFeatures, SQLiteDatabase gpDatabase) {
    	// The reverse link: route points are grouped by route name, route rows with those names
    	// are loaded, and each is set on every point of its name. The routes layer and the
    	// route-name column come from the first point.
    	if ((routePointFeatures == null) || (routePointFeatures.isEmpty())) {
			return;
		}
		//build a map of route names to route points + route
		Map<String, List<GeoPackageRoutePointFeature>> routePointMap = new HashMap<>();
		String routeNameAttribute = null;
		Set<String> stagedRouteNames = new HashSet<>();
		Set<String> unstagedRouteNames = new HashSet<>();
		GeoPackageFeatureLayer routesLayer = null;
		for (GeoPackageRoutePointFeature rpFeature : routePointFeatures) {
			if (routesLayer == null) {
				routesLayer = getRoutesLayer(rpFeature.getGeoPackageFeatureLayer());
				if (routesLayer == null) {
					return;
				}
			}
			if (routeNameAttribute == null) {
				routeNameAttribute = rpFeature.getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning(ROUTE_NAME_MEANING);
				if (routeNameAttribute == null) {
					return;
				}
			}
			String routeName = rpFeature.getData(routeNameAttribute);
			if (routeName != null) {
				if (rpFeature.isStaged()) {
					stagedRouteNames.add(routeName);
				} else {
					unstagedRouteNames.add(routeName);
				}
				List<GeoPackageRoutePointFeature> list = routePointMap.get(routeName);
				if (list == null) {
					list = new LinkedList<>();
					routePointMap.put(routeName, list);
				}
				list.add(rpFeature);
			}
			//while we're at it, null the route features so they don't duplicate
			rpFeature.setRouteFeature(null);
		}
		if ((stagedRouteNames.isEmpty() && unstagedRouteNames.isEmpty()) ||(routesLayer == null)) {
			return;
		}

		String columnToQuery = routesLayer.getDataColumns().getColumnWithMeaning(ROUTE_NAME_MEANING);
		if (columnToQuery == null) {
			return;
		}
		
		GeometryColumn geometryColumn = null;
        SQLiteCursor cursor = null;
        //Iterate over both the staged and the unstaged queries
        for (int i = 0; i <= 1; i++) {
        	boolean staged = (i == 1);
        	Set<String> featureSet = staged ? stagedRouteNames : unstagedRouteNames;
        	try {
				String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, routesLayer.getTableName());  
				geometryColumn = (GeometryColumn) GeoPackageManager.getInstance().getGeometryColumns(gpDatabase, routesLayer.getTableName()).get(0);
				String sql = "select " + pk + ", " + columnToQuery + ", " + geometryColumn.getColumnName();
				sql += " from " + StagedChangesHelper.getTableName(gpDatabase, routesLayer.getTableName(), staged) + " where " + DBHelper.generateInClause(featureSet.toArray(new String[0]), columnToQuery);
				
				cursor = gpDatabase.rawQuery(sql, new String[0]);
		        while (cursor.moveToNext()) {
		            long id = cursor.getLong(0);
		            String routeName = cursor.getString(1);
		            // A new route feature is built from the row and given its route name as data,
		            // so it can be matched by name again later.
		            GeoPackageFeature routeFeature = routesLayer.createGeoPackageFeature(id, -1L, 1, null);
		            routeFeature.setStaged(staged);
		            Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(cursor.getBlob(2))).readGeoPackageGeometry();
		            if (geom != null) {
		            	routeFeature.addGeometry(geom);
		            }
		            if (columnToQuery != null) {
		            	routeFeature.addData(columnToQuery, routeName);
		            }
		            List<GeoPackageRoutePointFeature> list = routePointMap.get(routeName);
		            for (GeoPackageRoutePointFeature rpFeature : list) {
		                if (routeFeature instanceof GeoPackageRouteFeature) {
		            		rpFeature.setRouteFeature(((GeoPackageRouteFeature)routeFeature));
		            	}  
		            }
		        }
			} catch (SQLException | IOException e) {
       			LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
			} finally {
		        if (cursor != null) {
		            cursor.close();
		        }
			}
        }
    }

    @ScriptCallable
    public void addToRouteLine(Location location) {
        if (lastVertexLocations.isEmpty() && location.getSpeed() > VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND) {
			addToRouteLine(new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude()));
			lastVertexLocations.clear();
        } else {
            handleLowSpeedLocation(location);
        }
    }

    @ScriptCallable
    public void addToRouteLine(Point point) {
        addToRouteLine(point, true);
    }

    /**
     * Appends a vertex, converted to the line SRS if needed. validateAndNotify=false lets
     * handleLowSpeedLocation add a vertex and validate it inside its own lock. Callbacks run only
     * after the route lock is released.
     */
    private void addToRouteLine(Point point, boolean validateAndNotify) {
        synchronized(route) {
            LineString line = route.getRouteLine();
            if (!point.getSrs().equals(line.getSrs())) {
                point = (Point) Converter.convert(point, line.getSrs());
            }
            line.addPoint(point);
            if (validateAndNotify) {
            	validateRoute();
            }
        }
        if (validateAndNotify) {
            notifyCallbacks();
        }
    }

    @ScriptCallable
    public static void mergeRoutePoint(GeoPackageRoutePointFeature point, boolean forward) {
    	GeoPackageRoutePointFeature pointToMergeTo = getMergePoint(point, forward);
    	if (pointToMergeTo != null) {
    		mergeRoutePoint(point, pointToMergeTo);
    	}
    }
    
    @ScriptCallable
    public static void mergeRoutePoint(GeoPackageRoutePointFeature point, GeoPackageRoutePointFeature pointToMergeTo) {
    	boolean needsAugment = movePointsToStageIfNecessary(point, pointToMergeTo);
    	point.processData();
    	if (needsAugment) {
    		augmentRoutePointFeature(point);
        }
    	GeoPackageFeatureWriter.copyAssociatedData(point, pointToMergeTo);
    	//clear the route's cached point features before the point is deleted
    	point.getRouteFeature().getPointFeatures().clear();
    	point.delete();
    	//reload the data of the point merged to
    	pointToMergeTo.clearData();
    	pointToMergeTo.processData();
    	//name the related data of the point merged to
    	GeoPackageRelatedDataNamer.performNamingForAllData(pointToMergeTo, true);
    }

    @ScriptCallable
    public static void moveMedia(List<GeoPackageAssociatedFeature> media, GeoPackageRoutePointFeature point, boolean forward) {
    	GeoPackageRoutePointFeature pointToMergeTo = getMergePoint(point, forward);
    	boolean needsAugment = movePointsToStageIfNecessary(point, pointToMergeTo);
        if (needsAugment) {
        	point.processData();
        	augmentRoutePointFeature(point);
        }
        GeoPackageFeatureWriter.moveAssociatedPointData(media, point, pointToMergeTo);
        GeoPackageFeatureWriter.refreshMap(point.getGeoPackageFeatureLayer(), pointToMergeTo, false);
    }
    
    /*
     * When staging is enabled, copies both points to the staged tables if required.
     * Returns true when the point to merge to was copied.
     */
	private static boolean movePointsToStageIfNecessary(GeoPackageRoutePointFeature point, GeoPackageRoutePointFeature pointToMergeTo) {
		if (StagedChangesHelper.isStagingEnabled()) {
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(point.getGeoPackageFeatureLayer().getGeoPackageFile())) {
				StagedChangesHelper.setupChangeStaging(db);
				Long newFeatureId = StagedChangesHelper.copyFeatureToStagedIfRequired(point.getGeoPackageFeatureLayer().getTableName(), point.getId(), point.getGeoPackageFeatureLayer().findStylePackage(), db, false);
		        if (newFeatureId != null) {
		        	point.setId("" + newFeatureId);
		        	point.setStaged(true);
		        	point.clearData();
		        }
		        newFeatureId = StagedChangesHelper.copyFeatureToStagedIfRequired(pointToMergeTo.getGeoPackageFeatureLayer().getTableName(), pointToMergeTo.getId(), pointToMergeTo.getGeoPackageFeatureLayer().findStylePackage(), db);
		        if (newFeatureId != null) {
		        	pointToMergeTo.setId("" + newFeatureId);
		        	pointToMergeTo.setStaged(true);
		        	pointToMergeTo.clearData();
		        	//record the update of the copied point in the change log
		        	GeoPackageFeatureWriter.insertChangeLogEntry(db, pointToMergeTo.getGeoPackageFeatureLayer().getTableName(), "" + newFeatureId, RevisionsDAO.ChangeType.UPDATE);
		        	return true;
		        }
            } catch (SQLException e) {
                LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
            }
		}
		return false;
	}
    
    @ScriptCallable
    public static List<GeoPackageAssociatedFeature> newAssociatedFeatureArray() {
    	return new ArrayList<>();
    }
    
    private static GeoPackageRoutePointFeature getMergePoint(GeoPackageRoutePointFeature point, boolean forward) {
    	GeoPackageRouteFeature route = point.getRouteFeature();
    	// Loads the route's points first when its cache is empty, for example after
    	// mergeRoutePoint cleared it.
    	if (route.getPointFeatures().isEmpty()) {
    		augmentRouteFeature(route);
    	}
    	List<GeoPackageRoutePointFeature> routePoints = route.getOrderedRoutePoints(null);
    	int index = getRouteIndex(routePoints, point);
    	if (forward) {
    		index++;
    	} else {
    		index--;
    	}
    	// With 4 points, the point at index 3 gives null forward and index 2 backward. A point not
    	// found has index -1, so forward gives the first point and backward gives null.
    	if (index > -1 && index < routePoints.size()) {
    		return routePoints.get(index);
    	} else {
    		return null;
    	}
    }
    
    @ScriptCallable 
    public static boolean validMergePoint(GeoPackageRoutePointFeature point, boolean forward) {
    	return getMergePoint(point, forward) != null;
    }
    
	/**
	 * Finds a point by comparing raw ids, and returns -1 when it is not in the list.
	 */
	private static int getRouteIndex(List<GeoPackageRoutePointFeature> routePoints, GeoPackageRoutePointFeature point) {
    	for (int i = 0; i < routePoints.size(); i++) {
    		GeoPackageRoutePointFeature routePoint = routePoints.get(i);
    		if (routePoint.getRawId().equals(point.getRawId())) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Handles a fix when fixes are already buffered or the device is slow. The first buffered fix,
     * or any fix on an empty line, adds a vertex. Each later fix moves that last vertex instead of
     * adding one. It validates under the route lock and notifies the callbacks after releasing it.
     */
    private void handleLowSpeedLocation(Location location) {

        synchronized ((route)) {

            LineString line = route.getRouteLine();

            boolean empty = lastVertexLocations.isEmpty();
            lastVertexLocations.add(location);

            Point newPoint = new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude());

            // When this branch runs, the buffer held at least one fix before the add above, so the
            // averaging below always has two or more fixes.
            if (!empty && !line.getPoints().isEmpty()) {
                Point curPoint = line.getPoints().get(line.getPoints().size() - 1);
                double distance = GeometryUtils.measureDistanceBetweenPointsInMeters(curPoint, newPoint);
                Double newLat = null;
                Double newLon = null;
                // A fast fix, or one more than 25 m from the last vertex, moves the vertex onto
                // the fix itself and empties the buffer, so the next fix starts a new vertex.
                if (location.getSpeed() > VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND || distance > VERTEX_SMOOTHING_DISTANCE_THRESHOLD_METERS) {
                    newLat = location.getLatitude();
                    newLon = location.getLongitude();

                    lastVertexLocations.clear();
                } else {
                    float totalAccuracy = 0f;
                    for (Location loc : lastVertexLocations) {
                        totalAccuracy += loc.getAccuracy();
                    }

                    double weightedMeanLat = 0;
                    double weightedMeanLon = 0;
                    float weightSum = 0;
                    for (Location loc : lastVertexLocations) {
                        // Each fix is weighted by the total accuracy minus its own, so fixes with
                        // smaller accuracy values count more. With accuracies 5 and 15 the total
                        // is 20 and the weights are 15 and 5, so the first fix counts three times
                        // as much.
                        float weight = (totalAccuracy - loc.getAccuracy());
                        weightedMeanLat += loc.getLatitude() * weight;
                        weightedMeanLon += loc.getLongitude() * weight;
                        weightSum += weight;
                    }
                    weightedMeanLat = weightedMeanLat / weightSum;
                    weightedMeanLon = weightedMeanLon / weightSum;

                    newLat = weightedMeanLat;
                    newLon = weightedMeanLon;
                }

                if (newLat != null && newLon != null) {
                    // The last vertex is moved in place, converted from EPSG:4326 to the line's
                    // SRS when the two differ.
                    if (curPoint.getSrs().equals(SRS.EPSG4326)) {
                        curPoint.setX(newLon);
                        curPoint.setY(newLat);
                    } else {
                        Point p = new Point(SRS.EPSG4326, newLon, newLat);
                        p = (Point) Converter.convert(p, curPoint.getSrs());
                        curPoint.setX(p.getX());
                        curPoint.setY(p.getY());
                    }
                }
            } else {
                addToRouteLine(newPoint, false);
            }
        	validateRoute();
        }

        notifyCallbacks();
    }

    /**
     * Locks route points to nearby corners of the current line; needs the points layer, like
     * validateRoute.
     */
    public void attemptCornerLock() {
    	if (routePointsLayer != null) {
	    	synchronized(route) {
	    		GeoPackageRouteValidator.lockPointsToCloseCorners(route);
	    	}
    	}
    }
    
    @ScriptCallable
    public void simplifyRouteLine() {
        synchronized(route) {
            LineString line = route.getRouteLine();
            double epsilon = MapViewport.adjustScaleFromMeters(1, line.getSrs()); 
            
            if (ATTEMPT_ROUTE_CORNER_CLEANUP) {
            	if (SNAP_POINTS_TO_VERTEX) {
		            LineString cornerLine = CornerFinder.reduceToCorners(line, 15, CORNER_CLEANUP_BUFFER);
		            route.setRouteLine(cornerLine);
		            attemptCornerLock();
            	}
	            line = CornerFinder.reducePointsNearCorners(line, 15, CORNER_CLEANUP_BUFFER);
            }
            line = (LineString) Simplifier.simplify(epsilon, epsilon, line);
            route.setRouteLine(line);

        	validateRoute();
        }
    }

    /**
     * Returns clone() of the route line, taken under the lock.
     */
    public LineString getRouteLine() {
        synchronized (route) {
            return (LineString) route.getRouteLine().clone();
        }
    }

    @ScriptCallable
    public int getNumRouteVertices() {
        LineString lineString = getRouteLine();
        return lineString == null ? 0 : lineString.getPoints().size();
    }

    @ScriptCallable
    public RoutePoint addRoutePointAtLastVertex(boolean groupable) {
        Point point = null;
        synchronized (route) {
            if (route.getRouteLine().getPoints() == null) {
                return null;
            }
            List<Point> routeLinePoints = route.getRouteLine().getPoints();
            if (routeLinePoints.size() <= 2) {
                return null;
            }
            point = routeLinePoints.get(routeLinePoints.size() - 1);
        }
        return addRoutePointAtPoint(point, groupable);
    }

    @ScriptCallable
    public RoutePoint addRoutePointAtPoint(Point point, boolean groupable) {
        RoutePoint routePoint = null;
        synchronized (route) {
            if (route.getRouteLine().getPoints() == null) {
                return null;
            }
            List<Point> routeLinePoints = route.getRouteLine().getPoints();
            if (routeLinePoints.size() <= 2) {
                return null;
            }
        
            if (!groupable) {
                //add point as a new route point and exit
                routePoint = new RoutePoint(point, false);
                // Named from the layer title and the current point count minus one. With title
                // "CNP" and 3 existing points the name is "CNP 2".
                routePoint.setName(routePointsLayer.getTitle() + " " + (route.getRoutePoints().size() - 1));
                route.addRoutePoint(routePoint);

            	validateRoute();

            	notifyCallbacks();
                return routePoint;
            }
            
            //measure distance of new point
            double pointDistance = GeometryUtils.measureDistanceAlongLineToPointInMeters(route.getRouteLine(), point);

            // Only while the route has fewer than 3 points, a point within the start buffer along
            // the line returns the start point. getStartRoutePoint may create that start point.
            if (route.getRoutePoints().size() < 3) {
                //compare to start point
                RoutePoint startRoutePoint = getStartRoutePoint();
                if (startRoutePoint != null) {
                    if (Math.abs(GeometryUtils.measureDistanceAlongLineToPointInMeters(route.getRouteLine(), startRoutePoint.getPoint()) - pointDistance) < START_END_CNP_BUFFER_METERS) {
                        //don't need to insert new point, just return start point
                        return startRoutePoint;
                    }
                }
            }
            
            // Trace with CNP_GROUP_SIZE 3: the first hit creates the point with cnpGroup 1. A
            // second hit within the buffer raises it to 2, which equals ceil(1.5), so the point
            // moves here and its distance is updated. A third hit raises it to 3 and is only
            // absorbed. A fourth fails cnpGroup < 3 and starts a new point.
            if (cnpGroup > 0 && cnpGroup < CNP_GROUP_SIZE && lastRoutePoint != null) {
                //add a point based on the last rp distance
                if (Math.abs(pointDistance - lastRoutePointDistanceAlongRoute) < CNP_BUFFER_METERS) {
                    cnpGroup++;
                    if (cnpGroup == Math.ceil(CNP_GROUP_SIZE / 2.0)) {
                        //change the vertex on the route point to match that of the grouped point
                        lastRoutePoint.setPoint(point);
                        routePointDistances.put(lastRoutePoint.getName(), pointDistance);
                    }
                    return lastRoutePoint;
                }
            }
            // Any hit outside the group closes it before the new point opens a new group.
            cnpGroup = 0;
            lastRoutePoint = null;
            lastRoutePointDistanceAlongRoute = 0.0;

            //add a new point based on this distance
            routePoint = new RoutePoint(point);
            routePoint.setName(routePointsLayer.getTitle() + " " + (route.getRoutePoints().size() - 1));

            lastRoutePoint = routePoint;
            lastRoutePointDistanceAlongRoute = pointDistance;
            cnpGroup++;

            route.addRoutePoint(routePoint);
            // The distance is recorded so the validator sees where the point lies along the line.
            routePointDistances.put(routePoint.getName(), pointDistance);

        	validateRoute();
        }
        // The early returns for the start point and group hits skip both validation and
        // notification.
        notifyCallbacks();
        return routePoint;
    }

    @ScriptCallable
	public RoutePoint getStartRoutePoint() {
        synchronized (route) {
	        for (RoutePoint rp : route.getRoutePoints()) {
	            if ("start".equalsIgnoreCase(rp.getName())) {
	                return rp;
	            }
	        }
	        if (route.getRouteLine().getPoints() == null || route.getRouteLine().getPoints().isEmpty()) {
	            return null;
	        } else {
	            return GeoPackageRouteValidator.createAndAddStartPoint(route, route.getRouteLine().getPoints().get(0));
	        }
        }
    }

    @ScriptCallable
    public void manageEndRoutePoint() {
        RoutePoint end = null;
        synchronized (route) {
	        for (RoutePoint rp : route.getRoutePoints()) {
	            if ("end".equalsIgnoreCase(rp.getName())) {
	                end = rp;
	                break;
	            }
	        }
	        if (end == null) {
	            return;
	        }
	        
	        RoutePoint point = null;
	        Iterator<RoutePoint> points = getRoutePointsIterator();
	        while (points.hasNext()) {
	            point = points.next();
	            if ("start".equalsIgnoreCase(point.getName()) || "end".equalsIgnoreCase(point.getName()) || GeometryUtils.measureDistanceBetweenPointsInMeters(end.getPoint(), point.getPoint()) > START_END_CNP_BUFFER_METERS) {
	                //skip those that aren't close enough to the new end point
	                continue;
	            } else {
	                //absorb their media items and remove them
	                mergeRoutePointMedia(end, point);
	                points.remove();
	            }
	        }

        	validateRoute();
        }
    }

    //move all media points to the keep point and leave merge point with none
    private void mergeRoutePointMedia(RoutePoint keep, RoutePoint merge) {
        // Moves every media item into keep and removes it from merge through the iterator, leaving
        // merge with none.
        for (Iterator<CapturedMedia> media = merge.getMediaItems().iterator(); media.hasNext(); ) {
            keep.addMediaItem(media.next());
            media.remove();
        }
    }

    @ScriptCallable
    public void mergeCloseRoutePoints() {
        synchronized (route) {
	        //measure distances of all points, remove any that are within a tighter buffer of each other + merge media from rp's to the master rp
	        List<RoutePoint> routePointsDist = new LinkedList<>();
	        List<RoutePoint> routePointsToRemove = new LinkedList<>();
	        for (RoutePoint rp : route.getRoutePoints()) {
	            rp.setDistance(GeometryUtils.measureDistanceAlongLineToPointInMeters(route.getRouteLine(), rp.getPoint()));
	            if ("start".equalsIgnoreCase(rp.getName()) || "end".equalsIgnoreCase(rp.getName())) {
	                continue;
	            }
	            routePointsDist.add(rp);
	        }
	        
	        Iterator<RoutePoint> routePointsItr = getRoutePointsIterator();
	        while (routePointsItr.hasNext()) {
	            RoutePoint routePoint = routePointsItr.next();
	            if ("start".equalsIgnoreCase(routePoint.getName()) || "end".equalsIgnoreCase(routePoint.getName())) {
	                continue;
	            }
	            
	            double min = routePoint.getDistance() - CNP_MERGE_BUFFER_METERS;
	            double max = routePoint.getDistance() + CNP_MERGE_BUFFER_METERS;
	            
	            Iterator<RoutePoint> rpDistItr = routePointsDist.iterator();
	            while (rpDistItr.hasNext()) {
	                RoutePoint distPoint = rpDistItr.next();
	                if (min <= distPoint.getDistance() && max >= distPoint.getDistance()) {
	                    //merge distPoint into point
	                    if (!(routePoint.getName().equals(distPoint.getName()))) {
	                        mergeRoutePointMedia(routePoint, distPoint);
	                        routePointsToRemove.add(distPoint);
	                    }
	                    rpDistItr.remove();
	                }
	            }
	        }
	        
	        //remove any points that have been merged
	        route.getRoutePoints().removeAll(routePointsToRemove);
	        
	        //re-sort by distance along the route
	        Collections.sort(route.getRoutePoints(), new Comparator<RoutePoint>() {
	            @Override
				public int compare(RoutePoint rp1, RoutePoint rp2) {
	                return Double.compare(rp1.getDistance(), rp2.getDistance());
	            }
	        });
	        
	        //renumber all remaining points
	        int cnpNum = 1;
	        for (RoutePoint rp : route.getRoutePoints()) {
	            if ("start".equalsIgnoreCase(rp.getName()) || "end".equalsIgnoreCase(rp.getName())) {
	                continue;
	            }
	            rp.setName(routePointsLayer.getTitle() + " " + (cnpNum++));
	        }
        }
    }
    
    /**
     * Returns a new list taken under the lock; the RoutePoint objects are the route's own.
     */
    public List<RoutePoint> getRoutePoints() {
        synchronized (route) {
            return new LinkedList<>(route.getRoutePoints());
        }
    }

    @ScriptCallable
    public String getGeopackageName() {
        return routeLayer.getGeoPackageFile().getName();
    }

    public String getRouteName() {
        return route.getRouteName();
    }

    public void registerCallback(RouteChangedCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(RouteChangedCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Callbacks run on the calling thread while the list lock is held.
     */
    public void notifyCallbacks() {
        synchronized (callbacks) {
            for (RouteChangedCallback callback : callbacks) {
                callback.routeChanged();
            }
        }
    }

    /**
     * A null layer is not a route layer; otherwise the layer's meaning must be "route".
     */
    public static boolean isRouteLayer(GeoPackageFeatureLayer layer) {
    	if (layer == null) {
    		return false;
    	}
        return GeoPackageRouteKeeper.ROUTE_MEANING.equals(layer.getMeaning());
    }

    public static boolean isRoutePointsLayer(GeoPackageFeatureLayer layer) {
        return GeoPackageRouteKeeper.ROUTE_POINTS_MEANING.equals(layer.getMeaning());
    }
    
    /**
     * Lets other code see that a persistChanges is running in some keeper.
     */
    public static boolean isPersisting() {
        return isPersisting;
    }

    
    /**
     * These setters change static values, so every keeper, existing or new, uses the new value.
     */
    @ScriptCallable
    public static void setPointBufferMeters(double pointBuffer) {
        CNP_BUFFER_METERS = pointBuffer;
    }
    
    @ScriptCallable
    public static void setStartEndPointBufferMeters(double pointBuffer) {
    	START_END_CNP_BUFFER_METERS = pointBuffer;
    }
    
    @ScriptCallable
    public static void setSnapPointsToVertex(boolean snap) {
    	SNAP_POINTS_TO_VERTEX = snap;
    }
    
    @ScriptCallable
    public static void setAutoGeneratePointActions(boolean autoGenerate) {
        AUTO_GENERATE_POINT_ACTIONS = autoGenerate;
    }
    
    @ScriptCallable
    public static void setAttemptRouteCornerCleanup(boolean cleanup) {
        ATTEMPT_ROUTE_CORNER_CLEANUP = cleanup;
    }
    
    @ScriptCallable
    public static void setCornerCleanupBuffer(double cornerBuffer) {
    	CORNER_CLEANUP_BUFFER = cornerBuffer;
    }
    
    /**
     * A size of 1 or less ends grouping, since cnpGroup is already 1 after each new point and the
     * group test needs it to be below the size.
     */
    @ScriptCallable
    public static void setCNPGroupSize(int groupSize) {
    	CNP_GROUP_SIZE = groupSize;
    }
}
