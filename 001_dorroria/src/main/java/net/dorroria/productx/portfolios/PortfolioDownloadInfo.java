/*
 * Works out how many bytes a portfolio download takes and which of its files still have to be
 * fetched. The constructor fills a list of per-file size entries from the server's download-info
 * JSON. When the portfolio's GeoPackage already exists on disk, it then zeroes the base size and
 * replaces each present file's sizes with what its GeoPackage still lacks. Script callers then set
 * the include flags and the UUID filters, and getDownloadSize, getRemainingFiles and
 * shouldDownloadFile read the list together with those settings. Sizes are fixed at construction;
 * later changes on disk are seen only by getRemainingFiles.
 */
package net.dorroria.productx.portfolios;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfolioDownloadInfo implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    private Portfolio portfolio;
    /**
     * Bytes of the portfolio apart from its files, as reported by the server; zero after a local
     * populate.
     */
    private long baseSize = 0;
    /**
     * Marker media bytes from the server, counted by getDownloadSize only while includeMarkerMedia
     * is true.
     */
    private long markerMediaSize = 0;
    private boolean includeMarkerMedia = false;
    private boolean includeGeoPackageMedia = false;
    private boolean includePortfolioMedia = true;

    private boolean autoRefreshOverlays = false;

    private List<FileInfo> fileInfoList = new LinkedList<FileInfo>();
    /**
     * Null means no filter, so shouldDownloadFile accepts every listed file; otherwise only listed
     * files whose key is in the set pass.
     */
    private Set<String> fileUuids = null;
    /**
     * Only stored and returned by this class.
     */
    private Set<String> mediaUuids = null;

    @ScriptCallable
    public static PortfolioDownloadInfo generateDownloadInfo(Portfolio portfolio) {
        return new PortfolioDownloadInfo(portfolio);
    }

    private PortfolioDownloadInfo(Portfolio portfolio) {
        setPortfolio(portfolio);
        // An existing GeoPackage file means part of the portfolio is already on disk, so sizes are
        // recomputed against local files.
        if (new File(portfolio.getGpkgFile()).exists()) {
            populateLocally();
        } else {
            populateFromServer();
        }
    }

    private void populateFromServer() {
        try {
            // Expects baseSize, markerMediaSize and a files array; missing sizes default to zero
            // and a missing array leaves the list empty.
            JSONObject obj = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/pf/" + portfolio.getId() + "/downloadInfo");
            baseSize = obj.optLong("baseSize", 0);
            markerMediaSize = obj.optLong("markerMediaSize", 0);
            JSONArray files = obj.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    FileInfo fileInfo = new FileInfo();
                    JSONObject fileObj = files.getJSONObject(i);
                    // getString throws when filename, featureUuid or fileType is absent, which
                    // ends the loop; entries added before that stay in the list.
                    fileInfo.name = fileObj.getString("filename");
                    fileInfo.featureUuid = fileObj.getString("featureUuid");
                    fileInfo.fileType = fileObj.getString("fileType");
                    fileInfo.size = fileObj.optLong("size", 0);
                    fileInfo.mediaSize = fileObj.optLong("mediaSize", 0);
                    fileInfoList.add(fileInfo);
                }
            }
        } catch (Exception e) {
            // Network or JSON failures are only logged, leaving the sizes at zero and the list
            // empty or partial.
            LOG.error(PortfolioDownloadInfo.class, e.getMessage(), e);
        }
    }

    private void populateLocally() {
        // Starts from the server's list and sizes, then overrides them from what is on disk.
        populateFromServer();
        // The base part counts as already downloaded, while markerMediaSize keeps the server
        // value.
        baseSize = 0;
        File baseFilesDir = new File(portfolio.getBaseDirectory(), "files");
        List<FileInfo> revisionFiles = new LinkedList<FileInfo>();
        for (FileInfo fileInfo : fileInfoList) {
            File fileDir = new File(baseFilesDir, fileInfo.featureUuid);
            File file = new File(fileDir, fileInfo.name);
            // Entries are kept when their path matches a portfolio file, even if that file is not
            // on disk, so missing files keep their server sizes.
            if (hasPortfolioFile(file)) {
                revisionFiles.add(fileInfo);
            }
            if (!file.exists()) {
                continue;
            }
            // Example: server size 500 and mediaSize 200, with the GeoPackage still lacking 80
            // bytes of media: size and mediaSize both become 80, so the file adds 80 only when
            // GeoPackage media is included and 0 otherwise. A file without media becomes size 0.
            if (fileInfo.mediaSize > 0) {
                long remainingSize = getRemainingMediaSize(file);
                // A result of -1 leaves the server sizes for this entry in place.
                if (remainingSize < 0) {
                    // error. message already displayed
                    continue;
                } else {
                    fileInfo.mediaSize = remainingSize;
                    fileInfo.size = remainingSize;
                }
            } else {
                fileInfo.size = 0;
            }
        }
        // Entries that match no portfolio file are dropped here.
        fileInfoList = revisionFiles;
    }

    private boolean hasPortfolioFile(File file) {
        for (FilePO pfFile : portfolio.getFiles()) {
            // File.equals compares abstract paths, so the same file reached through a different
            // path string does not match.
            File pfFileLocation = new File(pfFile.getFileDirectory(), pfFile.getName());
            if (pfFileLocation.equals(file)) {
                return true;
            }
        }
        return false;
    }

    // Quotes an SQL identifier so names read from the GeoPackage cannot alter the query
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the bytes of downloadable media not yet present in a GeoPackage. The result is 0
     * when the data-columns extension is not registered, and otherwise the sum of the size columns
     * over rows whose download column is null. It returns -1 after an SQL error has been shown to
     * the user. The method opens and closes its own database handle.
     */
    public long getRemainingMediaSize(File gpkgFile) {
        SQLiteCursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkgFile);
            cursor = db.rawQuery("SELECT 1 FROM gpkg_extensions WHERE extension_name = 'dorroria_gpkg_data_columns_ext'",
                    new String[0]);
            if (!cursor.moveToNext()) {
                return 0;
            }
            cursor.close();
            long mediaSize = 0;
            Set<String> tables = new HashSet<String>();
            cursor = db.rawQuery("SELECT distinct(table_name) FROM gpkg_data_columns WHERE meaning = 'download'",
                    new String[0]);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            cursor.close();
            for (String table : tables) {
                GeoPackageDataColumns dataColumns = new GeoPackageDataColumns(db, table);
                String downloadCol = dataColumns.getColumnWithMeaning("download");
                String sizeCol = dataColumns.getColumnWithMeaning("size");
                // Tables lacking either a download or a size column add nothing.
                if (downloadCol != null && sizeCol != null) {
                    String sql = "select sum(" + quoteIdentifier(sizeCol) + ") from " + quoteIdentifier(table)
                            + " where " + quoteIdentifier(downloadCol) + " is null";
                    cursor = db.rawQuery(sql, new String[0]);
                    if (cursor.moveToNext()) {
                        mediaSize += cursor.getLong(0);
                    }
                    cursor.close();
                }
            }
            return mediaSize;
        } catch (SQLException e) {
            LOG.errorShowAlert(PortfolioDownloadInfo.class, e.getMessage(), e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    @ScriptCallable
    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    @ScriptCallable
    public long getDownloadSize() {
        // Example: base 100, marker media 50 included, and one file of size 80 with mediaSize 30
        // give 230 with GeoPackage media and 200 without.
        long size = baseSize;
        if (includeMarkerMedia) {
            size += markerMediaSize;
        }
        for (FileInfo fileInfo : fileInfoList) {
            if (includeGeoPackageMedia) {
                size += fileInfo.size;
            } else {
                size += (fileInfo.size - fileInfo.mediaSize);
            }
        }
        return size;
    }

    public long getBaseDownloadSize() {
        // Ignores all include flags, counting the base and each file without its GeoPackage media.
        long size = baseSize;
        for (FileInfo fileInfo : fileInfoList) {
            size += (fileInfo.size - fileInfo.mediaSize);
        }
        return size;
    }

    @ScriptCallable
    public boolean hasMarkerMedia() {
        if (markerMediaSize > 0) {
            return true;
        }
        return false;
    }

    @ScriptCallable
    public boolean hasGeoPackageMedia() {
        for (FileInfo fileInfo : fileInfoList) {
            if (fileInfo.mediaSize > 0) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    public boolean isIncludeMarkerMedia() {
        return includeMarkerMedia;
    }

    @ScriptCallable
    public void setIncludeMarkerMedia(boolean includeMarkerMedia) {
        this.includeMarkerMedia = includeMarkerMedia;
    }

    @ScriptCallable
    public boolean isIncludeGeoPackageMedia() {
        return includeGeoPackageMedia;
    }

    @ScriptCallable
    public void setIncludeGeoPackageMedia(boolean includeGeoPackageMedia) {
        this.includeGeoPackageMedia = includeGeoPackageMedia;
    }

    @ScriptCallable
    public int getTotalFiles() {
        return fileInfoList.size();
    }

    @ScriptCallable
    public boolean hasRemainingFiles() {
        return getRemainingFiles() != 0;
    }

    @ScriptCallable
    public int getRemainingFiles() {
        int remaining = 0;
        // Counts entries whose file is missing from files/<featureUuid>/<name> under the base
        // directory, checking the disk on each call.
        File baseFilesDir = new File(portfolio.getBaseDirectory(), "files");
        for (FileInfo fileInfo : fileInfoList) {
            File fileDir = new File(baseFilesDir, fileInfo.featureUuid);
            File file = new File(fileDir, fileInfo.name);
            if (!file.exists()) {
                remaining++;
            }
        }
        return remaining;
    }

    @ScriptCallable
    public boolean isIncludePortfolioMedia() {
        return includePortfolioMedia;
    }

    @ScriptCallable
    public void setIncludePortfolioMedia(boolean includePortfolioMedia) {
        this.includePortfolioMedia = includePortfolioMedia;
    }

    public boolean isAutoRefreshOverlays() {
        return autoRefreshOverlays;
    }

    @ScriptCallable
    public void setAutoRefreshOverlays(boolean autoRefreshOverlays) {
        this.autoRefreshOverlays = autoRefreshOverlays;
    }

    public boolean shouldDownloadFile(FilePO file) {
        // True only when the file's key matches a listed entry's featureUuid and passes the
        // fileUuids filter.
        for (FileInfo fileInfo : fileInfoList) {
            if (fileInfo.featureUuid.equals(file.getKey())) {
                if (fileUuids == null || fileUuids.contains(file.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<String> getFileUuids() {
        return fileUuids;
    }

    @ScriptCallable
    public void setFileUuids(Set<String> fileUuids) {
        this.fileUuids = fileUuids;
    }

    public Set<String> getMediaUuids() {
        return mediaUuids;
    }

    @ScriptCallable
    public void setMediaUuids(Set<String> mediaUuids) {
        this.mediaUuids = mediaUuids;
    }

    /**
     * Sizes for one listed file; mediaSize is the part of size that is GeoPackage media, so size
     * minus mediaSize is the part that is always counted.
     */
    private class FileInfo {
        String name;
        String featureUuid;
        String fileType;
        long size = 0;
        long mediaSize = 0;
    }
}
