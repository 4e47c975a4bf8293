package net.dorroria.ccps.obj;

import java.util.LinkedList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * Holds a list of DrawOps, and triggers each one when a render occurs
 */
public class AnimationLoop {

	/**
	 * Target FPS, this is used for refresh rate
	 */
	private static final int TARGET_FPS = 60;

	/**
	 * Starts true so the first tick after the timeline starts runs a draw.
	 */
	private boolean needsDraw = true;
	private Timeline timeline;
	/**
	 * Registrations and removals are queued here and merged into drawOps on the next drawing tick,
	 * so drawOps is not changed while it is being iterated.
	 */
	private List<DrawOp> addedDrawOps = new LinkedList<DrawOp>();
	private List<DrawOp> removedDrawOps = new LinkedList<DrawOp>();
	private List<DrawOp> drawOps = new LinkedList<DrawOp>();

	private static AnimationLoop inst() {
		return AnimationLoopSingleton.instance;
	}

	/**
	 * A basic operation interface, draw is called on each refresh
	 */
	public interface DrawOp {
		void draw();
	}

	/**
	 * Registers a DrawOperation
	 * 
	 * @param op
	 *            the DrawOp
	 */
	public static void registerDrawOp(DrawOp op) {
		inst()._registerDrawOp(op);
	}

	/**
	 * Helper method for registering a DrawOperation
	 * 
	 * @param op
	 *            the DrawOp
	 */
	private void _registerDrawOp(DrawOp op) {
		synchronized (this) {
			// If the same op is registered twice, it runs twice per draw.
			addedDrawOps.add(op);
			triggerDraw();
			// The timeline starts lazily on the first registration and again after it has stopped
			// because drawOps became empty.
			if (timeline == null) {
				initTimeline();
			}
		}
	}

	/**
	 * Unregisters a DrawOperation
	 * 
	 * @param op
	 *            the DrawOp
	 */
	public static void unregisterDrawOp(DrawOp op) {
		inst()._unregisterDrawOp(op);
	}

	/**
	 * Helper method for unregistering a DrawOperation
	 * 
	 * @param op
	 *            the DrawOp
	 */
	private void _unregisterDrawOp(DrawOp op) {
		synchronized (this) {
			// Removal takes effect on the next drawing tick. When no ops are left, the timeline
			// stops.
			removedDrawOps.add(op);
			triggerDraw();
		}
	}

	/**
	 * Triggers a draw/render
	 */
	public static void triggerDraw() {
		inst()._triggerDraw();
	}

	/**
	 * Helper method to trigger a draw
	 */
	private void _triggerDraw() {
		// Ops draw only on ticks after a trigger, not on every frame.
		needsDraw = true;
	}

	/**
	 * Initializes the timeline and starts playing at refresh rate
	 */
	private void initTimeline() {
		synchronized (this) {
			triggerDraw();
			// Each frame lasts 1000 / 60, about 16.67 ms, and the cycle count below makes it
			// repeat.
			timeline = new Timeline(
					TARGET_FPS,
					new KeyFrame(Duration.millis(1000.0 / TARGET_FPS), new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							if (needsDraw) {
								// The flag is cleared before the ops run, so a trigger made during
								// drawing schedules another draw on the next tick.
								needsDraw = false;
								if (!addedDrawOps.isEmpty() || !removedDrawOps.isEmpty()) {
									synchronized (this) {
										if (!addedDrawOps.isEmpty()) {
											// Additions are merged before removals, so an op that
											// is added and removed within one tick ends up absent.
											drawOps.addAll(addedDrawOps);
											addedDrawOps.clear();
										}
										if (!removedDrawOps.isEmpty()) {
											drawOps.removeAll(removedDrawOps);
											removedDrawOps.clear();
											if (drawOps.isEmpty()) {
												// With no ops left, the timeline is stopped and
												// nulled so the next registration builds a new one;
												// this tick draws nothing.
												stopTimeline();
												return;
											}
										}
									}
								}
								for (DrawOp op : drawOps) {
									op.draw();
								}
							}
						}
					}, new KeyValue[0]));
			timeline.setCycleCount(Timeline.INDEFINITE);
			timeline.playFromStart();
		}
	}

	/**
	 * Stops the current timeline from playing
	 */
	private void stopTimeline() {
		synchronized (this) {
			timeline.stop();
			timeline = null;
		}
	}
}
