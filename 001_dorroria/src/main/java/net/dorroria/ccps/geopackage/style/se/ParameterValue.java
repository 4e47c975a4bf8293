package net.dorroria.ccps.geopackage.style.se;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;

/**
 * An SE ParameterValue: mixed content of literal text and ogc:PropertyName references. The value
 * for a feature joins the literals with the feature's values of the named properties; a value
 * made of one part returns that part alone (null for a missing property).
 */
public class ParameterValue {

    private final List<Object> parts = new ArrayList<>();

    public ParameterValue() {
    }

    public void addLiteral(String literal) {
        if (literal != null) {
            parts.add(literal);
        }
    }

    public void addPropertyName(String propertyName) {
        if (propertyName != null) {
            parts.add(new PropertyName(propertyName.trim()));
        }
    }

    public Object getValue(int zoomLevel, GeoPackageFeature feature) {
        if (parts.size() == 1) {
            return valueOf(parts.get(0), feature);
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            Object value = valueOf(part, feature);
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString().trim();
    }

    private static Object valueOf(Object part, GeoPackageFeature feature) {
        if (part instanceof PropertyName) {
            return feature == null ? null : feature.getData(((PropertyName) part).name);
        }
        return ((String) part).trim();
    }

    private static final class PropertyName {
        private final String name;

        private PropertyName(String name) {
            this.name = name;
        }
    }
}
