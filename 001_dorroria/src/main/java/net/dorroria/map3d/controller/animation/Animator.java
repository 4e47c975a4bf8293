package net.dorroria.map3d.controller.animation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.lock.Lock;
import net.dorroria.map3d.util.lock.LockFactory;

/**
 * An animation controller that handles executing, processing, and cancelling animations.
 */
public class Animator<T extends Animation<?>> {
	
	/**
	 * Only the graphics thread adds here directly; other threads go through animationsToBeAdded.
	 */
	private List<T> animations = new ArrayList<>();
	
	/**
	 * Guarded by lock; drained into animations at the start of each update.
	 */
	private List<T> animationsToBeAdded = new LinkedList<>();
	
	private boolean cancelAll = false;
	
	private Lock lock = LockFactory.createLock();
	
	public void update(SceneState sceneState) {
		// Cancelled animations return true from process, so they are removed in this same pass.
		if (cancelAll) {
			for (T a : this.animations) {
				a.cancel();
			}
			cancelAll = false;
		}
		if (!animationsToBeAdded.isEmpty()) {
			lock.lock();
			try {
				this.animations.addAll(this.animationsToBeAdded);
				this.animationsToBeAdded.clear();
			} finally {
				lock.unlock();
			}
		}
		//index-based loop so finished animations can be removed while iterating
		for (int i = 0; i < this.animations.size(); i++) {
			T animation = this.animations.get(i);
			if (animation.process(sceneState)) {
				//animation finished, remove
				this.animations.remove(i--);
			}
		}
	}
	
	public void executeAnimation(T animation) {
		if (Context.isGraphicsThread()) {
			// Apply a pending cancel before adding, so the new animation is not cancelled along
			// with the old ones.
			if (cancelAll) {
				for (T a : this.animations) {
					a.cancel();
				}
				cancelAll = false;
			}
			animations.add(animation);
		} else {
			lock.lock();
			try {
				this.animationsToBeAdded.add(animation);
			} finally {
				lock.unlock();
			}
		}
	}
	
	public void cancelAllAnimations() {
		//only sets a flag; the animations are cancelled on the next update() or executeAnimation() call
		this.cancelAll = true;
	}

}
