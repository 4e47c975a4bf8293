package net.dorroria.ccps.geopackage.style.mbstyle.types;

import java.text.Collator;
import java.util.Locale;

/**
 * The collator of a MapBox "collator" expression: case and diacritic sensitivity and the locale
 * used to compare strings.
 */
public class MapBoxCollator {

    private boolean caseSensitive;
    private boolean diacriticSensitive;
    private Locale locale = Locale.ENGLISH;

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setDiacriticSensitive(boolean diacriticSensitive) {
        this.diacriticSensitive = diacriticSensitive;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
