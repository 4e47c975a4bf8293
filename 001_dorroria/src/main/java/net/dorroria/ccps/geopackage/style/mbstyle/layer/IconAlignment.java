package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Plane an icon is aligned to.
 * <p>
 * map: The icon is aligned to the plane of the map. viewport: The icon is aligned to the plane of the screen. auto: Automatically matches the value of icon-rotation-alignment.
 */
public enum IconAlignment {
    /**
     * Lowercase names let valueOf match style strings such as "map" directly. valueOf is
     * case-sensitive.
     */
    map,
    viewport,
    auto
}
