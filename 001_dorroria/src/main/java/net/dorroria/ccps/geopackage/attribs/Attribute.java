/*
 * Holds an attribute's id, name and description, together with a list of coded values that callers
 * fill in through getCodeList.
 */
package net.dorroria.ccps.geopackage.attribs;

import java.util.ArrayList;
import java.util.List;

public class Attribute {
    private final int id;
    private final String name;
    private final String description;
    /**
     * Starts empty and is returned as the same mutable list, so additions made by callers stay on
     * this attribute.
     */
    private final List<AttributeValue> codeList;

    public Attribute(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.codeList = new ArrayList<AttributeValue>();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<AttributeValue> getCodeList() {
        return codeList;
    }

    @Override
    public String toString() {
        // Prints as "name(description) -> [code:label, ...]", using AttributeValue.toString for
        // each entry.
        return name + "(" + description + ") -> " + codeList;
    }
}
