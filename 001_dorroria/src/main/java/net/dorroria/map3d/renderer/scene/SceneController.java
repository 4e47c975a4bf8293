/*
 * Owns one SceneState and sizes it to the libGDX window. When Gdx.graphics exists, refreshViewport
 * copies the width and height into the viewport and the frustum aspect ratio, then calls
 * updateCamera to stamp the change.
 */
package net.dorroria.map3d.renderer.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;

public class SceneController {
    private final SceneState sceneState = new SceneState();

    public SceneState getSceneState() {
        return sceneState;
    }

    public void refreshViewport() {
        Graphics g = Gdx.graphics;
        if (g != null) {
            sceneState.getViewport().set(0, 0, g.getWidth(), g.getHeight());
            // The cast makes the division floating point. For example, 1920 by 1080 gives about
            // 1.778, where integer division would give 1.
            sceneState.getCamera().getPerspectiveFrustum().setAspectRatio((double)g.getWidth() / g.getHeight());
            sceneState.updateCamera();
        }
    }
}
