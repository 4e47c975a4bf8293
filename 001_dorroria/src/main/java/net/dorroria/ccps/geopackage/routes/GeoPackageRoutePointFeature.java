package net.dorroria.ccps.geopackage.routes;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * A specialized instance of the GeoPackageFeature type for a route point that contains 
 * additional info for managing the point's route points and omitting actions not 
 * relevant to start and end points. This feature is not valid unless it is linked to a 
 * line feature that contains the ordering attributes for this point.
 */
public class GeoPackageRoutePointFeature extends GeoPackageFeature implements Comparable<GeoPackageRoutePointFeature>, CCPSLoadable {

	/**
	 * A reference to the line feature that this route point belongs to.
	 */
	private GeoPackageRouteFeature routeFeature;
	
	/**
	 * The calculated distance along the line of the featues's centroid.  Used for reordering points.
	 */
	private Double lineDistance;

	public GeoPackageRoutePointFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData, Style style){
		super(geoPackageFeatureLayer, id, geometryId, allocData, style);
	}
	
	public GeoPackageRouteFeature getRouteFeature() {
		return routeFeature;
	}

	public void setRouteFeature(GeoPackageRouteFeature routeFeature) {
		this.routeFeature = routeFeature;
	}

	public String getRouteName()
	{
		GeoPackageDataColumns dataColumns = getGeoPackageFeatureLayer().getDataColumns();
		String routeNameCol = dataColumns.getColumnWithMeaning("route_name"); 
		if(routeNameCol != null)
			return getRawData(routeNameCol);
		return null;
	}

	public String getRouteNameColumn()
	{
		GeoPackageDataColumns dataColumns = getGeoPackageFeatureLayer().getDataColumns();
		return dataColumns.getColumnWithMeaning("route_name"); 
	}

	public String getPointNameColumn()
	{
		GeoPackageDataColumns dataColumns = getGeoPackageFeatureLayer().getDataColumns();
		return dataColumns.getColumnWithMeaning("point_name"); 
	}
	
	/**
	 * Parses the last space-separated token, so "Stop 12" gives 12. Start, end and unnamed points
	 * give -1. A non-numeric last token throws NumberFormatException.
	 */
	public long getPointNumber(){
		String pointName = getPointName();
		if(pointName != null && !isStartOrEnd()){
			String[] pieces = pointName.split(" ");
			return Long.valueOf(pieces[pieces.length-1]);
		} else {
			return -1;
		}
	}

	@Override
	public void dragStarted() {
		super.dragStarted();
		
		// Drops the cached route and looks it up again, so snapping during the drag uses the
		// current route line.
		routeFeature = null;
		GeoPackageRouteKeeper.augmentRoutePointFeature(this);
	}

	@Override
	public void dragLocationUpdated(Geometry geometry) {
		//check the route line and see if we're anywhere close to it
		if(geometry instanceof Point && routeFeature != null){
			geometry = GeoPackageDrawCanvasHost.getInstance().getSnapPoint(routeFeature, (Point) geometry);
		}
		
		super.dragLocationUpdated(geometry);
	}


	@Override
	public void dragFinished(boolean persist) {
		if(persist && routeFeature != null && routeFeature.getGeometry() != null && routeFeature.getGeometry() instanceof LineString){
			Map<String, String> attributes = new HashMap<String, String>();
			GeoPackageRouteKeeper.addSpatialRoutePointAttributes(getGeoPackageFeatureLayer(), (LineString) routeFeature.getGeometry(), (Point) getGeometry(), attributes);

			boolean featureIdChanged = false;
			
			// Writing the spatial attributes can change this feature's raw ID. In that case the
			// route has to be looked up again before renumbering.
			if(!attributes.isEmpty()) {
				//update the point, and then renumber/augment/update all the remaining point
				long featureId = getRawId();
				GeoPackageFeatureWriter.updateFeature(getGeoPackageFeatureLayer(), this, attributes, false, false, false);
				featureIdChanged = (featureId != getRawId());
			}
			updateRoutePoints(featureIdChanged);
			
			// reload the point data, since it is probably changed
			clearData();
			processData();
			
			ManageableOverlay overlay = getGeoPackageFeatureLayer().getOverlay();
			//Clear the cache & force refresh draw collection
			if(overlay instanceof GeoPackageFeatureOverlay){
				((GeoPackageFeatureOverlay) overlay).clearCachedFeatures();
				((GeoPackageFeatureOverlay) overlay).invalidateOverlay();
			}
		}
		
		super.dragFinished(persist);
	}


	/**
	 * Start and End points cannot be dragged.
	 */
	@Override
	public boolean isDraggingPermitted(){
		if(isStartOrEnd()){
			return false;
		} else {
			return super.isDraggingPermitted();
		}
	}
	
	@Override
	@ScriptCallable
	public boolean canDelete(){
		if(isStartOrEnd()){
			return false;
		} else {
			return super.canDelete();
		}
	}
	
	@Override
	@ScriptCallable
	public void delete(){
		delete(true);
	}

	/**
	 * updatePoints is false when the whole route is being deleted, which skips the renumbering of
	 * the remaining points.
	 */
	protected void delete(boolean updatePoints)
	{
		boolean needsAugment = false;
		// in order to support post-delete route point update, we need to change feature ID to line up with delete expectations
		if(updatePoints && StagedChangesHelper.isLocalStagingEnabled() && !isStaged()){
			GeoPackageFeatureWriter.updateFeature(getGeoPackageFeatureLayer(), this, new HashMap<>());
			needsAugment = true;
		}

		super.delete();
		
		if(updatePoints) {
			// The ID change before the delete invalidates the cached links, so both the point's
			// route and the route's point set are rebuilt before renumbering.
			if(needsAugment) {
				GeoPackageRouteKeeper.augmentRoutePointFeature(this);
				GeoPackageRouteKeeper.augmentRouteFeature(routeFeature);
			}
			updateRoutePoints(false);
		}
	}
	
	@ScriptCallable
	public void flushUpdatedData(boolean refreshMap, boolean changeLogEntry) {
		flushUpdatedData(refreshMap, changeLogEntry, true, false);
	}


	public void flushUpdatedData(boolean refreshMap, boolean changeLogEntry,
			boolean updateRoute, boolean pushAndCommit) {
		super.flushUpdatedData(refreshMap, changeLogEntry, pushAndCommit);
		
		// a route point has been updated, so treat this as if we've updated the route itself
		if(changeLogEntry && updateRoute && routeFeature != null){
			SQLiteDatabase db = null;
			try {
				db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile());
				StagedChangesHelper.setupChangeStaging(db);
				GeoPackageFeatureWriter.insertChangeLogEntry(db, routeFeature.getTableName(), routeFeature.getId(), RevisionsDAO.ChangeType.UPDATE);
			} catch(Exception e){
				LoggerFactory.getLogger().error(GeoPackageRouteFeature.class, e.getMessage(), e);
			} finally {
				if(db!=null){
					db.close();
				}
			}
		}
	}


	/**
	 * Renumbers the points of this point's route, taking into account the new order.
	 * 
	 * @param featureIdChanged - true if this feature's ID changed and its route must be looked up again
	 */
	private void updateRoutePoints(boolean featureIdChanged) {
		// Start and end points are fixed, so moving or deleting them never triggers renumbering.
		if(!isStartOrEnd()){
			if(routeFeature == null || featureIdChanged){
				GeoPackageRouteKeeper.augmentRoutePointFeature(this);
			}

			if(routeFeature.getPointFeatures().isEmpty()){
				GeoPackageRouteKeeper.augmentRouteFeature(routeFeature);
			}
			
			// reload the route feature as needed
			GeoPackageFeatureWriter.updateFeature(routeFeature.getGeoPackageFeatureLayer(), routeFeature, new HashMap<>());
			
			// Passes this point as the moved feature, without refresh or change log entries.
			routeFeature.updateRoutePoints(this, false, false, false, false);
		}
	}
	
	void setLineDistance(Double distance){
		lineDistance = distance;
	}
	
	/**
	 * Cached until cleared by setLineDistance(null). Assumes the route geometry is a LineString.
	 * Gives 0 when this point has no geometry.
	 */
	protected double getLineDistance(){
		if(lineDistance==null && getGeometry() != null){
			lineDistance = GeometryUtils.measureDistanceAlongLineToPointInMeters((LineString) routeFeature.getGeometry(), getGeometry().getCentroid()); 
		}
		return lineDistance == null ? 0 : lineDistance;
	}

	@Override
	@ScriptCallable
	public boolean isStartOrEnd() {
		String pointName = getPointName();
		// Case-insensitive, so "Start" and "END" also count.
		return "start".equalsIgnoreCase(pointName) || "end".equalsIgnoreCase(pointName);
	}

	public String getPointName() {
		GeoPackageDataColumns dataColumns = getGeoPackageFeatureLayer().getDataColumns();
		String pointNameCol = dataColumns.getColumnWithMeaning("point_name"); 
		if(pointNameCol != null)
			return getRawData(pointNameCol);
		return null;
	}

	public void setPointName(String pointName, boolean pushAndCommit) {
		GeoPackageDataColumns dataColumns = getGeoPackageFeatureLayer().getDataColumns();
		String pointNameCol = dataColumns.getColumnWithMeaning("point_name"); 
		
		setMetadataForKey(pointName, pointNameCol, pushAndCommit);
	}

	/**
	 * "start" sorts first and "end" last. Other points compare by parsed number, so "Stop 2" comes
	 * before "Stop 10", unlike a string comparison.
	 */
	@Override
	public int compareTo(GeoPackageRoutePointFeature f){
		String p1 = getPointName();
		String p2 = f.getPointName();
		
		if(p1.equals(p2)){
			return 0;
		}
		else if("start".equalsIgnoreCase(p1) || "end".equalsIgnoreCase(p2)){
			return -1;
		}
		else if("start".equalsIgnoreCase(p2) || "end".equalsIgnoreCase(p1)){
			return 1;
		}

		return Long.compare(getPointNumber(), f.getPointNumber());
	}
}
