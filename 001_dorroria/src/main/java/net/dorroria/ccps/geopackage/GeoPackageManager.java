/*
 * Keeps the application's registry of connected and disconnected GeoPackage files and turns each
 * file's gpkg_contents rows into typed layers and map overlays, which can be nested under view or
 * TOC-group overlays. Opening runs openGeoPackageFile, then initGeoPackage, then
 * loadGeoPackageLayers. That last step fills each layer through populateLayer, then completes
 * per-layer extended settings inline or on a worker thread. Rendering and inspection code calls
 * back in for feature overviews, feature details and related rows, raster, vector and encrypted
 * tiles, elevation, 3D tilesets and encrypted features, each borrowing a connection from the
 * shared DB_POOL. Static caches keyed by database path remember schema facts such as table and
 * column existence, primary keys and geometry columns. The single instance comes from getInstance.
 */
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageDirLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotation;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationReference;
import net.dorroria.ccps.geopackage.style.GeoPackageStyle;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleableLayerSet;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayOrderMatcher;
import net.dorroria.ccps.obj.panel.map.projection.MercatorProjectionGeoPoint;
import java.util.Comparator;
import java.util.LinkedHashSet;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.toc.GroupDefinition;
import net.dorroria.ccps.geopackage.toc.TOCGroup;
import net.dorroria.ccps.geopackage.views.ViewVisibility;
import java.util.Iterator;
import net.dorroria.ccps.geopackage.extensions.GeopackageExtensionsDao;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import java.io.IOException;
import net.dorroria.ccps.geopackage.attribs.Attribute;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.attribs.AttributeValue;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.layers.index.GeoPackageIndexTable;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadataInfo;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.views.GeneralizedTable;
import net.dorroria.ccps.graphics.FontFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import java.io.ByteArrayInputStream;
import java.util.Locale;
import net.dorroria.ccps.db.OperationCanceledException;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageBlobFeatureData;
import net.dorroria.ccps.geopackage.context.GeoPackageContextContent;
import net.dorroria.ccps.geopackage.context.GeoPackageContextOffering;
import net.dorroria.ccps.geopackage.context.GeoPackageContextOperation;
import net.dorroria.ccps.geopackage.context.GeoPackageContextResource;
import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileOverlay;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileField;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.geopackage.layers.HasGeoPackageLayer;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleReference;
import net.dorroria.ccps.geopackage.style.GeoPackageSymbol;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.map3d.context.Context;
import java.util.Arrays;
import net.dorroria.ccps.geopackage.dcs.GeoPackageTileData;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.geopackage.sync.RevisionAudit;
import net.dorroria.ccps.geopackage.sync.SyncFactory;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileFormat;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileUtil;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.openapi.ogc.dcs.CacheableKey;
import net.dorroria.ccps.script.FileManager;
import java.net.URI;
import java.util.UUID;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationDAO;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.geopackage.layers.GriddedCoverageAncillaryMetadata;
import net.dorroria.ccps.geopackage.layers.GriddedTileAncillaryMetadata;
import net.dorroria.ccps.geopackage.revisions.CustomChangeFileOps;
import net.dorroria.ccps.geopackage.revisions.RevisionNode;
import net.dorroria.ccps.geopackage.revisions.RevisionTree;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.geopackage.sync.SyncCallback;
import net.dorroria.ccps.geopackage.sync.SyncClient;
import net.dorroria.ccps.geopackage.sync.SyncClientCallback;
import net.dorroria.ccps.geopackage.sync.SyncServer;
import net.dorroria.ccps.geopackage.sync.SyncServerCallback;
import net.dorroria.ccps.script.Display;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.ccps.geopackage.tiles3d.schema.AssetSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.BoundingVolumeSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TileContentSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TileSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TilesetSchema;
import net.dorroria.ccps.i19139.ISOMetadata;
import java.security.interfaces.RSAPrivateKey;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;

/**
 * Builds map overlays from GeoPackage layers, nesting them under views or TOC groups when the
 * package defines them.
 *
 * Loads layers, attribute dictionaries, style rules and feature overviews from GeoPackage files.
 *
 * This class is used to get/update/delete/create/... GeoPackage information for the
 * Geopackage file.
 *
 * Loads GeoPackage features that lie in the visible map area and decrypts each row into
 * displayable features.
 */
public class GeoPackageManager implements CCPSLoadable  {
	//  Root and Property tables
	private static final int ROOT_ID = -1;
	/**
	 * Same text that getTileSetSchema compares its tilesetId argument with when it picks the row
	 * flagged as root instead of looking a tileset up by id.
	 */
	private static final String ROOT_TILESET = "tileset";
	private static final String TILES = "tiles";

	/**
	 * Columns of the tileset table named after a 3D tiles layer. Each id is the 1-based position
	 * of the column in getTileSetSchema's select list, so readers subtract one to get the 0-based
	 * cursor index; for example GEOMETRIC_ERROR with id 5 is read from index 4. IS_ROOT is used
	 * only in the WHERE clause and is never selected.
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

	/**
	 * Columns of the <layer>_properties table. TILESET_ID appears only in the WHERE clause, so the
	 * selected columns start at NAME and readers subtract two: NAME 2 gives index 0, MINIMUM 3
	 * gives index 1 and MAXIMUM 4 gives index 2.
	 */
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
		/**
		 * Columns of the <layer>_tiles table in the order getTileSetSchema selects them in its
		 * recursive query, so id - 1 is the cursor index, from ID at 0 to CONTENT_DATA at 9. The
		 * query appends 'is null' to CONTENT_DATA, so index 9 holds a 1 or 0 flag rather than the
		 * blob itself.
		 */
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

	/**
	 * Shared by every instance and by the static helpers. getSQLiteDatabase borrows connections
	 * from it by absolute file path, and releasePooledDatabase or releaseAllPooledDatabases drop
	 * them when a file is missing, deleted, disconnected or on a removed drive. The field is
	 * public and not final, so another SQLiteDatabasePool can be assigned before any file is
	 * opened.
	 */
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

	/**
	 * Cache of 3D tileset resource blobs keyed as 'layer:descriptor', filled by
	 * cacheTilesetResource and getTilesetResource. Nothing in this class removes entries.
	 */
	protected final Map<String, BinaryData> tiles3dResourceMap = new HashMap<>();

	/**
	 * Optional. When set, the background optimisation task in loadGeoPackageLayers reports its
	 * start, finish or failure to it. When null, that work runs without any progress reporting.
	 */
	protected ProgressTaskManager progressTaskManager;

	/**
	 * getOverlay and getFilePath compare the caller's endpoint with the same literal "GEOPACKAGE"
	 * text, so both return null for any other endpoint.
	 */
	public final static String SERVICE_ENDPOINT = "GEOPACKAGE";

	/**
	 * Per-user list of GeoPackage paths kept in the attached 'user' database. The UNIQUE
	 * constraint lets a path appear at most once. initDataModel creates the table only when that
	 * database is attached.
	 */
	protected final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS user.knownGeoPackages (" +
					"filepath TEXT, " +
					"CONSTRAINT uniqueFilepath UNIQUE (filepath)" +
					")";
	/**
	 * deleteGeoPackage runs the same statement written inline, binding the package file's absolute
	 * path.
	 */
	protected final String DELETE_GEOPACKAGE_PATH =
			"DELETE FROM user.knownGeoPackages WHERE filepath=?";

	protected final String SELECT_FILE_PATHS =
			"SELECT filepath FROM user.knownGeoPackages";

	/**
	 * populateLayer reads the contents rows by this column order: 0 data_type, 1 table_name, 2
	 * identifier, 3 description, 4 to 7 min_x, max_x, min_y, max_y, 8 an SRS name built from
	 * upper(organization) followed by the code, 9 srs_id, 10 WKT definition, 11 rowid. For example
	 * 'epsg' with code 4326 becomes 'EPSG4326'. The LEFT OUTER JOIN keeps contents rows whose
	 * srs_id has no spatial reference entry, with those columns null.
	 */
	protected static final String QUERY_GEOPACKAGE_CONTENTS_TABLE_SQL = "SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id";
	/**
	 * Same column layout read from the staged schema's contents table. The spatial reference table
	 * is still the main one, so staged rows resolve SRS definitions from the main schema.
	 */
	protected static final String QUERY_GEOPACKAGE_CONTENTS_TABLE_STAGED_SQL = "SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM staged.gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id";
	/**
	 * Two variants exist because older packages lack the layer_filter column. loadGeoPackageLayers
	 * checks with hasTableColumn and runs the four-column form only when the column exists.
	 */
	protected static final String QUERY_GEOPACKAGE_EXTENDED_CONTENTS_TABLE = "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable FROM gpkgext_extended_contents ec WHERE ec.table_name = ?";
	protected static final String QUERY_GEOPACKAGE_EXTENDED_CONTENTS_TABLE_V2 = "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable, ec.layer_filter FROM gpkgext_extended_contents ec WHERE ec.table_name = ?";
	/**
	 * Sorted by zoom level ascending, so the last tile matrix of the built set is the highest
	 * zoom. getElevation relies on this when it takes the final matrix as the most detailed one.
	 */
	protected static final String QUERY_TILE_MATRIX_TABLE = "SELECT zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size FROM gpkg_tile_matrix WHERE table_name = ? ORDER BY zoom_level ASC";
	protected static final String QUERY_TILE_MATRIX_SET_TABLE = "SELECT srs_id, min_x, min_y, max_x, max_y FROM gpkg_tile_matrix_set WHERE table_name = ?";
	/**
	 * getVectorTileLayers picks one of these four: the form with stylable_layer_set when that
	 * column exists; otherwise, if attributes_table_name exists, the min_zoom/max_zoom form when
	 * min_zoom exists or else the minzoom/maxzoom form; and this attribute-less form when neither
	 * column exists. All four put id, table_name, name, description and the two zoom columns
	 * first.
	 */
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
	 * volatile makes the double-checked locking in getInstance publish a fully constructed manager
	 * to threads that skip the synchronized block.
	 */
	protected static volatile GeoPackageManager instance;

	/**
	 * Maps gpkg_contents.data_type values to layer classes in getGeoPackageLayer, compared
	 * ignoring case. For example '2d-gridded-coverage' produces an elevation layer. A data_type
	 * matching none of these yields no layer, and that contents row is skipped.
	 */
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

	/**
	 * Reached through getInstance or a subclass. The lists and maps start empty, and initDataModel
	 * runs at once, so the known-packages table exists whenever the 'user' database is already
	 * attached.
	 */
	protected GeoPackageManager() {
		allGeoPackages = new ArrayList<>();
		allDisconnectedGeoPackages = new ArrayList<>();
		identifierToOverlayMap = new HashMap<>();
		isRevisableMap = new HashMap<>();

		initDataModel();
	}

	@ScriptCallable
	public final void initDataModel() {
		// When the 'user' database is not attached this does nothing, so calling it again after
		// attaching is how the table gets created. IF NOT EXISTS leaves an existing table as it
		// is.
		if (DataModel.getInstance().isDatabaseAttached("user")) {
			SQL.execute(CREATE_TABLE);
		}
	}

	@ScriptCallable
	public static GeoPackageManager getInstance() {
		// The first null check avoids locking once the instance exists. The second, inside the
		// lock, stops two threads that both saw null from creating two managers.
		if (instance == null) {
			synchronized (GeoPackageManager.class) {
				if (instance == null) {
					instance = new GeoPackageManager();
				}
			}
		}
		return instance;
	}

	@ScriptCallable
	public boolean isValidGeoPackage(String filepath) {
		// A file counts only if its whole name ends in .gpkg or .sgpkg, because matches() must
		// cover the entire string; 'a.gpkg.bak' fails. Paths that do not exist are rejected.
		File file = new File(filepath);
		if (file.exists()) {
			if (file.isFile() && file.getName().matches(".*\\.gpkg|.*\\.sgpkg")) {
				return true;
			} else if (file.isDirectory()) {
				// A directory counts only when it lists at least one entry and every entry is a
				// file named .gpkg, .sgpkg or one of their -journal forms. A single subdirectory
				// or other file makes it invalid, and an empty or unlistable directory falls
				// through to false.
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
		// Convenience form with no basic credentials and no explicit file name.
		downloadGeoPackage(url, false, null, callBackFunctionId, args);
	}

	@ScriptCallable
	public void downloadGeoPackage(String url, boolean useBasicCredentials, String fileName, String callBackFunctionId, Object... args) {
		try {
			// The callback built from callBackFunctionId and args receives the download outcome.
			// Exceptions thrown while creating or starting the downloader are logged and not
			// rethrown.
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
			// The saved file is named after the last path segment of the URL, so a URL ending in
			// '/dir/a.gpkg' saves 'a.gpkg'. Any failure is logged and null is returned instead of
			// a path.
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
		// Script-facing form that always asks for the extended-contents upgrade step during
		// loading.
		return this.openGeoPackageFile(filepath, synchronous, hasEditPermission, true);
	}

	public String openGeoPackageFile(String filepath, boolean synchronous, boolean hasEditPermission, boolean upgradeExtendedContents) {
		if (filepath != null && !"".equals(filepath.trim())) {
			filepath = filepath.replace("file:///", "/");
			File geoPackageFile = new File(filepath);
			if (geoPackageFile.exists()) {
				for (GeoPackage geoPackage : allGeoPackages) {
					if (geoPackage != null && geoPackageFile.equals(geoPackage.getGeoPackageFile())) {
						return I18N.getString("success");
					}
				}
			}

			// A directory becomes a GeoPackageDir so each contained file is loaded as its own set
			// of layers under one directory layer.
			GeoPackage geoPackage = geoPackageFile.isDirectory()? new GeoPackageDir(geoPackageFile): new GeoPackage(geoPackageFile, hasEditPermission);
			// Existence is checked again here because the first check only guards the already-open
			// shortcut.
			if(geoPackageFile.exists()) {
				if (initGeoPackage(geoPackage, synchronous, upgradeExtendedContents)) {
					return I18N.getString("success");
				} else {
					return I18N.getString("problem_while_opening_gpkg");
				}
			} else {
				// For a missing file, any pooled connection for that path is released and the
				// package is remembered as disconnected, so externalStorageInserted can retry it
				// later.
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
		// Also rejects zero-length files before delegating, and always loads with synchronous set
		// to false.
		File gpkg = new File(filepath);
		if (gpkg.exists() && gpkg.length() > 0) {
			return openGeoPackageFile(filepath, false, hasEditPermission);
		} else {
			return I18N.getString("file_does_not_exist");
		}
	}

	@ScriptCallable
	public void setDisconnected(String filepath) {
		// Records a package as disconnected without opening it, using the same prefix rewrite as
		// openGeoPackageFile. contains relies on GeoPackage's equals, so a repeat is skipped only
		// when that treats the two objects as equal.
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
		// Must be set before files are opened for background optimisation to report progress.
		this.progressTaskManager = progressTaskManager;
	}



	/**
	 * Groups are E/W, three longitude digits, N/S, two latitude digits, then a dot and any suffix,
	 * e.g. "E012N34.dat". Because find() is used rather than matches(), the cell code may appear
	 * anywhere in the file name.
	 */
	private Pattern mgcpCellPattern = Pattern.compile("([WE])(\\d{3})([NS])(\\d{2})\\..*");

	/**
	 * Schema lookup caches shared by every instance, keyed by database path plus names, for
	 * example '/maps/a.gpkg|main.roads'. Entries are never invalidated on their own, and
	 * clearHasTableColumnCache empties only the table and column caches. A table created after its
	 * first lookup therefore keeps reporting false until that method runs.
	 */
	private static Map<String, Boolean> hasTableCache = new HashMap<>();
	/**
	 * Unlike the other caches, the key is the table name alone, with no database path.
	 */
	public static Map<String, Boolean> hasTableAutoIncrementCache = new HashMap<>();
	private static Map<String, Boolean> hasTableColumnCache = new HashMap<>();
	private static Map<String, List<GeometryColumn>> geomColumnsCache = new HashMap<String, List<GeometryColumn>>();
	private static Map<String, String> primaryColumnCache = new HashMap<String, String>();
	private static Map<String, List<TableColumn>> tableColumnsCache = new HashMap<String, List<TableColumn>>();
	/**
	 * Holds OWS context lists built by getContexts, keyed by database path and the caller's table
	 * name. Empty lists are cached as well.
	 */
	private static Map<String, List<GeoPackageContext>> contextsCache = new HashMap<String, List<GeoPackageContext>>();


	/**
	 * Single instance handed to createGeoPackageFeature for every feature read when style rules
	 * are not joined. When they are joined, a fresh Style is used per feature instead.
	 */
	public static final Style DEFAULT_STYLE;

	static {
		DEFAULT_STYLE = new Style();
		DEFAULT_STYLE.setStrokeWeight(3.0);
		DEFAULT_STYLE.setStrokeColor("#FF0000");
		DEFAULT_STYLE.setStrokeOpacity(1.0);
		DEFAULT_STYLE.setFillColor("#FF0000");
		DEFAULT_STYLE.setFillOpacity(0.1);
	}

	/**
	 * Read once when the class loads. It falls back to "JSON" when the property is absent.
	 */
	public static final String DEFAULT_STYLE_ENCODING = PropertyManager.stringValueForKey("DEFAULT_STYLE_ENCODING", "JSON");

	/**
	 * Maps a staged feature id to its main-schema id through the shared feature_uuid.
	 * getOriginalFeatureId runs the same SQL inline.
	 */
	private static final String SELECT_ORIGINAL_FEATURE_ID = "SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = (SELECT feature_uuid FROM staged.gpkg_feature_uuids WHERE feature_id = ? and table_name = ?)";


	/**
	 * populateLayer rejects layers that require an SRS when srs_id equals this value or
	 * UNDEFINED_CARTESIAN_SRS.
	 */
	public static final int UNDEFINED_GEOGRAPHIC_SRS = 0;

	public static final int UNDEFINED_CARTESIAN_SRS = -1;

	/**
	 * Loads every layer of a package and wraps them in a GeoPackageGroup. For a single file,
	 * feature layers record whether they have rows, view or TOC-group overlays are built, and
	 * overlays are registered by identifier. On success the package leaves the disconnected list,
	 * joins the connected list, and true is returned. Any exception is logged and false returned,
	 * with the two package lists untouched.
	 */
	public boolean initGeoPackage(GeoPackage geoPackage, boolean synchronous, boolean upgradeExtendedContents) {
		try {
			GeoPackageDirLayer gpDirLayer = null;
			List<File> gpFiles = new LinkedList<>();
			// A directory gets one GeoPackageDirLayer registered under the directory's absolute
			// path. Every layer found in its files is later added to that layer rather than to the
			// package.
			if (geoPackage instanceof GeoPackageDir) {
				Collections.addAll(gpFiles, ((GeoPackageDir) geoPackage).getGeoPackageFiles());
				gpDirLayer = new GeoPackageDirLayer(geoPackage);
				gpDirLayer.setIdentifier(geoPackage.getGeoPackageFile().getAbsolutePath());
				gpDirLayer.setTitle(geoPackage.getGeoPackageFile().getName());
				gpDirLayer.setDescription(geoPackage.getDescription());
				geoPackage.add(gpDirLayer);
				identifierToOverlayMap.put(gpDirLayer.getIdentifier(), gpDirLayer.getOverlay());
			} else {
				gpFiles.add(geoPackage.getGeoPackageFile());
			}
			final List<GeoPackageLayer> layers = new LinkedList<>();
			for (File curGpFile : gpFiles) {
				Matcher m = mgcpCellPattern.matcher(curGpFile.getName());
				// Worked example: 'W005S12.gpkg' gives lon -5 and lat -12, so the corners are
				// (-5,-12) and (-4,-11) in degrees, each converted to Mercator. The +1.0 always
				// moves east and north, giving a one-degree square. Such files are never opened
				// here; a plain tile layer is created for them.
				if (gpDirLayer != null && m.find()) {
					// one-degree cell file: bounds come from the file name instead of loading the package
					final String lonIndicator = m.group(1);
					final double lonDegree = Double.parseDouble(m.group(2));
					final String latIndicator = m.group(3);
					final double latDegree = Double.parseDouble(m.group(4));
					final double llLatMerc = MercatorProjectionGeoPoint.convertLatToMercator((latIndicator.equals("S") ? -1 : 1) * latDegree);
					final double llLonMerc = MercatorProjectionGeoPoint.convertLonToMercator((lonIndicator.equals("W") ? -1 : 1) * lonDegree);
					final double urLatMerc = MercatorProjectionGeoPoint.convertLatToMercator((latIndicator.equals("S") ? -1 : 1) * latDegree + 1.0);
					final double urLonMerc = MercatorProjectionGeoPoint.convertLonToMercator((lonIndicator.equals("W") ? -1 : 1) * lonDegree + 1.0);
					final Envelope extents = new Envelope(SRS.EPSG3857, llLonMerc, llLatMerc, urLonMerc, urLatMerc);
					final GeoPackage thisGeoPackage = new GeoPackage(curGpFile);
					final GeoPackageTileLayer layer = new GeoPackageTileLayer(thisGeoPackage);
					layer.setBounds(extents);
					// 5.590822640287178E8 divided by 2 to the 10th, that is 1024, gives a start
					// scale of about 545978.77.
					layer.setStartScale(5.590822640287178E8 / Math.pow(2.0, 10.0));
					layers.add(layer);
				} else {

					long _start = System.currentTimeMillis();

					// Each file is loaded with the package object itself as owner, so directory
					// children share the directory package's metadata and extension info.
					layers.addAll(loadGeoPackageLayers(geoPackage, curGpFile, null, synchronous, upgradeExtendedContents));
					LOG.debug(GeoPackageManager.class, "Time to load layers: " + (System.currentTimeMillis() - _start) + "ms");
				}
			}
			final List<Overlay> manageableOverlays = new LinkedList<>();
			// Stays empty for directories, because the loop below only fills it when gpDirLayer is
			// null.
			final List<Overlay> sourceOverlays = new ArrayList<>();

			Map<String, GeoPackageStyleableLayerSet> styleSets = null;

			final Map<String, GeoPackageFeatureOverlay> sourceMap = new HashMap<>();
			// First connection scope: reads the stylable layer sets, then, for a single file only,
			// enables each overlay and indexes feature overlays by layer name so view building can
			// find them.
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				styleSets = getStyleSets(db);
				for (GeoPackageLayer gpLayer : layers) {
					if (gpDirLayer == null) {
						ManageableOverlay overlay = gpLayer.getOverlay();
						overlay.setEnabled(true);
						// hasFeatures comes from hasTableData, which also looks in the staged
						// copy. addToOverlays later skips feature layers with no rows.
						if (overlay instanceof GeoPackageFeatureOverlay) {
							sourceMap.put(((GeoPackageFeatureOverlay) overlay).getLayerName(), (GeoPackageFeatureOverlay) overlay);
							((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().setHasFeatures(hasTableData(db, ((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().getTableName()));
						}
						sourceOverlays.add(overlay);
					}
				}
			}

			final Collection<GeoPackageViewOverlay> viewOverlays;
			// getViewOverlays returns null when the package has neither view nor TOC-group tables,
			// or when an SQL error occurs. hasViews treats both the same as an empty result.
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				viewOverlays = getViewOverlays(geoPackage, db, layers, sourceMap);
			}
			final boolean hasViews = (viewOverlays != null && !viewOverlays.isEmpty());
			// With views present, plain feature layers are left out of the top level because the
			// views hold copies of them. addNonViewFeatureLayers puts back those that no view
			// references. Tile, elevation and non-empty feature layers go through addToOverlays in
			// the other cases.
			for (GeoPackageLayer gpLayer : layers) {
				if (gpDirLayer != null) {
					gpDirLayer.add(gpLayer);
				} else {
					geoPackage.add(gpLayer);
					if (!hasViews || !(gpLayer instanceof GeoPackageFeatureLayer)) {
						addToOverlays(manageableOverlays, gpLayer, true);
					}
				}
			}
			if (hasViews) {
				try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
					// Stored visibility is applied before the view overlays are registered and
					// added, so the first display already reflects it.
					updateViewVisability(db, viewOverlays);
				}
				manageableOverlays.addAll(viewOverlays);
				for (ManageableOverlay manageableOverlay : viewOverlays) {
					identifierToOverlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
				}
				addNonViewFeatureLayers(viewOverlays, layers, manageableOverlays, true);
			} else {
				// Without views, registration covers every source overlay, including empty feature
				// layers left out of manageableOverlays, so lookups by identifier still find them.
				for (Overlay overlay : sourceOverlays) {
					if (overlay instanceof ManageableOverlay) {
						identifierToOverlayMap.put(((ManageableOverlay) overlay).getUniqueIdentifier(), (ManageableOverlay) overlay);
					}
				}
			}

			if (gpDirLayer != null) {
				// The directory overlay is appended last, after any per-file overlays.
				manageableOverlays.add(gpDirLayer.getOverlay());
			}
			// The group is marked read-only when isWriteable reports the file cannot be written.
			// It also keeps the style sets and whether views exist, for later
			// updateGeoPackageGroup calls.
			geoPackage.setGeoPackageGroup(new GeoPackageGroup(geoPackage, manageableOverlays, sourceOverlays, getFeatureLayers(layers), styleSets, hasViews, !isWriteable(geoPackage.getGeoPackageFile())));
			// contains and remove rely on GeoPackage equality, so a package reopened after a
			// disconnect moves from one list to the other here.
			if (!allGeoPackages.contains(geoPackage)) {
				allGeoPackages.add(geoPackage);
			}
			allDisconnectedGeoPackages.remove(geoPackage);
			return true;
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to initGeoPackage: " + geoPackage.getGeoPackageFile().toString(), e);
		}
		return false;
	}

	/**
	 * Builds named stylable layer sets only when the annotation reference table exists and at
	 * least one 'StylableLayerSet' annotation is present. Style annotations become a
	 * style-id-to-tables map. If none of them references a gpkgext_styles row, the result is null
	 * rather than an empty map. Sets are keyed by name, so two sets with the same name keep only
	 * the later one.
	 */
	private Map<String, GeoPackageStyleableLayerSet> getStyleSets(SQLiteDatabase db) throws SQLException {
		if (hasTable(db, "gpkgext_sa_reference")) {
			Map<SemanticAnnotation, List<SemanticAnnotationReference>> annotationMap = SemanticAnnotationDao.getAnnotationMapForType(db, "StylableLayerSet");

			if (!annotationMap.isEmpty()) {

				Map<SemanticAnnotation, List<SemanticAnnotationReference>> styleSAMap = SemanticAnnotationDao.getAnnotationMapForType(db, "style");

				Map<Long, GeoPackageStyle> stylesMap = getStylesMap(db);

				Map<Long, Set<String>> stylesToTables = getStyleToTableMap(styleSAMap);

				if(stylesToTables == null || stylesToTables.isEmpty()){
					return null;
				}

				Map<String, GeoPackageStyleableLayerSet> styleSets = new HashMap<>();

				for(Map.Entry<SemanticAnnotation, List<SemanticAnnotationReference>>  annotationEntry : annotationMap.entrySet()) {
					GeoPackageStyleableLayerSet set = SemanticAnnotationDao.createSet(annotationEntry.getKey(), annotationEntry.getValue(), stylesMap, stylesToTables);
					styleSets.put(set.getName(), set);
				}

				return styleSets;
			}
		}
		return null;
	}

	/**
	 * For each style annotation, the referenced gpkgext_styles row gives the key and every other
	 * referenced table becomes a value. For example, references {gpkgext_styles:7, roads, rivers}
	 * map 7 to {roads, rivers}. Annotations without a style reference are dropped, and a later
	 * annotation with the same style id replaces the earlier table set.
	 */
	private Map<Long, Set<String>> getStyleToTableMap(Map<SemanticAnnotation, List<SemanticAnnotationReference>> styleSAMap) {
		Map<Long, Set<String>>  styleToTable = new HashMap<>();
		for (Map.Entry<SemanticAnnotation, List<SemanticAnnotationReference>> saEntry : styleSAMap.entrySet()) {
			Long styleId = getStyleId(saEntry.getValue());
			if(styleId != null){
				Set<String> tables = new HashSet<>();
				for(SemanticAnnotationReference reference : saEntry.getValue()){
					if(!reference.getTableName().equals("gpkgext_styles")){
						tables.add(reference.getTableName());
					}
				}
				styleToTable.put(styleId, tables);
			}
		}
		return styleToTable;
	}

	/**
	 * The first gpkgext_styles reference wins. Its key value must parse as a long, or the
	 * NumberFormatException reaches the caller.
	 */
	private Long getStyleId(List<SemanticAnnotationReference> references) {
		for(SemanticAnnotationReference reference : references){
			if(reference.getTableName().equals("gpkgext_styles")){
				return Long.valueOf(reference.getKeyValue());
			}
		}
		return null;
	}

	/**
	 * Reads every gpkgext_styles row keyed by id. An SQL error is logged, and whatever was read
	 * before it, possibly nothing, is returned.
	 */
	private Map<Long, GeoPackageStyle> getStylesMap(SQLiteDatabase db) {
		SQLiteCursor cursor = null;
		final Map<Long, GeoPackageStyle> styleMap = new HashMap<>();
		try {
			cursor = db.rawQuery("select id, style, description, uri from gpkgext_styles", null);
			while (cursor.moveToNext()) {
				GeoPackageStyle style = getStyle(cursor);
				styleMap.put(style.getId(), style);
			}
		} catch (SQLException e) {
			LOG.error(GeoPackageManager.class, "Unable to retrieve geopackage styles.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return styleMap;
	}

	private GeoPackageStyle getStyle(SQLiteCursor cursor) {
		// Column order follows the select in getStylesMap: id, style (used as the title),
		// description, uri.
		GeoPackageStyle style = new GeoPackageStyle(cursor.getLong(0));
		style.setTitle(cursor.getString(1));
		style.setDescription(cursor.getString(2));
		style.setUri(cursor.getString(3));
		return style;
	}

	@ScriptCallable
	public void updateGeoPackageGroupServiceLayers(final GeoPackage geoPackage, final String portfolioId) {
		if (geoPackage.getGeoPackageGroup() != null && geoPackage.getGeoPackageGroup().hasViews()) {
			final List<Overlay> viewOverlays = geoPackage.getGeoPackageGroup().getOverlays();
			final Set<String> configuredViews = getConfiguredViews(portfolioId);
			Integer displayOrder = SQL.selectInteger("select max(display_order) from user.service_layers where portfolio_id = ?", new String[]{portfolioId.toString()});
			for (Overlay viewOverlay : viewOverlays) {
				if (viewOverlay instanceof GeoPackageViewOverlay) {
					final GeoPackageViewOverlay overlay = (GeoPackageViewOverlay) viewOverlay;
					updateGeoPackageViewServiceLayers(overlay, portfolioId, displayOrder, configuredViews);
				}
			}
		}
	}

	/**
	 * Integer is immutable, so the increment changes only this call's local value. A child
	 * receives the value after its parent's increment, and siblings each start counting from that
	 * same value. INSERT OR IGNORE leaves rows that already exist alone.
	 */
	private void updateGeoPackageViewServiceLayers(final GeoPackageViewOverlay overlay, final String portfolioId, Integer displayOrder, final Set<String> configuredViews) {
		if (!configuredViews.contains(overlay.getUniqueIdentifier())) {
			displayOrder++;
			SQL.execute("INSERT OR IGNORE INTO user.service_layers (portfolio_id, service_endpoint, layer_name, enabled, display_order, identifiable) VALUES (?, ?, ?, ?, ?, ?)", new String[]{portfolioId.toString(), overlay.getServiceEndpoint(), overlay.getUniqueIdentifier(), "true", displayOrder.toString(), "1"});
		}
		for (GeoPackageViewOverlay child : overlay.getViewChildren()) {
			updateGeoPackageViewServiceLayers(child, portfolioId, displayOrder, configuredViews);
		}
	}

	/**
	 * Collects every layer_name the portfolio already has, so views are matched by unique
	 * identifier whatever their endpoint.
	 */
	private Set<String> getConfiguredViews(final String portfolioId) {
		final Set<String> configuredViews = new HashSet<>();
		configuredViews.addAll(SQL.selectColumnStrings("SELECT layer_name FROM user.service_layers WHERE portfolio_id = ?", new String[]{portfolioId}));
		return configuredViews;
	}

	/**
	 * Rebuilds the overlay structure of an already opened package from its current layers while
	 * keeping user settings. It rechecks feature rows, rebuilds view or TOC overlays, sorts by
	 * display order, then copies state from the old overlays to new ones with matching
	 * identifiers. Returns true on success; any exception is logged and false returned.
	 */
	public boolean updateGeoPackageGroup(GeoPackage geoPackage) {
		try {
			List<GeoPackageLayer> layers = new LinkedList<>();
			layers.addAll(geoPackage.getLayers());
			final List<Overlay> manageableOverlays = new LinkedList<>();
			final List<Overlay> sourceOverlays = new ArrayList<>();

			final Map<String, GeoPackageFeatureOverlay> sourceMap = new LinkedHashMap<>();

			// Captured before anything is rebuilt, because setOverlays below replaces the group's
			// list and the old state is needed for copying.
			final List<ManageableOverlay> originalOverlays = getManagableOverlays(geoPackage.getGeoPackageGroup().getOverlays());

			final Collection<GeoPackageViewOverlay> viewOverlays;
			try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				//create changes staging tables
				StagedChangesHelper.setupChangeStaging(db);

				// setupChangeStaging runs first on this connection, before the staged lookups
				// inside hasTableData and view building.
				for (GeoPackageLayer gpLayer : layers) {
					final ManageableOverlay overlay = gpLayer.getOverlay();
					if (overlay instanceof GeoPackageFeatureOverlay) {
						sourceMap.put(((GeoPackageFeatureOverlay) overlay).getLayerName(), (GeoPackageFeatureOverlay) overlay);
						((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().setHasFeatures(hasTableData(db, ((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().getTableName()));
					}
					sourceOverlays.add(overlay);
				}
				viewOverlays = getViewOverlays(geoPackage, db, layers, sourceMap);
			}

			final boolean hasViews = (viewOverlays != null && !viewOverlays.isEmpty());
			for (GeoPackageLayer gpLayer : layers) {
				geoPackage.add(gpLayer);
				if (!hasViews || !(gpLayer instanceof GeoPackageFeatureLayer)) {
					// Enabling is skipped here; updateOverlayState copies the previous enabled
					// flag afterwards instead.
					addToOverlays(manageableOverlays, gpLayer, false);
				}
			}
			if (hasViews) {
				try (SQLiteDatabase db = getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
					//create changes staging tables
					StagedChangesHelper.setupChangeStaging(db);

					updateViewVisability(db, viewOverlays);
				}
				manageableOverlays.addAll(viewOverlays);
				for (ManageableOverlay manageableOverlay : viewOverlays) {
					identifierToOverlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
				}
				addNonViewFeatureLayers(viewOverlays, layers, manageableOverlays, false);
			}
			// Source overlays are sorted by their display orders before being stored on the group.
			OverlayOrderMatcher.getInstance().sortByDisplayOrders(sourceOverlays);

			//update geopackage group with new overlay configuration
			geoPackage.getGeoPackageGroup().setHasViews(hasViews);
			geoPackage.getGeoPackageGroup().setSourceOverlays(sourceOverlays);
			geoPackage.getGeoPackageGroup().setFeatureLayers(getFeatureLayers(layers));

			//copy state from existing configuration
			if (hasViews) {
				// State is copied into the list that becomes the group's overlays: the view tree
				// when views exist, otherwise the flat source list. New overlays without an
				// identifier match keep their defaults.
				updateOverlayState(originalOverlays, getManagableOverlays(manageableOverlays));
				OverlayOrderMatcher.getInstance().sortByDisplayOrders(manageableOverlays);
				geoPackage.getGeoPackageGroup().setOverlays(manageableOverlays);
			} else {
				updateOverlayState(originalOverlays, getManagableOverlays(sourceOverlays));
				geoPackage.getGeoPackageGroup().setOverlays(sourceOverlays);
			}
			if (!allGeoPackages.contains(geoPackage)) {
				allGeoPackages.add(geoPackage);
			}
			allDisconnectedGeoPackages.remove(geoPackage);
			// Sets the group's scale percent again to its current value after the overlay list was
			// replaced.
			geoPackage.getGeoPackageGroup().setScalePercent(geoPackage.getGeoPackageGroup().getScalePercent());
			return true;
		} catch (Exception e) {
			LOG.warn(GeoPackageManager.class, "Failed to initGeoPackage: " + geoPackage.getGeoPackageFile().toString(), e);
		}
		return false;
	}

	/**
	 * Keeps only overlays that are ManageableOverlay instances, in their original order.
	 */
	private List<ManageableOverlay> getManagableOverlays(List<Overlay> overlays) {
		final List<ManageableOverlay> managed = new ArrayList<>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof ManageableOverlay) {
				managed.add((ManageableOverlay) overlay);
			}
		}
		return managed;
	}

	/**
	 * Matches new overlays to old ones by unique identifier and copies added-to-map, enabled,
	 * alpha, identifiable, display order and scale. Children are compared recursively, but only
	 * inside a matched pair, so a child moved to another parent loses its state.
	 */
	private void updateOverlayState(List<ManageableOverlay> originalOverlays, List<ManageableOverlay> newOverlays) {
		final Map<String, ManageableOverlay> overlayMap = new HashMap<>();
		for (ManageableOverlay manageableOverlay : originalOverlays) {
			overlayMap.put(manageableOverlay.getUniqueIdentifier(), manageableOverlay);
		}
		for (ManageableOverlay manageableOverlay : newOverlays) {
			if (overlayMap.containsKey(manageableOverlay.getUniqueIdentifier())) {
				final ManageableOverlay original = overlayMap.get(manageableOverlay.getUniqueIdentifier());
				manageableOverlay.setIsAddedToMap(original.isAddedToMap());
				manageableOverlay.setEnabled(original.isEnabled());
				manageableOverlay.setAlphaPercent(original.getAlphaPercent());
				if (manageableOverlay instanceof GeoPackageViewOverlay) {
					((GeoPackageViewOverlay) manageableOverlay).setIdentifiable(original.isIdentifiable());
				} else if (manageableOverlay instanceof GeoPackageFeatureOverlay) {
					((GeoPackageFeatureOverlay) manageableOverlay).setIdentifiable(original.isIdentifiable(), false);
				} else {
					manageableOverlay.setIdentifiable(original.isIdentifiable());
				}
				manageableOverlay.setDisplayOrder(original.getDisplayOrder());
				manageableOverlay.setScalePercent(original.getScalePercent());
				if (!manageableOverlay.getChildren().isEmpty()) {
					updateOverlayState(original.getChildren(), manageableOverlay.getChildren());
				}
			}
		}
	}


    /**
     * Filters the loaded layers down to feature layers, keeping their order, for the group's
     * feature-layer list.
     */
    private List<GeoPackageFeatureLayer> getFeatureLayers(List<GeoPackageLayer> layers) {
        List<GeoPackageFeatureLayer> featureLayers = new ArrayList<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                featureLayers.add((GeoPackageFeatureLayer) layer);
            }
        }
        return featureLayers;
    }



    /**
     * Applies stored visibility only when the gpkgext_view_visability table exists. Every
     * ViewVisibility row is offered to each top-level view overlay starting at depth 0. SQL errors
     * are logged and leave the overlays as they were.
     */
    private void updateViewVisability(SQLiteDatabase db,
                                      Collection<GeoPackageViewOverlay> viewOverlays) {
        final String visabilityQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_view_visability'";

        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(visabilityQuery, null);
            final boolean hasViewsVisability = cursor.moveToNext();
            cursor.close();

            if (hasViewsVisability) {
                List<ViewVisibility> visabilities = getViewsVisability(db);
                for (ViewVisibility visability : visabilities) {
                    setVisability(visability, viewOverlays);
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void setVisability(ViewVisibility visability, Collection<GeoPackageViewOverlay> viewOverlays) {
        if (viewOverlays != null) {
            for (GeoPackageViewOverlay view : viewOverlays) {
                visability.enableMatched(view, 0);
            }
        }
    }

    /**
     * A null 'visible' value counts as visible. Other values go through Boolean.parseBoolean, so
     * 'TRUE' and 'true' are visible while '1' or 'yes' are hidden.
     */
    private List<ViewVisibility> getViewsVisability(SQLiteDatabase db) {
        final String visabilityQuery = "SELECT path, visible FROM gpkgext_view_visability";
        List<ViewVisibility> visabilities = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(visabilityQuery, null);
            while (cursor.moveToNext()) {
                String visible = cursor.getString(1);
                visabilities.add(new ViewVisibility(cursor.getString(0), visible == null ? true : Boolean.parseBoolean(visible)));
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return visabilities;
    }

    /**
     * Feature layers that no view references are added the same way as in the no-view case. 3D
     * tile layers are always added and registered here. Other layer types were already handled by
     * the caller's loop.
     */
    private void addNonViewFeatureLayers(Collection<GeoPackageViewOverlay> viewOverlays,
                                         List<GeoPackageLayer> layers,
                                         List<Overlay> manageableOverlays,
                                         boolean enable) {
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer fLayer = (GeoPackageFeatureLayer) layer;
                if (!layerInViews(fLayer, viewOverlays)) {
                    addToOverlays(manageableOverlays, fLayer, enable);
                }
            } else if (layer instanceof GeoPackage3DTileLayer) {
                ManageableOverlay overlay = layer.getOverlay();
                manageableOverlays.add(overlay);
                identifierToOverlayMap.put(overlay.getUniqueIdentifier(), overlay);
            }
        }
    }

    /**
     * Only tile layers, elevation layers and feature layers with rows are added and registered by
     * unique identifier. Any other layer reaching this method is ignored.
     */
    private void addToOverlays(List<Overlay> manageableOverlays, GeoPackageLayer gpLayer, boolean enable) {
        if (gpLayer instanceof GeoPackageTileLayer
                || gpLayer instanceof GeoPackageElevationLayer
                || (gpLayer instanceof GeoPackageFeatureLayer && ((GeoPackageFeatureLayer) gpLayer).hasFeatures())) {
            ManageableOverlay manageOverlay = gpLayer.getOverlay();
            if (enable) {
                manageOverlay.setEnabled(true);
            }
            if (manageOverlay != null) {
                manageableOverlays.add(manageOverlay);
            }
            identifierToOverlayMap.put(manageOverlay.getUniqueIdentifier(), manageOverlay);
        }
    }

    /**
     * Compares identifiers against the layer lists of the top-level views only; nested child views
     * are not searched.
     */
    private boolean layerInViews(GeoPackageFeatureLayer fLayer,
                                 Collection<GeoPackageViewOverlay> viewOverlays) {
        for (GeoPackageViewOverlay view : viewOverlays) {
            for (GeoPackageFeatureLayer featureLayer : view.getGeoPackageLayers()) {
                if (featureLayer.getIdentifier().equals(fLayer.getIdentifier())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for gpkgext_view and gpkgext_toc_groups in sqlite_master. The result is null when
     * neither exists or on an SQL error, and callers treat null as having no views.
     */
    private Collection<GeoPackageViewOverlay> getViewOverlays(GeoPackage geoPackage,
                                                              SQLiteDatabase db,
                                                              List<GeoPackageLayer> layers,
                                                              Map<String, GeoPackageFeatureOverlay> overlays) {
        final String viewsSchemaQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_view'";
        final String groupsSchemaQuery = "SELECT name FROM sqlite_master WHERE " +
                "type='table' AND name='gpkgext_toc_groups'";


        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery(viewsSchemaQuery, null);
            final boolean hasViews = cursor.moveToNext();
            cursor.close();
            cursor = db.rawQuery(groupsSchemaQuery, null);
            final boolean hasGroups = cursor.moveToNext();
            cursor.close();

            // Views take precedence over TOC groups
            if (hasViews) {
                return getViews(geoPackage, db, layers, overlays);
            } else if (hasGroups) {
                return getGroups(db, layers, overlays);
            }
            return null;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Builds TOC group overlays. Groups are read in id order, and a child attaches to its parent
     * only if the parent's row came first. A child listed before its parent is neither a base
     * group nor attached. A parent of 0 marks a top-level group. Definitions attach to groups by
     * group id, and each top-level group becomes one overlay tree. SQL errors are logged and the
     * overlays built so far are returned.
     */
    private Collection<GeoPackageViewOverlay> getGroups(SQLiteDatabase db,
                                                        List<GeoPackageLayer> layers,
                                                        Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<>();
        final String groupsQuery = "SELECT id,parent,title FROM " +
                "gpkgext_toc_groups ORDER BY id";

        final String definitionsQuery = "SELECT id,groupId,table_name,definition FROM " +
                "gpkgext_toc_group_definitions ORDER BY id";
        SQLiteCursor cursor = null;
        try {
            Map<Integer, TOCGroup> groupMap = new HashMap<>();
            List<TOCGroup> baseGroups = new ArrayList<>();
            cursor = db.rawQuery(groupsQuery, null);
            while (cursor.moveToNext()) {
                TOCGroup group = getTOCGroup(cursor);
                groupMap.put(group.getId(), group);
                if (group.getParentId() == 0) {
                    baseGroups.add(group);
                } else if (groupMap.containsKey(group.getParentId())) {
                    groupMap.get(group.getParentId()).addChild(group);
                    group.setParentGroup(groupMap.get(group.getParentId()));
                }
            }
            cursor.close();

            cursor = db.rawQuery(definitionsQuery, null);
            while (cursor.moveToNext()) {
                GroupDefinition definition = getDefinition(cursor);
                if (groupMap.containsKey(definition.getGroupId())) {
                    groupMap.get(definition.getGroupId()).addDefinition(definition);
                }
            }

            for (TOCGroup baseGroup : baseGroups) {
                overlays.add(getViewOverlay(baseGroup, groupMap, getLayerMap(layers), sourceOverlays));
            }

        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return overlays;
    }

    /**
     * Gives a group a copy of each feature layer named in its own and its descendants'
     * definitions. Keying by table name collapses several definitions for one table into a single
     * copy. A group without a title is shown as "Undefined", and children are built recursively
     * with the same maps.
     */
    private GeoPackageViewOverlay getViewOverlay(TOCGroup group,
                                                 Map<Integer, TOCGroup> groupMap,
                                                 Map<String, GeoPackageFeatureLayer> layerMap,
                                                 Map<String, GeoPackageFeatureOverlay> overlays) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<GeoPackageFeatureLayer>();
        Map<String, GeoPackageFeatureLayer> map = new HashMap<String, GeoPackageFeatureLayer>();
        for (GroupDefinition defintion : group.getAllDefinitions()) {
            map.put(defintion.getTableName(), layerMap.get(defintion.getTableName()).copy());
        }
        layers.addAll(map.values());
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(new GeoPackageView(group), layers, overlays, group.getTitle() == null ? "Undefined" : group.getTitle());
        overlay.setEnabled(true);
        List<ManageableOverlay> viewOverlays = new ArrayList<ManageableOverlay>();

        for (TOCGroup child : group.getChildrenGroups()) {
            viewOverlays.add(getViewOverlay(child, groupMap, layerMap, overlays));
        }
        overlay.setChildren(viewOverlays);
        return overlay;
    }


    /**
     * Column order matches definitionsQuery: id, groupId, table_name.
     */
    private GroupDefinition getDefinition(SQLiteCursor cursor) {
        return new GroupDefinition(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }

    /**
     * Column order matches groupsQuery: id, parent, title.
     */
    private TOCGroup getTOCGroup(SQLiteCursor cursor) {
        return new TOCGroup(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
    }

    /**
     * Each gpkgext_view row defines one level. Either a column whose distinct values across all
     * layers become sibling views, or %TABLE% for one view per layer. Rows with parent 0 become
     * roots, and the others collect under their parent id. combinations then records, per layer,
     * every value tuple for all view columns, and the tree is built from the roots with empty
     * branches dropped.
     */
    private Collection<GeoPackageViewOverlay> getViews(GeoPackage geoPackage, SQLiteDatabase db,
                                                       List<GeoPackageLayer> layers,
                                                       Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<>();
        SQLiteCursor cursor = null;
        try {
            List<String> columns = new ArrayList<>();
            Map<Long, List<GeoPackageView>> views = new LinkedHashMap<>();
            Map<Long, GeoPackageView> viewsMap = new LinkedHashMap<>();
            List<GeoPackageView> baseViews = new ArrayList<>();
            cursor = db.rawQuery("SELECT id, column, parent from gpkgext_view ORDER BY id", null);
            Long viewId = 0L;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String column = cursor.getString(1);
                long parentId = cursor.getLong(2);
                List<GeoPackageView> distinctViews = null;

                // %TABLE% makes one view per layer instead of one per distinct column value
                if ("%TABLE%".equalsIgnoreCase(column)) {
                    distinctViews = getLayerViews(layers, id, parentId, viewsMap, viewId, column);
                } else {
                    Map<String, Set<String>> distinctVals = getDistinctValues(layers, column, db);
                    distinctViews = getDistinctViews(distinctVals, id, parentId, viewsMap, viewId, column);
                    columns.add(column);
                }
                if (parentId == 0) {
                    baseViews.addAll(distinctViews);
                } else if (views.containsKey(parentId)) {
                    views.get(parentId).addAll(distinctViews);
                } else {
                    views.put(parentId, distinctViews);
                }
            }
            // Keys are layer table names, and values are the joined value tuples from
            // addCombinations that hasFeatures tests against.
            Map<String, Set<String>> combinations = new HashMap<>();
            if (!columns.isEmpty()) {
                // The view columns are also stored on the package, for code outside this method
                // that needs to know which fields drive the views.
                geoPackage.getViewFields().addAll(columns);
                for (GeoPackageLayer layer : layers) {
                    addCombinations(layer, combinations, db, columns);

                }
            }

            for (GeoPackageView baseView : baseViews) {
                GeoPackageViewOverlay baseOverlay = getViewOverlay(baseView, views, viewsMap, getLayerMap(layers), sourceOverlays, null, db, combinations, columns);
                if (baseOverlay != null) {
                    overlays.add(baseOverlay);
                }
            }

        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // compare returns title2.compareTo(title1), so top-level overlays sort by title in
        // descending order: 'Roads', 'Rivers', 'Buildings' stay in that order because 'o' comes
        // after 'i'.
        Collections.sort(overlays, new Comparator<GeoPackageViewOverlay>() {
            @Override
            public int compare(GeoPackageViewOverlay o1, GeoPackageViewOverlay o2) {
                String title1 = o1.getOverlayTitle();
                String title2 = o2.getOverlayTitle();

                return title2.compareTo(title1);
            }
        });
        return overlays;

    }

    /**
     * Builds, per layer, the set of value keys joining the layer's values for the view columns it
     * has, in column order, with '-'. Example: columns [type, status] and a row with type ' road '
     * and status '' give 'road-null', since values are trimmed and blank or null ones are appended
     * as null, which prints as 'null'. Staged rows are included through UNION ALL when a staged
     * copy exists. A layer with no view column gets an empty set; on an SQL error it gets no
     * entry.
     */
    private void addCombinations(GeoPackageLayer layer, Map<String, Set<String>> combinations, SQLiteDatabase db, List<String> columns) {
        SQLiteCursor cursor = null;
        StringBuilder select = new StringBuilder();
        List<String> queryableColumns = new ArrayList<>();
        Set<String> combos = new HashSet<>();
        try {
            for (String column : columns) {
                if (!hasTableColumn(db, layer.getTableName(), column)) {
                    continue;
                }
                queryableColumns.add(column);
                if (!select.toString().isEmpty()) {
                    select.append(",");
                }
                select.append(column);
            }
            if (select.length() > 0) {
                String query;
                boolean hasStagedTable = hasTable(db, "staged", layer.getTableName());

                if (hasStagedTable) {
                    query = "SELECT " + select.toString() + " FROM (" +
                            "SELECT " + select.toString() + " FROM " + layer.getTableName() + " " +
                            "UNION ALL " +
                            "SELECT " + select.toString() + " FROM  " + StagedChangesHelper.getTableName(db, layer.getTableName()) + " " +
                            ")";
                } else {
                    query = "SELECT " + select.toString() + " FROM  " + layer.getTableName();
                }
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < queryableColumns.size(); i++) {
                        String val = cursor.getString(i);
                        if (!key.toString().isEmpty()) {
                            key.append("-");
                        }
                        key.append(val == null ? null : val.trim().isEmpty() ? null : val.trim());
                    }
                    combos.add(key.toString());
                }
            }
            combinations.put(layer.getTableName(), combos);

        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * One view per layer, named by the layer's title, with a single relation to the layer's table
     * and empty column and value. viewId is a boxed local, so the increments here never reach the
     * caller.
     */
    private List<GeoPackageView> getLayerViews(List<GeoPackageLayer> layers, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<>();
        for (GeoPackageLayer layer : layers) {
            GeoPackageView view = new GeoPackageView(viewId, id, layer.getTitle(), parentId);
            view.setColumn(column);
            view.addRelation(new GeoPackageViewRelation(viewId, layer.getTableName(), "", ""));
            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }
        return distinctViews;
    }


    /**
     * One view per distinct value across layers, named by that value. A layer relates to the view
     * when its own values contain it, ignoring case. Example: roads {Paved, gravel} and paths
     * {PAVED} give a view 'Paved' or 'PAVED' (whichever survived normalizeCase) related to both
     * tables, and 'gravel' related to roads only.
     */
    private List<GeoPackageView> getDistinctViews(Map<String, Set<String>> distinctMap, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<>();
        Set<String> distinctVals = getDistinctVals(distinctMap);

        for (String distinctVal : distinctVals) {
            GeoPackageView view = new GeoPackageView(viewId, id, distinctVal, parentId);
            view.setColumn(column);
            for (Map.Entry<String, Set<String>> entry : distinctMap.entrySet()) {
                Set<String> ucaseSet = new LinkedHashSet<>();
                for (String s : entry.getValue()) {
                    ucaseSet.add(s == null ? null : s.toUpperCase());
                }
                if (ucaseSet.contains(distinctVal == null ? null : distinctVal.toUpperCase())) {
                    view.addRelation(new GeoPackageViewRelation(viewId, entry.getKey(), column, distinctVal));
                }

            }
            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }
        return distinctViews;
    }

    /**
     * Merges every layer's values, then normalizeCase keeps a single spelling per case-insensitive
     * value, plus null.
     */
    private Set<String> getDistinctVals(Map<String, Set<String>> distinctMap) {
        Set<String> vals = new HashSet<>();
        for (Set<String> set : distinctMap.values()) {
            vals.addAll(set);
        }
        normalizeCase(vals);
        return vals;
    }

    /**
     * For each layer that has the column, collects distinct trimmed values with blanks turned into
     * null, adding staged rows when a staged copy exists. Layers without the column, or whose
     * query fails, are skipped. LinkedHashMap keeps the layers in their loading order.
     */
    private Map<String, Set<String>> getDistinctValues(List<GeoPackageLayer> layers, String column, SQLiteDatabase db) {
        Map<String, Set<String>> vals = new LinkedHashMap<>();
        SQLiteCursor cursor = null;
        for (GeoPackageLayer layer : layers) {
            try {
                if (!hasTableColumn(db, layer.getTableName(), column)) {
                    continue;
                }

                Set<String> distinct = new LinkedHashSet<>();
                String query;
                boolean hasStagedTable = hasTable(db, "staged", layer.getTableName());

                if (hasStagedTable) {
                    query = "SELECT DISTINCT(" + column + ") FROM (" +
                            "SELECT DISTINCT(" + column + ") FROM " + layer.getTableName() + " " +
                            "UNION ALL " +
                            "SELECT DISTINCT(" + column + ") FROM  " + StagedChangesHelper.getTableName(db, layer.getTableName()) + " " +
                            ")";
                } else {
                    query = "SELECT DISTINCT(" + column + ") FROM  " + layer.getTableName();
                }
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    distinct.add(value == null ? null : value.trim().isEmpty() ? null : value.trim());
                }
                normalizeCase(distinct);
                vals.put(layer.getTableName(), distinct);
                cursor.close();
            } catch (SQLException e) {
                continue;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return vals;
    }

    /**
     * Builds one overlay for a view and, recursively, its children. Layers come from the view's
     * relations, limited to the parent's layers below the root. Each is dropped unless some
     * combination key of that layer starts with the view's value path. A view left with no layers
     * returns null, which prunes the branch. Children sort by title in descending order.
     */
    private GeoPackageViewOverlay getViewOverlay(GeoPackageView view, Map<Long, List<GeoPackageView>> views, Map<Long, GeoPackageView> viewsMap, Map<String, GeoPackageFeatureLayer> layerMap, Map<String, GeoPackageFeatureOverlay> overlays, List<GeoPackageFeatureLayer> parentLayers, SQLiteDatabase db, Map<String, Set<String>> combinations, List<String> columns) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<>();
        Map<String, GeoPackageFeatureLayer> map = new LinkedHashMap<>();
        for (GeoPackageViewRelation relation : view.getRelations()) {
            if (parentLayers != null && !containsLayer(parentLayers, relation.getTable())) {
                continue;
            }
            map.put(relation.getTable(), layerMap.get(relation.getTable()).copy());
        }
        // At the root the candidates are this view's own copies. Below it they are the parent's
        // layers, and removal works by table name in either case.
        Collection<GeoPackageFeatureLayer> featureLayers = parentLayers != null ? parentLayers : map.values();
        Set<String> layersToRemove = new HashSet<>();
        for (GeoPackageFeatureLayer parentLayer : featureLayers) {
            if (!hasFeatures(parentLayer, view, db, combinations, columns)) {
                layersToRemove.add(parentLayer.getTableName());
            }
        }
        for (String layerToRemove : layersToRemove) {
            map.remove(layerToRemove);
        }
        if (map.isEmpty()) {
            return null;
        }
        layers.addAll(map.values());
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(view, layers, overlays, view.getName() == null ? "Undefined " + view.getColumn() : view.getName());
        overlay.setEnabled(true);
        List<GeoPackageView> overlayViews = views.get(view.getViewId());
        // Tracks the native identifiers of this view's layers that no child has claimed yet.
        Set<String> viewLayers = new HashSet<>();
        for (GeoPackageFeatureLayer layer : layers) {
            viewLayers.add(layer.getNativeIdentifier());
        }
        if(overlayViews != null && !overlayViews.isEmpty()) {
            List<ManageableOverlay> viewOverlays = new ArrayList<>();
            for(GeoPackageView overlayView : overlayViews) {
                // A child view keeps only the relations for tables that both it and this view
                // relate to. A child with no shared tables is skipped.
                GeoPackageView common = getCommonRelations(view, overlayView);
                if(!common.getRelations().isEmpty()) {
                    GeoPackageViewOverlay childOverlay = getViewOverlay(common, views, viewsMap, layerMap, overlays, layers, db, combinations, columns);
                    if(childOverlay != null) {
                        if (childOverlay.getGeoPackageLayers() != null) {
                            for (GeoPackageFeatureLayer layer : childOverlay.getGeoPackageLayers()) {
                                viewLayers.remove(layer.getNativeIdentifier());
                            }
                        }
                        viewOverlays.add(childOverlay);
                    }
                }
            }
            // Layers still unclaimed may belong to a %TABLE% level two steps down. Those
            // grandchild views are matched by view name against the unclaimed native identifiers,
            // and the search stops once every layer is claimed.
            if(!viewLayers.isEmpty() && (view.getColumn() == null || !view.getColumn().equalsIgnoreCase("%TABLE%"))) {
                boolean foundTableLayer = false;
                for(GeoPackageView overlayView : overlayViews) {
                    if(foundTableLayer) {
                        break;
                    }
                    List<GeoPackageView> otherViews = views.get(overlayView.getViewId());
                    if(otherViews != null) {
                        for (GeoPackageView otherView : otherViews) {
                            if (otherView.getColumn() != null && otherView.getColumn().equalsIgnoreCase("%TABLE%")) {
                                if(viewLayers.contains(otherView.getName())) {
                                    GeoPackageView common = getCommonRelations(view, otherView);
                                    if (!common.getRelations().isEmpty()) {
                                        GeoPackageViewOverlay childOverlay = getViewOverlay(common, views, viewsMap, layerMap, overlays, layers, db, combinations, columns);
                                        if (childOverlay != null) {
                                            if (childOverlay.getGeoPackageLayers() != null) {
                                                for (GeoPackageFeatureLayer layer : childOverlay.getGeoPackageLayers()) {
                                                    viewLayers.remove(layer.getNativeIdentifier());
                                                }
                                            }
                                            viewOverlays.add(childOverlay);
                                            foundTableLayer = viewLayers.isEmpty();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Collections.sort(viewOverlays, new Comparator<ManageableOverlay>() {
                @Override
                public int compare(ManageableOverlay o1, ManageableOverlay o2) {
                    String title1 = o1.getOverlayTitle();
                    String title2 = o2.getOverlayTitle();

                    return title2.compareTo(title1);
                }
            });
            overlay.setChildren(viewOverlays);
        }
        return overlay;
    }

    /**
     * Compares table names ignoring case, unlike the exact match used in getWhereClause.
     */
    private boolean containsLayer(List<GeoPackageFeatureLayer> parentLayers, String table) {
        for(GeoPackageFeatureLayer layer : parentLayers) {
            if(layer.getTableName().equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view's value path for this layer, built by getWhereClause, must be a prefix of at least
     * one combination key, ignoring case. Example: path 'road' matches key 'road-open', while path
     * 'road-open' does not match 'road-closed'. An empty path, as for a relation whose column is
     * not a view column, returns false.
     */
    private boolean hasFeatures(GeoPackageFeatureLayer layer, GeoPackageView view, SQLiteDatabase db, Map<String, Set<String>> combinations, List<String> columns) {
        String query = getWhereClause(view.getRelations(), layer.getTableName(), columns);
        if(query == null || query.isEmpty()) {
            return false;
        }
        for (String combo : combinations.get(layer.getTableName())) {
            if (combo.toUpperCase().startsWith(query.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins, in view-column order, the values of this table's relations whose column is a view
     * column, using '-'. This mirrors the key layout of addCombinations, so the prefixes line up.
     * Example: columns [type, status] with relation type=road give 'road'; adding status=open
     * gives 'road-open'.
     */
    private String getWhereClause(Set<GeoPackageViewRelation> relations, String table, List<String> columns) {
        StringBuilder key = new StringBuilder();
        for (String column : columns) {
            for (GeoPackageViewRelation relation : relations) {
                if (relation.getTable().equals(table) && column.equals(relation.getColumn())) {
                    if (!key.toString().isEmpty()) {
                        key.append("-");
                    }
                    key.append(relation.getValue());
                }
            }
        }
        return key.toString();
    }

    /**
     * Copy of the child view that carries relations from both views for every table they share;
     * tables found in only one of them are dropped. Relations are keyed by table, column and
     * value, so duplicates collapse. Example: parent {roads:type=road, paths:type=road} and child
     * {roads:status=open} give {roads:status=open, roads:type=road}.
     */
    private GeoPackageView getCommonRelations(GeoPackageView view, GeoPackageView overlayView) {
        GeoPackageView common = new GeoPackageView(overlayView.getId(), overlayView.getViewId(), overlayView.getName(), overlayView.getParentId());
        common.setColumn(overlayView.getColumn());
        Map<String, GeoPackageViewRelation> relationMap = new LinkedHashMap<>();
        for (GeoPackageViewRelation relation : view.getRelations()) {
            getCommonRelations(relation, overlayView.getRelations(), relationMap);
        }
        common.getRelations().addAll(relationMap.values());
        return common;
    }

    private void getCommonRelations(GeoPackageViewRelation relation, Set<GeoPackageViewRelation> relations, Map<String, GeoPackageViewRelation> relationMap) {
        boolean hasRelation = false;
        for (GeoPackageViewRelation compare : relations) {
            if (relation.getTable().equals(compare.getTable())) {
                hasRelation = true;
                relationMap.put(compare.getTable() + "-" + compare.getColumn() + "-" + compare.getValue(), compare);
            }
        }
        if (hasRelation) {
            relationMap.put(relation.getTable() + "-" + relation.getColumn() + "-" + relation.getValue(), relation);
        }
    }

    /**
     * Feature layers by table name. If two layers share a table name, the later one replaces the
     * earlier.
     */
    private Map<String, GeoPackageFeatureLayer> getLayerMap(List<GeoPackageLayer> layers) {
        Map<String, GeoPackageFeatureLayer> layerMap = new LinkedHashMap<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                layerMap.put(layer.getTableName(), (GeoPackageFeatureLayer) layer);
            }
        }
        return layerMap;
    }

    /**
     * Load layers from the GeoPackage file.
     *
     * @param geoPackage The GeoPackage to load
     * @param gpFile     The GeoPackage database file
     * @return List of layers in the GeoPackage
     */
    public List<GeoPackageLayer> loadGeoPackageLayers(GeoPackage geoPackage, File gpFile, GeoPackageLayer geoPackageLayer) {
        // Defaults to background optimisation with the extended-contents upgrade enabled.
        return loadGeoPackageLayers(geoPackage, gpFile, geoPackageLayer, false, true);
    }

    /**
     * Reads gpkg_contents, and staged.gpkg_contents when present, into layers. Main rows form the
     * result; staged rows only widen the bounds of main layers with the same identifier, so a
     * layer that exists only in staging is not returned. Layers whose table is missing are
     * dropped. When geoPackageLayer is given, every contents row fills that same object.
     */
    public List<GeoPackageLayer> loadGeoPackageLayers(GeoPackage geoPackage, File gpFile, GeoPackageLayer geoPackageLayer, boolean synchronous, boolean upgradeExtendedContents) {
        List<GeoPackageLayer> layers = new LinkedList<>();
        Map<String, GeoPackageLayer> stagedLayers = new HashMap<>();
        if (gpFile.exists()) {
            SQLiteDatabase gpDatabase = null;
            SQLiteCursor cursor = null;
            try {
                gpDatabase = getSQLiteDatabase(gpFile);

                //MetaData
                geoPackage.setMetadataInfo(GeopackageMetadataDao.getMetadataInfo(gpDatabase));

                //Extensions
                geoPackage.setExtensionInfo(GeopackageExtensionsDao.getExtensions(gpDatabase));
                //Setup Staging
                StagedChangesHelper.setupChangeStaging(gpDatabase);
                // Revision tracking is set up only when the UPGRADE_GEOPACKAGES property is true.
                if (PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                    RevisionsDAO.init(gpDatabase);
                }
                // Checked after setupChangeStaging, so the staged schema is in place before its
                // contents table is looked for.
                boolean hasStagedTables = hasTable(gpDatabase, "staged", "gpkg_contents");
                if (gpDatabase != null) {
                    // Each character outside A-Z, a-z and 0-9 becomes '_', so 'my-maps v2.gpkg'
                    // gives 'my_maps_v2_gpkg'. populateLayer then builds identifiers such as
                    // 'my_maps_v2_gpkg_Roads'.
                    String identifierPrefix = gpFile.getName().replaceAll("[^a-zA-Z0-9]", "_");
                    cursor = gpDatabase.rawQuery("SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id", new String[]{});
                    while (cursor.moveToNext()) {
                        GeoPackageLayer layer;
                        if (geoPackageLayer == null) {
                            // getGeoPackageLayer returns null for an unknown data_type, and the
                            // row is skipped.
                            layer = getGeoPackageLayer(cursor.getString(1), cursor.getString(0), geoPackage);
                        } else {
                            layer = geoPackageLayer;
                        }
                        if (layer != null && populateLayer(gpDatabase, gpFile, layer, cursor, identifierPrefix, geoPackage.getMetadataInfo())) {
                            layers.add(layer);
                        }
                    }
                    cursor.close();

                    cursor = null;
                    if (hasStagedTables) {
                        cursor = gpDatabase.rawQuery("SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM staged.gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id", new String[]{});
                        while (cursor.moveToNext()) {
                            GeoPackageLayer layer;
                            if (geoPackageLayer == null) {
                                layer = getGeoPackageLayer(cursor.getString(1), cursor.getString(0), geoPackage);
                            } else {
                                layer = geoPackageLayer;
                            }
                            if (layer != null && populateLayer(gpDatabase, gpFile, layer, cursor, identifierPrefix, geoPackage.getMetadataInfo())) {
                                stagedLayers.put(layer.getIdentifier(), layer);
                            }
                        }
                        cursor.close();
                        cursor = null;
                    }
                    //Set bounds to include staged changes if applicable
                    for (Iterator<GeoPackageLayer> it = layers.iterator(); it.hasNext(); ) {
                        GeoPackageLayer layer = it.next();
                        // Staged bounds widen main bounds. Example: main x 0 to 10 and staged x 5
                        // to 20 end up as x 0 to 20. A layer without main bounds takes the staged
                        // bounds as they are.
                        if (stagedLayers.containsKey(layer.getIdentifier())) {
                            GeoPackageLayer stagedLayer = stagedLayers.get(layer.getIdentifier());
                            if (layer.getBounds() == null) {
                                layer.setBounds(stagedLayer.getBounds());
                            } else if (stagedLayer.getBounds() != null) {
                                if (layer.getBounds() == null) {
                                    layer.setBounds(stagedLayer.getBounds());
                                } else {
                                    layer.getBounds().include(stagedLayer.getBounds());
                                }
                            }
                        }
                        String tableName = layer.getTableName();
                        // Uses the cached hasTable, so a table created after the first check in
                        // this process is still reported missing.
                        if (!hasTable(gpDatabase, tableName)) {
                            LOG.warn(GeoPackageManager.class, "Table " + tableName + " does not exist in GeoPackage: " + gpFile.getName());
                            it.remove();
                            continue;
                        }
                        // Per-type extras: feature layers get their primary key, meaning text and
                        // relations. 3D tile layers combine relations of three related table
                        // names. Vector tile and elevation layers get their table's relations.
                        if (layer instanceof GeoPackageFeatureLayer) {
                            ((GeoPackageFeatureLayer) layer).setPkColumn(getPrimaryColumn(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setMeaning(GeopackageMetadataDao.loadGpkgTableMeaning(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageFeatureLayer) layer).getTableName()));
                        } else if (layer instanceof GeoPackage3DTileLayer) {
                            ((GeoPackage3DTileLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, (GeoPackage3DTileLayer) layer));
                        } else if (layer instanceof GeoPackageVectorTileLayer) {
                            ((GeoPackageVectorTileLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageVectorTileLayer) layer).getTableName()));
                        } else if (layer instanceof GeoPackageElevationLayer) {
                            ((GeoPackageElevationLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageElevationLayer) layer).getTableName()));
                        }
                    }
                    final List<GeoPackageLayer> finalLayers = layers;
                    // With version 1 extended contents and an existing sqlite_stat1, the
                    // optimisation work runs inline, as it does whenever synchronous is set.
                    // Otherwise it runs on a new thread, so callers can receive layers before they
                    // are marked optimized.
                    int extendedContentsVersion = GPExtendedContentsDAO.getExtendedContentsVersion(gpDatabase);
                    final boolean runThreadSynchronously = (extendedContentsVersion == 1 && hasTable(gpDatabase, "sqlite_stat1")) || synchronous;
                    // The task opens its own pooled connection instead of sharing the outer one,
                    // which is closed before the task starts.
                    Thread extendContentsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase gpDatabase = null;
                            SQLiteCursor cursor = null;
                            ProgressTask progressTask = null;
                            try {
                                gpDatabase = getSQLiteDatabase(gpFile);
                                // A progress task is created only for background runs with a
                                // manager set; inline runs report nothing.
                                if (!runThreadSynchronously && progressTaskManager != null) {
                                    progressTask = new ProgressTask("Optimizing " + geoPackage.getName(), true, ProgressTask.TaskType.BACKGROUND);
                                    progressTaskManager.taskStarted(progressTask);
                                }
                                // The upgrade needs both the caller's flag and the
                                // UPGRADE_GEOPACKAGES property.
                                if (upgradeExtendedContents && PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                                    GPExtendedContentsDAO.upgradeExtendedContents(gpDatabase, extendedContentsVersion);
                                }
                                for (GeoPackageLayer layer : finalLayers) {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    // hasTable is cached by path, so after the first layer this
                                    // costs no query.
                                    boolean hasExtendedContents = hasTable(gpDatabase, "gpkgext_extended_contents");
                                    if (hasExtendedContents) {
                                        boolean hasLayerFilter = hasTableColumn(gpDatabase, "gpkgext_extended_contents", "layer_filter");
                                        // The fourth column is selected only when it exists.
                                        // Column 3 is read further down only under the same flag.
                                        cursor = gpDatabase.rawQuery(hasLayerFilter ? "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable, ec.layer_filter FROM gpkgext_extended_contents ec WHERE ec.table_name = ?" :
                                                        "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable FROM gpkgext_extended_contents ec WHERE ec.table_name = ?",
                                                new String[]{layer.getTableName()});
                                        if (cursor.moveToNext()) {
                                            // A NULL max_scale_denom leaves the layer's start
                                            // scale as it was.
                                            if (!cursor.isNull(0)) {
                                                layer.setStartScale(cursor.getDouble(0));
                                            }
                                            String packageName = cursor.getString(1);
                                            if (packageName != null) {
                                                layer.setStylePackageName(packageName);
                                                if (layer instanceof GeoPackageFeatureLayer) {
                                                    GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                                    // A feature style table is named after the package
                                                    // plus '_style_rules'; a package 'night' uses
                                                    // 'night_style_rules'. hasStyleTable is only set
                                                    // when style_pkg is not null.
                                                    String featureStyleTableName = packageName + "_style_rules";
                                                    gpkgLayer.setHasStyleTable(hasTable(gpDatabase, featureStyleTableName));
                                                    if (hasLayerFilter) {
                                                        gpkgLayer.setLayerView(cursor.getString(3));
                                                    }
                                                }
                                            }
                                            // Identifiable only when the column equals exactly 1.
                                            // It is read before the cursor closes, and only
                                            // feature layers receive it.
                                            boolean identifiable = cursor.getInt(2) == 1;
                                            cursor.close();
                                            cursor = null;

                                            if (layer instanceof GeoPackageFeatureLayer) {
                                                ((GeoPackageFeatureLayer) layer).setIdentifiable(identifiable, false);
                                            }
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                            cursor = null;
                                        }
                                    }
                                    if (layer instanceof GeoPackageFeatureLayer) {
                                        GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                        //populate geo columns
                                        List<GeometryColumn> geometryColumns = getGeometryColumns(gpDatabase, gpkgLayer.getTableName());
                                        gpkgLayer.setGeometryColumns(geometryColumns);
                                        //populate supported geo types
                                        String supportedGeomTypes = GeopackageMetadataDao.loadGpkgSupportedGeomTypes(gpDatabase, gpkgLayer.getTableName());
                                        // Supported geometry types are stored as comma-separated
                                        // text, so 'POINT,LINESTRING' becomes two entries. Null or
                                        // empty text leaves the layer's list unset.
                                        if (supportedGeomTypes != null && !supportedGeomTypes.equals("")) {
                                            gpkgLayer.setSupportedGeomTypes(supportedGeomTypes.split(","));
                                        }
                                        // The R-tree name is looked up from the first geometry
                                        // column, or with an empty column part when the layer has
                                        // none, which matches any column.
                                        String rtreeTableName = getRtreeVirtualTableName(layer.getTableName(), geometryColumns != null && geometryColumns.size() > 0 ? geometryColumns.get(0).getColumnName() : null, gpDatabase);
                                        gpkgLayer.setRtreeVirtualTableName(rtreeTableName);
                                    }
                                    // Marked optimized per layer as the loop goes, and the
                                    // displayed map is invalidated each time so that layer is
                                    // drawn with its new settings.
                                    layer.setOptimized(true);
                                    if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
                                        MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                                    }
                                }
                                // Statistics are gathered once, after every layer is optimized,
                                // and only when sqlite_stat1 is not yet there.
                                if (!hasTable(gpDatabase, "sqlite_stat1")) {
                                    //Analyze if it doesn't exist yet only after all layers are optimized
                                    gpDatabase.execSQL("analyze main");
                                }
                                // Only the background path created a task, so finished or failed
                                // is reported only there.
                                if (progressTask != null) {
                                    progressTaskManager.taskFinished(progressTask);
                                }
                            } catch (Exception e) {
                                LOG.error(GeoPackageManager.class, "Failed to extend GeoPackage: ", e);
                                if (progressTask != null) {
                                    progressTaskManager.taskFailed(progressTask);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (gpDatabase != null) {
                                    gpDatabase.close();
                                }
                            }
                        }
                    }, "Extend GeoPackage Contents");
                    // The outer connection closes before the task runs, so the task and the caller
                    // never use it at the same time.
                    gpDatabase.close();
                    gpDatabase = null;
                    // run() executes on the calling thread and returns once optimisation is done;
                    // start() returns at once.
                    if (runThreadSynchronously) {
                        // Execute this synchronously
                        extendContentsThread.run();
                    } else {
                        // Run in the background
                        extendContentsThread.start();
                    }
                }
            } catch (Exception e) {
                // An error is logged, and the layers collected before it are still returned.
                LOG.error(GeoPackageManager.class, "Failed to query GeoPackage: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (gpDatabase != null) {
                    gpDatabase.close();
                }
            }
        }
        return layers;
    }

    /**
     * Result of a feature overview: the geometry column names used and one FeaturePointers per
     * feature in query order. The list starts with room for 100 entries.
     */
    public static class AllFeatureInfo {
        private List<String> geometryColumns;
        private final List<FeaturePointers> features = new ArrayList<>(100);

        AllFeatureInfo() {
        }

        List<String> getGeometryColumns() {
            return geometryColumns;
        }

        void setGeometryColumns(List<String> geometryColumns) {
            this.geometryColumns = geometryColumns;
        }

        public List<FeaturePointers> getFeatures() {
            return features;
        }

        /**
         * Linear scan by raw feature id; null when absent. If several entries share an id, as a
         * main and a staged copy could, the first wins.
         */
        public FeaturePointers findByFeatureID(long id) {
            for (FeaturePointers pointer : this.features) {
                if (id == pointer.getFeature().getRawId().longValue()) {
                    return pointer;
                }
            }
            return null;
        }
    }

    /**
     * One style rule linked to a feature: the rule id, whether it is an else-rule, and the rule
     * type used to match else-rules against normal rules.
     */
    public static class FlaggedLong {

        public long ruleId;
        public boolean isElse;
        public int ruleType;

        public FlaggedLong(long ruleId, boolean isElse, int ruleType) {
            this.ruleId = ruleId;
            this.isElse = isElse;
            this.ruleType = ruleType;

        }
    }

    /**
     * Pairs one feature with the style rules linked to it and the id of the geometry row it came
     * from.
     */
    public static class FeaturePointers {
        private final GeoPackageFeature feature;
        private final List<FlaggedLong> styleRuleIds;
        private Long geometryId;

        public FeaturePointers(GeoPackageFeature feature) {
            this.feature = feature;
            // Capacity 1, since most features carry a single rule.
            this.styleRuleIds = new ArrayList<>(1);
        }

        public GeoPackageFeature getFeature() {
            return feature;
        }

        /**
         * Keeps else-rules as fallbacks per rule type only. An else-rule is added only if no
         * normal rule of the same type is present yet, and a normal rule removes any else-rules of
         * its type added before it. Example: else(5,type1) then normal(8,type1) leaves [8], and
         * the reverse order also leaves [8]. A later else(6,type2) is kept beside it because no
         * type-2 normal rule exists.
         */
        public void addStyleRuleId(long ruleId, boolean isElse, int ruleType) {
            if (isElse) {
                boolean foundOne = false;
                for (FlaggedLong fl : styleRuleIds) {
                    if (!fl.isElse && fl.ruleType == ruleType) {
                        foundOne = true;
                        break;
                    }
                }
                if (!foundOne) {
                    styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
                }
            } else {
                // Remove any else rules that might have been added already for this rule type
                Iterator<FlaggedLong> it = styleRuleIds.iterator();
                while (it.hasNext()) {
                    FlaggedLong fl = it.next();
                    if (fl.isElse && fl.ruleType == ruleType) {
                        it.remove();
                    }
                }
                styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
            }
        }

        public List<FlaggedLong> getStyleRuleIds() {
            return styleRuleIds;
        }

        public Long getGeometryId() {
            return geometryId;
        }

        public void setGeometryId(Long geometryId) {
            this.geometryId = geometryId;
        }
    }

    /**
     * Tile rows with one of the three DCS tile extensions become DCS tile layers. Feature rows
     * with a DCS feature extension on their table, or dcs_geopackage registered on gpkg_contents,
     * become DCS feature layers. Other types map one to one. An unrecognised data_type is logged
     * at debug level and returns null.
     */
    private GeoPackageLayer getGeoPackageLayer(String tableName, String layerType, GeoPackage geoPackage) {
        if (layerType.equalsIgnoreCase(DataType.TILES.getDataType())) {
            if (geoPackage.getExtensionInfo().hasExtension(tableName, "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_dcs_tiles")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_encrypted_tiles")
                    ) {
                return new GeoPackageDCSTileLayer(geoPackage);
            } else {
                return new GeoPackageTileLayer(geoPackage);
            }
        } else if (layerType.equalsIgnoreCase(DataType.FEATURES.getDataType())) {
            // A DCS extension registered on gpkg_contents applies to all features tables.
            if ((geoPackage.getExtensionInfo().hasExtension(tableName, "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension("gpkg_contents", "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_dcs_features")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_encrypted_features")
            )) {
                return new GeoPackageDCSFeatureLayer(geoPackage);
            } else {
                return new GeoPackageFeatureLayer(geoPackage);
            }
        } else if (layerType.equalsIgnoreCase(DataType.ELEVATION.getDataType())) {
            return new GeoPackageElevationLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.TILES3D.getDataType())) {
            return new GeoPackage3DTileLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.VECTORTILE.getDataType())) {
            return new GeoPackageVectorTileLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.DCS_FEATURES.getDataType())) {
            return new GeoPackageDCSFeatureLayer(geoPackage);
        }

        LOG.debug(GeoPackageManager.class, "Unable to create geopackage layer with the type : " + layerType);

        return null;
    }

    /**
     * Combines relations registered for the upper-cased table name and its '_TILES' and
     * '_TILE_MAPPING' forms; 'city' looks up 'CITY', 'CITY_TILES' and 'CITY_TILE_MAPPING'. putAll
     * is keyed by related table, so a later lookup replaces an earlier list for the same related
     * table.
     */
    private Map<String, List<GeoPackageRelatedTable>> populateRelatedTables(SQLiteDatabase gpDatabase, GeoPackage3DTileLayer layer) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = new HashMap<>();
        Map<String, List<GeoPackageRelatedTable>> related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase());
        if (related != null) {
            relatedTables.putAll(related);
        }

        related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase() + "_TILES");
        if (related != null) {
            relatedTables.putAll(related);
        }

        related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase() + "_TILE_MAPPING");
        if (related != null) {
            relatedTables.putAll(related);
        }

        return relatedTables;
    }

    /**
     * Fills a layer from one contents row in the column order of
     * QUERY_GEOPACKAGE_CONTENTS_TABLE_SQL. Returns false only when the layer needs an SRS and
     * srs_id is 0 or -1, and true otherwise. The title falls back to the table name when the
     * identifier is null. The description is the file name, followed by a newline and the contents
     * description when one is present.
     */
    private boolean populateLayer(SQLiteDatabase gpDatabase, File gpFile, GeoPackageLayer layer, SQLiteCursor cursor,
                                  String identifierPrefix,
                                  GeoPackageMetadataInfo metadataInfo) throws SQLException {
                layer.setGeoPackageFile(gpFile);
                String tableName = cursor.getString(1);
                String identifier = cursor.getString(2);
                layer.setTableName(tableName);
                layer.setTitle(identifier != null ? identifier : layer.getTableName());
                String layerDescription = gpFile.getName();
                if (cursor.getString(3) != null) {
                    layerDescription += "\n" + cursor.getString(3);
                }
                layer.setDescription(layerDescription);
                // The unique identifier is the sanitised file prefix plus the contents identifier,
                // while the native identifier keeps the raw contents identifier for matching views
                // and gpkg_contents rows.
                layer.setIdentifier(identifierPrefix + "_" + identifier);
                layer.setNativeIdentifier(identifier);
                int srsId = cursor.getInt(9);
                Integer rowId = cursor.getInt(11);
                if (layer.requiresSRS()) {
                    if (srsId == -1 || srsId == 0) {
                        LOG.warn(GeoPackageManager.class, "Layer: " + layer.getTitle() + " will be ignored, undefined SRS.");
                        return false;
                    }

                    // The SRS is looked up by the built name such as 'EPSG4326', and the WKT
                    // definition from the spatial reference table is attached to it.
                    SRS srs = SRS.valueOf(cursor.getString(8)); // SRS name
                    String definition = cursor.getString(10);
                    srs.setWKT(definition);
                    Envelope bounds;
                    // The Envelope wants minX, minY, maxX, maxY, but the select lists min_x,
                    // max_x, min_y, max_y, so the indexes go 4, 6, 5, 7. If any bound is NULL the
                    // projection's full bounds are used instead.
                    if (!(cursor.isNull(4) || cursor.isNull(5) || cursor.isNull(6) || cursor.isNull(7))) {
                        bounds = new Envelope(srs,
                                cursor.getDouble(4),
                                cursor.getDouble(6),
                                cursor.getDouble(5),
                                cursor.getDouble(7));
                    } else {
                        bounds = srs.getProjectionInfo().getBounds();
                    }
                    // Clipping runs only when CLIP_BOUNDS_TO_SRS_BOUNDS is on. Example: projection
                    // x bounds of -180 to 180 and contents x of -200 to 200 give -180 to 180. The
                    // clipped values are written back to the contents table by identifier; a
                    // failed write is only logged.
                    if (PropertyManager.booleanValueForKey("CLIP_BOUNDS_TO_SRS_BOUNDS") && bounds != null && srs.getProjectionInfo() != null) {
                        // Clip the bounds to the SRS bounds if they are out of range.
                        Envelope srsBounds = srs.getProjectionInfo().getBounds();
                        if (srsBounds != null && !srsBounds.contains(bounds)) {
                            LOG.warn(GeoPackageManager.class, "Bounds was invalid for layer " + identifier);
                            bounds = bounds.clip(((Geometry) srsBounds.clone()).getEnvelope());

                            // Store the clipped bounds in the contents table
                            try {
                                gpDatabase.execSQL("update " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_contents", false) + " set min_x = ?, " +
                                        "min_y = ?, max_x = ?, max_y = ? where identifier = ?",
                                        new Object[]{
                                                bounds.getMinX(),
                                                bounds.getMinY(),
                                                bounds.getMaxX(),
                                                bounds.getMaxY(),
                                                identifier
                                        });
                            } catch (SQLException e) {
                                LOG.warn(GeoPackageManager.class, "Unable to update bounds for layer : " + identifier);
                            }
                        }
                    }
                    // When the layer object already has bounds, for example the same
                    // geoPackageLayer reused for several rows, the new bounds grow to include
                    // them.
                    if (layer.getBounds() != null) {
                        bounds.include(layer.getBounds());
                    }
                    layer.setBounds(bounds);
                }

                // Tile layers also build their WMTS-style overlay here, from the contents rowid
                // and the tile matrix tables. 3D tile layers check their resources table.
                if (layer instanceof GeoPackageTileLayer) {
                    handleGeoPackageTileLayer(gpDatabase, (GeoPackageTileLayer) layer, rowId);
                } else if (layer instanceof GeoPackage3DTileLayer) {
                    handleGeoPackage3DTileLayer(gpDatabase, (GeoPackage3DTileLayer) layer);
                } else if (layer instanceof GeoPackageFeatureLayer) {
                    ((GeoPackageFeatureLayer) layer).setSrsId(srsId);
                    // Semantic-annotation styles use mapping tables from gpkgext_relations for the
                    // stylesheet and contents links, with the layer's contents rowid as key.
                    if (hasTable(gpDatabase, "gpkgext_semantic_annotations")) {
                        String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                        String layerMappingTable = getMappingTable(gpDatabase, "gpkg_contents", "gpkgext_semantic_annotations");
                        ((GeoPackageFeatureLayer) layer).setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(getRowId(gpDatabase, layer.getNativeIdentifier()), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                    }
                    if (hasTable(gpDatabase, "gpkgext_generalized")) {
                        ((GeoPackageFeatureLayer) layer).setGeneralizedTables(getGeneralizedTables(gpDatabase, layer.getTableName()));
                    }
                    if (hasTable(gpDatabase, "gpkgext_index")) {
                        ((GeoPackageFeatureLayer) layer).setIndexes(getIndexes(gpDatabase, layer.getTableName(), ((GeoPackageFeatureLayer) layer).getSRS()));
                    }
                } else if (layer instanceof GeoPackageElevationLayer) {
                    if (hasTable(gpDatabase, "gpkgext_semantic_annotations")) {
                        String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                        String layerMappingTable = getMappingTable(gpDatabase, "gpkg_contents", "gpkgext_semantic_annotations");
                        ((GeoPackageElevationLayer) layer).setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(getRowId(gpDatabase, layer.getNativeIdentifier()), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                    }
                }

                // Metadata is keyed by table name, so layers without an entry get whatever
                // getMetadata returns for an unknown name.
                if (metadataInfo != null) {
                    layer.setMetadata(metadataInfo.getMetadata(layer.getTableName()));
                }
        return true;
    }

    /**
     * Only the first gpkgext_index row for the table is used. Its index table lists files with
     * extents. Each file is resolved against the GeoPackage's directory and kept only if it exists
     * and resolves inside that directory, so an entry like '../other/x.idx' is dropped. SQL errors
     * return null, not an empty set.
     */
    private Set<GeoPackageIndexTable> getIndexes(SQLiteDatabase gpDatabase, String tableName, SRS srs) {
        SQLiteCursor cursor = null;
        try {
            Set<GeoPackageIndexTable> indexes = new HashSet<>();
            cursor = gpDatabase.rawQuery("select index_table_name from gpkgext_index where table_name = ?", new String[]{tableName});
            if (cursor.moveToNext()) {
                String indexTable = cursor.getString(0);
                if ((indexTable != null) && hasTable(gpDatabase, indexTable)) {
                    cursor.close();
                    cursor = gpDatabase.rawQuery("select file, min_x, min_y, max_x, max_y from " + indexTable, null);
                    while (cursor.moveToNext()) {
                        GeoPackageIndexTable tableIndex = getTableIndex(gpDatabase, cursor, tableName, srs);
                        // Index files are resolved relative to the GeoPackage's directory
                        File gpkg = new File(gpDatabase.getPath());
                        File index = new File(gpkg.getParentFile(), tableIndex.getFile());
                        if (isInsideDirectory(gpkg.getAbsoluteFile().getParentFile(), index) && index.exists()) {
                            tableIndex.setFile(index.getAbsolutePath());
                            indexes.add(tableIndex);
                        }
                    }
                }
            }
            return indexes;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve index tables for the table : " + tableName, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Canonical paths resolve '..' and links before comparing. A trailing separator stops sibling
     * folders from matching: with base '/data/maps', '/data/maps/idx/a.idx' is inside, while
     * '/data/maps2/a.idx' is not, because the test prefix is '/data/maps/'. A null directory or an
     * IOException gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        if (dir == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private GeoPackageIndexTable getTableIndex(SQLiteDatabase gpDatabase, SQLiteCursor cursor, String tableName, SRS srs) {
        // Column order matches the index-table select: file, min_x, min_y, max_x, max_y, with the
        // extent in the feature layer's SRS.
        return new GeoPackageIndexTable(tableName, cursor.getString(0), new Envelope(srs, cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4)));
    }

    /**
     * Returns an empty list when no generalized tables are registered and null on an SQL error;
     * getGeneralizedTable accepts either.
     */
    private List<GeneralizedTable> getGeneralizedTables(SQLiteDatabase gpDatabase, String tableName) {
        SQLiteCursor cursor = null;
        try {
            List<GeneralizedTable> generalized = new ArrayList<>();
            cursor = gpDatabase.rawQuery("select generalized_table, distance, provenance from gpkgext_generalized where primary_table = ?", new String[]{tableName});
            while (cursor.moveToNext()) {
                generalized.add(getGeneralizedTable(gpDatabase, cursor, tableName));
            }
            return generalized;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve generalized tables for the table : " + tableName, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null geometry column makes the R-tree lookup match 'rtree_<table>_%', so the first R-tree
     * of the generalized table is used.
     */
    private GeneralizedTable getGeneralizedTable(SQLiteDatabase gpDatabase, SQLiteCursor cursor, String tableName) throws SQLException {
        GeneralizedTable generalized = new GeneralizedTable(tableName);
        generalized.setGeneralizedTable(cursor.getString(0));
        generalized.setGeneralizedRtreeTable(getRtreeVirtualTableName(generalized.getGeneralizedTable(), null, gpDatabase));
        generalized.setDistance(cursor.getDouble(1));
        generalized.setProvenance(cursor.getString(2));
        return generalized;
    }

    /**
     * Looks up the contents rowid by layer identifier, as text, for semantic-annotation style
     * lookups. An SQLException is logged and null returned.
     */
    private String getRowId(SQLiteDatabase gpDatabase, String identifier) {
        SQLiteCursor cursor = null;
        SQLiteCursor resultSet = null;
        try {
            resultSet = gpDatabase.rawQuery("select rowid from gpkg_contents where identifier = ?", new String[]{identifier});
            return resultSet.getString(0);
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to get rowid for layer : " + identifier, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    /**
     * Each row of the resources table sets the IndoorGML flag again, so the descriptor of the last
     * row read decides it.
     */
    private void handleGeoPackage3DTileLayer(SQLiteDatabase gpDatabase, GeoPackage3DTileLayer layer) {
        try {
            if (hasTable(gpDatabase, layer.getResourcesTableName())) {
                SQLiteCursor cursor = null;
                try {
                    cursor = gpDatabase.rawQuery("select descriptor from " + layer.getResourcesTableName(), null);
                    while (cursor.moveToNext()) {
                        layer.setHasIndoorGML("IndoorGML".equals(cursor.getString(0)));
                    }
                } catch (SQLException e) {
                    LOG.error(GeoPackageManager.class, e.getMessage(), e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to read table information.", e);
        }
    }

    /**
     * Attributes and their coded values are read from global_attribs left-joined with
     * global_attrib_values, ordered by attribute id. Returns null when the table is missing or on
     * any exception. numEntries counts joined rows, not attributes, so one attribute with three
     * codes counts three.
     */
    public AttributeList loadAttributeDictionary(GeoPackage geoPackage) {
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor dictCursor = null;

        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            AttributeList result = null;

            // Load the global attribute dictionary if its attributes table exists.
            String dictRoot = "global";
            String attribsTable = dictRoot + "_" + "attribs";
            if (hasTable(gpDatabase, attribsTable)) {
                result = new AttributeList();
                StringBuilder query = new StringBuilder();
                query.append("SELECT a.id, a.attrib, a.descr,");
                query.append(" av.code, av.label");
                query.append(" FROM ").append(attribsTable).append(" a");
                query.append(" LEFT OUTER JOIN ").append(dictRoot).append("_attrib_values av");
                query.append(" ON av.attrib_id = a.id");
                query.append(" order by a.id");

                dictCursor = gpDatabase.rawQuery(query.toString(), new String[]{});

                int numEntries = 0;
                Attribute attr = null;
                while (dictCursor.moveToNext()) {
                    int id = dictCursor.getInt(0);
                    // Relies on the ORDER BY: consecutive rows with the same id add codes to one
                    // Attribute, and a new id starts a new one. Attributes are keyed by name, so
                    // two ids sharing a name keep the later.
                    if (attr == null || id != attr.getId()) {
                        String name = dictCursor.getString(1);
                        String descr = dictCursor.getString(2);
                        attr = new Attribute(id, name, descr);

                        result.getAttributes().put(name, attr);
                    }

                    String code = dictCursor.getString(3);
                    // An attribute with no values still produces one row through the LEFT JOIN,
                    // with a null code, so nothing is added to its code list.
                    if (code != null) {
						String label = dictCursor.getString(4);
                        AttributeValue av = new AttributeValue(code, label);
                        attr.getCodeList().add(av);
                    }
                    numEntries++;
                }
                LOG.verbose(GeoPackageManager.class, "Successfully loaded " + numEntries + " dictionary entries from global_attribs");
            }

            return result;
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Unable to load attribute dictionary from GeoPackage", e);
            return null;
        } finally {
            if (dictCursor != null) {
                dictCursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Extracts all the style rules for a GeoPackageFeatureLayer.
     *
     * @param geoPackageLayer the layer
     * @param stylePackage    the style package to which the GeoPackage styles should be added as style rules
     */
    public void loadGeoPackageFeatureLayerStyleRules(GeoPackageFeatureLayer geoPackageLayer, StylePackage stylePackage) {
        // Staging is set up before styles load. Styles for the layer go into the given style
        // package, and fonts stored in the file are loaded through FontFactory. SQL errors are
        // logged, leaving the package as far as it got.
        GeoPackage geoPackage = geoPackageLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(gpDatabase);

            GeoPackageStyleDao.loadGeoPackageStyles(gpDatabase, stylePackage, geoPackage, geoPackageLayer);
            FontFactory.loadFonts(GeoPackageStyleDao.loadGeoPackageFonts(gpDatabase));
        } catch (SQLException e) {
            LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }


    public AllFeatureInfo loadGeoPackageFeatureOverview(GeoPackageFeatureLayer geoPackageLayer, MapViewport mapViewport) {
        // Default options include style rules.
        return loadGeoPackageFeatureOverview(geoPackageLayer, mapViewport, new GeoPackageFeatureOverviewOptions().includeStyles(true));
    }

    /**
     * Extracts an overview (name, description, ID, etc.) of the features from the layer's GeoPackage.
     *
     * @param geoPackageLayer feature layer
     * @param mapViewport     the current viewport
     * @param options         options
     * @return feature overview
     */
    public AllFeatureInfo loadGeoPackageFeatureOverview(GeoPackageFeatureLayer geoPackageLayer,
                                                                     MapViewport mapViewport,
                                                                     GeoPackageFeatureOverviewOptions options) {
        // setupChangeStaging honours the allowStaging option. SQL errors here give an empty
        // AllFeatureInfo, while cancellation inside the inner method gives null.
        try {
            try (SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackage().getGeoPackageFile())) {
                StagedChangesHelper.setupChangeStaging(gpDatabase, options.allowStaging);

                return loadGeoPackageFeatureOverview(gpDatabase, geoPackageLayer, mapViewport, options);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
            return new AllFeatureInfo();
        }
    }

    // This method fetches information about all features visible under the given map viewport.
    // Returns null if the operation is cancelled while reading the rows.
    public AllFeatureInfo loadGeoPackageFeatureOverview(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer,
                                                        MapViewport mapViewport, GeoPackageFeatureOverviewOptions options) {
        AllFeatureInfo allInfo = new AllFeatureInfo();

        // Without a viewport the scale is 0 unless overridden. Example: adjusted scale 50000 with
        // scaleFactor 2 gives 100000, and a scaleOverride replaces the result entirely.
        double scaleDenom = mapViewport == null ? 0 : mapViewport.adjustedScale();
        scaleDenom *= options.scaleFactor;
        if (options.scaleOverride != null) {
            scaleDenom = options.scaleOverride;
        }

        List<GeoPackageRouteFeature> routeFeatures = new LinkedList<>();
        List<GeoPackageRoutePointFeature> routePointFeatures = new LinkedList<>();

        try {
            SQLiteCursor featureDataCursor = null;
            try {
                List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
                allInfo.setGeometryColumns(geometryColumns);
                // Data columns are loaded once per layer and then reused for meaning lookups.
                if (!geoPackageLayer.hasDataColumnsPopulated()) {
                    geoPackageLayer.populateDataColumns(gpDatabase);
                }
                Envelope nativeViewEnvelope = null;
                Envelope viewEnvelope = null;
                Envelope layerEnvelop = null;
                // The visible area is computed from the pixel corners and clamped to the map
                // projection's bounds; requestEnvelopeOverride can replace it.
                if (mapViewport != null) {
                    MapView mv = mapViewport.getMapView();
                    PointD ul = new PointD();
                    PointD lr = new PointD();
                    mapViewport.fromPixels(0, 0, ul);
                    mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

                    final Envelope mapSrsBounds = mapViewport.getSrs().getProjectionInfo().getBounds();

                    double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
                    double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
                    double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
                    double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);

                    if (options.requestEnvelopeOverride != null) {
                        nativeViewEnvelope = options.requestEnvelopeOverride;
                    } else {
                        nativeViewEnvelope = new Envelope(mapViewport.getSrs(), minX, minY, maxX, maxY);
                    }

                    // The envelope's corners go back into ul and lr, are converted to the layer's
                    // SRS, and min and max are taken again, since a conversion may swap the order
                    // of the axes.
                    ul.x = nativeViewEnvelope.minX;
                    ul.y = nativeViewEnvelope.maxY;
                    lr.x = nativeViewEnvelope.maxX;
                    lr.y = nativeViewEnvelope.minY;
                    ul = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), ul);
                    lr = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), lr);

                    minX = Math.min(ul.x, lr.x);
                    minY = Math.min(ul.y, lr.y);
                    maxX = Math.max(ul.x, lr.x);
                    maxY = Math.max(ul.y, lr.y);

                    viewEnvelope = new Envelope(geoPackageLayer.getSRS(), minX, minY, maxX, maxY);
                }
                if (mapViewport == null || layerEnvelop == null || (nativeViewEnvelope != null && nativeViewEnvelope.intersects(layerEnvelop))) {

                    // The whole SQL text is built up in this builder across one or two passes of
                    // the loop below.
                    StringBuilder query = new StringBuilder();

                    StylePackage stylePackage = geoPackageLayer.findStylePackage();

                    boolean hasStyleTable = options.includeStyles && geoPackageLayer.hasStyleTable();

                    // Starts from the style's displayable attributes that are real attribute
                    // columns. It then adds options.attributes without checking, columns with the
                    // route meanings, and style-referenced attributes that exist as columns.
                    // Example: displayable {name, lanes} with only 'name' as a column, plus
                    // attribute {speed}, gives {name, speed}.
                    Set<String> queryableAttributes = new HashSet<>(stylePackage.getDisplayableAttributes());
                    queryableAttributes.retainAll(geoPackageLayer.getAttributeColumnNames());

                    if (options.attributes != null) {
                        queryableAttributes.addAll(options.attributes);
                    }

                    // Add RouteKeeper required columns, if present
                    for (String meaning : new String[]{"route_name", "point_name", "point_action"}) {
                        String column = geoPackageLayer.getDataColumns().getColumnWithMeaning(meaning);
                        if (column != null) {
                            queryableAttributes.add(column);
                        }
                    }

                    // Add attributes referenced in the style that exist as columns of the table
                    StylePackage stylePkg = geoPackageLayer.findStylePackage();
                    if (stylePkg != null) {
                        for (String attr : stylePkg.getAllReferencedAttributes()) {
                            if (hasTableColumn(gpDatabase, geoPackageLayer.getTableName(), attr)) {
                                queryableAttributes.add(attr);
                            }
                        }
                    }

                    // Each non-null column is selected under the fixed alias title, descr or type
                    // and read back by that alias.
                    String titleCol = geoPackageLayer.getTitleColumn();
                    String descrCol = geoPackageLayer.getDescriptionColumn();
                    String typeCol = geoPackageLayer.getTypeColumn();

                    // Staged copies of the layer table and its geometries table exist
                    boolean hasStagedTable = options.allowStaging &&
                            hasTable(gpDatabase, "staged", geoPackageLayer.getTableName()) &&
                            hasTable(gpDatabase, "staged", geoPackageLayer.getTableName() + "_geometries");

                    // Staged changes table exists and we should ignore rejected features
                    boolean ignoreRejected = !options.includeRejected;
                    // Staged changes count only when both the change log and the uuid table exist
                    // in the staged schema.
                    boolean hasStagedChanges = options.allowStaging && hasTable(gpDatabase, "staged", "gpkg_change_log") && hasTable(gpDatabase, "staged", "gpkg_feature_uuids");
                    // The acknowledgement join, which filters rejected or unreviewed staged data,
                    // happens only when rejected features are excluded and the table exists.
                    boolean joinAcknowledgementTable = ignoreRejected && hasTable(gpDatabase, "staged", "staged_change_acknowledgement");

                    if (joinAcknowledgementTable && !options.includeReviewedData && !options.includeUnreviewedData) {
                        // If we're not including reviewed or unreviewed data and we are ignoring rejected data then skip staged data
                        hasStagedTable = false;
                        hasStagedChanges = false;
                        joinAcknowledgementTable = false;
                        if (!options.includeOriginalData)
                            return allInfo;
                    }

                    // Pass order: with original data, the main schema first, then the staged
                    // schema when hasStagedTable. Without original data, a single staged pass.
                    boolean unionStagedSchema = false;
                    if (!options.includeOriginalData) {
                        unionStagedSchema = true;
                    }

                    // Each pass of this loop queries either the main or the staged schema; passes are joined with UNION ALL
                    do {

                        // UNION ALL goes only before a staged pass that follows a main pass.
                        if (options.includeOriginalData && unionStagedSchema) {
                            query.append(" UNION ALL ");
                        }

                        // Chosen for each pass from the scale; when one applies, both the R-tree
                        // and the table come from it.
                        GeneralizedTable generalizedTable = getGeneralizedTable(geoPackageLayer, scaleDenom);

                        String featureStyleTableName = stylePackage.getName() + "_style_rules";

                        String geometryTableName = geoPackageLayer.getTableName() + "_geometries";

                        // If this gpkg was generalized, then we will have an extra rtree table to sort through
                        String rtreeTableName = generalizedTable != null ? generalizedTable.getGeneralizedRtreeTable() : geoPackageLayer.getRtreeVirtualTableName();

                        // If this gpkg was generalized, then we will have geometries for each different min/max scale
                        String tableName = generalizedTable != null ? generalizedTable.getGeneralizedTable() : geoPackageLayer.getTableName();

                        // An extended geometry table, '<table>_geometries', decides the query's
                        // shape. With it, geometry rows carry scale ranges and a feature_id.
                        // Without it, rows come from the R-tree joined to the feature table by
                        // rowid.
                        boolean hasExtendedGeometryTable = hasTable(gpDatabase, geometryTableName);

                        // A layer with no geometry column returns the empty result before any SQL
                        // is run.
                        if (geometryColumns.isEmpty()) {
                            return allInfo;
                        }
                        String geomTableGeomColumn = geometryColumns.get(0);
                        if (geomTableGeomColumn == null) {
                            geomTableGeomColumn = "geom";
                        }


                        // The feature table is joined when there is no geometry table, when title,
                        // description, type or attributes are needed, or for the acknowledgement
                        // join. Otherwise the rowid comes from feature_id alone.
                        boolean needsFT = !hasExtendedGeometryTable || titleCol != null || descrCol != null || typeCol != null || !queryableAttributes.isEmpty() || hasStagedChanges && joinAcknowledgementTable;
                        // Select
                        if (needsFT) {
                            // Column 0 is the feature rowid and column 1 the geometry id. With
                            // styles, columns 2 to 5 are rule id, ordinal, is_else and rule_type.
                            // The reader uses these positions directly; every later column is read
                            // by alias.
                            query.append("SELECT ft.rowid, feature.id");
                        } else {
                            query.append("SELECT feature.feature_id as rowid, feature.id");
                        }

                        if (hasStyleTable) {
                            query.append(", rule.id, rule.ordinal_pos, rule.is_else, rule.rule_type");
                        }

                        if (!hasExtendedGeometryTable) {
                            // Aliased as geom either way, so the reader finds the blob by name
                            // whichever table holds it.
                            query.append(", ft." + quoteIdentifier(geomTableGeomColumn) + " geom");
                        } else {
                            query.append(", feature." + quoteIdentifier(geomTableGeomColumn) + " geom");
                        }

                        if (titleCol != null)
                            query.append(", ft.").append(quoteIdentifier(titleCol)).append(" title");
                        if (descrCol != null)
                            query.append(", ft.").append(quoteIdentifier(descrCol)).append(" descr");
                        if (typeCol != null)
                            query.append(", ft.").append(quoteIdentifier(typeCol)).append(" type");

                        // Each attribute is aliased by its own quoted name, so getColumnIndex with
                        // the attribute name finds it.
                        for (String attribColumn : queryableAttributes) {
                            query.append(", ft.").append(quoteIdentifier(attribColumn) + " " + quoteIdentifier(attribColumn));
                        }

                        // From
                        if (!hasExtendedGeometryTable) {
                            // A constant staged flag, 1 in the staged pass and 0 in the main pass,
                            // lets the reader tell apart two rows with the same rowid from
                            // different schemas.
                            query.append(", ft.rowid, " + (unionStagedSchema ? 1 : 0) + " as staged");
                            // The rtree layer contains the features rows we need. We join the geopackage layer with respect to the rtreetable
                            query.append(" FROM " + quoteIdentifier(rtreeTableName) + " feature");
                        } else {
                            query.append(", feature.feature_id, " + (unionStagedSchema ? 1 : 0) + " as staged");
                            // The geometry table comes from the main or staged schema depending on
                            // the pass.
                            query.append(" FROM ").append(StagedChangesHelper.getTableName(gpDatabase, geometryTableName, unionStagedSchema)).append(" feature");
                        }

                        // Join
                        if (needsFT) {
                            // The feature table follows the same schema choice as the pass.
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, tableName, unionStagedSchema));
                            if (!hasExtendedGeometryTable) {
                                query.append(" ft on ft.rowid = feature.id");
                            } else {
                                query.append(" ft on ft.rowid = feature.feature_id");
                            }
                        }
                        // Acknowledgement status is found through the feature's uuid. The table
                        // name is compared upper-cased and quoted as a literal.
                        if (hasStagedChanges && joinAcknowledgementTable) {
                            query.append(" LEFT JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids", unionStagedSchema)).append(" uuid on (upper(uuid.table_name) = ").append(quoteLiteral(geoPackageLayer.getTableName().toUpperCase())).append(" and uuid.feature_id = ft.rowid)");
                            query.append(" LEFT JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, "staged_change_acknowledgement", true)).append(" ack ON ack.feature_uuid = uuid.feature_uuid");
                        }
                        // Style rules are joined through the layer's link table. Example: at scale
                        // 25000 a rule with min 10000 and max 50000 applies, but at exactly 50000
                        // it does not, because the maximum is exclusive.
                        if (hasStyleTable) {
                            String linkTableName = geoPackageLayer.getTableName() + "_style_links";
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, linkTableName, unionStagedSchema));
                            if (!hasExtendedGeometryTable) {
                                query.append(" link ON link.feature_id=feature.id");
                            } else {
                                query.append(" link ON link.feature_id=feature.feature_id");
                            }
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, featureStyleTableName, unionStagedSchema));
                            query.append(" rule ON rule.id=link.rule_id and ");
                            query.append(scaleDenom).append(" >= rule.min_scale_denom and ").append(scaleDenom).append(" < rule.max_scale_denom");
                        }

                        // customWhereClause replaces the spatial filter, the scale filter and
                        // extraWhereClause; it is appended verbatim.
                        if (options.customWhereClause != null) {
                            query.append(" ").append(options.customWhereClause);
                        } else {
                            // Where
                            if (!hasExtendedGeometryTable) {
                                // R-tree overlap test: a box is kept when its minx is at most the
                                // view's maxX, its maxx at least the view's minX, and likewise in
                                // y. Example: view x 0 to 10 keeps a box spanning 8 to 12 and
                                // drops one spanning 11 to 15.
                                query.append(" WHERE feature.minx <= ").append(viewEnvelope.getMaxX()).append(" and feature.maxx >= ").append(viewEnvelope.getMinX()).append("");
                                query.append("  and feature.miny <= ").append(viewEnvelope.getMaxY()).append(" and feature.maxy >= ").append(viewEnvelope.getMinY());
                            } else {
                                // Geometry rows must cover the current scale; the R-tree filter is
                                // added only when there is a viewport.
                                query.append(" WHERE ").append(scaleDenom).append(" >= feature.min_scale_denom and ").append(scaleDenom).append(" < feature.max_scale_denom");
                                if (viewEnvelope != null) {
                                    query.append(" AND feature.feature_id in (select id from ").append(StagedChangesHelper.getTableName(gpDatabase, rtreeTableName, unionStagedSchema));
                                    query.append(" WHERE (");
                                    query.append("minx <= ").append(viewEnvelope.getMaxX()).append(" and maxx >= ").append(viewEnvelope.getMinX()).append("");
                                    query.append("  and miny <= ").append(viewEnvelope.getMaxY()).append(" and maxy >= ").append(viewEnvelope.getMinY()).append("))");
                                }
                            }
                            // Appended in parentheses after AND, so the caller's OR terms stay
                            // grouped.
                            if (options.extraWhereClause != null && !options.extraWhereClause.isEmpty()) {
                                query.append(" AND (" + options.extraWhereClause + ")");
                            }
                        }

                        // Make sure not to duplicate staged and non-staged features when doing the UNION ALL
                        if (hasStagedChanges && !unionStagedSchema) {
                            // In the main pass, features that also have a staged copy, matched
                            // through feature_uuid, are excluded so the union does not return
                            // both; a rejected staged copy keeps the main one.
                            query.append(" AND (");
                            if (joinAcknowledgementTable) {
                                // If there are staged changes with rejected status, allow those
                                query.append("ack.status = 'REJECTED' OR");
                            }
                            query.append(" feature.feature_id NOT IN (SELECT m.feature_id FROM main.gpkg_feature_uuids m INNER JOIN staged.gpkg_feature_uuids s ON m.feature_uuid = s.feature_uuid WHERE m.table_name=" + quoteLiteral(geoPackageLayer.getTableName()) + "))");
                        }
                        // In the staged pass, only unacknowledged or accepted changes are kept,
                        // depending on the two include options.
                        if (unionStagedSchema && joinAcknowledgementTable && (options.includeUnreviewedData || options.includeReviewedData)) {
                            query.append(" AND (");
                            if (options.includeUnreviewedData) {
                                // If there are staged changes but no ack entry, or the status is UNACKNOWLEDGED, allow those
                                query.append("ack.feature_uuid is null OR ack.status = 'UNACKNOWLEDGED'" + (options.includeReviewedData ? " OR " : ""));
                            }
                            if (options.includeReviewedData) {
                                query.append("ack.status = 'ACCEPTED'");
                            }
                            query.append(")");
                        }

                        // After a staged pass the loop ends. After a main pass it repeats only
                        // when a staged table exists.
                        if (unionStagedSchema) {
                            unionStagedSchema = false;
                        } else {
                            unionStagedSchema = hasStagedTable;
                        }
                        // ORDER BY is added only after the last pass, so it applies to the whole
                        // union. Grouping rows by feature id and then by rule position is what the
                        // reader below depends on.
                        if (!unionStagedSchema) {
                            if (hasExtendedGeometryTable) {
                                // Order by feature asc, then by rule position asc
                                query.append(" ORDER BY feature.feature_id asc");
                            } else {
                                query.append(" ORDER BY feature.id asc");
                            }
                            if (hasStyleTable) {
                                query.append(", rule.ordinal_pos asc");
                            }
                        }
                    } while (unionStagedSchema);

                    // With a staged table the bind list is repeated so each pass gets its own
                    // values; [a, b] becomes [a, b, a, b]. Values are cast to String.
                    String[] bindStrings = new String[]{};
                    if (options.bindObjects != null && !options.bindObjects.isEmpty()) {
                        int numBindObjs = hasStagedTable ? options.bindObjects.size() * 2 : options.bindObjects.size();
                        bindStrings = new String[numBindObjs];
                        for (int i = 0; i < numBindObjs; i++) {
                            bindStrings[i] = (String) options.bindObjects.get(i % options.bindObjects.size());
                        }
                    }

                    // Registered with the current cancellable while it runs, so a cancel can stop
                    // the query. The monitor is removed in the finally block.
                    SQLiteDatabase.CancellableQuery cq = gpDatabase.cancellableRawQuery(query.toString(), bindStrings);

                    try {
                        if (CancelledOp.getCancellable() != null) {
                            CancelledOp.getCancellable().addMonitor(cq);
                        }

                        featureDataCursor = cq.get();

                        // This stuff works on correctly ordered data elements
                        long lastRowID = -1;
                        boolean prevStaged = false;
                        GeoPackageFeature feature = null;
                        FeaturePointers currentFeature = null;
                        Map<String, Integer> columnIndexes = new HashMap<>();
                        while (featureDataCursor != null && featureDataCursor.moveToNext()) {
                            if (CancelledOp.isCancelled()) {
                                return null;
                            }

                            // Consecutive rows with the same rowid and staged flag are one feature
                            // repeated for each matching style rule; only a change in either
                            // starts a new feature.
                            long rowID = featureDataCursor.getLong(0);
                            if (!columnIndexes.containsKey("staged")) {
                                columnIndexes.put("staged", featureDataCursor.getColumnIndex("staged"));
                            }
                            boolean staged = featureDataCursor.getInt(columnIndexes.get("staged")) > 0;
                            // If we encounter a non-staged feature and the current feature is staged (or vice-versa), then
                            // we know we have a new feature to load
                            if (rowID != lastRowID || prevStaged != staged) {
                                if (currentFeature != null) {
                                    allInfo.getFeatures().add(currentFeature);
                                }

                                // A NULL geometry id stays null rather than becoming 0.
                                Long geometryId = featureDataCursor.isNull(1) ? null : featureDataCursor.getLong(1);

                                Style style = hasStyleTable ? new Style() : DEFAULT_STYLE;

                                // With styles joined, every feature gets a fresh Style; otherwise
                                // they all receive DEFAULT_STYLE.
                                feature = geoPackageLayer.createGeoPackageFeature(rowID, geometryId, geoPackageLayer.getAttributeColumnNames().size(), style);
                                if (titleCol != null) {
                                    if (!columnIndexes.containsKey("title")) {
                                        columnIndexes.put("title", featureDataCursor.getColumnIndex("title"));
                                    }
                                    // A blank or whitespace-only title is ignored, leaving the
                                    // feature's default.
                                    String title = featureDataCursor.getString(columnIndexes.get("title"));
                                    if (title != null && !title.trim().isEmpty()) {
                                        feature.setTitle(title);
                                    }
                                }
                                if (descrCol != null) {
                                    if (!columnIndexes.containsKey("descr")) {
                                        columnIndexes.put("descr", featureDataCursor.getColumnIndex("descr"));
                                    }
                                    feature.setDescription(featureDataCursor.getString(columnIndexes.get("descr")));
                                }
                                if (typeCol != null) {
                                    if (!columnIndexes.containsKey("type")) {
                                        columnIndexes.put("type", featureDataCursor.getColumnIndex("type"));
                                    }
                                    String type = featureDataCursor.getString(columnIndexes.get("type"));
                                    if (type != null) {
                                        // A non-null type decides whether the feature draws a geo
                                        // image, based on the layer's list of types.
                                        feature.setShouldDrawGeoImage(geoPackageLayer.getRenderGeoImagesForTypes().contains(type));
                                    }
                                }

                                if (!columnIndexes.containsKey("geom")) {
                                    columnIndexes.put("geom", featureDataCursor.getColumnIndex("geom"));
                                }
                                // Geometry parse errors are logged and the feature is kept without
                                // geometry. A geometry whose SRS id is '-1' takes the layer's SRS.
                                byte[] bytes = featureDataCursor.getBlob(columnIndexes.get("geom"));
                                try {
                                    Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes)).readGeoPackageGeometry();
                                    if (geom.getSrs().getId().equals("-1")) {
                                        geom.setSrs(geoPackageLayer.getSRS());
                                    }

                                    feature.addGeometry(geom);
                                } catch (IOException e) {
                                    LOG.warn(GeoPackageManager.class, "Unable to parse Geometry", e);
                                }

                                // Attribute values are stored under lower-case names using the
                                // default locale. Missing columns, which give index -1, and blank
                                // values are skipped.
                                for (String attribColumn : queryableAttributes) {
                                    if (!columnIndexes.containsKey(attribColumn)) {
                                        columnIndexes.put(attribColumn, featureDataCursor.getColumnIndex(attribColumn));
                                    }
                                    int idx = columnIndexes.get(attribColumn);
                                    if (idx >= 0) {
                                        String val = featureDataCursor.getString(idx);
                                        if (val != null && !val.trim().equals("")) {
                                            feature.addData(attribColumn.toLowerCase(Locale.getDefault()), val);
                                        }
                                    }
                                }
                                feature.setStaged(staged);
                                // Route and route-point features are collected for augmentation
                                // once the cursor has closed.
                                if (feature instanceof GeoPackageRouteFeature) {
                                    routeFeatures.add((GeoPackageRouteFeature) feature);
                                }
                                else if (feature instanceof GeoPackageRoutePointFeature) {
                                    routePointFeatures.add((GeoPackageRoutePointFeature) feature);
                                }
                                currentFeature = new FeaturePointers(feature);
                                currentFeature.setGeometryId(geometryId);
                                lastRowID = rowID;
                                prevStaged = staged;
                            }

                            // This whole section of code is for picking up all the style rules
                            if (hasStyleTable && !featureDataCursor.isNull(2) && currentFeature != null) {
                                // Every row with a rule adds it: a non-zero column 4 marks an
                                // else-rule and column 5 gives its type. addStyleRuleId applies
                                // the else-rule precedence.
                                boolean isElse = featureDataCursor.getInt(4) != 0;
                                int ruleType = featureDataCursor.getInt(5);
                                currentFeature.addStyleRuleId(featureDataCursor.getLong(2), isElse, ruleType);
                            }

                        }
                        // Make sure to save the last feature.
                        if (feature != null) {
                            // The last feature is never followed by a change in rowid, so it is
                            // added after the loop.
                            allInfo.getFeatures().add(currentFeature);
                        }
                    } finally {
                        if (CancelledOp.getCancellable() != null) {
                            CancelledOp.getCancellable().removeMonitor(cq);
                        }
                    }
                }
            } finally {
                if (featureDataCursor != null) {
                    featureDataCursor.close();
                }
            }

            // Route augmentation is skipped when the operation was cancelled.
            if (!CancelledOp.isCancelled()) {
                if (!routeFeatures.isEmpty())
                    GeoPackageRouteKeeper.augmentRouteFeatures(routeFeatures, gpDatabase);
                if (!routePointFeatures.isEmpty())
                    GeoPackageRouteKeeper.augmentRoutePointFeatures(routePointFeatures, gpDatabase);
            }
        } catch (OperationCanceledException e) {
            // Cancellation raised by the query returns what was gathered. Any other throwable is
            // logged and the partial result returned.
            LOG.debug(GeoPackageManager.class, "loadGeoPackageFeatureOverview operation was cancelled");
            return allInfo;
        } catch (Throwable e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        }

        return allInfo;
    }

    /**
     * Picks the generalized table with the largest distance still below the scale's distance.
     * Example: scale 100000 gives 20; with tables at 5, 15 and 30 the one at 15 is chosen. At
     * scale 10000 the distance is 2, no table qualifies, and null means the base table.
     */
    private GeneralizedTable getGeneralizedTable(GeoPackageFeatureLayer geoPackageLayer, double scaleDenom) {
        GeneralizedTable currentTable = null;
        if (geoPackageLayer.getGeneralizedTables() != null && !geoPackageLayer.getGeneralizedTables().isEmpty()) {
            double distance = getDistance(scaleDenom);
            for (GeneralizedTable generalizedTable : geoPackageLayer.getGeneralizedTables()) {
                if (distance > generalizedTable.getDistance()) {
                    if (currentTable == null || generalizedTable.getDistance() > currentTable.getDistance()) {
                        currentTable = generalizedTable;
                    }
                }
            }
        }
        return currentTable;
    }

    /**
     * Distance is proportional to scale: 50000 gives 10.
     */
    private double getDistance(double scale) {
        return 0.0002 * scale;
    }

    /**
     * Matches names case-insensitively with the pattern 'rtree_<table>_<column>%', for example
     * 'rtree_roads_geom%'. rootpage = 0 keeps only virtual tables, which SQLite stores without a
     * root page. The first match wins, and null means none.
     */
    private String getRtreeVirtualTableName(String geometryTableName, String geometryColumn, SQLiteDatabase database) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = database.rawQuery("select name from sqlite_master where type='table' and upper(name) like upper(?) " +
                    "and rootpage = 0", new String[]{"rtree_" + geometryTableName + "_" + (geometryColumn != null ? geometryColumn : "") + "%"});
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void loadGeoPackageFeatureDetails(GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) {
        // Clears earlier data by default before reloading.
        loadGeoPackageFeatureDetails(geoPackageLayer, feature, true);
    }

    /**
     * Reloads one feature's full row by primary key from its own table, or the layer's, in the
     * main or staged schema per isStaged(). It reads the origin file when the feature has one.
     * Non-geometry, non-blob columns become data, then related rows attach as associated features.
     * SQL errors are logged.
     */
    public void loadGeoPackageFeatureDetails(GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature, boolean clearData) {
        if (clearData) {
            feature.clearData();
        }
        File geoPackage = feature.getOrigin() != null ? feature.getOrigin() : geoPackageLayer.getGeoPackage().getGeoPackageFile();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor featureDataCursor = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage);
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
            featureDataCursor = gpDatabase.rawQuery("select * from " + StagedChangesHelper.getTableName(gpDatabase, (feature.getTableName() == null ? geoPackageLayer.getTableName() : feature.getTableName()), feature.isStaged()) + " where " + quoteIdentifier(geoPackageLayer.getPkColumn()) + " = ?", new String[]{feature.getId()});
            if (featureDataCursor.moveToNext()) {
                interpretFeatureColumns(gpDatabase, featureDataCursor, feature, geometryColumns, 0);
            }
            featureDataCursor.close();
            populateRelatedData(gpDatabase, geoPackageLayer, feature);
        } catch (SQLException e) {
            LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (featureDataCursor != null) {
                featureDataCursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Starts at featureColumnIndex, skips geometry columns by case-insensitive name, and skips
     * values whose type in this row is BLOB. Data keys are lower-cased with the default locale.
     */
    public void interpretFeatureColumns(SQLiteDatabase gpDatabase, SQLiteCursor featureDataCursor, GeoPackageFeature feature, List<String> geometryColumns, int featureColumnIndex) throws SQLException {
        List<String> lowerCaseGeometryColumns = null;
        if (geometryColumns != null) {
            lowerCaseGeometryColumns = new ArrayList<>();
            for (String geometryColumn : geometryColumns) {
                lowerCaseGeometryColumns.add(geometryColumn.toLowerCase(Locale.getDefault()));
            }
        }
        int n = featureDataCursor.getColumnCount();
        for (int i = featureColumnIndex; i < n; i++) {
            String thisColumn = featureDataCursor.getColumnName(i).toLowerCase(Locale.getDefault());
            if (lowerCaseGeometryColumns == null || !lowerCaseGeometryColumns.contains(thisColumn)) {
                SQLiteCursor.Type type = featureDataCursor.getColumnType(i);
                if (type != SQLiteCursor.Type.BLOB) {
                    feature.addData(thisColumn, featureDataCursor.getString(i));
                }
            }
        }
    }

    /**
     * Relations are loaded on first use and stored on the layer. For each related table, the rows
     * linked to this feature become associated features under the relation name, which is the last
     * non-null name among that table's relations.
     */
    private void populateRelatedData(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = geoPackageLayer.getRelatedTables();
        if (relatedTables == null) {
            relatedTables = populateRelatedTables(gpDatabase, geoPackageLayer.getTableName());
            geoPackageLayer.setRelatedTables(relatedTables);
        }
        if (relatedTables != null && !relatedTables.isEmpty()) {
            for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                SQLiteCursor cursor = null;
                try {
                    String tableName = e.getKey();
                    List<GeoPackageRelatedTable> relations = e.getValue();
                    List<String> bindStrings = new LinkedList<>();
                    String sql = generateRelatedDataSql(gpDatabase, tableName, relations, feature.getId(), bindStrings, feature.isStaged(), false, true);
                    String relationName = null;
                    for (GeoPackageRelatedTable relation : relations) {
                        if (relation.getRelationName() != null) {
                            relationName = relation.getRelationName();
                        }
                    }
                    String pk = getPrimaryColumn(gpDatabase, tableName);
                    List<TableColumn> columns = getRelationColumns(tableName, gpDatabase);
                    cursor = gpDatabase.rawQuery(sql, bindStrings.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        // A primary key that does not parse as a long gives id -1.
                        String pkVal = cursor.getString(cursor.getColumnIndex(pk));
                        long id = -1;
                        try {
                            id = Long.parseLong(pkVal);
                        } catch (Throwable ignore) {
                        }
                        GeoPackageAssociatedFeature assocFeature = new GeoPackageAssociatedFeature(id, tableName, pk, relations.get(0).getDataColumns(), geoPackageLayer.getGeoPackage(), feature.isStaged(), relationName);
                        // Only the first BLOB column is attached, as a reference holding the
                        // database path, table, key and id rather than the bytes.
                        TableColumn blobColumn = getBlobColumn(columns);
                        if (blobColumn != null) {
                            assocFeature.addData(new GeoPackageBlobFeatureData(blobColumn.getColumnName(), gpDatabase.getPath(), assocFeature.getTableName(), getPrimaryColumn(gpDatabase, assocFeature.getTableName()), assocFeature.getId(), blobColumn.getColumnName()));
                        }
                        interpretFeatureColumns(gpDatabase, cursor, assocFeature, null, 0);
                        feature.addAssociatedData(relationName, assocFeature);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, Set<String> columnsToInclude) throws SQLException {
        // Same SQL with pkOnly false.
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, false, columnsToInclude);
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort) throws SQLException {
        // Same SQL with pkOnly false and no column filter.
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, false);
    }

    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, boolean pkOnly) throws SQLException {
        // Same SQL with no column filter.
        return generateRelatedDataSql(gpDatabase, tableName, relations, featureId, bindStrings, featureStaged, includeBlobs, sort, pkOnly, null);
    }

    /**
     * Builds a query for related rows of one feature, appending bind values in placeholder order.
     * Example without a mapping table, relation roads.fid to signs.road_id, feature 42: select tbl
     * columns from roads p join signs tbl on ( p."fid" = tbl."road_id") where p."fid" = ?, bound
     * to [42]. With a mapping table the join goes from p through mtn.base_id and mtn.related_id to
     * tbl. Table names come from StagedChangesHelper.
     */
    public String generateRelatedDataSql(SQLiteDatabase gpDatabase, String tableName, List<GeoPackageRelatedTable> relations, String featureId, List<String> bindStrings, boolean featureStaged, boolean includeBlobs, boolean sort, boolean pkOnly, Set<String> columnsToInclude) throws SQLException {
        List<TableColumn> columns = getRelationColumns(tableName, gpDatabase);
        String pk = getPrimaryColumn(gpDatabase, tableName);
        String primaryTable = relations.get(0).getPrimaryTable();
        String primaryTablePk = getPrimaryColumn(gpDatabase, primaryTable);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (pkOnly) {
            sb.append("tbl.").append(quoteIdentifier(pk));
        } else {
            sb.append(getRelationColumnsString("tbl", columns, includeBlobs, columnsToInclude));
        }
        sb.append(" from ");
        sb.append(StagedChangesHelper.getTableName(gpDatabase, primaryTable, featureStaged));
        sb.append(" p ");
        sb.append(" join ");
        // The first relation decides whether a mapping table is used for all of them.
        GeoPackageRelatedTable mappingRelation = relations != null && relations.size() > 0
                ? relations.iterator().next() : null;
        boolean hasMappingTable = mappingRelation != null &&
                mappingRelation.getMappingTableName() != null &&
                !mappingRelation.getMappingTableName().isEmpty();
        if (hasMappingTable) {
            sb.append(StagedChangesHelper.getTableName(gpDatabase, mappingRelation.getMappingTableName(), featureStaged));
            sb.append(" mtn on (");
        } else {
            sb.append(StagedChangesHelper.getTableName(gpDatabase, tableName, featureStaged));
            sb.append(" tbl on (");
        }
        boolean first = true;
        String sortCol = null;
        for (GeoPackageRelatedTable relation : relations) {
            if (first) {
                first = false;
            } else {
                sb.append(" and ");
            }
            sb.append(" p.");
            sb.append(quoteIdentifier(relation.getPrimaryColumn()));
            sb.append(" = ");
            // A constant-value relation compares the primary column with its foreignColumn text
            // bound as a value, added before featureId so the order matches the placeholders.
            if (relation.isConstantValue()) {
                sb.append("?");
                bindStrings.add(relation.getForeignColumn());
            } else {
                if (hasMappingTable) {
                    sb.append("mtn.base_id) join ");
                    sb.append(StagedChangesHelper.getTableName(gpDatabase, tableName, featureStaged));
                    sb.append(" tbl on (");
                    sb.append("tbl.");
                    sb.append(quoteIdentifier(relation.getForeignColumn()));
                    sb.append(" = mtn.related_id ");
                } else {
                    sb.append("tbl.");
                    sb.append(quoteIdentifier(relation.getForeignColumn()));
                }
                // The sort column is the data column with meaning 'sort'; when several relations
                // define one, the last wins.
                if (sort) {
                    GeoPackageDataColumns dataColumns = relation.getDataColumns();
                    if (dataColumns != null) {
                        sortCol = dataColumns.getColumnWithMeaning("sort");
                    }
                }
            }
        }
        sb.append(") where p.");
        sb.append(quoteIdentifier(primaryTablePk));
        sb.append(" = ?");
        // Ordered by the sort column, then by primary key, so rows with equal sort values keep a
        // stable order.
        if (sort && sortCol != null) {
            sb.append(" order by ");
            sb.append("tbl." + quoteIdentifier(sortCol));
            sb.append(" asc, ");
            sb.append("tbl." + quoteIdentifier(pk));
            sb.append(" asc");
        }
        bindStrings.add(featureId);
        return sb.toString();
    }

    /**
     * Wraps a name in double quotes and doubles inner ones: a"b becomes "a""b". Null stays null.
     */
    private static String quoteIdentifier(String name) {
        return name == null ? null : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps text in single quotes and doubles inner ones: it's becomes 'it''s'. Null stays null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : "'" + value.replace("'", "''") + "'";
    }

    /**
     * The first column whose declared type is BLOB, ignoring case; null when there is none.
     */
    private TableColumn getBlobColumn(List<TableColumn> columns) {
        for (TableColumn column : columns) {
            if ("BLOB".equalsIgnoreCase(column.getDataType())) {
                return column;
            }
        }
        return null;
    }

    public List<TableColumn> getRelationColumns(String tableName, SQLiteDatabase gpDatabase) {
        List<TableColumn> columns = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteLiteral(tableName) + ")", new String[]{});
            while (cursor.moveToNext()) {
                columns.add(new TableColumn(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")), "1".equals(cursor.getString(cursor.getColumnIndex("pk"))), false));
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to determine geopackage relationship data columns.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }

    /**
     * Example: prefix 'tbl' and columns id INTEGER, photo BLOB, name TEXT with includeBlobs false
     * give tbl."id",tbl."name". Adding columnsToInclude {name} gives tbl."name". With includeBlobs
     * true every column is listed and the filter is ignored.
     */
    public String getRelationColumnsString(String prefix, List<TableColumn> columns, boolean includeBlobs, Set<String> columnsToInclude) {
        prefix = (prefix == null ? "" : prefix + ".");
        StringBuilder select = new StringBuilder();
        for (TableColumn column : columns) {
            if (includeBlobs || (!"BLOB".equalsIgnoreCase(column.getDataType()) &&
                    (columnsToInclude == null || columnsToInclude.contains(column.getColumnName())))) {
                if (!select.toString().isEmpty()) {
                    select.append(",");
                }
                select.append(prefix + quoteIdentifier(column.getColumnName()));
            }
        }
        return select.toString();
    }

    private Map<String, List<GeoPackageRelatedTable>> populateRelatedTables(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        return getRelatedTables(gpDatabase, tableName);
    }

    /**
     * Returns an empty map when gpkgext_relations is missing. Two column layouts are supported,
     * chosen by whether mapping_table_name exists. Table names are matched upper-cased. Relations
     * are grouped by related table, so several links to one table share a list.
     */
    public Map<String, List<GeoPackageRelatedTable>> getRelatedTables(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = new HashMap<>();
        if (!hasTable(gpDatabase, "gpkgext_relations")) {
            return relatedTables;
        }
        boolean hasRelationNameCol = hasTableColumn(gpDatabase, "gpkgext_relations", "relation_name");
        boolean hasMappingTableCol = hasTableColumn(gpDatabase, "gpkgext_relations", "mapping_table_name");
        SQLiteCursor cursor = null;
        try {
            if (hasMappingTableCol) {
                cursor = gpDatabase.rawQuery("select base_primary_column, related_table_name, related_primary_column, relation_name, mapping_table_name from gpkgext_relations where upper(base_table_name) = ?", new String[]{tableName.toUpperCase(Locale.getDefault())});
                while (cursor.moveToNext()) {
                    GeoPackageRelatedTable relatedTable = new GeoPackageRelatedTable(tableName, cursor.getString(0), cursor.getString(1), cursor.getString(2), gpDatabase);
                    if (hasRelationNameCol) {
                        String relationName = cursor.getString(3);
                        if (relationName != null && !relationName.trim().equals("")) {
                            relatedTable.setRelationName(relationName);
                        }
                    }
                    relatedTable.setMappingTableName(cursor.getString(4));
                    List<GeoPackageRelatedTable> list = relatedTables.get(relatedTable.getForeignTable());
                    if (list == null) {
                        list = new LinkedList<>();
                        relatedTables.put(relatedTable.getForeignTable(), list);
                    }
                    list.add(relatedTable);
                }
            } else {
                cursor = gpDatabase.rawQuery("select primary_column, foreign_table_name, foreign_column" + (hasRelationNameCol ? ", relation_name" : "") + " from gpkgext_relations where upper(primary_table_name) = ?", new String[]{tableName.toUpperCase(Locale.getDefault())});
                while (cursor.moveToNext()) {
                    GeoPackageRelatedTable relatedTable = new GeoPackageRelatedTable(tableName, cursor.getString(0), cursor.getString(1), cursor.getString(2), gpDatabase);
                    if (hasRelationNameCol) {
                        String relationName = cursor.getString(3);
                        if (relationName != null && !relationName.trim().equals("")) {
                            relatedTable.setRelationName(relationName);
                        }
                    }
                    List<GeoPackageRelatedTable> list = relatedTables.get(relatedTable.getForeignTable());
                    if (list == null) {
                        list = new LinkedList<>();
                        relatedTables.put(relatedTable.getForeignTable(), list);
                    }
                    list.add(relatedTable);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return relatedTables;
    }

    public static boolean hasTable(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        // Checks the main schema.
        return hasTable(gpDatabase, null, tableName);
    }

    /**
     * Example key: '/maps/a.gpkg|staged.roads'. The count must be exactly 1. Query errors, such as
     * an unattached schema, count as false, and that false is cached like any other answer.
     */
    public static boolean hasTable(SQLiteDatabase gpDatabase, String schema, String tableName) throws SQLException {
        if (schema == null) {
            schema = "main";
        }
        String key = gpDatabase.getPath() + "|" + schema + "." + tableName;
        Boolean hasTable = hasTableCache.get(key);
        if (hasTable == null) {
            synchronized (hasTableCache) {
                hasTable = hasTableCache.get(key);
                if (hasTable == null) {
                    hasTable = false;
                    SQLiteCursor countCursor = null;
                    try {
                        countCursor = gpDatabase.rawQuery(
                                "select count(*) from " + quoteIdentifier(schema) + ".sqlite_master where type='table' and upper(name)=?",
                                new String[]{tableName.toUpperCase(Locale.getDefault())});
                        if (countCursor.moveToNext()) {
                            hasTable = countCursor.getInt(0) == 1;
                        }
                    } catch (Exception ignore) {
                    } finally {
                        if (countCursor != null) {
                            countCursor.close();
                        }
                    }
                    hasTableCache.put(key, hasTable);
                }
            }
        }
        return hasTable;
    }

    /**
     * True when the table, or its staged copy, has at least one row. Only the first row of each is
     * probed through EXISTS. Errors are logged and give false.
     */
    public static boolean hasTableData(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        boolean hasTableData = false;
        SQLiteCursor existsCursor = null;
        try {
            boolean hasStagedTable = hasTable(gpDatabase, "staged", tableName);
            existsCursor = gpDatabase.rawQuery("SELECT EXISTS (SELECT 1 WHERE 1 = (SELECT 1 FROM " + quoteLiteral(tableName) + " LIMIT 1) " +
                    (hasStagedTable ? "OR 1 = (SELECT 1 FROM staged." + quoteLiteral(tableName) + " LIMIT 1)" : "") + ")", null);
            if (existsCursor.moveToNext()) {
                hasTableData = existsCursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to determine if hasTableData: ", e);
        } finally {
            if (existsCursor != null) {
                existsCursor.close();
            }
        }
        return hasTableData;
    }

    /**
     * A table counts when its CREATE text contains 'autoincrement' in any case. Missing tables
     * give false, and every answer is cached.
     */
    public static Boolean hasTableAutoIncrement(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        Boolean hasTableAutoIncrement = hasTableAutoIncrementCache.get(tableName);
        if (hasTableAutoIncrement == null) {
            synchronized (hasTableAutoIncrementCache) {
                hasTableAutoIncrement = hasTableAutoIncrementCache.get(tableName);
                if (hasTableAutoIncrement == null) {
                    SQLiteCursor cursor = null;
                    try {
                        if (hasTable(gpDatabase, tableName)) {
                            cursor = gpDatabase.rawQuery("select 1 from sqlite_master where tbl_name=? and lower(sql) like lower('%autoincrement%')", new String[]{tableName});
                            if (cursor.moveToNext()) {
                                hasTableAutoIncrement = true;
                            }
                        }
                        if (hasTableAutoIncrement == null) {
                            hasTableAutoIncrement = false;
                        }
                        hasTableAutoIncrementCache.put(tableName, hasTableAutoIncrement);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return hasTableAutoIncrement;
    }

    /**
     * Looks only in the main schema, compares column names ignoring case, and caches false answers
     * too. Example key: '/maps/a.gpkg|roads|name'.
     */
    public static boolean hasTableColumn(SQLiteDatabase gpDatabase, String tableName, String columnName) throws SQLException {
        String key = gpDatabase.getPath() + "|" + tableName + "|" + columnName;
        Boolean hasTableColumn = hasTableColumnCache.get(key);
        if (hasTableColumn == null) {
            synchronized (hasTableColumnCache) {
                hasTableColumn = hasTableColumnCache.get(key);
                if (hasTableColumn == null) {
                    SQLiteCursor cursor = null;
                    try {
                        if (hasTable(gpDatabase, tableName)) {
                            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteLiteral(tableName) + ")", new String[]{});
                            while (cursor.moveToNext()) {
                                if (columnName.equalsIgnoreCase(cursor.getString(1))) {
                                    hasTableColumn = true;
                                }
                            }
                        }
                        if (hasTableColumn == null) {
                            hasTableColumn = false;
                        }
                        hasTableColumnCache.put(key, hasTableColumn);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return hasTableColumn;
    }

    /**
     * Clears the cached results of the has table and has table column checks
     */
    @ScriptCallable
    public static void clearHasTableColumnCache() {
        // Only the table and column caches are emptied; the geometry, primary key, table-column
        // and context caches keep their entries.
        hasTableColumnCache.clear();
        hasTableCache.clear();
    }

    /**
     * Caches the column list per path and table, an empty list included, and hands the same list
     * object to every caller.
     */
    public List<GeometryColumn> getGeometryColumns(SQLiteDatabase gpDatabase, String tableName) throws SQLException
    {
        String key = gpDatabase.getPath() + "|" + tableName;
        List<GeometryColumn> geometryColumns = geomColumnsCache.get(key);
        if (geometryColumns == null) {
            synchronized (geomColumnsCache) {
                geometryColumns = geomColumnsCache.get(key);
                if (geometryColumns == null) {
                    SQLiteCursor geometryInfoCursor = null;
                    try {
                        geometryInfoCursor = gpDatabase.rawQuery("SELECT column_name, geometry_type_name, srs_id FROM gpkg_geometry_columns WHERE table_name=?",
                            new String[]{tableName});
                        geometryColumns = new ArrayList<>(1);
                        while (geometryInfoCursor.moveToNext()) {
                            geometryColumns.add(new GeometryColumn(tableName, geometryInfoCursor.getString(0),
                                geometryInfoCursor.getString(1), geometryInfoCursor.getInt(2)));
                        }
                        geomColumnsCache.put(key, geometryColumns);
                    } finally {
                        if (geometryInfoCursor != null) {
                            geometryInfoCursor.close();
                        }
                    }
                }
            }
        }
        return geometryColumns;
    }

    public static String getPrimaryColumn(SQLiteDatabase gpDatabase, String tableName) throws SQLException
    {
        String key = gpDatabase.getPath() + "|" + tableName;
        String pk = primaryColumnCache.get(key);
        if (pk == null) {
            synchronized (primaryColumnCache) {
                pk = primaryColumnCache.get(key);
                if (pk == null) {
                    pk = "";
                    if (tableName.toLowerCase().endsWith("style_links")) {
                        pk = "feature_id";
                    } else {
                        SQLiteCursor cursor = null;
                        try {
                            // PRAGMA arguments cannot be bound, so quotes in the name are escaped
                            cursor = gpDatabase.rawQuery("PRAGMA table_info('" + tableName.replace("'", "''") + "')", new String[0]);
                            while (cursor.moveToNext()) {
                                if (cursor.getInt(5) == 1) {
                                    pk = cursor.getString(1);
                                    break;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                primaryColumnCache.put(key, pk);
            }
        }
        return pk;
    }

    /**
     * Cached per path and table; the list itself comes from RevisionsDAO.
     */
    public static List<TableColumn> getTableColumns(String tableName, SQLiteDatabase db) throws SQLException
    {
        String key = db.getPath() + "|" + tableName;
        List<TableColumn> tableColumns = tableColumnsCache.get(key);
        if (tableColumns == null) {
            synchronized (tableColumnsCache) {
                tableColumns = tableColumnsCache.get(key);
                if (tableColumns == null) {
                    tableColumns = RevisionsDAO.getTableColumns(tableName, db, null);
                    tableColumnsCache.put(key, tableColumns);
                }
            }
        }
        return tableColumns;
    }

    /**
     * Builds the OWS context tree only when gpkg_extensions registers gpkgext_context. Resources,
     * offerings, operations, contents and styles are each filled when their table exists.
     * tableName only forms the cache key, and the list is cached even when empty or after an
     * error.
     */
    public static List<GeoPackageContext> getContexts(String tableName, SQLiteDatabase db) throws SQLException
    {
        String key = db.getPath() + "|" + tableName;
        List<GeoPackageContext> contexts = contextsCache.get(key);
        if (contexts == null) {
            synchronized (contextsCache) {
                contexts = contextsCache.get(key);
                if (contexts == null) {
                    contexts = new ArrayList<>();
                    SQLiteCursor cursor = null;
                    try {
                        cursor = db.rawQuery("SELECT 1 FROM gpkg_extensions WHERE table_name = 'gpkgext_context'", null);
                        if (cursor.moveToNext()) {
                            cursor.close();
                            boolean result = hasTable(db, "gpkgext_context");
                            if (result) {
                                contexts.addAll(getContexts(db));
                                result = hasTable(db, "gpkgext_context_resources");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                        boolean offeringTableExists = hasTable(db, "gpkgext_context_offerings");
                                        if (offeringTableExists && context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                                boolean operationsTableExists = hasTable(db, "gpkgext_context_operations");
                                                if (operationsTableExists && contextResource.getResourceOfferings() != null) {
                                                    for (GeoPackageContextOffering resourceOffering : contextResource.getResourceOfferings()) {
                                                        resourceOffering.setOperations(getOperations(Integer.valueOf(resourceOffering.getId()), db));
                                                        boolean contentTableExists = hasTable(db, "gpkgext_context_contents");
                                                        if (contentTableExists && resourceOffering.getOperations() != null) {
                                                            for (GeoPackageContextOperation operation : resourceOffering.getOperations()) {
                                                                operation.setContents(getOperationContent(operation.getId(), db));
                                                            }
                                                        }
                                                    }
                                                }
                                                boolean stylesTableExists = hasTable(db, "gpkgext_stylesheets");
                                                if (stylesTableExists && contextResource.getResourceOfferings() != null) {
                                                    for (GeoPackageContextOffering resourceOffering : contextResource.getResourceOfferings()) {
                                                        resourceOffering.setStyles(getStyles(resourceOffering.getId(), db));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                result = hasTable(db, "gpkgext_context_offerings");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        if (context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                            }
                                        }
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                    }
                                }
                                result = hasTable(db, "gpkgext_context_offerings");
                                if (result) {
                                    for (GeoPackageContext context : contexts) {
                                        if (context.getContextResources() != null) {
                                            for (GeoPackageContextResource contextResource : context.getContextResources()) {
                                                contextResource.setResourceOfferings(getResourceOfferings(Integer.valueOf(contextResource.getId()), db));
                                            }
                                        }
                                        context.setContextResources(getResources(Integer.valueOf(context.getId()), db));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(OWS Context Tables): ", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                    }
                    contextsCache.put(key, contexts);
                }
            }
        }
        return contexts;
    }

    /**
     * Maps context-resource rows for one context to resource objects by column position. Any
     * exception is logged and the list read so far returned.
     */
    private static List<GeoPackageContextResource> getResources(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextResource> resources = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "gm.id,gm.context_id,gm.author,gm.publisher.gm.rights,gm.min_x," +
                "gm.min_y,gm.max_x,gm.max_y,gm.srs_id,gm.min_time,gm_max_time,gm.description,gm.active," +
                "gm.keywords.gm.min_scale_denominator,gm.max_scale_denominator,gm.order from " +
                "gpkgext_context_resources gm where gm.context_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextResource resource = new GeoPackageContextResource(cursor.getInt(0) + "");
                resource.setContextId(cursor.getInt(1));
                resource.setAuthor(cursor.getString(2));
                resource.setPublisher(cursor.getString(3));
                resource.setRights(cursor.getString(4));
                resource.setMinX(cursor.getDouble(5));
                resource.setMinY(cursor.getDouble(6));
                resource.setMaxX(cursor.getDouble(7));
                resource.setMaxY(cursor.getDouble(8));
                resource.setSrsId(cursor.getInt(9));
                resource.setMinTime(cursor.getString(10));
                resource.setMaxTime(cursor.getString(11));
                resource.setDescription(cursor.getString(12));
                resource.setActive(Boolean.getBoolean(cursor.getString(14)));
                resource.setKeywords(cursor.getString(15));
                resource.setMinScaleDenominator(cursor.getDouble(16));
                resource.setMaxScaleDenominator(cursor.getDouble(17));
                resource.setOrder(cursor.getDouble(18));
                resources.add(resource);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resources;
    }

    /**
     * Maps offering rows for one resource by position. Errors are logged and the offerings read so
     * far returned.
     */
    private static List<GeoPackageContextOffering> getResourceOfferings(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextOffering> offerings = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, resource_id, code from gpkg_context_resources where resource_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);
            while (cursor.moveToNext()) {

                GeoPackageContextOffering offering = new GeoPackageContextOffering(cursor.getInt(0) + "");
                offering.setResourceId(cursor.getInt(1));
                offering.setCode(cursor.getString(2));
                offerings.add(offering);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return offerings;
    }

    /**
     * Maps operation-content rows for one operation; the from column is quoted because FROM is an
     * SQL keyword. Errors are logged.
     */
    private static List<GeoPackageContextContent> getOperationContent(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextContent> contents = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, operation_id, \"from\", query from gpkgext_context_contents where operation_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);
            while (cursor.moveToNext()) {
                GeoPackageContextContent content = new GeoPackageContextContent(cursor.getInt(0));
                content.setOperationId(cursor.getInt(1));
                content.setFrom(cursor.getString(2));
                content.setQuery(cursor.getString(3));
                contents.add(content);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contents;
    }

    /**
     * Two layouts: without gpkgext_styles, rows come straight from gpkgext_stylesheets, with
     * layer_set read only when that column exists. With gpkgext_styles, style rows are joined to
     * their stylesheets. pos advances per column, so the optional column shifts the later indexes.
     * Errors are logged and the styles read so far returned.
     */
    public static List<GeoPackageContextStyle> getStyles(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextStyle> styles = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            final boolean hasStyleTable = hasTable(db, "gpkgext_styles");
            if (!hasStyleTable) {
                boolean hasLayerset = hasTableColumn(db, "gpkgext_stylesheets", "layer_set");
                if (hasLayerset) {
                    String query = "select stylesheet, format, style, layer_set, title, description from gpkgext_stylesheets where id = ?";
                    String[] querySelectionArgs = new String[]{id + ""};
                    cursor = db.rawQuery(query, querySelectionArgs);
                } else {
                    String query = "select stylesheet, format, style, title, description from gpkgext_stylesheets where id = ?";
                    String[] querySelectionArgs = new String[]{id + ""};
                    cursor = db.rawQuery(query, querySelectionArgs);
                }

                while (cursor.moveToNext()) {
                    GeoPackageContextStyle style = new GeoPackageContextStyle(id);
                    int pos = 0;
                    style.setStyleSheet(cursor.getBlob(pos++));
                    style.setFormat(cursor.getString(pos++));
                    style.setStyle(cursor.getString(pos++));
                    if (hasLayerset) {
                        style.setLayerSet(cursor.getString(pos++));
                    }
                    style.setTitle(cursor.getString(pos++));
                    style.setDescription(cursor.getString(pos++));
                    styles.add(style);
                }
            } else {
                // styles live in the gpkgext_styles table, joined with their stylesheets
                String query =
                    "select gss.stylesheet, gss.format, gs.style, gs.description from gpkgext_styles gs " +
                        "LEFT JOIN gpkgext_stylesheets gss ON gs.id = gss.style_id WHERE gs.id = ?";

                String[] querySelectionArgs = new String[]{id + ""};
                cursor = db.rawQuery(query, querySelectionArgs);
                while (cursor.moveToNext()) {
                    GeoPackageContextStyle style = new GeoPackageContextStyle(id);
                    int pos = 0;
                    style.setStyleSheet(cursor.getBlob(pos++));
                    style.setFormat(cursor.getString(pos++));
                    style.setStyle(cursor.getString(pos++));
                    // title is not available; use style
                    style.setTitle(style.getStyle());
                    style.setDescription(cursor.getString(pos++));
                    styles.add(style);
                }

            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return styles;
    }

    /**
     * All stylesheets of one layer set, each keyed by its own id. Errors are logged and the styles
     * read so far returned.
     */
    public static List<GeoPackageContextStyle> getStyles(String stylesSet, SQLiteDatabase db)
    {
        List<GeoPackageContextStyle> styles = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "select stylesheet, format, style, layer_set, title, description, id from " +
                "gpkgext_stylesheets where layer_set = ?";
            String[] querySelectionArgs = new String[]{stylesSet};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextStyle style = new GeoPackageContextStyle(cursor.getInt(6));
                style.setStyleSheet(cursor.getBlob(0));
                style.setFormat(cursor.getString(1));
                style.setStyle(cursor.getString(2));
                style.setLayerSet(cursor.getString(3));
                style.setTitle(cursor.getString(4));
                style.setDescription(cursor.getString(5));
                styles.add(style);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return styles;
    }

    /**
     * Maps operation rows for one offering. The request text is wrapped as content and the result
     * is kept as raw bytes.
     */
    private static List<GeoPackageContextOperation> getOperations(int id, SQLiteDatabase db)
    {
        List<GeoPackageContextOperation> operations = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query = "id, offering_id, code, method, type, requestURL, request, result from " +
                "gpkgext_context_operations where offering_id = ?";
            String[] querySelectionArgs = new String[]{id + ""};
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContextOperation operation = new GeoPackageContextOperation(cursor.getInt(0));
                operation.setOfferingId(cursor.getInt(1));
                operation.setCode(cursor.getString(2));
                operation.setMethod(cursor.getString(3));
                operation.setType(cursor.getString(4));
                operation.setRequestURL(cursor.getString(5));
                operation.setRequest(new GeoPackageContextContent(cursor.getString(6)));
                operation.setResult(cursor.getBlob(7));
                operations.add(operation);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return operations;
    }

    /**
     * Bounds are always built in EPSG:4326, while srs_id is stored separately on the context.
     * Errors are logged and the contexts read so far returned.
     */
    private static Collection<? extends GeoPackageContext> getContexts(SQLiteDatabase db)
    {
        List<GeoPackageContext> contexts = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String query =
                "SELECT id,title,abstract,last_change,min_x,min_y,max_x,max_y,srs_id,author," +
                    "publisher,creator,rights,keywords,metadata_id,min_time,max_time from gpkgext_context";
            String[] querySelectionArgs = new String[0];
            cursor = db.rawQuery(query, querySelectionArgs);

            while (cursor.moveToNext()) {
                GeoPackageContext context = new GeoPackageContext(cursor.getInt(0) + "");
                context.setTitle(cursor.getString(1));
                context.setDescription(cursor.getString(2));
                context.setUpdateDateString(cursor.getString(3));
                Double minX = cursor.getDouble(4);
                Double minY = cursor.getDouble(5);
                Double maxX = cursor.getDouble(6);
                Double maxY = cursor.getDouble(7);
                context.setBounds(new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY));
                context.setSrsId(cursor.getInt(8));
                context.setAuthor(cursor.getString(9));
                context.setPublisher(cursor.getString(10));
                context.setCreator(cursor.getString(11));
                context.setRights(cursor.getString(12));
                context.setKeywords(cursor.getString(13));
                context.setMetadataId(cursor.getInt(14));
                context.setMinTime(cursor.getString(15));
                context.setMaxTime(cursor.getString(16));
                contexts.add(context);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contexts;
    }

    /**
     * Looks the column up ignoring case in the cached table columns; null when absent.
     */
    public static TableColumn getTableColumn(String tableName, String columnName, SQLiteDatabase db) throws SQLException
    {
        List<TableColumn> tableColumns = getTableColumns(tableName, db);
        if (tableColumns != null) {
            for (TableColumn tableColumn : tableColumns) {
                if (columnName.equalsIgnoreCase(tableColumn.getColumnName())) {
                    return tableColumn;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the tile layer in single-layer WMTS-style capabilities. The tile matrix set must be
     * registered and linked before the overlay is created, and annotations are attached before it
     * as well. Vector tile, DCS tile and plain tile layers each get their own overlay type.
     */
    private void handleGeoPackageTileLayer(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer, Integer rowId) throws SQLException
    {
        geoPackageLayer.setRowId(rowId);
        WMTSCapabilities wmtsCapabilities = new WMTSCapabilities("GEOPACKAGE");
        wmtsCapabilities.getLayers().add(geoPackageLayer);
        wmtsCapabilities.setBounds(geoPackageLayer.getBounds());

        TileMatrixSet tileMatrixSet = getTileMatrixSet(gpDatabase, geoPackageLayer);
        if (tileMatrixSet != null) {
            wmtsCapabilities.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
            geoPackageLayer.getTileMatrixSetLinks().add(tileMatrixSet.getIdentifier());
        }

        SemanticAnnotationDao.setReferences(geoPackageLayer, gpDatabase);

        if (geoPackageLayer instanceof GeoPackageVectorTileLayer) {
            GeoPackageVectorTileLayer vectorTileLayer = (GeoPackageVectorTileLayer) geoPackageLayer;
            vectorTileLayer.setInfoMap(getVectorTileLayerInformation(gpDatabase, geoPackageLayer));
            GeoPackageVectorTileOverlay geoPackageOverlay = new GeoPackageVectorTileOverlay(wmtsCapabilities, vectorTileLayer);
            geoPackageOverlay.determineFormat();
            geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
        } else {
            if (geoPackageLayer instanceof GeoPackageDCSTileLayer) {
                GeoPackageTileOverlay geoPackageOverlay = new GeoPackageDCSTileOverlay(wmtsCapabilities, (GeoPackageDCSTileLayer) geoPackageLayer);
                geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
            } else {
                GeoPackageTileOverlay geoPackageOverlay = new GeoPackageTileOverlay(wmtsCapabilities, geoPackageLayer);
                geoPackageLayer.setGeoPackageOverlay(geoPackageOverlay);
            }
        }
    }

    /**
     * Keyed by vector-tile layer name; a later layer with the same name replaces the earlier.
     */
    private Map<String, VectorTileInfo> getVectorTileLayerInformation(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer)
    {
        Map<String, VectorTileInfo> infoMap = new HashMap<>();
        List<VectorTileLayer> layers = getVectorTileLayers(gpDatabase, geoPackageLayer);
        for (VectorTileLayer layer : layers) {
            List<VectorTileField> fields = getVectorTileFields(gpDatabase, layer);
            VectorTileInfo info = new VectorTileInfo(layer, fields);
            infoMap.put(layer.getName(), info);
        }
        return infoMap;
    }

    /**
     * Fields for one vector-tile layer, matched by both table name and layer name. Errors are
     * logged and the fields read so far returned.
     */
    private List<VectorTileField> getVectorTileFields(SQLiteDatabase gpDatabase, VectorTileLayer layer)
    {
        List<VectorTileField> fields = new ArrayList<VectorTileField>();
        SQLiteCursor cursor = null;
        try
        {
            cursor = gpDatabase.rawQuery("SELECT vtl.table_name, vtf.name, vtf.type, vtl.name FROM gpkgext_vt_fields vtf LEFT JOIN gpkgext_vt_layers  vtl ON vtf.layer_id = vtl.id WHERE vtl.table_name = ? and vtl.name = ?",
                    new String[] { layer.getTableName(), layer.getName() });
            while (cursor.moveToNext())
            {
                String tableName = cursor.getString(0);
                String name = cursor.getString(1);
                String type = cursor.getString(2);
                String layerName = cursor.getString(3);
                VectorTileField field = new VectorTileField(layerName, tableName, name, type);
                fields.add(field);
            }
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Vector Tile Fields): ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return fields;
    }

    /**
     * Reads gpkgext_vt_layers for this table in whichever column layout the file has. Style
     * references and semantic annotations are attached when their tables exist. Without annotation
     * mapping tables, each layer's own annotation references are tried, or else the
     * stylable_layer_set annotation. Errors are logged and the layers read so far returned.
     */
    private List<VectorTileLayer> getVectorTileLayers(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer)
    {
        List<VectorTileLayer> layers = new ArrayList<VectorTileLayer>();
        SQLiteCursor cursor = null;
        try
        {
            boolean hasVectorTable = hasTable(gpDatabase, "gpkgext_vt_layers");
            if (hasVectorTable)
            {
                boolean hasStyleSets = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "stylable_layer_set");
                boolean hasStyleReferences = hasTable(gpDatabase, "gpkgext_stylesheet_references");
                boolean hasSemanticAnnotations = hasTable(gpDatabase, "gpkgext_semantic_annotations");
                boolean hasAttributes = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "attributes_table_name");
                boolean hasZoomV0 = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "min_zoom");

                cursor = gpDatabase.rawQuery(hasStyleSets ? QUERY_VECTOR_TILE_LAYER_TABLE_WITH_STYLE : hasAttributes ? hasZoomV0 ? QUERY_VECTOR_TILE_LAYER_TABLE_V0 : QUERY_VECTOR_TILE_LAYER_TABLE : QUERY_VECTOR_TILE_LAYER_TABLE_V1,
                        new String[] { geoPackageLayer.getTableName() });
                while (cursor.moveToNext())
                {
                    Integer id = cursor.getInt(0);
                    String tableName = cursor.getString(1);
                    String name = cursor.getString(2);
                    VectorTileLayer layer = new VectorTileLayer(tableName, name);
                    layer.setId(id);
                    if (!cursor.isNull(3))
                    {
                        layer.setDescription(cursor.getString(3));
                    }
                    if (!cursor.isNull(4))
                    {
                        layer.setMinZoom(cursor.getInt(4));
                    }
                    if (!cursor.isNull(5))
                    {
                        layer.setMaxZoom(cursor.getInt(5));
                    }
                    if (hasAttributes && !cursor.isNull(6))
                    {
                        layer.setAttributeTableName(cursor.getString(6));
                    }

                    if (hasStyleSets && !cursor.isNull(7))
                    {
                        layer.setStyleSetID(cursor.getString(7));

                    }

                    layers.add(layer);
                }

                if (hasStyleReferences)
                {
                    for (VectorTileLayer layer : layers)
                    {
                        layer.setReferences(SemanticAnnotationDao.getReferences(layer, gpDatabase));
                    }
                }

                if (hasSemanticAnnotations)
                {
                    String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                    String layerMappingTable = getMappingTable(gpDatabase, "gpkgext_vt_layers", "gpkgext_semantic_annotations");

                    for (VectorTileLayer layer : layers)
                    {
                        if (styleMappingTable == null && layerMappingTable == null)
                        {
                            List<Integer> sars = SemanticAnnotationDao.getSemanticAnnotationReferences(new SemanticAnnotationReference("gpkgext_vt_layers", "id", layer.getId() + ""), gpDatabase);
                            if (sars == null || sars.isEmpty())
                            {
                                SemanticAnnotation sa = SemanticAnnotationDao.getSemanticAnnotationByType("stylable_layer_set", gpDatabase);
                                addStyleReferences(layer, sa, gpDatabase);
                            }
                            else
                            {
                                for (Integer sar : sars)
                                {
                                    SemanticAnnotation sa = SemanticAnnotationDao.getSemanticAnnotation(sar, gpDatabase);
                                    addStyleReferences(layer, sa, gpDatabase);
                                }
                            }
                        }
                        else
                        {
                            layer.setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(layer.getId().toString(), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Vector Tile Layer): ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return layers;
    }

    /**
     * Only annotations of the three style-set types add references. Each referenced style id must
     * parse as an int and is used as both arguments of the reference.
     */
    private void addStyleReferences(VectorTileLayer layer, SemanticAnnotation sa, SQLiteDatabase gpDatabase)
    {
        if (sa != null && (sa.getType().equals("StylableLayerSet") || sa.getType().equals("stylable_layer_set") || sa.getType().equals("GeoDataClass")))
        {
            List<String> styleSars = SemanticAnnotationDao.getSemanticReferenceValues(new SemanticAnnotationReference("gpkgext_styles", "id", sa.getId()), gpDatabase);
            if (styleSars != null && !styleSars.isEmpty())
            {
                List<GeoPackageStyleReference> references = new ArrayList<>();
                for (String styleSar : styleSars)
                {
                    int id = Integer.valueOf(styleSar);
                    GeoPackageStyleReference styleReference = new GeoPackageStyleReference(id, id);
                    references.add(styleReference);
                }
                layer.setReferences(references);
            }
        }
    }

    /**
     * First mapping table registered for the base and related pair. Returns null when the
     * relations table is missing, when there is no match, or on error.
     */
    public String getMappingTable(SQLiteDatabase gpDatabase, String baseTable, String relatedTable)
    {
        SQLiteCursor cursor = null;
        try
        {
            boolean hasRelations = hasTable(gpDatabase, "gpkgext_relations");
            if (!hasRelations)
            {
                return null;
            }
            cursor = gpDatabase.rawQuery("SELECT mapping_table_name FROM gpkgext_relations WHERE base_table_name = ? and related_table_name = ?", new String[] { baseTable, relatedTable });
            if (!cursor.moveToNext())
            {
                return null;
            }

            return cursor.getString(0);
        }
        catch (SQLException e)
        {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a null id, a missing symbols table, no match or an error. NULL columns
     * leave the symbol's defaults.
     */
    public GeoPackageSymbol getGeoPackageSymbol(SQLiteDatabase gpDatabase, String symbolId)
    {
        SQLiteCursor cursor = null;
        try
        {
            if (symbolId == null || !hasTable(gpDatabase, "gpkgext_symbols"))
            {
                return null;
            }
            cursor = gpDatabase.rawQuery("SELECT id, symbol_id, content_type, symbol, title, description FROM gpkgext_symbols WHERE symbol_id = ?", new String[] { symbolId });
            if (!cursor.moveToNext())
            {
                return null;
            }

            GeoPackageSymbol symbol = new GeoPackageSymbol(cursor.getInt(0));
            if (!cursor.isNull(1))
            {
                symbol.setSymbolId(cursor.getString(1));
            }
            if (!cursor.isNull(2))
            {
                symbol.setContentType(cursor.getString(2));
            }
            if (!cursor.isNull(3))
            {
                symbol.setSymbol(cursor.getBlob(3));
            }
            if (!cursor.isNull(4))
            {
                symbol.setTitle(cursor.getString(4));
            }
            if (!cursor.isNull(5))
            {
                symbol.setDescription(cursor.getString(5));
            }
            return symbol;
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage Symbol with id : " + symbolId, e);
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

    }

    /*
     * Pull tile-matrix set info from the specified geopackage file.
     */
    public TileMatrixSet getTileMatrixSet(GeoPackageLayer geoPackageLayer)
    {
        SQLiteDatabase db = null;
        try
        {
            // Uses its own pooled connection and closes it. Errors are logged and null returned.
            db = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            return getTileMatrixSet(db, geoPackageLayer);
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
        return null;
    }

    /**
     * Builds one tile matrix per zoom level, using the bounds' top-left corner as origin. Each
     * pixel size times metersPerUnit is divided by 0.00028; for example 0.5 with metersPerUnit 1
     * gives about 1785.71. Any exception, including missing bounds, is logged and null returned.
     */
    public TileMatrixSet getTileMatrixSet(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer)
    {
        TileMatrixSet tileMatrixSet = null;
        Envelope bounds = getTileMatrixSetBounds(gpDatabase, geoPackageLayer);
        Double metersPerUnit = getMetersPerUnit(bounds == null ? null : bounds.getSrs());
        SQLiteCursor tileMatrixCursor = null;
        try
        {
            tileMatrixCursor =
                    gpDatabase.rawQuery("SELECT zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size" + " FROM gpkg_tile_matrix" + " WHERE table_name = ?" + " ORDER BY zoom_level ASC",
                            new String[]
                {
                        geoPackageLayer.getTableName()
                });
            List<TileMatrixSet.TileMatrix> tileMatrices = new LinkedList<TileMatrixSet.TileMatrix>();
            while (tileMatrixCursor.moveToNext())
            {
                String ident = Integer.toString(tileMatrixCursor.getInt(0));
                int matrixWidth = tileMatrixCursor.getInt(1);
                int matrixHeight = tileMatrixCursor.getInt(2);
                int tileWidth = tileMatrixCursor.getInt(3);
                int tileHeight = tileMatrixCursor.getInt(4);
                double pixelXSize = tileMatrixCursor.getDouble(5);
                double pixelYSize = tileMatrixCursor.getDouble(6);
                tileMatrices.add(new TileMatrixSet.TileMatrix(ident, pixelXSize * metersPerUnit / 0.00028, pixelYSize * metersPerUnit / 0.00028, metersPerUnit, bounds.getMaxY(), bounds.getMinX(),
                        tileWidth, tileHeight, matrixHeight, matrixWidth));
            }
            tileMatrixSet = new TileMatrixSet(geoPackageLayer.getIdentifier(), bounds.getSrs().toString(), metersPerUnit.doubleValue(), tileMatrices);
            tileMatrixSet.setBounds(bounds);
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        }
        finally
        {
            if (tileMatrixCursor != null)
            {
                tileMatrixCursor.close();
            }
        }
        return tileMatrixSet;
    }

    /**
     * The SRS is looked up from the numeric srs_id as text, for example '3857'. Returns null when
     * the table has no row for the layer or on error.
     */
    private Envelope getTileMatrixSetBounds(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer)
    {
        Envelope bounds = null;
        SQLiteCursor tileMatrixSetCursor = null;
        try
        {
            tileMatrixSetCursor =
                    gpDatabase.rawQuery("SELECT srs_id, min_x, min_y, max_x, max_y" + " FROM gpkg_tile_matrix_set" + " WHERE table_name = ?", new String[]
                    {
                            geoPackageLayer.getTableName()
                    });

            if (tileMatrixSetCursor.moveToNext())
            {
                Integer srsId = tileMatrixSetCursor.getInt(0);
                Double minX = tileMatrixSetCursor.getDouble(1);
                Double minY = tileMatrixSetCursor.getDouble(2);
                Double maxX = tileMatrixSetCursor.getDouble(3);
                Double maxY = tileMatrixSetCursor.getDouble(4);
                SRS srs = SRS.valueOf(Integer.toString(srsId));
                Point ll = new Point(srs, minX.doubleValue(), minY.doubleValue());
                Point ur = new Point(srs, maxX.doubleValue(), maxY.doubleValue());
                bounds = new Envelope(srs, ll, ur);
            }
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query tile matrix set bounds: " + geoPackageLayer.getTableName(), e);
        }
        finally
        {
            if (tileMatrixSetCursor != null)
            {
                tileMatrixSetCursor.close();
            }
        }
        return bounds;
    }

    /**
     * Geodetic SRSs and CRS84 get 111319.49079327355; every other SRS gets 1.
     */
    private double getMetersPerUnit(SRS srs)
    {
        String supportedCrs = srs == null ? null : srs.toString();
        return ProjectionManager.isGeodeticSRS(supportedCrs) || "urn:ogc:def:crs:OGC:1.3:CRS84".equals(supportedCrs) ? 111319.49079327355 : 1;
    }

    // ////////////////////////////////////////////
    // Layer Management
    // ////////////////////////////////////////////
    @ScriptCallable
    public boolean hasAvailableLayers()
    {
        // True when at least one package is connected.
        return allGeoPackages != null && allGeoPackages.size() > 0;
    }

    @ScriptCallable
    public List<GeoPackage> getAvailableGeoPackages()
    {
        // Returns the live list, so callers see later changes and can modify it directly.
        return allGeoPackages;
    }

    @ScriptCallable
    public List<GeoPackage> getKnownGeoPackages()
    {
        // Connected packages whose absolute path is listed in knownGeoPackages, keeping connection
        // order.
        List<String> globalFileNames = getListOfKnownGeoPackageFiles();
        List<GeoPackage> globalGeoPackages = new LinkedList<GeoPackage>();
        for (GeoPackage g : allGeoPackages)
        {
            if (globalFileNames.contains(g.getGeoPackageFile().getAbsolutePath()))
            {
                globalGeoPackages.add(g);
            }
        }
        return globalGeoPackages;
    }

    @ScriptCallable
    public List<GeoPackage> getDisconnectedGeoPackages()
    {
        return allDisconnectedGeoPackages;
    }

    @ScriptCallable
    public List<String> getListOfKnownGeoPackageFiles()
    {
        return SQL.selectColumnStrings("SELECT filepath FROM user.knownGeoPackages");
    }

    @ScriptCallable
    public boolean deleteGeoPackage(GeoPackage geoPackage)
    {
        boolean deleted = false;
        if (Context.getInstance().isInitialized() && geoPackage != null && geoPackage.getGeoPackageGroup() != null && geoPackage.getGeoPackageGroup().supports3D())
        {
            Context.getInstance().removeElevationProviders(geoPackage.getGeoPackageGroup().getElevationProviderLayers());
        }
        if (geoPackage != null && geoPackage.getGeoPackageFile() != null)
        {
            String filePath = geoPackage.getGeoPackageFile().getAbsolutePath();
            SQL.execute("DELETE FROM user.knownGeoPackages WHERE filepath=?", new Object[] { filePath });

            for (GeoPackageLayer layer : geoPackage.getLayers())
            {
                identifierToOverlayMap.remove(layer.getOverlay().getUniqueIdentifier());
            }

            if (allDisconnectedGeoPackages.contains(geoPackage))
            {
                allDisconnectedGeoPackages.remove(geoPackage);
            }
            else
            {
                allGeoPackages.remove(geoPackage);
                List<String> pathsToClose = new LinkedList<String>();
                if (geoPackage.getGeoPackageFile().isDirectory())
                {
                    File[] files = geoPackage.getGeoPackageFile().listFiles();
                    for (File file : files)
                    {
                        pathsToClose.add(file.getAbsolutePath());
                    }
                }
                else
                {
                    pathsToClose.add(filePath);
                }
                for (String pathToClose : pathsToClose)
                {
                    DB_POOL.releasePooledDatabase(pathToClose);
                }
            }

            File dir = EnvironmentFactory.getFilesDirectory();
            if (dir != null && filePath.startsWith(dir.getAbsolutePath()))
            {
                deleted = geoPackage.getGeoPackageFile().delete();
            }
        }
        return deleted;
    }

    @ScriptCallable
    public List<GeoPackageLayer> getAvailableGeoPackageLayers()
    {
        // Flattens the layers of every connected package, skipping null packages and null layer
        // lists.
        List<GeoPackageLayer> allLayers = new LinkedList<GeoPackageLayer>();
        for (GeoPackage geoPackage : allGeoPackages)
        {
            if (geoPackage != null && geoPackage.getLayers() != null)
            {
                allLayers.addAll(geoPackage.getLayers());
            }
        }
        return allLayers;
    }

    @ScriptCallable
    public void disableGroup(GeoPackageLayer layerOfGroup, String pfId)
    {
        for (GeoPackage geoPackage : allGeoPackages)
        {
            for (GeoPackageLayer layer : geoPackage.getLayers())
            {
                if (layer.getIdentifier().equals(layerOfGroup.getIdentifier()))
                {
                    SQL.execute("update user.service_layers set enabled = 0 where portfolio_id = ? and service_endpoint = ? and layer_name = ?", new String[] { pfId, geoPackage.getGeoPackageGroup().getServiceEndpoint(),
                            geoPackage.getGeoPackageGroup().getUniqueIdentifier() });
                    geoPackage.getGeoPackageGroup().setEnabled(false);
                }
            }
        }
    }

    @ScriptCallable
    public ManageableOverlay getOverlay(String serviceEndpoint, String identifier)
    {
        // Answers only for the "GEOPACKAGE" endpoint, from the identifier registry.
        if (serviceEndpoint.equals("GEOPACKAGE") && identifierToOverlayMap.get(identifier) != null)
        {
            return identifierToOverlayMap.get(identifier);
        }

        return null;
    }

    @ScriptCallable
    public String getFilePath(String serviceEndpoint, String identifier)
    {
        // Returns the file of the registered overlay's layer, only for overlays that expose a
        // GeoPackage layer.
        if (serviceEndpoint.equals("GEOPACKAGE") && identifierToOverlayMap.get(identifier) != null)
        {
            ManageableOverlay overlay = identifierToOverlayMap.get(identifier);
            if (overlay instanceof HasGeoPackageLayer)
            {
                return ((HasGeoPackageLayer)overlay).getGeoPackageLayer().getGeoPackageFile().getAbsolutePath();
            }
        }

        return null;
    }

    @ScriptCallable
    public List<ManageableOverlay> getOverlays(String filepath)
    {
        List<ManageableOverlay> overlays = null;
        if (filepath != null)
        {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            if (fileIn.exists())
            {
                overlays = new LinkedList<ManageableOverlay>();
                for (GeoPackage geoPackage : allGeoPackages)
                {
                    if (geoPackage != null && geoPackage.getGeoPackageFile().equals(fileIn))
                    {
                        Collection<GeoPackageLayer> gpLayers = geoPackage.getLayers();
                        for (GeoPackageLayer gpLayer : gpLayers)
                        {
                            overlays.add(gpLayer.getOverlay());
                        }
                    }
                }
            }
        }
        return overlays;
    }

    @ScriptCallable
    public GeoPackageGroup getGeoPackageGroup(String filepath)
    {
        // Null unless the path exists and a connected package uses that same file.
        if (filepath != null)
        {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            if (fileIn.exists())
            {
                for (GeoPackage geoPackage : allGeoPackages)
                {
                    if (geoPackage != null && geoPackage.getGeoPackageFile().equals(fileIn))
                    {
                        return geoPackage.getGeoPackageGroup();
                    }
                }
            }
        }
        return null;
    }

    public GeoPackage getGeoPackage(String file)
    {
        // Opens the file when it is not yet connected.
        return getGeoPackage(file, true);
    }

	public GeoPackage getGeoPackage(String file, boolean attemptOpen) {
		return getGeoPackage(file, attemptOpen, true);
	}

	public GeoPackage getGeoPackage(String file, boolean attemptOpen, boolean upgradeExtendedContents) {
		for (GeoPackage gpkg : allGeoPackages) {
			if (gpkg != null && gpkg.getGeoPackageFile() != null) {
				if (gpkg.getGeoPackageFile().getAbsolutePath().equals(file)) {
					return gpkg;
				}
			} else {
				LOG.error(GeoPackageManager.class, "Unable to open geopackage, the file does not exist. Number of GeoPackages : " + allGeoPackages.size());
			}
		}
		if (attemptOpen && new File(file).isFile()) {
			openGeoPackageFile(file, true, true, upgradeExtendedContents);
			return getGeoPackage(file, false);
		}
		return null;
	}

	/**
	 * Null when there is no tile at that position or the bytes cannot be read.
	 */
	public Bitmap getTileImage(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
		Bitmap bitmap = null;
		byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
		if (bytes != null) {
			bitmap = BitmapDownloader.decodeBytes(bytes);
		}
		return bitmap;
	}

	/**
	 * The tile's layer name is the only vector-tile layer's name when the info map has exactly one
	 * entry, otherwise the layer's native identifier. Errors are logged and null returned.
	 */
	public VectorTile getVectorTile(GeoPackageVectorTileLayer geoPackageLayer, int zoomLevel, int col, int row, String mimeType, boolean isGzipped) {
		VectorTile vectorTile = null;
		byte[] bytes = null;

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
					if (geoPackageLayer.getInfoMap().size() == 1) {
						layerName = ((VectorTileInfo) geoPackageLayer.getInfoMap().values().iterator().next()).getVtLayer().getName();
					}
					vectorTile = VectorTileUtil.decodeBytes(bytes, geoPackageLayer.getIdentifier(), mimeType, layerName, isGzipped);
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

	/**
	 * Detects the format from the first tile found. An empty table or an error falls back to an
	 * uncompressed mvt format.
	 */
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

		return new VectorTileFormat(MimeType.mvt.getContentType(), false);
	}

	/**
	 * Same tile lookup as getTileImage, decoded as a raster.
	 */
	public Raster getRasterData(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
		Raster raster = null;
		byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
		if (bytes != null) {
			raster = GraphicsFactory.decodeRaster(bytes);
		}
		return raster;
	}

	/**
	 * Maps key ids to keys from gpkg_ext_keys. Errors are logged and the keys read so far
	 * returned.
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

	/**
	 * The gpkg_ext_keys extension selects the simplified layout of data and key id. Otherwise
	 * dcs_info, dek_info and tile_data are read. Null when there is no tile or on error.
	 */
	public GeoPackageTileData getTileData(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {

		GeoPackageExtensionInfo extensionInfo = geoPackageLayer.getGeoPackage().getExtensionInfo();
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
		return null;
	}

	/**
	 * Column positions follow the select chosen by isSimplified.
	 */
	private GeoPackageTileData getTileData(SQLiteCursor cursor, int zoomLevel, int col, int row, boolean isSimplified) {
		GeoPackageTileData data = new GeoPackageTileData();
		data.setZoomLevel(zoomLevel);
		data.setTileCol(col);
		data.setTileRow(row);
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

	/**
	 * Raw tile_data for one tile; null when absent or on error.
	 */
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

	@ScriptCallable
	public SQLiteDatabase getSQLiteDatabase(File dbLocation) throws SQLException {
		return getSQLiteDatabase(dbLocation, false);
	}

	/**
	 * largeBlobSupport is passed to the pool, as loadEncryptedData does when reading encrypted
	 * feature blobs.
	 */
	public SQLiteDatabase getSQLiteDatabase(File dbLocation, boolean largeBlobSupport) throws SQLException {
		return DB_POOL.getPooledDatabase(dbLocation.getAbsolutePath(), largeBlobSupport);
	}

	/**
	 * The path is read after close() and used to drop the pooled connection as well.
	 */
	public void closeAndReleaseSQLiteDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
			releaseSQLiteDatabase(db.getPath());
		}
	}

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
	 * Nothing happens unless the connection allows spatial functions. If spatialite_version()
	 * already answers, loading is skipped. The load_extension statement is stepped once so it
	 * actually runs.
	 */
	public static void enableSpatialite(SQLiteDatabase database) throws SQLException {
		if (database.allowsSpatial()) {
			SQLiteCursor cursor = null;
			try {
				try {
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
				// Without a bundled copy, the system's SpatiaLite module is loaded by its name
				// (Linux: mod_spatialite.so from libsqlite3-mod-spatialite).
				File library = EnvironmentFactory.getNativeLibrary("libmodspatialite");
				String extension = library.exists() ? library.getAbsolutePath().replace('\\', '/').replace("'", "''") : "mod_spatialite";
				cursor = database.rawQuery("SELECT load_extension('" + extension + "')", new String[0]);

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
		// A snapshot is taken and the list cleared first, because each reopen adds still-missing
		// packages back to the same list.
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
		// Connected packages whose file is missing, or that sit on external storage, are released,
		// have their overlays hidden, disabled and unregistered, and move to the disconnected
		// list. The map panel refreshes once at the end. Iterating over a copy lets the loop
		// remove from allGeoPackages.
		ArrayList<GeoPackage> connectedGeopackages = new ArrayList<>();
		connectedGeopackages.addAll(allGeoPackages);
		for (GeoPackage gp : connectedGeopackages) {
			if (gp.getGeoPackageFile().exists() && !isOnExternalDrive(gp.getGeoPackageFile().getAbsolutePath())) {
				continue;
			}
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
				identifierToOverlayMap.remove(overlay.getUniqueIdentifier());
			}
			allGeoPackages.remove(gp);
			if (!allDisconnectedGeoPackages.contains(gp)) {
				allDisconnectedGeoPackages.add(gp);
			}
		}
		mapPanel.refreshOverlays();
	}

	/*****************************************
	*** This is called from scripting
	*****************************************/
	@ScriptCallable
	public void disconnect() {
		// Forgets every package and overlay and releases every pooled connection; files on disk
		// are untouched.
		allDisconnectedGeoPackages.clear();
		allGeoPackages.clear();
		identifierToOverlayMap.clear();
		DB_POOL.releaseAllPooledDatabases();
	}

	/*****************************************
	*** Paths under /storage/emulated/0 are internal; paths under any external storage directory are external
	*****************************************/
	private boolean isOnExternalDrive(String path) {
		// The first external directory that prefixes the path decides; a path matching none counts
		// as internal.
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
	 * Change history of one feature from the revision tables. Errors are logged and null returned.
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

	/**
	 * Null for a null layer, on error, or whatever RevisionsDAO returns when there is no uuid.
	 */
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

	/**
	 * Latest audit for a feature uuid; null for a null layer or on error.
	 */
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

	/**
	 * Every audit for a feature uuid; null on error.
	 */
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

	@ScriptCallable
	public boolean canPerformSync() {
		// Sync is offered only when a default sync adapter exists.
		return SyncFactory.getDefaultAdapter() != null;
	}

    @ScriptCallable
    public void startSyncServer(GeoPackage geoPackage) throws SQLException {
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncServer syncServer = SyncFactory.createSyncServer();
        syncServer.start(new SyncServerCallback() {

            @Override
            public UUID getCommonRevision(Set<Revision> clientRevisions) {
                Set<Revision> serverRevisions;
                try {
                    serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
                    return null;
                }
                RevisionTree clientRevisionTree = RevisionTree.createRevisionTree(clientRevisions);
                RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);

                RevisionNode commonRevisionNode = serverRevisionTree.findDeepestCommonRevisionNode(clientRevisionTree);
                return (commonRevisionNode != null) ? commonRevisionNode.getUuid() : null;
            }

            @Override
            public File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            @Override
            public void applyChangeFile(UUID commonRevision, UUID newRevision, File changeFile) {
                // Not implemented
            }

            @Override
            public void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.this.updateStatus(status, geoPackage);
            }

        });
    }

    @ScriptCallable
    public void startSyncClient(GeoPackage geoPackage) throws SQLException {
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncClient syncClient = SyncFactory.createSyncClient();
        syncClient.start(new SyncClientCallback() {

            @Override
            public Set<Revision> getRevisions() {
                try {
                    return RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            public File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            @Override
            public void applyChangeFile(UUID commonRevision, UUID newRevision, File changeFile) {
                // Not implemented
            }

            @Override
            public void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.this.updateStatus(status, geoPackage);
            }

        });
    }

    public File getChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase) {
        // No custom operations.
        return getChangeFile(commonRevision, gpDatabase, null);
    }

    public File getChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase, final CustomChangeFileOps customOps) {
        // No known revisions and no ignored columns.
        return getChangeFile(commonRevision, null, gpDatabase, customOps, null);
    }

    /**
     * Without a common revision, the change file covers every revision, since a null array is
     * passed. Otherwise it covers the common revision's children and siblings, minus known
     * revisions and minus the common revision and its ancestors; if nothing remains, null. The
     * returned path is treated as a URI.
     */
    public File getChangeFile(UUID commonRevision, Set<UUID> knownRevisions, SQLiteDatabase gpDatabase, final CustomChangeFileOps customOps, Map<String, Set<String>> ignoredDataColumns) {
        try {
            Set<Revision> serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
            RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);

            UUID[] _serverChildRevisions = null;
            if (commonRevision != null) {
                Set<UUID> childRevisions = serverRevisionTree.getChildAndSiblingRevisions(commonRevision);
                if (knownRevisions != null) {
                    childRevisions.removeAll(knownRevisions);
                }
                // Prune leading revisions
                RevisionNode commonNode = serverRevisionTree.getRevisionNode(commonRevision);
                if (commonNode != null) {
                    pruneRevisionParents(childRevisions, commonNode, new HashSet<UUID>());
                }
                if (childRevisions.isEmpty()) {
                    return null;
                }
                _serverChildRevisions = childRevisions.toArray(new UUID[childRevisions.size()]);
            }
            String changeFile = RevisionsDAO.generateChangeFile(gpDatabase.getPath(), _serverChildRevisions, customOps, ignoredDataColumns);
            return (changeFile != null) ? new File(new URI(changeFile)) : null;
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to generate change file: ", e);
            return null;
        }
    }

    /**
     * Removes the node and all its ancestors. The seen set visits a node only once even when
     * several paths lead to it, as in a merge with two parents.
     */
    private void pruneRevisionParents(Set<UUID> revisions, RevisionNode node, Set<UUID> seenRevisions) {
        if (!seenRevisions.add(node.getUuid())) {
            // If we've already seen this node, exit immediately
            return;
        }
        // Remove revision since it's a parent
        revisions.remove(node.getUuid());
        if (!(node.getParents().isEmpty())) {
            // Recurse parent revisions
            for (RevisionNode parentNode : node.getParents()) {
                pruneRevisionParents(revisions, parentNode, seenRevisions);
            }
        }

    }

    /**
     * Each stage masks the screen with its own message. Failure and success unmask and alert;
     * success first clears cached features so the synced data is reloaded.
     */
    public void updateStatus(SyncCallback.Status status, GeoPackage geoPackage) {
        switch (status) {
            case ENABLING_BLUETOOTH:
                Display.maskScreen(I18N.getString("enabling_bluetooth"));
                break;
            case DISCOVERING_DEVICES:
                Display.maskScreen(I18N.getString("discovering_devices"));
                break;
            case CONNECTING:
                Display.maskScreen(I18N.getString("connecting_devices"));
                break;
            case SYNCHRONIZING:
                Display.maskScreen(I18N.getString("synchronizing_gpkg"));
                break;
            case FAILURE:
                Display.unmaskScreen();
                Display.showCustomAlert(I18N.getString("failure"), I18N.getString("synchronize_gpkg_failed"), I18N.getString("ok"));
                break;
            case SUCCESS:
                clearCache(geoPackage);
                Display.unmaskScreen();
                Display.showCustomAlert(I18N.getString("success"), I18N.getString("synchronize_gpkg_success"), I18N.getString("ok"));
                break;
            default:
                break;
        }
    }

    public void clearCache(GeoPackage geoPackage) {
        geoPackage.clearCachedFeatures();
    }

    /**
     * This function gets the elevation.
     *
     * @param point The point where you want the elevation for.
     * @return returns the rounded elevation, or 0 if none was found
     */
    @ScriptCallable
    public Long getElevation(Point point) {
        ArrayList<GeoPackageElevationLayer> intersectingLayers = getElevationCoverages(point);
        PointD elvPoint = new PointD();
        double elevation = Double.NaN;
        double bestScale = Double.MAX_VALUE;
        if (intersectingLayers != null) {
            for (GeoPackageElevationLayer geoPackageElevationLayer : intersectingLayers) {
                GeoPackageElevationOverlay geoPackageElevationOverlay = (GeoPackageElevationOverlay) geoPackageElevationLayer.getOverlay();

                if (geoPackageElevationOverlay.isEnabled()) {
                    TileMatrixSet tileMatrixSet = geoPackageElevationOverlay.getTileMatrixSet();

                    if (tileMatrixSet != null && tileMatrixSet.getTileMatrices().size() > 0) {
                        TileMatrixSet.TileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(tileMatrixSet.getTileMatrices().size() - 1);
                        int zoomLevel = Integer.parseInt(tileMatrix.getIdentifier());
                        double curElevation = geoPackageElevationOverlay.getElevation(elvPoint, tileMatrix, zoomLevel, point.getSrs(), new PointD(point.getX(), point.getY()));
                        if (!Double.isNaN(curElevation) && tileMatrix.getScaleDenominatorX() < bestScale) {
                            bestScale = tileMatrix.getScaleDenominatorX();
                            elevation = curElevation;
                        }
                    }
                }
            }
        }
        if (Double.isNaN(elevation)) return 0L; // no elevation found
        return Math.round(elevation);
    }

    /**
     * Returns true if there's an elevation coverage otherwise; false.
     *
     * @param geometry The geometry where you want to see if there's an elevation coverage.
     * @return boolean true if there's an elevation coverage.
     */
    @ScriptCallable
    public boolean hasElevationCoverage(Geometry geometry) {
        // True when at least one elevation layer's bounds intersect the geometry.
        return getElevationCoverage(geometry) != null;
    }

    /**
     * Returns the first elevation layer that intersects the supplied geometry.
     *
     * @param geometry The geometry where you want to get any coverage from.
     * @return The first GeoPackageElevationLayer found for the supplied geometry, or null.
     */
    public GeoPackageElevationLayer getElevationCoverage(Geometry geometry) {
        // The list is null or non-empty, so get(0) always has an entry.
        ArrayList<GeoPackageElevationLayer> intersectingLayers = getElevationCoverages(geometry);
        return intersectingLayers != null ? intersectingLayers.get(0) : null;
    }

    /**
     * @param geometry The geometry where you want to get any coverage from.
     * @return All GeoPackageElevationLayers found for the supplied geometry, or null if none.
     */
    public ArrayList<GeoPackageElevationLayer> getElevationCoverages(Geometry geometry) {
        // Checks every connected elevation layer by bounds intersection, converting the geometry
        // into each layer's SRS first. Returns null rather than an empty list when none match.
        ArrayList<GeoPackageElevationLayer> intersectingLayers = null;
        List<GeoPackageLayer> allLayers = getAvailableGeoPackageLayers();
        if (allLayers != null) {
            for (GeoPackageLayer geoPackageLayer : allLayers) {
                if (geoPackageLayer instanceof GeoPackageElevationLayer) { // Is it an elevation coverage?
                    GeoPackageElevationLayer geoPackageElevationLayer = ((GeoPackageElevationLayer) geoPackageLayer);
                    if (geoPackageElevationLayer.getBounds().intersects(Converter.convert(geometry, geoPackageElevationLayer.getBounds().getSrs()))) {
                        if (intersectingLayers == null) {
                            intersectingLayers = new ArrayList<GeoPackageElevationLayer>();
                        }
                        intersectingLayers.add(geoPackageElevationLayer);
                    }
                }
            }
        }
        return intersectingLayers;
    }

    /**
     * Removes entries that differ from an earlier entry only by case.
     * <p/>
     * Can't use contains because that isn't an ignore case contains.
     */
    private void normalizeCase(Set<String> set) {

        // Iteration order of a HashSet decides which spelling survives. {"Road", "ROAD", null}
        // becomes {null} plus one of the two spellings. Null entries are always kept.
        Set<String> newSet = new HashSet<String>();
        Set<String> ucaseSet = new HashSet<String>();
        for (String s : set) {
            if (s == null) {
                newSet.add(s);
            } else {
                if (!ucaseSet.contains(s.toUpperCase())) {
                    ucaseSet.add(s.toUpperCase());
                    newSet.add(s);
                }
            }
        }
        set.clear();
        set.addAll(newSet);
    }

    /**
     * Looks through the staged and main uuid tables. Null when there is no match or on error.
     */
    public Long getOriginalFeatureId(Long stagedFeatureId, GeoPackageFeatureLayer geoPackageFeatureLayer) {
        GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor sqLiteCursor = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            sqLiteCursor = gpDatabase.rawQuery("SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = (SELECT feature_uuid FROM staged.gpkg_feature_uuids WHERE feature_id = ? and table_name = ?)", new String[]{stagedFeatureId.toString(), geoPackageFeatureLayer.getTableName()});
            if (sqLiteCursor.moveToNext()) {
                return sqLiteCursor.getLong(0);
            }
        } catch (Throwable e) {
            LOG.error(GeoPackageManager.class, "Unable to getOriginalFeatureId.", e);
        } finally {
            if (sqLiteCursor != null) sqLiteCursor.close();
            if (gpDatabase != null) gpDatabase.close();
        }
        return null;
    }

    /**
     * Delegates to the elevation DAO.
     */
    public GriddedCoverageAncillaryMetadata getGriddedCoverageAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        return GeoPackageElevationDAO.getGriddedCoverageAncillaryMetadata(geoPackageLayer);
    }

    public List<GriddedTileAncillaryMetadata> getGriddedTileAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        return GeoPackageElevationDAO.getGriddedTileAncillaryMetadata(geoPackageLayer);
    }

    /**
     * A file counts as revisable when any contents row has a type other than 'tiles', ignoring
     * case. Example: types [tiles, features] give true. An error or a tiles-only file gives false,
     * and the answer is cached per path.
     */
    public boolean isRevisable(SQLiteDatabase db) {
        if (isRevisableMap.containsKey(db.getPath())) {
            return isRevisableMap.get(db.getPath()).booleanValue();
        }
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery("select data_type from gpkg_contents", new String[0]);
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                if (type != null && !type.equalsIgnoreCase("tiles")) {
                    isRevisableMap.put(db.getPath(), true);
                    return true;
                }
            }
        } catch (SQLException e) {
            LOG.error(StagedChangesHelper.class, e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        isRevisableMap.put(db.getPath(), false);
        return false;
    }


    /**
     * Chained options for loadGeoPackageFeatureOverview. By default styles are included, staging
     * allowed, original, unreviewed and reviewed data included, rejected data excluded, and the
     * scale factor is 1.
     */
    public static class GeoPackageFeatureOverviewOptions {
        private boolean includeStyles = true;
        /**
         * When set, replaces the spatial, scale and extra WHERE parts entirely.
         */
        private String customWhereClause = null;
        /**
         * Values for '?' placeholders in the caller's clauses, cast to String and repeated for a
         * staged pass.
         */
        private List<String> bindObjects = null;
        private String extraWhereClause = null;
        private Set<String> attributes = null;
        private double scaleFactor = 1.0;
        private boolean includeRejected = false;
        private boolean allowStaging = true;
        private boolean includeOriginalData = true;
        private boolean includeUnreviewedData = true;
        private boolean includeReviewedData = true;
        /**
         * Replaces the visible area computed from the viewport, in the map's SRS.
         */
        private Envelope requestEnvelopeOverride;
        private Double scaleOverride = null;

        public GeoPackageFeatureOverviewOptions setScaleOverride(Double scaleOverride) {
            this.scaleOverride = scaleOverride;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setRequestEnvelopeOverride(Envelope requestEnvelopeOverride) {
            this.requestEnvelopeOverride = requestEnvelopeOverride;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeStyles(boolean _includeStyles) {
            this.includeStyles = _includeStyles;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setCustomWhereClause(String _customWhereClause) {
            customWhereClause = _customWhereClause;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setBindObjects(List<String> _bindObjects) {
            bindObjects = _bindObjects;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setExtraWhereClause(String _extraWhereClause) {
            extraWhereClause = _extraWhereClause;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setAttributes(Set<String> _attributes) {
            attributes = _attributes;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setScaleFactor(double _scaleFactor) {
            scaleFactor = _scaleFactor;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeRejected(boolean _includeRejected) {
            includeRejected = _includeRejected;
            return this;
        }

        public GeoPackageFeatureOverviewOptions allowStaging(boolean _allowStaging) {
            allowStaging = _allowStaging;
            return this;
        }


        public GeoPackageFeatureOverviewOptions includeOriginalData(boolean _includeOriginalData) {
            includeOriginalData = _includeOriginalData;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeUnreviewedData(boolean _includeUnreviewedData) {
            includeUnreviewedData = _includeUnreviewedData;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeReviewedData(boolean _includeReviewedData) {
            includeReviewedData = _includeReviewedData;
            return this;
        }

    }

    /**
     * Reads the resource into the cache only when it is not cached and the
     * '<layer>_tileset_resources' table exists. A missing row is not cached; errors are logged at
     * debug level.
     */
    public void cacheTilesetResource(SQLiteDatabase connection, String layer, String descriptor) throws Exception {
        SQLiteCursor rs = null;
        String key = layer + ":" + descriptor;
        if (!tiles3dResourceMap.containsKey(key) && hasTable(connection, layer + "_tileset_resources")) {
            try {
                // Table name is quoted as an identifier since it cannot be bound
                rs = connection.rawQuery("select data, content_type from \"" + String.valueOf(layer).replace("\"", "\"\"") + "_tileset_resources\" where descriptor = ?", new String[]{descriptor});
                if (rs.moveToNext()) {
                    NativeBinaryData data = new NativeBinaryData(rs.getBlob(0));
                    data.setMimeType(rs.getString(1));
                    tiles3dResourceMap.put(key, data);
                }
            } catch (Exception e) {
                LOG.debug(GeoPackageManager.class, "Unable to retrieve resource. " + descriptor);
            } finally {
                if (rs != null) rs.close();
            }
        }
    }

    /**
     * Returns the cached resource, or loads and caches it. A missing row returns null without
     * caching, and query errors reach the caller.
     */
    public BinaryData getTilesetResource(SQLiteDatabase connection, String layer, String descriptor) throws Exception {
        SQLiteCursor rs = null;
        String key = layer + ":" + descriptor;
        if (!tiles3dResourceMap.containsKey(key)) {
            try {
                // Table name is quoted as an identifier since it cannot be bound
                rs = connection.rawQuery("select data, content_type from \"" + String.valueOf(layer).replace("\"", "\"\"") + "_tileset_resources\" where descriptor = ?", new String[]{descriptor});
                if (rs.moveToNext()) {
                    NativeBinaryData data = new NativeBinaryData(rs.getBlob(0));
                    data.setMimeType(rs.getString(1));
                    tiles3dResourceMap.put(key, data);
                    return data;
                }
            } finally {
                if (rs != null) rs.close();
            }
        } else {
            return tiles3dResourceMap.get(key);
        }
        return null;
    }

    /**
     * Builds a tileset description from the root table, its properties and its tile tree. The root
     * is the row flagged 'Y' or the row with the given id; no row throws. Properties map names to
     * minimum and maximum. Tiles are read recursively from the root tile and linked to their
     * parents afterwards.
     */
    public TilesetSchema getTileSetSchema(SQLiteDatabase c, String layername, String tilesetId) throws Exception {
        TilesetSchema ret = null;
        SQLiteCursor rs = null;

        try {
            ret = new TilesetSchema();

            int id = -1;
            int rootTileId = -1;
            String version = null;
            String tilesetVersion = null;
            Double geometricError = null;
            AssetSchema.GltfUpAxis upAxis = null;
            String sql = "select " + RootTable.ID.sql + ", " + RootTable.VERSION.sql + ", "
                    + RootTable.TILESET_VERSION.sql + ", " + RootTable.GLTF_UP_AXIS.sql + ", "
                    + RootTable.GEOMETRIC_ERROR.sql + ", " + RootTable.ROOT_TILE_ID.sql + " from " + quoteIdentifier(layername);

            if (tilesetId.equals("tileset")) {
                // the top level tileset is the one flagged as root
                sql = sql.concat(" where " + RootTable.IS_ROOT.sql + " = 'Y'");
                rs = c.rawQuery(sql, null);
            } else {
                // any other tileset is looked up by its id
                sql = sql.concat(" where " + RootTable.ID.sql + " = ?");
                rs = c.rawQuery(sql, new String[]{tilesetId});
            }

            if (rs.moveToNext()) {
                // Selected columns: 0 id, 1 version, 2 tileset_version, 3 gltf_up_axis, 4
                // geometric_error, 5 root_tile_id.
                id = rs.getInt(RootTable.ID.id - 1);
                // is_root is not selected, so root_tile_id sits one column earlier
                rootTileId = rs.getInt(RootTable.ROOT_TILE_ID.id - 2);
                geometricError = rs.getDouble(RootTable.GEOMETRIC_ERROR.id - 1);

                String upAxisTmp = rs.getString(RootTable.GLTF_UP_AXIS.id - 1);
                upAxis = AssetSchema.GltfUpAxis.fromValue(upAxisTmp);

                // get asset details
                version = rs.getString(RootTable.VERSION.id - 1);
                tilesetVersion = rs.getString(RootTable.TILESET_VERSION.id - 1);

            } else {
                // invalid tileset specified
                throw new Exception("Invalid tileset specified");
            }
            rs.close();

            // get properties, if any
            sql = "select " + PropertyTable.NAME.sql + ", " + PropertyTable.MINIMUM.sql + ", "
                    + PropertyTable.MAXIMUM.sql + " from " + quoteIdentifier(layername + "_properties") + " where "
                    + PropertyTable.TILESET_ID.sql + " = " + id;
            // The tileset id is the integer read above, concatenated into the SQL.
            rs = c.rawQuery(sql, null);

            HashMap<Object, HashMap<Object, Object>> properties = null;

            while (rs.moveToNext()) {
                if (properties == null) {
                    properties = new HashMap<Object, HashMap<Object, Object>>();
                }
                HashMap<Object, Object> values = new HashMap<Object, Object>();

                // Worked indexes: MINIMUM 3 - 2 = 1, MAXIMUM 4 - 2 = 2, NAME 2 - 2 = 0. properties
                // stays null when there are no rows.
                values.put(PropertyTable.MINIMUM.sql, rs.getDouble(PropertyTable.MINIMUM.id - 2));
                values.put(PropertyTable.MAXIMUM.sql, rs.getDouble(PropertyTable.MAXIMUM.id - 2));

                properties.put(rs.getString(PropertyTable.NAME.id - 2), values);
            }
            rs.close();


            // get tile data
            TileSchema rootTile = new TileSchema();

            // Column list shared by the CTE header and both select arms, so all three list the
            // columns in the same order.
            String tilesColumns = TileTable.ID.sql.concat(", ").concat(TileTable.PARENT_TILE_ID.sql).concat(", ")
                    .concat(TileTable.BOUNDING_VOlUME.sql).concat(", ").concat(TileTable.VIEWER_REQUEST_VOLUME.sql)
                    .concat(", ").concat(TileTable.GEOMETRIC_ERROR.sql).concat(", ")
                    .concat(TileTable.REFINE.sql).concat(", ").concat(TileTable.TRANSFORM.sql).concat(", ")
                    .concat(TileTable.CONTENT_BOUNDING_VOLUME.sql).concat(", ")
                    .concat(TileTable.CONTENT_TILESET_ID.sql).concat(", ").concat(TileTable.CONTENT_DATA.sql);

            // walks the tile tree from the root tile; content_data is only checked for presence
            sql = "with recursive rec (" + tilesColumns + ") as (select " + tilesColumns + " is null from "
                    + quoteIdentifier(layername + "_tiles") + " where " + TileTable.ID.sql + " = " + rootTileId
                    + " union all select t." + TileTable.ID.sql + ", t." + TileTable.PARENT_TILE_ID.sql
                    + ", t." + TileTable.BOUNDING_VOlUME.sql + ", t." + TileTable.VIEWER_REQUEST_VOLUME.sql
                    + ", t." + TileTable.GEOMETRIC_ERROR.sql + ", t." + TileTable.REFINE.sql
                    + ", t." + TileTable.TRANSFORM.sql + ", t." + TileTable.CONTENT_BOUNDING_VOLUME.sql
                    + ", t." + TileTable.CONTENT_TILESET_ID.sql + ", t." + TileTable.CONTENT_DATA.sql
                    + " is null from " + quoteIdentifier(layername + "_tiles") + " t join rec on (rec." + TileTable.ID.sql
                    + " = t." + TileTable.PARENT_TILE_ID.sql + ")) select * from rec;";

            // The recursion starts at the root tile and follows parent_tile_id downward, so only
            // tiles reachable from the root are read.
            rs = c.rawQuery(sql, null);

            HashMap<Integer, TileSchema> tileMap = new HashMap<Integer, TileSchema>();
            HashMap<Integer, Set<Integer>> childMap = new HashMap<Integer, Set<Integer>>();
            int parentId;
            while (rs.moveToNext()) {
                id = rs.getInt(TileTable.ID.id - 1);
                // A NULL parent is read as 0 by getInt, so it is replaced with -1, the key used
                // for the root.
                parentId = rs.getInt(TileTable.PARENT_TILE_ID.id - 1);
                if (rs.isNull(TileTable.PARENT_TILE_ID.id - 1)) {
                    // if root tile
                    parentId = -1;
                }

                // the rows come as a flat list, so a parent may be read before all of its children;
                // keep track of all the children ids by parent id.
                Set<Integer> tmpSet = null;
                if (childMap.containsKey(parentId)) {
                    tmpSet = childMap.get(parentId);
                } else {
                    tmpSet = new HashSet<Integer>();
                }
                tmpSet.add(id);
                childMap.put(parentId, tmpSet);

                TileSchema tileSchema = new TileSchema();

                // we likely will always have boundingVolume
                BoundingVolumeSchema bvSchema = BoundingVolumeSchema.fromString(rs.getString(TileTable.BOUNDING_VOlUME.id - 1));
                tileSchema.setBoundingVolume(bvSchema);

                // optional tile properties
                String vrvTmp = rs.getString(TileTable.VIEWER_REQUEST_VOLUME.id - 1);
                if (!rs.isNull(TileTable.VIEWER_REQUEST_VOLUME.id - 1)) {
                    bvSchema = BoundingVolumeSchema.fromString(vrvTmp);
                    tileSchema.setViewerRequestVolume(bvSchema);
                }

                tileSchema.setGeometricError(rs.getDouble(TileTable.GEOMETRIC_ERROR.id - 1));

                String refineTmp = rs.getString(TileTable.REFINE.id - 1);
                if (!rs.isNull(TileTable.REFINE.id - 1)) {
                    TileSchema.Refine refine = TileSchema.Refine.fromValue(refineTmp);
                    tileSchema.setRefine(refine);
                }

                String transformTmp = rs.getString(TileTable.TRANSFORM.id - 1);
                if (!rs.isNull(TileTable.TRANSFORM.id - 1)) {
                    List<Double> transform = getDoubleList(transformTmp);
                    if (transform != null) {
                        tileSchema.setTransform(transform);
                    }
                }

                // content url references either a tileset json or a b3dm tile
                TileContentSchema contentSchema = null;
                String contentBvTmp = rs.getString(TileTable.CONTENT_BOUNDING_VOLUME.id - 1);
                if (!rs.isNull(TileTable.CONTENT_BOUNDING_VOLUME.id - 1)) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    bvSchema = BoundingVolumeSchema.fromString(contentBvTmp);
                    contentSchema.setBoundingVolume(bvSchema);
                }

                // A linked tileset becomes a JSON URL: id 12 gives '12.json'.
                Integer content_tileset_id = rs.getInt(TileTable.CONTENT_TILESET_ID.id - 1);
                if (!rs.isNull(TileTable.CONTENT_TILESET_ID.id - 1)) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    contentSchema.setUrl(content_tileset_id + ".json");
                }

                // 0 means content data is present
                Integer content_data_id = rs.getInt(TileTable.CONTENT_DATA.id - 1);
                // When the flag is 0 the tile has content, which is addressed as
                // 'tiles/<id>.b3dm', for example 'tiles/7.b3dm'.
                if (content_data_id == 0) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    contentSchema.setUrl("tiles/" + id + ".b3dm");
                }

                tileSchema.setContent(contentSchema);

                // finished init tile schema, map it
                tileMap.put(id, tileSchema);
            }

            // now we finished loading all the tiles from the table, its time to assign them to their respective parents.
            // special handling for root tile which is parent -1
            Set<Integer> childSet;
            Set<TileSchema> tileSet;
            TileSchema tile = null;
            // Key -1 takes its first child as the root tile. Every other key receives its children
            // as a set.
            for (Integer key : childMap.keySet()) {
                childSet = childMap.get(key);
                tileSet = new HashSet<TileSchema>();
                tile = null;
                if (key == -1) {
                    tile = tileMap.get(childMap.get(key).toArray()[0]);
                    rootTile = tile;
                } else {
                    tile = tileMap.get(key);
                    for (Integer cKey : childSet) {
                        tileSet.add(tileMap.get(cKey));
                    }
                    tile.setChildren(tileSet);
                }
            }


            // Asset values come from the root row read first.
            AssetSchema asset = new AssetSchema();
            asset.setGltfUpAxis(upAxis);
            asset.setTilesetVersion(tilesetVersion);
            asset.setVersion(version);

            ret.setAsset(asset);
            ret.setProperties(properties);
            ret.setGeometricError(geometricError);
            ret.setRoot(rootTile);

        } finally {
            if (rs != null) {
                rs.close();
            }

        }
        return ret;
    }

    /**
     * Brackets are stripped and the rest split on commas: '[1,2,x]' gives [1.0, 2.0], with the bad
     * entry logged. Double.valueOf ignores the spaces around a number.
     */
    private List<Double> getDoubleList(String transformTmp) {

        if (transformTmp != null) {
            List<Double> transform = new ArrayList<Double>();
            transformTmp = transformTmp.replace("[", "");
            transformTmp = transformTmp.replace("]", "");
            for (String str : transformTmp.split(",")) {
                try {
                    transform.add(Double.valueOf(str));
                } catch (NumberFormatException e) {
                    LOG.error(GeoPackageManager.class, e.getMessage(), e);
                    // try next
                }
            }
            return transform;
        } else {
            return null;
        }
    }

    /**
     * Null when the tile row is missing or its content is NULL. SQL errors are logged.
     */
    public byte[] getTileContent(SQLiteDatabase c, String layerName, String identity) {
        byte[] ret = null;
        SQLiteCursor rs = null;
        try {
            String sql = "select " + TileTable.CONTENT_DATA.sql + " from " + quoteIdentifier(layerName + "_tiles") + " where "
                    + TileTable.ID.sql + " = ?";

            rs = c.rawQuery(sql, new String[]{identity});

            if (rs.moveToNext()) {
                byte[] ba = rs.getBlob(0);
                if (!rs.isNull(0)) {
                    ret = ba;
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "SQL Exception - Failed to retrieve content data", e);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return ret;
    }

    /**
     * The connection is closed by try-with-resources. An error counts as not writable.
     */
    public boolean isWriteable(File geoPackageFile) {
        try (SQLiteDatabase connection = getSQLiteDatabase(geoPackageFile)) {
            return connection.isReadOnly() == false;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class,
                    "SQL Exception - Unable to get connection for the file : " + geoPackageFile.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Reads SUPPORTS_3D_RENDERING on each call.
     */
    public boolean supports3DRendering() {
        return PropertyManager.booleanValueForKey("SUPPORTS_3D_RENDERING");
    }

    @ScriptCallable
    public List<ISOMetadata> getAllGeoPackageISOMetadata() {
        List<ISOMetadata> ret = new ArrayList<ISOMetadata>();
        for (GeoPackage gpkg : getAvailableGeoPackages()) {
            String data = getGeoPackageISOMetadata(gpkg.getGeoPackageFile().getAbsolutePath());
            if (!data.equals("")) {
                ISOMetadata iso = new ISOMetadata(gpkg.getName(), gpkg.getDescription(), data);
                ret.add(iso);
            }
        }
        return ret;
    }

    /**
     * Get an ISO metadata record for the given GeoPackage
     *
     * @param gpkgIdentifier The identifier of the GeoPackage in question
     * @return The ISO metadata or an empty string
     */
    public String getGeoPackageISOMetadata(String gpkgIdentifier) {
        // Opens the package when needed through getGeoPackage. Returns the first metadata row
        // matching the ISO standard URI and XML MIME type in the query, or "" when there is none,
        // the table is missing, or an error occurs.
        String ret = "";
        GeoPackage gpkg = getGeoPackage(gpkgIdentifier);
        if (gpkg == null) {
            return ret;
        }
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        try {
            db = getSQLiteDatabase(gpkg.getGeoPackageFile());
            if (!hasTable(db, "gpkg_metadata")) {
                return ret;
            }
            cursor = db.rawQuery("SELECT metadata FROM gpkg_metadata WHERE md_standard_uri = ? AND mime_type = ?",
                    new String[]{"http://www.isotc211.org/2005/gmd", "application/xml"});
            if (cursor.moveToNext()) {
                ret = cursor.getString(0);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve ISO metadata from '" + gpkg.getName() + "'", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return ret;
    }
    
    /**
     * Selects the encrypted rows whose R-tree boxes overlap the visible area and decrypts each
     * into displayable features. The layout depends on the gpkg_ext_keys extension. A cancel
     * returns null, rows that fail to decrypt are skipped, and SQL errors are logged with the
     * features gathered so far returned.
     */
    public List<DisplayableFeature> loadEncryptedData(GeoPackageDCSFeatureLayer geoPackageLayer, MapViewport mapViewport, GeoPackageFeatureOverviewOptions options, DCSRequest request, RSAPrivateKey key, Map<Integer, CacheableKey> keyMap) {
        List<DisplayableFeature> features = new ArrayList<>();

        SQLiteDatabase.CancellableQuery cancellable = null;

        String mimeTypeConf = geoPackageLayer.getDataColumns().getColumnMimeType("confidentiality");
        String mimeTypeStructure = geoPackageLayer.getDataColumns().getColumnMimeType("structure");
        String mimeTypeData = geoPackageLayer.getDataColumns().getColumnMimeType("data");
        long start = System.currentTimeMillis();
        try (SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackage().getGeoPackageFile(), true)) {
            if (!geoPackageLayer.hasDataColumnsPopulated()) {
                geoPackageLayer.populateDataColumns(gpDatabase);
            }
            MapView mv = mapViewport.getMapView();
            PointD ul = new PointD();
            PointD lr = new PointD();
            mapViewport.fromPixels(0, 0, ul);
            mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

            Envelope mapSrsBounds = mapViewport.getSrs().getProjectionInfo().getBounds();

            // Clamp the visible area to the bounds of the map projection
            double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
            double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
            double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
            double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);

            ul.x = minX;
            ul.y = maxY;
            lr.x = maxX;
            lr.y = minY;

            ul = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), ul);
            lr = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), lr);

            minX = Math.min(ul.x, lr.x);
            minY = Math.min(ul.y, lr.y);
            maxX = Math.max(ul.x, lr.x);
            maxY = Math.max(ul.y, lr.y);

            Envelope viewEnvelope = new Envelope(geoPackageLayer.getSRS(), minX, minY, maxX, maxY);

            StringBuilder query;

            GeoPackageExtensionInfo extensionInfo = geoPackageLayer.getGeoPackage().getExtensionInfo();
            boolean isSimplified = extensionInfo != null && extensionInfo.getExtensions().containsKey("gpkg_ext_keys");
            // The simplified layout reads data and key_id; the other reads confidentiality,
            // structure and data. Only the data blob is passed on either way.
            query = new StringBuilder((isSimplified ? " SELECT ft.data, ft.key_id FROM " : "SELECT ft.confidentiality, ft.structure, ft.data FROM ") + geoPackageLayer.getRtreeVirtualTableName() + " feature JOIN " + geoPackageLayer.getTableName() + " ft ON ft.rowid = feature.id");
                                                      
              
            query.append(" WHERE feature.minx <= ").append(viewEnvelope.getMaxX()).append(" and feature.maxx >= ").append(viewEnvelope.getMinX()).append("");
            query.append("  and feature.miny <= ").append(viewEnvelope.getMaxY()).append(" and feature.maxy >= ").append(viewEnvelope.getMinY());

            cancellable = gpDatabase.cancellableRawQuery(query.toString(), null);
            long startTime = System.currentTimeMillis();

            try (SQLiteCursor cursor = cancellable.get()) {
                startTime = System.currentTimeMillis();
                if (CancelledOp.getCancellable() != null) {
                    CancelledOp.getCancellable().addMonitor(cancellable);
                }

                
                // Column positions are looked up once by name, before the loop.
                Map<String, Integer> indexes = new HashMap<>();
                if (isSimplified) {
                    indexes.put("data", cursor.getColumnIndex("data"));
                    indexes.put("key_id", cursor.getColumnIndex("key_id"));
                } else {
                    indexes.put("confidentiality", cursor.getColumnIndex("confidentiality"));
                    indexes.put("structure", cursor.getColumnIndex("structure"));
                    indexes.put("data", cursor.getColumnIndex("data"));                    
                }
                       
                while (cursor.moveToNext()) {
                    GeoPackageDCSFeature feature = new GeoPackageDCSFeature();
                    if (isSimplified) {
                        feature.setData(cursor.getBlob(indexes.get("data")));
                        feature.setDekId(cursor.getInt(indexes.get("key_id")));
                    } else {
                        feature.setData(cursor.getBlob(indexes.get("data")));
                    }
                    
                    // Cancellation is checked after each row is read, before the costlier
                    // decryption.
                    if (CancelledOp.isCancelled()) {
                        return null;
                    }
                    
                    List<DisplayableFeature> decryptedFeatures = getDecryptedFeature(mapViewport, geoPackageLayer, feature, request, mimeTypeConf, mimeTypeStructure, mimeTypeData, key, keyMap);
                    if (decryptedFeatures != null) {
                        features.addAll(decryptedFeatures);
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        } finally {
            if (cancellable != null && CancelledOp.getCancellable() != null) {
                CancelledOp.getCancellable().removeMonitor(cancellable);
            }
        }

        return features;
    }
    
    /**
     * Decryption uses the layer identifier, the map's SRS, the request, the private key and the
     * key map. Any exception is logged and null returned, which the caller skips.
     */
    private List<DisplayableFeature> getDecryptedFeature(MapViewport mapViewport, GeoPackageDCSFeatureLayer geoPackageLayer, GeoPackageDCSFeature feature, DCSRequest request, String mimeTypeConf, String mimeTypeStructure, String mimeTypeData, RSAPrivateKey key, Map<Integer, CacheableKey> keyMap) {
        try {

            return DCSDecrypter.getFeatures(geoPackageLayer.getIdentifier(), mapViewport.getSrs(), feature, request, key, keyMap);
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Unable to decrypt feature content", e);
            return null;
        }
    }
}
