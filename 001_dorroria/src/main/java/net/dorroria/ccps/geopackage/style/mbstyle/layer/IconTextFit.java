package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Scales the icon to fit around the associated text.
 * <p>
 * none: The icon is displayed at its intrinsic aspect ratio. width: The icon is scaled in the x-dimension to fit the width of the text. height:The icon is scaled in the y-dimension to fit the height of the text. both:The icon is scaled in both x- and y-dimensions.
 */
public enum IconTextFit {
    /**
     * Lowercase names let valueOf match style strings such as "width" directly. Renaming a
     * constant changes what matches.
     */
    none,
    width,
    height,
    both
}
