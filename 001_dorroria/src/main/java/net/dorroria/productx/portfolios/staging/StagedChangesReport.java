/*
 * Builds, stores and reads back JSON reports that record which staged feature changes were
 * accepted or rejected. A report is either built from the acknowledgement tables of local
 * GeoPackages and written into a portfolio directory as a .rpt file, or fetched from the server as
 * a list with one wrapper per entry. Script-callable accessors turn the wrapped JSON into titles,
 * reviewer names, times and notes. ReportDetails maps each file entry back to its GeoPackage under
 * the portfolio's files folder, and ChangeDetails gives per-table counts, with non-layer tables
 * nested under the layer they relate to. Reports sort newest first, file details sort by filename
 * and change details sort by title.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.productx.portfolios.PXPortfolioManager;
import net.dorroria.productx.portfolios.Portfolio;

public class StagedChangesReport implements Comparable<StagedChangesReport>, CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Backing JSON that every accessor reads. It has the locally built layout or the server's
     * layout, depending on which constructor ran.
     */
    private org.json.JSONObject reportObj;
    /**
     * Used by ReportDetails to find the portfolio's local GeoPackage copies. The feature-set
     * constructor does not set it, so it stays 0 there.
     */
    private long portfolioId;

    /**
     * Optional override for getTitle. While it is null, getTitle falls back to the stager's name.
     */
    private String title;

    /**
     * Wraps one server report object as it is, without checking or copying it.
     */
    public StagedChangesReport(org.json.JSONObject reportObj, long portfolioId) {
        this.reportObj = reportObj;
        this.portfolioId = portfolioId;
    }

    /**
     * Builds the report immediately from local state. This reads the current review notes and
     * opens each feature set's database.
     */
    public StagedChangesReport(
        final List<StagedChange> stagedChanges, final List<StagedChangeFeatureSet> featureSets
    ) {
        populateReportFromFeatureSets(stagedChanges, featureSets);
    }

    /**
     * Produces {"time_reviewed", "staged_change_ids", "notes", "files":[{"filename",
     * "feature_uuid", "changes":[{"tableName", <status>:[uuids]}]}]}. Arrays are created only on
     * first use, so a key is absent when it would be empty: with no staged changes there is no
     * "staged_change_ids", and a file whose query returns no rows has no "changes".
     */
    private void populateReportFromFeatureSets(
        final List<StagedChange> stagedChanges, final List<StagedChangeFeatureSet> featureSets
    ) {
        reportObj = new org.json.JSONObject();
        reportObj.put("time_reviewed", System.currentTimeMillis());
        for (StagedChange stagedChange : stagedChanges) {
            if (! reportObj.has("staged_change_ids")) {
                reportObj.put("staged_change_ids", new org.json.JSONArray());
            }
            reportObj.getJSONArray("staged_change_ids").put(stagedChange.getId());
        }
        // Notes are stored trimmed, and only when they contain something other than whitespace.
        String reviewNotes = StagedChangeFeatureManager.getReviewNotes();
        if (reviewNotes != null && ! reviewNotes.trim().isEmpty()) {
            reportObj.put("notes", reviewNotes.trim());
        }
        for (StagedChangeFeatureSet featureSet : featureSets) {

            SQLiteDatabase db = null;
            SQLiteCursor cursor = null;
            try {
                // Each feature set gets its own connection, and the finally block closes it even
                // when a step fails.
                db = GeoPackageManager.getInstance().getSQLiteDatabase(featureSet.getGeoPackage().getGeoPackageFile());
                // Runs before the query, which reads from the staged schema.
                StagedChangesHelper.setupChangeStaging(db);

                org.json.JSONObject gpkgReportObj = new org.json.JSONObject();
                gpkgReportObj.put("filename", featureSet.getGeoPackage().getGeoPackageFile().getName());
                gpkgReportObj.put("feature_uuid", featureSet.getFeatureUuid());

                Map<String, org.json.JSONObject> tableMap = new HashMap<>();
                // The query has no WHERE clause, so it returns every acknowledgement row in this
                // database joined with the table its feature belongs to.
                cursor = db.rawQuery(
                    "select a.status, a.feature_uuid, f.table_name from staged.staged_change_acknowledgement a " +
                    "join staged.gpkg_feature_uuids f " +
                    "\ton (f.feature_uuid = a.feature_uuid)", new String[]{ });
                while (cursor.moveToNext()) {
                    // valueOf throws on status text it does not recognise. That jumps to the catch
                    // block and drops this whole file entry.
                    StagedChangeFeatureManager.StagedChangeFeatureStatus status = StagedChangeFeatureManager.StagedChangeFeatureStatus.valueOf(cursor.getString(0));
                    String featureUuid = cursor.getString(1);
                    String tableName = cursor.getString(2);

                    // Groups rows by table. For example, rows (X,u1,roads), (Y,u2,roads) and
                    // (X,u3,poles) give roads {X:[u1], Y:[u2]} and poles {X:[u3]}.
                    org.json.JSONObject tableChangesObj = tableMap.get(tableName);
                    if (tableChangesObj == null) {
                        tableChangesObj = new org.json.JSONObject();
                        tableChangesObj.put("tableName", tableName);
                        tableMap.put(tableName, tableChangesObj);
                    }
                    String statusKey = status.toString();
                    if (! tableChangesObj.has(statusKey)) {
                        tableChangesObj.put(statusKey, new org.json.JSONArray());
                    }
                    tableChangesObj.getJSONArray(statusKey).put(featureUuid);
                }

                // The tables come out of a HashMap, so their order in "changes" is unspecified.
                // ChangeDetails sorting sets the display order later.
                for (org.json.JSONObject obj : tableMap.values()) {
                    if (! gpkgReportObj.has("changes")) {
                        gpkgReportObj.put("changes", new org.json.JSONArray());
                    }
                    gpkgReportObj.getJSONArray("changes").put(obj);
                }

                // The file entry is appended only after the query has been read in full. A failure
                // skips this file, but the loop goes on with the remaining feature sets.
                if (! reportObj.has("files")) {
                    reportObj.put("files", new org.json.JSONArray());
                }
                reportObj.getJSONArray("files").put(gpkgReportObj);

            } catch (Exception e) {
                // The error is logged and not rethrown, so the finished report can lack entries
                // for files that failed.
                LOG.error(StagedChangesReport.class, e.getMessage(), e);
            } finally {
                // The cursor is closed before the database it reads from.
                if (cursor != null) { cursor.close(); }
                if (db != null) { db.close(); }
            }
        }
    }

    public void writeToPortfolio(final Portfolio portfolio) {
        File pfDir = new File(portfolio.getBaseDirectory());
        // A random UUID name means each call writes a new file rather than replacing an earlier
        // report.
        File reportFile = new File(pfDir, UUID.randomUUID().toString() + ".rpt");
        FileManager.writeTextFile(reportFile, reportObj.toString());
    }

    @ScriptCallable
    public static List<StagedChangesReport> loadReportsFromServer(long portfolioId) {
        return loadReportsFromServer(portfolioId, false);
    }

    @ScriptCallable
    public static List<StagedChangesReport> loadMyReportsFromServer(long portfolioId) {
        return loadReportsFromServer(portfolioId, true);
    }

    /**
     * When mine is true, the request path gets ?mine=true. The method returns an empty list if the
     * request fails or the response has no "reports" array.
     */
    private static List<StagedChangesReport> loadReportsFromServer(long portfolioId, boolean mine) {
        List<StagedChangesReport> reports = new LinkedList<>();
        try {
            org.json.JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/pf/staging/reports/" + portfolioId + (mine ? "?mine=true" : ""));
            org.json.JSONArray reportsArray = jsonObject.optJSONArray("reports");
            if (reportsArray != null) {
                for (int i = 0; i < reportsArray.length(); i++) {
                    reports.add(new StagedChangesReport(reportsArray.getJSONObject(i), portfolioId));
                }
                // Sorting uses compareTo, so every entry needs "date_committed". If one lacks it,
                // the exception is caught below and the list is returned unsorted.
                Collections.sort(reports);
            }
        } catch (Exception e) {
            LOG.error(StagedChangesLoader.class, e.getMessage(), e);
        }
        return reports;
    }

    /**
     * An explicit title takes precedence, and without one the stager's display name is used.
     */
    @ScriptCallable
    public String getTitle() {
        if (this.title != null) {
            return this.title;
        }
        return getStagerDisplayName();
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Gives text such as "Reviewed By: <reviewer>\nReviewed <duration> ago (<date>)". Both the
     * duration and the date come from "date_committed", which is read as epoch milliseconds.
     */
    @ScriptCallable
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Reviewed By: ");
        sb.append(getReviewerDisplayName());
        sb.append("\n");
        sb.append("Reviewed ");
        sb.append(StringUtils.generateDurationString(reportObj.getLong("date_committed"), false));
        sb.append(" ago (");
        sb.append(getReviewTime());
        sb.append(")");
        return sb.toString();
    }

    /**
     * The name falls back from stager_display_name to stager and then to "Unknown". optString with
     * a null default returns null both when the key is missing and when its value is JSON null.
     */
    @ScriptCallable
    public String getStagerDisplayName() {
        String name = reportObj.optString("stager_display_name", null);
        if (name == null) {
            name = reportObj.optString("stager", null);
        }
        return name == null ? "Unknown" : name;
    }

    @ScriptCallable
    public String getReviewerDisplayName() {
        String name = reportObj.optString("reviewer_display_name", null);
        if (name == null) {
            name = reportObj.optString("reviewer", null);
        }
        return name == null ? "Unknown" : name;
    }

    @ScriptCallable
    public String getReviewTime() {
        return DateUtils.toString(new Date(reportObj.getLong("date_committed")));
    }

    /**
     * Reads the nested "report" object of the server layout. getJSONObject throws if that object
     * is missing.
     */
    @ScriptCallable
    public boolean hasNotes() {
        return reportObj.getJSONObject("report").has("notes");
    }

    @ScriptCallable
    public String getNotes() {
        return reportObj.getJSONObject("report").getString("notes");
    }

    /**
     * Returns one wrapper per entry of report.files, sorted by filename.
     */
    @ScriptCallable
    public List<ReportDetails> getReportDetails() {
        List<ReportDetails> detailsList = new LinkedList<>();
        org.json.JSONArray filesArray = reportObj.getJSONObject("report").getJSONArray("files");
        for (int i = 0; i < filesArray.length(); i++) {
            detailsList.add(new ReportDetails(filesArray.getJSONObject(i), portfolioId));
        }
        Collections.sort(detailsList);
        return detailsList;
    }

    /**
     * A row keyed by server URL, portfolio and report id marks the report as viewed. Including the
     * server URL keeps equal report ids from different servers apart.
     */
    public boolean hasSeenReport(long portfolioId) {
        long id = reportObj.getLong("id");
        return SQL.selectBoolean("select 1 from user.pf_viewed_staging_reports where server_url = ? and portfolio_id = ? and report_id = ?",
                new String[]{ PXServerCommunication.getServerUrl(), "" + portfolioId, "" + id });
    }

    /**
     * Stores the same key that hasSeenReport looks up. The insert is made without first checking
     * whether the row already exists.
     */
    public void markAsSeen(long portfolioId) {
        long id = reportObj.getLong("id");
        SQL.execute("insert into user.pf_viewed_staging_reports (server_url, portfolio_id, report_id) values (?, ?, ?)",
                new String[] { PXServerCommunication.getServerUrl(), "" + portfolioId, "" + id } );
    }

    /**
     * The comparison is negated to sort newest first. For example, comparing 200 with 100 gives 1,
     * which becomes -1, so the report committed at 200 comes first.
     */
    @Override
    public int compareTo(final StagedChangesReport r) {
        return -1 * Long.compare(
            this.reportObj.getLong("date_committed"), r.reportObj.getLong("date_committed")
        );
    }

    /**
     * Wraps one "files" entry, which names a GeoPackage and the feature uuid of the folder that
     * holds it.
     */
    public static class ReportDetails implements Comparable<ReportDetails> {
        private org.json.JSONObject detailsObj;
        private long portfolioId;

        private ReportDetails(org.json.JSONObject detailsObj, long portfolioId) {
            this.detailsObj = detailsObj;
            this.portfolioId = portfolioId;
        }

        @ScriptCallable
        public String getFilename() {
            return detailsObj.getString("filename");
        }

        /**
         * Opens <portfolio base>/files/<feature_uuid>/<filename> and works in two passes. First,
         * tables that match a layer case-insensitively take that layer's title. Second, non-layer
         * tables are attached under a changed layer they relate to. Non-layer tables that relate
         * to no changed layer are left out of the result.
         */
        @ScriptCallable
        public List<ChangeDetails> getChangeDetails() {

            String featureUuid = detailsObj.getString("feature_uuid");
            File f = new File(PXPortfolioManager.getPortfolioBaseDirectory(""+portfolioId), "files");
            f = new File(f, featureUuid);
            f = new File(f, getFilename());
            GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(f.getAbsolutePath());
            org.json.JSONArray changesArray = detailsObj.getJSONArray("changes");

            Map<String, ChangeDetails> changeDetails = new HashMap<>();
            Map<String, ChangeDetails> extras = new HashMap<>();
            // The label lets a matched table skip the extras step below.
            changeLoop:
            for (int i = 0; i < changesArray.length(); i++) {
                org.json.JSONObject changeObj = changesArray.getJSONObject(i);
                ChangeDetails details = new ChangeDetails(changeObj);
                String tablename = details.getTablename();
                for (GeoPackageLayer layer : gpkg.getLayers()) {
                    if (tablename.equalsIgnoreCase(layer.getTableName())) {
                        details.setTitle(layer.getTitle());
                        // Keys are lowercased so that the related-table lookup below can match
                        // regardless of case.
                        changeDetails.put(tablename.toLowerCase(), details);
                        continue changeLoop;
                    }
                }
                // tables that are not layers are attached to their related layer below
                extras.put(tablename.toLowerCase(), details);
            }

            if (! extras.isEmpty()) {
                // The database is opened only when there are non-layer tables to place, and
                // try-with-resources closes it. On failure the layer entries are still returned,
                // just without sub-details.
                try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(f)) {
                    for (GeoPackageLayer layer : gpkg.getLayers()) {
                        ChangeDetails layerDetails = changeDetails.get(layer.getTableName().toLowerCase());
                        if (layerDetails == null) { continue; }
                        Map<String, List<GeoPackageRelatedTable>> relatedTables = GeoPackageManager.getInstance().getRelatedTables(db, layer.getTableName());
                        if (relatedTables != null && ! relatedTables.isEmpty()) {
                            for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                                String foreignTable = e.getKey();
                                ChangeDetails c = extras.get(foreignTable.toLowerCase());
                                if (c != null) {
                                    // When several relations point to the same table, only the
                                    // first relation's name becomes the sub-detail title.
                                    String relationName = e.getValue().iterator().next().getRelationName();
                                    c.setTitle(relationName);
                                    layerDetails.addSubDetails(c);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error(StagedChangesReport.class, e.getMessage(), e);
                }
            }

            // Only layer-level entries are returned. Attached tables are reached through their
            // parent's description.
            List<ChangeDetails> changeDetailsList = new LinkedList<>(changeDetails.values());
            Collections.sort(changeDetailsList);
            return changeDetailsList;
        }

        @Override
        public int compareTo(final ReportDetails d) {
            return this.getFilename().compareTo(d.getFilename());
        }
    }

    /**
     * Wraps one per-table "changes" entry. Its title defaults to the table name until a layer or
     * relation name is set.
     */
    public static class ChangeDetails implements Comparable<ChangeDetails> {
        private org.json.JSONObject changeObj;
        private String title;
        private List<ChangeDetails> subDetails;

        private ChangeDetails(org.json.JSONObject changeObj) {
            this.changeObj = changeObj;
        }

        @ScriptCallable
        public String getTablename() {
            return changeObj.getString("tableName");
        }

        @ScriptCallable
        public String getTitle() {
            return title != null ? title : getTablename();
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        /**
         * The list is created on first use, so a table with no related tables keeps subDetails as
         * null.
         */
        public void addSubDetails(final ChangeDetails subDetails) {
            if (this.subDetails == null) {
                this.subDetails = new LinkedList<>();
            }
            this.subDetails.add(subDetails);
        }

        /**
         * For ACCEPTED [3 uuids], REJECTED [1 uuid] and a sub-detail titled Photos with 2
         * accepted, the text is "3 Features Accepted.\n1 Feature Rejected\n2 Photos Accepted.".
         * The final trim removes the trailing newline, and sub-detail lines never add a plural s.
         */
        @ScriptCallable
        public String getDescription() {
            StringBuilder sb = new StringBuilder();

            int accepted = getNumAccepted();
            if (accepted > 0) {
                sb.append(accepted);
                sb.append(" Feature");
                if (accepted > 1) {
                    sb.append("s");
                }
                sb.append(" Accepted.");
                sb.append("\n");
            }

            int rejected = getNumRejected();
            if (rejected > 0) {
                sb.append(rejected);
                sb.append(" Feature");
                if (rejected > 1) {
                    sb.append("s");
                }
                sb.append(" Rejected");
                sb.append("\n");
            }

            if (this.subDetails != null && ! this.subDetails.isEmpty()) {
                for (ChangeDetails c : this.subDetails) {
                    accepted = c.getNumAccepted();
                    if (accepted > 0) {
                        sb.append(accepted);
                        sb.append(" ");
                        sb.append(c.getTitle());
                        sb.append(" Accepted.\n");
                    }
                    rejected = c.getNumRejected();
                    if (rejected > 0) {
                        sb.append(rejected);
                        sb.append(" ");
                        sb.append(c.getTitle());
                        sb.append(" Rejected.\n");
                    }
                }
            }

            return sb.toString().trim();
        }

        /**
         * Counts the uuids under the exact key "ACCEPTED" and returns 0 when the key is absent.
         * getNumRejected does the same with "REJECTED".
         */
        public int getNumAccepted() {
            org.json.JSONArray acceptedArray = changeObj.optJSONArray("ACCEPTED");
            return acceptedArray == null ? 0 : acceptedArray.length();
        }

        public int getNumRejected() {
            org.json.JSONArray rejectedArray = changeObj.optJSONArray("REJECTED");
            return rejectedArray == null ? 0 : rejectedArray.length();
        }

        /**
         * Compares titles case-sensitively, so uppercase titles sort before lowercase ones.
         */
        @Override
        public int compareTo(final ChangeDetails d) {
            return this.getTitle().compareTo(d.getTitle());
        }
    }
}
