/*
 * JavaFX 3D map panel. On its first displayed render it builds a StackPane holding an ImageView
 * that a LwjglFXApplication draws into, wraps the pane with panel overlays and caches it. Later
 * renders reuse the cached pane: when alreadyBeenLoaded is false they load map layers, and
 * otherwise they re-add the base map; both paths then zoom to the area of interest and switch to
 * the feature. Mouse hover events attach to the map view, while balloon popups attach to the
 * cached pane and are changed on the JavaFX thread through Platform.runLater. Script calls toggle
 * color inversion and building floor views.
 */
package net.dorroria.ccps.obj.panel.map;

import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglFXApplication;

import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.JavaGuiOverlayHandler;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.mapview.JavaGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.JavaGuiBalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.Functions;

public class JavaGuiMapPanel3D extends MapPanel3D {

    /**
     * Cached root node; null until creation succeeds, so a failed start is retried on the next
     * displayed render.
     */
    private StackPane view = null;
    protected static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Renderer that draws into the ImageView; stays null if its creation throws.
     */
    private LwjglFXApplication app;

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected MapView createMapView(StylesWrapper styles, Object parentView) {
        MapView m = new JavaGuiMapView(this, styles, parentView);
        setMouseHoverEvent(m);
        return m;
    }

    /**
     * Synchronized so two concurrent renders cannot both find view null and build two
     * applications.
     */
    @Override
    public synchronized Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        super.render(styles, parentView, parent, renderState);

        if (shouldDisplay()) {
            if (view == null) {
                StackPane stackPane = new StackPane();
                ImageView imgView = new ImageView();
                // Binding the fit size to the pane keeps the image filling the pane as it resizes.
                imgView.fitWidthProperty().bind(stackPane.widthProperty());
                imgView.fitHeightProperty().bind(stackPane.heightProperty());
                stackPane.getChildren().add(imgView);

                // handleOverlays may return a wrapping pane; on null the plain pane stays the
                // root.
                StackPane _stackPane = JavaGuiOverlayHandler.handleOverlays(stackPane, getPanelOverlays(), styles, this);
                if (_stackPane != null) {
                    stackPane = _stackPane;
                }

                try {
                    LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
                    // disableAudio is a static field, so this setting reaches every LWJGL
                    // configuration in the process.
                    LwjglApplicationConfiguration.disableAudio = true;
                    app = new LwjglFXApplication(getAdapter(), imgView, config);
                    view = stackPane;
                } catch (Throwable e) {
                    // Any Throwable is logged and swallowed; view stays null and the method
                    // returns null.
                    LOG.error(JavaGuiMapPanel3D.class, e.getMessage(), e);
                }
                // Set on the first path too, so the first render adds no layers and does no
                // zooming; that happens only on a later render that finds the flag false.
                alreadyBeenLoaded = true;
            } else if (!alreadyBeenLoaded) {
                addMapLayers();
                zoomToAoi();
                switchToFeature();
                alreadyBeenLoaded = true;
            } else {
                // Repeat renders re-add the base map with elevation providers instead of reloading
                // all layers; like addMapLayers, only when a 2D map panel has been displayed.
                if (displayedMapPanel != null) {
                    addBaseMap(getElevationProviders());
                }
                zoomToAoi();
                switchToFeature();
            }

            // Returns the cached pane, which is null when the 3D application could not be created.
            return view;
        } else {
            return null;
        }

    }

    @Override
    public void addMapLayers(){
        super.addMapLayers();
        // Applies the stored invert-colors preference each time layers are added.
        invertColor(SQL.selectBoolean("select value from user.preferences where key = 'invert_3d_colors'"));
    }

    @ScriptCallable
    public void invertColor(boolean invert){
        // No-op when the application failed to start or the panel has not rendered yet.
        if ( app != null ) {
            app.invertColor(invert);
        }
    }

    @ScriptCallable
    public void enableBuildingFloors(boolean enable) {
        // Requires displayedMapPanel to be set and its overlay map to hold an "Overlays" entry.
        LinkedHashMap<String, List<GroupOverlay>> groupOverlaysMap = displayedMapPanel.getGroupOverlays();
        try {
            // The overlay list is read and iterated under the read lock, which finally releases
            // even if a floor update throws.
            displayedMapPanel.getGroupOverlayReadLock().lock();
            List<GroupOverlay> groupOverlays = groupOverlaysMap.get("Overlays");
            for (GroupOverlay groupOverlay : groupOverlays) {
                // Groups that are not GeoPackage groups are left unchanged.
                if ( groupOverlay instanceof GeoPackageGroup) {
                    if (enable) {
                        ((GeoPackageGroup) groupOverlay).addFloorViews();
                    } else {
                        ((GeoPackageGroup) groupOverlay).removeFloorViews();
                    }
                }
            }
        } finally {
            displayedMapPanel.getGroupOverlayReadLock().unlock();
        }
    }

    @Override
    @ScriptCallable
    public void setTapFunction(String tapFunction) {
        super.setTapFunction(tapFunction);
        // Before a map view exists, createMapView installs the handler instead.
        if (mapView != null) {
            setMouseHoverEvent(mapView);
        }
    }

    private void setMouseHoverEvent(MapView theMapView) {
        StackPane s = (StackPane) ((MapView) theMapView).getView();
        s.setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                // Uses the mapView field rather than the parameter, so events are ignored until a
                // map view is assigned.
                if (mapView != null) {
                    PointD point = new PointD();
                    // Pixel positions are truncated by the int cast, e.g. 12.7 becomes 12, before
                    // conversion to map coordinates.
                    mapView.getViewport().fromPixels(Math.round((int) event.getX()), Math.round((int) event.getY()), point);
                    Functions.callFunction(tapFunction, new Point(mapView.getViewport().getSrs(), point.x, point.y));
                }
            }
        });
    }

    @Override
    protected void addBalloonOverlay(int screenX, int screenY, final DisplayableFeature displayableFeature) {
        // Runs on the JavaFX application thread because the pane's children are modified.
        Platform.runLater(() -> {
            // Detaches the previous balloon node so only the newest tracked balloon stays in the
            // pane.
            if (balloonOverlayView != null) {
                view.getChildren().remove(((JavaGuiBalloonOverlayView) balloonOverlayView).getView());
            }

            // Tapping a balloon whose data is a DisplayableFeature displays that feature; closing
            // detaches the balloon node.
            balloonOverlayView = new JavaGuiBalloonOverlayView(10, new BalloonTapHandler() {
                @Override
                public void onBalloonTap(Object tappedObject) {
                    if (tappedObject instanceof DisplayableFeature) {
                        ((DisplayableFeature) tappedObject).displayFeature();
                    }
                }

                @Override
                public void onBalloonClose() {
                    // Reads balloonOverlayView when the close happens, not when this handler was
                    // created.
                    view.getChildren().remove(((JavaGuiBalloonOverlayView) balloonOverlayView).getView());
                }
            }, null);

            balloonOverlayView.setText(displayableFeature.getTitle(), displayableFeature.getDescription());
            // The balloon is then placed relative to the pane centre: with an 800 by 600 pane, a
            // tap at (500, 200) gives offsets (100, -100).
            balloonOverlayView.setData(displayableFeature);
            ((JavaGuiBalloonOverlayView) balloonOverlayView).rePosition(Integer.valueOf(screenX).doubleValue() - (view.getWidth() / 2),
                    Integer.valueOf(screenY).doubleValue() - (view.getHeight() / 2));
            balloonOverlayView.setVisible(true);
            // Added last so it is drawn above the map and the other overlays in the StackPane.
            view.getChildren().add(((JavaGuiBalloonOverlayView) balloonOverlayView).getView());
        });
    }

    @Override
    @ScriptCallable
    public void removeBalloonOverlay() {
        // Only the node is detached; the balloonOverlayView field keeps its value.
        Platform.runLater(() -> {
            if (balloonOverlayView != null) {
                view.getChildren().remove(((JavaGuiBalloonOverlayView) balloonOverlayView).getView());
            }
        });
    }
}
