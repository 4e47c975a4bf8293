/*
 * Common type for reference systems, listing the kinds a JSON "type" field may name.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.refsystem;

public interface ReferenceSystem {

    enum Type {
        GeographicCRS,
        ProjectedCRS,
        VerticalCRS,
        TemporalRS,
        IdentifierRS
    };
}
