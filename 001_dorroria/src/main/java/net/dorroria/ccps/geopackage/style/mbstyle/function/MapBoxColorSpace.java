package net.dorroria.ccps.geopackage.style.mbstyle.function;

/**
 * Enumerates the colorSpace options for working with property function types in the Mapbox Style specification
 */
public enum MapBoxColorSpace {

    /**
     * Constant names must equal the JSON "colorSpace" strings exactly, because parsing looks them
     * up with valueOf.
     */
    rgb, lab, hcl
}
