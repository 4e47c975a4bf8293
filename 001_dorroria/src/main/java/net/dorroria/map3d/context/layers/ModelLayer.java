package net.dorroria.map3d.context.layers;

// This interface is just a marker for any generic model layers.
// It currently has no functionality
public interface ModelLayer {
}
