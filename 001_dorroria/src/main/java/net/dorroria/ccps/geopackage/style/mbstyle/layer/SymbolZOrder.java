package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Determines whether symbols should be sorted in z-order with respect to other symbols in the same symbol layer, or sorted according to their position in the source.
 */
public enum SymbolZOrder {

    /**
     * Symbol instances are positioned according to their y-position relative to the viewport, with symbols higher up in the viewport being layed out before ones lower down.
     */
    viewporty,

    /**
     * Symbol instances are positioned in the order they appear in in the source.
     */
    source;

    /**
     * "viewport-y" contains a hyphen, which a constant name cannot hold, so it is mapped by hand.
     * Unknown strings give viewporty, and null throws NullPointerException.
     */
    public static SymbolZOrder getType(String type) {
        switch (type) {
            case "viewport-y":
                return viewporty;
            case "source":
                return source;
            default:
                return viewporty;
        }
    }

}
