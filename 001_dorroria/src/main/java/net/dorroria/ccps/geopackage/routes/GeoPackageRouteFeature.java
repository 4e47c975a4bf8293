package net.dorroria.ccps.geopackage.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedDataNamer;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A specialized GeoPackageFeature for handling the "route" attributes of a route line that is linked 
 * to the list of GeoPackageRoutePointFeatures associated with it.
 */
public class GeoPackageRouteFeature extends GeoPackageFeature implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private Set<GeoPackageRoutePointFeature> pointFeatures = new HashSet<GeoPackageRoutePointFeature>();

	public GeoPackageRouteFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData, Style style) {
		super(geoPackageFeatureLayer, id, geometryId, allocData, style);
	}

	@ScriptCallable
	public Set<GeoPackageRoutePointFeature> getPointFeatures() {
		return pointFeatures;
	}

	/**
	 * Takes the title of an arbitrary point's layer and adds an "s" unless it already ends in one.
	 * Requires at least one point feature, since an empty set makes next() throw
	 * NoSuchElementException.
	 */
	@ScriptCallable
	public String getPointLayerNamePlural(){
		String title = pointFeatures.iterator().next().getGeoPackageFeatureLayer().getTitle();
		if(!title.endsWith("s")){
			title = title + "s";
		}
		
		return title;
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

	@Override
	@ScriptCallable
	public void delete(){
		// Points are deleted with map refresh suppressed, and the overlay is refreshed once
		// afterwards. The finally block clears the flag even if a point delete throws.
		GeoPackageFeatureWriter.NO_MAP_REFRESH = true;
		try {
			for(GeoPackageRoutePointFeature pointFeature : pointFeatures){
				// Passing false stops each point from renumbering the route while the whole route
				// is being removed.
				pointFeature.delete(false);
			}
		} finally {
			GeoPackageFeatureWriter.NO_MAP_REFRESH = false;
		}
		
		if(pointFeatures != null && pointFeatures.size() > 0){
			// refresh overlay
			ManageableOverlay overlay = pointFeatures.iterator().next().getGeoPackageFeatureLayer().getOverlay();
			if(overlay instanceof GeoPackageFeatureOverlay){
				((GeoPackageFeatureOverlay) overlay).clearCachedFeatures();
				((GeoPackageFeatureOverlay) overlay).invalidateOverlay();
			}
		}
		
		super.delete();
	}

	public void updateRoutePoints(final GeoPackageRoutePointFeature updatedFeature, boolean refresh) {
		updateRoutePoints(updatedFeature, refresh, true, false, false);
	}
	
	/**
	 * Reassigns names for all the point features along this route, taking into account their order along the line.
	 *  
	 * @param updatedFeature - if non-null, this will be assumed to be the geometry that has been moved, and will displace the 
	 * 		geometry of the matching point in the list of point features before route point numbers are updated.
	 * @param refresh - set to true if the set of route points are to be refreshed for this route feature before proceeding 
	 * 		into the renumbering.
	 * @param changeLogEntry
	 * @param renameMedia
	 * @param pushAndCommit
	 */
	public void updateRoutePoints(GeoPackageRoutePointFeature updatedFeature, boolean refresh, boolean changeLogEntry, 
				boolean renameMedia, final boolean pushAndCommit) {
		// Clearing before augmentRouteFeature() means the set holds only the points found on this
		// rebuild, not stale ones.
		if(refresh){
			getPointFeatures().clear();
			
			// rebuild the route points from the geometry
			GeoPackageRouteKeeper.augmentRouteFeature(this);
		}
		
		List<GeoPackageRoutePointFeature> routePoints = getOrderedRoutePoints(updatedFeature);
		
		int i = 1;
		for(GeoPackageRoutePointFeature point : routePoints){
			if(!point.isStartOrEnd()){
				String name = point.getGeoPackageFeatureLayer().getTitle() + " " + i++;
				// Only points whose name differs are rewritten, so an unchanged order writes
				// nothing and adds no change log entries.
				if(!point.getPointName().equals(name)){
					// name has changed - rename the point
					point.clearData();
					point.processData();
					point.setPointName(name, pushAndCommit);
					
					// add a change log entry
					point.flushUpdatedData(false, changeLogEntry, false, pushAndCommit);
					
					if(renameMedia){
						GeoPackageRelatedDataNamer.performNamingForAllData(point, changeLogEntry, pushAndCommit);
					}
				}
			}
		}
		
		// add an entry to the change log for this route feature being updated
		if(changeLogEntry){
			SQLiteDatabase db = null;
			try {
				db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile());
				StagedChangesHelper.setupChangeStaging(db);
				GeoPackageFeatureWriter.insertChangeLogEntry(db, getTableName(), getId(), RevisionsDAO.ChangeType.UPDATE);
			} catch(Exception e){
				LOG.error(GeoPackageRouteFeature.class, e.getMessage(), e);
			} finally {
				if(db!=null){
					db.close();
				}
			}
		}
		
		if(updatedFeature != null){
			GeoPackageFeatureWriter.refreshMap(updatedFeature.getGeoPackageFeatureLayer(), null, false);
		}
	}
	
	/**
	 * Sorts by distance along the route line. When updatedFeature is given, the point with the
	 * same raw ID takes its geometry before its distance is measured, so a moved point sorts by
	 * its new position.
	 */
	public List<GeoPackageRoutePointFeature> getOrderedRoutePoints(final GeoPackageRoutePointFeature updatedFeature) {
		List<GeoPackageRoutePointFeature> routePoints = new ArrayList<GeoPackageRoutePointFeature>();
		routePoints.addAll(getPointFeatures());
		
		Collections.sort(routePoints, new Comparator<GeoPackageRoutePointFeature>(){

			@Override
			public int compare(
					GeoPackageRoutePointFeature point1,
					GeoPackageRoutePointFeature point2) {
				
				if(updatedFeature != null){
					if(point1.getRawId().equals(updatedFeature.getRawId())){
						point1.setGeometry(updatedFeature.getGeometry());
					}
					if(point2.getRawId().equals(updatedFeature.getRawId())){
						point2.setGeometry(updatedFeature.getGeometry());
					}
				}
				
				return Double.compare(point1.getLineDistance(), point2.getLineDistance());
			}});
		
		// clear the cached distances along the line
		for(GeoPackageRoutePointFeature point : routePoints){
			point.setLineDistance(null);
		}
		
		return routePoints;
	}
}
