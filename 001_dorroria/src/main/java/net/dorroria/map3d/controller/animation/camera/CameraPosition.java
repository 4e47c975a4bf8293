/*
 * Holds a camera's eye, target and up vectors. The vector constructor stores the given instances
 * as they are, and CameraAnimation skips null ones when snapping to the end.
 */
package net.dorroria.map3d.controller.animation.camera;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;

public class CameraPosition {
	
	Vector3d eye;
	
	Vector3d target;
	
	Vector3d up;
	
	public CameraPosition(Camera camera) {
		this.eye = new Vector3d(camera.getEye());
		this.target = new Vector3d(camera.getTarget());
		this.up = new Vector3d(camera.getUp());
	}
	
	public CameraPosition(Vector3d eye, Vector3d target, Vector3d up) {
		this.eye = eye;
		this.target = target;
		this.up = up;
	}
	
}
