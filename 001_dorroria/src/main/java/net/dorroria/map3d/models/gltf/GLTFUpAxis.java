package net.dorroria.map3d.models.gltf;

/**
 * The axis that points up in a model's coordinate system.
 */
public enum GLTFUpAxis {
	/**
	 * Indicates that the X axis is up for the model.
	 */
	X,
	/**
	 * Indicates that the Y axis is up for the model.
	 */
	Y,

	/**
	 * Indicates that the Z axis is up for the model.
	 */
	Z
}
