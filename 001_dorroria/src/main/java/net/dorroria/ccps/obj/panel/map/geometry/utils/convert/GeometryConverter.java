/*
 * Declares no methods, so implementing it adds no behaviour or obligations.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public interface GeometryConverter {
}
