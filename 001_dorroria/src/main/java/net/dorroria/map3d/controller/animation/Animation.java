/*
 * Drives a value through timed steps in order, handing each frame's progress to the subclass's
 * apply; Animator calls process each frame until it returns true.
 */
package net.dorroria.map3d.controller.animation;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.map3d.renderer.scene.SceneState;

public abstract class Animation<T> {
	
	T start;
	
	List<AnimationStep<T>> steps;
	
	private Long startTime;
	
	private int idx;
	
	private boolean isCancelled = false;
	private boolean isFinished = false;
	
	public Animation(T start, List<AnimationStep<T>> steps) {
		this.start = start;
		this.steps = new ArrayList<AnimationStep<T>>(steps);
	}
	
	/**
	 * The first call records the clock and applies start with a null previous value. Later calls
	 * fully apply each elapsed step, moving startTime to the next step's start. Example: with
	 * steps of 100 and 200 ms, at 250 ms step one is applied fully and step two at 0.75.
	 */
	boolean process(SceneState sceneState) {
		if (isCancelled) {
			return true;
		}
		if (startTime == null) {
			startTime = System.currentTimeMillis();
			apply(sceneState, null, start, 1.0);
			return false;
		}
		long curTime = System.currentTimeMillis();
		do {
			T start = idx == 0 ? this.start : steps.get(idx - 1).value;
			AnimationStep<T> step = steps.get(idx);
			long stepTime = curTime - startTime;
			if (stepTime < step.durationMillis) {
				double percentage = (stepTime * 1.0) / (step.durationMillis * 1.0);
				apply(sceneState, start, step.value, percentage);
				break;
			} else {
				apply(sceneState, start, step.value, 1.0);
			}
			startTime += step.durationMillis;
		} while (++idx != steps.size());
		this.isFinished = idx == steps.size();
		return idx == steps.size();
	}
	
	public void cancel() {
		this.isCancelled = true;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	protected abstract void apply(SceneState sceneState, T start, T dest, double percentage);
	
}
