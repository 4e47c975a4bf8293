/*
 * Turns a collator expression into a MapBoxCollator configured from an optional options object,
 * and returns that same collator on every evaluation. parse builds a new collator on each call.
 * When an options object follows the operator, parse copies its case sensitivity, diacritic
 * sensitivity and locale into the collator.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.types;

import java.util.Locale;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.types.MapBoxCollator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MapBox Style expression definitions
 */
public class CollatorExpression extends AbstractMapBoxExpression {
    private MapBoxCollator collator;

    public CollatorExpression(JSONArray expression) throws MapBoxStyleException {
        parse(expression);
    }

    @Override
    public MapBoxCollator evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {
        // The zoom level and feature are ignored; every call returns the single instance built by
        // parse.
        return collator;
    }

    @Override
    public void parse(JSONArray expressionArray) throws MapBoxStyleException {
        int length = expressionArray.length();
        // When only the operator is present, the collator keeps whatever defaults MapBoxCollator
        // sets.
        this.collator = new MapBoxCollator();
        try {
            if (length > 1) {
                // Element 1 must be a JSON object; anything else throws, and the catch below wraps
                // it.
                JSONObject collatorParams = expressionArray.getJSONObject(1);
                this.collator.setCaseSensitive(collatorParams.optBoolean("case-sensitive", false));
                this.collator.setDiacriticSensitive(collatorParams.optBoolean("diacritic-sensitive", false));
                // Missing keys fall back to false, false and the tag "en"; for example,
                // {"case-sensitive": true} gives case-sensitive, diacritic-insensitive, locale en.
                this.collator.setLocale(Locale.forLanguageTag(collatorParams.optString("locale", "en")));
            }
        } catch (Exception e) {
            throw new MapBoxStyleException("Unable to parse 'collator' expression.", e);
        }
    }

    @Override
    public String getOperation() {
        return "collator";
    }
}
