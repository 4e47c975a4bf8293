/*
 * Abstract named, identified layer that fills itself from a JSON object, with subclasses supplying
 * the parsing; requiresSRS defaults to true and can be overridden.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Layer implements PopulatableFromJSON
{
    abstract public String getName();

    abstract public String getIdentifier();

    @Override
    abstract public void populateFromJSON(final JSONObject jsonObject) throws JSONException;

    @SuppressWarnings ("WeakerAccess")
    public boolean requiresSRS()
    {
        return true;
    }
}
