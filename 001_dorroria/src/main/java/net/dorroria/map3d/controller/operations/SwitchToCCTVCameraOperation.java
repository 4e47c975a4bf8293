/*
 * Enters or leaves a fixed-point camera mode. Entering places the eye at the given geodetic
 * position, raised by terrain elevation sampled from the tiled layers. It then points the view
 * sideways from the local down direction, turned by the given heading, and hands the camera
 * controller a flag that is true only for a 360 field of view. Leaving only refreshes the
 * projection and the controller flag, and both paths mark the viewport as changed.
 */
package net.dorroria.map3d.controller.operations;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

public class SwitchToCCTVCameraOperation implements Operation {

    private Geodetic3d positionGeo;
    private double fieldOfView;
    private double initalAngle;
    private boolean isCCTVCameraMode;

    public SwitchToCCTVCameraOperation(Geodetic3d positionGeo, double fieldOfView, double initalAngle, boolean isCCTVCameraMode) {
        this.positionGeo = positionGeo;
        this.fieldOfView = fieldOfView;
        this.initalAngle = initalAngle;
        this.isCCTVCameraMode = isCCTVCameraMode;
    }

    @Override
    public void execute(SceneState sceneState) {
        Camera camera = Context.getInstance().getSceneController().getSceneState().getCamera();

        // Leaving the mode skips all positioning: the near and far planes are recomputed, and the
        // controller receives false with its second flag set to true.
        if (!isCCTVCameraMode) {
            Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
            camera.updatePerspectiveNearAndFar();
            Context.getInstance().getInputController().getCameraController().setCCTVCameraMode(isCCTVCameraMode, true);
            return;
        }
        
        Ellipsoid globe = Context.getInstance().getGlobe();
        double elevation = 0;
        Geodetic2d position2d = new Geodetic2d(positionGeo.latitude, positionGeo.longitude);

        // Elevation is overwritten for each image tile provider of each tiled layer. The value
        // kept therefore comes from the last pair visited, and it stays 0 when there is none.
        for (Layer layer : Context.getInstance().getDynamicMapLayers()) {
            if (layer instanceof TiledMapLayer) {
                TileTessellator tileTessellator = ((TiledMapLayer) layer).getTileTessellator();
                for (ImageTileProvider imageTileProvidre : Context.getInstance().getImageTileProviders().values()) {
                    elevation = tileTessellator.getElevation(position2d, imageTileProvidre);
                }
            }
        }
        
        
        // The sampled elevation is added to the given height before the globe converts the point
        // to Cartesian coordinates.
        Vector3d position = Vector3d.getPooledInstance().set(globe.toVector3d(new Geodetic3d(positionGeo.latitude, positionGeo.longitude, positionGeo.height+ elevation)));

        // bottom points from the current eye toward the origin. right and forward come from cross
        // products with the Z axis, so forward is perpendicular to bottom before it is turned
        // about bottom by initalAngle degrees.
        Vector3d bottom = Vector3d.getPooledInstance().set(0, 0, 0).sub(camera.getEye()).nor();
        Vector3d right = Vector3d.getPooledInstance().set(bottom).crs(Vector3d.Z).nor();
        Vector3d forward = Vector3d.getPooledInstance().set(right).crs(bottom).nor();
        forward.rotateRad(bottom, (Math.toRadians(initalAngle))).nor();

        Ray3d perspectiveRay = new Ray3d(camera.getEye(), forward);

        camera.getEye().set(position);
        // The target lies along forward at a distance equal to the new eye's length, and up points
        // opposite bottom.
        camera.getTarget().set(perspectiveRay.getPoint(camera.getEye().len()).disposeAndReturn());
        camera.getUp().set(new Vector3d(-bottom.x, -bottom.y, -bottom.z));
        
        // Only a field of view of exactly 360 passes true as the controller's second flag.
        if (fieldOfView == 360) {
            Context.getInstance().getInputController().getCameraController().setCCTVCameraMode(isCCTVCameraMode, true);
        } else {
            Context.getInstance().getInputController().getCameraController().setCCTVCameraMode(isCCTVCameraMode, false);
        }
        camera.updatePerspectiveNearAndFar();

        Context.getInstance().getSceneController().getSceneState().setViewportChanged(true);
        
        // Each pooled vector and the ray taken above are disposed once the camera has been set.
        position.dispose();
        bottom.dispose();
        right.dispose();
        forward.dispose();
        perspectiveRay.dispose();
    }

    @Override
    public boolean modifiesViewport() {
        return false;
    }
}
