/*
 * Holds one shared, in-memory store of string properties and gives scripts typed reads of it. The
 * static helpers all go through the lazily created singleton, so scripts and Java callers see the
 * same Properties object. setValues bulk-loads entries, and setValue adds or removes a single key.
 * Every read falls back to the caller's default when the key is null or absent.
 */
package net.dorroria.ccps.properties;

import java.util.List;
import java.util.Properties;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class PropertyManager implements CCPSLoadable {

    private static PropertyManager instance;

    private Properties properties = new Properties();

    private PropertyManager() {

    }

    @ScriptCallable
    public static PropertyManager getInstance() {
        if (instance == null) {
            instance = new PropertyManager();
        }

        return instance;
    }

    @ScriptCallable
    public Integer getIntegerPropertyValue(String key, Integer defaultValue) {
        if (key != null) {
            String val = properties.getProperty(key);

            if (val != null) {
                // A stored value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException instead of returning the default; for example, "42" gives
                // 42.
                return Integer.parseInt(val);
            }
        }

        return defaultValue;
    }

    @ScriptCallable
    public static Boolean booleanValueForKey(String key) {
        return getInstance().getBooleanPropertyValue(key, false);
    }

    @ScriptCallable
    public static Boolean booleanValueForKey(String key, boolean defaultValue) {
        return getInstance().getBooleanPropertyValue(key, defaultValue);
    }

    private Boolean getBooleanPropertyValue(String key, boolean defaultValue) {
        if (key != null) {
            String val = properties.getProperty(key);

            if (val != null) {
                // Parsed by BooleanUtils.toBool: after trimming, "1" or "true" in any case gives
                // true and any other string gives false, so a stored "yes" reads as false, not as
                // the default.
                return BooleanUtils.toBool(val);
            }
        }

        return defaultValue;
    }

    @ScriptCallable
    public static String stringValueForKey(String key) {
        return stringValueForKey(key, "");
    }

    @ScriptCallable
    public static String stringValueForKey(String key, String defaultValue) {
        return getInstance().getPropertyValue(key, defaultValue);
    }

    @ScriptCallable
    public static Integer integerValueForKey(String key) {
        // The default is null, so a missing key yields null rather than zero.
        return integerValueForKey(key, null);
    }

    @ScriptCallable
    public static Integer integerValueForKey(String key, Integer defaultValue) {
        return getInstance().getIntegerPropertyValue(key, defaultValue);
    }

    @ScriptCallable
    public String getPropertyValue(String key, String defaultValue) {

        if (key != null) {
            String val = properties.getProperty(key);

            if (val != null) {
                return val;
            }
        }

        return defaultValue;
    }

    @ScriptCallable
    public static void setValue(String key, String value) {
        // A null value deletes the key, so later reads return their default.
        if (value == null) {
            getInstance().properties.remove(key);
        } else {
            getInstance().properties.setProperty(key, value);
        }
    }

    public void setValues(List<Property> propertiesList) {
        if (propertiesList != null) {
            for (Property property : propertiesList) {
                // A later entry overwrites an earlier one with the same key; existing keys that
                // are not in the list are kept.
                properties.setProperty(property.getKey(), property.getValue());
            }
        }
    }

}
