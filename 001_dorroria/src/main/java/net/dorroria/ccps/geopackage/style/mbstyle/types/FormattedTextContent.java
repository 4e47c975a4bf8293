package net.dorroria.ccps.geopackage.style.mbstyle.types;

import org.json.JSONArray;
import org.json.JSONObject;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;

/**
 * One piece of a MapBox formatted text: fixed text or an expression, with its "format" options
 * (font-scale, text-font, text-color).
 */
public class FormattedTextContent {

    final Object text;
    private final JSONObject format;

    public FormattedTextContent(String text) {
        this.text = text;
        this.format = null;
    }

    public FormattedTextContent(VectorStyleExpression expression) {
        this(expression, (JSONObject) null);
    }

    public FormattedTextContent(VectorStyleExpression expression, JSONObject format) {
        this.text = expression;
        this.format = format;
    }

    /**
     * A JSON array text is parsed as an expression; anything else is kept as fixed text.
     */
    public FormattedTextContent(Object text, JSONObject format) throws MapBoxStyleException {
        this.text = text instanceof JSONArray ? MapBoxStyleParser.getExpression(text) : text;
        this.format = format;
    }

    /**
     * The text for the feature at the zoom; never null.
     */
    public Object getText(int zoom, GeoPackageFeature feature) throws MapBoxStyleException {
        Object value = text instanceof VectorStyleExpression ? ((VectorStyleExpression) text).evaluate(zoom, feature) : text;
        return value == null ? "" : value;
    }
}
