/*
 * Name and value holder; both are strings, so the value stays raw text whatever field type a
 * Schema declares for it.
 */
package net.dorroria.ccps.kml.obj;

/**
 * One named value of a SchemaData.
 */
public class SimpleData {

    private String name;
    private String value;

    public SimpleData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
