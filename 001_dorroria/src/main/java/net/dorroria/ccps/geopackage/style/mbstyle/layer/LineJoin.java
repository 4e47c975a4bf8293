package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * The display of lines when joining.
 */
public enum LineJoin {

    /**
     * "bevel" joins cut the corner off with a flat line segment.
     */
    bevel,

    /**
     * "round" joins fill the corner with a rounded end.
     */
    round,

    /**
     * "miter" joins extend the outer edges until they meet in a sharp corner.
     */
    miter

}
