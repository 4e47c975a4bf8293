package net.dorroria.ccps.geopackage.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationReference;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONObject;

public class GeopackageMetadataDao {
	
	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * These URIs are matched against md_standard_uri, so changing one hides metadata rows already
	 * written under the old value.
	 */
	private static final String AUX_METADATA_STANDARD = "http://www.dorroria.net/gpkg/auxiliary_metadata";
	private static final String FEATURE_TYPE_STANDARD = "http://www.dorroria.net/gpkg/feature_type";
	private static final String MEANING_STANDARD = "http://www.dorroria.net/gpkg/meaning";
	private static final String ATTACHMENT_TEMPLATE_STANDARD = "http://www.dorroria.net/gpkg/attachment_template";
	private static final String ATTACHMENT_TYPES_STANDARD = "http://www.dorroria.net/gpkg/attachment_types";
	private static final String SUPPORTED_GEOM_TYPES_STANDARD = "http://www.dorroria.net/gpkg/supported_geom_types";
	private static final String OWS_CONTEXT_STANDARD = "https://portal.opengeospatial.org/files/?artifact_id=68826";
	private static final String GEMINI_STANDARD = "https://www.agi.org.uk/agi-groups/standards-committee/uk-gemini/40-gemini/1062-gemini-datasets-and-data-series";
	
	/**
	 * Load the persisted auxiliary data for a table row.
	 * 
	 * @param geoPackageFeatureLayer The layer which contains the feature to load.
	 * @param featureId The feature id of the feature to load.
	 * @param featureStaged True if the GeoPackage changes have been staged.
	 * @return The json metadata if it exists or null if no existing application data was found.
	 */
	public static JSONObject loadAuxiliaryData(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, boolean featureStaged) {
		final String auxData = loadGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, AUX_METADATA_STANDARD, featureStaged);
		// Null or blank text gives null. Stored text that is not a JSON object makes the
		// JSONObject constructor throw to the caller.
		return (auxData != null && !auxData.trim().equals("")) ? new JSONObject(auxData) : null;
	}
	
	/**
	 * Load the feature type associated with the table and feature ID.
	 * 
	 * @param geoPackageFeatureLayer The parent layer which contains the feature.
	 * @param featureId The feature to retrieve the type.
	 * @param featureStaged True if the GeoPackage changes have been staged.
	 * @return The feature type or null if no existing metadata found.
	 */
	public static String loadFeatureType(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, boolean featureStaged) {
		return loadGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, FEATURE_TYPE_STANDARD, featureStaged);
	}
	
	/**
	 * Load the given metadata standard name for a specific feature.
	 * 
	 * @param geoPackageFeatureLayer The layer which contains the feature to load.
	 * @param featureId The feature id of the feature to load.
	 * @param metadataStandard The name of the standard to load.
	 * @return The metadata if it exists or null if no existing application data was found.
	 */
	public static String loadGpkgFeatureMetadata(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, String metadataStandard) {
		// This overload always reads the unstaged tables.
		return loadGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, metadataStandard, false);
	}
	
	/**
	 * Load the given metadata standard name for a specific feature.
	 * 
	 * @param geoPackageFeatureLayer The layer which contains the feature to load.
	 * @param featureId The feature id of the feature to load.
	 * @param metadataStandard The name of the standard to load.
	 * @param featureStaged True if the GeoPackage changes have been staged.
	 * @return The metadata if it exists or null if no existing application data was found.
	 */
	private static String loadGpkgFeatureMetadata(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId,
			String metadataStandard, boolean featureStaged) {
		GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
		SQLiteDatabase gpDatabase = null;
		SQLiteCursor cursor = null;
		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
			// The same featureStaged flag drives the setup and every table name below, so all
			// three tables come from the same mode.
			StagedChangesHelper.setupChangeStaging(gpDatabase, featureStaged);
			
			// The query joins metadata to its reference by md_file_id, and the reference to the
			// feature row by rowid, then selects on the layer's primary key. Only the three values
			// are bound; the table and column names are built into the SQL text.
			String sql = "select m.metadata from " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata", featureStaged) + " m ";
			sql += "join " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata_reference", featureStaged)
					+ " r on (m.id = r.md_file_id) ";
			sql += "join " + StagedChangesHelper.getTableName(gpDatabase, geoPackageFeatureLayer.getTableName(), featureStaged)
					+ " t on (t.rowid = r.row_id_value) ";
			sql += "where r.table_name = ? and t." + geoPackageFeatureLayer.getPkColumn() + " = ? ";
			sql += "and m.md_standard_uri = ?";
			
			cursor = gpDatabase.rawQuery(sql, new String[] {geoPackageFeatureLayer.getTableName(), featureId, metadataStandard});
			// Only the first match is returned. With no ORDER BY, which one that is is left to
			// SQLite when a feature has several rows of the same standard.
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			LOG.error(GeopackageMetadataDao.class, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
			// Each call opens its own connection and closes it here.
			if (gpDatabase != null)
				gpDatabase.close();
		}
		
		return null;
	}
	
	public static String loadGpkgTableMeaning(SQLiteDatabase gpDatabase, String tableName) {
		return loadGpkgTableMetadata(gpDatabase, tableName, MEANING_STANDARD);
	}
	
	public static String loadGpkgAttachmentTemplate(SQLiteDatabase gpDatabase, String tableName) {
		return loadGpkgTableMetadata(gpDatabase, tableName, ATTACHMENT_TEMPLATE_STANDARD);
	}
	
	public static String loadGpkgAttachmentType(SQLiteDatabase gpDatabase, String tableName) {
		return loadGpkgTableMetadata(gpDatabase, tableName, ATTACHMENT_TYPES_STANDARD);
	}
	
	public static String loadGpkgSupportedGeomTypes(SQLiteDatabase gpDatabase, String tableName) {
		return loadGpkgTableMetadata(gpDatabase, tableName, SUPPORTED_GEOM_TYPES_STANDARD);
	}
	
	/**
	 * A null tableName drops the table filter and returns the first metadata of that standard
	 * anywhere. Table names are compared case-insensitively. Without a gpkg_metadata table the
	 * result is null.
	 */
	public static String loadGpkgTableMetadata(SQLiteDatabase gpDatabase, String tableName, String metadataStandard) {
		SQLiteCursor cursor = null;
		try {
			if (!GeoPackageManager.hasTable(gpDatabase, "gpkg_metadata"))
				return null;
			
			String sql = "select m.metadata from gpkg_metadata m ";
			sql += "join gpkg_metadata_reference r on (m.id = r.md_file_id) ";
			sql += "where ";
			
			if (tableName != null)
				sql += "upper(r.table_name) = upper(?) and ";
			
			sql += "m.md_standard_uri = ?";
			
			cursor = gpDatabase.rawQuery(sql, (tableName == null) ? new String[] { metadataStandard } : new String[] { tableName, metadataStandard });
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} catch (SQLException e) {
			LOG.error(GeopackageMetadataDao.class, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Write the application data for a single feature.
	 * @param geoPackageFeatureLayer The layer which contains the feature to write.
	 * @param featureId The feature ID to write the data.
	 * @param auxiliaryData The auxiliary data to persist.
	 */
	public static void writeAuxiliaryData(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, JSONObject auxiliaryData) {
		// Whether the write goes to the staging tables is decided by the current staging setting
		// at call time. A null auxiliaryData throws here, before anything is written.
		writeGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, auxiliaryData.toString(),
				AUX_METADATA_STANDARD, "application/json", StagedChangesHelper.isStagingEnabled());
	}
	
	/**
	 * Write the feature type to the GeoPackage extension metadata.
	 * 
	 * @param geoPackageFeatureLayer The parent layer which contains the feature.
	 * @param featureId The feature ID to write the data.
	 * @param featureType The feature type to persist.
	 */
	public static void writeFeatureType(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, String featureType) {
		writeGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, featureType.toString(),
				FEATURE_TYPE_STANDARD, "text/plain", StagedChangesHelper.isStagingEnabled());
	}
	
	/**
	 * Write the given metadata to the GeoPackage extension metadata.
	 *
	 * @param geoPackageFeatureLayer The layer which contains the feature to write.
	 * @param featureId The feature ID to write the data.
	 * @param metadata The metadata to persist.
	 * @param metadataStandard The metadata standard to write to the GeoPackage.
	 * @param mimeType The mimetype of the metadata to write to the GeoPackage.
	 */
	public static void writeGpkgFeatureMetadata(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, String metadata,
				String metadataStandard, String mimeType) {
		// This overload always writes to the unstaged tables.
		writeGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, metadata, metadataStandard, mimeType, false);
	}
	
	/**
	 * Write the given metadata to the GeoPackage extension metadata.
	 *
	 * @param geoPackageFeatureLayer The layer which contains the feature to write.
	 * @param featureId The feature ID to write the data.
	 * @param metadata The metadata to persist.
	 * @param metadataStandard The metadata standard to write to the GeoPackage.
	 * @param mimeType The mimetype of the metadata to write to the GeoPackage.
	 * @param featureStaged True to write the metadata to the staging tables.
	 */
	private static void writeGpkgFeatureMetadata(GeoPackageFeatureLayer geoPackageFeatureLayer, String featureId, String metadata,
			String metadataStandard, String mimeType, boolean featureStaged) {
		// This existence check uses its own connection, opened and closed before the write
		// connection. Null chooses insert; any other value, even an empty string, chooses update.
		String existingMetadata = loadGpkgFeatureMetadata(geoPackageFeatureLayer, featureId, metadataStandard, featureStaged);
		
		GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
		try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
			StagedChangesHelper.setupChangeStaging(gpDatabase, featureStaged);
			SQLiteCursor cursor = null;
			
			try {
				if (existingMetadata == null) {
					long metadataId;
					
					// create metadata row
					String sql = "insert into " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata", featureStaged)
							+ " (";
					sql += "md_scope, md_standard_uri, mime_type, metadata) ";
					sql += "values (?, ?, ?, ?)";
					gpDatabase.execSQL(sql, new Object[] { "feature", metadataStandard, mimeType, metadata });
					
					// last_insert_rowid() is tracked per connection, so it must run on the same
					// gpDatabase that did the insert.
					cursor = gpDatabase.rawQuery("select last_insert_rowid()", new String[] {});
					cursor.moveToNext();
					metadataId = cursor.getLong(0);
					cursor.close();
					cursor = null;
					
					// create metadata reference row
					sql = "insert into " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata_reference", featureStaged)
							+ " (";
					sql += "reference_scope, table_name, row_id_value, md_file_id) ";
					// INSERT ... SELECT adds one reference for each feature row with this key, and
					// none when the id matches no row.
					sql += "select ?, ?, rowid, ? from " + StagedChangesHelper.getTableName(gpDatabase, geoPackageFeatureLayer.getTableName(), featureStaged) + " where ";
					sql += geoPackageFeatureLayer.getPkColumn() + " = ?";
					
					gpDatabase.execSQL(sql, new Object[] { "row", geoPackageFeatureLayer.getTableName(),
							metadataId, featureId });
				} else {
					// update existing metadata of the same standard
					
					String sql = "update " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata", featureStaged)
							+ " set metadata = ? where md_standard_uri = ? and id in (select md_file_id from "
							+ StagedChangesHelper.getTableName(gpDatabase, "gpkg_metadata_reference", featureStaged)
							+ " where table_name = ? and row_id_value = (";
					sql += "select rowid from " + StagedChangesHelper.getTableName(gpDatabase, geoPackageFeatureLayer.getTableName(), featureStaged)
							+ " where " + geoPackageFeatureLayer.getPkColumn() + " = ?))";
					
					gpDatabase.execSQL(sql, new Object[] { metadata, metadataStandard,
							geoPackageFeatureLayer.getTableName(), featureId });
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			LOG.error(GeopackageMetadataDao.class, e.getMessage(), e);
		} 
	}

	
	public static GeoPackageMetadataInfo getMetadataInfo(SQLiteDatabase db) {
		SQLiteCursor cursor = null;
		
		try {
			if (!GeoPackageManager.hasTable(db, "gpkg_metadata"))
				return null;
			
			// Semantic annotation references are looked up by metadata id and attached to each
			// entry that has them.
			Map<Long,List<SemanticAnnotationReference>> saReferenceMap = SemanticAnnotationDao.getLongValueMapForTable(db, "gpkg_metadata");
			
			cursor = db.rawQuery("select id, md_scope, md_standard_uri, mime_type from gpkg_metadata", null);
			
			Map<Long,GeoPackageMetadata> metadataMap = new HashMap<>();
			while (cursor.moveToNext()) {
				// The column order in this select must match the indices read in
				// getMetadata(SQLiteCursor).
				Long metadataId = cursor.getLong(0);
				GeoPackageMetadata metadata = getMetadata(cursor);
				
				if (saReferenceMap.containsKey(metadataId))
					metadata.setMetadataReferences(saReferenceMap.get(metadataId));
				
				metadataMap.put(metadataId, metadata);
			}
			// Closed before the variable is reused; the finally block closes only the second
			// cursor.
			cursor.close();
			
			List<GeoPackageMetadataReference> references = new ArrayList<>();
			// The column order must match the indices read in getMetadataReference.
			cursor = db.rawQuery("select reference_scope, table_name, column_name, row_id_value, timestamp, md_file_id, md_parent_id from gpkg_metadata_reference", null);
			while (cursor.moveToNext()) {
				references.add(getMetadataReference(cursor));
			}
			
			return new GeoPackageMetadataInfo(metadataMap, references);
		} catch (SQLException e) {
			LOG.error(GeopackageMetadataDao.class, "Unable to retreieve geopackage metadata information.", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static String getMetadata(Long id, SQLiteDatabase gpDatabase) {
		SQLiteCursor cursor = null;
		
		try {
			cursor = gpDatabase.rawQuery("select metadata from gpkg_metadata where id = ?", new String[] { id.toString() });
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
			return null;
		} catch (SQLException e) {
			LOG.error(GeopackageMetadataDao.class, "Unable to retreieve geopackage metadata for the id : " + id, e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * The connection is closed by try-with-resources. A SQLException while opening it returns
	 * null, the same as an unknown id.
	 */
	public static String getMetadata(Long id, GeoPackage geoPackage) {
		try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
			return getMetadata(id, gpDatabase);
		} catch (SQLException e) {
			return null;
		}	
	}
	
	private static GeoPackageMetadataReference getMetadataReference(SQLiteCursor cursor) {
		GeoPackageMetadataReference reference = new GeoPackageMetadataReference();
		reference.setReferenceScope(cursor.getString(0));
		reference.setTableName(cursor.getString(1));
		reference.setColumnName(cursor.getString(2));
		reference.setRowId(cursor.getLong(3));
		reference.setTimestamp(cursor.getString(4));
		reference.setFileId(cursor.getLong(5));
		reference.setParentId(cursor.getLong(6));
		
		return reference;
	}
	
	private static GeoPackageMetadata getMetadata(SQLiteCursor cursor) {
		GeoPackageMetadata metadata = new GeoPackageMetadata();
		metadata.setId(cursor.getLong(0));
		metadata.setScope(cursor.getString(1));
		metadata.setUri(cursor.getString(2));
		metadata.setMimeType(cursor.getString(3));

		return metadata;
	}
	
}
