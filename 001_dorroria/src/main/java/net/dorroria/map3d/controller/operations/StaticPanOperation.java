/*
 * Pans the camera by one frame's step, anchored at the viewport centre, sized so that the pan per
 * second stays the same at any frame rate.
 */
package net.dorroria.map3d.controller.operations;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.renderer.scene.SceneState;

class StaticPanOperation implements Operation {
    private double xAmount, yAmount;

    StaticPanOperation(double xAmount, double yAmount) {
        this.xAmount = xAmount;
        this.yAmount = yAmount;
    }

    @Override
    public void execute(SceneState sceneState) {
        double x = sceneState.getCamera().getViewport().getWidth() / 2;
        double y = sceneState.getCamera().getViewport().getHeight() / 2;

        double fps = Gdx.graphics.getFramesPerSecond();
        // A frame rate reading of zero or below is replaced by 60, so the division below stays
        // finite.
        if (fps <= 0) {
            fps = 60;
        }
        // At 60 fps a call pans 7 per unit of direction, and at 30 fps it pans 14. The locals hide
        // the fields, which is why this. is used to read the stored direction.
        double xAmount = 7.0 * this.xAmount * 60.0 / fps;
        double yAmount = 7.0 * this.yAmount * 60.0 / fps;
        Context.getInstance().getInputController().getCameraController().pan(x, y, xAmount, yAmount, sceneState);
    }

    @Override
    public boolean modifiesViewport() {
        return true;
    }
}
