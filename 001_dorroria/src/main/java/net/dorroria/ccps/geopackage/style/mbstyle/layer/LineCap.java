package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * The display of line endings.
 * <p>
 * butt: A cap with a squared-off end which is drawn to the exact endpoint of the line. round: A cap with a rounded end which is drawn beyond the endpoint of the line at a radius of one-half of the line's width and centered on the endpoint of the line. square: A cap with a squared-off end which is drawn beyond the endpoint of the line at a distance of one-half of the line's width.
 */
public enum LineCap {
    /**
     * Lowercase names let valueOf match style strings such as "round" directly. valueOf is
     * case-sensitive, so "Round" would not match.
     */
    butt,
    round,
    square
}
