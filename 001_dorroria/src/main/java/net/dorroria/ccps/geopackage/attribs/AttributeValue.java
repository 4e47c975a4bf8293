/*
 * An immutable pair of a code and its display label. Both getters are exposed to scripts, and
 * toString prints "code:label".
 */
package net.dorroria.ccps.geopackage.attribs;

import net.dorroria.ccps.ScriptCallable;

public class AttributeValue {
    private final String code;
    private final String label;

    public AttributeValue(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @ScriptCallable
    public String getCode() {
        return code;
    }

    @ScriptCallable
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return code + ":" + label;
    }
}
