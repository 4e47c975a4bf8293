/*
 * Holds the settings shared by every style layer and the machinery for values that are either
 * literal or computed per feature. parse requires an id, reads the common keys, builds the filter,
 * then hands the layout and paint objects to subclasses. Subclasses read their keys through the
 * getParameter helpers: literal values come back at once, while arrays and objects are turned into
 * expressions or functions and stored by key in parameterExpressions. Later, the getExpression
 * helpers look those entries up by the same key and evaluate them for a zoom and feature, falling
 * back to the caller's default. Attributes referenced by a filter read as a general expression
 * accumulate in the attributes set.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.function.MapBoxGeneralFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract Layer implementation representing the Layer concept in MapBox spec
 */
public abstract class AbstractMapBoxLayer implements MapBoxLayer, VectorStyle {

    private Visibility visibility = Visibility.visible;
    /**
     * Keyed by the layout or paint property name; an entry exists only when that property was
     * given as an array or object, and any entry makes isDynamic true.
     */
    private Map<String, VectorStyleExpression> parameterExpressions = new HashMap<>();
    private String id;
    private String source;
    private String sourceLayer;
    private Map<String, Object> metadata = new HashMap<>();
    private double minZoom = 0D;
    /**
     * parse overwrites this with 22 when maxzoom is absent.
     */
    private double maxZoom = Double.MAX_VALUE;
    private VectorStyleExpression expression;
    private boolean interactive = true;
    /**
     * Collects attribute names referenced by a filter that had to be read as a general expression;
     * returned by getReferencedAttributes.
     */
    private Set<String> attributes = new HashSet<>();

    @Override
    public void parse(JSONObject layer) throws MapBoxStyleException {

        // Nothing is set when id is missing, because the throw comes before any setter runs.
        if (!layer.has("id")) {
            throw new MapBoxStyleException("Invalid MapBox Layer. Missing required 'id' parameter.");
        } else {

            // Parse the required ID first
            setId(layer.getString("id"));

            // Parse additional attributes
            setSource(layer.optString("source", null));
            // optString with a null default leaves sourceLayer null when absent, and
            // getSourceLayer then returns the source name instead.
            setSourceLayer(layer.optString("source-layer", null));
            setInteractive(layer.optBoolean("interactive", true));
            setMinZoom(layer.optDouble("minzoom", 0D));
            setMaxZoom(layer.optDouble("maxzoom", 22D));

            // Metadata keeps its initial empty map when the key is absent.
            if (layer.has("metadata")) {
                setMetadata(MapBoxStyleParser.getMetadata(layer.getJSONObject("metadata")));
            }
            // The filter is parsed before layout and paint, and getJSONArray throws JSONException
            // if the filter is not an array.
            if (layer.has("filter")) {
                setExpression(parseFilter(layer.getJSONArray("filter")));
            }
            // Each subclass decides which keys to read from these objects; the protected
            // getParameter helpers register any non-literal value under its key.
            if (layer.has("layout")) {
                parseLayout(layer.getJSONObject("layout"));
            }
            if (layer.has("paint")) {
                parsePaint(layer.getJSONObject("paint"));
            }
        }
    }

    /**
     * Tries the filter form first and falls back to the general expression form when that attempt
     * throws or yields null; only the fallback path records referenced attributes.
     */
    private VectorStyleExpression parseFilter(JSONArray jsonArray) throws MapBoxStyleException {
        try {
            VectorStyleExpression filter = MapBoxStyleParser.getFilter(jsonArray);
            if (filter != null) {
                return filter;
            }
        } catch (Exception e) {
            // do nothing and parse as general expression
        }
        // Unlike the first attempt, exceptions from this call are not caught and leave parse.
        VectorStyleExpression expression = MapBoxStyleParser.getExpression(jsonArray);
        if (expression != null) {
            Collection<? extends String> referenced = expression.getReferencedAttributes();
            // getReferencedAttributes may return null, and addAll would throw NullPointerException
            // on it.
            if (referenced != null) {
                attributes.addAll(expression.getReferencedAttributes());
            }
        }
        return expression;
    }

    /**
     * Stores an expression under the property name; a later call with the same key replaces the
     * earlier entry, and a null result stores nothing.
     */
    protected void addExpression(String key, JSONArray expressionArray) throws MapBoxStyleException {
        VectorStyleExpression expression = MapBoxStyleParser.getExpression(expressionArray);
        if (expression != null) {
            parameterExpressions.put(key, expression);
        }
    }

    /**
     * Same as addExpression but for an object-form function, which is registered in the same map
     * under the key.
     */
    protected void addFunction(String key, JSONObject functionObj) throws MapBoxStyleException {
        MapBoxGeneralFunction function = MapBoxStyleParser.getFunction(functionObj);
        if (function != null) {
            parameterExpressions.put(key, function);
        }
    }

    /**
     * Returns the literal value for the key, or the default when the key is absent or the literal
     * is not numeric. An array or object is registered for later evaluation, and the default is
     * returned instead. For example, {"width": 2} gives 2.0, while {"width": ["get","w"]} stores
     * an expression under "width" and returns the default.
     */
    protected Double getParameterDouble(String key, JSONObject valueObj, Double defaultValue) throws MapBoxStyleException {
        if (valueObj.has(key)) {
            Object value = valueObj.get(key);
            if (value instanceof JSONArray) {
                // Process expression
                addExpression(key, (JSONArray) value);
            } else if (value instanceof JSONObject) {
                addFunction(key, (JSONObject) value);
            } else {
                return valueObj.optDouble(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Same literal-or-registered pattern as getParameterDouble; optLong truncates a literal 2.7 to
     * 2.
     */
    protected Long getParameterLong(String key, JSONObject valueObj, Long defaultValue) throws MapBoxStyleException {
        if (valueObj.has(key)) {
            Object value = valueObj.get(key);
            if (value instanceof JSONArray) {
                // Process expression
                addExpression(key, (JSONArray) value);
            } else if (value instanceof JSONObject) {
                addFunction(key, (JSONObject) value);
            } else {
                return valueObj.optLong(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Same pattern for integers; optInt truncates fractional literals the same way.
     */
    protected Integer getParameterInteger(String key, JSONObject valueObj, Integer defaultValue) throws MapBoxStyleException {
        if (valueObj.has(key)) {
            Object value = valueObj.get(key);
            if (value instanceof JSONArray) {
                // Process expression
                addExpression(key, (JSONArray) value);
            } else if (value instanceof JSONObject) {
                addFunction(key, (JSONObject) value);
            } else {
                return valueObj.optInt(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Same pattern for booleans; optBoolean accepts true and false and their string forms, and
     * otherwise returns the default.
     */
    protected Boolean getParameterBoolean(String key, JSONObject valueObj, Boolean defaultValue) throws MapBoxStyleException {
        if (valueObj.has(key)) {
            Object value = valueObj.get(key);
            if (value instanceof JSONArray) {
                // Process expression
                addExpression(key, (JSONArray) value);
            } else if (value instanceof JSONObject) {
                addFunction(key, (JSONObject) value);
            } else {
                return valueObj.optBoolean(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Same pattern for strings; optString turns a numeric literal such as 3 into the text "3".
     */
    protected String getParameterString(String key, JSONObject valueObj, String defaultValue) throws MapBoxStyleException {
        if (valueObj.has(key)) {
            Object value = valueObj.get(key);
            if (value instanceof JSONArray) {
                // Process expression
                addExpression(key, (JSONArray) value);
            } else if (value instanceof JSONObject) {
                addFunction(key, (JSONObject) value);
            } else {
                return valueObj.optString(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Evaluates the stored expression for this key at the given zoom and feature and returns its
     * text. It returns the default when no expression was registered or when the expression
     * evaluates to null. An exception during evaluation is swallowed when a default exists, and is
     * rethrown wrapped only when the default is null.
     */
    protected String getExpressionString(String key, int zoomLevel, GeoPackageFeature feature, String defaultValue) throws MapBoxStyleException {
        try {
            if (parameterExpressions.containsKey(key)) {
                VectorStyleExpression expression = parameterExpressions.get(key);
                Object expressionValue = expression.evaluate(zoomLevel, feature);
                if (expressionValue == null) {
                    return defaultValue;
                } else {
                    // Get the string value
                    return expressionValue.toString();
                }
            }
            return defaultValue;
        } catch (Exception e) {
            if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new MapBoxStyleException("Unable to retrieve double value using expressions for the key : " + key, e);
            }
        }
    }

    /**
     * Same lookup as getExpressionString, but the result is parsed through its string form, so an
     * expression yielding "1.5" or 1.5 returns 1.5. An unparseable result counts as a failure and
     * returns the default if there is one.
     */
    protected Double getExpressionDouble(String key, int zoomLevel, GeoPackageFeature feature, Double defaultValue) throws MapBoxStyleException {
        try {
            if (parameterExpressions.containsKey(key)) {
                VectorStyleExpression expression = parameterExpressions.get(key);
                Object expressionValue = expression.evaluate(zoomLevel, feature);
                if (expressionValue == null) {
                    return defaultValue;
                } else {
                    // Get the double value
                    return Double.valueOf(expressionValue.toString());
                }
            }
            return defaultValue;
        } catch (Exception e) {
            if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new MapBoxStyleException("Unable to retrieve double value using expressions for the key : " + key, e);
            }
        }
    }

    /**
     * Parses with Long.valueOf on the text, so a result of 3.0 fails to parse; it then falls back
     * to the default, or throws when the default is null.
     */
    protected Long getExpressionLong(String key, int zoomLevel, GeoPackageFeature feature, Long defaultValue) throws MapBoxStyleException {
        try {
            if (parameterExpressions.containsKey(key)) {
                VectorStyleExpression expression = parameterExpressions.get(key);
                Object expressionValue = expression.evaluate(zoomLevel, feature);
                if (expressionValue == null) {
                    return defaultValue;
                } else {
                    // Get the long value
                    return Long.valueOf(expressionValue.toString());
                }
            }
            return defaultValue;
        } catch (Exception e) {
            if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new MapBoxStyleException("Unable to retrieve long value using expressions for the key : " + key, e);
            }
        }
    }

    /**
     * Same as getExpressionLong for int; a result like 300000000000 is out of int range and is
     * treated as a parse failure.
     */
    protected Integer getExpressionInteger(String key, int zoomLevel, GeoPackageFeature feature, Integer defaultValue) throws MapBoxStyleException {
        try {
            if (parameterExpressions.containsKey(key)) {
                VectorStyleExpression expression = parameterExpressions.get(key);
                Object expressionValue = expression.evaluate(zoomLevel, feature);
                if (expressionValue == null) {
                    return defaultValue;
                } else {
                    // Get the integer value
                    return Integer.valueOf(expressionValue.toString());
                }
            }
            return defaultValue;
        } catch (Exception e) {
            if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new MapBoxStyleException("Unable to retrieve integer value using expressions for the key : " + key, e);
            }
        }
    }

    /**
     * Boolean.valueOf does not throw: any text other than a case-insensitive "true" gives false,
     * so a result of "yes" returns false rather than the default.
     */
    protected Boolean getExpressionBoolean(String key, int zoomLevel, GeoPackageFeature feature, Boolean defaultValue) throws MapBoxStyleException {
        try {
            if (parameterExpressions.containsKey(key)) {
                VectorStyleExpression expression = parameterExpressions.get(key);
                Object expressionValue = expression.evaluate(zoomLevel, feature);
                if (expressionValue == null) {
                    return defaultValue;
                } else {
                    // Get the boolean value
                    return Boolean.valueOf(expressionValue.toString());
                }
            }
            return defaultValue;
        } catch (Exception e) {
            if (defaultValue != null) {
                return defaultValue;
            } else {
                throw new MapBoxStyleException("Unable to retrieve boolean value using expressions for the key : " + key, e);
            }
        }
    }

    @Override
    public abstract void parseLayout(JSONObject layout) throws MapBoxStyleException;

    @Override
    public abstract void parsePaint(JSONObject paint) throws MapBoxStyleException;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getSourceLayer() {
        // Falls back to the source name when no source-layer was given.
        return sourceLayer == null ? source : sourceLayer;
    }

    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    @Override
    public double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public VectorStyleExpression getExpression() {
        return expression;
    }

    public void setExpression(VectorStyleExpression expression) {
        this.expression = expression;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    @Override
    public boolean isVisible() {
        // Compares against visible only.
        return visibility.equals(Visibility.visible);
    }

    @Override
    public Map<String, VectorStyleExpression> getParameterExpressions() {
        return parameterExpressions;
    }

    public void setParameterExpressions(Map<String, VectorStyleExpression> parameterExpressions) {
        this.parameterExpressions = parameterExpressions;
    }

    @Override
    public boolean isDynamic() {
        // True once any layout or paint property was registered as an expression or function, so
        // its value can vary with zoom or feature.
        return !parameterExpressions.isEmpty();
    }

    /**
     * Return true if the layer is valid at the provided zoom.
     */
    @Override
    public boolean isValidZoom(int zoomLevel) {
        // Both bounds are truncated to int and are inclusive, so with minzoom 2.5 and maxzoom
        // 10.7, zooms 2 through 10 pass and 11 fails.
        if (zoomLevel < Double.valueOf(minZoom).intValue()) {
            return Boolean.FALSE;
        }
        if (zoomLevel > Double.valueOf(maxZoom).intValue()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns true if this layer is valid at the provided scale
     * @param scale The provided scale to validate the layer against
     */
    @Override
    public boolean isValidScale(double scale) {
        return this.isValidZoom(convertScaleToZoom());
    }

    private int convertScaleToZoom() {
        // TODO
        return 0;
    }

    @Override
    public Set<String> getReferencedAttributes() {
        return attributes;
    }

    /**
     * Replaces the set object itself, so attributes added by a later filter parse go into the set
     * passed here.
     */
    @ScriptCallable
    public void setReferencedAttributes(Set<String> attributes) {
        this.attributes = attributes;
    }
}
