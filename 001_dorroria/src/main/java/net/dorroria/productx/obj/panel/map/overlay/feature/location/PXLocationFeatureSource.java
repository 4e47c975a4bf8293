/*
 * Keeps a uuid-keyed cache of location features for the selected portfolio, loaded from the local
 * pf.px_locations table, and keeps that table in step with the server's location list. A repeating
 * task, or a per-device notification passed through the delay queue, calls fetchRemoteLocations.
 * That method downloads JSON, optionally deletes non-local rows missing from the reply, writes the
 * rest in one transaction, then calls locationsUpdated to rebuild the cache and invalidate the
 * overlay. getLocations reuses cached Location objects, so references survive refreshes.
 * lockLocation keeps a location's cached object and stored row from being overwritten. Edits are
 * recorded as rows in pf.gpkg_change_log, and the media methods download files on demand and store
 * their local paths.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageGeometryReader;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SVGStyleConverter;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.productx.observations.DelayQueue;
import net.dorroria.productx.portfolios.PXPortfolioManager;
import net.dorroria.productx.portfolios.Portfolio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXLocationFeatureSource implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Cache keyed by location uuid; null until the first full (uuid-less) load succeeds, then
     * replaced as a whole by each later full load.
     */
    private HashMap<String, Feature> cachedLocations = null;
    /**
     * Starts true so the first getLocations() call queries the database; set back to true by
     * locationsUpdated and by the repeating task's clear().
     */
    private boolean locationsDirty = true;
    private LocationOverlay locationOverlay;
    /**
     * Lazily created singleton shared by script callers and PXLocationRunner.
     */
    private static PXLocationFeatureSource instance;
    private DelayQueue delayQueue;
    /**
     * Uuids whose cached object and stored row refreshes must not replace; the synchronized
     * wrapper makes each add, remove and contains call lock the set.
     */
    private Set<String> lockedLocations = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Private so instances come only from getInstance, which also creates the delay queue used by
     * locationHasUpdated.
     */
    private PXLocationFeatureSource() {
        delayQueue = new DelayQueue();
    }

    @ScriptCallable
    public static PXLocationFeatureSource getInstance() {
        if (instance == null) { instance = new PXLocationFeatureSource(); }
        return instance;
    }

    @ScriptCallable
    public static Location createNewLocation() {
        Location location = new Location(Location.MarkerStatus.NEW);
        location.setUuid(UUID.randomUUID().toString());
        return location;
    }

    public void setLocationOverlay(LocationOverlay locationOverlay) { this.locationOverlay = locationOverlay; }

    @ScriptCallable
    public void locationsUpdated() { locationsUpdated(false); }

    @ScriptCallable
    public void locationsUpdated(boolean cacheInvalid) {
        locationsDirty = true;
        getLocations();
        if (locationOverlay != null) locationOverlay.invalidateOverlay();
    }

    @ScriptCallable
    public void unschedule(){ TaskBoss.getInstance().removeTask(repeatingTask); }

    @ScriptCallable
    public void executeNow(){
        if(repeatingTask != null) {
            repeatingTask.executeNow();
        }
    }

    /**
     * Created once by scheduleRepeating and reused afterwards; also handed to the delay queue in
     * locationHasUpdated.
     */
    private RepeatingTask repeatingTask = null;

    @ScriptCallable
    public void scheduleRepeating(Integer interval) {
        if (repeatingTask == null) {
            repeatingTask = new RepeatingTask("PXLocationFeatureSource", interval) {

                @Override
                public void executeTask() { fetchRemoteLocations(null, true); }

                @Override
                public void clear() {
                    // Clearing forces the next getLocations to query the database and cancels
                    // pending device-triggered fetches.
                    locationsDirty = true;
                    delayQueue.cancel();
                    super.clear();
                }

                @Override
                public boolean runInBackground() {
                    return false;
                }

            };
        } else if (repeatingTask.getPeriod() != interval) {
            repeatingTask.setPeriod(interval);

            // Removed so the following addTask registers it again with the new period.
            TaskBoss.getInstance().removeTask(repeatingTask);
        }
        TaskBoss.getInstance().addTask(repeatingTask);
    }

    /**
     * Returns the cache, reloading from the database first only when marked dirty; may return null
     * when no portfolio is selected and nothing has been cached yet.
     */
    public Collection<Feature> getLocations() { return getLocations(null); }

    private ProgressTaskManager progressTaskManager = null;

    @ScriptCallable
    public void setProgressTaskManager(ProgressTaskManager progressTaskManager) { this.progressTaskManager = progressTaskManager; }

    /**
     * Synchronized because it reads and replaces cachedLocations and locationsDirty. With a null
     * uuid it rebuilds the whole cache. With a uuid it queries only that row and returns a fresh
     * collection, leaving the cache map and the dirty flag alone. Returned collections are views
     * over the map values.
     */
    private synchronized Collection<Feature> getLocations(String uuid) {
        HashMap<String, Feature> newLocations = new HashMap<>();
        // A uuid lookup ignores the dirty flag, so single-location reads always hit the database.
        if (locationsDirty || uuid != null) {
            List<HashMap<String, Object>> dbLocations;
            try {
                // The left join keeps locations whose marker type has no row in user.marker_types
                // (mt.visible IS NULL). Typed locations appear only when the type is visible and
                // belongs to the selected portfolio.
                String sql = "select l.uuid uuid, l.name name, l.marker_type marker_type, l.should_animate_drop should_animate_drop, l.metadata metadata, l.geometry geometry, l.owner owner, l.icon_id icon_id, l.svg_style svg_style, l.is_local is_local, l.canEdit canEdit, l.canDelete canDelete, l.canShare canShare, l.numFiles numFiles, l.marker_status marker_status, l.shareprof_uuid activeProfileUuid from pf.px_locations l left join user.marker_types mt on (l.marker_type = mt.marker_type_id) WHERE ((mt.visible IS NULL) OR (mt.visible = 1 AND mt.portfolio_id = ?))"
                        + (uuid == null ? "" : " AND (uuid=?)");
                // When no SelectedPortfolio is set this dereferences null, and the resulting
                // NullPointerException is caught below.
                Object portfolioId = ((Portfolio)(Global.get("SelectedPortfolio"))).getId();
                dbLocations = SQL.selectObjects(sql, uuid == null ? new Object[] { portfolioId } : new Object[] { portfolioId, uuid });
            } catch (NullPointerException npe) {
                // Falls back to the last full cache, or null before any load, and leaves the dirty
                // flag set so the next call retries. For a uuid lookup this returns the whole
                // cache, so getLocationByUuid yields a location only when exactly one is cached.
                return cachedLocations != null ? cachedLocations.values() : null;
            }
            if (dbLocations != null) {
                for (HashMap<String, Object> dbLocation : dbLocations) {
                    // marker_status must hold a MarkerStatus constant name; valueOf throws for any
                    // other value, and that exception is not caught here.
                    Location location = new Location(Location.MarkerStatus.valueOf(dbLocation.get("marker_status").toString()));
                    location.setUuid(dbLocation.get("uuid").toString());
                    location.setName(dbLocation.get("name").toString());
                    if (dbLocation.get("geometry") != null) {
                        try {
                            byte[] bytes = (byte[]) dbLocation.get("geometry");
                            // Geometry is stored as a GeoPackage binary blob; a read failure only
                            // logs, and the location is kept without geometry.
                            location.setGeometry(new GeoPackageGeometryReader(new ByteArrayInputStream(bytes)).readGeoPackageGeometry());
                        } catch (IOException e) {
                            LOG.warn(PXLocationFeatureSource.class,"Failed to set geometry.",e);
                        }
                    }
                    location.setIsLocal(StringUtils.toBoolean(dbLocation.get("is_local").toString()));
                    location.setStyle(dbLocation.get("svg_style") == null ? null : SVGStyleConverter.convert(dbLocation.get("svg_style").toString()));
                    location.setIconId(dbLocation.get("icon_id") == null ? null : dbLocation.get("icon_id").toString());
                    if (dbLocation.get("owner") != null) location.setOwner(dbLocation.get("owner").toString());
                    location.setShouldDrop((dbLocation.get("should_animate_drop") == null) ? false : StringUtils.toBoolean(dbLocation.get("should_animate_drop").toString()));
                    location.setType((dbLocation.get("marker_type") == null) ? null : Long.valueOf(dbLocation.get("marker_type").toString()));
                    location.setMetadataString((dbLocation.get("metadata") == null) ? null : dbLocation.get("metadata").toString());
                    try {
                        // The description is read from the descr key of the metadata JSON set just
                        // above; malformed JSON only logs a warning.
                        location.setDescription(location.getMetadataForKey("descr"));
                    } catch (JSONException e) {
                        LOG.warn(PXLocationFeatureSource.class, "Failed to set description.", e);
                    }
                    location.setCanDelete(StringUtils.toBoolean(dbLocation.get("canDelete").toString()));
                    location.setCanEdit(StringUtils.toBoolean(dbLocation.get("canEdit").toString()));
                    location.setCanShare(StringUtils.toBoolean(dbLocation.get("canShare").toString()));

                    if (dbLocation.get("activeProfileUuid") != null) {
                        location.setActiveProfileUuid(dbLocation.get("activeProfileUuid").toString());
                    }

                    // One extra COUNT query per row; this live count from px_location_media is
                    // used rather than the selected numFiles column.
                    location.setNumFiles(SQL.selectInteger("SELECT COUNT(*) FROM pf.px_location_media WHERE location_uuid=?", new Object[]{location.getUuid()}));
                    // DELETED rows are left out of the result, so a full reload also drops them
                    // from the cache.
                    if (location.getStatus() != Location.MarkerStatus.DELETED) {
                        if (cachedLocations != null) {
                            if (!cachedLocations.containsKey(location.getUuid())) { // if the location is new, we want to add it
                                // A location absent from the previous cache animates only if it is
                                // a point with should_animate_drop set.
                                if (location.getShouldDrop() && location.getGeometry() instanceof Point) {
                                    location.setAnimationRequired(null, 0);
                                }
                                newLocations.put(location.getUuid(), location);
                                continue;
                            } else if(lockedLocations.contains(location.getUuid())){ // a locked location keeps its cached object; only display fields and a higher file count are taken over
                                Location oldLocation = (Location) cachedLocations.get(location.getUuid());
                                // The file count only grows while locked, so a lower database
                                // count cannot shrink the locked object's count.
                                if(location.getNumFiles() > oldLocation.getNumFiles()){
                                    oldLocation.setNumFiles(location.getNumFiles());
                                }
                                oldLocation.setStyle(location.getStyle());
                                oldLocation.setIconId(location.getIconId());
                                oldLocation.setName(location.getName());
                                oldLocation.setDescription(location.getDescription());
                                oldLocation.setMetadataString(location.getMetadataString());
                                newLocations.put(location.getUuid(), oldLocation);
                                continue;
                            } else { // if the location exists, we want to update it
                                // The fresh values are copied into the cached object, so
                                // references handed out earlier see the update.
                                Location oldLocation = (Location) cachedLocations.get(location.getUuid());
                                // Captured before update() because the old point is the start of
                                // the move animation.
                                Geometry oldGeometry = oldLocation.getGeometry();

                                oldLocation.update(location);

                                // Example: a point moved from (1,2) to (3,4) animates from (1,2);
                                // an unchanged point does not animate.
                                if (oldLocation.getGeometry() instanceof Point
                                        && !oldLocation.getGeometry().equals(oldGeometry)) {
                                    Point thePoint = (Point) oldGeometry;
                                    oldLocation.setAnimationRequired(thePoint);
                                }
                                newLocations.put(oldLocation.getUuid(), oldLocation);
                                continue;
                            }

                        } else { // nothing has been cached yet
                            // On the first load every non-deleted location is taken as is, with no
                            // drop animation.
                            newLocations.put(location.getUuid(), location);
                        }
                    }
                }
            }
            // Single-uuid results are returned without replacing the cache, so a uuid lookup never
            // clears the dirty flag.
            if (uuid != null) {
                LOG.verbose(PXLocationFeatureSource.class, "Location for UUID: " + uuid + " fetched.");
                return newLocations.values();
            } else {
                LOG.verbose(PXLocationFeatureSource.class, "New Locations Fetched");
                locationsDirty = false;
                // Replacing the map drops every cached location the database no longer returns.
                cachedLocations = newLocations;
            }
        }
        // Reached with a dirty flag of false only after a full load has set cachedLocations, so
        // the map is non-null here.
        return cachedLocations.values();
    }

    /**
     * While locked, refreshes keep this uuid's cached object, and fetchRemoteLocations skips
     * writing its row. The delete step of a full sync still applies to it.
     */
    public void lockLocation(String locationUuid){
        lockedLocations.add(locationUuid);
    }

    /**
     * Removing a uuid that is not locked changes nothing.
     */
    public void unlockLocation(String locationUuid){
        lockedLocations.remove(locationUuid);
    }

    @ScriptCallable
    public Location getLocationByUuid(String uuid) {
        Collection<Feature> locations = getLocations(uuid);
        if (locations != null && locations.size() == 1) return (Location) locations.iterator().next();
        return null;
    }


    /**
     * ids limits the request to those devices; null fetches every location. Any exception, SQL
     * failures included, is logged and reported to the progress manager as a failed task.
     */
    private void fetchRemoteLocations(String[] ids, boolean performDelete) {
        ProgressTask progressTask = null;
        try {
            if (progressTaskManager != null) {
                progressTask = new ProgressTask("Updating Markers", true, ProgressTask.TaskType.DOWNLOAD);
                progressTaskManager.taskStarted(progressTask);
            }
            String filter = null;
            if(ids != null){
                // Example: ids {"a","b"} become the text {devs:[a, b]} via Arrays.toString, which
                // is then URL-encoded.
                filter = "?filter=" + HTTPRequestHelper.urlEncode("{devs:" + Arrays.toString(ids) + "}");
            }
            // A null reply skips the database work and cache refresh but still marks the progress
            // task finished.
            JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/locs" + (filter == null ? "" : filter));
            if (jsonArray != null) {
                LinkedList<Location> locations = new LinkedList<>();
                StringBuilder inBuilder = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    // Non-object entries are skipped; a JSON error in one entry raises an alert
                    // and skips only that entry.
                    if (obj != null) {
                        try {
                            Location location = new Location(Location.MarkerStatus.SYNCED);
                            location.populateFromJSON(obj);
                            // Server-sourced locations never play a drop animation.
                            location.setShouldDrop(false);
                            locations.add(location);
                            if(performDelete) {
                                // Uuids are spliced into the NOT IN list as SQL string literals,
                                // so single quotes are doubled; example: ab'c becomes 'ab''c'.
                                String quotedUuid = String.valueOf(location.getUuid()).replace("'", "''");
                                if (inBuilder.length() != 0) {
                                    inBuilder.append(", '" + quotedUuid + "'");
                                } else {
                                    inBuilder.append("'" + quotedUuid + "'");
                                }
                            }
                        } catch (JSONException e) {
                            LOG.errorShowAlert(PXLocationFeatureSource.class, "Failed to fetchRemoteLocations:", e);
                        }
                    }
                }
                if(performDelete) {
                    String sqlDelete = "DELETE FROM pf.px_locations WHERE is_local = 0";
                    // With no parsed locations, every non-local row is deleted; rows with is_local
                    // = 1 are never deleted here.
                    if (locations.size() > 0) {
                        SQL.execute(sqlDelete + " AND uuid NOT IN(" + inBuilder.toString() + ")");
                    } else {
                        SQL.execute(sqlDelete);
                    }
                }

                // endTransaction runs in finally, so the transaction is closed even when an insert
                // throws. setTransactionSuccessful is reached only after every insert succeeded.
                DataModel.getInstance().getWritableDatabase().beginTransaction();
                try {
                    for (Location location : locations) {
                        // Rows of locked locations are left as they are in the table.
                        if(!lockedLocations.contains(location.getUuid())) {
                            // Geometry arrives as WKT and is stored as GeoPackage binary in SRID
                            // 4326 (WGS 84). With insert or replace, a row that conflicts on a
                            // unique key is deleted and reinserted, so unlisted columns such as
                            // canShare and marker_status fall back to their defaults.
                            SQL.execute("insert or replace into pf.px_locations (uuid, name, marker_type, metadata, geometry, owner, icon_id, svg_style, is_local, should_animate_drop, canEdit, canDelete, numFiles) values (?, ?, ?, ?, AsGPB(ST_GeomFromText(?,4326)), ?, ?, ?, ?, ?, ?, ?, ?)",
                                    new Object[]{location.getUuid(), location.getName(), location.getMarkerType().getId(),
                                            location.getMetadataString(), location.getGeometryAsWKTString(),
                                            location.getOwner(), location.getIconId(), location.getSVGStyle(),
                                            location.getIsLocal(), location.getShouldDrop(),
                                            location.hasEditPermission(), location.hasDeletePermission(),
                                            location.getNumFiles()});
                        }
                    }
                    DataModel.getInstance().getWritableDatabase().setTransactionSuccessful();
                } finally {
                    DataModel.getInstance().getWritableDatabase().endTransaction();
                }
                // Rebuilds the cache from the table just written and redraws the overlay.
                locationsUpdated();
            }
            if (progressTaskManager != null) { progressTaskManager.taskFinished(progressTask); }
        } catch (Exception e) {
            LOG.warn(PXLocationFeatureSource.class, "Failed to fetch remote locations: ", e);
            if (progressTaskManager != null) { progressTaskManager.taskFailed(progressTask); }
        }
    }

    @ScriptCallable
    public boolean uploadMarker(Location location) {
        boolean success = true;
        String sql = "insert into pf.gpkg_change_log (table_name, feature_uuid, change_type) values (?,?,?)";
        SQL.execute(sql, new String[]{"px_locations", location.getUuid(), RevisionsDAO.ChangeType.INSERT.name()});
        return success;
    }

    @ScriptCallable
    public void updateRemoteLocation(Location location) {
        if(location != null) {
            String sql = "insert into pf.gpkg_change_log (table_name, feature_uuid, change_type) values (?,?,?)";
            SQL.execute(sql, new String[]{"px_locations", location.getUuid(), RevisionsDAO.ChangeType.UPDATE.name()});
        }else{
            LOG.warn(PXLocationFeatureSource.class, "updateRemoteLocation could not complete, location was null");
        }
    }

    @ScriptCallable
    public boolean deleteRemoteLocation(Location location) {
        boolean success = true;
        String sql = "insert into pf.gpkg_change_log (table_name, feature_uuid, change_type) values (?,?,?)";
        SQL.execute(sql, new String[]{"px_locations", location.getUuid(), RevisionsDAO.ChangeType.DELETE.name()});
        return success;
    }

    /**
     * Example: a property value of 3, or no property (default 3), gives 3000 ms.
     */
    private final int LOCATION_RETRIEVER_NOTIFICATION_DELAY_SECONDS = PropertyManager.integerValueForKey("LOCATION_RETRIEVER_NOTIFICATION_DELAY_SECONDS", 3) * 1000; //Query the server for new locations only after waiting a period, in milliseconds
    @ScriptCallable
    public void locationHasUpdated(String deviceId){
        delayQueue.add(deviceId, new DelayQueue.DelayQueueRunnable() {
            @Override
            public void run(String[] ids) { PXLocationFeatureSource.this.fetchRemoteLocations(ids, false); }
        }, repeatingTask, LOCATION_RETRIEVER_NOTIFICATION_DELAY_SECONDS, "Marker Retriever Delayer");
    }

    @ScriptCallable
    public void resetTask(){
        repeatingTask.run();
    }

    /*
     * Remote API methods to handle downloading and caching of
     * Marker-scoped media.
     */

    @ScriptCallable
    public Object getLocationMedia(String uuid, String pfId) {
        return SQL.selectObjects("SELECT m.id, m.file contentAt, m.mime_type contentType, m.title title, m.description details, m.thumbnail thumbnail FROM pf.px_location_media m WHERE location_uuid=?", new String[]{ uuid });
    }

    @ScriptCallable
    public String getThumbnail(String uuid, String pfId, HashMap<String, Object> media) {
        if (!FileManager.fileExists(media.get("thumbnail") == null ? null : media.get("thumbnail").toString())) {
            // Prefers the feature uuid mapped to this media id and falls back to the local id when
            // no mapping exists.
            String key = SQL.selectString("select feature_uuid from pf.gpkg_feature_uuids where table_name = 'px_location_media' and column_name = 'id' and id = ?", new Object[] { media.get("id") });
            if (key == null) {
                key = media.get("id").toString();
            }
            String thumb = PXServerCommunication.getPxServiceEndpoint() + "/media/" + key + "?thumbnail=true";
            File dir = new File(PXPortfolioManager.getPortfolioBaseDirectory(pfId) + "/files/" + uuid + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name is the last path element of contentAt; example: /x/y/photo.jpg gives
            // photo.jpg, saved as thumb_photo.jpg.
            String file = new File(media.get("contentAt").toString()).getName();
            try {
                File imageFile = FileDownloader.downloadFileFromUrl(thumb, file);
                File pFile = new File(dir, "thumb_" + file);
                // An existing thumbnail file is kept and its path recorded; the fresh download is
                // not moved over it.
                if (!pFile.exists()) {
                    imageFile.renameTo(pFile);
                }
                media.put("thumbnail", pFile.getAbsolutePath());
            } catch (HttpClientException|IOException e) {
                LOG.error(PXLocationFeatureSource.class, "Unable to store marker media locally.");
                // On a failed download the stored thumbnail is cleared and null is returned.
                media.put("thumbnail", null);
            }
            Object[] binds = new Object[3];
            binds[0] = media.get("thumbnail");
            binds[1] = uuid;
            binds[2] = file;
            // The row is matched on location uuid and on file equal to the bare name derived
            // above.
            SQL.execute("update pf.px_location_media set thumbnail = ? where location_uuid = ? and file = ?", binds);
            return (binds[0] == null) ? null : binds[0].toString();
        }
        // An existing thumbnail path is returned unchanged.
        return media.get("thumbnail").toString();
    }

    @ScriptCallable
    public String getMedia(String uuid, String pfId, HashMap<String, Object> media) {
        if (!FileManager.fileExists(media.get("contentAt") == null ? null : media.get("contentAt").toString())) {
            String key = SQL.selectString("select feature_uuid from pf.gpkg_feature_uuids where table_name = 'px_location_media' and column_name = 'id' and id = ?", new Object[] { media.get("id") });
            if (key == null) {
                key = media.get("id").toString();
            }
            String thumb = PXServerCommunication.getPxServiceEndpoint() + "/media/" + key;
            File dir = new File(PXPortfolioManager.getPortfolioBaseDirectory(pfId) + "/files/" + uuid + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String file = new File(media.get("contentAt").toString()).getName();
            try {
                File imageFile = FileDownloader.downloadFileFromUrl(thumb, file);
                File pFile = new File(dir, file);
                if (!pFile.exists()) {
                    imageFile.renameTo(pFile);
                }
                media.put("contentAt", pFile.getAbsolutePath());
            } catch (HttpClientException|IOException e) {
                LOG.error(PXLocationFeatureSource.class, "Unable to store marker media locally.");
            }
            Object[] binds = new Object[3];
            binds[0] = media.get("contentAt");
            binds[1] = uuid;
            binds[2] = file;
            // Stores the absolute local path in file, so later rows from getLocationMedia carry it
            // as contentAt and getMedia returns early.
            SQL.execute("update pf.px_location_media set file = ? where location_uuid = ? and file = ?", binds);
            return binds[0].toString();
        }
        return media.get("contentAt").toString();
    }

}
