/*
 * Marker with no methods, so Graphic can hold varied graphic entries together.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

public interface SLDGraphic {

}
