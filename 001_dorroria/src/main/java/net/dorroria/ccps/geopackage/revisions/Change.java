/*
 * Describes one recorded change to a feature row (table, feature UUID, type, date and revision)
 * and renders it as text. For a conflict, getConflictDisplayStrings loads the same feature from
 * the main database and from the attached changes schema and compares their non-BLOB columns. It
 * then builds two texts, keyed "change1" for this change and "change2" for the other.
 * loadAllFeatureData finds the row through gpkg_feature_uuids before reading the row itself.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.DateUtils;

public class Change {

	private String tableName;
	private String featureUUID;
	private RevisionsDAO.ChangeType changeType;
	private Date changeDate;
	private String revisionUUID;
	/**
	 * All instances share this formatter, and SimpleDateFormat is not thread-safe, which is why
	 * toDisplayString synchronizes on it. The static block sets it to UTC so the literal 'Z'
	 * suffix is correct.
	 */
	private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	static {
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public Change(String tableName, String featureUUID, RevisionsDAO.ChangeType changeType, Date changeDate, String revisionUUID) {
		this.tableName = tableName;
		this.featureUUID = featureUUID;
		this.changeType = changeType;
		this.changeDate = changeDate;
		this.revisionUUID = revisionUUID;
	}
	
	@ScriptCallable
	public String getTableName() {
		return tableName;
	}
	
	@ScriptCallable
	public String getFeatureUUID() {
		return featureUUID;
	}
	
	public RevisionsDAO.ChangeType getChangeType() {
		return changeType;
	}
	
	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}
	
	public Date getChangeDate() {
		return changeDate;
	}
	
	public String getRevisionUUID() {
		return revisionUUID;
	}
	
	@ScriptCallable
	public String toDisplayString() {
		synchronized (ISO_DATE_FORMAT) {
			return changeType.name() + System.lineSeparator() + "modified: " + ISO_DATE_FORMAT.format(changeDate);
		}
	}
	
	@ScriptCallable
	public Map<String, String> getConflictDisplayStrings(Change otherChange, SQLiteDatabase db) {
		Map<String, String> map = new HashMap<>();
		// If either side is a DELETE, no row data is compared and both texts fall back to "TYPE on
		// date".
		if(changeType != RevisionsDAO.ChangeType.DELETE && otherChange.changeType != RevisionsDAO.ChangeType.DELETE) {
			Map<String, String> myData = loadAllFeatureData(db, false);
			Map<String, String> otherData = loadAllFeatureData(db, true);
			Set<String> changedKeys = new LinkedHashSet<>();
			
			if(myData != null && otherData != null) {
				// Only columns present in the local row are compared, so a column that exists only
				// in the changes copy is never reported. If either lookup returned null,
				// changedKeys stays empty.
				for(String key : myData.keySet()) {
					String val1 = myData.get(key);
					String val2 = otherData.get(key);

					boolean equal;
					if (val1 == null) {
						equal = val2 == null;
					} else if (val2 == null) {
						equal = val1 == null;
					} else {
						equal = val1.equals(val2);
					}
					
					if(!equal) {
						changedKeys.add(key);
					}
				}
			}
			
			StringBuilder sb = new StringBuilder();
			// When no column differs, for example two updates that ended with the same values, the
			// text is "UPDATE on <date>" instead of a column list.
			if(changedKeys.isEmpty()) {
				sb.append(changeType.name());
				sb.append(" on ");
				sb.append(DateUtils.toString(changeDate));
			} else {
				for(String key : changedKeys) {
					sb.append(key);
					sb.append(": ");
					
					String data = myData.get(key);
					if(data != null) {
						sb.append(data);
					}
					
					sb.append("\n");
				}
				
				sb.append("Modified: ");
				sb.append(DateUtils.toString(changeDate));
			}
			
			map.put("change1", sb.toString());
			sb.setLength(0);
			
			if(changedKeys.isEmpty()) {
				sb.append(otherChange.changeType.name());
				sb.append(" on ");
				sb.append(DateUtils.toString(otherChange.changeDate));
			} else {
				for(String key : changedKeys) {
					sb.append(key);
					sb.append(": ");
					
					String data = otherData.get(key);
					if(data != null) {
						sb.append(data);
					}
					
					sb.append("\n");
				}
				
				sb.append("Modified: ");
				sb.append(DateUtils.toString(otherChange.changeDate));
			}
			
			map.put("change2", sb.toString());
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(changeType.name());
			sb.append(" on ");
			sb.append(DateUtils.toString(changeDate));
			map.put("change1", sb.toString());
			
			sb.setLength(0);
			
			sb.append(otherChange.changeType.name());
			sb.append(" on ");
			sb.append(DateUtils.toString(otherChange.changeDate));
			map.put("change2", sb.toString());
		}
		
		return map;
	}
	
	private Map<String, String> loadAllFeatureData(SQLiteDatabase db, boolean isFromChanges) {
		Map<String, String> data = new LinkedHashMap<>();
		SQLiteCursor cursor = null;
		try {
			// With isFromChanges the tables are read from the schema named changes; otherwise they
			// are read unqualified from the main database.
			cursor = db.rawQuery("select column_name, feature_id from " + (isFromChanges ? "changes." : "") +
					"gpkg_feature_uuids where table_name = ? and feature_uuid = ?",
					new String[]{tableName, featureUUID});
			String columnName = null;
			String featureId = null;
			// When the feature has no mapping row, the method returns null rather than an empty
			// map, and the finally block still closes the cursor.
			if (cursor.moveToNext()) {
				columnName = cursor.getString(0);
				featureId = cursor.getString(1);
				// The cursor is closed before reassignment because finally only closes the last
				// cursor held.
				cursor.close();


				cursor = db.rawQuery("select * from " + (isFromChanges ? "changes." : "") + quoteIdentifier(tableName) + " where " +
						quoteIdentifier(columnName) + " = ?", new String[]{featureId});

				if (cursor.moveToNext()) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						SQLiteCursor.Type type = cursor.getColumnType(i);

						// BLOB columns are skipped, so binary values never count as a changed
						// field.
						if (type != SQLiteCursor.Type.BLOB) {
							String colName = cursor.getColumnName(i);
							data.put(colName, cursor.getString(i));
						}
					}
				}
			} else {
				return null;
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(Change.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so my"t becomes "my""t"; a
	 * null name becomes "null".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + String.valueOf(identifier).replace("\"", "\"\"") + "\"";
	}
}
