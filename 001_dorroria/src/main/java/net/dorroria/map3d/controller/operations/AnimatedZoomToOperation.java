/*
 * Animated variant of zooming to a bounding volume. It works out the destination camera pose,
 * picks a flight duration from the distance to travel, and hands the map controller a camera
 * animation from the current view to that destination. The path between the two poses comes from a
 * pluggable flight path generator. By default that is a target-facing generator shared by all
 * instances.
 */
package net.dorroria.map3d.controller.operations;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.animation.camera.CameraAnimation;
import net.dorroria.map3d.controller.animation.camera.CameraPosition;
import net.dorroria.map3d.controller.animation.camera.FlightPathGenerator;
import net.dorroria.map3d.controller.animation.camera.TargetFacingFlightPathGenerator;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.renderer.scene.SceneState;

public class AnimatedZoomToOperation extends ZoomToOperation {
    private static final FlightPathGenerator DEFAULT_GENERATOR = new TargetFacingFlightPathGenerator();
    private long maxDurationMillis;
    private FlightPathGenerator generator;

    public AnimatedZoomToOperation(BoundingVolume boundingVolume, long maxDurationMillis) {
        this(boundingVolume, DEFAULT_GENERATOR, maxDurationMillis);
    }

    public AnimatedZoomToOperation(BoundingVolume boundingVolume, FlightPathGenerator generator, long maxDurationMillis) {
        super(boundingVolume);
        this.generator = generator;
        this.maxDurationMillis = maxDurationMillis;
    }

    public AnimatedZoomToOperation(BoundingVolume boundingVolume, double orientationAngle, double tiltAngle, long maxDurationMillis) {
        this(boundingVolume, orientationAngle, tiltAngle, DEFAULT_GENERATOR, maxDurationMillis);
    }

    public AnimatedZoomToOperation(BoundingVolume boundingVolume, double orientationAngle, double tiltAngle, FlightPathGenerator generator, long maxDurationMillis) {
        super(boundingVolume, orientationAngle, tiltAngle, false);
        this.generator = generator;
        this.maxDurationMillis = maxDurationMillis;
    }

    @Override
    public void execute(SceneState sceneState) {
        /*
         * Default duration is the passed max. But for small distances may be shorter.
         */
        calculateDestination(sceneState);
        CameraPosition start = new CameraPosition(sceneState.getCamera());
        long durationMillis = maxDurationMillis;
        double distance = sceneState.getCamera().getEye().dst(eye);
        // Trips shorter than 100000 units scale the duration linearly, from a quarter of the
        // maximum at zero distance up to the full maximum at 100000. For example, a maximum of
        // 2000 ms and a distance of 50000 give 500 + 1500·0.5 = 1250 ms; longer trips keep the
        // maximum.
        if (distance < 100000) {
            durationMillis = maxDurationMillis / 4 + (long) (maxDurationMillis * 3.0 / 4.0 * (distance / 100000));
        }        
        
        // The camera is not moved here; the generated path and start pose are passed to the map
        // controller, which plays the animation.
        Context.getInstance().getMapController().executeCameraAnimation(
                new CameraAnimation(start, generator.generateFlightPath(start, new CameraPosition(eye, target, up), durationMillis))
        );
    }
}
