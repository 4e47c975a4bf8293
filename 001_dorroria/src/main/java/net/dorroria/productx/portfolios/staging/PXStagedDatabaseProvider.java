/*
 * Maps databases in a portfolio to copies under the portfolio's stage/<identifier> directory,
 * keeping their path relative to the portfolio base directory. getStagedDatabaseFile resolves an
 * original database to its staged copy, and initializeDb adds the acknowledgement table to a
 * staged database. hasBaseDatabaseFiles walks the other way, checking that each staged GeoPackage
 * still has its original. The identifier defaults to "local", which is what isLocal tests for.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.revisions.staging.StagedDatabaseProvider;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.productx.portfolios.FilePO;
import net.dorroria.productx.portfolios.Portfolio;

import org.apache.commons.io.FileUtils;

public class PXStagedDatabaseProvider implements StagedDatabaseProvider {
	private static final Logger LOG = LoggerFactory.getLogger();

	private Portfolio portfolio;

	private String identifier;

	public PXStagedDatabaseProvider(Portfolio portfolio) {
		this(portfolio, "local");
	}

	public PXStagedDatabaseProvider(Portfolio portfolio, String identifier) {
		this.portfolio = portfolio;
		this.identifier = identifier;
	}

	@Override
	public File getStagedDatabaseFile(File originalDb) {
		String pfBaseDir = portfolio.getBaseDirectory();
		String originalDbPath = originalDb.getAbsolutePath();
		// A plain string prefix test: a database outside the portfolio base directory has no
		// staged counterpart, so null is returned.
		if (!originalDbPath.startsWith(pfBaseDir)) {
			return null;
		}
		// Strips the base prefix; with base /pf, the path /pf/data/a.gpkg becomes /data/a.gpkg,
		// which resolves to /pf/stage/local/data/a.gpkg when the identifier is local.
		originalDbPath = originalDbPath.replaceFirst(Pattern.quote(pfBaseDir), "");
		File stageDir = getStagingDirectory();
		File stagedDb = new File(stageDir, originalDbPath);
		// Creates the parent folders so the caller can create the staged file at the returned
		// path.
		stagedDb.getParentFile().mkdirs();
		return stagedDb;
	}

	Portfolio getPortfolio() {
		return portfolio;
	}

	String getIdentifier() {
		return identifier;
	}

	@Override
	public void initializeDb(SQLiteDatabase db) {
		try {
			StagedChangeFeatureManager.createAcknowledgementTable(db);
		} catch (SQLException e) {
			LOG.error(PXStagedDatabaseProvider.class, e.getMessage(), e);
		}
	}

	@Override
	public boolean isLocal() {
		return "local".equals(identifier);
	}

	public File getStagingDirectory() {
		return getStagingDirectory(portfolio, identifier);
	}

	public static File getStagingDirectory(Portfolio portfolio, String identifier) {
		return new File(getStagingRootDirectory(portfolio), identifier);
	}

	public static File getStagingRootDirectory(Portfolio portfolio) {
		return new File(portfolio.getBaseDirectory(), "stage");
	}

	/**
	 * Ensure that if there are any staged databases, the base versions of those databases also exist.
	 *
	 * @return responseObj	contains an indication as to whether or not all base files exist, as well as the
	 * 						file that is missing, if known.
	 */
	@Override
	public StagedDatabaseProvider.HasBaseDatabaseFilesResponse hasBaseDatabaseFiles() {
		// Recursive search for files with the gpkg extension anywhere below the staging directory.
		Collection<File> stagedDatabaseFiles = FileUtils.listFiles(getStagingDirectory(), new String[]{ "gpkg" }, true);

		if (stagedDatabaseFiles != null) {
			for (File stagedDatabaseFile : stagedDatabaseFiles) {
				// Reverses getStagedDatabaseFile by removing the staging directory prefix and
				// resolving the rest against the base directory, so /pf/stage/local/data/a.gpkg
				// maps back to /pf/data/a.gpkg.
				File baseDB = new File(portfolio.getBaseDirectory(),
						stagedDatabaseFile.getAbsolutePath().replaceFirst(Pattern.quote(getStagingDirectory().getAbsolutePath()), ""));

				// Stops at the first staged database whose base is missing, then looks for the
				// portfolio file whose local file equals it; missingFilePO stays null when none
				// matches.
				if (!baseDB.exists()) {
					FilePO missingFilePO = null;

					List<FilePO> filePOs = portfolio.getFiles();

					if (filePOs != null) {
						for (FilePO filePO : filePOs) {
							File localFile = filePO.getLocalFile();
							if (baseDB.equals(localFile)) {
								missingFilePO = filePO;
								break;
							}
						}
					}

					return new PXHasBaseDatabaseFilesResponse(missingFilePO);
				}
			}
		}
		// Reached when there are no staged GeoPackages or every one has its base file.
		return new PXHasBaseDatabaseFilesResponse();
	}

	/**
	 * The no-argument constructor reports all files present; the other marks a file missing even
	 * when the FilePO passed in is null.
	 */
	class PXHasBaseDatabaseFilesResponse implements StagedDatabaseProvider.HasBaseDatabaseFilesResponse {
		private boolean hasAllFiles = true;
		private FilePO missingFilePO = null;

		public PXHasBaseDatabaseFilesResponse() {

		}

		public PXHasBaseDatabaseFilesResponse(FilePO missingFilePO) {
			this();

			hasAllFiles = false;
			this.missingFilePO = missingFilePO;
		}

		@Override
		@ScriptCallable
		public boolean hasAllFiles() {
			return hasAllFiles;
		}

		@ScriptCallable
		public FilePO getMissingFilePO() {
			return missingFilePO;
		}
	}

}
