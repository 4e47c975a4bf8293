package net.dorroria.ccps.geopackage.revisions.staging;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.LockableSQLiteDatabase;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.style.StylePackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class StagedChangesHelper implements CCPSLoadable {

    private final static Logger LOG = LoggerFactory.getLogger();
	public final static String STAGED_SCHEMA = "staged";
	
	private final static HashSet<String> STAGED_TABLES_CACHE = new HashSet<String>();
	
	private static StagedDatabaseProvider stagedDbProvider = null;
	
	private static final Set<String> dbsWithAttachedStage = new HashSet<String>();
	
	/** Used to allow for testing of staging when stagedDbProvider is not actually available */
	public static boolean forceEnableStaging = false;
	
	public static void setupChangeStaging(SQLiteDatabase db) {
		setupChangeStaging(db, true);
	}
	
	/**
	 * Determines if the specified database already contains a staged schema.
	 * 
	 * @param db
	 * @return returns true if the provided database already contains a staged schema
	 */
	public static boolean hasStagedDb(SQLiteDatabase db) {
		
		boolean staged = false;
		SQLiteCursor cursor = null;
		try {
			cursor = db.rawQuery("pragma database_list", null);
			while (cursor.moveToNext()) {
				// we have all attached databases so lets look for a "staged" db
				if (cursor.getString(1).equals(STAGED_SCHEMA)) {
					staged = true;
					break;
				}
			}
		} catch (Exception e) {
			// On failure this returns false, so setupChangeStaging goes on to try an attach.
			LOG.error(StagedChangesHelper.class, "Failed to determine if database was alreaddy setup for staging.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return staged;
	}
	
	public static void setupChangeStaging(SQLiteDatabase db, boolean setup) {
		
		if (!isStagingEnabled() || !setup) {
			return;
		}
		
		if (db instanceof LockableSQLiteDatabase) {
			((LockableSQLiteDatabase) db).acquireReadLock();
		}
		
		// This is the same lock as in unstageAllDatabases, so an attach and a detach never
		// interleave and dbsWithAttachedStage stays consistent.
		synchronized (StagedChangesHelper.class) {
			
			boolean hasStagedDb = hasStagedDb(db);
				
			// Only revisable databases without a staged schema get one attached. A database that
			// already has one is just recorded.
			if (!hasStagedDb && GeoPackageManager.getInstance().isRevisable(db)) {
				try {
					File stagedDatabaseFile = getStagedDatabaseFile(db);
					// The file is null when no provider is set, as under forceEnableStaging alone,
					// and then nothing is attached.
					if (stagedDatabaseFile != null) {
						String stagedDatabasePath = stagedDatabaseFile.getAbsolutePath();
						
						initializedStagedDatabase(stagedDatabasePath);
						
						/**
						 * If staging is not local, lets load the latest Staged changes into the staged database
						 */
						if (stagedDbProvider != null && !stagedDbProvider.isLocal()) {

							SQLiteDatabase stagedDb = GeoPackageManager.getInstance().getSQLiteDatabase(stagedDatabaseFile);
							try {
								stagedDbProvider.initializeDb(stagedDb);
							} finally {
								if (stagedDb != null) {
									stagedDb.close();
								}
							}
						} /** local staging just creates an empty staged DB for use as a working DB */
							
						// Single quotes are doubled so the path fits inside an SQL string literal,
						// so /data/a'b.gpkg becomes '/data/a''b.gpkg'. The attach comes after
						// initialization and after the provider's connection is closed.
						db.execSQL("ATTACH DATABASE '" + stagedDatabasePath.replace("'", "''") + "' AS " + STAGED_SCHEMA);
						// Recording the path lets unstageAllDatabases detach it later.
						dbsWithAttachedStage.add(db.getPath());
					}
				} catch (Exception e) {
					LOG.error(StagedChangesHelper.class, "Failed to setup change staging.", e);
				}
			} else {
				if (hasStagedDb) {
					// just add the db to the set of dbs that have an attached staged DB
					dbsWithAttachedStage.add(db.getPath());
				}
			}
		}
	}
	
	/**
	 * Ensures that the staged database is fully initialized to accommodate GeoPackage
	 *     
	 * @param stagedDatabasePath
	 * @throws SQLException
	 */
	private static void initializedStagedDatabase(String stagedDatabasePath) throws SQLException {
	    SQLiteDatabase stagedDB = null;
	    SQLiteCursor cursor = null;
	    try {
	        // open the database so we get the right journal mode
	        stagedDB = SQLiteDatabaseFactory.openOrCreateDatabase(stagedDatabasePath, false);

            // If the database isn't a GeoPackage lets try to make it one
	        if (!hasTable(stagedDB, "gpkg_contents")) {
	            // enable spatialite
	            GeoPackageManager.enableSpatialite(stagedDB);
	            // setup the LOCAL staged DB as a valid GeoPackage
	            cursor = stagedDB.rawQuery("SELECT gpkgCreateBaseTables()", new String[]{});
	            cursor.moveToNext();
	            cursor.close();
	            cursor = null;
	            
	            // additionally we need to fix any broken related table triggers here
	            RevisionsDAO.fixBrokenTriggers(stagedDB, null);
	        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (stagedDB != null) {
                stagedDB.close();
            }
        }
	}
	
	/**
	 * Determines if a table with the specified name exists in the main schema
	 * 
	 * @param gpDatabase
	 * @param tableName
	 * @return
	 */
	public static boolean hasTable(SQLiteDatabase gpDatabase, String tableName) {
		return hasTable(gpDatabase, "main", tableName);
	}
	
	/**
	 * Determines if a table with the specified name exists in the specified schema
	 * 
	 * @param gpDatabase
	 * @param schema
	 * @param tableName
	 * @return
	 */
	public static boolean hasTable(SQLiteDatabase gpDatabase, String schema, String tableName) {
		SQLiteCursor countCursor = null;
		boolean hasTable = false;
		try {
			// The schema is concatenated because identifiers cannot be bound. Names compare
			// case-insensitively by upper-casing both sides. Any error, such as an unattached
			// schema, counts as no table.
			countCursor = gpDatabase.rawQuery("select count(*) from " + schema 
					+ ".sqlite_master where type='table' and upper(tbl_name)=?", new String[]{tableName.toUpperCase(Locale.getDefault())});
			if (countCursor.moveToNext()) {
				hasTable = countCursor.getInt(0) == 1;
			}
		} catch (Exception e) {
			// ignore failure as we assume it was because the table does not yet exist.
		} finally {
			if (countCursor != null) {
				countCursor.close();
			}
		}
		return hasTable;
	}
	
	/**
	 * Optimization to lookup the staged database when we already have the original one.
	 * @param db the original database.
	 * @return the corresponding local staged database file.
	 */
	public static File getStagedDatabaseFile(SQLiteDatabase db) {
	    return getStagedDatabaseFile(new File(db.getPath()));
	}
	
	/**
	 * Helper method that allows for easy plugging in of a different local staged database location calculation
	 * 
	 * @param originalDatabaseFile
	 * @return
	 */
	public static File getStagedDatabaseFile(File originalDatabaseFile) {
		// This is null when no provider is set.
		return stagedDbProvider == null ? null : stagedDbProvider.getStagedDatabaseFile(originalDatabaseFile);
	}
	
	/**
	 * For a table return the tableName in the staged schema that it would have at runtime.
	 * 
	 * @param db
	 * @param tableName
	 * @return
	 */
	public static String getTableName(SQLiteDatabase db, String tableName) {
		
		return getTableName(db, tableName, true);
	}
	
	/**
	 * Return the appropriate tableName.  This method will also stage change tracking tables if required.
	 * 
	 * @param db
	 * @param tableName
	 * @param appendSchema
	 * @return
	 */
	public static String getTableName(SQLiteDatabase db, String tableName, boolean appendSchema) {
		
	    // This has a side effect: on first use for a database the table is created in the staged
	    // schema. Without staging, or with appendSchema false, the bare name is returned.
	    if (isStagingEnabled() && appendSchema && hasStagedDb(db)) {
			stageTable(tableName, db);
	    	return STAGED_SCHEMA + '.' + tableName;
	    } else {
	    	return tableName;
	    }
	}
	
	/**
	 * Create a staging schema and stage a particular table
	 * @param tableName
	 */
	private static void stageTable(String tableName, SQLiteDatabase db) {
		
		// The key joins path and table, so the same table name in two databases is staged
		// separately, as in "/data/a.gpkg|roads".
		String cacheKey = db.getPath() + "|" + tableName;
		// The check outside the lock skips locking for tables already staged. The second check
		// inside the lock covers another thread staging the same pair in the meantime.
		if (!STAGED_TABLES_CACHE.contains(cacheKey)) {
			
			synchronized (STAGED_TABLES_CACHE) {
				
				if (!STAGED_TABLES_CACHE.contains(cacheKey)) {
					SQLiteCursor cursor = null;
					String createStaged = "SELECT tbl_name FROM " + STAGED_SCHEMA + ".sqlite_master WHERE type='table' AND upper(tbl_name)=?";
					boolean createTable = false;
					try {
						// determine if a staged database and the table already exists
						cursor = db.rawQuery(createStaged, new String[]{tableName.toUpperCase()});
						createTable = !cursor.moveToNext();
					} catch (Exception e) {
						LOG.error(StagedChangesHelper.class, "Failed to determine if table was staged.", e);
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
					
					try {
						if (createTable) {
							RevisionsDAO.createTable(tableName, "main", STAGED_SCHEMA, true, db, new HashMap<>(), true, true);
							// if a table was created we need to clear the table columns cache just in case
							// otherwise is its the first time a table has been accessed from the staged DB
							// it will not be available
							GeoPackageManager.clearHasTableColumnCache();
						}
						// The key is also cached when the table already existed, so later calls
						// skip the lookup. It is not cached when creation throws, so a later call
						// tries again.
						STAGED_TABLES_CACHE.add(cacheKey);
					} catch (Exception e) {
						LOG.error(StagedChangesHelper.class, "Failed to stage the table.", e);
					}
				}
			}
		}
	}
	
	/**
	 * Helper method used to plug the platform specific local staged database location provider.
	 * @param stagedDbProvider
	 */
	public static void setStagedDatabaseProvider(StagedDatabaseProvider stagedDbProvider) {
		setStagedDatabaseProvider(stagedDbProvider, null);
	}
	
	/**
	 * Enforce that all changes are flushed when unstaging in case we
	 * are switching to a different staging DB
	 * 
	 * @param stagedDbProvider
	 * @param sqLiteDatabase
	 */
	public static void setStagedDatabaseProvider(StagedDatabaseProvider stagedDbProvider, SQLiteDatabase sqLiteDatabase) {
		// The provider is set before unstaging and refreshing so refreshAllLayers attaches files
		// from the new provider.
		StagedChangesHelper.stagedDbProvider = stagedDbProvider;
		// The caller's connection is reused for its own database and is not closed.
		unstageAllDatabases(sqLiteDatabase); // clear all existing staged databases if previously attached.
		
		StylePackageManager.getInstance().clearStylesCache();
		
		for (GeoPackage gpkg : GeoPackageManager.getInstance().getAvailableGeoPackages()) {
			refreshAllLayers(gpkg);
		}
	}
	
	@ScriptCallable
	/**
	 * Returns true if the user is in a revisable state with staged data.
	 */
	public static boolean isStagingEnabled() {
		// forceEnableStaging turns staging on without a provider. getStagedDatabaseFile then
		// returns null, so no staged file is attached.
		return forceEnableStaging || stagedDbProvider != null;
	}
	
	@ScriptCallable
	/**
	 * Returns true if the user is in a revisable state and has a local only staged DB.
	 * 
	 */
	public static boolean isLocalStagingEnabled() {
		return forceEnableStaging || (stagedDbProvider != null && stagedDbProvider.isLocal());
	}
	
	@ScriptCallable
	/**
	 * Returns true if the user is able to review their changes and publish.
	 * 
	 * @return
	 */
	public static boolean isReviewEnabled() {
	    // Review applies only to a provider that is not local.
	    return isStagingEnabled() && !isLocalStagingEnabled();
	}
	
	@ScriptCallable
	/**
	 * Detach all staged databases.
	 */
	public static void unstageAllDatabases() {
	    unstageAllDatabases(null);
	}
	
	/**
	 * Detach all staged databases.
	 */
	public static void unstageAllDatabases(SQLiteDatabase currentSqliteDb) {
	    synchronized (StagedChangesHelper.class) {
	        for (String db : dbsWithAttachedStage) {
	            File dbFile = new File(db);
	            // Paths whose file no longer exists are skipped. All entries are cleared after the
	            // loop whether or not each detach succeeded.
	            if (dbFile.isFile()) {
    	            SQLiteDatabase sqliteDb = null;
    	            boolean closeDB = true;
                    try {
                    	// File equality compares paths, so a caller connection for the same file
                    	// is used and left open.
                    	if (currentSqliteDb != null && new File(currentSqliteDb.getPath()).equals(dbFile)) {
                    		sqliteDb = currentSqliteDb;
                    		closeDB = false;
                    	} else {
                    		sqliteDb = GeoPackageManager.getInstance().getSQLiteDatabase(dbFile);
                    	}
                    	
                    	try {
                    		// The write lock keeps readers of this connection out while the schema
                    		// is detached.
                    		if (sqliteDb instanceof LockableSQLiteDatabase) {
                                ((LockableSQLiteDatabase) sqliteDb).acquireWriteLock();
                            }
	        
                    		ChangeFileDAO.detachDatabaseWithRetry(sqliteDb, STAGED_SCHEMA);
                    	} finally {
                    		if (sqliteDb instanceof LockableSQLiteDatabase) {
	                        	((LockableSQLiteDatabase) sqliteDb).releaseWriteLock();
	                        }
                    	}
                    } catch (SQLException e) {
                        LOG.error(StagedChangesHelper.class, e.getMessage(), e);
                    } finally {
                    	if (closeDB && sqliteDb != null) {
                    		sqliteDb.close();
                    	}
                    }
	            }
            }
	        dbsWithAttachedStage.clear();
	        // The staged tables are no longer reachable, so their cache entries are dropped and
	        // the next use checks the staged schema again.
	        cleanup();
	    }
	}
	
	/**
	 * Helper method that will copy a particular feature and update the stagedDb, returning the new ID.
	 * 
	 * @param baseFeatureTableName
	 * @param featureIdString
	 * @param db
	 * @return the new feature ID
	 * @throws SQLException
	 */
	public static Long copyFeatureToStagedIfRequired(String baseFeatureTableName, String featureIdString,
			StylePackage stylePackage, SQLiteDatabase db) throws SQLException {
		return copyFeatureToStagedIfRequired(baseFeatureTableName, featureIdString, stylePackage, db, true);
	}
	
	/**
	 * Helper method that will copy a particular feature and update the stagedDb, returning the new ID.
	 * 
	 * @param baseFeatureTableName the name of the base feature table that the featureIdString is in.
	 * @param featureIdString the ID of the feature to copy to staged.
	 * @param db the source LOCAL GPKG SQLite database.
	 * @param stylePackage the stylePackage for the feature.
	 * @param checkRoutes if true, then if the feature is for a route, a route, or point on a route the entire 
	 * route will be copied as well.
	 * @return the new ID of the feature in the new database.
	 * @throws SQLException
	 */
	public static Long copyFeatureToStagedIfRequired(String baseFeatureTableName, String featureIdString,
			StylePackage stylePackage, SQLiteDatabase db, boolean checkRoutes) throws SQLException {
		Long returnFeatureId = null;
		if (isStagingEnabled()) {
			
			SQLiteCursor cursor = null;
			try {
				// check to see if the feature is already in the staged DB, or if we need to copy it over
				cursor = db.rawQuery("select feature_uuid, 0 as staged from gpkg_feature_uuids u where feature_id = ? AND table_name = ?"
						+ " and not exists (select 0 from " + getTableName(db, "gpkg_feature_uuids") 
						+ " f where f.feature_uuid = u.feature_uuid) UNION ALL "
						+ "select feature_uuid, 1 as staged from " + getTableName(db, "gpkg_feature_uuids") + " where feature_id = ? AND table_name = ?"
						+ " ORDER BY staged desc",
						new String[]{featureIdString, baseFeatureTableName, featureIdString, baseFeatureTableName});
				
				String featureUuid = null;
				boolean featureUUIDStaged = false;
				if (cursor.moveToNext()) {
					featureUuid = cursor.getString(0);
					featureUUIDStaged = cursor.getInt(1) > 0;
				}
				
				cursor.close();

				// if the feature UUID has not been staged we should copy the feature first
				if (featureUuid != null && !featureUUIDStaged) {
					
					String pkColumn = GeoPackageManager.getPrimaryColumn(db, baseFeatureTableName);
					// The ID is quoted as a literal, so 12 becomes '12' and a'b becomes 'a''b'.
					String featureIdLiteral = toSqlLiteral(featureIdString);
					// copy the existing row (resets the PK) 
			
					returnFeatureId = copyTableRows(baseFeatureTableName, db, 
							"where " + pkColumn + " = " + featureIdLiteral, null);
					// now copy related records to the staged table for this feature
					Map<String, List<GeoPackageRelatedTable>> relatedTables = GeoPackageManager.getInstance().getRelatedTables(db, baseFeatureTableName);
					
					if (relatedTables != null && !relatedTables.isEmpty()) {
					
						for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
		
							String foreignTable = e.getKey();
							List<GeoPackageRelatedTable> relations = e.getValue();
							
							List<String> bindStrings = new LinkedList<String>();
							
							String sql = GeoPackageManager.getInstance().generateRelatedDataSql(db, foreignTable, 
									relations, featureIdString, bindStrings, false, true, false);
							List<TableColumn> columns = GeoPackageManager.getInstance().getRelationColumns(foreignTable, db);
							String colString = GeoPackageManager.getInstance().getRelationColumnsString(null, columns, true, null);
							
							// copy the related records
							db.execSQL("insert into " + getTableName(db, foreignTable) + " (" + colString + ") " + sql, bindStrings.toArray());
							
							// build the string required to now deal with the gpkg_feature_uuids records from the 
							// related table records we just copied over
							String pk = GeoPackageManager.getPrimaryColumn(db, foreignTable);
							List<String> featureUuidBindStrings = new LinkedList<String>();
							featureUuidBindStrings.add(foreignTable);
							featureUuidBindStrings.add(pk);
							featureUuidBindStrings.addAll(bindStrings);
							// The order must match the placeholders: table_name and column_name,
							// then the binds of sql, then the upper-cased table name. For example,
							// table "roads", key "fid" and binds [7] give [roads, fid, 7, ROADS].
							featureUuidBindStrings.add(foreignTable.toUpperCase());
						
							// copy the related feature UUID records
							db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") + " (table_name, column_name, feature_id, feature_uuid) " 
										+ "select ?, ?, t." + pk + ", f.feature_uuid from ("
										+ sql + ") t join gpkg_feature_uuids f on (f.feature_id = t." + pk + " and upper(f.table_name) = ?)", featureUuidBindStrings.toArray());
							
							// now log the relevant changes
							featureUuidBindStrings.clear();
							// This insert has one leading placeholder, not two, so the key column
							// is left out here.
							featureUuidBindStrings.add(foreignTable);
							featureUuidBindStrings.addAll(bindStrings);
							featureUuidBindStrings.add(foreignTable.toUpperCase());
							
							db.execSQL("insert into " + getTableName(db, "gpkg_change_log") + " (table_name, feature_uuid, change_type) "
									+ "select ?, f.feature_uuid, 'UPDATE' from (" + sql + ") t join gpkg_feature_uuids f "
									+ "on (f.feature_id = t." + pk + " and upper(f.table_name) = ?)", featureUuidBindStrings.toArray());
		
							// copy the mapping table records for the relations as well
							
							for (GeoPackageRelatedTable relatedTable : relations) {
								SQLiteCursor mappingsCursor = null;
						        try {
									if (relatedTable.hasMappingTable()) {
										//1. Populate the required strings
										String globalIdSQL = "select " + relatedTable.getPrimaryColumn() +
																" from " + baseFeatureTableName +
																" where " + pkColumn + " = " + featureIdLiteral;
										 
										// With appendSchema false the bare name is used, so these
										// subqueries read the mapping rows in main while the
										// inserts below write to staged.
										String mappingIdsSQL = "select id from " + getTableName(db, relatedTable.getMappingTableName(), false) + " where base_id = (" + globalIdSQL + ")";
										String uuidsSQL = "select feature_uuid from gpkg_feature_uuids where upper(table_name) = '" + relatedTable.getMappingTableName().toUpperCase() + "' and feature_id in (" + mappingIdsSQL + ")";
										
										//2. Do the insert actions
										//create insert for mapping
										db.execSQL("insert into " + getTableName(db, relatedTable.getMappingTableName()) + "(base_id, related_id) select base_id, related_id from " +
												getTableName(db, relatedTable.getMappingTableName(), false) +
												" where base_id = (" + globalIdSQL + ")"
												);
										//create insert for gpkg_feature_uuids
										db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") + " (table_name, column_name, feature_id, feature_uuid) " +
												"select table_name, column_name, feature_id, feature_uuid from gpkg_feature_uuids where upper(table_name) = '" + relatedTable.getMappingTableName().toUpperCase() + "'" +
												" and feature_uuid in (" +  uuidsSQL + ")"
												);
										//create insert for gpkg_change_log
										db.execSQL("insert into " + getTableName(db, "gpkg_change_log") + " (table_name, feature_uuid, change_type) "
												+ "select table_name, feature_uuid, 'UPDATE' from gpkg_change_log where feature_uuid in (" + uuidsSQL + ")");

										
										//for each mapped mapping_uuid:
										//  update gpkg_feature_uuids, set feature_id to new mapping id, where feature_uuid = current uuid
										mappingsCursor = db.rawQuery("select mt.base_id, mt.related_id, gfu.feature_uuid from " + getTableName(db, relatedTable.getMappingTableName(), false) + " mt" +
							 										" left join gpkg_feature_uuids gfu" +
							 										" on mt.id = gfu.feature_id where upper(gfu.table_name) = '" + relatedTable.getMappingTableName().toUpperCase() + "'" +
							 										" and mt.base_id = (" + globalIdSQL + ")" +
								 									"", null);
										while (mappingsCursor.moveToNext()) {	
											String baseId = mappingsCursor.getString(0);
											String relatedId = mappingsCursor.getString(1);
											String uuid = mappingsCursor.getString(2);
											
											db.execSQL("update " + getTableName(db, "gpkg_feature_uuids") + " set feature_id = " +
														"(select id from " +  getTableName(db, relatedTable.getMappingTableName()) + " where base_id = ? and related_id = ?) " + 
														"where upper(table_name) = '" + relatedTable.getMappingTableName().toUpperCase() + "' and feature_uuid = ?",
														new String[]{baseId, relatedId, uuid});
													
										}
										
									}
								} catch (Exception e1) {
									LOG.error(StagedChangesHelper.class, e1.getMessage(), e1);
								} finally {
	                                if (mappingsCursor != null) {
	                                    mappingsCursor.close();
	                                }
								}
							}
						}
					}
	
					//copy the feature UUID values from the base record
					db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") +" (table_name, column_name, feature_id, feature_uuid)"
									+ " values (?, ?, ?, ?)"
									, new Object[]{baseFeatureTableName, pkColumn, Long.toString(returnFeatureId), featureUuid});
					
					// copy geometries
					HashMap<String, String> subValues = new HashMap<String, String>();
					if (GeoPackageManager.hasTable(db, baseFeatureTableName + "_geometries")) {
						// The geometry rows are rewritten to refer to the new staged feature ID.
						subValues.put("feature_id", Long.toString(returnFeatureId));
						copyTableRows(baseFeatureTableName + "_geometries", db, 
								"where feature_id = " + featureIdLiteral, subValues);
						
					}
					
					// copy the style links if available
					if (stylePackage != null &&  GeoPackageManager.hasTable(db, baseFeatureTableName + "_style_links")) {
						
						String styleLinksTable = baseFeatureTableName + "_style_links";
						
						// get all the rules that are being used by the feature
						cursor = db.rawQuery("SELECT rule_id FROM " + styleLinksTable + " where feature_id = ?", new String[]{featureIdString});
						
						// The set removes duplicates, so each rule is copied once even if several
						// links use it.
						Set<Long> ruleIds = new HashSet<Long>();
						while (cursor.moveToNext()) {
							ruleIds.add(cursor.getLong(0));
						}
						cursor.close();
						
						for (long ruleId : ruleIds) {
							
							long newRuleId = copyTableRows(stylePackage.getName() + "_style_rules", db, 
									"where id = '" + ruleId + "'", null);
							
							//copy the style rule UUID values from the copied feature
							cursor = db.rawQuery("select feature_uuid from gpkg_feature_uuids where upper(table_name) = upper('" + stylePackage.getName() + "_style_rules')" + " and " +
											"feature_id = ?", new String[]{ruleId + ""});
							boolean hasFeatureUuid = cursor.moveToNext();
							if (hasFeatureUuid) {
								String ruleUuid = cursor.getString(0);
								db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") +" (table_name, column_name, feature_id, feature_uuid)"
										+ " values (?, ?, ?, ?)"
										, new Object[]{stylePackage.getName() + "_style_rules", "id", Long.toString(newRuleId), ruleUuid});
							}
							cursor.close();
							
							subValues.clear();
							// The copied styles are rewritten to refer to the new rule ID.
							subValues.put("rule_id", Long.toString(newRuleId));
							
							// now that we have the rule transferred we need to add the styles as required
							
							long styleId = copyTableRows(stylePackage.getName() + "_styles", db, 
									"where rule_id = '" + ruleId + "'", subValues);

							// copy the style UUID from the source database if available
							if (hasFeatureUuid) {
								cursor = db.rawQuery("select feature_uuid from gpkg_feature_uuids where upper(table_name) = upper('" + stylePackage.getName() + "_styles')" + " and " +
										"feature_id = (select id from " + stylePackage.getName() + "_styles " +
										"where rule_id = ?)", new String[]{ruleId + ""});
								cursor.moveToNext();
								String styleUuid = cursor.getString(0);
								cursor.close();
								db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") +" (table_name, column_name, feature_id, feature_uuid)"
										+ " values (?, ?, ?, ?)"
										, new Object[]{stylePackage.getName() + "_styles", "id", Long.toString(styleId), styleUuid});
							}
							
							// add the new links to the staged style table
							db.execSQL("INSERT INTO " + getTableName(db, styleLinksTable) + " (feature_id, rule_id) "
							+ "VALUES (?,?)", new Object[]{Long.toString(returnFeatureId), Long.toString(newRuleId)});
							
							//copy the feature UUID values from the base record for the style link
							if (hasFeatureUuid) {
								cursor = db.rawQuery("select feature_uuid from gpkg_feature_uuids where upper(table_name) = upper('" + styleLinksTable + "') and " +
										"feature_id = ?", new String[]{featureIdString});
								cursor.moveToNext();
								String styleLinkUuid = cursor.getString(0);
								cursor.close();
								db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") +" (table_name, column_name, feature_id, feature_uuid)"
										+ " values (?, ?, ?, ?)"
										, new Object[]{styleLinksTable, "feature_id", returnFeatureId, styleLinkUuid});
							}
							
							// The style found under the old rule ID is given the new staged ID and
							// registered again in the package.
							Style style = stylePackage.getAvailableStyle(ruleId);
							style.setId(newRuleId);
							stylePackage.addAvailableStyle(style);
						}
					}
					
					// now copy the metadata required for the feature in case any of it has been updated
					ChangeFileDAO.copyMetadata(db, baseFeatureTableName, returnFeatureId, "WHERE " + pkColumn + " = " + featureIdLiteral, null, STAGED_SCHEMA);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// here we have just copied the main feature.  If this is already part of a route
			//   We should do it (or expand it if its a point) and then do any edits that result from that.
			
			if (checkRoutes) {
				GeoPackage gpkg = GeoPackageManager.getInstance().getGeoPackage(db.getPath(), false);
				if (gpkg == null) {
					// A database with no registered GeoPackage gets no route handling.
					return returnFeatureId;
				}
				
				GeoPackageFeatureLayer fLayer = null;
				for (GeoPackageLayer layer : gpkg.getLayers()) {
					if (baseFeatureTableName.equalsIgnoreCase(layer.getTableName())) {
						// The matching layer is cast to a feature layer, so a layer of any other
						// type throws ClassCastException.
						fLayer = (GeoPackageFeatureLayer) layer;
						break;
					}
				}
				
				if (fLayer != null) {
					
					if (GeoPackageRouteKeeper.isRouteLayer(fLayer)) {
						//if route layer
						//    expand the route (fetching required records from the currently connected DB)
						//    update any routes affected by expansion of the route
						
						GeoPackageRouteFeature routeFeature = (GeoPackageRouteFeature) fLayer.createGeoPackageFeature(Long.parseLong(featureIdString), -1L, 1, null);
						routeFeature.processData();
						
						GeoPackageRouteKeeper.augmentRouteFeatures(Arrays.asList(new GeoPackageRouteFeature[]{routeFeature}), db);
						for (GeoPackageRoutePointFeature pointFeature : routeFeature.getPointFeatures()) {
							
							Long pointFeatureId = copyFeatureToStagedIfRequired(pointFeature.getTableName(), pointFeature.getId(), pointFeature.getGeoPackageFeatureLayer().findStylePackage(), db, false);
							
							// we are only interested in the points that have been staged
							if (pointFeatureId != null) {
								// log the point as updated so publish knows it needs to fetch some routes.
								GeoPackageFeatureWriter.insertChangeLogEntry(
										db, 
										pointFeature.getGeoPackageFeatureLayer().getTableName(), 
										pointFeatureId + "", RevisionsDAO.ChangeType.UPDATE);
							}
						}
					} else if (GeoPackageRouteKeeper.isRoutePointsLayer(fLayer)) {
						
						// grab the copied point feature, fetch the associated route and copy that too.
						// augment the route points in case any were impacted.
						
						// overwrite ID with the returnFeatureId if it exists in case its a new point
						
						GeoPackageRoutePointFeature pointFeature = (GeoPackageRoutePointFeature) fLayer.createGeoPackageFeature(
																		returnFeatureId != null ? returnFeatureId : Long.parseLong(featureIdString), -1L, 1, null);
						
						// The staged flag is set only for the load so the point is read from the
						// staged database, then restored.
						pointFeature.setStaged(true); // trick to make it use the staged DB
						pointFeature.processData();
						pointFeature.setStaged(false);
						
						GeoPackageRouteKeeper.augmentRoutePointFeatures(Arrays.asList(new GeoPackageRoutePointFeature[]{pointFeature}), db);
						
						GeoPackageRouteFeature routeFeature = pointFeature.getRouteFeature();

						if (routeFeature != null) {
							copyFeatureToStagedIfRequired(routeFeature.getTableName(), routeFeature.getId(), routeFeature.getGeoPackageFeatureLayer().findStylePackage(), db, true);
						}
						return returnFeatureId;
					}
				}
			}
		}
		
		return returnFeatureId;
	}
	
	/**
	 * The generic method that will copy rows and return the ID for the new row.  substitutionValues is a map of columns and new values to assign
	 * 
	 * @param tableName
	 * @param db
	 * @param whereClause
	 * @param substitutionValues
	 * @return the ID for the new row
	 * @throws SQLException
	 */
	private static long copyTableRows(String tableName, SQLiteDatabase db, String whereClause, HashMap<String, String> substitutionValues) throws SQLException {
		
		// ensures the table is staged
		getTableName(db, tableName);
		String pkColumn = GeoPackageManager.getPrimaryColumn(db, tableName);
		Set<String> ignoreColumns = new HashSet<String>();
		ignoreColumns.add(pkColumn);
		
		// ignoreColumns holds the key so a fresh one is assigned. substitutionValues overrides the
		// named columns with fixed values.
		db.execSQL(RevisionsDAO.createCopyDataStatement(RevisionsDAO.ChangeType.INSERT, StagedChangesHelper.STAGED_SCHEMA, tableName, tableName, whereClause, ignoreColumns, substitutionValues, db, new HashMap<String, LinkedList<TableColumn>>(), true, null));
	
		// This is the ID of the last inserted row, so if the filter matches several rows only the
		// last one's ID is returned.
		return RevisionsDAO.getLastInsertedRowId(db);
	}
		
	@ScriptCallable
	public static void cleanup() {
		STAGED_TABLES_CACHE.clear();
	}

	/**
	 * Renders a value as a quoted SQL string literal.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * For a particular gpkg, refresh all the features layers based on current entries in gpkg_contents
	 * 
	 * @param gpkg
	 */
	private static void refreshAllLayers(GeoPackage gpkg) {
		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
			
			db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile());
			if (GeoPackageManager.getInstance().isRevisable(db)) {
			    
				setupChangeStaging(db);
				
				// Contents from main and staged are merged and grouped per table, so the bounds
				// cover both. The staged part is added only when staging is enabled.
				cursor = db.rawQuery("select table_name, min(min_x), max(max_x), min(min_y), max(max_y) "
						+ "from ("
						+ "	select * "
						+ "	from gpkg_contents "
						+ (isStagingEnabled() ? "	union all "
						+ "	select * "
						+ "	from staged.gpkg_contents" : "")
						+ ") "
						+ "where data_type = 'features' "
						+ "group by table_name", new String[]{});
				
				while (cursor.moveToNext()) {
					
					// A row with any null extent is skipped, and the layer keeps its earlier
					// bounds.
					if (cursor.isNull(1) || cursor.isNull(2) || cursor.isNull(3) || cursor.isNull(4)) {
						continue;
					}
					
					String tableName = cursor.getString(0);
					
					match:
					for (GeoPackageLayer layer : gpkg.getLayers()) {
						if (layer instanceof GeoPackageFeatureLayer) {
							GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) layer;
							
							if (tableName.equalsIgnoreCase(featureLayer.getTableName())) {
								
								SRS srs = featureLayer.getSRS();
								// The query columns are min_x, max_x, min_y, max_y, so indexes 1,
								// 3, 2, 4 pass min_x, min_y, max_x, max_y. For example 0, 10, 5,
								// 20 gives (0, 5, 10, 20).
								Envelope layerBounds = new Envelope(srs, cursor.getDouble(1), cursor.getDouble(3), 
										cursor.getDouble(2), cursor.getDouble(4));
								
								// clip the layer bounds to the SRS bounds if required
								if (PropertyManager.booleanValueForKey("CLIP_BOUNDS_TO_SRS_BOUNDS") && 
										layerBounds != null && srs.getProjectionInfo() != null) {
									
									Envelope srsBounds = srs.getProjectionInfo().getBounds();
									
									if (srsBounds != null && !srsBounds.contains(layerBounds)) {
										LOG.warn(GeoPackageManager.class, "Bounds was invalid for layer " + featureLayer.getTitle());
										// A clone of the SRS bounds is clipped against, not the
										// bounds object itself.
										layerBounds = layerBounds.clip(((Geometry) srsBounds.clone()).getEnvelope());
									}
								}
								
								layer.setBounds(layerBounds);
								
								// Only the first layer whose table matches is updated.
								break match;
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
		    LOG.error(StagedChangesHelper.class, e.getMessage(), e);
		} finally {
            
			if (cursor != null) {
				cursor.close();
			}
	        if (db != null) {
	            db.close();
	        }
		}
	}
	
	public static void postProcessInboundChangeFile(File originalFile, File changeFile) {
	    if (!isLocalStagingEnabled()) {
	        return;
	    }
	    postProcessChangeFile(stagedDbProvider.getStagedDatabaseFile(originalFile), changeFile);
    }

    public static void postProcessChangeFile(File stagedFile, File changeFile) {
		
		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try {
		    db = GeoPackageManager.getInstance().getSQLiteDatabase(stagedFile);
		    
			// The change file is attached under its own schema and detached again in finally.
			db.execSQL("attach database '" + changeFile.getAbsolutePath().replace("'", "''") + "' as stagedChanges");
			
			// A staged file without gpkg_feature_uuids has nothing to clean up.
			if (hasTable(db, "gpkg_feature_uuids")) {
				
				StringBuilder sb = new StringBuilder();
				// This selects features changed only by revisions in the change file and by no
				// other revision. Their staged rows are removed below.
				sb.append("select distinct f.table_name, f.feature_id ");
				sb.append("from gpkg_change_log c ");
				sb.append("join gpkg_feature_uuids f on (f.feature_uuid = c.feature_uuid) ");
				sb.append("where c.revision_uuid in (");
				sb.append("   select revision_uuid from stagedChanges.gpkg_revisions");
				sb.append(") and c.feature_uuid not in (");
				sb.append("   select c2.feature_uuid ");
				sb.append("   from gpkg_change_log c2 ");
				sb.append("   where c2.revision_uuid not in (");
				sb.append("      select revision_uuid from stagedChanges.gpkg_revisions");
				sb.append("   )");
				sb.append(")");
				cursor = db.rawQuery(sb.toString(), new String[]{});
				
				Map<String, Set<Long>> featureMap = new HashMap<String, Set<Long>>();
				
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(0);
					long featureId = cursor.getLong(1);
					
					Set<Long> idSet = featureMap.get(tableName);
					if (idSet == null) {
						idSet = new HashSet<Long>();
						featureMap.put(tableName, idSet);
					}
					idSet.add(featureId);
				}

				cursor.close();
				cursor = null;
				
				for (Map.Entry<String, Set<Long>> e : featureMap.entrySet()) {
					String tableName = e.getKey();
					Set<Long> idSet = e.getValue();
					
					String pk = GeoPackageManager.getPrimaryColumn(db, tableName);
					sb.setLength(0);
					sb.append("delete from ");
					sb.append(tableName);
					sb.append(" where ");
					sb.append(pk);
					sb.append(" in (");
					boolean first = true;
					// IDs are longs, so they are appended without quoting. For example {3, 8}
					// gives "delete from roads where fid in (3,8)". A set here is never empty.
					for (long id : idSet) {
						if (first) {
							first = false;
						} else {
							sb.append(",");
						}
						sb.append(id);
					}
					sb.append(")"); 
					
					db.execSQL(sb.toString());
				}
				
				sb.setLength(0);
				// The order matters. Feature rows are deleted first because finding them needs the
				// change log. Orphaned UUIDs go after the log entries, since that delete depends
				// on the log. Revisions come last.
				sb.append("delete from gpkg_change_log where revision_uuid in (");
				sb.append("select revision_uuid from stagedChanges.gpkg_revisions)");
				
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("delete from gpkg_feature_uuids where feature_uuid not in(");
				sb.append("select feature_uuid from gpkg_change_log)");
				
				db.execSQL(sb.toString());
				
				sb.setLength(0);
				sb.append("delete from gpkg_revisions where revision_uuid in (");
				sb.append("select revision_uuid from stagedChanges.gpkg_revisions)");
				
				db.execSQL(sb.toString());
				
				//clean up the initial revision record
				db.execSQL("delete from gpkg_revisions where parent_revision_uuid is null");
			}
		} catch (SQLException e) {
			// Only SQLException is caught. The change file is still detached in finally.
			LOG.error(StagedChangesHelper.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
			    ChangeFileDAO.detachDatabaseWithRetry(db, "stagedChanges");
				db.close();
			}
		}
	}
}
