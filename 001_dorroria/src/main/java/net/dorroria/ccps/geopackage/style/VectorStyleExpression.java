/*
 * Evaluates against a feature at a zoom level, may throw MapBoxStyleException, and exposes its
 * operation, key, value, SQL form and the attributes it reads.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.Collection;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

public interface VectorStyleExpression {
    Object evaluate(int zoom, GeoPackageFeature feature) throws MapBoxStyleException;
    Collection<? extends String> getReferencedAttributes();
    String getOperation();
    String getSQL();
    String getKey();
    Object getValue();
}
