/*
 * Fills in portfolio content that is not yet on the device: first whole portfolio files, then
 * media blobs stored inside GeoPackage feature tables, then optionally reopens GeoPackage
 * overlays. Media flows from downloadMissingGeoPackageMedia into a per-GeoPackage lookup of
 * download columns, then HTTP requests of up to 100 feature UUIDs, then a binary stream parser.
 * The parser spools each item to a temp file before writing it into its row. A per-thread
 * DownloadStatus, set before any batch runs, carries totals and timing for the progress text, and
 * aborts surface as InterruptedIOException, rethrown past the logging catch blocks.
 */
package net.dorroria.productx.portfolios;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.http.BasicAuthHttpClientWrapper;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpClientManager;
import net.dorroria.ccps.http.HttpGet;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;

public class PortfolioDataDownloader implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Holds progress state for the current thread's media download. downloadMissingGeoPackageMedia
	 * sets it and readToStream and readMediaStream read it, so they must run on the same thread
	 * after it is set.
	 */
	private static ThreadLocal<DownloadStatus> gpkgMediaDownloadSize = new ThreadLocal<DownloadStatus>();

	/**
	 * Download missing portfolio files
	 * 
	 * @throws IOException
	 * @throws HttpClientException
	 */
	@ScriptCallable
	public static void downloadMissingFiles(PortfolioDownloadInfo downloadInfo)
			throws IOException, HttpClientException {
		// Downloads each selected file that is not yet local into its own file directory, then
		// records the portfolio id and file key against the saved file.
		if (downloadInfo.isIncludePortfolioMedia()) {
			List<FilePO> files = downloadInfo.getPortfolio().getFiles();
			if (files != null && !files.isEmpty()) {
				for (FilePO file : files) {
					if (!file.isFileLocallyAvailable()
							&& downloadInfo.shouldDownloadFile(file)) {
						String url = file.getDownloadContentUrl()
								+ "?stripped=true";
						// Kept final so the anonymous callback below can build its mask message
						// from it.
						final String portfolioType = downloadInfo
								.getPortfolio().getPortfolioType();

						FileDownloader.downloadFileFromUrl(url,
								file.getFileDirectory().getAbsolutePath(),
								file.getName(), true,
								new FileDownloader.DataReceivedCallback() {
									@Override
									public void receivedData() {
										Display.maskScreen(I18N
												.getString("downloading")
												+ " "
												+ portfolioType
												+ " "
												+ I18N.getString("files")
												+ "...");
									}
								});

						// Associate the downloaded file with the portfolio and
						// record its server revision.

						File newGPKG = new File(file.getFileDirectory(),
								file.getName());
						PortfolioGpkgDAO.addGpkgServerRevision(newGPKG,
								downloadInfo.getPortfolio().getId(),
								file.getKey());
					}
				}
			}
		}

		if (downloadInfo.isIncludeMarkerMedia()) {
		}

		if (downloadInfo.isIncludeGeoPackageMedia()) {
			Display.maskScreen("Downloading Media...", true);
			downloadMissingGeoPackageMedia(downloadInfo);
		}

		// After downloads, each locally present .gpkg or .sgpkg file is opened through the script
		// function, then the displayed map panel's overlays are reloaded once.
		if (downloadInfo.isAutoRefreshOverlays()) {
			for (FilePO fpo : downloadInfo.getPortfolio().getFiles()) {
				if (fpo.isFileLocallyAvailable()) {
					File dir = new File(fpo.getFileDirectory(), fpo.getName());
					if (fpo.getName().endsWith(".gpkg")
							|| fpo.getName().endsWith(".sgpkg")) {
						Functions.callFunction(
								"OpenGeoPackageCheckForPasswordLimitOutput",
								dir.getAbsolutePath());
					}
				}
			}
			Functions.callFunction("ReloadOverlays",
					MapPanel.getDisplayedMapPanel());

		}
	}

	@ScriptCallable
	public static void downloadMissingGeoPackageMedia(
			PortfolioDownloadInfo downloadInfo) throws InterruptedIOException {
		Portfolio portfolio = downloadInfo.getPortfolio();
		File portfolioGPKG = new File(portfolio.getGpkgFile());
		try (SQLiteDatabase database = GeoPackageManager.getInstance()
				.getSQLiteDatabase(portfolioGPKG)) {
			File pfFilesDir = new File(portfolioGPKG.getParentFile(), "files");
			List<File> localGpkgFiles = PortfolioGpkgDAO
					.getAllLocalSyncableGeoPackageFiles(database, pfFilesDir);
			// Sums the remaining media size of every GeoPackage first, so progress can show bytes
			// downloaded against a fixed total.
			long totalDownloadSize = 0;
			for (File gpkgFile : localGpkgFiles) {
				totalDownloadSize += downloadInfo.getRemainingMediaSize(gpkgFile);
			}

			DownloadStatus ds = new DownloadStatus();
			ds.totalSize = totalDownloadSize;
			gpkgMediaDownloadSize.set(ds);

			// A failure in one GeoPackage is logged inside downloadMissingMedia(File, Set) and the
			// loop moves on; only an abort escapes.
			for (File gpkgFile : localGpkgFiles) {
				downloadMissingMedia(gpkgFile, downloadInfo.getMediaUuids());
			}
		} catch (InterruptedIOException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
		}
	}

	/**
	 * Download missing media from the given GPKG file.
	 * 
	 * @param gpkgFile
	 *            - GeoPackage to download media into
	 */
	private static void downloadMissingMedia(File gpkgFile,
			Set<String> mediaUuidsToInclude) throws InterruptedIOException {
		try (SQLiteDatabase gpkgConn = GeoPackageManager.getInstance()
				.getSQLiteDatabase(gpkgFile, true)) {
			// Null or empty means no table in this GeoPackage is marked to hold downloaded media,
			// so the file is skipped.
			Map<String, String> downloadColumns = getDownloadTableColumns(gpkgConn);
			if (downloadColumns == null || downloadColumns.size() == 0) {
				return;
			}

			downloadMissingMedia(gpkgConn, downloadColumns, mediaUuidsToInclude);
		} catch (InterruptedIOException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
		}
	}

	/**
	 * Does the given geopackage have missing media to download from the server
	 * 
	 * @param gpkgFile
	 *            - Geopackage that we want to check for missing media
	 * @return - Are there any geopackage features that are missing media.
	 */
	@ScriptCallable
	public static boolean hasMissingMedia(String gpkgFile) {
		try (SQLiteDatabase gpkgConn = GeoPackageManager.getInstance()
				.getSQLiteDatabase(new File(gpkgFile))) {
			Map<String, String> downloadColumns = getDownloadTableColumns(gpkgConn);
			if (downloadColumns == null || downloadColumns.size() == 0) {
				return false;
			}

			// Returns true at the first table holding a row whose download column is NULL; tables
			// are visited in HashMap order.
			for (Map.Entry<String, String> entry : downloadColumns.entrySet()) {
				// Assign table and column name
				String tableName = entry.getKey();
				String downloadColumn = entry.getValue();
				// Look for a row without downloaded media
				SQLiteCursor cursor = null;
				try {
					cursor = gpkgConn.rawQuery("SELECT 1 FROM "
							+ quoteIdentifier(tableName) + " WHERE "
							+ quoteIdentifier(downloadColumn) + " IS NULL",
							null);

					// If any row was found, media is missing
					boolean mediaMissing = cursor.moveToNext();
					if (mediaMissing) {
						return true;
					}
				} catch (Exception ex) {
					LOG.error(GeoPackageAssociatedFeature.class,
							"Unable to execute hasMissingMedia.", ex);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			LOG.error(PortfolioDataDownloader.class, e.getMessage(), e);
		}
		// Reached when no table has a NULL download cell, or after an error was logged.
		return false;
	}

	/**
	 * Returns null when the GeoPackage does not register the extension, otherwise a map of table
	 * name to its download column, which may be empty. A table listed with two download columns
	 * keeps whichever row the cursor returns last, since put overwrites.
	 */
	private static Map<String, String> getDownloadTableColumns(
			SQLiteDatabase gpkgConn) throws SQLException {
		Map<String, String> downloadColumns = null;

		SQLiteCursor cursor = null;
		try {
			cursor = gpkgConn
					.rawQuery(
							"SELECT 1 FROM gpkg_extensions WHERE extension_name = ?",
							new String[] { "dorroria_gpkg_data_columns_ext", });
			if (!cursor.moveToNext()) {
				return null;
			}
			// Closes the first cursor before the variable is reused; the finally block only closes
			// the second.
			cursor.close();
			downloadColumns = new HashMap<String, String>();
			cursor = gpkgConn
					.rawQuery(
							"SELECT table_name, column_name FROM gpkg_data_columns WHERE meaning = ?",
							new String[] { "download" });
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				String columnName = cursor.getString(1);
				downloadColumns.put(tableName, columnName);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return downloadColumns;
	}

	/**
	 * For each download table, collects the UUIDs of features whose data column is NULL and
	 * fetches their media in batches of up to 100. With 250 eligible UUIDs, two batches of 100 go
	 * out inside the loop and the remaining 50 after it.
	 */
	private static void downloadMissingMedia(SQLiteDatabase gpkgConn,
			Map<String, String> downloadColumns, Set<String> mediaUuidsToInclude)
			throws Exception {
		for (Map.Entry<String, String> entry : downloadColumns.entrySet()) {
			String tableName = entry.getKey();
			String downloadColumn = entry.getValue();

			String primaryCol = GeoPackageManager.getPrimaryColumn(gpkgConn,
					tableName);
			// Maps each row to its feature UUID through gpkg_feature_uuids, matching table and
			// primary-column names case-insensitively by upper-casing both sides.
			String sql = "select uuid.feature_uuid from "
					+ quoteIdentifier(tableName)
					+ " t "
					+ "join gpkg_feature_uuids uuid on (upper(uuid.table_name) = ? "
					+ "and upper(uuid.column_name) = ? "
					+ "and uuid.feature_id = t."
					+ quoteIdentifier(primaryCol)
					+ ") "
					+ "where t.data is null";

			// Step 1: Query for missing media
			Set<String> featureUuids = new HashSet<String>();
			SQLiteCursor cursor = null;
			try {
				cursor = gpkgConn.rawQuery(sql, new String[] {
						tableName.toUpperCase(), primaryCol.toUpperCase() });
				while (cursor.moveToNext()) {
					featureUuids.add(cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Step 2: Download media in batches
			List<String> featureUuidBatch = new LinkedList<String>();
			for (Iterator<String> it = featureUuids.iterator(); it.hasNext();) {
				String featureUuid = it.next();

				// A null filter includes every missing item; otherwise only UUIDs in the set are
				// batched, so the count of 100 covers included UUIDs only.
				if (mediaUuidsToInclude == null
						|| mediaUuidsToInclude.contains(featureUuid)) {
					featureUuidBatch.add(featureUuid);
				}

				if (featureUuidBatch.size() == 100) {
					// The abort flag is checked before each request, so a pending abort stops the
					// run before more data is fetched.
					if (FileDownloader.isAbortDownloads()) {
						throw new InterruptedIOException("Aborted Download");
					}
					downloadMedia(gpkgConn, tableName, downloadColumn,
							featureUuidBatch);
					featureUuidBatch.clear();
				}
			}

			if (FileDownloader.isAbortDownloads()) {
				throw new InterruptedIOException("Aborted Download");
			}
			if (!featureUuidBatch.isEmpty()) {
				downloadMedia(gpkgConn, tableName, downloadColumn,
						featureUuidBatch);
			}
		}
	}

	/**
	 * Requests one batch from the server as a comma-separated UUID list, keyed by the name of the
	 * directory holding the GeoPackage, and hands the body to readMediaStream. Any status other
	 * than 200 is logged and raised as HttpClientException.
	 */
	private static void downloadMedia(SQLiteDatabase gpkgConn,
			String tableName, String downloadColumn,
			List<String> featureUuids) throws Exception {
		// Initialize HttpClient
		BasicAuthHttpClientWrapper basicAuthHttpClientWrapper = HttpClientManager
				.getBasicAuthHttpClient(BasicCredentials.HARDCODED_HOST);

		// Build the request URL
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/wes/OfflinePortfolio/media?gpkgUUID=");
		urlBuilder.append(new File(gpkgConn.getPath()).getParentFile()
				.getName());
		urlBuilder.append("&batchMode=true");
		urlBuilder.append("&&featureUUID=");
		boolean first = true;
		for (String featureUuid : featureUuids) {
			if (!first) {
				urlBuilder.append(",");
			} else {
				first = false;
			}
			urlBuilder.append(featureUuid);
		}

		// Create the HTTPGet object
		HttpGet get = HttpClientFactory.createHttpGet(urlBuilder.toString());
		HttpClientManager.addHeaderInformation(get);
		HttpResponse response = null;
		try {
			response = basicAuthHttpClientWrapper.getHttpClient().execute(
					BasicCredentials.HARDCODED_HOST, get);
			if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
				LOG.error(
						PortfolioDataDownloader.class,
						"Attempting to download media returned a "
								+ response.getStatusCode());
				throw new HttpClientException(
						"Attempting to download media returned a "
								+ response.getStatusCode());
			}

			// Read the media stream from the response
			try (InputStream in = new BufferedInputStream(
					response.getContentAsStream())) {
				readMediaStream(gpkgConn, tableName, downloadColumn, in);
			}
		} finally {
			if (response != null) {
				// Runs even when parsing fails, so the response body is always released.
				response.consumeContent();
			}
		}
	}

	/**
	 * Parses the body as repeated records: a 36-byte UTF-8 feature UUID, an 8-byte big-endian
	 * length, then that many media bytes. Length bytes 00 00 00 00 00 00 01 00 give 256. The loop
	 * ends when fewer than 36 bytes remain, and a UUID without a full length field raises
	 * IOException.
	 */
	private static void readMediaStream(SQLiteDatabase gpkgConn,
			String tableName, String downloadColumn, InputStream in)
			throws Exception {
		byte[] uuidBuf = new byte[36];
		byte[] lenBuf = new byte[8];

		// Scratch directory beside the GeoPackage, emptied before use and removed again in the
		// finally block.
		File tmpDir = new File(new File(gpkgConn.getPath()).getParentFile(),
				"tmpMedia");

		// cleanup
		if (tmpDir.isDirectory()) {
			FileManager.deleteRecursive(tmpDir);
		}

		// create the tmp directory
		tmpDir.mkdirs();

		try {
			while (readBytes(uuidBuf, in) == uuidBuf.length) {
				String featureUuid = new String(uuidBuf, "UTF-8");
				if (readBytes(lenBuf, in) != lenBuf.length) {
					throw new IOException(
							"Invalid data stream, could not read data length");
				}
				long len = (((long) lenBuf[0]) << 56)
						+ (((long) (lenBuf[1] & 0xff)) << 48)
						+ (((long) (lenBuf[2] & 0xff)) << 40)
						+ (((long) (lenBuf[3] & 0xff)) << 32)
						+ (((long) (lenBuf[4] & 0xff)) << 24)
						+ (((lenBuf[5] & 0xff)) << 16)
						+ (((lenBuf[6] & 0xff)) << 8)
						+ (((lenBuf[7] & 0xff)) << 0);

				// Each item is spooled to a uniquely named temp file, so a large blob is not held
				// in memory before it is bound into the update.
				File tmpFile = new File(tmpDir, UUID.randomUUID().toString());
				OutputStream out = null;
				try {
					out = new FileOutputStream(tmpFile);
					readToStream(in, out, len);
					out.flush();
					// Closed and nulled before writeToDb so the file is complete on disk and the
					// finally block does not close it twice.
					out.close();
					out = null;
					writeToDb(gpkgConn, tmpFile, tableName, downloadColumn,
							featureUuid);
				} finally {
					if (out != null) {
						out.close();
					}
					if (tmpFile.isFile()) {
						tmpFile.delete();
					}
				}
			}
			// One last progress update after the stream ends, since readToStream throttles its own
			// updates.
			updateProgress(gpkgMediaDownloadSize.get());
		} finally {
			if (tmpDir.isDirectory()) {
				FileManager.deleteRecursive(tmpDir);
			}
		}
	}

	/**
	 * Fills buf across as many reads as needed and returns how many bytes landed; the count is
	 * below buf.length only at end of stream. Reads of 20 then 16 bytes fill a 36-byte buffer and
	 * return 36.
	 */
	private static int readBytes(byte[] buf, InputStream in) throws IOException {
		int left = buf.length;
		int read;
		while ((read = in.read(buf, buf.length - left, left)) != -1) {
			left -= read;
			if (left == 0) {
				break;
			}
		}
		return buf.length - left;
	}

	/**
	 * Copies len bytes, or fewer if the stream ends, in chunks of at most 1 MiB, adding each chunk
	 * to the shared download count. With 300 bytes left the read asks for 300, not the whole
	 * buffer, so the next record's header is not consumed.
	 */
	private static void readToStream(InputStream in, OutputStream out, long len)
			throws IOException {
		long left = len;
		byte[] buf = new byte[1024 * 1024];
		int read;
		DownloadStatus ds = gpkgMediaDownloadSize.get();
		while ((read = in.read(buf, 0, (int) Math.min(left, buf.length))) != -1) {
			if (FileDownloader.isAbortDownloads()) {
				throw new InterruptedIOException("Aborted Download");
			}

			out.write(buf, 0, read);
			ds.downloaded += read;
			long time = System.currentTimeMillis();
			// Limits progress text refreshes to one per 500 ms or so.
			if (time - ds.lastProgressUpdate > 500) {
				updateProgress(ds);
				ds.lastProgressUpdate = time;
			}
			left -= read;
			if (left == 0) {
				break;
			}
		}
	}

	/**
	 * Shows downloaded over total size. A time-remaining estimate is recomputed only once 3 s have
	 * passed both since the download began and since the last estimate; otherwise the previous
	 * estimate is repeated. With 50 MB of 200 MB done the fraction passed on is 0.25.
	 */
	public static void updateProgress(DownloadStatus ds) {
		String text = StringUtils.generateFileSizeString(ds.downloaded) + " / "
				+ StringUtils.generateFileSizeString(ds.totalSize);
		long time = System.currentTimeMillis();
		if (time - ds.startTime > 3000 && time - ds.lastEstimateTime > 3000) {
			double percentage = (1.0 * ds.downloaded) / (1.0 * ds.totalSize);
			ds.lastEstimate = FileDownloader.estimateTimeRemaining(percentage,
					ds.startTime);
			text += "\n" + ds.lastEstimate;
			ds.lastEstimateTime = time;
		} else if (ds.lastEstimate != null) {
			text += "\n" + ds.lastEstimate;
		}
		Display.updateMaskerProgressText(text);
	}

	/**
	 * Streams the temp file into the download column of the row whose primary key equals the
	 * feature_id recorded for this UUID in gpkg_feature_uuids.
	 */
	private static void writeToDb(SQLiteDatabase gpkgConn, File file,
			String tableName, String columnName, String featureUuid)
			throws Exception {
		String primaryCol = GeoPackageManager.getPrimaryColumn(gpkgConn,
				tableName);
		String sql = "update " + quoteIdentifier(tableName) + " set "
				+ quoteIdentifier(columnName) + " = ? where "
				+ quoteIdentifier(primaryCol)
				+ " = (select feature_id from gpkg_feature_uuids "
				+ "where feature_uuid = ?)";

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			gpkgConn.execSQL(sql, new Object[] { in, featureUuid });
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Per-thread progress for one media run. startTime is taken when the object is built, and
	 * lastProgressUpdate starts at 0, so the first chunk read updates the text at once.
	 */
	static class DownloadStatus {
		long totalSize;
		long downloaded;
		long lastProgressUpdate;
		long lastEstimateTime;
		String lastEstimate;
		long startTime = System.currentTimeMillis();
	}
}
