package net.dorroria.ccps.geopackage.style.mbstyle.function;

/**
 * Enumeration for holding the "type" options for a Function in the MapBox Style specification
 */
public enum MapBoxFunctionType {

    /**
     * Constant names must equal the JSON "type" strings exactly, because parsing looks them up
     * with valueOf.
     */
    identity, exponential, interval, categorical
}
