/*
 * Interface for filling an existing object's fields from a JSONObject, rather than building a new
 * instance.
 */
package net.dorroria.ccps.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface PopulatableFromJSON
{
    public void populateFromJSON(JSONObject json) throws JSONException;
}
