/*
 * Base for one SLD rule seen as a VectorStyle: its source layer, title, filter expression, the
 * attributes that filter reads, and its scale limits. Each instance takes a random UUID as its id,
 * so two rules with equal content still have different ids. getMinZoom and getMaxZoom give 0 and
 * Double.MAX_VALUE when a limit is absent. getMaxScaleDenominator returns the raw value, null
 * included, which SLDStyle uses to find a layer's largest limit.
 */
package net.dorroria.ccps.geopackage.style.sld;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;

/**
 * An SLD rule as a vector style. minZoom and maxZoom hold the rule's Min/MaxScaleDenominator
 * (null when absent).
 */
public abstract class SLDLayerStyle implements VectorStyle {

    private final String id = UUID.randomUUID().toString();
    private final String sourceLayer;
    private String title;
    protected Double minZoom;
    protected Double maxZoom;
    private VectorStyleExpression expression;
    /**
     * Never null, because the setter replaces null with an empty set. A set that is passed in is
     * stored as is, not copied.
     */
    private Set<String> referencedAttributes = new HashSet<>();

    public SLDLayerStyle(String sourceLayer, String title) {
        this.sourceLayer = sourceLayer;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMinZoom(Double minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(Double maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Null means the rule has no upper limit. SLDStyle.getMaxScaleDenominator then reports no
     * limit for the whole layer.
     */
    public Double getMaxScaleDenominator() {
        return maxZoom;
    }

    public void setExpression(VectorStyleExpression expression) {
        this.expression = expression;
    }

    public void setReferencedAttributes(Set<String> referencedAttributes) {
        this.referencedAttributes = referencedAttributes != null ? referencedAttributes : new HashSet<>();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * SE parameter values may depend on the feature, so every rule is dynamic.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

    @Override
    public String getSourceLayer() {
        return sourceLayer;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getMinZoom() {
        // Example: a rule without a MinScaleDenominator yields 0, so it has no lower bound.
        return minZoom == null ? 0d : minZoom;
    }

    @Override
    public double getMaxZoom() {
        return maxZoom == null ? Double.MAX_VALUE : maxZoom;
    }

    @Override
    public VectorStyleExpression getExpression() {
        return expression;
    }

    @Override
    public Set<String> getReferencedAttributes() {
        return referencedAttributes;
    }
}
