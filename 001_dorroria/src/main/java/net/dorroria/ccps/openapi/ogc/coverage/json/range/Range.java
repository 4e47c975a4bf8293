/*
 * Names the two range encodings: plain and tiled n-dimensional arrays.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.range;

public interface Range {
    enum Type{
        NdArray,
        TiledNdArray
    };
}
