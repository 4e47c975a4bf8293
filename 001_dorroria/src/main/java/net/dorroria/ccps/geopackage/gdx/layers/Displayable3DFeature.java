/*
 * Wraps a feature picked in the 3D map as a GeoPackage feature, so the application and scripts can
 * handle it like a 2D one. The picked feature's attributes are copied into display data once, at
 * construction. Title, description, id and a point or envelope geometry are worked out on demand
 * through case-insensitive attribute lookups in getAttribute. When the picked feature carries a
 * GeoPackage reference, a source table and a feature id, getGeoPackageFeature searches the
 * available GeoPackages for the matching stored feature. Route features can be flown through: the
 * route is cut down to its turning vertices, and each segment becomes a camera animation from
 * flyLineSeg that runs to the end before the next one starts.
 */
package net.dorroria.ccps.geopackage.gdx.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.wps.navigation.NavigationWPSClient;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.LineLayer;
import net.dorroria.map3d.controller.animation.AnimationStep;
import net.dorroria.map3d.controller.animation.camera.CameraAnimation;
import net.dorroria.map3d.controller.animation.camera.CameraPosition;
import net.dorroria.map3d.controller.animation.camera.FlightPathGenerator;
import net.dorroria.map3d.controller.animation.camera.TargetFacingFlightPathGenerator;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.GeodeticRegion;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;
import net.dorroria.map3d.renderer.scene.Camera;

public class Displayable3DFeature extends GeoPackageFeature implements CCPSLoadable {

    /**
     * The picked feature that every accessor reads from; subclasses use its feature id to remove
     * their lines.
     */
    protected PickedFeature pickedFeature;

    /**
     * Name of the script function that displayFeature calls, passing this object.
     */
    private String featuredSelectedFunctionId;
    /**
     * Display rows built by populateData, one per attribute name.
     */
    private List<GeoPackageFeatureData> data;

    /**
     * Attribute names that together point back to a stored 2D feature: the GeoPackage's unique
     * identifier, the feature table name and the feature id within that table.
     */
    private static final String ATTRIBUTE_GPKG_REF = "_GPKG_REF";
    private static final String ATTRIBUTE_FEATURE_SOURCE = "_FEATURE_SOURCE";
    private static final String ATTRIBUTE_FEATURE_ID = "_FEATURE_ID";

	/**
	 * Height added to both ends of a segment in flyLineSeg, so the camera path runs above the
	 * route line.
	 */
	private static final int flyHeight = 2;

    public Displayable3DFeature(PickedFeature pickedFeature) {
	
    	// The picked feature's int id is widened to a Long and used as this feature's id; the
    	// other superclass values are null or zero. pickedFeature must be non-null, since it is
    	// dereferenced here and in populateData.
    	super(null, Long.valueOf(Integer.valueOf(pickedFeature.getFeatureId()).longValue()), null, 0, null);

        this.featuredSelectedFunctionId = "GeoPackageFeatureSelected";
        this.pickedFeature = pickedFeature;

        // Data is built eagerly, so getData normally returns this list without rebuilding it.
        this.populateData();
    }

    @Override
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return convertVolumeToGeometry();
    }

    private BufferedGeometry convertVolumeToGeometry() {

        // The result is cached. If no source below yields a geometry, the field stays null and the
        // lookup runs again on the next call.
        if (this.bufferedGeometry == null) {

            Attribute latitude = getAttribute("latitude", true);
            Attribute longitude = getAttribute("longitude", true);
            Attribute navigationPoint = getAttribute("geometry", true);

            // Sources are tried in order: latitude and longitude attributes, then a
            // comma-separated geometry attribute, then the bounding volume. Lookups are exact but
            // ignore case, so 'Latitude' matches.
            if (latitude != null && longitude != null) {
                this.bufferedGeometry = new BufferedGeometry(new Point(SRS.EPSG4326, Double.valueOf(longitude.toString()),
                        Double.valueOf(latitude.toString())));

            } else if (navigationPoint != null) {

                // Example: '10.5,47.2,300' splits into three values. The first two are passed in
                // the same order as in the longitude-latitude branch, and the third becomes a
                // third coordinate. Fewer than three parts, or a part that is not a number,
                // throws.
                String[] navCoords = navigationPoint.toString().split(",");

                this.bufferedGeometry = new BufferedGeometry(new Point(SRS.EPSG4326,
                        Double.valueOf(navCoords[0]), Double.valueOf(navCoords[1]),
                        Double.valueOf(navCoords[2])));

            } else if (pickedFeature.getBoundingVolume() != null) {
                BoundingVolume boundingVolume = pickedFeature.getBoundingVolume();
                // Only a GeodeticRegion volume gives an envelope; any other volume type leaves the
                // geometry null.
                if (boundingVolume instanceof GeodeticRegion) {
                    GeodeticRegion region = (GeodeticRegion) boundingVolume;
                    // region bounds are in radians; convert to degrees
                    Envelope envelope = new Envelope(SRS.EPSG4326, 57.2957763671875 * region.getWest(), 57.2957763671875 * region.getSouth(), 57.2957763671875 * region.getEast(), 57.2957763671875 * region.getNorth());
                    this.bufferedGeometry = new BufferedGeometry(envelope);
                }
            }
        }

        return this.bufferedGeometry;
    }

    @Override
    @ScriptCallable
    public Geometry getGeometry() {
        if (this.getBufferedGeometry() != null) {
            return this.getBufferedGeometry().getGeometry();
        }
        return null;
    }

    @Override
    public Style getStyle() {
        return null;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    public boolean isDisplayable() {
        return (pickedFeature == null) ? false : true;
    }

    @Override
    public String getId() {
		
		// An 'id' attribute, matched ignoring case, takes precedence over the numeric picked
		// feature id.
		Attribute id = getAttribute("id", true);
		
		if (id != null) {
			return id.toString();
		}		
		
        return Integer.valueOf(pickedFeature.getFeatureId()).toString();
    }

    @Override
    public CharSequence getTitle() {

        // Title precedence: first a 'name' attribute. Next, the source table and feature id joined
        // with a dot, so 'roads' and '42' give 'roads.42'. Then the source alone, and finally
        // getId.
        if (pickedFeature.getAttributeNames() != null && !pickedFeature.getAttributeNames().isEmpty()) {
			
            Attribute attribute = this.getAttribute("name", true);
			
			if (attribute != null) {
				return attribute.toString();
			}
			
			attribute = this.getAttribute(ATTRIBUTE_FEATURE_SOURCE, true); 
			
			if (attribute != null) {
				String title = attribute.toString();
				attribute = this.getAttribute(ATTRIBUTE_FEATURE_ID, true);
				
				if (attribute != null) {
					return title.concat("." + attribute.toString());
				} else {
					return title;
				}
			} 
        }
		
        return this.getId();
    }

    @Override
    @ScriptCallable
    public boolean hasTitleData() {
        return true;
    }

    @Override
    @ScriptCallable
    public GeoPackageFeatureData getTitleData() {
        // Built from the title on the first call only, so later attribute changes do not alter it.
        if (this.titleData == null) {
            this.titleData = new GeoPackageFeatureData("Title", this.getTitle().toString());
            this.titleData.setEditable(false);
        }
        return this.titleData;
    }

    @Override
    @ScriptCallable
    public boolean hasDescriptionData() {
        // getDescription falls back to a localized prompt, so this is false only when a
        // classification attribute exists without a facc attribute.
        return (this.getDescription() == null) ? false : true;
    }

    @Override
    @ScriptCallable
    public GeoPackageFeatureData getDescriptionData() {
        // Cached like the title data; it needs a non-null description, which is what
        // hasDescriptionData checks.
        if (this.descriptionData == null) {
            this.descriptionData = new GeoPackageFeatureData("Description", this.getDescription().toString());
            this.descriptionData.setEditable(false);
        }
        return this.descriptionData;
    }

    @Override
    @ScriptCallable
    public List<GeoPackageFeatureData> getData() {
        if (data == null) {
            populateData();
        }

        return data;
    }

    /**
     * Replaces the data list with one entry per attribute name, in the picked feature's name
     * order, and registers each entry with the superclass through addData.
     */
    private void populateData() {
        data = new ArrayList<>();
        Iterator<String> iter = pickedFeature.getAttributeNames().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            Attribute attribute = pickedFeature.getAttribute(name);

            GeoPackageFeatureData featureData = new GeoPackageFeatureData(name, attribute.toString());

            // Only string attributes can be editable, and only when the attribute itself reports
            // so; every other attribute type is read-only.
            if (attribute instanceof StringAttribute) {
                featureData.setEditable(((StringAttribute) attribute).isEditable());
            } else {
                featureData.setEditable(false);
            }

            data.add(featureData);
            addData(featureData);

        }

        // Braces in values are escaped with a backslash, so '{a}' becomes '\{a\}'. This runs over
        // the entries in data after they have been handed to addData.
        for (GeoPackageFeatureData d : data) {
            if( d.getDataValue()!=null){
                d.setDataValue(d.getDataValue().replace("{", "\\{").replace("}","\\}"));
            }
        }
    }

    public GeoPackageFeature getGeoPackageFeature() {
        GeoPackageFeature ret = null;
        // Without all three reference attributes, the method returns null without opening any
        // database.
        if (has2DGeoPackageFeature()) {
            String gpkgUUID = pickedFeature.getAttribute(ATTRIBUTE_GPKG_REF).toString();
            String featureTable = pickedFeature.getAttribute(ATTRIBUTE_FEATURE_SOURCE).toString();
            String featureId = pickedFeature.getAttribute(ATTRIBUTE_FEATURE_ID).toString();

            GeoPackage gpkg = null;
            SQLiteDatabase db = null;
            try {
                List<GeoPackage> geopackages = GeoPackageManager.getInstance().getAvailableGeoPackages();
                // Each candidate database is opened only to read its unique-identifier metadata.
                // The inner finally closes it whether or not it matches, and the first match wins.
                for (GeoPackage g : geopackages) {
                    try {
                        db = GeoPackageManager.getInstance().getSQLiteDatabase(g.getGeoPackageFile());
                        String uuid = GeopackageMetadataDao.loadGpkgTableMetadata(db, null, "http://www.dorroria.net/gpkg/unique_identifier");
                        if (uuid != null && uuid.equals(gpkgUUID)) {
                            gpkg = g;
                            break;
                        }
                    }finally {
                        if (db != null) {
                            db.close();
                        }
                    }
                }
                if (gpkg != null) {
                    // The matched GeoPackage is opened again for the feature query; the outer
                    // finally closes this handle.
                    db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile());
                    Collection<GeoPackageLayer> layers = gpkg.getLayers();
                    GeoPackageFeatureLayer featureLayer = null;
                    for (GeoPackageLayer gpl : layers) {
                        // Table names are compared ignoring case. The matching layer is cast to a
                        // feature layer, so any other layer type throws here.
                        if (gpl.getTableName().equalsIgnoreCase(featureTable)) {
                            featureLayer = (GeoPackageFeatureLayer) gpl;
                            break;
                        }
                    }
                    if (featureLayer != null) {
                        // The overview query skips styles and is limited by a bound where clause
                        // to the single feature id.
                        GeoPackageManager.AllFeatureInfo featureInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(db, featureLayer, null,
                                new GeoPackageManager.GeoPackageFeatureOverviewOptions().includeStyles(false)
                                        .setCustomWhereClause("where feature.feature_id = ?")
                                        .setBindObjects(Collections.singletonList(String.valueOf(featureId))));
                        // A non-numeric feature id makes Long.valueOf throw NumberFormatException,
                        // which is not caught here.
                        GeoPackageManager.FeaturePointers fp = featureInfo.findByFeatureID(Long.valueOf(featureId));

                        ret = (fp == null) ? null : fp.getFeature();
                    }
                }
            }catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }

        }
        return ret;
    }

    public boolean has2DGeoPackageFeature() {
        // All three reference attribute names must be present and are matched exactly, with case,
        // unlike in getAttribute.
        return (pickedFeature.getAttributeNames().contains(ATTRIBUTE_GPKG_REF) &&
                pickedFeature.getAttributeNames().contains(ATTRIBUTE_FEATURE_SOURCE) &&
                pickedFeature.getAttributeNames().contains(ATTRIBUTE_FEATURE_ID)) ? true : false;
    }

    @Override
    public CharSequence getDescription() {
        // Cases: classification (matched as a substring, e.g. 'Classification_Level') together
        // with facc gives 'facc : classification'. facc alone gives 'facc : id'. Classification
        // without facc gives null. Anything else gives the localized click prompt.
        if (pickedFeature.getAttributeNames() != null && !pickedFeature.getAttributeNames().isEmpty()) {
            Attribute attribute = this.getAttribute("classification", false);
            Attribute type = this.getAttribute("facc", true);

            if (attribute != null) {
                return type == null ? null : type.toString() + " : " + attribute.toString();
            } else if (type != null) {
                return type.toString() + " : " + this.getId();
            }
        }

        return I18N.getString("click_for_feature_information");
    }

    /**
     * Returns the first attribute, in name order, whose name equals key ignoring case when exact
     * is true, or contains key ignoring case when exact is false. Returns null if nothing matches.
     * Example: key 'lat' with exact false also matches 'Plate_No' if that name comes first.
     */
    public Attribute getAttribute(String key, boolean exact) {

        Iterator<String> iter = pickedFeature.getAttributeNames().iterator();

        while (iter.hasNext()) {
            String currentKey = iter.next();

            if (exact && currentKey.toLowerCase().equals(key.toLowerCase())) {
                return pickedFeature.getAttribute(currentKey);
            }

            if (exact == false && currentKey.toLowerCase().contains(key.toLowerCase())) {
                return pickedFeature.getAttribute(currentKey);
            }
        }

        return null;
    }

    @Override
    @ScriptCallable
    public void displayFeature() {

        // The script function receives this feature; if the id is null, nothing is called.
        if (featuredSelectedFunctionId != null) {
            Functions.callFunction(featuredSelectedFunctionId, this);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    @ScriptCallable
    public boolean forceDelete() {
        return false;
    }

    @Override
    @ScriptCallable
    public boolean has3DRepresentation () {
        return has2DGeoPackageFeature();
    }

    @Override
    @ScriptCallable
    public boolean isRouteFeature() {
		
        // Unlike the other lookups, 'type' is read by its exact name from the picked feature, so
        // 'Type' does not match; only the value is compared ignoring case.
        Attribute attribute = pickedFeature.getAttribute("type");

        if (attribute != null && attribute.toString().equalsIgnoreCase("route")) {
            return true;
        }

        return false;
    }

    @ScriptCallable
    public void flyThrough() {

        Attribute attribute = pickedFeature.getAttribute("type");

        if (attribute != null && attribute.toString().equalsIgnoreCase("route")) {

            // The picked feature id is also used as the line id in the navigation line layer.
            int routeId = pickedFeature.getFeatureId();

            Layer layer = Context.getInstance().getModelsMapLayer(NavigationWPSClient.layerId);

            if (layer != null && layer instanceof LineLayer) {
                LineLayer lineLayer = (LineLayer)layer;

                List<Vector3d> vertices = lineLayer.getLineById(routeId).getVerticies();
				
                // The route is thinned. The first and last vertices are always kept, and an
                // interior vertex is kept only where the incoming and outgoing segments differ in
                // direction by more than 5 degrees, so nearly straight runs become one segment. A
                // route with one vertex yields that vertex twice, and an empty list throws on
                // get(0).
                List<Vector3d> mergedVertices = new ArrayList<Vector3d>();
                mergedVertices.add(vertices.get(0));
                for (int i = 1; i < vertices.size() - 1; i++) {
					
                    Vector3d vec1 = Vector3d.getPooledInstance().set(vertices.get(i)).sub(vertices.get(i-1));
                    Vector3d vec2 = Vector3d.getPooledInstance().set(vertices.get(i+1)).sub(vertices.get(i));

					// keep only vertices where the route turns noticeably
                    double vecAngle = vec1.angleBetween(vec2);
					
					if (vecAngle > MathUtilsD.toRadians(5)) {
						mergedVertices.add(vertices.get(i));
					}
                }
				
				mergedVertices.add(vertices.get(vertices.size() - 1));

				for (int i = 0; i < mergedVertices.size() - 1; i++) {				
					// Compares the camera's current target vector with the segment direction.
					// Above 35 degrees, a turn animation in place runs before the flight along the
					// segment.
					Vector3d v1 = Context.getInstance().getSceneController().getSceneState().getCamera().getTarget();
					Vector3d v2 = Vector3d.getPooledInstance().set(mergedVertices.get(i+1)).sub(mergedVertices.get(i));
					
					double angle = v1.angleBetween(v2);
					
					if (angle > MathUtilsD.toRadians(35)) {
						CameraAnimation turnAnimation = flyLineSeg(mergedVertices.get(i), 
																   mergedVertices.get(i+1), 
																   true);
						Context.getInstance().getMapController().executeCameraAnimation(turnAnimation);
						
						// Polls every 20 ms and blocks the calling thread until the animation
						// finishes, so segments play strictly one after another.
						while (turnAnimation.isFinished() == false) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					CameraAnimation flyAnimation = flyLineSeg(mergedVertices.get(i), 
															  mergedVertices.get(i+1),
															  false);
					Context.getInstance().getMapController().executeCameraAnimation(flyAnimation);
					
					while (flyAnimation.isFinished() == false) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
            }
        }			
    }
	
	private CameraAnimation flyLineSeg(Vector3d startPoint, Vector3d endPoint, boolean isTurn) {
		
		// Both ends are converted to geodetic coordinates and raised by flyHeight before being
		// converted back to Cartesian coordinates.
		Geodetic3d startGeo = Context.getInstance().getGlobe().toGeodetic3d(startPoint);
		Geodetic3d endGeo = Context.getInstance().getGlobe().toGeodetic3d(endPoint);
		
		Vector3d stepStart = Context.getInstance().getGlobe().toVector3d(
										new Geodetic3d(startGeo.getLatitude(), 
													   startGeo.getLongitude(), 
													   startGeo.getHeight() + flyHeight));

		Vector3d stepEnd = Context.getInstance().getGlobe().toVector3d(
										new Geodetic3d(endGeo.getLatitude(), 
													   endGeo.getLongitude(), 
													   endGeo.getHeight() + flyHeight));
		
		
		// get the camera
		Camera camera = Context.getInstance().getSceneController().getSceneState().getCamera();

		// reference vector
		Vector3d ref = Vector3d.getPooledInstance().set(stepEnd).sub(stepStart);
		// Builds a camera frame. target starts as the unit vector from the raised start toward the
		// coordinate origin, and right is perpendicular to both target and the segment. target is
		// then rotated about right by a fixed angle, and up completes the frame.
		Vector3d target = Vector3d.getPooledInstance().set(0, 0, 0).sub(stepStart).nor();
		Vector3d right = Vector3d.getPooledInstance().set(target).crs(ref).nor();
		target.rotateRad(right, 1.3744467859455345).nor();
		Vector3d up = Vector3d.getPooledInstance().set(right).crs(target).nor();
		
		// The view direction is the point reached from the eye along target, at a distance equal
		// to the eye's distance from the origin.
		Ray3d perspectiveRay = new Ray3d(camera.getEye(), target);
		Vector3d direction = perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn();

		long durationMillis = 0;
		
		// distance between points on the line
		double distance = ref.len();

		// A turn takes a fixed 600 ms. A flight takes (distance/3 + 0.10) seconds, so a segment of
		// length 30 gives 10100 ms.
		if (isTurn) {
			durationMillis = 600;
		} else {
			durationMillis = (long) (((distance/3 + 0.10) * 1000));
		}

		final CameraPosition end;
		final CameraPosition start;

		// A turn keeps the camera at the raised start and swings it from its current target to the
		// new direction. A flight moves it from the raised start to the raised end with the
		// direction unchanged.
		if (isTurn) {
			start = new CameraPosition(stepStart, camera.getTarget(), up);
		} else {
			start = new CameraPosition(stepStart, direction, up);
		}
		if (isTurn) {
			end = new CameraPosition(stepStart, direction, up); 
		} else {
			end = new CameraPosition(stepEnd, direction, up);
		}

		FlightPathGenerator pathGenerator = new TargetFacingFlightPathGenerator();
		List<AnimationStep<CameraPosition>> steps = pathGenerator.generateFlightPath(start, end, durationMillis);

		// Pooled vectors are returned to the pool only after the flight path has been generated,
		// so they stay valid while the generator uses them.
		stepEnd.dispose();
		ref.dispose();
		stepStart.dispose();
		target.dispose();
		right.dispose();
		up.dispose();

		return new CameraAnimation(start, steps);    
	}
}
