package net.dorroria.map3d.input.cameras;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * This provides the most basic implementation of a camera controller.
 * Subclass this with caution.
 */
public class NoFrillsCameraController implements CameraController {
	protected Camera camera;
	protected Ellipsoid globe;
	
	protected double azimuth;    // radians
	protected double elevation;  // radians
	protected double range;
	
	/**
	 * The spherical fields stay unset until a pan or zoom reads them from the camera. Each of
	 * those calls re-reads them first, so the camera remains the source of truth.
	 */
	public NoFrillsCameraController(Camera camera, Ellipsoid globe) {
		this.camera = camera;
		this.globe = globe;
	}

	@Override
	public void pan(double x, double y, double deltaX, double deltaY, SceneState sceneState) {
		// This re-reads the camera on every pan so that changes made by twist or tilt, or by other
		// code, are not overwritten with stale angles.
		readParamsFromCamera();
		
		// The angular change is a function of the range to the globe. At far ranges, 
		// the rate of rotation is high, and as we get closer, the rotation rate decreases
		// but not so much that zoomed in views are barely movable.
		
		// a cheap hack: linear scale for range between max range and globe radius; 
		// earth radius as a min is enough
		double rotateRate = 1 / globe.getMaxRadius() * (range - globe.getMaxRadius());
		// The rate scales linearly with height above the globe. At range = 1.5 × max radius it is
		// 0.5, and from 2 × radius on it is capped at 1. At or below the radius the raw value is
		// zero or negative, so the 0.0002 floor keeps close views movable.
		rotateRate = Math.max(Math.min(rotateRate, 1), 0.0002);

		// A drag is measured as a fraction of the screen. At rate 1, a full-width drag turns
		// azimuth by 2π and a full-height drag moves elevation by π. Because deltaY is negated
		// here and subtracted below, a positive deltaY raises elevation.
		double azimuthRatio = deltaX / Gdx.graphics.getWidth();
		double elevationRatio = -deltaY / Gdx.graphics.getHeight();
				
		// apply the ratios
		azimuth -= rotateRate * azimuthRatio * 2.0 * Math.PI;
		elevation -= rotateRate * elevationRatio * Math.PI;
		
		// keep azimuth within [-PI,PI]
		while (azimuth > Math.PI) azimuth -= 2*Math.PI;
		while (azimuth < -Math.PI) azimuth += 2*Math.PI;
		
		// keep elevation in range -PI/2 <= e <= PI/2 -- i.e. can't flip over
		if (elevation < -Math.PI / 2.0) elevation = -Math.PI / 2.0;
		else if (elevation > Math.PI / 2.0) elevation = Math.PI / 2.0;
		
		// we've manipulated the camera directly, so tell the
		// clipping search that this has happened
		Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
		
		// write back the parameters into the camera variables
		flushParamsToCamera();
	}

	@Override
	public void zoom(double x, double y, double amount,
			SceneState sceneState) {
		// Range is re-read so each zoom step starts from the camera's current distance.
		readParamsFromCamera();
		
		// Zoom forward and back, but at a variable distance.
		// range is already absolute, no conversion needed
		double zoomRate = 5 * (range - globe.getMaxRadius());
		
		// set a min zoom rate
		double minZoomRate = globe.getMaxRadius() / 100;
		
		// The zoom rate is 5 × height above the globe, floored at 1% of the radius. At range 1.1R
		// the rate is 0.5R, so an amount equal to the screen height moves range by 0.5R.
		if (zoomRate < minZoomRate) zoomRate = minZoomRate;
		
		// the zoom amount relative to the screen height
		double aa = amount / Gdx.graphics.getHeight();
		
		// apply the scale
		range -= zoomRate * aa;
		
		// we've manipulated the camera directly, so tell the
		// clipping search that this has happened
		Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
		
		flushParamsToCamera();	
	}

	@Override
	public void setFirstPersonMode(boolean onFirstPersonMode) {
		// unsupported!
	}

	@Override
	public void setCCTVCameraMode(boolean isCCTVCameraMode, boolean isPTCamera) {
		// unsupported!
	}

	/**
	 * Twist and tilt act on the camera directly rather than through the spherical fields; the next
	 * pan or zoom picks up their result by re-reading the camera.
	 */
	@Override
	public void twist(double x, double y, double angle, SceneState sceneState) {
        camera.rotate(Vector3d.getPooledInstance().disposeAndReturn().sub(camera.getEye()), angle);
        Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
        camera.updatePerspectiveNearAndFar();
    }

	@Override
	public void tilt(double x, double y, double angle, SceneState sceneState) {
        camera.tilt(camera.getRight(), angle);
        camera.updatePerspectiveNearAndFar();
        Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
    }

	@Override
	public void gestureStarted() {
		// unsupported in this controller
	}
	
	/**
	 * The looking direction and position are separate in the camera; it's easier to work with spherical
	 * coordinates relative to the globe.  Here we pull the values out of the camera values
	 * to azimuth and elevation.
	 */
	protected void readParamsFromCamera() {
		// The angles are taken relative to the target, but flushParamsToCamera writes the eye
		// without adding the target back. The round trip therefore holds only while the target is
		// at the origin.
		Vector3d eyePosition = Vector3d.getPooledInstance().set(camera.getEye()).sub(camera.getTarget());
		// The up vector is read because the eye's horizontal part vanishes near the poles, where
		// it cannot give an azimuth.
		Vector3d up = Vector3d.getPooledInstance().set(camera.getUp());
		
		// the range between the two is simply the magnitude of the position vector
		range = Math.sqrt(eyePosition.x * eyePosition.x + eyePosition.y * eyePosition.y + eyePosition.z * eyePosition.z);
		
		// the elevation is derived with arcsin of the position z component -- use radians, not degrees
		elevation = MathUtilsD.asin(eyePosition.z / range);
		
		// the azimuth is atan2 with x for cos and y for sine; near the poles the eye's
		// horizontal component vanishes, so the up vector is used instead
		
		// if the up vector's horizontal component is dominant
	    if (Vector2d.len2(eyePosition.x, eyePosition.y) < Vector2d.len2(up.x, up.y)) {
	    	// find the sign of the z direction; pointing down we want to take azimuth the other way 'round
	    	// because our "up" vector is inverting on us
	    	if (eyePosition.z > 0) azimuth = MathUtilsD.atan2(-up.y, -up.x);
	    	else azimuth = MathUtilsD.atan2(up.y, up.x);
	    }
	    // if the eye position's horizontal component is dominant
	    else {
	    	// For example, an eye at (1, 1, 0) gives an azimuth of π/4.
	    	azimuth = MathUtilsD.atan2(eyePosition.y, eyePosition.x);
	    }
	    
	    // return the pooled vectors
	    eyePosition.dispose();
		up.dispose();
	}
	
	/**
	 * Flush changes to the parameters back to the camera values.
	 */
	protected void flushParamsToCamera() {
	    // Example: with range 10, elevation 0 and azimuth π/2, the eye becomes (0, 10, 0).
	    double rangeTimesCosElevation = range * MathUtilsD.cos(elevation);
		// The eye must be written first, because the right and up vectors below are derived from
		// it.
		camera.getEye().set(
	            rangeTimesCosElevation * MathUtilsD.cos(azimuth), 
	            rangeTimesCosElevation * MathUtilsD.sin(azimuth), 
	            range * MathUtilsD.sin(elevation));
		
		// the range stays the same; the azimuth, elevation change
		
		// up -- this is a bit tricky too; 
		// compute the right vector by crossing the new eye location with the z axis
		Vector3d right = Vector3d.getPooledInstance().set(camera.getEye()).crs(Vector3d.Z);
		// the up vector is then the right vector crossed with the eye location
		camera.getUp().set(right.crs(camera.getEye()).nor());
		// return the pooled vector
		right.dispose();
		
		// Near and far planes depend on the new eye position, so they are updated last.
		camera.updatePerspectiveNearAndFar();
	}
}
