/*
 * Evaluates a MapBox "format" text value by joining the text of its pieces, in list order, into
 * one string for a given zoom and feature. It also collects the feature attributes that the
 * expression pieces read. FormattedTextContent.getText turns a null piece into an empty string, so
 * such a piece adds nothing to the result. SQL, key and value have no form here, and all three
 * return null.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.types;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

/**
 * A MapBox formatted text (text-field): pieces joined in order.
 */
public class FormattedText implements VectorStyleExpression {

    /**
     * The list passed to the constructor is kept as is, not copied, so later changes to it show up
     * in evaluation.
     */
    private final List<FormattedTextContent> content;

    public FormattedText(List<FormattedTextContent> content) {
        this.content = content;
    }

    public List<FormattedTextContent> getContent() {
        return content;
    }

    @Override
    public Object evaluate(int zoom, GeoPackageFeature feature) throws MapBoxStyleException {
        // Example: the pieces "Route " and an expression yielding 12 give "Route 12". The pieces'
        // format options play no part in this string.
        StringBuilder sb = new StringBuilder();
        for (FormattedTextContent piece : content) {
            sb.append(piece.getText(zoom, feature));
        }
        return sb.toString();
    }

    @Override
    public Collection<? extends String> getReferencedAttributes() {
        // LinkedHashSet keeps attributes in first-seen order and keeps only one copy of a name
        // read by several pieces. Fixed-text pieces add none, and an expression that reports null
        // attributes is skipped.
        Set<String> attributes = new LinkedHashSet<>();
        for (FormattedTextContent piece : content) {
            if (piece.text instanceof VectorStyleExpression && ((VectorStyleExpression) piece.text).getReferencedAttributes() != null) {
                attributes.addAll(((VectorStyleExpression) piece.text).getReferencedAttributes());
            }
        }
        return attributes;
    }

    @Override
    public String getOperation() {
        return "format";
    }

    @Override
    public String getSQL() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
