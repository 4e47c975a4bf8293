/*
 * Holds one named page of marker metadata fields that is loaded from JSON, written back to JSON or
 * deep-copied. getDescriptionString reads the current values from a MarkerTypeFeature and shows
 * each choice by its label. When the chosen option names another screen through transitionTo, it
 * looks that screen up on the feature's MarkerType and appends the screen's description, indented.
 * getSplitFields groups the fields for layout and gives each inline text area a group of its own.
 * The fields list is null until populateFromJSON or setFields runs, and the methods that walk it
 * need it set.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerMetadataScreen implements PopulatableFromJSON {

    private static final Logger LOG = LoggerFactory.getLogger();

    private String id;
    private String title;
    private List<MarkerTypeField> fields;

    @ScriptCallable
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public List<MarkerTypeField> getFields() {
        return fields;
    }

    public void setFields(List<MarkerTypeField> fields) {
        this.fields = fields;
    }

    /**
     * Runs of ordinary fields share a group, and each inlinetextarea field (matched ignoring case)
     * gets its own; for example A, B, T, C with T a text area gives [[A, B], [T], [C]]. With no
     * fields the result is one empty group.
     */
    @ScriptCallable
    public List<List<MarkerTypeField>> getSplitFields() {

        List<List<MarkerTypeField>> splitFields = new ArrayList<List<MarkerTypeField>>();
        // This first group is not yet in the result; the else branch adds it when the first
        // ordinary field arrives.
        List<MarkerTypeField> curList = new ArrayList<MarkerTypeField>();

        // For each field...
        for (MarkerTypeField field : fields) {

            // If we've got a text area field...put it in a list of its own...
            if ("inlinetextarea".equalsIgnoreCase(field.getType())) {
                curList = new ArrayList<MarkerTypeField>();
                curList.add(field);
                splitFields.add(curList);
                // Clearing curList makes the next ordinary field start a fresh group instead of
                // joining the text area's.
                curList = null;
            } else if (curList == null) {
                curList = new ArrayList<MarkerTypeField>();
                curList.add(field);
                splitFields.add(curList);
            } else {
                if (!splitFields.contains(curList)) {
                    splitFields.add(curList);
                }
                curList.add(field);
            }
        }

        // Adds the starting group when the loop never did, which happens only when there are no
        // fields; a trailing text area leaves curList null, so nothing is added then.
        if (curList != null && !splitFields.contains(curList)) {
            splitFields.add(curList);
        }

        return splitFields;
    }

    /**
     * Builds one "Name: label" line for each field whose value on the feature is non-blank, in
     * field order; for example "Color: Red" followed by "   Shade: Dark" when the Red choice
     * transitions to a screen holding Shade. Each level of recursion adds three more spaces of
     * indent to its lines.
     */
    @ScriptCallable
    public String getDescriptionString(MarkerTypeFeature location) {

        StringBuilder sb = new StringBuilder();
        //get the description in a grid form
        for (MarkerTypeField field : fields) {

            // Get the current field value from the location...could be null...
            String metadataValue = null;
            // A JSONException is logged and leaves the value null, so that field is left out of
            // the text.
            try {
                metadataValue = location.getMetadataForKey(field.getKey());
            }
            catch (JSONException e) {
                LOG.error(MarkerMetadataScreen.class, e.getMessage(), e);
            }

            // Sub screen description cache...
            StringBuilder extra = new StringBuilder();

            if (metadataValue != null && !metadataValue.trim().equals("")) {

                // So do we have choices?  If so...we need to change the value to the label...
                if (field.getChoices() != null && !field.getChoices().isEmpty()) {

                    // A stored value with no matching choice is shown as it is.
                    MarkerFieldChoice choice = field.getChoice(metadataValue);
                    if (choice != null) {
                        metadataValue = choice.getLabel();
                        String transitionTo = choice.getTransitionTo();
                        if (transitionTo != null && !transitionTo.trim().equals("")) {
                            // Transition screens are looked up by id on the feature's own marker
                            // type.
                            MarkerMetadataScreen transitionScreen = location.getMarkerType().getMetadataScreen(transitionTo);
                            if (transitionScreen != null) {
                                String transDesc = transitionScreen.getDescriptionString(location);
                                if (transDesc != null && !transDesc.trim().equals("")) {

                                    // One level of indent for sub-screen entries...
                                    for (String s : transDesc.split("\n")) {
                                        if (extra.length() > 0) {
                                            extra.append("\n");
                                        }
                                        extra.append("   ").append(s);
                                    }
                                }
                            }
                        }
                    }
                }

                // Append the field label and value e.g. Color: Red...
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(field.getName()).append(": ").append(metadataValue);

                // And if we've got some stuff to append from choice page entries...do it now...
                if (extra.length() > 0) {
                    // Sub-screen lines follow directly under the line of the choice that led to
                    // them.
                    sb.append("\n").append(extra);
                }
            }
        }

        return sb.toString();
    }


    /**
     * Replaces id, title and fields. getString makes id and title required, fields are parsed in
     * array order, and the list is left empty when the key is absent.
     */
    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {

        //reset this screen
        this.id = obj.getString("id");
        this.title = obj.getString("title");
        this.fields = new LinkedList<MarkerTypeField>();

        if (obj.has("fields")) {
            JSONArray fieldsArray = obj.getJSONArray("fields");

            //populate the fields
            for (int i = 0; i < fieldsArray.length(); i++) {

                MarkerTypeField field = new MarkerTypeField();
                field.populateFromJSON(fieldsArray.getJSONObject(i));
                this.fields.add(field);
            }
        }
    }

    /**
     * Always writes a fields array, so fields must be non-null here.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject obj = new JSONObject();
        
        obj.put("id", this.id);
        obj.put("title", this.title);

        JSONArray jsonArray = new JSONArray();
        for (MarkerTypeField f : this.fields) {
            jsonArray.put(f.toJSON());
        }
        obj.put("fields", jsonArray);

        return obj;
    }

    /**
     * Deep-copies each field; a null or empty field list leaves the copy's fields null.
     */
    @Override
    public MarkerMetadataScreen clone() {

        MarkerMetadataScreen screen = new MarkerMetadataScreen();
        screen.id = id;
        screen.title = title;
        if (fields != null && !fields.isEmpty()) {
            screen.fields = new LinkedList<MarkerTypeField>();
            for (MarkerTypeField field : fields) {
                screen.fields.add(field.clone());
            }
        }
        return screen;
    }
}
