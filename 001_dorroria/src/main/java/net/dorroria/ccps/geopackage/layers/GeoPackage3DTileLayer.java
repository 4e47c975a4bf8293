/*
 * Describes one 3D Tiles table stored in a GeoPackage and backs a GeoPackage3DTileOverlay. Its
 * descriptive properties are plain fields set by callers, and getOverlay builds the overlay lazily
 * from them. Related tables are searched by relation name to find the mapping and source tables.
 * getIndoorGML reads an IndoorGML document from the companion resources table named by
 * getResourcesTableName.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPackage3DTileLayer extends Layer implements GeoPackageLayer {

	private ManageableOverlay overlay;
	private String tableName;
	private Envelope bounds;

	private final GeoPackage geoPackage;

	/**
	 * Starts as the GeoPackage's file and can be replaced by setGeoPackageFile; the overlay's
	 * unique identifier uses this field, while getIndoorGML opens the GeoPackage object's file
	 * instead.
	 */
	private File geoPackageFile;

	private boolean optimized = false;
	/**
	 * Only a flag set by callers; getIndoorGML runs its query whether or not it is true.
	 */
	private boolean hasIndoorGML = false;

	private String identifier;
	private String nativeIdentifier;
	private String title;
	private String description;

	/**
	 * Lists of related tables grouped under string keys; the lookups below scan every list of
	 * every key.
	 */
	private Map<String, List<GeoPackageRelatedTable>> relatedTables;

	protected static final Logger LOG = LoggerFactory.getLogger();

	private Map<String, GeoPackageMetadata> metadata;

	public GeoPackage3DTileLayer(GeoPackage gpkg) {
		this.geoPackage = gpkg;
		geoPackageFile = gpkg.getGeoPackageFile();
	}

	@Override
	@ScriptCallable
	public GeoPackage getGeoPackage() {
		return geoPackage;
	}


	@Override
	public void setGeoPackageFile(File gpkgFile) {
		this.geoPackageFile = gpkgFile;
	}

	@Override
	public File getGeoPackageFile() {
		return geoPackageFile;
	}

	@Override
	@ScriptCallable
	public ManageableOverlay getOverlay() {
		// Created once and then reused; the overlay copies identifier, title and description when
		// it is constructed, so setting these afterwards does not change an overlay that already
		// exists.
		if (overlay == null) {
			overlay = new GeoPackage3DTileOverlay(this);
		}
		return overlay;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	/**
	 * Gets the name of the table that contains the resources for the 3D Tiles.
	 *
	 * @return tileset resources table name.
	 */
	public String getResourcesTableName() {
		// For table name "trees" this gives "trees_tileset_resources"; a null table name yields
		// "null_tileset_resources".
		return tableName + "_tileset_resources";
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public Double getStartScale() {
		// The largest possible start scale; setStartScale ignores its argument, so this value
		// never changes.
		return Double.MAX_VALUE;
	}

	@Override
	public void setStartScale(Double startScale) {
		// Not used for 3D Tile layers
	}

	@Override
	public void setStylePackageName(String packageName) {
		// Not used for 3D Tile layers
	}


	@Override
	public boolean isOptimized() {
		return optimized;
	}

	@Override
	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	@Override
	public Envelope getBounds() {
		return bounds;
	}

	@Override
	public void setBounds(Envelope bounds) {
		this.bounds = bounds;
	}

	@Override
	public SRS getSRS() {
		// Taken from the bounds, so it is null until setBounds has been given a non-null envelope.
		return bounds != null ? bounds.getSrs() : null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Gets the identifier of the GeoPackage 3D Tile Layer.
	 *
	 * @return name
	 */
	@Override
	public String getName() {
		return identifier;
	}

	/**
	 * Gets the identifier of the GeoPackage 3D Tile Layer.
	 *
	 * @return identifier
	 */
	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void setNativeIdentifier(String identifier) {
		nativeIdentifier = identifier;
	}

	@Override
	public String getNativeIdentifier() {
		return nativeIdentifier;
	}

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
	}

	public void setRelatedTables(Map<String, List<GeoPackageRelatedTable>> relatedTables) {
		this.relatedTables = relatedTables;
	}

	public Map<String, List<GeoPackageRelatedTable>> getRelatedTables() {
		return relatedTables;
	}

	/**
	 * Gets the mapping table for this GeoPackage 3D Tile Layer.
	 *
	 * @return related table
	 */
	public GeoPackageRelatedTable getMappingTable() {
		// Returns the first related table whose relation name matches case-insensitively, in the
		// map's iteration order; entries with a null name are skipped, and null is returned when
		// nothing matches or no related tables are set.
		if (getRelatedTables() != null) {
			for (Map.Entry<String, List<GeoPackageRelatedTable>> relatedTableEntry : getRelatedTables().entrySet()) {
				for (GeoPackageRelatedTable relatedTable : relatedTableEntry.getValue()) {
					if (relatedTable.getRelationName() != null &&
							relatedTable.getRelationName().equalsIgnoreCase("VECTOR 3DTILE MAPPING")) {
						return relatedTable;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the source mapping table for this GeoPackage 3D Tile Layer.
	 *
	 * @return related table
	 */
	public GeoPackageRelatedTable getSourceMappingTable() {
		// Same search as getMappingTable but for the source relation, the same name
		// GeoPackage3DTileOverlay.getFeatureOverlay follows.
		if (getRelatedTables() != null) {
			for (Map.Entry<String, List<GeoPackageRelatedTable>> relatedTableEntry : getRelatedTables().entrySet()) {
				for (GeoPackageRelatedTable relatedTable : relatedTableEntry.getValue()) {
					if (relatedTable.getRelationName() != null &&
							relatedTable.getRelationName().equalsIgnoreCase("VECTOR 3DTILE SOURCE")) {
						return relatedTable;
					}
				}
			}
		}

		return null;
	}

	public boolean hasIndoorGML() {
		return hasIndoorGML;
	}

	public void setHasIndoorGML(boolean hasIndoorGML) {
		this.hasIndoorGML = hasIndoorGML;
	}

	/**
	 * Extract the indoor gml from the tileset resources table
	 *
	 * @return the indoor gml
	 */
	public String getIndoorGML() {
		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
			db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile(), true);
			// Only the first row whose descriptor is IndoorGML is used; if there is none, null is
			// returned.
			cursor = db.rawQuery("select data from " + getResourcesTableName() + " where descriptor = 'IndoorGML'", null);
			if (cursor.moveToNext()) {
				// The blob is decoded with the platform default charset; the finally block still
				// closes cursor and database after this return.
				return new String(cursor.getBlob(0));
			}
		} catch (SQLException e) {
			// A query failure is logged and reported as null, the same result as a missing row.
			LOG.error(GeoPackage3DTileLayer.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	@Override
	public Map<String, GeoPackageMetadata> getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(Map<String, GeoPackageMetadata> metadata) {
		this.metadata = metadata;
	}
}
