/*
 * Continues a pan after a fling gesture. A total offset derived from the release velocity is split
 * into 100 equal-time steps that follow a cubic ease-out. Each frame passes its share to the
 * camera controller's pan at the fling's screen point.
 */
package net.dorroria.map3d.controller.animation.camera;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.animation.Animation;
import net.dorroria.map3d.controller.animation.AnimationStep;
import net.dorroria.map3d.controller.animation.easing.EasingFunction;
import net.dorroria.map3d.renderer.scene.SceneState;

public class FlingAnimation extends Animation<FlingData> {

	private int screenX;
	
	private int screenY;
	
	public static FlingAnimation createFlingAnimation(int screenX, int screenY, float velocityX, float velocityY,
			double durationSeconds) {
		FlingData start = new FlingData(0, 0);
		List<AnimationStep<FlingData>> steps = new LinkedList<>();
		// The total offset is velocity divided by 5, times duration; for example, velocity 1000
		// over 0.5 s gives 100, with each step lasting 5 ms.
		double deltaX = (velocityX / 5f) * durationSeconds;
		double deltaY = (velocityY / 5f) * durationSeconds;
		EasingFunction ease = EasingFunction.Factory.cubic();
		double x, y;
		double prevX = 0, prevY = 0;
		int increments = 100;
		for (int i = 0; i < increments; i++) {
			x = ease.easeOut(0, deltaX, i, increments);
			y = ease.easeOut(0, deltaY, i, increments);
			// Each step stores only the increment since the previous eased position.
			AnimationStep<FlingData> step = new AnimationStep<>(
					new FlingData(x - prevX, y - prevY),
					(long) ((durationSeconds * 1000) / increments));
			steps.add(step);
			prevX = x;
			prevY = y;
		}
		return new FlingAnimation(start, steps, screenX, screenY);
	}
	
	private FlingAnimation(FlingData start, List<AnimationStep<FlingData>> steps, int screenX, int screenY) {
		super(start, steps);
		this.screenX = screenX;
		this.screenY = screenY;
	}
	
	@Override
	protected void apply(SceneState sceneState, FlingData start, FlingData dest, double percentage) {
		double deltaX = dest.deltaX * percentage;
		double deltaY = dest.deltaY * percentage;
		if (deltaX == 0 && deltaY == 0) {
			return;
		}
		// Subtracting what was panned leaves dest holding the remainder, so a later call on the
		// same step pans only what is left.
		dest.deltaX -= deltaX;
		dest.deltaY -= deltaY;
		Context.getInstance().getInputController().getCameraController().pan(screenX, screenY, deltaX, deltaY, sceneState);
	}

}
