/*
 * Groups the displacement axis kinds and names their accepted JSON type values.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

public interface DisplacementAxis {
    enum Type {DisplacementAxisNest, DisplacementAxisNestRef}
}
