package net.dorroria.ccps.geopackage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.pool.SQLiteDatabasePool;
import net.dorroria.ccps.db.pool.SQLiteSingleConnectionDatabasePool;
import net.dorroria.ccps.geopackage.dcs.GeoPackageTileData;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.sync.RevisionAudit;
import net.dorroria.ccps.geopackage.sync.SyncFactory;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileFormat;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileUtil;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.openapi.ogc.dcs.CacheableKey;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;

public class GeoPackageManager implements CCPSLoadable {

	protected static final Logger LOG = LoggerFactory.getLogger();

	public static SQLiteDatabasePool DB_POOL;

	static {
		// One pool is shared by every manager instance, keyed by absolute file path.
		DB_POOL = new SQLiteSingleConnectionDatabasePool();
	}

	protected final List<GeoPackage> allGeoPackages;
	protected final List<GeoPackage> allDisconnectedGeoPackages;
	private final Map<String, ManageableOverlay> identifierToOverlayMap;

	public GeoPackage getGeoPackage(String file, boolean attemptOpen) {
		return getGeoPackage(file, attemptOpen, true);
	}

	public GeoPackage getGeoPackage(String file, boolean attemptOpen, boolean upgradeExtendedContents) {
		// Null entries, and entries without a file, are logged and skipped rather than ending the
		// search.
		for (GeoPackage gpkg : allGeoPackages) {
			if (gpkg != null && gpkg.getGeoPackageFile() != null) {
				// Matching is by exact absolute-path string, so a relative path never matches. It
				// is still opened, but the lookup after opening also misses and returns null.
				if (gpkg.getGeoPackageFile().getAbsolutePath().equals(file)) {
					return gpkg;
				}
			} else {
				LOG.error(GeoPackageManager.class, "Unable to open geopackage, the file does not exist. Number of GeoPackages : " + allGeoPackages.size());
			}
		}
		// Opening is attempted only for an existing regular file; directories and missing paths
		// fall through to null.
		if (attemptOpen && new File(file).isFile()) {
			openGeoPackageFile(file, true, true, upgradeExtendedContents);
			// The recursive lookup passes attemptOpen=false, so a file that fails to register
			// after opening returns null instead of retrying forever.
			return getGeoPackage(file, false);
		}
		return null;
	}

	public Bitmap getTileImage(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
		Bitmap bitmap = null;
		byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
		if (bytes != null) {
			bitmap = BitmapDownloader.decodeBytes(bytes);
		}
		return bitmap;
	}

	public VectorTile getVectorTile(GeoPackageVectorTileLayer geoPackageLayer, int zoomLevel, int col, int row, String mimeType, boolean isGzipped) {
		VectorTile vectorTile = null;
		byte[] bytes = null;

		// Zoom, column and row are bound as parameters, but the table name is concatenated into
		// the SQL.
		String QUERY_MATRIX_TILES = "SELECT tile_data, id" + " FROM " + geoPackageLayer.getTableName()
				+ " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?";
		String args[] = { Integer.toString(zoomLevel), Integer.toString(col), Integer.toString(row) };

		SQLiteDatabase dbConnection = null;
		SQLiteCursor cursor = null;

		try {
			dbConnection = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
			if (dbConnection != null) {
				cursor = dbConnection.rawQuery(QUERY_MATRIX_TILES, args);
				if (cursor.moveToNext()) {
					bytes = cursor.getBlob(0);
				}

				if (bytes != null) {
					String layerName = geoPackageLayer.getNativeIdentifier();
					// With exactly one info entry, the tile is decoded under that vector tile
					// layer's name instead of the layer's native identifier.
					if (geoPackageLayer.getInfoMap().size() == 1) {
						layerName = ((VectorTileInfo) geoPackageLayer.getInfoMap().values().iterator().next()).getVtLayer().getName();
					}
					vectorTile = VectorTileUtil.decodeBytes(bytes, geoPackageLayer.getIdentifier(), mimeType, layerName, isGzipped);
					// The id column is read from the same cursor row after decoding, so the cursor
					// must stay open until here.
					vectorTile.setId(cursor.getInt(1));
				}
			}
		} catch (Exception e) {
			LOG.error(GeoPackageManager.class, "Failed to query getVectorTile using sql \"" + QUERY_MATRIX_TILES + "\" and Args " + Arrays.toString(args) + ": ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dbConnection != null) {
				dbConnection.close();
			}
		}
		return vectorTile;
	}

	public VectorTileFormat getVectorTileFormat(GeoPackageLayer geoPackageLayer) {
		byte[] bytes = null;

		String QUERY_MATRIX_TILES = "SELECT tile_data FROM " + geoPackageLayer.getTableName() + " LIMIT 1";

		SQLiteDatabase dbConnection = null;
		SQLiteCursor cursor = null;

		try {
			dbConnection = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
			if (dbConnection != null) {
				cursor = dbConnection.rawQuery(QUERY_MATRIX_TILES, new String[0]);
				if (cursor.moveToNext()) {
					bytes = cursor.getBlob(0);
				}

				if (bytes != null) {
					return VectorTileUtil.getFormat(bytes);
				}
			}
		} catch (Exception e) {
			LOG.error(GeoPackageManager.class, "Failed to query getVectorTile using sql \"" + QUERY_MATRIX_TILES + ": ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dbConnection != null) {
				dbConnection.close();
			}
		}

		// Reached when the table is empty, the connection is null or the query fails: the result
		// defaults to the MVT content type with the flag false.
		return new VectorTileFormat(MimeType.mvt.getContentType(), false);
	}

	public Raster getRasterData(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
		Raster raster = null;
		byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
		if (bytes != null) {
			raster = GraphicsFactory.decodeRaster(bytes);
		}
		return raster;
	}

	/**
	 * Returns an empty map when the query fails. A repeated id keeps the last row read.
	 */
	public Map<Integer, CacheableKey> getKeyMap(GeoPackageLayer geoPackageLayer) {
		Map<Integer, CacheableKey> keys = new HashMap<>();
		try (SQLiteDatabase dbConnection = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
				SQLiteCursor cursor = dbConnection.rawQuery("SELECT id, data FROM gpkg_ext_keys", null)) {
			while (cursor.moveToNext()) {
				keys.put(cursor.getInt(0), new CacheableKey(cursor.getString(1)));
			}
		} catch (Exception e) {
			LOG.error(GeoPackageManager.class, "Failed to retrieve key information from gpkg_ext_keys", e);
		}
		return keys;
	}

	public GeoPackageTileData getTileData(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {

		GeoPackageExtensionInfo extensionInfo = geoPackageLayer.getGeoPackage().getExtensionInfo();
		// Packages registering the gpkg_ext_keys extension store tiles in a different column
		// layout, so both the query and the cursor reader below switch on this flag.
		boolean isSimplified = extensionInfo != null && extensionInfo.getExtensions().containsKey("gpkg_ext_keys");

		String QUERY_MATRIX_TILES = (isSimplified ? "SELECT data, key_id FROM " : "SELECT dcs_info, dek_info, tile_data FROM ") + geoPackageLayer.getTableName()
				+ " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?";
		String args[] = { Integer.toString(zoomLevel), Integer.toString(col), Integer.toString(row) };

		try (SQLiteDatabase dbConnection = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile())) {
			try (SQLiteCursor cursor = dbConnection.rawQuery(QUERY_MATRIX_TILES, args)) {
				if (cursor.moveToNext()) {
					return getTileData(cursor, zoomLevel, col, row, isSimplified);
				}
			}
		} catch (Exception e) {
			LOG.error(GeoPackageManager.class, "Failed to query getTileImage using sql \"" + QUERY_MATRIX_TILES + "\" and Args " + Arrays.toString(args) + ": ", e);
		}
		// Null covers both "no such tile" and any query failure.
		return null;
	}

	private GeoPackageTileData getTileData(SQLiteCursor cursor, int zoomLevel, int col, int row, boolean isSimplified) {
		GeoPackageTileData data = new GeoPackageTileData();
		data.setZoomLevel(zoomLevel);
		data.setTileCol(col);
		data.setTileRow(row);
		// Column indices must follow the SELECT order built in the public getTileData: data and
		// key_id in one layout, dcs_info, dek_info and tile_data in the other.
		if (isSimplified) {
			data.setTileBytes(cursor.getBlob(0));
			data.setDekId(cursor.getInt(1));
		} else {
			data.setDcsInfo(cursor.getString(0));
			data.setKeyInfo(cursor.getString(1));
			data.setTileBytes(cursor.getBlob(2));
		}
		return data;
	}

	public byte[] getBytes(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
		byte[] bytes = null;

		String QUERY_MATRIX_TILES = "SELECT tile_data" + " FROM " + geoPackageLayer.getTableName() + " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?";
		String args[] = { Integer.toString(zoomLevel), Integer.toString(col), Integer.toString(row) };

		SQLiteDatabase dbConnection = null;
		SQLiteCursor cursor = null;

		try {
			dbConnection = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
			if (dbConnection != null) {
				cursor = dbConnection.rawQuery(QUERY_MATRIX_TILES, args);
				if (cursor.moveToNext()) {
					bytes = cursor.getBlob(0);
				}
			}
		} catch (Exception e) {
			LOG.error(GeoPackageManager.class, "Failed to query getTileImage using sql \"" + QUERY_MATRIX_TILES + "\" and Args " + Arrays.toString(args) + ": ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dbConnection != null) {
				dbConnection.close();
			}
		}
		return bytes;
	}

	@Override
	@ScriptCallable
	public SQLiteDatabase getSQLiteDatabase(File dbLocation) throws SQLException {
		return getSQLiteDatabase(dbLocation, false);
	}

	public SQLiteDatabase getSQLiteDatabase(File dbLocation, boolean largeBlobSupport) throws SQLException {
		return DB_POOL.getPooledDatabase(dbLocation.getAbsolutePath(), largeBlobSupport);
	}

	/**
	 * The connection is closed before its pool entry is released by path.
	 */
	public void closeAndReleaseSQLiteDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
			releaseSQLiteDatabase(db.getPath());
		}
	}

	@Override
	@ScriptCallable
	public void releaseSQLiteDatabase(String path) {
		if (path != null) {
			DB_POOL.releasePooledDatabase(path);
		}
	}

	/*****************************************************
	// method to list geopackages at given location, searching recursively
	// example args: listGeoPackages("/root/");
	******************************************************/
	@ScriptCallable
	public List<String> listGeoPackages(String dir) {
		// Keeps only the files under dir, at any depth, that pass isValidGeoPackage.
		List<String> geoPackages = new LinkedList<>();
		List<String> allFiles = FileManager.listFilesRecursive(dir);
		for (String file : allFiles) {
			if (isValidGeoPackage(file)) {
				geoPackages.add(file);
			}
		}
		return geoPackages;
	}

	/**
	 * Does nothing for databases that do not allow spatial queries. Errors from load_extension
	 * propagate to the caller.
	 */
	public static void enableSpatialite(SQLiteDatabase database) throws SQLException {
		if (database.allowsSpatial()) {
			SQLiteCursor cursor = null;
			try {
				try {
					// A row from spatialite_version() means the extension is already loaded, so it
					// is not loaded a second time. Any failure here is swallowed and falls through
					// to loading it.
					cursor = database.rawQuery("select spatialite_version()", new String[0]);
					if (cursor.moveToNext()) {
						return;
					}
				} catch (Throwable e) {
					// spatialite is not available yet; load it below
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}

				// The native library path becomes a SQL string literal: backslashes turn into
				// forward slashes and each single quote is doubled, so C:\a'b becomes 'C:/a''b'.
				cursor = database.rawQuery("SELECT load_extension('" + EnvironmentFactory.getNativeLibrary("libmodspatialite").getAbsolutePath().replace('\\', '/').replace("'", "''") + "')", new String[0]);

				cursor.moveToNext();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
	}

	/****************************************
	// This method should be called from scripting when an external drive is inserted
	****************************************/
	@ScriptCallable
	public void externalStorageInserted() {
		// The disconnected list is copied and cleared before reopening, so each package is
		// reopened once, by path, with its previous edit permission.
		ArrayList<GeoPackage> disconnectedGeopackages = new ArrayList<>();
		disconnectedGeopackages.addAll(allDisconnectedGeoPackages);
		allDisconnectedGeoPackages.clear();
		for (GeoPackage gp : disconnectedGeopackages) {
			openGeoPackageFile(gp.getGeoPackageFile().getAbsolutePath(), gp.hasEditPermission());
		}
	}

	/****************************************
	// This method should be called from scripting when an external drive is removed
	****************************************/
	@ScriptCallable
	public void externalStorageRemoved(MapPanel mapPanel) {
		ArrayList<GeoPackage> connectedGeopackages = new ArrayList<>();
		// The loop removes from allGeoPackages, so it iterates over a copy to avoid a
		// ConcurrentModificationException.
		connectedGeopackages.addAll(allGeoPackages);
		for (GeoPackage gp : connectedGeopackages) {
			// Only packages whose file is missing or on an external drive are disconnected. A
			// missing file counts as removed wherever it was.
			if (gp.getGeoPackageFile().exists() && !isOnExternalDrive(gp.getGeoPackageFile().getAbsolutePath())) {
				continue;
			}
			// A directory package holds several files, each with its own pool entry, so each one
			// is released.
			if (gp instanceof GeoPackageDir) {
				GeoPackageDir gpd = (GeoPackageDir) gp;
				for (File file : gpd.getGeoPackageFiles()) {
					DB_POOL.releasePooledDatabase(file.getAbsolutePath());
				}
			} else {
				DB_POOL.releasePooledDatabase(gp.getGeoPackageFile().getAbsolutePath());
			}
			for (GeoPackageLayer layer : gp.getLayers()) {
				ManageableOverlay overlay = layer.getOverlay();
				overlay.setIsAddedToMap(false);
				overlay.setEnabled(false);
				// Overlays are disabled and unmapped so the map panel stops drawing layers from
				// the removed drive before the refresh below.
				identifierToOverlayMap.remove(overlay.getUniqueIdentifier());
			}
			allGeoPackages.remove(gp);
			// The contains check keeps a package from being listed twice when removal is signalled
			// again.
			if (!allDisconnectedGeoPackages.contains(gp)) {
				allDisconnectedGeoPackages.add(gp);
			}
		}
		mapPanel.refreshOverlays();
	}

	/*****************************************
	*** This is called from scripting
	*****************************************/
	@Override
	@ScriptCallable
	public void disconnect() {
		// Clearing the disconnected list as well means a later externalStorageInserted reopens
		// nothing.
		allDisconnectedGeoPackages.clear();
		allGeoPackages.clear();
		identifierToOverlayMap.clear();
		DB_POOL.releaseAllPooledDatabases();
	}

	/*****************************************
	*** Paths under /storage/emulated/0 are internal; paths under any external storage directory are external
	*****************************************/
	private boolean isOnExternalDrive(String path) {
		// Internal storage is tested first, so a path under /storage/emulated/0 stays internal
		// even if an external directory prefix would also match it.
		if (path.startsWith("/storage/emulated/0")) {
			return false;
		}
		List<String> directories = FileManager.getExternalStorageDirectories();
		for (String directory : directories) {
			if (path.startsWith(directory)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the lookup fails. The connection is closed in every case.
	 */
	public HashMap<String, String> getFeatureChanges(GeoPackageFeatureLayer geoPackageFeatureLayer, String tableName, String featureId) {
		SQLiteDatabase gpDatabase = null;
		try {
			GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
			gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
			return RevisionsDAO.getFeatureChanges(gpDatabase, tableName, featureId);
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "An error occurred while trying to get feature changes", e);
		} finally {
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
		return null;
	}

	public String getFeatureUuid(GeoPackageFeatureLayer geoPackageFeatureLayer, String id, String table) {
		if (geoPackageFeatureLayer != null) {
			SQLiteDatabase gpDatabase = null;
			try {
				GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
				gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
				return RevisionsDAO.getFeatureUuid(gpDatabase, id, table);
			} catch (Exception e) {
				LOG.warn(GeoPackageManager.class, "An error occurred while trying to get feature uuid", e);
			} finally {
				if (gpDatabase != null) {
					gpDatabase.close();
				}
			}
		}
		return null;
	}

	public RevisionAudit getFeatureRevisionAudits(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureUuid) {
		if (geoPackageFeatureLayer != null) {
			SQLiteDatabase gpDatabase = null;
			try {
				GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
				gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
				return RevisionsDAO.getFeatureRevisionAudits(gpDatabase, featureUuid);
			} catch (Exception e) {
				LOG.warn(GeoPackageManager.class, "An error occurred while trying to get feature revision audits", e);
			} finally {
				if (gpDatabase != null) {
					gpDatabase.close();
				}
			}
		}
		return null;
	}

	public List<RevisionAudit> getAllFeatureRevisionAudits(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureUuid) {
		SQLiteDatabase gpDatabase = null;
		try {
			GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
			gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
			return RevisionsDAO.getAllFeatureRevisionAudits(gpDatabase, featureUuid);
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "An error occurred while trying to get all feature revision audits", e);
		} finally {
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
		return null;
	}

	@ScriptCallable
	public String generateChangeFile(GeoPackage geoPackage) {
		try {
			return RevisionsDAO.generateChangeFile(geoPackage.getGeoPackageFile().getAbsolutePath());
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "An error occurred while trying to generate the change report: ", e);
		}
		return null;
	}

	@ScriptCallable
	public boolean displayChangeFileOption(GeoPackage geoPackage) throws SQLException {
		SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
		try {
			return RevisionsDAO.hasChanges(gpDatabase);
		} finally {
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
	}

	/**
	 * Sync is possible only when a default adapter is registered.
	 */
	@ScriptCallable
	public boolean canPerformSync() {
		return SyncFactory.getDefaultAdapter() != null;
	}

}
