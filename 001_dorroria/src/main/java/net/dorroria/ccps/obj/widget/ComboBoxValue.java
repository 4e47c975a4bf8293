package net.dorroria.ccps.obj.widget;

/**
 * One option of a ComboBox: the text shown (toString) and the value behind it.
 */
public class ComboBoxValue {
    private final String text;
    private final String value;

    public ComboBoxValue(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
