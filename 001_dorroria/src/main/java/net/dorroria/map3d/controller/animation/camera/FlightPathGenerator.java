/*
 * Turns a start and end camera position and a total duration into CameraAnimation steps.
 */
package net.dorroria.map3d.controller.animation.camera;

import java.util.List;

import net.dorroria.map3d.controller.animation.AnimationStep;

public interface FlightPathGenerator {
	
	public List<AnimationStep<CameraPosition>> generateFlightPath(CameraPosition start, CameraPosition end, long durationMillis);

}
