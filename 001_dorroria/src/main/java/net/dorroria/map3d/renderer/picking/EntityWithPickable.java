/*
 * Marker type accepted by the pick manager for sprite or model picking.
 */
package net.dorroria.map3d.renderer.picking;

public interface EntityWithPickable {}
