/*
 * Null-tolerant map operations for scripts. A null map behaves as empty: reads give null, 0 or an
 * empty-looking result, and writes are ignored. The class also passes directions requests for a
 * latitude and longitude to the platform's external-activities implementation.
 */
package net.dorroria.ccps.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class MapUtils implements CCPSLoadable {
	
	@ScriptCallable
	public static HashMap<Object, Object> createNewMap() {
		return new HashMap<Object, Object>();
	}
	
	@ScriptCallable
	public static HashMap<Object, Object> createNewLinkedMap() {
		// LinkedHashMap extends HashMap, so this fits the declared type while keeping insertion
		// order when iterated.
		return new LinkedHashMap<Object, Object>();
	}
	
	@ScriptCallable
	public static HashMap<Object, List<Map<String, String>>> createNewMapOfArrayMaps() {
		return new HashMap<Object, List<Map<String, String>>>();
	}
	
	@ScriptCallable
	public static Boolean isEmpty(Map<Object, Object> map) {
		// Null and empty maps both count as empty.
		if((map == null) || map.isEmpty()) return true;
		
		return false;
	}

	@ScriptCallable
	public static Collection<Object> getValues(Map<Object, Object> map) {
		if(map != null) {
			// These are live views of the map. Later puts show up in them, and removing from them
			// removes from the map.
			return map.values();
		}

		// A null map gives a new list from ArrayUtils rather than a view.
		return ArrayUtils.createNewList();
	}

	@ScriptCallable
	public static Collection<Object> getKeys(Map<Object, Object> map) {
		if(map != null) {
			return map.keySet();
		}

		return ArrayUtils.createNewList();
	}

	@ScriptCallable
	public static void remove(Map<Object, Object> map, Object key) {
		if(map != null) {
			map.remove(key);
		}
	}

	@ScriptCallable
	public static void add(Map<Object, Object> map, Object key, Object value) {
		if(map != null) {
			map.put(key, value);
		}
	}

	/**
	 * Null is returned both for an absent key and for a null map, so callers cannot tell these
	 * apart.
	 */
	@ScriptCallable
	public static Object get(Map<Object, Object> map, Object key) {
		if(map != null) {
			return map.get(key);
		}
		
		return null;
	}

	@ScriptCallable
	public static int size(Map<Object, Object> map) {
		if(map != null) {
			return map.size();
		}

		return 0;
	}

	@ScriptCallable
	public static void clear(Map<Object, Object> map) {
		if(map != null) {
			map.clear();
		}
	}
	
	@ScriptCallable
	public static void showDirectionsToPoint(Point position) {
		// Y is passed as latitude and X as longitude. A null position throws NullPointerException.
		showDirections(position.getY(), position.getX());
	}

	@ScriptCallable
	public static void showDirections(double lat, double lon) {
		ExternalActivitiesFactory.getExternalActivities().showDirections(lat, lon);
	}

	@ScriptCallable
	public static boolean isShowDirectionsSupported() {
		return ExternalActivitiesFactory.getExternalActivities().isShowDirectionsSupported();
	}
}
