/*
 * Stores field-key-to-column-name mappings behind a cursor key. Scripts set nextKey first;
 * setValue, removeValue and getCurrentValue then act on that key. While nextKey is null, the
 * writes do nothing and getCurrentValue returns null. getValue and containsKey take an explicit
 * key instead of the cursor.
 */
package net.dorroria.ccps.spreadsheet;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class SpreadsheetMapper implements CCPSLoadable {
    /**
     * The cursor stays set across calls until a script sets it again.
     */
    private String nextKey;
    private Map<String, String> mappings;

    public SpreadsheetMapper() {
        this.mappings = new HashMap<>();
    }

    public String getNextKey() {
        return nextKey;
    }

    @ScriptCallable
    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    public void setMappings(Map<String, String> mappings) {
        this.mappings = mappings;
    }

    @ScriptCallable
    public void setValue(String value) {
        if (nextKey != null) {
            // This overwrites any column already mapped to the same key.
            this.mappings.put(nextKey, value);
        }
    }

    @ScriptCallable
    public String getValue(String key) {
        // This gives null both for an absent key and for a key mapped to null; containsKey tells
        // the two apart.
        return mappings.get(key);
    }

    @ScriptCallable
    public boolean containsKey(String key) {
        return mappings.containsKey(key);
    }

    @ScriptCallable
    public void removeValue() {
        if (nextKey != null) {
            this.mappings.remove(nextKey);
        }
    }

    @ScriptCallable
    public String getCurrentValue() {
        if (nextKey != null) {
            return this.mappings.get(nextKey);
        }

        return null;
    }
}
