/*
 * Shows the latitude and longitude under the mouse pointer in a shadowed label on a translucent
 * background, wrapped in a container registered with the UI manager at construction. A mouse-move
 * listener feeds pointer positions to a throttled update. That update finds the point on the globe
 * through the camera, converts it to degrees, and invalidates the container. The widget counts as
 * enabled while its container is visible.
 */
package net.dorroria.map3d.ui.widgets;

import com.badlogic.gdx.graphics.Color;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.input.InputAdapter;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.ui.UIComponentFactory;
import net.dorroria.map3d.ui.components.Container;
import net.dorroria.map3d.ui.components.Label;

/**
 * Widget that displays a label that, when enabled, shows the geographic coordinates of the mouse position
 * where it intersects with the ellipsoid.
 */
public class CoordinateDisplayWidget implements Widget {

    /**
     * Minimum gap between coordinate updates; moves arriving sooner are ignored, so a move 30 ms
     * after the last update is skipped.
     */
    public static long UPDATE_FREQUENCY_MILLIS = 50L;

    private long lastUpdate = 0;

    private Container displayContainer;
    private Label label;

    /**
     * Reused as the output of every geodetic conversion, so updates allocate no new coordinate
     * object.
     */
    private Geodetic2d g2d = new Geodetic2d(0, 0);

    CoordinateDisplayWidget() {
        // Container spanning the full width
        displayContainer = UIComponentFactory.createContainer();
        displayContainer.setWidth(-1f);
        displayContainer.setAlignment(1);
        // Add the label as a subcomponent that will give us some padding and a background
        label = UIComponentFactory.createLabel();
        label.setPadding(2);
        label.setShadow(true);
        label.setBackgroundColor(Color.rgba8888(Color.valueOf("#FFFFFF77")));
        displayContainer.setComponent(label);
        // Hide initially
        label.setVisible(false);
        // Starts hidden, so the widget stays disabled until setEnabled(true) is called.
        displayContainer.setVisible(false);
        // Add to application
        Context.getInstance().getUiManager().addComponent(displayContainer);
        // Trigger on mouse moves
        Context.getInstance().getInputController().addInputListener(new InputAdapter() {
            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                if(CoordinateDisplayWidget.this.isEnabled()) {
                    CoordinateDisplayWidget.this.updateCoordinate(screenX, screenY);
                }
                // Returning false leaves the mouse move available to other listeners.
                return false;
            }
        });
    }

    /********************************************************
    *  overridden methods
    ********************************************************/

    @Override
    public boolean isEnabled() {
        return displayContainer.isVisible();
    }

    @Override
    public void setEnabled(boolean enabled) {
        displayContainer.setVisible(enabled);
    }

    /********************************************************
    *  private methods
    ********************************************************/

    private void updateCoordinate(int screenX, int screenY) {
        long curTime = System.currentTimeMillis();
        if(curTime - lastUpdate < UPDATE_FREQUENCY_MILLIS) {
            return;
        }
        SceneState sceneState = Context.getInstance().getSceneController().getSceneState();
        Ellipsoid globe = Context.getInstance().getGlobe();
        // Null when no point on the ellipsoid lies under the pointer, which hides the label
        // instead of leaving stale coordinates on screen.
        Vector3d v = sceneState.getCamera().getPointOnEllipsoid(screenX, screenY, globe);
        if(v != null) {
            globe.toGeodetic2d(v, g2d);
            // Radians to degrees
            label.setText((57.29577951308232 * g2d.latitude) + ", " + (57.29577951308232 * g2d.longitude));
            label.setVisible(true);
            v.dispose();
        } else {
            label.setVisible(false);
        }
        // Invalidates the container so the new text and label visibility are applied on its next
        // validation.
        displayContainer.invalidate();
        // The timestamp is set only after an update runs, so skipped moves do not delay the next
        // update.
        lastUpdate = curTime;
    }

}
