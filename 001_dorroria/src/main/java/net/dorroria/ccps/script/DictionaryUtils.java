/*
 * Gives scripts null-tolerant map helpers, a hand-off to an external directions app, and
 * conversion of nested maps and collections into org.json objects. The map helpers treat a null
 * map as empty: reads return empty results or null, and writes do nothing. JSON conversion walks
 * the structure recursively, turning each Map into a JSONObject and each Collection into a
 * JSONArray, and passes other values through.
 */
package net.dorroria.ccps.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryUtils implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static HashMap<Object, Object> createNewMap() { return new HashMap<Object, Object>(); }

    /**
     * Keeps insertion order for getKeys and getValues; the return type is HashMap, which
     * LinkedHashMap extends.
     */
    @ScriptCallable
    public static HashMap<Object, Object> createNewLinkedMap() { return new LinkedHashMap<Object, Object>(); }

    @ScriptCallable
    public static HashMap<Object, List<Map<String,String>>> createNewMapOfArrayMaps() {
        return new HashMap<Object, List<Map<String,String>>>();
    }

    @ScriptCallable
    public static Boolean isEmpty(Map<Object, Object> map) {
        if (map == null || map.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @ScriptCallable
    public static Collection<Object> getValues(Map<Object, Object> map) {
        if (map != null) {
            // values() is a live view: later changes to the map show through it, and removing from
            // it removes entries.
            return map.values();
        } else {
            // A null map yields a list from ArrayUtils instead of null, so scripts can iterate
            // without a check.
            return ArrayUtils.createNewList();
        }
    }

    @ScriptCallable
    public static Collection<Object> getKeys(Map<Object, Object> map) {
        if (map != null) {
            return map.keySet();
        } else {
            return ArrayUtils.createNewList();
        }
    }

    @ScriptCallable
    public static void remove(Map<Object, Object> map, Object key) {
        if (map != null) {
            map.remove(key);
        }
    }

    @ScriptCallable
    public static void add(Map<Object, Object> map, Object key, Object value) {
        if (map != null) {
            map.put(key, value);
        }
    }

    @ScriptCallable
    public static Object get(Map<Object, Object> map, Object key) {
        if (map != null) {
            return map.get(key);
        } else {
            return null;
        }
    }

    @ScriptCallable
    public static int size(Map<Object, Object> map) {
        if (map != null) {
            return map.size();
        } else {
            return 0;
        }
    }

    @ScriptCallable
    public static void clear(Map<Object, Object> map) {
        if (map != null) {
            map.clear();
        }
    }

    @ScriptCallable
    public static void showDirectionsToPoint(Point position) {
        // The point's Y is passed as latitude and X as longitude.
        showDirections(position.getY(), position.getX());
    }

    @ScriptCallable
    public static void showDirections(double lat, double lon) {
        // Delegates to the platform's external activities; isShowDirectionsSupported reports
        // whether that object supports this.
        ExternalActivitiesFactory.getExternalActivities().showDirections(lat, lon);
    }

    @ScriptCallable
    public static boolean isShowDirectionsSupported() {
        return ExternalActivitiesFactory.getExternalActivities().isShowDirectionsSupported();
    }

    // ---------------------------------
    // JSON Support
    // ---------------------------------

    @ScriptCallable
    public static Map<String, Object> createNewDictionary() {
        return new HashMap<String, Object>();
    }

    @ScriptCallable
    public static JSONObject dictionaryAsJson(Map<String, Object> dictionary) {
        JSONObject jsonObject = null;
        try {
            // determineJson returns a JSONObject for any Map and null for a null dictionary, so
            // the cast holds. A non-String key throws ClassCastException in the key loop, and this
            // catch turns that into an alert and a null result.
            jsonObject = (JSONObject) determineJson(dictionary);
        } catch (Exception e) {
            LOG.errorShowAlert(DictionaryUtils.class, "Failed to create Json from dictionary.", e);
        }
        return jsonObject;
    }

    @SuppressWarnings("unchecked")
    private static Object determineJson(Object objIn) throws JSONException {
        if (objIn instanceof Collection) {
            Collection<Object> collection = (Collection<Object>)objIn;
            JSONArray jsonArray = new JSONArray();
            for (Object colVal : collection) {
                // Elements are converted recursively, so nested maps and lists become nested JSON.
                jsonArray.put(determineJson(colVal));
            }
            return jsonArray;
        } else if (objIn instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)objIn;
            JSONObject jsonObject = new JSONObject();
            for (String key : map.keySet()) {
                // org.json's put removes the key when the value is null, so null entries do not
                // appear in the result.
                jsonObject.put(key,  determineJson(map.get(key)));
            }
            return jsonObject;
        } else {
            // Strings, numbers, booleans and other objects, including Java arrays, are returned
            // unchanged for the JSON container to store as given.
            return objIn;
        }
    }

}
