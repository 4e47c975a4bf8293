package net.dorroria.map3d.renderer.picking;

/**
 * Marker interface for layers that support picking.
 */
public interface PickRenderer {
}
