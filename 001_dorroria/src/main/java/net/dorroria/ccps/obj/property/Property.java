package net.dorroria.ccps.obj.property;

/**
 * One {@code <Property key>value</Property>} of the application, handed to PropertyManager.
 */
public class Property {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
