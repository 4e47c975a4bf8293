/*
 * Keeps styles grouped by layer name in one insertion-ordered map and answers the
 * VectorStylePackage queries from it: per-layer and flattened style lists, layer order, referenced
 * attribute names, and an SQL filter for a scale. The per-layer attribute and filter methods call
 * the overridable getLayerStyles, so a subclass that changes that lookup changes their results
 * too. The package name also serves as the style identifier.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The layer bookkeeping shared by the SLD and MapBox style packages: styles by source layer in
 * document order, the attributes they reference, and the SQL filter of the styles that apply at
 * a scale.
 */
public abstract class AbstractVectorStylePackage implements VectorStylePackage {

    private String name;
    /**
     * The map's insertion order is the order of getLayerOrder and getAllStyles. The map itself is
     * handed out by getLayers, so callers that modify it modify this package.
     */
    private LinkedHashMap<String, List<VectorStyle>> layers = new LinkedHashMap<>();

    @Override
    public LinkedHashMap<String, List<VectorStyle>> getLayers() {
        return layers;
    }

    public void setLayers(LinkedHashMap<String, List<VectorStyle>> layers) {
        // A null argument is replaced by an empty map, so later lookups and iteration need no null
        // checks.
        this.layers = layers != null ? layers : new LinkedHashMap<>();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean containsLayer(String layer) {
        return layer != null && layers.containsKey(layer);
    }

    @Override
    public List<VectorStyle> getLayerStyles(String layerName) {
        return layers.get(layerName);
    }

    @Override
    public List<VectorStyle> getAllStyles() {
        List<VectorStyle> all = new ArrayList<>();
        for (List<VectorStyle> styles : layers.values()) {
            all.addAll(styles);
        }
        return all;
    }

    @Override
    public List<String> getLayerOrder() {
        return new ArrayList<>(layers.keySet());
    }

    @Override
    public Set<String> getReferencedAttributes(String layerName) {
        return collectAttributes(getLayerStyles(layerName));
    }

    @Override
    public String getStyleIdentifier() {
        return name;
    }

    @Override
    public Set<String> getAllReferencedAttributes() {
        return collectAttributes(getAllStyles());
    }

    /**
     * Gathers the attribute names of each style and of its expression, in first-seen order with
     * duplicates dropped. A null list or null attribute sets are skipped, giving an empty or
     * smaller set rather than an error.
     */
    private static Set<String> collectAttributes(List<VectorStyle> styles) {
        Set<String> attributes = new LinkedHashSet<>();
        if (styles != null) {
            for (VectorStyle style : styles) {
                if (style.getReferencedAttributes() != null) {
                    attributes.addAll(style.getReferencedAttributes());
                }
                if (style.getExpression() != null && style.getExpression().getReferencedAttributes() != null) {
                    attributes.addAll(style.getExpression().getReferencedAttributes());
                }
            }
        }
        return attributes;
    }

    /**
     * The OR of the filters of the visible styles valid at the scale, or null when one of them
     * has no filter (or one that SQL cannot express), or none applies.
     */
    @Override
    public String getFilterAsSQL(String nativeIdentifier, double lodScale) {
        List<VectorStyle> styles = getLayerStyles(nativeIdentifier);
        if (styles == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (VectorStyle style : styles) {
            if (!style.isVisible() || !style.isValidScale(lodScale)) {
                continue;
            }
            String where = style.getExpression() == null ? null : style.getExpression().getSQL();
            // A single applicable style without a filter makes the whole result null instead of
            // being skipped. For example, filters a=1 and b=2 give "(a=1) OR (b=2)", but a=1
            // together with an empty filter gives null.
            if (where == null || where.trim().isEmpty()) {
                return null;
            }
            if (sql.length() > 0) {
                sql.append(" OR ");
            }
            // Each filter is wrapped in parentheses so the operators inside it bind before the
            // joining OR.
            sql.append('(').append(where).append(')');
        }
        return sql.length() == 0 ? null : sql.toString();
    }
}
