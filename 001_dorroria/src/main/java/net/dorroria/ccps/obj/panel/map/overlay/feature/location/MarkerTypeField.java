/*
 * Describes one data field of a marker type: its key, display name, value type, whether it is
 * optional, and an optional list of choices. The field is read from JSON and written back to JSON.
 * getDescription reads this field's value from a feature's metadata and looks it up among the
 * choices by exact text or by numeric equality. If the matched choice names a transition screen,
 * that screen's description is appended, indented, under the choice label. Calling addChoice
 * switches the field to the CHOICE type. clone copies each choice with its own clone.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerTypeField implements PopulatableFromJSON {
	private static final Logger LOG = LoggerFactory.getLogger();
	private String type;
	private boolean multi;
	private String key;
	private String name;
	private boolean optional;
	/**
	 * Defaults to true and changes only when the JSON has a transition entry.
	 */
	private boolean transition = true;
	private boolean choicesFromGeoPackage = false;
	/**
	 * Stays null until JSON supplies a choices array or addChoice runs; JSON builds an ArrayList,
	 * while addChoice and clone build a LinkedList.
	 */
	private List<MarkerFieldChoice> choices;
	private boolean keepSorting = false;

	private static final String TYPE_KEY = "type";
	private static final String MULTI_KEY = "multi";
	private static final String KEY_KEY = "key";
	private static final String NAME_KEY = "name";
	private static final String LABEL_KEY = "label";
	private static final String OPTIONAL_KEY = "optional";
	private static final String CHOICES_KEY = "choices";
	private static final String TRANSITION_KEY = "transition";

	@ScriptCallable
	public String getType() {
		// Requires key to be set; a key of "url" in any letter case reports type URL, whatever
		// type holds.
		return key.equalsIgnoreCase("URL") ? "URL" : type;
	}

	@ScriptCallable
	public boolean isMulti() {
		return multi;
	}

	@ScriptCallable
	public String getKey() {
		return key;
	}

	@ScriptCallable
	public String getName() {
		// A blank or whitespace-only name falls back to the key, so name "  " with key "depth"
		// gives "depth".
		return name != null && !name.trim().equals("") ? name : key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ScriptCallable
	public boolean isOptional() {
		return optional;
	}

	@ScriptCallable
	public List<MarkerFieldChoice> getChoices() {
		return choices;
	}

	public void clearChoices() {
		if (choices != null) {
			choices.clear();
		}
	}

	@ScriptCallable
	public boolean isChoicesFromGeoPackage() {
		return choicesFromGeoPackage;
	}

	public void setChoicesFromGeoPackage(boolean choicesFromGeoPackage) {
		this.choicesFromGeoPackage = choicesFromGeoPackage;
	}

	@ScriptCallable
	public List<MarkerFieldChoice> getChoicesSorted() {
		// Returns a new empty list rather than null, so script callers can always iterate.
		if (choices == null) return new LinkedList<>();

		// Sorts a copy, so the field's own choice order is never changed.
		List<MarkerFieldChoice> _choices = new LinkedList<>(choices);
		if (!keepSorting) {
			// Sort the list alphabetically
			Collections.sort(_choices, new Comparator<MarkerFieldChoice>() {
				public int compare(MarkerFieldChoice c1, MarkerFieldChoice c2) {
					String label1 = c1.getLabel();
					String label2 = c2.getLabel();
					// Null labels sort after all others; compareTo is case-sensitive, so "Zebra"
					// comes before "apple".
					if (label1 == null && label2 == null) return 0;
					if (label1 == null) return 1;
					if (label2 == null) return -1;

					return label1.compareTo(label2);
				}
			});
		}
		return _choices;
	}

	@ScriptCallable
	public MarkerFieldChoice getChoice(String value) {
		if (value != null && choices != null) {
			for (MarkerFieldChoice mfc : choices) {
				// Tries an exact text match first, then a numeric one, so "5" finds a choice
				// valued "5.0"; the first match in list order wins.
				if (value.equals(mfc.getValue()) || MarkerTypeField.IsNumEqual(value, mfc.getValue())) {
					return mfc;
				}
			}
		}
		return null;
	}
	
	/**
	 * Any parse failure, including a null choice value, gives false; "1e1" and "10" both parse to
	 * 10.0 and count as equal, and Double.compare treats 0.0 and -0.0 as different.
	 */
	private static boolean IsNumEqual(String value, String choice){
		double val;
		double cho;
		try{
			val = Double.parseDouble(value);
			cho = Double.parseDouble(choice);
		}catch (Exception e){
			return false;
		}
		return Double.compare(val, cho) == 0;
	}

	@ScriptCallable
	public MarkerFieldChoice addChoice(String label, String value) {
		// The choice takes this field's key, so set the key before adding choices.
		MarkerFieldChoice m = new MarkerFieldChoice(key);
		m.setLabel(label);
		m.setValue(value);
		if (choices == null) choices = new LinkedList<>();
		// Forces the CHOICE type, so canAddChoiceValues and toJSON then treat this as a choice
		// field.
		type = "CHOICE";
		choices.add(m);
		return m;
	}

	public boolean isKeepSorting() {
		return keepSorting;
	}

	public void setKeepSorting(boolean keepSorting) {
		this.keepSorting = keepSorting;
	}

	@ScriptCallable
	public String getDescription(MarkerTypeFeature location) {
		// Both a null location and a metadata read error, which is logged, give an empty string.
		if (location == null) return "";
		String val;
		try {
			val = location.getMetadataForKey(key);
		} catch (JSONException e) {
			LOG.error(getClass(), e.getMessage(), e);
			return "";
		}
		// With no choices, or no matching choice below, the raw metadata value is returned
		// unchanged, which may be null.
		if (choices == null || choices.isEmpty()) return val;
		MarkerFieldChoice choice = getChoice(val);
		if (choice == null) return val;
		StringBuilder sb = new StringBuilder();
		sb.append(choice.getLabel());
		if (choice.getTransitionTo() == null || choice.getTransitionTo().trim().equals("")) {
			// not a transition
		} else {
			// The transition names a metadata screen on the location's marker type; each line of
			// its description is indented three spaces, so label "Damaged" with screen text
			// "Roof\nWalls" gives "Damaged\n   Roof\n   Walls".
			MarkerMetadataScreen screen = location.getMarkerType().getMetadataScreen(choice.getTransitionTo());
			if (screen != null) {
				String screenDesc = screen.getDescriptionString(location);
				StringBuilder extra = new StringBuilder();
				if (screenDesc != null && !screenDesc.trim().equals("")) {
					String[] ds = screenDesc.split("\n");
					for (String s : ds) {
						if (extra.length() > 0) extra.append("\n");
						extra.append("   ").append(s);
					}
				}
				if (extra.length() > 0) {
					sb.append("\n").append(extra);
				}
			}
		}
		return sb.toString();
	}

	@ScriptCallable
	public boolean isTransition() {
		return transition;
	}

	@ScriptCallable
	public boolean canAddChoiceValues() {
		// Values can be added only to choice fields, and not once any existing choice carries a
		// color attribute.
		if (!"choice".equalsIgnoreCase(type)) return false;
		if (choices == null || choices.isEmpty()) return true;
		for (MarkerFieldChoice choice : choices) {
			if (choice.getAttribute("color") != null) {
				return false;
			}
		}
		return true;
	}

	public void populateFromJSON(JSONObject obj) throws JSONException {
		if (obj.has(KEY_KEY)) {
			key = obj.getString(KEY_KEY);
		}
		if (obj.has(TYPE_KEY)) {
			// Stored upper-cased with the default locale; toJSON lower-cases it again.
			type = obj.getString(TYPE_KEY).toUpperCase(Locale.getDefault());
			
			// Choices and multi are read only for the CHOICE type; a present choices array
			// replaces any earlier list, and each choice takes the key read just above.
			if ("CHOICE".equals(type)) {
				JSONArray jsonArray = obj.optJSONArray(CHOICES_KEY);
				if (jsonArray != null) {
					choices = new ArrayList<>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						MarkerFieldChoice choice = new MarkerFieldChoice(key);
						choice.populateFromJSON(jsonArray.getJSONObject(i));
						choices.add(choice);
					}
				}

				multi = obj.optBoolean(MULTI_KEY);
			}
		}

		// name wins over label when both are present.
		if (obj.has(NAME_KEY)) {
			name = obj.getString(NAME_KEY);
		} else if (obj.has(LABEL_KEY)) {
			name = obj.getString(LABEL_KEY);
		}

		if (obj.has(OPTIONAL_KEY)) {
			optional = obj.getBoolean(OPTIONAL_KEY);
		} else {
			// A missing entry makes the field optional, unlike the false default it has before
			// population.
			optional = true;
		}

		if (obj.has(TRANSITION_KEY)) {
			transition = obj.getBoolean(TRANSITION_KEY);
		}
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		if (key != null) {
			obj.put(KEY_KEY, key);
		}
		if (type != null) {
			obj.put(TYPE_KEY, type.toLowerCase());
			if (type.equalsIgnoreCase("CHOICE")) {
				JSONArray jsonArray = new JSONArray();
				// The choices entry is left out when the list is null, but choiceType is always
				// written for choice fields.
				if (choices != null) {
					for (MarkerFieldChoice choice : choices) {
						jsonArray.put(choice.toJSON());
					}
					obj.put(CHOICES_KEY, jsonArray);
				}
				obj.put("choiceType", "text");
			}
		}

		// The name goes under both name and label, so a reader that accepts either finds it.
		obj.put(NAME_KEY, name);
		obj.put(LABEL_KEY, name);
		obj.put(OPTIONAL_KEY, optional);
		obj.put(TRANSITION_KEY, transition);
		return obj;
	}

	@Override
	public MarkerTypeField clone() {
		MarkerTypeField field = new MarkerTypeField();
		field.type = this.type;
		field.multi = this.multi;
		field.key = this.key;
		field.name = this.name;
		field.optional = this.optional;
		field.transition = this.transition;
		field.choicesFromGeoPackage = this.choicesFromGeoPackage;
		// An empty choice list becomes null in the copy.
		if (choices != null && !choices.isEmpty()) {
			field.choices = new LinkedList<>();
			for (MarkerFieldChoice choice : choices) {
				field.choices.add(choice.clone());
			}
		}
		return field;
	}

}
