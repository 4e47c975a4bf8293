/*
 * Holds a Schema field's name and its type as raw text; only the name has a getter.
 */
package net.dorroria.ccps.kml.obj;

/**
 * One typed field of a Schema.
 */
public class SimpleField {

    private String name;
    private String type;

    public SimpleField() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
