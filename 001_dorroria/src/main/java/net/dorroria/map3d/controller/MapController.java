package net.dorroria.map3d.controller;

import java.util.LinkedList;
import java.util.Queue;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.animation.Animation;
import net.dorroria.map3d.controller.animation.Animator;
import net.dorroria.map3d.controller.animation.camera.FlightPathGenerator;
import net.dorroria.map3d.controller.operations.AnimatedZoomToOperation;
import net.dorroria.map3d.controller.operations.ZoomToOperation;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.renderer.picking.PickOperative;
import net.dorroria.map3d.renderer.picking.PickedFeature;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.util.lock.Lock;
import net.dorroria.map3d.util.lock.LockFactory;

/**
 * The {@code MapController} class has a set of methods for controlling how the map is viewed. These include changing where
 * the camera is looking at, how high it is situated, and what a user selects with it.
 */
public class MapController {

	private static final Logger LOG = LoggerFactory.getLogger(MapController.class);

	/**
	 * Operations for the next update. The graphics thread branch of performOperation writes to it
	 * directly, without locking.
	 */
	private Queue<Operation> queuedOperations;

	/**
	 * Snapshot being executed. Operations queued while it runs go to queuedOperations instead, so
	 * they wait for the next update and never change the list under iteration.
	 */
	private Queue<Operation> runningOperations;

	/**
	 * Hand-off from other threads; every change to it happens under lock.
	 */
	private Queue<Operation> toBeQueued;

	private Animator<Animation<?>> cameraAnimator;

	private PickOperative pickOperative;

	/**
	 * Guards toBeQueued and the transfer from it into queuedOperations.
	 */
	private Lock lock;

	/**
	 * Constructor for a {@code MapController}. No parameters are needed and exceptions are not thrown.
	 */
	public MapController() {
		this.queuedOperations = new LinkedList<Operation>();
		this.runningOperations = new LinkedList<Operation>();
		this.toBeQueued = new LinkedList<Operation>();
		this.cameraAnimator = new Animator<Animation<?>>();
		this.pickOperative = new PickOperative();
		this.lock = LockFactory.createLock();
	}

	/**
	 * Executes all queued operations on the scene state and updates the camera animations.
	 * 
	 * @param sceneState -- state of the scene currently being rendered
	 */
	public void update(SceneState sceneState) {
		// If operations were queued from other threads, move them to the queued list of operations
		if (!toBeQueued.isEmpty()) {
			// The emptiness check runs without the lock, so an operation added just after it is
			// picked up on the following update.
			lock.lock();
			try {
				queuedOperations.addAll(toBeQueued);
				toBeQueued.clear();
			} finally {
				lock.unlock();
			}
		}

		// Run all of the queued operations
		if (!queuedOperations.isEmpty()) {
			// Moving the operations out first lets an operation queue further operations from
			// execute without disturbing this loop.
			runningOperations.addAll(queuedOperations);
			queuedOperations.clear();
			for (Operation op : runningOperations) {
				try {
					// Remember the viewport flag from before the operation
					boolean isViewportChanged = sceneState.isViewportChanged();

					op.execute(sceneState);

					// If the operation does not modify the viewport
					if (!op.modifiesViewport()) {
						// A flag that was already true stays true; only a flag that went from
						// false to true under a non-viewport operation is reset.
						if (!isViewportChanged) {
							// Restore the flag the operation may have set
							sceneState.setViewportChanged(false);
						}
					}
				} catch (Throwable t) {
					// A failing operation is logged and the rest still run; Throwable also catches
					// errors.
					LOG.error(t.getMessage(), t);
				}
			}
			// Cleared even after failures, so a failed operation is never retried.
			runningOperations.clear();
		}
		// Update the animation executed
		cameraAnimator.update(sceneState);
	}

	/**
	 * Queues an operation to be executed on the next update.
	 * 
	 * @param operation -- operation being executed
	 */
	public void performOperation(Operation operation) {
		// On the graphics thread the queue can be used directly
		if (Context.isGraphicsThread()) {
			// Put the operation in the queue
			queuedOperations.add(operation);
		// On any other thread
		} else {
			// Lock so the queue is not accessed concurrently
			lock.lock();
			// Operations from other threads run only at the next update, never during this call.
			try {
				// Hand the operation over to the graphics thread
				toBeQueued.add(operation);
			} finally {
				// Unlock once the update is complete
				lock.unlock();
			}
		}
	}

	/**
	 * Executes a camera animation, cancelling all running camera animations first.
	 * <p>
	 *
	 * @param animation -- the animation to execute
	 */
	public void executeCameraAnimation(Animation<?> animation) {
		// Only one camera animation runs at a time: starting one cancels the others.
		cameraAnimator.cancelAllAnimations();
		cameraAnimator.executeAnimation(animation);
	}

	/**
	 * Zooms the map to the bounding box enclosed by boundingVolume.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 */
	public void zoomToBoundingVolume(BoundingVolume boundingVolume) {
		// Defaults: not reported as modifying the viewport, and a 3D zoom.
		zoomToBoundingVolume(boundingVolume, false, false);
	}

	/**
	 * Zooms the map to the bounding box enclosed by boundingVolume.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param modifiesViewport -- true if the operation is reported as modifying the viewport
	 * @param zoom2D -- true to zoom in 2D
	 */
	public void zoomToBoundingVolume(BoundingVolume boundingVolume, boolean modifiesViewport, boolean zoom2D) {
		// The zoom runs at the next update, not during this call.
		ZoomToOperation zoomOperation = new ZoomToOperation(boundingVolume, zoom2D);
		// Set the values from the parameters for changing the viewport
		zoomOperation.setModifiesViewport(modifiesViewport);
		// Add this ZoomToOperation to the execution queue
		performOperation(zoomOperation);
	}

	/**
	 * Zooms the map to the bounding box enclosed by boundingvolume. The orientation and tilt angles are currently ignored.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param orientationAngle -- orientation angle (not used)
	 * @param tiltAngle -- tilt angle (not used)
	 */
	public void zoomToBoundingVolume(BoundingVolume boundingVolume, Double orientationAngle, Double tiltAngle) {
		// Create the ZoomToOperation
		ZoomToOperation zoomToOperation = new ZoomToOperation(boundingVolume);
		// Add this to the map controller's execution queue
		performOperation(zoomToOperation);
	}

	/**
	 * Zooms the map to the bounding box enclosed by boundingvolume with an animation.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param maxDurationMillis -- maximum duration of the animation in milliseconds
	 */
	public void zoomToBoundingVolumeAnimated(BoundingVolume boundingVolume, long maxDurationMillis) {
		// Queued like the other zoom methods, so the operation runs at the next update.
		performOperation(new AnimatedZoomToOperation(boundingVolume, maxDurationMillis));
	}

	/**
	 * Zooms the map to the bounding box enclosed by boundingvolume, with the flightpathgenerator given.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param flightPathGenerator -- flight path generator for creating the animations
	 * @param maxDurationMillis -- maximum duration of the animation in milliseconds
	 */
	public void zoomToBoundingVolumeAnimated(BoundingVolume boundingVolume, FlightPathGenerator flightPathGenerator, long maxDurationMillis) {
		performOperation(new AnimatedZoomToOperation(boundingVolume, flightPathGenerator, maxDurationMillis));
	}

	/**
	 * Zooms the map to the bounding box with an animation, using the given orientation and tilt angles.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param orientationAngle -- orientation angle of the camera
	 * @param tiltAngle -- tilt angle of the camera
	 * @param maxDurationMillis -- maximum duration of the animation in milliseconds
	 */
	public void zoomToBoundingVolumeAnimated(BoundingVolume boundingVolume, Double orientationAngle, Double tiltAngle,
			long maxDurationMillis) {
		performOperation(new AnimatedZoomToOperation(boundingVolume, orientationAngle, tiltAngle, maxDurationMillis));
	}

	/**
	 * Zooms the map to the bounding box with an animation, using the given orientation and tilt angles.
	 * <p>
	 *
	 * @param boundingVolume -- geographical area to zoom to
	 * @param orientationAngle -- orientation angle of the camera
	 * @param tiltAngle -- tilt angle of the camera
	 * @param flightPathGenerator -- flight path generator for creating the animations
	 * @param maxDurationMillis -- maximum duration of the animation in milliseconds
	 */
	public void zoomToBoundingVolumeAnimated(BoundingVolume boundingVolume, Double orientationAngle, Double tiltAngle,
			FlightPathGenerator flightPathGenerator, long maxDurationMillis) {
		performOperation(new AnimatedZoomToOperation(boundingVolume, orientationAngle, tiltAngle, flightPathGenerator,
				maxDurationMillis));
	}

	/**
	 * Selects a feature in the map.
	 * <p>
	 * In order to select a feature screen coordinates of the selected point must be defined.
	 *
	 * @param winX -- screen x coordinate of the point selection
	 * @param winY -- screen y coordinate of the point selection
	 * @param sceneState -- state of the scene currently being rendered
	 * @return pickedFeature -- feature picked by the user
	 */
	public PickedFeature pickFeature(int winX, int winY, SceneState sceneState) {
		// Picking runs immediately on the calling thread and is not queued like the zoom
		// operations.
		return pickOperative.pickFeature(winX, winY, sceneState);
	}

	/**
	 * Selects a point in the map.
	 * <p>
	 * In order to select a point screen coordinates of the selected point must be defined.
	 *
	 * @param winX -- screen x coordinate of the point selection
	 * @param winY -- screen y coordinate of the point selection
	 * @param sceneState -- state of the scene currently being rendered
	 * @return pickedVector -- vector of the point picked by the user
	 */
	public Vector3d pickPoint(int winX, int winY, SceneState sceneState) {
		return pickOperative.pickPoint(winX, winY, sceneState);
	}

	/**
	 * Gets the pick operative of the current state of the map.
	 * <p>
	 *
	 * @return pickOperative -- pick operative of the current state of the map
	 */
	public PickOperative getPickOperative() {
		return pickOperative;
	}

}
