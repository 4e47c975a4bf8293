/*
 * Moves a guest account's offline portfolios and its guest SQLite database into the logged-in
 * user's data, with mergeData as the entry point. If the user has no portfolio directory,
 * everything is copied, the guest's cached_portfolios and gpkg_server_revisions rows go into the
 * database attached as "user", and the guest files and database are deleted. Otherwise, guest
 * folders whose names the user lacks are copied along with their rows, and name clashes are merged
 * by exporting a change file from the guest geopackage and applying it. The clash merge briefly
 * points the LoggedInUsername global and the "user" attachment at the guest, then back.
 */
package net.dorroria.productx.portfolios.merge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.ChangeResponse;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.portfolios.PXPortfolioManager;
import net.dorroria.productx.portfolios.Portfolio;
import net.dorroria.productx.portfolios.PortfolioGpkgDAO;
import net.dorroria.productx.portfolios.staging.PXStagingManager;

import org.apache.commons.io.FileUtils;

public class GuestDataMerger implements CCPSLoadable {
    
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Log message shared by the IOException handlers in mergeNonExistentPortfolios and
     * copyGuestUserContents.
     */
    public static final String mergeError = "Could not merge all Guest Portfolio Files";

    /**
     * Fixed English prompt handed to scripts by getMergeString; unlike the alerts below, it does
     * not go through I18N.
     */
    public static final String mergeString = "This device contains offline data.  Would you like to merge this data into your account?";

    @ScriptCallable
    public static String getMergeString(File guestPortfoliosDir,
            File userPortfoliosDir) {
        return mergeString;
    }

    /**
     * On the clash path this reads the current LoggedInUsername global and the database attached
     * as "user" before swapping them, so both must already refer to the logged-in user when it is
     * called.
     */
    @ScriptCallable
    public static boolean mergeData(File guestPortfoliosDir,
            File userPortfoliosDir, String guestDBFileName,
            String guestUsername) {

        boolean deleteGuestWhenFinished = true;

        // With no guest directory, nothing is copied, merged or deleted; only the disconnect below
        // runs before returning.
        if (guestPortfoliosDir.exists()) {

            // If we have no portfolios in the current user directory, simply
            // copy all contents
            if (!userPortfoliosDir.exists()) {
                // Fresh-user case: a full copy, after which copyGuestUserContents also deletes the
                // guest directory and migrates, then deletes, the guest database.
                copyGuestUserContents(guestPortfoliosDir, userPortfoliosDir,
                        guestDBFileName, guestUsername);
            } else {
                // Copies guest folders the user lacks and returns the absolute paths of those
                // whose names already exist; for example, guest folders 7 and 9 against user
                // folder 9 copy 7 and return only the guest path ending in 9. The guest database
                // removed afterwards is not migrated as a whole in this branch, because
                // updateUserDatabase already copied rows for the copied folders.
                Set<String> portfoliosToMerge = mergeNonExistentPortfolios(guestPortfoliosDir, userPortfoliosDir, guestDBFileName);
                
                //Merge the change-files for these portfolios into the user database.
                if(portfoliosToMerge != null && !portfoliosToMerge.isEmpty()) {
                    //Apply GPKG change files.
                    mergePortfolios(guestPortfoliosDir, userPortfoliosDir, guestDBFileName, guestUsername, portfoliosToMerge);
                }

                // Now delete the guest portfolio files
                removeGuestPortfolioDirectory(guestPortfoliosDir, guestUsername);

                // Now delete the guest database
                removeGuestDatabase(guestDBFileName); 
            }

        }

        // Runs on every path, after any copying and deletion, so it also follows the disconnect
        // done in removeGuestPortfolioDirectory.
        GeoPackageManager.getInstance().disconnect();

        return deleteGuestWhenFinished;
    }
    
    /**
     * Merges each clashing guest portfolio path into the user's copy of the same portfolio id, one
     * at a time; failures are logged and the loop moves on to the next path.
     */
    private static void mergePortfolios(final File guestPortfoliosDir, final File userPortfoliosDir, String guestDBFileName, String guestUsername, Set<String> portfoliosToMerge) {
        // Captured once before the loop because each iteration overwrites this global with the
        // guest name.
        String loggedInUser = Global.get("LoggedInUsername").toString();
        // Kept so the finally block can re-attach this database's path under "user" after every
        // guest swap.
        Database userDatabase = DataModel.getInstance().getSecondaryDatabase("user");
        
        for(String portfolioToMerge : portfoliosToMerge) {
            //Portfolio ID.
            String portfolioId = getPortfolioId(portfolioToMerge);
            
            //Invalid portfolio ID.
            if(portfolioId == null) {
                LOG.error(GuestDataMerger.class,
                        "The directory " + portfolioToMerge + " does not contain a valid portfolio geopackage.");
                // A folder name that does not parse as an int skips this portfolio with only a log
                // entry and no alert, and it also skips the unstaging at the end of the loop body.
                continue;
            }
            
            //Find the geopackage file.
            File gpkgFile = new File(portfolioToMerge, PXPortfolioManager.getPortfolioGpkgFilename(portfolioId));
            
            // The geopackage is looked up inside the guest folder under the filename
            // PXPortfolioManager derives from the id; a missing file, or a directory with that
            // name, takes the alert branch below.
            if(gpkgFile.exists() && gpkgFile.isFile()) {
                try {
                    //Attach the guest database.
                    DataModel.getInstance().detachDatabase("user");
                    // The guest username is set and the guest database attached as "user" before
                    // the portfolio is loaded, so loading, staging setup and change-file export
                    // all run while both point at the guest.
                    Global.put("LoggedInUsername", guestUsername);
                    DataModel.getInstance().attachDatabase("user", guestDBFileName, "");
                    
                    Portfolio portfolio = new Portfolio();
                    portfolio.populateFromGPKG(gpkgFile, true, false);
                    
                    if(portfolio.supportsStaging()) {
                        // Staging is set up only for portfolios that report support for it; others
                        // go straight to the export check.
                        PXStagingManager.setupStagingForPortfolio(portfolio);
                    }
                    
                    // Apply the change-file.
                    try {
                        // If no change file can be exported, nothing is applied and no alert is
                        // shown; the finally block still restores the attachment.
                        if(PortfolioGpkgDAO.canExportChangeFile(portfolio)) {
                            File changeFile = PortfolioGpkgDAO.createPortfolioChangefile(portfolio);
                            
                            //Unstage all changes prior to applying the change-file.
                            StagedChangesHelper.unstageAllDatabases();
                            
                            //Restore username to apply data to user database.
                            Global.put("LoggedInUsername", loggedInUser);
                            
                            if(changeFile != null) {
                                try {
                                    // Applied under the portfolio's id after the username was set
                                    // back to the logged-in user; the "user" alias is re-pointed
                                    // only later, in the finally block.
                                    ChangeResponse response = PXPortfolioManager.applyPortfolioGpkgChangefile(changeFile, portfolio.getId(), null);
                                    // A null response counts as a failure, as does a response
                                    // whose status reports failure.
                                    boolean appliedChanges = response != null && !response.getStatus().isFailed();
                                    
                                    //The change failed to apply.
                                    if(!appliedChanges) {
                                        LOG.error(GuestDataMerger.class,
                                                "There was an error applying guest change-file to user database.");
                                        Display.showCustomAlert(
                                                I18N.getString("merge_guest_data_error"),
                                                I18N.getString("merge_guest_data_error_desc"),
                                                I18N.getString("ok"));
                                    }
                                    
                                    //Remove the change-file.
                                    FileManager.deleteFile(changeFile);
                                } catch (Exception e) {
                                    // Any exception from applying is logged and alerted in the
                                    // same way as a failed status.
                                    LOG.error(GuestDataMerger.class,
                                            "There was an error applying guest change-file to user database.", e);
                                    Display.showCustomAlert(
                                            I18N.getString("merge_guest_data_error"),
                                            I18N.getString("merge_guest_data_error_desc"), I18N.getString("ok"));
                                }
                            } else {
                                // Export was allowed but produced no file; this is reported with
                                // the same alert as a failed apply.
                                LOG.error(GuestDataMerger.class,
                                        "Unable to produce guest change-file for the portfolio : " + portfolioToMerge);
                                Display.showCustomAlert(
                                        I18N.getString("merge_guest_data_error"),
                                        I18N.getString("merge_guest_data_error_desc"), I18N.getString("ok"));
                                
                            }
                        }
                    } catch(SQLException e) {
                        // SQL errors from the export check or the export itself are only logged,
                        // with no alert.
                        LOG.error(GuestDataMerger.class, e.getMessage(), e);
                    }
                    
                    
                } finally {
                    //Detach the guest database and re-attach the user database.
                    DataModel.getInstance().detachDatabase("user");
                    // Runs on every exit from the try, exceptions included, so the "user" alias
                    // ends each iteration on the user's database path saved before the loop.
                    DataModel.getInstance().attachDatabase("user", userDatabase.getPath(), "");
                }
            } else {
                LOG.error(GuestDataMerger.class,
                        "Unable to find the portfolio : " + portfolioToMerge);
                // A missing geopackage uses a different description key from the apply failures
                // above.
                Display.showCustomAlert(
                        I18N.getString("merge_guest_data_error"),
                        I18N.getString("merge_guest_associated_data_error"), I18N.getString("ok"));
            }
            
            // Clears staged changes after every portfolio that passed the id check, including
            // those with no geopackage or a failed apply, before the next guest swap.
            StagedChangesHelper.unstageAllDatabases();
        }
        
    }
    
    /**
     * Deletes the guest database file found by name prefix; nothing is migrated here, and a
     * missing file is ignored.
     */
    private static void removeGuestDatabase(String guestDBFileName) {
        //Find the guest database file.
        File guestDbFile = getGuestDatabase(guestDBFileName);
        
        if(guestDbFile != null) {
            //Remove the guest database.
            FileManager.deleteFile(guestDbFile);
        }
        
    }
    
    
    /**
     * Copies all guest portfolios that the user does not already have and
     * returns the paths of those that need merging.
     */
    private static Set<String> mergeNonExistentPortfolios(File guestPortfoliosDir, File userPortfoliosDir, String guestDBFileName) {
        //The portfolios with conflicts.
        Set<String> portfoliosToMerge = new HashSet<String>();
        
        //Copy over the individual contents that don't already exist.
        for (File portfolioFolder : guestPortfoliosDir.listFiles()) {
            // Errors are caught per entry, so one failed copy is logged and the remaining guest
            // entries are still processed.
            try {
                boolean hasUserPortfolio = false;
                // A clash is decided by exact, case-sensitive name equality against every entry in
                // the user directory, files and folders alike.
                for (File u : userPortfoliosDir.listFiles()) {
                    if (portfolioFolder.getName().equals(u.getName())) {
                        hasUserPortfolio = true;
                        break;
                    }
                }

                if (!hasUserPortfolio) {
                    // Plain files are copied as they are; only directories get their database rows
                    // migrated.
                    if (portfolioFolder.isDirectory()) {
                        FileUtils.copyDirectoryToDirectory(portfolioFolder,
                                userPortfoliosDir);
                        // Runs only after a successful copy; if copyDirectoryToDirectory throws,
                        // this folder's rows are not migrated.
                        updateUserDatabase(guestPortfoliosDir, userPortfoliosDir, guestDBFileName, portfolioFolder);
                    } else {
                        FileUtils.copyFileToDirectory(portfolioFolder,
                                userPortfoliosDir);
                    }
                } else {
                    // Absolute guest path, whose last component mergePortfolios later parses as
                    // the portfolio id.
                    portfoliosToMerge.add(portfolioFolder.getAbsolutePath());
                }
            } catch (IOException e) {
                // A failed entry is not added to the clash set either, so it gets no change-file
                // merge.
                LOG.error(GuestDataMerger.class, mergeError, e);

            }
        }
        
        return portfoliosToMerge;
    }
    
    /**
     * Copies one portfolio's rows from the guest database into the attached "user" database: its
     * cached_portfolios entry for the current server URL if the user lacks one, then its
     * gpkg_server_revisions rows. Returns early when no guest database is found or the folder name
     * is not numeric.
     */
    private static void updateUserDatabase(File guestPortfoliosDir, File userPortfoliosDir, String guestDBFileName, File portfolioFolder) {
        //Find the guest database.
        File guestDbFile = getGuestDatabase(guestDBFileName);
        
        if(guestDbFile == null) {
            return;
        }
        
        String portfolioId = getPortfolioId(portfolioFolder.getAbsolutePath());
        if(portfolioId == null) {
            return;
        }
        
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        
        try {
            // Opened as its own connection, while the user.-prefixed statements below run through
            // SQL against the attached "user" database.
            db = SQLiteDatabaseFactory.openOrCreateDatabase(guestDbFile.getAbsolutePath(), false);
            // Filtered by the current server URL and this folder's id, so only rows for this one
            // portfolio are read.
            cursor = db.rawQuery("select server_url, id, revision_uuid from cached_portfolios where server_url = ? and id = ?", new String[]{PXServerCommunication.getServerUrl(), portfolioId});
            
           //Copy portfolios that don't exist in the user database.
            Set<Long> portfolioIds = new HashSet<Long>();
            while(cursor.moveToNext()) {
                String serverUrl = cursor.getString(0);
                long id = cursor.getLong(1);
                String rev = cursor.getString(2);
                
                // A portfolio the user already caches for the same server and id is skipped, and
                // so are its revision rows, since only ids added to portfolioIds get them copied.
                if(!SQL.selectBoolean("select 1 from user.cached_portfolios where server_url = ? and id = ?", new Object[]{serverUrl, id})) {
                    File gpkgFile = PXPortfolioManager.getPortfolioGpkgFile(id+"");
                    Portfolio p = PortfolioGpkgDAO.loadMinimalPortfolio(gpkgFile);
                    // The guest row's revision string is parsed as a UUID and set on the portfolio
                    // before it is cached.
                    p.setRevision(UUID.fromString(rev));
                    PXPortfolioManager.cachePortfolio(p);
                    portfolioIds.add(id);
                }
            }
            
            cursor.close();
            // Nulled after closing so the finally block does not close this cursor a second time.
            cursor = null;
            
            if(!portfolioIds.isEmpty()) {
                //Copy over all new gpkg_server_revisions.
                for(long pfId : portfolioIds) {
                    cursor = db.rawQuery("select feature_uuid, revision_uuid, staged_revision_uuid from gpkg_server_revisions where server_url = ? and portfolio_id = ?", new String[]{PXServerCommunication.getServerUrl(), pfId+""});
                    
                    while(cursor.moveToNext()) {
                        String featureUuid = cursor.getString(0);
                        String revUuid = cursor.getString(1);
                        String stagedUuid = cursor.getString(2);
                        
                        // Each guest revision row is inserted into user.gpkg_server_revisions
                        // under the current server URL; no existence check is made before the
                        // insert.
                        SQL.execute("insert into user.gpkg_server_revisions (server_url, portfolio_id, feature_uuid, revision_uuid, staged_revision_uuid) values (?, ?, ?, ?, ?)", new Object[]{PXServerCommunication.getServerUrl(), pfId+"", featureUuid, revUuid, stagedUuid});
                    }
                    
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (SQLException e) {
            // Only SQLException is handled here; the finally block closes the cursor and database
            // on any exit.
            LOG.error(GuestDataMerger.class, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }
    
    /**
     * Takes the last path component as the id and accepts it only if Integer.parseInt does; for
     * example, ".../portfolios/123" gives "123", while "tmp" or "3000000000" (beyond int range)
     * give null after a log entry.
     */
    private static String getPortfolioId(String portfolioFolder) {
        File portfolioDir = new File(portfolioFolder);
        if(portfolioDir != null) {
            String id = portfolioDir.getName();
            try {
                Integer.parseInt(id);
                return id;
            } catch (Exception e) {
                LOG.error(GuestDataMerger.class, "Invalid Portfolio ID : " + id);
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first entry whose name starts with guestDBFileName in the directory
     * SQLiteDatabaseFactory.getDatabasePath returns here, or null; because listFiles has no
     * defined order, several files sharing the prefix, such as the name plus a journal suffix, may
     * yield any one of them.
     */
    private static File getGuestDatabase(String guestDBFileName) {
        File dbDirectory = SQLiteDatabaseFactory.getDatabasePath("");
        for(File f : dbDirectory.listFiles()) {
            if(f.getName().startsWith(guestDBFileName)) {
                return f;
            }
        }
        
        return null;
    }

    /**
     * Copies the whole guest directory, then removes it, then migrates and deletes the guest
     * database; if copyDirectory throws, the later steps are skipped, so the guest files and
     * database are kept.
     */
    private static void copyGuestUserContents(File guestPortfoliosDir,
            File userPortfoliosDir, String guestDBFileName,
            String guestUsername) {
        try {
            FileUtils.copyDirectory(guestPortfoliosDir, userPortfoliosDir);
            removeGuestPortfolioDirectory(guestPortfoliosDir, guestUsername);
            migrateAndDeleteGuestDatabase(guestDBFileName);

        } catch (IOException e) {
            LOG.error(GuestDataMerger.class, mergeError, e);
        }
    }

    /**
     * Disconnects, releases every geopackage listed under the guest directory before the tree is
     * deleted, and finally removes the guest's row from user_database_map.
     */
    private static void removeGuestPortfolioDirectory(
            File guestPortfoliosDir, String guestUsername) {
        //Release any geopackage files.
        GeoPackageManager.getInstance().disconnect();
        List<String> geoPackages = GeoPackageManager.getInstance()
                .listGeoPackages(guestPortfoliosDir.getAbsolutePath());
        for(String gpkg : geoPackages) {
            GeoPackageManager.getInstance().releaseSQLiteDatabase(gpkg);
        }
        
        //Delete the guest portfolios.
        FileManager.deleteRecursiveAtAbsolutePath(guestPortfoliosDir
                .getAbsolutePath());

        // Remove from master table now
        SQL.execute("DELETE FROM user_database_map WHERE username=?",
                    new String[] { guestUsername });
    }

    private static void createRevisionsIfNecessary(File guestPortfoliosDir,
            String guestDBFileName) {
        //Find the archived Guest database.
        File guestDbFile = getGuestDatabase(guestDBFileName);
        
        if(guestDbFile == null) {
            return;
        }
        
        List<String> allGPKGs = GeoPackageManager.getInstance().listGeoPackages(
                guestPortfoliosDir.getAbsolutePath());
        
        //Check every geopackage (could be  a lot - slowing down the process).
        for (String gpkg : allGPKGs) {
            try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(new File(gpkg))) {
                //Query for unrevisioned changes for this geopackage.
                if(ChangeFileDAO.hasUnrevisionedChanges(database)) {
                                            
                    //Get the latest revision for this geopackage database.
                    Revision rev = RevisionsDAO.getLatestRevision(database, true, true);
                    UUID revUUID = null;
                    
                    if(rev == null) {
                        revUUID = getLatestKnownRevision(gpkg, guestDbFile.getAbsolutePath());
                    } else {
                        revUUID = rev.getRevision();
                    }
                    
                    ChangeFileDAO.createNewRevision(database, UUID.randomUUID(), revUUID);
                }
            } catch (SQLException e) {
                LOG.error(GuestDataMerger.class, "Could not create new revision for Guest GeoPackage", e);
            }
        }
    }
    
    private static UUID getLatestKnownRevision(String gpkg, String guestDBFile) {
        String[] paths = gpkg.split("/");
        boolean isStaged = isStagedPath(paths);
        
        String featureUUID = paths[paths.length - 2];
        String portfolioId = null;
        
        if(isStaged) {
            portfolioId = paths[paths.length - 6];
        } else {
            portfolioId = paths[paths.length - 4];
        }
        
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        
        try {
            db = SQLiteDatabaseFactory.openOrCreateDatabase(guestDBFile, false);
            cursor = db.rawQuery("select revision_uuid, staged_revision_uuid from gpkg_server_revisions where feature_uuid = ? and server_url = ? and portfolio_id = ?", new String[]{featureUUID, PXServerCommunication.getServerUrl(), portfolioId});
            if(cursor.moveToNext()) {
                String revUuid = cursor.getString(0);
                String stagedUuid = cursor.getString(1);
                
                if(isStaged) {
                    return UUID.fromString(stagedUuid);
                } else {
                    return UUID.fromString(revUuid);
                }
            }   
        } catch (SQLException e) {
            LOG.error(GuestDataMerger.class, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
        
        return null;
    }
    
    private static boolean isStagedPath(String[] paths) {
        if(paths != null) {
            for(String path : paths) {
                if(path.toLowerCase().equals("stage")) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @ScriptCallable
    public static List<String> getGuestPortfolioDirs(File guestPortfoliosDir) {
        // Returns the absolute paths of the guest directory's subdirectories except one named
        // "tmp"; a missing or non-directory argument yields an empty list.
        List<String> guestPortfolioDirs = new ArrayList<String>();

        if (guestPortfoliosDir.isDirectory()) {
            for (File guestPfDir : guestPortfoliosDir.listFiles()) {
                if (guestPfDir.isDirectory() && !guestPfDir.getName().equals("tmp")) {
                    guestPortfolioDirs.add(guestPfDir.getAbsolutePath());
                }
            }
        }

        return guestPortfolioDirs;
    }
    
    /**
     * Copies the guest database's cached_portfolios rows for the current server URL that the user
     * lacks, plus their gpkg_server_revisions rows, into the attached "user" database, then
     * deletes the guest file. Unlike updateUserDatabase, it covers every portfolio of that server
     * rather than a single id.
     */
    @ScriptCallable
    public static void migrateAndDeleteGuestDatabase(String guestDBFileName) {
        //Find the guest database if it exists in the application data dir.
        File guestDbFile = getGuestDatabase(guestDBFileName);
        if(guestDbFile == null) {
            //Could not find the database.
            return;
        }
        
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        
        try {
            db = SQLiteDatabaseFactory.openOrCreateDatabase(guestDbFile.getAbsolutePath(), false);
            cursor = db.rawQuery("select server_url, id, revision_uuid from cached_portfolios where server_url = ?", new String[]{PXServerCommunication.getServerUrl()});
            
           //Copy portfolios that don't exist in the user database.
            Set<Long> portfolioIds = new HashSet<Long>();
            while(cursor.moveToNext()) {
                String serverUrl = cursor.getString(0);
                long id = cursor.getLong(1);
                String rev = cursor.getString(2);
                
                // Same skip rule as updateUserDatabase: a server-and-id pair the user already
                // caches keeps the user's entry and gets no revision rows copied.
                if(!SQL.selectBoolean("select 1 from user.cached_portfolios where server_url = ? and id = ?", new Object[]{serverUrl, id})) {
                    File gpkgFile = PXPortfolioManager.getPortfolioGpkgFile(id+"");
                    Portfolio p = PortfolioGpkgDAO.loadMinimalPortfolio(gpkgFile);
                    p.setRevision(UUID.fromString(rev));
                    PXPortfolioManager.cachePortfolio(p);
                    
                    portfolioIds.add(id);
                }
            }
            
            cursor.close();
            cursor = null;
            
            if(!portfolioIds.isEmpty()) {
                //Copy over all new gpkg_server_revisions.
                for(long pfId : portfolioIds) {
                    cursor = db.rawQuery("select feature_uuid, revision_uuid, staged_revision_uuid from gpkg_server_revisions where server_url = ? and portfolio_id = ?", new String[]{PXServerCommunication.getServerUrl(), pfId+""});
                    
                    while(cursor.moveToNext()) {
                        String featureUuid = cursor.getString(0);
                        String revUuid = cursor.getString(1);
                        String stagedUuid = cursor.getString(2);
                        
                        SQL.execute("insert into user.gpkg_server_revisions (server_url, portfolio_id, feature_uuid, revision_uuid, staged_revision_uuid) values (?, ?, ?, ?, ?)", new Object[]{PXServerCommunication.getServerUrl(), pfId+"", featureUuid, revUuid, stagedUuid});
                    }
                    
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (SQLException e) {
            // Only logged; control falls through to the delete below, so the guest database is
            // removed even when migration stopped partway.
            LOG.error(GuestDataMerger.class, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
        
        //Delete the guest database.
        FileManager.deleteFile(guestDbFile);
    }

}
