package net.dorroria.ccps.geopackage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.pool.SQLiteDatabasePool;
import net.dorroria.ccps.db.pool.SQLiteSingleConnectionDatabasePool;
import net.dorroria.ccps.geopackage.context.GeoPackageContext;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.LargeFileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.map3d.core.binary.BinaryData;

public class GeoPackageManager implements CCPSLoadable  {
	//  Root and Property tables
	private static final int ROOT_ID = -1;
	private static final String ROOT_TILESET = "tileset";
	private static final String TILES = "tiles";

	/**
	 * Each id is 1-based and follows declaration order; keep the numbering in step if a constant
	 * is added or moved.
	 */
	private enum RootTable {
		ID (1, "id"),
		VERSION (2, "version"),
		TILESET_VERSION (3, "tileset_version"),
		GLTF_UP_AXIS (4, "gltf_up_axis"),
		GEOMETRIC_ERROR (5, "geometric_error"),
		IS_ROOT (6, "is_root"),
		ROOT_TILE_ID (7, "root_tile_id");

		int id;
		String sql;
		RootTable(int id, String sql){
			this.id = id;
			this.sql = sql;
		}
	}

	private enum PropertyTable {
		TILESET_ID (1, "tileset_id"),
		NAME (2, "name"),
		MINIMUM (3, "minimum"),
		MAXIMUM (4, "maximum");

		int id;
		String sql;
		PropertyTable(int id, String sql){
			this.id = id;
			this.sql = sql;
		}
	}

	//Tile Table
	private enum TileTable {
		ID (1, "id"),
		PARENT_TILE_ID (2, "parent_tile_id"),
		BOUNDING_VOlUME (3, "bounding_volume"),
		VIEWER_REQUEST_VOLUME (4, "viewer_request_volume"),
		GEOMETRIC_ERROR (5, "geometric_error"),
		REFINE (6, "refine"),
		TRANSFORM (7, "transform"),
		CONTENT_BOUNDING_VOLUME (8, "content_bounding_volume"),
		CONTENT_TILESET_ID (9, "content_tileset_id"),
		CONTENT_DATA (10, "content_data");

		int id;
		String sql;
		TileTable(int id, String sql){
			this.id = id;
			this.sql = sql;
		}
	}

	protected static final Logger LOG = LoggerFactory.getLogger();

	public static SQLiteDatabasePool DB_POOL = new SQLiteSingleConnectionDatabasePool();

	/**
	 * A list of currently connected GeoPackage objects.
	 */
	protected final List<GeoPackage> allGeoPackages;
	/**
	 * A list of disconnected GeoPackage objects.
	 */
	protected final List<GeoPackage> allDisconnectedGeoPackages;
	/**
	 * A mapping of existing identifiers to ManageableOverlay
	 */
	private final Map<String, ManageableOverlay> identifierToOverlayMap;
	/**
	 * A mapping of identifiers to revisable in GeoPackage
	 */
	protected final Map<String, Boolean> isRevisableMap;

	protected final Map<String, BinaryData> tiles3dResourceMap = new HashMap<>();

	protected ProgressTaskManager progressTaskManager;

	public final static String SERVICE_ENDPOINT = "GEOPACKAGE";

	/**
	 * IF NOT EXISTS lets initDataModel run on every construction or script call without error. The
	 * UNIQUE constraint stops one path being recorded twice.
	 */
	protected final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS user.knownGeoPackages (" +
					"filepath TEXT, " +
					"CONSTRAINT uniqueFilepath UNIQUE (filepath)" +
					")";
	protected final String DELETE_GEOPACKAGE_PATH =
			"DELETE FROM user.knownGeoPackages WHERE filepath=?";

	protected final String SELECT_FILE_PATHS =
			"SELECT filepath FROM user.knownGeoPackages";

	/**
	 * The LEFT OUTER JOIN keeps contents rows with no matching SRS, which leaves the SRS columns
	 * null. The concatenation yields e.g. organization "epsg" with id 4326 as "EPSG4326".
	 */
	protected static final String QUERY_GEOPACKAGE_CONTENTS_TABLE_SQL = "SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id";
	/**
	 * Contents come from the "staged" schema, but SRS definitions are still read from the main
	 * gpkg_spatial_ref_sys.
	 */
	protected static final String QUERY_GEOPACKAGE_CONTENTS_TABLE_STAGED_SQL = "SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM staged.gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id";
	protected static final String QUERY_GEOPACKAGE_EXTENDED_CONTENTS_TABLE = "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable FROM gpkgext_extended_contents ec WHERE ec.table_name = ?";
	protected static final String QUERY_GEOPACKAGE_EXTENDED_CONTENTS_TABLE_V2 = "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable, ec.layer_filter FROM gpkgext_extended_contents ec WHERE ec.table_name = ?";
	protected static final String QUERY_TILE_MATRIX_TABLE = "SELECT zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size FROM gpkg_tile_matrix WHERE table_name = ? ORDER BY zoom_level ASC";
	protected static final String QUERY_TILE_MATRIX_SET_TABLE = "SELECT srs_id, min_x, min_y, max_x, max_y FROM gpkg_tile_matrix_set WHERE table_name = ?";
	protected static final String QUERY_VECTOR_TILE_LAYER_TABLE_V1 = "SELECT id, table_name, name, description, minzoom, maxzoom FROM gpkgext_vt_layers where table_name = ?";
	protected static final String QUERY_VECTOR_TILE_LAYER_TABLE_V0 = "SELECT id, table_name, name, description, min_zoom, max_zoom, attributes_table_name FROM gpkgext_vt_layers where table_name = ?";
	protected static final String QUERY_VECTOR_TILE_LAYER_TABLE = "SELECT id, table_name, name, description, minzoom, maxzoom, attributes_table_name FROM gpkgext_vt_layers where table_name = ?";
	protected static final String QUERY_VECTOR_TILE_LAYER_TABLE_WITH_STYLE = "SELECT id, table_name, name, description, minzoom, maxzoom, attributes_table_name, stylable_layer_set FROM gpkgext_vt_layers where table_name = ?";
	protected static final String QUERY_MAPPING_TABLE = "SELECT mapping_table_name FROM gpkgext_relations WHERE base_table_name = ? and related_table_name = ?";
	protected static final String QUERY_VECTOR_TILE_FIELDS_TABLE = "SELECT vtl.table_name, vtf.name, vtf.type, vtl.name FROM gpkgext_vt_fields vtf LEFT JOIN gpkgext_vt_layers  vtl ON vtf.layer_id = vtl.id WHERE vtl.table_name = ? and vtl.name = ?";
	protected static final String QUERY_VECTOR_TILE_FIELDS_ALTERNATE_TABLE = "SELECT name, type FROM gpkgext_vt_fields  WHERE layer_id = ?";
	protected static final String QUERY_SYMBOL_TABLE_BY_SYMBOL_ID = "SELECT id, symbol_id, content_type, symbol, title, description FROM gpkgext_symbols WHERE symbol_id = ?";
	protected static final String QUERY_GEOMETRY_INFORMATION = "SELECT column_name, geometry_type_name, srs_id FROM gpkg_geometry_columns WHERE table_name=?";
	protected static final String QUERY_VALIDATION = "SELECT * FROM gpkg_contents";

	/**
	 * Declared volatile so that the double-checked locking in getInstance never hands another
	 * thread a reference to a half-constructed manager.
	 */
	protected static volatile GeoPackageManager instance;

	public enum DataType {
		TILES("tiles"),
		TILES3D("3dtiles"),
		FEATURES("features"),
		ELEVATION("2d-gridded-coverage"),
		VECTORTILE("vector-tiles"),
		DCS_FEATURES("dcs-features")
		;

		private String dataType;

		DataType(String dataType) {
			this.dataType = dataType;
		}

		public String getDataType() {
			return dataType;
		}
	}

	protected GeoPackageManager() {
		allGeoPackages = new ArrayList<>();
		allDisconnectedGeoPackages = new ArrayList<>();
		identifierToOverlayMap = new HashMap<>();
		isRevisableMap = new HashMap<>();

		initDataModel();
	}

	@ScriptCallable
	public final void initDataModel() {
		// The table lives in the attached "user" database, so nothing is created when that
		// database is not attached.
		if (DataModel.getInstance().isDatabaseAttached("user")) {
			SQL.execute(CREATE_TABLE);
		}
	}

	@ScriptCallable
	public static GeoPackageManager getInstance() {
		if (instance == null) {
			synchronized (GeoPackageManager.class) {
				// Checked a second time inside the lock because another thread may have created
				// the instance while this one waited; without it two managers could exist.
				if (instance == null) {
					instance = new GeoPackageManager();
				}
			}
		}
		return instance;
	}

	@ScriptCallable
	public boolean isValidGeoPackage(String filepath) {
		File file = new File(filepath);
		if (file.exists()) {
			// String.matches must match the whole name and is case-sensitive, so "a.gpkg" passes
			// but "a.GPKG" and "a.gpkg.bak" do not.
			if (file.isFile() && file.getName().matches(".*\\.gpkg|.*\\.sgpkg")) {
				return true;
			} else if (file.isDirectory()) {
				File allFiles[] = file.listFiles();
				if(allFiles != null && allFiles.length > 0) {
					for (File curFile : allFiles) {
						if (curFile.isFile() && (curFile.getName().matches(".*\\.gpkg|.*\\.sgpkg|.*\\.gpkg-journal|.*\\.sgpkg-journal"))) {
							// Good
						} else {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@ScriptCallable
	public void downloadGeoPackage(String url, String callBackFunctionId, Object... args) {
		downloadGeoPackage(url, false, null, callBackFunctionId, args);
	}

	@ScriptCallable
	public void downloadGeoPackage(String url, boolean useBasicCredentials, String fileName, String callBackFunctionId, Object... args) {
		try {
			LargeFileDownloader largeFileDownloader = HttpClientFactory.createLargeFileDownloader(null,
					FunctionBasedCallback.createCallback(callBackFunctionId, args), null);
			largeFileDownloader.downloadFile(url, useBasicCredentials, fileName);
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to download GeoPackage: ", e);
		}
	}

	@ScriptCallable
	@Deprecated
	public String downloadGeoPackage(String url) {
		try {
			String[] splitStrs = url.split("/");
			File file = FileDownloader.downloadFileFromUrl(url, splitStrs[splitStrs.length-1]);
			return file.getAbsolutePath();
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to download GeoPackage: ", e);
		}
		return null;
	}

	@ScriptCallable
	public String openGeoPackageFile(String filepath, boolean synchronous, boolean hasEditPermission) {
		return this.openGeoPackageFile(filepath, synchronous, hasEditPermission, true);
	}

	public String openGeoPackageFile(String filepath, boolean synchronous, boolean hasEditPermission, boolean upgradeExtendedContents) {
		if (filepath != null && !"".equals(filepath.trim())) {
			filepath = filepath.replace("file:///", "/");
			File geoPackageFile = new File(filepath);
			if (geoPackageFile.exists()) {
				// A file that is already open returns success without being initialised again. The
				// match uses File.equals, which compares the abstract path, so two different
				// spellings of one file are treated as different.
				for (GeoPackage geoPackage : allGeoPackages) {
					if (geoPackage != null && geoPackageFile.equals(geoPackage.getGeoPackageFile())) {
						return I18N.getString("success");
					}
				}
			}

			GeoPackage geoPackage = geoPackageFile.isDirectory()? new GeoPackageDir(geoPackageFile): new GeoPackage(geoPackageFile, hasEditPermission);
			if(geoPackageFile.exists()) {
				if (initGeoPackage(geoPackage, synchronous, upgradeExtendedContents)) {
					return I18N.getString("success");
				} else {
					return I18N.getString("problem_while_opening_gpkg");
				}
			} else {
				DB_POOL.releasePooledDatabase(geoPackageFile.getAbsolutePath());
				if (!allDisconnectedGeoPackages.contains(geoPackage)) {
					allDisconnectedGeoPackages.add(geoPackage);
				}
				return I18N.getString("file_does_not_exist");
			}
		} else {
			return I18N.getString("unable_to_locate_file");
		}
	}

	@ScriptCallable
	public String openGeoPackageFile(String filepath, boolean hasEditPermission) {
		File gpkg = new File(filepath);
		// Zero-length files get the same "file does not exist" answer as missing ones and never
		// reach the opening code.
		if (gpkg.exists() && gpkg.length() > 0) {
			return openGeoPackageFile(filepath, false, hasEditPermission);
		} else {
			return I18N.getString("file_does_not_exist");
		}
	}

	@ScriptCallable
	public void setDisconnected(String filepath) {
		if (filepath != null && !"".equals(filepath.trim())) {
			filepath = filepath.replace("file:///", "/");
			File geoPackageFile = new File(filepath);
			GeoPackage geoPackage = geoPackageFile.isDirectory() ? new GeoPackageDir(geoPackageFile) : new GeoPackage(geoPackageFile);
			if (!allDisconnectedGeoPackages.contains(geoPackage)) {
				allDisconnectedGeoPackages.add(geoPackage);
			}
		}
	}


	@ScriptCallable
	public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
		this.progressTaskManager = progressTaskManager;
	}



	/**
	 * Groups are E/W, three longitude digits, N/S, two latitude digits, then a dot and any suffix,
	 * e.g. "E012N34.dat".
	 */
	private Pattern mgcpCellPattern = Pattern.compile("([WE])(\\d{3})([NS])(\\d{2})\\..*");

	private static Map<String, Boolean> hasTableCache = new HashMap<>();
	public static Map<String, Boolean> hasTableAutoIncrementCache = new HashMap<>();
	private static Map<String, Boolean> hasTableColumnCache = new HashMap<>();
	private static Map<String, List<GeometryColumn>> geomColumnsCache = new HashMap<String, List<GeometryColumn>>();
	private static Map<String, String> primaryColumnCache = new HashMap<String, String>();
	private static Map<String, List<TableColumn>> tableColumnsCache = new HashMap<String, List<TableColumn>>();
	private static Map<String, List<GeoPackageContext>> contextsCache = new HashMap<String, List<GeoPackageContext>>();


	public static final Style DEFAULT_STYLE;

	static {
		// Red 3-pixel opaque stroke with a 10% red fill.
		DEFAULT_STYLE = new Style();
		DEFAULT_STYLE.setStrokeWeight(3.0);
		DEFAULT_STYLE.setStrokeColor("#FF0000");
		DEFAULT_STYLE.setStrokeOpacity(1.0);
		DEFAULT_STYLE.setFillColor("#FF0000");
		DEFAULT_STYLE.setFillOpacity(0.1);
	}

	/**
	 * Read once at class load; the default is "JSON" when the property is unset.
	 */
	public static final String DEFAULT_STYLE_ENCODING = PropertyManager.stringValueForKey("DEFAULT_STYLE_ENCODING", "JSON");

	/**
	 * Maps a staged feature id to the main-database feature id through the shared feature_uuid.
	 */
	private static final String SELECT_ORIGINAL_FEATURE_ID = "SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = (SELECT feature_uuid FROM staged.gpkg_feature_uuids WHERE feature_id = ? and table_name = ?)";


	public static final int UNDEFINED_GEOGRAPHIC_SRS = 0;

	public static final int UNDEFINED_CARTESIAN_SRS = -1;

}
