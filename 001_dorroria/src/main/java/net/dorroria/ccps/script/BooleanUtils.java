/*
 * Converts script values to Boolean and combines them. getObjectAsBoolean is the shared
 * conversion: the array forms of and and or, and toBool, all pass through it. Every non-Boolean
 * input therefore follows the same string and integer rules, and null or an unknown type is logged
 * and read as false.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class BooleanUtils implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static Boolean equals(Boolean object1, Boolean object2) {
        // Negated XOR: true exactly when both arguments hold the same value.
        return !(object1 ^ object2);
    }

    @ScriptCallable
    public static Boolean and(Boolean object1, Boolean object2) {
        if (object1 == null || object2 == null) {
            return false;
        }
        else {
            return object1 && object2;
        }
    }

    @ScriptCallable
    public static Boolean and(Object[] values) {
        // Stops at the first value that converts to false; an empty array gives true.
        for (Object value : values) {
            Boolean bool = getObjectAsBoolean(value);
            if (!bool) {

                return false;
            }
        }

        return true;
    }

    @ScriptCallable
    public static Boolean or(Boolean object1, Boolean object2) {
        if (object1 == null) {
            // A null operand counts as false, so or(null, true) is true and or(null, null) is
            // false.
            return object2 == null ? false : object2;
        }
        else if (object2 == null) {
            return object1;
        }
        else {
            return object1 || object2;
        }
    }

    @ScriptCallable
    public static Boolean or(Object[] values) {
        // Returns at the first value that converts to true; an empty array gives false.
        for (Object value : values) {
            Boolean bool = getObjectAsBoolean(value);

            if (bool) {
                return true;
            }
        }

        return false;
    }

    @ScriptCallable
    public static Boolean getObjectAsBoolean(Object value) {
        return getObjectAsBoolean(value, null);
    }

    @ScriptCallable
    public static Boolean getObjectAsBoolean(Object value, Object debugObj) {

        if (value != null) {

            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            else if (value instanceof String) {
                String string = (String) value;
                // Trimmed and case-insensitive: " TRUE " and "1" give true. Any other string, such
                // as "yes", gives false without a warning.
                return "1".equals(string.trim()) || "true".equalsIgnoreCase(string.trim());
            }
            else if (value instanceof Integer) {
                return ((Integer) value).equals(1);
            }
        }

        // Reached only for null or for a type other than Boolean, String or Integer, such as a
        // Long of 1, which therefore reads as false.
        LOG.warn(BooleanUtils.class, "If clause evaluated to null, returning false." + (debugObj != null ? " Details:\n" + debugObj.toString() : ""));

        return false;
    }


    @ScriptCallable
    public static Boolean toBool(Object object) {
        return getObjectAsBoolean(object);
    }


    @ScriptCallable
    public static Object conditional(Boolean condition, Object trueValue, Object falseValue) {
        // A null condition selects falseValue.
        return condition == null || !condition ? falseValue : trueValue;
    }


    @ScriptCallable
    public static String toString(Boolean bool) {
        return bool == null ? null : bool + "";
    }

}
