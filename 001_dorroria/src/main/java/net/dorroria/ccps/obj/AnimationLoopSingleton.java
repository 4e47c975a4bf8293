package net.dorroria.ccps.obj;

/**
 * Singleton for the AnimationLoop class
 */
public class AnimationLoopSingleton {
	/**
	 * AnimationLoop instance - there should only be one created on initialization
	 */
	static AnimationLoop instance = new AnimationLoop();
}
