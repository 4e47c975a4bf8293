package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Specifies how to capitalize text, similar to the CSS <tt>text-transform</tt> property.
 */
public enum TextTransform {

    /**
     * The text is not altered.
     */
    none,

    /**
     * Forces all letters to be displayed in uppercase.
     */
    uppercase,

    /**
     * Forces all letters to be displayed in lowercase.
     */
    lowercase

}
