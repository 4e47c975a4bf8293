/*
 * Interface for objects that serialize their own state into a JSONObject.
 */
package net.dorroria.ccps.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConvertibleToJSON
{
    public JSONObject asJSON() throws JSONException;
}
