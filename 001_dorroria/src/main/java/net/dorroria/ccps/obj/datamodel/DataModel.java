/*
 * Singleton that opens the primary database and attaches secondary databases by prefix, issuing
 * ATTACH, DETACH and version statements through SQL. Secondary definitions are registered by name
 * as templates; getSecondaryDatabase copies one into a fresh Database from DatabaseFactory and
 * caches it per prefix in openDatabases until detachDatabase removes and closes it. initialize
 * must run after setPrimaryDatabase and addSecondaryDatabase: it opens the primary, runs its
 * upgrade scripts, then attaches every onStart secondary. Upgrades read and write a version table
 * qualified by the attach prefix.
 */
package net.dorroria.ccps.obj.datamodel;

import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class DataModel implements CCPSLoadable {

    /**
     * Callers double single quotes in the prefix before formatting, so O'Neil becomes 'O''Neil'.
     */
    public static final String DETACH_DATABASE_COMMAND =
            "DETACH DATABASE '%s'";
	
	private Database primaryDatabase;
	/**
	 * Keyed by Database.getName(); a second definition with the same name replaces the first.
	 */
	private Map<String, Database> secondaryDatabases = new HashMap<String, Database>();

    /**
     * Keyed by attach prefix, not name, so one definition can be open under several prefixes at
     * once.
     */
    private HashMap<String, Database> openDatabases = new HashMap<String, Database>();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DataModel instance;

    private DataModel() {	
    }
    
    public void setPrimaryDatabase(Database primaryDatabase) {
        this.primaryDatabase = primaryDatabase;
    }
    
    public void addSecondaryDatabase(Database database) {
        secondaryDatabases.put(database.getName(), database);
    }
    
    public void initialize() {
        // initialize the primary database on start.
        if (primaryDatabase != null) {
            primaryDatabase.initConnection();

            // An empty prefix means the version table of the primary is read unqualified.
            upgradeDatabase("", primaryDatabase);

            initSecondaryOnStartDatabases();
        }
    }

    private void initSecondaryOnStartDatabases() {
        // initialize any secondary databases that are marked to be OnStart as well.
        for (Database database : secondaryDatabases.values()) {
        	if (database.getLoad().equals(Database.Load.onStart)) {
        		// The name serves as prefix and file name here, with an empty password.
        		attachDatabase(database.getName(), database.getName(), "");
        	}
        }
    }
    
    public Database getSecondaryDatabase(String prefix) {
        return getSecondaryDatabase(prefix, prefix);
    }

    /**
     * Returns the instance cached under prefix if any; otherwise copies the named template into a
     * new Database. An unknown name leaves the new instance with default fields, since populate
     * ignores null.
     */
    private Database getSecondaryDatabase(String name, String prefix) {
        if (openDatabases.containsKey(prefix)) {
            return openDatabases.get(prefix);
        }

        Database database = DatabaseFactory.createDatabase();
        
        database.populate(secondaryDatabases.get(name));
        
        openDatabases.put(prefix, database);

        return database;
    }

    private void closeDatabase(String prefix) {
        Database database = openDatabases.remove(prefix);

        if (database != null) {
            database.close();
        }
    }
    
    private void upgradeDatabase(String databasePrefix, Database database) {
        // if we have scripts, run them as appropriate if the version number is high enough.
    	if (database.getScripts() != null && !database.getScripts().isEmpty()) {
            // Example: stored version 1 with scripts 1, 2, 3 runs 2 and 3, runScripts returns 3
            // and the table is set to 3. When no script is newer it returns -1 and nothing is
            // written.
            int version = SQL.selectInteger("SELECT version FROM " + databasePrefix + "version");

            int latestVersion = database.runScripts(version);
            
            if (latestVersion > version) {
            	SQL.execute("UPDATE " + databasePrefix + "version SET version=" + latestVersion);
            }

        }
    }

    @ScriptCallable
    public boolean changeDatabasePassword(String databaseName, String dbPrefix, String databaseFileName, String oldPassword, String newPassword) {
    	Database database = getSecondaryDatabase(databaseName, dbPrefix);
    	
    	if (database instanceof EncryptableDatabase) {
    		return ((EncryptableDatabase) database).changePassword(databaseFileName, oldPassword, newPassword);
    	} 
    	
    	return false;
    }
    
    @ScriptCallable
    public void attachDatabase(String databaseName, String databaseFileName, String password) {
        attachDatabase(databaseName, databaseName, databaseFileName, password);
    }

    @ScriptCallable
    public void attachDatabase(String databaseName, String databasePrefix, String databaseFileName, String password) {
        // Detaching first also closes any instance cached under this prefix, so the lookup below
        // builds a fresh one.
        detachDatabase(databasePrefix);
        
        Database database = getSecondaryDatabase(databaseName, databasePrefix);

        // testConnection opens the file, which gives getPath the path used in the ATTACH command;
        // if it fails nothing is attached or upgraded.
        if (database.testConnection(databaseFileName, password)) {
            SQL.execute(database.getAttachCommand(databasePrefix, password));

            // Quoting keeps odd prefixes valid: a"b becomes "a""b", so the table read is
            // "a""b".version.
            upgradeDatabase(quoteIdentifier(databasePrefix) + ".", database);
        }

    }
    
    @ScriptCallable
    public void detachDatabase(String dbPrefix) {
        if (isDatabaseAttached(dbPrefix)) {
            Formatter formatter = new Formatter();

            String command = formatter.format(DETACH_DATABASE_COMMAND, dbPrefix.replace("'", "''")).toString();

            formatter.close();
            
            SQL.execute(command);

            closeDatabase(dbPrefix);
        }
    }

    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public boolean isDatabaseAttached(String dbPrefix) {
        // Each row describes one database on the connection; its name column holds main, temp or
        // an attach alias.
        List<HashMap<String, Object>> dbList = SQL.selectObjects("pragma database_list");

        if (dbList != null) {

            for (HashMap<String, Object> dbMap : dbList) {
                String db = (String) dbMap.get("name");

                if (dbPrefix.equals(db)) {
                    return true;
                }
            }
        }

        return false;
    }

    public Database getWritableDatabase() {
        return primaryDatabase;
    }

    @ScriptCallable
    public void startSymmetricDSService(String databaseName, String url, String id, String nodeGroup) {
		// The name is compared against the primary first; any other name goes through the prefix
		// cache with the name as prefix.
		if (primaryDatabase.getName().equals(databaseName)) {
			primaryDatabase.startSymmetricDSService(url, id, nodeGroup);
		} else {
			Database database = getSecondaryDatabase(databaseName, databaseName);
			
			if (database != null) {
				database.startSymmetricDSService(url, id, nodeGroup);
			}
		}
	}
    
    @ScriptCallable
    public static DataModel getInstance() {
    	if (instance == null) {
            synchronized (DataModel.class) {
            	if (instance == null) {
            		instance = new DataModel();
                }
            }
        }
    	
    	return instance;
    }

	public void close() {
		if (primaryDatabase != null) {
			primaryDatabase.close();
		}
		
		// Closes the registered templates; instances cached in openDatabases are closed through
		// detachDatabase.
		for (Database database : secondaryDatabases.values()) {
			database.close();
		}
	}

}
