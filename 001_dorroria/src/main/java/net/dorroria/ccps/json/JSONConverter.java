package net.dorroria.ccps.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts org.json values to plain Java collections. Nested arrays and objects become lists and
 * maps; JSON null becomes null.
 */
public class JSONConverter {

	public static List<Object> convert(JSONArray array) {
		return array.toList();
	}

	public static Map<String, Object> convert(JSONObject object) {
		return object.toMap();
	}

	/** Each element as text; a missing array gives null. */
	public static List<String> toStringArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : array.get(i).toString());
		}
		return list;
	}

	/** Each element as an Integer; a missing array gives null. */
	public static List<Integer> toIntegerArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<Integer> list = new ArrayList<Integer>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : array.getInt(i));
		}
		return list;
	}

	/** Each element as a Double; a missing array gives null. */
	public static List<Double> toDoubleArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<Double> list = new ArrayList<Double>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : array.getDouble(i));
		}
		return list;
	}

	/** The value of key as text, or null when the key is missing or JSON null. */
	public static String getStringOrNull(JSONObject object, String key) {
		return object.isNull(key) ? null : object.get(key).toString();
	}
}
