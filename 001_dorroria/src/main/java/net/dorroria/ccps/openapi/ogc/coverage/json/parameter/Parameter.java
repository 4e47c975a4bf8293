/*
 * Marker type with no methods, shared by both parameter subtypes.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

public interface Parameter {
}
