/*
 * Models a portfolio backed by one local master GeoPackage. It grants every permission and keeps
 * that GeoPackage in step with a server. The local revision is read from the GeoPackage's revision
 * data, and the remote revision comes from an HTTP GET. Local changes are uploaded by POST, and
 * the server's reply is saved as a change file and merged through syncRemoteChangesToLocalMaster,
 * which can also download the server's changes itself. setMasterGeoPackageFile must run before the
 * revision and sync methods, because they dereference masterGpkgFile. Every change file is deleted
 * once it has been used.
 */
package net.dorroria.productx.portfolios;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpPost;
import net.dorroria.ccps.http.HttpRequest;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.I18N;

/**
 * The Master Portfolio, backed by a single master GeoPackage.
 */
public class MasterPortfolio extends Portfolio {

    private static final Logger LOG = LoggerFactory.getLogger();

    public static final Integer MASTER_ID = -2; // Master portfolio id
    public static final String MASTER_GPKG_UUID = "57e2d889-b3c1-4e4b-bb9a-ba955782a66a";
    /**
     * Descriptor of the local master GeoPackage. It stays null until setMasterGeoPackageFile runs,
     * and the revision and sync methods read its download URL as a local path.
     */
    private FilePO masterGpkgFile;
    private PortfolioOverlayGroup goMobileServices;

    private Overlay devicesOverlay;
    private Overlay deviceTracksOverlay;

    public MasterPortfolio() {
        // The constructor fills the set with MODIFY, DELETE and STAGE, but both hasPermission
        // overrides return true without consulting it.
        permissions = new HashSet<>();
        permissions.add(Portfolio.Permission.MODIFY);
        permissions.add(Portfolio.Permission.DELETE);
        permissions.add(Portfolio.Permission.STAGE);
        setPortfolioType(I18N.getString("PORTFOLIO_CAPITALIZED"));
        // The portfolio starts with an empty service list.
        services = new ArrayList<>();
    }

    /**
     * The master portfolio grants every permission.
     *
     * @param permission the permission to check
     * @return always true
     */
    @ScriptCallable
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /**
     * The enum overload behaves like the String one: every permission is granted.
     */
    @Override
    public boolean hasPermission(Portfolio.Permission permission) {
        return true;
    }

    /**
     * Return the local GeoPackage files of this portfolio.
     *
     * @return List containing only the master GeoPackage file
     */
    @ScriptCallable
    @Override
    public List<FilePO> getLocalOrderedGpkgFiles() {

        // A new list is built on each call, so a caller that changes it leaves the portfolio
        // untouched. If the master file is not set yet, the list holds one null element.
        LinkedList<FilePO> gpkgFiles = new LinkedList<>();
        gpkgFiles.add(masterGpkgFile);

        return gpkgFiles;
    }

    /**
     * @return the current location of the user's device.
     */
    @ScriptCallable
    @Override
    public Geometry getGeometry() {

        // The geometry is the device user's current location, looked up on each call, not a stored
        // shape.
        return Locator.getUserLocation();
    }

    /**
     * Each call replaces the descriptor with a new FilePO. Name and title both come from the file
     * name and the directory from the parent; for example, pf/master.gpkg gives the name
     * master.gpkg and the directory pf. A bare file name has no parent, so the directory becomes
     * null.
     */
    public void setMasterGeoPackageFile(File file) {
        this.masterGpkgFile = new FilePO();
        this.masterGpkgFile.setContentType(MimeType.gpkg.getContentType());
        this.masterGpkgFile.setName(file.getName());
        this.masterGpkgFile.setTitle(file.getName());
        this.masterGpkgFile.setFileDirectory(file.getParentFile());
    }

    public FilePO getMasterGeoPackageFile() {
        return this.masterGpkgFile;
    }

    /**
     * The database is opened in try-with-resources, so it is closed on every path. Returns the
     * latest revision number as text, or null when the GeoPackage is not revisable or an
     * SQLException occurs.
     */
    public String getLocalMasterGeoPackageRevision() {
        final File localMasterGpkg = new File(masterGpkgFile.getDownloadContentUrl());
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(localMasterGpkg)) {
            if (GeoPackageManager.getInstance().isRevisable(db)) {
                // The UPGRADE_GEOPACKAGES property defaults to false; only when it is true does
                // RevisionsDAO.init run on the database before the latest revision is read.
                if(PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                    RevisionsDAO.init(db);
                }
                Revision rev = RevisionsDAO.getLatestRevision(db, false, false);
                return rev.getRevision().toString();
            }
        } catch (SQLException e) {
            LOG.error(MasterPortfolio.class, "Could not fetch master GeoPackage local revision", e);
        }

        return null;
    }

    /**
     * Returns the response body as the revision string. Any failure, including a rejected status,
     * ends as a logged error and null, because the exception thrown below is caught by the same
     * try.
     */
    public String getRemoteMasterGeoPackageRevision() {
        // Ask the server for the current revision of the master GeoPackage.
        String revisionUrl = "/wes/OfflinePortfolio/revision?type=master";

        try {
            HttpRequest request = HttpClientFactory.createHttpGet(revisionUrl);
            HttpHost host = BasicCredentials.HARDCODED_HOST;
            BasicAuthHttpClientWrapper basicAuthHttpClientWrapper =
                    HttpClientManager.getBasicAuthHttpClient(host);
            HttpResponse response =
                    basicAuthHttpClientWrapper.getHttpClient().execute(host, request);

            // A status whose decimal text starts with "2" (200 to 299), or the status 418, counts
            // as success, and the body text is the revision.
            if (response != null && Integer.toString(response.getStatusCode()).startsWith("2") ||
                    response.getStatusCode() == 418) {

                return response.getContentAsString();
            }
            // Any other status throws with the code, reason phrase and URL in the message. The
            // catch below turns it into a null result.
            throw new HttpClientException("Download failed, HTTP response code " +
                    response.getStatusCode() +
                    " - " +
                    response.getReasonPhrase() +
                    " URL: " +
                    revisionUrl, response.getStatusCode());
        } catch (Exception e) {
            LOG.error(MasterPortfolio.class, "Could not fetch master GeoPackage remote revision", e);
            return null;
        }
    }

    /**
     * Returns false when the change file is null or missing, or when the upload or merge throws.
     * It returns true otherwise, even when the server sent nothing or the merge itself returned
     * false, since that boolean result is not checked. Example: lastSyncedRevision "42" sends the
     * upload to the import URL ending in revision=42.
     */
    public boolean syncLocalChangesToRemoteMaster(File localChangeFile, String lastSyncedRevision) {

        if (localChangeFile != null && localChangeFile.exists()) {
            try {
                // Upload the local change file; the server answers with its own changes.
                String importUrl =
                        "/wes/OfflinePortfolio/import?type=master&revision=" + lastSyncedRevision;
                HttpHost host = BasicCredentials.HARDCODED_HOST;
                HttpPost postRequest = HttpClientFactory.createHttpPost(importUrl);
                postRequest.setFile(localChangeFile); // tell the request which file to include in the multi-part post entity

                // The server's reply is written next to the local change file under a fixed name.
                // The merge step deletes it afterwards.
                final File remoteChangeFile = new File(localChangeFile.getParentFile(),
                        "remote-change-file.gpkg");
                try {
                    FileDownloader.downloadFileFromPost(host, importUrl, localChangeFile,
                            remoteChangeFile, 1800000, null);

                    // Passing a non-null file makes the merge skip its own export download and
                    // apply this file directly.
                    syncRemoteChangesToLocalMaster(remoteChangeFile, lastSyncedRevision);
                } catch (EOFException e) {
                    LOG.debug(MasterPortfolio.class,
                            "Server returned an empty file (null content) for remote " + "changes.");
                }
            } catch (Exception e) {
                LOG.error(MasterPortfolio.class, "Could not upload local changes to remote master GeoPackage", e);
                return false;
            } finally {
                // The local change file is deleted whether the upload succeeded or failed. A
                // failed sync therefore needs a new change file before it can be retried.
                localChangeFile.delete();
            }

            return true;
        }

        return false;
    }

    /**
     * With a null file, the server's export for lastSyncedRevision is first downloaded into the
     * user portfolios directory. The file is then checked for existence and non-zero length and
     * applied to the local master GeoPackage. Returns true only after the apply step completes
     * without an exception.
     */
    public boolean syncRemoteChangesToLocalMaster(File remoteChangeFile, String lastSyncedRevision) {

        if (remoteChangeFile == null) {
            String changeFileUrl =
                    "/wes/OfflinePortfolio/export?type=master&revision=" + lastSyncedRevision;
            remoteChangeFile =
                    new File(PXPortfolioManager.getUserPortfoliosDirectory(), "remote-master" +
                            "-changefile.gpkg");

            try {
                FileDownloader.downloadFileFromConnectedHost(changeFileUrl, remoteChangeFile,
                        1800000);
            } catch (Exception e) {
                LOG.error(MasterPortfolio.class, "Could not fetch remote master GeoPackage " +
                        "change file", e);
                return false;
            }
        }

        // A missing file returns false before any delete is attempted.
        if (!remoteChangeFile.exists()) {
            return false;
        }

        // An empty file carries no changes, so it is removed and reported as not merged.
        if (remoteChangeFile.length() == 0L) {
            remoteChangeFile.delete();
            return false;
        }

        try {
            ChangeFileDAO.applyChangeFile(new File(masterGpkgFile.getDownloadContentUrl()),
                    remoteChangeFile, null, null, false, true, true);
        } catch (Exception e) {
            LOG.error(MasterPortfolio.class, "Could not merge remote master GeoPackage to " +
                    "local master GeoPackage", e);
            return false;
        } finally {
            // The change file is deleted after the merge attempt whether or not the merge failed,
            // so each downloaded file is applied at most once.
            remoteChangeFile.delete();
        }

        return true;
    }

    public void setGoMobileServices(PortfolioOverlayGroup goMobileServices) {
        this.goMobileServices = goMobileServices;
    }

    public PortfolioOverlayGroup getGoMobileServices() {
        return this.goMobileServices;
    }

    public void setDevicesOverlay(Overlay devicesOverlay) {
        this.devicesOverlay = devicesOverlay;
    }

    public Overlay getDevicesOverlay() {
        return devicesOverlay;
    }

    public void setDeviceTracksOverlay(Overlay deviceTracksOverlay) {
        this.deviceTracksOverlay = deviceTracksOverlay;
    }

    public Overlay getDeviceTracksOverlay() {
        return deviceTracksOverlay;
    }
}
