/*
 * Marker interface with no methods; Domain stores every parsed axis as this type.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

public interface Axis {
}
