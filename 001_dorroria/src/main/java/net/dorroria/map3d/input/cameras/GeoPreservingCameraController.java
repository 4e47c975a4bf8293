package net.dorroria.map3d.input.cameras;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.BatchDisposer;
import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.EllipsoidalTangentPlane;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Camera controller that keeps the geographic point under the cursor fixed while panning, zooming,
 * twisting and tilting. CCTV mode blocks pan and zoom, and first-person mode blocks zoom.
 */
public class GeoPreservingCameraController
        extends NoFrillsCameraController
{

    /**
     * MIN_ZOOM serves both as the minimum height base and as the tolerance for the height stops.
     */
    private static final double MIN_ZOOM = 1;
    private static final double MAX_ZOOM = Double.MAX_VALUE;
    private static final double MIN_ZOOM_RATE = 20;
    private static final double MAX_ZOOM_RATE = Double.MAX_VALUE;
    private static final double ZOOM_FACTOR = 5;
    /**
     * Caps amount / viewport height. With a 1000 px viewport, any amount above 100 moves at most
     * 10% of the zoom rate.
     */
    private static final double MAX_MOVEMENT_RATIO = 0.1;
    /**
     * Cached for the duration of one gesture and cleared in gestureStarted.
     */
    private Ellipsoid pickGlobe;
    /**
     * Shared scratch list. zoom, twist and tilt clear it on entry and release it in their finally
     * blocks, so these calls must not overlap.
     */
    private List<Disposable> disposables = new LinkedList<Disposable>();
    private Geodetic3d previousPoint;
    private boolean firstPersonMode = false;
    private boolean cctvCameraMode = false;
    private boolean isPTCamera = true;

    public GeoPreservingCameraController(Camera camera, Ellipsoid globe) {
        super(camera, globe);
    }

    /**
     * This pan function makes sure that the point selected stays under the cursor during the pan.
     *
     * @param x the mouse/finger x-coord
     * @param y the mouse/finger y-coord
     * @param deltaX the change in x
     * @param deltaY the change in y
     * @param sceneState the current scene state
     */
    @Override
    public void pan(double x, double y, double deltaX, double deltaY, SceneState sceneState) {
        if (cctvCameraMode) {
            return;
        }
        //TODO: This globe is different for flat maps and must also account for height
        //TODO: Try to cache these results during a drag even when flipping matrices
        Ellipsoid globe = firstPersonMode ? Context.getInstance().getGlobe() : getPickGlobe(x, y, sceneState);
        Vector3d startPoint = camera.getPointOnEllipsoid(x, y, firstPersonMode, globe);
        Vector3d endPoint = camera.getPointOnEllipsoid(x + deltaX, y + deltaY, firstPersonMode, globe);
        Geodetic3d currentPoint = sceneState.getCameraGeodetic3d();

        if ((startPoint != null) && (endPoint != null)) {
            Vector3d zAxis = Vector3d.getPooledInstance().set(Vector3d.Z);
            Vector3d yAxis = Vector3d.getPooledInstance().set(Vector3d.Y);
            Vector3d xAxis = Vector3d.getPooledInstance().set(Vector3d.X);
            Vector3d startNormal = Vector3d.getPooledInstance().set(startPoint).nor();

            //  Check to make sure we aren't trying to rotate about the camera viewing axis
            if (MathUtilsD.isEqual(Math.abs(startNormal.dot(Vector3d.Z)), 1.0, 1.0E-6)) {
                y += 10 * MathUtilsD.sign(deltaY);
                startPoint.dispose();
                endPoint.dispose();
                startPoint = camera.getPointOnEllipsoid(x, y, globe);
                endPoint = camera.getPointOnEllipsoid(x + deltaX, y + deltaY, globe);
            }
            startNormal.dispose();

            //  φ ∈ [0,360]
            //  θ ∈ [0,180]
            double startRho = startPoint.len();
            double startDot = zAxis.dot(startPoint);
            double startTheta = MathUtilsD.acos(startDot / startRho);
            // Component of the point perpendicular to Z, normalized, giving the azimuth direction.
            Vector3d startRej = Vector3d.getPooledInstance().set(startPoint).sub(Vector3d.getPooledInstance().set(zAxis).scl(startDot).disposeAndReturn()).nor();
            double endRho = endPoint.len();
            double endDot = zAxis.dot(endPoint);
            double endTheta = MathUtilsD.acos(endDot / endRho);
            Vector3d endRej = Vector3d.getPooledInstance().set(endPoint).sub(Vector3d.getPooledInstance().set(zAxis).scl(endDot).disposeAndReturn()).nor();
            //  acos only covers [0,180], so use the x side to extend phi to [0,360]
            double startPhi = MathUtilsD.acos(startRej.dot(yAxis));
            if (startRej.dot(xAxis) < 0) {
                startPhi = 2.0 * Math.PI - startPhi;
            }
            double endPhi = MathUtilsD.acos(endRej.dot(yAxis));
            if (endRej.dot(xAxis) < 0) {
                endPhi = 2.0 * Math.PI - endPhi;
            }
            double deltaPhi = startPhi - endPhi;

            Vector3d east;
            // When the eye is within 0.01 of Z in every component, Z cross eye is nearly zero and
            // cannot give a direction.
            if (zAxis.epsilonEquals(camera.getEye(), 0.01)) {
                // We are looking straight down, so get the tilt direction from the camera
                east = Vector3d.getPooledInstance().set(camera.getRight());
            } else {
                // Get the east direction based on the z-axis and the camera eye
                east = Vector3d.getPooledInstance().set(zAxis).crs(camera.getEye());
            }
            // Generate a plane to determine if the start and end points cross below the axis
            Vector3d planeNormal = Vector3d.getPooledInstance().set(zAxis).crs(east);

            double side0 = planeNormal.dot(Vector3d.getPooledInstance().set(startPoint).sub(zAxis).disposeAndReturn());
            double side1 = planeNormal.dot(Vector3d.getPooledInstance().set(endPoint).sub(zAxis).disposeAndReturn());

            double deltaTheta;
            // Theta is a polar angle, so it shrinks to zero and then grows again as a drag passes
            // over the Z axis. If both points lie on the positive side of the plane, a plain
            // difference is right. Otherwise the path crosses the axis, and the two thetas must be
            // summed or swapped.
            if ((side0 > 0) && (side1 > 0)) {
                deltaTheta = endTheta - startTheta;
            } else {
                if ((side0 > 0) && (side1 <= 0)) { // tilt upwards
                    // The sign of the summed tilt depends on which hemisphere the eye is in.
                    if (camera.getEye().dot(zAxis) > 0) { // camera on "north" side of ellipse
                        deltaTheta = -startTheta - endTheta;
                    } else {
                        deltaTheta = startTheta + endTheta;
                    }
                } else {
                    deltaTheta = startTheta - endTheta;
                }
            }

            camera.rotateRight(deltaPhi);
            camera.rotateUp(deltaTheta);

            // In first person the camera is also moved radially by the terrain elevation change
            // between the previous and current camera positions. The value comes from the last
            // enabled tiled layer and the last provider visited, and stays 0 when there are none.
            if (firstPersonMode) {
                if (previousPoint != null) {
                    Double startElevation = 0D;
                    Double endElevation = 0D;
                    for (Layer layer : Context.getInstance().getDynamicMapLayers()) {
                        if (layer instanceof TiledMapLayer && layer.isEnabled()) {
                            TileTessellator tileTessellator = ((TiledMapLayer) layer).getTileTessellator();
                            for (ImageTileProvider imageTileProvidre : Context.getInstance().getImageTileProviders().values()) {
                                startElevation = tileTessellator.getElevation(previousPoint, imageTileProvidre);
                                endElevation = tileTessellator.getElevation(currentPoint, imageTileProvidre);
                            }
                        }
                    }
                    // The direction from the globe center to the eye is the local vertical.
                    Vector3d direction = Vector3d.getPooledInstance().set(camera.getEye()).sub(0, 0, 0).nor();
                    camera.move(direction, (endElevation - startElevation));
                    direction.dispose();
                }
                // currentPoint was read before this step's rotation, so the next step measures
                // from it.
                previousPoint = currentPoint;
            }
            camera.updatePerspectiveNearAndFar();

            startPoint.dispose();
            endPoint.dispose();
            zAxis.dispose();
            yAxis.dispose();
            xAxis.dispose();
            startRej.dispose();
            endRej.dispose();
            east.dispose();
            planeNormal.dispose();

            //  Notify the scene controller that something has changed
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
        } else {
            // At least one point is null here, so at most one needs releasing.
            if (startPoint != null) {
                startPoint.dispose();
            } else if (endPoint != null) {
                endPoint.dispose();
            }
        }
    }

    @Override
    public void zoom(double x, double y, double amount, SceneState sceneState) //TODO Clean up this logic
    {
        if (cctvCameraMode || firstPersonMode) {
            return;
        }
        //  Don't zoom out any further once beyond ten globe radii
        if (amount < 0) {
            double height = globe.toGeodetic3d(camera.getEye()).getHeight();
            if (height > globe.getMaxRadius() * 10.0) {
                return;
            }
        }
        //  Find the point on the globe
        Ellipsoid globe = getPickGlobe(x, y, sceneState);
        Vector3d worldPosition = camera.getPointOnEllipsoid(x, y, globe);
        if (worldPosition == null) {
            return; // Don't do anything, if we are not zooming on the globe
        }

        //  Calculate the picked point perspective ray
        double centerX = camera.getViewport().getWidth() / 2.0;
        double centerY = camera.getViewport().getHeight() / 2.0;
        disposables.clear();

        double distance = 0;
        try {
            // The center-of-viewport ray, not the cursor ray, decides the zoom distance.
            Ray3d ray = camera.getPerspectiveRayFromWindowCoordinates(centerX, centerY, false);
            disposables.add(ray);

            Geodetic3d geo3d = globe.toGeodetic3d(camera.getEye());
            double height = geo3d.getHeight();

            double[] intersections = globe.getIntersections(ray);
            //  If we are near enough to the globe we don't care about the center of the
            //  screen intersection...just use the height over ellipsoid
            if (height < 150000.0 && intersections.length > 0) {
                //  Check if the camera is closer to the ellipsoid than the intersection
                //  of the perceptive ray with the ellipsoid
                if (height * 2.0 < intersections[0]) {
                    //  Yes, so pick ray should intersect with the ellipsoid to keep geo fixed
                    distance = intersections[0];
                    amount /= 2.0; // cut zoom speed in half since we are zooming much farther
                } else {
                    distance = height;
                }
            } else {
                distance = height;
            }
            //  distance from surface of globe..._approximately_ because we are not including
            //  difference in camera height over host's tangent plane at the point of interest
            double unitEyeDotDirection = Vector3d.getPooledInstance().set(camera.getEye()).nor().disposeAndReturn().dot(camera.getForward());
            double percentage = MathUtilsD.clamp(Math.abs(unitEyeDotDirection), .25, 1.0);
            double minHeight = MIN_ZOOM * percentage;
            double maxHeight = MAX_ZOOM;
            double minDistance = distance - minHeight;
            // Example: distance 10000 with minHeight 1 gives a rate of 49995. An amount of 50 in a
            // 1000 px viewport gives a ratio of 0.05, so the step is about 2500.
            double zoomRate = MathUtilsD.clamp(ZOOM_FACTOR * minDistance, MIN_ZOOM_RATE, MAX_ZOOM_RATE);
            // Only the positive (zoom-in) side is capped here.
            double rangeWindowRatio = Math.min(amount / camera.getViewport().getHeight(), MAX_MOVEMENT_RATIO);
            double deltaDistance = zoomRate * rangeWindowRatio;

            //  No zoom beyond minimum height
            if ((deltaDistance > 0) && (Math.abs(distance - minHeight) < MIN_ZOOM)) {
                return;
            }
            //  No zoom beyond maximum height
            if ((deltaDistance < 0) && (Math.abs(distance - maxHeight) < MIN_ZOOM)) {
                return;
            }
            // Keep the eye at least MIN_ZOOM above the minimum height.
            if (distance - deltaDistance < minHeight) {
                deltaDistance = (distance - minHeight) - MIN_ZOOM;
            } else {
                // If the distance is greater than the max, set it at the max
                if (distance - deltaDistance > maxHeight) {
                    deltaDistance = distance - maxHeight;
                }
            }

            // From here on worldPosition is released in the finally block.
            disposables.add(worldPosition);

            if (intersections.length == 0) {
                //  No globe, so just do a simple 2d zoom
                camera.zoomIn(deltaDistance);
            } else if (height < 1000000.0)
            {
                // Check if the picked point is in view
                Vector3d eye = Vector3d.getPooledInstance().set(camera.getEye());
                Vector3d eyeNormal = Vector3d.getPooledInstance().set(eye).nor();
                Vector3d pickedNormal = Vector3d.getPooledInstance().set(worldPosition).nor();
                disposables.add(eye);
                disposables.add(eyeNormal);
                disposables.add(pickedNormal);
                // The picked point lies on the far hemisphere from the eye.
                if (pickedNormal.dot(eyeNormal) < 0) {
                    return;
                }
                //  Close enough to the ellipsoid it makes sense to "dolly
                //  in and out" on the ground (as we do in a 2-d map).  Yet when
                //  looking off the edge at the horizon you are not near enough
                //  that this makes sense.
                Vector3d forward = camera.getForward();
                Vector3d center = Vector3d.getPooledInstance().set(eye).add(Vector3d.getPooledInstance().set(forward).scl(1000).disposeAndReturn());
                disposables.add(center);
                Vector3d posToTarget = Vector3d.getPooledInstance().set(worldPosition).sub(eye);
                Vector3d posToTargetNormal = Vector3d.getPooledInstance().set(posToTarget).nor();
                disposables.add(posToTarget);
                disposables.add(posToTargetNormal);
                // alphaDot is negative only when the line to the target points down toward the
                // globe.
                double alphaDot = eyeNormal.dot(posToTargetNormal);
                if (alphaDot >= 0) {
                    //  Picked point is "behind" camera
                    return;
                }
                // Looking straight down the eye-to-target line makes the triangle degenerate, so a
                // plain zoom is used.
                if (MathUtilsD.isEqual(1.0, Math.abs(alphaDot), 1.0E-8)) {
                    //  We are looking directly down the ray from the camera to the point on the ellipsoid
                    camera.zoomIn(deltaDistance);
                    return;
                }
                double alpha = MathUtilsD.acos(-alphaDot);// The neg makes the angle a proper triangle interior angle

                //  Work out the angle beta about the globe center by which the eye
                //  has to swing so the picked point stays fixed after the zoom step.
                double rho = eye.len();
                double r = worldPosition.len();
                double s = rho - deltaDistance;
                double surfaceToEyeRange = posToTarget.len();
                // Triangle of globe center, eye and picked point, with alpha at the eye: by the
                // law of sines gamma is the current angle at the globe center between the eye and
                // the picked point. The clamp keeps asin inside its domain when rounding pushes
                // the ratio past 1.
                double gamma = MathUtilsD.asin(MathUtilsD.clamp((surfaceToEyeRange / r) * MathUtilsD.sin(alpha), -1.0, 1.0));
                // Same triangle for an eye at radius s with the same view angle alpha. asin gives
                // the acute angle delta, and the interior angle at the picked point is pi minus
                // delta, so the center angle becomes delta minus alpha.
                double delta = MathUtilsD.asin(MathUtilsD.clamp((s / r) * MathUtilsD.sin(alpha), -1.0, 1.0));
                // Beta is how far the eye must swing about the globe center so that, after moving
                // to radius s, it still sees the picked point at angle alpha.
                double beta = gamma - delta + alpha;

                //  Move the eye position
                Vector3d up = Vector3d.getPooledInstance().set(eye).nor();
                Vector3d right = Vector3d.getPooledInstance().set(posToTargetNormal).crs(up).nor();
                disposables.add(up);
                disposables.add(right);
                forward = Vector3d.getPooledInstance().set(up).crs(right).nor();
                disposables.add(forward);
                double currentRho = center.len();
                center.nor().scl(currentRho - deltaDistance);
                eye.nor().scl(s);

                // s * ((cos beta - 1) * up + sin beta * forward) moves a point at radius s along
                // the great circle toward the target by beta and keeps it at radius s. With beta =
                // 0 the offset is zero.
                Vector3d pMid = Vector3d.getPooledInstance().set(up).scl(MathUtilsD.cos(beta) - 1.0).add(Vector3d.getPooledInstance().set(forward).scl(MathUtilsD.sin(beta)).disposeAndReturn()).scl(s);
                disposables.add(pMid);
                eye.add(pMid);

                //  Do the same for the center point
                up = Vector3d.getPooledInstance().set(center).nor();
                forward = Vector3d.getPooledInstance().set(up).crs(right);
                disposables.add(up);
                disposables.add(forward);
                Vector3d cMid = Vector3d.getPooledInstance().set(up).scl(MathUtilsD.cos(beta) - 1.0).add(Vector3d.getPooledInstance().set(forward).scl(MathUtilsD.sin(beta)).disposeAndReturn()).scl(center.len());
                disposables.add(cMid);
                center.add(cMid);

                //  Finally copy the eye to the camera, reverting if it ends up below the surface
                Vector3d _eye = Vector3d.getPooledInstance().set(camera.getEye());
                Vector3d _target = Vector3d.getPooledInstance().set(camera.getTarget());
                Vector3d _up = Vector3d.getPooledInstance().set(camera.getUp());
                disposables.add(_eye);
                disposables.add(_target);
                disposables.add(_up);
                camera.getEye().set(eye);

                if (globe.toGeodetic3d(camera.getEye()).getHeight() < 1) {
                    camera.getEye().set(_eye);
                    camera.getTarget().set(_target);
                    camera.getUp().set(_up);
                }

            } else {
                //
                //  In full glory 3-d we do a two vector rotation...but caution
                //  must be made not to get too close to the edge where tan
                //  shoots through the roof
                //
                Vector3d centerNormal = ray.getPoint(intersections[0]).nor();
                Vector3d pickedNormal = Vector3d.getPooledInstance().set(worldPosition).nor();
                disposables.add(centerNormal);
                disposables.add(pickedNormal);
                double dot = pickedNormal.dot(centerNormal);
                // The dot must lie strictly between 0 and 1: a negative dot means the points are
                // on different hemispheres, and 1 means the points coincide and the cross product
                // gives no axis.
                if ((dot > 0.0) && (dot < 1.0)) {
                    double angle = MathUtilsD.clamp(MathUtilsD.acos(dot), -1.0, 1.0);
                    Vector3d axis = Vector3d.getPooledInstance().set(pickedNormal).crs(centerNormal);
                    disposables.add(axis);

                    // Past 20 degrees the divisor is fixed at 0.75 * height. Example: height
                    // 2,000,000, step 100,000 and angle 0.1 give a rotation of about 0.0053 rad.
                    double denom = Math.abs(angle) > MathUtilsD.toRadians(20.0) ? height * 0.75 : height - deltaDistance;
                    camera.zoomIn(deltaDistance);
                    camera.rotate(axis, angle * (deltaDistance / denom));
                } else {
                    //  Picked point and screen center don't allow a rotation,
                    //  so just do a simple zoom
                    camera.zoomIn(deltaDistance);
                }
            }
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
        } finally {
            // Runs on every exit, including early returns. It re-places the target along forward
            // at a distance equal to the eye's length.
            Ray3d perspectiveRay = new Ray3d(camera.getEye(), camera.getForward());
            camera.getTarget().set(perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn());
            perspectiveRay.dispose();
            //  update near and far frustums
            camera.updatePerspectiveNearAndFar();

            BatchDisposer.dispose(disposables);
        }
    }

    @Override
    public void twist(double x, double y, double angle, SceneState sceneState) //TODO Need to fix this up to work with 2D camera locations rotating around the pin location instead of intersection with ellipsoid
    {
        if ((firstPersonMode || cctvCameraMode)) {
            // Only pan-tilt cameras turn in first-person or CCTV mode. Forward and up rotate about
            // the local vertical.
            if (isPTCamera) {
                Vector3d direction = camera.getForward();
                Vector3d up = Vector3d.getPooledInstance().set(camera.getEye()).sub(0, 0, 0).nor();
                direction.rotateRad(up, angle);
                Ray3d rayFirstPerson = new Ray3d(camera.getEye(), direction);
                camera.getTarget().set(rayFirstPerson.getPoint(camera.getEye().len()).disposeAndReturn());

                camera.getUp().rotateRad(up, angle);
                camera.updatePerspectiveNearAndFar();

                //  Notify the scene controller that something has changed
                Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            }
        } else {
            Ellipsoid globe = getPickGlobe(x, y, sceneState);
            Vector3d worldPosition = camera.getPointOnEllipsoid(x, y, globe);
            if ((worldPosition == null) && !firstPersonMode) {
                return; // Don't do anything, if we are not twisting on the globe
            }

            disposables.clear();
            try {
                Ray3d ray = camera.getPerspectiveRayFromWindowCoordinates(x, y, false);
                disposables.add(ray);
                double[] intersections = globe.getIntersections(ray);

                if ((intersections == null) || (intersections.length <= 0)) {
                    //  No intersection...do a simple rotation
                    //  with the axis anchored to the camera position and
                    //  use that as the axis of rotation.
                    Vector3d axis = Vector3d.getPooledInstance().sub(camera.getEye());
                    disposables.add(axis);
                    camera.rotate(axis, angle);
                } else {
                    Vector3d pointOnGlobe = ray.getPoint(intersections[0]);
                    disposables.add(pointOnGlobe);
                    Vector3d rayDir = Vector3d.getPooledInstance().sub(pointOnGlobe);
                    disposables.add(rayDir);
                    Ray3d normalRay = new Ray3d(pointOnGlobe, rayDir);
                    double height = globe.toGeodetic3d(camera.getEye()).getHeight();
                    // The eye rotates about a vertical axis through a point at camera height above
                    // the hit, and the target about a point the same depth below it.
                    Vector3d abovePoint = normalRay.getPoint(height);
                    disposables.add(abovePoint);
                    if (!firstPersonMode) {
                        // Rotate the eye
                        Vector3d eye = camera.getEye();
                        eye.sub(abovePoint);
                        eye.rotateRad(normalRay.getDirection(), -angle);
                        eye.add(abovePoint);
                    }
                    Vector3d belowPoint = normalRay.getPoint(-height);
                    disposables.add(belowPoint);
                    Vector3d target = camera.getTarget();
                    target.sub(belowPoint);
                    target.rotateRad(normalRay.getDirection(), -angle);
                    target.add(belowPoint);
                    //  Reorient the Up direction
                    Vector3d up = camera.getUp();
                    up.rotateRad(normalRay.getDirection(), -angle);
                    normalRay.dispose();
                }
                //  update near and far frustums
                camera.updatePerspectiveNearAndFar();

                //  Notify the scene controller that something has changed
                Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            } finally {
                BatchDisposer.dispose(disposables);
            }
        }
    }

    @Override
    public void tilt(double x, double y, double angle, SceneState sceneState) {
        if ((firstPersonMode || cctvCameraMode)) {
            if (isPTCamera) {
                Vector3d direction = Vector3d.getPooledInstance().set(camera.getTarget()).sub(camera.getEye()).nor();
                Vector3d right = camera.getRight();

                direction.rotateRad(right, angle);
                Ray3d rayFirstPerson = new Ray3d(camera.getEye(), direction);
                camera.getTarget().set(rayFirstPerson.getPoint(camera.getEye().len()).disposeAndReturn());
                camera.getUp().rotateRad(right, angle);
                camera.updatePerspectiveNearAndFar();

                //  Notify the scene controller that something has changed
                Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            }
        } else {
            Ellipsoid pickGlobe = getPickGlobe(x, y, sceneState);
            Vector3d worldPosition = camera.getPointOnEllipsoid(x, y, pickGlobe);
            if (worldPosition == null) {
                return; // Don't do anything, if we are not tilting on the globe
            }

            disposables.clear();
            try {
                Ray3d ray = camera.getPerspectiveRayFromWindowCoordinates(x, y, false);
                disposables.add(ray);

                //  Save the camera in case we decide we made a mistake and reset
                Vector3d eye = Vector3d.getPooledInstance().set(camera.getEye());
                Vector3d target = Vector3d.getPooledInstance().set(camera.getTarget());
                Vector3d up = Vector3d.getPooledInstance().set(camera.getUp());
                disposables.add(eye);
                disposables.add(target);
                disposables.add(up);

                //
                //  We tilt around the point on the globe we are picking.  If
                //  we don't find a point on the globe we then cast a ray
                //  along the camera's forward direction and try to pick again.
                //  If we still fail to find a point we don't tilt.
                //
                Vector3d rotationPoint = null;

                //  First level.  Check for pick on the globe

                double[] intersections = pickGlobe.getIntersections(ray);
                if ((intersections != null) && (intersections.length > 0)) {
                    rotationPoint = ray.getPoint(intersections[0]);

                } else {

                    //  Next level.  Check to see if we hit globe
                    //  if we cast a ray forward from the camera

                    ray = new Ray3d(camera.getEye(), camera.getForward());
                    disposables.add(ray);
                    intersections = pickGlobe.getIntersections(ray);
                    if ((intersections != null) && (intersections.length > 0)) {
                        rotationPoint = ray.getPoint(intersections[0]);
                    }

                }

                if (rotationPoint != null) {
                    disposables.add(rotationPoint);

                    //  Get the angle between the camera's look point on the
                    //  globe and its forward direction before rotating.

                    Ray3d lookRay = new Ray3d(camera.getEye(), camera.getForward());
                    disposables.add(lookRay);
                    double[] lookIntersections = pickGlobe.getIntersections(lookRay);
                    Double theta = null;
                    // Theta is recorded only when tilting down, to be compared after the rotation.
                    if ((angle < 0.0) && (lookIntersections != null) && (lookIntersections.length > 0)) { // only constrain if we are tilting down
                        Vector3d lookPoint = lookRay.getPoint(lookIntersections[0]);
                        disposables.add(lookPoint);
                        double s = Vector3d.getPooledInstance().set(lookPoint).disposeAndReturn().crs(camera.getForward()).len();
                        double c = lookPoint.dot(camera.getForward());
                        // atan2 of the cross and dot lengths gives the angle between the look
                        // point and forward, and stays stable near 0 and pi.
                        theta = MathUtilsD.atan2(s, c);

                    }

                    camera.rotateAroundPoint(camera.getRight(), rotationPoint, angle);

                    //  So now if we are tilting "up" we don't really care, but
                    //  if we are tilting down and the look angle shrinks,
                    //  abort the whole maneuver

                    boolean cameraValid = true;

                    // An eye below 1 m above the globe invalidates the tilt.
                    if (globe.toGeodetic3d(camera.getEye()).getHeight() < 1) {
                        cameraValid = false;
                    } else // Check for the case that we are tilting down and our look point
                    // rotates behind our field of view
                     if (angle < 0.0) {
                            if (theta != null) {
                                lookRay = new Ray3d(camera.getEye(), camera.getForward());
                                disposables.add(lookRay);
                                lookIntersections = pickGlobe.getIntersections(lookRay);
                                if ((lookIntersections != null) && (lookIntersections.length > 0)) {
                                    Vector3d lookPoint = lookRay.getPoint(lookIntersections[0]);
                                    disposables.add(lookPoint);
                                    double s = Vector3d.getPooledInstance().set(lookPoint).disposeAndReturn().crs(camera.getForward()).len();
                                    double c = lookPoint.dot(camera.getForward());
                                    double _theta = MathUtilsD.atan2(s, c);
                                    // If the look angle shrinks while tilting down, the whole tilt
                                    // is reverted.
                                    if (_theta < theta) {
                                        cameraValid = false;
                                    }

                                }

                            }
                        }
                    if (!cameraValid) {
                        //  Revert back to before we started the tilt calculation
                        camera.getEye().set(eye);
                        camera.getTarget().set(target);
                        camera.getUp().set(up);

                    } else {
                        //  Reset Camera target as a projection of the forward vector by
                        //  distance eye to center
                        Ray3d perspectiveRay = new Ray3d(camera.getEye(), camera.getForward());
                        disposables.add(perspectiveRay);
                        camera.getTarget().set(perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn());

                    }
                }
                //  update near and far frustums
                camera.updatePerspectiveNearAndFar();

                //  Notify the scene controller that something has changed
                Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            } finally {

                // worldPosition is non-null here. Tilting up within 100 km of the surface levels
                // the view a little each step.
                Vector3d camWorldPos = globe.scaleToGeocentricSurface(camera.getEye());
                if (angle > 0 && camera.getEye().dst(camWorldPos) < 100000) {
                    fixUp(worldPosition);
                }
                BatchDisposer.dispose(disposables);
            }
        }
    }

    //
    //  Nudge the camera's right vector towards the tangent plane so the view stays level
    //

    private void fixUp(Vector3d surfacePt) {
        Vector3d right = camera.getRight();
        EllipsoidalTangentPlane plane = new EllipsoidalTangentPlane(globe, surfacePt);
        Vector3d normal = plane.getPlane().normal;
        double theta = MathUtilsD.asin(Math.abs(normal.x * right.x + normal.y * right.y + normal.z * right.z));
        if (theta > 1.0E-6) {
            Vector3d targetRight = camera.getForward().crs(normal);
            double percentage = 5.0E-2;
            right.set(right.x + (targetRight.x - right.x) * percentage,
                    right.y + (targetRight.y - right.y) * percentage,
                    right.z + (targetRight.z - right.z) * percentage);
            camera.getUp().set(right).crs(camera.getForward()).nor();

        }

    }

    /**
     * Computed once per gesture. Below 150 km with a successful pick, a sphere through the picked
     * point replaces the globe, so terrain height is respected. Otherwise the controller's globe
     * is used.
     */
    private Ellipsoid getPickGlobe(double winX, double winY, SceneState sceneState) {
        if (pickGlobe == null) {
            pickGlobe = globe;
            double height = globe.toGeodetic3d(camera.getEye()).getHeight();
            if (height < 150000.0) { // Below 150km, TODO: This should be related to max zoom
                Vector3d pt = Context.getInstance().getMapController().pickPoint((int) winX, (int) winY, sceneState);
                if (pt != null) {
                    double len = pt.len();
                    pickGlobe = new Ellipsoid("PickGlobe", len, len, len);
                }
            }
        }
        return pickGlobe;
    }

    @Override
    public void gestureStarted() {
        // Forces the next gesture to pick its globe again.
        pickGlobe = null;
        super.gestureStarted();
    }

    @Override
    public void setFirstPersonMode(boolean onFirstPersonMode) {
        // Leaving first person clears previousPoint, so the next pan in first person starts
        // without an elevation offset.
        if (!onFirstPersonMode) {
            previousPoint = null;
        }
        firstPersonMode = onFirstPersonMode;
    }

    @Override
    public void setCCTVCameraMode(boolean isCCTVCameraMode, boolean isPTCamera) {
        cctvCameraMode = isCCTVCameraMode;
        this.isPTCamera = isPTCamera;
    }
}
