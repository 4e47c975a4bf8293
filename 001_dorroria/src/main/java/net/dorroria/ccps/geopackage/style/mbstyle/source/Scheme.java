package net.dorroria.ccps.geopackage.style.mbstyle.source;

/**
 * TileSource maps the "scheme" string with valueOf, so names must match exactly.
 */
public enum Scheme {

    /**
     * Slippy map tilenames scheme - aka {z}/{x}/{y}
     */
    xyz,

    /**
     * OSGeo spec scheme
     */
    tms

}
