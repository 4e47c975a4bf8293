/*
 * A model that can also report how many bytes it occupies.
 */
package net.dorroria.map3d.models;

public interface ModelWithSize extends Model {
	long getSizeInBytes();

}
