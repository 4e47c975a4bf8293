/*
 * Turns the JSON array text of requirement class identifiers into a list of strings in array
 * order.
 */
package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RequirementClasses {

    private List<String> items;

    public RequirementClasses(String classesJSON) {
        parse(classesJSON);
    }

    private void parse(String classesJSON) {
        // The JSONArray constructor throws a JSONException on malformed text, and getString throws
        // on any non-string element, so construction either fully succeeds or fails.
        JSONArray classes = new JSONArray(classesJSON);
        if (classes != null) {
            items = new ArrayList<>();
            for (int i = 0; i < classes.length(); i++) {
                items.add(classes.getString(i));
            }
        }
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

}
