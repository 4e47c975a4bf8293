/*
 * Zooms by one frame's step toward or away from the viewport centre. The step shrinks as the frame
 * rate rises, so the zoom per second stays fixed.
 */
package net.dorroria.map3d.controller.operations;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.renderer.scene.SceneState;

class StaticZoomOperation implements Operation {
    private boolean zoomIn;

    StaticZoomOperation(boolean zoomIn) {
        this.zoomIn = zoomIn;
    }

    @Override
    public void execute(SceneState sceneState) {
        double x = sceneState.getCamera().getViewport().getWidth() / 2;
        double y = sceneState.getCamera().getViewport().getHeight() / 2;

        double fps = Gdx.graphics.getFramesPerSecond();
        if (fps <= 0) {
            fps = 60;
        }
        // 300/fps gives 5 per call at 60 fps and 10 at 30 fps. zoomIn makes the amount positive;
        // otherwise it is negative.
        double zoomAmount = (300.0 / fps) * (zoomIn ? 1 : -1);
        Context.getInstance().getInputController().getCameraController().zoom(x, y, zoomAmount, sceneState);
    }

    @Override
    public boolean modifiesViewport() {
        return true;
    }
}
