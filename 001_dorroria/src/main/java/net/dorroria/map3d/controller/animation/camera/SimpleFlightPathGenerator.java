/*
 * Returns a single step to the end position lasting the full duration, ignoring start, so
 * CameraAnimation interpolates directly from its own start value.
 */
package net.dorroria.map3d.controller.animation.camera;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.controller.animation.AnimationStep;

public class SimpleFlightPathGenerator implements FlightPathGenerator {

	@Override
	public List<AnimationStep<CameraPosition>> generateFlightPath(
			CameraPosition start, CameraPosition end, long durationMillis) {
		List<AnimationStep<CameraPosition>> positions = new LinkedList<AnimationStep<CameraPosition>>();
		positions.add(new AnimationStep<>(end, durationMillis));
		return positions;
	}
	
}
