package net.dorroria.ccps.script;

import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A process-wide key/value store shared by scripts, plus logging and sleep helpers.
 */
public class Global implements CCPSLoadable {

    static private final Logger LOG = LoggerFactory.getLogger();
    
    /**
     * put, get, remove and containsKey are synchronized on the Global class. Access to the map
     * itself bypasses that lock.
     */
    final static public HashMap<String, Object> globalMap = new HashMap<String, Object>();

    /**
     * This method is used to store an {@param value} in the globalMap, the key used is {@param key}
     *
     * @param key   Name of the key used in globalMap
     * @param value Object you want to store into the globalMap
     */
    @ScriptCallable()
    synchronized public static void put(String key, Object value) {
        globalMap.put(key,value);
    }

    /**
     * Get the object associated with {@param key} in the globalMap
     *
     * @param key Key name of the pointer Object in the globalMap
     * @return <K,V> return the value associated with {@param key}
     */
    @ScriptCallable()
    synchronized public static Object get(String key) {
        return globalMap.get(key);
    }

    @ScriptCallable
    synchronized public static Object remove(String key) {
    	return globalMap.remove(key);
    }
    
    @ScriptCallable
    synchronized public static Boolean containsKey(String key) {
    	// a key mapped to null counts as absent
    	return globalMap.containsKey(key) && globalMap.get(key) != null;
    }

    @ScriptCallable()
    public static void debug(String userTag, String level, Object message) {
        // A null message is logged as "NULL". A tag turns it into "tag: message".
        if(message == null) {
            message = "NULL";
        }

        if(userTag != null){
            message = userTag + ": " + message;
        }

        // The level is matched case-insensitively by letter or full name. Anything else, including
        // null, logs as verbose.
        if("e".equalsIgnoreCase(level) || "error".equalsIgnoreCase(level)){
            LOG.error(Global.class,message.toString());
        } else if("w".equalsIgnoreCase(level) || "warning".equalsIgnoreCase(level)){
            LOG.warn(Global.class,message.toString());
        } else if("i".equalsIgnoreCase(level) || "info".equalsIgnoreCase(level)){
            LOG.info(Global.class,message.toString());
        } else if("d".equalsIgnoreCase(level) || "debug".equalsIgnoreCase(level)){
            LOG.debug(Global.class,message.toString());
        } else {
            LOG.verbose(Global.class,message.toString());
        }
    }

    /**
     * Logs out a message with a unique preface
     *
     * @param logMessage Message to be logged
     */
    @ScriptCallable
    public static void log(String logMessage) {
        LOG.debug(Global.class,"Message From Script: " + logMessage);
    }

    /**
     * Sleeps the thread a specified amount of time
     *
     * @param time Number of milliseconds to sleep the thread
     */
    @ScriptCallable
    public static void sleep(Integer time) {
        try {
            // A null time fails on unboxing, and a negative one makes Thread.sleep throw
            // IllegalArgumentException.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // The interrupt is shown in an alert and not rethrown, so the caller just returns
            // early.
            LOG.errorShowAlert(Global.class,"Sleep Interrupted: ",e);
        }
    }
}
