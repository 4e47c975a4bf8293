package net.dorroria.ccps.geopackage.style.se;

/**
 * SE ColorReplacement entry of an external graphic: a colour of the graphic and the colour that
 * replaces it.
 */
public class ColorPlacement {
}
