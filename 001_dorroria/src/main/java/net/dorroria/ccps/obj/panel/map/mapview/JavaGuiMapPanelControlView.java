/*
 * Provides a JavaFX overlay of zoom-out, optional zoom-to-world and zoom-in buttons, centred along
 * the bottom edge of the map's stack pane. show adds the overlay to that pane with a fade-in, and
 * only when zoom controls are enabled and it is not already there. Every button press acts on the
 * MapPanel and then restarts a 5-second timer whose task calls remove, fading the controls out.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.Timer;
import java.util.TimerTask;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.TransitionHelper;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.widget.ImageButton;

public class JavaGuiMapPanelControlView extends javafx.scene.layout.StackPane implements MapPanelControlView {

    private javafx.scene.layout.StackPane mapStackPane;
    /**
     * Stays false until setShowZoomControls is called, and while false show does nothing.
     */
    private boolean showZoomControls;
    /**
     * Holds the pending hide task; null when none is scheduled.
     */
    private Timer timer;

    private static final int HIDE_DELAY_MS = 5000;

    public JavaGuiMapPanelControlView(final MapPanel mapPanel, javafx.scene.layout.StackPane mapStackPane) {
        this.mapStackPane = mapStackPane;

        // With picking off for empty space, clicks outside the buttons pass through to the map
        // below.
        setPickOnBounds(false);

        final javafx.scene.layout.HBox hbox = new javafx.scene.layout.HBox();
        hbox.setPickOnBounds(false);
        hbox.setAlignment(javafx.geometry.Pos.BOTTOM_CENTER);
        ImageButton zoomOutButton = new ImageButton(new Image(new Resource("zoom_out_up.png")));
        zoomOutButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                mapPanel.zoomOut();
                // Cancelling first keeps one pending hide per press, since scheduleHide overwrites
                // the timer field without stopping the previous one.
                cancelHide();
                scheduleHide();
            }
        });
        hbox.getChildren().add(zoomOutButton);

        if (mapPanel.isShowZoomToWorldExtends()) {
            final ImageButton zoomFullButton = new ImageButton(new Image(new Resource("zoom_to_full_extent.png")));
            zoomFullButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent arg0) {
                    mapPanel.zoomToGeometry(mapPanel.getWorldExtents());
                    cancelHide();
                    scheduleHide();
                }
            });
            hbox.getChildren().add(zoomFullButton);
        }

        ImageButton zoomInButton = new ImageButton(new Image(new Resource("zoom_in_up.png")));
        zoomInButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                mapPanel.zoomIn();
                cancelHide();
                scheduleHide();
            }
        });
        hbox.getChildren().add(zoomInButton);

        getChildren().add(hbox);
    }

    @Override
    public void show() {
        if (showZoomControls) {
            // The containment check keeps repeated show calls from adding the node twice or fading
            // it in again.
            if (!mapStackPane.getChildren().contains(this)) {
                mapStackPane.getChildren().add(this);
                TransitionHelper.fadeIn(250, this);
            }
        }
    }

    @Override
    public void remove() {
        TransitionHelper.fadeOut(500, this, mapStackPane);
    }

    @Override
    public void scheduleHide() {
        // Each call creates a new named timer thread; its task calls remove on that thread after
        // HIDE_DELAY_MS.
        timer = new Timer("Map Controls Hide");
        timer.schedule(new TimerTask() {
             @Override
             public void run() {
                 remove();
             }
        }, HIDE_DELAY_MS);
    }

    @Override
    public void cancelHide() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void mapPanelBoundsUpdated() {
    }

    @Override
    public void setShowZoomControls(boolean showZoomControls) {
        this.showZoomControls = showZoomControls;
    }

    /**
     * Destroying only runs the fade-out removal; a scheduled hide timer is left as it is.
     */
    @Override
    public void destroy() {
        remove();
    }
}
