/*
 * Builds an unopened Database by loading EncryptableDatabase by name through ReflectionCache and
 * calling its no-argument constructor. Every failure is logged and yields null instead of an
 * exception.
 */
package net.dorroria.ccps.obj.datamodel;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class DatabaseFactory {

	private static final Logger LOG = LoggerFactory.getLogger();
	
    public static final String DATABASE_CLASS = EncryptableDatabase.class.getName();

    public static Database createDatabase() {
        try {
        	Class<?> databaseClass = ReflectionCache.getClass(DATABASE_CLASS);

        	// A null class from the cache is logged as a warning rather than an error.
        	if (databaseClass != null) {
	            Database database = (Database) databaseClass.newInstance();
	            
	            return database;
        	} else {
        		LOG.warn(DatabaseFactory.class, "Failed to create Database because database class was null.");
        	}
            
        } catch (Exception e) {
        	LOG.error(DatabaseFactory.class, "Failed to create Database.", e);
        }

        return null;
    }

}
