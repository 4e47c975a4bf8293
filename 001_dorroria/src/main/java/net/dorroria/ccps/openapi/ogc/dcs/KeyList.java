/*
 * Holds a list of key id strings, given directly or read from the "key_ids" array of a JSON
 * object.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyList {
    private List<String> keys;

    public KeyList(List<String> keys) {
        this.keys = keys;
    }

    /**
     * The text must be a JSON object; org.json throws if it is not.
     */
    public KeyList(String json) {
        parse(new JSONObject(json));
    }

    private void parse(JSONObject keys) {
        if( keys != null ) {
            setKeys(keys.optJSONArray("key_ids"));
        }
    }

    /**
     * If "key_ids" is absent, keys stays null rather than empty. An empty array gives an empty
     * list, and entries keep their array order.
     */
    private void setKeys(JSONArray optJSONArray) {
        if( optJSONArray != null ) {
            keys = new ArrayList<>();
            for( int i = 0; i < optJSONArray.length(); i++ ) {
                keys.add(optJSONArray.getString(i));
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }
}
