/*
 * Holds a KML Schema by id and name, plus its simple fields appended in order through
 * addSimpleField.
 */
package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * KML Schema: id, name and its simple fields in document order.
 */
public class Schema {

    private String id;
    private String name;
    /**
     * Starts empty rather than null; a list stores the fields, so adding one with a repeated name
     * keeps both.
     */
    private List<SimpleField> simpleFields = new LinkedList<>();

    public Schema() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addSimpleField(SimpleField simpleField) {
        simpleFields.add(simpleField);
    }
}
