/*
 * Builds the JavaFX map view: a RenderCanvas sized to a StackPane draws the map, receives input
 * through MapViewEventHandler and, after each draw, repositions the balloon overlay views. Panel
 * overlays may wrap the pane, in which case the wrapper becomes stackPane, and the balloons,
 * control view, size queries and clip then all work on the wrapper. Styling produces the node
 * returned by getView, which is also what the background colour is painted on. The background
 * colour is applied last, once that node exists.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.RenderCanvas;
import net.dorroria.ccps.obj.AnimationLoop;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.panel.JavaGuiOverlayHandler;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.JavaGuiBalloonOverlayView;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.map3d.context.Context;

public class JavaGuiMapView extends MapView {

    private javafx.scene.layout.StackPane stackPane = null;
    private Node view;
    private String backgroundColor;
    private RenderCanvas canvas;
    private MapPanel mapPanel;

    /**
     * Balloons listed here are repositioned after every canvas draw; add and remove keep the list
     * in step with the pane's children.
     */
    private List<JavaGuiBalloonOverlayView> balloons = new ArrayList<>();

    /**
     * Clips the pane to its own size so map drawing and balloons do not spill outside;
     * layoutChanged resizes it.
     */
    private Rectangle clipRect;

    public JavaGuiMapView(final MapPanel mapPanel, StylesWrapper styles, final Object parentView) {
        this.mapPanel = mapPanel;
        stackPane = new javafx.scene.layout.StackPane();

        canvas = new RenderCanvas() {
            @Override
            public void layoutChanged() {
                // A size change resets the map scales and repaints, then reports the new size as
                // both old and new to onSizeChanged.
                JavaGuiMapView.this.getViewport().resetMapScales();
                JavaGuiMapView.this.invalidateMap();
                JavaGuiMapView.this.onLayout(0, 0, (int) getWidth(), (int) getHeight());
                JavaGuiMapView.this.onSizeChanged((int) getWidth(), (int) getHeight(), (int) getWidth(), (int) getHeight());
                clipRect.setWidth(getWidth());
                clipRect.setHeight(getHeight());
            }

            @Override
            protected void draw() {
                super.draw();
                // Repositioning after the map is drawn keeps balloons anchored to their map
                // positions as the map pans or zooms.
                for (JavaGuiBalloonOverlayView balloon: balloons) {
                    balloon.rePosition();
                }
            }

            @Override
            protected void dispatchDraw(net.dorroria.ccps.graphics.Canvas canvas) {
                JavaGuiMapView.this.dispatchDraw(canvas);
            }

            @Override
            protected boolean shouldDraw() {
                return true;
            }
        };

        stackPane.getChildren().add(canvas);

        stackPane.addEventHandler(InputEvent.ANY, new MapViewEventHandler(this));

        // Binding makes the canvas follow the pane's size, which is what triggers layoutChanged.
        canvas.widthProperty().bind(stackPane.widthProperty());
        canvas.heightProperty().bind(stackPane.heightProperty());

        // When overlays are present, the returned pane replaces stackPane, so later calls use the
        // wrapper rather than the canvas's direct parent.
        final javafx.scene.layout.StackPane overlayPane = JavaGuiOverlayHandler.handleOverlays(stackPane, mapPanel.getPanelOverlays(), styles, mapPanel);
        if (overlayPane != null) {
            stackPane = overlayPane;
        }

        // Sized from the pane's current size, which layoutChanged then keeps up to date.
        clipRect = new Rectangle(getWidth(), getHeight());
        stackPane.setClip(clipRect);

        Style style = StyleRetriever.retrieveStyle(mapPanel.getId(), mapPanel.getStyleClass(), styles);
        if (style != null) {
            view = LayoutHelper.applyLayoutParams(style, stackPane, (Node) parentView);
        } else {
            view = stackPane;
        }

        // Done last because setBackgroundColor only stores the string while view is null. With no
        // BACKGROUND_COLOR property the colour stays null (unset), as the 3D side expects.
        setBackgroundColor(PropertyManager.stringValueForKey("BACKGROUND_COLOR", null));
    }

    @Override
    public void destroy() {
        super.destroy();
        canvas.destroy();
    }

    @Override
    public MapPanelControlView createControlView() {
        return new JavaGuiMapPanelControlView(mapPanel, stackPane);
    }

    /**
     * The string is always stored, but it is painted only once the view exists; only the red,
     * green and blue parts are used, so any alpha is dropped.
     */
    @Override
    public void setBackgroundColor(final String colorString) {
        backgroundColor = colorString;
        if (view != null && colorString != null) {
            final int colorInt = Color.parseColor(colorString);
            int r = Color.red(colorInt);
            int g = Color.green(colorInt);
            int b = Color.blue(colorInt);
            ((Region) view).setBackground(new Background(new BackgroundFill[] {new BackgroundFill(javafx.scene.paint.Color.rgb(r, g, b), null, null)}));
            // The 3D context receives the colour only while it is not yet initialised; later
            // changes affect just the 2D background.
            if (!Context.getInstance().isInitialized()) {
                Context.getInstance().setBackgroundColor(colorString);
            }
        }
    }
    
    @Override
    public void layoutChildren() {
        // Layout is handled with javafx layout machinery.
    }

    /**
     * Reports the size of stackPane, which is the overlay wrapper when one was created.
     */
    @Override
    public int getWidth() {
        return (int)((Region)stackPane).getWidth();
    }

    @Override
    public int getHeight() {
        return (int)((Region)stackPane).getHeight();
    }

    /**
     * Requests a redraw through the shared animation loop instead of drawing at once.
     */
    @Override
    public void invalidate() {
        AnimationLoop.triggerDraw();
    }

    /**
     * Leaves the location array unchanged.
     */
    @Override
    public void getLocationOnScreen(int[] location) {
    }

    @Override
    public BalloonOverlayView createBalloonOverlayView(BalloonTapHandler tapHandler) {
        return new JavaGuiBalloonOverlayView(10, tapHandler, this);
    }

    /**
     * Only JavaGuiBalloonOverlayView instances are accepted, because of the cast; the balloon node
     * goes into the pane that holds the canvas, and the list entry lets draw reposition it.
     */
    @Override
    public void addBalloonOverlayView(BalloonOverlayView balloonView) {
        balloons.add((JavaGuiBalloonOverlayView) balloonView);
        stackPane.getChildren().add(((JavaGuiBalloonOverlayView) balloonView).getView());
    }

    @Override
    public void removeBalloonOverlayView(BalloonOverlayView balloonView) {
        balloons.remove(balloonView);
        stackPane.getChildren().remove(((JavaGuiBalloonOverlayView) balloonView).getView());
    }

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }
}
