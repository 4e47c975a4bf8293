/*
 * Text attribute whose value is fixed at construction, with a separate editable flag that is false
 * until setIsEditable(true) is called.
 */
package net.dorroria.map3d.renderer.picking.attributes;

/**
 * A text attribute value; not editable unless set so.
 */
public class StringAttribute implements Attribute {
    private final String value;
    private boolean editable;

    public StringAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setIsEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String toString() {
        // Returns the raw value, which is null if the attribute was constructed with null.
        return value;
    }
}
