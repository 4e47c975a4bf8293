/*
 * Interface for a factory that builds a T from a JSONObject and throws JSONException when it
 * cannot.
 */
package net.dorroria.ccps.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConvertibleFromJSON<T>
{
    public T buildFromJSON(JSONObject json) throws JSONException;
}
