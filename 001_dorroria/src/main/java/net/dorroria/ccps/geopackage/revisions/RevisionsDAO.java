package net.dorroria.ccps.geopackage.revisions;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GPExtendedContentsDAO;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.geopackage.sync.RevisionAudit;
import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.DBHelper;
import net.dorroria.ccps.util.EnvironmentFactory;

@SuppressWarnings("WeakerAccess")
public class RevisionsDAO implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();
	private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	public static final String EXISTING_SCHEMA = "existing";
	public static final String MAIN_SCHEMA = "main";

	static {
		// Needed for the literal Z in the pattern to be true. sync_date strings are written and
		// parsed back in UTC.
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static final DatabaseScript CREATE_CHANGE_TABLES_SCRIPT = new DatabaseScript("scripts/create_change_tables.sql");

	public enum ChangeType {
		INSERT,
		UPDATE,
		DELETE
	}

	/**
	 * Ensures that the necessary change tables are added to the passed database.  Does nothing if the change
	 * tables are already there.  Also inserts a single revision row to get started.
	 * @param gpDatabase the database which needs the change tables inserted and initialized.
	 * @throws SQLException if anything goes wrong.
	 */
	public static void init(SQLiteDatabase gpDatabase) throws SQLException {
		init(gpDatabase, BasicCredentials.USERNAME);
	}

	/**
	 * Ensures that the necessary change tables are added to the passed database.  Does nothing if the change
	 * tables are already there.  Also inserts a single revision row to get started.
	 * @param gpDatabase the database which needs the change tables inserted and initialized.
	 * @param username the username to use for the revision audit
	 * @throws SQLException if anything goes wrong.
	 */
	public static void init(SQLiteDatabase gpDatabase, String username) throws SQLException {
		// The presence of gpkg_revisions marks the change tables as set up, so a second call
		// creates nothing and adds no revision.
		if (!GeoPackageManager.hasTable(gpDatabase, "gpkg_revisions")) {
			//before our tables are present

			CREATE_CHANGE_TABLES_SCRIPT.executeScript(gpDatabase);

			// The base revision gets no parent, which makes it a root of the revision tree.
			UUID revisionUuid = UUID.randomUUID();
			gpDatabase.execSQL(INSERT_BASE_REVISION_SQL, new String[] { revisionUuid.toString() });

			insertRevisionAudits(gpDatabase, revisionUuid, username);
		}
	}

	/**
	 * Adds the Revision Auditing information into the gpkg_revisions_audits table
	 *
	 * @param gpDatabase the database to use
	 * @param revisionUuid the revision UUID of the revision
	 */
	public static void insertRevisionAudits(SQLiteDatabase gpDatabase, UUID revisionUuid) {
		insertRevisionAudits(gpDatabase, revisionUuid, BasicCredentials.USERNAME);
	}

	/**
	 * Adds the Revision Auditing information into the gpkg_revisions_audits table
	 *
	 * @param gpDatabase the database to use
	 * @param revisionUuid the revision UUID of the revision
	 * @param username the username to use for the revision audit
	 */
	public static void insertRevisionAudits(SQLiteDatabase gpDatabase, UUID revisionUuid, String username) {
		// Audits are optional. A missing uuid, device id or username skips the insert without an
		// error, and SQL failures are logged rather than thrown.
		if (revisionUuid == null){
			return;
		}

		try {
			DeviceInfo device = EnvironmentFactory.getDeviceInfo();
			if (device == null || device.getDeviceID() == null || username == null) {
				return;
			}

			String revAuditsTable = StagedChangesHelper.getTableName(gpDatabase, "gpkg_revisions_audits", false);
			if(GeoPackageManager.hasTable(gpDatabase, revAuditsTable)){
				String sql = "insert into " + revAuditsTable
						+ "(revision_uuid, device_id, device, manufacturer, model, product, username, sync_date) values (?,?,?,?,?,?,?,?)";
				gpDatabase.execSQL(sql, new String[] { revisionUuid.toString(), device.getDeviceID(), device.getDevice(),
						device.getManufacturer(), device.getModel(), device.getProduct(), username, ISO_DATE_FORMAT.format(new Date())});
			}
		} catch (SQLException e1) {
			LOG.error(RevisionsDAO.class, e1.getMessage(), e1);
		}
	}

	private static final String INSERT_BASE_REVISION_SQL =
		"INSERT INTO gpkg_revisions(revision_uuid) VALUES (?)";

	/**
	 * Returns a hash of column names to their pre-change values for the feature with the given id, in the
	 * given table in the given gpkg database.
	 */
	public static HashMap<String, String> getFeatureChanges(SQLiteDatabase gpDatabase, String tableName, String featureId) throws SQLException {
		// An empty map, not null, is returned when there is no change log.
		HashMap<String, String> featureChanges = new HashMap<>();
		if(!GeoPackageManager.hasTable(gpDatabase, "gpkg_change_log")){
			return featureChanges;
		}
		SQLiteCursor cursor = null;
		try {
			// tableName is bound twice: once for the change log and once for resolving the
			// feature's uuid.
			cursor = gpDatabase.rawQuery(SELECT_FEATURE_ATTRIBUTE_CHANGES, new String[] { tableName, featureId, tableName });
			while (cursor.moveToNext()) {
				String attributeId = cursor.getString(0);
				String historicValue = cursor.getString(1);
				featureChanges.put(attributeId, historicValue);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return featureChanges;
	}

	private static final String SELECT_FEATURE_ATTRIBUTE_CHANGES =
		"SELECT attribute_id, historic_value " +
		"FROM gpkg_change_log cl " +
		"LEFT JOIN gpkg_change_historic_values chv ON cl.change_id = chv.change_id " +
		"WHERE cl.table_name = ? " +
		"AND cl.feature_uuid = " +
        "(SELECT feature_uuid FROM gpkg_feature_uuids WHERE feature_id = ? AND table_name = ?) " +
		"GROUP BY attribute_id " +
		"HAVING min(change_date)";


	/**
	 * Returns null when the id has no uuid mapping or the query fails; the error is logged.
	 */
	public static String getFeatureUuid(SQLiteDatabase gpDatabase, String id,
			 String table) throws SQLException{
		SQLiteCursor cursor = null;
		try{
			cursor = gpDatabase.rawQuery(SELECT_FEATURE_UUID, new String[]{table, id});
			if(!cursor.moveToNext()){
				return null;
			}
			return cursor.getString(0);
		}catch(Exception e){
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}

	private static final String SELECT_FEATURE_UUID =
			"select feature_uuid from gpkg_feature_uuids where table_name = ? and feature_id = ?";

	/**
	 * Audits are sorted by sync_date ascending, so the last one is the latest. An empty
	 * RevisionAudit is returned instead of null.
	 */
	public static RevisionAudit getFeatureRevisionAudits(SQLiteDatabase gpDatabase, String featureUuid) throws SQLException {
		List<RevisionAudit> audits = getAllFeatureRevisionAudits(gpDatabase, featureUuid);
		return audits.isEmpty() ? new RevisionAudit() : audits.get(audits.size() - 1);
	}

	public static List<RevisionAudit> getAllFeatureRevisionAudits(SQLiteDatabase gpDatabase, String featureUuid) throws SQLException {
		List<RevisionAudit> audits = new ArrayList<>();
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery(SELECT_FEATURE_REVISION_AUDITS, new String[] { featureUuid });
			while (cursor.moveToNext()) {
				audits.add(getRevisionAudit(cursor));
			}
		} catch (Exception e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return audits;
	}

	/**
	 * sync_date is fixed-width UTC text, so sorting it as text is chronological.
	 */
	private static final String SELECT_FEATURE_REVISION_AUDITS =
		"select revision_uuid, device_id, device, manufacturer, model, product, username, sync_date" +
		" from gpkg_revisions_audits where revision_uuid in " +
		"(select revision_uuid from gpkg_change_log where feature_uuid = ?)"
		+ " order by sync_date asc";

	/**
	 * Returns what {@code last_insert_rowid()} returns in the given gpDatabase.
	 */
	public static long getLastInsertedRowId(SQLiteDatabase gpDatabase) throws SQLException {
		// last_insert_rowid is per connection, so this must run on the connection that did the
		// insert. It returns 0 when no insert has happened.
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery("SELECT last_insert_rowid()", new String[0]);
			if (!cursor.moveToNext()) {
				return 0;
			}
			return cursor.getLong(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns true if there are any changes in the gpDatabase.
	 */
	public static boolean hasChanges(SQLiteDatabase gpDatabase) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery("SELECT count(*) FROM gpkg_change_log", new String[0]);
			if (!cursor.moveToNext()) {
				return false;
			}
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Answers whether newGpkg holds revisions beyond the deepest revision both files share.
	 */
	public static boolean isNewer(File originalGpkg, File newGpkg) throws SQLException {
		try (SQLiteDatabase origDb = GeoPackageManager.getInstance().getSQLiteDatabase(originalGpkg);
			 SQLiteDatabase newDb = GeoPackageManager.getInstance().getSQLiteDatabase(newGpkg)) {
			Set<Revision> origRevisions = getRevisions(origDb);
			RevisionTree origRevisionTree = RevisionTree.createRevisionTree(origRevisions);
			Set<Revision> newRevisions = getRevisions(newDb);
			RevisionTree newRevisionTree = RevisionTree.createRevisionTree(newRevisions);

			//If there are no revisions in new, then it's not newer.
			if (newRevisions.isEmpty()) {
				return false;
			}

			//If there are no revisions in orig but new has some, then new is newer.
			if (origRevisions.isEmpty()) {
				// Always true here, because newRevisions was already checked for emptiness.
				return !newRevisions.isEmpty();
			}

			RevisionNode commonNode = origRevisionTree.findDeepestCommonRevisionNode(newRevisionTree);
			//If they have no revisions in common, then it's not newer.
			if(commonNode == null){
				return false;
			}

			Set<UUID> children = newRevisionTree.getChildRevisions(commonNode.getUuid());

			//If they have some revisions in common, then if new has new children from the latest
			//common revision, it's newer.
			return !children.isEmpty();
		}
	}

	public static String generateChangeFile(String existingDatabasePath) throws IOException {
		return generateChangeFile(existingDatabasePath, null);
	}
	public static String generateChangeFile(String existingDatabasePath, UUID[] revisions) throws IOException {
		return generateChangeFile(existingDatabasePath, revisions, null, null);
	}
	/**
	 * Creates a change file holding the logged changes of the database pointed to by {@code existingDatabasePath}.
	 * @param existingDatabasePath Path to the latest geopackage file
	 * @return {@code URI} of the change file, or {@code null} if there were no changes and no revisions were given
	 */
	public static String generateChangeFile(String existingDatabasePath, UUID[] revisions,
											CustomChangeFileOps customOps,
											//map tablename to set of columns to ignore for the given table
											Map<String, Set<String>> ignoredDataColumns) throws IOException {
		File storageDir = new File(FileManager.getFileDirectory(), "GeopackageChangeFiles");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}

		File file = new File(storageDir, UUID.randomUUID() + ".gpkg");
		
		HashMap<String, LinkedList<TableColumn>> tableColumnsCache = new HashMap<>();
		
		boolean hadChanges = false;
		SQLiteDatabase changeFileDB = null;
		SQLiteCursor cursor = null;
		SQLiteCursor innerCursor = null;
		try {
			changeFileDB = SQLiteDatabaseFactory.openOrCreateDatabase(file.getAbsolutePath(), false);
			GeoPackageManager.enableSpatialite(changeFileDB);
			// Doubling single quotes keeps a path containing ' valid as an SQL literal.
			changeFileDB.execSQL("ATTACH DATABASE '" + existingDatabasePath.replace("'", "''") + "' as " + EXISTING_SCHEMA);
			
			// initialize the database
			cursor = changeFileDB.rawQuery("SELECT gpkgCreateBaseTables()", new String[0]);
			// gpkgCreateBaseTables is a Spatialite function, so it works only after
			// enableSpatialite above. Its single result row is read and discarded.
			cursor.moveToNext();
			cursor.close();
			cursor = null;

			fixBrokenTriggers(changeFileDB, EXISTING_SCHEMA);

			// The default reference systems are replaced by the source's rows, so srs_id values
			// copied later keep their meaning.
			changeFileDB.execSQL("delete from gpkg_spatial_ref_sys");
			changeFileDB.execSQL("insert into gpkg_spatial_ref_sys select * from " + EXISTING_SCHEMA + ".gpkg_spatial_ref_sys");

			if(customOps != null){
				customOps.preGenerate(changeFileDB, tableColumnsCache);
			}

			// An empty clause copies every revision. The same clause filters gpkg_change_log,
			// gpkg_revisions, gpkg_revisions_audits and the change query below.
			String clWhereClause = "";
			if(revisions != null && revisions.length > 0){
				clWhereClause = "WHERE " + DBHelper.generateInClause(revisions, "revision_uuid");
			}
			//Copy gpkg_change_log table that we need to the db:
			cursor = changeFileDB.rawQuery("SELECT sql FROM " + EXISTING_SCHEMA
					+ ".sqlite_master WHERE type='table' AND tbl_name = 'gpkg_change_log'", null);
			// The table is created from the source's own CREATE statement, so its columns match
			// what the copy reads. If the source has no such table, nothing is created or copied.
			if (cursor.moveToNext()) {
				String sql = cursor.getString(0);
				changeFileDB.execSQL(sql);
				changeFileDB.execSQL(RevisionsDAO.createCopyDataStatement(ChangeType.INSERT, "gpkg_change_log",
						EXISTING_SCHEMA + ".gpkg_change_log", clWhereClause, changeFileDB, tableColumnsCache, true, null));
			}
			cursor.close();
			cursor = null;
			//Copy gpkg_revisions table that we need to the db:
			cursor = changeFileDB.rawQuery("SELECT sql FROM " + EXISTING_SCHEMA
					+ ".sqlite_master WHERE type='table' AND tbl_name = 'gpkg_revisions'", null);
			if (cursor.moveToNext()) {
				String sql = cursor.getString(0);
				changeFileDB.execSQL(sql);
				changeFileDB.execSQL(RevisionsDAO.createCopyDataStatement(ChangeType.INSERT, "gpkg_revisions",
						EXISTING_SCHEMA + ".gpkg_revisions", clWhereClause, changeFileDB, tableColumnsCache, true, null));
			}
			cursor.close();
			cursor = null;
			//Copy gpkg_revisions_audits table that we need to the db:
			cursor = changeFileDB.rawQuery("SELECT sql FROM " + EXISTING_SCHEMA
					+ ".sqlite_master WHERE type='table' AND tbl_name = 'gpkg_revisions_audits'", null);
			if (cursor.moveToNext()) {
				String sql = cursor.getString(0);
				changeFileDB.execSQL(sql);
				changeFileDB.execSQL(RevisionsDAO.createCopyDataStatement(ChangeType.INSERT, "gpkg_revisions_audits",
						EXISTING_SCHEMA + ".gpkg_revisions_audits", clWhereClause, changeFileDB, tableColumnsCache, true, null));
			}
			cursor.close();
			cursor = null;
			//Copy gpkg_feature_uuids table that we need to the db:
			cursor = changeFileDB.rawQuery("SELECT sql FROM " + EXISTING_SCHEMA
					+ ".sqlite_master WHERE type='table' AND tbl_name = 'gpkg_feature_uuids'", null);
			// Only the structure is copied here; rows are added per changed feature below.
			if (cursor.moveToNext()) {
				String sql = cursor.getString(0);
				changeFileDB.execSQL(sql);
			}
			cursor.close();
			cursor = null;

			//Now create tables and copy data for each table with changed features.
			HashSet<String> createdTables = new HashSet<>();
			// Returns one row per changed feature, ordered by its first change date and then by
			// change id. The LEFT JOIN keeps changes whose uuid has no gpkg_feature_uuids row;
			// those rows have a null feature id and column name.
			cursor = changeFileDB.rawQuery("SELECT gcl.table_name, gcl.feature_uuid, gfu.feature_id, gfu.column_name FROM "
					+ EXISTING_SCHEMA + ".gpkg_change_log gcl "
					+ "LEFT JOIN " + EXISTING_SCHEMA + ".gpkg_feature_uuids gfu "
					+ "ON gcl.feature_uuid = gfu.feature_uuid "
					+ clWhereClause +
					" GROUP BY gcl.table_name, gcl.feature_uuid "
					+ "ORDER BY min(gcl.change_date) asc, min(gcl.change_id) asc", null);
			while (cursor.moveToNext()) {
				hadChanges = true;
				String tableName = cursor.getString(0);
				String feature_uuid = cursor.getString(1);
				String featureId = cursor.getString(2);
				String columnName = cursor.getString(3);

				// Only mapped features get a row in the change file's gpkg_feature_uuids. INSERT
				// OR IGNORE skips a mapping that is already there.
				if (featureId != null) {
					changeFileDB.execSQL("INSERT OR IGNORE INTO gpkg_feature_uuids "
							+ "(feature_id, table_name, column_name, feature_uuid) VALUES (?,?,?,?)",
							new Object[]{featureId, tableName, columnName, feature_uuid});
				}

				if (!createdTables.contains(tableName)) {
					createTable(tableName, EXISTING_SCHEMA, MAIN_SCHEMA, false, changeFileDB, tableColumnsCache, false, false);
					createdTables.add(tableName);
				}

				// The key column is the declared primary key if there is one, else a column named
				// id, else one named uuid. The loop stops at the primary key, which wins over any
				// id or uuid column seen before it.
				TableColumn primaryColumn = null;
				TableColumn idColumn = null;
				TableColumn uuidColumn = null;
				for (TableColumn tableColumn : getTableColumns(tableName, changeFileDB, tableColumnsCache)) {
					if (tableColumn.isPrimaryKey()) {
						primaryColumn = tableColumn;
						break;
					}
					if ("id".equalsIgnoreCase(tableColumn.getColumnName())) {
						idColumn = tableColumn;
					}else if("uuid".equalsIgnoreCase(tableColumn.getColumnName())) {
						uuidColumn = tableColumn;
					}
				}

				if (primaryColumn == null) {
					primaryColumn = idColumn != null ? idColumn : uuidColumn;
				}

				if(primaryColumn == null) {
					LOG.warn(RevisionsDAO.class, "Couldn't find the primary column for table " + tableName);
				} else {
					String whereClause = null;
					// For a uuid-tracked key, the row is found by its local feature id. Otherwise
					// the key column is taken to hold the feature uuid itself.
					if (primaryColumn.hasFeatureUUID()) {
						whereClause = "WHERE " + primaryColumn.getColumnName() + " = '" + escapeLiteral(featureId) + "'";
					} else {
						whereClause = "WHERE " + primaryColumn.getColumnName() + " = '" + escapeLiteral(feature_uuid) + "'";
					}

					// ignoredDataColumns is looked up by lower-cased table name, so its keys must
					// be lower-case.
					changeFileDB.execSQL(RevisionsDAO.createCopyDataStatement(ChangeType.INSERT, null, tableName,
							EXISTING_SCHEMA + "." + tableName, whereClause,
							ignoredDataColumns != null? ignoredDataColumns.get(tableName.toLowerCase()) : null, null,
							changeFileDB, tableColumnsCache, true, null));
				}
			}

			//copy metadata
			for (String tableName : createdTables) {
				// This runs after all rows are copied, because copyMetadata only takes metadata
				// for rowids present in the change file's copy of the table.
				copyMetadata(changeFileDB, tableName);
			}

			if(customOps != null){
				customOps.postGenerate(changeFileDB, tableColumnsCache);
			}
		} catch (Exception e) {
			LOG.error(ChangeFileDAO.class, "Failed to generate change file: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (innerCursor != null) {
				innerCursor.close();
				innerCursor = null;
			}
			if (changeFileDB != null) {
				changeFileDB.close();
			}
		}

		// With explicit revisions, the file is kept even without feature changes, because their
		// revision and audit rows may still have been copied.
		if(!hadChanges) {
			if(revisions == null || revisions.length == 0) {
				file.delete();
				return null;
			}
		}
		
		return file.toURI().toString();
	}

	/**
	 * Creates tableName in targetSchema from its definition in sourceSchema and copies its
	 * gpkg_contents and gpkg_spatial_ref_sys rows. Geometry columns are then re-added through
	 * gpkgAddGeometryColumn. Nothing is created when the source has no such table.
	 */
	public static void createTable(final String tableName, final String sourceSchema, final String targetSchema,
								   boolean createSpatialIndexes, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache,
								   boolean setSequencesForStaging, boolean runSecondarySql) throws SQLException {
		SQLiteCursor innerCursor = null;
		List<String[]> geomColumnsList = new LinkedList<>();
		String sql = null;
		try {
			//first get geometry info
			innerCursor = db.rawQuery("SELECT column_name, geometry_type_name, srs_id, z, m FROM " + sourceSchema
							+ ".gpkg_geometry_columns WHERE upper(table_name) = upper(?)",
					new String[]{tableName});
			// Each entry is [column_name, geometry_type_name, srs_id, z, m], and later steps index
			// into it by these positions.
			while (innerCursor.moveToNext()) {
				String[] geomColumn = new String[5];
				geomColumn[0] = innerCursor.getString(0);
				geomColumn[1] = innerCursor.getString(1);
				geomColumn[2] = innerCursor.getString(2);
				geomColumn[3] = innerCursor.getString(3);
				geomColumn[4] = innerCursor.getString(4);
				geomColumnsList.add(geomColumn);
			}
			innerCursor.close();
			innerCursor = null;

			//then get the actual sql
			innerCursor = db.rawQuery("SELECT sql FROM " + sourceSchema
							+ ".sqlite_master WHERE type='table' AND upper(tbl_name) = upper(?)",
					new String[]{tableName});
			if (innerCursor.moveToNext()) {
				sql = innerCursor.getString(0);
				sql = addSchemaToSql(targetSchema, tableName, sql);
				//remove geometry columns from the sql, we'll add them using gpkgAddGeometryColumn() later.
				for (String[] geomColumn : geomColumnsList) {
					// Matches a geometry column definition such as "geom" POINT or geom BLOB, with
					// the column name and type placed into the pattern as they stand. The first
					// replacement removes a definition together with the comma before it. The
					// second covers a first column, which only has a comma after it.
					String colDefRegEx = "\\s*\"?" + geomColumn[0] + "\"?\\s+(" + geomColumn[1] + "|BLOB)\\s*";
					sql = sql.replaceFirst("," + colDefRegEx, "");
					sql = sql.replaceFirst(colDefRegEx + ",", "");
				}
			}
			innerCursor.close();
			innerCursor = null;
		} finally {
			if (innerCursor != null) {
				innerCursor.close();
				innerCursor = null;
			}
		}

		if (sql != null) {
			// Captures everything between "references" and the next "(" as the referenced table
			// name, quotes included.
			Pattern p = Pattern.compile("references\\s*(.*?)\\s*\\(", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sql);

			//Make sure sql for all referenced tables exists at the staging level.
			while (m.find()) {
				String referenceTable = m.group(1);
				// Self-references are skipped. For other tables the result of getTableName is
				// discarded; the call is made only for what it does to db.
				if (!referenceTable.equalsIgnoreCase(tableName)) {
					//get data for prerequisite foreign tables
					StagedChangesHelper.getTableName(db, referenceTable);
				}
			}

			SQLiteDatabase originalDB = null;
			boolean wasTransactioned = false;
			try {
				db.execSQL(sql);
				db.execSQL(RevisionsDAO.createCopyDataStatement(
						ChangeType.INSERT, targetSchema, "gpkg_contents", sourceSchema
								+ ".gpkg_contents", "WHERE upper(table_name) = upper('" + escapeLiteral(tableName) + "')", null, null, db, tableColumnsCache, true, null));

				// Because of INSERT OR REPLACE, an SRS shared by several geometry columns is
				// simply written again.
				for (String[] geomColumn : geomColumnsList) {
					db.execSQL(RevisionsDAO.createCopyDataStatement(
							ChangeType.INSERT, targetSchema, "gpkg_spatial_ref_sys", sourceSchema
									+ ".gpkg_spatial_ref_sys", "WHERE srs_id = " + geomColumn[2], null, null, db, tableColumnsCache, true, null));
				}

				// Long.MAX_VALUE/2 is 4611686018427387903, so the first staged autoincrement id is
				// 4611686018427387904. This keeps staged ids apart from existing ids as long as
				// those stay below half the range. Only AUTOINCREMENT tables consult
				// sqlite_sequence.
				if (setSequencesForStaging && sql.toUpperCase().contains("AUTOINCREMENT")) {
					//start staged ids halfway up the id range
					db.execSQL("INSERT INTO " + targetSchema + ".sqlite_sequence (name, seq) VALUES (?,?)",
							new String[]{tableName, Long.toString(Long.MAX_VALUE/2)});
				}

				//create the geometry columns
				//sqlite doesn't allow adding new columns to other schemas, so we open a separate connection
				//to the target database file on disk.
				if (!MAIN_SCHEMA.equals(targetSchema)) {
					String targetDBPath = null;
					innerCursor = db.rawQuery("pragma database_list", null);
					while (innerCursor.moveToNext()) {
						if (innerCursor.getString(1).equals(targetSchema)) {
							targetDBPath = innerCursor.getString(2);
							break;
						}
					}
					innerCursor.close();
					innerCursor = null;

					originalDB = db;
					//commit any open transaction before opening the second connection
					if (originalDB.isTransationOpen()) {
						// Committing, not rolling back, makes everything done so far in this
						// transaction permanent. It happens so that the second connection opened
						// below can write to the target file. The finally block then begins a
						// fresh transaction, so the caller's own endTransaction still has one to
						// close.
						wasTransactioned = true;
						originalDB.setTransactionSuccessful();
						originalDB.endTransaction();
					}
					// From here until the finally block, db refers to this second connection on
					// the target file. The original connection is kept in originalDB and restored
					// below.
					db = SQLiteDatabaseFactory.openDatabase(targetDBPath, 0, false);
					GeoPackageManager.enableSpatialite(db);
				}

				for (String[] geomColumn : geomColumnsList) {
					innerCursor = db.rawQuery(
							"SELECT gpkgAddGeometryColumn(?, ?, ?, "
									+ geomColumn[3] + ", " + geomColumn[4] + ", " + geomColumn[2] + ")",
							new String[] {tableName, geomColumn[0], geomColumn[1]});
					innerCursor.moveToNext();
					innerCursor.close();
					innerCursor = null;

					if (createSpatialIndexes) {
						GPExtendedContentsDAO.createSpatialIndex(db, tableName, geomColumn[0]);
					}
				}
			} finally {
				if (innerCursor != null) {
					innerCursor.close();
				}
				// Restores the caller's connection after the second one is closed. The reopened
				// transaction is a new one, because the earlier one was already committed.
				if (!MAIN_SCHEMA.equals(targetSchema)) {
					if (db != null) {
						db.close();
					}
					db = originalDB;
					originalDB = null;

					if (wasTransactioned) {
						db.beginTransaction();
					}
				}
			}

			//copy the table's other schema objects (triggers, indexes) as well.
			if (runSecondarySql) {
				// Statements are collected first and run only after the cursor is closed. Objects
				// whose names already exist in the target are skipped. A failing statement is
				// logged and the rest still run.
				List<String> sqlsToRun = new LinkedList<>();
				try {
					innerCursor = db.rawQuery("SELECT sql, name FROM " + sourceSchema
							+ ".sqlite_master WHERE type != 'table' AND sql IS NOT NULL AND upper(tbl_name) = upper(?) AND name NOT IN "
							+ "(SELECT name FROM " + targetSchema
							+ ".sqlite_master WHERE type != 'table' AND sql IS NOT NULL AND upper(tbl_name) = upper(?))", new String[]{tableName, tableName});

					while (innerCursor.moveToNext()) {
						sql = innerCursor.getString(0);
						String name = innerCursor.getString(1);

						sql = addSchemaToSql(targetSchema, name, sql);

						sqlsToRun.add(sql);
					}
				} finally {
					if (innerCursor != null) {
						innerCursor.close();
					}
				}

				for (String sqlToRun : sqlsToRun) {
					try {
						db.execSQL(sqlToRun);
					} catch (Exception e) {
						LOG.warn(RevisionsDAO.class, "Failed to run sql statement during createTable (will continue): " + sqlToRun, e);
					}
				}
			}
		}
	}

	/**
	 * Doubles single quotes for use inside '...' literals, so it's becomes it''s. A null value
	 * becomes the text null.
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Qualifies only the first case-insensitive occurrence of the name, together with any double
	 * quotes around it. Example: with schema aux, CREATE TABLE "roads" becomes CREATE TABLE
	 * aux."roads".
	 */
	private static String addSchemaToSql(String targetSchema, String tableName, String sql) {
		Pattern p = Pattern.compile("(\"*" + Pattern.quote(tableName) + "\"*)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(sql);
		if(m.find()){
			sql = m.replaceFirst(targetSchema + "." + "$1");
		}
		return sql;
	}

	public static void fixBrokenTriggers(SQLiteDatabase changeFileDB, String prefix) throws SQLException {
		dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_row_id_value_insert", prefix);
		dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_row_id_value_update", prefix);
		dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_timestamp_insert", prefix);
		dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_timestamp_update", prefix);
	}

	private static void dropAndCopyTrigger(SQLiteDatabase changeFileDB, String triggerName, String prefix)
			throws SQLException {
		// The trigger is dropped even when no replacement SQL is found. A null or blank prefix
		// reads the connection's own sqlite_master.
		changeFileDB.execSQL("drop trigger if exists " + triggerName);
		SQLiteCursor cursor = null;
		try {
			cursor = changeFileDB.rawQuery(
					"select sql from "
							+ (prefix == null || prefix.trim().equals("")? "" : prefix + ".")
							+ "sqlite_master "
							+ "where type = 'trigger' and upper(tbl_name) = upper(?)",
					new String[]{triggerName});

			if (cursor.moveToNext()) {
				String sql = cursor.getString(0);
				changeFileDB.execSQL(sql);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies metadata only when both metadata tables exist in both main and the existing schema.
	 */
	private static void copyMetadata(SQLiteDatabase changeFileDB, String tableName) throws SQLException {
		boolean hasMainGpkgMetadata = StagedChangesHelper.hasTable(changeFileDB, MAIN_SCHEMA, "gpkg_metadata");
		boolean hasMainGpkgMetadataReference = StagedChangesHelper.hasTable(changeFileDB, MAIN_SCHEMA, "gpkg_metadata_reference");
		boolean hasExistingGpkgMetadata = StagedChangesHelper.hasTable(changeFileDB, EXISTING_SCHEMA, "gpkg_metadata");
		boolean hasExistingGpkgMetadataReference = StagedChangesHelper.hasTable(changeFileDB, EXISTING_SCHEMA, "gpkg_metadata_reference");
		if(!hasMainGpkgMetadata
				|| !hasMainGpkgMetadataReference
				|| !hasExistingGpkgMetadata
				|| !hasExistingGpkgMetadataReference){
			return;
		}

		// $COLS$ is filled first with m.* and then with ref.*, so both inserts select the same
		// joined rows. The rowid subquery uses the unqualified table name, which limits the copy
		// to rows present in the change file.
		String sql = "select $COLS$ from " + EXISTING_SCHEMA + ".gpkg_metadata m join " + EXISTING_SCHEMA + ".gpkg_metadata_reference ref "
				+ "on (ref.md_file_id = m.id) where upper(ref.table_name) = upper('" + escapeLiteral(tableName) + "') "
				+ "and ref.row_id_value in (select rowid from \"" + tableName.replace("\"", "\"\"") + "\")";
		changeFileDB.execSQL("insert into gpkg_metadata " + sql.replace("$COLS$", "m.*"));
		changeFileDB.execSQL("insert into gpkg_metadata_reference " + sql.replace("$COLS$", "ref.*"));
	}

	/**
	 * Returns an {@code INSERT OR REPLACE} statement that copies the data from the {@code fromTableName} table
	 * in the passed db to the {@code tableName} table in the main schema, and if {@code fromWhereClause} is not
	 * null, only for those rows matching the {@code fromWhereClause} where clause.
	 * @param changeType : The {@code ChangeType} describing the type of change to create.
	 * @param tableName : The name of the table for which to create the statement.
	 * @param fromTableName : The name of the table to copy data from.  This table can be in a different
	 * database and referenced as {@code <database>.<tablename>}.
	 * @param fromWhereClause : An optional where clause string otherwise {@code null}.
	 * @param db : The database within which to create the statement, and in which the {@code fromTableName}
	 * table must reside, either in the same database or from a different database which must be referenced
	 * by the database name in the <i>from</i> table name.
	 * @param rawCopy : If {@code true} causes the copy statement to copy data for all columns, including
	 * integer primary keys that are tracked by feature uuid.
	 * @param featureUuid : The uuid of the feature being copied, or {@code null}.
	 * @return the copy statement.
	 */
	public static String createCopyDataStatement(ChangeType changeType, String tableName, String fromTableName,
			String fromWhereClause, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache,
			boolean rawCopy, String featureUuid)
			throws SQLException {
		return createCopyDataStatement(changeType, null, tableName, fromTableName,
				fromWhereClause, null, null,  db, tableColumnsCache, rawCopy, featureUuid);
	}

	/**
	 * Builds an INSERT OR REPLACE ... SELECT that copies rows from fromTableName into
	 * toSchema.toTableName. Ignored columns are dropped, and substituted, uuid-mapped or
	 * foreign-key-mapped values are used where they apply. The statement is only returned; the
	 * caller runs it.
	 */
	public static String createCopyDataStatement(ChangeType changeType, String toSchema, String toTableName, 
			String fromTableName, String fromWhereClause,
			Set<String> ignoreColumns, //set of columns to ignore (don't write these values to the db)
			HashMap<String, String> substitutionValues, //set of columns to substitute a value for on copy
			SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache,
			boolean rawCopy, String featureUuid)
			throws SQLException {
		if(toSchema == null){
			toSchema = MAIN_SCHEMA;
		}
		Set<TableColumn> columnsToKeep = new HashSet<>();
		// Columns come from toTableName as resolved in db, not from fromTableName. The select list
		// assumes the source has columns of the same names.
		LinkedList<TableColumn> tableColumns = RevisionsDAO.getTableColumns(toTableName, db, tableColumnsCache);
		//First, filter out columns that we want to ignore, and columns we want to keep because they aren't
		//actually changing.
		if(ignoreColumns != null) {
			// Names in ignoreColumns must be lower-case, because they are compared against the
			// lower-cased column name. An ignored non-key column is still kept for an UPDATE of a
			// known feature; its value then comes from the target row instead of the source.
			LinkedList<TableColumn> newTableColumns = new LinkedList<>();
			for(TableColumn tableColumn : tableColumns) {
				if (ignoreColumns.contains(tableColumn.getColumnName().toLowerCase())) {
					if(!tableColumn.isPrimaryKey() && changeType == ChangeType.UPDATE
							&& featureUuid != null){
						columnsToKeep.add(tableColumn);
						newTableColumns.add(tableColumn);
					}
				}else{
					newTableColumns.add(tableColumn);
				}
			}
			tableColumns = newTableColumns;
		}

		//determine primary key column name.
		String primaryColumn = null;
		for(TableColumn tableColumn : tableColumns) {
			if(tableColumn.isPrimaryKey()) {
				primaryColumn = tableColumn.getColumnName();
				break;
			}
		}
		
		// Despite its name, this holds a schema name. It is the part before the first dot of a
		// qualified fromTableName, such as "existing" for "existing.roads". Otherwise it is
		// "changes" when a schema of that name is attached, and main if not.
		String secondaryTableName = "changes";
		if (fromTableName != null && fromTableName.contains(".")) {
			//we are passing in a fully qualified table name (schema included)
			secondaryTableName = fromTableName.split("\\.")[0];
		} else {
			//we need to see if changes schema was provided.
			boolean foundSchema = false;
			SQLiteCursor cursor = null;
			try {
				cursor = db.rawQuery("pragma database_list", null);
				while (cursor.moveToNext()) {
					if (cursor.getString(1).equalsIgnoreCase(secondaryTableName)) {
						foundSchema = true;
						break;
					}
				}
				if (!foundSchema) {
					secondaryTableName = MAIN_SCHEMA;
				}
			} catch (Exception e) {
				LOG.error(RevisionsDAO.class, "Failed to determine if schema '" + secondaryTableName + "' is available.", e);
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		
		StringBuilder insColumnsStrBuilder = new StringBuilder();
		StringBuilder fromColumnsStrBuilder = new StringBuilder();
		
		for(TableColumn tableColumn : tableColumns) {
			
			//if its new, and it's an integer feature_id, then don't insert it, we want the staging id.
			//but if it's staged, and it's still changing, then we want to include it and on write
			//if it doesn't exist it can still be updated.
			boolean shouldInclude = rawCopy
					|| changeType.equals(ChangeType.UPDATE)
					|| !tableColumn.isPrimaryKey()
					|| !"integer".equalsIgnoreCase(tableColumn.getDataType())
					|| !tableColumn.hasFeatureUUID() || tableColumn.hasForeignKey();
			
			// Without rawCopy, an INSERT leaves out an integer primary key that is tracked by
			// feature uuid and is not a foreign key, so SQLite assigns a fresh local id. The key
			// is put back when the feature's uuid is already in gpkg_feature_uuids. A feature that
			// already exists locally then keeps its id and is replaced rather than duplicated.
			if(!shouldInclude && tableColumn.hasFeatureUUID() && featureUuid != null){
				String sql = "select 1 from gpkg_feature_uuids where feature_uuid = ?";
				SQLiteCursor cursor = null;
				try{
					cursor = db.rawQuery(sql, new String[]{featureUuid});
					shouldInclude = cursor.moveToNext();
				}finally{
					if(cursor != null){
						cursor.close();
					}
				}
			}
			
			if(shouldInclude) {
				if (insColumnsStrBuilder.length() > 0) {
					insColumnsStrBuilder.append(", ");
				}
				insColumnsStrBuilder.append(tableColumn.getColumnName());

				if (fromColumnsStrBuilder.length() > 0) {
					fromColumnsStrBuilder.append(", ");
				}
				
				boolean foreignKeyProcessed = false;
				// A foreign key value is translated in two steps. The source id is looked up in
				// the secondary schema's gpkg_feature_uuids for the referenced table and column to
				// get a uuid, and that uuid is looked up in the unqualified gpkg_feature_uuids to
				// get the local id. If the referenced feature has no mapping, the subselect gives
				// NULL. This path is skipped when a substitution value is given for the column.
				if(tableColumn.hasForeignKey() 
				   && GeoPackageManager.hasTable(db, secondaryTableName, "gpkg_feature_uuids")
				   && (substitutionValues == null 
				   	   || !substitutionValues.containsKey(tableColumn.getColumnName().toLowerCase()))) 
				{
					//we have a foreign key (for this side)
					TableColumn.ForeignKey fk = tableColumn.getForeignKey();
					SQLiteCursor cursor = null;
					try{ 
						//check that there is an entry in the secondary schema's gpkg_feature_uuids table for this key.
						cursor = db.rawQuery("SELECT 0 FROM " + secondaryTableName
								+ ".gpkg_feature_uuids WHERE "
								+ "upper(table_name)=upper('" + escapeLiteral(fk.getTable()) + "') "
								+ "AND upper(column_name)=upper('" + escapeLiteral(fk.getColumn()) + "')",
							new String[0]);
						foreignKeyProcessed = cursor.moveToNext();
						cursor.close();
						cursor = null;
						if(foreignKeyProcessed){
							fromColumnsStrBuilder.append(
								"(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = "
									+ "(SELECT feature_uuid FROM " + secondaryTableName
									+ ".gpkg_feature_uuids "
									+ "WHERE upper(table_name)=upper('" + escapeLiteral(fk.getTable()) + "') "
									+ "AND upper(column_name)=upper('" + escapeLiteral(fk.getColumn()) + "') "
									+ "AND feature_id=" + tableColumn.getColumnName() + "))"
							);
						}
					}finally{
						if(cursor != null){
							cursor.close();
						}
						cursor = null;
					}
					
				}
				
				if(!foreignKeyProcessed){
					// Kept ignored columns read their current value from the target row found
					// through the feature's local id, so an UPDATE writes back the value already
					// there. A uuid-tracked column is mapped from the source row's primary key
					// value, through its uuid, to the local id.
					if(columnsToKeep.contains(tableColumn)) {
						fromColumnsStrBuilder.append("(select " + tableColumn.getColumnName()
								+ " from " + toSchema + "." + toTableName + " where " + primaryColumn
								+ " = (select feature_id from " + toSchema + ".gpkg_feature_uuids "
								+ "where feature_uuid = '" + escapeLiteral(featureUuid) + "'))");
					}else if(tableColumn.hasFeatureUUID()) {
						//map the source id through its feature uuid to the local id
						fromColumnsStrBuilder.append("(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = "
								+ "(SELECT feature_uuid FROM " + secondaryTableName + ".gpkg_feature_uuids "
								+ "WHERE upper(table_name)=upper('" + escapeLiteral(toTableName) + "') "
								+ "AND upper(column_name)=upper('" + escapeLiteral(tableColumn.getColumnName()) + "') "
								+ "AND feature_id=" + primaryColumn + "))");
					}else{
						// Substitution keys are lower-case column names. Values are written as
						// quoted string literals, so they reach the table as text.
						if(substitutionValues != null 
								&& substitutionValues.containsKey(tableColumn.getColumnName().toLowerCase()))	{
							fromColumnsStrBuilder.append(
									"'" + escapeLiteral(substitutionValues.get(tableColumn.getColumnName().toLowerCase())) + "'");
						}else {
							fromColumnsStrBuilder.append(tableColumn.getColumnName());
						}
					}
				}
			}
		}

		// INSERT OR REPLACE replaces any row with a conflicting key. fromWhereClause is appended
		// as given and must carry its own WHERE keyword.
		return "INSERT OR REPLACE INTO " + toSchema + "." + toTableName + "(" + insColumnsStrBuilder.toString() 
				+ ") SELECT " + fromColumnsStrBuilder.toString() + " FROM " + fromTableName +
				(fromWhereClause != null ? " " + fromWhereClause : "");
	}

	/**
	 * Returns the columns of the table with the given name, in the given database, in ordinal position order.
     */
	public static LinkedList<TableColumn> getTableColumns(String tableName, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache) throws SQLException {
		SQLiteCursor cursor = null;
		LinkedList<TableColumn> tableColumns;
		try {
			// Entries are keyed by the exact tableName string, so "Roads" and "roads" are cached
			// separately. A cached list is the same instance each time, and its foreign keys are
			// populated again on every call.
			if(tableColumnsCache != null && tableColumnsCache.containsKey(tableName)) {
				tableColumns = tableColumnsCache.get(tableName);
			}else {

				HashSet<String> featureUuidColumns = new HashSet<>();
				if (GeoPackageManager.hasTable(db, "gpkg_feature_uuids")) {
					cursor = db.rawQuery(
							"SELECT DISTINCT column_name FROM gpkg_feature_uuids WHERE table_name = ?",
							new String[]{tableName});
					while (cursor.moveToNext()) {
						featureUuidColumns.add(cursor.getString(0));
					}
					cursor.close();
				}

				//Get feature columns from any attached DBs
				Set<String> attachedDbs = new HashSet<>();
				cursor = db.rawQuery("pragma database_list", new String[0]);
				while (cursor.moveToNext()) {
					String dbName = cursor.getString(cursor.getColumnIndex("name"));
					if (!"main".equals(dbName) && !"temp".equals(dbName)) {
						attachedDbs.add(dbName);
					}
				}
				cursor.close();

				for (String attachedDb : attachedDbs) {
					try {
						//check if gpkg_feature_uuids exists
						cursor = db.rawQuery("select * from " + attachedDb + ".sqlite_master where type='table' and upper(tbl_name) = ?", new String[]{"GPKG_FEATURE_UUIDS"});

						boolean hasFeatureUUIDSTable = cursor.moveToNext();
						cursor.close();
						// An attached schema contributes only when it has both gpkg_feature_uuids
						// and the table itself. A failure for one schema is logged, and the other
						// schemas are still read.
						if (hasFeatureUUIDSTable) {
							//only read the uuid columns if the attached db also has this table

							cursor = db.rawQuery("select * from " + attachedDb + ".sqlite_master where type='table' and upper(tbl_name) = ?"
									, new String[]{tableName.toUpperCase(Locale.getDefault())});
							boolean hasTable = cursor.moveToNext();
							cursor.close();

							if (hasTable) {
								cursor = db.rawQuery(
										"SELECT DISTINCT column_name FROM " + attachedDb + ".gpkg_feature_uuids WHERE table_name = ?",
										new String[]{tableName});
								while (cursor.moveToNext()) {
									featureUuidColumns.add(cursor.getString(0));
								}
								cursor.close();
							}
						}

					} catch (Throwable e) {
						//log and continue with the next attached db
						LOG.error(RevisionsDAO.class, "Unable to determine feature UUID columns.", e);
					}
				}

				cursor = db.rawQuery("pragma table_info('" + escapeLiteral(tableName) + "')", null);
				tableColumns = new LinkedList<>();
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String dataType = cursor.getString(cursor.getColumnIndex("type"));
					boolean isPrimary = cursor.getInt(cursor.getColumnIndex("pk")) == 1;

					if (tableName.toLowerCase().endsWith("style_links")
							&& name.equalsIgnoreCase("feature_id")) {
						//feature_id is treated as the key column of style_links tables
						isPrimary = true;
					}

					tableColumns.add(new TableColumn(name, dataType, isPrimary, featureUuidColumns.contains(name)));
				}

				if(tableColumnsCache != null) {
					tableColumnsCache.put(tableName, tableColumns);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		populateForeignKeys(db, tableName, tableColumns);
		
		return tableColumns;
	}
	
	private static void populateForeignKeys(SQLiteDatabase db, String tableName, List<TableColumn> tableColumns) {
		SQLiteCursor cursor = null;
		// Matches the table-level form "foreign key (a) references t (b)" on lower-cased SQL, with
		// single spaces and a space before the second parenthesis. Column-level REFERENCES clauses
		// are not matched. Example: "foreign key (road_id) references roads (id)" gives road_id a
		// key to roads.id.
		Pattern p = Pattern.compile("foreign key \\(([^)]*)\\) references ([^\\s]*) \\(([^)]*)\\)");
		try {
			// Only main and temp are searched, so a table in an attached schema gets no foreign
			// keys here. Failures are logged and leave the columns unchanged.
			cursor = db.rawQuery("select sql from "
				+ "(select sql sql, type type, tbl_name tbl_name, name name from sqlite_master "
				   + "union all select sql, type, tbl_name, name from sqlite_temp_master) "
				+ "where type != 'meta' and sql notnull and upper(tbl_name) = upper(?) and upper(sql) like '%REFERENCES%'",
				new String[]{tableName});
			while (cursor.moveToNext()) {
				String sql = cursor.getString(0).toLowerCase();
				Matcher m = p.matcher(sql);
				while(m.find()){
					String field = m.group(1);
					String refTable = m.group(2);
					String refField = m.group(3);
					
					for(TableColumn col : tableColumns) {
						if(col.getColumnName().equalsIgnoreCase(field)) {
							col.setForeignKey(refTable, refField);
						}
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Gets all the revisions (all columns) from the passed database.
	 * 
	 * @param gpDatabase the geopackage to search for revisions on.
	 * @return a set of all revisions in the database.  New and old.
     */
	public static Set<Revision> getRevisions(SQLiteDatabase gpDatabase) throws SQLException {
		// A null or blank parent is read as no parent. A malformed revision_uuid makes
		// UUID.fromString throw IllegalArgumentException.
		Set<Revision> revisions = new HashSet<>();
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery(SELECT_REVISIONS, new String[0]);
			while (cursor.moveToNext()) {
				String revisionIdStr = cursor.getString(0);
				String parentRevisionIdStr = cursor.getString(1);
				UUID revisionUUID = UUID.fromString(revisionIdStr);
				UUID parentRevisionUUID = parentRevisionIdStr == null || parentRevisionIdStr.trim().equals("")
						? null : UUID.fromString(parentRevisionIdStr);
				revisions.add(new Revision(revisionUUID, parentRevisionUUID));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		//For each revision, add the devices info
		for (Revision revision : revisions) {
			revision.setRevisionAudit(getRevisionAudits(gpDatabase, revision, false));
		}


		return revisions;
	}

	private static final String SELECT_REVISIONS =
		"SELECT revision_uuid, parent_revision_uuid FROM gpkg_revisions";

	/**
	 * Returns null when the audits table is missing, the revision has no audit or the query fails.
	 * Only the first matching row is used.
	 */
	private static RevisionAudit getRevisionAudits(SQLiteDatabase gpDatabase, Revision revision, boolean staged) {
		SQLiteCursor cursor = null;
		try {
			String revAuditsTable = StagedChangesHelper.getTableName(gpDatabase, "gpkg_revisions_audits", staged);
			if(!GeoPackageManager.hasTable(gpDatabase, revAuditsTable)){
				return null;
			}

			String sql = "select revision_uuid, device_id, device, manufacturer, model, product, username, sync_date from "
					+ revAuditsTable
					+ " where revision_uuid = ?";

			cursor = gpDatabase.rawQuery(sql, new String[] { revision.getRevision().toString() });

			if (!cursor.moveToNext()) {
				return null;
			}

			return getRevisionAudit(cursor);
		} catch (Exception e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Columns 0 to 7 must follow the select lists above. If sync_date is not in ISO_DATE_FORMAT, a
	 * ParseException is thrown.
	 */
	private static RevisionAudit getRevisionAudit(SQLiteCursor cursor) throws ParseException {
		String revisionUuid = cursor.getString(0);
		String deviceId = cursor.getString(1);
		String device = cursor.getString(2);
		String manufacturer = cursor.getString(3);
		String model = cursor.getString(4);
		String product = cursor.getString(5);
		String username = cursor.getString(6);
		Date syncDate = null;
		// SimpleDateFormat keeps internal state between calls, so parsing on the shared instance
		// is serialized.
		synchronized (ISO_DATE_FORMAT) {
			syncDate = ISO_DATE_FORMAT.parse(cursor.getString(7));
		}
		RevisionAudit revisionAudit = new RevisionAudit(UUID.fromString(revisionUuid));
		revisionAudit.setDeviceId(deviceId);
		revisionAudit.setDevice(device);
		revisionAudit.setManufacturer(manufacturer);
		revisionAudit.setModel(model);
		revisionAudit.setProduct(product);
		revisionAudit.setUsername(username);
		revisionAudit.setSyncDate(syncDate);
		return revisionAudit;
	}

	/**
	 * Gets all the revisions UUIDs from the passed database.
	 *
	 * @param gpDatabase the geopackage to search for revisions on.
	 * @return a List of all revisions UUIDs in the database.  New and old.
	 */
	public static List<UUID> getRevisionUUIDs(SQLiteDatabase gpDatabase) throws SQLException {
		List<UUID> revisions = new ArrayList<>();
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery(SELECT_REVISIONS, new String[0]);
			while (cursor.moveToNext()) {
				String revisionIdStr = cursor.getString(0);
				UUID revisionUUID = UUID.fromString(revisionIdStr);
				revisions.add(revisionUUID);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return revisions;
	}

	@ScriptCallable
	public static Revision getLatestRevision(File gpDatabase) throws SQLException {
		return getLatestRevision(gpDatabase, false, false);
	}

	/**
	 * The File variants default to no fallback, while the shorter SQLiteDatabase variants default
	 * to falling back.
	 */
	public static Revision getLatestRevision(File gpDatabase, boolean staged, boolean fallback) throws SQLException {
		if (gpDatabase == null || !gpDatabase.exists()) return null;
		try(SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(gpDatabase)) {
			// Staging must be set up on this connection before staged table names are resolved.
			StagedChangesHelper.setupChangeStaging(database, staged);
			return getLatestRevision(database, staged, fallback);
		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, "Failed to get revision for: " + gpDatabase.getAbsolutePath(), e);
		}

		return null;
	}

	public static Revision getLatestRevision(SQLiteDatabase gpDatabase) throws SQLException {
		return getLatestRevision(gpDatabase, false);
	}
	
	public static Revision getLatestRevision(SQLiteDatabase gpDatabase, boolean staged) throws SQLException {
		return getLatestRevision(gpDatabase, staged, true);
	}
	public static Revision getLatestRevision(SQLiteDatabase gpDatabase, boolean staged, boolean fallback) throws SQLException {
		Revision rev = _getLatestRevision(gpDatabase, staged);
		if(rev == null && fallback && staged){
			rev = _getLatestRevision(gpDatabase, false);
		}
		return rev;
	}
	private static Revision _getLatestRevision(SQLiteDatabase gpDatabase, boolean staged) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			String revTable = StagedChangesHelper.getTableName(gpDatabase, "gpkg_revisions", staged);
			// The latest revision is one that no other revision names as its parent. With several
			// such leaves there is no ORDER BY, so SQLite decides which one comes back. Any
			// failure yields null.
			String sql = "SELECT r.revision_uuid, r.parent_revision_uuid FROM " + revTable + " r "
					+ "WHERE NOT EXISTS (SELECT 0 FROM " + revTable + " p "
					+ "WHERE p.parent_revision_uuid = r.revision_uuid)";
			cursor = gpDatabase.rawQuery(sql, new String[0]);
			if (!cursor.moveToNext()) {
				return null;
			}

			String revisionIdStr = cursor.getString(0);
			String parentRevisionIdStr = cursor.getString(1);
			UUID revisionUUID = UUID.fromString(revisionIdStr);
			UUID parentRevisionUUID = parentRevisionIdStr == null || parentRevisionIdStr.trim().equals("")
					? null : UUID.fromString(parentRevisionIdStr);
			Revision revision = new Revision(revisionUUID, parentRevisionUUID);
			
			revision.setRevisionAudit(getRevisionAudits(gpDatabase, revision, staged));
			
			return revision;
		} catch(Exception e){
			System.out.println();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	public static List<UUID> getAllRevisionsFromRevision(SQLiteDatabase gpDatabase, UUID revision){
		return getAllRevisionsFromRevision(gpDatabase, revision, false);
	}

	/**
	 * Walks descendants one generation per query and returns them in discovery order, without the
	 * starting revision. Example: if A is the parent of B, and B the parent of C and D, starting
	 * at A gives B, C, D. Failures are logged and the revisions found so far are returned.
	 */
	public static List<UUID> getAllRevisionsFromRevision(SQLiteDatabase gpDatabase, UUID revision, boolean staged) {
		Set<UUID> revisions = new LinkedHashSet<>();
		SQLiteCursor cursor = null;
		List<String> parentRevs = new LinkedList<>();
		parentRevs.add(revision.toString());
		try {
			while(!parentRevs.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for(String rev : parentRevs) {
					if(sb.length() > 0) {
						sb.append(", ");
					}
					sb.append("'").append(rev).append("'");
				}
				parentRevs.clear();
				cursor = gpDatabase.rawQuery(
						"select revision_uuid, parent_revision_uuid from "
						+ StagedChangesHelper.getTableName(gpDatabase, "gpkg_revisions", staged)
						+ " where parent_revision_uuid in (" + sb.toString() + ")", new String[0]);
				
				while (cursor.moveToNext()) {
					String revUuid = cursor.getString(0);
					revisions.add(UUID.fromString(revUuid));
					parentRevs.add(revUuid);
				}
				cursor.close();
			}

		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return new LinkedList<>(revisions);
	}
	
	/**
	 * Returns the parent revision from an input revision, or {@code null} if there is no parent (new change).
	 * 
	 * @param gpDatabase : The database in which to retrieve the parent revision from. 
	 * @param revision : The revision in {@code gpDatabase} to retrieve the parent from.
	 * @param db : The schema holding the revisions table, or {@code null} for the default.
	 * @return The parent revision from an input revision, or {@code null} if there is no parent (new change).
	 */
	public static UUID getParentFromRevision(SQLiteDatabase gpDatabase, UUID revision, String db) {
		SQLiteCursor cursor = null;
		try {
			// A null db leaves the table unqualified. Returns null for an unknown revision, a root
			// revision or a failed query.
			cursor = gpDatabase.rawQuery(
					"select parent_revision_uuid from " + (db == null ? "" : db + ".")
							+ "gpkg_revisions where revision_uuid = ?",
					new String[] { revision.toString() });

			if (!cursor.moveToNext()) {
				return null;
			}

			String uuid = cursor.getString(0);
			return uuid == null ? null : UUID.fromString(cursor.getString(0));
		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, "Unable to determine parent revision for " + revision.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static final String HAS_REVISION =
		"SELECT revision_uuid FROM gpkg_revisions WHERE revision_uuid = ?";

	/**
	 * Returns true if the given revision exists in the gpDatabase.
	 */
	public static boolean hasRevision(SQLiteDatabase gpDatabase, UUID lastSyncedRev) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery(HAS_REVISION, new String[] { lastSyncedRev.toString() });
			return cursor.moveToNext();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static RevisionNode getRootNode(File portfolioChangesGPKG) {
		try(SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG)) {
			return getRootNode(db);
		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		}
		return null;
	}

	public static List<RevisionNode> getRootNodes(File portfolioChangesGPKG) {
		try(SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(portfolioChangesGPKG)) {
			return getRootNodes(db);
		} catch (SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Returns null rather than throwing when there are no revisions or reading them fails.
	 */
	public static RevisionNode getRootNode(SQLiteDatabase db) {
		try {
			Set<Revision> revisions = RevisionsDAO.getRevisions(db);
			if(revisions == null || revisions.isEmpty()) {
				return null;
			}
			RevisionTree revisionTree = RevisionTree.createRevisionTree(revisions);
			return revisionTree.getRoot();
		}catch(SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		}
		return null;
	}

	public static List<RevisionNode> getRootNodes(SQLiteDatabase db) {
		try {
			Set<Revision> revisions = RevisionsDAO.getRevisions(db);
			if(revisions == null || revisions.isEmpty()) {
				return null;
			}
			RevisionTree revisionTree = RevisionTree.createRevisionTree(revisions);
			return revisionTree.getRootNodes();
		}catch(SQLException e) {
			LOG.error(RevisionsDAO.class, e.getMessage(), e);
		}
		return null;
	}

}
