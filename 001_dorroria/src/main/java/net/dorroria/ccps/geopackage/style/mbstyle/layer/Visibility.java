package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Whether a layer is displayed. <code>valueOf(String)</code> is used for parsing visibility from JSON.
 */
public enum Visibility {

    /**
     * Constant names must equal the JSON strings exactly, because parsing uses case-sensitive
     * valueOf.
     */
    visible, none

}
