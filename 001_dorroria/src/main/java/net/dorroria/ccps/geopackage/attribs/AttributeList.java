/*
 * Keeps Attribute objects in a mutable map keyed by string, which callers fill through
 * getAttributes. toString prints one attribute per line, in HashMap iteration order, which is not
 * specified.
 */
package net.dorroria.ccps.geopackage.attribs;

import java.util.HashMap;
import java.util.Map;

public class AttributeList {
    private final Map<String, Attribute> attributes = new HashMap<String, Attribute>();

    public Map<String, Attribute> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
            buf.append(entry.getValue()).append('\n');
        }
        return buf.toString();
    }
}
