/*
 * Tilts the camera by one frame's step about the viewport centre, scaled by 60/fps so the tilt per
 * second does not depend on frame rate.
 */
package net.dorroria.map3d.controller.operations;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.renderer.scene.SceneState;

class StaticTiltOperation implements Operation {
    private double amount;

    StaticTiltOperation(double amount) {
        this.amount = amount;
    }

    @Override
    public void execute(SceneState sceneState) {
        double x = sceneState.getCamera().getViewport().getWidth() / 2;
        double y = sceneState.getCamera().getViewport().getHeight() / 2;

        double fps = Gdx.graphics.getFramesPerSecond();
        if (fps <= 0) {
            fps = 60;
        }
        // The base step is 0.015 at 60 fps; at 120 fps it halves to 0.0075. A zero or negative fps
        // reading counts as 60.
        double amount = 0.015 * this.amount * 60.0 / fps;
        Context.getInstance().getInputController().getCameraController().tilt(x, y, amount, sceneState);
    }

    @Override
    public boolean modifiesViewport() {
        return true;
    }
}
