/*
 * Pairs a target value with the milliseconds taken to reach it from the previous value.
 */
package net.dorroria.map3d.controller.animation;

public class AnimationStep<T> {

	T value;
	
	long durationMillis;
	
	public AnimationStep(T value, long durationMillis) {
		this.value = value;
		this.durationMillis = durationMillis;
	}
	
}
