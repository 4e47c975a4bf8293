package net.dorroria.ccps.geopackage.style.mbstyle.source;

/**
 * TileSource's sibling code matches "encoding" to these names with valueOf, which is
 * case-sensitive.
 */
public enum RasterDEMEncoding {

    /**
     * terrarium format PNG tiles contain data encoded in the following format:
     * Red * 256 + Green + Blue / 256 - 32768
     */
    terrarium,

    /**
     * mapbox format is an optimization of terrarium and decreases the data range while maintaining an acceptable precision.
     * It also removes the negative exponent. Its form is:
     * (Red * 256 * 256 + Green * 256 + Blue) * 0.1 - 10000
     */
    mapbox

}
