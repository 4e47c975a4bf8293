/*
 * Merges a change file, a separate SQLite GeoPackage with its own gpkg_change_log, gpkg_revisions,
 * gpkg_feature_uuids and feature tables, into a target GeoPackage database. The public
 * applyChangeFile overloads narrow from a File to an open database, then to a revision comparison,
 * and finally to a worker that attaches the change file under the alias "changes". The worker
 * selects and filters change-log rows, consults an optional conflict callback, copies the log and
 * replays each insert, update or delete through applyChanges. Replay also refreshes geometry
 * index, metadata, styling and route points, and the worker detaches the alias when it is done.
 * When the target already had history and the merge leaves several leaf revisions, a new revision
 * is recorded with each leaf as a parent. The remaining methods attach or detach databases with a
 * timed retry, detect unrevisioned local changes and stamp them into a new revision.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import net.dorroria.ccps.db.LockableSQLiteDatabase;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGeometryReader;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO.ChangeType;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.style.StylePackageManager;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.util.DBHelper;

/**
 * Stateless static helpers; every SQL statement that reads incoming data goes through the
 * "changes" schema alias, so the attach and detach calls must bracket all of them.
 */
public class ChangeFileDAO {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Parses change_date strings such as 2020-01-31T12:00:00.000Z; SimpleDateFormat is not
     * thread-safe, so the replay loop parses inside a synchronized block on this shared instance.
     */
    private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Upper bound in milliseconds for the attach and detach retry loops; with a one-second sleep
     * after each failed attempt this allows roughly thirty attempts.
     */
    private static final long DEFAULT_ATTACH_DETACH_TIMEOUT = 30000;

    static {
        // Interpreting the pattern in UTC makes the literal 'Z' suffix match the actual zone of
        // the parsed instant.
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Wraps the set-returning overload into a ChangeResponse whose SyncStatus carries the media
     * UUIDs; the same response object is passed down, so it may also receive the latest local
     * revision UUID or a cleared change-file revision UUID.
     */
    public static ChangeResponse applyChangeFile(File gpFile, File changeFile, ChangeHook changeHook, FunctionBasedCallback conflictResolutionCallback, boolean applyChangeFileRevisions, boolean isMapThread, boolean invalidateOverlay) throws Exception {
        ChangeResponse response = new ChangeResponse();
        Set<String> mediaUuids = applyChangeFile(gpFile, changeFile, changeHook, conflictResolutionCallback, applyChangeFileRevisions, response, isMapThread, invalidateOverlay);
        SyncStatus syncStatus = new SyncStatus();
        syncStatus.setMediaUuids(mediaUuids);
        response.setStatus(syncStatus);
        return response;
    }

    /**
     * A missing or null GeoPackage file yields an empty set without touching any database;
     * otherwise the database is opened through GeoPackageManager and closed by try-with-resources,
     * even when the apply throws.
     */
    public static Set<String> applyChangeFile(File gpFile, File changeFile, ChangeHook changeHook, FunctionBasedCallback conflictResolutionCallback, boolean applyChangeFileRevisions, ChangeResponse response, boolean isMapThread, boolean invalidateOverlay) throws Exception {
        if (gpFile == null || !gpFile.exists()) {
            return new HashSet<>();
        }
        try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(gpFile)) {
            return applyChangeFile(gpDatabase, changeFile, changeHook, conflictResolutionCallback, applyChangeFileRevisions, response, isMapThread, invalidateOverlay).getMediaUuids();
        }
    }

    /**
     * Compares the revision sets of both files, hands only the change-file revisions that the
     * target lacks to the worker overload, and then merges branches. It returns an empty DTO when
     * nothing new is found.
     */
    public static ApplyChangeFileDTO applyChangeFile(SQLiteDatabase gpDatabase, File changeFile, ChangeHook changeHook, FunctionBasedCallback conflictResolutionCallback, boolean applyChangeFileRevisions, ChangeResponse response, boolean isMapThread, boolean invalidateOverlay) throws Exception {
        // Returned unchanged, with an empty media set and an empty change list, when the change
        // file brings no new revisions.
        ApplyChangeFileDTO applyChangeFileDTO = new ApplyChangeFileDTO(new HashSet<String>(), new LinkedList<Change>());

        try {
            // Make sure the revision tables exist when upgrading GeoPackages is enabled.
            if (PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                RevisionsDAO.init(gpDatabase);
            }
            // Read before the change file is opened; it serves both as the filter for new
            // revisions and as the test for whether the target already has history.
            Set<Revision> gpRevisions = RevisionsDAO.getRevisions(gpDatabase);

            Set<UUID> childRevisions = null;
            // Never assigned afterwards, so the worker receives null and its local-change filter
            // falls back to rows whose revision_uuid is null.
            Set<UUID> serverChildRevisions = null;
            boolean createNewRevisionInClient = false;

            SQLiteDatabase cfDb = null;

            try {
                // The change file is opened here only to read its revisions, and it is released in
                // the finally block before the worker attaches the same file to gpDatabase.
                cfDb = GeoPackageManager.getInstance().getSQLiteDatabase(changeFile);
                Set<Revision> changeFileRevisions = RevisionsDAO.getRevisions(cfDb);
                childRevisions = new HashSet<>();
                for (Revision r : changeFileRevisions) {
                    childRevisions.add(r.getRevision());
                }

                // True when the target already holds any revision; a target with empty history
                // simply adopts the change file's tree, and no merge revision is created.
                createNewRevisionInClient = gpRevisions.isEmpty() ? false : true;
            } finally {
                GeoPackageManager.getInstance().closeAndReleaseSQLiteDatabase(cfDb);
            }

            // Example: change file revisions {A, B, C} and target revisions {A, B} leave {C}; if
            // every revision is already known, the set becomes empty and the worker is not called.
            if (childRevisions != null && !childRevisions.isEmpty()) {
                // Retain only those change file revisionUUIDs that are not already contained in the official GeoPackage
                for (Revision r : gpRevisions) {
                    childRevisions.remove(r.getRevision());
                }
            }

            if (childRevisions != null && !childRevisions.isEmpty()) {
                // Null base and latest UUIDs make the worker copy the change file's revision rows
                // instead of creating a new revision from local unrevisioned changes.
                applyChangeFileDTO = applyChangeFile(gpDatabase, null, null, changeFile, serverChildRevisions == null ? null : serverChildRevisions.toArray(new UUID[serverChildRevisions.size()]), childRevisions == null ? null : childRevisions.toArray(new UUID[childRevisions.size()]), changeHook, conflictResolutionCallback, applyChangeFileRevisions, isMapThread, invalidateOverlay);
                if (createNewRevisionInClient) {
                    // Handle branching/merging.
                    gpRevisions = RevisionsDAO.getRevisions(gpDatabase);
                    RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(gpRevisions);
                    List<RevisionNode> leafNodes = serverRevisionTree.getLeafNodes();
                    // Two leaves arise when a local revision L and an incoming revision C share a
                    // parent B; one leaf means a linear history, and nothing is merged.
                    if (leafNodes != null && leafNodes.size() > 1) {
                        if (leafNodes.size() > 2) {
                            LOG.warn(ChangeFileDAO.class, "Found " + leafNodes.size() + " leaf nodes, expected 2 or less.");
                        }
                        // Merge all leaf revisions under a single new revision.
                        String newRevisionUuid = UUID.randomUUID().toString();
                        for (RevisionNode leafNode : leafNodes) {
                            // Each leaf adds a row (new, leaf); for leaves L and C the table gains
                            // (N, L) and (N, C), which ties both branches to N.
                            gpDatabase.execSQL("insert into gpkg_revisions (revision_uuid, parent_revision_uuid) values (?, ?)", new Object[]{newRevisionUuid, leafNode.getUuid().toString()});
                            RevisionsDAO.insertRevisionAudits(gpDatabase, UUID.fromString(newRevisionUuid));
                        }
                        if (response != null) {
                            // Tells the caller which revision now represents the merged state.
                            response.setLatestLocalRevisionUuid(newRevisionUuid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the change-file revision UUID in the response is cleared before the
            // exception is rethrown to the caller.
            LOG.error(RevisionsDAO.class, "Failed to applyChangeFile for: " + gpDatabase.getPath(), e);
            if (response != null) {
                response.setLatestChangefileRevisionUuid(null);
            }
            throw e;
        }
        return applyChangeFileDTO;
    }

    /**
     * Worker that applies one attached change file. clientChildRevisions chooses which change-file
     * log rows are replayed, with null or empty meaning all rows. serverChildRevisions names local
     * revisions whose log rows count as local edits. When both baseRevisionUuid and
     * latestRevisionUuid are non-null, local unrevisioned rows are stamped into a new revision;
     * otherwise the change file's revisions are copied. applyRevisions makes local edits win over
     * incoming ones.
     */
    public static ApplyChangeFileDTO applyChangeFile(SQLiteDatabase gpDatabase, UUID baseRevisionUuid, UUID latestRevisionUuid, File changeFile, UUID[] serverChildRevisions, UUID[] clientChildRevisions, ChangeHook changeHook, FunctionBasedCallback conflictResolutionCallback, boolean applyRevisions, boolean isMapThread, boolean invalidateOverlay) throws Exception {
        Set<String> mediaUuids = new HashSet<>();
        LinkedList<Change> changes = new LinkedList<>();
        // Remembers, per feature UUID, whether the change file won a conflict, so later changes to
        // the same feature in this run reuse the decision instead of asking again.
        Map<String, Boolean> resolvedFeatures = new HashMap<>();
        SQLiteCursor cursor = null;
        // Nothing is attached when the change file is missing, and an empty DTO is returned.
        if (changeFile == null || !changeFile.exists()) {
            return new ApplyChangeFileDTO(mediaUuids, changes);
        }
        try {
            // Single quotes in the path are doubled, so O'Neil becomes O''Neil inside the literal;
            // the finally block detaches the same "changes" alias.
            gpDatabase.execSQL("ATTACH DATABASE '" + changeFile.getAbsolutePath().replace("'", "''") + "' AS " + "changes");

            Set<String> serverChildRevisionStrings = new HashSet<String>();
            if (serverChildRevisions != null) {
                for (UUID uuid : serverChildRevisions) {
                    serverChildRevisionStrings.add(uuid.toString());
                }
            }
            Set<String> clientChildRevisionStrings = new HashSet<String>();

            // Distinct revision UUIDs present in the change file's log; a null revision is
            // skipped.
            cursor = gpDatabase.rawQuery("SELECT DISTINCT revision_uuid FROM changes.gpkg_change_log", new String[0]);
            // Collect the revision UUIDs present in the change file's change log
            while (cursor.moveToNext()) {
                String revisionUUID = cursor.getString(0);
                if (revisionUUID != null && !clientChildRevisionStrings.contains(revisionUUID)) {
                    clientChildRevisionStrings.add(revisionUUID);
                }
            }
            cursor.close();
            cursor = null;

            // Local revisions that also appear in the change file are not local-only edits; for
            // example, server {X, Y} minus change file {Y} leaves {X}.
            serverChildRevisionStrings.removeAll(clientChildRevisionStrings);

            // Selects the local log rows that count as local edits: rows in the remaining server
            // revisions plus rows not yet assigned to any revision.
            String whereClause;
            if (serverChildRevisionStrings.size() > 0) {
                whereClause = "WHERE " + DBHelper.generateInClause(serverChildRevisionStrings.toArray(new String[serverChildRevisionStrings.size()]), "revision_uuid") + " OR (revision_uuid IS NULL)";
            } else {
                whereClause = "WHERE revision_uuid IS NULL";
            }

            // Local revisions searched for a competing edit of the same feature; it is filled only
            // when a callback exists and client revisions were given, and otherwise conflict
            // checks are skipped.
            Set<UUID> revisionsForConflictResulution = new HashSet<>();
            if (conflictResolutionCallback != null && clientChildRevisions != null) {
                for (UUID uuid : clientChildRevisions) {
                    // The parent is looked up in the "changes" schema, because the client revision
                    // is defined by the change file.
                    UUID parent = RevisionsDAO.getParentFromRevision(gpDatabase, uuid, "changes");
                    // A change-file revision without a parent is a root, so every local revision
                    // is eligible, and the loop stops since the set cannot grow further.
                    if (parent == null) {
                        //If we do not have a parent we are likely a new gpkg and need to add in all revisions of that gpkg.
                        revisionsForConflictResulution.addAll(RevisionsDAO.getRevisionUUIDs(gpDatabase));
                        break;
                    } else {
                        // Otherwise the revisions returned for that parent are added; a null list
                        // adds nothing.
                        List<UUID> revList = RevisionsDAO.getAllRevisionsFromRevision(gpDatabase, parent);
                        if (revList != null) {
                            revisionsForConflictResulution.addAll(revList);
                        }
                    }
                }
            }

            // Feature UUIDs edited locally; when applyRevisions is true, incoming changes to any
            // of these features are not replayed.
            Set<String> changedFeatureUUIDs = new HashSet<>();
            cursor = gpDatabase.rawQuery("SELECT feature_uuid, change_date FROM gpkg_change_log " + whereClause + " ORDER BY change_date ASC, change_id ASC", new String[0]);
            while (cursor.moveToNext()) {
                String featureUUID = cursor.getString(0);
                changedFeatureUUIDs.add(featureUUID);
            }
            cursor.close();
            cursor = null;

            String childWhereClause = "";
            // When no client revisions are given, childWhereClause stays empty, and every row of
            // the change file's log is read.
            if (clientChildRevisions != null && clientChildRevisions.length != 0) {
                String[] childRevisions = new String[clientChildRevisions.length];
                for (int i = 0; i < clientChildRevisions.length; i++) {
                    childRevisions[i] = clientChildRevisions[i].toString();
                }
                childWhereClause = "WHERE " + DBHelper.generateInClause(childRevisions, "revision_uuid");
            }

            // Ordered by change_date, with change_id breaking ties, so changes are replayed in the
            // order they were made.
            cursor = gpDatabase.rawQuery("SELECT table_name, feature_uuid, change_type, change_date, revision_uuid, change_id FROM changes.gpkg_change_log " + childWhereClause + " ORDER BY change_date ASC, change_id ASC", new String[0]);
            // change_ids rejected by conflict resolution; they are excluded from the log copy
            // below.
            Set<Long> changesToIgnore = new HashSet<>();
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                String featureUUID = cursor.getString(1);
                String changeType = cursor.getString(2);
                // Rows for tables missing from the main schema are skipped here but are not added
                // to changesToIgnore, so the log copy below still brings them in.
                if (!isLocalTable(gpDatabase, tableName)) {
                    LOG.warn(ChangeFileDAO.class, "Ignoring change for unknown table " + tableName);
                    continue;
                }
                Date changeDate;
                // A malformed date throws ParseException, which reaches the outer catch, is logged
                // and rethrown, and the finally block still detaches.
                synchronized (ISO_DATE_FORMAT) {
                    changeDate = ISO_DATE_FORMAT.parse(cursor.getString(3));
                }
                String revisionUUID = cursor.getString(4);
                Long changeId = cursor.getLong(5);

                // Local edits win: the incoming change is not replayed, but because its id is not
                // added to changesToIgnore, its log row is still copied.
                if (applyRevisions && changedFeatureUUIDs.contains(featureUUID)) {
                    continue;
                }

                Change change = new Change(tableName, featureUUID, ChangeType.valueOf(changeType), changeDate, revisionUUID);
                if (conflictResolutionCallback != null && !revisionsForConflictResulution.isEmpty()) {
                    // Determine whether there is a conflict
                    Change existingChange = getConflictChange(new ArrayList<UUID>(revisionsForConflictResulution), gpDatabase, featureUUID);
                    if (existingChange != null && isValidConflict(existingChange, gpDatabase)) {
                        // A feature already decided in this run follows that decision; a rejection
                        // drops the change and excludes its log row.
                        if (resolvedFeatures.containsKey(featureUUID)) {
                            boolean acceptChangeFile = resolvedFeatures.get(featureUUID);
                            // Apply based on the previous selection.
                            if (!acceptChangeFile) {
                                change = null;
                                changesToIgnore.add(changeId);
                            }
                        } else {
                            // The callback receives the local change, the incoming change and the
                            // database, and its return value is read through finished().
                            conflictResolutionCallback.setArgs(new Object[]{existingChange, change, gpDatabase});
                            Object retValue = conflictResolutionCallback.finished();
                            // A returned Change whose revision equals the incoming row's revision
                            // means the change file wins; any other revision rejects it. A
                            // non-Change result records nothing and keeps the incoming change, so
                            // the next conflict on that feature asks again.
                            if (retValue instanceof Change) {
                                Change tmp = (Change) retValue;
                                if (!tmp.getRevisionUUID().equals(revisionUUID)) {
                                    resolvedFeatures.put(featureUUID, false);
                                    change = null;
                                    changesToIgnore.add(changeId);
                                } else {
                                    resolvedFeatures.put(featureUUID, true);
                                }
                            }
                        }
                    }
                }
                if (change != null) {
                    changes.add(change);
                }
            }
            cursor.close();
            cursor = null;

            // Column metadata per table, shared by applyChanges and the RevisionsDAO calls so each
            // table's columns are read once.
            HashMap<String, LinkedList<TableColumn>> tableColumnsCache = new HashMap<>();

            Set<String> ignoreColumns = new HashSet<>();
            ignoreColumns.add("change_id");
            // Copies the change file's log into the local log, minus rejected change_ids and minus
            // rows already present with the same table, feature, type, date and revision, so
            // reapplying a file adds no duplicates; change_id is not copied, so local ids are
            // assigned anew.
            String insertSQL = "insert into gpkg_change_log (table_name, feature_uuid, change_type, change_date, revision_uuid) select c.table_name, c.feature_uuid, c.change_type, c.change_date, c.revision_uuid from changes.gpkg_change_log c where " + (!changesToIgnore.isEmpty() ? DBHelper.generateNotInClause(changesToIgnore.toArray(new Long[changesToIgnore.size()]), "change_id") + " and " : "") + "not exists (select 1 from gpkg_change_log where table_name = c.table_name and " + "feature_uuid = c.feature_uuid and change_type = c.change_type and " + "change_date = c.change_date and revision_uuid = c.revision_uuid)";
            gpDatabase.execSQL(insertSQL);

            // Runs after the log copy and before replay; the replay below uses the list as it
            // stands after this call.
            ChangesPreprocessor.preprocessChanges(changes, gpDatabase);

            // Returns the feature UUIDs of changed rows in tables that have download columns.
            mediaUuids = applyChanges(gpDatabase, changes, tableColumnsCache, changeHook, isMapThread, invalidateOverlay);

            // With both UUIDs supplied, local unrevisioned log rows are stamped into
            // latestRevisionUuid under baseRevisionUuid, and gpkg_change_historic_values is
            // emptied; otherwise only revisions and audits missing locally are copied.
            if (latestRevisionUuid != null && baseRevisionUuid != null) {
                ChangeFileDAO.createNewRevision(gpDatabase, latestRevisionUuid, baseRevisionUuid);
                gpDatabase.execSQL("DELETE FROM gpkg_change_historic_values");
            } else {
                gpDatabase.execSQL("insert into gpkg_revisions (revision_uuid, parent_revision_uuid) select c.revision_uuid, c.parent_revision_uuid from changes.gpkg_revisions c where not exists (select 1 from gpkg_revisions where revision_uuid = c.revision_uuid)");
                // The audits table is optional, so it is only copied when the target has one.
                if (GeoPackageManager.hasTable(gpDatabase, "gpkg_revisions_audits")) {
                    gpDatabase.execSQL("insert into gpkg_revisions_audits(revision_uuid, device_id, device, manufacturer, model, product, username, sync_date) select c.revision_uuid, c.device_id, c.device, c.manufacturer, c.model, c.product, c.username, c.sync_date from changes.gpkg_revisions_audits c where not exists (select 1 from gpkg_revisions_audits where revision_uuid = c.revision_uuid)");
                }
            }

            if (changeHook != null) {
                // The hook receives the GeoPackage looked up by the database path, which may be
                // null if none is registered for that path.
                GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(gpDatabase.getPath(), false);
                changeHook.afterApplyChanges(gpkg);
            }
        } catch (Exception e) {
            LOG.error(ChangeFileDAO.class, "Failed to apply change file: ", e);
            throw e;
        } finally {
            // Runs on success and failure alike; the cursor is closed before detaching, and
            // detaching is a no-op if the ATTACH itself failed.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            detachDatabaseWithRetry(gpDatabase, "changes");
        }
        return new ApplyChangeFileDTO(mediaUuids, changes);
    }

    /**
     * Attaches path under prefix, reusing an existing attachment when the same alias already
     * points to the same path. For a LockableSQLiteDatabase, the write lock is held across the
     * check and the attach and released in finally.
     */
    public static void attachDatabaseWithRetry(SQLiteDatabase gpDatabase, String path, String prefix) {
        try {
            if (gpDatabase instanceof LockableSQLiteDatabase) {
                ((LockableSQLiteDatabase) gpDatabase).acquireWriteLock();
            }

            // Check whether the database with the given prefix is already attached from the specified
            // path. If not then detach the existing attachment and attach the database as requested.
            SQLiteCursor cursor = null;
            try {
                cursor = gpDatabase.rawQuery("PRAGMA database_list", null);
                boolean isAlreadyAttached = false;
                while (cursor.moveToNext()) {
                    String attachedName = cursor.getString(1);
                    String attachedPath = cursor.getString(2);
                    // Alias and path are compared ignoring case; the same alias with a different
                    // path is detached, and the scan continues.
                    if (prefix.equalsIgnoreCase(attachedName)) {
                        if (path.equalsIgnoreCase(attachedPath)) {
                            isAlreadyAttached = true;
                            break;
                        } else {
                            LOG.warn(ChangeFileDAO.class, "Database " + prefix + " was already attached from: " + attachedPath + " will attempt to detach and attach from: " + path);
                            detachDatabaseWithRetry(gpDatabase, prefix);
                        }
                    }
                }
                if (isAlreadyAttached) {
                    LOG.debug(ChangeFileDAO.class, "Database was already attached, did not attach " + prefix + " from: " + path + " to: " + gpDatabase.getPath());
                    // The finally block still releases the write lock after this early return.
                    return;
                }
            } catch (SQLException e) {
                LOG.error(ChangeFileDAO.class, "Failed to query database_list", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            boolean attached = false;
            SQLException lastException = null;
            long currentTime = System.currentTimeMillis();
            long endTime = currentTime;
            // The do-while makes at least one attempt; failures sleep one second, and an interrupt
            // during the sleep is caught while the loop carries on until attached or the timeout
            // passes.
            do {
                try {
                    gpDatabase.execSQL("ATTACH DATABASE '" + path.replace("'", "''") + "' AS " + prefix);
                    attached = true;

                    LOG.verbose(ChangeFileDAO.class, "Attached " + prefix + " from: " + path + " to: " + gpDatabase.getPath());
                } catch (SQLException detachedException) {
                    LOG.debug(ChangeFileDAO.class, "Unable to attach database, will try again: " + detachedException.getMessage());
                    lastException = detachedException;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                endTime = System.currentTimeMillis();
            } while (!attached && (endTime - currentTime) <= DEFAULT_ATTACH_DETACH_TIMEOUT);
            // After the timeout the last exception is logged and nothing is thrown, so callers
            // cannot infer success from a normal return.
            if (!attached) {
                LOG.error(ChangeFileDAO.class, "Could not detach database " + prefix + " from: " + path + " to: " + gpDatabase.getPath() + " after " + DEFAULT_ATTACH_DETACH_TIMEOUT + " milliseconds", lastException);
            }
        } finally {
            if (gpDatabase instanceof LockableSQLiteDatabase) {
                ((LockableSQLiteDatabase) gpDatabase).releaseWriteLock();
            }
        }
    }

    public static void detachDatabaseWithRetry(SQLiteDatabase gpDatabase, String prefix) {
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("PRAGMA database_list", null);
            boolean isAttached = false;
            while (cursor.moveToNext()) {
                String attached = cursor.getString(1);
                if (prefix.equalsIgnoreCase(attached)) {
                    isAttached = true;
                    break;
                }
            }
            // Returns quietly when the alias is absent, so it can be called from a finally block
            // whether or not the ATTACH succeeded.
            if (!isAttached) {
                LOG.debug(ChangeFileDAO.class, "Database was not attached, did not detach " + prefix + " from: " + gpDatabase.getPath());
                return;
            }
        } catch (SQLException e) {
            LOG.error(ChangeFileDAO.class, "Failed to query database_list", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        boolean detached = false;
        SQLException lastException = null;
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime;
        // Same retry scheme as the attach loop: a one-second sleep per failure, and an interrupt
        // is caught and ignored.
        do {
            try {
                gpDatabase.execSQL("DETACH DATABASE " + prefix);
                detached = true;

                LOG.verbose(ChangeFileDAO.class, "Detached " + prefix + " from: " + gpDatabase.getPath());
            } catch (SQLException detachedException) {
                LOG.debug(ChangeFileDAO.class, "Unable to detach database, will try again: " + detachedException.getMessage());
                lastException = detachedException;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            endTime = System.currentTimeMillis();
        } while (!detached && (endTime - currentTime) <= DEFAULT_ATTACH_DETACH_TIMEOUT);
        // Exhausting the timeout only logs the error; the method returns normally.
        if (!detached) {
            LOG.error(ChangeFileDAO.class, "Could not detach database " + prefix + " from: " + gpDatabase.getPath() + " after " + DEFAULT_ATTACH_DETACH_TIMEOUT + " milliseconds", lastException);
        }
    }

    /**
     * Decides whether a local change counts as a conflict. Only PF_FILES rows get special
     * handling: a row whose type is the GeoPackage MIME type is not a conflict, any other type is.
     * A missing row, a query failure or any other table counts as a conflict.
     */
    private static boolean isValidConflict(Change existingChange, SQLiteDatabase gpDatabase) {
        SQLiteCursor cursor = null;
        if (existingChange.getTableName().equalsIgnoreCase("PF_FILES")) {
            try {
                // A change to a file holding a GeoPackage is not treated as a conflict.
                cursor = gpDatabase.rawQuery("select filename, type from pf_files f join gpkg_feature_uuids u on (u.table_name = 'pf_files' and u.feature_id = f.id) where u.feature_uuid = ?", new String[]{existingChange.getFeatureUUID()});
                if (cursor.moveToNext()) {
                    String type = cursor.getString(1);
                    if ("application/vnd.ogc.gpkg".equals(type)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } catch (SQLException e) {
                LOG.error(ChangeFileDAO.class, "Unable to determine if conflict is valid.");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return true;
    }

    /**
     * Returns the newest local log entry for featureUUID among the given revisions, ordered by
     * date and then change_id descending, or null when there is none or the query or the date
     * parse fails. The caller only invokes it with a non-empty list.
     */
    private static Change getConflictChange(List<UUID> revisionUuidList, SQLiteDatabase gpDatabase, String featureUUID) {
        SQLiteCursor cursor = null;
        try {
            String childWhereClause = "";
            if (revisionUuidList != null && !revisionUuidList.isEmpty()) {
                String[] childRevisionStrings = new String[revisionUuidList.size()];
                for (int i = 0; i < revisionUuidList.size(); i++) {
                    childRevisionStrings[i] = revisionUuidList.get(i).toString();
                }
                childWhereClause = "WHERE " + DBHelper.generateInClause(childRevisionStrings, "revision_uuid") + " AND feature_uuid = ?";
            }

            cursor = gpDatabase.rawQuery("SELECT table_name, feature_uuid, change_type, change_date, revision_uuid FROM gpkg_change_log " + childWhereClause + " ORDER BY change_date DESC, change_id DESC", new String[]{featureUUID});
            if (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                String changeType = cursor.getString(2);
                Date changeDate;
                changeDate = ISO_DATE_FORMAT.parse(cursor.getString(3));
                String revisionUUID = cursor.getString(4);
                return new Change(tableName, featureUUID, ChangeType.valueOf(changeType), changeDate, revisionUUID);
            }
        } catch (SQLException | ParseException e) {
            LOG.error(ChangeFileDAO.class, "Unable to determine conflict change log entry for the feature " + featureUUID);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    /**
     * Tests only the main schema, so a table that exists solely in the attached change file is not
     * matched; names compare case-insensitively, views count, and a null name is false.
     */
    private static boolean isLocalTable(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        if (tableName == null) {
            return false;
        }
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("SELECT 1 FROM main.sqlite_master WHERE type IN ('table', 'view') AND name = ? COLLATE NOCASE", new String[]{tableName});
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String escapeLiteral(String value) {
        // For example, a'b becomes a''b; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Replays the ordered changes against the local tables. For each change it runs the before
     * hook, finds the key column and builds a WHERE clause, then inserts, updates or deletes. It
     * also refreshes geometry, metadata and styling, runs the after hook and notes affected
     * routes. After the loop it refreshes those routes and invalidates overlays.
     */
    private static Set<String> applyChanges(SQLiteDatabase gpDatabase, LinkedList<Change> changes, HashMap<String, LinkedList<TableColumn>> tableColumnsCache, ChangeHook changeHook, boolean isMapThread, boolean invalidateOverlay) throws Exception {
        Set<String> mediaUuids = new HashSet<>();
        Set<String> updatedRoutes = new HashSet<>();

        Map<String, List<String>> tableColumnDownloadMap = new HashMap<>();
        // Download columns are only known when gpkg_data_columns has a meaning column; otherwise
        // the map stays empty, and no media UUIDs are reported.
        if (GeoPackageManager.hasTableColumn(gpDatabase, "gpkg_data_columns", "meaning")) {
            SQLiteCursor dataColumnsCursor = null;

            try {
                dataColumnsCursor = gpDatabase.rawQuery("select table_name, column_name from gpkg_data_columns where meaning = 'download'", new String[0]);
                while (dataColumnsCursor.moveToNext()) {
                    String tableName = dataColumnsCursor.getString(0);
                    String columnName = dataColumnsCursor.getString(1);
                    // Keys are lower-cased table names, so lookups below lower-case the change's
                    // table name too.
                    List<String> tableColumnEntry = tableColumnDownloadMap.get(tableName.toLowerCase());
                    if (tableColumnEntry == null) {
                        tableColumnEntry = new LinkedList<String>();
                        tableColumnDownloadMap.put(tableName.toLowerCase(), tableColumnEntry);
                    }
                    tableColumnEntry.add(columnName);
                }
            } finally {
                if (dataColumnsCursor != null) {
                    dataColumnsCursor.close();
                }
            }
        }

        GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(gpDatabase.getPath(), false);
        GeoPackageFeatureLayer routeLayer = gpkg == null ? null : gpkg.getFeatureLayerWithMeaning("route");
        GeoPackageFeatureLayer routePointsLayer = gpkg == null ? null : gpkg.getFeatureLayerWithMeaning("route_points");
        // Route refresh needs both the route layer and the route points layer; otherwise route
        // collection is skipped.
        boolean hasRoutes = routeLayer != null && routePointsLayer != null;
        // One LayerInfo per table, built on first use and reused for later changes to that table.
        Map<String, LayerInfo> layerInfoMap = new HashMap<>();

        // Tables touched by the changes, used for overlay invalidation
        Set<String> tables = new HashSet<>();
        for (Change change : changes) {
            // Every change's table is recorded before any skip, so overlays are invalidated even
            // for tables whose changes were ignored.
            tables.add(change.getTableName());
            if (!layerInfoMap.containsKey(change.getTableName())) {
                layerInfoMap.put(change.getTableName(), new LayerInfo(gpDatabase, change.getTableName()));
            }
            LayerInfo layerInfo = layerInfoMap.get(change.getTableName());
            if (changeHook != null) {
                changeHook.beforeApplyChange(change, gpDatabase);
            }

            TableColumn primaryKey = null;
            TableColumn secondaryKey = null; //todo A table could have multiple primary key columns, this will need to be looked at
            TableColumn tertiaryKey = null;
            // The first column flagged as primary key wins and ends the scan; without one, an id
            // column is preferred over a uuid column. A table with columns uuid and id and no key
            // flag therefore uses id.
            for (TableColumn col : RevisionsDAO.getTableColumns(change.getTableName(), gpDatabase, tableColumnsCache)) {
                // Use the first primary key column, falling back to an "id" or "uuid" column.
                if (col.isPrimaryKey()) {
                    primaryKey = col;
                    break;
                } else if ("id".equalsIgnoreCase(col.getColumnName())) {
                    secondaryKey = col;
                } else if ("uuid".equalsIgnoreCase(col.getColumnName())) {
                    tertiaryKey = col;
                }
            }
            if (primaryKey == null) {
                primaryKey = secondaryKey != null ? secondaryKey : tertiaryKey;
            }
            // Changes to a table without a usable key are skipped, and neither hook runs for them
            // after this point.
            if (primaryKey == null) {
                LOG.warn(ChangeFileDAO.class, "Couldn't find the primary column for table " + change.getTableName());
                continue;
            }

            ChangeType changeType = change.getChangeType();
            String whereClause = null;
            // For keys mapped through gpkg_feature_uuids, the row is located by the feature_id the
            // change file assigns to the UUID, for example a UUID mapped to 7 gives key = 7;
            // otherwise the key itself holds the UUID as a quoted literal.
            if (primaryKey.hasFeatureUUID()) {
                whereClause = "WHERE " + primaryKey.getColumnName() + " = " + "(SELECT feature_id FROM changes.gpkg_feature_uuids WHERE feature_uuid = '" + escapeLiteral(change.getFeatureUUID()) + "')";
            } else {
                whereClause = "WHERE " + primaryKey.getColumnName() + " = " + "'" + escapeLiteral(change.getFeatureUUID()) + "'";
            }

            // Do an upsert (update or insert)
            if (ChangeType.UPDATE == changeType) {
                SQLiteCursor cursor = null;
                try {
                    // If the feature UUID is unknown locally but its feature id is already mapped, treat the change as an insert
                    cursor = gpDatabase.rawQuery("select 0 from gpkg_feature_uuids where feature_uuid = ?", new String[]{change.getFeatureUUID()});
                    if (!cursor.moveToNext()) {
                        cursor.close();
                        cursor = null;
                        cursor = gpDatabase.rawQuery("select 0 from gpkg_feature_uuids where table_name = ? and column_name = ? and feature_id = (select feature_id from changes.gpkg_feature_uuids f where f.feature_uuid = ?)", new String[]{change.getTableName(), primaryKey.getColumnName(), change.getFeatureUUID()});
                        if (cursor.moveToNext()) {
                            changeType = ChangeType.INSERT;
                        } else {
                            gpDatabase.execSQL("INSERT INTO gpkg_feature_uuids (feature_id, table_name, column_name, feature_uuid) SELECT f.feature_id, f.table_name, f.column_name, f.feature_uuid FROM changes.gpkg_feature_uuids f WHERE f.feature_uuid = ? and not exists (select 1 from gpkg_feature_uuids where table_name = f.table_name and column_name = f.column_name and feature_uuid = f.feature_uuid and feature_id = f.feature_id)", new Object[]{change.getFeatureUUID()});
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            switch (changeType) {
                case UPDATE:
                case INSERT:
                    boolean updateGeom = false;
                    // Computed before the copy, because afterwards the local geometry already
                    // equals the incoming one.
                    if (layerInfo.hasGeometries()) {
                        if (layerInfo.getGeometryColumn() != null) {
                            updateGeom = hasGeometryChanged(gpDatabase, layerInfo, primaryKey, change.getFeatureUUID());
                        }
                    }

                    Set<String> feildIgnoreSet = null;
                    // Each inserted or updated feature in a download table is reported as media;
                    // on updates, the lower-cased download columns are passed as the ignore set,
                    // so their local values stay as they are.
                    if (tableColumnDownloadMap != null && tableColumnDownloadMap.containsKey(change.getTableName().toLowerCase())) {
                        mediaUuids.add(change.getFeatureUUID());
                        if (changeType == ChangeType.UPDATE) { // keep the local values of the download columns on updates
                            feildIgnoreSet = new HashSet<>();
                            List<String> downloadColumns = tableColumnDownloadMap.get(change.getTableName().toLowerCase());
                            if (downloadColumns != null && !downloadColumns.isEmpty()) {
                                for (String colName : downloadColumns) {
                                    feildIgnoreSet.add(colName.toLowerCase());
                                }
                            }
                        }
                    }
                    SQLiteCursor cursor = null;
                    try {
                        // The row must exist in the change file's table; break leaves only the
                        // switch, so the after hook and route collection still run for this
                        // change.
                        cursor = gpDatabase.rawQuery("select 0 from changes." + change.getTableName() + " " + whereClause, new String[0]);
                        if (!cursor.moveToNext()) {
                            // The feature is not in the change file; ignore the change
                            break;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                    // RevisionsDAO builds the INSERT or UPDATE that copies the matching
                    // changes.<table> row into the local table, omitting any ignored columns.
                    String sql = RevisionsDAO.createCopyDataStatement(changeType, null, change.getTableName(), "changes." + change.getTableName(), whereClause, feildIgnoreSet, null, gpDatabase, tableColumnsCache, false, change.getFeatureUUID());
                    gpDatabase.execSQL(sql);
                    // A newly inserted UUID-keyed row gets its local rowid mapped to the feature
                    // UUID, unless that id is already mapped for the table and column.
                    if (changeType.equals(ChangeType.INSERT) && primaryKey.hasFeatureUUID()) {
                        long lastInsertedId = RevisionsDAO.getLastInsertedRowId(gpDatabase);
                        gpDatabase.execSQL("INSERT INTO gpkg_feature_uuids (feature_id, table_name, column_name, feature_uuid) SELECT ?,?,?,? where not exists (select 1 from gpkg_feature_uuids where feature_id = ? and table_name = ? and column_name = ?)", new Object[]{lastInsertedId, change.getTableName(), primaryKey.getColumnName(), change.getFeatureUUID(), lastInsertedId, change.getTableName(), primaryKey.getColumnName()});
                    }

                    long rowidValue = -1;
                    String featureId = null;
                    Geometry geometry = null;
                    // UUID-keyed rows find their id through the local mapping; rowidValue stays -1
                    // when no mapping exists.
                    if (primaryKey.hasFeatureUUID()) {
                        try {
                            cursor = gpDatabase.rawQuery("select feature_id from gpkg_feature_uuids where feature_uuid = ?", new String[]{change.getFeatureUUID()});
                            if (cursor.moveToNext()) {
                                featureId = cursor.getString(0);
                                rowidValue = Long.parseLong(featureId);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    } else {
                        // If this column has a primary key that is not a feature uuid, then these two
                        // values will be the same.
                        featureId = change.getFeatureUUID();
                        try {
                            // For other keys the rowid is looked up by the key value; it stays -1
                            // if the row is missing.
                            cursor = gpDatabase.rawQuery("select rowid from " + change.getTableName() + " where " + primaryKey.getColumnName() + " = ?", new String[]{change.getFeatureUUID()});
                            if (cursor.moveToNext()) {
                                rowidValue = cursor.getLong(0);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }
                    if (featureId != null) {
                        // Refresh the geometry index only when the geometry changed.
                        if (updateGeom) {
                            try {
                                // The geometry is read back from the local row just written; a
                                // null blob leaves geometry null, and an IOException is logged
                                // while the index update still runs with whatever was read.
                                cursor = gpDatabase.rawQuery("select " + layerInfo.getGeometryColumn() + " from " + layerInfo.getTableName() + " where " + primaryKey.getColumnName() + " = ?", new String[]{featureId});
                                if (cursor.moveToNext()) {
                                    byte[] geomBytes = cursor.getBlob(0);
                                    if (geomBytes != null) {
                                        GeoPackageGeometryReader reader = new GeoPackageGeometryReader(new ByteArrayInputStream(geomBytes));
                                        geometry = reader.readGeoPackageGeometry();
                                    }
                                }
                            } catch (IOException e) {
                                LOG.error(ChangeFileDAO.class, e.getMessage(), e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                            GeoPackageFeatureWriter.updateGeometriesTable(gpDatabase, layerInfo.getTableName(), layerInfo.getGeometryColumn(), primaryKey.getColumnName(), featureId, geometry, layerInfo.getSrsId(), false);
                            GeoPackageFeatureWriter.checkLayerBounds(gpDatabase, geometry, layerInfo.getIdentifier(), false);
                        }
                        // Metadata references are keyed by rowid, so they are copied only when a
                        // rowid was found.
                        if (rowidValue >= 0) {
                            copyMetadata(gpDatabase, change.getTableName(), rowidValue, whereClause, "changes", null);
                        }
                        // Styling runs whenever a feature id is known, even when rowidValue is
                        // still -1.
                        GeoPackageFeatureWriter.performDynamicFeatureStyling(gpDatabase, change.getTableName(), rowidValue, false, false);
                    }
                    break;
                case DELETE:
                    // A UUID unknown locally whose change-file id matches an existing local row
                    // has its mapping copied first, so the subquery in the DELETE resolves; if no
                    // local row exists, the change is ignored.
                    if (primaryKey.hasFeatureUUID()) {
                        SQLiteCursor uuidCursor = null;
                        try {
                            // If the feature UUID is unknown locally, copy its mapping from the change file before deleting.
                            uuidCursor = gpDatabase.rawQuery("select 0 from gpkg_feature_uuids where feature_uuid = ?", new String[]{change.getFeatureUUID()});
                            if (!uuidCursor.moveToNext()) {
                                uuidCursor.close();
                                uuidCursor = null;
                                uuidCursor = gpDatabase.rawQuery("select 0 from " + change.getTableName() + " " + whereClause, new String[0]);
                                if (uuidCursor.moveToNext()) {
                                    gpDatabase.execSQL("INSERT INTO gpkg_feature_uuids (feature_id, table_name, column_name, feature_uuid) SELECT f.feature_id, f.table_name, f.column_name, f.feature_uuid FROM changes.gpkg_feature_uuids f WHERE f.feature_uuid = ? and not exists (select 1 from gpkg_feature_uuids where table_name = f.table_name and column_name = f.column_name and feature_id = f.feature_id)", new Object[]{change.getFeatureUUID()});
                                } else {
                                    // Nothing to delete; ignore the change
                                    break;
                                }
                            }
                        } finally {
                            if (uuidCursor != null) {
                                uuidCursor.close();
                                uuidCursor = null;
                            }
                        }
                        String sqlStr = "DELETE FROM " + change.getTableName() + " WHERE " + primaryKey.getColumnName() + " = " + "(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = ?)";
                        gpDatabase.execSQL(sqlStr, new Object[]{change.getFeatureUUID()});
                    } else {
                        // Without a UUID mapping, the key column holds the UUID and is matched
                        // directly.
                        String sqlStr = "DELETE FROM " + change.getTableName() + " WHERE " + primaryKey.getColumnName() + " = ?";
                        gpDatabase.execSQL(sqlStr, new Object[]{change.getFeatureUUID()});
                    }
                    break;
            }

            if (changeHook != null) {
                changeHook.afterApplyChange(change, gpDatabase);
            }

            // Collect the routes whose points changed so their route features can be refreshed.
            if (hasRoutes && routePointsLayer.getTableName().equals(change.getTableName())) {
                String routeColumn = routePointsLayer.getDataColumns().getColumnWithMeaning("route_name");
                if (routeColumn != null) {
                    SQLiteCursor routesCursor = gpDatabase.rawQuery("SELECT " + routeColumn + " FROM " + change.getTableName() + " WHERE " + primaryKey.getColumnName() + " = " + "(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = ?)", new String[]{change.getFeatureUUID()});
                    try {
                        if (routesCursor.moveToNext()) {
                            updatedRoutes.add(routesCursor.getString(0));
                        }
                    } finally {
                        if (routesCursor != null) {
                            routesCursor.close();
                        }
                    }
                }
            }
        }

        // Clear the styles cache before the routes are refreshed
        StylePackageManager.getInstance().clearStylesCache();
        // routeLayer is non-null here, because names are only collected when both route layers
        // exist; each route's features are loaded by name and their points rebuilt.
        for (String routeName : updatedRoutes) {
            String routeNameColumn = routeLayer.getDataColumns().getColumnWithMeaning("route_name");
            List<String> objs = new ArrayList<>();
            objs.add(routeName);
            GeoPackageManager.AllFeatureInfo featuresInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(routeLayer, null, new GeoPackageManager.GeoPackageFeatureOverviewOptions().includeStyles(false).setCustomWhereClause("WHERE " + routeNameColumn + " = ?").setBindObjects(objs));
            if (featuresInfo != null) {
                for (GeoPackageManager.FeaturePointers route : featuresInfo.getFeatures()) {
                    GeoPackageFeature feature = route.getFeature();
                    if (feature instanceof GeoPackageRouteFeature) {
                        GeoPackageRouteFeature routeFeature = (GeoPackageRouteFeature) feature;
                        routeFeature.updateRoutePoints(null, true, false, true, isMapThread);
                    }
                }
            }
        }

        // Overlays are invalidated only when requested, once per table recorded in the loop.
        if (gpkg != null && invalidateOverlay) {
            for (String table : tables) {
                gpkg.invalidateOverlay(table);
            }
        }
        return mediaUuids;
    }

    /**
     * Returns false only when the local row and the change file's row both exist and SQL reports
     * their geometry columns equal (result 1). A differing result, or a missing row on either side
     * such as a brand new feature, counts as changed.
     */
    private static boolean hasGeometryChanged(SQLiteDatabase gpDatabase, LayerInfo layerInfo, TableColumn primaryKey, String featureUuid) throws SQLException {
        String changesWhere = null;
        String featureWhere = null;
        if (primaryKey.hasFeatureUUID()) {
            // The local row t1 is located through the local mapping and the change-file row t2
            // through the change file's mapping, each by the same feature UUID.
            changesWhere = "(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = '" + escapeLiteral(featureUuid) + "')";
            featureWhere = "(SELECT feature_id FROM changes.gpkg_feature_uuids WHERE feature_uuid = '" + escapeLiteral(featureUuid) + "')";
        } else {
            changesWhere = "'" + escapeLiteral(featureUuid) + "'";
            featureWhere = "'" + escapeLiteral(featureUuid) + "'";
        }
        String checkGeom = "select t1." + layerInfo.getGeometryColumn() + " = " + "t2." + layerInfo.getGeometryColumn() + " from " + layerInfo.getTableName() + " t1 " + "join changes." + layerInfo.getTableName() + " t2 " + "where t1." + primaryKey.getColumnName() + " = " + changesWhere + " and " + "t2." + primaryKey.getColumnName() + " = " + featureWhere;

        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery(checkGeom, new String[0]);
            if (cursor.moveToNext()) {
                int geomChanged = cursor.getInt(0);
                if (geomChanged == 1) {
                    return false;
                }
            } else {
                // The change should be a delete or insert which is assumed to update the geometry.
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Replaces one row's metadata with the change file's version. Existing references for the
     * rowid are collected, deleted and their gpkg_metadata rows removed. The change file's
     * metadata for the row is then read, inserted with new ids, and its references are copied with
     * the local rowid. A null database name means the unqualified main schema; a name becomes a
     * prefix with a trailing dot.
     */
    public static void copyMetadata(SQLiteDatabase gpDatabase, String tableName, long rowidValue, String changesWhereClause, String changesDatabaseName, String gpkgDatabaseName) throws SQLException {
        changesDatabaseName = changesDatabaseName == null ? "" : changesDatabaseName + ".";
        gpkgDatabaseName = gpkgDatabaseName == null ? "" : gpkgDatabaseName + ".";

        SQLiteCursor cursor = null;
        try {
            // clear existing metadata references
            cursor = gpDatabase.rawQuery("select md_file_id from " + gpkgDatabaseName + "gpkg_metadata_reference " + "where row_id_value = ? and upper(table_name) = ?", new String[]{"" + rowidValue, tableName.toUpperCase()});
            Set<Integer> mdIds = new HashSet<>();
            while (cursor.moveToNext()) {
                mdIds.add(cursor.getInt(0));
            }
            cursor.close();

            gpDatabase.execSQL("delete from " + gpkgDatabaseName + "gpkg_metadata_reference " + "where row_id_value = ? and upper(table_name) = ?", new String[]{"" + rowidValue, tableName.toUpperCase()});
            if (!mdIds.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int id : mdIds) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(id);
                }
                // The ids come from integer columns, so joining them as text builds a list such as
                // 3, 5.
                gpDatabase.execSQL("delete from " + gpkgDatabaseName + "gpkg_metadata " + "where id in (" + sb.toString() + ")");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Read metadata for the table and rowid.
        String sql = "select m.id, m.md_scope, m.md_standard_uri, m.mime_type, m.metadata from " + changesDatabaseName + "gpkg_metadata m " + "join " + changesDatabaseName + "gpkg_metadata_reference ref on (ref.md_file_id = m.id) " + "join " + changesDatabaseName + tableName + " t on (t.rowid = ref.row_id_value) " + "where upper(ref.table_name) = upper(?) " + "and t." + changesWhereClause.replaceFirst("WHERE ", "");
        List<GpkgMetadata> metadataList = new LinkedList<>();
        try {
            cursor = gpDatabase.rawQuery(sql, new String[]{tableName});
            while (cursor.moveToNext()) {
                GpkgMetadata md = new GpkgMetadata();
                md.changesId = cursor.getInt(0);
                md.mdScope = cursor.getString(1);
                md.mdStandardUri = cursor.getString(2);
                md.mimeType = cursor.getString(3);
                md.metadata = cursor.getString(4);
                metadataList.add(md);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // When the change file has no metadata for the row, the row is left without any, since its
        // old entries were already deleted.
        if (metadataList.isEmpty()) {
            return;
        }

        for (GpkgMetadata md : metadataList) {
            gpDatabase.execSQL("insert into " + gpkgDatabaseName + "gpkg_metadata " + "(md_scope, md_standard_uri, mime_type, metadata) " + "values (?, ?, ?, ?)", new Object[]{md.mdScope, md.mdStandardUri, md.mimeType, md.metadata});
            // The new local id must be read immediately after its insert, before the reference
            // insert changes the last rowid.
            md.newId = (int) RevisionsDAO.getLastInsertedRowId(gpDatabase);
            // References for the change file's metadata id are copied with the local rowid and the
            // new metadata id substituted.
            gpDatabase.execSQL("insert into " + gpkgDatabaseName + "gpkg_metadata_reference (" + "reference_scope, table_name, column_name, row_id_value, " + "timestamp, md_file_id) select reference_scope, table_name, " + "column_name, " + rowidValue + ", timestamp, " + md.newId + " " + "from " + changesDatabaseName + "gpkg_metadata_reference where md_file_id = " + md.changesId);
        }
    }

    public static boolean hasUnrevisionedChanges(SQLiteDatabase gpDatabase) throws SQLException {
        return hasUnrevisionedChanges(gpDatabase, false);
    }

    /**
     * True when any change-log row has no revision yet; isStaged makes StagedChangesHelper choose
     * which change-log table is queried.
     */
    public static boolean hasUnrevisionedChanges(SQLiteDatabase gpDatabase, boolean isStaged) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("SELECT 1 FROM " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_change_log", isStaged) + " where revision_uuid is null", new String[0]);
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void createNewRevision(SQLiteDatabase gpDatabase, UUID newRevisionUuid, UUID baseRevisionUuid) throws SQLException {
        createNewRevision(gpDatabase, newRevisionUuid, baseRevisionUuid, false);
    }

    public static void createNewRevision(SQLiteDatabase gpDatabase, UUID newRevisionUuid, UUID baseRevisionUuid, boolean isStaged) throws SQLException {
        // A null base makes the new revision a root; the revision row and its audit are written
        // before the log rows are stamped.
        gpDatabase.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_revisions", isStaged) + " (revision_uuid, parent_revision_uuid) VALUES (?,?)", new Object[]{newRevisionUuid.toString(), baseRevisionUuid == null ? null : baseRevisionUuid.toString()});
        RevisionsDAO.insertRevisionAudits(gpDatabase, newRevisionUuid);
        // Stamps every pending change-log row into the new revision, leaving none unrevisioned.
        gpDatabase.execSQL("UPDATE " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_change_log", isStaged) + " SET revision_uuid = ? WHERE revision_uuid IS NULL", new Object[]{newRevisionUuid.toString()});
    }

    /**
     * Holds one metadata row read from the change file: changesId is its id there, used to find
     * its references, and newId is the id it receives locally.
     */
    private static class GpkgMetadata {

        private int changesId;
        private int newId;
        private String mdScope;
        private String mdStandardUri;
        private String mimeType;
        private String metadata;
    }
}
