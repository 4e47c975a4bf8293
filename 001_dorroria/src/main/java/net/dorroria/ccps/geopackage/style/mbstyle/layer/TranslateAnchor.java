package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Controls the frame of reference for a translation.
 * <ul>
 *     <li><tt>map</tt> — The icon is translated relative to the map</li>
 *     <li><tt>viewport</tt> — The icon is translated relative to the viewport.</li>
 * </ul>
 */
public enum TranslateAnchor {

    /**
     * The icon is translated relative to the map.
     */
    map,

    /**
     * The icon is translated relative to the viewport.
     */
    viewport

}
