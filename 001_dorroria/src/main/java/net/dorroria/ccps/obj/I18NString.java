package net.dorroria.ccps.obj;

/**
 * One localized string of a {@code Text}: the value for a locale key such as "en" or "en_US".
 */
public class I18NString {
    private String language;
    private String value;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
