/*
 * Describes a kind of marker: its name and id, flags for default and global use, its top-level
 * fields, its metadata screens, a default symbol group and the geometry types it is limited to. It
 * is filled either from a JSON object through populateFromJSON or from a key/value map through
 * populateFromMap. Both pass the field array to parseFields, which sorts the entries into fields
 * and screens and makes a main screen when none is given. getField and getMetadataScreen search
 * these lists in order, and other classes in this package call getMetadataScreen to follow choice
 * transitions. clone makes a deep copy, while populateFromType shares the source's lists.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerType implements PopulatableFromJSON, CCPSLoadable, Comparable<MarkerType> {

    private static final Logger LOG = LoggerFactory.getLogger();

    public static final String TYPE_KEY = "type";
    public static final String ID_KEY = "id";
    public static final String DEFAULT_KEY = "freeform";
    public static final String GLOBAL_KEY = "available_by_default";
    public static final String FIELDS_KEY = "fields";
    public static final String SYMBOL_GROUP_KEY = "symbol-group";
    public static final String GEOM_TYPE_KEY = "restrict_to_geom_type";
    private Long id;
    private String type;
    private boolean isDefault;
    private boolean isGlobal;
    private List<MarkerMetadataScreen> screens;
    private List<MarkerTypeField> fields;
    private String defaultSymbolGroup;
    private List<String> geometryTypes;

    /**
     * Copies references, not contents: the screen, field and geometry-type lists stay shared with
     * markerType, unlike clonePopulate.
     */
    protected void populateFromType(MarkerType markerType) {
        this.id = markerType.id;
        this.type = markerType.type;
        this.isDefault = markerType.isDefault;
        this.isGlobal = markerType.isGlobal;
        this.screens = markerType.screens;
        this.fields = markerType.fields;
        this.defaultSymbolGroup = markerType.defaultSymbolGroup;
        this.geometryTypes = markerType.geometryTypes;
    }

    /**
     * The value serves as the field key, the label and the value of the new choice.
     */
    @ScriptCallable
    public static MarkerFieldChoice createChoice(String value) {
        MarkerFieldChoice choice = new MarkerFieldChoice(value);
        choice.setValue(value);
        choice.setLabel(value);
        return choice;
    }

    @ScriptCallable
    public Long getId() {
        return this.id;
    }

    @ScriptCallable
    public String getTypeName() {
        return this.type;
    }

    public void setTypeName(String type) {
        this.type = type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    @ScriptCallable
    public List<MarkerMetadataScreen> getMetadataScreens() {
        return this.screens;
    }

    @ScriptCallable
    public MarkerMetadataScreen getMainMetadataScreen() {
        return screens == null || screens.isEmpty() ? null : screens.get(0);
    }

    /**
     * Returns the first screen whose id equals the given one, or null; id must not be null.
     */
    @ScriptCallable
    public MarkerMetadataScreen getMetadataScreen(String id) {

        if (this.screens != null) {
            for (MarkerMetadataScreen screen : this.screens) {
                if (id.equals(screen.getId())) {
                    return screen;
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public List<MarkerTypeField> getFields() {
        return this.fields;
    }

    /**
     * Collects the top-level fields that are not optional. Screen fields are not checked, and an
     * empty list comes back when fields is null.
     */
    @ScriptCallable
    public List<MarkerTypeField> getRequiredFields() {
        ArrayList<MarkerTypeField> requiredFields = new ArrayList<MarkerTypeField>();
        if (this.fields != null) {
            for (MarkerTypeField field : this.fields) {
                if (!field.isOptional()) {
                    requiredFields.add(field);
                }
            }
        }
        return requiredFields;
    }

    /**
     * Flattens the fields of every screen, in screen order, into a new list.
     */
    public List<MarkerTypeField> getScreenFields() {

        List<MarkerTypeField> fields = new ArrayList<MarkerTypeField>();
        if (this.screens != null) {
            for (MarkerMetadataScreen screen : this.screens) {
                if (screen.getFields() != null) {
                    fields.addAll(screen.getFields());
                }
            }
        }
        return fields;
    }

    /**
     * Top-level fields are searched before screen fields and the first key match wins, so a key
     * defined in both places resolves to the top-level one.
     */
    @ScriptCallable
    public MarkerTypeField getField(String key) {
        if (this.fields != null) {
            for (MarkerTypeField field : this.fields) {
                if (key.equals(field.getKey())) {
                    return field;
                }
            }
        }
        if (this.screens != null) {
            for (MarkerMetadataScreen screen : this.screens) {
                if (screen.getFields() != null) {
                    for (MarkerTypeField field : screen.getFields()) {
                        if (key.equals(field.getKey())) {
                            return field;
                        }
                    }
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public String getDefaultSymbolGroupName() {
        return this.defaultSymbolGroup;
    }

    /**
     * A null or empty geometry list means there is no restriction and points are allowed;
     * otherwise the list must hold the exact string Point.
     */
    @ScriptCallable
    public boolean isPointSupported() {
        return getGeometryTypes() == null || getGeometryTypes().isEmpty() || getGeometryTypes().contains("Point");
    }

    @ScriptCallable
    public List<String> getGeometryTypes() {
        return geometryTypes;
    }

    /**
     * Only keys that are present overwrite the current values, so a partial object leaves the rest
     * untouched.
     */
    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {

        if (obj.has(TYPE_KEY)) {
            this.type = obj.getString(TYPE_KEY);
        }
        if (obj.has(ID_KEY)) {
            // An id that cannot be read as a long is ignored, and the previous id stays.
            try {
                this.id = obj.getLong(ID_KEY);
            }
            catch (Exception e) {
                //eat this
            }
        }
        if (obj.has(DEFAULT_KEY)) {
            this.isDefault = obj.getBoolean(DEFAULT_KEY);
        }
        if (obj.has(GLOBAL_KEY)) {
            this.isGlobal = obj.getBoolean(GLOBAL_KEY);
        }
        if (obj.has(FIELDS_KEY)) {

            //reset the fields and screens
            JSONArray jsonArray = obj.getJSONArray(FIELDS_KEY);
            this.parseFields(jsonArray);
        }
        if (obj.has(SYMBOL_GROUP_KEY)) {
            this.defaultSymbolGroup = obj.getString(SYMBOL_GROUP_KEY);
        }
        // A comma-separated value such as "Point, LineString" becomes the trimmed list [Point,
        // LineString].
        if (obj.has(GEOM_TYPE_KEY)) {
            String geometryType = obj.getString(GEOM_TYPE_KEY);
            geometryTypes = new LinkedList<String>();
            for (String geomType : geometryType.split(",")) {
                geometryTypes.add(geomType.trim());
            }
        }
    }

    /**
     * Writes the top-level fields and then the screens into one fields array, which parseFields
     * reads back by checking each entry for key and then id. Fields and screens must both be
     * non-null.
     */
    @ScriptCallable
    public JSONObject toJSON() throws JSONException {

        JSONObject obj = new JSONObject();

        obj.putOpt(TYPE_KEY, this.type);
        obj.putOpt(ID_KEY, this.id);
        obj.put(DEFAULT_KEY, this.isDefault);
        obj.put(GLOBAL_KEY, this.isGlobal);

        //loop through fields and screens to serialize them
        JSONArray jsonArray = new JSONArray();
        for (MarkerTypeField f : this.fields) {
            jsonArray.put(f.toJSON());
        }

        for (MarkerMetadataScreen s : this.screens) {
            jsonArray.put(s.toJSON());
        }

        obj.put(FIELDS_KEY, jsonArray);

        obj.putOpt(SYMBOL_GROUP_KEY, this.defaultSymbolGroup);
        if (geometryTypes != null) {
            obj.putOpt(GEOM_TYPE_KEY, geometryTypes.toArray());
        }

        return obj;
    }

    /**
     * Always starts from fresh lists, so earlier fields and screens are dropped. Entries that are
     * not objects, or that carry neither key nor id, are skipped. A JSONException stops the loop
     * but keeps what was parsed so far.
     */
    private void parseFields(JSONArray jsonArray) {
        this.fields = new LinkedList<MarkerTypeField>();
        this.screens = new LinkedList<MarkerMetadataScreen>();

        //loop through fields to parse them
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    if (jsonObject.has("key")) {
                        MarkerTypeField markerTypeField = new MarkerTypeField();
                        markerTypeField.populateFromJSON(jsonObject);
                        this.fields.add(markerTypeField);
                    } else if (jsonObject.has("id")) {
                        MarkerMetadataScreen screen = new MarkerMetadataScreen();
                        screen.populateFromJSON(jsonObject);
                        this.screens.add(screen);
                    }
                }
            }
        }
        catch (JSONException e) {
            LOG.warn(MarkerType.class, e.getMessage(), e);
        }

        // Without explicit screens, wrap the plain fields in a single main screen
        if (screens.isEmpty()) {
            if (!fields.isEmpty()) {
                // The made-up main screen gets the id main, the type name as its title and the
                // very same fields list, so a change made through either one shows in both.
                MarkerMetadataScreen screen = new MarkerMetadataScreen();
                screen.setId("main");
                screen.setTitle(this.getTypeName());
                screen.setFields(this.fields);
                this.screens.add(screen);
            }
        }
    }

    /**
     * Needs id, type_name and field_string entries, and field_string holds either an object with a
     * fields array or a bare array. Each flag is true only when its value's text parses to 1. The
     * symbol group and the geometry types are set only when present.
     */
    public void populateFromMap(HashMap<String, Object> typeMap) {

        this.id = Long.valueOf(typeMap.get("id").toString());
        this.type = typeMap.get("type_name").toString();

        String fieldString = typeMap.get("field_string").toString();

        if (fieldString.trim().startsWith("{")) {
            JSONObject object = new JSONObject(fieldString);
            JSONArray array = object.getJSONArray("fields");
            parseFields(array);
        } else {
            JSONArray jsonArray = new JSONArray(fieldString);
            parseFields(jsonArray);
        }

        Object ff = typeMap.get("freeform");
        this.isDefault = ff != null && (Long.valueOf(ff.toString()).equals(1l));

        Object ig = typeMap.get("available_by_default");
        this.isGlobal = ig != null && (Long.valueOf(ig.toString()).equals(1l));

        Object group = typeMap.get("symbol_group_type");
        if (group != null) {
            this.defaultSymbolGroup = group.toString();
        }
        Object geomType = typeMap.get("restrict_to_geom_type");
        if (geomType != null) {
            String geometryType = geomType.toString();
            geometryTypes = new LinkedList<String>();
            for (String singleType : geometryType.split(",")) {
                geometryTypes.add(singleType.trim());
            }
        }
    }

    /**
     * Orders by type name, so both names must be non-null.
     */
    @Override
    public int compareTo(MarkerType mt) {
        return this.getTypeName().compareTo(mt.getTypeName());
    }

    /**
     * Deep-copies screens, fields and geometry types into mt, and lists that are null or empty
     * stay null in the copy. A made-up main screen and the top-level fields, which share one list
     * here, get separate copies.
     */
    protected void clonePopulate(MarkerType mt) {
        mt.id = id;
        mt.type = type;
        mt.isDefault = isDefault;
        mt.isGlobal = isGlobal;
        mt.defaultSymbolGroup = defaultSymbolGroup;
        if (screens != null && !screens.isEmpty()) {
            mt.screens = new LinkedList<MarkerMetadataScreen>();
            for (MarkerMetadataScreen screen : screens) {
                mt.screens.add(screen.clone());
            }
        }
        if (fields != null && !fields.isEmpty()) {
            mt.fields = new LinkedList<MarkerTypeField>();
            for (MarkerTypeField field : fields) {
                mt.fields.add(field.clone());
            }
        }
        if (geometryTypes != null && !geometryTypes.isEmpty()) {
            mt.geometryTypes = new LinkedList<String>(geometryTypes);
        }
    }

    @Override
    public MarkerType clone() {
        MarkerType mt = new MarkerType();
        clonePopulate(mt);
        return mt;
    }
}
