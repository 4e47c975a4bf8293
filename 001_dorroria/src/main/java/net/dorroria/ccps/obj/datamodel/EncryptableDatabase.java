/*
 * Database backed by a lazily opened SQLiteDatabase handle held in the database field. getDatabase
 * opens the file once, creating the version table and, for new GeoPackage files, the base tables;
 * later calls reuse that handle until close clears it. The query, exec and transaction methods
 * forward to the handle, do nothing when it is not open, and log instead of throwing on
 * SQLException. changePassword either encrypts a plain file into a new keyed file or rekeys an
 * encrypted one, and getAttachCommand builds the ATTACH statement DataModel runs for this file.
 */
package net.dorroria.ccps.obj.datamodel;

import java.io.File;
import java.util.Formatter;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class EncryptableDatabase extends Database {

    /**
     * Path and key go inside single-quoted literals whose quotes the caller doubles; the alias
     * arrives already double-quoted.
     */
    public static final String ATTACH_DATABASE_COMMAND =
            "ATTACH DATABASE '%s' AS %s KEY '%s'";
    public static final int VERSION = 2;
    private static final Logger LOG = LoggerFactory.getLogger();

    protected SQLiteDatabase database;

    public EncryptableDatabase() {

    }

	@Override
	public void initConnection() {
		try {
			// Uses the database name as file name and an empty password; a failure is logged and
			// leaves the handle null.
			getDatabase(getName(), "");
		} catch (SQLException e) {
			LOG.error(EncryptableDatabase.class, e.getMessage(), e);
		}
	}

	@Override
	public synchronized void close() {
        if (database != null) {
        	database.close();
        	// Clearing the field lets the next getDatabase reopen the file.
        	database = null;
        }
		
	}

    public boolean changePassword(String databaseFileName, String oldPassword, String newPassword) {
        SQLiteCursor cursor = null;

        // Null passwords or a blank new password give false; identical passwords give true without
        // touching the file.
        if (oldPassword != null && newPassword != null && !newPassword.trim().equals("")) {
            if (oldPassword.equals(newPassword)) {
                return true;
            }

            try {
                if (database == null) {
                    // Opens only when no handle exists; an open handle is used as it is.
                    getDatabase(databaseFileName, oldPassword);
                }

                // A blank old password means the file is unencrypted, so it is exported into a new
                // keyed file rather than rekeyed.
                if (oldPassword.trim().equals("")) {
                    File dbFile = createDatabaseFile("encrypted.db");
                    database.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath().replace("'", "''") + "' AS encrypted KEY '" + newPassword.replace("'", "''") + "'");
                    // sqlcipher_export copies the schema and data of main into the attached
                    // encrypted database.
                    cursor = database.rawQuery("SELECT sqlcipher_export('encrypted')", new String[0]);
                    database.execSQL("DETACH DATABASE encrypted");

                    File oldFile = SQLiteDatabaseFactory.getDatabasePath(databaseFileName + ".db");

                    // The plain file is replaced by the encrypted copy under the original name.
                    oldFile.delete();

                    File encrypted = SQLiteDatabaseFactory.getDatabasePath("encrypted.db");
                                
                    encrypted.renameTo(oldFile.getAbsoluteFile());

                    // Closing drops the handle to the replaced file so the next open reads the
                    // encrypted one.
                    close();
                } else {
                    // For an encrypted file the current key is supplied first, then rekey
                    // re-encrypts it under the new one.
                    database.execSQL("PRAGMA key='" + oldPassword.replace("'", "''") + "'");
                    database.execSQL("PRAGMA rekey='" + newPassword.replace("'", "''") + "'");
                }
            } catch (Exception e) {
                // Any exception, from SQL or file handling, reports false; the cursor is still
                // closed in finally.
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return false;
        }

        return true;
    }
    
	@Override
	public void startSymmetricDSService(String url, String id, String nodeGroup) {
    	// Not applicable for this class
	}

    public SQLiteDatabase getDatabase(String fileName, String password) throws SQLException {
        if (database == null) {       
    		// Appends the type as extension when missing: orders with type gpkg opens orders.gpkg,
    		// while orders.gpkg is kept unchanged.
    		if (!fileName.endsWith("." + getType().toString())) {
    			fileName = fileName + "." + getType().toString();
    		}
			
			// open flags: create if necessary
			database = SQLiteDatabaseFactory.openDatabase(fileName, 268435456, false);

	        // if we have scripts, then we need a version table to run them.
            boolean isVersion0 = false;
            SQLiteCursor c = null;
            // The version table is only created for databases that have upgrade scripts.
            boolean shouldVersion = getScripts() != null && !getScripts().isEmpty();
	        
            if (shouldVersion) {
	            database.execSQL("CREATE TABLE IF NOT EXISTS version (version INTEGER)");
	            
	            try {
		            c = database.rawQuery("select version from version", new String[0]);
		
		            // did we create the database during this session?
		 
		            if (!c.moveToNext()) {
		                // An empty version table marks a new file, so it starts at version 0 and a
		                // later upgrade runs every script above 0.
		                database.execSQL("INSERT INTO version (version) VALUES (0)");

		                isVersion0 = true;
		            }
	            } finally {
	            	if (c != null) {
	            		c.close();
	            	}
	            }
            }
	            
	        // Turn on foreign key support
	        database.execSQL("PRAGMA foreign_keys=ON;");
	        
	        // Set sync off for performance
	        database.execSQL("PRAGMA synchronous=OFF;");
	        
	        
			try {
				// A Spatialite failure is logged and the open continues without it.
				GeoPackageManager.enableSpatialite(database);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }

            // only run base table creation the first time and if version-ed
	        if (shouldVersion && getType().equals(Type.gpkg) 
	        		&& isVersion0) {

	            c = null;
	            
	            try {
	            	// Runs only on the first open of a versioned GeoPackage file; stepping the
	            	// cursor once executes the function.
	            	c = database.rawQuery("SELECT gpkgCreateBaseTables()", new String[0]);
	            	
	            	c.moveToNext();
	            } finally {
	            	if (c != null) {
	            		c.close();
	            	}
	            }   
	        }
		}

        return database;
    }

    private File createDatabaseFile(String fileName) {
        // mkdirs on the file path creates its parent directories, and deleting the leaf directory
        // leaves that path free for the new file.
        File databaseFile = SQLiteDatabaseFactory.getDatabasePath(fileName);

        if (!databaseFile.exists()) {
            databaseFile.mkdirs();
            databaseFile.delete();
        }

        return databaseFile;
    }

	@Override
	public boolean testConnection(String databaseFileName, String password) {
		try {
			// An already open handle is returned without opening databaseFileName.
			return getDatabase(databaseFileName, password) != null;
		} catch (SQLException e) {
			LOG.error(EncryptableDatabase.class, e.getMessage(), e);
		}
		
		return false;
	}
	
	@Override
	public String getPath() {
		if (database != null) {
			return database.getPath();
		}
		
		// Empty when no handle is open.
		return "";
	}
	

	@Override
	public SQLiteCursor rawQuery(String sql, String[] selectionArgs) {
		if (database != null) {
			try {
			return database.rawQuery(sql, selectionArgs);
			} catch (SQLException e) {
				LOG.error(EncryptableDatabase.class, e.getMessage(), e);
			}
		}
		
		// null both when no handle is open and when the query fails.
		return null;
	}

	@Override
	public void execSQL(String sql) {
		if (database != null) {
			try {
				database.execSQL(sql);
			} catch (SQLException e) {
				LOG.error(EncryptableDatabase.class, e.getMessage(), e);
			}
		}

	}

	@Override
	public void execSQL(String[] sql) {
		if (database != null) {
			try {
				database.execSQL(sql);
			} catch (SQLException e) {
				LOG.error(EncryptableDatabase.class, e.getMessage(), e);
			}
		}
	}

	@Override
	public void execSQL(String sql, Object[] bindArgs) {
		if (database != null) {
			try {
				database.execSQL(sql, bindArgs);
			} catch (SQLException e) {
				LOG.error(EncryptableDatabase.class, e.getMessage(), e);
			}
		}
	}

	@Override
	public void delete(String table, String whereClause, String[] whereArgs) {
		if (database != null) {
			// The WHERE clause is added only when non-blank, and whereArgs become bind arguments:
			// table t, clause id=? and args {"5"} run DELETE FROM t WHERE id=? with 5 bound.
			execSQL("DELETE FROM " + table + (whereClause != null && !whereClause.trim().equals("") ? " WHERE " + whereClause : ""), whereArgs);
		}
	}

	@Override
	public void beginTransaction() {
		if (database != null) {
			database.beginTransaction();
		}
		
	}

	@Override
	public void setTransactionSuccessful() {
		if (database != null) {
			database.setTransactionSuccessful();
		}
	}

	@Override
	public void endTransaction() {
		if (database != null) {
			database.endTransaction();
		}
	}

	@Override
	public String getAttachCommand(String dbPrefix, String password) {
        Formatter formatter = new Formatter();

        // Example: path /data/it's.sqlite, prefix orders and password pw give ATTACH DATABASE
        // '/data/it''s.sqlite' AS "orders" KEY 'pw'; a null password is written by Formatter as
        // the text null.
        String formattedCommand = formatter.format(EncryptableDatabase.ATTACH_DATABASE_COMMAND, 
                getPath().replace("'", "''"), quoteIdentifier(dbPrefix), password == null ? null : password.replace("'", "''")).toString();

        formatter.close();
                
		return formattedCommand;
	}

	private static String quoteIdentifier(String identifier) {
		// Null stays null; otherwise embedded double quotes are doubled inside the surrounding
		// quotes.
		return identifier == null ? null : "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

}
