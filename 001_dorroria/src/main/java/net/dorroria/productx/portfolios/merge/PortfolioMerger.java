package net.dorroria.productx.portfolios.merge;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.FileUtils;

/**
 * Copies a staged portfolio tree into a destination portfolio. A GeoPackage that already exists in
 * the destination is merged through its change log rather than overwritten.
 */
public class PortfolioMerger {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Takes files from a portfolio that has been staged and merges them into the target directory.
	 *
	 * @param srcPfDir    Directory for the portfolio that has been staged.
	 * @param destPfDir   Directory for the portfolio that might have progressed since it was staged. This will be
	 *                    updated with the changes from the staged portfolio.
	 * @throws PortfolioMergeException
	 */
	public static void mergePortfolioDirectories(File srcPfDir, File destPfDir) throws PortfolioMergeException {
		// listFiles returns null when srcPfDir is not a readable directory. handleFiles treats
		// that like an empty directory, so nothing is merged.
		File[] mergedStagedFiles = srcPfDir.listFiles();
		handleFiles(mergedStagedFiles, destPfDir);
	}

	/**
	 * Logic for handling files fetched from the portfolio that has just been staged.
	 *
   * @param stagedFiles		The files that need to be added to the merged destination dir.
   * @param mergedStageDir	The directory within the portfolio where these files should go.
	 * @throws PortfolioMergeException
	 */
	private static void handleFiles(File[] stagedFiles, File mergedStageDir) throws PortfolioMergeException {
    // If there are no files to be merged, we can return right away
    if (stagedFiles == null || stagedFiles.length == 0) {
      return;
    }

		for (File stagedFile : stagedFiles) {
			// Here we make an absolute assumption that the stagedFile is in the same directory structure as the portfolio.
			// I.e., the base directories of the staged file will be the same as the portfolio

			if (stagedFile.isDirectory()) {
				// Directories are mirrored by name, so a staged a/b/x.gpkg lands at
				// destPfDir/a/b/x.gpkg.
				File newDir = new File(mergedStageDir, stagedFile.getName());
				newDir.mkdirs();
				handleFiles(stagedFile.listFiles(), newDir);
			} else {
				File destFile = new File(mergedStageDir, stagedFile.getName());
				// if the file is a GeoPackage and the target file already exists, merge the files together
				if (stagedFile.getName().matches(".*\\.gpkg") && destFile.isFile()) {
					mergeGeoPackages(stagedFile, destFile);
				} else {
					// if the file doesn't exist locally, or it's a file other than GeoPackage, just overwrite it with whatever was already staged
          if (destFile.isFile()) {
            // A non-GeoPackage file is replaced whole, so destination-side edits to it are not
            // kept.
            destFile.delete();
          }

					try {
						FileUtils.copyFile(stagedFile, destFile);
					} catch (IOException e) {
						LOG.error(PortfolioMerger.class, e.getMessage(), e);
						// A copy failure aborts the rest of the walk. Files already copied stay in
						// the destination.
						throw new PortfolioMergeException(e.getMessage(), e);
					}
				}
			}
		}
	}

  /**
   * Merges the given GeoPackages, modifying the target GeoPackage in-place.
   *
   * @param stagedGpkg      GeoPackage that has been previously staged.
   * @param destGpkg        GeoPackage that has been updated since the stagedGpkg was created
   * @throws PortfolioMergeException
   */
  public static void mergeGeoPackages(File stagedGpkg, File destGpkg) throws PortfolioMergeException {
      // Uses refreshMap = true.
      mergeGeoPackages(stagedGpkg, destGpkg, true);
  }

	/**
	 * Merges the given GeoPackages, modifying the target GeoPackage in-place.
	 *
	 * @param stagedGpkg			GeoPackage that has been previously staged.
	 * @param destGpkg				GeoPackage that has been updated since the stagedGpkg was created
	 * @throws PortfolioMergeException
	 */
	public static void mergeGeoPackages(File stagedGpkg, File destGpkg, boolean refreshMap) throws PortfolioMergeException {
		// The staged database is opened only to check for a change log. It is closed before the
		// destination is touched.
		try (SQLiteDatabase stagedDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedGpkg)) {
			if (!GeoPackageManager.hasTable(stagedDb, "gpkg_change_log")) {
				// Without a change log there are no staged edits to merge.
				return;
			}
		} catch (Exception e) {
			LOG.error(PortfolioMerger.class, e.getMessage(), e);
			throw new PortfolioMergeException(e.getMessage(), e);
		}

		// make sure that any tables that exist in the merged staged GeoPackages also exist in the target based GeoPackage
		createMissingTables(stagedGpkg, destGpkg);

		try {
			// Every table named in the staged change log must already exist in the destination
			// here, which createMissingTables ensures.
			ChangeFileDAO.applyChangeFile(destGpkg, stagedGpkg, null, null, false, true, refreshMap);

		} catch (Exception e) {
			LOG.error(PortfolioMerger.class, e.getMessage(), e);
			throw new PortfolioMergeException(e.getMessage(), e);
		}
	}

	/**
	 * Takes the set of tables that exist in the portfolio that has been staged and create them in the target
	 * GeoPackage. This is necessary because if the staged GeoPackage has tables that don't exist in the target
	 * GeoPackage, changes to those tables will not be merged from the staged GeoPackage
	 *
	 * @param stagedGpkg		GeoPackage that has been previously staged, from which we'll get the list of tables.
	 * @param destGpkg			GeoPackage that has been updated since stagedGpkg was created.
	 * @throws PortfolioMergeException
	 */
	private static void createMissingTables(File stagedGpkg, File destGpkg) throws PortfolioMergeException {
		// Declared outside the try so the finally block can close it.
		SQLiteCursor tableNamesCursor = null;
		Set<String> tableNames = new HashSet<>();
		// First get the set of tables that have been staged
		try (SQLiteDatabase stagedDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedGpkg)) {
			// Only tables that appear in the change log are considered, so staged tables without
			// changes are never created.
			String sql = "select distinct table_name from gpkg_change_log";
			tableNamesCursor = stagedDb.rawQuery(sql, new String[0]);
			while (tableNamesCursor.moveToNext()) {
				tableNames.add(tableNamesCursor.getString(0));
			}
		} catch (SQLException e) {
			LOG.error(PortfolioMerger.class, e.getMessage(), e);
			throw new PortfolioMergeException(e.getMessage(), e);
		} finally {
			if (tableNamesCursor != null) {
				tableNamesCursor.close();
			}
		}

		// Returning here avoids opening the destination when there is nothing to create.
		if (tableNames.isEmpty()) {
			return;
		}

		// Then, for each of the tables that was changed, see if it exists in the destGpkg.
		// If not, create the table.
		try (SQLiteDatabase destDb = GeoPackageManager.getInstance().getSQLiteDatabase(destGpkg)) {
			Iterator<String> tableNamesIter = tableNames.iterator();
			// Removing through the iterator avoids ConcurrentModificationException while filtering
			// the set.
			while (tableNamesIter.hasNext()) {
				String tableName = tableNamesIter.next();
				if (GeoPackageManager.hasTable(destDb, tableName)) {
					// The table already exists, so remove the table from the list of tables to be created
					tableNamesIter.remove();
				}
			}
			if (!tableNames.isEmpty()) {
				try {
					// Single quotes in the path are doubled so the path stays a valid SQL literal,
					// e.g. pf's dir becomes 'pf''s dir'.
					destDb.execSQL("ATTACH DATABASE '" + stagedGpkg.getAbsolutePath().replace("'", "''") + "' as existing");

					for (String tableName : tableNames) {
						// "existing" is the alias under which the staged database was just
						// attached, beside the destination's "main".
						RevisionsDAO.createTable(tableName,
								"existing",
								"main",
								false,
								destDb,
								null,
								true,
								true);
					}
				} finally {
					// Clear the cached table/column lookups, since new tables may have been created
					GeoPackageManager.clearHasTableColumnCache();

					// Detach with retry so the staged database is not left attached
					ChangeFileDAO.detachDatabaseWithRetry(destDb, "existing");

				}
			}
		} catch (SQLException e) {
			LOG.error(PortfolioMerger.class, e.getMessage(), e);
			throw new PortfolioMergeException(e.getMessage(), e);
		}
	}

}
