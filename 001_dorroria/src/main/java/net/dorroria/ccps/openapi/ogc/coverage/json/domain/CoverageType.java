/*
 * Enumerates the type names Domain accepts; parsing fails on any other string.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

public enum CoverageType {
    Domain,
    NdArray,
    TiledNdArray,
    Coverage,
    CoverageCollection
}
