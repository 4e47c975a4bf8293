package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A selectable value for one field. fieldKey names the field whose stored metadata decides whether
 * this choice is the selected one.
 */
public class MarkerFieldChoice implements PopulatableFromJSON {

    private static final Logger LOG = LoggerFactory.getLogger();

    private String fieldKey;
    private String value;
    private String label;
    private String description;
    private String transitionTo;
    private Map<String, String> attributes;

    public MarkerFieldChoice(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * @return Returns the value.
     */
    @ScriptCallable
    public String getValue() {
        return this.value;
    }

    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return Returns the label.
     */
    @ScriptCallable
    public String getLabel() {
        return this.label;
    }

    /**
     * @param label The label to set.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return Returns the description.
     */
    @ScriptCallable
    public String getDescription() {
        return this.description;
    }

    /**
     * @return Returns the description with any valid transition page entries appended.
     */
    @ScriptCallable
    public String getDescription(MarkerTypeFeature location) {

        // The result is the description, then a blank line, then the transition screen's lines.
        // Either part may be missing; when both are, the result is "".
        StringBuilder sb = new StringBuilder();

        //Add in the base description if we have one.
        if (description != null && !description.trim().equals("")) {
            sb.append(description);
        }

        // If we have a transitionTo set...see if it's selected...
        if (transitionTo != null && !transitionTo.trim().equals("")) {

            // Get the current field value from the location...
            String selectedVal = null;
            try {
                selectedVal = location.getMetadataForKey(this.fieldKey);
            }
            catch (JSONException e) {
                LOG.error(this.getClass(), e.getMessage(), e);
                // A failed lookup drops the whole result, including the base description.
                return "";
            }

            // If the selected field matches our value...
            if (this.value.equals(selectedVal)) {

                MarkerMetadataScreen screen = location.getMarkerType().getMetadataScreen(transitionTo);
                if (screen != null) {

                    String screenDesc = screen.getDescriptionString(location);
                    StringBuilder extra = new StringBuilder();
                    if (screenDesc != null && !screenDesc.trim().equals("")) {

                        for (String s : screenDesc.split("\n")) {
                            if (extra.length() > 0) {
                                extra.append("\n");
                            }
                            extra.append(s);
                        }
                    }

                    if (extra.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append("\n\n");
                        }
                        sb.append(extra);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Returns the transitionTo.
     */
    @ScriptCallable
    public String getTransitionTo() {
        return this.transitionTo;
    }

    /**
     * @param transitionTo The transitionTo to set.
     */
    public void setTransitionTo(String transitionTo) {
        this.transitionTo = transitionTo;
    }

    /**
     * This loops through the fields on the transition to page (and sub pages) and clears out
     * the metadata on the location
     *
     * @param location The Location object containing metadata
     */
    @ScriptCallable
    public void removeTransitionMetadata(MarkerTypeFeature location) {
        // Clears every field on the transition screen. It then recurses into the screens of all
        // those fields' choices, whether or not those choices are selected.
        if (transitionTo != null && !transitionTo.trim().equals("")) {

            MarkerMetadataScreen screen = location.getMarkerType().getMetadataScreen(transitionTo);
            if (screen != null) {
                // For each field...
                for (MarkerTypeField field : screen.getFields()) {

                    // Wipe out the metadata entry...
                    location.setMetadataForKey(null, field.getKey());

                    // Check for nested choices...and remove them too...
                    if (field.getChoices() != null) {
                        for (MarkerFieldChoice choice : field.getChoices()) {
                            choice.removeTransitionMetadata(location);
                        }
                    }
                }
            }
        }
    }

    /**
     * The map is created on first use, so getAttribute returns null for every key until something
     * is set.
     */
    public void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
    }

    @ScriptCallable
    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        // value and label default to null when missing. description and transitionTo use optString
        // without a default, so they become "" instead.
        this.value = obj.optString("value", null);

        this.label = obj.optString("label", null);

        // In this object the description is used to describe the choice
        this.description = obj.optString("description");

        //corner cases in label and values
        if (this.value == null || this.value.trim().equals("")) {
            this.value = this.label;
        } else if (this.label == null || this.label.trim().equals("")) {
            this.label = this.value;
        }

        if (this.label != null) {
            this.label = this.label.trim();
        }

        this.transitionTo = obj.optString("transitionTo");
        // The color is kept only as an attribute, and toJSON does not write attributes back.
        String color = obj.optString("color", null);
        if (color != null) {
            setAttribute("color", color);
        }
    }

    public JSONObject toJSON() throws JSONException {

        JSONObject obj = new JSONObject();
        // putOpt skips nulls, so a choice with neither value nor label serializes as {} apart from
        // any description or transitionTo.
        obj.putOpt("value", value);
        obj.putOpt("label", label);
        if (description != null && description.trim().length() > 0) {
            obj.putOpt("description", description);
        }
        if (transitionTo != null && transitionTo.trim().length() > 0) {
            obj.putOpt("transitionTo", transitionTo);
        }
        return obj;
    }

    @Override
    public MarkerFieldChoice clone() {
        MarkerFieldChoice choice = new MarkerFieldChoice(fieldKey);
        choice.value = value;
        choice.label = label;
        choice.description = description;
        choice.transitionTo = transitionTo;
        if (attributes != null) {
            // The attribute map is copied, so setAttribute on the clone leaves this choice
            // unchanged.
            choice.attributes = new HashMap<String, String>(attributes);
        }
        return choice;
    }
}
