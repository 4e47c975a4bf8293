/*
 * Declares ElevationProvider as an interface with no methods.
 */
package net.dorroria.map3d.context.layers;

public interface ElevationProvider {
}
