/*
 * Abstract description of one database: its name, when it loads, its file type and its versioned
 * upgrade scripts, plus the connection operations subclasses implement. DataModel keeps instances
 * as templates and copies them with populate into fresh instances before opening them.
 */
package net.dorroria.ccps.obj.datamodel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class Database {

	public enum Load {
		onStart,
		onDemand
	}
	
	public enum Type {
		sqlite,
		gpkg
	}
	
    private List<Script> scripts = new ArrayList<Script>();
	private String name;
	/**
	 * Only onStart entries are attached during DataModel.initialize.
	 */
	private Load load = Load.onStart;
	/**
	 * Type names double as file extensions when EncryptableDatabase opens the file, giving .sqlite
	 * or .gpkg.
	 */
	private Type type = Type.sqlite;
    
	public Database() {}
	
	public void populate(Database database) {
		if (database != null) {
			// The script list is shared with the template, not copied; a null argument leaves
			// every field unchanged.
			scripts = database.getScripts();
			name = database.getName();
			load = database.getLoad();
			type = database.getType();
		}
	}

	public List<Script> getScripts() {
		return scripts;
	}
	
	public void setScripts(List<Script> scripts) {
		this.scripts = scripts;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Load getLoad() {
		return load;
	}

	public void setLoad(Load load) {
		this.load = load;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Runs, in list order, each script whose version exceeds currentVersion and returns the
	 * version of the last one run, or -1 if none ran; current 2 with scripts 1, 3, 4 runs 3 and 4
	 * and returns 4.
	 */
	int runScripts(int currentVersion) {
        int latestVersion = -1;
        
    	if (scripts != null) {
	        for (Script script : scripts) {
        		if (script.getVersion() > currentVersion) {
        			ScriptRunner.runScript(script.getValue(), null, false);
	                latestVersion = script.getVersion();
	            }
	        }
    	}
    	
    	return latestVersion;
	}
	
	public abstract void initConnection();
	
	public abstract void close();

	public abstract boolean testConnection(String databaseFileName, String password);
	
	public abstract String getPath();

	public abstract String getAttachCommand(String dbPrefix, String password);

	public abstract void startSymmetricDSService(String url, String id, String nodeGroup);

	public abstract SQLiteCursor rawQuery(String sql, String[] selectionArgs);

	public abstract void execSQL(String sql);

	public abstract void execSQL(String[] sql);

	public abstract void execSQL(String sql, Object[] bindArgs);

	public abstract void delete(String table, String whereClause, String[] whereArgs);

	public abstract void beginTransaction();

	public abstract void setTransactionSuccessful();

	public abstract void endTransaction();

}
