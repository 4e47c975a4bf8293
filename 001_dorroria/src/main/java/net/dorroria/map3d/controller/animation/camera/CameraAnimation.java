/*
 * Moves the scene camera from one CameraPosition to the next. The eye is interpolated linearly,
 * while target and up are rebuilt from interpolated, renormalised view and right directions.
 * Animation.process supplies each frame's progress, using either a single step or a list such as a
 * FlightPathGenerator returns.
 */
package net.dorroria.map3d.controller.animation.camera;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.controller.animation.Animation;
import net.dorroria.map3d.controller.animation.AnimationStep;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

public class CameraAnimation extends Animation<CameraPosition>{

	public CameraAnimation(CameraPosition start, CameraPosition end,
			long durationMillis) {
		super(start, toList(end, durationMillis));
	}
	
	private static List<AnimationStep<CameraPosition>> toList(CameraPosition pos, long durationMillis) {
		List<AnimationStep<CameraPosition>> list = new LinkedList<AnimationStep<CameraPosition>>();
		list.add(new AnimationStep<CameraPosition>(pos, durationMillis));
		return list;
	}

	public CameraAnimation(CameraPosition start, List<AnimationStep<CameraPosition>> steps) {
		super(start, steps);
	}
	
	@Override
	protected void apply(SceneState sceneState, CameraPosition start, CameraPosition dest, double percentage) {
		Camera camera = sceneState.getCamera();
		
		// A null start comes from the first process call. Both that case and full progress snap
		// the camera to dest, skipping any null component.
		if (start == null || MathUtilsD.isEqual(percentage, 1.0, 1e-06)) {
			//We're at end of animation
			if (dest.eye != null) {
				camera.getEye().set(dest.eye);
			}
			if (dest.target != null) {
				camera.getTarget().set(dest.target);
			}
			if (dest.up != null) {
				camera.getUp().set(dest.up);
			}
		}
		else {
			// These pooled vectors are released by dispose at the end of this branch.
			Vector3d v = Vector3d.getPooledInstance();
			Vector3d v2 = Vector3d.getPooledInstance();

			//First, set eye
			v.set(start.eye);
			scl(v, dest.eye, percentage);
			camera.getEye().set(v);
			
			//then, set target
			//interpolate the view direction and place the target along it, at the eye's distance from the origin
			v.set(start.target).sub(start.eye).nor();
			v2.set(dest.target).sub(dest.eye).nor();
			scl(v, v2, percentage);
			v.nor();
			Ray3d perspectiveRay = new Ray3d(camera.getEye(), v);
			camera.getTarget().set(perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn());
			
			
			//finally, set up
			//interpolate the right vectors (direction x up) and derive the up vector from the result and the forward vector
			v.set(start.target).sub(start.eye).crs(start.up).nor();
			v2.set(dest.target).sub(dest.eye).crs(dest.up).nor();
			scl(v, v2, percentage);
			v.nor();
			
			// Up is the blended right vector crossed with the camera's forward, so it stays
			// perpendicular to the view direction.
			camera.getUp().set(v).crs(camera.getForward()).nor();
			
			v.dispose();
			v2.dispose();
			perspectiveRay.dispose();
		}
		
		// This runs on both branches, so the near and far planes follow the new eye.
		camera.updatePerspectiveNearAndFar();
	}
	
	/**
	 * Interpolates v linearly in place: v at 0 with dest at 8 and percentage 0.25 becomes 2.
	 */
	private void scl(Vector3d v, Vector3d dest, double percentage) {
		v.set(v.x + (dest.x - v.x) * percentage, v.y + (dest.y - v.y) * percentage, v.z + (dest.z - v.z) * percentage);
	}

}
