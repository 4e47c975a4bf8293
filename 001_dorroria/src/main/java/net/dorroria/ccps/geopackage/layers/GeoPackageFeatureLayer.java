/*
 * Represents one feature table of a GeoPackage SQLite file as a map layer, working out column
 * names and types, metadata, bounds and per-column value functions from the database. Most derived
 * values are loaded on first use and cached in fields. Column lookups go through upper-cased name
 * sets, and title, description and type columns have "checked" flags so a null result is cached
 * too. Methods that query the file get a connection from GeoPackageManager and close it in a
 * finally block or try-with-resources. Two layers are equal when they have the same file and
 * native identifier.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.GeometryColumn;
import net.dorroria.ccps.geopackage.SpatialiteGeometryParser;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.index.GeoPackageIndexTable;
import net.dorroria.ccps.geopackage.layers.valuechange.Function;
import net.dorroria.ccps.geopackage.layers.valuechange.FunctionFactory;
import net.dorroria.ccps.geopackage.metadata.GeopackageLayerMetadata;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.style.StylePackageManager;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.views.GeneralizedTable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageFeatureLayer extends AbstractGeoPackageFeatureLayer implements GeoPackageLayer, CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Fallback names for the title column, tried in order and case-insensitively against the
	 * table's upper-cased column names; the first match wins, so a table with both NAME and TITLE
	 * columns yields "name".
	 */
	public static final String[] POTENTIAL_TITLE_ATTRIBUTES = new String[]{"name","nam", "title", "feature_id", "featureid", "fcode" };
	public static final String[] POTENTIAL_DESCRIPTION_ATTRIBUTES = new String[]{"description","desc", "descr" };
	public static final String[] POTENTIAL_TYPE_ATTRIBUTES= new String[]{"type"};
	public static final String LABEL_TEXT_MEANING = "label_text";
	public static final String LABEL_ANGLE_MEANING = "label_angle";
	public static final String LABEL_FONTSIZE_MEANING = "label_fontsize";
	/**
	 * The text after this prefix in a column meaning names the function that
	 * populateChangeFunctions asks FunctionFactory for.
	 */
	public static final String FUNCTION_EVAL_PREFIX = "func_eval:";
	public static final String FUNCTION_EVAL_MEANING = FUNCTION_EVAL_PREFIX + ".*";
	/**
	 * Used by populateChangeFunctions to find the data columns whose meaning is a function
	 * expression.
	 */
	public static final Pattern FUNCTION_PATTERN = Pattern.compile(FUNCTION_EVAL_MEANING);
	/**
	 * Each cached column name is paired with a checked flag, so a lookup that found nothing is
	 * remembered as null instead of repeated.
	 */
	private String titleCol;
	private boolean checkedTitleCol = false;
	private String descCol;
	private boolean checkedDescCol = false;
	private String typeCol;
	private boolean checkedTypeCol = false;
	private String pkColumn;
	private boolean hasStyleTable = false;
	private List<GeometryColumn> geometryColumns;
	private String[] supportedGeomTypes;
	private GeoPackageFeatureOverlay overlay;
	private String stylePackageName;
	private Set<String> attributeColumnNames;
	private final Set<String> renderGeoImagesForTypes;
	private Map<String, Class<?>> attributeColumnTypes;
	private GeopackageLayerMetadata gpkgLayerMetadata;
	private List<GeneralizedTable> generalizedTables;
	private boolean optimized = false;
	private String rtreeVirtualTableName;
	private int srsId;
	private boolean hasFeatures = false;
	/**
	 * 100 means unscaled: getScaleFactor returns 1.0 for 100 or null.
	 */
	private Integer scalePercentage = 100;
	private String layerView;
	private String meaning;
	/**
	 * Maps a column name to its value functions; stays null until populateChangeFunctions runs,
	 * and a non-null map passed to setFunctions stops that method from building one.
	 */
	private HashMap<String, ArrayList<Function>> functions = null;
	/**
	 * Starts as an empty set, so getIndexes does not return null unless setIndexes is given null.
	 */
	private Set<GeoPackageIndexTable> indexes = new HashSet<GeoPackageIndexTable>();

	public HashMap<String, ArrayList<Function>> getFunctions() {
		return functions;
	}

	public void setFunctions(HashMap<String, ArrayList<Function>> functions) {
		this.functions = functions;
	}

	@Override
	public void setGeoPackageFile(File gpkgFile) {
		super.getGeoPackage().setGeoPackageFile(gpkgFile);
	}

	@Override
	public File getGeoPackageFile() {
		return super.getGeoPackage().getGeoPackageFile();
	}

	public GeoPackageFeatureLayer(GeoPackage geoPackage) {
		super(geoPackage);
		this.stylePackageName = null;
		this.renderGeoImagesForTypes = new HashSet<String>();
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	@Override
	public void clearCache() {
		// refreshLayerMetadata reloads the metadata at once, not on the next getter call, so a
		// clear also re-reads the database.
		super.clearCache();
		refreshLayerMetadata();
	}
	
	@Override
	@ScriptCallable
	public ManageableOverlay getOverlay() {
		// The overlay is built once; the title is copied into it only when it is created.
		if (overlay == null) {
			overlay = new GeoPackageFeatureOverlay(this, getIdentifier());
			overlay.setOverlayTitle(getTitle());
		}

		return overlay;
	}

	public String getGeometryColumn() {
		// The first geometry column is taken as the primary one; null when the list is unset or
		// empty.
		return geometryColumns != null && !geometryColumns.isEmpty() ? geometryColumns.get(0).getColumnName() : null;
	}
	
	public List<GeometryColumn> getGeometryColumns() {
		return this.geometryColumns;
	}
	
	public List<String> getGeometryColumnNames() {
		List<String> geomColumns = new LinkedList<String>();
		// Unset columns give null, not an empty list; an empty list gives an empty list.
		if (geometryColumns == null) {
			return null;
		}
		
		for (GeometryColumn column: geometryColumns) {
			geomColumns.add(column.getColumnName());
		}
		return geomColumns;
	}

	public void setGeometryColumns(List<GeometryColumn> geometryColumns) {
		this.geometryColumns = geometryColumns;
	}
	
	public void setSupportedGeomTypes(String[] supportedGeomTypes) {
		this.supportedGeomTypes=supportedGeomTypes;
	}

	@Override
	public void setStylePackageName(String packageName) {
		this.stylePackageName = packageName;
	}

	public String getStylePackageName() {
		return this.stylePackageName;
	}

	public void setHasStyleTable(boolean hasStyleTable) {
		this.hasStyleTable = hasStyleTable;
	}

	public boolean hasStyleTable() {
		return hasStyleTable;
	}

	@ScriptCallable
	public StylePackage findStylePackage() {
		return StylePackageManager.getInstance().referenceStyle(stylePackageName, this);
	}

	public LinkedHashMap<String, VectorStylePackage> findVectorStylePackage() throws MapBoxStyleException, SQLException {
		return StylePackageManager.getInstance().referenceVectorStyle(getIdentifier(), this);
	}
	
	private void populateAttributeColumnInfo() {
		if (attributeColumnTypes == null) {
			attributeColumnTypes = new HashMap<String, Class<?>>();
		} 
		if (attributeColumnNames == null) {
			attributeColumnNames = new HashSet<String>();
		} 

		SQLiteDatabase db = null;
		SQLiteCursor attribColumnCursor = null;
		try {
			db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile());
			// The table name goes into the SQL text as a quoted literal, so single quotes are
			// doubled; for example, O'Brien becomes 'O''Brien'.
			attribColumnCursor = db.rawQuery("PRAGMA table_info('" + String.valueOf(getTableName()).replace("'", "''") + "')", new String[]{});
			while (attribColumnCursor.moveToNext()) {
				String colName = attribColumnCursor.getString(1);
				String type = attribColumnCursor.getString(2);
				attributeColumnNames.add(colName.toUpperCase(Locale.getDefault()));
				attributeColumnTypes.put(colName.toUpperCase(Locale.getDefault()), sqliteToJavaClass(type));
				// SQLite numbers the columns of a composite key 1, 2, and so on, so only the first
				// key column is recorded here.
				if (attribColumnCursor.getInt(5) == 1) {
					setPkColumn(colName);
				}
			}
		} catch (net.dorroria.ccps.db.SQLException e) {
			LOG.error(GeoPackageFeature.class, e.getMessage(), e);
		} finally {
			if (attribColumnCursor != null) {
				attribColumnCursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Maps a declared SQLite type to a Java class by case-sensitive substring tests in a fixed
	 * order, so the first test that matches decides. For example, MEDIUMINT gives Integer,
	 * DATETIME gives Date through its DATE test, and TEXT or a lower-case name falls through to
	 * String.
	 */
	private Class<?> sqliteToJavaClass(String type) {
        if (type.contains("INT")) {
            return Integer.class;
        } else if (type.contains("BLOB")) {
            return byte[].class;
        } else if (type.contains("REAL") || type.contains("FLOAT")
                || type.contains("DOUB")) {
            return Double.class;
        } else if (type.contains("NUMERIC")) {
            return Double.class;
        } else if (type.contains("DECIMAL")) {
            return Double.class;
        } else if (type.contains("BOOLEAN")) {
            return Boolean.class;
        } else if (type.contains("DATE")) {
            return Date.class;
        } else if (type.contains("TIME")) {
            return Date.class;
        } else {
            return String.class;
        }
	}

	/**
	 * Filled together with the name set by a single populateAttributeColumnInfo call.
	 */
	public Map<String, Class<?>> getAttributeColumnTypes() {
		if (attributeColumnTypes == null) {
			populateAttributeColumnInfo();
		}

		return attributeColumnTypes;
	}
	
	public Set<String> getAttributeColumnNames() {
		if (attributeColumnNames == null) {
			populateAttributeColumnInfo();
		}
		
		return attributeColumnNames;
	}
	
	public boolean hasAttributeColumn(String name) {
		// Case-insensitive because both sides are upper-cased with the same locale.
		return getAttributeColumnNames().contains(name.toUpperCase(Locale.getDefault()));
	}

	public Set<String> getRenderGeoImagesForTypes() {
		return renderGeoImagesForTypes;
	}

	public void addRenderGeoImagesForType(String type) {
		renderGeoImagesForTypes.add(type);
	}
	
	@ScriptCallable
	public List<MarkerTypeField> getTemplateFields(String markerTypeName) {
		List<MarkerTypeField> fields = new ArrayList<MarkerTypeField>();
		if (getLayerMetadata() != null && !getLayerMetadata().getMarkerTypes().isEmpty()) {
			if (markerTypeName != null && getLayerMetadata().getMarkerTypes().contains(markerTypeName)) {
				fields.addAll(getLayerMetadata().getMarkerType(markerTypeName).getFields());
			} else {
				// Return screen fields only for all marker types.
				for (MarkerType markerType : getLayerMetadata().getMarkerTypes()) {
					fields.addAll(markerType.getScreenFields());
				}
			}
		}
		
		return fields;
	}

	@ScriptCallable
	public GeopackageLayerMetadata getLayerMetadata() {
		// Metadata is cached; if loading fails the field stays null, and the next call tries
		// again.
		if (gpkgLayerMetadata == null) {
			try (SQLiteDatabase db = GeoPackageManager.getInstance().
					getSQLiteDatabase(getGeoPackage().getGeoPackageFile())) {
				gpkgLayerMetadata = new GeopackageLayerMetadata(db, this);
			} catch (net.dorroria.ccps.db.SQLException e) {
				LOG.error(GeoPackageFeature.class, e.getMessage(), e);
			}
		}
		return gpkgLayerMetadata;
	}

	@ScriptCallable
	public void refreshLayerMetadata() {
		// Clearing the field first makes getLayerMetadata build a new instance from the database.
		this.gpkgLayerMetadata = null;
		getLayerMetadata(); 
	}

	@ScriptCallable
	public String getGpkgMetadata(String metadataType) {
		try (SQLiteDatabase db = GeoPackageManager.getInstance().
				getSQLiteDatabase(getGeoPackage().getGeoPackageFile())) {
			return GeopackageMetadataDao.loadGpkgTableMetadata(db, getTableName(), metadataType);
		} catch (net.dorroria.ccps.db.SQLException e) {
			LOG.error(GeoPackageFeature.class, e.getMessage(), e);
		}		
		return null;
	}
	
	@ScriptCallable
	public Collection<MarkerType> getSupportedMarkerTypes() {
		return getLayerMetadata().getMarkerTypes();
	}
	
	@ScriptCallable
	public boolean isPointSupported() {
		// An empty set, meaning no recognized geometry type, counts as allowing points.
		return getSupportedGeometryTypes().isEmpty() || getSupportedGeometryTypes().contains("Point");
	}
	
	/**
	 * The maps are applied in order, so later sources overwrite earlier ones for the same column.
	 * Data-column constants beat metadata static values, and every column with meaning
	 * date_created gets the current time as an ISO string, overriding both.
	 */
	public Map<String, String> getStaticColumnValues(String markerTypeName) {
		Map<String, String> staticValues = new HashMap<String, String>();
		
		GeopackageLayerMetadata layerMetadata = getLayerMetadata();
		if (layerMetadata != null) {
			staticValues.putAll(layerMetadata.getStaticColumnValues(markerTypeName));
		} 
		
		GeoPackageDataColumns dataColumns = getDataColumns();
		if (dataColumns != null) {
			staticValues.putAll(dataColumns.getAllConstantValues());
		}
		
		Set<String> dateModifiedColumns = dataColumns != null ? dataColumns.getColumnsWithMeaning("date_created") : null;
		if (dateModifiedColumns != null && !dateModifiedColumns.isEmpty()) {
			String dateModified = DateUtils.getIsoDateString(new Date());
			for (String col : dateModifiedColumns) {
				staticValues.put(col, dateModified);
			}
		}
		
		return staticValues;
	}
	
	public String[] getSupportedGeometryTypesArray() {
		return this.supportedGeomTypes;
	}

	@ScriptCallable
	public Set<String> getSupportedGeometryTypes() {
		Set<String> types = new LinkedHashSet<String>();
		Set<String> potentialTypes = new LinkedHashSet<String>();
		if (this.supportedGeomTypes == null || this.supportedGeomTypes.length == 0){
			potentialTypes.add(this.geometryColumns.get(0).getGeometryType());
		} else {
			for (int i = 0; i < this.supportedGeomTypes.length; i++) {
				potentialTypes.add(this.supportedGeomTypes[i]);
			}
		}
		for (String geomType : potentialTypes) {
			if ("point".equalsIgnoreCase(geomType)) {
				types.add("Point");
			} else if ("linestring".equalsIgnoreCase(geomType) || "multilinestring".equalsIgnoreCase(geomType)) {
				types.add("Line");
			} else if ("polygon".equalsIgnoreCase(geomType) || "multipolygon".equalsIgnoreCase(geomType)) {
				types.add("Polygon");
			} else if ("circle".equalsIgnoreCase(geomType)) {
				types.add("Circle");
			} else if ("box".equalsIgnoreCase(geomType)) {
				types.add("Box");
			}
		}

		return types;
	}
	
	public AttributeList getAttributeDict() {
		return this.getGeoPackage().getAttributeDict();
	}
	
	public AttributeList prepareAttributeDictionary() {
		return this.getGeoPackage().prepareAttributeDictionary();
	}
	
	@Override
	public boolean isOptimized() {
		return optimized;
	}

	@Override
	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	public String getRtreeVirtualTableName() {
		return rtreeVirtualTableName;
	}

	public void setRtreeVirtualTableName(String rtreeVirtualTableName) {
		this.rtreeVirtualTableName = rtreeVirtualTableName;
	}

	/**
	 * The layer meaning picks the feature class: "route" and "route_points" get route-specific
	 * features, and any other value, null included, gets a plain GeoPackageFeature.
	 */
	public GeoPackageFeature createGeoPackageFeature(Long id, Long internalId, int rowIndex, Style style) {
		if ("route".equals(meaning)) {
			return new GeoPackageRouteFeature(this, id, internalId, rowIndex, style);
		} else if ("route_points".equals(meaning)) {
			return new GeoPackageRoutePointFeature(this, id, internalId, rowIndex, style);
		} 

		return new GeoPackageFeature(this, id, internalId, rowIndex, style);
	}

	public int getSrsId() {
		return srsId;
	}

	public void setSrsId(int srsId) {
		this.srsId = srsId;
	}

	/**
	 * Searches in order: data columns with meaning title, then point_name, then route_name, then
	 * the fallback names. The finally block stores the local result and sets the flag even on the
	 * early returns, so each outcome is cached. A fallback match returns the lower-case candidate
	 * string, not the column's stored spelling.
	 */
	public String getTitleColumn() {
		if (checkedTitleCol)
			return titleCol;
		String titleCol = getDataColumns().getColumnWithMeaning("title");
		try {
			if (titleCol != null)
				return titleCol;
			titleCol = getDataColumns().getColumnWithMeaning("point_name");
			if (titleCol != null)
				return titleCol;
			titleCol = getDataColumns().getColumnWithMeaning("route_name");
			if (titleCol != null)
				return titleCol;
			for (String t : POTENTIAL_TITLE_ATTRIBUTES) {
				if (getAttributeColumnNames().contains(t.toUpperCase(Locale.getDefault()))) {
					titleCol = t;
					break;
				}
			}
		} finally {
			this.titleCol = titleCol;
			checkedTitleCol = true;
		}
		return titleCol;
	}

	/**
	 * Prefers the data column with meaning description, then the first fallback name present; the
	 * result, null included, is cached.
	 */
	public String getDescriptionColumn() {
		if (checkedDescCol)
			return descCol;
		String descrCol = getDataColumns().getColumnWithMeaning("description");
		if (descrCol == null) {
			for (String d : POTENTIAL_DESCRIPTION_ATTRIBUTES) {
				if (getAttributeColumnNames().contains(d.toUpperCase(Locale.getDefault()))) {
					descrCol = d;
					break;
				}
			}
		}
		checkedDescCol = true;
		this.descCol = descrCol;
		return descrCol;
	}

	/**
	 * The fallback name search runs only when image rendering has been requested for some type.
	 * The result is cached, so types added after the first call do not change it.
	 */
	public String getTypeColumn() {
		if (checkedTypeCol)
			return typeCol;
		String typeCol = getDataColumns().getColumnWithMeaning("type");
		if (typeCol == null && !getRenderGeoImagesForTypes().isEmpty()) {
			for (String t : POTENTIAL_TYPE_ATTRIBUTES) {
				if (getAttributeColumnNames().contains(t.toUpperCase(Locale.getDefault()))) {
					typeCol = t;
					break;
				}
			}
		}
		checkedTypeCol = true;
		this.typeCol = typeCol;
		return typeCol;
	}

	@ScriptCallable
	public boolean hasRelatedTables() {
		SQLiteDatabase gpDatabase = null;
		SQLiteCursor cursor = null;
		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile());
			boolean hasMappingTableCol = GeoPackageManager.hasTableColumn(gpDatabase, "gpkgext_relations", "mapping_table_name");
			String sql;
			if (hasMappingTableCol) {
				sql = "select * from gpkgext_relations where upper(base_table_name) = ?";
				cursor = gpDatabase.rawQuery(sql, new String[]{getTableName().toUpperCase()});
			} else {
				sql = "select * from gpkgext_relations where upper(primary_table_name) = ?";
				cursor = gpDatabase.rawQuery(sql, new String[]{ getTableName().toUpperCase() });	
			}
			if (cursor.moveToNext()) {
				return true;
			} 
		} catch (net.dorroria.ccps.db.SQLException e) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (gpDatabase != null)
				gpDatabase.close();
		}
		return false;
	}

	@ScriptCallable
	public List<GeoPackageFeature> getSearchedFeatures(String mediaAvailability, String dupFeatsearch, String filter) {
		boolean isDup = false;
		// Only "yes", in any letter case, turns on the duplicate search.
		if (dupFeatsearch.equalsIgnoreCase("yes")) {
			isDup = true;
		}
		return GeoPackageFeatureWriter.searchFeatures(this, mediaAvailability, isDup, filter);
	}

	@ScriptCallable
	public List<GeoPackageRelatedTable> getEditableRelatedTables() {
		List<GeoPackageRelatedTable> list = new LinkedList<GeoPackageRelatedTable>();
		if (hasEditPermission()) {
			if (getRelatedTables() != null) {
				for (String foreignTable : getRelatedTables().keySet()) {
					List<GeoPackageRelatedTable> tables = getRelatedTables().get(foreignTable);
					if (tables != null && !tables.isEmpty()) {
						// Only the first related table is considered.
						GeoPackageRelatedTable table = tables.get(0);
						if (table.getDataColumns().getColumnWithMeaning("download") != null
										|| (table.getMappingTableName() != null && table.getMappingTableName().length() > 0
												&& table.getDataColumns().hasColumnInfo("data")
												&& table.getDataColumns().hasColumnInfo("content_type"))) {
							list.add(table);
						}
					}
				}
			}		
		}
		return list;
	}
	
	/**
	 * The SRS code is the upper-cased organization followed by its coordinate-system id; for
	 * example, epsg and 4326 give EPSG4326, which is read by SRS.valueOf.
	 */
	private final static String SELECT_BOUNDS_SQL = "select gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, " +
			"upper(a.organization)||a.organization_coordsys_id from gpkg_contents gpkg " +
			"left join gpkg_spatial_ref_sys a on gpkg.srs_id = a.srs_id " +
			"where table_name = ?";

	/**
	 * Unions the main and staged contents rows and takes the overall minima and maxima, so the
	 * bounds cover both. srs is a bare column in an aggregate query, so SQLite takes it from one
	 * of the rows.
	 */
	private final static String SELECT_BOUNDS_STAGED_SQL = "SELECT min(min_x), max(max_x), min(min_y), max(max_y), srs FROM ("
			+ "select gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id srs "
			+ "from gpkg_contents gpkg "
			+ "left join gpkg_spatial_ref_sys a on gpkg.srs_id = a.srs_id "
			+ "where table_name = ? "
			+  "UNION ALL "
			+ "select gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id srs "
			+ "from staged.gpkg_contents gpkg "
			+ "left join staged.gpkg_spatial_ref_sys a on gpkg.srs_id = a.srs_id "
			+ "where table_name = ? )";

	/**
	 * Reads the bounds from the contents table, including the staged schema when that table exists
	 * there. It then copies them to other layer objects of the same package that share this
	 * identifier. Any exception is logged and leaves the bounds unchanged.
	 */
	public void updateBounds() {
		SQLiteDatabase gpDatabase = null;
		SQLiteCursor cursor = null;
		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackageFile());
			StagedChangesHelper.setupChangeStaging(gpDatabase);
			boolean hasStagedTables = GeoPackageManager.hasTable(gpDatabase, "staged", "gpkg_contents");
			// The bind count must match the placeholders: two for the staged query and one for the
			// plain query.
			String[] binds = new String[hasStagedTables ? 2 : 1];
			binds[0] = getTableName();
			if (hasStagedTables) {
				binds[1] = getTableName();
			}
			cursor = gpDatabase.rawQuery(hasStagedTables ? SELECT_BOUNDS_STAGED_SQL : SELECT_BOUNDS_SQL, binds);
			if (cursor.moveToNext()) {
				// Envelope takes min x, min y, max x, max y, which are result columns 0, 2, 1 and
				// 3.
				setBounds(new Envelope(SRS.valueOf(cursor.getString(4)), cursor.getDouble(0), cursor.getDouble(2), cursor.getDouble(1), cursor.getDouble(3)));
				Collection<GeoPackageLayer> gpkgLayers = getGeoPackage().getLayers();
				if (gpkgLayers != null) {
					for (GeoPackageLayer layer : gpkgLayers) {
						if (this != layer && layer.getIdentifier().equals(getIdentifier())) {
							// Clipping to the projection's bounds happens only inside this loop,
							// so only when another layer shares the identifier. It changes this
							// layer's bounds before they are copied.
							if (PropertyManager.booleanValueForKey("CLIP_BOUNDS_TO_SRS_BOUNDS") && 
									getBounds() != null && getBounds().getSrs().getProjectionInfo() != null) {
								Envelope srsBounds = getBounds().getSrs().getProjectionInfo().getBounds();
								if (srsBounds != null && !srsBounds.contains(getBounds())) {
									LOG.warn(GeoPackageManager.class, "Bounds was invalid for layer " + getIdentifier());
									setBounds(getBounds().clip(((Geometry) srsBounds.clone()).getEnvelope()));
								}
							}
							layer.setBounds(getBounds());
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error(GeoPackageFeatureLayer.class, "There was an error updating the bounds.", e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
	}
	
	@ScriptCallable
	public String getMeaning() {
		return meaning;
	}

	public void setMeaning(String meaning) {
		this.meaning = meaning;
	}

	public boolean hasFeatures() {
		return hasFeatures;
	}

	public void setHasFeatures(boolean hasFeatures) {
		this.hasFeatures = hasFeatures;
	}

	/**
	 * Uses the same two fields as equals, the file and the native identifier, so equal layers hash
	 * alike; a copy made by copy() is equal to its source.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getGeoPackageFile() == null) ? 0 : getGeoPackageFile().hashCode());
		result = prime * result + ((getNativeIdentifier() == null) ? 0 : getNativeIdentifier().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPackageFeatureLayer other = (GeoPackageFeatureLayer) obj;
		if (getGeoPackageFile() == null) {
			if (other.getGeoPackageFile() != null)
				return false;
		} else if (!getGeoPackageFile().equals(other.getGeoPackageFile()))
			return false;
		if (getNativeIdentifier() == null) {
			if (other.getNativeIdentifier() != null)
				return false;
		} else if (!getNativeIdentifier().equals(other.getNativeIdentifier()))
			return false;
		return true;
	}

	public boolean hasDataColumn(GeoPackageDataColumns.DataColumn column) {
		return getDataColumns().hasColumnInfo(column.getColumnName());
	}

	@ScriptCallable
	public boolean hasEditPermission() {
		return getGeoPackage().hasEditPermission();
	}

	public Integer getScalePercent() {
		return this.scalePercentage;
	}

	public void setScalePercent(Integer scalePercentage) {
		this.scalePercentage = scalePercentage;
	}

	public double getScaleDenominatorFactor() {
		// The property's default is 5, so a scale percentage of 200 gives a factor of 5.
		return getScaleFactor(PropertyManager.getInstance().getIntegerPropertyValue("MAX_SCALE_DENOMINATOR_CHANGE", 5));
	}

	public double getScaleImageFactor() {
		// The property's default is 2, so a scale percentage of 200 gives a factor of 2.
		return getScaleFactor(PropertyManager.getInstance().getIntegerPropertyValue("MAX_SCALE_IMAGE_CHANGE", 2));
	}

	/**
	 * Goes linearly from 1 at 100% to the maximum change at 200%. With a maximum of 5, 150% gives
	 * x = 50 and (4 / 100) × (50 − 100) + 5 = 3. Below 100% the distance from 100 is mirrored and
	 * the reciprocal is taken, so 50% gives 1/3 and 0% gives 1/5. Percentages above 200 go past
	 * the maximum.
	 */
	private double getScaleFactor(Integer maxScaleFactorChange) {
		// Maps the scale percentage linearly onto a factor; below 100% the reciprocal is used.
		double scaleFactor = 1.0;
		if (getScalePercent() != null && getScalePercent().intValue() != 100) {
			double x = 0;
			if (getScalePercent().intValue() > 100) {
				x = getScalePercent().intValue() - 100;
				double normalizedX = ((maxScaleFactorChange - 1.0) / 100.0) * (x - 100.0) + maxScaleFactorChange;
				scaleFactor = normalizedX;
			} else {
				x = 100 - getScalePercent().intValue();
				double normalizedX = ((maxScaleFactorChange - 1.0) / 100.0) * (x - 100.0) + maxScaleFactorChange;
				scaleFactor = 1 / normalizedX;
			}
		}

		return scaleFactor;
	}

	@Override
	public void populateDataColumns(SQLiteDatabase db) {
		super.populateDataColumns(db);
		
		// Must run after the superclass call, because the function lookup reads column meanings
		// from the freshly loaded data columns.
		populateChangeFunctions();
	}

	/**
	 * Builds the map only once, while it is still null. For each column whose meaning matches the
	 * pattern, the prefix is stripped, so "func_eval:X" asks the factory for "X". A null result is
	 * skipped, and a reflective failure is logged and skips just that column.
	 */
	private void populateChangeFunctions() {
		if (this.functions == null) {
			this.functions = new HashMap<String, ArrayList<Function>>(0);
			Set<String> functionColumns = getDataColumns().getColumnsWithMeaningRegex(FUNCTION_PATTERN);
			for (String column : functionColumns) {
				String meaning = getDataColumns().getColumnMeaning(column);
				try {
					Function f = FunctionFactory.getFunction(meaning.substring(FUNCTION_EVAL_PREFIX.length()));
					if (f != null) {
						if (functions.containsKey(column)) {
							functions.get(column).add(f);
						} else {
							ArrayList<Function> functionList = new ArrayList<Function>();
							functionList.add(f);
							functions.put(column, functionList);
						}
					}
				} catch (InstantiationException e) {
					LOG.error(GeoPackageFeature.class, "Error : function meaning : " + meaning + e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					LOG.error(GeoPackageFeature.class, "Error : function meaning : " + meaning + e.getMessage(),e);
				} catch (IllegalAccessException e) {
					LOG.error(GeoPackageFeature.class, "Error : function meaning : " + meaning + e.getMessage(), e);
				}
			}
		}
	}
	
	public SpatialiteGeometryParser.GeometryType getGeometryType() {
		// Returns null when there are no geometry columns; otherwise the first column's stored
		// type name is looked up in GeometryType.
		if (getGeometryColumns() != null && ! getGeometryColumns().isEmpty()) {
			GeometryColumn geomColumn = getGeometryColumns().iterator().next();
			SpatialiteGeometryParser.GeometryType geomType = SpatialiteGeometryParser.GeometryType.valueOf(geomColumn.getGeometryType());
			if (geomType != null) return geomType;
		}
		return null;
	}

	public boolean isWriteable() {
		// A layer with no file is never writable.
		return getGeoPackageFile() == null ? false : GeoPackageManager.getInstance().isWriteable(getGeoPackageFile());
	}
	
	/**
	 * Returns false when the relations table is missing or the query fails. The column layout
	 * picks related_table_name or foreign_table_name, and the stored value is compared with the
	 * upper-cased table name without upper-casing the column.
	 */
	public boolean has3DRepresentation() {
		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
			db = GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackageFile());
			if (!GeoPackageManager.hasTable(db, "gpkgext_relations")) 
				return false;
			boolean hasMappingTableCol = GeoPackageManager.hasTableColumn(db, "gpkgext_relations", "mapping_table_name");
			if (hasMappingTableCol) {
				cursor = db.rawQuery("select * from gpkgext_relations" + 
						" where relation_name = 'VECTOR 3DTILE SOURCE' and related_table_name  = ?", 
						new String[] { getTableName().toUpperCase() });
			} else {
				cursor = db.rawQuery("select * from gpkgext_relations" + 
						" where relation_name = 'VECTOR 3DTILE SOURCE' and foreign_table_name  = ?", 
						new String[] { getTableName().toUpperCase() });
			}
			return cursor.moveToNext();		
		} catch (net.dorroria.ccps.db.SQLException e) {
			LOG.error(GeoPackageFeatureLayer.class, e.getMessage());
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	public String getLayerView() {
		return layerView;
	}

	public void setLayerView(String layerView) {
		this.layerView = layerView;
	}
	
	public List<GeneralizedTable> getGeneralizedTables() {
		return generalizedTables;
	}

	public void setGeneralizedTables(List<GeneralizedTable> generalizedTables) {
		this.generalizedTables = generalizedTables;
	}

	public Set<GeoPackageIndexTable> getIndexes() {
		return indexes;
	}

	public void setIndexes(Set<GeoPackageIndexTable> indexes) {
		this.indexes = indexes;
	}
	
	/**
	 * Builds a new layer on the same GeoPackage and copies the listed settings. The
	 * geometry-column list and the supported-type array are passed as the same objects, not
	 * duplicated. Fields not set here, such as meaning, scale percentage, functions, indexes and
	 * the cached column info, start at their defaults in the copy.
	 */
	public GeoPackageFeatureLayer copy() {
		GeoPackageFeatureLayer layer = new GeoPackageFeatureLayer(getGeoPackage());
		layer.setBounds(getBounds());
		layer.setDescription(getDescription());
		layer.setGeometryColumns(getGeometryColumns());
		layer.setSupportedGeomTypes(getSupportedGeometryTypesArray());
		layer.setHasStyleTable(hasStyleTable());
		layer.setIdentifiable(isIdentifiable(), false);
		layer.setIdentifier(getIdentifier());
		layer.setNativeIdentifier(getNativeIdentifier());
		layer.setOptimized(isOptimized());
		layer.setPkColumn(getPkColumn());
		layer.setRelatedTables(getRelatedTables());
		layer.setRtreeVirtualTableName(getRtreeVirtualTableName());
		layer.setSrsId(getSrsId());
		layer.setStartScale(getStartScale());
		layer.setStylePackageName(getStylePackageName());
		layer.setTableName(getTableName());
		layer.setTitle(getTitle());
		layer.setLayerView(getLayerView());
		return layer;
	}
}
