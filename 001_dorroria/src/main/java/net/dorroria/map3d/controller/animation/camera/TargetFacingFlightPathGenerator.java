/*
 * Builds a camera flight over the globe. The eye follows the surface curve between the two eyes,
 * raised by a height blended from the start and end heights. The target moves between the surface
 * points the two views look at, and up is rebuilt from blended right vectors. Step durations come
 * from an eased timeline, and the list always ends with the exact end position taking the
 * remaining time.
 */
package net.dorroria.map3d.controller.animation.camera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.animation.AnimationStep;
import net.dorroria.map3d.controller.animation.easing.EasingFunction;
import net.dorroria.map3d.controller.animation.easing.MidLinearEasingFunction;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public class TargetFacingFlightPathGenerator implements FlightPathGenerator {

	/**
	 * Generate a list of steps that move the camera along the globe's curvature from the start to the end position,
	 * turning the camera from the start target's surface point towards the end target's surface point.
	 */
	@Override
	public List<AnimationStep<CameraPosition>> generateFlightPath(CameraPosition start, CameraPosition end,
			long durationMillis) {
		// easeOutIn over the step index gives the cumulative time reached at each step, so step
		// lengths vary along the flight.
		EasingFunction easingFunc = new MidLinearEasingFunction(EasingFunction.Factory.exponential(), 0.0625d);
		List<AnimationStep<CameraPosition>> positions = new LinkedList<AnimationStep<CameraPosition>>();
		
		double distance = start.eye.dst(end.eye);
		if (distance < 100000) {
			//Too small a distance to animate, just move the camera there
			positions.add(new AnimationStep<>(end, durationMillis));
			return positions;
		}
		
		//Smoothly move from start to end cameraPositions.
		Ellipsoid globe = Context.getInstance().getGlobe();
		Vector3d surfacePt = globe.scaleToGeocentricSurface(start.eye);
		// A flight of 400000 gives a minimum height of 100000. A start lower than this makes the
		// path climb to that height at the midpoint.
		long minHeight = (long)(distance / 4.0d);
		double startHeight = start.eye.dst(surfacePt);
		Vector3d endSurfacePt = globe.scaleToGeocentricSurface(end.eye);
		double endHeight = end.eye.dst(endSurfacePt);
		
		Ray3d ray = new Ray3d(end.eye, new Vector3d(end.target).sub(end.eye).nor());
		// The first intersection distance along the end view ray gives the globe point the end
		// view looks at; the start view is handled the same way below.
		Vector3d endSurfaceTarget = new Vector3d(ray.getPoint(globe.getIntersections(ray)[0]).disposeAndReturn());
		ray.dispose();
		ray = new Ray3d(start.eye, new Vector3d(start.target).sub(start.eye).nor());
		Vector3d startSurfaceTarget = new Vector3d(ray.getPoint(globe.getIntersections(ray)[0]).disposeAndReturn());
		ray.dispose();
		
		boolean adjustedMidpointHeight = false;
		double midpointHeight;
		if (startHeight < minHeight) {
			midpointHeight = minHeight;
			adjustedMidpointHeight = true;
		} else {
			midpointHeight = (endHeight + startHeight) / 2.0d;
		}
		
		// The first and last curve points are dropped, since start is the animation's own start
		// value and end is appended as the final step.
		List<Vector3d> curvePositions = new ArrayList<>(globe.computeCurve(start.eye, end.eye, 0.001d));
		curvePositions.remove(0);
		curvePositions.remove(curvePositions.size() - 1);
		
		// These are the phase boundaries; with 200 curve points they are 30, 100 and 190.
		int idx1 = (int)(curvePositions.size() * 0.15d);
		int idx2 = (int)(curvePositions.size() * 0.5d);
		int idx3 = (int)(curvePositions.size() * 0.95d);
		Vector3d eye, target, up, eyeNormal, prevEye = null;
		Vector3d idx2Up = null;
		Vector3d idx2Eye = null;
		Vector3d switchEye = null;
		int switchPos = 0;
		double pos;
		double height;
		long prevTime = 0;
		double time;
		int count = 0;
		for (Vector3d curvePosition : curvePositions) {
			eye = curvePosition;
			eyeNormal = globe.getCentricSurfaceNormal(eye);
			// While the previous eye is more than 50000 from the end eye, the curve point itself
			// is lifted along its surface normal by the blended height.
			if (prevEye == null || prevEye.dst(end.eye) > 50000) {
				if (adjustedMidpointHeight) {
					if (count <= idx2) {
						// With idx2 = 100 and count = 50, height is halfway between startHeight
						// and midpointHeight.
						height = startHeight + (midpointHeight - startHeight) * (count * 1.0d / idx2);
					} else {
						height = midpointHeight + (endHeight - midpointHeight) * ((count - idx2) * 1.0d / (curvePositions.size() - idx2));
					}
				} else {
					height = startHeight + (endHeight - startHeight) * (count * 1.0d / curvePositions.size());
				}
				eye.add(eyeNormal.scl(height));
			} else {
				//close to the end eye: interpolate straight towards it from where the curve was left
				if (switchEye == null) {
					switchEye = prevEye;
					switchPos = count;
				}
				eye = new Vector3d(switchEye);
				// pos runs from 0 at the switch point toward 1 over the remaining curve points.
				pos = (count - switchPos) * 1.0d / (curvePositions.size() - switchPos);
				scl(eye, end.eye, pos);
			}
			if (count <= idx1) {
				//transition the target from the start surface target to the end surface target
				target = new Vector3d(startSurfaceTarget);
				Vector3d destTarget = new Vector3d(endSurfaceTarget);
				scl(target, destTarget, count * 1.0d / idx1);
				
				//transition the up vector along with the target
				Vector3d normal = globe.getCentricSurfaceNormal(eye);
				Vector3d direction = new Vector3d(target).sub(start.eye).nor();
				Vector3d right = new Vector3d(direction).crs(start.up).nor();
				Vector3d destDirection = new Vector3d(destTarget).sub(eye).nor();
				Vector3d destRight = new Vector3d(destDirection).crs(normal).nor();
				scl(right, destRight, count * 1.0d / idx1);
				// Up is the blended right vector crossed with the view direction, so it stays
				// perpendicular to the view.
				up = new Vector3d(right).crs(direction).nor();
			} else if (count <= idx3) {
				//transition the up vector to the eye normal
				target = new Vector3d(endSurfaceTarget);
				
				// Over this phase, the right vector blends from one built from the start eye's
				// view to one built from the current eye's view, both using the surface normal.
				pos = (count - idx1) * 1.0d / (idx3 - idx1);
				
				Vector3d normal = globe.getCentricSurfaceNormal(eye);
				Vector3d direction = new Vector3d(target).sub(eye).nor();
				Vector3d right = new Vector3d(direction).crs(normal).nor();
				
				Vector3d startDir = new Vector3d(target).sub(start.eye).nor();
				Vector3d startRight = new Vector3d(startDir).crs(normal).nor();
				
				scl(startRight, right, pos);
				up = idx2Up = new Vector3d(startRight).crs(direction).nor();
				idx2Eye = eye;
			} else {
				pos = (count - idx3) * 1.0d / (curvePositions.size() - idx3);
				target = endSurfaceTarget;
				
				Vector3d direction = new Vector3d(target).sub(idx2Eye).nor();
				Vector3d right = new Vector3d(direction).crs(idx2Up).nor();
				
				Vector3d endDir = new Vector3d(endSurfaceTarget).sub(end.eye).nor();
				Vector3d endRight = new Vector3d(endDir).crs(end.up).nor();
				
				scl(right, endRight, pos);
				
				up = new Vector3d(right).crs(new Vector3d(target).sub(eye)).nor();
			}
			prevEye = eye;
			// Each duration is the eased time minus the previous truncated time, so rounding does
			// not accumulate: times 12.7 then 30.2 give steps of 12 and 18 ms.
			time = easingFunc.easeOutIn(0, durationMillis, count, curvePositions.size());
			CameraPosition cameraPos = new CameraPosition(eye, target, up);
			positions.add(new AnimationStep<>(cameraPos, (long)(time - prevTime)));
			prevTime = (long)time;
			count++;
			// Emission stops once count reaches idx3, leaving the final stretch to the end step
			// below.
			if (count == idx3) {
				break;
			}
		}
		// The final step takes whatever time remains of durationMillis, so the flight ends on time
		// at exactly the end position.
		positions.add(new AnimationStep<>(end, durationMillis - prevTime));
		return positions;
	}
	
	/**
	 * This is the same in-place linear interpolation as in CameraAnimation.
	 */
	private void scl(Vector3d v, Vector3d dest, double percentage) {
		v.set(v.x + (dest.x - v.x) * percentage, v.y + (dest.y - v.y) * percentage, v.z + (dest.z - v.z) * percentage);
	}

}
