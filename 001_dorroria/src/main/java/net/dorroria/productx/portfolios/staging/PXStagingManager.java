/*
 * Handles staged changesets for a portfolio, for scripts to call: it fetches merged changes from
 * the server, unpacks them into the portfolio's staging directory, and keeps one changeset active
 * for review. The active changeset lives in a static field, and its database provider is handed to
 * StagedChangesHelper; clearing it reverses both. If a staging directory for the same identifier
 * already exists, importChangeset merges the new archive into it, regrooms it and combines the
 * server descriptors. Loading or clearing an active changeset refreshes the displayed map layers,
 * so the GeoPackages show the staged data.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.revisions.staging.StagedDatabaseProvider;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.ZipUtils;
import net.dorroria.productx.portfolios.Portfolio;
import net.dorroria.productx.portfolios.PortfolioGpkgDAO;
import net.dorroria.productx.portfolios.merge.PortfolioMergeException;
import net.dorroria.productx.portfolios.merge.PortfolioMerger;

public class PXStagingManager implements CCPSLoadable {
    private final static Logger LOG = LoggerFactory.getLogger();
    public final static String DESCRIPTOR_FILENAME = "descriptor.json";
    /**
     * The one changeset under review, shared by every static method; null means none is loaded.
     * Only loadChangesetForReview sets it and only clearLocalStagedChangeset resets it.
     */
    private static LocalStagedChangeset localChangeset = null;

    @ScriptCallable
    public static void setupStagingForPortfolio(Portfolio portfolio) {
        // Installs a provider built from the portfolio alone and leaves localChangeset untouched,
        // so isChangeSetLoaded still returns false afterwards.
        StagedChangesHelper.setStagedDatabaseProvider(new PXStagedDatabaseProvider(portfolio));
    }

    @ScriptCallable
    public static List<ServerStagedChangeDescriptor> loadStagedChangesFromServer(Portfolio portfolio) {
        return StagedChangesLoader.loadStagedChangesFromServer(portfolio);
    }

    @ScriptCallable
    public static List<LocalStagedChangeset> loadStagedChangesFromDevice(Portfolio portfolio) {
        return StagedChangesLoader.loadStagedChangesFromDevice(portfolio);
    }



    @ScriptCallable
    public static LocalStagedChangeset downloadChangeset(Portfolio portfolio, ServerStagedChangeDescriptor descriptor) {
        // The staged change ids are joined by commas after mergeChanges; for example, ids 4, 9 and
        // 12 give "mergeChanges=4,9,12".
        String url = PXServerCommunication.getServerUrl() + "/wes/OfflinePortfolio/staging?portfolioId=" + portfolio.getId() + "&mergeChanges=";
        boolean first = true;
        for (long l : descriptor.getStagedChangeIds()) {
            long id = l;
            if(first) {
                first = false;
            }
            else {
                url += ",";
            }
            url += id;
        }

        // The download directory is wiped before the download and again in the finally block, so a
        // MergedChanges.pfc left by an earlier attempt is never imported.
        File downloadDir = new File(EnvironmentFactory.getFilesDirectory(), "DownloadedStageFiles");
        if(downloadDir.isDirectory()) {
            FileManager.deleteRecursive(downloadDir);
        }
        downloadDir.mkdirs();

        try {
            File stageFile = FileDownloader.downloadFileFromUrl(url, downloadDir.getAbsolutePath(), "MergedChanges.pfc", true);
            // The server descriptor is passed along so that its identifier names the staging
            // directory and its changes join any already staged there; a null from the import is
            // returned directly, without the alert below.
            return importChangeset(stageFile, portfolio, descriptor);
        }
        catch (InterruptedIOException e) {
            // interrupted download: return without showing an error
            return null;
        }
        catch (Exception e) {
            LOG.error(PXStagingManager.class, e.getMessage(), e);
        }
        finally {
            // Runs on success, interruption and failure alike; the import has already unzipped the
            // archive into the staging directory, so the downloaded file is no longer needed.
            FileManager.deleteRecursive(downloadDir);
        }

        // Reached only after a caught exception other than an interrupted download.
        Display.showCustomAlert(I18N.getString("error"), I18N.getString("error_downloading_changeset"), I18N.getString("ok"));
        return null;
    }

    @ScriptCallable
    public static LocalStagedChangeset importChangeset(File stageFile, Portfolio portfolio) throws IOException {
        // Without a descriptor, the import gets a random UUID as its identifier and a local
        // descriptor titled after the file name.
        return importChangeset(stageFile, portfolio, null);
    }

    @ScriptCallable
    public static LocalStagedChangeset importChangeset(File stageFile, Portfolio portfolio, StagedChangeDescriptor descriptor) throws IOException {
        // Only a server descriptor supplies an identifier; with a null or other descriptor, or a
        // null server identifier, a new random UUID is used, so such imports get a directory of
        // their own.
        String identifier = null;
        if(descriptor instanceof ServerStagedChangeDescriptor) {
            identifier = ((ServerStagedChangeDescriptor)descriptor).getIdentifier();
        }
        if(identifier == null) {
            identifier = UUID.randomUUID().toString();
        }

        File stageDir = PXStagedDatabaseProvider.getStagingDirectory(portfolio, identifier);
        if(stageDir.isDirectory()) {
            // The staging directory already exists, so the archive is unzipped into a scratch
            // directory and merged into it rather than unzipped over it.
            File tmpDir = new File(EnvironmentFactory.getFilesDirectory(), "StageTmp");
            if(tmpDir.isDirectory()) {
                FileManager.deleteRecursive(tmpDir);
            }
            tmpDir.mkdirs();
            try {
                ZipUtils.unzip(stageFile, tmpDir);
                PortfolioMerger.mergePortfolioDirectories(tmpDir, stageDir);
            }
            catch (PortfolioMergeException e) {
                LOG.error(PXStagingManager.class, e.getMessage(), e);
                // A merge failure returns null, after the finally block has removed the scratch
                // directory.
                return null;
            }
            finally {
                FileManager.deleteRecursive(tmpDir);
            }

            // The merged directory is groomed again before its stored descriptor is read.
            StagedChangesGroomer groomer = new StagedChangesGroomer(portfolio, identifier, stageDir);
            groomer.prepareStageDirectoryForUse();

            // When both the stored and the incoming descriptors are server descriptors, the
            // incoming changes are appended to the stored one, which then replaces the argument;
            // the descriptor written below holds both sets.
            StagedChangeDescriptor origDescriptor = StagedChangeDescriptor.Factory.populateFromFile(new File(stageDir, PXStagingManager.DESCRIPTOR_FILENAME));
            if(origDescriptor instanceof ServerStagedChangeDescriptor && descriptor instanceof ServerStagedChangeDescriptor) {
                for(StagedChange stagedChange : ((ServerStagedChangeDescriptor)descriptor).getStagedChanges()) {
                    ((ServerStagedChangeDescriptor)origDescriptor).addStagedChange(stagedChange);
                }
                descriptor = origDescriptor;
            }
        }
        else {
            // The directory is new, so the archive is unpacked straight into it without grooming;
            // the descriptor's groomed flag later decides whether loadChangesetForReview grooms
            // it.
            stageDir.mkdirs();
            ZipUtils.unzip(stageFile, stageDir);
        }

        // The validity check runs only when both the staged GeoPackage and the portfolio's base
        // GeoPackage exist; if either is missing, the changeset is accepted unchecked.
        File portfolioChangesGPKG = new File(stageDir, portfolio.getGpkgFilename());
        File portfolioGPKG = new File(portfolio.getGpkgFile());

        // Verify we can apply this changeset
        if (portfolioChangesGPKG.exists()
                && portfolioGPKG.exists()
                && ! PortfolioGpkgDAO.isValidChangeFile(portfolioGPKG, portfolioChangesGPKG, true)) {
            LOG.error(PXStagingManager.class, "Unable to apply the change set specified by the file : " + portfolioChangesGPKG.getAbsolutePath());
            return null;
        }

        // A descriptor given by the caller is kept; only a missing one is replaced by a local
        // descriptor titled with the archive name, such as "changes.pfc".
        if(descriptor == null) {
            descriptor = new LocalStagedChangeDescriptor(stageDir);
            ((LocalStagedChangeDescriptor)descriptor).setTitle(stageFile.getName());
        }
        File descriptorFile = new File(stageDir, DESCRIPTOR_FILENAME);
        // Overwrites descriptor.json in the staging directory, so a merged set of server changes
        // is kept on disk.
        FileManager.writeTextFile(descriptorFile, descriptor.asJSON().toString());

        return new LocalStagedChangeset(portfolio, identifier, descriptor);
    }

    @ScriptCallable
    public static boolean isChangeSetLoaded() {
        return localChangeset != null;
    }

    @ScriptCallable
    public static boolean isNonLocalChangeSetLoaded() {
        // True only when a changeset is loaded and its provider reports that it is not local.
        return localChangeset != null && !localChangeset.getStagedDbProvider().isLocal();
    }

    static LocalStagedChangeset getLocalStagedChangeset() {
        return localChangeset;
    }

    @ScriptCallable
    public static void loadChangesetForReview(LocalStagedChangeset changeset) {
        // Grooming is done once: the groomed flag is then saved into descriptor.json, so later
        // loads of the same changeset skip this block.
        if(!changeset.getDescriptor().isGroomed()) {
            StagedChangesGroomer groomer = new StagedChangesGroomer(changeset.getStagedDbProvider().getPortfolio(), changeset.getStagedDbProvider().getIdentifier(), changeset.getStagedDbProvider().getStagingDirectory());
            groomer.prepareStageDirectoryForUse();

            changeset.getDescriptor().setGroomed(true);
            File descriptorFile = new File(PXStagedDatabaseProvider.getStagingDirectory(changeset.getStagedDbProvider().getPortfolio(), changeset.getStagedDbProvider().getIdentifier()), DESCRIPTOR_FILENAME);
            FileManager.writeTextFile(descriptorFile, changeset.getDescriptor().asJSON().toString());
        }

        // Records the changeset, installs its provider, then refreshes, so the map layers read the
        // staged databases.
        localChangeset = changeset;
        StagedChangesHelper.setStagedDatabaseProvider(changeset.getStagedDbProvider());
        int pfId = changeset.getStagedDbProvider().getPortfolio().getId();
        refreshMapLayers(pfId);
    }

    @ScriptCallable
    public static StagedDatabaseProvider.HasBaseDatabaseFilesResponse hasBaseDatabaseFiles(LocalStagedChangeset changeset) {
        return changeset.getStagedDbProvider().hasBaseDatabaseFiles();
    }

    @ScriptCallable
    public static void sortDescriptorsByTitle(List<ServerStagedChangeDescriptor> descriptors) {
        StagedChangesLoader.sortDescriptorsByTitle(descriptors);
    }

    @ScriptCallable
    public static void sortDescriptorsByDate(List<ServerStagedChangeDescriptor> descriptors) {
        StagedChangesLoader.sortDescriptorsByDate(descriptors);
    }

    @ScriptCallable
    public static void sortChangesetsByTitle(List<LocalStagedChangeset> changesets) {
        StagedChangesLoader.sortChangesetsByTitle(changesets);
    }

    @ScriptCallable
    public static void sortChangesetsByDate(List<LocalStagedChangeset> changesets) {
        StagedChangesLoader.sortChangesetsByDate(changesets);
    }

    @ScriptCallable
    public static void clearLocalStagedChangeset() {
        // The portfolio id is captured before the field is cleared; with nothing loaded it is -1,
        // and only the provider is reset, with no refresh.
        int pfId = localChangeset == null ? -1 : localChangeset.getStagedDbProvider().getPortfolio().getId();
        localChangeset = null;
        StagedChangesHelper.setStagedDatabaseProvider(null);
        if(pfId > 0) {
            refreshMapLayers(pfId);
        }
    }

    /**
     * Refreshes for the loaded changeset's portfolio; does nothing when none is loaded.
     */
    public static void refreshMapLayers() {
        if(localChangeset == null) {
            return;
        }
        long pfId = localChangeset.getStagedDbProvider().getPortfolio().getId();
        refreshMapLayers(pfId);
    }

    @ScriptCallable
    public static void refreshMapLayers(long portfolioId) {
        // The column cache is cleared even when no map is shown; the per-GeoPackage updates and
        // the overlay refresh run only when a map panel is displayed.
        GeoPackageManager.clearHasTableColumnCache();
        if(MapPanel.getDisplayedMapPanel() != null) {
            for(GeoPackage gpkg : GeoPackageManager.getInstance().getAvailableGeoPackages()) {
                GeoPackageManager.getInstance().updateGeoPackageGroup(gpkg);
                GeoPackageManager.getInstance().updateGeoPackageGroupServiceLayers(gpkg, portfolioId + "");
                gpkg.clearCachedFeatures();
            }
            MapPanel.getDisplayedMapPanel().refreshOverlays();
        }
    }

    @ScriptCallable
    public static void deleteLocalStagedChangeset(LocalStagedChangeset changeset) {
        // Removes the changeset's staging directory only; localChangeset and the installed
        // provider are not changed here, even when this changeset is the loaded one.
        File dir = changeset.getStagedDbProvider().getStagingDirectory();
        FileManager.deleteRecursive(dir);
    }
}
