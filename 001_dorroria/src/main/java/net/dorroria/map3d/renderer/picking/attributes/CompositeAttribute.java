package net.dorroria.map3d.renderer.picking.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An attribute made of named attributes (a JSON object in a batch table).
 */
public class CompositeAttribute implements Attribute {
    private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

    public void setAttribute(String name, Attribute attribute) {
        attributes.put(name, attribute);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
