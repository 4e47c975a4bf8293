/*
 * Empty marker interface for two-dimensional features; it declares no methods.
 */
package net.dorroria.map3d.models.model2d;

public interface Feature2D {

}
