/*
 * Loads one feature layer's marker types and metadata mappings from the gpkg_metadata_types,
 * gpkg_layer_metadata_types and gpkg_layer_metadata_mappings tables, keyed by the layer's native
 * identifier. The constructor reads both once and then builds the choice lists; an exception from
 * either step is logged and not rethrown. getMarkerTypes adapts each stored type for display by
 * filling in choices and dropping fields the layer's column meanings mark as label, title or
 * description data. getStaticValues turns mapping rows into default values for feature columns or
 * auxiliary fields.
 */
package net.dorroria.ccps.geopackage.metadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerMetadataScreen;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeopackageLayerMetadata {
	
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private GeoPackageFeatureLayer layer;
	
	private String tableName;
	
	/**
	 * Keyed by type_name, so a repeated name in the query result replaces the earlier entry.
	 */
	private Map<String,MarkerType> markerTypes = new HashMap<String,MarkerType>();
	
	/**
	 * Mapping rows in query order; a row may name a feature column, a metadata field, or both.
	 */
	private List<MetadataMapping> metadataMappings = new LinkedList<MetadataMapping>();

	private GeoPackageChoiceLists choiceLists;
	
	/**
	 * One gpkg_layer_metadata_mappings row; a null metadataType makes the row apply to every type
	 * in getStaticValues.
	 */
	private class MetadataMapping {
		
		private String metadataType;
		private String featureColumn;
		private String metadataField;
		private String staticValue;
		
		private String getMetadataType() {
			return metadataType;
		}
		
		private void setMetadataType(String metadataType) {
			this.metadataType = metadataType;
		}
		
		private String getFeatureColumn() {
			return featureColumn;
		}
		
		private void setFeatureColumn(String featureColumn) {
			this.featureColumn = featureColumn;
		}
		
		private String getMetadataField() {
			return metadataField;
		}
		
		private void setMetadataField(String metadataField) {
			this.metadataField = metadataField;
		}
		
		private String getStaticValue() {
			return staticValue;
		}
		
		private void setStaticValue(String staticValue) {
			this.staticValue = staticValue;
		}
		
	}
	
	public GeopackageLayerMetadata(SQLiteDatabase db, GeoPackageFeatureLayer layer) {
		this.layer = layer;
		this.tableName = layer.getTableName();
		try {
			loadMarkerTypes(db, layer.getNativeIdentifier());
			this.choiceLists = new GeoPackageChoiceLists(db);
		} catch (Exception e) {
			LOG.error(GeopackageLayerMetadata.class, e.getMessage(), e);
		}
	}

	
	private void loadMarkerTypes(SQLiteDatabase db, String layerIdentifier) throws SQLException {
		// Without the types table the mappings query is skipped too, so both collections stay
		// empty.
		if (!GeoPackageManager.hasTable(db, "gpkg_metadata_types")) {
			return;
		}
		
		SQLiteCursor cursor = null;
		try {
			cursor = db.rawQuery("select mt.type_name, mt.form_definition from gpkg_metadata_types mt "
					+ "join gpkg_layer_metadata_types lmt on (lmt.metadata_type = mt.type_name) "
					+ "where lmt.layer_identifier = ?", new String[] {
					layerIdentifier });
			
			while (cursor.moveToNext()) {
				String typeName = cursor.getString(0);
				String formDef = cursor.getString(1);
				
				// Holds "type" in every case; "fields" and "id" are added only when the form
				// definition parses.
				JSONObject obj = new JSONObject();
				obj.put("type", typeName);
				if (formDef != null) {
					// A form definition is either an object carrying fields and id, or a bare
					// array that becomes the fields.
					if (formDef.startsWith("{")) {
						try {
							JSONObject formDefObj = new JSONObject(formDef);
							@SuppressWarnings("unused")
							Object o = formDefObj.get("displayOrder");
							obj.put("fields", formDefObj.get("fields"));
							obj.put("id", formDefObj.get("id"));
						} catch (Throwable t) {
							LOG.error(GeopackageLayerMetadata.class, t.getMessage(), t);
						}
					}
					else {
						try {
							JSONArray formDefObj = new JSONArray(formDef);
							obj.put("fields", formDefObj);
						} catch (Throwable t) {
							LOG.error(GeopackageLayerMetadata.class, t.getMessage(), t);
						}
					}
				}
				
				MarkerType mt = new MarkerType();
				mt.populateFromJSON(obj);
				
				markerTypes.put(typeName, mt);
			}
			// Closed here because the variable is reused below; the finally block closes only the
			// last cursor.
			cursor.close();
			
			cursor = db.rawQuery("select metadata_type, feature_column, metadata_field, static_value from gpkg_layer_metadata_mappings "
					+ "where layer_identifier = ?", new String[] {
					layerIdentifier });
			
			while (cursor.moveToNext()) {
				MetadataMapping mapping = new MetadataMapping();
				mapping.setMetadataType(cursor.getString(0));
				mapping.setFeatureColumn(cursor.getString(1));
				mapping.setMetadataField(cursor.getString(2));
				mapping.setStaticValue(cursor.getString(3));
				
				metadataMappings.add(mapping);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	@ScriptCallable
	public Collection<MarkerType> getMarkerTypes() {
		if (markerTypes.isEmpty())
			return new LinkedList<>();
		
		List<MarkerType> markerTypeList = new LinkedList<>();
		for (MarkerType markerType : markerTypes.values()) {
			// A factory type with the same name takes precedence and is cloned before the changes
			// below; without a match the stored type is changed on each call.
			MarkerType _markerType = MarkerTypeFactory.Factory.getMarkerTypeByName(markerType.getTypeName());
			markerType = (_markerType != null) ? _markerType.clone() : markerType;
				
			choiceLists.populateChoices(markerType, tableName);
			removeUnnecessaryFields(markerType);
			
			markerTypeList.add(markerType);
		}
		
		return markerTypeList;
	}
	
	/**
	 * Removes fields in place through the iterator so the list can shrink during the loop; fields
	 * whose column has a null or blank meaning are kept.
	 */
	private void removeUnnecessaryFields(MarkerType markerType) {
		GeoPackageDataColumns dataColumns = layer.getDataColumns();
		List<MarkerMetadataScreen> screens = markerType.getMetadataScreens();
		if (screens != null) {
			for (MarkerMetadataScreen screen : screens) {
				List<MarkerTypeField> fields = screen.getFields();
				if ((fields != null) && (!fields.isEmpty())) {
					for (Iterator<MarkerTypeField> it = fields.iterator(); it.hasNext();) {
						MarkerTypeField field = it.next();
						String meaning = dataColumns.getColumnMeaning(field.getKey());
						
						if (meaning != null && !meaning.trim().equals("")) {
							if (meaning.startsWith("label_")) {
								it.remove();
							}
							else if (layer.hasColumnWithMeaning("label_text") && meaning.equals("autocad_color_index")) {
								it.remove();
							}
							else if (meaning.equals("title") || meaning.equals("description")) {
								it.remove();
							}
						}
					}
				}
			}
		}
	}
	
	public MarkerType getMarkerType(String key) {
		return markerTypes.get(key);
	}
	
	/**
	 * Keys are feature column names; see getStaticValues.
	 */
	public Map<String,String> getStaticColumnValues(String metadataType) {
		return getStaticValues(metadataType, false);
	}
	
	/**
	 * Keys are auxiliary metadata field names; see getStaticValues.
	 */
	public Map<String,String> getStaticAuxiliaryValues(String metadataType) {
		return getStaticValues(metadataType, true);
	}
	
	/**
	 * Skips rows that lack the key the mode needs or that have no static value, and keeps rows
	 * whose type matches or is null. Example: aux false and the row {type null, column "gid",
	 * value "A-%UUID%"} gives "gid" mapped to "A-" plus a new random UUID on each call. A later
	 * row with the same key overwrites the earlier one.
	 */
	private Map<String,String> getStaticValues(String metadataType, boolean aux) {
		Map<String,String> staticValues = new HashMap<String,String>();
		for (MetadataMapping mapping : metadataMappings) {
			if ((aux && mapping.getMetadataField() == null) || (!aux && mapping.getFeatureColumn() == null))
				continue; 
			if (mapping.getStaticValue() == null)
				continue;
			
			if ((mapping.getMetadataType() == null) || (mapping.getMetadataType().equals(metadataType))) {
				String staticVal = mapping.getStaticValue();
				if (staticVal.contains("%UUID%"))
					staticVal = staticVal.replace("%UUID%", UUID.randomUUID().toString());
				
				String key = (aux) ? mapping.getMetadataField() : mapping.getFeatureColumn();
				staticValues.put(key, staticVal);
			}
		}
		return staticValues;
	}
		
}
